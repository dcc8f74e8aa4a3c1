/*
 * An ImageView that measures itself from the stored size of the last non-null bitmap or drawable
 * it was given. When the parent offers more height, it scales that size up to the offered height
 * while keeping the aspect ratio. setImageBitmap and setImageDrawable record the size, and
 * onMeasure reads it and may overwrite it.
 */
package ru.beltabex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {
    
    /**
     * Both start at 0. onMeasure overwrites them with the scaled size, so the next pass starts
     * from the scaled values.
     */
    private int bitmapwidth;
    private int bitmapheight;

    public ResizableImageView(Context context) {
        super(context);
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();

        if (drawable != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Only the height spec drives the scaling; the width spec's size is read but not used.
            // Example: a 200x100 image offered a height of 300 gives factor 3.0 and a measured
            // size of 600x300. With unknown or non-positive sizes, the drawable's intrinsic size
            // is used instead.
            if (bitmapwidth > 0 && bitmapheight > 0) {
                // scale up to the available height, keeping the aspect ratio
                if (bitmapheight < height) {
                    float factor = (height * 100f / bitmapheight) / 100;
                    bitmapwidth = (int) (bitmapwidth * factor);
                    bitmapheight = height;
                }
                setMeasuredDimension(bitmapwidth, bitmapheight);
            } else {
                setMeasuredDimension(getDrawable().getIntrinsicWidth(), getDrawable()
                        .getIntrinsicHeight());
            }
            requestLayout();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if(bm != null) {
            bitmapwidth = bm.getWidth();
            bitmapheight = bm.getHeight();
        }
        super.setImageBitmap(bm);
    }
    
    @Override
    public void setImageDrawable(Drawable drawable) {
        if(drawable != null) {
            bitmapwidth = drawable.getIntrinsicWidth();
            bitmapheight = drawable.getIntrinsicHeight();
        }
        super.setImageDrawable(drawable);
    }
}
