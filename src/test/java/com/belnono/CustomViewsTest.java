/*
 * Tests three custom views under Robolectric: the divider item decoration's offsets and drawing,
 * the web view's nested scroll reporting, and the frame layout's scrim painting. The helper list()
 * builds a laid-out RecyclerView of four rows whose holders all ask for dividers, and layout()
 * gives any view an exact size without a window. The pixel tests run in native graphics mode so
 * the bitmaps hold what was really drawn.
 */
package com.belnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * JUnit makes a new test instance for each test, so every test gets its own freshly set up
     * activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Measures with EXACTLY specs before laying out at the origin, so the view ends up exactly
     * width by height and its children are positioned.
     */
    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** A list of four black rows, 10 px deep, each asking for a divider; laid out 400 x 400. */
    private RecyclerView list(int orientation, RecyclerView.ItemDecoration decoration) {
        RecyclerView recycler = new RecyclerView(activity);
        // The orientation sets both the scrolling axis and, below, which side of each row is 10
        // px.
        recycler.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(parent.getContext());
                row.setBackgroundColor(Color.BLACK);
                // Rows are 10 px along the scroll axis and fill the cross axis, so all four rows
                // fit in 400 px and exist as children after layout.
                row.setLayoutParams(orientation == LinearLayoutManager.VERTICAL
                        ? new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10)
                        : new RecyclerView.LayoutParams(10, ViewGroup.LayoutParams.MATCH_PARENT));
                // Every row uses DividedHolder, whose shouldDivide always answers true.
                return new DividedHolder(row);
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
            @Override public int getItemCount() { return 4; }
        });
        // The offsets test passes null, so its rows are laid out with no gaps and getChildAt(i) is
        // the row at position i.
        if (decoration != null) recycler.addItemDecoration(decoration);
        layout(recycler, 400, 400);
        return recycler;
    }

    @Test
    public void dividerOffsetsSkipTheHeaderAndPadTheFirstAndLastRows() {
        // The decoration is never attached here; its getItemOffsets is called by hand for each
        // row.
        RecyclerView recycler = list(LinearLayoutManager.VERTICAL, null);
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        // The expected gaps are built from the material_padding dimension and the theme's list
        // divider height.
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Drawable divider = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider}).getDrawable(0);
        int line = divider.getIntrinsicHeight();

        Rect[] offsets = new Rect[4];
        for (int i = 0; i < 4; i++) {
            offsets[i] = new Rect();
            decoration.getItemOffsets(offsets[i], recycler.getChildAt(i), recycler, new RecyclerView.State());
        }
        // The header row gets no gap, the second row gets two paddings plus the line, middle rows
        // get one padding plus the line, and the last row also gets a padding below; with a
        // padding of 16 and a 1 px line the tops would be 0, 33, 17, 17 and the last bottom 16.
        assertEquals(new Rect(0, 0, 0, 0), offsets[0]);
        assertEquals(new Rect(0, 2 * padding + line, 0, 0), offsets[1]);
        assertEquals(new Rect(0, padding + line, 0, 0), offsets[2]);
        assertEquals(new Rect(0, padding + line, 0, padding), offsets[3]);
    }

    /** The divider shows in the gap its row's offsets reserve before the row, not under the row. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dividersAreDrawnInTheGapBeforeTheirRow() {
        for (int orientation : new int[] {LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
            RecyclerView recycler = list(orientation, new SelectiveDividerItemDecoration(activity, null, orientation));
            Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
            // The background is white and the rows are black, so a non-white pixel in the gap can
            // only come from the divider.
            bitmap.eraseColor(Color.WHITE);
            recycler.draw(new Canvas(bitmap));
            View row = recycler.getChildAt(2);
            // Samples one pixel before row 2's leading edge, inside the gap its offsets reserve,
            // and 50 px into the cross axis.
            int x = orientation == LinearLayoutManager.VERTICAL ? 50 : row.getLeft() - 1;
            int y = orientation == LinearLayoutManager.VERTICAL ? row.getTop() - 1 : 50;
            assertNotEquals(Color.WHITE, bitmap.getPixel(x, y));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void dividerRejectsAnUnknownOrientation() {
        // 7 is neither LinearLayoutManager.VERTICAL (1) nor HORIZONTAL (0), so the constructor is
        // expected to throw.
        new SelectiveDividerItemDecoration(activity, null, 7);
    }

    static class DividedHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
        DividedHolder(View view) { super(view); }
        @Override public boolean shouldDivide() { return true; }
    }

    /** A parent that takes every nested scroll and records what its child reports. */
    static class RecordingParent extends FrameLayout {
        /**
         * Holds the last values passed to onNestedScroll in the order dx consumed, dy consumed, dx
         * unconsumed, dy unconsumed; it stays null until the first call.
         */
        int[] reported;
        RecordingParent(Activity activity) { super(activity); }
        /**
         * Accepting every nested scroll is what lets the child's onNestedScroll calls reach this
         * parent.
         */
        @Override public boolean onStartNestedScroll(View child, View target, int axes) { return true; }
        @Override public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            reported = new int[]{dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed};
        }
    }

    @Test
    public void webViewHandsWhatItCannotScrollToItsNestedParent() {
        RecordingParent parent = new RecordingParent(activity);
        NestedScrollWebView webView = new NestedScrollWebView(activity, null);
        parent.addView(webView);
        // Attaching the parent to the activity puts the web view in a hierarchy, which it needs in
        // order to find a nested scroll parent.
        activity.setContentView(parent);
        // Starting 5 px down means an upward scroll is partly the view's own and partly left over.
        webView.scrollTo(0, 5);
        long now = SystemClock.uptimeMillis();
        // The finger goes down at y 100 and moves to y 120 ten milliseconds later, a 20 px drag
        // toward the top.
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 120, 0));

        // oldY 5 and deltaY -20: 5 of it is this view's own scroll back to the top, 15 go to the parent.
        assertEquals(-5, parent.reported[1]);
        assertEquals(-15, parent.reported[3]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimIsDrawnIntoTheInsetsOnly() {
        // The inset foreground is opaque red, so the painted insets can be checked with exact
        // pixel equality.
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
        layout(layout, 100, 100);
        // Insets of 10 at the top and 20 at the bottom should paint rows 0 to 9 and 80 to 99 of
        // the 100 px view, so y 5 and y 90 are red and y 50 is not.
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(50, 90));
        assertNotEquals(Color.RED, bitmap.getPixel(50, 50));
    }
}
