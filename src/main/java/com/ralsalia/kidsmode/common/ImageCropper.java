/*
 * Fits the visible content of a source bitmap into the size of a mask bitmap, either as a rounded
 * square or as an overlay that keeps the content's aspect. cropWithMask copies the source into a
 * PixelGrid. buildMasks then writes a black-and-white mask and two bounding boxes, one for alpha
 * above 0 and one for alpha above 200. detectCornerFlags scans four lines inside the second box to
 * set squareFlag, roundCornerFlag and cornerRadius. cropByShape sends near-square boxes to
 * cropWithRoundCorners, which reads those flags, and other boxes to cropRoi; both may blend
 * content onto the mask or the background with overlayBitmap, choosing the canvas by
 * computeMatchRatio. The flags are instance fields reset at the start of each cropWithMask call,
 * so calls on one instance must not overlap.
 */
package com.ralsalia.kidsmode.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

/**
 * ImageCropper is to crop the user specified image.
 * - Crop shape follows the alpha of the source image.
 * - Bounds of the visible and the opaque parts provide hints for the crop algorithm.
 * - Some flags are built to describe the opaque part found in the crop step.
 */
public class ImageCropper {
    final String TAG = "kkcrop";
    /**
     * Minimum ratio of short side to (long side plus 1.1) for cropByShape to treat the content box
     * as square: 100 by 100 gives 100/101.1 ≈ 0.989 and counts as square, while 100 by 94 gives
     * about 0.930 and does not.
     */
    final float squareThreshold = 0.94f;

    // begin: mask characters, for crop process
    int roundCornerFlag = 0;     // indicate the mask has round corners
    int squareFlag = 0;          // indicate the mask fills the scanned rows and columns
    /**
     * Detected corner radius, in pixels of the unscaled mask grid, set by detectCornerFlags only
     * when roundCornerFlag is raised. cropWithRoundCorners reads it to trim content; the
     * cornerRadius parameter instead sets the radius of the output rounded rectangle.
     */
    float cornerRadius = 0.0f;
    // end: mask characters

    /**
     * Crop the content of the source image and fit it into the mask image.
     *
     * Crop process:
     * -1. find the bounds of the visible and of the opaque part of the source image
     * -2. detect whether the opaque part is square or has round corners
     * -3. scale the cropped content and overlay it onto the mask image, or round its corners
     * On failure the source image is scaled to the size of the mask image; a null or recycled
     * source or mask image gives null.
     * @param srcImg source image
     * @param maskImg mask image
     * @param roi background image used when the cropped content matches the mask image
     * @param padWidth margin kept around the content
     * @param cornerRadius corner radius, only used for round corner crop
     * @return the cropped bitmap
     */
    public Bitmap cropWithMask(Bitmap srcImg, Bitmap maskImg, Bitmap roi, int padWidth, int cornerRadius) {
        Bitmap returnBitmap = null;
        // Null or recycled inputs return null; every later failure returns the source scaled to
        // the mask size instead.
        if (srcImg == null || maskImg == null || srcImg.isRecycled() || maskImg.isRecycled()) {
            Log.e(TAG, "srcImg or maskImg is null");
            return returnBitmap;
        }

        if (padWidth < 0) {
            Log.e(TAG, "margin is negative");
            returnBitmap = Bitmap.createScaledBitmap(srcImg, maskImg.getWidth(), maskImg.getHeight(), true);
            return returnBitmap;
        }

        // padWidth is capped at a third of each mask side, so at least a third of each side
        // remains for content after both margins; a 90-pixel-wide mask accepts at most 30.
        if(padWidth > maskImg.getWidth() / 3 || padWidth > maskImg.getHeight() / 3){
            Log.e(TAG, "margin is too big");
            returnBitmap = Bitmap.createScaledBitmap(srcImg, maskImg.getWidth(), maskImg.getHeight(), true);
            return returnBitmap;
        }

        // detectCornerFlags returns early on several paths without touching these fields, so
        // clearing them here keeps values from an earlier call away from cropWithRoundCorners.
        this.roundCornerFlag = 0;
        this.squareFlag = 0;
        this.cornerRadius = 0;
        Bounds colorBounds = new Bounds();
        Bounds alphaBounds = new Bounds();
        // colorGrid holds the source pixels; maskGrid, of the same size, receives the
        // black-and-white mask that detectCornerFlags scans.
        PixelGrid colorGrid = new PixelGrid(srcImg);
        PixelGrid alphaGrid = new PixelGrid(srcImg.getWidth(), srcImg.getHeight());
        PixelGrid maskGrid = new PixelGrid(srcImg.getWidth(), srcImg.getHeight());
        // buildMasks fills both Bounds and returns false only for a null argument, which gives the
        // scaled source.
        if(buildMasks(colorGrid, colorBounds, alphaBounds, alphaGrid, maskGrid) == false) {
            returnBitmap = Bitmap.createScaledBitmap(srcImg, maskImg.getWidth(), maskImg.getHeight(), true);
            return returnBitmap;
        }

        // The four scan lines in detectCornerFlags sit this many pixels inside the opaque box, so
        // a rounded corner makes each line start some pixels in from the box edge.
        int margin = 5;
        // detectCornerFlags scales only a copy of alphaBounds, so the box reaches cropByShape
        // unchanged.
        detectCornerFlags(alphaBounds, maskGrid, margin);

        returnBitmap = cropByShape(colorGrid, maskImg, roi, colorBounds, alphaBounds, padWidth, cornerRadius);
        if (returnBitmap == null) {
            returnBitmap = Bitmap.createScaledBitmap(srcImg, maskImg.getWidth(), maskImg.getHeight(), true);
        }

        return returnBitmap;
    }

