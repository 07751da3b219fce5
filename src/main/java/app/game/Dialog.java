/*
 * Shows a modal panel. Each draw sets the static showing flag, draws the base frame, then draws
 * the formatted text clipped between the title bar and the bottom strip, scrolling it when it
 * overflows. A key release with action 99 or 8 sets confirmed, and 99, 98 or 8 close the panel
 * through UiHelper.closeScreen. Taps are turned into the same actions from pressState. release
 * clears showing again.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * 对话框：标题加带格式的文字，软键确认或返回后关闭自己。
 */
public final class Dialog extends BaseScreen {

    // 是否有对话框在显示
    public static boolean showing;

    // 类型: 1关于, 2帮助, 3提示, 4确认
    public int type;

    // 用户已确认
    public boolean confirmed;

    // 带格式的文字
    public String text;

    // 文字的绘制位置(过长时向上滚动)
    public int textY;

    public Dialog(BaseScreen previous, int type, String title, String text) {
        this(previous, type, title, text, UiLayout.frameX, UiLayout.frameY, UiLayout.frameWidth, UiLayout.frameHeight);
    }

    public Dialog(BaseScreen previous, int type, String title, String text, int x, int y, int w, int h) {
        super(w, h);
        this.originX = x;
        this.originY = y;
        this.previousScreen = previous;
        this.type = type;
        this.title = title;
        this.text = text;
        // Scrolling starts from the top of the text area, so short text never moves.
        this.textY = getTextTop();
        setSoftKeys(-1, 1);
    }

    // 文字区的顶部, 在标题栏之下
    private int getTextTop() {
        return this.originY + 14 + UiLayout.titleBarHeight;
    }

    public void drawScreen(Graphics g) {
        showing = true;
        super.drawScreen(g);
        int top = getTextTop();
        // The text area ends 34 px above the frame's bottom edge, leaving room for the soft-key
        // labels.
        int bottom = this.originY + this.height - 27 - 7;
        int lineHeight = g.getFont().getHeight();
        g.setClip(this.originX + 6, top, this.width - 12, bottom - top);
        g.setColor(0xffffff);
        int lines = TextRenderer.drawText(g, this.text, this.originX + 6, this.textY, this.width - 12);
        // 文字超出框时向上滚动, 滚完后从底部重来
        if (lines * lineHeight > bottom - top) {
            // Example: with top 40, bottom 140 and 8 lines of 16 px, 128 > 100, so textY drops one
            // pixel per frame until -88, when all the text has left the top, and then restarts at
            // 140.
            if (this.textY > top - lines * lineHeight) {
                this.textY--;
            } else {
                this.textY = bottom;
            }
        }
        UiHelper.resetClip(g);
    }

    public void onKeyReleased(int keyCode, int action) {
        // Only 99 and 8 confirm; 98 closes with confirmed still false, which the revive prompt in
        // GameScreen reads as a refusal.
        if (action == 99 || action == 8) {
            this.confirmed = true;
        }
        if (action == 99 || action == 98 || action == 8) {
            UiHelper.closeScreen(this);
        }
    }

    public void handleTap(int x, int y) {
        super.handleTap(x, y);
        // pressState 1 and 2 are replayed as the 99 and 98 key actions.
        if (this.pressState == 1) {
            onKeyReleased(-1, 99);
        } else if (this.pressState == 2) {
            onKeyReleased(-1, 98);
        }
    }

    public void release() {
        showing = false;
    }
}
