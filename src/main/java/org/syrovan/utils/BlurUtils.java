/*
 * Produces blurred, heavily downscaled copies of views or bitmaps with the RenderScript blur
 * intrinsic, and computes the average brightness or average color of a bitmap. blur(View) draws
 * the view into a bitmap and hands it to the bitmap overload. The calculate methods copy all
 * pixels into an array and average every step-th one.
 */
package org.syrovan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

public class BlurUtils {
    private static final float BLUR_RADIUS = 7.5f;
    private static final float BITMAP_SCALE = 0.1f;
    private static final String TAG = "BlurUtils";

    /**
     * Generate a blur image from a View
     */
    public static Bitmap blur ( View v ) {
        // The screenshot is taken outside the other overload's try block, so a view with zero
        // width or height makes createBitmap throw to the caller instead of falling back.
        return blur ( v.getContext (), getScreenshot ( v ) );
    }


    /**
     * Generate a blurred version of any image
     */
    public static Bitmap blur ( Context ctx, Bitmap image ) {
        // Returns the small blurred bitmap, not one at the original size; on any exception it
        // returns the input image itself, neither scaled nor blurred.
        RenderScript rsScript = null;
        try {

            // For example, 1080 by 1920 becomes 108 by 192. A side under 5 pixels rounds to 0,
            // createScaledBitmap then throws, and the catch returns the original.
            int width = Math.round ( image.getWidth () * BITMAP_SCALE );
            int height = Math.round ( image.getHeight () * BITMAP_SCALE );

            Bitmap inputBitmap = Bitmap.createScaledBitmap ( image, width, height, false );
            // Same-sized copy of the scaled input that receives the blurred result.
            Bitmap outputBitmap = Bitmap.createBitmap ( inputBitmap );

            rsScript = RenderScript.create ( ctx );
            // U8_4 is four 8-bit channels per pixel, matching the bitmap's 32-bit pixels.
            ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create ( rsScript, Element.U8_4 ( rsScript ) );

            Allocation inputAlloc = Allocation.createFromBitmap ( rsScript, inputBitmap );
            Allocation outputAlloc = Allocation.createFromBitmap ( rsScript, outputBitmap );

            blurScript.setRadius ( BLUR_RADIUS );
            blurScript.setInput ( inputAlloc );
            blurScript.forEach ( outputAlloc );

            // The blur writes into the allocation, so the result must be copied back into the
            // bitmap.
            outputAlloc.copyTo ( outputBitmap );

            // Frees the RenderScript context created for this call; the catch frees it on failure.
            rsScript.destroy ();

            return outputBitmap;

        } catch ( Exception e ) {
            if ( rsScript != null )
                rsScript.destroy ();
            return image;
        }
    }

    /**
     * Generate bitmap from a given View
     */
    private static Bitmap getScreenshot ( View v ) {
        Bitmap bitmap = Bitmap.createBitmap ( v.getWidth (), v.getHeight (), Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas ( bitmap );
        v.draw ( canvas );
        return bitmap;
    }

    /**
     * Returns the mean of the red, green and blue averages, from 0 to 255, over flat row-major
     * indices 0, step, 2*step and so on; step must be at least 1 for the loop to advance.
     */
    public static long calculateBrightness(Bitmap bitmap, int step)
    {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int numberOfPixels = width * height;

        int[] pixels = new int[numberOfPixels];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Logger.debug( TAG, "Pixels W/H - P:" + width + "/" + height + " - " + numberOfPixels );
        long R = 0;
        long G = 0;
        long B = 0;
        int n = 0;
        int pixel;
        for (int i = 0; i < numberOfPixels; i=i+step)
        {
            pixel = pixels[i];

            R += Color.red(pixel);
            G += Color.green(pixel);
            B += Color.blue(pixel);
            n++;

        }
        // Example: two samples with channel sums 300, 300 and 300 give 900 / 6 = 150; a bitmap
        // with no pixels gives 0.
        if(n > 0)
            return (R + B + G) / (n * 3);
        else
            return 0;
    }

    public static long calculateBrightness(Bitmap bitmap)
    {
        return BlurUtils.calculateBrightness( bitmap, 1 );
    }

    public static int calculateColor(Bitmap bitmap, int step)
    {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int numberOfPixels = width * height;

        int[] pixels = new int[numberOfPixels];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Logger.debug( TAG, "Pixels W/H - P:" + width + "/" + height + " - " + numberOfPixels );
        long R = 0;
        long G = 0;
        long B = 0;
        int n = 0;
        int pixel = 0;
        for (int i = 0; i < numberOfPixels; i=i+step)
        {
            pixel = pixels[i];

            R += Color.red(pixel);
            G += Color.green(pixel);
            B += Color.blue(pixel);
            n++;

        }

        int color = 0;
        if(n > 0)
        {
            // Packs red into bits 16 to 23, green into 8 to 15 and blue into 0 to 7; averages 200,
            // 100 and 50 give 0xC86432 before alpha is added.
            color = (int) (R / n);
            color = (color * 256 ) | (int) (G / n);
            color = (color * 256) | (int) (B / n);
            // Alpha is taken from the last sampled pixel
            color = color | (pixel & 0xFF000000);
        }

        // With no sampled pixels this stays 0, which is fully transparent black.
        return color;

    }

    public static int calculateColor(Bitmap bitmap)
    {
        return BlurUtils.calculateColor( bitmap, 1 );
    }

}
