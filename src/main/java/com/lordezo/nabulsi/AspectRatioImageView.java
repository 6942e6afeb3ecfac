/*
 * Measures an image view so its drawable keeps its intrinsic aspect ratio, optionally capped by a
 * fraction of a chosen ancestor's size. The constructor reads the attributes once and decides
 * which dimension is matched. onMeasure first shrinks the available content area to the ancestor
 * bound. It then derives the other dimension from the drawable's intrinsic width and height and
 * passes EXACTLY specs to the base measure. With no drawable, a non-positive intrinsic size, or
 * neither flag set, it falls back to the base measure unchanged.
 */
package com.lordezo.nabulsi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Load attributes; bit 1 of adjustDimension matches the width, bit 2 the height.
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// An adjustDimension value of 3 sets both flags, so the image is fitted inside both
		// bounds.
		matchWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjustDimension, 0) & 1) == 1;
		matchHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjustDimension, 0) & 2) == 2;
		// A value of -1 means no ancestor is named, which disables the ratio bound in onMeasure.
		parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		// Both ratios default to 1.0, and when both are 1.0 the ancestor walk is skipped even if
		// parentId is set.
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		typedArray.recycle();
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();

		// Both sizes come from the spec whatever its mode, so an UNSPECIFIED spec can contribute
		// 0, or a negative size once padding is subtracted.
		double viewWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double viewHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// Handle relative (ratio) sizing.
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// The walk ends at the window root, whose parent is not a view.
			View ancestor = getParent() instanceof View ? (View)getParent() : null;
			while (ancestor != null) {
				if (ancestor.getId() == parentId) {
					ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
					if (lp != null) {
						// A positive layout width wins over the measured one. For example, with a
						// MATCH_PARENT ancestor measured at 400, widthRatio 0.5 and hPadding 20,
						// the bound is 180, so a content width of 280 is cut to 180.
						double widthBound = (((double)(lp.width > 0 ? lp.width : ancestor.getMeasuredWidth())) * widthRatio) - hPadding;
						double heightBound = (((double)(lp.height > 0 ? lp.height : ancestor.getMeasuredHeight())) * heightRatio) - vPadding;

						// Bounds only ever shrink the content area and never grow it, and a
						// non-positive bound is ignored.
						if (widthBound > 0.0 && viewWidth > widthBound)
							viewWidth = widthBound;
						if (heightBound > 0.0 && viewHeight > heightBound)
							viewHeight = heightBound;
					}
					// The walk stops at the first ancestor with a matching id, even when that
					// ancestor has no layout params.
					break;
				}

				ancestor = ancestor.getParent() instanceof View ? (View)ancestor.getParent() : null;
			}
		}

		final Drawable d = getDrawable();
		int w = 0;
		int h = 0;

		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		if (matchWidth && matchHeight) {
			final double dw = d.getIntrinsicWidth();
			final double dh = d.getIntrinsicHeight();
			if (dw <= 0 || dh <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			// Size image to match both dimensions.
			double scale = Math.min(Math.abs(viewWidth/dw), Math.abs(viewHeight/dh));
			// Adding 0.5 before the int cast rounds to the nearest pixel.
			w = (int)((dw*scale) + 0.5) + hPadding;
			h = (int)((dh*scale) + 0.5) + vPadding;
		}
		else if (matchWidth) {
			// Scale image to match width.
			final double dw = d.getIntrinsicWidth();
			if (dw <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			final double dh = d.getIntrinsicHeight();
			super.onMeasure(widthMeasureSpec,
					MeasureSpec.makeMeasureSpec((int)(((viewWidth*dh) / dw) + 0.5) + vPadding, MeasureSpec.EXACTLY));
			return;
		}
		else if (matchHeight) {
			// Scale image to match height.
			final double dh = d.getIntrinsicHeight();
			if (dh <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}

			final double dw = d.getIntrinsicWidth();
			super.onMeasure(
					MeasureSpec.makeMeasureSpec((int)(((viewHeight*dw) / dh) + 0.5) + hPadding, MeasureSpec.EXACTLY),
					heightMeasureSpec);
			return;
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// Only the both-dimensions branch reaches this point; every other branch returns earlier.
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
	}
}
