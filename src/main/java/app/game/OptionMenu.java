/*
 * Shows a centred menu of Label items drawn as button images in `columns` columns and reports
 * activity to a ButtonListener. drawScreen sizes and centres the frame once, on the first draw
 * while font is null. drawItems then recomputes the grid origin each frame and, for a
 * single-column menu with an owner, the arrow positions. handleTap hit-tests against those drawn
 * positions, so taps map correctly only after a draw. Key releases move selectedIndex over a
 * keypad-shaped grid or, with one column, step sliderValue; every release ends by passing the
 * index to activateItem.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionMenu extends BaseScreen {
   /**
    * Set through setOwner; single-column slider changes call its onBack, and a CraftPanel owner is
    * reset when action 98 closes the menu.
    */
   public BaseScreen owner;
   public Vector items = new Vector();
   /**
    * Cached count of items; navigation wraps and clamps against this rather than the Vector's live
    * size.
    */
   public int itemCount;
   /**
    * Four rows for any multi-column menu, matching the twelve keypad-mapped indices; a
    * single-column menu gets one row per item.
    */
   public int rows;
   /**
    * Zero-based index into items; in single-column mode handleTap also treats it as the selected
    * row.
    */
   public int selectedIndex;
   public Image buttonImage;
   public Image arrowImage;
   public int menuX;
   public int contentY = 0;
   public int arrowY;
   public String hint;
   public ButtonListener listener;
   /**
    * Key 5 selects index 4 only when this equals 1.
    */
   public int fastKeyEnabled;
   public int arrowWidth;
   public int arrowHeight;
   public int contentX = 0;
   public int menuWidth = 0;
   public int lineHeight;
   public int menuHeight;
   public int buttonWidth;
   public Font font;
   public int menuY;
   public int itemWidth;
   public int itemHeight = 0;
   public int buttonHeight;
   public int arrowLeftX;
   public int arrowRightX;
   public int itemGap = 4;
   /**
    * Kept between 1 and 50 by the single-column left and right handling.
    */
   public int sliderValue = 1;
   public String headerText;
   public int columns;

   /**
    * With one column, rows = itemCount / 1, so a five-item list gets five rows; any other column
    * count gets four rows.
    */
   public OptionMenu(BaseScreen parent, Vector items, int columns) {
      this.previousScreen = parent;
      this.items = items;
      this.itemCount = items.size();
      this.columns = columns;
      if (columns != 1) {
         this.rows = 4;
      } else {
         this.rows = this.itemCount / columns;
      }

      if (this.buttonImage == null) {
         this.buttonImage = ImageLoader.loadImageAltCached("ui_button", false);
         this.buttonWidth = this.buttonImage.getWidth();
         this.buttonHeight = this.buttonImage.getHeight();
      }

   }

   /**
    * A null or empty text array leaves items as the empty Vector, so drawing and tapping return at
    * once.
    */
   public OptionMenu(BaseScreen parent, String[] texts, int columns) {
      if (texts != null && texts.length != 0) {
         this.previousScreen = parent;
         this.setItems(texts);
         this.itemCount = texts.length;
         this.columns = columns;
         if (columns != 1) {
            this.rows = 4;
         } else {
            this.rows = this.itemCount / columns;
         }

         if (this.buttonImage == null) {
            this.buttonImage = ImageLoader.loadImageAltCached("ui_button", false);
            this.buttonWidth = this.buttonImage.getWidth();
            this.buttonHeight = this.buttonImage.getHeight();
         }

      }
   }

   /**
    * Replaces the current items with one Label per text, in order; an empty array leaves the
    * existing items untouched.
    */
   public final void setItems(String[] texts) {
      if (this.items == null || texts.length == 0) {
         return;
      }

      Object label = null;
      this.items.removeAllElements();

      for (int i = 0; i < texts.length; ++i) {
         Label item = new Label(texts[i]);
         this.items.addElement(item);
      }

   }

   public OptionMenu() {
   }

   public final void drawScreen(Graphics graphics) {
      if (this.items == null || this.items.size() == 0) {
         return;
      }

      // Layout is computed once, keyed on font still being null, so later changes to rows, columns
      // or button size do not resize the frame.
      if (this.font == null) {
         this.font = graphics.getFont();
         this.lineHeight = this.font.getHeight();
         this.itemHeight = this.buttonHeight;
         // Example: 4 rows of 30-pixel buttons, a gap of 4 and a title bar of 20 give 120 + 12 +
         // 40 = 172 pixels.
         this.menuHeight = this.rows * this.itemHeight + (this.rows - 1) * this.itemGap + UiLayout.titleBarHeight * 2;
         this.menuY = UiLayout.screenHeight / 2 - this.menuHeight / 2;
         this.itemWidth = this.buttonWidth;
         // Adds 30 pixels of side margin to the grid; for example, 3 columns of 60 give 180 + 8 +
         // 30 = 218.
         this.menuWidth = this.columns * this.itemWidth + (this.columns - 1) * this.itemGap + 6 + 24;
         this.menuX = UiLayout.screenWidth / 2 - this.menuWidth / 2;
         this.font.stringWidth("宽");
      }

      UiHelper.drawFrame(graphics, this.menuX, this.menuY, this.menuWidth, this.menuHeight, 1747367);
      this.drawItems(graphics);
      // The hint is drawn as a title 52 pixels wider than its text, 7 pixels below the frame's
      // top.
      if (this.hint != null && !this.hint.equals("")) {
         graphics.setColor(16777215);
         int titleY = this.menuY + 7;
         int titleWidth = this.font.stringWidth(this.hint) + 52;
         UiHelper.drawTitle(graphics, titleY, titleWidth, this.hint);
      }

   }

   public final void onKeyPressed(int keyCode, int action) {
   }

   /**
    * Every release ends in activateItem with the possibly updated selectedIndex, so the listener
    * sees navigation keys as well as selection.
    */
   public final void onKeyReleased(int keyCode, int action) {
      // Action 98 closes the menu, first clearing sell mode on a CraftPanel owner; the key
      // handling below still runs afterwards.
      if (action == 98) {
         if (this.owner != null && this.owner instanceof CraftPanel) {
            CraftPanel panel;
            (panel = (CraftPanel)this.owner).sellMode = false;
            panel.onBack();
         }

         UiHelper.closeScreen(this);
      }

      switch(keyCode) {
         // Key codes 48 to 57 are the digit keys, 42 is star and 35 is pound. In grid mode they
         // map to cells as on a phone keypad: 1 to 3 give indices 0 to 2, and star, 0 and pound
         // give 9 to 11. Star, 0 and pound set their index in single-column mode too.
         case 35:
            this.selectedIndex = 11;
            break;
         case 42:
            this.selectedIndex = 9;
            break;
         case 48:
            this.selectedIndex = 10;
            break;
         case 49:
            if (this.columns != 1) {
               this.selectedIndex = 0;
            }
            break;
         // With one column, key 2 moves up and wraps from the first item to the last.
         case 50:
            if (this.columns == 1) {
               --this.selectedIndex;
               if (this.selectedIndex < 0) {
                  this.selectedIndex = this.itemCount - 1;
               }
            } else {
               this.selectedIndex = 1;
            }
            break;
         case 51:
            if (this.columns != 1) {
               this.selectedIndex = 2;
            }
            break;
         // With one column, key 4 lowers sliderValue, stopping at 1, and notifies the owner.
         case 52:
            if (this.columns == 1) {
               if (this.sliderValue > 1) {
                  --this.sliderValue;
                  if (this.owner != null) {
                     this.owner.onBack();
                  }
               }
            } else {
               this.selectedIndex = 3;
            }
            break;
         case 53:
            if (this.fastKeyEnabled == 1) {
               this.selectedIndex = 4;
            }
            break;
         // With one column, key 6 raises sliderValue up to 50 and notifies the owner.
         case 54:
            if (this.columns == 1) {
               if (this.sliderValue < 50) {
                  ++this.sliderValue;
                  if (this.owner != null) {
                     this.owner.onBack();
                  }
               }
            } else {
               this.selectedIndex = 5;
            }
            break;
         case 55:
            if (this.columns != 1) {
               this.selectedIndex = 6;
            }
            break;
         // With one column, key 8 moves down and wraps from the last item to the first.
         case 56:
            if (this.columns == 1) {
               ++this.selectedIndex;
               if (this.selectedIndex > this.itemCount - 1) {
                  this.selectedIndex = 0;
               }
            } else {
               this.selectedIndex = 7;
            }
            break;
         case 57:
            if (this.columns != 1) {
               this.selectedIndex = 8;
            }
            break;
         default:
            // Game actions follow the MIDP Canvas values: 2 left, 5 right, 1 up, 6 down. Left and
            // right step the slider with one column, or move the selection by one with wrap in a
            // grid.
            if (action == 2) {
               if (this.columns == 1) {
                  if (this.sliderValue > 1) {
                     --this.sliderValue;
                     if (this.owner != null) {
                        this.owner.onBack();
                     }
                  }
               } else {
                  --this.selectedIndex;
                  if (this.selectedIndex < 0) {
                     this.selectedIndex = this.itemCount - 1;
                  }
               }
            }

            if (action == 5) {
               if (this.columns == 1) {
                  if (this.sliderValue < 50) {
                     ++this.sliderValue;
                     if (this.owner != null) {
                        this.owner.onBack();
                     }
                  }
               } else {
                  ++this.selectedIndex;
                  if (this.selectedIndex > this.itemCount - 1) {
                     this.selectedIndex = 0;
                  }
               }
            }

            // Moving up in the grid subtracts a row, but index 1 or 2 jumps to 9 or 10 instead.
            // Any other negative result wraps to the last item, e.g. index 0 with 12 items gives
            // 11.
            if (action == 1) {
               if (this.columns == 1) {
                  this.selectedIndex -= this.columns;
               } else if (this.selectedIndex == 1) {
                  this.selectedIndex = 9;
               } else if (this.selectedIndex == 2) {
                  this.selectedIndex = 10;
               } else {
                  this.selectedIndex -= this.columns;
               }

               if (this.selectedIndex < 0) {
                  this.selectedIndex = this.itemCount - 1;
               }
            }

            // Moving down adds a row, sending 9 and 10 back to 1 and 2, and wraps to 0 past the
            // end: 7 goes to 10, while 11 goes to 14 and wraps to 0.
            if (action == 6) {
               if (this.columns == 1) {
                  this.selectedIndex += this.columns;
               } else if (this.selectedIndex == 9) {
                  this.selectedIndex = 1;
               } else if (this.selectedIndex == 10) {
                  this.selectedIndex = 2;
               } else {
                  this.selectedIndex += this.columns;
               }

               if (this.selectedIndex > this.itemCount - 1) {
                  this.selectedIndex = 0;
               }
            }
      }

      // Clamps fixed indices that lie beyond a short list, such as pound on an 8-item menu, which
      // gives 7.
      if (this.selectedIndex > this.itemCount - 1) {
         this.selectedIndex = this.itemCount - 1;
      }

      this.activateItem(this.selectedIndex, keyCode, action);
   }

   public final void onPointerDragged(int x, int y) {
   }

   /**
    * Taps outside the frame close the menu; taps inside the grid select items, and taps on the
    * arrows act like left and right key releases.
    */
   public final void handleTap(int x, int y) {
      if (this.items == null || this.items.size() == 0) {
         return;
      }

      int rowCount = this.rows;
      int rowHeight = this.itemHeight;
      if (!UiHelper.rectContains(x, y, this.menuX, this.menuY, this.menuWidth, this.menuHeight)) {
         UiHelper.closeScreen(this);
         return;
      }

      // Grid bounds come from contentX and contentY as set by the last drawItems call.
      if (UiHelper.rectContains(x, y, this.contentX, this.contentY, this.itemWidth * this.columns + (this.columns - 1) * this.itemGap, rowHeight * rowCount + (rowCount - 1) * this.itemGap)) {
         int offsetX = x - this.contentX;
         int offsetY = y - this.contentY;
         // A tap in a gap counts toward the cell before it: with 60-pixel items and a gap of 4, an
         // x offset of 62 gives 62 / 64 = column 0.
         int column = offsetX / (this.itemWidth + this.itemGap);
         int row = offsetY / (rowHeight + this.itemGap);
         // The index assumes three cells per row, so column 1 in row 2 gives 7.
         int index = column + row * 3;
         // With one column, the first tap only selects a row and a second tap on the same row
         // fires action 8.
         if (this.columns == 1) {
            if (this.selectedIndex == row) {
               this.listener.onItemAction((Label)this.items.elementAt(row), -1, 8);
            } else {
               this.selectedIndex = row;
            }

            return;
         }

         if (index < this.items.size()) {
            this.selectedIndex = index;
            // In grid mode a single tap both selects and fires.
            this.listener.onItemAction((Label)this.items.elementAt(index), -1, 8);
         }
      } else {
         // The left arrow occupies the arrowWidth pixels just left of arrowLeftX.
         if (UiHelper.rectContains(x, y, this.arrowLeftX - this.arrowWidth, this.arrowY, this.arrowWidth, this.arrowHeight)) {
            this.onKeyReleased(-1, 2);
            return;
         }

         if (UiHelper.rectContains(x, y, this.arrowRightX, this.arrowY, this.arrowWidth, this.arrowHeight)) {
            this.onKeyReleased(-1, 5);
         }
      }

   }

   public final void onPointerPressed(int x, int y) {
   }

   /**
    * Draws item i at column i % columns and row i / columns, with the selected item's text in its
    * own colour.
    */
   public final void drawItems(Graphics graphics) {
      if (this.items == null || this.items.size() == 0) {
         return;
      }

      if (this.buttonImage == null) {
         this.buttonImage = ImageLoader.loadImageAltCached("ui_button", false);
         this.buttonWidth = this.buttonImage.getWidth();
         this.buttonHeight = this.buttonImage.getHeight();
      }

      // Centres the grid horizontally in the frame; multi-column menus sit a further 8 pixels
      // lower.
      this.contentX = this.menuX + (this.menuWidth / 2 - (this.itemWidth * this.columns + (this.columns - 1) * this.itemGap) / 2);
      this.contentY = this.menuY + UiLayout.titleBarHeight;
      if (this.columns > 1) {
         this.contentY += 8;
      }

      int width = this.itemWidth;
      int height = this.itemHeight;
      int itemX = 0;
      int itemY = 0;
      Object label = null;
      graphics.setColor(0);
      // Vertical offset that centres one text line within a button.
      int textOffsetY = height / 2 - this.lineHeight / 2;

      for(int i = 0; i < this.itemCount; ++i) {
         itemX = this.contentX + i % this.columns * (width + this.itemGap);
         itemY = this.contentY + i / this.columns * (height + this.itemGap);
         if (this.columns != 1) {
            graphics.setColor(15525606);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so images and text are placed by their
            // top-left corners.
            graphics.drawImage(this.buttonImage, itemX, itemY, 20);
            if (this.selectedIndex == i) {
               graphics.setColor(15730953);
            } else {
               graphics.setColor(16777215);
            }
         } else {
            graphics.drawImage(this.buttonImage, itemX, itemY, 20);
            if (this.selectedIndex == i) {
               graphics.setColor(15730953);
            } else {
               graphics.setColor(16777215);
            }
         }

         String text = ((Label)this.items.elementAt(i)).text;
         graphics.drawString(text, itemX + (width / 2 - this.font.stringWidth(text) / 2), itemY + textOffsetY, 20);
         // Only a single-column menu with an owner gets the header line and the slider arrows,
         // which are laid out beside the first item.
         if (this.columns == 1 && this.owner != null) {
            if (this.headerText != null) {
               graphics.drawString(this.headerText, this.menuX + this.menuWidth / 2 - this.font.stringWidth(this.headerText) / 2, this.menuY + 7, 20);
            }

            if (i == 0) {
               this.arrowY = itemY + height / 2 - this.arrowHeight / 2;
               graphics.setColor(15064603);
               this.arrowLeftX = this.menuX + 3 + this.arrowWidth;
               this.arrowRightX = this.menuX + this.menuWidth - 3 - this.arrowWidth;
               if (this.arrowImage == null) {
                  this.arrowImage = ImageLoader.loadImageAlt("ui_arrow");
                  this.arrowWidth = this.arrowImage.getWidth();
                  this.arrowHeight = this.arrowImage.getHeight();
               }

               // Transform 2 is Sprite.TRANS_MIRROR, so the left arrow is the right arrow's image
               // flipped horizontally.
               graphics.drawRegion(this.arrowImage, 0, 0, this.arrowWidth, this.arrowHeight, 2, this.arrowLeftX - this.arrowWidth, this.arrowY, 20);
               graphics.drawImage(this.arrowImage, this.arrowRightX, this.arrowY, 20);
            }
         }
      }

      graphics.setColor(0, 0, 0);
   }

   public final void setOwner(BaseScreen owner) {
      this.owner = owner;
   }

   public final void onShow() {
   }

   /**
    * Forwards to the listener only when index is not past the last item and a listener is set.
    */
   public final void activateItem(int index, int keyCode, int action) {
      if (index <= this.itemCount - 1) {
         if (this.listener != null) {
            this.listener.onItemAction((Label)this.items.elementAt(index), keyCode, action);
         }

      }
   }
}
