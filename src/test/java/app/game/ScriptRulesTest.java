package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules of the script language, and every builtin group in play. */
@RunWith(Emulator.class)
public class ScriptRulesTest {

    /**
     * A CLDC Vector holds objects, so the int is boxed.
     */
    static Vector args(int a) {
        Vector v = new Vector();
        v.addElement(new Integer(a));
        return v;
    }

    static ScriptInterpreter load(String name) throws Exception {
        // runScript runs the top level, which sets the globals before any function is invoked.
        ScriptInterpreter s = ScriptInterpreter.loadScriptNoCache(name);
        s.runScript();
        return s;
    }

    /** The message of the error the call gives. */
    static String error(ScriptInterpreter s, String f, Vector a) {
        try {
            s.invoke(f, a);
        } catch (ScriptException e) {
            return e.getMessage();
        }
        // fail always throws. The return is there only because the method needs one.
        fail(f + " gave no error");
        return null;
    }

    @Test
    public void arithmeticStringsAndComparisonsAsSpecified() throws Exception {
        ScriptInterpreter s = load("t_lang");
        // left to right within one level, one level up only; a unary minus holds for the rest of its expression
        assertEquals("-1 -3 -9 31 1 1", s.invoke("arith", new Vector()));
        Vector a = new Vector();
        a.addElement("abc");
        assertEquals("n=55x11110", s.invoke("strings", a)); // "n=5", "5x1", then 1 1 1 0
    }

    @Test
    public void ifElseifElseWhileFuncsLocalsAndGlobals() throws Exception {
        ScriptInterpreter s = load("t_lang");
        int[] want = { 10, 20, 30, 40 };
        for (int x = 1; x <= 4; x++) {
            assertEquals(new Integer(want[x - 1]), s.invoke("pick", args(x)));
        }
        assertEquals(new Integer(15), s.invoke("sum", args(5)));
        assertEquals(new Integer(0), s.invoke("sum", args(0)));
        assertEquals(new Integer(6), s.invoke("loop", args(3))); // a declaration in the body runs each pass
        assertEquals(new Integer(120), s.invoke("fact", args(5)));
        assertEquals(new Integer(8), s.invoke("bump", new Vector())); // the global n = 7
        assertEquals(new Integer(1), s.invoke("shadow", new Vector())); // a local n hides it
        assertEquals(new Integer(9), s.invoke("bump", new Vector())); // and leaves it alone
        // Running the top level again resets the global n to 7, so bump gives 8 again.
        s.runScript(); // globals start again
        assertEquals(new Integer(8), s.invoke("bump", new Vector()));
    }

    @Test
    public void arityTypeErrorsAndAnUndefinedHandler() throws Exception {
        ScriptInterpreter s = load("t_lang");
        assertTrue(error(s, "sum", new Vector()).startsWith("Expected 1 parameters, Found 0"));
        assertTrue(error(s, "bad", args(1)).startsWith("Incompatible types"));
        assertTrue(error(s, "bad", args(2)).startsWith("Type Mismatch"));
        assertTrue(error(s, "bad", args(3)).startsWith("Type Mismatch"));
        assertTrue(error(s, "bad", args(4)).startsWith("Unrecognized External: nothing"));
        // With 0, bad reaches none of its errors and returns 0.
        assertEquals(new Integer(0), s.invoke("bad", args(0)));
        assertEquals(new Integer(0), s.invoke("onShow", new Vector())); // no such handler: harmless
    }

    /** Loads a test script and queues its onClick(id) on the script thread, as a click does. */
    static ScriptInterpreter click(String name, int id) throws Exception {
        ScriptInterpreter s = load(name);
        s.queueCommand("onClick", args(id));
        return s;
    }

