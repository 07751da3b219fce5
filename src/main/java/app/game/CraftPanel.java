/*
 * Runs one panel in six modes, chosen by the integer mode field: the bag list, a task hint, the
 * four equipment slots, and three crafting screens for gem synthesis, equipment refining and
 * cooking. refresh and the open methods load the data for a mode, drawScreen hands each frame to
 * the matching paint method, and onKeyReleased and handleTap hand input to the matching handler.
 * The mode can change inside one instance: choosing a slot on the equipment screen switches to the
 * bag filtered by pendingEquipSlot, and bag menu choices switch to refining or synthesis. Crafting
 * is confirmed through confirmDialog: the key handler checks costs and opens the dialog, and the
 * next paint that finds it confirmed charges the cost, rolls the random outcome against
 * GameScreen.battle and closes the dialog. Shared scroll state (selectedIndex, listScrollY,
 * scrollBar, contentY) ties list movement to the auto-scrolling description, and a non-null
 * message swallows the next key or tap.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Popup menus opened by onBack get this panel as their listener, so menu choices come back through
 * onItemAction.
 */
public final class CraftPanel extends BaseScreen implements ButtonListener
{

    /**
     * Rebuilt on every refine frame from refineRecipe's price and count and the selected gem's
     * name.
     */
    public String costText;

    /**
     * The strengthening table row for the selected gem at the item's next level. It is looked up
     * again on open, whenever the gem changes and after every attempt, because the level it
     * belongs to moves with the item.
     */
    public GemItem refineRecipe;

    /**
     * Bag stack of the cooked product, found by loadCookRecipe; only its count is copied into
     * cookedCount.
     */
    public ScriptSlot cookProductEntry;

    /**
     * Bag stack of the raw material. paintCook lowers meatCount and raises cookedCount itself
     * after each attempt instead of searching the bag again.
     */
    public ScriptSlot cookStockEntry;
    public int cookedCount;
    public int meatCount;
    public ItemStats cookRecipe;
    public Vector cookRecipes;
    public ItemStats roastRecipe;

    /**
     * Created lazily by the first paintBag. scrollUp, scrollDown and the bag branch of handleTap
     * use it without a null check, so they rely on a bag frame having been painted first.
     */
    public ScrollBar scrollBar;

    /**
     * Cooking animation, built and positioned once on the first paintCook.
     */
    public Actor animation;

    /**
     * selectedIndex as it was before the current input; when it differs afterwards, contentY goes
     * back to the start so the new item's text scrolls from the top.
     */
    public int lastIndex;

    /**
     * Fresh copy of selectedItem made on every refine frame, so the preview never changes the real
     * item until an attempt is confirmed.
     */
    public Equipment refineEquip;
    /**
     * Copy with one refine level applied, used for the preview and as the result on success. It is
     * only rebuilt when checkRefineLimit returns an empty string.
     */
    public Equipment nextRefineEquip;

    /**
     * One field shared by the bag context menu, the sell menu, the key-binding menu and the
     * equipment slot menu. The sell branch of onBack reads owner and sliderValue from whichever
     * menu is stored here.
     */
    public OptionMenu popupMenu;

    public int mode; // 1=背包, 2=任务提示, 3=装备栏, 4=宝石合成, 5=炼器, 6=烤肉

    public String hint;

    /**
     * Set when a skill book is learned and read again by handleMenuChoice when the player picks a
     * key to bind.
     */
    public String skillId; // 绑定的技能ID

    /**
     * Either the whole bag, via UiHelper.reverseVector, or only the stacks whose type equals
     * pendingEquipSlot. Every element is a ScriptSlot holding data and count.
     */
    public Vector itemList;
    /**
     * Refreshed from itemList at the start of each frame and by reloadItems.
     */
    public int itemCount;

    public Item selectedItem;

    /**
     * Gem row at recipeIndex, reloaded each synthesis or refine frame. matEntry is its stack in
     * the bag, and gemCount is read from it.
     */
    public ItemStats selectedRecipe;
    public ScriptSlot matEntry;

    public Vector recipes; // 宝石配方列表
    /**
     * Shared by synthesis, refine and cook, and never reset when the mode changes.
     */
    public int recipeIndex;

    public Image selectIcon;

    /**
     * In bag mode an index into itemList; in equipment mode a slot row from 0 to 3.
     */
    public int selectedIndex;
    public int tappedIndex;

    /**
     * True while the bag context menu is replaced by the sell menu; onBack and goBack read it to
     * choose which menu comes next.
     */
    public boolean sellMode;
    public int sellPrice;
    public int sellCount;

    /**
     * Row height, fontHeight + 6, fixed on the first draw.
     */
    public int itemH;
    public int listX;
    public int listY;
    public int listHeight;
    /**
     * Y of row 0. It moves up by itemH each time the list scrolls down a row, so row r is drawn at
     * listScrollY + r * itemH and the rows above listY are clipped away.
     */
    public int listScrollY; // 滚动偏移Y
    public int listStartY;
    public int visibleRows;
    public int highlightWidth;
    /**
     * Y where the description text starts. Paint methods lower it by 2 each frame to scroll the
     * text, and input resets it to UiLayout.textY.
     */
    public int contentY;
    /**
     * Top of the description area in the lower half of the frame, 7 px below the frame's middle.
     */
    public int detailTop;
    public int footerY;
    public int footerOffset;

    /**
     * Null until the first drawScreen, which derives itemH, listHeight and countX from it;
     * release() clears it so those are computed again.
     */
    public Font font;
    public int fontHeight;

    public String[] equipSlotLabels;
    public int pendingEquipSlot; // 待装备的槽位(-1=无)

    /**
     * These two keep the last drawn values, so a row whose slot has null data shows the text of
     * the row before it.
     */
    public String itemName;
    public String itemCountText; // 数量文本
    public int countX; // 数量X坐标
    public boolean awaitingKey; // 是否等待绑定按键
    /**
     * Last Graphics passed to drawScreen. The crafting key handlers use it to measure dialog text,
     * so they need a frame to have been drawn first.
     */
    public Graphics g;
    /**
     * When non-null it is drawn as a box over the panel, and the next key release or tap only
     * clears it.
     */
    public String message;

    public Image furnaceIcon;

    /**
     * Arrow geometry is rewritten by each crafting paint; handleTap tests taps against the values
     * from the last frame.
     */
    public int iconH;
    public int arrowY;
    public int rightArrowX;
    public int leftArrowX;
    public Image arrowIcon;
    public int arrowW;
    public int arrowH;

    public int gemCount; // 当前宝石数量
    /**
     * Synthesis or cooking cost row; its price, count, probability and productId are read.
     */
    public ShopItem recipeCost;

    /**
     * Confirmation dialog for crafting or skill binding. Its result is polled in the paint
     * methods, not delivered by a callback.
     */
    public Dialog confirmDialog;

    /**
     * Looked up once while null; after that paintSynthesis lowers crystalCount itself after each
     * attempt.
     */
    public ScriptSlot crystalEntry;
    public int crystalCount;


    public CraftPanel(BaseScreen parent, int mode)
    {
        // The panel covers the layout frame; every list and text position below is derived from
        // UiLayout's frame origin and size.
        super(UiLayout.frameWidth, UiLayout.frameHeight);
        new Label();

        // sellCount starts at 1 so the first sell menu offers a single unit.
        sellMode = false;
        itemList = new Vector();
        sellCount = 1;

        itemName = "";
        itemCountText = "";
        pendingEquipSlot = -1;
        // Example: frameY 20 and frameHeight 200 give a description top of 20 + 100 + 7 = 127.
        detailTop = UiLayout.frameY + UiLayout.frameHeight / 2 + 7;
        super.previousScreen = parent;
        this.mode = mode;
        // mode must be assigned before this call, because refresh picks its setup method by mode.
        refresh();
    }

    /**
     * Resets the list to the top and runs the setup for the current mode; selectedIndex is left as
     * it is. Modes 4 and 5 are not set up here; they are entered through openSynthesis and
     * openRefine.
     */
    public final void refresh()
    {
        // The bag is copied again on every refresh so the list reflects items gained or spent
        // since the last one.
        itemList = UiHelper.reverseVector(GameScreen.battle.bag);
        listX = UiLayout.frameX + 20;
        listY = UiLayout.frameY + 14 + UiLayout.titleBarHeight;
        listStartY = listY;
        // listScrollY equal to listY means no rows are scrolled away.
        listScrollY = listY;
        contentY = UiLayout.textY;
        setSoftKeys(0, 1);

        // The highlight image is loaded once per instance; the size calls discard their results.
        if (selectIcon == null)
        {
            selectIcon = ImageLoader.loadImageAltCached("ui_slct", false);
            selectIcon.getWidth();
            selectIcon.getHeight();
        }

        switch(this.mode)
        {
            case 1:
                this.initBag();
                break;
            case 2:
                this.initQuest();
                break;
            case 3:
                initEquip();
                break;
            case 6:
                openCook();
                break;
            default:
                break;
        }

        // Footer position depends on footerOffset, which is never set in this class.
        footerY = UiLayout.frameY + footerOffset + 70;
    }

    /**
     * Switches this instance to gem synthesis in place. It loads every row with type 11 from the
     * drug table, parsing row 0 as column names and each later row into an ItemStats through
     * setField. The table must return at least one data row, or elementAt(0) throws. The cost is
     * loaded for the first row; the left and right handlers reload it when recipeIndex changes.
     */
    public final void openSynthesis()
    {
        super.title = "\u7cbe\u70bc";
        setSoftKeys(4, 1);
        mode = 4;
        // Arrow and furnace images are cached in fields, so entering the mode again does not
        // reload them.
        if (arrowIcon == null)
        {
            arrowIcon = ImageLoader.loadImageAltCached("ui_arrow", false);
            arrowW = arrowIcon.getWidth();
            arrowH = arrowIcon.getHeight();
        }

        if (furnaceIcon == null)
        {
            furnaceIcon = ImageLoader.loadImageAlt("ui_danlu");
            furnaceIcon.getWidth();
            iconH = furnaceIcon.getHeight();
        }

        recipes = new Vector();
        String[][] filter = new String[][] { { "type", "", "=", "11", "", "" } };
        Vector table = UiHelper.loadTable(ResourcePaths.drugImagePath, filter, 1);
        String[] header = (String[]) table.elementAt(0);
        for(int row = 1; row < table.size(); ++row)
        {
            String[] values = (String[]) table.elementAt(row);
            ItemStats recipe = new ItemStats();

            // Columns are paired by position with the header, so a data row with more columns than
            // the header would throw ArrayIndexOutOfBoundsException.
            for(int col = 0; col < values.length; ++col)
            {
                recipe.setField(header[col], values[col]);
            }

            recipes.addElement(recipe);
        }

        loadProductCost(((ItemStats) recipes.elementAt(0)).itemId);
    }

