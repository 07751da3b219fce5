/*
 * Runs the game as a MIDlet around one shared static game canvas. The first start gives the canvas
 * a splash scene, starts it and caches the Display; each start then either re-notifies the canvas
 * or makes it current. Pausing hides the canvas, and exitApp ends the MIDlet through the static
 * instance.
 */
package m;

import game.GameCanvas;
import app.game.SplashScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    // singleton pattern
    public static Main instance;
    public static Display display;

    // global static instance
    public static GameCanvas canvas = new GameCanvas();

    public Main() {
        instance = this;
    }

    
    public final void startApp() {
        // A null display marks the first start, so scene setup and canvas start run only once.
        if (display == null) {
            try {
                canvas.setScene(new SplashScreen(true));
                canvas.start();
                canvas.showNotify();

                display = Display.getDisplay(this);
            } catch (Exception error) {
                error.printStackTrace();
            }
        }

        if (display.getCurrent() == canvas) {
            canvas.showNotify(); // 恢复：画布仍是当前的，setCurrent 会在显示后又把它隐藏
        } else {
            display.setCurrent(canvas);
        }
    }

    public final void pauseApp() {
        // A pause before the display is cached exits instead of hiding the canvas.
        if (display == null) {
            exitApp(false);
        } else {
            canvas.hideNotify();
        }
    }

    public final void destroyApp(final boolean unconditional) {
    }

    public final void exitApp(final boolean unconditional) {
        // With true, nothing happens: notifyDestroyed is not called and instance stays set.
        if (unconditional) {
            return;
        }

        try {
            instance.notifyDestroyed();
            instance = null;
        } catch (Exception e) {
        }
    }

    public final static Main getInstance() {
        return instance;
    }

}
