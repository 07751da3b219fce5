/*
 * Lists the battle screen's unlocked skills as Effect rows, four visible at a time, and lets the
 * player bind the highlighted skill to one of four battle slots keyed 1, 3, 7 and 9. Taps, arrow
 * actions and scroll-bar drags all move selectedIndex and keep scrollY in step with
 * scrollBar.scrollOffset, so the highlighted row stays in view. Choosing the already highlighted
 * row, or actions 8 or 99, opens an OptionMenu whose choice returns through onItemAction to
 * bindSlot. bindSlot clears any other slot holding the same skill. drawItems paints each row with
 * its slot label and scrolls the highlighted skill's description upward in a loop.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 技能菜单
 * 显示已解锁技能，并可将选中的技能设置到数字键1/3/7/9
 * @see Effect 解锁技能
 */
public final class SkillMenu extends BaseScreen implements ButtonListener {

    // 技能列表
    public Vector items = new Vector();
    /**
     * Row under the cursor; it is refreshed from items on each draw and key release, and it is
     * what bindSlot receives.
     */
    public Effect selectedItem = new Effect();
    public Image cursorImage;
    /**
     * rowHeight and listHeight stay 0 until the first drawScreen measures the font.
     */
    public int rowHeight;
    public int listHeight;
    public OptionMenu actionMenu;
    public String[] actionLabels;
    public int slotTextX = 0;
    public int rowWidth;
    public int listX;
    // 列表区域顶端
    public int listTop;
    // 列表滚动后第一行的绘制位置
    public int scrollY;
    public int newIndex;
    /**
     * Message box text; while it is set, the next tap or key release only clears it.
     */
    public String tipText;
    public Font font;
    public ScrollBar scrollBar;
    /**
     * Selection before the current input, compared afterwards to restart the description scroll.
     */
    public int lastIndex;
    /**
     * Top of the description text: drawItems moves it up 2 px per frame, and it is reset to
     * UiLayout.textY when the selection changes.
     */
    public int descY;
    public int fontHeight;
    public int selectedIndex = 0;
    public String slotText;
    /**
     * listTop as set by init, handed to the scroll bar as its starting offset.
     */
    public int initialTop;

    public SkillMenu(BaseScreen parent) {
        super(UiLayout.frameWidth, UiLayout.frameHeight);

        previousScreen = parent;
        this.init();
    }

    public SkillMenu() {
        this.init();
    }

    public final void drawScreen(Graphics g) {
        super.drawScreen(g);
        if (font == null) {
            font = g.getFont();
            fontHeight = font.getHeight();
            // Rows are the font height plus 6 px, and the list shows four rows plus 2 px. For
            // example, a 14 px font gives 20 px rows and an 82 px list.
            rowHeight = fontHeight + 2 + 4;
            listHeight = (rowHeight << 2) + 2;
            // Slot labels start far enough left for the width of this label to fit before the 20
            // px reserved at the right edge.
            slotTextX = UiLayout.frameX + UiLayout.frameWidth - 3 - 20 - font.stringWidth("\u672a\u8bbe\u7f6e");
        }
        g.setStrokeStyle(1);
        if (items.size() > 0) {
            // Read again every frame so the description follows selectedIndex.
            selectedItem = (Effect)items.elementAt(selectedIndex);
        }

        drawItems(g);
        if (scrollBar == null) {
            int barX = UiLayout.frameX + UiLayout.frameWidth - 3 - 16;
            // Built once, after items are loaded and rowHeight is known: its content is every row,
            // its view is four rows and it steps one row at a time.
            scrollBar = new ScrollBar(barX, listTop, items.size() * rowHeight, rowHeight << 2, rowHeight, initialTop);
        }
        scrollBar.paint(g);
        if (tipText != null) {
            UiHelper.drawMessageBox(g, tipText);
        }
    }

    public final void onPointerPressed(int x, int y) {
    }

    public final void onKeyPressed(int keyCode, int action) {
    }

