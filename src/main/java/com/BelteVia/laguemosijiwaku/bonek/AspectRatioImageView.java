/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio, and can also cap its size at
 * a fraction of a chosen ancestor's size. The constructor reads the layout attributes once into
 * final fields. onMeasure starts from the spec sizes minus padding, shrinks them to the ancestor
 * cap if one applies, and then turns them into exact specs according to which sides the adjust
 * flags allow to change.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * -1 means no ancestor cap; the cap is also skipped when both ratios are left at 1.0.
	 */
	private final int parentId;

	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray xta = context.obtainStyledAttributes(attrs, 
				R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust flags: bit 1 = width, bit 2 = height
		adjustWidth = (xta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		// An adjust value of 3 sets both flags; the default 0 sets neither, so the view measures
		// like a plain ImageView.
		adjustHeight = (xta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		parentId = xta.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = xta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = xta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The attribute values are copied into fields first because the TypedArray is not used
		// after it is recycled.
		xta.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		double desiredWidth = 0;
		double desiredHeight = 0;
		
		final int paddingHoriz = getPaddingLeft() + getPaddingRight();
		final int paddingVert = getPaddingTop() + getPaddingBottom();

		// These are the content sizes left inside the spec after padding, and they are the
		// starting point for every branch below.
		desiredWidth = widthSize - paddingHoriz;
		desiredHeight = heightSize - paddingVert;
		
		// PARENT SIZE TEST
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent p = getParent();
			// Walks up the tree and stops at the first ancestor whose id matches, or at the root,
			// whose parent is not a View.
			while (p instanceof View) {
				View v = (View) p;
				if (v.getId() == parentId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						double targetWidth = desiredWidth;
						double targetHeight = desiredHeight;
						// Only a positive layout size is a fixed pixel value; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured size is used
						// instead. Example: a measured width of 400, widthRatio 0.5 and padding 20
						// give a target of 180.
						if (lp.width > 0) {
							targetWidth = lp.width * widthRatio - paddingHoriz;
						} else {
							targetWidth = v.getMeasuredWidth() * widthRatio - paddingHoriz;
						}
						if (lp.height > 0) {
							targetHeight = lp.height * heightRatio - paddingVert;
						} else {
							targetHeight = v.getMeasuredHeight() * heightRatio - paddingVert;
						}
						// The cap can only shrink the desired size, and a target of zero or less
						// is ignored.
						if (targetHeight > 0 && desiredHeight > targetHeight) {
							desiredHeight = targetHeight;
						}
						if (targetWidth > 0 && desiredWidth > targetWidth) {
							desiredWidth = targetWidth;
						}
					}
					// The walk stops at the first matching ancestor even when it has no layout
					// params.
					break;
				}
				p = v.getParent();
			}
		}

		// LAYOUT ADJUSTMENTS
		
		Drawable d = getDrawable();
		if (d != null) {
			// AdjustBoth
			if (adjustWidth && adjustHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Taking the smaller scale makes the image fit both sides. Example: desired
					// 300x300 and intrinsic 200x100 give min(1.5, 3) = 1.5, so the result is
					// 300x150.
					double ratio = Math.min(
							Math.abs(desiredWidth / intrinsicWidth), 
							Math.abs(desiredHeight / intrinsicHeight)
							);
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					desiredWidth = (int) (ratio * intrinsicWidth + 0.5f);
					desiredHeight = (int) (ratio * intrinsicHeight + 0.5f);
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) desiredWidth + paddingHoriz, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec((int) desiredHeight + paddingVert, MeasureSpec.EXACTLY));
				} else {
					// Without a positive intrinsic size no ratio exists, so the incoming specs are
					// used unchanged.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				// Adjust Width
			} else if (adjustWidth) {
				// The intrinsic width is the divisor below, so a value of zero or less falls back
				// to the unchanged specs.
				double scaleFactor = d.getIntrinsicWidth();
				if (scaleFactor > 0) {
					// Width comes from the spec, capped by the ancestor; height = width *
					// intrinsicHeight / intrinsicWidth. Example: width 300 and intrinsic 200x100
					// give 150 plus padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) desiredWidth + paddingHoriz, widthMode), MeasureSpec.makeMeasureSpec(
							(int) ((desiredWidth * d.getIntrinsicHeight()) / scaleFactor + 0.5) + paddingVert, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				// Adjust Height
			} else if (adjustHeight) {
				double divisor = d.getIntrinsicHeight();
				if (divisor > 0) {
					// This mirrors the width case: the height keeps its spec mode and the width
					// becomes exact. Example: height 100 and intrinsic 200x100 give a width of 200
					// plus padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) ((desiredHeight * d.getIntrinsicWidth()) / divisor + 0.5) + paddingHoriz, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) desiredHeight + paddingVert, heightMode));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
}
