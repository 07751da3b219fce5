/*
 * Drives the title flow through the emulator: the splash's sound question, the scrolling title,
 * the menu entries, the story slides, loading a save, volume, help and about, and exit. It also
 * checks the key mapping and the TextRenderer markup. Phone sends keys, taps and frames, and each
 * test reads state straight off the scene or its top widget.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import m.Main;

/** From the splash to every title-menu entry, and the rules they rest on. */
@RunWith(Emulator.class)
public class TitleTest {

    /** The title with entry i selected by key '8'. */
    static TitleScene select(int i) {
        TitleScene t = Phone.title();
        // Key 8 moves one entry forward, wrapping around and skipping entry 5. Seven presses are
        // more than the cycle takes, so the assert below fails for an entry that is never reached.
        for (int n = 0; n < 7 && t.selected != i; n++) {
            Phone.key('8');
        }
        assertEquals(i, t.selected);
        return t;
    }

    @Test
    public void splashAsksForSoundThenTitleScrollsInAndShowsMenu() {
        ShopData.setVolume(0);
        Main.canvas.setScene(new SplashScreen(true));
        Phone.key(Phone.SOFT1); // sound on: volume back, title music
        assertEquals(60, ShopData.volume);
        Phone.key(Phone.SOFT2); // the question is answered once
        assertEquals(60, ShopData.volume);
        Main.canvas.setScene(new SplashScreen(true));
        Phone.key(Phone.SOFT2); // mute
        assertEquals(0, ShopData.volume);

        Phone.frames(20); // the logo
        TitleScene t = (TitleScene) Phone.scene();
        int y = t.scrollY;
        assertTrue(y < 0);
        Phone.frames(1);
        // The title scrolls down 15 pixels a frame and stops at 0.
        assertEquals(Math.min(y + 15, 0), t.scrollY);
        // State 2 comes within 100 frames, with the scroll finished and the bat animation on its
        // last frame; one more frame sets ready.
        for (int i = 0; i < 100 && t.state < 2; i++) {
            Phone.frames(1);
        }
        assertEquals(2, t.state);
        assertEquals(0, t.scrollY);
        assertEquals(t.batAnim.getTotal() - 1, t.batAnim.getCurrentFrame()); // the bat has flown in
        Phone.frames(1);
        assertTrue(t.ready);
    }

    @Test
    public void keysAndArrowTapsMoveThroughEntriesSkippingFive() {
        TitleScene t = Phone.title();
        assertEquals(0, t.selected);
        int[] keys = { '8', '6', '2', '4', '4', '4', '6', '8' };
        // Keys 8 and 6 go forward and keys 2 and 4 go back, wrapping around: 0 → 6 on key 4, and 5
        // is passed over both ways (6 → 4, 4 → 6).
        int[] want = { 1, 2, 1, 0, 6, 4, 6, 0 };
        for (int i = 0; i < keys.length; i++) {
            Phone.key(keys[i]);
            assertEquals("after key " + (char) keys[i], want[i], t.selected);
        }
        int y = t.panelY + 1;
        // The left arrow lies arrowGap plus arrowWidth to the left of btnX, and the right one lies
        // arrowGap past screenWidth / 2 + panelWidth; the taps act like keys 4 and 6.
        Phone.tap(t.btnX - t.arrowGap - t.arrowWidth + 1, y); // left arrow
        assertEquals(6, t.selected);
        Phone.tap(Scene.screenWidth / 2 + t.panelWidth + t.arrowGap + 1, y); // right arrow
        assertEquals(0, t.selected);
    }

