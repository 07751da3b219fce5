/*
 * Title screen that plays an intro, then shows a one-row menu of seven options. paint advances the
 * intro: state 0 scrolls the background up 15 pixels per frame, state 1 plays the bat animation to
 * its last frame, and state 2 draws the menu and sets ready. Keys and taps change selected or call
 * activateSelected, which does nothing until ready. release marks the scene disposed, so later
 * paints only fill black.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m.Main;

public final class TitleScene extends Scene {

    /**
     * Values: 0 background scroll, 1 bat animation, 2 menu. paint only moves forward through them.
     */
    public int state = 0; // 动画状态

    public boolean ready = false;

    /**
     * 标准字体
     */
    public Font font;

    /**
     * 标准字体高度
     */
    public int fontHeight;

    /**
     * Y of the background's top edge. It is negative while the lower part shows and is clamped to
     * 0 when the scroll ends.
     */
    public int scrollY;

    public long lastBlinkTime;

    /**
     * Set to 4 on a paint where more than 250 ms have passed since lastBlinkTime, otherwise 0, so
     * the arrows jump outward 4 pixels briefly.
     */
    public int blinkOffset;

    public int btnX;

    public int arrowGap = 5;

    private Image bgImage;

    private int bgWidth, bgHeight;

    public Image panelImage;

    public int panelWidth;

    public int panelHeight;

    public Image arrowImage;

    public int arrowWidth;

    public int arrowHeight;

    private Image optionImage;

    public int optionWidth, optionHeight;

    public Actor batAnim;

    public int panelY;

    /**
     * Row 0 to 6 in the seven-row option strip; key navigation skips row 5.
     */
    public int selected = 0;

    /**
     * Passing 2 skips the intro: paint sets scrollY to 0 and shows the bat on its last frame. With
     * visible false, update is not called here.
     */
    public TitleScene(int initialState, boolean visible) {
        this.active = visible;
        this.state = initialState;
        if (this.active) {
            update();
        }
    }

    private boolean disposed;

    public Dialog dialog;

    public TitleScene() {
        super();
        if (this.active) {
            update();
        }
    }

    public final void update() {

        ShopData.currentMusic = "w_start1";

        // The menu panel sits 50 pixels above the bottom edge.
        panelY = UiLayout.screenHeight - 50;

        loadBackground();

        // 如果有记录，则默认展示继续按钮
        if (hasSaveData()) {
            // Starts on the continue row when saved data exists.
            selected = 1;
        }

        if (this.arrowImage == null) {
            this.arrowImage = ImageLoader.loadImage("ui_m12");
            this.arrowWidth = this.arrowImage.getWidth();
            this.arrowHeight = this.arrowImage.getHeight();
        }
        if (this.panelImage == null) {
            this.panelImage = ImageLoader.loadImage("ui_m11");
            this.panelWidth = this.panelImage.getWidth();
            this.panelHeight = this.panelImage.getHeight();
        }
        if (batAnim == null) {
            batAnim = new Actor();
            batAnim.setProperty("afile", "bianfu_");
            batAnim.focusable = false;
            batAnim.layout();
            batAnim.setX(UiLayout.screenWidth / 2);
            batAnim.setY(UiLayout.screenHeight);
        }
    }

    public final void loadBackground() {
        try {
            if (bgImage == null) {
                bgImage = ImageLoader.loadImage("ui_m1");
                bgWidth = bgImage.getWidth();
                bgHeight = bgImage.getHeight();
            }

            if (optionImage == null) {
                this.optionImage = ImageLoader.loadImage("ui_m5");
                this.optionWidth = this.optionImage.getWidth();
                // The option image stacks seven rows, so one row is a seventh of its height.
                this.optionHeight = this.optionImage.getHeight() / 7;
            }

            // 初始位置：从底部开始，上升到顶部
            scrollY = -(bgHeight - UiLayout.screenHeight); // 底部对齐
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final public void paint(Graphics g) {
        if (font == null) {
            font = g.getFont();
            fontHeight = font.getHeight();
        }

        // 黑色背景填充
        g.setColor(0x000000); // 纯黑色 => 0xRRGGBB
        // The black fill runs before the disposed check, so a released scene still clears the
        // screen.
        g.fillRect(0, 0, screenWidth, screenHeight); // 覆盖全屏

        if (disposed) {
            return;
        }

        UiLayout.titleBarHeight = fontHeight + 7;

        int lastFrame = batAnim.getTotal() - 1;

        if (state == 2) {
            scrollY = 0;
            batAnim.sprite.setFrame(lastFrame);
        }

        // In state 0 a positive start value, from a background shorter than the screen, also steps
        // once and is clamped to 0, moving to state 1.
        if (scrollY < 0 || (state == 0 && scrollY > 0)) {
            // 每帧上移15像素
            scrollY += 15;

            // 到达顶部后停止滚动
            if (scrollY >= 0) {
                scrollY = 0;
                state = 1;
            }
        }

        g.drawImage(this.bgImage, UiLayout.screenWidth / 2 - bgWidth / 2, scrollY, Graphics.LEFT | Graphics.TOP);

        if (state > 0) {
            batAnim.paint(g, 0, 0);
            // tick advances until the current frame reaches getTotal() - 1, then the menu state
            // begins.
            if (batAnim.getCurrentFrame() < lastFrame) {
                batAnim.tick();
            } else {
                state = 2;
            }
        }

        // 绘制菜单选项
        if (state == 2) {

            // The panel is drawn as two halves meeting at the centre, so btnX is its left edge.
            this.btnX = UiLayout.screenWidth / 2 - this.panelWidth;

            if (System.currentTimeMillis() - this.lastBlinkTime > 250) {
                this.blinkOffset = 4;
                this.lastBlinkTime = System.currentTimeMillis();
            } else {
                this.blinkOffset = 0;
            }

            g.drawImage(this.arrowImage, this.btnX - this.arrowWidth - this.blinkOffset - this.arrowGap, this.panelY + (this.panelHeight / 2 - this.arrowHeight / 2), Graphics.LEFT | Graphics.TOP);
            // The right arrow and right panel half use transform 2, Sprite.TRANS_MIRROR, to flip
            // the left images.
            g.drawRegion(this.arrowImage, 0, 0, this.arrowWidth, this.arrowHeight, 2, UiLayout.screenWidth / 2 + this.panelWidth + this.blinkOffset + this.arrowGap, this.panelY + (this.panelHeight / 2 - this.arrowHeight / 2), Graphics.LEFT | Graphics.TOP);
            g.drawImage(this.panelImage, UiLayout.screenWidth / 2 - this.panelWidth, this.panelY, Graphics.LEFT | Graphics.TOP);
            g.drawRegion(this.panelImage, 0, 0, this.panelWidth, this.panelHeight, 2, UiLayout.screenWidth / 2, this.panelY, Graphics.LEFT | Graphics.TOP);

            // One column by seven rows; draws row selected, centred on the panel.
            ImageLoader.drawClippedFrame(g, this.optionImage, UiLayout.screenWidth / 2 - this.optionWidth / 2, this.panelY + this.panelHeight / 2 - this.optionHeight / 2, 1, 7, 0, this.selected);

            this.ready = true;
        }

    }

    public final void setSoundEnabled(boolean sound) {
        super.setSoundEnabled(sound);
    }

    public final void onKeyReleasedFallback(int keyCode, int action) {
        // Actions 1 and 2 step back and 5 and 6 step forward, wrapping between 0 and 6. Row 5 is
        // never landed on: back from 6 gives 4, forward from 4 gives 6.
        switch (action) {
            // 上一项
            case 1:
            case 2:
                selected--;
                if (selected < 0) {
                    selected = 6;
                }
                if (FullScreenCanvas.softKeysSwapped && selected == 5) {
                    selected = 4;
                }
                if (selected == 5) {
                    selected = 4;
                }
                break;
            // 下一项
            case 5:
            case 6:
                selected++;
                if (selected > 6) {
                    selected = 0;
                }
                if (FullScreenCanvas.softKeysSwapped && selected == 5) {
                    selected = 6;
                }
                if (selected == 5) {
                    selected = 6;
                }
                break;
        }

        // 执行激活
        if (action == 8 || action == 99) {
            this.activateSelected();
        }
    }

    public final void onPointerReleasedFallback(int x, int y) {
        // 选中行
        if (UiHelper.rectContains(x, y, UiLayout.screenWidth / 2 - panelWidth, panelY, panelWidth * 2, panelHeight)) {
            this.activateSelected();
            return;
        }
        // 左箭头
        if (UiHelper.rectContains(x, y, this.btnX - this.arrowWidth - this.arrowGap, panelY, this.arrowWidth, this.arrowHeight)) {
            this.onKeyReleasedFallback(-1, 2);
            return;
        }
        // 右箭头
        if (UiHelper.rectContains(x, y, UiLayout.screenWidth / 2 + panelWidth + this.arrowGap, panelY, this.arrowWidth, this.arrowHeight)) {
            this.onKeyReleasedFallback(-1, 5);
            return;
        }
    }

    /**
     * 激活下标
     */
    public final void activateSelected() {

        if (this.ready == false) {
            return;
        }

        // Rows: 0 splash, 1 continue, 2 volume, 3 help, 4 about, 5 external link, 6 exit.
        if (selected == 0) {
            Main.canvas.setScene(new SplashScreen());
        }

        else if (selected == 1) {
            this.startGame(false);

        }

        else if (selected == 2) {
            addWidget(new VolumeSettings());
        }

        else if (selected == 3) {

            dialog = new Dialog(null, 2, "游戏帮助", "ds:<操作方法>|ds:br键盘2/4/8/6为方向键，1//3/7/9为技能快捷键,0键可打开世界地图.|ds:br<屏幕相关>|ds:br游戏不支持横竖屏转换，本机型为竖屏|ds:br<补血系统>|ds:br游戏采用自动补血，药品可通过打怪掉落或商店买到，放入背包系统会自动帮您补血|ds:br<法宝系统>|ds:br游戏中设计了四大特殊技能，体现在角色信息中，开启法宝可获得相应超强能力|ds:br<技能使用>|ds:br技能通过打怪掉落的技能书或者商城购买的技能书，使用后便可学会该技能，同时可在技能菜单中随意设定快捷键|");

            dialog.show();

        }

        else if (selected == 4) {
            dialog = new Dialog(null, 1, "关于我们", UiLayout.aboutText);
            dialog.show();
        }

        else if (selected == 5) {
            // 跳转
            FullScreenCanvas.openUrl("http://portal.example/gamecms/go/jpgd");
        }

        else if (selected == 6) {
            // 退出游戏
            Main.getInstance().exitApp(false);
        }
    }

    public final boolean hasSaveData() {
        // The store is opened and closed on each call; any non-null data counts as a save.
        RecordStoreManager.open();
        byte[] data = RecordStoreManager.load(ResourcePaths.gameDir);
        RecordStoreManager.close();
        if (data == null) {
            return false;
        }
        return true;
    }

    /**
     * 开始游戏
     */
    public final void startGame(boolean forceNew) {
        // The scene is released before the check, so both paths leave it disposed.
        this.release();

        if (false == hasSaveData()) {
            Main.canvas.setScene(new SplashScreen());
            return;
        }

        GameScreen screen = new GameScreen();
        screen.startGame(forceNew);
        Main.canvas.setScene(screen);
    }

    public final void release() {
        this.disposed = true;

        UiHelper.closeScreen(dialog);

        // Only the background, option image and dialog are dropped; the arrow and panel images
        // stay referenced.
        bgImage = null;
        optionImage = null; // 卸载 Image
        dialog = null; // 卸载 Dialog 对象

        // 卸载动画
        if (batAnim != null) {
            batAnim.update();
            batAnim = null;
        }
    }
}
