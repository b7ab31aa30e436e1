/*
 * Sizes the image to its drawable's aspect ratio, optionally capped by a fraction of a chosen
 * ancestor's size. The constructor reads the XML attributes once into final fields. onMeasure
 * takes the space the parent offers, minus padding, and may shrink it to the ancestor cap. It then
 * replaces one or both measure specs with EXACTLY specs that keep the drawable's proportions and
 * lets ImageView do the rest. With no drawable, no fit flag or no intrinsic size, ImageView
 * measures normally.
 */
package com.torlelor.WoodpeckerBirdSounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Compared with getId() of each ancestor while walking upward; only the nearest match is used.
     */
    private final int parentId;

    /**
     * Fractions of the ancestor's width and height that the padded content may take. When both are
     * exactly 1.0, the ancestor search is skipped altogether.
     */
    private final double widthRatio;
    private final double heightRatio;

    private final boolean fitWidth;
    private final boolean fitHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // bit flag (0x01 fitWidth, 0x02 fitHeight)
        final int fit = arr.getInt(R.styleable.AspectRatioImageView_fit, 0);

        // A fit value of 3 sets both flags, which makes onMeasure scale the drawable to fit inside
        // both dimensions.
        fitWidth = (fit & 0x01) == 0x01;
        fitHeight = (fit & 0x02) == 0x02;

        // View.NO_ID means no ancestor cap; onMeasure skips the ancestor search for it.
        parentId = arr.getResourceId(R.styleable.AspectRatioImageView_ancestor, View.NO_ID);

        widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The values are copied into final fields first because the TypedArray must not be read
        // after it is recycled.
        arr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // This is the content space without padding; padding is added back when the exact specs
        // are built.
        double width = widthSize - paddingWidth;
        double height = heightSize - paddingHeight;

        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View) getParent();

            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();

                    if (params != null) {
                        double maxWidth;

                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead.
                        if (params.width > 0) {
                            maxWidth = params.width * widthRatio - paddingWidth;
                        } else {
                            maxWidth = parent.getMeasuredWidth() * widthRatio - paddingWidth;
                        }

                        double maxHeight;

                        if (params.height > 0) {
                            maxHeight = params.height * heightRatio - paddingHeight;
                        } else {
                            maxHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;
                        }

                        // A cap of zero or less, as from an ancestor measured at 0, leaves the
                        // size alone. The cap can only shrink the size, never enlarge it.
                        if (maxWidth > 0 && width > maxWidth) {
                            width = maxWidth;
                        }

                        if (maxHeight > 0 && height > maxHeight) {
                            height = maxHeight;
                        }
                    }
                    // The search stops at the first matching ancestor, even when that ancestor has
                    // no layout params.
                    break;
                } else {
                    parent = (View) parent.getParent();
                }
            }
        }

        final Drawable drawable = getDrawable();

        if (drawable != null) {
            if (fitWidth && fitHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                // A drawable without an intrinsic size falls back to normal measuring, which also
                // avoids dividing by zero below.
                if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Scale by the smaller factor so that both sides fit. A 300x300 space and a
                // 200x100 drawable give min(1.5, 3) = 1.5, so 300x150 plus padding. Adding 0.5
                // before the int cast rounds to the nearest pixel.
                final double multiplier = Math.min(
                        Math.abs(width / intrinsicWidth), Math.abs(height / intrinsicHeight));

                intrinsicWidth *= multiplier;
                intrinsicHeight *= multiplier;

                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (intrinsicWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (intrinsicHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));

            } else if (fitWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();

                if (intrinsicWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                final double intrinsicHeight = drawable.getIntrinsicHeight();

                // Height follows the available width: a width of 300 and a 200x100 drawable give
                // 300*100/200 = 150. The width spec is passed on unchanged.
                height = width * intrinsicHeight / intrinsicWidth;

                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingHeight, MeasureSpec.EXACTLY));

            } else if (fitHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                final double intrinsicWidth = drawable.getIntrinsicWidth();

                // This mirrors the fitWidth case: width follows the available height, and the
                // height spec passes through unchanged.
                width = height * intrinsicWidth / intrinsicHeight;

                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);

            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
