/*
 * Runs a background thread that repaints the current scene about every 70 ms and forwards each key
 * and pointer event to that scene, passing key codes through mapKey as well. setScene swaps the
 * scene that both paths read. showNotify and hideNotify toggle a pause flag the loop checks, and
 * call ShopData resume and pause alongside.
 */
package game;

import javax.microedition.lcdui.Graphics;

import app.game.FullScreenCanvas;
import app.game.Scene;
import app.game.ShopData;
import app.game.Ticker;

/**
 * 游戏画布：帧循环绘制当前场景，把按键和触屏事件交给场景。
 */
public class GameCanvas extends FullScreenCanvas implements Runnable {

    // 每帧的毫秒数
    public static final int FRAME_TIME = 70;

    // 当前场景
    public Scene scene;

    private Thread loop;

    private boolean paused;

    public GameCanvas() {
        super();
    }

    // 切换当前场景
    public void setScene(Scene scene) {
        this.scene = scene;
        repaint();
    }

    // 启动帧循环和计时器
    public void start() {
        // Only the first call creates the loop thread; later calls skip it but still call the
        // Ticker's start each time.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
        Ticker.getInstance().start();
    }

    public void run() {
        while (true) {
            long startTime = System.currentTimeMillis();
            if (!paused && scene != null) {
                repaint();
                serviceRepaints();
            }
            // Sleeps for the rest of the frame budget. A 30 ms paint leaves 40 ms. A 65 ms paint
            // would leave 5 ms, which is raised to the 10 ms floor, so the loop always yields.
            long wait = FRAME_TIME - (System.currentTimeMillis() - startTime);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
                // An interrupt ends run and with it the loop thread, and start will not make
                // another because loop stays non-null.
                return; // 程序结束
            }
        }
    }

    // 恢复帧循环和音乐
    public void showNotify() {
        paused = false;
        ShopData.resume();
    }

    // 暂停帧循环, 停止音乐
    public void hideNotify() {
        paused = true;
        ShopData.pause();
    }

    public void paint(Graphics g) {
        // Reads scene once into a local, so a setScene from another thread between the null check
        // and the call cannot change which scene is painted.
        Scene current = scene;
        if (current == null) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        } else {
            current.paintWidgets(g);
        }
    }

    public void keyPressed(int keyCode) {
        if (scene != null) {
            scene.onKeyPressed(keyCode, mapKey(keyCode));
        }
    }

    public void keyReleased(int keyCode) {
        if (scene != null) {
            scene.onKeyReleased(keyCode, mapKey(keyCode));
        }
    }

    public void keyRepeated(int keyCode) {
        if (scene != null) {
            scene.onKeyRepeated(keyCode, mapKey(keyCode));
        }
    }

    public void pointerPressed(int x, int y) {
        if (scene != null) {
            scene.onPointerPressed(x, y);
        }
    }

    public void pointerReleased(int x, int y) {
        if (scene != null) {
            scene.onPointerReleased(x, y);
        }
    }

    public void pointerDragged(int x, int y) {
        if (scene != null) {
            scene.onPointerDragged(x, y);
        }
    }
}
