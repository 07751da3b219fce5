/*
 * A Nokia full-screen canvas base that writes the screen size and input capabilities into UiLayout
 * on construction and on size changes. mapKey turns raw key codes into the game's action codes: it
 * learns soft key codes at run time from key names, then applies the softKeysSwapped or
 * keyInverted option. drawRegion emulates a transformed region draw. It clips to the target
 * rectangle, offsets the whole image so the region lands inside it, draws through DirectGraphics,
 * and restores the caller's clip.
 */
package app.game;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m.Main;

// 游戏画布适配层
public abstract class FullScreenCanvas extends FullCanvas {

  /**
   * When set and softKeysSwapped is clear, mapKey exchanges the action codes 99 and 98.
   */
  public static boolean keyInverted = false;
  /**
   * When set, the soft key codes are forced to 99 and 98, and both keyInverted and the
   * GAME_A/GAME_B mapping are skipped.
   */
  public static boolean softKeysSwapped = false;

  public FullScreenCanvas() {
    // Values set earlier are kept; only zero values are filled in from this canvas.
    if (UiLayout.screenWidth == 0) {
      UiLayout.screenWidth = this.getWidth();
    }
    if (UiLayout.screenHeight == 0) {
      UiLayout.screenHeight = this.getHeight();
    }
    // Runs only if getWidth also gave 0. effectsOn is then set when an SMS centre property exists
    // or the messaging Message class can be loaded.
    if (UiLayout.screenWidth == 0) {
      String smsc;
      UiLayout.effectsOn = (smsc = System
          .getProperty("wireless.messaging.sms.smsc")) != null;
      if (!UiLayout.effectsOn) {
        try {
          Class.forName("javax.wireless.messaging.Message");
          UiLayout.effectsOn = true;
        } catch (Throwable t) {
        }
      }
    }
    if (!UiLayout.pointerSupported) {
      UiLayout.pointerSupported = this.hasPointerEvents();
    }
    if (!UiLayout.keyRepeatSupported) {
      UiLayout.keyRepeatSupported = this.hasRepeatEvents();
    }
    UiLayout.layoutScreen();
  }

  public final void sizeChanged(int width, int height) {
    UiLayout.screenWidth = width;
    UiLayout.screenHeight = height;
    UiLayout.layoutScreen();
  }

  /**
   * Default soft key codes; mapKey replaces them when a key reports a soft key name.
   */
  public static int softKey1Code = -6;
  public static int softKey2Code = -7;

