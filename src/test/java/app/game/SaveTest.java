/*
 * Checks that 存档 in the game menu writes the record store and that 继续游戏 on the title brings the
 * game back from it. Each test builds a game with newGame, changes its state, and saves through
 * saveInMenu, which drives the menu with keys through Phone. continueFromTitle then resets the
 * statics to look like a fresh run, and the test compares the restored objects with the old ones.
 * clearStore runs before and after every test, so a test sees only the records it wrote itself.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import m.Main;

/** 存档 in the game menu writes store "mws"; 继续游戏 on the title brings the game back from it. */
@RunWith(Emulator.class)
public class SaveTest {

    /**
     * The five record keys a save writes: the first test checks that the store holds exactly five
     * records and that each key loads.
     */
    static final String[] KEYS = { "game", "hero", "map", "box", "task" };

    /**
     * Runs both before and after each test, so a test starts with no record store and leaves none
     * behind.
     */
    @Before
    @After
    public void clearStore() throws Exception {
        // Closed first because MIDP's deleteRecordStore refuses a store that is still open.
        RecordStoreManager.close();
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when the MIDlet has no stores, so the loop checks for null
        // before reading the length.
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
    }

    /** A new game on map 1, on the screen. */
    static GameScreen newGame() {
        GameScreen g = new GameScreen();
        g.startGame(true);
        Main.canvas.setScene(g);
        // One frame shows the new scene, so the keys that follow reach it in mode 1.
        Phone.frames(1);
        return g;
    }

    /** 存档 through the game menu ('*' is its shortcut); returns the message shown. */
    static String saveInMenu(GameScreen g) throws Exception {
        // SOFT1 opens the OptionMenu and '*' picks 存档 at once. With no widget left on top, the
        // game is in mode 5 and shows its message.
        Phone.key(Phone.SOFT1);
        assertTrue(g.getTopWidget() instanceof OptionMenu);
        Phone.key('*');
        assertNull(g.getTopWidget());
        assertEquals(5, g.mode);
        // The message is only reachable through reflection, and it must be read before '5' closes
        // it.
        Field f = GameScreen.class.getDeclaredField("boxText");
        f.setAccessible(true);
        String text = (String) f.get(g);
        Phone.key('5'); // closes the message
        assertEquals(1, g.mode);
        return text;
    }

    /** As after a restart of the phone: the statics of the old run are gone; then the title's 继续游戏. */
    static GameScreen continueFromTitle(GameScreen old) throws Exception {
        // Closing the store and resetting the id counter, the hero and all four buff slots means
        // that anything found after continuing came from the records, not from this run's statics.
        RecordStoreManager.close();
        Field ids = GameScreen.class.getDeclaredField("nextMonsterId");
        ids.setAccessible(true);
        ids.setInt(null, 1000);
        GameScreen.battle = null;
        for (int i = 0; i < 4; i++) {
            BattleScreen.buffExpiry[i] = -1L;
        }
        TitleScene t = Phone.title();
        assertEquals(1, t.selected); // 继续游戏 is preselected when there is a save
        Phone.key('5');
        // '5' on the preselected 继续游戏 must replace the scene with a new GameScreen that is already
        // in mode 1.
        GameScreen g = (GameScreen) Phone.scene();
        assertNotSame(old, g);
        assertEquals(1, g.mode);
        return g;
    }

    @Test
    public void saveInTheMenuWritesTheFiveRecordsAndSaysSo() throws Exception {
        GameScreen g = newGame();
        assertEquals("存档成功!", saveInMenu(g));
        // Opened with false, so the call fails unless the save created the store.
        RecordStore rs = RecordStore.openRecordStore("mws", false);
        assertEquals(5, rs.getNumRecords());
        for (int i = 0; i < KEYS.length; i++) {
            assertNotNull(KEYS[i], RecordStoreManager.load(KEYS[i]));
        }
        // a second save replaces the records
        GameScreen.battle.gold = 777;
        saveInMenu(g);
        assertEquals(5, rs.getNumRecords());
        BattleScreen b = new BattleScreen();
        GameScreen.battle = b;
        b.load();
        assertEquals(777, b.gold);
    }

