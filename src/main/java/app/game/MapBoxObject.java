/*
 * A map object of typeId 3 that can be opened once to spawn loot. layout runs a per-object init
 * script named text + "_i" and passes itemArgs to its onInit. canInteract tests the player's
 * bounds against this object's bounds grown by 10 on each side, and only while unopened. open sets
 * sprite action 1, drops the configured item through GameScreen.instance.dropItem, and records
 * widgetId in the game map's saved opened-box list. The opened flag and drop settings are read and
 * written through setProperty and getProperty.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapBoxObject extends Npc {

    /**
     * With dropId and dropType at -1, no branch in dropLoot matches until properties set them.
     */
    public MapBoxObject() {
        typeId = 3;
        dropId = -1;
        dropType = -1;
        dropNum = 1;
    }

    public void layout() {
        super.layout();
        // widgetId is added to itemArgs, the argument vector passed to the script's onInit.
        itemArgs.addElement(new Integer(widgetId));
        if (text != null) {
            // Script errors are printed and swallowed, so layout still finishes.
            try {
                ScriptRunner script = ScriptInterpreter.loadScriptNoCache(text + "_i");
                if (script != null) {
                    script.runScript();
                    script.invoke("onInit", itemArgs);
                }
            } catch (Exception e) {
                System.out.println(e.toString());
                System.out.println("MapObject_Box\u6267\u884C\u811A\u672C\u9519\u8BEF_\u521D\u59CB\u5316");
            }
        }
    }

    public boolean canInteract() {
        Widget player = GameScreen.battle;
        // Example: bounds (100,100,32,32) become (90,90,52,52) before the overlap test.
        Rect bounds = getBounds();
        bounds.x -= 10;
        bounds.y -= 10;
        bounds.width += 20;
        bounds.height += 20;
        if (UiHelper.boxesOverlap(player.getBounds(), bounds) && !opened) {
            return true;
        }
        return false;
    }

    /**
     * itemArgs is cleared and dropped after the superclass update.
     */
    public void update() {
        super.update();
        itemArgs.removeAllElements();
        itemArgs = null;
    }

    public void open() {
        // The guard stops a second call from dropping loot again or re-saving.
        if (opened) {
            return;
        }
        opened = true;
        id = 1;
        sprite.setAction(id);
        dropLoot();
        GameScreen.instance.gameMap.addId(widgetId);
        // Save failures are ignored; the box stays opened in memory.
        try { GameScreen.instance.gameMap.saveOpenedBoxes(); } catch (Exception e) { }
    }

    public void dropLoot() {
        // Type 8 passes no item object. The later chain handles types 6, 5 and 3, so only one drop
        // happens per call.
        if (dropType == 8) {
            GameScreen.instance.dropItem(8, dropNum, null, getX(), getY());
        }
        if (dropType == 6) {
            // Selects the table row whose id equals dropId. Element 0 of the result holds the
            // column names and element 1 the values. Types 6 and 5 read the same table and differ
            // only in the type passed to dropItem.
            String conditions[][] = {{"id", "", "=", dropId + "", "", ""}};
            Vector vector = UiHelper.loadTable(ResourcePaths.drugImagePath, conditions, -1);
            String keys[] = (String[]) vector.elementAt(0);
            String values[] = (String[]) vector.elementAt(1);
            Item item = new ItemStats();
            for (int i = 0; i < values.length; i++) {
                item.setField(keys[i], values[i]);
            }
            GameScreen.instance.dropItem(6, dropNum, item, getX(), getY());
        } else if (dropType == 5) {
            String conditions[][] = {{"id", "", "=", dropId + "", "", ""}};
            Vector vector = UiHelper.loadTable(ResourcePaths.drugImagePath, conditions, -1);
            String keys[] = (String[]) vector.elementAt(0);
            String values[] = (String[]) vector.elementAt(1);
            Item drugItem = new ItemStats();
            for (int i = 0; i < values.length; i++) {
                drugItem.setField(keys[i], values[i]);
            }
            GameScreen.instance.dropItem(5, dropNum, drugItem, getX(), getY());
        } else if (dropType == 3) {
            String conditions[][] = {{"id", "", "=", dropId + "", "", ""}};
            Vector vector = UiHelper.loadTable(ResourcePaths.equipImagePath, conditions, -1);
            String keys[] = (String[]) vector.elementAt(0);
            String values[] = (String[]) vector.elementAt(1);
            Equipment weaponItem = new Equipment();
            // attrMin and attrMax are not copied as fields. They set the range of a random bonus:
            // attrMin 2, attrMax 5 and base attr 10 give 10 + randomRange(2,5).
            int attrMin = 0;
            int attrMax = 0;
            for (int i = 0; i < values.length; i++) {
                if (keys[i].equals("attrMin")) {
                    attrMin = UiHelper.parseIntOr(values[i], 0);
                } else if (keys[i].equals("attrMax")) {
                    attrMax = UiHelper.parseIntOr(values[i], 0);
                } else {
                    weaponItem.setField(keys[i], values[i]);
                }
            }
            weaponItem.attr = weaponItem.attr + UiHelper.randomRange(attrMin, attrMax);
            GameScreen.instance.dropItem(3, dropNum, weaponItem, getX(), getY());
        }
    }

    public void setProperty(String key, String value) {
        if (key.equals("isOpen")) {
            // Only "1" marks the box opened; any other value clears it.
            opened = value.equals("1");
        } else if (key.equals("dropId")) {
            // parseIntOr keeps the current value when the text does not parse.
            dropId = UiHelper.parseIntOr(value, dropId);
        } else if (key.equals("dropType")) {
            dropType = UiHelper.parseIntOr(value, dropType);
        } else if (key.equals("dropNum")) {
            dropNum = UiHelper.parseIntOr(value, dropNum);
        } else {
            super.setProperty(key, value);
        }
    }

    public String getProperty(String key) {
        if (key.equals("isOpen")) {
            if (opened) {
                return "1";
            } else {
                return "0";
            }
        } else {
            return super.getProperty(key);
        }
    }

    public void initActions() {
    }

    public void reset() {
    }

    public void drawSprite(Graphics g, int x, int y) {
        sprite.draw(g, x, y);
    }

    /**
     * Each tick only advances the animation frame.
     */
    public void tick() {
        nextFrame();
    }

    public Vector itemArgs = new Vector();

    public boolean opened;
    public int dropId;

    public int dropType;

    public int dropNum;
}