    @Test
    public void dialogsMessagesVerseCgAndHelpEachWaitForTheirEnd() throws Exception {
        GameScreen g = ScriptTest.start(true);
        click("t_dlg", 2);
        ScriptTest.until(g, 5);
        assertEquals(1, g.messageType);
        Phone.key('5'); // shown two characters a frame: the first key shows it all
        assertEquals(5, g.mode);
        Phone.key('5');
        ScriptTest.untilVar(g, "t", "message");
        ScriptTest.sleep(500);
        assertEquals("message", g.variables.getParam("t"));
        ScriptTest.untilVar(g, "t", "verse"); // the verse ends by itself, after 3 s
        ScriptTest.until(g, 3);
        Phone.tap(120, 160); // a tap closes a CG
        ScriptTest.until(g, 3); // playCg waits as well
        Phone.key(Phone.SOFT2);
        ScriptTest.until(g, 7);
        assertEquals("cg", g.variables.getParam("t"));
        Phone.key(Phone.SOFT2); // closes the help
        ScriptTest.untilVar(g, "t", "help"); // showVerse does not wait
    }

    @Test
    public void cameraAndScreenEffectsWaitForTheirEnd() throws Exception {
        GameScreen g = ScriptTest.start(true);
        click("t_cam", 2);
        // The map is 480x400 and the screen 240x320, so the camera stops at 480-240 = 240 and
        // 400-320 = 80.
        ScriptTest.untilVar(g, "t", "view"); // a pan to 400,300: the map's corner (480x400)
        assertEquals(240, GameScreen.camera.offsetX);
        assertEquals(80, GameScreen.camera.offsetY);
        ScriptTest.untilVar(g, "t", "actor"); // to 村长 at 176,150
        // Centring on x 176 gives 176-120 = 56. For y, 150-160 is below 0, so it is clamped to 0.
        assertEquals(56, GameScreen.camera.offsetX);
        assertEquals(0, GameScreen.camera.offsetY);
        ScriptTest.untilVar(g, "t", "effect");
        assertEquals(255, g.overlayColor);
        assertEquals(1, g.transitions.size()); // the flash (5) has ended
        assertEquals(8, ((ScreenTransition) g.transitions.lastElement()).mode);
        ScriptTest.untilVar(g, "t", "done"); // the cartoon, then effect 30 played twice
        assertEquals(-1, g.overlayColor);
        ScriptTest.step();
        assertNull(g.gameMap.findSpriteById(30)); // played twice and gone
        assertTrue(g.gameMap.findSpriteById(31) instanceof TimedSprite);
    }

    @Test
    public void actorsMoveTurnTakeAttributesDieHideAndSpawn() throws Exception {
        GameScreen g = ScriptTest.start(true);
        Npc head = (Npc) g.gameMap.findSpriteById(2);
        click("t_actor", 2);
        ScriptTest.untilVar(g, "t", "5"); // 4 deleted, 6 dead, 5 and 7 left, 2 + 1 spawned
        assertEquals("150,200", g.variables.getParam("moved")); // moveTo_waitEnd waited for the walk, not for no actor
        assertEquals("老村长妖狼王", g.variables.getParam("name"));
        assertEquals("20", g.variables.getParam("hidden")); // 5 and 7, hidden for a while
        assertTrue(((Widget) g.gameMap.findSpriteById(4)).removed);
        Npc five = (Npc) g.gameMap.findSpriteById(5);
        assertEquals("zhongdu", ((Actor) five.effects.lastElement()).fileName);
        assertTrue(five.visible);

        // The second run checks that the pose also ends when it is started again.
        for (int run = 0; run < 2; run++) { // the pose plays its two loops and ends, the second time too
            g.variables.setParam("t", "");
            load("t_actor").queueCommand("onInit", args(2));
            ScriptTest.untilVar(g, "t", "acted");
            ScriptTest.step();
            assertEquals(511, head.sprite.getAction());
            assertEquals(3, head.direction);
            // Steps continue while actionState is still 15, at most 100 of them, and then the pose
            // must have ended at 9.
            for (int i = 0; i < 100 && head.actionState == 15; i++) {
                ScriptTest.step();
            }
            assertEquals(9, head.actionState);
        }
        Vector back = args(2);
        back.addElement(new Integer(176));
        back.addElement(new Integer(150));
        load("t_actor").queueCommand("onDie", back);
        for (int i = 0; i < 100 && head.getY() != 150; i++) {
            ScriptTest.step();
        }
        assertEquals(176, head.getX());
        assertEquals(150, head.getY());
    }

