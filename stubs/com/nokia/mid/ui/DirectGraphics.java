/*
 * Maps Nokia manipulation codes to MIDP drawRegion transforms. Unlike Nokia's, the anchor is
 * ignored, and FLIP_VERTICAL or any unlisted combination draws the image untransformed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics: drawImage with a Nokia
 * manipulation (flip and rotation) drawn as the matching MIDP transform.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    // draws the whole transformed image with its top-left corner at x,y
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case FLIP_HORIZONTAL + ROTATE_180:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;
            case ROTATE_180:
                transform = Sprite.TRANS_ROT180;
                break;
            case FLIP_HORIZONTAL + ROTATE_270:
                transform = Sprite.TRANS_MIRROR_ROT270;
                break;
            case ROTATE_270:
                transform = Sprite.TRANS_ROT90;
                break;
            case ROTATE_90:
                transform = Sprite.TRANS_ROT270;
                break;
            case FLIP_HORIZONTAL + ROTATE_90:
                transform = Sprite.TRANS_MIRROR_ROT90;
                break;
            default:
                transform = Sprite.TRANS_NONE;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
