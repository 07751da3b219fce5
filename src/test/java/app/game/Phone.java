package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.ui.EventDispatcher;

import m.Main;

/**
 * What the phone does to the game in a test: frames painted on an offscreen screen (the frame loop is
 * paused by Emulator), keys and taps through the canvas callbacks. After each step the repaints the game
 * asked for are served, as the phone would. Test classes pass through MicroEmulator's class rewriter
 * (ASM 3): write them without lambdas.
 */
public class Phone {

    /** MicroEmulator's key codes for the soft keys, SELECT and the arrows. */
    public static final int SOFT1 = -6, SOFT2 = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /**
     * Every painted frame goes to this one 240x320 offscreen image. Nothing reads it back, so
     * tests check the game's state, not pixels.
     */
    static final Graphics screen = Image.createImage(240, 320).getGraphics();

    public static Scene scene() {
        return Main.canvas.scene;
    }

    /** Paints n frames, as the loop does. */
    public static void frames(final int n) {
        serially(new Runnable() {
            public void run() {
                for (int i = 0; i < n; i++) {
                    settle(); // a repaint the game asked for (setScene) comes first
                    Main.canvas.paint(screen);
                }
                settle();
            }
        });
    }

    /** Presses and releases a key ('5', SOFT2, ...). */
    public static void key(final int keyCode) {
        serially(new Runnable() {
            public void run() {
                Main.canvas.keyPressed(keyCode);
                Main.canvas.keyReleased(keyCode);
                settle();
            }
        });
    }

    /** Touches the screen at x,y and lifts 100 ms later, as a finger does (what the touch starts has begun by then). */
    public static void tap(final int x, final int y) {
        serially(new Runnable() {
            public void run() {
                Main.canvas.pointerPressed(x, y);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                Main.canvas.pointerReleased(x, y);
                settle();
            }
        });
    }

    /** Waits until the phone has painted what the game asked for (not from the event thread, where it would paint an
     *  extra frame at once); once the MIDlet has ended it paints no more. */
    static void settle() {
        // Off the event thread only. There serviceRepaints would paint an extra frame at once.
        // When getInstance() is null the MIDlet has ended and nothing is painted.
        if (Main.getInstance() != null && !EventDispatcher.EVENT_DISPATCHER_NAME.equals(Thread.currentThread().getName())) {
            Main.canvas.serviceRepaints();
        }
    }

    /** Starts from the splash and paints until the title shows its menu. */
    public static TitleScene title() {
        Main.canvas.setScene(new SplashScreen(true));
        // Each pass paints one frame and then checks again. The loop stops only when the scene is
        // a TitleScene whose ready flag is set.
        for (int i = 0; !(scene() instanceof TitleScene && ((TitleScene) scene()).ready); i++) {
            // After 300 frames without a menu the test fails, rather than looping forever.
            if (i == 300) {
                throw new AssertionError("no title menu after 300 frames");
            }
            frames(1);
        }
        return (TitleScene) scene();
    }

    /**
     * Runs r on the phone's event thread and waits for it, as the phone serializes key, touch and paint
     * callbacks: a repaint the game asks for (BaseScreen.show) is then never painted while a key is still
     * closing a screen. Once the MIDlet has ended, r runs here.
     */
    public static void serially(final Runnable r) {
        // Once the MIDlet has ended, no event thread remains to run r, so it runs on the caller's
        // thread.
        if (Main.getInstance() == null) {
            r.run();
            return;
        }
        // Arrays let the anonymous Runnable hand its result and its throwable back to this thread.
        final Throwable[] error = new Throwable[1];
        final boolean[] done = new boolean[1];
        Main.display.callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    error[0] = t;
                }
                // done is set under the same lock the waiter holds, so the notify can't be lost
                // between the check and wait().
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            // The loop re-checks done after every wake-up, so a spurious wake-up can't end the
            // wait early.
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        settle(); // on the event thread it would paint at once: the repaints asked for are served here
        // Whatever r threw is rethrown here on the test thread, so JUnit reports it as the test's
        // own failure.
        if (error[0] instanceof RuntimeException) {
            throw (RuntimeException) error[0];
        }
        if (error[0] instanceof Error) {
            throw (Error) error[0];
        }
    }
}