    /**
     * Switches to cooking in place with the type 12 rows of the same table, parsed the same way as
     * in openSynthesis. loadCookRecipe then fills the cost, the stock counts and the product for
     * recipeIndex.
     */
    public final void openCook()
    {
        super.title = "\u70e4\u8089";
        mode = 6;
        cookRecipes = new Vector();
        if (arrowIcon == null)
        {
            arrowIcon = ImageLoader.loadImageAltCached("ui_arrow", false);
            arrowW = arrowIcon.getWidth();
            arrowH = arrowIcon.getHeight();
        }

        String[][] filter = new String[][] { { "type", "", "=", "12", "", "" } };
        Vector table = UiHelper.loadTable(ResourcePaths.drugImagePath, filter, 1);
        String[] header = (String[]) table.elementAt(0);
        for(int row = 1; row < table.size(); ++row)
        {
            String[] values = (String[]) table.elementAt(row);
            ItemStats recipe = new ItemStats();

            for(int col = 0; col < values.length; ++col)
            {
                recipe.setField(header[col], values[col]);
            }

            cookRecipes.addElement(recipe);
        }

        loadCookRecipe();
    }

    /**
     * Switches to refining for selectedItem, which must be an Equipment because findRefineRecipe
     * casts it. The gem list is the same type 11 set synthesis uses, and refineRecipe starts at
     * the first gem for the item's next level.
     */
    public final void openRefine()
    {
        super.title = "\u70bc\u5668";
        mode = 5;
        if (arrowIcon == null)
        {
            arrowIcon = ImageLoader.loadImageAltCached("ui_arrow", false);
            arrowW = arrowIcon.getWidth();
            arrowH = arrowIcon.getHeight();
        }

        recipes = new Vector();
        String[][] filter = new String[][] { { "type", "", "=", "11", "", "" } };
        Vector table = UiHelper.loadTable(ResourcePaths.drugImagePath, filter, 1);
        String[] header = (String[]) table.elementAt(0);
        for(int row = 1; row < table.size(); ++row)
        {
            String[] values = (String[]) table.elementAt(row);
            ItemStats recipe = new ItemStats();

            for(int col = 0; col < values.length; ++col)
            {
                recipe.setField(header[col], values[col]);
            }

            recipes.addElement(recipe);
        }

        refineRecipe = findRefineRecipe(((ItemStats) recipes.elementAt(0)).itemId, 0, selectedItem);
    }

    /**
     * Draws the frame through BaseScreen, then the current mode, then any message box on top.
     */
    public final void drawScreen(Graphics graphics)
    {
        this.g = graphics;
        super.drawScreen(graphics);
        // Font metrics are measured once. listHeight is fixed from whatever visibleRows is at that
        // moment, 4 after initBag or initEquip.
        if (font == null)
        {
            font = graphics.getFont();
            fontHeight = font.getHeight();
            itemH = fontHeight + 6;
            listHeight = itemH * visibleRows + 2;
            // Right-aligned count column that leaves room for four digits ("1234") inside the 20
            // px right margin and the 3 px border.
            countX = UiLayout.frameX + UiLayout.frameWidth - 3 - 20
                    - font.stringWidth("1234");
        }

        itemCount = itemList.size();
        // Keeps the cursor inside the list after the bag shrinks, for example after selling or
        // using the last unit of the bottom stack. With 6 items, 4 visible rows and index 5,
        // selling the last stack leaves 5 items, so the index becomes 4 and the list and scroll
        // bar shift down one row.
        if (itemCount > 0 && ((pendingEquipSlot != -1) || (mode == 1)))
        {
            if (selectedIndex > itemCount - 1)
            {
                selectedIndex = itemCount - 1;
                if (itemCount <= visibleRows)
                {
                    listScrollY = listStartY;
                }
                else if (itemCount > visibleRows)
                {
                    listScrollY += itemH;
                    scrollBar.scrollOffset += itemH;
                    scrollBar.totalHeight = itemCount * itemH;
                }
            }
        }

        graphics.setStrokeStyle(1);
        if (highlightWidth == 0)
        {
            // Highlight spans the frame minus the 3 px border and 20 px on each side, matching
            // listX.
            highlightWidth = UiLayout.frameWidth - 3 - 40;
        }

        switch(this.mode)
        {
            case 1:
                paintBag(graphics);
                break;
            case 2:
                paintHint(graphics);
                break;
            case 3:
                paintEquip(graphics);
                break;
            case 4:
                paintSynthesis(graphics);
                break;
            case 5:
                paintRefine(graphics);
                break;
            case 6:
                paintCook(graphics);
                break;
            default:
                break;
        }

        graphics.setStrokeStyle(0);
        if (message != null)
        {
            UiHelper.drawMessageBox(graphics, message);
        }
    }

    /**
     * Paints gem synthesis: the gem name with its bag count between two arrows, the furnace image,
     * the crystal total, the costs and the player's gold in the upper half, and the scrolling
     * description in the lower half. It also carries out a confirmed synthesis.
     */
    public final void paintSynthesis(Graphics graphics)
    {
        graphics.setColor(16777215);
        if (crystalEntry == null)
        {
            // The crystal stack is looked up only while the field is null; afterwards crystalCount
            // is kept up to date by this method alone.
            crystalEntry = findCrystalStack() == null ? null : findCrystalStack();
            crystalCount = crystalEntry == null ? 0 : crystalEntry.count;
        }

        selectedRecipe = (ItemStats) recipes.elementAt(recipeIndex);

        // The gem stack is searched again every frame, so its count follows bag changes made
        // elsewhere.
        matEntry = findStackByRecipe(selectedRecipe.itemId);
        gemCount = matEntry == null ? 0 : matEntry.count;
        arrowY = UiLayout.frameY + 70;
        int centerX = UiLayout.frameX + UiLayout.frameWidth / 2;
        String label = selectedRecipe.name + "(" + gemCount + "\u4e2a)";
        graphics.drawString(label, centerX, arrowY, 20);
        leftArrowX = centerX - arrowW - 4;
        rightArrowX = centerX + font.stringWidth(label) + 4;
        graphics.drawImage(arrowIcon, rightArrowX, arrowY, 20);
        // Transform 2 is Sprite.TRANS_MIRROR, which flips the right arrow image to draw the left
        // arrow. Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawRegion(arrowIcon, 0, 0, arrowW, arrowH, 2, leftArrowX, arrowY, 20);

        int iconY = UiLayout.frameY + UiLayout.frameHeight / 2 - iconH
                - fontHeight;
        graphics.drawImage(furnaceIcon, UiLayout.frameX + 15, iconY, 20);
        graphics.drawString(
                "(\u6676\u77f3\u603b\u91cf:" + crystalCount + ")",
                UiLayout.frameX + 3,
                UiLayout.frameY + UiLayout.frameHeight / 2 - fontHeight,
                20);
        int costX = UiLayout.frameX + UiLayout.frameWidth / 2;
        int costY = UiLayout.frameY + UiLayout.frameHeight / 2 - 2 * fontHeight;
        graphics.drawString("\u6d88\u8017:" + recipeCost.price + "\u91d1\u5e01", costX, costY, 20);
        graphics.drawString("\u6d88\u8017:" + recipeCost.count + "\u4e2a\u6676\u77f3", costX,
                costY + fontHeight, 20);
        String goldText = "\u91d1\u5e01:" + GameScreen.battle.gold;
        graphics.drawString(
                goldText,
                UiLayout.frameX + UiLayout.frameWidth / 2
                        - font.stringWidth(goldText) / 2,
                UiLayout.frameY + UiLayout.frameHeight - fontHeight, 20);
        graphics.setStrokeStyle(0);
        graphics.drawLine(UiLayout.frameX,
                UiLayout.frameY + UiLayout.frameHeight / 2,
                UiLayout.frameX + UiLayout.frameWidth,
                UiLayout.frameY + UiLayout.frameHeight / 2);

        // TextRenderer markup: each segment begins with a prefix such as "ds:" and ends with '|'.
        StringBuffer buf = new StringBuffer();
        buf.append("ds:");
        buf.append("br" + selectedRecipe.desc);
        buf.append('|');
        // Clips the text to the lower half, starting at detailTop, so lines scrolled above it
        // disappear.
        graphics.setClip(UiLayout.frameX, detailTop, UiLayout.frameWidth,
                UiLayout.frameHeight - detailTop - 15);
        // drawText returns the number of wrapped lines. The text moves up 2 px per frame until its
        // bottom passes detailTop, then jumps back. Example: detailTop 127, 3 lines of 16 px:
        // scrolling stops once contentY reaches 127 - 48 = 79, and the next frame restarts at
        // UiLayout.textY.
        int lines = TextRenderer.drawText(graphics, buf.toString(), UiLayout.frameX + 3,
                contentY, UiLayout.frameWidth - 6);
        // 说明文字向上滚动, 滚完后回到起点
        if (contentY > detailTop - lines * fontHeight)
            contentY -= 2;
        else
            contentY = UiLayout.textY;
        UiHelper.resetClip(graphics);
        // handleSynthKey opens the dialog; the outcome is applied here on the first frame after
        // confirmation. Gold and crystals are charged before the roll, so a failed attempt still
        // costs them. The dialog is closed and nulled so the outcome runs only once.
        if (confirmDialog != null && confirmDialog.confirmed)
        {
            GameScreen.battle.gold -= recipeCost.price;
            GameScreen.battle.addItem(crystalEntry.data, -recipeCost.count);
            crystalCount -= recipeCost.count;
            // UiHelper.chance decides success from the cost row's probability.
            if (UiHelper.chance(recipeCost.probability))
            {
                GameScreen.battle.addItem(selectedRecipe, 1);
                message = "\u5408\u6210\u6210\u529f,\u5f97\u5230"
                        + selectedRecipe.name + "\u4e00\u4e2a!";
            }
            else
            {
                message = "\u5408\u6210\u5931\u8d25!";
            }

            UiHelper.closeScreen(confirmDialog);
            confirmDialog = null;
        }
    }

