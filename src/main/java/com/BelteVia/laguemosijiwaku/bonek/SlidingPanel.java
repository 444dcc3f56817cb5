/*
 * A LinearLayout that reads an animation duration from its XML attributes, loads a fade animation,
 * and keeps a listener that hides the panel once an animation ends. A nested saved state carries
 * one int through a Parcel, written after the base view state.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * This is the same 300 the constructor uses as its fallback, and the constructor overwrites it
     * from the attribute.
     */
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    // Hides the panel once its animation has finished
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE, unlike INVISIBLE, also gives up the panel's space in the parent layout.
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The duration falls back to 300 when it is absent; the array is recycled right after, so
        // read every attribute first.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        this.duration = array.getInt(R.styleable.SlidingPanel_android_duration, 300);
        array.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        /**
         * Parcel uses CREATOR to rebuild SavedState through the private constructor below.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int savedValue;

        private SavedState(Parcel parcel) {
            super(parcel);
            // The int is read after super so that it follows the base state, which is the order
            // writeToParcel writes it in; changing one order without the other misreads the
            // Parcel.
            this.savedValue = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.savedValue);
        }
    }
}