    @Test
    public void continueOnTheTitleBringsBackMapPlaceStatsAndQuest() throws Exception {
        GameScreen g = newGame();
        // Moves to map 2 at 100,120; two frames let the change finish before the state is changed
        // further.
        g.changeWorld(2, 100, 120, 0, 0);
        Phone.frames(2);
        assertEquals(2, g.mapId);
        BattleScreen b = GameScreen.battle;
        b.setDirectionChange(2);
        // Adds more experience than the current level needs, so at least one level-up happens
        // (checked later as level > 1).
        b.addExp(b.levelExpTotal + 5);
        b.gold += 321;
        b.hp -= 7;
        g.fmapId = 2;
        g.stageCleared = true;
        g.variables.setParam("npc1_talked", "1");
        g.task.cartonName = "除妖";
        g.task.name = "消灭落霞山的妖兽";
        // The values are taken after every change, so the continued hero must match them exactly.
        int level = b.level, exp = b.exp, next = b.levelExpTotal, hp = b.hp, hpTotal = b.hpTotal, ap = b.ap, dp = b.dp;
        saveInMenu(g);

        GameScreen c = continueFromTitle(g);
        BattleScreen h = GameScreen.battle;
        assertNotSame(b, h);
        assertEquals(2, c.mapId);
        assertEquals("落霞山", c.gameMap.mapName);
        assertNotNull(c.gameMap.findSpriteById(21)); // map 2's objects
        assertEquals(100, h.getX());
        assertEquals(120, h.getY());
        assertEquals(2, h.direction);
        assertEquals(level, h.level);
        assertTrue(level > 1);
        assertEquals(exp, h.exp);
        assertEquals(next, h.levelExpTotal);
        // 821 is the new game's 500 gold plus the 321 added above.
        assertEquals(821, h.gold);
        assertEquals(hp, h.hp);
        assertEquals(hpTotal, h.hpTotal);
        assertEquals(ap, h.ap);
        assertEquals(dp, h.dp);
        assertEquals(2, c.fmapId);
        assertTrue(c.stageCleared);
        assertEquals("1", c.variables.getParam("npc1_talked"));
        assertEquals("除妖", c.task.cartonName);
        assertEquals("消灭落霞山的妖兽", c.task.name);
    }

    @Test
    public void bagEquipmentAndSkillsComeBackWithATypeSevenStackAmongThem() throws Exception {
        GameScreen g = newGame();
        BattleScreen b = GameScreen.battle;
        // The panel equips the sword from bag slot 2. Raising attr first checks that this one
        // instance's attribute, not the item's default, is saved.
        CraftPanel panel = new CraftPanel(null, 3);
        Equipment sword = (Equipment) ((ScriptSlot) b.bag.elementAt(2)).data;
        assertEquals("2", sword.itemId);
        sword.attr += 3;
        assertTrue(panel.equipItem(sword));
        b.recalcStats();
        Item seven = (Item) UiHelper.createItem(7);
        seven.setField("id", "90");
        seven.setField("type", "7");
        seven.setField("name", "信物");
        b.addItem(seven, 1); // a type-7 stack before the potions
        b.addItem(5, "1", 3);
        b.addItem(3, "4", 1);
        // Slots 3 and 9 come back as skillTwo and skillFour while skillOne stays empty. The "4"
        // added to unlockedIds must return as its third entry.
        SkillMenu.bindSlot(3, (Effect) UiHelper.createItemWithData(9, "2"));
        b.unlockedIds.addElement("4");
        SkillMenu.bindSlot(9, (Effect) UiHelper.createItemWithData(9, "4"));
        int ap = b.ap;
        saveInMenu(g);

        continueFromTitle(g);
        BattleScreen h = GameScreen.battle;
        assertEquals(b.bag.size(), h.bag.size());
        for (int i = 0; i < b.bag.size(); i++) {
            ScriptSlot was = (ScriptSlot) b.bag.elementAt(i), is = (ScriptSlot) h.bag.elementAt(i);
            assertEquals(was.count, is.count);
            assertEquals(was.type, is.type);
            assertEquals(was.data.itemId, is.data.itemId);
            assertEquals(was.data.name, is.data.name);
        }
        // The type-7 stack keeps its place at index 3 among the restored slots.
        assertEquals(7, ((ScriptSlot) h.bag.elementAt(3)).data.type);
        assertEquals("2", h.slotThree.itemId);
        assertEquals(sword.attr, h.slotThree.attr);
        assertEquals(sword.instanceId, h.slotThree.instanceId);
        assertNull(h.slotOne);
        assertEquals(ap, h.ap);
        assertNull(h.skillOne);
        assertEquals("2", h.skillTwo.itemId);
        assertEquals("4", h.skillFour.itemId);
        assertEquals(b.skillFour.cooldownMs, h.skillFour.cooldownMs);
        assertEquals(3, h.unlockedIds.size());
        assertEquals("4", h.unlockedIds.elementAt(2));
    }