    /**
     * Paints cooking: the looping fire animation, the product with the number already owned
     * between arrows, the material total with its cost, and the scrolling description. A confirmed
     * attempt is applied here in the same way as in paintSynthesis.
     */
    public final void paintCook(Graphics graphics)
    {
        graphics.setColor(16777215);
        // The animation is created and positioned once, a quarter of the frame across and two text
        // lines above the middle.
        if (animation == null)
        {
            animation = new Actor();
            animation.setProperty("afile", "ahuodui_ani");
            animation.setX(UiLayout.frameX + UiLayout.frameWidth / 4);
            animation.setY(UiLayout.frameY + UiLayout.frameHeight / 2 - 2 * fontHeight);
            animation.layout();
        }

        animation.paint(graphics, 0, 0);
        int centerX = UiLayout.frameX + UiLayout.frameWidth / 2;
        arrowY = UiLayout.frameY + 70;
        // cookedCount comes from the product stack found by loadCookRecipe and is raised locally
        // on each success.
        String label = roastRecipe.name + "(" + cookedCount + ")";
        graphics.drawString(label, centerX, arrowY, 20);
        leftArrowX = centerX - arrowW - 4;
        rightArrowX = centerX + font.stringWidth(label) + 4;
        graphics.drawImage(arrowIcon, rightArrowX, arrowY, 20);
        graphics.drawRegion(arrowIcon, 0, 0, arrowW, arrowH, 2, leftArrowX, arrowY, 20);
        String stockText = "(" + cookRecipe.name + "\u603b\u91cf:" + meatCount
                + "  \u6d88\u8017x" + recipeCost.count + ")";
        graphics.drawString(stockText, UiLayout.frameX + UiLayout.frameWidth / 2
                - font.stringWidth(stockText) / 2, UiLayout.frameY
                + UiLayout.frameHeight / 2 - fontHeight, 20);
        graphics.setStrokeStyle(0);
        graphics.drawLine(UiLayout.frameX,
                UiLayout.frameY + UiLayout.frameHeight / 2,
                UiLayout.frameX + UiLayout.frameWidth,
                UiLayout.frameY + UiLayout.frameHeight / 2);

        StringBuffer buf = new StringBuffer();
        buf.append("ds:");
        buf.append("br" + roastRecipe.desc);
        buf.append('|');
        graphics.setClip(UiLayout.frameX, detailTop, UiLayout.frameWidth,
                UiLayout.frameHeight - detailTop - 15);
        int lines = TextRenderer.drawText(graphics, buf.toString(), UiLayout.frameX + 3,
                contentY, UiLayout.frameWidth - 6);
        if (contentY > detailTop - lines * fontHeight)
            contentY -= 2;
        else
            contentY = UiLayout.textY;
        UiHelper.resetClip(graphics);
        // Material is charged before the roll. meatCount and cookedCount are adjusted here instead
        // of searching the bag again.
        if (confirmDialog != null && confirmDialog.confirmed)
        {
            meatCount -= recipeCost.count;
            GameScreen.battle.addItem(cookRecipe, -recipeCost.count);
            if (UiHelper.chance(recipeCost.probability))
            {
                GameScreen.battle.addItem(roastRecipe, 1);
                message = "\u70e4\u8089\u6210\u529f,\u5f97\u5230\u4e00\u4e2a"
                        + roastRecipe.name;
                ++cookedCount;
            }
            else
            {
                message = "\u70e4\u8089\u5931\u8d25!";
            }

            UiHelper.closeScreen(confirmDialog);
            confirmDialog = null;
        }
    }

    /**
     * Loads everything the cooking screen needs for recipeIndex. loadMaterialCost must run first,
     * since the lookups after it read recipeCost.productId. Missing stacks give counts of 0.
     */
    public final void loadCookRecipe()
    {
        loadMaterialCost(((ItemStats) cookRecipes.elementAt(recipeIndex)).itemId);
        cookProductEntry = findStackByMaterial(recipeCost.productId
                + "") == null ? null : findStackByMaterial(recipeCost.productId + "");
        cookedCount = cookProductEntry == null ? 0 : cookProductEntry.count;
        cookRecipe = (ItemStats) cookRecipes.elementAt(recipeIndex);
        cookStockEntry = findStackByMaterial(cookRecipe.itemId
                + "") == null ? null : findStackByMaterial(cookRecipe.itemId + "");
        meatCount = cookStockEntry == null ? 0 : cookStockEntry.count;
        // Builds the product item from its id with UiHelper.createItemWithData type 5, so its name
        // and description can be drawn and it can be added to the bag.
        roastRecipe = (ItemStats) UiHelper.createItemWithData(5, recipeCost.productId + "");
    }

    /**
     * Paints refining: the gem selector, the equipment name, the cost and gold in the upper half,
     * and below them the item's current stats followed by either the next level's stats or the
     * reason refining is blocked. It also applies a confirmed attempt.
     */
    public final void paintRefine(Graphics graphics)
    {
        graphics.setColor(16777215);
        if (furnaceIcon == null)
        {
            furnaceIcon = ImageLoader.loadImageAlt("ui_danlu");
            furnaceIcon.getWidth();
            iconH = furnaceIcon.getHeight();
        }

        // Copied on every frame, so refineEquip always matches selectedItem, including right after
        // an attempt changed it.
        refineEquip = new Equipment();
        refineEquip.copyFrom(selectedItem);
        selectedRecipe = (ItemStats) recipes.elementAt(recipeIndex);
        matEntry = findStackByRecipe(selectedRecipe.itemId);
        gemCount = matEntry == null ? 0 : matEntry.count;
        String label = selectedRecipe.name + "(" + gemCount + "\u4e2a)";
        int centerX = UiLayout.frameX + UiLayout.frameWidth / 2;
        arrowY = UiLayout.frameY + 70;
        leftArrowX = centerX - arrowW - 4;
        rightArrowX = centerX + font.stringWidth(label) + 4;
        graphics.drawString(label, centerX, arrowY, 20);
        graphics.drawImage(arrowIcon, rightArrowX, arrowY, 20);
        graphics.drawRegion(arrowIcon, 0, 0, arrowW, arrowH, 2, leftArrowX, arrowY, 20);
        graphics.drawString("\u88c5\u5907:" + refineEquip.name, UiLayout.frameX
                + UiLayout.frameWidth / 2, arrowY - fontHeight, 20);
        int iconY = UiLayout.frameY + UiLayout.frameHeight / 2 - iconH
                - fontHeight;
        graphics.drawImage(furnaceIcon, UiLayout.frameX + 15, iconY, 20);
        costText = "(\u6d88\u8017:" + refineRecipe.price + "\u91d1\u5e01 " + refineRecipe.count
                + "\u4e2a" + selectedRecipe.name + ")";
        graphics.drawString(costText, UiLayout.frameX + UiLayout.frameWidth / 2
                - font.stringWidth(costText) / 2, UiLayout.frameY
                + UiLayout.frameHeight / 2 - fontHeight, 20);
        String goldText = GameScreen.battle.gold + "\u91d1\u5e01";
        graphics.drawString(goldText, UiLayout.frameX + UiLayout.frameWidth / 2
                - font.stringWidth(goldText) / 2, UiLayout.frameY
                + UiLayout.frameHeight - fontHeight, 20);
        graphics.setStrokeStyle(0);
        graphics.drawLine(UiLayout.frameX,
                UiLayout.frameY + UiLayout.frameHeight / 2,
                UiLayout.frameX + UiLayout.frameWidth,
                UiLayout.frameY + UiLayout.frameHeight / 2);

        StringBuffer buf = new StringBuffer();
        // The "c:" segment sets a colour for the heading that follows it; the stats blocks come
        // from describeStats.
        buf.append("c:0xed2626|");
        buf.append("ds:");
        buf.append("br\u5f53\u524d\u7ea7\u522b");
        buf.append('|');
        buf.append("ds:");
        buf.append(refineEquip.describeStats());
        buf.append('|');
        String limitText;
        // An empty string from checkRefineLimit means refining is allowed, so the preview of the
        // next level is built. handleRefineKey makes the same check before it opens the dialog, so
        // nextRefineEquip has always been rebuilt by the time a confirmation arrives.
        if ((limitText = checkRefineLimit()).equals(""))
        {
            // 预览炼器后的属性
            nextRefineEquip = new Equipment();
            nextRefineEquip.copyFrom(selectedItem);
            applyRefine(nextRefineEquip, refineRecipe);
            buf.append("c:0xed2626|");
            buf.append("ds:");
            buf.append("br\u4e0b\u4e00\u7ea7\u522b");
            buf.append('|');
            buf.append("ds:");
            buf.append(nextRefineEquip.describeStats());
            buf.append('|');
        }
        else
        {
            buf.append("c:0xed2626|");
            buf.append("ds:");
            buf.append("br" + limitText);
            buf.append('|');
        }

        graphics.setClip(UiLayout.frameX, detailTop, UiLayout.frameWidth,
                UiLayout.frameHeight - detailTop - 15);
        int lines = TextRenderer.drawText(graphics, buf.toString(), UiLayout.frameX + 3,
                contentY, UiLayout.frameWidth - 6);
        if (contentY > detailTop - lines * fontHeight)
        {
            contentY -= 2;
        }
        else
        {
            contentY = UiLayout.textY;
        }

        UiHelper.resetClip(graphics);
        // Gold and gems are charged before the roll.
        if (confirmDialog != null && confirmDialog.confirmed)
        {
            GameScreen.battle.gold -= refineRecipe.price;
            GameScreen.battle.addItem(selectedRecipe, -refineRecipe.count);
            if (UiHelper.chance(refineRecipe.probability))
            {
                message = "\u70bc\u5668\u6210\u529f";
                // nextRefineEquip already has its level raised, so index equipLevel - 1 is the new
                // level's slot; the gem id stored there is what undoRefine later reads to find how
                // much to take back.
                nextRefineEquip.slots[nextRefineEquip.equipLevel - 1][1] = refineRecipe.gemId;
                selectedItem.copyFrom(nextRefineEquip);
                // Count 0 is passed with the updated item; the effect on the bag depends on
                // BattleScreen.addItem.
                GameScreen.battle.addItem(selectedItem, 0);
            }
            else
            {
                message = "\u70bc\u5668\u5931\u8d25!";
                // Failure penalty depends on the level before the attempt. At 6 every level is
                // removed; at 4 or 5 one level is removed and that level's gem id is cleared; at 3
                // or below the item is unchanged. Example: level 5 fails, undoRefine drops it to 4
                // using the gem in slots[4], then slots[4][1] is set to 0.
                if (refineEquip.equipLevel == 6)
                {
                    undoAllRefine(refineEquip);
                }
                else if (refineEquip.equipLevel > 3)
                {
                    undoRefine(refineEquip);
                    refineEquip.slots[refineEquip.equipLevel][1] = 0;
                }

                selectedItem.copyFrom(refineEquip);
                GameScreen.battle.addItem(selectedItem, 0);
            }

            // The level changed or stayed, so the row for the item's next level is looked up again
            // before the next frame.
            refineRecipe = findRefineRecipe(((ItemStats) recipes.elementAt(recipeIndex)).itemId, 0, selectedItem);
            UiHelper.closeScreen(confirmDialog);
            confirmDialog = null;
        }
    }

