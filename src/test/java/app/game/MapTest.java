/*
 * Drives the game in the emulator as a player would: newGame, calm and play build a game on map 1,
 * key and pointer events go straight to Main.canvas, Phone.frames steps the loop, and frame paints
 * into an off-screen image whose pixels rgb reads. The later tests write a small binary map by
 * hand (str8, obj, smallMap) and load it through onSmallMap, then check how tiles, objects and
 * properties are read, how walls and monsters block walking, how sprites pick actions and frames,
 * how a layer culls its objects, and how the camera clamps, centres and pans. The tests share
 * static state: GameScreen.battle, GameScreen.camera and GameMap.viewRect; the last is put back in
 * a finally block.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

import m.Main;

/** A new game, walking, the camera, map objects, map changes, pause; and the rules they rest on. */
@RunWith(Emulator.class)
public class MapTest {

    // colours of the placeholder art (tools/gen_res.py)
    static final int HERO = 0x3060C0, LEAVES = 0x1F5F1F, ROAD = 0xC2A366, GRASS = 0x3A7D2C, DANLU = 0x905030,
            MOVEMAP = 0xFFD040;

    /**
     * One 240x320 image, the screen size behind the 120 and 160 offsets below, shared by every
     * test; rgb only sees what the most recent frame() painted into it.
     */
    static final Image shot = Image.createImage(240, 320);

    /** Paints one frame into shot, as the loop does. */
    static void frame() {
        // Paints straight into the image, so a test sees a frame without the loop running on its
        // own thread.
        Main.canvas.paint(shot.getGraphics());
    }