    @Test
    public void treasuresBuffsAndRunningEffectsComeBackButNotPlainActorEffects() throws Exception {
        GameScreen g = newGame();
        BattleScreen b = GameScreen.battle;
        // Turns on the hero's abilities; after continuing, flags 0 to 2 must be set and flag 3
        // clear.
        b.activate(1); // 无敌金身: its 30 s effect runs
        b.activate(2);
        CraftPanel bag = new CraftPanel(null, 1);
        bag.selectedItem = (Item) UiHelper.createItemWithData(5, "19"); // 金刚丹: defence +100 for 30 min
        bag.useItem();
        long now = System.currentTimeMillis();
        // Moving the buff's stored time back 60000 ms makes it look taken a minute ago. The check
        // at 345 then needs the reloaded value to lie between 60 and 65 s before the new now.
        BattleScreen.buffExpiry[1] -= 60000L; // taken a minute ago
        int dpBase = b.dpBase;
        b.addAnimation("levelup_", 0, b.getX(), b.getY(), 0, 0, 0, 3, 0);
        b.addEffect("huti_", 0, true); // script setactorstateflag: a plain Actor
        // Three effects before the save (wudi_, levelup_, huti_) but two after it: the plain Actor
        // from addEffect is not saved.
        assertEquals(3, b.effects.size());
        saveInMenu(g);

        continueFromTitle(g);
        BattleScreen h = GameScreen.battle;
        now = System.currentTimeMillis();
        assertTrue(h.isFlagSet(0) && h.isFlagSet(1) && h.isFlagSet(2) && !h.isFlagSet(3));
        assertTrue(h.wudiEnabled);
        assertEquals("ui_hero", h.headPicName); // read after the effects
        long started = BattleScreen.buffExpiry[1];
        assertTrue(started <= now - 60000L && started > now - 65000L);
        assertEquals(-1L, BattleScreen.buffExpiry[0]);
        assertEquals(dpBase, h.dpBase);
        assertEquals(2, h.effects.size());
        TimedSprite wudi = (TimedSprite) h.effects.elementAt(0);
        assertEquals("wudi_", wudi.fileName);
        assertEquals(1, wudi.mode);
        // The reloaded wudi_ effect keeps only the time it had left of its 30 s, not a fresh 30 s.
        assertTrue(wudi.durationMs <= 30000L && wudi.durationMs > 25000L);
        assertTrue(Math.abs(h.wudiLastUsed - b.wudiLastUsed) < 1000L);
        TimedSprite up = (TimedSprite) h.effects.elementAt(1);
        assertEquals("levelup_", up.fileName);
        assertEquals(0, up.mode);
        assertEquals(3, up.maxCount);
        assertNotNull(up.sprite);
    }

