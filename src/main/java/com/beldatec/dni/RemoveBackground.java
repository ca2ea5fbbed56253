/*
 * Clears light pixels of a bitmap in place, making each pixel transparent when its red, green and
 * blue channels all reach the threshold.
 */
package com.beldatec.dni;

import android.graphics.Bitmap;
import android.graphics.Color;

public class RemoveBackground {
    /**
     * The bitmap must be mutable, since setPixel writes into it.
     */
    public static void removeBackground(Bitmap source, int threshold) {

        int imageWidth = source.getWidth();
        int imageHeight = source.getHeight();
        int color;
        int[] rgba;

        for (int x = 0; x < imageWidth; x++) {
            for (int y = 0; y < imageHeight; y++) {
                color = source.getPixel(x, y);
                rgba = new int[]{Color.red(color), Color.green(color), Color.blue(color)};
                // Alpha is ignored; with threshold 200, (210,205,230) is cleared but (210,190,230)
                // is kept.
                if (rgba[0] >= threshold && rgba[1] >= threshold && rgba[2] >= threshold) {
                    source.setPixel(x, y, Color.TRANSPARENT);
                }
            }
        }
    }
}