    /**
     * Chooses the crop path from the aspect of bounds, the alpha-above-0 box; alphaBounds, the
     * alpha-above-200 box, is used only on the rounded path. For a fully transparent source at
     * least 2 pixels on each side, both spans are 0 and 0/1.1 takes the oblong path, where subGrid
     * returns null and so does this method.
     */
    Bitmap cropByShape(PixelGrid grid,Bitmap maskImg, Bitmap roi, Bounds bounds, Bounds alphaBounds, int padWidth, int cornerRadius){
        Bitmap bmpDstCanvas = null;
        if (grid == null || maskImg == null || maskImg.isRecycled()) {
            return bmpDstCanvas;
        }

        int maxSpan = bounds.spanWidth > bounds.spanHeight ? bounds.spanWidth : bounds.spanHeight;
        int minSpan = bounds.spanWidth > bounds.spanHeight ? bounds.spanHeight : bounds.spanWidth;
        if (minSpan/(maxSpan+1.1) > squareThreshold) {
            Log.i(TAG, "square process");
            bmpDstCanvas = cropWithRoundCorners(maskImg, roi, grid, padWidth,bounds, alphaBounds, cornerRadius);
        } else {
            Log.i(TAG, "Oblong process");
            PixelGrid gridCuted = subGrid(grid, bounds);
            if(gridCuted == null)
                return bmpDstCanvas;

            // cropRoi's parameters are (srcImg, maskImg, roi), so here the mask image is its
            // canvas, the roi background its other canvas and the cut-out content its roi; cropRoi
            // recycles that content bitmap.
            bmpDstCanvas = cropRoi(maskImg, roi, gridCuted.toBitmap(), padWidth);
        }
        return bmpDstCanvas;
    }

    /**
     * Scales roi to span srcImg less padWidth on roi's longer axis, keeps its aspect, centers it
     * on the other axis, and blends it onto srcImg. When most of roi's opaque pixels already match
     * srcImg, it blends onto maskImg stretched to srcImg's size instead. roi and its scaled copy
     * are both recycled here, so callers must not use roi afterwards.
     */
    Bitmap cropRoi(Bitmap srcImg, Bitmap maskImg, Bitmap roi, int padWidth) {
        // build roi bitmap
        if (srcImg.isRecycled() || roi.isRecycled()
                || srcImg == null || roi == null) {
            return null;
        }

        int srcWidth = srcImg.getWidth();
        int srcHeight = srcImg.getHeight();

        int roiWidth = roi.getWidth();
        int roiHeight = roi.getHeight();

        int stretchWidth, stretchHeight;
        int padHeight;
        int shiftX = 0;
        int shiftY = 0;
        // Example: a 200 by 200 srcImg, padWidth 10 and a 300 by 150 roi give stretchWidth 180,
        // stretchHeight 90, shiftX 10 and shiftY (200-90)/2 = 55.
        if (roiWidth > roiHeight) {
            stretchWidth = srcWidth - 2 * padWidth;
            stretchHeight = (int) (stretchWidth / (float) roiWidth * roiHeight);
            padHeight = stretchHeight;
            if(padHeight < 0 || stretchWidth < 0)
                return null;
            shiftX = padWidth;
            shiftY = (srcHeight - padHeight)/2;
        }else{
            // For a tall or square roi, the height fills srcHeight less both margins and the width
            // follows the aspect; padHeight holds that width for horizontal centering.
            stretchHeight = srcHeight - 2 * padWidth;
            stretchWidth = (int) (stretchHeight / (float) roiHeight * roiWidth);
            padHeight = stretchWidth;
            if(stretchHeight < 0 || stretchWidth < 0)
                return null;
            shiftX = (srcWidth - padHeight)/2;
            shiftY = padWidth;
        }

        Log.i(TAG, "Roi width" + roiWidth + "height" + roiHeight);
        Log.i(TAG, "scaleRoi width" + stretchWidth + "height" + stretchHeight);

        Bitmap scaleRoi = Bitmap.createScaledBitmap(roi, stretchWidth, stretchHeight, true);
        if (scaleRoi == null) {
            Log.e(TAG, "cannot create scale roi");
            return null;
        }
        PixelGrid roiGrid = new PixelGrid(scaleRoi);
        PixelGrid srcGrid = new PixelGrid(srcImg);

        Bitmap dstCanvas;
        double ratio = computeMatchRatio(srcGrid, roiGrid, padWidth, padWidth);
        // A ratio of 0.5 or more means about half or more of roi's opaque pixels already match
        // srcImg, and maskImg becomes the canvas; the -1 returned when roi does not fit also
        // counts as below 0.5.
        if(ratio < 0.5){
            dstCanvas = overlayBitmap(srcGrid, roiGrid, shiftX, shiftY);
        }else{
            // maskImg is stretched to srcImg's exact size without keeping aspect, so the shifts
            // computed for srcImg apply to it unchanged.
            Bitmap bmpMask = Bitmap.createScaledBitmap(maskImg, srcGrid.width, srcGrid.height, true);
            PixelGrid maskGrid = new PixelGrid(bmpMask);
            dstCanvas = overlayBitmap(maskGrid, roiGrid, shiftX, shiftY);
        }

        scaleRoi.recycle();
        roi.recycle();
        return dstCanvas;
    }

