/*
 * Crops a bitmap to a circle on a new transparent ARGB_8888 bitmap, optionally first scaling it to
 * a desired width, laying an overlay over it and ringing it with a border disc. process runs these
 * steps in that order, using the fields set at construction, so one instance treats every bitmap
 * alike.
 */
package com.nostra13.universalimageloader.core.process;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Log;

public class CircledBitmapProcessor implements BitmapProcessor {

    /**
     * With the no-argument constructor nothing is scaled, overlaid or bordered, and the output
     * keeps the source size.
     */
    private int borderWidth = 0;
    private Integer borderColor = null;
    private int desiredWidth = 0;
    private int desiredHeight = 0;
    private Bitmap overlayBitmap = null;

    public CircledBitmapProcessor() {
    }

    public CircledBitmapProcessor(int borderWidth, Integer borderColor, int desiredWidth, int desiredHeight, Bitmap overlayBitmap) {
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
        this.desiredWidth = desiredWidth;
        this.desiredHeight = desiredHeight;
        this.overlayBitmap = overlayBitmap;
    }

    @Override
    public Bitmap process(Bitmap bitmap) {

        Bitmap bmpCircled;
        // Null input is logged and returns null.
        if (bitmap == null) {
            Log.e("TEST", "makeCircleBitmap: bitmap is null");
            bmpCircled = null;
        } else {

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // The desired width serves as the scale target, so scaling is keyed to width only.
            int radius = desiredWidth;

            if (desiredWidth > 0 && desiredHeight > 0) {
                // The 100 factors cancel, giving desiredWidth / bitmapWidth: a 400x300 source with
                // desiredWidth 200 becomes 200x150.
                float smallest = (100.0f * radius / bitmapWidth) / 100f;
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * smallest), (int) (bitmap.getHeight() * smallest), true);
                // The output then takes the desired size; a 200x150 image in a 200x200 output has
                // its bottom rows filled by the CLAMP shader repeating its last row.
                bitmapWidth = desiredWidth;
                bitmapHeight = desiredHeight;
            }

            if(overlayBitmap != null){
                Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                Canvas canvas = new Canvas(bmOverlay);

                // The overlay is scaled to the bitmap's width and drawn from the top-left corner
                // over it.
                float overlay_smallest = (100.0f * bitmap.getWidth() / overlayBitmap.getWidth()) / 100f;
                Bitmap resizedOverlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, (int) (overlayBitmap.getWidth() * overlay_smallest), (int) (overlayBitmap.getHeight() * overlay_smallest), true);

                canvas.drawBitmap(bitmap, new Matrix(), null);
                canvas.drawBitmap(resizedOverlayBitmap, new Matrix(), null);
                bitmap = bmOverlay;
            }

            bmpCircled = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

            Paint paint = new Paint();
            if (borderWidth > 0) {
                paint.setStrokeWidth(borderWidth);
            }
            if (borderColor != null) {
                paint.setColor(borderColor.intValue());
            }
            paint.setAntiAlias(true);

            Canvas c = new Canvas(bmpCircled);
            // A filled border disc sits under an image circle that is borderWidth smaller, leaving
            // a ring: 200x200 with borderWidth 4 gives radii 100 and 96.
            if ((borderWidth > 0) && (borderColor != null))
                c.drawCircle(bitmapWidth / 2, bitmapHeight / 2, Math.min(bitmapWidth, bitmapHeight) / 2, paint);

            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            final Paint paintCircle = new Paint();
            paintCircle.setAntiAlias(true);
            paintCircle.setShader(shader);
            c.drawCircle(bitmapWidth / 2, bitmapHeight / 2, (Math.min(bitmapWidth, bitmapHeight) / 2) - (borderWidth), paintCircle);

        }

        return (bmpCircled);
    }

}
