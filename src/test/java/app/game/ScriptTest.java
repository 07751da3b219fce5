package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;

import m.Main;

/** The shipped scripts at work on a loaded map. */
@RunWith(Emulator.class)
public class ScriptTest {

    /**
     * A new game on map 1 (its intro cut scene already seen, or not), painted until the map's title has gone and
     * its onShow is queued. The Ticker is stopped: a test sends the 1 Hz ticks itself.
     */
    static GameScreen start(boolean introSeen) {
        // Ticker.running is a field of the one Ticker instance, so it stays false for the whole
        // test unless something sets it again.
        Ticker.getInstance().running = false;
        GameScreen g = new GameScreen();
        if (introSeen) {
            g.variables.setParam("m1_intro", "1");
        }
        g.startGame(true);
        Main.canvas.setScene(g);
        // A title that never goes fails the test after 100 frames rather than hanging the run.
        for (int i = 0; g.gameMap.showingTitle; i++) {
            if (i == 100) {
                fail("the map title stays");
            }
            step();
        }
        step();
        return g;
    }

    /** One frame, then a pause for the script threads. */
    static void step() {
        Phone.frames(1);
        sleep(20);
    }

    /** Paints until the game is in mode m (3 CG, 4 dialog, 5 message, ...). */
    static void until(GameScreen g, int m) {
        for (int i = 0; g.mode != m; i++) {
            if (i == 150) {
                fail("mode " + g.mode + ", not " + m);
            }
            step();
        }
    }

    /** Paints until the script variable has the value. */
    static void untilVar(GameScreen g, String name, String value) {
        for (int i = 0; !value.equals(g.variables.getParam(name)); i++) {
            if (i == 250) {
                fail(name + " is " + g.variables.getParam(name) + ", not " + value);
            }
            step();
        }
    }

    /** Paints until a cut scene's continueGame has given the game back. */
    static void untilPlay(GameScreen g) {
        for (int i = 0; g.monstersPaused || g.mode != 1; i++) {
            if (i == 150) {
                fail("no play: mode " + g.mode);
            }
            step();
        }
    }

    /** The hero at x,y, turned by a short press of the direction key. */
    static void place(int x, int y, int key) {
        GameScreen.battle.setX(x);
        GameScreen.battle.setY(y);
        Phone.key(key);
        step();
    }

    @Test
    public void talkToTheVillageHeadThenAgainSaysOtherWords() {
        GameScreen g = start(true);
        place(176, 186, '2'); // below 村长 (id 2 at 176,150), facing up
        Phone.key('5');
        until(g, 4); // 村长: the task
        assertTrue(g.monstersPaused);
        Phone.key('5');
        until(g, 4); // the hero answers
        Phone.key('5');
        untilPlay(g);
        assertEquals("1", g.variables.getParam("npc1_talked"));
        assertEquals(2, g.fmapId);
        ScriptSlot got = (ScriptSlot) GameScreen.battle.bag.lastElement();
        assertEquals("小还丹", got.data.name);
        assertEquals(2, got.count);

        sleep(500); // the NPC answers a click once in 500 ms
        // The tap takes screen coordinates, so the camera offset is taken off the world point.
        Phone.tap(176 - GameScreen.camera.offsetX, 130 - GameScreen.camera.offsetY); // a tap on 村长
        until(g, 4);
        Phone.key(Phone.SOFT2); // one line only this time
        untilPlay(g);
        // The second talk hands out nothing: the bag's last slot is still the same pair of 小还丹.
        assertEquals(got, GameScreen.battle.bag.lastElement());
    }

    @Test
    public void walkingIntoTheVillageHeadsZoneRunsOnCollideOnEnterAndOnLeave() {
        GameScreen g = start(true);
        Npc head = (Npc) g.gameMap.findSpriteById(2);
        // It faces 0 first, so the turn to 1 below can be seen.
        head.direction = 0;
        place(176, 240, '2');
        assertEquals(null, g.variables.getParam("npc1_near"));
        place(176, 190, '2'); // within 25 of its box
        untilVar(g, "npc1_near", "1");
        // One more frame for the turn after the variable is set.
        step();
        assertEquals(1, head.direction); // turned towards the hero
        place(176, 240, '8');
        untilVar(g, "npc1_near", "0");
    }

