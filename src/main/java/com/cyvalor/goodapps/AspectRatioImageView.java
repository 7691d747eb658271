package com.cyvalor.goodapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. An optional ancestor's
 * size, scaled by widthRatio and heightRatio, can cap the space it measures into.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean fitHeightToWidth;
    private final boolean fitWidthToHeight;
    private final int parentId;
    private final double widthRatio; 
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // fit is a bit set: bit 1 fits height to width and bit 2 fits width to height. A
        // value of 3 sets both and fits the drawable inside both limits.
        fitHeightToWidth = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1);
        fitWidthToHeight = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2);
        // -1 means no ancestor is consulted.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();
        double maxWidth = widthSize - widthPadding;
        double maxHeight = heightSize - heightPadding;
        if (parentId != -1) {
            // Search the list of ancestor views until we find the view that this one has to be aware of for layout
        	if (widthRatio != 1.0 || heightRatio != 1.0) {
	        	for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
	        		if (((View)p).getId() == parentId) {
			            ViewGroup.LayoutParams params = ((View)p).getLayoutParams();
	            		double newMax;
			            if (params != null) {
			                // A fixed layout width on the ancestor wins. MATCH_PARENT and
			                // WRAP_CONTENT are not positive, so those fall back to the ancestor's
			                // last measured width. Example: width 600, ratio 0.5, padding 20 gives
			                // a cap of 280. A cap only narrows, and a non-positive cap is ignored.
			                newMax = (params.width > 0 ? params.width : ((View)p).getMeasuredWidth()) * widthRatio - widthPadding;
			                if (newMax > 0 && maxWidth > newMax) {
			                	maxWidth = newMax;
			                }
			                newMax = (params.height > 0 ? params.height : ((View)p).getMeasuredHeight()) * heightRatio - heightPadding;
			                if (newMax > 0 && maxHeight > newMax) {
			                	maxHeight = newMax;
			                }
			            }
		                // Only the nearest ancestor with the id is used. With null layout params
		                // it adds no cap.
		                break;
	        		}
	        	}
        	}
        }

        Drawable d = getDrawable();
        if (d != null) {
            // Uniform scale so the drawable fits both limits. Example: a 200x100 drawable with
            // 300x300 available gives ratio min(1.5, 3) = 1.5, so 300x150 plus padding. Both specs
            // become EXACTLY whatever mode came in.
            if (fitHeightToWidth && fitWidthToHeight) {
                double desiredWidth = d.getIntrinsicWidth();
                double desiredHeight = d.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1. Skipping them avoids a zero or
                // negative divisor.
                if (desiredWidth > 0 && desiredHeight > 0) {
                    // An UNSPECIFIED side (inside a scroll container) sets no limit, so the
                    // other side alone gives the ratio.
                    double ratio = heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(maxWidth / desiredWidth)
                            : widthMode == MeasureSpec.UNSPECIFIED ? Math.abs(maxHeight / desiredHeight)
                            : Math.min((Math.abs(maxWidth / desiredWidth)), Math.abs(maxHeight / desiredHeight));

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (desiredWidth * ratio + 0.5) + widthPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (desiredHeight * ratio + 0.5) + heightPadding, MeasureSpec.EXACTLY));
                } else {
                    // Pass on to super
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeightToWidth) {
                double desiredWidth = d.getIntrinsicWidth();
                if (desiredWidth > 0) {
                    // Width is left to the incoming spec and only height is derived. Example:
                    // maxWidth 400 with a 200x100 drawable gives height 200. The +0.5 rounds to
                    // nearest. An UNSPECIFIED width leaves the drawable's own width.
                    double desiredHeight = (widthMode == MeasureSpec.UNSPECIFIED ? desiredWidth : maxWidth)
                            * d.getIntrinsicHeight() / desiredWidth;

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (desiredHeight + 0.5) + heightPadding, MeasureSpec.EXACTLY));
                } else {
                    // Pass on to super
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidthToHeight) {
                double desiredHeight = d.getIntrinsicHeight();
                if (desiredHeight > 0) {
                    // Mirror of the case above: height comes from the spec and width is derived
                    // from it.
                    double desiredWidth = (heightMode == MeasureSpec.UNSPECIFIED ? desiredHeight : maxHeight)
                            * d.getIntrinsicWidth() / desiredHeight;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (desiredWidth + 0.5) + widthPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    // Pass on to super
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Pass on to super
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Pass on to super
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