    /**
     * Paints the bag list with a highlight on the selected row, the details of the selected item
     * and of the equipment worn in the same slot, and the gold line. It also reacts to a confirmed
     * skill-binding dialog and creates the scroll bar.
     */
    public final void paintBag(Graphics graphics)
    {
        if (itemCount == 0)
        {
            selectedItem = null;
        }

        if (itemCount > 0)
        {
            Item current = ((ScriptSlot) itemList.elementAt(selectedIndex)).data;
            // Types 1 to 4 are equipment and are cast to Equipment; every other type is treated as
            // ItemStats.
            if (current.type <= 4)
            {
                selectedItem = (Equipment) current;
            }
            else
            {
                selectedItem = (ItemStats) current;
            }
        }

        graphics.setClip(listX, listY, UiLayout.frameWidth, listHeight);

        int row;
        Item data;
        ScriptSlot slot;
        // Every row is drawn, even those scrolled away; the clip set above shows only the
        // visibleRows window.
        for(row = 0; row < itemCount; ++row)
        {
            slot = (ScriptSlot) itemList.elementAt(row);
            data = slot.data;
            if (selectedIndex == row)
            {
                UiHelper.drawHorizontalTiled(graphics, listX, listScrollY + row
                        * itemH, highlightWidth, selectIcon);
            }

            // Equipment names take the colour for their quality; other rows keep the white left
            // from the previous row's count.
            if (data != null && data.type <= 4)
            {
                Equipment equip = (Equipment) data;
                graphics.setColor(UiLayout.colors[equip.quality]);
            }

            if (data != null)
            {
                itemName = data.name;
                itemCountText = slot.count + "";
            }

            graphics.drawString(itemName, listX + 4, listScrollY + row * itemH + 3, 20);
            graphics.setColor(16777215);
            graphics.drawString(itemCountText, countX, listScrollY + row * itemH + 3, 20);
        }

        // visibleRows + 1 lines frame the visible rows, one line above each row and one under the
        // last.
        for(row = 0; row < visibleRows + 1; ++row)
        {
            graphics.drawLine(listX, listY + row * itemH, UiLayout.frameX
                    + UiLayout.frameWidth - 3 - 20, listY + row * itemH);
        }

        graphics.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        if (selectedItem != null)
        {
            StringBuffer buf = buildDescription(selectedItem);
            int top = listY + listHeight;
            graphics.setClip(UiLayout.frameX, top, UiLayout.frameWidth, UiLayout.frameHeight - top
                    - 15);
            int lines = TextRenderer.drawText(graphics, buf.toString(), listX,
                    contentY, UiLayout.textX);
            // Null unless the selected item is equipment and something is worn in its slot. In
            // that case the worn item's stats are drawn under the selected item's text, and the
            // scroll length includes both blocks.
            StringBuffer equipInfo = buildEquipInfo(selectedItem);
            int totalLines = lines;
            if (equipInfo != null)
            {
                totalLines += TextRenderer.drawText(graphics, equipInfo.toString(), listX,
                        contentY + lines * fontHeight, UiLayout.textX);
            }

            if (contentY > top - totalLines * fontHeight)
            {
                contentY -= 2;
            }
            else
            {
                contentY = UiLayout.textY;
            }

            UiHelper.resetClip(graphics);
        }

        graphics.setColor(15066929);
        String goldText = "\u91d1\u5e01:" + GameScreen.battle.gold + "";
        graphics.drawString(
                goldText,
                UiLayout.screenWidth / 2 - font.stringWidth(goldText) / 2,
                UiLayout.frameY + UiLayout.frameHeight - fontHeight - 1, 20);
        graphics.setColor(0);
        // This dialog is the one opened after learning a skill. Confirming it sets awaitingKey, so
        // onBack opens the key-binding menu instead of the normal bag menu.
        if (confirmDialog != null && confirmDialog.confirmed)
        {
            // 学会技能后确认立即绑定
            awaitingKey = true;
            onBack();
            confirmDialog = null;
        }

        // Total height covers every row and the view covers visibleRows rows, so the bar knows how
        // far the list can scroll.
        if (scrollBar == null)
        {
            int barX = UiLayout.frameX + UiLayout.frameWidth - 3 - 16;
            scrollBar = new ScrollBar(barX, listY, itemList.size() * itemH,
                    visibleRows * itemH, itemH, listStartY);
        }

        scrollBar.paint(graphics);
    }

    /**
     * Paints the four equipment slots with labels, the worn item names coloured by quality, and
     * the stats of the highlighted slot's item.
     */
    public final void paintEquip(Graphics graphics)
    {
        graphics.setColor(16777215);
        int labelWidth = font.stringWidth(equipSlotLabels[0]);

        int row;
        for(row = 0; row < visibleRows; ++row)
        {
            if (selectedIndex == row)
            {
                UiHelper.drawHorizontalTiled(graphics, listX, listScrollY + row * itemH, highlightWidth,
                        selectIcon);
                // selectedItem follows the highlighted row here, during painting, so the equipment
                // menus act on whatever the last frame showed; rows 0 to 3 map to slotOne to
                // slotFour.
                if (row == 0)
                {
                    selectedItem = GameScreen.battle.slotOne;
                }
                else if (row == 1)
                {
                    selectedItem = GameScreen.battle.slotTwo;
                }
                else if (row == 2)
                {
                    selectedItem = GameScreen.battle.slotThree;
                }
                else if (row == 3)
                {
                    selectedItem = GameScreen.battle.slotFour;
                }
            }

            // Rows are drawn from listY rather than listScrollY, because this list never scrolls.
            graphics.drawString(equipSlotLabels[row], listX + 4, listY + row
                    * itemH + 3, 20);
        }

        BattleScreen battle = GameScreen.battle;
        if (battle.slotOne != null)
        {
            Equipment head = battle.slotOne;
            graphics.setColor(UiLayout.colors[head.quality]);
            graphics.drawString(battle.slotOne.name, listX + labelWidth + 4, listY + 3, 20);
        }

        if (battle.slotTwo != null)
        {
            Equipment body = battle.slotTwo;
            graphics.setColor(UiLayout.colors[body.quality]);
            graphics.drawString(battle.slotTwo.name, listX + labelWidth + 4, listY + itemH + 3, 20);
        }

        if (battle.slotThree != null)
        {
            Equipment weapon = battle.slotThree;
            graphics.setColor(UiLayout.colors[weapon.quality]);
            graphics.drawString(battle.slotThree.name, listX + labelWidth + 4, listY + 2
                    * itemH + 3, 20);
        }

        if (battle.slotFour != null)
        {
            Equipment feet = battle.slotFour;
            graphics.setColor(UiLayout.colors[feet.quality]);
            graphics.drawString(battle.slotFour.name, listX + labelWidth + 4, listY + 3
                    * itemH + 3, 20);
        }

        for(row = 0; row < visibleRows + 1; ++row)
        {
            graphics.drawLine(listX, listY + row * itemH, UiLayout.frameX
                    + UiLayout.frameWidth - 3 - 20, listY + row * itemH);
        }

        // An empty slot leaves selectedItem null and no description is drawn.
        if (selectedItem != null)
        {
            StringBuffer buf = new StringBuffer("ds:");
            buf.append(selectedItem.describeStats());
            buf.append('|');
            int top = listY + listHeight;
            graphics.setClip(UiLayout.frameX, top, UiLayout.frameWidth, UiLayout.frameHeight - top
                    - 15);
            int lines = TextRenderer.drawText(graphics, buf.toString(), listX,
                    contentY, UiLayout.textX);
            if (contentY > top - lines * fontHeight)
            {
                contentY -= 2;
            }
            else
            {
                contentY = UiLayout.textY;
            }

            UiHelper.resetClip(graphics);
        }

    }

    /**
     * Shows the task hint set by initQuest as wrapped text under the title bar.
     */
    public final void paintHint(Graphics graphics)
    {
        graphics.setColor(16777215);
        StringBuffer buf = new StringBuffer("ds:");
        buf.append(hint);
        buf.append('|');
        TextRenderer.drawText(graphics, buf.toString(),
                UiLayout.frameX + 6, UiLayout.frameY + 14 + UiLayout.titleBarHeight,
                UiLayout.textX);
    }

    /**
     * Key presses are ignored; all key handling happens on release.
     */
    public final void onKeyPressed(int keyCode, int action)
    {
    }

    /**
     * A visible message takes the key just to close itself. Otherwise action 99 and 98 are the
     * soft-key paths to handleOk and goBack, and any other action goes to the current mode's
     * handler.
     */
    public final void onKeyReleased(int keyCode, int action)
    {
        lastIndex = selectedIndex;
        if (message != null)
        {
            message = null;
        }
        else if (action == 99)
        {
            // && binds tighter than ||, so this reads leftKey != -1 || (rightKey != -1 &&
            // keyInverted); the same grouping applies to the back key below.
            if (leftKey != -1 || rightKey != -1
                    && FullScreenCanvas.keyInverted)
                handleOk();
        }
        else if (action == 98)
        {
            if (rightKey != -1 || leftKey != -1
                    && FullScreenCanvas.keyInverted)
                goBack();
        }
        else
        {
            switch(this.mode)
            {
                case 1:
                    handleBagKey(keyCode, action);
                    break;
                case 3:
                    handleEquipKey(keyCode, action);
                    break;
                case 4:
                    handleSynthKey(keyCode, action);
                    break;
                case 5:
                    handleRefineKey(keyCode, action);
                    break;
                case 6:
                    handleCookKey(keyCode, action);
                    break;
                default:
                    break;
            }

            // Any change of selection restarts the description scroll from the top.
            if (lastIndex != selectedIndex)
            {
                contentY = UiLayout.textY;
            }

        }
    }

    /**
     * Action 1 moves up, 6 moves down and 8 opens the menu for the selected item.
     */
    public final void handleBagKey(int keyCode, int action)
    {
        switch(action)
        {
            case 1:
                scrollUp();
                break;
            case 6:
                scrollDown();
                break;
            case 8:
                handleOk();
                break;
            default:
                break;
        }

    }

    /**
     * Moves the cursor up one row and scrolls the list when the cursor is already on the top
     * visible row. On the first item it wraps to the last.
     */
    public final void scrollUp()
    {
        if (selectedIndex > 0)
        {
            // True when the selected row sits exactly at the top of the view. Example: listY 40,
            // itemH 20, listScrollY 0 (two rows hidden) and index 2 give 0 + 40 == 40, so
            // listScrollY becomes 20 and the index becomes 1.
            if (listScrollY + selectedIndex * itemH == listY)
            {
                listScrollY += itemH;
                if (scrollBar.thumbIndex > 0)
                {
                    scrollBar.scrollOffset += scrollBar.itemHeight;
                }
            }

            --selectedIndex;
        }
        else
        {
            // 回绕到最后一项
            selectedIndex = itemCount - 1;
            if (scrollBar.pageCount > 0)
            {
                listScrollY = listY - (itemCount - visibleRows) * itemH;
                scrollBar.scrollOffset = listY - scrollBar.itemHeight
                        * scrollBar.pageCount;
            }
        }

    }

    /**
     * Moves the cursor down one row and scrolls the list when the new row would fall below the
     * view. On the last item it wraps to the first and scrolls back to the top.
     */
    public final void scrollDown()
    {
        if (selectedIndex < itemCount - 1)
        {
            ++selectedIndex;
            // Example: listY 40, itemH 20, 4 rows, listScrollY 40: moving to index 4 gives 40 + 80
            // == 40 + 80, so the list shifts up by one row to 20.
            if (selectedIndex > visibleRows - 1
                    && listScrollY + selectedIndex * itemH == listY
                            + visibleRows * itemH)
            {
                listScrollY -= itemH;
                if (scrollBar.thumbIndex < scrollBar.pageCount)
                {
                    scrollBar.scrollOffset -= scrollBar.itemHeight;
                }
            }
        }
        else
        {
            selectedIndex = 0;
            listScrollY = listY;
            if (scrollBar.pageCount > 0)
            {
                scrollBar.scrollOffset = listY;
            }
        }

    }

