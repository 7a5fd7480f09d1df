/*
 * A LinearLayout that reads its speed attribute (default 300) and loads a fade animation when it
 * is built. Its animation listener hides the panel once an animation ends, and SavedState carries
 * a visibility value through a Parcel.
 */
package com.belnono;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = arr.getInt(R.styleable.SlidingPanel_speed, 300);
        arr.recycle();
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);

    }

    /**
     * Field initializers run before the constructor body, so the speed attribute read there
     * replaces this 300.
     */
    private int duration = 300;

    private boolean animating = false;
    private Animation animation = null;

    // hides the panel once the animation has finished
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            // Sets GONE and not INVISIBLE, so the hidden panel takes no layout space.
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override public void onAnimationRepeat(Animation animation) {}
        @Override public void onAnimationStart(Animation animation) {}
    };

    /**
     * The visibility is written after the superclass state, and the Parcel constructor reads it
     * back in the same order.
     */
    static class SavedState extends BaseSavedState {
        int savedVisibility;

        private SavedState(Parcel in) {
            super(in);
            this.savedVisibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.savedVisibility);
        }

        /**
         * Parcelable creator used to rebuild a SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
