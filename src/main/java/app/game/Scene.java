/*
 * Base for screens that own a stack of child widgets in a Vector, with the top widget at index 0.
 * Canvas input goes only to that top widget, or to the subclass's Fallback hook when the stack is
 * empty. Painting draws the scene first, then every active widget from the bottom up. The
 * constructor copies the canvas size into static fields shared by all scenes.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.GameCanvas;
import m.Main;

public abstract class Scene extends BaseCanvas {

    public boolean active = true;

    /**
     * Index 0 is the front: it receives input and is painted last, so it appears on top.
     */
    public Vector widgets = new Vector();

    /**
     * 当前场景的UI宽度
     */
    public static int screenWidth;

    /**
     * 当前场景的UI高度
     */
    public static int screenHeight;

    public void update() {
        // 在子类中实现
    }

    /**
     * Every new Scene overwrites the static screenWidth and screenHeight, so the last one
     * constructed sets them for all.
     */
    public Scene() {

        // 获取画布实际尺寸
        screenWidth = Main.canvas.getWidth();
        screenHeight = Main.canvas.getHeight();
    }

    /**
     * Null is ignored. A widget already in the list is moved to the front instead of being added
     * twice, so this method never creates duplicates.
     */
    public void addWidget(BaseScreen widget) {
        if (widget == null) {
            return;
        }
        if (this.widgets == null) {
            this.widgets = new Vector(5, 1);
        }
        // 界面已在队列中
        if (this.widgets.indexOf(widget) >= 0) {
            // 如果已在队列首位
            if (this.widgets.indexOf(widget) == 0) {
                // 就不用处理了
                return;
            } else {
                // 先移除它
                this.widgets.removeElement(widget);
            }
        }
        // 将界面插入队列首位
        this.widgets.insertElementAt(widget, 0);
    }

    /**
     * The widget is deactivated and released even if it was not in the list. This does not call
     * onAllWidgetsGone; callers use checkEmpty for that.
     */
    public void removeWidget(BaseScreen widget) {
        if (this.widgets == null) {
            return;
        }
        this.widgets.removeElement(widget);
        widget.active = false;
        widget.release();
    }

    /**
     * A null list counts the same as an empty one.
     */
    final public void checkEmpty() {
        if (this.widgets != null && this.widgets.size() > 0) {
            return;
        }
        // 通知所有子界面都被移除了
        onAllWidgetsGone();
    }

    // 绘制所有子控件
    final public void paintWidgets(Graphics g) {
        paint(g);
        if (this.widgets != null && this.widgets.size() > 0) {
            BaseScreen widget = null;
            // Walking from the last index down to 0 paints the front widget last; inactive widgets
            // stay in the list but are skipped.
            for (int i = this.widgets.size() - 1; i >= 0; i--) {
                widget = (BaseScreen) this.widgets.elementAt(i);
                if (widget.active) {
                    widget.drawScreen(g);
                }
            }
        }
    }

    /**
     * 将事件交由子界面处理<br>
     * 由队列首位的界面处理事件，如果队列为空，则界面自己处理。
     */
    final public void onKeyPressed(int keyCode, int action) {
        if (this.widgets != null && this.widgets.size() > 0) {
            // 如果主角存在，先清除其连击
            if (null != GameScreen.battle) {
                // Any key press while a widget is open clears the hero's combo before the front
                // widget handles the key.
                GameScreen.battle.clearCombo();
            }
            ((BaseScreen) this.widgets.elementAt(0)).onKeyPressed(keyCode, action);
        } else {
            onKeyPressedFallback(keyCode, action);
        }
    }

    public void onKeyPressedFallback(int keyCode, int action) {
        // 由子类来实现
    }

    final public void onKeyReleased(int keyCode, int action) {
        if (this.widgets != null && this.widgets.size() > 0) {
            ((BaseScreen) this.widgets.elementAt(0)).onKeyReleased(keyCode, action);
        } else {
            onKeyReleasedFallback(keyCode, action);
        }
    }

    public void onKeyReleasedFallback(int keyCode, int action) {
        // 由子类来实现
    }

    final public void onKeyRepeated(int keyCode, int action) {
        if (this.widgets != null && this.widgets.size() > 0) {
            this.widgets.elementAt(0);
        } else {
            onKeyRepeatedFallback(keyCode, action);
        }
    }

    public void onKeyRepeatedFallback(int keyCode, int action) {
        // 由子类来实现
    }

    final public void onPointerPressed(int x, int y) {
        if (this.widgets != null && this.widgets.size() > 0) {
            ((BaseScreen) this.widgets.elementAt(0)).onPointerPressed(x, y);
        } else {
            onPointerPressedFallback(x, y);
        }
    }

    public void onPointerPressedFallback(int x, int y) {
        // 由子类来实现
    }

    final public void onPointerReleased(int x, int y) {
        // A release reaches the top widget as a tap through handleTap.
        if (this.widgets != null && this.widgets.size() > 0) {
            ((BaseScreen) this.widgets.elementAt(0)).handleTap(x, y);
        } else {
            onPointerReleasedFallback(x, y);
        }
    }

    public void onPointerReleasedFallback(int x, int y) {
        // 由子类来实现
    }

    final public void onPointerDragged(int x, int y) {
        // With no widgets a drag is dropped, since there is no fallback hook for it.
        if (this.widgets != null && this.widgets.size() > 0) {
            ((BaseScreen) this.widgets.elementAt(0)).onPointerDragged(x, y);
        }
    }

    final public BaseScreen getTopWidget() {
        if (this.widgets != null && this.widgets.size() > 0) {
            return (BaseScreen) this.widgets.elementAt(0);
        } else {
            return null;
        }
    }

    public abstract void paint(Graphics g);

    public void onAllWidgetsGone() {
        // 由子类来实现
    }

    // 引用游戏画布
    public final GameCanvas getCanvas() {
        return Main.canvas;
    }

    // 开启或停止声音
    public void setSoundEnabled(boolean sound) {
        // The sound flag is passed straight to ShopData.setOpen.
        if (sound) {
            ShopData.setOpen(true);
        } else {
            ShopData.setOpen(false);
        }
    }
}