    @Test
    public void worldAndStateVariablesWaitTimersMapChangeAndEnd() throws Exception {
        GameScreen g = ScriptTest.start(true);
        click("t_world", 2);
        ScriptTest.untilVar(g, "t", "paused");
        assertEquals(5, g.mapId);
        assertEquals(2, g.fmapId);
        // fmapId 2 selects mapPoints[1].
        assertEquals(UiLayout.mapPoints[1], g.fmapData);
        assertEquals(7, g.fmapX);
        assertEquals(8, g.fmapY);
        assertFalse(g.drawHp);
        int r = Integer.parseInt(g.variables.getParam("r"));
        // The script's random value must fall between 4 and 6 inclusive.
        assertTrue(r >= 4 && r <= 6);
        assertEquals("10|", g.variables.getParam("a")); // flag 0 on, 1 off; an unset variable reads ""
        assertTrue(g.monstersPaused); // breakGame; continueGame(id) wakes only 村长

        ScriptTest.sleep(200); // wait(4096) waits for a monster to die
        assertEquals("paused", g.variables.getParam("t"));
        Npc m = (Npc) g.gameMap.findSpriteById(4);
        m.hp = 1;
        m.dodge = 0;
        m.blockChance = 0;
        m.attackedBy(GameScreen.battle);
        ScriptTest.untilVar(g, "t", "died");
        assertFalse(g.monstersPaused);

        // startTime(3) with no delay: every 1000 ms, once; the test script stands for the map's
        ParamStore timer = (ParamStore) g.gameMap.timers.lastElement();
        // "daley" is the timer's key as the game spells it.
        assertEquals("1000", timer.getParam("daley"));
        g.gameMap.script = load("t_world");
        // Backdating the start by 1000 ms makes the timer due at the next tick.
        timer.setParam("start", "" + (System.currentTimeMillis() - 1000));
        ParamStore tick = new ParamStore();
        tick.version = 8192;
        EventBus.dispatch(tick);
        ScriptTest.untilVar(g, "ticks", "31");

        load("t_world").queueCommand("onCollide", args(1));
        // The map change and the return to mode 1 must finish within 100 steps.
        for (int i = 0; g.mapId != 2 || g.mode != 1; i++) {
            assertTrue(i < 100);
            ScriptTest.step();
        }
        assertEquals(100, GameScreen.battle.getX());
        assertEquals(120, GameScreen.battle.getY());
        load("t_world").queueCommand("onShow", new Vector());
        ScriptTest.until(g, 6); // end()
        Phone.key('5');
        assertTrue(Phone.scene() instanceof TitleScene);
    }

    @Test
    public void heroGainsLevelsGoldAndItemsSoundPlaysPlainValuesConvert() throws Exception {
        GameScreen g = ScriptTest.start(true);
        BattleScreen hero = GameScreen.battle;
        int level = hero.level;
        int gold = hero.gold;
        // Emptying currentMusic first shows that the script itself set it to w_start1.
        ShopData.currentMusic = "";
        click("t_hero", 2);
        ScriptTest.untilVar(g, "t", "13-151");
        assertEquals(level + 3, hero.level);
        assertEquals(gold + 100, hero.gold);
        // The 清心散 stack is second to last, because 大还丹 was added after it.
        ScriptSlot drug = (ScriptSlot) hero.bag.elementAt(hero.bag.size() - 2);
        assertEquals("清心散", drug.data.name);
        assertEquals(3, drug.count);
        assertEquals("大还丹", ((ScriptSlot) hero.bag.lastElement()).data.name); // dropped into the hand
        Vector layer = g.gameMap.getSpritesOfLayer(3);
        ChestObject gold30 = (ChestObject) layer.lastElement(); // dropped on the map; the 0% one not at all
        assertEquals(8, gold30.slot.type);
        assertEquals(30, gold30.slot.count);
        assertEquals(200, gold30.getX());
        assertEquals(210, gold30.getY());
        assertTrue(layer.elementAt(layer.size() - 2) instanceof Level);
        assertEquals("w_start1", ShopData.currentMusic);
        load("t_hero").queueCommand("onShow", new Vector());
        // At most 50 steps are allowed for onShow to take the gold down to 0.
        for (int i = 0; i < 50 && hero.gold > 0; i++) {
            ScriptTest.step();
        }
        assertEquals(0, hero.gold); // never below 0
    }
}