    @Test
    public void startGamePlaysTheStorySlidesThenTheGame() {
        select(0);
        Phone.key('5');
        SplashScreen s = (SplashScreen) Phone.scene();
        Phone.frames(30);
        assertEquals(s.slide1X, s.slide0X); // slide 0 has come in from the right
        assertTrue(s.textY < s.textStartY); // its text scrolls up
        Phone.key('5'); // only the right soft key and 跳过 go on
        assertEquals(0, s.slideIndex);
        // SOFT2 and the 跳过 tap each advance one slide, and SOFT2 on the third slide starts the
        // game.
        Phone.key(Phone.SOFT2);
        assertEquals(1, s.slideIndex);
        Phone.tap(Scene.screenWidth - 1, Scene.screenHeight - 1); // 跳过
        assertEquals(2, s.slideIndex);
        Phone.key(Phone.SOFT2);
        assertTrue(Phone.scene() instanceof GameScreen);
    }

    @Test
    public void continueWithoutSaveTellsTheStory() {
        select(1);
        Phone.key('5');
        SplashScreen s = (SplashScreen) Phone.scene();
        // Without a save, entry 1 leads to the splash with introMode off.
        assertFalse(s.introMode);
    }

    @Test
    public void continueWithSaveLoadsTheGame() throws Exception {
        GameScreen saved = new GameScreen();
        saved.startGame(true);
        saved.variables.setParam("t", "1");
        // saveGame writes the mws record store, whose presence makes the title preselect entry 1.
        saved.saveGame();
        try {
            TitleScene t = Phone.title();
            assertEquals(1, t.selected); // preselected
            Phone.key('5');
            GameScreen g = (GameScreen) Phone.scene();
            assertNotSame(saved, g);
            assertEquals("1", g.variables.getParam("t"));
        } finally {
            // The store is closed first because MIDP refuses to delete an open record store. It is
            // deleted so that later tests, which expect entry 0 to be preselected, find no save.
            RecordStoreManager.close();
            RecordStore.deleteRecordStore("mws");
        }
    }

    @Test
    public void settingsStepVolumeByTwentyWithKeysAndTaps() {
        ShopData.setVolume(60);
        TitleScene t = select(2);
        Phone.key('5');
        // The volume page is a widget over the title, not a new scene.
        VolumeSettings v = (VolumeSettings) t.getTopWidget();
        Phone.frames(1); // places the bars
        Phone.key('4');
        assertEquals(40, ShopData.volume);
        Phone.key('6');
        assertEquals(60, ShopData.volume);
        // Bars are 14 pixels apart and worth 20 each: the fifth, at offset 4·14 + 5, gives 100.
        Phone.tap(v.barX + 4 * 14 + 5, v.barY + 5); // bar 5 of 5
        assertEquals(100, ShopData.volume);
        // A tap in the second bar's column, 18 pixels lower, gives 20 and not 40.
        Phone.tap(v.barX + 14 + 5, v.barY + 3 * 6 + 5); // bar 2, lower: down to its foot
        assertEquals(20, ShopData.volume);
        Phone.key(Phone.SOFT2);
        assertNull(t.getTopWidget());
    }

    @Test
    public void volumeStaysWithinZeroAndHundred() {
        select(2);
        Phone.key('5');
        // The volume is set after the page opens, so the keys meet the limits directly: 100 + 20
        // stays 100, and 0 − 20 stays 0.
        ShopData.setVolume(100);
        Phone.key('6');
        assertEquals(100, ShopData.volume);
        ShopData.setVolume(0);
        Phone.key('4');
        assertEquals(0, ShopData.volume);
    }

    @Test
    public void helpAndAboutAreDialogsClosedByTheRightSoftKey() {
        TitleScene t = select(3);
        Phone.key('5');
        Dialog d = (Dialog) t.getTopWidget();
        assertEquals("游戏帮助", d.title);
        Phone.frames(2);
        Phone.key(Phone.SOFT2);
        assertNull(t.getTopWidget());
        // Closing with SOFT2 leaves the dialog unconfirmed.
        assertFalse(d.confirmed);
        // Key 8 moves from help (entry 3) to about (entry 4).
        Phone.key('8');
        Phone.key('5');
        d = (Dialog) t.getTopWidget();
        assertEquals("关于我们", d.title);
        assertEquals(UiLayout.aboutText, d.text);
        Phone.frames(1);
        Phone.key(Phone.SOFT2);
        assertNull(t.getTopWidget());
    }

