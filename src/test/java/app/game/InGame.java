package app.game;

import org.junit.Before;

import m.Main;

/** For the menu tests: a new game on the first map and the ways into its menu screens. */
public abstract class InGame {

    static GameScreen game;
    static BattleScreen hero;

    /** A new game on the first map, its opening talk already seen. */
    @Before
    public void play() {
        // buffExpiry is static and outlives a game, so every test clears all four buff clocks to
        // -1 and none carries over from an earlier test.
        for (int i = 0; i < 4; i++) {
            BattleScreen.buffExpiry[i] = -1L;
        }
        game = new GameScreen();
        game.startGame(true);
        game.variables.setParam("m1_intro", "1");
        Main.canvas.setScene(game);
        Phone.frames(1);
        hero = GameScreen.battle;
    }

    /** Opens the game menu with the left soft key and the entry on a keypad key. */
    static BaseScreen open(int key) {
        Phone.key(Phone.SOFT1);
        Phone.key(key);
        Phone.frames(1);
        return game.getTopWidget();
    }

    static BaseScreen top() {
        return game.getTopWidget();
    }

    /** How many of item id the bag holds. */
    static int count(String id) {
        int n = 0;
        for (int i = 0; i < hero.bag.size(); i++) {
            ScriptSlot s = (ScriptSlot) hero.bag.elementAt(i);
            if (s.data.itemId.equals(id)) {
                n += s.count;
            }
        }
        return n;
    }

    /** Opens the bag, selects the row of item id and opens its menu. */
    static CraftPanel bagMenu(String id) {
        CraftPanel bag = (CraftPanel) open('2');
        // The item must be in the bag: the loop only stops on its row.
        while (!bag.selectedItem.itemId.equals(id)) {
            Phone.key(Phone.DOWN);
            Phone.frames(1);
        }
        Phone.key(Phone.SELECT);
        return bag;
    }

    /** OK on a crafting page and on its prompt, the step succeeding at the given chance; then the result shows. */
    static void craft(GemItem step, ShopItem cost, int chance) {
        // Only one chance is set: step's when given, otherwise cost's.
        if (step != null) {
            step.probability = chance;
        } else {
            cost.probability = chance;
        }
        Phone.key(Phone.SOFT1);
        Phone.key(Phone.SOFT1);
        Phone.frames(1);
    }
}
