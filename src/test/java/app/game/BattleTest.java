/*
 * Exercises combat, loot, levelling and skills by driving a real GameScreen from test code. Each
 * test first calls start, which builds a fresh game and refreshes the static game and hero fields
 * that the helpers read. Frames advance only when a test calls Phone.frames or play, and play also
 * sleeps so that logic timed on the system clock moves forward. The helpers either remove chance
 * from the hero and monsters (start, only) or search map layers, transitions and the bag for what
 * the assertions need.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import m.Main;

/**
 * Battle on map 1 of a new game (monsters 4-6 at (300,300), (200,330), (400,80), boss 7 at (440,350),
 * box 3 at (48,340); the gold box 23 of map 2), and the rules it rests on. Randomness is pinned by stats
 * (dodge/hit 0 or 100) or bounded by the random part of the damage.
 */
@RunWith(Emulator.class)
public class BattleTest {

    /**
     * Both are replaced by every start call; the helpers read these statics instead of taking them
     * as parameters.
     */
    static GameScreen game;
    static BattleScreen hero;

    /** A new game on map 1 without the chief's greeting; the hero cannot dodge or crit. */
    static void start() {
        game = new GameScreen();
        game.startGame(true);
        game.variables.setParam("m1_intro", "1");
        Main.canvas.setScene(game);
        hero = GameScreen.battle;
        hero.dodgeBase = 0;
        hero.hitBase = 0;
        // One frame is stepped with this game now set on the canvas, so every test begins one
        // frame into the new game.
        Phone.frames(1);
    }

    /** Monster id alone on the map (the others are removed), unable to dodge or crit. */
    static Level only(int id) {
        // Other widgets of type id 4 or 5 are only flagged removed here and stay in the vector.
        // For example, only(7).removed = true in the box test flags every such widget, 7 included.
        Vector v = game.gameMap.getSpritesOfLayer(3);
        for (int i = 0; i < v.size(); i++) {
            Widget w = (Widget) v.elementAt(i);
            if ((w.typeId == 4 || w.typeId == 5) && w.widgetId != id) {
                w.removed = true;
            }
        }
        // The cast assumes the id names a Level. A widget of another class throws
        // ClassCastException, and an absent id yields null, which fails on the next line.
        Level m = (Level) game.gameMap.findSpriteById(id);
        m.dodge = 0;
        m.hit = 0;
        return m;
    }

    /** A hero who can take many hits. */
    static void tough(int hp) {
        // Later checks compare hp with hero.hpTotal rather than with the argument, so the tests do
        // not rely on the total equalling hp.
        hero.hpBase = hp;
        hero.recalcStats();
        hero.resetHp();
    }

    static void place(int x, int y, int dir) {
        hero.setX(x);
        hero.setY(y);
        hero.setDirectionChange(dir);
    }

    /** Frames at the phone's pace (the hold repeat and the monsters' attack delay run on the clock). */
    static void play(int n) throws InterruptedException {
        // Each frame is followed by a 50 ms sleep, so n frames take at least n times 50 ms of wall
        // clock; tests call Phone.frames directly where only the frame count matters.
        for (int i = 0; i < n; i++) {
            Phone.frames(1);
            Thread.sleep(50);
        }
    }

    /** The newest sprite of class c in a map layer. */
    static Widget find(int layer, Class c) {
        Vector v = game.gameMap.getSpritesOfLayer(layer);
        // Scans from the end so the latest-added match wins, and returns null when the layer holds
        // none, which the box test asserts after a pickup.
        for (int i = v.size() - 1; i >= 0; i--) {
            if (c.isInstance(v.elementAt(i))) {
                return (Widget) v.elementAt(i);
            }
        }
        return null;
    }

    static boolean hasTransition(int mode) {
        for (int i = 0; i < game.transitions.size(); i++) {
            if (((ScreenTransition) game.transitions.elementAt(i)).mode == mode) {
                return true;
            }
        }
        return false;
    }