    @Test
    public void showBringsAWidgetUnderTheTopOneBackUp() {
        TitleScene t = select(3);
        Phone.key('5');
        BaseScreen help = t.getTopWidget();
        // The volume page goes on top of help, and show() lifts help back above it, so SOFT2
        // closes help and not the volume page.
        new VolumeSettings().show();
        help.show();
        Phone.key(Phone.SOFT2); // closes the one on top
        assertFalse(t.widgets.contains(help));
    }

    @Test
    public void exitEndsTheMidlet() {
        Main midlet = Main.getInstance();
        Phone.title();
        Phone.key('4'); // 0 -> 6 退出
        Phone.key('5');
        assertNull(Main.getInstance());
        assertNull(MIDletBridge.getMIDletContext(midlet)); // MicroEmulator has destroyed it
    }

    @Test
    public void mapKeyGivesTheActionsTheScenesTest() {
        int[] codes = { '2', '4', '6', '8', '5', '7', Phone.UP, Phone.LEFT, Phone.RIGHT, Phone.DOWN, Phone.SELECT,
                Phone.SOFT1, Phone.SOFT2, '1' };
        // The digits 2, 4, 6, 8 and 5 share actions 1, 2, 5, 6 and 8 with the matching arrow and
        // select keys; SOFT1 gives 99, SOFT2 gives 98, 7 gives 96 and 1 gives 9.
        int[] actions = { 1, 2, 5, 6, 8, 96, 1, 2, 5, 6, 8, 99, 98, 9 };
        for (int i = 0; i < codes.length; i++) {
            assertEquals("key " + codes[i], actions[i], Main.canvas.mapKey(codes[i]));
        }
        // keyInverted swaps the two soft-key actions. It is static, so the finally block resets it
        // for the other tests.
        FullScreenCanvas.keyInverted = true;
        try {
            assertEquals(98, Main.canvas.mapKey(Phone.SOFT1));
            assertEquals(99, Main.canvas.mapKey(Phone.SOFT2));
        } finally {
            FullScreenCanvas.keyInverted = false;
        }
    }

    @Test
    public void textWrapsAtTheWidthAndBreaksOnBr() {
        Graphics g = Image.createImage(10, 10).getGraphics();
        // w is exactly four m's wide, so four fit on one line and a fifth wraps.
        int w = 4 * g.getFont().charWidth('m');
        assertEquals(1, TextRenderer.measureWrapped(g, "ds:mmmm|", w));
        assertEquals(2, TextRenderer.measureWrapped(g, "ds:mmmmm|", w));
        // ds:br starts a new line, except at the very start, where it adds none.
        assertEquals(2, TextRenderer.measureWrapped(g, "ds:mm|ds:brmm|", w));
        assertEquals(1, TextRenderer.measureWrapped(g, "ds:brmm|", w)); // no empty first line
        assertEquals(1, TextRenderer.measureWrapped(g, "mmmm", w)); // no trailing '|'
    }

    @Test
    public void colourMarkupDrawsInItsColourAndRestoresThePen() {
        Image img = Image.createImage(30, 20);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 30, 20);
        g.setColor(0xffffff);
        TextRenderer.drawText(g, "c:0xff0000|ds:MW|", 0, 0, 30);
        // The pen is white again after the red text is drawn.
        assertEquals(0xffffff, g.getColor());
        int[] px = new int[30 * 20];
        img.getRGB(px, 0, 30, 0, 0, 30, 20);
        int red = 0;
        for (int i = 0; i < px.length; i++) {
            // Green and blue are 0 in every pixel, so nothing was drawn in the white pen, and the
            // red count shows that the text was drawn in red.
            assertEquals("only red ink", 0, px[i] & 0xffff);
            if ((px[i] & 0xff0000) != 0) {
                red++;
            }
        }
        assertTrue(red > 0);
    }
}
