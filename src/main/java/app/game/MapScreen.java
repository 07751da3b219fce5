/*
 * Shows a scrollable map inside the framed box. A dot marks the player's current site, an animated
 * actor marks the destination, and a two-line legend and optional arrow buttons are drawn around
 * them. Construction sizes the box to fit the map. initLayout then reads the current and target
 * map ids from GameScreen.instance, looks both up in UiLayout.mapPoints and shifts the map so the
 * current site is visible. mapX and mapY are the map image's screen offset. Key presses, held keys
 * (repeated from drawScreen every 80 ms) and taps on the arrows all change that offset through
 * scrollMap, which also moves the destination marker with the map.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen extends BaseScreen {
   public Image mapImage;
   public int mapWidth;
   public int mapHeight;
   /**
    * Pixels moved per scroll step and per clampToView iteration.
    */
   public int scrollStep = 6;
   /**
    * Non-zero while a direction is held: a game action or key code as passed to onKeyPressed. It
    * is cleared on key release or on a tap.
    */
   public int scrollDirection;
   public long lastScrollTime;
   /**
    * Copies of a mapPoints row: the id, then x and y relative to the map image's top-left corner.
    */
   public int[] startPoint;
   public int[] endPoint;
   public int destinationMapId;
   public int labelFontHeight;
   public Font font;
   public String fromLabel;
   public String toLabel;
   public int labelGap;
   public int mapX;
   public int mapY;
   public int viewLeft;
   public int viewTop;
   public int labelX;
   public int labelY;
   public boolean firstDraw;
   public int dotSize;

   public Actor destinationMarker;
   public Actor destSprite;

   public Image moveMapImage;
   public int moveMapWidth;
   public int moveMapHeight;

   public int arrowLeftX;
   public int arrowTopY;
   public int arrowRightX;
   public int arrowUpX;
   public int arrowUpY;
   public int arrowDownY;
   public int currentSite;

   public MapScreen() {
      super(UiLayout.frameWidth, UiLayout.frameHeight);
      this.dotSize = 10;
      this.fromLabel = "您的位置";
      this.toLabel = "目的地";
      this.labelGap = 3;
      this.firstDraw = true;
      this.setOrigin(UiLayout.frameWidth, UiLayout.frameHeight);
      this.initLayout();
   }

   public final void setOrigin(int width, int height) {
      this.width = width;
      this.height = height;
      // The map image is loaded once. The box is then shrunk to the map size, so the mapWidth -
      // width and mapHeight - height limits in scrollMap are never negative, and recentred using
      // the final size.
      if (this.mapImage == null) {
         this.mapImage = ImageLoader.loadImageAlt("ui_map");
         this.mapWidth = this.mapImage.getWidth();
         this.mapHeight = this.mapImage.getHeight();
      }

      if (this.width > this.mapWidth) {
         this.width = this.mapWidth;
      }

      if (this.height > this.mapHeight) {
         this.height = this.mapHeight;
      }

      this.originX = UiLayout.screenWidth / 2 - this.width / 2;
      this.originY = UiLayout.screenHeight / 2 - this.height / 2;
   }

   public final void initLayout() {
      this.currentSite = GameScreen.instance.mapId;
      this.destinationMapId = GameScreen.instance.fmapId;
      // Only the right soft key, id 1, is set; setSoftKeys moves it to the left side when
      // keyInverted is set.
      this.setSoftKeys(-1, 1);
      if (this.moveMapImage == null) {
         this.moveMapImage = ImageLoader.loadImageAlt("ui_movemap");
         this.moveMapWidth = this.moveMapImage.getWidth();
         this.moveMapHeight = this.moveMapImage.getHeight();
      }

      // viewLeft/viewTop are the top-left of the map area, 7 pixels below the frame top, and the
      // map starts aligned with that corner.
      this.viewLeft = this.originX;
      this.viewTop = this.originY + 7;
      this.mapX = this.viewLeft;
      this.mapY = this.viewTop;
      // The destination is looked up first, then selectMap shifts mapX/mapY, so the marker placed
      // below uses the shifted offset. Both ids need a matching row in UiLayout.mapPoints, because
      // endPoint is read just below and startPoint is read in drawScreen.
      this.loadDestinationPoint(this.destinationMapId);
      this.selectMap(this.currentSite);
      if (this.destinationMarker == null) {
         this.destinationMarker = new Actor();
         this.destSprite = new Actor();
         this.destinationMarker.setProperty("afile", "iguangxiao1_");
         this.destinationMarker.layout();
         // The marker sits dotSize/2 right of and dotSize below its point, 5 and 10 pixels with
         // dotSize 10. destSprite is a copy of it that serves as the legend icon.
         this.destinationMarker.setX(this.mapX + this.endPoint[1] + this.dotSize / 2);
         this.destinationMarker.setY(this.mapY + this.endPoint[2] + this.dotSize);
         this.destinationMarker.copyTo(this.destSprite);
      }

      this.labelX = this.originX + 6;
      // The legend takes two font lines just above the 7-pixel bottom margin.
      this.labelY = this.originY + this.height - 7 - 2 * fontHeight;
   }

   public final void drawScreen(Graphics g) {
      super.drawScreen(g);
      if (this.labelFontHeight == 0) {
         this.font = g.getFont();
         this.labelFontHeight = this.font.getHeight();
      }

      // Auto-repeat for held keys and arrows: another step is taken only once more than 80 ms have
      // passed since the last one.
      if (this.scrollDirection != 0 && System.currentTimeMillis() - this.lastScrollTime > 80L) {
         this.scrollMap(this.scrollDirection);
         this.lastScrollTime = System.currentTimeMillis();
      }

      // Clips to the frame interior, 3 pixels in from each side and 7 from the top and bottom, so
      // the map does not paint over the border.
      g.setClip(this.originX + 3, this.originY + 7, this.width - 6, this.height - 14);
      g.drawImage(this.mapImage, this.mapX, this.mapY, 20);
      g.setColor(3870937);
      this.destinationMarker.paint(g, 0, 0);
      g.setColor(15730953);
      g.fillArc(this.mapX + this.startPoint[1], this.mapY + this.startPoint[2], this.dotSize, this.dotSize, 0, 360);
      if (FullScreenCanvas.keyInverted) {
         // When keyInverted is set, the legend moves to the right edge: the widths of fromLabel,
         // the dot and the gap are subtracted from the inner right edge.
         this.labelX = this.originX + this.width - 3 - this.font.stringWidth(this.fromLabel) - this.dotSize - this.labelGap;
      }

      g.setColor(15730953);
      // Centres the legend dot vertically on the first legend line.
      g.fillArc(this.labelX, this.originY + this.height - 7 - 2 * this.labelFontHeight + this.labelFontHeight / 2 - this.dotSize / 2, this.dotSize, this.dotSize, 0, 360);
      g.setColor(0);
      g.drawString(this.fromLabel, this.labelX + this.dotSize + this.labelGap, this.labelY, 20);
      g.setColor(0);
      // destSprite is positioned only on the first paint, after labelX has been adjusted for
      // keyInverted, and is placed on the second legend line.
      if (this.firstDraw) {
         this.firstDraw = false;
         this.destSprite.setX(this.labelX + this.dotSize / 2);
         this.destSprite.setY(this.originY + this.height - 7 - this.labelFontHeight / 2 + this.dotSize / 2);
      }

      this.destSprite.paint(g, 0, 0);
      g.drawString(this.toLabel, this.labelX + this.dotSize + this.labelGap, this.labelY + this.labelFontHeight, 20);
      if (UiLayout.pointerSupported) {
         // Arrow positions are computed on first use, with arrowLeftX 0 meaning not yet set. The
         // up/down arrows are drawn rotated, so moveMapHeight serves as their width, including
         // when centring them.
         if (this.arrowLeftX == 0) {
            this.arrowLeftX = this.originX + 3;
            this.arrowTopY = UiLayout.screenHeight / 2 - this.moveMapHeight / 2;
            this.arrowRightX = this.originX + this.width - 3 - this.moveMapWidth;
            this.arrowUpX = UiLayout.screenWidth / 2 - this.moveMapHeight / 2;
            this.arrowUpY = this.originY + 7 + UiLayout.titleBarHeight;
            this.arrowDownY = this.originY + this.height - 7 - this.moveMapHeight;
         }

         // Each arrow is drawn only while the map extends past that side of the view. The left
         // arrow is the image mirrored (TRANS_MIRROR), and the up/down arrows are rotated from the
         // same image.
         if (this.mapX < this.viewLeft) {
            g.drawRegion(this.moveMapImage, 0, 0, this.moveMapWidth, this.moveMapHeight, 2, this.arrowLeftX, this.arrowTopY, 20);
         }

         if (this.mapX + this.mapWidth > this.viewLeft + this.width) {
            g.drawImage(this.moveMapImage, this.arrowRightX, this.arrowTopY, 20);
         }

         if (this.mapY < this.viewTop) {
            g.drawRegion(this.moveMapImage, 0, 0, this.moveMapWidth, this.moveMapHeight, 7, this.arrowUpX, this.arrowUpY, 20);
         }

         if (this.mapY + this.mapHeight > this.viewTop + this.height) {
            g.drawRegion(this.moveMapImage, 0, 0, this.moveMapWidth, this.moveMapHeight, 5, this.arrowUpX, this.arrowDownY, 20);
         }
      }

      // Title and buttons are painted again because the map was drawn over the frame that
      // super.drawScreen painted.
      UiHelper.drawTitle(g, this.originY + 7, this.font.stringWidth(this.title) + 52, this.title);
      UiHelper.drawButtons(g, this.originX + 3, this.originY + this.height - 27 - 7, this.width - 6, this.leftKey, this.rightKey);
   }

   public final void onKeyReleased(int keyCode, int action) {
      // Action 98 closes the screen; any release, whatever the key, stops auto-scrolling.
      if (action == 98) {
         UiHelper.closeScreen(this);
      }

      this.scrollDirection = 0;
   }

   public final void onKeyPressed(int keyCode, int action) {
      // Accepts the game actions UP, LEFT, RIGHT and DOWN (1, 2, 5, 6) or the digit keys 2, 4, 6
      // and 8 (codes 50 to 56). scrollDirection is set before calling scrollMap because scrollMap
      // does nothing while it is 0.
      if (action == 2 || action == 5 || action == 1 || action == 6) {
         this.scrollDirection = action;
         this.scrollMap(action);
      } else if (keyCode == 50 || keyCode == 52 || keyCode == 54 || keyCode == 56) {
         this.scrollDirection = keyCode;
         this.scrollMap(keyCode);
      }

   }

   public final void onPointerPressed(int x, int y) {
      // A tap on an arrow feeds the matching game action through onKeyPressed. The up/down boxes
      // use swapped dimensions because those arrows are drawn rotated. Scrolling then repeats
      // until handleTap clears the direction.
      if (UiHelper.rectContains(x, y, this.arrowLeftX, this.arrowTopY, this.moveMapWidth, this.moveMapHeight)) {
         this.onKeyPressed(-1, 2);
      } else if (UiHelper.rectContains(x, y, this.arrowRightX, this.arrowTopY, this.moveMapWidth, this.moveMapHeight)) {
         this.onKeyPressed(-1, 5);
      } else if (UiHelper.rectContains(x, y, this.arrowUpX, this.arrowUpY, this.moveMapHeight, this.moveMapWidth)) {
         this.onKeyPressed(-1, 1);
      } else if (UiHelper.rectContains(x, y, this.arrowUpX, this.arrowDownY, this.moveMapHeight, this.moveMapWidth)) {
         this.onKeyPressed(-1, 6);
      }

   }

   public final void handleTap(int x, int y) {
      super.handleTap(x, y);
      // pressState 2 means the box of the right logical key was hit; that is the only key set
      // here, so it closes the screen. Any other tap ends arrow scrolling.
      if (this.pressState == 2) {
         this.onKeyReleased(-1, 98);
      } else {
         this.scrollDirection = 0;
      }

   }

   /**
    * Moving up raises mapY to show more of the map's top. Each axis is clamped so the map edge
    * never passes the view edge: mapWidth 400, width 200 and viewLeft 20 give a lowest mapX of 20
    * - 200 = -180.
    */
   public final void scrollMap(int direction) {
      if (this.scrollDirection != 0) {
         switch (direction) {
            case 1:
            case 50:
               this.mapY += this.scrollStep;
               if (this.mapY > this.viewTop) {
                  this.mapY = this.viewTop;
               }
               break;
            case 2:
            case 52:
               this.mapX += this.scrollStep;
               if (this.mapX > this.viewLeft) {
                  this.mapX = this.viewLeft;
               }
               break;
            case 5:
            case 54:
               this.mapX -= this.scrollStep;
               if (this.mapX < this.viewLeft - (this.mapWidth - this.width)) {
                  this.mapX = this.viewLeft - (this.mapWidth - this.width);
               }
               break;
            case 6:
            case 56:
               this.mapY -= this.scrollStep;
               if (this.mapY < this.viewTop - (this.mapHeight - this.height)) {
                  this.mapY = this.viewTop - (this.mapHeight - this.height);
               }
         }

         // Keeps the destination marker fixed to its map point after the shift.
         if (this.destinationMarker != null) {
            this.destinationMarker.setX(this.mapX + this.endPoint[1] + this.dotSize / 2);
            this.destinationMarker.setY(this.mapY + this.endPoint[2] + this.dotSize);
         }

      }
   }

   public final void selectMap(int site) {
      // Takes the first row whose id matches. The same index is used in UiLayout.mapNames, so both
      // tables must share one order. If nothing matches, title and startPoint are left unchanged.
      for(int i = 0; i < UiLayout.mapPoints.length; ++i) {
         if (UiLayout.mapPoints[i][0] == site) {
            this.clampToView(UiLayout.mapPoints[i]);
            this.title = this.getMapName(i);
            this.startPoint = new int[3];
            this.startPoint[0] = UiLayout.mapPoints[i][0];
            this.startPoint[1] = UiLayout.mapPoints[i][1];
            this.startPoint[2] = UiLayout.mapPoints[i][2];
            break;
         }
      }

   }

   public final void loadDestinationPoint(int site) {
      for(int i = 0; i < UiLayout.mapPoints.length; ++i) {
         if (UiLayout.mapPoints[i][0] == site) {
            this.endPoint = new int[3];
            this.endPoint[0] = UiLayout.mapPoints[i][0];
            this.endPoint[1] = UiLayout.mapPoints[i][1];
            this.endPoint[2] = UiLayout.mapPoints[i][2];
            break;
         }
      }

   }

   public final String getMapName(int index) {
      return UiLayout.mapNames[index];
   }

   // Shifts the map step by step until the given point lies inside the visible area.
   public final void clampToView(int[] point) {
      // The horizontal axis is fixed before the vertical one. The margins keep the point 20 pixels
      // from the right edge, below the title bar, and 20 pixels above the 27-pixel button row at
      // the bottom. The map position is not bounded by the map edges here.
      while (true) {
         if (this.mapX + point[1] > this.viewLeft + this.width - 20) {
            this.mapX -= this.scrollStep;
         } else if (this.mapX + point[1] < this.viewLeft) {
            this.mapX += this.scrollStep;
         } else if (this.mapY + point[2] < this.viewTop + UiLayout.titleBarHeight) {
            this.mapY += this.scrollStep;
         } else {
            if (this.mapY + point[2] <= this.viewTop + this.height - 20 - 27) {
               break;
            }

            this.mapY -= this.scrollStep;
         }
      }

   }

   public final void release() {
      // Drops the labels and the marker after running the marker's update() once. drawScreen reads
      // destinationMarker, so it must not run after this.
      this.fromLabel = null;
      this.toLabel = null;
      if (this.destinationMarker != null) {
         this.destinationMarker.update();
         this.destinationMarker = null;
      }

   }
}