    /** How many drugs (type 5) of this id are in the bag. */
    static int count(String itemId) {
        // Only slots of type 5 are considered, and the first slot with the id decides. An absent
        // id gives 0, which the potion checks use to mean all were drunk.
        for (int i = 0; i < hero.bag.size(); i++) {
            ScriptSlot s = (ScriptSlot) hero.bag.elementAt(i);
            if (s.type == 5 && s.data.itemId.equals(itemId)) {
                return s.count;
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void fiveStartsTheComboThatHitsKnocksBackGrowsRageAndRepeatsWhileHeld() throws Exception {
        start();
        Level m = only(4);
        m.hp = m.hpTotal = 10000;
        m.lastStrikeTime = Long.MAX_VALUE / 2; // it does not strike back
        place(260, 300, 3);
        // Pressed through the canvas and released only after the 16-frame loop, so the key is held
        // for that whole stretch.
        Main.canvas.keyPressed('5');
        Phone.frames(1);
        assertEquals(7, hero.actionState);
        String actions = "";
        boolean hurt = false, digits = false;
        // Across 16 paced frames this records each sprite action and notes whether the monster
        // ever reached state 3 or a num_ TimedSprite appeared in layer 2. Because of the |=, one
        // occurrence is enough.
        for (int i = 0; i < 16; i++) {
            actions += hero.sprite.getAction() + " ";
            hurt |= m.actionState == 3;
            Widget s = find(2, TimedSprite.class);
            digits |= s != null && "num_".equals(((TimedSprite) s).fileName);
            play(1);
        }
        assertTrue(actions, actions.indexOf("74") >= 0 && actions.indexOf("84") >= 0 && actions.indexOf("94") >= 0);
        // Three landed hits of 13 each would take 39, so the monster must have lost more than that
        // from 10000.
        assertTrue(m.hp < 10000 - 3 * 13);
        assertTrue(hurt && digits);
        assertTrue(m.getX() > 300); // knocked back
        assertTrue(hero.comboCount >= 3);
        assertTrue(GameScreen.comboDisplay.visible);
        // Rage must match the combo at exactly 5 per step; for example, a combo of 4 means rage
        // 20.
        assertEquals(5 * hero.comboCount, hero.rage);
        Main.canvas.keyReleased('5');
        play(10);
        assertEquals(0, hero.actionState); // no repeat once released
        // Moving lastAttackTime 2 s into the past lets the very next frame see the combo as lapsed
        // without waiting in real time.
        hero.lastAttackTime -= 2000;
        Phone.frames(1);
        assertEquals(0, hero.comboCount);
        assertFalse(GameScreen.comboDisplay.visible);
    }

    @Test
    public void monsterChasesWhenNearStrikesInReachWandersWhenBlockedAndTheBossFollowsItsRoutes() throws Exception {
        start();
        tough(1000);
        Level m = (Level) game.gameMap.findSpriteById(4);
        Vector v = game.gameMap.getSpritesOfLayer(3);
        for (int i = 0; i < v.size(); i++) { // the others are held as in a cut scene
            ((Widget) v.elementAt(i)).focusable = v.elementAt(i) == m;
        }
        m.hit = 0;
        place(170, 300, 3);
        String states = "";
        // Stops as soon as the hero loses HP, or after 60 frames. states concatenates the
        // monster's action state each frame, so the assertion needs a leading 1 and the digits 07
        // somewhere after it.
        for (int i = 0; i < 60 && hero.hp == hero.hpTotal; i++) {
            play(1);
            states += m.actionState;
        }
        assertTrue(states, states.startsWith("1") && states.indexOf("07") > 0);
        assertTrue(m.getX() < 300);
        assertTrue(hero.hp < hero.hpTotal);
        for (int i = 0; i < 10 && m.actionState != 0; i++) {
            play(1);
        }
        // With the hero moved to 60,60, twenty paced frames must leave the monster in state 0 at
        // the same position.
        place(60, 60, 1); // beyond its sight: it stays
        int x = m.getX(), y = m.getY();
        play(20);
        assertEquals(0, m.actionState);
        assertEquals(x, m.getX());
        assertEquals(y, m.getY());
        Widget other = game.gameMap.findSpriteById(5);
        // Monster 5 is put 30 px to the left at the same y, with the hero 130 px left, and the
        // loop waits up to 20 frames for state 13.
        other.setX(x - 30); // in its way: it sidesteps and wanders
        other.setY(y);
        place(x - 130, y, 3);
        boolean wander = false;
        for (int i = 0; i < 20 && !wander; i++) {
            Phone.frames(1);
            wander = m.actionState == 13;
        }
        assertTrue(wander);

        Level boss = only(7);
        // The earlier loop left only monster 4 focusable, so the boss has to be made focusable
        // again here.
        boss.focusable = true;
        tough(100000); // it hits hard and often
        place(380, 350, 3);
        states = "";
        boolean cast = false;
        // Runs up to 1500 frames, until the boss has cast and has shown state 7. State 16 is
        // written as M so that its digits are not taken for states 1 and 6 by the indexOf checks.
        for (int i = 0; i < 1500 && !(cast && states.indexOf('7') >= 0); i++) {
            Phone.frames(1);
            states += boss.actionState == 16 ? "M" : "" + boss.actionState;
            // A cast counts only when the newest TriggerBehavior in layer 5 belongs to the boss
            // and its effect is named 妖火.
            Widget s = find(5, TriggerBehavior.class);
            cast |= s != null && ((TriggerBehavior) s).owner == boss && "妖火".equals(((TriggerBehavior) s).effect.name);
        }
        assertTrue(states, states.indexOf('M') >= 0 && states.indexOf('7') >= 0 && states.indexOf('6') >= 0 && cast);
    }

    @Test
    public void killedMonsterGivesExpRunsItsDeathScriptDropsItsLootAndLeaves() throws Exception {
        start();
        // A one-element array, because the anonymous listener can only capture final locals but
        // still has to hand the src param back to the test.
        final String[] died = new String[1];
        BaseCanvas listener = new BaseCanvas() {
            public void onMessage(ParamStore msg) {
                died[0] = msg.getParam("src");
            }
        };
        // Only event type 4096 is registered, and the test expects its src to be the id of the
        // killed monster, as a string.
        listener.addEventType(4096);
        EventBus.register(listener);
        Level m = only(5); // drops a 小还丹 (itemType 5, itemId 1)
        m.hp = 1;
        m.lastStrikeTime = Long.MAX_VALUE / 2;
        place(170, 330, 3);
        // With hp set to 1, one strike from the hero kills, and six paced frames let the death
        // play out.
        Phone.key('5');
        play(6);
        assertEquals(40, hero.exp);
        assertEquals(4, m.actionState);
        assertFalse(m.visible);
        assertFalse(game.gameMap.getSpritesOfLayer(3).contains(m));
        assertEquals("5", died[0]);
        // The loot must appear at the monster's x, holding a type 5 slot with item id 1.
        ChestObject loot = (ChestObject) find(3, ChestObject.class);
        assertEquals(m.getX(), loot.getX());
        assertEquals(5, loot.slot.type);
        assertEquals("1", loot.slot.data.itemId);
        boolean text = false;
        Vector v = game.gameMap.getSpritesOfLayer(2);
        for (int i = 0; i < v.size(); i++) {
            text |= v.elementAt(i) instanceof Actor && "die_".equals(((Actor) v.elementAt(i)).fileName);
        }
        assertTrue(text);
        // Polls without stepping frames, for at most 50 times 50 ms, or 2.5 s, until game.mode
        // reaches 5.
        for (int i = 0; i < 50 && game.mode != 5; i++) { // guai1_d: the last one tells the map is clear
            Thread.sleep(50);
        }
        assertEquals("1", game.variables.getParam("cleared"));
    }

    @Test
    public void hurtHeroDrinksAPotionBelowThirtyPercentThenDiesAndRevives() throws Exception {
        start();
        tough(1000);
        Level m = only(4);
        m.ap = 30;
        place(260, 300, 3);
        hero.addItem(5, "1", 1); // 小还丹 +100
        String states = "";
        // Waits up to 40 paced frames for the first hit; the recorded states plus the final one
        // must contain a 3.
        for (int i = 0; i < 40 && hero.hp == hero.hpTotal; i++) {
            play(1);
            states += hero.actionState;
        }
        play(2);
        assertTrue(hero.hp < hero.hpTotal);
        assertTrue(states + hero.actionState, (states + hero.actionState).indexOf('3') >= 0);
        assertTrue(hasTransition(8)); // the screen shakes

        // Setting lastStrikeTime to 0 lets the monster strike at once. For hpTotal 1000, hp
        // becomes 302 and the check then expects 402.
        hero.hp = hero.hpTotal * 30 / 100 + 2; // the next hit takes it below 30 %
        int hp = hero.hp;
        m.lastStrikeTime = 0;
        for (int i = 0; i < 40 && count("1") > 0; i++) {
            play(1);
        }
        assertEquals(0, count("1"));
        assertEquals(hp + 100, hero.hp); // the hit is drunk away

        hero.hp = 1; // rescue treasure first (once per 10 minutes), then death
        m.lastStrikeTime = 0;
        for (int i = 0; i < 40 && hero.hp == 1; i++) {
            play(1);
        }
        // For hpTotal 1000, the rescue leaves 800.
        assertEquals(hero.hpTotal * 80 / 100, hero.hp);
        hero.hp = 1;
        m.lastStrikeTime = 0;
        // A second drop to 1 HP, within the rescue's wait; the loop runs until the hero reaches
        // state 4.
        for (int i = 0; i < 40 && hero.actionState != 4; i++) {
            play(1);
        }
        assertEquals(4, hero.actionState);
        int x = hero.getX();
        // A move key pressed in state 4 must neither move the hero nor change its state.
        Phone.key('6');
        assertEquals(x, hero.getX());
        assertEquals(4, hero.actionState);
        play(4);
        assertTrue(game.getTopWidget() instanceof Dialog); // 是否立即复活?
        // The monster's current frame serves as a probe for whether the game advances.
        x = m.getCurrentFrame();
        play(4);
        assertEquals(x, m.getCurrentFrame()); // the game stands still behind the prompt
        // The monster is stopped before the soft key is pressed, so nothing hits the revived hero
        // in the checking frame.
        m.lastStrikeTime = Long.MAX_VALUE / 2;
        Phone.key(Phone.SOFT1);
        Phone.frames(1);
        assertEquals(0, hero.actionState);
        assertEquals(hero.hpTotal, hero.hp);
        assertEquals(hero.spTotal, hero.sp);
        assertTrue(game.marqueeText.toString().indexOf("成功复活!") >= 0);
    }

    @Test
    public void skillKeysCastEachKindPayingSpWithCooldown() throws Exception {
        start();
        // spBase is raised and a frame is stepped before sp is set, so every cost is counted from
        // 1000: key 1 leaves 990, and key 3 later takes 15 more, leaving 975.
        hero.spBase = 1000;
        Phone.frames(1);
        hero.sp = 1000;
        Level m = only(4);
        m.hp = m.hpTotal = 10000;
        m.lastStrikeTime = Long.MAX_VALUE / 2;
        hero.skillOne = (Effect) UiHelper.createItemWithData(9, "1"); // kind 0, 剑气斩
        hero.skillTwo = (Effect) UiHelper.createItemWithData(9, "2"); // kind 2, 护体罡气
        hero.skillThree = (Effect) UiHelper.createItemWithData(9, "3"); // kind 1, 九天神雷, pre-cast 101
        hero.skillFour = (Effect) UiHelper.createItemWithData(9, "4"); // kind 3, 疾风突
        place(250, 300, 3);
        Phone.key('1');
        assertEquals(990, hero.sp);
        assertEquals(6, hero.actionState);
        TriggerBehavior bolt = (TriggerBehavior) find(5, TriggerBehavior.class);
        assertSame(hero.skillOne, bolt.effect);
        // A second press within the cooldown must leave sp at 990.
        Phone.key('1'); // cooling down
        assertEquals(990, hero.sp);
        play(8);
        assertTrue(m.hp < 10000);

        place(276, 300, 3);
        int hp = m.hp;
        Phone.key('3');
        assertEquals(975, hero.sp);
        assertNotNull(hero.skillPlayer);
        play(8);
        assertTrue(m.hp < hp);

        place(250, 300, 3);
        hp = m.hp;
        // Key 9 enters state 14 and must both carry the hero past x 250 and damage the monster.
        Phone.key('9');
        assertEquals(14, hero.actionState);
        play(6);
        assertTrue(hero.getX() > 250);
        assertTrue(m.hp < hp);

        // Key 7 enters state 17 and later adds one map effect. The loop then steps up to 150
        // frames until the effect list empties.
        Phone.key('7');
        assertEquals(17, hero.actionState); // pre-cast
        play(8);
        assertEquals(1, game.gameMap.effects.size());
        for (int i = 0; i < 150 && game.gameMap.effects.size() > 0; i++) {
            Phone.frames(1);
        }
        assertEquals(0, game.gameMap.effects.size());
        assertNull(game.gameMap.findSpriteById(4)); // the thunder took the monsters 4 and 5
        assertFalse(hero.skillActive);

        hero.sp = 5;
        // Zeroing startTime clears the cooldown, so sp 5 alone must refuse the cast: sp stays 5,
        // game.mode becomes 5 and the hero stays in state 0.
        hero.skillOne.startTime = 0;
        Phone.key('1');
        assertEquals(5, hero.sp);
        assertEquals(5, game.mode);
        assertEquals(0, hero.actionState);
    }

    @Test
    public void starMakesTheHeroImmuneWithTreasureOneAndOffersItWithout() throws Exception {
        start();
        // Exactly 20000 gold, so the purchase checked below leaves 0.
        hero.gold = 20000; // the gold box of map 2
        // With no treasure owned, star puts the game in mode 5 with pendingAction 2.
        Phone.key('*');
        assertEquals(5, game.mode);
        assertEquals(2, game.pendingAction);
        Phone.key('5');
        assertTrue(game.getTopWidget() instanceof ShopScreen);
        Phone.key('6'); // treasure 1, 无敌金身
        Phone.key('5');
        Phone.frames(1);
        Phone.key(Phone.SOFT1); // 开启
        Phone.frames(2);
        assertTrue(hero.wudiEnabled); // switching it on starts the first 30 s
        assertEquals(0, hero.gold);
        // SOFT2 is pressed until no widget is left on top.
        while (game.getTopWidget() != null) {
            Phone.key(Phone.SOFT2);
        }

        Level m = only(4);
        m.ap = 30;
        Phone.frames(1);
        int hp = hero.hp;
        // Neither a plain hit nor a hit from skill effect 5 may change hp.
        hero.attackedBy(m);
        hero.takeSkillHit(m, (Effect) UiHelper.createItemWithData(9, "5"));
        assertEquals(hp, hero.hp);
        Phone.key('*');
        assertTrue(game.marqueeText.toString().indexOf("两次使用间隔1分钟") >= 0);
        // Moving the last use 61000 ms back clears the one-minute gap, so the next star press
        // stamps wudiLastUsed with the current time and adds a wudi_ actor.
        hero.wudiLastUsed -= 61000;
        Phone.key('*');
        assertTrue(System.currentTimeMillis() - hero.wudiLastUsed < 1000);
        assertEquals("wudi_", ((Actor) hero.effects.lastElement()).fileName);
        // Moving it a further 31000 ms back puts the activation more than 30 s ago, so the next
        // hit lands.
        hero.wudiLastUsed -= 31000;
        hero.attackedBy(m);
        assertTrue(hero.hp < hp);
    }

    @Test
    public void expLevelsTheHeroUpFromTheTableAndEquipmentRegenerates() throws Exception {
        start();
        assertEquals(1, hero.level);
        assertEquals(100, hero.levelExpTotal);
        int hpBase = hero.hpBase, spBase = hero.spBase, apBase = hero.apBase, dpBase = hero.dpBase;
        hero.hp = 1;
        // exp accumulates: 60 stays below the total of 100, and 40 more reaches 100, which gives
        // level 2 and a new total of 300.
        hero.addExp(60);
        assertEquals(1, hero.level);
        hero.addExp(40);
        assertEquals(2, hero.level); // heroLv row 2: hpBase+20 spBase+10 apBase+3 dpBase+2 nextLvExp+200
        assertEquals(hpBase + 20, hero.hpBase);
        assertEquals(spBase + 10, hero.spBase);
        assertEquals(apBase + 3, hero.apBase);
        assertEquals(dpBase + 2, hero.dpBase);
        assertEquals(300, hero.levelExpTotal);
        assertEquals(hero.hpTotal, hero.hp);
        TimedSprite up = (TimedSprite) hero.effects.lastElement();
        assertEquals("levelup_", up.fileName);
        assertNotNull(up.sprite);
        // A 50 percent bonus turns 100 into 150, so exp goes from 100 to 250. At level 60, adding
        // 1000 leaves exp at 250.
        hero.bonusPercent = 50;
        hero.addExp(100);
        assertEquals(250, hero.exp);
        hero.level = 60;
        hero.addExp(1000);
        assertEquals(250, hero.exp);

        hero.slotOne = (Equipment) UiHelper.createItemWithData(1, "26"); // 铁盔, hp +5 every 5 s
        Phone.frames(1);
        assertTrue(hero.hpSpeed > 0);
        hero.hp = 1;
        ParamStore tick = new ParamStore();
        // A message of version 8192 with num 7 leaves hp at 1, while num 11 adds exactly one
        // hpSpeed.
        tick.version = 8192;
        tick.setParam("num", "7");
        hero.onMessage(tick);
        assertEquals(1, hero.hp);
        tick.setParam("num", "11");
        hero.onMessage(tick);
        assertEquals(1 + hero.hpSpeed, hero.hp);
    }

    @Test
    public void boxesOpenDropTheirDrugOrGoldAndTheLootIsPickedUp() throws Exception {
        start();
        // only(7) flags every other monster as removed, and setting removed on 7 flags that one
        // too, so no monster is left.
        only(7).removed = true;
        place(48, 316, 1); // above box 3, facing it
        Phone.key('5');
        MapBoxObject box = (MapBoxObject) game.gameMap.findSpriteById(3);
        assertTrue(box.opened);
        assertEquals(1, box.sprite.getAction());
        ChestObject loot = (ChestObject) find(3, ChestObject.class);
        assertEquals(2, loot.slot.count); // box1_i: two 大还丹
        assertEquals("2", loot.slot.data.itemId);
        // A second press on the opened box must leave the same loot object as the newest
        // ChestObject.
        Phone.key('5'); // an opened box gives nothing more
        assertSame(loot, find(3, ChestObject.class));
        play(8);
        place(48, 330, 1);
        Phone.key('5');
        assertEquals(2, count("2"));
        assertTrue(game.marqueeText.toString().indexOf(" 拾取大还丹") >= 0);
        Phone.frames(1);
        assertNull(find(3, ChestObject.class));

        int gold = hero.gold;
        // Map 2 is entered at 60,36 facing 1, and two frames are stepped. The first key 5 is aimed
        // at box 23, then the hero steps to 60,50 and picks the gold up.
        game.changeWorld(2, 60, 36, 1, 0); // map 2: the box 23 holds the gold for a treasure
        Phone.frames(2);
        Phone.key('5');
        place(60, 50, 1);
        Phone.key('5');
        assertEquals(gold + 20000, hero.gold);
        assertTrue(game.marqueeText.toString().indexOf(" 拾取20000金币") >= 0);
    }

    @Test
    public void hitsShakeAndCritsFlashTheCorners() throws Exception {
        start();
        Level m = only(4);
        m.hp = m.hpTotal = 10000;
        m.lastStrikeTime = Long.MAX_VALUE / 2;
        // Setting hitBase to 100 reverses what start set; one strike must then leave exactly one
        // transition, of mode 6.
        hero.hitBase = 100;
        place(260, 300, 3);
        Phone.key('5');
        play(3);
        assertTrue(hasTransition(6));
        assertEquals(1, game.transitions.size());
        hero.attackedBy(m);
        assertTrue(hasTransition(8));
        boolean shaken = false;
        // Over 25 frames, any non-zero camera offset counts as a shake. Afterwards no mode 8
        // transition may remain, and the offsets must sum to 0.
        for (int i = 0; i < 25; i++) {
            Phone.frames(1);
            shaken |= game.gameMap.cameraOffsetX != 0 || game.gameMap.cameraOffsetY != 0;
        }
        assertTrue(shaken);
        assertFalse(hasTransition(8));
        assertEquals(0, game.gameMap.cameraOffsetX + game.gameMap.cameraOffsetY);
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void aHitOnAMonsterDodgesBlocksFloorsAtOneCritsAndPierces() throws Exception {
        start();
        Level m = only(4);
        m.hp = m.hpTotal = 10000;
        hero.ap = 40;
        m.dp = 10;
        m.dodge = 100;
        m.attackedBy(hero);
        assertEquals(10000, m.hp);
        m.dodge = 0;
        m.blockChance = 100;
        m.attackedBy(hero);
        assertEquals(10000, m.hp);
        m.blockChance = 0;
        m.attackedBy(hero); // 40 - 10, plus 0..50
        assertTrue(m.hp <= 10000 - 30 && m.hp >= 10000 - 80);
        m.hp = 10000;
        m.dp = 100;
        // 40 minus 100 is negative and floors at 1, and the random 0 to 50 is added on top, giving
        // a loss of 1 to 51.
        m.attackedBy(hero); // at least 1
        assertTrue(m.hp <= 10000 - 1 && m.hp >= 10000 - 51);
        m.hp = 10000;
        hero.critChance = 100; // defence ignored
        m.attackedBy(hero);
        // With defence ignored, the loss is 40 plus 0 to 50, so 40 to 90.
        assertTrue(m.hp <= 10000 - 40 && m.hp >= 10000 - 90);
        m.hp = 10000;
        hero.critChance = 0;
        hero.hit = 100; // double
        m.dp = 10;
        m.attackedBy(hero);
        // Doubling gives (40 - 10) times 2, which is 60, plus 0 to 50, so a loss of 60 to 110.
        assertTrue(m.hp <= 10000 - 60 && m.hp >= 10000 - 110);
        hero.hit = 0;
        hero.regenChance = 100; // lifesteal
        hero.hpRegen = 7;
        hero.hp = 10;
        m.attackedBy(hero);
        // The lifesteal adds hpRegen to hp: 10 + 7 = 17.
        assertEquals(17, hero.hp);
        hero.rage = 95; // a landed hit fills the rage: every hit doubles for 5 s
        hero.onAttackHit();
        assertTrue(hero.rageFull);
        m.hp = 10000;
        m.attackedBy(hero);
        assertTrue(m.hp <= 10000 - 60);
        // Moving rageFullTime back 5001 ms, just past 5 s, makes updateRage end the full state and
        // reset rage to 0.
        hero.rageFullTime -= 5001;
        hero.updateRage();
        assertFalse(hero.rageFull);
        assertEquals(0, hero.rage);

        m.hp = 10000; // a skill: ap + power - dp, no random part
        Effect fire = (Effect) UiHelper.createItemWithData(9, "1");
        m.takeSkillHit(hero, fire);
        // A skill hit has no random part: 40 + power - 10, exactly.
        assertEquals(10000 - (40 + fire.power - 10), m.hp);
        m.dp = 1000;
        m.takeSkillHit(hero, fire);
        // With dp 1000, the skill hit floors at exactly 1.
        assertEquals(10000 - (40 + fire.power - 10) - 1, m.hp);
        // In state 4, neither a plain hit nor a skill hit changes hp.
        m.actionState = 4;
        m.attackedBy(hero);
        m.takeSkillHit(hero, fire);
        assertEquals(10000 - (40 + fire.power - 10) - 1, m.hp);
    }

    @Test
    public void aHitOnTheHeroDodgesBlocksReflectsAndTheRescueWorksOncePerTenMinutes() throws Exception {
        start();
        Level m = only(4);
        m.ap = 20;
        hero.dp = 5;
        hero.dodge = 100;
        int hp = hero.hp;
        hero.attackedBy(m);
        hero.dodge = 0;
        hero.blockChance = 100;
        hero.attackedBy(m);
        assertEquals(hp, hero.hp);
        assertEquals(10, hero.rage); // rage grows before the dodge
        hero.blockChance = 0;
        hero.attackedBy(m);
        // 20 minus 5 gives 15, plus a random part of up to 5, so the loss is 15 to 20.
        assertTrue(hero.hp <= hp - 15 && hero.hp >= hp - 20);
        hp = hero.hp;
        Effect fire = (Effect) UiHelper.createItemWithData(9, "5");
        hero.takeSkillHit(m, fire); // the attacker's ap + power - dp
        assertEquals(hp - (20 + fire.power - 5), hero.hp);

        hero.activate(2); // reflect 30 %
        m.hp = m.hpTotal = 10000;
        boolean reflected = false;
        // Each try refills hp. The inner assert requires exactly one outcome per hit, reflected or
        // hero hurt, and there are up to 60 tries.
        for (int i = 0; i < 60 && !reflected; i++) {
            hero.hp = hero.hpTotal;
            hero.attackedBy(m);
            reflected = m.hp < 10000;
            assertTrue(reflected != (hero.hp < hero.hpTotal));
        }
        assertTrue(reflected);

        hero.addItem(5, "2", 1); // 大还丹 +300
        hero.addItem(5, "1", 1); // 小还丹 +100: the smaller is drunk first
        hero.addItem(5, "7", 1); // 回神丹 sp +200
        hero.addItem(5, "6", 1); // 清心散 sp +80
        // restoreHp must use id 1 before id 2, and restoreSp must use id 6 before id 7.
        assertTrue(hero.restoreHp());
        assertEquals(0, count("1"));
        assertTrue(hero.restoreSp());
        assertEquals(0, count("6"));

        hero.bag.removeAllElements();
        hero.hp = hero.hpTotal * 10 / 100; // the rescue lifts HP to 80 %, then waits 10 minutes
        hero.takeSkillHit(m, fire);
        assertEquals(hero.hpTotal * 80 / 100, hero.hp);
        // With the rescue already spent, a second hit at 1 HP must leave the hero in state 4.
        hero.hp = 1;
        hero.takeSkillHit(m, fire);
        assertEquals(4, hero.actionState);
    }
}