    /**
     * Cycles through the four slot rows, wrapping at both ends; actions 1 and 2 go up, 5 and 6 go
     * down.
     */
    public final void handleEquipKey(int keyCode, int action)
    {
        switch(action)
        {
            case 1:
            case 2:
                if (selectedIndex > 0)
                    --selectedIndex;
                else
                    selectedIndex = visibleRows - 1;
                break;
            case 5:
            case 6:
                if (selectedIndex < visibleRows - 1)
                    ++selectedIndex;
                else
                    selectedIndex = 0;
                break;
            case 8:
                handleOk();
                break;
            default:
                break;
        }

    }

    /**
     * Left and right pick the previous or next gem with wrap-around and look up its refine row
     * again. Fire checks, in order, an open message, checkRefineLimit, gold and gem count,
     * stopping at the first problem with a message, then opens the confirmation dialog that
     * paintRefine acts on.
     */
    public final void handleRefineKey(int keyCode, int action)
    {
        // The soft-key action is treated as fire, so both confirm the same way.
        if (action == 99)
        {
            action = 8;
        }

        switch(action)
        {
            case 2:
                if (recipeIndex > 0)
                    --recipeIndex;
                else
                    recipeIndex = recipes.size() - 1;

                contentY = UiLayout.textY;
                refineRecipe = findRefineRecipe(((ItemStats) recipes.elementAt(recipeIndex)).itemId, 0, selectedItem);
                break;
            case 5:
                if (recipeIndex < recipes.size() - 1)
                    ++recipeIndex;
                else
                    recipeIndex = 0;

                contentY = UiLayout.textY;
                refineRecipe = findRefineRecipe(((ItemStats) recipes.elementAt(recipeIndex)).itemId, 0, selectedItem);
                break;
            case 8:
                if (message != null)
                {
                    message = null;
                    return;
                }

                String limitText = checkRefineLimit();
                if (!limitText.equals(""))
                {
                    message = limitText;
                    return;
                }

                if (refineRecipe.price > GameScreen.battle.gold)
                {
                    message = "\u91d1\u5e01\u4e0d\u8db3!";
                    return;
                }

                // gemCount is the value computed by the last paintRefine frame.
                if (gemCount < refineRecipe.count)
                {
                    message = "\u5b9d\u77f3\u4e0d\u8db3!";
                    return;
                }

                String prompt = "ds:" + "\u672c\u6b21\u70bc\u5668\u9700\u8981\u6d88\u8017" + refineRecipe.price
                        + "\u91d1\u5e01\u548c" + refineRecipe.count + "\u4e2a"
                        + selectedRecipe.name + ",\u786e\u5b9a\u70bc\u5668?|";
                // The dialog is sized to the wrapped prompt plus 70 px and centred vertically.
                // Example: 2 lines at 16 px give 102 px.
                int lines = TextRenderer.measureWrapped(g, prompt, UiLayout.frameWidth - 6);
                int dialogH = lines * fontHeight + 70;
                confirmDialog = new Dialog(null, 3, "\u70bc\u5668\u88c5\u5907", prompt, UiLayout.frameX,
                        UiLayout.screenHeight / 2 - dialogH / 2, UiLayout.frameWidth, dialogH);
                confirmDialog.setSoftKeys(0, 1);
                confirmDialog.show();
                break;
            default:
                break;
        }

    }

    /**
     * Same flow as handleRefineKey for cooking: left and right change the recipe through
     * loadCookRecipe, and fire checks only that enough material is held before it asks for
     * confirmation.
     */
    public final void handleCookKey(int keyCode, int action)
    {
        if (action == 99)
        {
            action = 8;
        }

        switch(action)
        {
            case 2:
                if (recipeIndex > 0)
                    --recipeIndex;
                else
                    recipeIndex = cookRecipes.size() - 1;

                contentY = UiLayout.textY;
                loadCookRecipe();
                break;
            case 5:
                if (recipeIndex < cookRecipes.size() - 1)
                    ++recipeIndex;
                else
                    recipeIndex = 0;

                contentY = UiLayout.textY;
                loadCookRecipe();
                break;
            case 8:
                if (message != null)
                {
                    message = null;
                    return;
                }

                if (meatCount < recipeCost.count)
                {
                    message = "\u6750\u6599\u4e0d\u8db3!";
                    return;
                }

                String prompt = "ds:" + "\u672c\u6b21\u70e7\u70e4\u9700\u8981\u6d88\u8017" + recipeCost.count
                        + "\u4e2a" + cookRecipe.name + ",\u786e\u5b9a\u70e7\u70e4?|";
                int lines = TextRenderer.measureWrapped(g, prompt, UiLayout.frameWidth - 6);
                int dialogH = lines * fontHeight + 70;
                confirmDialog = new Dialog(null, 3, "\u70e4\u8089", prompt, UiLayout.frameX,
                        UiLayout.screenHeight / 2 - dialogH / 2, UiLayout.frameWidth, dialogH);
                confirmDialog.setSoftKeys(0, 1);
                confirmDialog.show();
                break;
            default:
                break;
        }

    }

    /**
     * Same flow for synthesis: left and right reload the cost row for the new gem, and fire checks
     * gold, then crystals, before it asks for confirmation.
     */
    public final void handleSynthKey(int keyCode, int action)
    {
        if (action == 99)
        {
            action = 8;
        }

        String prompt;
        switch(action)
        {
            case 2:
                if (recipeIndex > 0)
                    --recipeIndex;
                else
                    recipeIndex = recipes.size() - 1;

                contentY = UiLayout.textY;
                loadProductCost(((ItemStats) recipes.elementAt(recipeIndex)).itemId);
                break;
            case 5:
                if (recipeIndex < recipes.size() - 1)
                    ++recipeIndex;
                else
                    recipeIndex = 0;

                contentY = UiLayout.textY;
                loadProductCost(((ItemStats) recipes.elementAt(recipeIndex)).itemId);
                break;
            case 8:
                if (message != null)
                {
                    message = null;
                    return;
                }

                if (recipeCost.price > GameScreen.battle.gold)
                {
                    message = "\u91d1\u5e01\u4e0d\u8db3!";
                    return;
                }

                // crystalCount is the count kept by paintSynthesis, not a fresh bag search.
                if (recipeCost.count > crystalCount)
                {
                    message = "\u6676\u77f3\u4e0d\u8db3!";
                    return;
                }

                prompt = "ds:" + "\u672c\u6b21\u5408\u6210\u9700\u8981\u6d88\u8017" + recipeCost.price
                        + "\u91d1\u5e01," + recipeCost.count + "\u4e2a\u5b9d\u77f3,\u786e\u5b9a\u5408\u6210?|";
                int lines = TextRenderer.measureWrapped(g, prompt, UiLayout.frameWidth - 6);
                int dialogH = lines * fontHeight + 70;
                confirmDialog = new Dialog(null, 3, "\u5b9d\u77f3\u5408\u6210", prompt, UiLayout.frameX,
                        UiLayout.screenHeight / 2 - dialogH / 2, UiLayout.frameWidth, dialogH);
                confirmDialog.setSoftKeys(0, 1);
                confirmDialog.show();
                break;
            default:
                break;
        }

    }

    /**
     * Pointer presses are ignored; taps are handled in handleTap.
     */
    public final void onPointerPressed(int x, int y)
    {
    }

    /**
     * Handles a tap. A visible message is only closed. Otherwise BaseScreen.handleTap sets
     * pressState: 1 and 2 are routed like the soft keys, and any other tap is hit-tested against
     * the current mode's rows or arrows.
     */
    public final void handleTap(int x, int y)
    {
        if (message != null)
        {
            message = null;
        }
        else
        {
            super.handleTap(x, y);
            int row;
            if (pressState == 1)
            {
                onKeyReleased(-1, 99);
            }
            else if (pressState == 2)
            {
                onKeyReleased(-1, 98);
            }
            else
            {
                lastIndex = selectedIndex;
                if (mode == 1)
                {
                    if (UiHelper.rectContains(x, y, listX, listY, highlightWidth, visibleRows
                            * itemH))
                    {
                        for(row = 0; row < visibleRows; ++row)
                        {
                            if (UiHelper.rectContains(x, y, listX, listY + row
                                    * itemH, highlightWidth, itemH))
                            {
                                // The tapped row is offset by the rows scrolled away. Example:
                                // listScrollY = listY - 40 with itemH 20 means 2 hidden rows, so
                                // tapping visible row 1 selects index 3. Tapping the row that is
                                // already selected opens its menu.
                                tappedIndex = Math.abs(listScrollY - listY) / itemH
                                        + row;
                                if (tappedIndex == selectedIndex)
                                {
                                    onBack();
                                }

                                selectedIndex = tappedIndex;
                            }
                        }

                        // Tapping an empty visible row below the last item selects the last item.
                        if (selectedIndex > itemCount - 1)
                        {
                            selectedIndex = itemCount - 1;
                        }
                    }

                    // Taps on the scroll bar's arrow areas move one row, like the keys.
                    int hit = scrollBar.hitTest(x, y);
                    if (hit == 1)
                    {
                        scrollUp();
                    }
                    else if (hit == 2)
                    {
                        scrollDown();
                    }
                }
                else if (mode == 3)
                {
                    if (UiHelper.rectContains(x, y, listX, listY, highlightWidth, visibleRows
                            * itemH))
                    {
                        for(row = 0; row < visibleRows; ++row)
                        {
                            if (UiHelper.rectContains(x, y, listX, listY + row
                                    * itemH, highlightWidth, itemH))
                            {
                                // The equipment list never scrolls, so the visible row is the slot
                                // index.
                                tappedIndex = row;
                                if (tappedIndex == selectedIndex)
                                {
                                    onBack();
                                }

                                selectedIndex = tappedIndex;
                            }
                        }
                    }
                }
                else if (mode == 4)
                {
                    // Arrow rectangles come from the last painted frame.
                    if (UiHelper.rectContains(x, y, leftArrowX, arrowY, arrowW, arrowH))
                    {
                        handleSynthKey(-1, 2);
                    }
                    else if (UiHelper.rectContains(x, y, rightArrowX, arrowY, arrowW, arrowH))
                    {
                        handleSynthKey(-1, 5);
                    }
                }
                else if (mode == 5)
                {
                    if (UiHelper.rectContains(x, y, leftArrowX, arrowY, arrowW, arrowH))
                    {
                        handleRefineKey(-1, 2);
                    }
                    else if (UiHelper.rectContains(x, y, rightArrowX, arrowY, arrowW, arrowH))
                    {
                        handleRefineKey(-1, 5);
                    }
                }
                else if (mode == 6)
                {
                    if (UiHelper.rectContains(x, y, leftArrowX, arrowY, arrowW, arrowH))
                    {
                        handleCookKey(-1, 2);
                    }
                    else if (UiHelper.rectContains(x, y, rightArrowX, arrowY, arrowW, arrowH))
                    {
                        handleCookKey(-1, 5);
                    }
                }

                if (lastIndex != selectedIndex)
                {
                    contentY = UiLayout.textY;
                }

            }
        }
    }

