/*
 * Drives the in-game menu through the emulator one key press at a time, opening each entry with
 * open(key) and reading results off the hero, the bag (count by item id) and the topmost widget
 * (top). hero, game and these helpers come from the inherited InGame fixture. The sums assume a
 * starting purse of 500 gold (500 − 150 = 350 after the shop purchase). craft(recipe, cost,
 * chance) runs a craft with a fixed success chance, 100 giving success and 0 failure, so each test
 * decides the outcome it checks.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;

import m.Main;

/** The shops, the world map, crafting, settings and exit from the game menu, and their rules. */
@RunWith(Emulator.class)
public class ShopCraftTest extends InGame {

    @Test
    public void shopSellsForGoldByQuantity() {
        ItemShop s = (ItemShop) open('6');
        assertEquals("随身商店", s.title);
        assertEquals(14, s.items.size()); // the drug and equip rows with takeWay bit 2
        Phone.key(Phone.SELECT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        // Two RIGHT presses raise the quantity from 1 to 3, so the header shows 3 × 50 = 150, one
        // 小还丹 costing 50.
        assertEquals("总价:150", s.dialog.headerText);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        assertEquals("成功购买3个小还丹,花费:150", s.message);
        // 500 − 150 = 350, and count("1") finds the three pills in the bag.
        assertEquals(350, hero.gold);
        assertEquals(3, count("1"));
    }

    @Test
    public void tooLittleGoldLeadsToTheTopUpWhichStaysUnpaid() {
        // 40 is below the 50 that one 小还丹 costs, so buying the first row must be refused.
        hero.gold = 40;
        ItemShop s = (ItemShop) open('6');
        Phone.key(Phone.SELECT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        // The refusal text is kept with its TextRenderer markup, ds: ... | around the line.
        assertEquals("ds:金币不足|", ((Dialog) top()).text);
        Phone.key(Phone.SELECT);
        // A frame is painted before top() is read, letting the top-up dialog take the place of the
        // refusal.
        Phone.frames(1);
        assertEquals("充值金币", ((Dialog) top()).title);
        Phone.key(Phone.SOFT1);
        Phone.frames(1);
        // SOFT1 leaves the top-up and returns to the very same shop; the unchanged gold and bag
        // show that nothing was paid or given.
        assertSame(s, top());
        assertEquals(40, hero.gold);
        assertEquals(0, count("1"));
    }

    @Test
    public void paidStoreAnswersUnpaidForEveryItem() {
        ItemShop s = (ItemShop) open('7');
        assertEquals("道具商店", s.title);
        assertEquals(7, s.items.size()); // takeWay bit 1
        int bag = hero.bag.size();
        int level = hero.level;
        // Each pass opens the 购买道具 dialog with SOFT1, answers it with SOFT1 again and moves down a
        // row, so all 7 rows are tried.
        for (int i = 0; i < s.items.size(); i++) {
            Phone.key(Phone.SOFT1);
            assertEquals("购买道具", ((Dialog) top()).title);
            Phone.key(Phone.SOFT1);
            Phone.frames(1);
            Phone.key(Phone.DOWN);
        }
        // None of the things a paid item could bring was granted: gold, level, bag size, the end
        // and pause flags and the bonus percent are as before.
        assertEquals(500, hero.gold);
        assertEquals(level, hero.level);
        assertEquals(bag, hero.bag.size());
        assertFalse(hero.ended || hero.paused);
        assertEquals(0, hero.bonusPercent);
    }

    @Test
    public void worldMapShowsWhereYouAreAndScrollsByKeysAndArrows() {
        game.fmapId = 2; // a script has set the destination
        MapScreen m = (MapScreen) open('8');
        assertEquals(1, m.startPoint[0]); // the dot: 您的位置
        assertEquals(2, m.endPoint[0]); // the marker: 目的地
        assertEquals("青石村", m.title);
        assertTrue(m.arrowLeftX > 0); // touch arrows
        int x = m.mapX;
        Main.canvas.keyPressed(Phone.RIGHT);
        // The press itself shifts the map left by one scrollStep, and the release stops the
        // scrolling.
        assertEquals(x - m.scrollStep, m.mapX);
        Main.canvas.keyReleased(Phone.RIGHT);
        assertEquals(0, m.scrollDirection);
        Phone.frames(1);
        // A tap on the left arrow shifts it back by one step, to the starting x.
        Main.canvas.pointerPressed(m.arrowLeftX + 1, m.arrowTopY + 1);
        assertEquals(x, m.mapX);
        Main.canvas.pointerReleased(m.arrowLeftX + 1, m.arrowTopY + 1);
        assertEquals(0, m.scrollDirection);
        // The first SOFT2 closes the map and the second closes the menu it was opened from.
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.SOFT2);
        assertNull(top());
        Phone.key('0'); // key 0 in play
        assertSame(MapScreen.class, top().getClass());
    }

    @Test
    public void roastTakesMaterialAndMayGiveMeat() {
        // Five raw meat, and each roast takes 2, so two attempts leave 1, too few for a third.
        hero.addItem(12, "9", 5); // 生肉; 2 make one 烤肉
        CraftPanel c = (CraftPanel) open('9');
        assertEquals(5, c.meatCount);
        // A chance of 100 forces success: 5 − 2 = 3 raw and 1 roast.
        craft(null, c.recipeCost, 100);
        assertEquals("烤肉成功,得到一个烤肉", c.message);
        assertEquals(3, count("9"));
        assertEquals(1, count("8"));
        assertEquals(1, c.cookedCount);
        Phone.key(Phone.SELECT);
        // A chance of 0 forces failure, which still uses up 2 raw (3 → 1) and adds no roast.
        craft(null, c.recipeCost, 0);
        assertEquals("烤肉失败!", c.message);
        assertEquals(1, count("9"));
        assertEquals(1, count("8"));
        assertEquals(1, c.cookedCount);
        Phone.key(Phone.SELECT);
        // With 1 raw left, SOFT1 is refused before any confirmation dialog opens.
        Phone.key(Phone.SOFT1);
        assertEquals("材料不足!", c.message);
        assertNull(c.confirmDialog);
    }

    @Test
    public void synthesisCostsGoldAndCrystalsForAGem() {
        // Four crystals; the gem recipe takes 3 of them and 200 gold (500 → 300), leaving 1
        // crystal.
        hero.addItem(10, "10", 4); // 晶石
        CraftPanel c = bagMenu("10");
        Phone.key(Phone.SELECT); // 精炼
        Phone.frames(1);
        assertEquals(4, c.mode);
        assertEquals("11", c.selectedRecipe.itemId);
        craft(null, c.recipeCost, 100);
        assertEquals("合成成功,得到攻击宝石一个!", c.message);
        assertEquals(300, hero.gold);
        assertEquals(1, count("10"));
        assertEquals(1, count("11"));
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SOFT1);
        assertEquals("晶石不足!", c.message);
        // Now there are 3 crystals but 199 gold, one short of 200, so gold is the shortage
        // reported.
        hero.addItem(10, "10", 2);
        hero.gold = 199;
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SOFT1);
        assertEquals("金币不足!", c.message);
    }

    @Test
    public void refiningRaisesTheLevelWithTheGem() {
        hero.addItem(11, "11", 1);
        CraftPanel c = bagMenu("2"); // 青铜剑, attack 8
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT); // 炼器
        Phone.frames(1);
        assertEquals(5, c.mode);
        // One successful refine with an 攻击宝石 sets level 1, adds 5 attack (8 → 13), records gem id
        // 11 in the first slot and costs 100 gold and the one gem.
        craft(c.refineRecipe, null, 100);
        assertEquals("炼器成功", c.message);
        Equipment sword = (Equipment) c.selectedItem;
        assertEquals(1, sword.equipLevel);
        assertEquals(13, sword.attr);
        assertEquals(11, sword.slots[0][1]);
        assertEquals(400, hero.gold);
        assertEquals(0, count("11"));
    }

    /** The refine page of the bag's item id. */
    static CraftPanel refine(String id) {
        // DOWN moves to the second bag-menu entry, 炼器, and the frame lets the refine page take
        // over before it is returned.
        CraftPanel c = bagMenu(id);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT); // 炼器
        Phone.frames(1);
        return c;
    }

    @Test
    public void refineTakesGemsOfTheRightKindUpToLevelSeven() {
        CraftPanel c = refine("49"); // 布衣: armour
        String armour = "该宝石不能炼器防御装备,请选择正确的宝石!";
        String[] want = { armour, armour, armour, "宝石不足!", "该宝石只能炼器靴子!" };
        // SELECT dismisses each message and RIGHT steps to the next gem type: types 1 to 3 refuse
        // armour, type 4 reports a gem shortage and type 5 fits boots only.
        for (int i = 0; i < 5; i++) { // gem types 1 to 5
            Phone.key(Phone.SOFT1);
            assertEquals(want[i], c.message);
            Phone.key(Phone.SELECT);
            Phone.key(Phone.RIGHT);
            Phone.frames(1);
        }
        for (int i = 0; i < 3; i++) { // the refine page, the bag it goes back to, the menu
            Phone.key(Phone.SOFT2);
        }
        c = refine("2"); // 青铜剑: weapon
        String weapon = "该宝石不能炼器武器,请选择正确的宝石!";
        Phone.key(Phone.LEFT);
        Phone.frames(1);
        Phone.key(Phone.SOFT1);
        assertEquals(weapon, c.message);
        Phone.key(Phone.SELECT);
        Phone.key(Phone.LEFT);
        Phone.frames(1);
        Phone.key(Phone.SOFT1);
        assertEquals(weapon, c.message);
        Phone.key(Phone.SELECT);
        ((Equipment) c.selectedItem).equipLevel = 7;
        Phone.frames(1);
        Phone.key(Phone.SOFT1);
        assertEquals("已经达到最高级别,无需炼器!", c.message);
    }

    @Test
    public void failedRefineKeepsLevelsUpToThreeLosesOneAtFourOrFiveAndAllAtSix() {
        hero.gold = 100000;
        // 60 gems cover the 52 that the twelve attempts need (1+2+3+4+4+5+4+5+6+5+6+7), and 100000
        // gold covers the 5200.
        hero.addItem(11, "11", 60);
        CraftPanel c = refine("2");
        Equipment sword = (Equipment) c.selectedItem;
        // An attempt at level L costs L + 1 gems and 100·(L + 1) gold, and attack is always 8 +
        // 5·level. A failure keeps 3 at 3, drops 4 to 3 and 5 to 4, and resets 6 to 0.
        int[] chances = { 100, 100, 100, 0, 100, 0, 100, 100, 0, 100, 100, 0 };
        int[] levels = { 1, 2, 3, 3, 4, 3, 4, 5, 4, 5, 6, 0 };
        int level = 0;
        for (int i = 0; i < levels.length; i++) {
            int chance = chances[i];
            int gems = count("11");
            int gold = hero.gold;
            craft(c.refineRecipe, null, chance);
            assertEquals(gems - (level + 1), count("11"));
            assertEquals(gold - 100 * (level + 1), hero.gold);
            level = levels[i];
            assertEquals(level, sword.equipLevel);
            assertEquals(8 + 5 * level, sword.attr);
            Phone.key(Phone.SELECT);
            Phone.frames(1);
        }
    }

    @Test
    public void settingsSetTheVolumeAndExitAsksFirst() {
        ShopData.setVolume(60);
        open('0');
        // Key 4 lowers the volume by one step of 20, from 60 to 40.
        Phone.key('4');
        assertEquals(40, ShopData.volume);
        Phone.key(Phone.SOFT2);
        Phone.key(Phone.SOFT2);
        assertNull(top());
        // '#' opens the exit question; answering it with SOFT2 only closes it, so one more SOFT2
        // is needed for the menu and the MIDlet stays alive.
        open('#');
        Phone.key(Phone.SOFT2); // 否
        Phone.key(Phone.SOFT2);
        assertNull(top());
        assertTrue(Main.getInstance() != null);
        open('#');
        Phone.key(Phone.SOFT1); // 是
        assertNull(Main.getInstance());
    }
}
