/*
 * Turns a side-by-side stereo bitmap, with the left eye in the left half and the right eye in the
 * right half, into display frames. These are double-width frames with each eye scaled and
 * centered, horizontally squeezed frames, column-interlaced frames, swapped halves and several
 * anaglyph blends. Each eye passes through getCenteredBitmap, which shrinks it to fit a box and
 * centers it; getSqueezedBitmap builds on getBitmapForWiggle, getInterlaceBitmap builds on
 * getSqueezedBitmap, and the anaglyph methods blend the two centered eyes pixel by pixel. The
 * transforming methods recycle the bitmap passed in, so callers must not touch it afterwards, and
 * they return null when a step throws, OutOfMemoryError included. Memory checks compare planned
 * sizes against the heap limit, and two helpers convert between pixels and dp.
 */
package com.dorvinor.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Debug;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvinor.debug.Logger;
import com.dorvinor.global.GlobalSettings;

/**
 * The bitmap-producing methods are static synchronized, so calls from different threads run one at
 * a time on the class lock, and the nested calls between them re-enter that lock. The memory and
 * dp helpers at the end are not synchronized.
 */
public class BitmapUtils {
    /**
     * Produces a screenWidth x screenHeight frame whose columns alternate between the two eyes.
     * The squeezed frame holds the left eye in its first screenWidth/2 columns and the right eye
     * after that; rotating by 90 degrees turns those columns into rows, so whole pixel rows can be
     * moved with getPixels/setPixels. Example: screenWidth 1080 gives 540 columns per eye,
     * interleaved into 1080 output columns.
     */
    public synchronized static Bitmap getInterlaceBitmap(Bitmap fullImage, int screenWidth, int screenHeight) {
        Logger.memDump("BitmapUtils getInterlaceBitmap START");
        Bitmap rtnBmp = null;
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);

            // getSqueezedBitmap also recycles fullImage; a null result here makes the next
            // createBitmap fail, which the catch turns into a null return.
            Bitmap temp2 = BitmapUtils.getSqueezedBitmap(fullImage, screenWidth, screenHeight);
            fullImage.recycle();
            // After the 90 degree turn temp is screenHeight wide and screenWidth tall, so each of
            // its rows is one column of the squeezed frame.
            Bitmap temp = Bitmap.createBitmap(temp2, 0, 0, screenWidth, screenHeight, matrix, true);
            temp2.recycle();
            Bitmap result = Bitmap.createBitmap(temp);
            // One row buffer reused for every copy; its length equals the rotated width.
            int pixs[] = new int[screenHeight];
            // Interleave the rows of the left and right halves
            for (int i = 0; i < screenWidth/2; i++) {
                // Row i comes from the first eye and goes to row 2i, row screenWidth/2 + i from
                // the second eye goes to row 2i + 1. Example: with screenWidth 1080, i = 3 copies
                // row 3 to row 6 and row 543 to row 7.
                temp.getPixels(pixs, 0, screenHeight, 0, i, screenHeight, 1);
                result.setPixels(pixs, 0, screenHeight, 0, i * 2, screenHeight, 1);
                temp.getPixels(pixs, 0, screenHeight, 0, screenWidth/2 + i, screenHeight, 1);
                result.setPixels(pixs, 0, screenHeight, 0, i * 2 + 1, screenHeight, 1);
            }