    public final void handleTap(int x, int y) {
        int cID;
        if (tipText != null) {
            tipText = null;
            return;
        }
        super.handleTap(x, y);
        // After the base class handles the tap, pressState 1 and 2 turn a soft-key tap into the
        // same actions 99 and 98 that onKeyReleased handles.
        if (pressState == 1) {
            onKeyReleased(-1, 99);
            return;
        }
        if (pressState == 2) {
            onKeyReleased(-1, 98);
            return;
        }

        lastIndex = selectedIndex;
        if (UiHelper.rectContains(x, y, listX, listTop, rowWidth, rowHeight << 2)) {
            for (cID = 0; cID < 4; cID++) {
                if (UiHelper.rectContains(x, y, listX, listTop + cID * rowHeight, rowWidth, rowHeight)) {
                    // Turns the visible row into a list index by adding the rows scrolled off the
                    // top. For example, with scrollY two rows above listTop, a tap on visible row
                    // 1 selects index 3. Tapping the row that is already highlighted opens the
                    // binding menu.
                    newIndex = Math.abs(scrollY - listTop) / rowHeight + cID;
                    if (newIndex == selectedIndex) {
                        onBack();
                    }
                    selectedIndex = newIndex;
                }
            }
            // Taps on empty rows below the last item clamp to the last index.
            if (selectedIndex > items.size() - 1) {
                selectedIndex = items.size() - 1;
            }
        }

        // Scroll-bar hit 1 moves the selection up and hit 2 moves it down, wrapping around at
        // either end.
        cID = scrollBar.hitTest(x, y);
        if (cID == 1) {
            if (selectedIndex > 0) {
                // The highlight sits on the top visible row, so the list scrolls down one row
                // before the selection moves up.
                if (scrollY + selectedIndex * rowHeight == listTop) {
                    scrollY += rowHeight;
                    if (scrollBar.thumbIndex > 0) {
                        scrollBar.scrollOffset += scrollBar.itemHeight;
                        scrollBar.thumbIndex--;
                    }
                }
                selectedIndex--;
            } else {
                selectedIndex = items.size() - 1;
                if (scrollBar.pageCount > 0) {
                    // Wrapping to the bottom shows the last four rows. For example, 7 items give
                    // scrollY = listTop - 3 * rowHeight.
                    scrollY = listTop - ((items.size() - 4) * rowHeight);
                    scrollBar.scrollOffset = listTop - (scrollBar.itemHeight * scrollBar.pageCount);
                }
            }
        } else if (cID == 2) {
            if (selectedIndex < items.size() - 1) {
                selectedIndex++;
                // Scrolls only when the newly selected row would land just below the fourth
                // visible row.
                if (selectedIndex > 3 && scrollY + selectedIndex * rowHeight == listTop + (rowHeight << 2)) {
                    scrollY -= rowHeight;
                    if (scrollBar.thumbIndex < scrollBar.pageCount) {
                        scrollBar.scrollOffset -= scrollBar.itemHeight;
                        scrollBar.thumbIndex++;
                    }
                }
            } else {
                selectedIndex = 0;
                if (scrollBar.pageCount > 0) {
                    scrollY = listTop;
                    scrollBar.scrollOffset = listTop;
                }
            }
        }

        // A changed selection restarts the description from UiLayout.textY.
        if (lastIndex != selectedIndex) {
            descY = UiLayout.textY;
        }
    }