    /** The colour of the last frame at screen x,y. */
    static int rgb(int x, int y) {
        int[] px = new int[1];
        shot.getRGB(px, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, so the alpha byte is masked off to compare with the 24-bit colours
        // above; an opaque 0xFF3060C0 gives 0x3060C0, and black gives 0.
        return px[0] & 0xFFFFFF;
    }

    /** A new game on map 1 with its banner and intro skipped. */
    static GameScreen newGame() {
        GameScreen g = new GameScreen();
        g.startGame(true);
        g.variables.setParam("m1_intro", "1");
        // With the banner off, the first painted frame shows the map instead of the black name
        // box.
        g.gameMap.showingTitle = false;
        return g;
    }

    /** Shows g with map 1's monsters taken off and paints a frame. */
    static GameScreen calm(GameScreen g) {
        // Layer 3 holds the map's actors; types 4 and 5 are taken off by setting removed, and the
        // flag is assigned from the test, so every other actor gets removed cleared.
        Vector actors = g.gameMap.getSpritesOfLayer(3);
        for (int i = 0; i < actors.size(); i++) {
            Widget w = (Widget) actors.elementAt(i);
            w.removed = w.typeId == 4 || w.typeId == 5;
        }
        Main.canvas.setScene(g);
        // One frame after setScene lets the camera and the visible lists settle before a test
        // reads them.
        Phone.frames(1);
        return g;
    }

    static GameScreen play() {
        return calm(newGame());
    }

    /** Holds a key for n frames, lets go and paints one more frame. */
    static void hold(int key, int n) {
        // keyPressed and keyReleased go straight to the canvas, so the key stays down for all n
        // frames; at 10 px a frame, hold('6', 6) moves him 60 px right unless something stops him.
        Main.canvas.keyPressed(key);
        Phone.frames(n);
        Main.canvas.keyReleased(key);
        Phone.frames(1);
    }

    @Test
    public void newGameMakesTheHeroOnMapOneAndShowsItsNameFirst() throws Exception {
        TitleTest.select(0);
        Phone.key('5');
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.SOFT2); // the story slides
        }
        GameScreen g = (GameScreen) Phone.scene();
        g.variables.setParam("m1_intro", "1"); // skips the intro talk
        BattleScreen hero = GameScreen.battle;
        // Starting state of a new game: 500 gold, level 1, four items in this order, skills 1 and
        // 2 unlocked, map 1 at the start point.
        assertEquals(500, hero.gold);
        assertEquals(1, hero.level);
        String bag = "";
        for (int i = 0; i < hero.bag.size(); i++) {
            bag += ((ScriptSlot) hero.bag.elementAt(i)).data.itemId + " ";
        }
        assertEquals("25 49 2 73 ", bag);
        assertEquals("[1, 2]", hero.unlockedIds.toString());
        assertEquals(1, g.mapId);
        assertEquals(GameScreen.START_X, hero.getX());
        assertEquals(GameScreen.START_Y, hero.getY());
        frame();
        assertTrue(g.gameMap.showingTitle); // black, the name in its box
        assertEquals(0, rgb(5, 160));
        assertTrue(rgb(120, 160) != 0);
        // offsetX is clamped to 0 by the map's left edge, while offsetY puts the hero 160 px, half
        // the screen height, from the top.
        assertEquals(0, GameScreen.camera.offsetX); // the camera is on the hero, within the map
        assertEquals(GameScreen.START_Y - 160, GameScreen.camera.offsetY);
        // The banner ends by wall-clock time, not by frames, so the test sleeps past it before
        // painting again.
        Thread.sleep(850);
        frame();
        assertFalse(g.gameMap.showingTitle);
        // Mode 1 is the mode in which the hero walks; the later tests wait for it after a map
        // change.
        assertEquals(1, g.mode);
        frame();
        assertEquals(HERO, rgb(GameScreen.START_X - 8, GameScreen.START_Y - 40 - 20));
    }

    @Test
    public void keysAndArrowsWalkTenPixelsAFrameAndATapWalksTowardIt() {
        play();
        BattleScreen hero = GameScreen.battle;
        int[] keys = { '6', '2', '4', '8', Phone.RIGHT, Phone.UP, Phone.LEFT, Phone.DOWN };
        // Each key's direction index: '6' is 3 (right), '2' is 0 (up), '4' is 2 (left), '8' is 1
        // (down); the arrows give the same four.
        int[] dirs = { 3, 0, 2, 1, 3, 0, 2, 1 };
        // Indexed by direction, so steps[3] is the 10 px a frame to the right.
        int[][] steps = { { 0, -10 }, { 0, 10 }, { -10, 0 }, { 10, 0 } }; // up, down, left, right
        for (int i = 0; i < keys.length; i++) {
            int x = hero.getX();
            int y = hero.getY();
            Main.canvas.keyPressed(keys[i]);
            Phone.frames(3);
            assertEquals(BattleScreen.buttonLayouts[1][dirs[i]], hero.sprite.getAction()); // walking that way
            Main.canvas.keyReleased(keys[i]);
            Phone.frames(2);
            // He moves only while the key is down: three held frames give 30 px, as with '6' from
            // x to x + 30, and the two frames after the release add nothing.
            assertEquals(x + 3 * steps[dirs[i]][0], hero.getX());
            assertEquals(y + 3 * steps[dirs[i]][1], hero.getY());
            assertEquals(BattleScreen.buttonLayouts[0][dirs[i]], hero.sprite.getAction()); // standing
        }
        int y = hero.getY();
        int sx = hero.getX() - GameScreen.camera.offsetX;
        // A tap 30 px below his feet on screen makes him walk down (direction 1) while the pointer
        // is held.
        int sy = y - GameScreen.camera.offsetY + 30; // on the screen, just below his feet
        Main.canvas.pointerPressed(sx, sy);
        Phone.frames(2);
        assertEquals(BattleScreen.buttonLayouts[1][1], hero.sprite.getAction());
        Main.canvas.pointerReleased(sx, sy);
        Phone.frames(2);
        // The pointer stayed down for two frames, so he walked 2 x 10 = 20 px.
        assertEquals(y + 20, hero.getY());
        assertEquals(BattleScreen.buttonLayouts[0][1], hero.sprite.getAction());
    }

    @Test
    public void aDirectionLetGoUnderAMessageDoesNotWalkTheHeroAfterIt() {
        GameScreen g = play();
        BattleScreen hero = GameScreen.battle;
        Main.canvas.keyPressed('8');
        Phone.frames(2);
        g.showDialog(0, "提示信息", "魔法值不足,请及时补充!", 0); // a message opens while he walks
        // The release lands on the message instead of on the map, so the walk down must not go on
        // after the message closes.
        Main.canvas.keyReleased('8'); // the message gets this release
        Phone.key(Phone.SELECT);
        hold('2', 2);
        int y = hero.getY();
        Phone.frames(3);
        assertEquals(y, hero.getY()); // nothing held: he stands
        // The last walk was '2', so he stands facing up (direction 0), not walking down.
        assertEquals(BattleScreen.buttonLayouts[0][0], hero.sprite.getAction());
    }

    @Test
    public void cameraFollowsTheHeroWithinTheMapAndCentresAShorterOne() {
        GameScreen g = play();
        Camera c = GameScreen.camera;
        BattleScreen hero = GameScreen.battle;
        hold('6', 6);
        // Mid-map the camera puts the hero at the screen centre: offset = position minus 120 and
        // 160.
        assertEquals(hero.getX() - 120, c.offsetX);
        assertEquals(hero.getY() - 160, c.offsetY);
        hero.setX(20);
        hero.setY(20);
        Phone.frames(1);
        // Near the top left corner the offsets clamp to 0, so the view never shows outside the
        // map.
        assertEquals(0, c.offsetX);
        assertEquals(0, c.offsetY);
        hero.setX(470);
        hero.setY(390);
        Phone.frames(1);
        // Map 1 is 480x400, so the largest offsets are 480 - 240 = 240 and 400 - 320 = 80; the
        // hero at 470,390 gets those.
        assertEquals(480 - 240, c.offsetX);
        assertEquals(400 - 320, c.offsetY);
        g.changeWorld(2, 300, 128, 3, 0); // map 2 is 320x240
        Phone.frames(1);
        g.gameMap.showingTitle = false;
        frame();
        // Map 2 is only 240 tall, so it is centred: offsetY = -(320 - 240) / 2 = -40 draws it from
        // screen y 40 to 280, and rows 35 and 285 stay black; offsetX 80 is the right clamp, the
        // hero at x 300 being near the right edge.
        assertTrue(c.verticalFit);
        assertEquals(320 - 240, c.offsetX);
        assertEquals(-(320 - 240) / 2, c.offsetY);
        assertEquals(0, rgb(220, 35)); // black above and below
        assertEquals(0, rgb(220, 285));
        assertEquals(GRASS, rgb(220, 200));
    }

    @Test
    public void mapObjectsAreBuiltDrawnByDepthAndAnimated() {
        GameScreen g = newGame();
        String kinds = "";
        for (int i = 0; i < g.gameMap.layers.size(); i++) {
            MapLayer layer = (MapLayer) g.gameMap.layers.elementAt(i);
            kinds += layer.layerType + ":";
            for (int j = 0; j < layer.items.size(); j++) {
                // substring(9) drops the "app.game." package prefix, leaving the class name.
                kinds += " " + layer.items.elementAt(j).getClass().getName().substring(9);
            }
            kinds += " ";
        }
        // Each layer with its type and objects in order; layer 5 of map 1 is empty.
        assertEquals("2: ImageActor 3: ScriptedMapObject MapBoxObject Level Level Level Level 4: EventRect 5: ", kinds);
        calm(g);
        BattleScreen hero = GameScreen.battle;
        hero.setX(260); // just in front of the tree (260,90)
        hero.setY(100);
        Phone.frames(1);
        frame();
        // The hero at x 260 puts offsetX at 260 - 120 = 140, so world x 250 is screen x 110; with
        // his feet at y 100, below the tree's 90, he is drawn over the leaves.
        assertEquals(HERO, rgb(250 - 140, 60));
        hero.setY(80); // just behind it
        frame();
        // At y 80 his feet are above the tree's, so the tree is drawn after him and its leaves
        // cover that pixel.
        assertEquals(LEAVES, rgb(250 - 140, 60));
        hero.setX(440); // the EventRect (layer 4) at the right edge stays undrawn
        hero.setY(200);
        frame();
        // At 440,200 the offsets are 240 (clamped) and 40, so world 464,190 is screen 224,150; it
        // shows road, not any art of the EventRect.
        assertEquals(ROAD, rgb(464 - 240, 190 - 40));
        Actor npc = (Actor) g.gameMap.findSpriteById(2);
        int f = npc.getCurrentFrame();
        Phone.frames(1);
        // Actors step one animation frame per game frame and wrap to 0 after their last.
        assertEquals((f + 1) % npc.getTotal(), npc.getCurrentFrame());
        g.changeWorld(2, 40, 128, 3, 0);
        Phone.frames(1);
        Actor fire = (Actor) g.gameMap.findSpriteById(32); // a type-1 Actor in layer 2
        f = fire.getCurrentFrame();
        Phone.frames(1);
        assertEquals((f + 1) % fire.getTotal(), fire.getCurrentFrame());
    }

    @Test
    public void eventRectsTakeTheHeroToMapTwoAndBackWithTheBannerEachTime() throws Exception {
        GameScreen g = play();
        BattleScreen hero = GameScreen.battle;
        hero.setX(440);
        hero.setY(200);
        Main.canvas.keyPressed('6');
        // Walking right from 440 runs into the map's door; the 10-frame bound keeps the test from
        // hanging if no change starts.
        for (int i = 0; i < 10 && g.mode == 1; i++) {
            Phone.frames(1);
        }
        Main.canvas.keyReleased('6');
        assertEquals(2, g.mode); // fading
        // The fade to map 2 is expected to end and return to mode 1 within 30 frames.
        for (int i = 0; i < 30 && g.mode == 2; i++) {
            Phone.frames(1);
        }
        assertEquals(1, g.mode);
        assertEquals(2, g.mapId);
        assertEquals("落霞山", g.gameMap.mapName);
        assertEquals(40, hero.getX()); // hx, hy, hway of the EventRect
        assertEquals(128, hero.getY());
        assertEquals(3, hero.direction);
        assertTrue(g.gameMap.showingTitle);
        Thread.sleep(850);
        // Two frames after the sleep: the banner ends by time, and the frames let the map notice
        // it.
        Phone.frames(2);
        assertFalse(g.gameMap.showingTitle);
        Main.canvas.keyPressed('4');
        // Walks left until the game is back on map 1 in mode 1, waiting out the fade both ways, at
        // most 40 frames.
        for (int i = 0; i < 40 && (g.mode != 1 || g.mapId == 2); i++) {
            Phone.frames(1);
        }
        Main.canvas.keyReleased('4');
        assertEquals(1, g.mapId);
        // The door on map 2 puts him back at 440,200, where he left map 1.
        assertEquals(440, hero.getX());
        assertEquals(200, hero.getY());
        assertTrue(g.gameMap.showingTitle); // the banner again
        Phone.frames(3);
        assertEquals(2, hero.direction);
        assertEquals(440, hero.getX()); // nothing held: he stands
    }

    @Test
    public void pauseStopsTheLoopAndTheMusicAndStartResumesThem() throws Exception {
        play();
        BattleScreen hero = GameScreen.battle;
        ShopData.setVolume(60);
        ShopData.play("w_start1", -1);
        Field f = ShopData.class.getDeclaredField("player");
        // The Player sits in a private static field of ShopData, read by reflection to check its
        // state.
        f.setAccessible(true);
        Player music = (Player) f.get(null);
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(Main.getInstance());
        // From here the loop runs on its own thread, so movement is measured over real sleeps
        // instead of Phone.frames.
        Main.canvas.showNotify(); // the loop runs
        try {
            Main.canvas.keyPressed('8');
            Thread.sleep(300);
            midlet.pauseApp(); // as MicroEmulator does when its window is minimised
            Thread.sleep(200);
            // The 200 ms sleep before this lets a frame already under way finish, so the next 300
            // ms are measured from a stopped loop.
            int y = hero.getY();
            Thread.sleep(300);
            // '8' is still held, yet y does not change while paused.
            assertEquals(y, hero.getY());
            // In the Mobile Media API a started Player that is stopped goes back to PREFETCHED,
            // which is what pausing should leave it in.
            assertTrue(music == null || music.getState() == Player.PREFETCHED); // null: the host has no MIDI
            midlet.startApp();
            Thread.sleep(300);
            y = hero.getY();
            Thread.sleep(300);
            assertTrue(hero.getY() > y); // it goes on
            assertTrue(music == null || music.getState() == Player.STARTED);
        } finally {
            Main.canvas.keyReleased('8');
            // hideNotify stops the loop thread and the sleep lets it end; reset clears the music
            // so later tests do not inherit it.
            Main.canvas.hideNotify();
            Thread.sleep(200);
            ShopData.reset();
        }
    }

    // ---------------- the rules

    static void str8(DataOutputStream out, String s) throws IOException {
        // One length byte, then the low byte of each char, so the names and file names written
        // here are ASCII and at most 255 long.
        out.writeByte(s.length());
        out.writeBytes(s);
    }

    /** One map object, with the padding (-10,-8,20,16) if pad. */
    static void obj(DataOutputStream out, int id, int type, String name, String res, int x, int y, int w, int h,
            int aid, boolean pad, String props) throws IOException {
        out.writeByte(id);
        // Bit 0x80 of the type byte says a name follows.
        out.writeByte((name.length() > 0 ? 0x80 : 0) | type);
        if (name.length() > 0) {
            str8(out, name);
        }
        // Type 6, the event rectangle, has no resource name; the other types below 6 do.
        if (type < 6) {
            str8(out, res);
        }
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(w);
        out.writeShort(h);
        // Flags: 0x80 if properties follow, 0x20 if padding follows, and 0x10 always set; the NPC
        // with id 2 below gets 0x80 | 0x20 | 0x10 = 0xB0.
        out.writeByte((props.length() > 0 ? 0x80 : 0) | (pad ? 0x20 : 0) | 0x10);
        // An action id is written only for types 1 to 5, so types 0 and 6 have none.
        if (type > 0 && type < 6) {
            out.writeShort(aid);
        }
        if (pad) {
            out.writeShort(-10);
            out.writeShort(-8);
            out.writeShort(20);
            out.writeShort(16);
        }
        if (props.length() > 0) {
            // Properties go as one modified-UTF-8 string of key=value pairs joined by '|'.
            out.writeUTF(props);
        }
    }

    /** A 9x7 map of 16 px tiles, open at its edges, walls at columns 4-5 of rows 3-4, the tile at 0,0 turned;
     *  layers 1 to 5 with objects of types 0, 1, 2, 3, 5 and 6; box 9 is skipped when it is listed as opened. */
    static byte[] smallMap() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { 0, 0, 0, 0, 0, 0, 1, 1 });
        str8(out, "T");
        out.write(new byte[] { 9, 7, 16, 16, 0, 5, 0 });
        out.writeUTF("tiles|0");
        int[] cells = new int[63];
        for (int i = 0; i < 63; i++) {
            int c = i % 9;
            int r = i / 9;
            // Every cell is 8, except the four walls at columns 4-5 of rows 3-4, which are 0.
            cells[i] = c >= 4 && c <= 5 && r >= 3 && r <= 4 ? 0 : 8;
        }
        // The first cell also gets the 2 that marks it turned.
        cells[0] = 8 | 2;
        for (int i = 0; i < 63; i += 2) {
            // Two cells a byte, high nibble first; 63 cells are odd in number, so the last byte
            // holds cell 62 in its high nibble and 15 as filler, which the assertion on
            // tiles[6][8] checks.
            out.writeByte(cells[i] << 4 | (i < 62 ? cells[i + 1] : 15));
        }
        for (int i = 0; i < 63; i++) {
            // A short per cell, 1 under the walls and 0 elsewhere, so the four wall cells share
            // one value in tiles[..][..][2] and differ from their neighbours.
            out.writeShort(cells[i] == 0 ? 1 : 0);
        }
        // A layer record: its type byte, then a two-byte count of objects; layer 3 below lists 4.
        out.write(new byte[] { 1, 0, 1 });
        obj(out, 11, 0, "", "ui_danlu", 72, 100, 48, 48, 0, false, "");
        out.write(new byte[] { 2, 0, 2 });
        obj(out, 12, 1, "", "ahuodui_ani", 20, 60, 24, 32, 0, false, "");
        obj(out, 14, 0, "", "ui1027", 120, 20, 16, 16, 0, false, "");
        out.write(new byte[] { 3, 0, 4 });
        obj(out, 2, 2, "A", "npc1_", 130, 60, 32, 48, 501, true, "hp=50");
        obj(out, 3, 3, "", "box_", 110, 100, 24, 20, 0, true, "dropType=5|dropNum=2");
        // Box 9 is left out when the map is loaded after addId(9), so only three objects of layer
        // 3 are built.
        obj(out, 9, 3, "", "box_", 110, 20, 24, 20, 0, true, "");
        obj(out, 4, 5, "", "guai1_", 20, 40, 32, 48, 1, true, "hp=120|speed=3");
        out.write(new byte[] { 4, 0, 1 });
        // A type-6 object: no resource, no action id; the properties carry its target map and the
        // hero's position and facing there.
        obj(out, 6, 6, "", "", 130, 30, 16, 32, 0, false, "cFlag=1|dmapID=2|hx=5|hy=6|hway=1");
        out.write(new byte[] { 5, 0, 1 });
        obj(out, 13, 0, "", "ui_movemap", 72, 100, 16, 24, 0, false, "");
        out.writeByte(0);
        return bytes.toByteArray();
    }

    /** A new game moved onto the small map (box 9 opened before), the camera on the hero. */
    static GameScreen onSmallMap() throws IOException {
        GameScreen g = play();
        g.gameMap.reset();
        // addId comes before loadMapData, so the loader already counts box 9 as opened and builds
        // no object for it.
        g.gameMap.addId(9);
        g.gameMap.loadMapData(smallMap());
        g.gameMap.showingTitle = false;
        // The camera takes the new map's size and follows the hero, which onSmallMap's callers
        // rely on for the centring offsets.
        GameScreen.camera.setMap(g.gameMap);
        GameScreen.camera.followEntity(GameScreen.battle);
        return g;
    }

    @Test
    public void loadMapDataReadsTilesObjectsAndPropertiesAndDrawsLayersInOrder() throws Exception {
        GameScreen g = onSmallMap();
        GameMap map = g.gameMap;
        assertEquals("T", map.mapName);
        assertTrue(map.combatAllowed);
        // columns, rows and the tile size are static, so loading a map changes them for every map.
        assertEquals(9 * 16, GameMap.columns * GameMap.tileWidth);
        assertEquals(7 * 16, GameMap.rows * GameMap.tileHeight);
        // Cell 0 held 8 | 2, read as walkable 1 and turn 2.
        assertEquals(1, map.tiles[0][0][0]); // walkable, turned
        assertEquals(2, map.tiles[0][0][1]);
        assertEquals(0, map.tiles[3][4][0]); // wall
        assertEquals(0, map.tiles[4][5][0]);
        assertEquals(1, map.tiles[5][5][0]);
        assertEquals(1, map.tiles[6][8][0]); // the last tile: a high nibble
        assertEquals(map.tiles[3][4][2], map.tiles[4][5][2]);
        assertTrue(map.tiles[3][4][2] != map.tiles[2][4][2]);
        String kinds = "";
        for (int i = 0; i < map.layers.size(); i++) {
            MapLayer layer = (MapLayer) map.layers.elementAt(i);
            kinds += layer.layerType + ":";
            for (int j = 0; j < layer.items.size(); j++) {
                Widget w = (Widget) layer.items.elementAt(j);
                kinds += " " + w.widgetId + w.getClass().getName().substring(9);
            }
            kinds += " ";
        }
        // Types map to classes: 0 ImageActor, 1 Actor, 2 ScriptedMapObject, 3 MapBoxObject, 5
        // Level, 6 EventRect; the loaded map ends with an empty layer 5 after the listed one.
        assertEquals("1: 11ImageActor 2: 12Actor 14ImageActor 3: 2ScriptedMapObject 3MapBoxObject 4Level "
                + "4: 6EventRect 5: 13ImageActor 5: ", kinds);
        ImageActor ground = (ImageActor) map.findSpriteById(11);
        assertEquals("ui_danlu", ground.getProperty("ResID"));
        assertEquals(48, ground.getWidth());
        ScriptedMapObject npc = (ScriptedMapObject) map.findSpriteById(2);
        assertEquals("A", npc.name);
        assertEquals(50, npc.hp);
        assertEquals(501, npc.sprite.getAction());
        assertEquals(-10, npc.padding.x);
        assertEquals(16, npc.padding.height);
        MapBoxObject box = (MapBoxObject) map.findSpriteById(3);
        assertEquals(5, box.dropType);
        assertEquals(2, box.dropNum);
        Level monster = (Level) map.findSpriteById(4);
        assertEquals(120, monster.hp);
        assertEquals(3, monster.speed);
        EventRect door = (EventRect) map.findSpriteById(6);
        assertTrue(door.changesMap);
        assertEquals(2, door.dmapId);
        assertEquals(5, door.heroX);
        // The properties are turned into fields: hp, speed, dropType, dropNum, and hx and hway
        // into heroX and heroWay.
        assertEquals(1, door.heroWay);
        // drawn: tiles, layer 1, the hero among layers 2 and 3 by y, layer 5 (the map is centred: +48,+104)
        monster.freezeForScript();
        GameScreen.battle.setX(72);
        GameScreen.battle.setY(100);
        Phone.frames(1);
        frame();
        // The map is 144x112, so the centring adds (240 - 144) / 2 = 48 and (320 - 112) / 2 = 104
        // to world coordinates.
        assertEquals(DANLU, rgb(52 + 48, 60 + 104));
        assertEquals(HERO, rgb(60 + 48, 70 + 104));
        assertEquals(MOVEMAP, rgb(72 + 48, 90 + 104));
        assertEquals(GRASS, rgb(140 + 48, 110 + 104));
        for (int i = 1; i < map.visibleSprites.size(); i++) {
            Widget a = (Widget) map.visibleSprites.elementAt(i - 1);
            Widget b = (Widget) map.visibleSprites.elementAt(i);
            // The visible list is sorted by y, smallest first, so lower objects are drawn later
            // and over those above them.
            assertTrue(a.widgetId + " before " + b.widgetId, a.getY() <= b.getY());
        }
    }

    @Test
    public void wallsAndMonstersStopTheHeroWhoSlidesAroundCornersAndStaysOnTheMap() throws Exception {
        GameScreen g = onSmallMap();
        BattleScreen hero = GameScreen.battle;
        Npc monster = (Npc) g.gameMap.findSpriteById(4);
        monster.freezeForScript(); // still
        hero.setX(72);
        hero.setY(100);
        // The wall cells span x 64 to 95 and y 48 to 79; at 72,100 he is below them.
        assertEquals(0, hero.getTileCollision());
        hero.setY(70);
        // At y 70 his position is inside a wall cell.
        assertEquals(1, hero.getTileCollision()); // on the wall
        hero.setX(88); // below the wall, going up: around its corner
        hero.setY(100);
        Main.canvas.keyPressed('2');
        for (int i = 0; i < 20; i++) {
            Phone.frames(1);
            assertEquals(0, hero.getTileCollision());
        }
        Main.canvas.keyReleased('2');
        // He gets past the wall and above its top edge at y 48.
        assertTrue(hero.getY() < 48);
        hero.setX(30); // to the edges: no wall there, the map ends
        hero.setY(100);
        hold('4', 5);
        // Five frames left from x 30 would go 50 px; he stops at the map's edge, 0.
        assertEquals(0, hero.getX());
        hold('8', 3);
        // Three frames down from 100 would reach 130; he stops at the bottom edge, 7 x 16 = 112.
        assertEquals(7 * 16, hero.getY());
        monster.setX(20);
        monster.setY(24);
        hero.setX(60);
        hero.setY(24);
        hold('4', 4);
        // Four frames left from x 60 would reach the monster at 20; he stops at 40, his bounds
        // short of the monster's.
        assertEquals(40, hero.getX());
        assertFalse(UiHelper.boxesOverlap(hero.getBounds(), monster.getBounds()));
    }

    @Test
    public void onMapOneTheTopWallStopsTheHeroWhereHeIsDrawnBelowTheHud() {
        play();
        BattleScreen hero = GameScreen.battle;
        hero.setX(300);
        hero.setY(200);
        hold('2', 20); // up to the top wall; the camera stops at the map's top
        int sy = hero.getY() - GameScreen.camera.offsetY;
        // His screen y is at his feet, so subtracting his height gives the top of the sprite,
        // which must not be above the screen.
        assertTrue(sy - hero.getHeight() >= 0); // his whole sprite is on the screen
        frame();
        assertEquals(HERO, rgb(hero.getX() - GameScreen.camera.offsetX - 8, sy - 20));
    }

    @Test
    public void spriteSelectsActionsByIdAndStepsAndTestsTheirFrames() {
        LevelData sheet = Sprite.loadSheet("hero_", true);
        // Sheets are cached by name and flag: the same pair gives the same object, a different
        // flag a new one, an unknown name null.
        assertSame(sheet, Sprite.loadSheet("hero_", true));
        assertNotSame(sheet, Sprite.loadSheet("hero_", false));
        assertNull(Sprite.loadSheet("nothing_", false));
        Sprite a = new Sprite(sheet, null);
        assertEquals(0, a.getAction());
        a.setAction(24); // walk right
        a.setAction(999); // unknown: kept
        assertEquals(24, a.getAction());
        // Action 24 has four frames, so frames run 0 to 3.
        assertEquals(4, a.getTotal());
        a.setFrame(3);
        a.nextFrame();
        // Stepping past the last frame wraps to 0 and counts one loop.
        assertEquals(0, a.currentFrame);
        assertEquals(1, a.loopCount);
        a.setFrame(9);
        // setFrame clamps into 0..3: 9 gives 3, -1 gives 0.
        assertEquals(3, a.currentFrame);
        a.setFrame(-1);
        assertEquals(0, a.currentFrame);
        a.setAction(24);
        // Setting an action, even the one already set, clears the loop count.
        assertEquals(0, a.loopCount);
        a.setAction(44); // attack right: wind-up, strike, follow-through
        Sprite b = new Sprite(sheet, null);
        b.setAction(2);
        b.posX = 40;
        assertFalse(a.dealsDamage());
        assertFalse(Sprite.overlaps(a, b));
        // On the wind-up frame, with b 40 px away, the two only touch; after one step, on the
        // strike frame, they overlap and damage is dealt.
        assertTrue(Sprite.touches(a, b));
        a.nextFrame();
        assertTrue(a.dealsDamage());
        assertFalse(a.shakesScreen());
        assertTrue(Sprite.overlaps(a, b));
        b.posX = 70;
        assertFalse(Sprite.overlaps(a, b));
        // At 70 px apart they neither overlap nor touch.
        assertFalse(Sprite.touches(a, b));
        a.setAction(94); // the third blow shakes the screen
        a.nextFrame();
        assertTrue(a.shakesScreen());
        assertFalse(a.flashesScreen());
    }

    static TimedSprite timed(int x, int y) {
        TimedSprite s = new TimedSprite();
        s.mode = 1; // its reset() starts its clock
        s.setX(x);
        s.setY(y);
        return s;
    }

    @Test
    public void mapLayerDropsRemovedObjectsAndRunsThoseInTheActiveArea() {
        // viewRect is static and shared with the game, so it is swapped for a 100x100 area at 0,0
        // and put back afterwards.
        Rect old = GameMap.viewRect;
        try {
            GameMap.viewRect = new Rect();
            GameMap.viewRect.width = 100;
            GameMap.viewRect.height = 100;
            MapLayer layer = new MapLayer();
            TimedSprite near = timed(50, 50);
            TimedSprite far = timed(300, 50);
            Actor gone = new Actor();
            gone.setProperty("afile", "die_");
            gone.layout();
            gone.setX(10);
            gone.setY(10);
            layer.items.addElement(near);
            layer.items.addElement(far);
            layer.items.addElement(gone);
            layer.refresh(true);
            // near at 50,50 and gone at 10,10 lie in the area; far at 300 does not.
            assertEquals(2, layer.visibleItems.size());
            assertFalse(layer.visibleItems.contains(far));
            // refresh(true) starts the clock of each object it brings into the area; far, outside,
            // keeps 0.
            assertTrue(near.startTime > 0);
            assertEquals(0, far.startTime);
            far.setX(60);
            layer.refresh(false); // the area has not moved
            // refresh(false) keeps the last visible list, so far, now at 60, stays out until the
            // area moves.
            assertFalse(layer.visibleItems.contains(far));
            GameMap.viewRect.x = 20;
            layer.refresh(true);
            // With the area from x 20, far at 60 and near at 50 are in it, and it makes two again.
            assertEquals(2, layer.visibleItems.size());
            assertTrue(far.startTime > 0);
            gone.removed = true;
            far.removed = true;
            layer.refresh(false);
            assertEquals(1, layer.items.size());
            assertEquals(1, layer.visibleItems.size());
            // Removed objects leave both lists, and their sprite is released.
            assertNull(gone.sprite); // released
        } finally {
            GameMap.viewRect = old;
        }
    }

    @Test
    public void cameraCentresAMapSmallerThanTheScreenAndEndsAPanOfNoFramesAtOnce() throws Exception {
        GameScreen g = onSmallMap();
        Camera c = GameScreen.camera;
        assertTrue(c.horizontalFit);
        assertTrue(c.verticalFit);
        GameScreen.battle.setX(140);
        c.update();
        // The small map fits both ways, so the offsets are fixed at minus half the spare room: -48
        // and -104, wherever the hero is.
        assertEquals(-(240 - 144) / 2, c.offsetX);
        assertEquals(-(320 - 112) / 2, c.offsetY);
        final int[] ended = { 0 };
        BaseCanvas script = new BaseCanvas() {
            public void onMessage(ParamStore msg) {
                ended[0]++;
            }
        };
        // The listener counts messages of event type 64, which the camera sends when a pan ends.
        script.addEventType(64);
        EventBus.register(script);
        c.panTo(0, 0, 0);
        c.update();
        // A pan of 0 frames ends on the first update, with one message.
        assertEquals(1, ended[0]);
        assertEquals(-48, c.offsetX); // a pan stays within the centred view
        c.update();
        // A second update sends no second message.
        assertEquals(1, ended[0]);
        g.gameMap.reset();
        g.gameMap.loadMapData(ResourceLoader.getInstance().loadBytes(0, "map1"));
        c.setMap(g.gameMap);
        // setMap works out the fit again: map 1 is larger than the screen both ways.
        assertFalse(c.horizontalFit || c.verticalFit);
        GameScreen.battle.setY(200);
        c.followEntity(GameScreen.battle);
        c.update();
        assertEquals(140 - 120, c.offsetX);
        // The hero at 140,200 gives offsets 20 and 40.
        assertEquals(200 - 160, c.offsetY);
        c.panToEntity(1, 1000, -1000, 2); // beyond the top right corner: to it
        c.update();
        assertEquals((20 + 240) / 2, c.offsetX);
        // The target is clamped to the top right view, 240 and 0; over 2 frames the first update
        // goes halfway: (20 + 240) / 2 = 130 and (40 + 0) / 2 = 20.
        assertEquals((40 + 0) / 2, c.offsetY);
        c.update(); // there, then back on the hero
        assertEquals(2, ended[0]);
        // The second update reaches the target, sends the end message and puts the camera back on
        // the hero at 20.
        assertEquals(140 - 120, c.offsetX);
        // Unregistered, so the counter does not get messages from later tests.
        EventBus.unregister(script);
    }
}
