package com.lanvedor.util;

import javax.microedition.lcdui.Image;

public class ImageUtil {

    private ImageUtil() {}

    /**
     * Shrinks an image to fit maxWidth x maxHeight, keeping its aspect ratio (nearest neighbour).
     * An image that already fits is returned as it is; nothing is ever enlarged.
     */
    public static Image scaleImageToFit(Image img, int maxWidth, int maxHeight) {
        if (img == null) return null;
        int w = img.getWidth();
        int h = img.getHeight();
        if (w <= maxWidth && h <= maxHeight) return img;

        // The smaller of the two ratios decides, computed in integers: w * maxHeight vs h * maxWidth.
        int newW;
        int newH;
        if ((long) w * maxHeight > (long) h * maxWidth) {
            newW = maxWidth;
            newH = (int) ((long) h * maxWidth / w);
        } else {
            newH = maxHeight;
            newW = (int) ((long) w * maxHeight / h);
        }
        if (newW < 1) newW = 1;
        if (newH < 1) newH = 1;

        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        int[] scaled = new int[newW * newH];
        for (int y = 0; y < newH; y++) {
            int srcRow = (y * h / newH) * w;
            for (int x = 0; x < newW; x++) {
                scaled[y * newW + x] = rgb[srcRow + x * w / newW];
            }
        }
        return Image.createRGBImage(scaled, newW, newH, true);
    }
}