    public final void onKeyReleased(int keyCode, int action) {
        lastIndex = selectedIndex;//记录上次选中项,判断是否移动焦点
        if (tipText != null) {
            tipText = null;
            return;
        }
        // 99 opens the binding menu and 98 closes this screen; neither value matches a case in the
        // switch below.
        if (action == 99) {
            if (tipText != null) {
                tipText = null;
                return;
            }
            onBack();
        } else if (action == 98) {
            if (tipText == null) {
                UiHelper.closeScreen(this);
                return;
            }
            tipText = null;
        }

        switch (action) {
            case 8:
                if (tipText != null) {
                    tipText = null;
                    return;
                }
                onBack();
                break;
            // Action 1 moves up and action 6 moves down, using the same scrolling and wrap-around
            // rules as the scroll-bar arrows in handleTap.
            case 1:
                if (selectedIndex > 0) {
                    if (scrollY + selectedIndex * rowHeight == listTop) {
                        scrollY += rowHeight;
                        if (scrollBar.thumbIndex > 0) {
                            scrollBar.scrollOffset += scrollBar.itemHeight;
                        }
                    }
                    selectedIndex--;
                } else {
                    selectedIndex = items.size() - 1;
                    if (scrollBar.pageCount > 0) {
                        //焦点从顶部移到底部
                        scrollY = listTop - ((items.size() - 4) * rowHeight);
                        scrollBar.scrollOffset = listTop - (scrollBar.itemHeight * scrollBar.pageCount);
                    }
                }
                break;
            case 6:
                if (selectedIndex < items.size() - 1) {
                    selectedIndex++;
                    if (selectedIndex > 3 && scrollY + selectedIndex * rowHeight == listTop + (rowHeight << 2)) {
                        scrollY -= rowHeight;
                        if (scrollBar.thumbIndex < scrollBar.pageCount) {
                            scrollBar.scrollOffset -= scrollBar.itemHeight;
                        }
                    }
                } else {
                    selectedIndex = 0;
                    if (scrollBar.pageCount > 0) {
                        scrollY = listTop;
                        scrollBar.scrollOffset = listTop;
                    }
                }
                break;
        }

        // An empty list leaves selectedItem as it was.
        if (items.size() > 0) {
            selectedItem = (Effect)items.elementAt(selectedIndex);
        }
        if (lastIndex != selectedIndex) {
            descY = UiLayout.textY;
        }
    }

    public final void init() {
        title = "人物技能";
        if (cursorImage == null) {
            cursorImage = ImageLoader.loadImageAltCached("ui_slct", false);
        }
        descY = UiLayout.textY;
        listX = UiLayout.frameX + 20;
        listTop = UiLayout.frameY + 14 + UiLayout.titleBarHeight;
        initialTop = listTop;
        scrollY = listTop;

        setSoftKeys(2, 1);

        rowWidth = UiLayout.frameWidth - 3 - 40;
        // The rows are built here from unlockedIds, last id first (see toItems).
        items = toItems(((BattleScreen)GameScreen.battle).unlockedIds);
        items.size();
    }

    public final void onBack() {
        // The labels are built once; a new OptionMenu is made on each call, and it reports back to
        // onItemAction through listener.
        if (actionLabels == null) {
            actionLabels = new String[5];
            actionLabels[0] = "1键";
            actionLabels[1] = "3键";
            actionLabels[2] = "7键";
            actionLabels[3] = "9键";
            actionLabels[4] = "取消";
        }

        actionMenu = new OptionMenu(null, this.actionLabels, 1);
        actionMenu.setSoftKeys(2, 1);
        actionMenu.listener = this;
        actionMenu.show();
    }

    public final void onItemAction(Label label, int keyCode, int action) {
        if (label == null) {
            return;
        }

        if (label != null && label.text != null && !label.text.equals("")) {
            // Accepts action 8 or 99 for the highlighted label, plus the MIDP number key codes 49,
            // 51, 55 and 57 (keys 1, 3, 7 and 9) and 53 (key 5).
            if (action == 8 || keyCode == 53
                    || keyCode == 53
                    || keyCode == 49 || keyCode == 51 || keyCode == 55 || keyCode == 57 || action == 99) {
                String text = label.text;
                // A digit key picks its own slot whatever row is highlighted; for example, key
                // code 55 binds the skill to slot 7.
                if (keyCode == 49) {
                    text = actionLabels[0];
                } else if (keyCode == 51) {
                    text = actionLabels[1];
                } else if (keyCode == 55) {
                    text = actionLabels[2];
                } else if (keyCode == 57) {
                    text = actionLabels[3];
                }

                if (text.equals(actionLabels[0])) {
                    bindSlot(1, selectedItem);
                } else if (text.equals(actionLabels[1])) {
                    bindSlot(3, selectedItem);
                } else if (text.equals(actionLabels[2])) {
                    bindSlot(7, selectedItem);
                } else if (text.equals(actionLabels[3])) {
                    bindSlot(9, selectedItem);
                } else if (text.equals(actionLabels[4])) {
                    UiHelper.closeScreen(actionMenu);
                }

                // The menu closes after every accepted choice, whether a slot was bound or not.
                UiHelper.closeScreen(actionMenu);
            }
            return;
        }
    }

