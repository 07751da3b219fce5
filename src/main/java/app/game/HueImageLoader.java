/*
 * Makes recoloured copies of an image by rotating the hue of every pixel. loadHued reads all ARGB
 * pixels, passes each through shiftHue, and builds a new image from the result. shiftHue keeps
 * each pixel's max and min channel and its alpha, moving only where the colour sits on the hue
 * wheel.
 */
package app.game;

import javax.microedition.lcdui.Image;

/**
 * 加载图片并改变色相（同一张图做出不同颜色的怪物）。
 */
public final class HueImageLoader {

    // 加载path的图片, 色相旋转hue度, 保留透明度; 失败返回null
    public static Image loadHued(String path, int hue) {
        // Any Throwable, such as a missing resource or running out of memory, gives null.
        try {
            Image src = Image.createImage(path);
            int w = src.getWidth();
            int h = src.getHeight();
            int[] rgb = new int[w * h];
            src.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = shiftHue(rgb[i], hue);
            }
            // The true flag makes the alpha byte of each pixel count, so transparent areas stay
            // transparent.
            return Image.createRGBImage(rgb, w, h, true);
        } catch (Throwable e) {
            return null;
        }
    }

    // 保持亮度和饱和度, 只转色相
    private static int shiftHue(int argb, int hue) {
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        // d is the spread between the brightest and darkest channels. It is kept unchanged, so
        // saturation stays the same.
        int d = max - min;
        if (d == 0) {
            return argb; // 灰色没有色相
        }
        // Hue is in whole degrees and can be negative in the red sector. For example, r=255, g=0,
        // b=128 gives 60*(-128)/255, which truncates to -30.
        int h;
        if (max == r) {
            h = 60 * (g - b) / d;
        } else if (max == g) {
            h = 120 + 60 * (b - r) / d;
        } else {
            h = 240 + 60 * (r - g) / d;
        }
        // The double modulo maps any sum into 0..359. With h=-30 and hue 0, -30 % 360 is -30, plus
        // 360 is 330.
        h = ((h + hue) % 360 + 360) % 360;
        int f = h % 60;
        int up = min + d * f / 60;
        int down = max - d * f / 60;
        // The 60-degree sector picks which channel is at max, which is at min, and which is
        // ramping. For pure red (255,0,0) with hue 120, h becomes 120, f is 0, and case 2 gives
        // (0,255,0).
        switch (h / 60) {
            case 0:
                r = max; g = up; b = min;
                break;
            case 1:
                r = down; g = max; b = min;
                break;
            case 2:
                r = min; g = max; b = up;
                break;
            case 3:
                r = min; g = down; b = max;
                break;
            case 4:
                r = up; g = min; b = max;
                break;
            default:
                r = max; g = min; b = down;
                break;
        }
        return (argb & 0xff000000) | (r << 16) | (g << 8) | b;
    }
}
