/*
 * Reads a tint from XML when the view is built and applies it as a colour filter. The tint is
 * taken as a resource id through AppCompatResources when one is set; otherwise it is read as a
 * colour state list directly from the attribute. A change of drawable state reapplies the filter
 * only when the tint is stateful.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView tinted with a colour filter from its tint attribute, refreshed whenever the drawable
 * state changes.
 */
public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's shape and alpha and replaces its colour with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (this.tintList != null) {
            // Colour 0, which is transparent, is the fallback when no state matches, and with
            // SRC_IN that hides the image.
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                int iconTintId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (iconTintId != 0) {
                    // A resource id goes through AppCompatResources so that colour state list
                    // files using theme attributes resolve on older platforms.
                    this.tintList = AppCompatResources.getColorStateList(context, iconTintId);
                } else {
                    this.tintList = array.getColorStateList(R.styleable.TintableImageView_tint);
                }
                array.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // Missing tint resources leave the image untinted
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A tint that is not stateful is a single colour that has already been applied, so a state
        // change needs no new filter.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }
}