    /**
     * The task's cartonName becomes the title and its name the hint; when the title is empty,
     * fixed text replaces both.
     */
    public final void initQuest()
    {
        super.title = GameScreen.instance.task.cartonName;
        hint = GameScreen.instance.task.name;
        if (this.title == null || this.title.equals(""))
        {
            this.title = "\u4efb\u52a1";
            hint = "\u8fd8\u6ca1\u6709\u63a5\u53d7\u4efb\u4f55\u4efb\u52a1!";
        }

    }

    /**
     * The bag shows four rows at a time.
     */
    public final void initBag()
    {
        setSoftKeys(6, 1);
        visibleRows = 4;
        super.title = "\u80cc\u5305";
        reloadItems();
    }

    public final void initEquip()
    {
        setSoftKeys(6, 1);
        visibleRows = 4;
        super.title = "\u88c5\u5907";
        // Four labels, one per slot. Row r shows the slot for equipment type r + 1, the same
        // mapping equipItem and handleSubMenu use.
        equipSlotLabels = new String[] { "\u5934\u90e8:", "\u8eab\u4f53:", "\u6b66\u5668:",
                "\u8db3\u90e8:" };
    }

    /**
     * Recalculates the player's stats, then rebuilds the list: the whole bag normally, or only
     * stacks of type pendingEquipSlot while an item is being picked for that slot. The scroll
     * bar's total height is updated so its range matches the new count.
     */
    public final void reloadItems()
    {
        GameScreen.battle.recalcStats();
        itemList = UiHelper.reverseVector(GameScreen.battle.bag);
        if (pendingEquipSlot != -1)
        {
            itemList = UiHelper.reverseVector(itemsOfType(pendingEquipSlot));
        }

        itemCount = itemList.size();
        if (scrollBar != null)
        {
            scrollBar.totalHeight = itemCount * itemH;
        }

    }

    /**
     * Opens the popup menu for the current state. In bag mode it opens the key-binding menu when
     * awaitingKey is set, the sell menu when sellMode is set, and the item's context menu
     * otherwise; with nothing selected and no binding pending it does nothing. In equipment mode
     * it offers one set of entries for an empty slot and another for a filled one.
     */
    public final void onBack()
    {
        if (mode == 1)
        {
            if (selectedItem == null || itemCount == 0)
            {
                if (!awaitingKey)
                {
                    return;
                }
            }

            if (awaitingKey)
            {
                // Four binding keys plus cancel; onItemAction also lets the matching number keys
                // pick them directly.
                String[] keys = new String[] { "1\u952e", "3\u952e", "7\u952e", "9\u952e", "\u53d6\u6d88" };
                popupMenu = new OptionMenu(null, keys, 1);
                popupMenu.setSoftKeys(2, 1);
            }
            else if (sellMode)
            {
                sellPrice = selectedItem.sellPrice;
                // owner is assigned only further down, when this method creates the sell menu.
                // While popupMenu is still the context menu, one unit is offered; when the sell
                // menu reopens, the slider value is used instead.
                if (popupMenu.owner == null)
                {
                    sellCount = 1;
                }
                else
                {
                    sellCount = popupMenu.sliderValue;
                    ScriptSlot slot = (ScriptSlot) itemList.elementAt(selectedIndex);
                    // The count is capped by the stack size. Example: unit price 30, slider at 5,
                    // stack of 3 gives sellCount 3 and a total of 90.
                    if (sellCount > slot.count)
                    {
                        sellCount = slot.count;
                    }

                    sellPrice = selectedItem.sellPrice * sellCount;
                }

                String countText = "\u6570\u91cf:" + sellCount;
                String[] items = new String[] { countText, "\u786e\u5b9a", "\u8fd4\u56de" };
                if (popupMenu.owner == null)
                {
                    popupMenu = new OptionMenu(null, items, 1);
                    popupMenu.owner = this;
                }
                else
                {
                    // The existing sell menu is reused and only its labels change, so the slider
                    // keeps its position.
                    popupMenu.setItems(items);
                }

                popupMenu.headerText = "\u603b\u4ef7:" + sellPrice;
            }
            else
            {
                buildMenu();
            }
        }
        else if (mode == 3)
        {
            String[] items;
            if (selectedItem == null)
            {
                items = new String[] { "\u88c5\u5907", "\u8fd4\u56de" };
            }
            else
            {
                items = new String[] { "\u66f4\u6362", "\u5378\u8f7d", "\u8fd4\u56de" };
            }

            popupMenu = new OptionMenu(null, items, 1);
        }

        // Every menu shown here reports choices to onItemAction.
        popupMenu.listener = this;
        popupMenu.show();
    }

    /**
     * Builds the context menu for selectedItem by type. Equipment, types 1 to 4, gets equip and
     * refine, plus sell unless it is being picked for a slot. Other items get entries by canUse
     * and type: 5 can be used, 10 leads to synthesis, 6 is a skill book that can be learned until
     * SkillMenu reports it learned, and 11 and 12 can only be sold. canUse 3 leaves only the back
     * entry.
     */
    public final void buildMenu()
    {
        String[] items = null;
        if (selectedItem.type >= 1
                && selectedItem.type <= 4)
        {
            if (pendingEquipSlot == -1)
                items = new String[] { "\u88c5\u5907", "\u70bc\u5668", "\u51fa\u552e", "\u8fd4\u56de" };
            else
                items = new String[] { "\u88c5\u5907", "\u70bc\u5668", "\u8fd4\u56de" };
        }
        else
        {
            ItemStats stats = (ItemStats) selectedItem;
            if (stats.canUse == 3)
                items = new String[] { "\u8fd4\u56de" };
            else if (selectedItem.type == 5)
                items = new String[] { "\u4f7f\u7528", "\u51fa\u552e", "\u8fd4\u56de" };
            else if (selectedItem.type == 10)
                items = new String[] { "\u7cbe\u70bc", "\u51fa\u552e", "\u8fd4\u56de" };
            else if (selectedItem.type == 11)
                items = new String[] { "\u51fa\u552e", "\u8fd4\u56de" };
            else if (selectedItem.type == 12)
                items = new String[] { "\u51fa\u552e", "\u8fd4\u56de" };
            else if (selectedItem.type == 6)
            {
                if (SkillMenu.isLearned(selectedItem.itemId))
                    items = new String[] { "\u51fa\u552e", "\u8fd4\u56de" };
                else
                    items = new String[] { "\u5b66\u4e60", "\u51fa\u552e", "\u8fd4\u56de" };
            }
        }

        popupMenu = new OptionMenu(null, items, 1);
    }