    @Test
    public void openedBoxesHiddenObjectsAndMonstersComeBack() throws Exception {
        GameScreen g = newGame();
        BattleScreen b = GameScreen.battle;
        // Standing at 48,355 and facing direction 0 puts box 3 in front of the hero, so '5' opens
        // it.
        b.setX(48);
        b.setY(355);
        b.setDirectionChange(0);
        Phone.frames(1);
        Phone.key('5'); // opens box 3
        assertTrue(((MapBoxObject) g.gameMap.findSpriteById(3)).opened);
        g.gameMap.findSpriteById(2).visible = false; // the village head
        java.util.Vector args = new java.util.Vector();
        String[] a = { "boss1_", "1", "96", "96", "32", "32", "hp=90" };
        for (int i = 0; i < a.length; i++) {
            args.addElement(a[i]);
        }
        // The arguments give file boss1_ and hp 90; the new monster goes last in layer 3 with type
        // 4.
        GameScreen.spawnMonstersAlt(args); // a monster that is not in the map file
        Npc boss = (Npc) g.gameMap.findSpriteById(7);
        boss.setX(400);
        boss.setY(300);
        boss.hp = 123;
        java.util.Vector layer = g.gameMap.getSpritesOfLayer(3);
        Npc spawned = (Npc) layer.lastElement();
        assertEquals(4, spawned.typeId);
        int sx = spawned.getX(), sy = spawned.getY(), id = spawned.widgetId;
        saveInMenu(g);

        GameScreen c = continueFromTitle(g);
        // The opened box is not put back as a sprite, but the map still knows its id, so it stays
        // opened.
        assertNull(c.gameMap.findSpriteById(3)); // an opened box is not put back
        assertTrue(c.gameMap.containsId(3));
        assertFalse(c.gameMap.findSpriteById(2).visible);
        Npc boss2 = (Npc) c.gameMap.findSpriteById(7);
        assertEquals(400, boss2.getX());
        assertEquals(300, boss2.getY());
        assertEquals(123, boss2.hp);
        Npc spawned2 = (Npc) c.gameMap.findSpriteById(id);
        assertTrue(c.gameMap.getSpritesOfLayer(3).contains(spawned2));
        assertEquals("boss1_", spawned2.fileName);
        assertEquals(sx, spawned2.getX());
        assertEquals(sy, spawned2.getY());
        assertEquals(90, spawned2.hp);
        assertNotNull(spawned2.sprite);
        // Even though the counter was reset to 1000, a monster spawned after continuing must get
        // an id other than the restored one's.
        GameScreen.spawnMonstersAlt(args); // a new one after a continue gets its own id
        assertFalse(((Npc) c.gameMap.getSpritesOfLayer(3).lastElement()).widgetId == id);
    }

    @Test
    public void withoutRecordsContinueTellsTheStoryAndMissingPartsAreSkipped() throws Exception {
        TitleScene t = Phone.title();
        // With no save, 新游戏 stays selected. '8' moves down to 继续游戏, and three SOFT2 skip the story
        // splashes.
        assertEquals(0, t.selected); // nothing to continue
        Phone.key('8');
        Phone.key('5'); // 继续游戏
        for (int i = 0; i < 3; i++) {
            assertTrue(Phone.scene() instanceof SplashScreen);
            Phone.key(Phone.SOFT2);
        }
        GameScreen g = (GameScreen) Phone.scene();
        BattleScreen h = GameScreen.battle;
        assertEquals(1, g.mapId);
        // Without records the hero starts as in a new game: map 1, the start position, level 1,
        // 500 gold, four bag slots.
        assertEquals(GameScreen.START_X, h.getX());
        assertEquals(1, h.level);
        assertEquals(500, h.gold);
        assertEquals(4, h.bag.size());

        // ConfirmDialog's startGame(false) with no game record is a new game too
        h.gold = 1;
        // Setting gold to 1 first shows that this call builds a new hero with 500 gold instead of
        // keeping the old one.
        new GameScreen().startGame(false);
        assertNotSame(h, GameScreen.battle);
        assertEquals(500, GameScreen.battle.gold);

        // a save whose map, box and task records are gone: the map comes as shipped
        g = newGame();
        GameScreen.battle.setX(48);
        GameScreen.battle.setY(355);
        GameScreen.battle.setDirectionChange(0);
        Phone.frames(1);
        Phone.key('5'); // opens box 3
        g.task.name = "x";
        saveInMenu(g);
        RecordStore rs = RecordStore.openRecordStore("mws", false);
        // A record starts with its key, so the first three bytes identify it; "tas" stands for the
        // truncated "task".
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        while (e.hasNextElement()) {
            int id = e.nextRecordId();
            String key = new String(rs.getRecord(id), 0, 3);
            if (key.equals("map") || key.equals("box") || key.equals("tas")) {
                rs.deleteRecord(id);
            }
        }
        GameScreen c = continueFromTitle(g);
        // Without map and box records, box 3 is back and unopened and the task name is empty. Y
        // 355 still comes from the hero record.
        assertNotNull(c.gameMap.findSpriteById(3));
        assertFalse(((MapBoxObject) c.gameMap.findSpriteById(3)).opened);
        assertNull(c.task.name);
        assertEquals(355, GameScreen.battle.getY());
    }
}
