/*
 * Runs the opening sequence in one of two modes. In intro mode each paint counts a frame. The logo
 * shows for 19 frames, a key or tap picks sound on or off, and the 20th paint marks the scene
 * finished and switches to TitleScene. Otherwise it shows story slides. Each slide image glides
 * into place 10 pixels per frame while the story text scrolls up beneath it. The skip action 98
 * moves to the next slide or, after the last one, starts a new GameScreen.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m.Main;

public final class SplashScreen extends Scene {
   private boolean finished;
   private int skipWidth;
   private int lineHeight;
   public int slideWidth;
   public int slideHeight;
   public StringBuffer storyText;
   public int textY;
   public int textStartY;
   public int frameCount;
   public boolean soundChosen;
   public int slide0X;
   public int slide1X;
   public int slide1Y;
   public int slide2X;
   public Image slide0;
   public Image slide1;
   public Image slide2;
   public Image logoImage;
   public boolean introMode;
   public Image logo4Image;
   public Font font;
   public int slideIndex;

   public SplashScreen() {
      this.update();
   }

   public SplashScreen(boolean introMode) {
      this.introMode = introMode;
      this.update();
   }

   public final void update() {
      if (this.logoImage == null) {
         this.logoImage = ImageLoader.loadImage("ui_logo");
         this.logoImage.getWidth();
         this.logoImage.getHeight();
      }

   }

   public final void paint(Graphics g) {
      if (this.font == null) {
         this.font = g.getFont();
         this.skipWidth = this.font.stringWidth("跳过");
         this.lineHeight = this.font.getHeight();
         // Text starts two lines above the bottom: a 320-pixel screen with 16-pixel lines gives
         // 288.
         this.textStartY = UiLayout.screenHeight - 2 * this.lineHeight;
      }

      g.setColor(0);
      // A 16-pixel black strip down the left edge is painted on every call, even after finished is
      // set.
      g.fillRect(0, 0, 16, UiLayout.screenHeight);
      // Once finishIntro has run, this scene draws nothing more.
      if (this.finished) {
         return;
      }
      if (this.introMode) {
         this.drawIntro(g);
      } else {
         this.drawSlides(g);
      }
   }

   public final void onKeyPressedFallback(int keyCode, int action) {
   }

   private void checkSkipTap(int x, int y) {
      // The tap box covers the 跳过 label drawn by drawSlides, one line high, at the bottom-right,
      // or at the bottom-left when keyInverted is set.
      if (FullScreenCanvas.keyInverted) {
         if (UiHelper.rectContains(x, y, 0, UiLayout.screenHeight - this.lineHeight, this.skipWidth, this.lineHeight)) {
            this.advanceSlide(-1, 98);
         }
      } else if (UiHelper.rectContains(x, y, UiLayout.screenWidth - this.skipWidth, UiLayout.screenHeight - this.lineHeight, this.skipWidth, this.lineHeight)) {
         this.advanceSlide(-1, 98);
      }

   }

   private void advanceSlide(int keyCode, int action) {
      if (action == 98) {
         // Advancing resets the text to its start position. After the last story text, the slide
         // images are dropped, ShopData.reset() runs and a new GameScreen started with
         // startGame(true) becomes the scene.
         if (this.slideIndex < UiLayout.storyTexts.length - 1) {
            ++this.slideIndex;
            this.textY = this.textStartY;
         } else {
            this.slide0 = null;
            this.slide1 = null;
            this.slide2 = null;
            ShopData.reset();
            GameScreen game;
            (game = new GameScreen()).startGame(true);
            Main.canvas.setScene(game);
         }
      }
   }

   public final void onKeyReleasedFallback(int keyCode, int action) {
      if (this.introMode) {
         // Only the first choice counts. 99 calls setOpen(true) and plays ShopData.currentMusic,
         // while 98 calls changeVolume(-100); soundChosen makes later presses do nothing.
         if (action == 99) {
            if (!this.soundChosen) {
               ShopData.setOpen(true);
               ShopData.play(ShopData.currentMusic, -1);
               this.soundChosen = true;
            }
         } else if (action == 98 && !this.soundChosen) {
            ShopData.changeVolume(-100);
            this.soundChosen = true;
         }
      } else {
         this.advanceSlide(keyCode, action);
      }

   }

   public final void onPointerReleasedFallback(int x, int y) {
      if (this.introMode) {
         // The two 45 by 27 corner boxes stand for actions 99 (left) and 98 (right), swapped when
         // keyInverted is set.
         if (UiHelper.rectContains(x, y, 0, UiLayout.screenHeight - 27, 45, 27)) {
            if (FullScreenCanvas.keyInverted) {
               this.onKeyReleasedFallback(-1, 98);
            } else {
               this.onKeyReleasedFallback(-1, 99);
            }
         } else if (UiHelper.rectContains(x, y, UiLayout.screenWidth - 45, UiLayout.screenHeight - 27, 45, 27)) {
            if (FullScreenCanvas.keyInverted) {
               this.onKeyReleasedFallback(-1, 99);
            } else {
               this.onKeyReleasedFallback(-1, 98);
            }
         }
      } else {
         this.checkSkipTap(x, y);
      }

   }

   public final void enterMenu() {
      // finished is set first so paint stops drawing this scene.
      this.finishIntro();
      this.getCanvas().setScene(new TitleScene());
   }

   public final void drawSlides(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
      g.setColor(16777215);
      // Loading slide 0 sets up every start position. slide1X is the centred x that each slide
      // ends at. Slide 0 starts past the right edge, slide 1 one image height above the top, and
      // slide 2 one image width left of the screen.
      if (this.slideIndex == 0 && this.slide0 == null) {
         this.slide0 = ImageLoader.loadImageAlt("ui_start0");
         this.slide1X = UiLayout.screenWidth / 2 - this.slide0.getWidth() / 2;
         this.slideWidth = this.slide0.getWidth();
         this.slideHeight = this.slide0.getHeight();
         this.slide1Y = -this.slideHeight;
         this.slide0X = UiLayout.screenWidth;
         this.slide2X = -this.slideWidth;
         this.textY = this.textStartY;
      }

      // Rebuilt every frame from the current story text and wrapped in the "ds:" prefix and '|'
      // suffix that TextRenderer.drawText receives.
      this.storyText = new StringBuffer(new StringBuffer().append("ds:").append(UiLayout.storyTexts[this.slideIndex]).append('|').toString());
      // Each frame moves the active slide 10 pixels and clamps it at its target, so it stops
      // exactly there.
      if (this.slideIndex == 0) {
         if (this.slide0X > this.slide1X) {
            this.slide0X -= 10;
            if (this.slide0X < this.slide1X) {
               this.slide0X = this.slide1X;
            }
         }
      } else if (this.slideIndex == 1) {
         if (this.slide1 == null) {
            this.slide1 = ImageLoader.loadImageAlt("ui_start1");
         }

         if (this.slide1Y < 0) {
            this.slide1Y += 10;
            if (this.slide1Y > 0) {
               this.slide1Y = 0;
            }
         }
      } else if (this.slideIndex == 2) {
         if (this.slide2 == null) {
            this.slide2 = ImageLoader.loadImageAlt("ui_start2");
         }

         if (this.slide2X < this.slide1X) {
            this.slide2X += 10;
            if (this.slide2X > this.slide1X) {
               this.slide2X = this.slide1X;
            }
         }
      }

      if (this.slide0 != null) {
         g.drawImage(this.slide0, this.slide0X, 0, 20);
      }

      // From the second slide on, slides 1 and 2 are drawn over slide 0.
      if (this.slideIndex >= 1) {
         if (this.slide1 != null) {
            g.drawImage(this.slide1, this.slide1X, this.slide1Y, 20);
         }

         if (this.slide2 != null) {
            g.drawImage(this.slide2, this.slide2X, 0, 20);
         }
      }

      g.setColor(15459079);
      // The skip label goes at the bottom-right, or at x 0 when keyInverted is set, matching
      // checkSkipTap.
      int skipX = UiLayout.screenWidth - this.font.stringWidth("跳过");
      if (FullScreenCanvas.keyInverted) {
         skipX = 0;
      }

      g.drawString("跳过", skipX, UiLayout.screenHeight - this.lineHeight, 20);
      g.setColor(16777215);
      // The text is clipped to the band between the bottom of the slide image and the skip line.
      g.setClip(0, this.slideHeight, UiLayout.screenWidth, UiLayout.screenHeight - this.slideHeight - this.lineHeight);
      int lineCount = TextRenderer.drawText(g, this.storyText.toString(), 6, this.textY, UiLayout.screenWidth - 12);
      // Once slide 1 reaches y 0, slide 0 is released; once slide 2 reaches x 0, slide 1 is
      // released.
      if (this.slideIndex == 0 && this.slide0X == 0 || this.slideIndex == 1 && this.slide1Y == 0 || this.slideIndex == 2 && this.slide2X == 0) {
         if (this.slide1Y == 0 && this.slideIndex == 1) {
            this.slide0 = null;
         } else if (this.slide2X == 0 && this.slideIndex == 2) {
            this.slide1 = null;
         }
      }

      // Text moves up 2 pixels per frame and restarts at textStartY once its last line passes the
      // slide bottom: slideHeight 160 with 5 lines of 16 gives a minimum of 80.
      int minY = this.slideHeight - lineCount * this.lineHeight;
      this.textY -= 2;
      if (this.textY < minY) {
         this.textY = this.textStartY;
      }

      g.setColor(0);
      // Restores the full-screen clip for later drawing.
      g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
   }

   public final void finishIntro() {
      this.finished = true;
   }

   public final void drawIntro(Graphics g) {
      if (this.logo4Image == null) {
         this.logo4Image = ImageLoader.loadImage("logo4");
      }

      ++this.frameCount;
      // Frames 1 to 19 show logo4 centred. The shift applies after the subtraction, so (240 - 100)
      // >> 1 = 70; anchor 0 is treated as TOP|LEFT.
      if (this.frameCount < 20) {
         g.setColor(3637153);
         g.fillRect(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
         g.drawImage(this.logo4Image, UiLayout.screenWidth - this.logo4Image.getWidth() >> 1, UiLayout.screenHeight - this.logo4Image.getHeight() >> 1, 0);
      } else {
         this.enterMenu();
      }

   }

   public final void setSoundEnabled(boolean enabled) {
      super.setSoundEnabled(enabled);
   }
}
