package com.belnono;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something within each inset passed to {@link #fitSystemWindows(Rect)}. The
 * layout simply draws the colored region on top of the content in
 * {@link #draw(android.graphics.Canvas)}, while keeping its childrens' bounds to be the full
 * size of the LinearLayout (i.e. like padding, but without affecting the children's bounds).
 * <p>
 * This version inherits from LinearLayout.
 * </p>
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;

    private Rect insets;
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    // Standard Constructors //
    public ScrimInsetsLinearLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        initAttributes(ctx, attrs, 0);
    }
    public ScrimInsetsLinearLayout(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        initAttributes(ctx, attrs, defStyle);
    }

    private void initAttributes(Context ctx, AttributeSet attrs, int defStyle) {
        // The ScrimInsetsFrameLayout styleable is reused here, so all three layouts share the same
        // attribute, with index 0 as the drawable.
        final TypedArray attrVals = ctx.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attrVals != null) {
            scrimDrawable = attrVals.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            attrVals.recycle();
            // Drawing is skipped until fitSystemWindows supplies insets and confirms a drawable
            // exists.
            setWillNotDraw(true);
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // drawing
    // /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void draw(Canvas canvas) {
        // Content is drawn first, so the scrim covers the children inside the inset bands.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the scrim fixed to the visible window edges
            // while the content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // bezel spacer TOP
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // bezel spacer BOTTOM
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // bezel spacer LEFT
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // bezel spacer RIGHT
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    // called when each of the window insets are available/changed.
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied because the caller may reuse the Rect it passes in.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // consume the insets without applying them as padding
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering as callback lets the drawable invalidate this view. It is removed on detach
        // so the drawable holds no reference to a detached view.
        if (scrimDrawable != null) { scrimDrawable.setCallback(this); }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) { scrimDrawable.setCallback(null); }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Interfaces
    // /////////////////////////////////////////////////////////////////////////////////////////////

    public static interface InsetsCallback { }

}
