/*
 * Feeds every touch to a GestureDetector and turns qualifying flings into onSwipeNext or
 * onSwipePrevious. Both are empty here, and a subclass overrides them to act on a swipe.
 */
package gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells a horizontal fling apart: to the left is the next page, to the right the previous one. The
 * touch is not consumed, so the view's own taps and scrolling still work.
 */
public class SwipeTouchListener implements View.OnTouchListener {

    /**
     * Both thresholds are in raw pixels and pixels per second, not scaled by screen density.
     */
    private static final int MIN_DISTANCE = 100;
    private static final int MIN_VELOCITY = 100;

    private final GestureDetector detector;

    public SwipeTouchListener(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                // The detector can pass a null start event when it did not see the down event.
                if (start == null) return false;
                final float dx = end.getX() - start.getX();
                // A fling counts only if it moves at least 100 px sideways, more sideways than
                // vertically, at 100 px/s or faster. A dx of −150 with a dy of 40 is a next-page
                // swipe.
                if (Math.abs(dx) < MIN_DISTANCE || Math.abs(dx) < Math.abs(end.getY() - start.getY())
                        || Math.abs(velocityX) < MIN_VELOCITY) return false;
                if (dx < 0) onSwipeNext();
                else onSwipePrevious();
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        detector.onTouchEvent(event);
        return false;
    }

    public void onSwipeNext() {
    }

    public void onSwipePrevious() {
    }
}