    /**
     * Returns the index of the first pixel with nonzero alpha in row 0, which is how far a mask's
     * top edge is inset. For example, it gives 12 when a rounded corner leaves 12 transparent
     * pixels; a fully transparent row gives 0 and a null grid gives -1.
     */
    int findFirstOpaqueColumn(PixelGrid grid){
        int startCol = -1;
        if(grid == null){
            Log.e(TAG, "cropImg is null");
            return startCol;
        }

        startCol = 0;

        int w = grid.width;
        for (int col = 0; col < w; col++) {
            int c = grid.getPixel(0, col);
            int a = Color.alpha(c);
            if (a > 0){
                startCol = col;
                break;
            }
        }

        return startCol;
    }

    /**
     * Handles near-square content. If a flag is set or the alpha-above-200 crop is almost fully
     * covered, the content is scaled to the mask width, trimmed when its own corner would show,
     * and clipped to a rounded rectangle. Otherwise it is scaled inside padWidth margins and
     * blended onto the mask or roi, as in cropRoi.
     */
    Bitmap cropWithRoundCorners(Bitmap maskImg, Bitmap roi, PixelGrid grid, int padWidth, Bounds bounds, Bounds alphaBounds, int cornerRadius){
        // build roi bitmap
        Bitmap bmpDstCanvas = null;
        if (grid == null || maskImg == null || maskImg.isRecycled()) {
            Log.e(TAG, "srcImg or maskImg or roi is null");
            return bmpDstCanvas;
        }

        int maskWidth = maskImg.getWidth();
        int maskHeight = maskImg.getHeight();

        // gridCutNone is the alpha-above-0 crop used by the blend path; grid becomes the
        // alpha-above-200 crop for the coverage test and the rounded path. Each falls back to the
        // full grid when its box is empty or reaches past the last row.
        PixelGrid gridCutNone = subGrid(grid, bounds);
        PixelGrid gridCutAlpha = subGrid(grid, alphaBounds);
        if(gridCutNone == null)
            gridCutNone = grid;

        if(gridCutAlpha != null)
            grid = gridCutAlpha;


        int boundsWidth = grid.width;
        int boundsHeight = grid.height;
        float alphaNoneZeroPixels = 0;
        float alphaNoneZeroPer = 0;
        // Coverage is the share of crop pixels with alpha above 128; 9,900 of 10,000 gives 0.99,
        // which is above the 0.985 cut below.
        alphaNoneZeroPixels = countOpaquePixels(grid);
        alphaNoneZeroPer = alphaNoneZeroPixels/(boundsWidth*boundsHeight);
        Log.i(TAG, " alpha none zero per" + alphaNoneZeroPer);

        if(1 == squareFlag || alphaNoneZeroPer > 0.985 || 1 == roundCornerFlag ){

            // compute square's side and corner side

            PixelGrid maskGrid = new PixelGrid(maskImg);
            // maskColumns is how far the mask's top row is inset by its own corner. cornerSide is
            // the detected content corner (this.cornerRadius, in source pixels) scaled to output
            // pixels, plus 2.
            int maskColumns = findFirstOpaqueColumn(maskGrid);
            float dstRectLen = (float)(maskWidth/(grid.width + 0.1));
            float cornerSide = dstRectLen*this.cornerRadius + 2;
            int offsetCornerSide = 0;
            Bitmap dstBmp = null;
            if(cornerSide < maskColumns){
                // Both sides use maskWidth, so the scaled content is square even for a non-square
                // mask.
                dstBmp = Bitmap.createScaledBitmap(grid.toBitmap(), maskWidth, maskWidth, true);
                if(dstBmp == null)
                    return bmpDstCanvas;
                bmpDstCanvas = dstBmp;
            }else{
                // Example: maskWidth 200, grid width 100, this.cornerRadius 10 and maskColumns 12
                // give dstRectLen ≈ 1.998, cornerSide ≈ 21.98 and offsetCornerSide 9. The content
                // is then scaled to 218 by 218 and its central 200 by 200 is kept.
                offsetCornerSide = (int)(cornerSide - maskColumns);
                Bitmap bitmap = grid.toBitmap();
                int baseOffset = maskWidth + offsetCornerSide*2;
                dstBmp = Bitmap.createScaledBitmap(bitmap, baseOffset, baseOffset, true);
                if(dstBmp == null)
                    return bmpDstCanvas;
                bmpDstCanvas = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
                if (bmpDstCanvas == null) {
                    return bmpDstCanvas;
                }

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                Canvas canvas = new Canvas(bmpDstCanvas);

                // The source rectangle starts at offsetCornerSide, so that many pixels are cut
                // from the left and top of the enlarged content; the right and bottom cuts match
                // them only when the mask is square.
                canvas.drawBitmap(dstBmp,
                        new Rect(offsetCornerSide, offsetCornerSide, maskWidth + offsetCornerSide, maskHeight + offsetCornerSide),
                        new Rect(0, 0, maskWidth, maskHeight), paint);
                dstBmp.recycle();
            }

            // build another bitmap to apply bitmap's round corners shape on it

            Bitmap output = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
            // The rounded rectangle is painted first and the content is drawn over it with SRC_IN,
            // so content shows only where the rectangle was painted and the corners stay
            // transparent.
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, maskWidth, maskHeight);
            final RectF rectF = new RectF(0, 0, maskWidth, maskHeight);
            int shapeAdd = cornerRadius;

            paint.setAntiAlias(true);
            canvas.drawRoundRect(rectF, shapeAdd, shapeAdd, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bmpDstCanvas, null, rect, paint);
            // The intermediate bitmap is recycled once drawn; in the plain-scale case it is the
            // scaled content itself.
            bmpDstCanvas.recycle();
            bmpDstCanvas = output;
        }else{

            Log.i(TAG, "only spec");

            Bitmap gridBitmap = gridCutNone.toBitmap();
            // The content is stretched to the mask size less padWidth on each side without keeping
            // aspect, so it sits exactly inside the margins that overlayBitmap checks.
            Bitmap dstbmp = Bitmap.createScaledBitmap(gridBitmap, maskWidth - 2 * padWidth, maskHeight - 2 * padWidth, true);
            if(dstbmp == null){
                Log.e(TAG, "cannot create scale roi");
                return bmpDstCanvas;
            }

            PixelGrid roiGrid = new PixelGrid(dstbmp);
            PixelGrid maskGrid = new PixelGrid(maskImg);
            double ratio = computeMatchRatio(maskGrid, roiGrid, padWidth, padWidth);
            if(ratio < 0.5){
                bmpDstCanvas = overlayBitmap(maskGrid, roiGrid, padWidth, padWidth);
            }else{
                // roi is read at its own size; if it is smaller than the content plus both
                // margins, overlayBitmap returns null and cropWithMask falls back to the scaled
                // source.
                PixelGrid tentGrid = new PixelGrid(roi);
                bmpDstCanvas = overlayBitmap(tentGrid, roiGrid, padWidth, padWidth);
            }
            dstbmp.recycle();
        }
        return bmpDstCanvas;
    }

    /**
     * Places roiGrid with its top-left at row padHeight, column padWidth of srcGrid. It returns
     * the share of roi pixels with alpha above 250 whose red, green and blue each lie within 9 of
     * the srcGrid pixel beneath; srcGrid's alpha is not compared. The +1 in the divisor gives 0
     * for a roi with no such pixels, and 600 matches among 900 counted pixels give 600/901 ≈
     * 0.666.
     */
    double computeMatchRatio(PixelGrid srcGrid, PixelGrid roiGrid, int padWidth, int padHeight) {
        if (srcGrid == null || roiGrid == null) {
            return -1.0;
        }

        int srcWidth = srcGrid.width;
        int srcHeight = srcGrid.height;

        int roiWidth = roiGrid.width;
        int roiHeight = roiGrid.height;

        // -1 means roi plus a margin on both sides overflows srcGrid; callers compare the result
        // with 0.5, so -1 reads as no match.
        if ((padWidth * 2 + roiWidth > srcWidth)) {
            Log.e(TAG, "padWidth is too big");
            return -1.0;
        }
        if ((padHeight * 2 + roiHeight > srcHeight)) {
            return -1.0;
        }

        int i_out_src = padHeight;
        int j_out_src = 0;

        int count_diff = 0;
        int count_roi = 0;

        if (padHeight < 0)
            i_out_src = 0;

        for (int i = 0; i < roiHeight; i++) {
            j_out_src = padWidth;
            for (int j = 0; j < roiWidth; j++) {
                int value_roi = roiGrid.getPixel(i, j);
                int rt = Color.red(value_roi);
                int gt = Color.green(value_roi);
                int bt = Color.blue(value_roi);
                int at = Color.alpha(value_roi);

                if(at > 250){// only nearly opaque roi pixels are compared
                    count_roi++;

                    int value_src = srcGrid.getPixel(i_out_src, j_out_src);
                    int rs = Color.red(value_src);
                    int gs = Color.green(value_src);
                    int bs = Color.blue(value_src);


                    int dr = Math.abs(rt - rs);
                    int dg = Math.abs(gt - gs);
                    int db = Math.abs(bt - bs);
                    // roi pixel nearly matches src pixel
                    if ((Math.max(Math.max(dr, dg),db)) < 10)
                        count_diff++;
                }
                j_out_src++;
            }
            i_out_src++;
        }

        return count_diff / (count_roi + 1.0);
    }

    /**
     * Blends roiGrid over srcGrid at row padHeight, column padWidth, weighting each channel by
     * roi's alpha, and returns a new bitmap of the whole srcGrid. srcGrid's pixels are overwritten
     * in place. The size checks match computeMatchRatio's and return null when roi and both
     * margins do not fit.
     */
    Bitmap overlayBitmap(PixelGrid srcGrid, PixelGrid roiGrid, int padWidth, int padHeight) {
        if (srcGrid == null || roiGrid == null) {
            return null;
        }


        int srcWidth = srcGrid.width;
        int srcHeight = srcGrid.height;

        int roiWidth = roiGrid.width;
        int roiHeight = roiGrid.height;

        if ((padWidth * 2 + roiWidth > srcWidth)) {
            Log.e(TAG, "padWidth is too big");
            return null;
        }
        if ((padHeight * 2 + roiHeight > srcHeight)) {
            return null;
        }

        int i_out_src = padHeight;
        int j_out_src = 0;

        if (padHeight < 0)
            i_out_src = 0;

        for (int i = 0; i < roiHeight; i++) {
            j_out_src = padWidth;
            for (int j = 0; j < roiWidth; j++) {
                int value_src = srcGrid.getPixel(i_out_src, j_out_src);
                int rs = Color.red(value_src);
                int gs = Color.green(value_src);
                int bs = Color.blue(value_src);
                int as = Color.alpha(value_src);

                int value_roi = roiGrid.getPixel(i, j);
                int rt = Color.red(value_roi);
                int gt = Color.green(value_roi);
                int bt = Color.blue(value_roi);
                int at = Color.alpha(value_roi);

                int rr, gg, bb;

                rr = blendChannel(at, rt, rs);
                gg = blendChannel(at, gt, gs);
                bb = blendChannel(at, bt, bs);

                // The canvas alpha is kept, so blended content is only as visible as the mask or
                // background beneath it; transparent mask corners stay transparent.
                int argb = Color.argb(as, rr, gg, bb);
                srcGrid.setPixel(i_out_src, j_out_src, argb);
                j_out_src++;
            }
            i_out_src++;
        }

        return srcGrid.toBitmap();
    }

    // blends color_A over color_B, weighted by the alpha a
    static int blendChannel(int a, int color_A, int color_B) {
        // The two weights sum to 256 and the shift divides by 256: a=255, A=200, B=0 gives 51000
        // >> 8 = 199, and a=0 returns B exactly.
        int result = color_A * a + color_B * (256-a);
        return result >> 8;
    }

    /**
     * Scans two rows and two columns of the mask, each margin pixels inside maskBounds. For each
     * line it records how many pixels are set and the offset of the first set pixel from each end.
     * Gapped or less-than-half-set lines leave both flags at 0. Near-full lines raise squareFlag.
     * Lines whose first set pixels lie at nearly the same offset raise roundCornerFlag. A pixel
     * counts as set when its red channel exceeds threshold.
     */
    void detectCornerFlags(Bounds maskBounds, PixelGrid maskGrid, int margin){
        // bound margin can not be too small

        if(maskBounds == null || maskGrid == null)
            return;

        // An empty box, such as a fully transparent source gives, leaves both flags at 0.
        if(0 == maskBounds.spanHeight || 0 == maskBounds.spanWidth)
            return;

        int threshold = 0;     // black and white

        Bounds bounds = maskBounds;
        PixelGrid bmpBuf = maskGrid;

        int scaleRate = 0;
        float scaleHeight = 0;
        // Grids narrower than 100 are scaled to 120 wide with the height in proportion, and a copy
        // of the bounds is scaled by the same ratio; a 60 by 80 grid gives ratio 2 and a 120 by
        // 160 grid. Filtering is off, so the scaled mask keeps only its original pixel values.
        if(maskGrid.width < 100){
            Bitmap bitmap = maskGrid.toBitmap();
            scaleRate = 120;
            float ratio =  (float)scaleRate/maskGrid.width;
            scaleHeight = maskGrid.height*ratio;
            Bitmap dstbmp = Bitmap.createScaledBitmap(bitmap, scaleRate, (int)scaleHeight, false);

            bounds = new Bounds(maskBounds.left, maskBounds.top, maskBounds.right, maskBounds.bottom);
            bounds.scaleBounds(ratio);
            bmpBuf = new PixelGrid(dstbmp);
        }

        int height = bmpBuf.height;
        int width  = bmpBuf.width;

        if(height - margin < 1|| (width - margin < 1)) {
            Log.i(TAG, "roi width or height is too small");
            return;
        }

        // Together these checks keep each inset scan line at least one pixel inside the grid.
        if(bounds.top - margin < 1 || (bounds.right - margin < 1)) {
            Log.i(TAG, "roi width or height is too small");
            return;
        }

        if(bounds.bottom+margin > height - 1 || (bounds.left + margin > width - 1)) {
            Log.i(TAG, "roi width or height is too small");
            return;
        }

        int top_count = 0;
        int top_leftVale = 0;
        int top_rightVale = 0;
        boolean topLeftFound = false;
        boolean topRightFound = false;

        int bottom_count = 0;
        int bottom_leftVale = 0;
        int bottom_rightVale = 0;
        boolean bottomLeftFound = false;
        boolean bottomRightFound = false;

        int left_count = 0;
        int left_leftVale = 0;
        int left_rightVale = 0;
        boolean leftLeftFound = false;
        boolean leftRightFound = false;

        int right_count = 0;
        int right_leftVale = 0;
        int right_rightVale = 0;
        boolean rightLeftFound = false;
        boolean rightRightFound = false;


        // scan four arcs
        int  leftBound = bounds.left + margin;
        // bottomBound and rightBound are rows (first row plus margin, last row minus margin);
        // leftBound and topBound are columns (first column plus margin, last column minus margin).
        int  rightBound = bounds.right - margin;
        int  topBound =  bounds.top - margin;
        int  bottomBound = bounds.bottom + margin;

        // scan the row at bottomBound
        for(int i=0;i<width;i++){

            // In each scan, *_count is the number of set pixels, *_leftVale the offset of the
            // first set pixel from the start, and *_rightVale the offset of the first set pixel
            // from the end; the search from the end stops once it finds one.
            int color = bmpBuf.getPixel(bottomBound, i);
            int  red = Color.red(color);
            if(red > threshold) {
                bottom_count++;
                if(!bottomLeftFound) {
                    bottom_leftVale = i;
                    bottomLeftFound = true;
                }
            }

            // right
            if(!bottomRightFound){
                int colorSelf = bmpBuf.getPixel(bottomBound, width-1-i);
                int redSelf = Color.red(colorSelf);
                if(redSelf > threshold) {
                    bottom_rightVale = i;
                    bottomRightFound = true;
                }
            }
        }

        for (int i= 0;i<height;i++){
            int color = bmpBuf.getPixel(i, topBound);
            int  red = Color.red(color);
            if(red > threshold){
                top_count ++;
                if(!topLeftFound){
                    top_leftVale = i;
                    topLeftFound = true;
                }
            }

            if(!topRightFound){
                int colorSelf = bmpBuf.getPixel(height-1-i, topBound);
                int  redSelf = Color.red(colorSelf);
                if(redSelf > threshold){
                    top_rightVale = i;
                    topRightFound = true;
                }
            }
        }

        for (int i= 0;i<width;i++){
            int color = bmpBuf.getPixel(rightBound,i);
            int  red = Color.red(color);
            if(red > threshold){
                right_count ++;
                if(!rightLeftFound){
                    right_leftVale = i;
                    rightLeftFound = true;
                }
            }

            if(!rightRightFound) {
                int colorSelf = bmpBuf.getPixel(rightBound, width-1-i);
                int redSelf = Color.red(colorSelf);
                if (redSelf > threshold) {
                    right_rightVale = i;
                    rightRightFound = true;
                }
            }
        }

        for (int i= 0;i<height;i++) {
            int color = bmpBuf.getPixel(i, leftBound);
            int red = Color.red(color);
            if(red > threshold){
                left_count ++;
                if(!leftLeftFound){
                    left_leftVale = i;
                    leftLeftFound = true;
                }
            }

            if(!leftRightFound) {
                int colorSelf = bmpBuf.getPixel(height-1-i, leftBound);
                int redSelf = Color.red(colorSelf);
                if (redSelf > threshold) {
                    left_rightVale = i;
                    leftRightFound = true;
                }
            }
        }
        roundCornerFlag = 0;
        squareFlag = 0;

        // For a line holding one unbroken run, length minus count minus both end offsets is 0. A
        // run from column 10 to 109 of a 120-pixel row with a 30-pixel hole gives 120-70-10-10 =
        // 30, above 12, which ends detection.
        double c_width = Math.abs(width - bottom_count - bottom_rightVale - bottom_leftVale);
        if(c_width > width*0.1 )
        {
            Log.i(TAG, "sure not round corner flag");
            roundCornerFlag =0;
            return;
        }

        c_width = Math.abs(height - top_count - top_rightVale - top_leftVale);
        if(c_width > height*0.1 )
        {
            Log.i(TAG, "sure not round corner flag");
            roundCornerFlag =0;
            return;
        }

        c_width = Math.abs(width - right_count - right_rightVale - right_leftVale);
        if(c_width > width*0.1 )
        {
            Log.i(TAG, "sure not round corner flag");
            roundCornerFlag =0;
            return;
        }

        c_width = Math.abs(height - left_count - left_rightVale - left_leftVale);
        if(c_width > height*0.1){
            Log.i(TAG, "sure not round corner flag");
            roundCornerFlag =0;
            return;
        }

        // Each line must also be at least half set, for example 60 of a 120-pixel row.
        if(!(width <= 2*bottom_count && height <= 2*top_count && width <= 2*right_count && height <= 2*left_count))
        {
            Log.i(TAG, "spec flag\n");
            roundCornerFlag =0;
            return;
        }

        // squareFlag needs top_count, right_count and left_count each within 1 of width. Top and
        // left count down a column, so this needs a grid at least width minus 1 tall. Raising
        // squareFlag skips the round test.
        int delta = width - top_count;
        if(Math.abs(delta) < 2) {
            if (Math.abs(width - top_count) < 2) {
                if (Math.abs(width - right_count) < 2) {
                    if (Math.abs(width - left_count) < 2) {
                        Log.i(TAG, "square flag");
                        squareFlag = 1;
                        return;
                    }
                }
            }
        }

        // roundCornerFlag is raised when the first set offsets of all four lines lie within 7 of
        // bottom_leftVale and that offset is under a quarter of width; the offset becomes
        // cornerRadius, scaled back to pixels of the source grid.
        if(Math.abs(bottom_leftVale-left_leftVale) <8  && (Math.abs(bottom_leftVale-top_leftVale) < 8)){
            if((Math.abs(bottom_leftVale-right_leftVale) < 8) && (bottom_leftVale < 0.25*width)){
                Log.i(TAG, "round flag\n");
                roundCornerFlag =1;
                // Example: a 60-wide grid scaled to 120 with bottom_leftVale 9 gives cornerRadius
                // 9 * 60 / 120 = 4.5.
                cornerRadius = bottom_leftVale * maskGrid.width / (float) width;
            }
        }
        return;
    }

    /**
     * Counts pixels with alpha above 128; h walks columns and w walks rows, so getPixel(w, h)
     * visits every pixel once.
     */
    int countOpaquePixels(PixelGrid grid) {
        int count = 0;
        int width = grid.width;
        int height = grid.height;

        for (int h = 0; h < width; h++) {
            for (int w = 0; w < height; w++) {
                int c = grid.getPixel(w, h);
                int a = Color.alpha(c);

                if (a > 128) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Copies the spanWidth by spanHeight block whose top-left is row bounds.bottom, column
     * bounds.left, where buildMasks stores the first row and first column. It returns null for an
     * empty box or one reaching past the last row; callers must keep the columns inside the grid.
     * Columns 10..59 and rows 20..79 give left 10, bottom 20, spanWidth 50 and spanHeight 60.
     */
    PixelGrid subGrid(PixelGrid grid, Bounds bounds){
        int spanWidth, spanHeight;

        spanWidth = bounds.spanWidth;
        spanHeight = bounds.spanHeight;

        int srcW = grid.width;
        int srcH = grid.height;

        if((spanWidth < 1) || (spanHeight < 1))
            return null;
        if((bounds.bottom < 0) || bounds.bottom + spanHeight > srcH)
            return null;

        PixelGrid target = new PixelGrid(spanWidth, spanHeight);
        int i_out =bounds.bottom;
        int j_out = bounds.left;
        for (int i = 0; i < spanHeight; i++) {
            j_out = bounds.left;
            for (int j = 0; j < spanWidth; j++) {
                int color = grid.getPixel(i_out, j_out);
                target.setPixel(i, j, color);
                j_out++;
            }
            i_out++;
        }

        return target;
    }

    /**
     * One pass over the source records the bounding box of pixels with alpha above 0 and of pixels
     * with alpha above 200. It also writes maskGrid, opaque black where alpha is at most 200 and
     * built from v elsewhere. At the end colorBounds receives the alpha-above-0 box and
     * alphaBounds the alpha-above-200 box. It returns false only for a null argument.
     */
    boolean buildMasks(PixelGrid colorGrid, Bounds colorBounds, Bounds alphaBounds, PixelGrid alphaGrid, PixelGrid maskGrid) {

        if(colorGrid == null || colorBounds == null || alphaBounds==null ||alphaGrid==null || maskGrid==null)
            return false;

        int[] pixels = colorGrid.pixels;

        int srcW = colorGrid.width;
        int srcH = colorGrid.height;

        int colorLeft,colorRight,colorTop,colorBottom,alphaLeft,alphaRight,alphaTop,alphaBottom;

        // Each box starts inverted, with its minimum at the far edge and its maximum at 0, so the
        // first qualifying pixel sets both ends. If no pixel qualifies the box stays inverted, and
        // setBounds clamps its spans to 0 for a source at least 2 pixels on each side.
        alphaLeft = srcW-1;
        alphaRight = 0;
        alphaTop = srcH-1;
        alphaBottom = 0;

        colorLeft = srcW - 1;
        colorTop = srcH - 1;
        colorRight = colorBottom = 0;

        Log.i(TAG, "srcImg width: " + srcW + "srcImg height: " + srcH);

        for (int j = 0, pixelPos = 0; j < srcH; j++) {
            for (int i = 0; i < srcW; i++, pixelPos++) {
                int c = pixels[pixelPos];

                int a = Color.alpha(c);

                int v = 0;
                if (a > 0) {
                    if (i < alphaLeft)
                        alphaLeft = i;
                    if (i > alphaRight)
                        alphaRight = i;

                    if (j < alphaTop)
                        alphaTop = j;
                    if (j > alphaBottom)
                        alphaBottom = j;
                }

                // Pixels with alpha above 200 get v = 256; the rest keep 0 and become opaque
                // black.
                if(a > 200)
                    v = 256;

                if(v > 0){
                    if (i < colorLeft)
                        colorLeft = i;
                    if (i > colorRight)
                        colorRight = i;

                    if (j < colorTop)
                        colorTop = j;
                    if (j > colorBottom)
                        colorBottom = j;
                }

                pixelPos = j * srcW + i;
                int color = Color.argb(255, v, v, v);
                maskGrid.pixels[pixelPos] = color;
            }
        }

        {
            // Arguments go in as first column, last column, last row, first row, which is the
            // order in which subGrid and detectCornerFlags read the fields.
            alphaBounds.setBounds(colorLeft, colorRight, colorBottom, colorTop);
            colorBounds.setBounds(alphaLeft, alphaRight, alphaBottom, alphaTop);
        }

        return true;
    }

    // pixel buffer of a bitmap, stored row by row
    class PixelGrid {
        // image contents
        int pixels[];
        public int width = 0;
        int height = 0;

        PixelGrid(Bitmap bmpSrc) {
            loadBitmap(bmpSrc);
        }

        PixelGrid(int width, int height) {
            this.width = width;
            this.height = height;
            pixels = new int[width * height];
        }

        /**
         * Arguments are (row, col), the reverse of Bitmap.getPixel(x, y); the index is row * width
         * + col.
         */
        int getPixel(int row, int col) {
            return pixels[row * width + col];
        }

        void setPixel(int row, int col, int pixel) {
            pixels[row * width + col] = pixel;
        }

        void loadBitmap(Bitmap bmpSrc) {
            // A null or recycled bitmap leaves the grid empty, with pixels null and width and
            // height 0.
            if (bmpSrc == null || bmpSrc.isRecycled()) {
                return;
            }

            int w = bmpSrc.getWidth();
            int h = bmpSrc.getHeight();
            pixels = new int[w * h];
            width = w;
            height = h;
            // getPixels copies the pixels into the array, so edits to the grid do not change the
            // bitmap.
            bmpSrc.getPixels(pixels, 0, w, 0, 0, w, h);
        }

        /**
         * Each call returns a new ARGB_8888 bitmap owned by the caller; cropRoi and
         * cropWithRoundCorners recycle some of these after use.
         */
        Bitmap toBitmap() {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }
    }

    /**
     * Integer box with inclusive ends whose spans are recomputed in setBounds and scaleBounds. As
     * filled by buildMasks, left is the first column, top the last column, right the last row and
     * bottom the first row.
     */
    class Bounds {
        int left, top, right, bottom;
        int spanWidth, spanHeight;

        /**
         * Starts as an all-zero box with zero spans.
         */
        Bounds() {
            left = top = right = bottom = spanWidth = spanHeight = -1;
            left = top = right = bottom = 0;
            spanWidth = spanHeight = 0;
        }

        Bounds(int left, int top, int right, int bottom) {
            setBounds(left, top, right, bottom);
        }

        /**
         * spanWidth comes from left and top, and spanHeight from right and bottom, following the
         * field layout of the class; (10, 59, 79, 20) gives 50 by 60.
         */
        void setBounds(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            spanWidth = spanX(left, top);
            spanHeight = spanY(right, bottom);
        }

        /**
         * Multiplies each stored edge by ratio, truncates toward zero and recomputes the spans
         * from the scaled edges; edges 10 and 59 at ratio 2 become 20 and 118, a span of 99 rather
         * than 100.
         */
        void scaleBounds(float ratio){
            left = (int)(left*ratio);
            top = (int)(top*ratio);
            right = (int)(right*ratio);
            bottom = (int)(bottom*ratio);
            spanWidth = spanX(left, top);
            spanHeight = spanY(right, bottom);
        }

        /**
         * Inclusive length right - left + 1, clamped at 0 when the ends are inverted.
         */
        int spanX(int left, int right) {
            int ret = right - left + 1;
            if (ret < 0) {
                ret = 0;
            }
            return ret;
        }

        /**
         * Inclusive length top - bottom + 1, clamped at 0; setBounds passes the last row as top
         * and the first row as bottom.
         */
        int spanY(int top, int bottom) {
            int ret = top - bottom + 1;
            if (ret < 0) {
                ret = 0;
            }
            return ret;
        }
    }
}
