/*
 * Tests the game menu and the screens it opens, starting from InGame's @Before, which gives a new
 * game on map 1 in game and its hero in hero. Each test reaches a screen by key presses or taps
 * through open and bagMenu, then checks the top widget, its message and the hero's gold, stats,
 * slots, skills and bag (through count). Screens stack: the right soft key goes back one level,
 * and top() is null once the menu is closed. One test writes a save and deletes the record store
 * in a finally block.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The game menu, the character, bag, equipment, skill and quest screens it opens, and their rules. */
@RunWith(Emulator.class)
public class MenuTest extends InGame {

    @Test
    public void menuOpensEachEntryByKeyArrowAndTapAndRightSoftResumesPlay() throws Exception {
        int[] keys = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '#' };
        Class[] screens = { ShopScreen.class, CraftPanel.class, CraftPanel.class, SkillMenu.class, CraftPanel.class,
                ItemShop.class, ItemShop.class, MapScreen.class, CraftPanel.class, VolumeSettings.class,
                ConfirmDialog.class };
        // The mode each CraftPanel or ItemShop is opened in; '3' opens the equipment page in mode
        // 3, the one the tap on 装备 also gives.
        int[] modes = { 0, 1, 3, 0, 2, 0, 1, 0, 6, 0, 0 };
        for (int i = 0; i < keys.length; i++) {
            BaseScreen s = open(keys[i]);
            assertSame("key " + (char) keys[i], screens[i], s.getClass());
            OptionMenu menu = (OptionMenu) s.previousScreen;
            assertEquals(3, menu.columns);
            assertEquals("菜单", menu.hint);
            if (s instanceof CraftPanel) {
                assertEquals(modes[i], ((CraftPanel) s).mode);
            } else if (s instanceof ItemShop) {
                assertEquals(modes[i], ((ItemShop) s).mode);
            }
            // One right soft key returns from the screen to the menu, a second closes the menu.
            Phone.key(Phone.SOFT2); // back to the menu
            assertSame(menu, top());
            Phone.key(Phone.SOFT2);
            assertNull(top());
        }
        Phone.tap(1, Scene.screenHeight - 1); // the 菜单 corner
        OptionMenu menu = (OptionMenu) top();
        int[] arrows = { Phone.RIGHT, Phone.DOWN, Phone.UP, Phone.LEFT, Phone.LEFT };
        // The menu has 3 columns: from 0, right gives 1, down 1 + 3 = 4, up 1, left 0, and left
        // again wraps to 11, the last entry.
        int[] want = { 1, 4, 1, 0, 11 };
        for (int i = 0; i < arrows.length; i++) {
            Phone.key(arrows[i]);
            assertEquals(want[i], menu.selectedIndex);
            assertSame(menu, top());
        }
        Phone.key(Phone.SELECT);
        assertSame(ConfirmDialog.class, top().getClass());
        Phone.key(Phone.SOFT2);
        Phone.frames(1);
        // The third cell of the first row, 2 steps of width plus gap from the left edge, 2 px
        // inside.
        Phone.tap(menu.contentX + 2 * (menu.itemWidth + menu.itemGap) + 2, menu.contentY + 2); // 装备
        assertEquals(3, ((CraftPanel) top()).mode);
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.SOFT2);
        Phone.frames(1);
        assertTrue(hero.focusable); // play goes on
        try {
            open('*'); // 存档: the menu closes on the notice
            assertNull(top());
            // Saving closes the menu and leaves the game in mode 5, showing the notice.
            assertEquals(5, game.mode);
        } finally {
            // The save writes record store "mws"; closing and deleting it keeps later runs from
            // starting with a save.
            RecordStoreManager.close();
            RecordStore.deleteRecordStore("mws");
        }
    }

    @Test
    public void characterShowsTheHeroAndOpensATreasureFor20000Gold() {
        ShopScreen s = (ShopScreen) open('1');
        assertEquals(hero.name, s.title);
        assertEquals(4, s.treasures.size());
        assertEquals("天罡戒", ((Effect) s.treasures.elementAt(3)).name);
        assertEquals("", s.slotLabels[0]); // owned from the start
        assertEquals("开启", s.slotLabels[3]);
        hero.gold = 20500;
        int hp = hero.hpTotal;
        // From slot 0 left wraps to slot 3, the one still to open.
        Phone.key(Phone.LEFT); // wraps to the last slot
        Phone.key(Phone.SOFT1);
        Dialog d = (Dialog) top();
        assertEquals("开启法宝", d.title);
        Phone.key(Phone.SOFT1);
        Phone.frames(1);
        assertEquals("开启成功,请及时存档!", s.message);
        assertTrue(hero.hasBuff(3));
        assertEquals(500, hero.gold);
        // 20500 less the 20000 price leaves 500, and the treasure adds 2000 to hpTotal.
        assertEquals(hp + 2000, hero.hpTotal);
        assertEquals("", s.slotLabels[3]);
    }

    @Test
    public void treasureWantsTheGoldAndOpensOnce() {
        ShopScreen s = (ShopScreen) open('1');
        // One gold short of the 20000 price.
        hero.gold = 19999;
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        Dialog d = (Dialog) top();
        assertTrue(d.text.indexOf("您的金币不足") > 0);
        Phone.key(Phone.SOFT2); // back: nothing happens
        Phone.frames(1);
        assertNull(s.message);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT); // fire still closes it with OK
        Phone.frames(1);
        assertEquals("开启失败!", s.message);
        assertEquals(19999, hero.gold);
        // Slot 1, reached by RIGHT, stays closed and the gold stays.
        assertFalse(hero.hasBuff(1));
        Phone.key(Phone.SELECT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SELECT);
        // Slot 0 is owned from the start, so selecting it shows this message on the same screen
        // and opens no dialog.
        assertEquals("该法宝已经开启", s.message);
        assertSame(s, top());
    }

    @Test
    public void bagUsesAPotionAndLearnsABookThenBindsItToAKey() {
        hero.addItem(5, "1", 2); // 小还丹, hp+100
        hero.hpBase = 1000;
        hero.hp = 500;
        CraftPanel bag = bagMenu("1");
        Phone.key(Phone.SELECT); // 使用
        assertEquals("使用一个小还丹", bag.message);
        // 100 from the potion: 500 to 600, and one of the two used.
        assertEquals(600, hero.hp);
        assertEquals(1, count("1"));
        for (int i = 0; i < 3; i++) { // the notice, the bag, the menu
            Phone.key(Phone.SOFT2);
        }

        hero.addItem(6, "4", 1); // 疾风突秘籍, level 2
        hero.level = 2;
        bag = bagMenu("4");
        Phone.key(Phone.SELECT); // 学习
        Dialog d = (Dialog) top();
        assertTrue(d.text.indexOf("疾风突") > 0);
        Phone.key(Phone.SOFT1); // bind it now
        Phone.frames(1);
        Phone.key('7');
        assertEquals("成功绑定技能:疾风突", bag.message);
        // Bound to key '7', which fills skillThree; the book is used up and its skill id unlocked.
        assertEquals("4", hero.skillThree.itemId);
        assertTrue(hero.unlockedIds.contains("4"));
        assertEquals(0, count("4"));
    }

    @Test
    public void sellingTakesTheQuantityUpToTheStackForSellPriceEach() {
        hero.addItem(5, "1", 3); // sells for 10
        CraftPanel bag = bagMenu("1");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT); // 出售
        OptionMenu q = (OptionMenu) top();
        assertEquals("总价:10", q.headerText);
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals("数量:3", ((Label) q.items.elementAt(0)).text); // not more than the stack
        // Four RIGHT presses would reach 5, but the quantity stops at the 3 held: 3 x 10 = 30.
        assertEquals("总价:30", q.headerText);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertEquals("获得:30金币", bag.message);
        assertEquals(530, hero.gold);
        assertEquals(0, count("1"));
    }

    @Test
    public void equipAndLearnWaitForTheLevel() {
        hero.addItem(3, "3", 1); // 精钢剑, level 5
        hero.addItem(6, "3", 1); // 九天神雷秘籍, level 3
        CraftPanel bag = bagMenu("3");
        // bagMenu stops at the first row with id "3", the book of type 6, which level 1 cannot
        // learn.
        assertEquals(6, bag.selectedItem.type);
        Phone.key(Phone.SELECT);
        assertEquals("用户级别达到3级后才能学习该技能!", bag.message);
        assertFalse(hero.unlockedIds.contains("3"));
        Phone.key(Phone.SELECT);
        Phone.key(Phone.DOWN);
        Phone.frames(1);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT); // 装备
        assertEquals("用户级别达到5级后才能装备此物品!", bag.message);
        assertNull(hero.slotThree);
        hero.level = 5;
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT);
        assertEquals("装备成功", bag.message);
        // At level 5 the same steps now equip the sword into slotThree.
        assertEquals("3", hero.slotThree.itemId);
    }

    @Test
    public void buffPillsRaiseTheirStatOnceAndStartTheirClock() {
        hero.addItem(5, "18", 2);
        hero.addItem(5, "19", 1);
        hero.addItem(5, "20", 1);
        int hit = hero.hitBase;
        int dp = hero.dp;
        int hp = hero.hpTotal;
        CraftPanel bag = bagMenu("20");
        Phone.key(Phone.SELECT);
        for (int i = 0; i < 3; i++) { // 19, then 18 twice
            Phone.key(Phone.SELECT);
            Phone.frames(1);
            Phone.key(Phone.SELECT);
            Phone.key(Phone.SELECT);
        }
        // Four pills are used, 18 twice, yet each stat is raised just once, and each pill's buff
        // expiry is set.
        assertEquals(hp + 500, hero.hpTotal);
        assertEquals(dp + 100, hero.dp);
        assertEquals(hit + 20, hero.hitBase);
        assertTrue(BattleScreen.buffExpiry[0] > 0 && BattleScreen.buffExpiry[1] > 0 && BattleScreen.buffExpiry[2] > 0);
        assertEquals(0, count("18") + count("19") + count("20"));
    }

    @Test
    public void aBuffPillOfTheLastGameLeavesTheNextGameItsOwn() {
        hero.addItem(5, "19", 1);
        bagMenu("19");
        Phone.key(Phone.SELECT); // 金刚丹 used; then the hero dies, 否, 开始游戏 in the same run
        // A new game in the same run: buffExpiry is static, and InGame.play resets it only before
        // each test, not here.
        game = new GameScreen();
        game.startGame(true);
        game.variables.setParam("m1_intro", "1");
        m.Main.canvas.setScene(game);
        hero = GameScreen.battle;
        int dp = hero.dp;
        hero.addItem(5, "19", 1);
        bagMenu("19");
        Phone.key(Phone.SELECT);
        // The new game's pill still raises dp, though the last game's 19 set its expiry.
        assertEquals(dp + 100, hero.dp);
    }

    @Test
    public void equipPageFillsASlotFromTheBagOfThatKindAndEmptiesIt() {
        hero.addItem(1, "26", 1); // 铁盔, hp+50
        hero.level = 3;
        int hp = hero.hpTotal;
        CraftPanel p = (CraftPanel) open('3');
        assertNull(hero.slotOne);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT); // 装备
        Phone.frames(1);
        assertEquals(1, p.mode);
        // The slot page lists only bag items of that slot's type, type 1 here.
        assertEquals(2, p.itemList.size()); // 铁盔 and 布帽 only
        for (int i = 0; i < 2; i++) {
            assertEquals(1, ((ScriptSlot) p.itemList.elementAt(i)).data.type);
        }
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT);
        assertEquals(3, p.mode);
        assertEquals("26", hero.slotOne.itemId);
        assertEquals(hp + 50, hero.hpTotal);
        // Equipping moves the helmet out of the bag and adds its 50 to hpTotal; unequipping undoes
        // both.
        assertEquals(0, count("26"));
        Phone.frames(1);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT); // 卸载
        assertEquals("卸载成功!", p.message);
        assertNull(hero.slotOne);
        assertEquals(hp, hero.hpTotal);
        assertEquals(1, count("26"));
    }

    @Test
    public void skillKeyIsBoundToOneSkillAndTakenFromTheOther() {
        SkillMenu m = (SkillMenu) open('4');
        assertEquals(2, m.items.size());
        Phone.key(Phone.SELECT);
        Phone.key('3');
        // The two skills of a new game; the first is bound to '3'.
        assertEquals("2", hero.skillTwo.itemId);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.key('3');
        // The second skill takes '3' from the first.
        assertEquals("1", hero.skillTwo.itemId);
        Phone.key(Phone.SELECT);
        Phone.key('9');
        assertNull(hero.skillTwo);
        // Binding the same skill to '9' frees '3', so each key holds one skill and each skill one
        // key.
        assertEquals("1", hero.skillFour.itemId);
    }

    @Test
    public void skillListOpensEmptyWhenNoSkillIsLearnt() {
        hero.unlockedIds.removeAllElements();
        SkillMenu m = (SkillMenu) open('4');
        assertEquals(0, m.items.size());
        Phone.key(Phone.DOWN);
        Phone.frames(1);
        // With no skills, moving down leaves the empty list open.
        assertSame(m, top());
    }

    @Test
    public void questPageShowsTheTaskOrThatThereIsNone() {
        CraftPanel q = (CraftPanel) open('5');
        assertEquals("任务", q.title);
        assertEquals("还没有接受任何任务!", q.hint);
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.SOFT2);
        // With no task the left soft key does nothing on this page, and the right one closes the
        // page and the menu.
        assertNull(top());
        game.task.cartonName = "除妖";
        game.task.name = "去村外打败妖兽";
        q = (CraftPanel) open('5');
        assertEquals("除妖", q.title);
        // The page shows the task's cartonName and name as its title and hint.
        assertEquals("去村外打败妖兽", q.hint);
    }
}
