/*
 * Shop screen listing items loaded from a consumable table and then an equipment table, priced in
 * gold in mode 0 and with a 元 price in mode 1. Mode 0 buys through a quantity menu and
 * tryPurchase, and offers a gold top-up when gold runs short. Mode 1 confirms through a dialog and
 * applies the item with useSelectedItem. Both list painters poll popup.confirmed, so a confirmed
 * dialog takes effect on the next paint. selectedIndex, scrollOffset and the scroll bar's offset
 * move together, and a showing message swallows the next key or tap.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemShop extends BaseScreen implements ButtonListener {
  public int visibleRows;
  public int lineHeight;
  
  /**
   * Reset to items.elementAt(selectedIndex) after each selection change; the buy paths read its
   * price and id.
   */
  public Item selectedItem;
  
  /**
   * Consumables first, then equipment, each in table order; it holds both ItemStats and Equipment,
   * which are cast to Item when read.
   */
  public Vector items;
  
  /**
   * Mode 0 quantity menu; its sliderValue is the quantity tryPurchase charges for, and a non-null
   * owner lets onBack reuse it.
   */
  public OptionMenu dialog;
  
  public int mode;
  
  /**
   * Set after a top-up; the tap or key that clears the next message then calls onBack and resets
   * this flag.
   */
  private boolean pendingDismiss;
  
  public int rowHeight;
  
  public int quantity;
  
  public int totalPrice;
  
  /**
   * Y of the scrolling description text; it moves up 2 px per paint and returns to UiLayout.textY
   * whenever the selection changes.
   */
  public int hintOffset;
  
  public String message;
  
  public int touchIndex;
  
  public ScrollBar scrollBar;
  
  public Image highlightImage;
  
  public int previousSelected;
  
  public int selectedIndex;
  
  public Font font;
  
  /**
   * Y at which item 0 is drawn: listY when unscrolled and one rowHeight less for each row
   * scrolled, so row i sits at scrollOffset + i * rowHeight.
   */
  public int scrollOffset;
  
  public int scrollStart;
  
  public int listWidth;
  
  public int listHeight;
  
  public int listX;
  
  public int listY;
  
  /**
   * Buy, shortfall or top-up dialog; the list painters poll its confirmed flag and clear popup
   * once they act.
   */
  public Dialog popup;
  
  public String goldText;
  
  public ItemShop(BaseScreen prev, int mode) {
    super(UiLayout.frameWidth, UiLayout.frameHeight);
    this.previousScreen = prev;
    // mode must be set before initLayout, which picks the title and item tables from it.
    this.mode = mode;
    initLayout();
  }
  
  /**
   * Only the first call loads the highlight image; geometry is recomputed on every call, and a
   * mode other than 0 or 1 returns without loading items.
   */
  public final void initLayout() {
    if (this.highlightImage == null)
      this.highlightImage = ImageLoader.loadImageAltCached("ui_slct", false); 
    // With frameX 0 and frameWidth 240 the list spans x 20 to 217, the separator lines end at 217
    // and the scroll bar starts at 221.
    this.listWidth = UiLayout.frameWidth - 3 - 40;
    this.listX = UiLayout.frameX + 20;
    this.listY = UiLayout.frameY + 14 + UiLayout.titleBarHeight;
    this.scrollStart = this.listY;
    this.scrollOffset = this.listY;
    this.hintOffset = UiLayout.textY;
    setSoftKeys(3, 1);
    switch (this.mode) {
      default:
        return;
      case 0:
        setupRandomShop();
        return;
      case 1:
        break;
    } 
    loadToolShop();
  }
  
  public final void setupRandomShop() {
    this.title = "随身商店";
    this.visibleRows = 5;
    loadRandomItems();
  }
  
  /**
   * Row 0 of each loaded table holds field names, which serve as setField keys for every later
   * row; drugImagePath rows become ItemStats and equipImagePath rows become Equipment.
   */
  public final void loadToolShop() {
    this.title = "道具商店";
    this.visibleRows = 5;
    this.items = new Vector();
    // This format differs from loadRandomItems only in its 1 versus 2 entry, which separates the
    // two shops' stock.
    String[][] format = { { "takeWay", "", "&", "1", "", "" } };
    Vector table = UiHelper.loadTable(ResourcePaths.drugImagePath, format, 1);
    String[] fieldNames = (String[])table.elementAt(0);
    for (int i = 1; i < table.size(); i++) {
      String[] record = (String[])table.elementAt(i);
      ItemStats stats = new ItemStats();
      for (int j = 0; j < record.length; j++) {
        stats.setField(fieldNames[j], record[j]);
      }
      this.items.addElement(stats);
    } 
    Vector rows = new Vector();
    String[][] equipFormat = { { "takeWay", "", "&", "1", "", "" } };
    Vector equipTable = UiHelper.loadTable(ResourcePaths.equipImagePath, equipFormat, 1);
    String[] equipFields = (String[])equipTable.elementAt(0);
    for (int k = 1; k < equipTable.size(); k++) {
      String[] er = (String[])equipTable.elementAt(k);
      Equipment equip = new Equipment();
      for (int m = 0; m < er.length; m++) {
        equip.setField(equipFields[m], er[m]);
      }
      // Equipment belonging to a suit gets its suit data loaded before it is listed.
      if (equip.suitId != 0)
        UiHelper.loadSuitInto(equip); 
      rows.addElement(equip);
    } 
    // Equipment is appended after all consumables, so the first equipment index equals the
    // consumable count.
    if (rows.size() > 0)
      for (int i = 0; i < rows.size(); i++)
        this.items.addElement(rows.elementAt(i));  
    // selectedIndex is still 0 on construction, so the first item is selected; an empty list makes
    // elementAt throw.
    this.selectedItem = (Item)this.items.elementAt(this.selectedIndex);
  }
  
  /**
   * Paints the frame, the mode's list, the selected item's scrolling description, the scroll bar,
   * the message box and the gold total; the three branches below differ only in which list painter
   * runs, and an unknown mode runs none.
   */
  public final void drawScreen(Graphics g) {
    // Metrics come from the first Graphics seen, e.g. lineHeight 16 gives rowHeight 22 and
    // listHeight 22 * 5 + 2 = 112.
    if (this.font == null) {
      this.font = g.getFont();
      this.lineHeight = this.font.getHeight();
      this.rowHeight = this.lineHeight + 6;
      this.listHeight = this.rowHeight * this.visibleRows + 2;
    } 
    g.setStrokeStyle(1);
    super.drawScreen(g);
    switch (this.mode) {
      default:
        UiHelper.resetClip(g);
        if (this.selectedItem != null) {
          // Equipment (type 4 or less) shows describeStats and other items show their desc,
          // wrapped in the same ds: ... | form the dialog texts use.
          StringBuffer text = new StringBuffer("ds:");
          if (this.selectedItem.type <= 4) {
            text.append(this.selectedItem.describeStats());
          } else {
            text.append(this.selectedItem.desc);
          } 
          text.append('|');
          int clipY = this.listY + this.listHeight + 2;
          g.setClip(UiLayout.frameX, clipY, UiLayout.frameWidth, UiLayout.frameHeight - clipY - 15);
          int drawn = TextRenderer.drawText(g, text.toString(), this.listX, this.hintOffset, UiLayout.textX);
          // Scrolls while the text bottom (hintOffset plus drawText's return times lineHeight) is
          // below clipY, then restarts; with clipY 150 and 3 lines of 16 it climbs 2 px per paint
          // until hintOffset reaches 102.
          if (this.hintOffset > clipY - drawn * this.lineHeight) {
            this.hintOffset -= 2;
          } else {
            this.hintOffset = UiLayout.textY;
          } 
          UiHelper.resetClip(g);
        } 
        // Built once, on the first paint when rowHeight is known, with content height items *
        // rowHeight, a window of visibleRows * rowHeight and a step of one row.
        if (this.scrollBar == null) {
          int barX = UiLayout.frameX + UiLayout.frameWidth - 3 - 16;
          this.scrollBar = new ScrollBar(barX, this.listY, this.items.size() * this.rowHeight, this.visibleRows * this.rowHeight, this.rowHeight, this.scrollStart);
        } 
        this.scrollBar.paint(g);
        if (this.message != null)
          UiHelper.drawMessageBox(g, this.message); 
        g.setColor(15066929);
        // Rebuilt every paint and centred on the screen one line above the frame's bottom; anchor
        // 20 is TOP | LEFT.
        this.goldText = (new StringBuffer()).append("金币:").append(GameScreen.battle.gold).toString();
        g.drawString(this.goldText, UiLayout.screenWidth / 2 - this.font.stringWidth(this.goldText) / 2, UiLayout.frameY + UiLayout.frameHeight - this.lineHeight - 1, 20);
        return;
      // Mode 0 paints the gold-priced list, which may also advance the shortfall and top-up
      // dialogs, before the shared overlay.
      case 0:
        paintRandomList(g);
        UiHelper.resetClip(g);
        if (this.selectedItem != null) {
          StringBuffer text = new StringBuffer("ds:");
          if (this.selectedItem.type <= 4) {
            text.append(this.selectedItem.describeStats());
          } else {
            text.append(this.selectedItem.desc);
          } 
          text.append('|');
          int clipY = this.listY + this.listHeight + 2;
          g.setClip(UiLayout.frameX, clipY, UiLayout.frameWidth, UiLayout.frameHeight - clipY - 15);
          int drawn = TextRenderer.drawText(g, text.toString(), this.listX, this.hintOffset, UiLayout.textX);
          if (this.hintOffset > clipY - drawn * this.lineHeight) {
            this.hintOffset -= 2;
          } else {
            this.hintOffset = UiLayout.textY;
          } 
          UiHelper.resetClip(g);
        } 
        if (this.scrollBar == null) {
          int barX = UiLayout.frameX + UiLayout.frameWidth - 3 - 16;
          this.scrollBar = new ScrollBar(barX, this.listY, this.items.size() * this.rowHeight, this.visibleRows * this.rowHeight, this.rowHeight, this.scrollStart);
        } 
        this.scrollBar.paint(g);
        if (this.message != null)
          UiHelper.drawMessageBox(g, this.message); 
        g.setColor(15066929);
        this.goldText = (new StringBuffer()).append("金币:").append(GameScreen.battle.gold).toString();
        g.drawString(this.goldText, UiLayout.screenWidth / 2 - this.font.stringWidth(this.goldText) / 2, UiLayout.frameY + UiLayout.frameHeight - this.lineHeight - 1, 20);
        return;
      case 1:
        break;
    } 
    // Mode 1 paints the 元-priced list, which may carry out a confirmed purchase, before the same
    // overlay.
    paintToolList(g);
    UiHelper.resetClip(g);
    if (this.selectedItem != null) {
      StringBuffer text = new StringBuffer("ds:");
      if (this.selectedItem.type <= 4) {
        text.append(this.selectedItem.describeStats());
      } else {
        text.append(this.selectedItem.desc);
      } 
      text.append('|');
      int clipY = this.listY + this.listHeight + 2;
      g.setClip(UiLayout.frameX, clipY, UiLayout.frameWidth, UiLayout.frameHeight - clipY - 15);
      int drawn = TextRenderer.drawText(g, text.toString(), this.listX, this.hintOffset, UiLayout.textX);
      if (this.hintOffset > clipY - drawn * this.lineHeight) {
        this.hintOffset -= 2;
      } else {
        this.hintOffset = UiLayout.textY;
      } 
      UiHelper.resetClip(g);
    } 
    if (this.scrollBar == null) {
      int barX = UiLayout.frameX + UiLayout.frameWidth - 3 - 16;
      this.scrollBar = new ScrollBar(barX, this.listY, this.items.size() * this.rowHeight, this.visibleRows * this.rowHeight, this.rowHeight, this.scrollStart);
    } 
    this.scrollBar.paint(g);
    if (this.message != null)
      UiHelper.drawMessageBox(g, this.message); 
    g.setColor(15066929);
    this.goldText = (new StringBuffer()).append("金币:").append(GameScreen.battle.gold).toString();
    g.drawString(this.goldText, UiLayout.screenWidth / 2 - this.font.stringWidth(this.goldText) / 2, UiLayout.frameY + UiLayout.frameHeight - this.lineHeight - 1, 20);
  }
  
  /**
   * Draws every item and lets the clip hide rows outside the list window, then advances the mode 0
   * dialog chain once popup is confirmed.
   */
  public final void paintRandomList(Graphics g) {
    g.setClip(this.listX, this.listY, UiLayout.frameWidth, this.listHeight);
    for (int i = 0; i < this.items.size(); i++) {
      Item item = (Item)this.items.elementAt(i);
      if (this.selectedIndex == i)
        UiHelper.drawHorizontalTiled(g, this.listX, this.scrollOffset + i * this.rowHeight, this.listWidth, this.highlightImage); 
      if (item.type <= 4) {
        // Equipment names take their quality colour; other names use the current colour, which is
        // white after the first row.
        Equipment equip = (Equipment)item;
        g.setColor(UiLayout.colors[equip.quality]);
      } 
      g.drawString(item.name, this.listX + 4, this.scrollOffset + i * this.rowHeight + 3, 20);
      g.setColor(16777215);
      String s = (new StringBuffer()).append(item.buyPrice).append("金币").toString();
      g.drawString(s, this.listX + this.listWidth - this.font.stringWidth(s), this.scrollOffset + i * this.rowHeight + 3, 20);
    } 
    // visibleRows + 1 separators at fixed y, e.g. 6 lines for 5 rows; they do not move with
    // scrollOffset.
    for (int row = 0; row < this.visibleRows + 1; row++)
      g.drawLine(this.listX, this.listY + row * this.rowHeight, UiLayout.frameX + UiLayout.frameWidth - 3 - 20, this.listY + row * this.rowHeight); 
    if (this.popup != null && this.popup.confirmed) {
      // A closed "not enough gold" prompt (type 3) leads on to the top-up offer
      if (this.popup.type == 3) {
        this.popup = new Dialog(this, 4, "充值金币", "ds:金钱立即增加20000金币,您将选择使用有示例服务商提供的全能助理业务,信息费2元/条,继续点播开始享受服务,返回则不扣费.|ds:br客服电话:|ds:br400-000-0000|");
        this.popup.setSoftKeys(0, 1);
        this.popup.show();
      } else {
        // The 20000 gold is added only when UiHelper.canReachAmount(2) returns true.
        if (UiHelper.canReachAmount(2))
          GameScreen.battle.gold += 20000; 
        this.message = "成功购买20000金币,请注意及时存盘!";
        this.popup = null;
        // Makes dismissing this message call onBack, reopening the quantity menu.
        this.pendingDismiss = true;
      } 
      return;
    } 
  }
  
  /**
   * Same drawing as paintRandomList with a 元 suffix; a confirmed dialog is checked for special
   * cases and otherwise applied through useSelectedItem, and clearing popup makes each
   * confirmation act once.
   */
  public final void paintToolList(Graphics g) {
    g.setClip(this.listX, this.listY, UiLayout.frameWidth, this.listHeight);
    for (int i = 0; i < this.items.size(); i++) {
      Item item = (Item)this.items.elementAt(i);
      if (this.selectedIndex == i)
        UiHelper.drawHorizontalTiled(g, this.listX, this.scrollOffset + i * this.rowHeight, this.listWidth, this.highlightImage); 
      if (item.type <= 4) {
        Equipment equip = (Equipment)item;
        g.setColor(UiLayout.colors[equip.quality]);
      } 
      g.drawString(item.name, this.listX + 4, this.scrollOffset + i * this.rowHeight + 3, 20);
      g.setColor(16777215);
      String s = (new StringBuffer()).append(item.buyPrice).append("元").toString();
      g.drawString(s, this.listX + this.listWidth - this.font.stringWidth(s), this.scrollOffset + i * this.rowHeight + 3, 20);
    } 
    for (int row = 0; row < this.visibleRows + 1; row++)
      g.drawLine(this.listX, this.listY + row * this.rowHeight, UiLayout.frameX + UiLayout.frameWidth - 3 - 20, this.listY + row * this.rowHeight); 
    if (this.popup != null && this.popup.confirmed) {
      // Item 21 is refused once the battle level reaches maxRetries.
      if ("21".equals(((Item)this.selectedItem).itemId) && GameScreen.battle.level >= GameScreen.battle.maxRetries) {
        this.message = "您的等级已达到上限,无法购买!";
        this.popup = null;
        return;
      } 
      // Item 22 chosen after the battle has ended closes the shop and opens a MapScreen without
      // calling useSelectedItem.
      if ("22".equals(((Item)this.selectedItem).itemId) && GameScreen.battle.ended) {
        UiHelper.closeScreen(this);
        MapScreen mapScr = new MapScreen();
        mapScr.show();
        this.popup = null;
        return;
      } 
    } else {
      return;
    } 
    // The boolean result is not used; the outcome shows only through message.
    useSelectedItem();
    this.popup = null;
  }
  
  /**
   * A showing message eats the tap. Otherwise pressState 1 acts as code 99 and pressState 2 as
   * code 98, list taps select a row or buy on the selected one, and scroll bar arrows act as codes
   * 1 and 6.
   */
  public final void handleTap(int x, int y) {
    if (this.message != null) {
      this.message = null;
      if (this.pendingDismiss) {
        onBack();
        this.pendingDismiss = false;
      } 
      return;
    } 
    super.handleTap(x, y);
    if (this.pressState == 1) {
      onKeyReleased(-1, 99);
      return;
    } 
    if (this.pressState == 2) {
      onKeyReleased(-1, 98);
      return;
    } 
    this.previousSelected = this.selectedIndex;
    if (UiHelper.rectContains(x, y, this.listX, this.listY, this.listWidth, this.visibleRows * this.rowHeight)) {
      for (int i = 0; i < this.visibleRows; i++) {
        if (UiHelper.rectContains(x, y, this.listX, this.listY + i * this.rowHeight, this.listWidth, this.rowHeight)) {
          // Rows scrolled plus visible row: with scrollOffset two rows above listY, tapping
          // visible row 1 gives index 3.
          this.touchIndex = Math.abs(this.scrollOffset - this.listY) / this.rowHeight + i;
          if (this.touchIndex == this.selectedIndex)
            if (this.mode == 0) {
              onBack();
            } else {
              askBuyItem();
            }  
          this.selectedIndex = this.touchIndex;
        } 
      } 
      // A tap on an empty row past the end yields too large an index; with 3 items the fourth
      // visible row maps to 3 and is clamped to 2.
      if (this.mode == 0) {
        if (this.selectedIndex > this.items.size() - 1)
          this.selectedIndex = this.items.size() - 1; 
      } else if (this.selectedIndex > this.items.size() - 1) {
        this.selectedIndex = this.items.size() - 1;
      } 
    } 
    // Hit 1 steps up as code 1, hit 2 steps down as code 6.
    int hit = this.scrollBar.hitTest(x, y);
    if (hit == 1) {
      onKeyReleased(-1, 1);
    } else if (hit == 2) {
      onKeyReleased(-1, 6);
    } 
    if (this.previousSelected != this.selectedIndex)
      this.hintOffset = UiLayout.textY; 
    this.selectedItem = (Item)this.items.elementAt(this.selectedIndex);
  }
  
  public final void onPointerPressed(int x, int y) {}
  
  public final void onKeyPressed(int key, int code) {}
  
  /**
   * A showing message is only dismissed; otherwise code 99 starts the mode's buy step, code 98
   * closes the screen, and other codes move the selection.
   */
  public final void onKeyReleased(int key, int code) {
    if (this.message != null) {
      this.message = null;
      if (this.pendingDismiss) {
        onBack();
        this.pendingDismiss = false;
      } 
      return;
    } 
    if (code == 99) {
      if (this.mode == 0) {
        onBack();
      } else {
        askBuyItem();
      } 
      return;
    } 
    if (code == 98) {
      UiHelper.closeScreen(this);
      return;
    } 
    this.previousSelected = this.selectedIndex;
    switch (this.mode) {
      case 0:
        moveRandomSelection(key, code);
        break;
      case 1:
        moveToolSelection(key, code);
        break;
      default:
        break;
    } 
    if (this.previousSelected != this.selectedIndex)
      this.hintOffset = UiLayout.textY; 
  }
  
  /**
   * Acts only when the bar has pages to scroll; drag returns the rows scrolled, which shift
   * selectedIndex within 0..size-1, e.g. index 1 plus 3 rows gives 4.
   */
  public final void onPointerDragged(int x, int y) {
    if (this.scrollBar != null && this.scrollBar.pageCount > 0) {
      int scrolled = this.scrollBar.drag(x, y);
      this.scrollOffset = this.scrollBar.scrollOffset;
      this.selectedIndex += scrolled;
      if (this.selectedIndex < 0) {
        this.selectedIndex = 0;
      } else if (this.selectedIndex > this.items.size() - 1) {
        this.selectedIndex = this.items.size() - 1;
      } 
      this.selectedItem = (Item)this.items.elementAt(this.selectedIndex);
      this.hintOffset = UiLayout.textY;
    } 
  }
  
  /**
   * Code 1 moves up and 6 down, both wrapping at the ends, and 8 opens the quantity menu;
   * scrollOffset and the scroll bar thumb follow so the selection stays visible.
   */
  public final void moveRandomSelection(int key, int code) {
    switch (code) {
      case 1:
        if (this.selectedIndex > 0) {
          // True when the selected row is the top visible one: with listY 50, rowHeight 22,
          // scrollOffset 6 and index 2, 6 + 66 = 72 = 50 + 22, so the list scrolls to 28.
          if (this.scrollOffset + (this.selectedIndex + 1) * this.rowHeight == this.listY + this.rowHeight) {
            this.scrollOffset += this.rowHeight;
            if (this.scrollBar.thumbIndex > 0)
              this.scrollBar.scrollOffset += this.scrollBar.itemHeight; 
          } 
          this.selectedIndex--;
        } else {
          this.selectedIndex = this.items.size() - 1;
          // Wrapping to the last item shows the last page: 8 items, 5 rows and rowHeight 22 give
          // listY - 66, so items 3 to 7 are visible.
          this.scrollOffset = this.listY - (this.items.size() - this.visibleRows) * this.rowHeight;
          this.scrollBar.scrollOffset = this.listY - this.scrollBar.itemHeight * this.scrollBar.pageCount;
        } 
        break;
      case 6:
        if (this.selectedIndex < this.items.size() - 1) {
          this.selectedIndex++;
          // The inner test is true when the new row lies just below the window: with listY 50,
          // rowHeight 22, scrollOffset 50 and new index 5, 50 + 110 = 160, so the list scrolls to
          // 28.
          if (this.selectedIndex > this.visibleRows - 1)
            if (this.scrollOffset + this.selectedIndex * this.rowHeight == this.listY + this.visibleRows * this.rowHeight) {
              this.scrollOffset -= this.rowHeight;
              if (this.scrollBar.thumbIndex < this.scrollBar.pageCount)
                this.scrollBar.scrollOffset -= this.scrollBar.itemHeight; 
            }  
        } else {
          this.selectedIndex = 0;
          this.scrollOffset = this.listY;
          this.scrollBar.scrollOffset = this.listY;
        } 
        break;
      case 8:
        if (this.message != null) {
          this.message = null;
          if (this.pendingDismiss) {
            onBack();
            this.pendingDismiss = false;
          } 
          return;
        } 
        onBack();
        break;
      default:
        break;
    } 
    this.selectedItem = (Item)this.items.elementAt(this.selectedIndex);
  }
  
  /**
   * Same stepping as moveRandomSelection, with the top-row test written directly and code 8
   * leading to askBuyItem.
   */
  public final void moveToolSelection(int key, int code) {
    switch (code) {
      case 1:
        if (this.selectedIndex > 0) {
          if (this.scrollOffset + this.selectedIndex * this.rowHeight == this.listY) {
            this.scrollOffset += this.rowHeight;
            if (this.scrollBar.thumbIndex > 0)
              this.scrollBar.scrollOffset += this.scrollBar.itemHeight; 
          } 
          this.selectedIndex--;
        } else {
          this.selectedIndex = this.items.size() - 1;
          this.scrollOffset = this.listY - (this.items.size() - this.visibleRows) * this.rowHeight;
          this.scrollBar.scrollOffset = this.listY - this.scrollBar.itemHeight * this.scrollBar.pageCount;
        } 
        break;
      case 6:
        if (this.selectedIndex < this.items.size() - 1) {
          this.selectedIndex++;
          if (this.selectedIndex > this.visibleRows - 1)
            if (this.scrollOffset + this.selectedIndex * this.rowHeight == this.listY + this.visibleRows * this.rowHeight) {
              this.scrollOffset -= this.rowHeight;
              if (this.scrollBar.thumbIndex < this.scrollBar.pageCount)
                this.scrollBar.scrollOffset -= this.scrollBar.itemHeight; 
            }  
        } else {
          this.selectedIndex = 0;
          this.scrollOffset = this.listY;
          this.scrollBar.scrollOffset = this.listY;
        } 
        break;
      case 8:
        askBuyItem();
        break;
      default:
        break;
    } 
    this.selectedItem = (Item)this.items.elementAt(this.selectedIndex);
  }
  
  public final void loadRandomItems() {
    this.items = new Vector();
    String[][] format = { { "takeWay", "", "&", "2", "", "" } };
    Vector table = UiHelper.loadTable(ResourcePaths.drugImagePath, format, 1);
    String[] fieldNames = (String[])table.elementAt(0);
    for (int i = 1; i < table.size(); i++) {
      String[] record = (String[])table.elementAt(i);
      ItemStats stats = new ItemStats();
      for (int j = 0; j < record.length; j++)
        stats.setField(fieldNames[j], record[j]); 
      this.items.addElement(stats);
    } 
    Vector rows = new Vector();
    String[][] equipFormat = { { "takeWay", "", "&", "2", "", "" } };
    Vector equipTable = UiHelper.loadTable(ResourcePaths.equipImagePath, equipFormat, 1);
    String[] equipFields = (String[])equipTable.elementAt(0);
    for (int k = 1; k < equipTable.size(); k++) {
      String[] er = (String[])equipTable.elementAt(k);
      Equipment equip = new Equipment();
      for (int m = 0; m < er.length; m++)
        equip.setField(equipFields[m], er[m]); 
      if (equip.suitId != 0)
        UiHelper.loadSuitInto(equip); 
      rows.addElement(equip);
    } 
    if (rows.size() > 0)
      for (int i = 0; i < rows.size(); i++)
        this.items.addElement(rows.elementAt(i));  
    this.selectedItem = (Item)this.items.elementAt(this.selectedIndex);
  }
  
  /**
   * Opens the quantity menu and is called only on mode 0 paths. An open menu (owner set) keeps its
   * slider quantity and gets new labels in place; otherwise a new menu starts at quantity 1. For
   * example, price 150 with quantity 3 gives the header 总价:450.
   */
  public final void onBack() {
    Vector options = new Vector();
    this.totalPrice = this.selectedItem.buyPrice;
    if (this.mode == 0) {
      // Reuse the quantity already chosen in an open menu
      if (this.dialog != null && this.dialog.owner != null) {
        this.quantity = this.dialog.sliderValue;
        this.totalPrice = this.selectedItem.buyPrice * this.quantity;
      } else {
        this.quantity = 1;
      } 
      String quantityLabel = (new StringBuffer()).append("数量:").append(this.quantity).toString();
      String[] labels = { quantityLabel, "确定", "返回" };
      for (int i = 0; i < labels.length; i++)
        options.addElement(new Label(labels[i])); 
      if (this.dialog != null && this.dialog.owner != null) {
        this.dialog.items = options;
      } else {
        this.dialog = new OptionMenu(null, options, 1);
        this.dialog.owner = this;
      } 
    } 
    this.dialog.headerText = (new StringBuffer()).append("总价:").append(this.totalPrice).toString();
    this.dialog.listener = this;
    this.dialog.show();
  }
  
  /**
   * Acts only for key 8, key 99 or index 53: 确定 buys in mode 0 before the menu closes, 返回 just
   * closes it, and the quantity row does nothing here.
   */
  public final void onItemAction(Label option, int index, int key) {
    if (option == null)
      return; 
    String text = option.text;
    if (key == 8 || index == 53 || key == 99) {
      if (text.equals("确定")) {
        if (this.mode == 0) {
          buySelected();
        } else {
          askBuyItem();
        } 
        UiHelper.closeScreen(this.dialog);
        return;
      } 
      if (text.equals("返回")) {
        UiHelper.closeScreen(this.dialog);
        return;
      } 
    } 
  }
  
  /**
   * Result 0 shows the gold shortfall prompt, which paintRandomList turns into the top-up offer
   * once it is confirmed; 1 reports the quantity and totalPrice, and 2 reports failure.
   */
  public final void buySelected() {
    int result = tryPurchase();
    if (result == 0) {
      this.popup = new Dialog(this, 3, "提示信息", "ds:金币不足|");
      this.popup.setSoftKeys(-1, 1);
      this.popup.show();
    } else if (result == 1) {
      this.message = (new StringBuffer()).append("成功购买").append(this.dialog.sliderValue).append("个").append(this.selectedItem.name).append(",花费:").append(this.totalPrice).toString();
    } else {
      this.message = "购买失败!";
    } 
  }
  
  /**
   * Returns 0 with nothing changed when the cost exceeds gold, 1 when addItem accepts, and 2 after
   * a refund when it refuses; price 100 times 3 with gold 250 gives 0, while with gold 400 it
   * leaves 100 and gives 1.
   */
  private int tryPurchase() {
    int cost = this.selectedItem.buyPrice * this.dialog.sliderValue;
    if (cost > GameScreen.battle.gold)
      return 0; 
    GameScreen.battle.gold -= cost;
    boolean added = GameScreen.battle.addItem(this.selectedItem, this.dialog.sliderValue);
    if (added)
      return 1; 
    GameScreen.battle.gold += cost;
    return 2;
  }
  
  /**
   * Applies a mode 1 item only when UiHelper.canReachAmount(buyPrice) is true, and otherwise
   * returns false with message untouched; ids 21 to 26 change battle state directly and any other
   * id is added as one item.
   */
  private boolean useSelectedItem() {
    String itemId = ((Item)this.selectedItem).itemId;
    BattleScreen battle = GameScreen.battle;
    if (UiHelper.canReachAmount(this.selectedItem.buyPrice)) {
      if ("21".equals(itemId)) {
        battle.addLevels(3);
        this.message = "成功连升三级,请注意及时存盘!";
        return true;
      } 
      if ("22".equals(itemId)) {
        battle.ended = true;
        this.message = "操作成功,请注意及时存盘!";
        return true;
      } 
      if ("23".equals(itemId)) {
        battle.paused = true;
        this.message = "成功购买魔法无限,请注意及时存盘!";
        return true;
      } 
      if ("24".equals(itemId)) {
        battle.gold += 30000;
        this.message = "成功购买30000金币,请注意及时存盘!";
        return true;
      } 
      if ("25".equals(itemId)) {
        battle.gold += 10000;
        this.message = "成功购买10000金币,请注意及时存盘!";
        return true;
      } 
      if ("26".equals(itemId)) {
        battle.bonusPercent = 50;
        this.message = "偷取经验提高50%,请注意及时存盘!";
        return true;
      } 
      // message is set before addItem runs and stays the same whatever addItem returns.
      this.message = "操作成功,请注意及时存盘!";
      return GameScreen.battle.addItem((Item)this.selectedItem, 1);
    } 
    return false;
  }
  
  /**
   * With a message showing this only clears it; items 22 and 23 are refused once their flag is
   * set, and otherwise a type 3 dialog opens, which paintToolList handles after it is confirmed.
   */
  public final void askBuyItem() {
    if (this.message != null) {
      this.message = null;
      return;
    } 
    if ((((Item)this.selectedItem).itemId.equals("22") && GameScreen.battle.ended) || (((Item)this.selectedItem).itemId.equals("23") && GameScreen.battle.paused)) {
      this.message = "您已经购买该道具了,无需再购买!";
      return;
    } 
    if (((Item)this.selectedItem).type >= 1 && ((Item)this.selectedItem).type <= 4) {
      Equipment equip = (Equipment)this.selectedItem;
      if (equip.suitId != 0)
        equip.describeStats(); 
    } 
    this.popup = new Dialog(this, 3, "购买道具", UiHelper.buildPromoText(this.selectedItem.buyPrice));
    this.popup.setSoftKeys(0, 1);
    this.popup.show();
  }
  
  /**
   * Nulls the list, menus, title, font and popup; scrollBar and highlightImage are left as they
   * are.
   */
  public final void release() {
    this.selectedItem = null;
    this.dialog = null;
    this.items = null;
    this.items = null;
    this.title = null;
    this.font = null;
    this.popup = null;
  }
}
