package com.pelvitix.mckekeloffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that can resize itself to maintain the width/height ratio of 
 * its drawable image, relative to the image's real pixel dimensions. It may 
 * also limit its dimensions relative to a reference ancestor element rather 
 * than the available space, scaled by widthRatio and heightRatio, so the view 
 * shrinks itself to stay within those limits.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Multipliers for the reference ancestor's width and height. Both default to 1.0, and when
	 * both are 1.0 the ancestor is never consulted.
	 */
	private final double widthRatio;
	private final double heightRatio;

	private final boolean adjustWidth;	/* whether view width should reflect the image's aspect ratio	*/
	private final boolean adjustHeight; /* whether view height should reflect the image's aspect ratio	*/

	private final int parentId;	/* res id of an ancestor used to limit the view's dimensions */

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit mask: bit 1 turns on width adjustment and bit 2 height
		// adjustment, so a value of 3 adjusts both.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// The default NO_ID turns the ancestor lookup off entirely.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, NO_ID);
		widthRatio = (double) a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = (double) a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		/* Get this view's padding */
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();

		/* Adjust the available size with padding */
		double availableWidth = widthSize - paddingWidth;
		// Either value can be negative when padding exceeds the spec size.
		double availableHeight = heightSize - paddingHeight;

		/* If necessary, check ancestor(s) to see if its size constrains this view */
		if (parentId != NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {

			/* Find the ancestor with the reference id */
			View parent = null;
			// Walks up from the direct parent; parent is left null when no ancestor carries the
			// id. The root view's parent is the window's, which is no view and ends the walk.
			for (parent = (View)getParent(); parent != null;
					parent = parent.getParent() instanceof View ? (View)parent.getParent() : null) {
				if (parent.getId() == parentId) {
					break;
				}
			}

			/* If we found a parent view with a matching id... */
			if (parent != null) {
				double parentWidth = 0.0;
				double parentHeight = 0.0;

				ViewGroup.LayoutParams lp = parent.getLayoutParams();
				if (lp != null) {

					/* If possible, use the parent's actual layout dimensions */
					if (lp.width > 0) {
						parentWidth = (double)lp.width;
					} else {
						parentWidth = (double)parent.getMeasuredWidth();
					}

					// Example: ancestor 400 px wide, widthRatio 0.5 and 20 px of padding give a
					// limit of 180.
					parentWidth = parentWidth * widthRatio - (double)paddingWidth;

					if (lp.height > 0) {
						parentHeight = (double) lp.height;
					} else {
						parentHeight = (double)parent.getMeasuredHeight();
					}

					parentHeight = parentHeight * heightRatio - (double) paddingHeight;

					/* If we got legit parent width and height, back off the max available by them */
					if (parentWidth > 0 && availableWidth > parentWidth) {
						availableWidth = parentWidth;
					}
					if (parentHeight > 0 && availableHeight > parentHeight) {
						availableHeight = parentHeight;
					}
				}
			}

		}

		final Drawable d = getDrawable();
		double h_factor = 1.0;
		if (d != null) {

			if (adjustWidth && adjustHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				// A drawable without an intrinsic size reports -1, so it falls back to the default
				// measure.
				if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
					double h_factor_width = Math.abs(availableWidth / intrinsicWidth);
					double h_factor_height = Math.abs(availableHeight / intrinsicHeight);
					// The smaller factor keeps the image inside both limits. Example: 300x200
					// available and a 100x100 image give factor 2 and a 200x200 image area.
					h_factor = Math.min(h_factor_width, h_factor_height);
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					int scaledImageWidth = (int) (intrinsicWidth * h_factor + 0.5);
					int scaledImageHeight = (int) (intrinsicHeight * h_factor + 0.5);
					scaledImageWidth += paddingWidth;
					scaledImageHeight += paddingHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec(scaledImageWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(scaledImageHeight, MeasureSpec.EXACTLY));

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {

				// Only the height is forced; the width spec passes through. Example: 200 available
				// and a 400x100 image give a height of 50 plus padding.
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0.0) {

					double intrinsicHeight = d.getIntrinsicHeight();
					int scaledImageHeight = (int) ((availableWidth * intrinsicHeight)
							/ intrinsicWidth + 0.5);
					scaledImageHeight += paddingHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledImageHeight,
							MeasureSpec.EXACTLY));

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {

				double intrinsicHeight = d.getIntrinsicHeight();
				// Mirror of the width case: the width is derived from the available height, and
				// the height spec passes through.
				if (intrinsicHeight > 0.0) {

					double intrinsicWidth = d.getIntrinsicWidth();
					int scaledImageWidth = (int) ((availableHeight * intrinsicWidth)
							/ intrinsicHeight + 0.5);
					scaledImageWidth += paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(scaledImageWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);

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
