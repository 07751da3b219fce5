/*
 * Base class for centred, dialog-style screens drawn in a framed box with a title and two soft-key
 * buttons along the bottom edge. The constructor centres the box on the display. show() pushes the
 * screen onto the current scene and requests a repaint, and drawFrame() paints the box.
 * handleTap() and checkSoftKeys() turn a pointer tap into pressState. Subclasses override the
 * empty input hooks and drawScreen(). setSoftKeys() and checkSoftKeys() both consult
 * FullScreenCanvas.keyInverted, so the stored key ids and the reported press are mirrored
 * together.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m.Main;

public class BaseScreen extends BaseCanvas {
   public boolean active;
   public String title;
   public int leftKey;
   public int rightKey;
   public int originX;
   public int originY;
   public BaseScreen previousScreen;
   private boolean needsInit;
   public Font drawFont;
   public static Font smallFont;
   public static int fontHeight;
   /**
    * Set by handleTap: 3 for a tap that hits neither soft key, otherwise 1 or 2 for the left or
    * right logical key after keyInverted has been applied.
    */
   public int pressState;
   public int width;
   public int height;
   private Image cachedImage;

   public BaseScreen() {
      this(UiLayout.screenWidth, UiLayout.screenHeight);
   }

   public BaseScreen(int width, int height) {
      this.active = true;
      this.leftKey = -1;
      this.rightKey = -1;
      this.needsInit = true;
      this.cachedImage = null;
      this.width = width;
      this.height = height;
      // Reassigned on every construction as FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL and shared by all
      // screens through the static fields.
      smallFont = Font.getFont(0, 0, 8);
      fontHeight = smallFont.getHeight();
      // Centres the box on the display: a 200-wide box on a 240-wide display gives originX 20.
      this.originX = UiLayout.screenWidth / 2 - width / 2;
      this.originY = UiLayout.screenHeight / 2 - height / 2;
   }

   public void drawScreen(Graphics g) {
      this.drawFrame(g);
   }

   public final void repaintIfActive() {
      if (this.active) {
         Main.canvas.repaint();
      }

   }

   public final void show() {
      Scene scene;
      // If the canvas has no scene, a fresh GameScreen is used. The previous screen is deactivated
      // before the duplicate check, so this happens even when this screen is already on top.
      BaseScreen top = (scene = this.currentSceneOrNew()).getTopWidget();
      if (this.previousScreen != null) {
         this.previousScreen.active = false;
      }

      if (top != null && top.equals(this)) {
         return;
      }

      this.active = true;
      scene.addWidget(this);
      this.repaintIfActive();
      System.gc();
   }

   public void onKeyPressed(int keyCode, int action) {
   }

   public void onKeyReleased(int keyCode, int action) {
   }

   public void onPointerPressed(int x, int y) {
   }

   public void handleTap(int x, int y) {
      // 3 is the value for a tap that misses both soft keys; checkSoftKeys overwrites it with 1 or
      // 2 on a hit.
      this.pressState = 3;
      this.checkSoftKeys(x, y);
   }

   public void onPointerDragged(int x, int y) {
   }

   public final Scene currentSceneOrNew() {
      Scene scene;
      if ((scene = Main.canvas.scene) == null) {
         scene = new GameScreen();
      }

      return scene;
   }

   public final void setVisible(boolean visible) {
      if (this.cachedImage == null && visible) {
         this.cachedImage = ImageLoader.createSolidImage(100, 100, -867227119);
      }

      if (this.needsInit && visible) {
         this.needsInit = false;
      }

      if (visible) {
         this.needsInit = false;
      }

   }

   public void onBack() {
   }

   public void setOwner(BaseScreen screen) {
   }

   public final void setSoftKeys(int left, int right) {
      // With keyInverted the two ids are stored swapped, so each button appears on the mirrored
      // side.
      if (FullScreenCanvas.keyInverted) {
         this.leftKey = right;
         this.rightKey = left;
      } else {
         this.leftKey = left;
         this.rightKey = right;
      }

   }

   public final void drawFrame(Graphics g) {
      if (this.drawFont == null) {
         this.drawFont = g.getFont();
      }

      // The title width passed on is the text width plus 52. The button row is 27 high, sits 7
      // above the bottom edge and is inset 3 on each side, matching the hit boxes in
      // checkSoftKeys.
      UiHelper.drawFrame(g, this.originX, this.originY, this.width, this.height, 1747367);
      UiHelper.drawTitle(g, this.originY + 7, this.drawFont.stringWidth(this.title) + 52, this.title);
      UiHelper.drawButtons(g, this.originX + 3, this.originY + this.height - 27 - 7, this.width - 6, this.leftKey, this.rightKey);
   }

   public final void checkSoftKeys(int x, int y) {
      // Each soft key is a 45 by 27 box in a corner of the button row and counts only when its id
      // is not -1. When keyInverted is set, the left box reports 2 and the right box 1, which
      // undoes the swap made in setSoftKeys.
      if (this.leftKey != -1 && UiHelper.rectContains(x, y, this.originX + 3, this.originY + this.height - 27 - 7, 45, 27)) {
         if (FullScreenCanvas.keyInverted) {
            this.pressState = 2;
         } else {
            this.pressState = 1;
         }
      } else if (this.rightKey != -1 && UiHelper.rectContains(x, y, this.originX + this.width - 45 - 3, this.originY + this.height - 27 - 7, 45, 27)) {
         if (FullScreenCanvas.keyInverted) {
            this.pressState = 1;
         } else {
            this.pressState = 2;
         }
      }

   }
}