            // The matrix already holds the 90 degree turn, so adding 180 gives 270 in total, which
            // undoes the first rotation and restores a screenWidth x screenHeight frame with the
            // interleaved rows back as columns.
            matrix.postRotate(180);
            temp.recycle();
            rtnBmp = Bitmap.createBitmap(result, 0, 0, screenHeight, screenWidth, matrix, true);
            result.recycle();
            Logger.memDump("BitmapUtils getInterlaceBitmap  STOP");
        } catch(OutOfMemoryError | Exception e) {
            rtnBmp = null;
        }
        return rtnBmp;
    }

    /**
     * Returns a screenWidth x screenHeight frame holding both eyes side by side at half width.
     * Example: screenWidth 1080 and screenHeight 1920 give a 2160 x 1920 frame from
     * getBitmapForWiggle and a 1080 x 1920 result with 540 columns per eye.
     */
    public synchronized static Bitmap getSqueezedBitmap(Bitmap fullImage, int screenWidth, int screenHeight) {
        Logger.memDump("BitmapUtils getSqueezedBitmap START");
        Bitmap rtnBmp= null;
        try {
            Matrix matrix = new Matrix();
            // Only x is scaled; the height stays screenHeight.
            matrix.postScale(0.5f, 1);

            Bitmap temp = BitmapUtils.getBitmapForWiggle(fullImage, screenWidth, screenHeight);
            fullImage.recycle();
            rtnBmp = Bitmap.createBitmap(temp, 0, 0, screenWidth*2, screenHeight, matrix, true);
            temp.recycle();
            Logger.memDump("BitmapUtils getSqueezedBitmap  STOP");
        } catch(OutOfMemoryError | Exception e) {
            rtnBmp = null;
        }
        return rtnBmp;
    }

     /**
      * Builds a double width side-by-side bitmap using the given offsets
      * and squeezes it horizontally for the cardboard viewer
      */
    public synchronized static Bitmap getSqueezedBitmapForCardboard(Bitmap fullImage, int screenWidth, int screenHeight, int horizontalOffset, int verticalOffset) {
        Logger.memDump("BitmapUtils getSqueezedBitmap START");
        Bitmap rtnBmp= null;
        try {
            Matrix matrix = new Matrix();
            matrix.postScale(0.5f, 1);

            // The offsets shrink the box each eye is fitted into by that many pixels on each side,
            // while each eye still occupies a screenWidth wide slot before the squeeze.
            Bitmap temp = BitmapUtils.getBitmapForWiggle(fullImage, screenWidth, screenHeight, horizontalOffset, verticalOffset);
            fullImage.recycle();
            rtnBmp = Bitmap.createBitmap(temp, 0, 0, screenWidth*2, screenHeight, matrix, true);
            temp.recycle();
            Logger.memDump("BitmapUtils getSqueezedBitmap  STOP");
        } catch(OutOfMemoryError | Exception e) {
            rtnBmp = null;
        }
        return rtnBmp;
    }

    /**
     * Returns a bitmap of the same size and config with the right half drawn at the left and the
     * left half at the right. With an odd width such as 2001 each half is 1000 columns and the
     * last column is never drawn.
     */
    public synchronized static Bitmap swapBitmap(Bitmap fullImage) {
        Logger.memDump("BitmapUtils swapBitmap START");
        Bitmap rtnBmp = null;
        try {
            int width = fullImage.getWidth();
            int height = fullImage.getHeight();
            rtnBmp = Bitmap.createBitmap(width, height, fullImage.getConfig());
            Canvas image = new Canvas(rtnBmp);
            Bitmap temp = Bitmap.createBitmap(fullImage, width / 2, 0, width / 2, height);
            image.drawBitmap(temp, 0, 0, null);
            temp.recycle();
            temp = Bitmap.createBitmap(fullImage, 0, 0, width / 2, height);
            // fullImage is recycled only after its left half has been cut; recycling it earlier
            // would make that createBitmap fail.
            fullImage.recycle();
            image.drawBitmap(temp, width / 2, 0, null);
            temp.recycle();
            Logger.memDump("BitmapUtils swapBitmap  STOP");
        } catch(OutOfMemoryError | Exception e) {
            rtnBmp = null;
        }
        return rtnBmp;
    }

    /**
     * Scales the bitmap down (never up) to fit into newWidth X newHeight and centers it
     */
     public synchronized static Bitmap getCenteredBitmap(Bitmap src, int newWidth, int newHeight) {
         // Offsets of zero let the image use the whole box.
         return getCenteredBitmap(src, newWidth, newHeight, 0, 0);
     }

    /**
     * Scales the bitmap down (never up) to fit into newWidth X newHeight less the
     * given offsets on each side and centers it
     */
     public synchronized static Bitmap getCenteredBitmap(Bitmap src,int newWidth, int newHeight, int horizontalOffset, int verticalOffset){
        // Works in float so the scale keeps its fraction. The returned bitmap is newWidth x
        // newHeight, with the source scaled by one factor and centered on the full frame, not on
        // the frame less the offsets.
        Bitmap orgImg = src;
        Logger.memDump("BitmapUtils getCenteredBitmap START");
        Bitmap rtnBmp = null;
        try {
             int wid_orgImg = orgImg.getWidth();
             int hei_orgImg = orgImg.getHeight();
             int newRealWidth = newWidth - (2 * horizontalOffset);
             int newRealHeight = newHeight - (2 * verticalOffset);
             float ratio_winx = (float) newRealWidth / (float) wid_orgImg;
             float ratio_winy = (float) newRealHeight / (float) hei_orgImg;
             // The smaller ratio makes both sides fit, and the cap at 1 keeps small images at
             // their own size. Example: 1000 x 1500 into 1080 x 1920 gives ratios 1.08 and 1.28,
             // then 1.0, drawn at (40, 210); with horizontalOffset 60 the ratio is 960/1000 =
             // 0.96, giving 960 x 1440 at (60, 240).
             float ratio = (ratio_winx < ratio_winy) ? ratio_winx : ratio_winy;
             ratio = (ratio > 1.0f) ? 1.0f : ratio;
             float newwid_orgImg = wid_orgImg * ratio;
             float newhei_orgImg = hei_orgImg * ratio;

             // Because the scaled size never exceeds the frame less the offsets, the margin on
             // each side is at least the matching offset.
             float orgX = (newWidth - newwid_orgImg) / 2.0f;
             float orgY = (newHeight - newhei_orgImg) / 2.0f;
             RectF rect_orgImg = new RectF(orgX, orgY, orgX + newwid_orgImg,
                     orgY + newhei_orgImg);

             // Wait until there is enough memory for the new bitmap, at most 10 times or until
             // interrupted
             int waits = 0;
             // waits++ runs only while memory looks short, so the wait lasts about 5 seconds at
             // most. The estimate uses 2 bytes per pixel, and the class lock stays held while
             // sleeping. After the loop the allocation is tried anyway; an OutOfMemoryError then
             // gives null.
             while (!checkBitmapFitsInMemory(newWidth, newHeight, 2) && waits++ < 10) {
                 ImageLoader.getInstance().clearMemoryCache();
                 System.gc();
                 try {
                     Thread.sleep(500);
                 } catch(InterruptedException Ex) {
                     // An interrupt only stops the waiting; creation still goes ahead.
                     break;
                 }
             }

             // The frame takes the source's config; the parts not covered by the scaled image keep
             // their initial pixels.
             rtnBmp = Bitmap.createBitmap(newWidth, newHeight, orgImg.getConfig());
             Canvas image = new Canvas(rtnBmp);
             Paint paint = new Paint();
             paint.setFilterBitmap(true);
             // A null source rectangle draws the whole source, scaled into rect_orgImg; filtering
             // smooths the scaling.
             image.drawBitmap(orgImg, null, rect_orgImg, paint);
             // src is recycled here, so callers pass a bitmap they no longer need, usually a
             // freshly cut half.
             orgImg.recycle();
             Logger.memDump("BitmapUtils getCenteredBitmap  STOP");
         } catch(OutOfMemoryError | Exception e) {
             rtnBmp = null;
         }
         return rtnBmp;
     }

    public synchronized static Bitmap getBitmapForWiggle(Bitmap src, int screenWidth, int screenHeight) {
        return getBitmapForWiggle(src, screenWidth, screenHeight, 0, 0);
    }

    /**
     * Builds a 2*screenWidth x screenHeight frame: the left half of src is centered in the first
     * screenWidth columns and the right half in the next. Example: a 4000 x 1500 source on a 1080
     * x 1920 screen gives two 2000 x 1500 halves, each scaled by 0.54 to 1080 x 810 and placed 555
     * pixels down.
     */
    public synchronized static Bitmap getBitmapForWiggle(Bitmap src, int screenWidth, int screenHeight, int horizontalOffset, int verticalOffset){
        Logger.memDump("BitmapUtils getBitmapForWiggle START");
        Bitmap rtnBmp = null;
        try {
            int orgWidth = src.getWidth();
            int orgHeight =src.getHeight();
            Bitmap temp = Bitmap.createBitmap(src, 0, 0, orgWidth / 2, orgHeight);
            Bitmap temp2 = BitmapUtils.getCenteredBitmap(temp, screenWidth, screenHeight, horizontalOffset, verticalOffset);
            temp.recycle();
            // src's config is read here, before src is recycled further down.
            rtnBmp = Bitmap.createBitmap(screenWidth*2, screenHeight, src.getConfig());
            Canvas image = new Canvas(rtnBmp);
            image.drawBitmap(temp2, 0, 0, null);
            temp2.recycle();
            // The right half is cut before src is recycled on the next line; the reverse order
            // would fail.
            temp = Bitmap.createBitmap(src, orgWidth / 2, 0, orgWidth / 2, orgHeight);
            src.recycle();
            temp2 = BitmapUtils.getCenteredBitmap(temp, screenWidth, screenHeight, horizontalOffset, verticalOffset);
            temp.recycle();
            // Drawn at x = screenWidth, the start of the second slot.
            image.drawBitmap(temp2, screenWidth, 0, null);
            temp2.recycle();
            Logger.memDump("BitmapUtils getCenteredBitmap  STOP");
        } catch(OutOfMemoryError | Exception e) {
            rtnBmp = null;
        }
        return rtnBmp;
    }

    /**
     * Picks the blend by the GlobalSettings anaglyph constant; any other value falls back to
     * Dubois. Each branch recycles fullImage and returns a screenWidth x screenHeight bitmap or
     * null.
     */
    public synchronized static Bitmap getAnaglyphBitmap(Bitmap fullImage, int screenWidth, int screenHeight, int anaglyphSelection) {
        Bitmap rtnImg = null;
        switch(anaglyphSelection) {
            case GlobalSettings.ANAGLYPH_TYPE_DUBOIS:
                rtnImg = getDuboisAnaglyph(fullImage, screenWidth, screenHeight);
                break;
            case GlobalSettings.ANAGLYPH_TYPE_RED_BLUE:
                rtnImg = getRedBlueAnaglyphBitmap(fullImage, screenWidth, screenHeight);
                break;
            case GlobalSettings.ANAGLYPH_TYPE_MONOCHROME:
                rtnImg = getMonochromeAnaglyph(fullImage, screenWidth, screenHeight);
                break;
            case GlobalSettings.ANAGLYPH_TYPE_COLOR:
                rtnImg = getColorAnaglyph(fullImage, screenWidth, screenHeight);
                break;
            case GlobalSettings.ANAGLYPH_TYPE_HALF_COLOR:
                rtnImg = getHalfColorAnaglyph(fullImage, screenWidth, screenHeight);
                break;
            case GlobalSettings.ANAGLYPH_TYPE_OPTIMIZED:
                rtnImg = getOptimizedAnaglyph(fullImage, screenWidth, screenHeight);
                break;
            default:
                rtnImg = getDuboisAnaglyph(fullImage, screenWidth, screenHeight);
                break;
        }
        return rtnImg;
    }

    /**
     * Create Dubois anaglyph bitmap from a side-by-side image
     * Each half is first scaled and centered into screenWidth x screenHeight
     * and then blended into the final screenWidth x screenHeight anaglyph bitmap
     */
    public synchronized static Bitmap getDuboisAnaglyph(Bitmap fullImage, int screenWidth, int screenHeight) {
        Logger.memDump("BitmapUtils getAnaglyphBitmap START");
        Bitmap blend = null;
        try {
            // Each eye is half of the source width, rounded down; with an odd width the last
            // column is dropped.
            int width = fullImage.getWidth()/2;
            int height = fullImage.getHeight();
            Bitmap.Config bConfig = fullImage.getConfig();
            Bitmap temp = Bitmap.createBitmap(fullImage, 0, 0, width, height);
            Bitmap lTemp = getCenteredBitmap(temp, screenWidth, screenHeight);
            temp.recycle();
            temp = Bitmap.createBitmap(fullImage, width, 0, width, height);
            fullImage.recycle();
            Bitmap rTemp = getCenteredBitmap(temp, screenWidth, screenHeight);
            temp.recycle();

            // Both centered eyes are screenWidth x screenHeight, so from here the work is at
            // screen size.
            width = screenWidth;
            height = screenHeight;

            // Three full-frame int buffers hold the left pixels, right pixels and result; at 1080
            // x 1920 each is 2,073,600 ints, about 8.3 million bytes.
            int[] rgb1 = new int[width * height];
            lTemp.getPixels(rgb1, 0, width, 0, 0, width, height);
            lTemp.recycle();

            int[] rgb2 = new int[width * height];
            rTemp.getPixels(rgb2, 0, width, 0, 0, width, height);
            rTemp.recycle();

            int[] rgb3 = new int[width * height];

            Logger.memDump("BitmapUtils getAnaglyphBitmap");
            // *** left filter (mostly into the red channel)
            double matrixl[] = new double[9];
            // Coefficients are stored by column, index row + 3 * column: output red uses indices
            // 0, 3 and 6 against r, g and b, green uses 1, 4, 7 and blue 2, 5, 8.
            matrixl[0] = 0.437;  matrixl[3] = 0.449;  matrixl[6] = 0.164;
            matrixl[1] = -0.062; matrixl[4] = -0.062; matrixl[7] = -0.024;
            matrixl[2] = -0.048; matrixl[5] = -0.050; matrixl[8] = -0.017;

            // *** right filter (mostly into the green and blue channels)
            double matrixr[] = new double[9];
            matrixr[0] = -0.011; matrixr[3] = -0.032; matrixr[6] = -0.007;
            matrixr[1] = 0.377; matrixr[4] = 0.761; matrixr[7] = 0.009;
            matrixr[2] = -0.026; matrixr[5] = -0.093; matrixr[8] = 1.234;


            // The arrays are flat row-major frames of equal length, so one index reaches the same
            // position in all three.
            for (int x = 0; x < rgb1.length; x++) {

                // Filter pixels one at a time
                int r1 = (rgb1[x] >>> 16) & 0xff,
                        g1 = (rgb1[x] >>> 8) & 0xff,
                        b1 = (rgb1[x]) & 0xff,
                        r2 = (rgb2[x] >>> 16) & 0xff,
                        g2 = (rgb2[x] >>> 8) & 0xff,
                        b2 = (rgb2[x]) & 0xff,
                        rb, gb, bb;

                // *** Perform 3x3 matrix color transformations:
                double ra1 = matrixl[0] * r1 + matrixl[3] *g1 + matrixl[6] * b1,
                        ga1 = matrixl[1] * r1 + matrixl[4] * g1 + matrixl[7] * b1,
                        ba1 = matrixl[2] * r1 + matrixl[5] * g1 + matrixl[8] * b1,

                        ra2 = matrixr[0] * r2 + matrixr[3] * g2 + matrixr[6] * b2,
                        ga2 = matrixr[1] * r2 + matrixr[4] * g2 + matrixr[7] * b2,
                        ba2 = matrixr[2] * r2 + matrixr[5] * g2 + matrixr[8] * b2;

                // Each eye's result is clamped to 0..255 before the two are added. Example: a
                // white left pixel gives ra1 = 1.05 * 255 = 267.75, clamped to 255, while ga1 =
                // -37.74 and ba1 = -29.33 become 0.
                if(ra1 > 255.0) ra1 = 255.0;
                if(ra1 < 0.0) ra1 = 0.0;
                if(ga1 > 255.0) ga1 = 255.0;
                if(ga1 < 0.0) ga1 = 0.0;
                if(ba1 > 255.0) ba1 = 255.0;
                if(ba1 < 0.0) ba1 = 0.0;

                if(ra2 > 255.0) ra2 = 255.0;
                if(ra2 < 0.0) ra2 = 0.0;
                if(ga2 > 255.0) ga2 = 255.0;
                if(ga2 < 0.0) ga2 = 0.0;
                if(ba2 > 255.0) ba2 = 255.0;
                if(ba2 < 0.0) ba2 = 0.0;

                // Adding 0.5 before the cast rounds to nearest; the sum of two clamped values can
                // reach 510, so it is clamped again below.
                rb = (int)(0.5 + ra1 + ra2);
                gb = (int)(0.5 + ga1 + ga2);
                bb = (int)(0.5 + ba1 + ba2);

                if(rb > 255) rb = 255;
                if(rb < 0) rb = 0;
                if(gb > 255) gb = 255;
                if(gb < 0) gb = 0;
                if(bb > 255) bb = 255;
                if(bb < 0) bb = 0;

                // Alpha is forced to opaque and the source alpha is dropped.
                rgb3[x] = (0xff << 24) | (rb << 16) | (gb << 8) | bb;

            } // End of x loop (pixels)
            Logger.memDump("BitmapUtils getAnaglyphBitmap  STOP");
            blend = Bitmap.createBitmap(rgb3, width, height, bConfig);
        } catch(OutOfMemoryError | Exception e) {
        }
        // blend stays null when anything above threw, since it is only set on the last step.
        return blend;
    }

    /**
     * Height of left/right bitmap = screenHeight
     * Width of left/right bitmap = screenWidth
     * Make blend bitmap same as left/right bitmap
     */
    public synchronized static Bitmap getRedBlueAnaglyphBitmap(Bitmap fullImage, int screenWidth, int screenHeight) {
        Logger.memDump("BitmapUtils getRedBlueAnaglyphBitmap START");
        Bitmap blend = null;
        try {
            int width = fullImage.getWidth()/2;
            int height = fullImage.getHeight();
            Bitmap.Config bConfig = fullImage.getConfig();
            Bitmap temp = Bitmap.createBitmap(fullImage, 0, 0, width, height);
            Bitmap lTemp = getCenteredBitmap(temp, screenWidth, screenHeight);
            temp.recycle();
            temp = Bitmap.createBitmap(fullImage, width, 0, width, height);
            fullImage.recycle();
            Bitmap rTemp = getCenteredBitmap(temp, screenWidth, screenHeight);
            temp.recycle();

            width = screenWidth;
            height = screenHeight;

            int[] rgb3 = new int[width * height];

            for(int y = 0; y < height; y++) {
                // Only one row of each eye is copied out at a time; the two centered bitmaps stay
                // alive until the loop ends.
                int[] rgb1 = new int[width];
                int[] rgbr = new int[width];

                lTemp.getPixels(rgb1, 0, width, 0, y, width, 1);
                rTemp.getPixels(rgbr, 0, width, 0, y, width, 1);

                for(int x = 0; x < width; x++) {
                    int rb, gb, bb;

                    // Luma of the left image into red, luma of the right image into blue
                    rb = iy_rec709(rgb1[x]);
                    // Red carries the left eye's luma and blue the right eye's; iy_rec709 already
                    // yields 0..255, so no clamp is needed.
                    gb = 0;
                    bb = iy_rec709(rgbr[x]);

                    rgb3[x + y * width] = (0xff << 24) | (rb << 16) | (gb << 8) | bb;

                }
            } // End of y loop (rows)

            lTemp.recycle();
            rTemp.recycle();
            Logger.memDump("BitmapUtils getRedBlueAnaglyphBitmap  STOP");
            blend =  Bitmap.createBitmap(rgb3, width, height, bConfig);
        } catch(OutOfMemoryError | Exception e) {
        }
        return blend;
    }

    /**
     * Height of left/right bitmap = screenHeight
     * Width of left/right bitmap = screenWidth
     * Make blend bitmap same as left/right bitmap
     */
    public synchronized static Bitmap getMonochromeAnaglyph(Bitmap fullImage, int screenWidth, int screenHeight) {
        Logger.memDump("BitmapUtils getMonochromeAnaglyph START");
        Bitmap blend = null;
        try {
            int width = fullImage.getWidth()/2;
            int height = fullImage.getHeight();
            Bitmap.Config bConfig = fullImage.getConfig();
            Bitmap temp = Bitmap.createBitmap(fullImage, 0, 0, width, height);
            Bitmap lTemp = getCenteredBitmap(temp, screenWidth, screenHeight);
            temp.recycle();
            temp = Bitmap.createBitmap(fullImage, width, 0, width, height);
            fullImage.recycle();
            Bitmap rTemp = getCenteredBitmap(temp, screenWidth, screenHeight);
            temp.recycle();

            width = screenWidth;
            height = screenHeight;

            int[] rgb3 = new int[width * height];

            for(int y = 0; y < height; y++) {
                int[] rgb1 = new int[width];
                int[] rgbr = new int[width];

                lTemp.getPixels(rgb1, 0, width, 0, y, width, 1);
                rTemp.getPixels(rgbr, 0, width, 0, y, width, 1);

                for(int x = 0; x < width; x++) {
                    int rb, gb, bb;

                    // Left luma goes to red and right luma to both green and blue.
                    rb = (int)(0.5 + iy_rec709(rgb1[x]));
                    bb = (int)(0.5 + iy_rec709(rgbr[x]));

                    gb = bb;

                    rgb3[x + y * width] = (0xff << 24) | (rb << 16) | (gb << 8) | bb;
                }
            } // End of y loop (rows)

            lTemp.recycle();
            rTemp.recycle();
            Logger.memDump("BitmapUtils getMonochromeAnaglyph  STOP");
            blend =  Bitmap.createBitmap(rgb3, width, height, bConfig);
        } catch(OutOfMemoryError | Exception e) {
        }
        return blend;
    }


    /**
     * Height of left/right bitmap = screenHeight
     * Width of left/right bitmap = screenWidth
     * Make blend bitmap same as left/right bitmap
     */
    public synchronized static Bitmap getColorAnaglyph(Bitmap fullImage, int screenWidth, int screenHeight) {
        Logger.memDump("BitmapUtils getMonochromeAnaglyph START");
        Bitmap blend = null;
        try {
            int width = fullImage.getWidth()/2;
            int height = fullImage.getHeight();
            Bitmap.Config bConfig = fullImage.getConfig();
            Bitmap temp = Bitmap.createBitmap(fullImage, 0, 0, width, height);
            Bitmap lTemp = getCenteredBitmap(temp, screenWidth, screenHeight);
            temp.recycle();
            temp = Bitmap.createBitmap(fullImage, width, 0, width, height);
            fullImage.recycle();
            Bitmap rTemp = getCenteredBitmap(temp, screenWidth, screenHeight);
            temp.recycle();

            width = screenWidth;
            height = screenHeight;

            int[] rgb3 = new int[width * height];

            for(int y = 0; y < height; y++) {
                int[] rgb1 = new int[width];
                int[] rgbr = new int[width];

                lTemp.getPixels(rgb1, 0, width, 0, y, width, 1);
                rTemp.getPixels(rgbr, 0, width, 0, y, width, 1);

                for(int x = 0; x < width; x++) {
                    // Red is taken from the left eye unchanged, green and blue from the right eye;
                    // the left eye's green and blue and the right eye's red are discarded.
                    int red = Color.red(rgb1[x]);
                    int green = Color.green(rgbr[x]);
                    int blue = Color.blue(rgbr[x]);
                    rgb3[x + y * width] = (0xff << 24) | (red << 16) | (green << 8) | blue;
                }
            } // End of y loop (rows)

            lTemp.recycle();
            rTemp.recycle();
            Logger.memDump("BitmapUtils getMonochromeAnaglyph  STOP");
            blend = Bitmap.createBitmap(rgb3, width, height, bConfig);
        } catch(OutOfMemoryError | Exception e) {
        }
        return blend;
    }


    public synchronized static Bitmap getHalfColorAnaglyph(Bitmap fullImage, int screenWidth, int screenHeight) {
        Logger.memDump("BitmapUtils getMonochromeAnaglyph START");
        Bitmap blend = null;
        try {
            int width = fullImage.getWidth()/2;
            int height = fullImage.getHeight();
            Bitmap.Config bConfig = fullImage.getConfig();
            Bitmap temp = Bitmap.createBitmap(fullImage, 0, 0, width, height);
            Bitmap lTemp = getCenteredBitmap(temp, screenWidth, screenHeight);
            temp.recycle();
            temp = Bitmap.createBitmap(fullImage, width, 0, width, height);
            fullImage.recycle();
            Bitmap rTemp = getCenteredBitmap(temp, screenWidth, screenHeight);
            temp.recycle();

            width = screenWidth;
            height = screenHeight;

            int[] rgb3 = new int[width * height];

            for(int y = 0; y < height; y++) {
                int[] rgb1 = new int[width];
                int[] rgbr = new int[width];

                lTemp.getPixels(rgb1, 0, width, 0, y, width, 1);
                rTemp.getPixels(rgbr, 0, width, 0, y, width, 1);

                for(int x = 0; x < width; x++) {
                    int rb, gb, bb;
                    // Only the left eye is reduced to luma, placed in red; green and blue keep the
                    // right eye's colors.
                    rb = (int)(0.5 + iy_rec709(rgb1[x]));
                    gb = Color.green(rgbr[x]);
                    bb = Color.blue(rgbr[x]);
                    rgb3[x + y * width] = (0xff << 24) | (rb << 16) | (gb << 8) | bb;
                }
            } // End of y loop (rows)

            lTemp.recycle();
            rTemp.recycle();
            Logger.memDump("BitmapUtils getMonochromeAnaglyph  STOP");
            blend = Bitmap.createBitmap(rgb3, width, height, bConfig);
        } catch(OutOfMemoryError | Exception e) {
        }
        return blend;
    }

    public synchronized static Bitmap getOptimizedAnaglyph(Bitmap fullImage, int screenWidth, int screenHeight) {
        Logger.memDump("BitmapUtils getMonochromeAnaglyph START");
        Bitmap blend = null;
        try {
            int width = fullImage.getWidth()/2;
            int height = fullImage.getHeight();
            Bitmap.Config bConfig = fullImage.getConfig();
            Bitmap temp = Bitmap.createBitmap(fullImage, 0, 0, width, height);
            Bitmap lTemp = getCenteredBitmap(temp, screenWidth, screenHeight);
            temp.recycle();
            temp = Bitmap.createBitmap(fullImage, width, 0, width, height);
            fullImage.recycle();
            Bitmap rTemp = getCenteredBitmap(temp, screenWidth, screenHeight);
            temp.recycle();

            width = screenWidth;
            height = screenHeight;

            int[] rgb3 = new int[width * height];

            for(int y = 0; y < height; y++) {
                int[] rgb1 = new int[width];
                int[] rgbr = new int[width];

                lTemp.getPixels(rgb1, 0, width, 0, y, width, 1);
                rTemp.getPixels(rgbr, 0, width, 0, y, width, 1);

                for(int x = 0; x < width; x++) {
                    int rb, gb, bb;
                    // Red is built from the left eye's green and blue, its own red unused; since
                    // 0.7 + 0.3 = 1 the value peaks at 255 and needs no clamp. Example: green 200
                    // and blue 100 give 140 + 30 + 0.5, cast to 170.
                    rb = (int)(0.5 + (0.7 * Color.green(rgb1[x])) + (0.3 * Color.blue(rgb1[x])));
                    gb = Color.green(rgbr[x]);
                    bb = Color.blue(rgbr[x]);
                    rgb3[x + y * width] = (0xff << 24) | (rb << 16) | (gb << 8) | bb;
                }
            } // End of y loop (rows)

            lTemp.recycle();
            rTemp.recycle();
            Logger.memDump("BitmapUtils getMonochromeAnaglyph  STOP");
            blend = Bitmap.createBitmap(rgb3, width, height, bConfig);
        } catch(OutOfMemoryError | Exception e) {
        }
        return blend;
    }

    /**
     * Rec. 709 luma of the pixel, rounded
     */
    private static int iy_rec709(int pixel) {
        // The weights sum to 1.0, so white gives (int)(0.5 + 255) = 255 and black 0. Example: pure
        // red 255 gives 54.19 + 0.5, cast to 54.
        return( (int) (0.5 + (0.2125* Color.red(pixel)) + (0.7154* Color.green(pixel)) + (0.0721 * Color.blue(pixel)) ) );
    }

    /**
     * Returns false when the product of the three arguments, the native heap already allocated and
     * a padding together reach the Java heap limit; equality counts as not fitting. Long
     * parameters keep the product from overflowing int. Example: 1080 x 1920 x 2 is 4,147,200
     * bytes; with a 256 MiB limit, 25.6 MiB padding and 50 MiB native heap the total is about 79.6
     * MiB, so it returns true.
     */
    public static boolean checkBitmapFitsInMemory(long bmpwidth,long bmpheight,int bmpdensity)
    {
        long reqsize=bmpwidth*bmpheight*bmpdensity;

        long allocNativeHeap = Debug.getNativeHeapAllocatedSize();
        // Add padding to the check
        // to be sure to avoid OOMs
        long heapPadding=(long)Math.max(4*1024*1024,Runtime.getRuntime().maxMemory()*0.10); //10% of the heap max or min 4Mb

        if ((reqsize+allocNativeHeap+heapPadding) >= Runtime.getRuntime().maxMemory())
            return(false);
        else
            return(true);
    }

    /**
     * True when more than 100 MiB of the Java heap limit remains after the native heap in use and
     * the same padding as checkBitmapFitsInMemory.
     */
    public static boolean availableHighBitmapConfig(Context ctx)
    {
        long allocNativeHeap = Debug.getNativeHeapAllocatedSize();
        long heapPadding=(long)Math.max(4*1024*1024,Runtime.getRuntime().maxMemory()*0.10); //10% of the heap max or min 4Mb
        // Example: maxMemory 256 MB, native heap 50 MB and padding 25.6 MB give 180.4 MB, which is
        // above 100 MB, so this returns true.
        return (Runtime.getRuntime().maxMemory()-allocNativeHeap-heapPadding)>100*1024*1024; //100MB
    }

    /**
     * Divides by densityDpi / 160, the pixels per dp; the 160f literal keeps the division in
     * float, so 240 dpi gives 1.5 rather than 1. Example: 300 px at 480 dpi is 100 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Inverse of convertPixelsToDp: 100 dp at 480 dpi is 300 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
}