    /**
     * Puts the item back into the bag and clears the slot that matches its type. Returns false
     * only for null; any other item returns true, whatever its type.
     */
    public final boolean unequipItem(Item item)
    {
        if (item == null)
        {
            return false;
        }
        GameScreen.battle.addItem(item, 1);
        switch(item.type)
        {
            case 1:
                GameScreen.battle.slotOne = null;
                break;
            case 2:
                GameScreen.battle.slotTwo = null;
                break;
            case 3:
                GameScreen.battle.slotThree = null;
                break;
            case 4:
                GameScreen.battle.slotFour = null;
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Equips an item into the slot for its type. An occupied slot is emptied first with
     * unequipItem, then the new item is taken out of the bag with addItem(item, -1). The slot is
     * filled only when that call returns true, and the method returns whether it did.
     */
    public final boolean equipItem(Item item)
    {
        if (item == null)
        {
            return false;
        }
        boolean equipped = false;
        Equipment current = null;
        switch(item.type)
        {
            case 1:
                current = GameScreen.battle.slotOne;
                break;
            case 2:
                current = GameScreen.battle.slotTwo;
                break;
            case 3:
                current = GameScreen.battle.slotThree;
                break;
            case 4:
                current = GameScreen.battle.slotFour;
                break;
            default:
                break;
        }

        if (current == null)
        {
            if (GameScreen.battle.addItem(item, -1))
            {
                switch(item.type)
                {
                    case 1:
                        GameScreen.battle.slotOne = (Equipment) item;
                        break;
                    case 2:
                        GameScreen.battle.slotTwo = (Equipment) item;
                        break;
                    case 3:
                        GameScreen.battle.slotThree = (Equipment) item;
                        break;
                    case 4:
                        GameScreen.battle.slotFour = (Equipment) item;
                        break;
                    default:
                        break;
                }

                equipped = true;
            }
        }
        else
        {
            unequipItem(current);
            if (GameScreen.battle.addItem(item, -1))
            {
                switch(item.type)
                {
                    case 1:
                        GameScreen.battle.slotOne = (Equipment) item;
                        break;
                    case 2:
                        GameScreen.battle.slotTwo = (Equipment) item;
                        break;
                    case 3:
                        GameScreen.battle.slotThree = (Equipment) item;
                        break;
                    case 4:
                        GameScreen.battle.slotFour = (Equipment) item;
                        break;
                    default:
                        break;
                }

                equipped = true;
            }
        }

        return equipped;
    }

    /**
     * Callback from the popup menus. It turns the menu event into a label choice and passes it to
     * handleMenuChoice in bag mode or handleSubMenu in equipment mode.
     */
    public final void onItemAction(Label label, int keyCode, int action)
    {
        String choice = label.text;
        if (mode == 1 && awaitingKey)
        {
            // 数字键直接选择绑定位置
            if (keyCode == 49)
            {
                choice = "1\u952e";
                keyCode = 53;
            }
            else if (keyCode == 51)
            {
                choice = "3\u952e";
                keyCode = 53;
            }
            else if (keyCode == 55)
            {
                choice = "7\u952e";
                keyCode = 53;
            }
            else if (keyCode == 57)
            {
                choice = "9\u952e";
                keyCode = 53;
            }
        }

        // Only fire, key 53 or the soft-key action 99 confirm a choice; other keys are left to the
        // menu.
        if (action == 8 || keyCode == 53 || action == 99)
        {
            if (mode == 1)
            {
                handleMenuChoice(choice);
                return;
            }
            if (mode == 3)
            {
                handleSubMenu(choice);
            }
        }

    }

    /**
     * Carries out a bag menu choice, matched by its label text, so these labels must match the
     * ones built in buildMenu and onBack exactly. When done is set, the description scroll
     * restarts.
     */
    public final void handleMenuChoice(String choice)
    {
        boolean done = false;
        // While a binding is pending, every choice is read as a binding key. awaitingKey is
        // cleared even when SkillMenu.bindSlot fails or cancel is picked.
        if (awaitingKey)
        {
            Effect skill = (Effect) UiHelper.createItemWithData(9, skillId);
            boolean bound = false;
            if (choice.equals("1\u952e"))
            {
                bound = SkillMenu.bindSlot(1, skill);
            }
            else if (choice.equals("3\u952e"))
            {
                bound = SkillMenu.bindSlot(3, skill);
            }
            else if (choice.equals("7\u952e"))
            {
                bound = SkillMenu.bindSlot(7, skill);
            }
            else if (choice.equals("9\u952e"))
            {
                bound = SkillMenu.bindSlot(9, skill);
            }

            if (bound)
            {
                done = true;
                message = "\u6210\u529f\u7ed1\u5b9a\u6280\u80fd:" + skill.name;
            }

            awaitingKey = false;
            UiHelper.closeScreen(popupMenu);
        }
        else if (choice.equals("\u88c5\u5907"))
        {
            Equipment equip = (Equipment) selectedItem;
            // Equipment above the player's level is refused with a message before anything
            // changes.
            if (GameScreen.battle.level < equip.userLevel)
            {
                UiHelper.closeScreen(popupMenu);
                message = "\u7528\u6237\u7ea7\u522b\u8fbe\u5230" + equip.userLevel
                        + "\u7ea7\u540e\u624d\u80fd\u88c5\u5907\u6b64\u7269\u54c1!";
                return;
            }

            boolean equipped = equipItem(selectedItem);
            if (equipped)
            {
                reloadItems();
                // When the item was picked for a slot from the equipment screen, the panel returns
                // to that screen with the cursor on the slot that was filled.
                if (pendingEquipSlot != -1)
                {
                    selectedIndex = pendingEquipSlot - 1;
                    pendingEquipSlot = -1;
                    mode = 3;
                    refresh();
                }
                else
                {
                    done = true;
                    message = "\u88c5\u5907\u6210\u529f";
                }
            }

            UiHelper.closeScreen(popupMenu);
        }
        else if (choice.equals("\u70bc\u5668"))
        {
            UiHelper.closeScreen(popupMenu);
            // Refining switches this panel to mode 5 for the current selectedItem.
            openRefine();
        }
        else if (choice.equals("\u4f7f\u7528"))
        {
            boolean used = useItem();
            if (used)
            {
                reloadItems();
                message = "\u4f7f\u7528\u4e00\u4e2a" + selectedItem.name;
                done = true;
            }

            UiHelper.closeScreen(popupMenu);
        }
        else if (choice.equals("\u7cbe\u70bc"))
        {
            UiHelper.closeScreen(popupMenu);
            openSynthesis();
        }
        else if (choice.equals("\u51fa\u552e"))
        {
            // Sell closes the context menu and reopens through onBack, which now builds the sell
            // menu.
            sellMode = true;
            UiHelper.closeScreen(popupMenu);
            onBack();
        }
        else if (choice.equals("\u786e\u5b9a"))
        {
            // The sell menu's confirm entry.
            done = sellItem();
        }
        else if (choice.equals("\u5b66\u4e60"))
        {
            ItemStats book = (ItemStats) selectedItem;
            if (book.userLv > GameScreen.battle.level)
            {
                UiHelper.closeScreen(popupMenu);
                message = "\u7528\u6237\u7ea7\u522b\u8fbe\u5230" + book.userLv + "\u7ea7\u540e\u624d\u80fd\u5b66\u4e60\u8be5\u6280\u80fd!";
            }
            else
            {
                // Learning records the skill id, adds it to unlockedIds and consumes one book. It
                // then asks in a dialog owned by this panel whether to bind now; paintBag acts on
                // the answer.
                skillId = selectedItem.itemId;
                Effect skill = (Effect) UiHelper.createItemWithData(9, skillId);
                if (skill != null)
                {
                    UiHelper.closeScreen(popupMenu);
                    GameScreen.battle.unlockedIds.addElement(skill.itemId);
                    GameScreen.battle.addItem(selectedItem, -1);
                    reloadItems();
                    done = true;
                    repaintIfActive();
                    confirmDialog = new Dialog(this, 3, "\u6280\u80fd\u7ed1\u5b9a",
                            "ds:" + "\u6210\u529f\u5b66\u4e60\u6280\u80fd:" + skill.name + "|ds:br"
                                    + "\u662f\u5426\u7acb\u5373\u7ed1\u5b9a\u8be5\u6280\u80fd?|");
                    confirmDialog.setSoftKeys(0, 1);
                    confirmDialog.show();
                }
            }
        }
        else if (choice.equals("\u8fd4\u56de"))
        {
            UiHelper.closeScreen(popupMenu);
            // Back from the sell menu returns to the item's context menu.
            if (sellMode)
            {
                sellMode = false;
                onBack();
            }
        }

        if (done)
        {
            resetScroll();
        }

    }

    public final void resetScroll()
    {
        contentY = UiLayout.textY;
    }

    /**
     * Handles the equipment slot menu. Equip or replace switches to the bag filtered to the
     * selected slot's type, so the chosen item goes through handleMenuChoice and back here.
     * Unequip returns the item to the bag.
     */
    public final void handleSubMenu(String choice)
    {
        if (choice.equals("\u88c5\u5907") || choice.equals("\u66f4\u6362"))
        {
            // 切换到背包, 只列出该槽位可用的装备
            pendingEquipSlot = selectedIndex + 1;
            itemList = UiHelper.reverseVector(itemsOfType(pendingEquipSlot));
            UiHelper.closeScreen(popupMenu);
            if (itemList.size() > 0)
            {
                mode = 1;
                refresh();
                selectedIndex = 0;
            }
            else
            {
                // No matching items: the message depends on whether the slot is empty or already
                // holds one, and the full bag list is restored.
                if (selectedItem == null)
                {
                    message = "\u8be5\u88c5\u5907\u6ca1\u6709\u5e93\u5b58!";
                }
                else
                {
                    message = "\u8be5\u88c5\u5907\u60a8\u53ea\u6709\u4e00\u4ef6!";
                }

                itemList = UiHelper.reverseVector(GameScreen.battle.bag);
                pendingEquipSlot = -1;
            }
        }
        else if (choice.equals("\u5378\u8f7d"))
        {
            boolean removed = unequipItem(selectedItem);
            if (removed)
            {
                reloadItems();
                message = "\u5378\u8f7d\u6210\u529f!";
            }

            selectedItem = null;
            UiHelper.closeScreen(popupMenu);
        }
        else
        {
            UiHelper.closeScreen(popupMenu);
        }

    }

    /**
     * Applies the selected consumable and removes one from the bag, returning whether that removal
     * succeeded. Ids "18", "19" and "20" are timed buffs: the bonus is added only when their
     * expiry entry is -1, and using one again just restarts its timestamp. Example: using "19"
     * twice adds 100 to dpBase once. Other items add each non-zero bonus they carry.
     */
    public final boolean useItem()
    {
        ItemStats stats = (ItemStats) selectedItem;
        String id = stats.itemId;
        BattleScreen battle = GameScreen.battle;
        if (id.equals("18"))
        {
            if (BattleScreen.buffExpiry[0] == -1L)
            {
                battle.hitBase += 20;
            }

            BattleScreen.buffExpiry[0] = System.currentTimeMillis();
        }
        else if (id.equals("19"))
        {
            if (BattleScreen.buffExpiry[1] == -1L)
            {
                battle.dpBase += 100;
            }

            BattleScreen.buffExpiry[1] = System.currentTimeMillis();
        }
        else if (id.equals("20"))
        {
            if (BattleScreen.buffExpiry[2] == -1L)
            {
                battle.hpBase += 500;
            }

            BattleScreen.buffExpiry[2] = System.currentTimeMillis();
        }
        else
        {
            if (stats.hpBonus != 0)
            {
                battle.addHp(stats.hpBonus);
            }

            if (stats.dpBonus != 0)
            {
                battle.dpBase += stats.dpBonus;
            }

            if (stats.spBonus != 0)
            {
                battle.addSp(stats.spBonus);
            }

            if (stats.hitBonus != 0)
            {
                battle.hitBase += stats.hitBonus;
            }
        }

        // Stats are recalculated after the bonuses change, before the item is consumed.
        battle.recalcStats();
        return GameScreen.battle.addItem(stats, -1);
    }

    /**
     * Collects the bag stacks of one item type in bag order. A slot with null data ends the scan,
     * so any stacks after it are not included.
     */
    public final Vector itemsOfType(int type)
    {
        Vector result = new Vector();
        Vector bag = GameScreen.battle.bag;

        for(int i = 0; i < bag.size(); ++i)
        {
            ScriptSlot slot = (ScriptSlot) bag.elementAt(i);
            if (slot.data == null)
            {
                return result;
            }

            if (slot.data.type == type)
            {
                result.addElement(slot);
            }
        }

        return result;
    }

    /**
     * The confirm path shared by soft keys and taps. It clears a message first, and reopens the
     * key-binding menu if a binding is still pending. Crafting modes forward to their fire
     * handlers, the task hint closes the panel unless the keys are inverted, and the bag and
     * equipment screens open their menu.
     */
    public final void handleOk()
    {
        if (message != null)
        {
            message = null;
            if (awaitingKey)
            {
                onBack();
            }
        }
        else if (mode == 4)
        {
            handleSynthKey(-1, 8);
        }
        else if (mode == 5)
        {
            handleRefineKey(-1, 8);
        }
        else if (mode == 6)
        {
            handleCookKey(-1, 8);
        }
        else if (mode == 2)
        {
            if (!FullScreenCanvas.keyInverted)
            {
                UiHelper.closeScreen(this);
            }
        }
        else
        {
            onBack();
        }

    }

    /**
     * The back path. It clears a message, leaves the sell menu, leaves crafting, or closes the
     * panel. Crafting opened from the plain bag opens a new bag panel; crafting opened while
     * picking for a slot returns to the filtered list. Closing while picking for a slot reopens
     * this instance as the equipment screen.
     */
    public final void goBack()
    {
        if (message != null)
        {
            message = null;
        }
        else if (sellMode)
        {
            sellMode = false;
            onBack();
        }
        else if (mode == 4 || mode == 5)
        {
            if (pendingEquipSlot == -1)
            {
                CraftPanel bagPanel = new CraftPanel(null, 1);
                bagPanel.pendingEquipSlot = pendingEquipSlot;
                UiHelper.closeScreen(this);
                bagPanel.show();
            }
            else
            {
                itemList = UiHelper.reverseVector(itemsOfType(pendingEquipSlot));
                UiHelper.closeScreen(popupMenu);
                if (itemList.size() > 0)
                {
                    mode = 1;
                    refresh();
                    selectedIndex = 0;
                }
            }
        }
        else
        {
            UiHelper.closeScreen(this);
            if (pendingEquipSlot != -1)
            {
                mode = 3;
                refresh();
                show();
                pendingEquipSlot = -1;
            }
        }

    }

    /**
     * scrollBar.drag returns how many rows the thumb moved. The list follows the bar's offset and
     * the cursor moves by the same amount, clamped to the list. Example: index 1, delta 3, 3 items
     * gives index 2. Only active when the list has more than one page.
     */
    public final void onPointerDragged(int x, int y)
    {
        if (scrollBar != null && scrollBar.pageCount > 0)
        {
            int delta = scrollBar.drag(x, y);
            listScrollY = scrollBar.scrollOffset;
            selectedIndex += delta;
            if (selectedIndex < 0)
            {
                selectedIndex = 0;
            }
            else if (selectedIndex > itemList.size() - 1)
            {
                selectedIndex = itemList.size() - 1;
            }

            contentY = UiLayout.textY;
        }
    }

    /**
     * Equipment shows its describeStats text and other items their desc, wrapped as one
     * TextRenderer segment. The text comes from selectedItem.
     */
    public final StringBuffer buildDescription(Item item)
    {
        StringBuffer buf = new StringBuffer("ds:");
        if (selectedItem.type <= 4)
        {
            buf.append(selectedItem.describeStats());
        }
        else
        {
            buf.append(selectedItem.desc);
        }

        buf.append('|');
        return buf;
    }

    /**
     * Returns the stats of the item worn in the same slot as the given item, under a coloured
     * heading, or null when the item is not equipment or that slot is empty.
     */
    public final StringBuffer buildEquipInfo(Item item)
    {
        StringBuffer buf = new StringBuffer();
        Equipment worn = null;
        switch(item.type)
        {
            case 1:
                worn = GameScreen.battle.slotOne;
                break;
            case 2:
                worn = GameScreen.battle.slotTwo;
                break;
            case 3:
                worn = GameScreen.battle.slotThree;
                break;
            case 4:
                worn = GameScreen.battle.slotFour;
                break;
            default:
                break;
        }

        if (worn != null)
        {
            buf.append("c:0xeb1919|");
            buf.append("ds:");
            buf.append("\u5f53\u524d\u88c5\u5907:");
            buf.append('|');
            buf.append("c:0x000000");
            buf.append(worn.describeStats());
            buf.append('|');
            return buf;
        }
        else
        {
            return null;
        }
    }

    /**
     * Loads the first synthesis row whose productId matches into recipeCost. The table must return
     * at least one matching row, or elementAt(1) throws.
     */
    public final void loadProductCost(String productId)
    {
        recipeCost = new ShopItem();
        String[][] filter = new String[][] { { "productId", "", "=", productId, "", "" } };
        Vector table = UiHelper.loadTable(ResourcePaths.hechengImagePath, filter, 1);
        String[] header = (String[]) table.elementAt(0);
        String[] values = (String[]) table.elementAt(1);

        for(int col = 0; col < header.length; ++col)
        {
            recipeCost.setField(header[col], values[col]);
        }

    }

    /**
     * Same as loadProductCost but matches on materialId; used by cooking, which looks up its
     * recipe by the raw material.
     */
    public final void loadMaterialCost(String materialId)
    {
        recipeCost = new ShopItem();
        String[][] filter = new String[][] { { "materialId", "", "=", materialId, "", "" } };
        Vector table = UiHelper.loadTable(ResourcePaths.hechengImagePath, filter, 1);
        String[] header = (String[]) table.elementAt(0);
        String[] values = (String[]) table.elementAt(1);

        for(int col = 0; col < header.length; ++col)
        {
            recipeCost.setField(header[col], values[col]);
        }

    }

    // levelMode 为 0 时查找下一级的配方, 否则查找当前级别的
    public final GemItem findRefineRecipe(String gemId, int levelMode, Item item)
    {
        // The item must be an Equipment. Example: at equipLevel 2 with levelMode 0 the row with
        // weaponLv 3 is wanted.
        Equipment equip = (Equipment) item;
        int level = 0;
        if (levelMode == 0)
        {
            level = equip.equipLevel + 1;
        }
        else
        {
            level = equip.equipLevel;
        }

        GemItem recipe = null;
        String[][] filter = new String[][] { { "gemId", "", "=", gemId, "", "" } };
        Vector table = UiHelper.loadTable(ResourcePaths.qianghuaImagePath, filter, 1);
        String[] header = (String[]) table.elementAt(0);

        // The first row with the wanted weaponLv is returned. When none matches, the last row
        // parsed is returned, and null only when the table has no data rows.
        for(int row = 1; row < table.size(); ++row)
        {
            String[] values = (String[]) table.elementAt(row);
            recipe = new GemItem();

            for(int col = 0; col < header.length; ++col)
            {
                recipe.setField(header[col], values[col]);
            }

            if (recipe.weaponLv == level)
            {
                break;
            }
        }

        return recipe;
    }

    /**
     * Returns the first stack of type 10 in the order UiHelper.reverseVector gives, or null. Every
     * slot is expected to have non-null data.
     */
    public final ScriptSlot findCrystalStack()
    {
        ScriptSlot found = null;
        Vector stacks;
        if ((stacks = UiHelper.reverseVector(GameScreen.battle.bag)) != null)
        {
            for(int i = 0; i < stacks.size(); ++i)
            {
                ScriptSlot slot = (ScriptSlot) stacks.elementAt(i);
                Item data = slot.data;
                if (data.type == 10)
                {
                    return slot;
                }
            }

            return found;
        }
        return found;
    }

    /**
     * First stack whose item id equals the given id, or null; used for cooking stacks.
     */
    public final ScriptSlot findStackByMaterial(String id)
    {
        ScriptSlot found = null;
        Vector stacks;
        if ((stacks = UiHelper.reverseVector(GameScreen.battle.bag)) != null)
        {
            for(int i = 0; i < stacks.size(); ++i)
            {
                ScriptSlot slot = (ScriptSlot) stacks.elementAt(i);
                Item data = slot.data;
                if (data.itemId.equals(id))
                {
                    return slot;
                }
            }

            return found;
        }
        return found;
    }

    /**
     * Same search by item id, used for gem stacks in synthesis and refining.
     */
    public final ScriptSlot findStackByRecipe(String id)
    {
        ScriptSlot found = null;
        Vector stacks;
        if ((stacks = UiHelper.reverseVector(GameScreen.battle.bag)) != null)
        {
            for(int i = 0; i < stacks.size(); ++i)
            {
                ScriptSlot slot = (ScriptSlot) stacks.elementAt(i);
                Item data = slot.data;
                if (data.itemId.equals(id))
                {
                    return slot;
                }
            }

            return found;
        }
        return found;
    }

    /**
     * Removes sellCount units of selectedItem and, only when that succeeds, adds the total price
     * to gold, reloads the list, resets the slider to 1 and leaves sell mode. The menu closes
     * either way, and the result decides whether the description scroll restarts.
     */
    public final boolean sellItem()
    {
        boolean sold = true;
        if (GameScreen.battle.addItem(selectedItem, -sellCount))
        {
            GameScreen.battle.gold += sellPrice;
            message = "\u83b7\u5f97:" + sellPrice + "\u91d1\u5e01";
            reloadItems();
            popupMenu.sliderValue = 1;
            sellMode = false;
        }
        else
        {
            sold = false;
        }

        UiHelper.closeScreen(popupMenu);
        return sold;
    }

    /**
     * Drops references when the panel is released. Clearing font makes the next drawScreen measure
     * the layout again.
     */
    public final void release()
    {
        scrollBar = null;
        popupMenu = null;
        hint = null;
        title = null;
        selectedItem = null;
        itemName = null;
        itemCountText = null;
        font = null;
    }

    /**
     * Raises the level by one, capped at 7, and adds the bonus to the stat picked by the gem's
     * type: 1 attr, 2 hitRate, 3 ignoreDp, 4 addDp, 5 dodgeRate. The amount is read from
     * refineRecipe, so it must be the row for this gem and level.
     */
    public final void applyRefine(Equipment equip, GemItem gem)
    {
        if (equip.equipLevel < 7)
            ++equip.equipLevel;

        if (gem.type == 1)
            equip.attr += refineRecipe.addAtr;
        else if (gem.type == 2)
            equip.hitRate += refineRecipe.addAtr;
        else if (gem.type == 3)
            equip.ignoreDp += refineRecipe.addAtr;
        else if (gem.type == 4)
            equip.addDp += refineRecipe.addAtr;
        else if (gem.type == 5)
            equip.dodgeRate += refineRecipe.addAtr;
    }

    /**
     * Removes the top refine level. The gem id recorded in slots[equipLevel - 1] is looked up at
     * the current level (levelMode 1) to find the amount to subtract, and the stat is floored at
     * 0. Example: attr 30 with addAtr 40 becomes 0. Level 0 is left unchanged.
     */
    public final void undoRefine(Equipment equip)
    {
        int[][] slots = equip.slots;
        if (equip.equipLevel == 0)
            return;

        GemItem gem = findRefineRecipe((slots[equip.equipLevel - 1][1] + ""), 1, equip);

        if (equip.equipLevel > 0)
            --equip.equipLevel;

        if (gem.type == 1)
        {
            equip.attr -= gem.addAtr;
            if (equip.attr < 0)
                equip.attr = 0;
        }
        else if (gem.type == 2)
        {
            equip.hitRate -= gem.addAtr;
            if (equip.hitRate < 0)
                equip.hitRate = 0;
        }
        else if (gem.type == 3)
        {
            equip.ignoreDp -= gem.addAtr;
            if (equip.ignoreDp < 0)
                equip.ignoreDp = 0;
        }
        else if (gem.type == 4)
        {
            equip.addDp -= gem.addAtr;
            if (equip.addDp < 0)
                equip.addDp = 0;
        }
        else if (gem.type == 5)
        {
            equip.dodgeRate -= gem.addAtr;
            if (equip.dodgeRate < 0)
                equip.dodgeRate = 0;
        }
    }

    /**
     * Calls undoRefine once for every slot holding a gem id, and each call removes one level from
     * the top. Example: six filled slots at level 6 take the item down to level 0.
     */
    public final void undoAllRefine(Equipment equip)
    {
        int[][] slots = equip.slots;

        for(int i = 0; i < slots.length; ++i)
        {
            if (slots[i][1] != 0)
            {
                undoRefine(equip);
            }
        }
    }

    // 返回不能炼器的原因, 可以炼器时返回空串
    public final String checkRefineLimit()
    {
        // Checks run in order and the first failure wins: level 7 is the cap; weapons, type 3,
        // accept only gem types 1 to 3; other equipment rejects gem types 1 to 3, and gem type 5
        // fits only type 4. Gem type 4 fits any equipment except weapons.
        String result = "";
        if (refineEquip.equipLevel >= 7)
        {
            return "\u5df2\u7ecf\u8fbe\u5230\u6700\u9ad8\u7ea7\u522b,\u65e0\u9700\u70bc\u5668!";
        }
        if (selectedItem.type == 3
                && refineRecipe.type > 3)
        {
            return "\u8be5\u5b9d\u77f3\u4e0d\u80fd\u70bc\u5668\u6b66\u5668,\u8bf7\u9009\u62e9\u6b63\u786e\u7684\u5b9d\u77f3!";
        }
        if (selectedItem.type != 3)
        {
            if (refineRecipe.type == 1
                    || refineRecipe.type == 2
                    || refineRecipe.type == 3)
            {
                return "\u8be5\u5b9d\u77f3\u4e0d\u80fd\u70bc\u5668\u9632\u5fa1\u88c5\u5907,\u8bf7\u9009\u62e9\u6b63\u786e\u7684\u5b9d\u77f3!";
            }
            if (refineRecipe.type == 5
                    && selectedItem.type != 4)
            {
                return "\u8be5\u5b9d\u77f3\u53ea\u80fd\u70bc\u5668\u9774\u5b50!";
            }
        }
        return result;
    }
}
