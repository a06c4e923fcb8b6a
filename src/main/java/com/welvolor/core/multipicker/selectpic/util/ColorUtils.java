/*
 * Classifies a packed RGB colour as near black or near white by its grey level.
 */
package com.welvolor.core.multipicker.selectpic.util;

public class ColorUtils {

    public static boolean isBlackColor(int color) {
        int grey = toGrey(color);
        if (grey < 50) {
            return true;
        }
        return false;
    }

    public static boolean isWhiteColor(int color) {
        int grey = toGrey(color);
        if (grey > 200) {
            return true;
        }
        return false;
    }

    /**
     * The weights 38+75+15 sum to 128, so shifting right by 7 gives a weighted mean from 0 to 255,
     * and alpha is masked off. For example, 0xFFFFFF gives 255.
     */
    public static int toGrey(int rgb) {
        int blue = rgb & 0x000000FF;
        int green = (rgb & 0x0000FF00) >> 8;
        int red = (rgb & 0x00FF0000) >> 16;
        return (red * 38 + green * 75 + blue * 15) >> 7;
    }
}
