package com.webapp;

import android.view.View;

/**
 * The debug switch and the view helpers that the screen uses. The {@code $default} methods are the
 * bridges that Kotlin's default arguments compile to: bit i of {@code mask} set means that
 * optional argument i is left to its default.
 */
public final class DebugFlags {

    private static final long DURATION = 300L;
    private static final float DIMMED_ALPHA = 0.3f;

    private DebugFlags() {
    }

    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    public static void fadeIn(View view, long duration, long startDelay) {
        // A running fade-out is ended first, so that its end action can't hide the view again.
        view.animate().cancel();
        show(view);
        view.animate().alpha(1f).setDuration(duration).setStartDelay(startDelay);
    }

    /**
     * Bit 1 of mask picks the 300 ms default duration and bit 2 drops the start delay. For
     * example, mask 3 gives fadeIn(view, 300, 0).
     */
    public static void fadeIn$default(View view, long duration, long startDelay, int mask, Object marker) {
        fadeIn(view, (mask & 1) != 0 ? DURATION : duration, (mask & 2) != 0 ? 0L : startDelay);
    }

    public static void fadeOut(View view, long duration, Runnable endAction, long startDelay) {
        // The view only becomes GONE once the fade ends, and the caller's endAction runs after
        // that hide.
        view.animate().alpha(0f).setDuration(duration).setStartDelay(startDelay).withEndAction(() -> {
            hide(view);
            if (endAction != null) {
                endAction.run();
            }
        });
    }

    public static void fadeOut$default(View view, long duration, Runnable endAction, long startDelay, int mask,
            Object marker) {
        fadeOut(view, (mask & 1) != 0 ? DURATION : duration, (mask & 2) != 0 ? null : endAction,
                (mask & 4) != 0 ? 0L : startDelay);
    }

    public static void dim(View view, long duration, Runnable endAction) {
        // The start delay is reset to 0 because an earlier fade's delay would otherwise carry over
        // on the same animator.
        view.animate().alpha(DIMMED_ALPHA).setDuration(duration).setStartDelay(0L).withEndAction(endAction);
    }

    public static void dim$default(View view, long duration, Runnable endAction, int mask, Object marker) {
        dim(view, (mask & 1) != 0 ? DURATION : duration, (mask & 2) != 0 ? null : endAction);
    }
}