    /**
     * Returns false for a null item. Otherwise it walks slots 1, 3, 7 and 9 in order, comparing by
     * itemId: if the target slot already holds this skill it returns true at once, if not it
     * clears the target slot, and any other slot holding the same skill is cleared. For example,
     * binding a skill held in slot 1 to slot 3 leaves slot 1 empty and slot 3 holding the skill.
     */
    public static final boolean bindSlot(int slot, Effect item) {
        if (item == null) {
            return false;
        }

        String id = item.itemId;
        if (((BattleScreen)GameScreen.battle).skillOne != null) {
            if (slot == 1) {
                if (((Item)((BattleScreen)GameScreen.battle).skillOne).itemId.equals(id)) {
                    return true;
                }
                ((BattleScreen)GameScreen.battle).skillOne = null;
            } else if (((Item)((BattleScreen)GameScreen.battle).skillOne).itemId.equals(id)) {
                ((BattleScreen)GameScreen.battle).skillOne = null;
            }
        }

        if (((BattleScreen)GameScreen.battle).skillTwo != null) {
            if (slot == 3) {
                if (((Item)((BattleScreen)GameScreen.battle).skillTwo).itemId.equals(id)) {
                    return true;
                }

                ((BattleScreen)GameScreen.battle).skillTwo = null;
            } else if (((Item)((BattleScreen)GameScreen.battle).skillTwo).itemId.equals(id)) {
                ((BattleScreen)GameScreen.battle).skillTwo = null;
            }
        }

        if (((BattleScreen)GameScreen.battle).skillThree != null) {
            if (slot == 7) {
                if (((Item)((BattleScreen)GameScreen.battle).skillThree).itemId.equals(id)) {
                    return true;
                }

                ((BattleScreen)GameScreen.battle).skillThree = null;
            } else if (((Item)((BattleScreen)GameScreen.battle).skillThree).itemId.equals(id)) {
                ((BattleScreen)GameScreen.battle).skillThree = null;
            }
        }

        if (((BattleScreen)GameScreen.battle).skillFour != null) {
            if (slot == 9) {
                if (((Item)((BattleScreen)GameScreen.battle).skillFour).itemId.equals(id)) {
                    return true;
                }

                ((BattleScreen)GameScreen.battle).skillFour = null;
            } else if (((Item)((BattleScreen)GameScreen.battle).skillFour).itemId.equals(id)) {
                ((BattleScreen)GameScreen.battle).skillFour = null;
            }
        }

        return assignSlot(slot, item);
    }

