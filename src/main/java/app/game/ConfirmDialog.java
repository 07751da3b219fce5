/*
 * Provides a modal screen whose behavior depends on mode. Mode 6 draws a full-screen exit
 * confirmation: action 99 quits the app and action 98 closes the dialog. Mode 1 starts a new game
 * when drawn. Modes 3, 4 and 7 simply close on the soft-key actions. init loads images and sets
 * the yes/no labels, swapping them when FullScreenCanvas.keyInverted is set. handleTap turns taps
 * in the two bottom corners into the same action codes, so touch and keys share onKeyReleased.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m.Main;

public final class ConfirmDialog extends BaseScreen {

    /**
     * mode must be assigned before init, because init branches on it.
     */
    public ConfirmDialog(BaseScreen previousScreen, int mode) {
        this.previousScreen = previousScreen;
        this.mode = mode;
        init();
    }

    /**
     * The -1 is always overwritten by the constructor.
     */
    private int mode = -1;

    public void init() {
        // The background is loaded only once; the width and height reads are discarded.
        if (background == null) {
            background = ImageLoader.loadImage("ui1026");
            background.getWidth();
            background.getHeight();
        }
        if (mode == 6) {
            exitImage = ImageLoader.loadImage("ui_exit");
            exitImageWidth = exitImage.getWidth();
            exitImageHeight = exitImage.getHeight();
        } else if (mode == 3 || mode == 4) {
            // Modes 3 and 4 are made visible here; mode 6 only prepares its image.
            setVisible(true);
        }
        yesText = "\u662f";
        noText = "\u5426";
        // Swapping the labels keeps each corner label matched to the action that corner's tap
        // sends.
        if (FullScreenCanvas.keyInverted) {
            yesText = "\u5426";
            noText = "\u662f";
        }
    }

    public void drawScreen(Graphics g) {
        // Mode 1 builds a new GameScreen and makes it the scene whenever it is drawn. Only mode 6
        // draws anything itself.
        switch (mode) {
            case 1:
                GameScreen gameScreen = new GameScreen();
                gameScreen.startGame(false);
                Main.canvas.setScene(gameScreen);
                break;

            case 4:
            case 5:
            default:
                break;

            case 6:
                drawDialog(g);
                break;
        }
    }

    public void onKeyReleased(int keyCode, int action) {
        switch (mode) {
            default:
                break;

            case 6:
                // 99 exits the application through Main with false; 98 closes just this dialog.
                if (action == 99) {
                    Main.getInstance().exitApp(false);
                } else if (action == 98) {
                    UiHelper.closeScreen(this);
                }
                break;

            case 1:
                if (action == 98) {
                    // Both branches remove the dialog from the current scene and release it; the
                    // previous screen is shown first only when one exists.
                    if (previousScreen != null) {
                        previousScreen.show();
                        currentSceneOrNew().removeWidget(this);
                        release();
                    } else {
                        currentSceneOrNew().removeWidget(this);
                        release();
                    }
                }
                break;

            case 3:
            case 4:
                if (action == 99 || action == 98) {
                    UiHelper.closeScreen(this);
                }
                break;

            case 5:
                break;

            case 7:
                // All three actions, 8, 99 and 98, close the dialog the same way.
                if (action == 8 || action == 99) {
                    UiHelper.closeScreen(this);
                } else if (action == 98) {
                    UiHelper.closeScreen(this);
                }
                break;
        }
    }

    public void onKeyPressed(int keyCode, int action) {
    }

    public void handleTap(int x, int y) {
        // The left tap box is 45x27 at the bottom-left. On a 240x320 screen it covers x 0–45, y
        // 293–320, and the right box covers x 195–240. It sends 99 normally and 98 when keys are
        // inverted.
        if (UiHelper.rectContains(x, y, 0, UiLayout.screenHeight - 27, 45, 27)) {
            if (FullScreenCanvas.keyInverted) {
                onKeyReleased(-1, 98);
                return;
            } else {
                onKeyReleased(-1, 99);
                return;
            }
        }
        if (UiHelper.rectContains(x, y, UiLayout.screenWidth - 45, UiLayout.screenHeight - 27, 45, 27)) {
            if (FullScreenCanvas.keyInverted) {
                onKeyReleased(-1, 99);
                return;
            } else {
                onKeyReleased(-1, 98);
                return;
            }
        }
    }

    public void onPointerDragged(int x, int y) {
    }

    public void onPointerPressed(int x, int y) {
    }

    public void drawDialog(Graphics g) {
        // The font and line height are cached on the first draw.
        if (drawFont == null) {
            drawFont = g.getFont();
            lineHeight = drawFont.getHeight();
        }
        g.setColor(0);
        g.fillRect(0, 0, super.width, super.height);
        g.setColor(0xffffff);
        g.drawImage(exitImage, super.width / 2 - exitImageWidth / 2, super.height / 2 - exitImageHeight / 2, 20);
        // Selection 0 centers exitPrompt. Selection 1 wraps exitPrompt to the width of a fixed
        // string and draws a second fixed line two line heights lower.
        if (selection == 0) {
            g.drawString(exitPrompt, super.width / 2 - drawFont.stringWidth(exitPrompt) / 2, super.height / 2 - lineHeight / 2, 20);
        } else if (selection == 1) {
            // A value of 0 means the widths have not been measured yet, so they are measured only
            // once.
            if (moreGamesWidth == 0) {
                moreGamesWidth = drawFont.stringWidth("\u66F4\u591A\u7CBE\u5F69\u6E38\u620F");
                urlWidth = drawFont.stringWidth("wap.gamesite.example");
            }
            TextRenderer.drawText(g, exitPrompt, UiLayout.screenWidth / 2 - moreGamesWidth / 2, UiLayout.screenHeight / 2 - lineHeight * 3 / 2, moreGamesWidth);
            g.drawString("wap.gamesite.example", UiLayout.screenWidth / 2 - urlWidth / 2, UiLayout.screenHeight / 2 - lineHeight * 3 / 2 + 2 * lineHeight, 20);
        }
        // The labels sit at the bottom-left and right-aligned at the bottom-right, the same
        // corners handleTap checks.
        g.drawString(yesText, 0, super.height - lineHeight, 20);
        g.drawString(noText, super.width - drawFont.stringWidth(noText), super.height - lineHeight, 20);
    }

    public int selection;
    /**
     * Shared by both selection layouts.
     */
    public String exitPrompt = "\u786e\u5b9a\u9000\u51fa?";
    public int moreGamesWidth;
    public int urlWidth;

    private Image exitImage;

    public int exitImageWidth;

    public int exitImageHeight;

    public int lineHeight;

    private Image background;

    public String yesText;
    public String noText;
}
