/*
 * A RecyclerView decoration that draws the theme's list divider before items whose view holder
 * asks for one. Items that do not implement DividerAware use defaultShow instead. getItemOffsets
 * reserves the divider's size plus padding in front of each such item, and extra spacing before
 * the first content item and after the last. onDraw then paints the divider into the reserved gap,
 * on the side set by the orientation.
 */
package com.belnono;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

@SuppressWarnings("SameReturnValue")
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    private int spacing;
    private int padding;
    private boolean hasHeader;
    private boolean defaultShow;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider drawable comes from the theme's android:listDivider attribute.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager orientations are accepted.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // Position 0 is treated as a header, so the leading spacing goes to position 1.
        hasHeader = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = padding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        final RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        // defaultShow is never set in the shown code, so it is false, and items without
        // DividerAware get no divider.
        return (vh instanceof DividerAware) ? ((DividerAware)vh).shouldDivide() : defaultShow;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int itemPosition = parent.getChildLayoutPosition(view);
        final int lastItem = parent.getAdapter().getItemCount();

        int spacingBefore = 0;
        int spacingAfter = 0;
        // E.g. with a header and 5 items, position 1 gets spacing before it, position 4 gets
        // spacing after it, and the header gets neither.
        if (itemPosition == (hasHeader ? 1 : 0)) {
            spacingBefore = spacing;
        } else if (itemPosition == parent.getAdapter().getItemCount() - 1) {
            spacingAfter = spacing;
        }
        // Position 0 never gets a divider. E.g. vertical, with padding and spacing of 16 and a
        // divider 1 px high, a dividing position 1 gets a top offset of 16 + 16 + 1 = 33 and a
        // bottom offset of 0.
        if (itemPosition > 0 && shouldDrawDivider(view, parent)) {
            spacingBefore += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // This second set overwrites the line above it, so only the divider plus spacing
                // and padding remain.
                outRect.set(0, spacingBefore + divider.getIntrinsicHeight(), 0, spacingAfter);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(spacingBefore + divider.getIntrinsicWidth(), 0, spacingAfter, 0);
            }
        } else {
            // Default behavior
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, spacingBefore, 0, spacingAfter);
            } else {
                outRect.set(spacingBefore, 0, spacingAfter, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int shift = divider.getIntrinsicHeight();
            // Starts at the second attached child, so the first child on screen never has a
            // divider drawn.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the cast rounds the translation, so the divider follows an
                    // item while it animates.
                    final int translationY = (int)(child.getTranslationY() + 0.5f);
                    // The divider ends where the row begins, in the gap getItemOffsets reserves.
                    final int bottom = child.getTop() - params.topMargin + translationY;
                    // E.g. a child whose top is 100 with no margin and a 1 px divider gets a
                    // divider from 99 to 100.
                    final int top = bottom - shift;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            // A horizontal divider is as wide as getItemOffsets reserves: its intrinsic width.
            final int shift = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int translationX = (int)(child.getTranslationX() + 0.5f);
                    final int right = child.getLeft() - params.leftMargin + translationX;
                    final int left = right - shift;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }

    /**
     * Implemented by view holders that decide for themselves whether a divider goes before their
     * row.
     */
    public interface DividerAware {
        boolean shouldDivide();
    }
}