    /**
     * Maps the key digit to a battle field: 1 to skillOne, 3 to skillTwo, 7 to skillThree and 9 to
     * skillFour. Any other slot assigns nothing and returns false.
     */
    public static final boolean assignSlot(int slot, Effect item) {
        boolean res = true;
        switch (slot) {
            case 1:
                ((BattleScreen)GameScreen.battle).skillOne = item;
                break;
            case 3:
                ((BattleScreen)GameScreen.battle).skillTwo = item;
                break;
            case 7:
                ((BattleScreen)GameScreen.battle).skillThree = item;
                break;
            case 9:
                ((BattleScreen)GameScreen.battle).skillFour = item;
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    public final void drawItems(Graphics g) {
        int clipHeight = 0;
        int clipWidth = 0;
        int clipX = 0;
        int clipY = 0;

        Item item;

        g.setColor(0xffffff);//绘制文本的颜色

        // The caller's clip is saved so it can be restored after the list and description areas
        // are clipped.
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        g.setClip(listX, listTop, UiLayout.frameWidth, listHeight);

        // Every row is drawn at scrollY + i * rowHeight, and the clip hides rows outside the four
        // visible ones.
        for (int i = 0; i < items.size(); i++) {
            item = (Item)items.elementAt(i);
            if (selectedIndex == i) {
                UiHelper.drawHorizontalTiled(g, listX, scrollY + i * rowHeight, rowWidth, cursorImage);
            }

            g.drawString(item.name, listX + 4, scrollY + i * rowHeight + 3, Graphics.TOP | Graphics.LEFT);
            // The label names the first slot, in the order 1, 3, 7, 9, whose skill has this row's
            // itemId.
            if (((BattleScreen)GameScreen.battle).skillOne != null && item.itemId.equals(((Item)((BattleScreen)GameScreen.battle).skillOne).itemId)) {
                slotText = "1 键";
            } else if (((BattleScreen)GameScreen.battle).skillTwo != null && item.itemId.equals(((Item)((BattleScreen)GameScreen.battle).skillTwo).itemId)) {
                slotText = "3 键";
            } else if (((BattleScreen)GameScreen.battle).skillThree != null && item.itemId.equals(((Item)((BattleScreen)GameScreen.battle).skillThree).itemId)) {
                slotText = "7 键";
            } else if (((BattleScreen)GameScreen.battle).skillFour != null && item.itemId.equals(((Item)((BattleScreen)GameScreen.battle).skillFour).itemId)) {
                slotText = "9 键";
            } else {
                slotText = "未设置";
            }

            g.drawString(slotText, slotTextX, scrollY + i * rowHeight + 3, Graphics.TOP | Graphics.LEFT);
        }

        // Five lines border and separate the four visible rows.
        for (int i = 0; i < 5; i++) {
            g.drawLine(listX, listTop + i * rowHeight, UiLayout.frameX + UiLayout.frameWidth - 3 - 20, listTop + i * rowHeight);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (selectedItem != null && ((Item)selectedItem).desc != null) {
            // The description is wrapped as "ds:" + text + '|' for TextRenderer.drawText, whose
            // return value is used as a line count.
            StringBuffer text = new StringBuffer("ds:");
            text.append(((Item)selectedItem).desc);
            text.append('|');

            int by = listTop + listHeight;
            g.setClip(UiLayout.frameX, by, UiLayout.frameWidth, UiLayout.frameHeight - by - 15);
            int lines = TextRenderer.drawText(g, text.toString(), listX, descY, UiLayout.textX);
            // Scrolls up 2 px per frame until the text's bottom reaches the area's top edge, then
            // starts over. For example, with by = 120 and 3 lines of 14 px, the text resets once
            // descY <= 78.
            if (descY > by - lines * fontHeight) {
                descY -= 2;
            } else {
                descY = UiLayout.textY;
            }
            UiHelper.resetClip(g);
        }
    }

    /**
     * A null or empty id counts as learned; any other id needs a linear search of unlockedIds to
     * find it.
     */
    public static final boolean isLearned(String id) {
        if (id == null || id.equals("")) {
            return true;
        }
        int i = 0;
        Vector unlockedSkillIds = ((BattleScreen)GameScreen.battle).unlockedIds;
        for (i = 0; i < unlockedSkillIds.size(); i++) {
            if (id.equals((String)unlockedSkillIds.elementAt(i))) {
                return true;
            }

        }
        return false;
    }

    /**
     * Builds an Effect for each id in reverse order, so the last unlocked id comes first. A null
     * or empty vector gives a new empty Vector, not null.
     */
    public static final Vector toItems(Vector ids) {
        Vector ret = null;

        if (ids != null && ids.size() != 0) {
            ret = new Vector();

            for (int i = ids.size() - 1; i >= 0; i--) {
                ret.addElement((Effect)UiHelper.createItemWithData(9, (String)ids.elementAt(i)));
            }

            return ret;
        }
        return new Vector();
    }

    public final void onPointerDragged(int px, int y) {
        if (scrollBar != null && scrollBar.pageCount > 0) {
            // The scroll bar reports how many rows the drag moved: scrollY copies its offset, and
            // the selection shifts by the same count, clamped to the list.
            int index = scrollBar.drag(px, y);
            scrollY = scrollBar.scrollOffset;
            selectedIndex += index;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            } else if (selectedIndex > items.size() - 1) {
                selectedIndex = items.size() - 1;
            }
            descY = UiLayout.textY;
        }
    }

    public final void release() {
        // items becomes null here, so the list and draw methods must not run after release.
        actionMenu = null;
        selectedItem = null;
        items = null;
        tipText = null;
        title = null;
        font = null;
    }
}
