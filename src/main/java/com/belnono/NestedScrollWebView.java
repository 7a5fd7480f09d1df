package com.belnono;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A {@link WebView} which implements {@link NestedScrollingChild}.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private NestedScrollingChildHelper childHelper;
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    private int lastTouchY;
    private int totalOffsetY;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollHelper();
    }

    private void initScrollHelper() {

        childHelper = new NestedScrollingChildHelper(this);

        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;

        // Create a copy of the provided event, and reset the total
        // Y offset when a new touch is started.
        //
        MotionEvent vtev = MotionEvent.obtain(event);
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture starts with no accumulated parent movement. Without this reset,
            // offsets from the previous gesture would shift the new one.
            totalOffsetY = 0;
        }

        // Offset the event to compensate to total applied
        // offset in Y axis.
        //
        final int eventY = (int) event.getY();
        // Touch Y is read before the shift, so lastTouchY and deltaY use the raw screen position.
        // Only the event handed to super for DOWN and the end actions carries the accumulated
        // offset.
        event.offsetLocation(0, totalOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchY = eventY;
                // Nested scrolling is declared for the vertical axis only; the horizontal deltas
                // passed on MOVE are always 0.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                // * The nested scrolling parent is told about the proposed scroll.
                // * If it elects to take some of that value, our dy is
                //   reduced.
                // * The remainder of the proposed scroll permits us to
                //   move the underlying WebView.
                //

                int deltaY = lastTouchY - eventY;

                // Dispatch touch input.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {

                    // If the (parent) consumed any of the delta, adjust the deltaY
                    // to pass on to the children we use ourselves, and track the
                    // total offset that must be applied to touch events we send.
                    deltaY -= scrollConsumed[1];
                    // The copied event is shifted by the window movement so the WebView sees a
                    // finger position relative to the moved view.
                    vtev.offsetLocation(0, scrollOffset[1]);
                    totalOffsetY += scrollOffset[1];
                }

                // Scroll Y to the end, and offer any remainder back up to the
                // (parent).
                final int oldY = getScrollY();
                // lastTouchY is rebased by the window shift. Otherwise the next MOVE would count
                // the view's own movement as finger travel.
                lastTouchY = eventY - scrollOffset[1];
                // The scroll position is clamped at 0, so scrolling past the top is not consumed
                // here and becomes the unconsumed remainder. Example: oldY 5 and deltaY -20 give
                // newScrollY 0, dyConsumed -5 and dyUnconsumed -15.
                final int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                // What was consumed here and the remainder are reported to the parent, and the
                // window shift reported back goes into scrollOffset.
                if (dispatchNestedScroll(0, dyConsumed,
                        0, dyUnconsumed,
                        scrollOffset)) {
                    lastTouchY -= scrollOffset[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    totalOffsetY += scrollOffset[1];
                }

                // Pass along the event we were "given", having
                // corrected for consumed.
                //
                returnValue = super.onTouchEvent(vtev);
                // vtev is recycled only in the MOVE branch; the copy obtained for other actions is
                // not recycled here.
                vtev.recycle();
                break;
            }

            // A second finger going down or up ends the nested scroll just as lift or cancel does.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
            }
        }

        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(0);
    }
}