  public final int mapKey(int keyCode) {
    int ga = 0;
    // getGameAction may throw for unknown codes, in which case ga stays 0.
    try {
      ga = this.getGameAction(keyCode);
    } catch (Exception e) {
    }
    // Keypad 2, 4, 6, 8 and 5 always act as directions and fire, whatever the platform reports,
    // and keypad 7 gets code 96.
    if (keyCode == KEY_NUM5) {
      ga = FIRE;
    } else if (keyCode == KEY_NUM2) {
      ga = UP;
    } else if (keyCode == KEY_NUM4) {
      ga = LEFT;
    } else if (keyCode == KEY_NUM8) {
      ga = DOWN;
    } else if (keyCode == KEY_NUM6) {
      ga = RIGHT;
    } else if (keyCode == KEY_NUM7) {
      ga = 96;
    } else {
      try {
        String keyName;
        // Names are consulted only when there is no game action. Soft keys 1 and 2 also store
        // their codes: a key named "SOFT1" at -6 yields 99 and sets softKey1Code to -6.
        if (ga <= 0 && (keyName = this.getKeyName(keyCode)) != null) {
          keyName = keyName.toUpperCase();
          if ("SOFT1".equals(keyName) || "SOFTKEY1".equals(keyName)) {
            softKey1Code = keyCode;
            ga = 99;
          } else if ("SOFT2".equals(keyName) || "SOFTKEY2".equals(keyName)) {
            ga = 98;
            softKey2Code = keyCode;
          } else if ("SOFT3".equals(keyName) || "SOFTKEY3".equals(keyName)) {
            ga = 97;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Fallback for keys whose names are not reported: a code learned earlier, or the default,
    // still maps to 99 or 98.
    if (ga <= 0) {
      if (keyCode == softKey1Code) {
        ga = 99;
      }
      if (keyCode == softKey2Code) {
        ga = 98;
      }
    }
    if (softKeysSwapped) {
      if (keyCode == softKey1Code) {
        ga = 99;
      }
      if (keyCode == softKey2Code) {
        ga = 98;
      }
    } else if (keyInverted) {
      if (ga == 99) {
        ga = 98;
      } else if (ga == 98) {
        ga = 99;
      }
    } else if (keyCode != KEY_NUM1 && keyCode != KEY_NUM3) {
      if (ga == GAME_A) {
        ga = 99;
      }
      if (ga == GAME_B) {
        ga = 98;
      }
    }
    return ga;
  }

  public static final void drawRegion(Graphics g, Image image, int cx, int cy, int cw, int ch, int transform, int x, int y, int anchor) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    // Bit 4 of transform swaps the region's on-screen width and height, so the anchor shift and
    // clip use ch as width and cw as height.
    if ((transform & 4) != 0) {
      // The anchor is resolved to a top-left point by hand because every draw below uses anchor 0.
      if (anchor != 0) {
        if ((anchor & Graphics.BOTTOM) != 0) {
          y -= cw;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
          x -= ch;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
          x -= ch / 2;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
          y -= cw / 2;
        }
      }
      g.clipRect(x, y, ch, cw);
    } else {
      if (anchor != 0) {
        if ((anchor & Graphics.BOTTOM) != 0) {
          y -= ch;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
          x -= cw;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
          x -= cw / 2;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
          y -= ch / 2;
        }
      }
      g.clipRect(x, y, cw, ch);
    }
    int sx = 0;
    int sy = 0;
    int manipulation = 0;
    // Each case finds the region's top-left inside the transformed image, so drawing the whole
    // image at x-sx, y-sy places the region at x,y. For case 2 with an image width of 100, cx 10
    // and cw 20, sx is 70.
    switch (transform) {
      case 0: { 
        g.drawImage(image, x - cx, y - cy, 0);
        g.setClip(clipX, clipY, clipW, clipH);
        return;
      }
      case 1: { 
        sx = cx;
        sy = image.getHeight() - (cy + ch);
        manipulation = 8372;
        break;
      }
      case 2: { 
        sx = image.getWidth() - (cx + cw);
        sy = cy;
        manipulation = 8192;
        break;
      }
      case 3: { 
        sx = image.getWidth() - (cx + cw);
        sy = image.getHeight() - (cy + ch);
        manipulation = 180;
        break;
      }
      case 4: { 
        sx = cy;
        sy = cx;
        manipulation = 8462;
        break;
      }
      case 5: { 
        sx = image.getHeight() - (cy + ch);
        sy = cx;
        manipulation = 270;
        break;
      }
      case 6: { 
        sx = cy;
        sy = image.getWidth() - (cx + cw);
        manipulation = 90;
        break;
      }
      case 7: { 
        sx = image.getHeight() - (cy + ch);
        sy = image.getWidth() - (cx + cw);
        manipulation = 8282;
        break;
      }
    }
    DirectUtils.getDirectGraphics(g).drawImage(image, x - sx, y - sy, 0, manipulation);
    // Both paths restore the caller's clip, so the clipRect above does not leak to later drawing.
    g.setClip(clipX, clipY, clipW, clipH);
  }

  // 打开外部浏览器链接
  public static final boolean openUrl(String url) {
    try {
      return Main.instance.platformRequest(url);
    } catch (Exception e) {
      return false;
    }
  }
}