    @Test
    public void mapScriptInitsAtLoadShowsItsIntroAfterTheTitleAndTicksThreeTimes() {
        GameScreen g = start(false);
        assertEquals("0", g.variables.getParam("m1_ticks")); // onInit, at load
        until(g, 4); // onShow: the camera has panned to 村长 (176,150), he speaks
        assertTrue(g.monstersPaused);
        // The camera puts 村长's x 120 pixels from its left edge: 176 - 120 = 56.
        assertEquals(176 - 120, GameScreen.camera.offsetX);
        assertEquals(0, GameScreen.camera.offsetY);
        Phone.key('5');
        until(g, 4);
        Phone.key('5');
        untilPlay(g);
        assertEquals(0, GameScreen.camera.offsetX); // back on the hero at 80,200
        step();
        assertFalse(g.monstersPaused);

        // startTime(1, 5000, 3): onTime("1") every 5 s, three times; 5 s pass before each tick
        ParamStore timer = (ParamStore) g.gameMap.timers.elementAt(0);
        for (int k = 1; k <= 4; k++) {
            // Moving start back 5 s per tick makes each tick due at once: k = 1 gives now - 5000,
            // k = 4 gives now - 20000.
            timer.setParam("start", "" + (System.currentTimeMillis() - 5000L * k));
            ParamStore tick = new ParamStore();
            tick.version = 8192;
            tick.setParam("num", "" + k);
            EventBus.dispatch(tick);
            // The third tick ends in a message, which is waited for below. The fourth must change
            // nothing.
            if (k < 3) {
                untilVar(g, "m1_ticks", "" + k);
            }
        }
        until(g, 5); // the third: a message
        Phone.key('5');
        sleep(100);
        assertEquals("3", g.variables.getParam("m1_ticks")); // no fourth
        assertEquals(0, g.gameMap.timers.size());
    }

    @Test
    public void theMountainPassOnMap2TakesTheHeroBackToMap1() {
        GameScreen g = start(true);
        g.changeWorld(2, 160, 60, 0, 0);
        // The map change counts as done only when the id, play mode and the end of the title all
        // hold.
        for (int i = 0; g.mapId != 2 || g.mode != 1 || g.gameMap.showingTitle; i++) {
            assertTrue(i < 100);
            step();
        }
        untilVar(g, "door2_id", "31"); // its onInit
        // The key is held, not tapped, so the hero keeps walking until the pass changes the map.
        Main.canvas.keyPressed('2'); // walk up into the pass (160,16 32x16)
        for (int i = 0; g.mapId != 1; i++) {
            assertTrue("no map change", i < 150);
            step();
        }
        Main.canvas.keyReleased('2');
        until(g, 1);
        assertEquals(240, GameScreen.battle.getX());
        assertEquals(72, GameScreen.battle.getY());
    }

    @Test
    public void lastMonsterDownRunsOnDieAndTheBoxInitSetsItsDrop() {
        GameScreen g = start(true);
        BattleScreen hero = GameScreen.battle;
        // Monsters 4 to 7 fall one by one, and the actor count goes 3, 2, 1, 0.
        for (int id = 4; id <= 7; id++) {
            Npc m = (Npc) g.gameMap.findSpriteById(id);
            // One hit point and no dodge or block make a single attack kill.
            m.hp = 1;
            m.dodge = 0;
            m.blockChance = 0;
            m.attackedBy(hero);
            // This gives the onDie script thread time to run.
            sleep(100);
            assertEquals(7 - id, g.gameMap.getActorCount());
        }
        until(g, 5); // guai1_d: all down
        assertEquals("1", g.variables.getParam("cleared"));
        Phone.key('5');
        until(g, 1);

        MapBoxObject box = (MapBoxObject) g.gameMap.findSpriteById(3); // box1_i: two 大还丹
        assertEquals(5, box.dropType);
        assertEquals(2, box.dropId);
        assertEquals(2, box.dropNum);
        place(48, 358, '2');
        Phone.key('5'); // opens it
        assertTrue(box.opened);
        Phone.key('5'); // picks up what fell out
        ScriptSlot got = (ScriptSlot) hero.bag.lastElement();
        assertEquals("大还丹", got.data.name);
        assertEquals(2, got.count);
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The exception is rethrown unchecked, so the helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
