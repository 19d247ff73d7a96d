package com.elnobex.stonebwoy.songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself from its drawable's aspect ratio, bounded by the measure spec and optionally by a
 * named ancestor's size scaled by per-axis ratios.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final double heightRatio;
	private final double widthRatio;
	private final int parentViewId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// adjust width and/or height to match source aspect ratio
		int adjustSides = styledAttributes.getInt(R.styleable.AspectRatioImageView_adjust, 0);
		// Bit 1 of the adjust attribute selects width, bit 2 height; a value of 3 adjusts both and
		// 0 leaves measuring to ImageView.
		adjustWidth = ((adjustSides & 1) == 1);
		adjustHeight = ((adjustSides & 2) == 2);
		
		// id of view from which to base maximum width/height when adjusting aspect ratio
		parentViewId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		
		// apply these ratios to the dimensions of the parent view when determining width/height maximums
		widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		// Both ratios default to 1.0, and with both at 1.0 the ancestor lookup is skipped even
		// when an ancestor id is set.
		heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		// The TypedArray must be recycled only after every attribute has been read; later reads
		// would fail.
		styledAttributes.recycle();
	}
  
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// measurement constraints
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    
		// padding
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		// maximum width and height in pixels to bound this view
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		// Bounds exclude padding; padding is added back when the final exact specs are built.
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		/*
		 * adjust maximum dimensions based on parent view dimensions unless they're already defined and smaller
		 * this can be used e.g. to inscribe this view within other layout items
		 */
		if ((parentViewId != View.NO_ID) && (((widthRatio != 1.0F) || (heightRatio != 1.0F)))) {
			
			ViewParent parent = this.getParent();
			
			View parentView = null;
			
			// Walks up the view tree until the ancestor with the given id is found; parentView is
			// nulled each pass so it stays null if no match exists.
			while (parent != null) {
				parentView = (View)parent;
				
				if (parentView.getId() == parentViewId) {
					break;
				}
				
				parent = parentView.getParent();
				
				parentView = null;
			}
			
			if (parentView != null) {
				ViewGroup.LayoutParams params = parentView.getLayoutParams();
			
				if (params != null) {
					
					// if the parent has layout parameters, use them instead of its measurements
					double parentWidth = (params.width > 0) ? params.width : parentView.getMeasuredWidth();
					// A positive layout size wins over the measured size; MATCH_PARENT and
					// WRAP_CONTENT are negative, so those fall back to the last measurement.
					double parentHeight = (params.height > 0) ? params.height : parentView.getMeasuredHeight();
				
					parentWidth *= widthRatio;
					parentWidth -= horizontalPadding;
					
					// A non-positive scaled ancestor size is ignored, and the ancestor bound can
					// only shrink the maximum, never grow it.
					if ((parentWidth > 0) && (maxWidth > parentWidth)) {
						maxWidth = parentWidth;
					}

					parentHeight *= heightRatio;
					parentHeight -= verticalPadding;

					if ((parentHeight > 0) && (maxHeight > parentHeight)) {
						maxHeight = parentHeight;
					}
				}
			}
		}
    
		Drawable drawable = this.getDrawable();
		
		if (drawable != null) {
			
			// adjust either width, height, or both to match the aspect ratio of the source drawable
			if (adjustWidth && adjustHeight) {
				
				// how wide and tall is the source drawable
				double drawableWidth = drawable.getIntrinsicWidth();
				// Intrinsic sizes are -1 for drawables with no natural size, so the positive
				// checks below fall back to the plain measure.
				double drawableHeight = drawable.getIntrinsicHeight();
				
				// scale it to fit within the constraints
				if ((drawableWidth > 0) && (drawableHeight > 0)) {

					// calculate the width and height ratios
					double widthRatio = maxWidth / drawableWidth;
					double heightRatio = maxHeight / drawableHeight;
        
					// use the smaller ratio so the image fits within both bounds
					double ratio = Math.min(Math.abs(widthRatio), Math.abs(heightRatio));
        
					// Determine the final width/height of the image
					int measuredWidth = horizontalPadding + (int)((drawableWidth * ratio) + 0.5);
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					int measuredHeight = verticalPadding + (int)((drawableHeight * ratio) + 0.5);

					// request exactly these dimensions
					int finalWidth = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
					int finalHeight = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);
					
					// pass through to the parent implementation of onMeasure
					super.onMeasure(finalWidth, finalHeight);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				
				// how wide and tall is the source drawable
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				
				// correct height while maintaining aspect ratio
				if (drawableWidth > 0) {

					// the height will be that needed to maintain the ratio of the source aspect according to the width
					int measuredHeight = (int)((maxWidth * drawableHeight) / drawableWidth + 0.5);
					
					// request exactly this height
					int finalHeight = MeasureSpec.makeMeasureSpec(measuredHeight + verticalPadding, MeasureSpec.EXACTLY);
				
					// Width keeps its incoming spec; height follows from it, e.g. 300 wide on a
					// 200x100 drawable gives 150 plus vertical padding.
					super.onMeasure(widthMeasureSpec, finalHeight);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
			} else if (adjustHeight) {
				
				// how wide and tall is the source drawable
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				
				// correct width while maintaining aspect ratio
				if (drawableHeight > 0) {
					
					// the width will be that needed to maintain the ratio of the source aspect according to the height
					int measuredWidth = (int)((maxHeight * drawableWidth) / drawableHeight + 0.5);
					
					// request exactly this width
					int finalWidth = MeasureSpec.makeMeasureSpec(measuredWidth + horizontalPadding, MeasureSpec.EXACTLY);
				
					// Height keeps its incoming spec and width is derived from it the same way.
					super.onMeasure(finalWidth, heightMeasureSpec);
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
