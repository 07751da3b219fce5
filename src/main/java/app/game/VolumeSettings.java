/*
 * Shows a volume screen. drawScreen renders five rising bars, lit up to ShopData.volume / 20, with
 * a centred label and a wrapped hint line. Key codes 52/54 or actions 2/5 step the shared ShopData
 * volume by 20. A tap on a bar raises or lowers the volume to that bar, and either path then
 * restarts the current music whenever the volume is above zero. The bar origin and font are set on
 * the first draw, so taps before then test bars placed from a barX of 0.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class VolumeSettings extends BaseScreen {

    public VolumeSettings() {
        super(UiLayout.frameWidth, UiLayout.frameHeight);
        init();
    }

    /**
     * The given screen is kept as previousScreen, presumably for the close path to return to.
     */
    public VolumeSettings(BaseScreen previousScreen) {
        super(UiLayout.frameWidth, UiLayout.frameHeight);
        this.previousScreen = previousScreen;
        init();
    }

    public void init() {
        title = "\u8BBE\u7F6E";
        hintText = "(\u5173\u95ED\u58F0\u97F3\u53EF\u4EE5\u63D0\u9AD8\u6E38\u620F\u901F\u5EA6)";
        setSoftKeys(-1, 1);
    }

    public void drawScreen(Graphics g) {
        super.drawScreen(g);
        // The font and its line height are cached from the first Graphics seen. release clears the
        // font, so the next draw fetches it again.
        if (font == null) {
            font = g.getFont();
            fontLineHeight = font.getHeight();
        }
        String label = "4/6\u952E\u8C03\u6574\u97F3\u91CF";
        // A barX of 0 means the origin is not yet set. The bar group is 4*14+10 = 66 pixels wide,
        // so starting 33 left of the frame centre centres it.
        if (barX == 0) {
            barX = UiLayout.frameX + UiLayout.frameWidth / 2 - 33;
            barY = UiLayout.frameY + UiLayout.frameHeight / 2 - 36;
        }
        // Each bar stands for 20 volume units: volume 60 gives level 3, so bars 0 to 2 are drawn
        // yellow.
        int level = ShopData.volume / 20;
        g.setColor(0xffffff);
        for (int i = 0; i < 5; i++) {
            if (i < level) {
                g.setColor(0xf1ee0f);
            } else {
                g.setColor(0xffffff);
            }
            // Bar i has its top at barY+24-6i and its height at 12+6i, so every bottom lines up at
            // barY+36 and the bars grow to the right.
            g.fillRect(barX + i * 14, barY + (4 - i) * 6, 10, 12 + i * 6);
        }
        g.setColor(0xf20f1f);
        g.drawString(label, UiLayout.screenWidth / 2 - font.stringWidth(label) / 2, UiLayout.screenHeight / 2, 20);
        g.setColor(0xebe307);
        int textY = UiLayout.screenHeight / 2 + fontLineHeight;
        int wrapW = UiLayout.frameWidth - 6;
        displayText = new StringBuffer("ds:" + hintText + "|");
        int lineW = font.stringWidth(hintText);
        // Capping the width at the frame width less 6 keeps the wrapped hint centred inside the
        // frame.
        if (lineW > wrapW) lineW = wrapW;
        TextRenderer.drawText(g, displayText.toString(), UiLayout.frameX + UiLayout.frameWidth / 2 - lineW / 2, textY, lineW);
        g.setColor(0xffffff);
        if (pressCount == 0) {
            pressCount = UiLayout.frameX + 3;
            font.stringWidth("\u5426");
        }
    }

    public void onKeyReleased(int keyCode, int action) {
        if (action == 98) {
            UiHelper.closeScreen(this);
            return;
        }
        // Action 2 or key 52 lowers the volume, while action 5 or key 54 raises it.
        if (action == 2 || keyCode == 52) {
            ShopData.changeVolume(-20);
        } else if (action == 5 || keyCode == 54) {
            ShopData.changeVolume(20);
        }
        if (ShopData.volume > 0) {
            ShopData.play(ShopData.currentMusic, -1);
        }
    }

    public void onPointerPressed(int x, int y) {
    }

    public void handleTap(int x, int y) {
        super.handleTap(x, y);
        // pressState is set by the base handleTap, and a value of 2 takes the same close path as
        // action 98.
        if (pressState == 2) {
            onKeyReleased(-1, 98);
        } else {
            // The bars are 10 wide at 14-pixel steps, so they never overlap and at most one
            // matches.
            for (int i = 0; i < 5; i++) {
                if (UiHelper.rectContains(x, y, barX + i * 14, barY + (4 - i) * 6, 10, 12 + i * 6)) {
                    // A bar above the current volume raises it to (i+1)*20: bar 2 gives 60.
                    // Otherwise the volume falls to i*20: volume 80 and bar 1 gives
                    // changeVolume(-60), leaving 20.
                    int newVal = (i + 1) * 20;
                    if (ShopData.volume < newVal) {
                        ShopData.setVolume(newVal);
                        break;
                    }
                    newVal = -((ShopData.volume / 20 - i) * 20);
                    ShopData.changeVolume(newVal);
                }
            }

        }
        if (ShopData.volume > 0) {
            ShopData.play(ShopData.currentMusic, -1);
        }
    }

    public void release() {
        font = null;
    }

    public Font font;
    public int barX;
    public int barY;
    public String hintText;
    public StringBuffer displayText;
    public int pressCount;
    public int fontLineHeight;
}
