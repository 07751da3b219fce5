/*
 * Frame-by-frame screen effects: each call advances one step and reports when the effect has
 * ended. drawStep fades five stacked bars through alphaLevels in either direction, shakeScreen
 * nudges the GameMap camera offsets, and flashScreen fills the screen through a colour sequence.
 * Their counters are static, so every instance shares them. drawCorners is per instance: it blinks
 * a corner image and sets finished once frameCount reaches maxFrames.
 */
package app.game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenTransition {
    public static int screenWidth;
    public static int screenHeight;
    public int frame;
    public int mode;
    public Actor layer;
    public boolean finished;

    public static int stepIndex;
    public static boolean atEnd;
    public static final int[] alphaLevels;
    public int frameCount;
    public int maxFrames;
    public static int shakeStep;
    public static int flashStep;
    public static Image cornerImage;
    public static int cornerWidth;
    public static int cornerHeight;
    static {
        // Screen size is copied once when the class loads, so later UiLayout changes are not seen
        // by drawStep, drawBarStrips or the corner y positions.
        screenWidth = UiLayout.screenWidth;
        screenHeight = UiLayout.screenHeight;
        new Random();
        atEnd = false;
        alphaLevels = new int[] {285212672, 570425344, 855638016, 1140850688, 1140850688, 1426063360, 1426063360, 1711276032, 1996488704, -2013265920};
        shakeStep = 0;
    }
    public ScreenTransition(int modeId){
        frameCount = 0;
        maxFrames = 7;
        this.mode = modeId;
    }
    public ScreenTransition(){
        frameCount = 0;
        maxFrames = 7;
    }

    /**
     * Direction 1 raises stepIndex and any other value lowers it. At either end the index stays
     * put, and atEnd is set true at the last entry or false at 0. For example, stepIndex 9 with
     * direction 1 stays 9 and sets atEnd.
     */
    public static final boolean drawStep(Graphics g, int direction) {
        boolean success = false;
        try {
            // Advance or pull back the animation step
            if (direction == 1) {
                if (stepIndex < alphaLevels.length - 1) {
                    stepIndex++;
                }
                else {
                    atEnd = true;
                }
            }
            else if (stepIndex > 0) {
                stepIndex--;
            }
            else {
                atEnd = false;
            }
            // Draw five horizontal bars at the current alpha level
            drawBarStrips(g, ImageLoader.createSolidImage(screenWidth, screenHeight / 5, alphaLevels[stepIndex]));
            success = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return success;
    }

    public static final void drawBarStrips(Graphics g, Image barImage) {
        // Integer division can leave the bottom rows bare: a 322-pixel screen gives 64-pixel
        // strips covering 320 rows. Anchor 20 is Graphics.TOP | Graphics.LEFT.
        int stripHeight = screenHeight / 5;
        int y = 0;
        for (int i = 0; i < 5; i++) {
            g.drawImage(barImage, 0, y, 20);
            y += stripHeight;
        }
    }

    public static final boolean shakeScreen() {
        boolean done = false;
        GameMap map = GameScreen.instance.gameMap;
        // The four steps move up, down, left and right by 5 pixels, so each cycle of four calls
        // returns the camera to its start.
        switch (shakeStep % 4) {
            case 0: {
                map.cameraOffsetY -= 5;
                break;
            }
            case 1: {
                map.cameraOffsetY += 5;
                break;
            }
            case 2: {
                map.cameraOffsetX -= 5;
                break;
            }
            case 3: {
                map.cameraOffsetX += 5;
                break;
            }
        }
        ++shakeStep;
        // After 20 calls (five full cycles) the offsets are forced to 0 and the counter is reset,
        // so the next shake starts fresh.
        if (shakeStep == 20) {
            map.cameraOffsetX = 0;
            map.cameraOffsetY = 0;
            shakeStep = 0;
            done = true;
        }
        return done;
    }

    public static final boolean flashScreen(Graphics g) {
        boolean finished = false;
        int oldColor = g.getColor();
        // Steps 0-3 use one colour, 5-8 black and 9-12 white. Steps 4 and 13 keep whatever colour
        // is current, and only even steps fill.
        if (flashStep < 4) {
            g.setColor(15142671);
        }
        else if (flashStep >= 5 && flashStep <= 8) {
            g.setColor(0);
        }
        else if (flashStep >= 9 && flashStep <= 12) {
            g.setColor(16777215);
        }
        if (flashStep % 2 == 0) {
            g.fillRect(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        }
        ++flashStep;
        // The caller's colour is restored only on the 14th and final call.
        if (flashStep > 13) {
            flashStep = 0;
            finished = true;
            g.setColor(oldColor);
        }
        return finished;
    }

    public final void drawCorners(Graphics g) {
        if (cornerImage == null) {
            cornerImage = ImageLoader.loadImageAlt("ui1027");
            cornerWidth = cornerImage.getWidth();
            cornerHeight = cornerImage.getHeight();
        }
        // Corners are drawn only on calls made at an even millisecond, but frameCount advances on
        // every call.
        if (System.currentTimeMillis() % 2L == 0L) {
            FullScreenCanvas.drawRegion(g, cornerImage, 0, 0, cornerWidth, cornerHeight, 2, 0, 0, 20);
            g.drawImage(cornerImage, UiLayout.screenWidth - cornerWidth, 0, 20);
            FullScreenCanvas.drawRegion(g, cornerImage, 0, 0, cornerWidth, cornerHeight, 3, 0, screenHeight - cornerHeight, 20);
            FullScreenCanvas.drawRegion(g, cornerImage, 0, 0, cornerWidth, cornerHeight, 1, UiLayout.screenWidth - cornerWidth, screenHeight - cornerHeight, 20);
        }
        ++frameCount;
        if (frameCount >= maxFrames) {
            finished = true;
        }
    }
}
