/*
 * A rectangular map trigger whose box hangs upward from a bottom-centre origin. layout loads a
 * collision script named after text plus "_c" and queues onInit. reset tests overlap against the
 * battle actor (forHero) or against every active sprite, keeps the objects inside in
 * collidingObjects, and queues onCollide only when one enters or leaves. When the hero overlaps
 * and changesMap is set, reset changes the world instead. update nulls the script and the list, so
 * no method that touches the list may run after it.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EventRect extends Widget {

  public int originX;
  public int originY;
  public int width;
  public int height;
  public boolean forHero;
  /**
   * Holds objects inside the box, compared by identity; in hero mode it can only ever hold the
   * battle actor.
   */
  public Vector collidingObjects;
  /**
   * Stays null when text is unset or loading failed; reset then does no collision tracking.
   */
  private ScriptInterpreter script;
  public boolean changesMap;
  public int heroX;
  public int heroY;
  public int heroWay;
  public int dmapId;
  public int ctype;

  public EventRect() {
    this.forHero = true;
    this.collidingObjects = new Vector();
  }

  // 加载触发器碰撞脚本并调用onInit
  public final void layout() {
    Vector args;
    (args = new Vector()).addElement(new Integer(this.widgetId));
    if (this.text != null) {
      try {
        this.script = ScriptInterpreter
            .loadScriptNoCache(this.text + "_c");
        if (this.script != null) {
          this.script.runScript();
          this.script.queueCommand("onInit", args);
        }
      } catch (Exception e) {
        System.out.println(e.toString());
        System.out.println("MapObject_EventRect执行脚本错误_碰撞");
      }
    }
  }

  public final void update() {
    this.script = null;
    this.collidingObjects.removeAllElements();
    this.collidingObjects = null;
  }

  public final void reset() {
    BattleScreen target = GameScreen.battle;
    if (this.forHero) {
      boolean collided = UiHelper.boxesOverlap(target.getBounds(),
          this.getBounds());
      // The map change returns before any collision handling, so a trigger with cFlag set never
      // reports hero collisions.
      if (collided && this.changesMap) {
        GameScreen.instance.changeWorld(
            this.dmapId, this.heroX, this.heroY, this.heroWay, this.ctype);
        return;
      }
      if (this.script == null) {
        return;
      }
      // The list size stands in for the hero's state: non-empty means inside. Only a change of
      // state queues onCollide, so standing inside fires it once.
      if (this.collidingObjects.size() > 0 && !collided) {
        this.setColliding(target, false);
      } else if (this.collidingObjects.size() <= 0 && collided) {
        this.setColliding(target, true);
      }
    } else {
      if (this.script == null) {
        return;
      }
      Vector actors = GameScreen.instance.gameMap.getActiveSprites();
      for (int i = 0; i < actors.size(); i++) {
        Npc obj;
        boolean collided = UiHelper
            .boxesOverlap((obj = (Npc) actors.elementAt(i))
                .getBounds(), this.getBounds());
        if (this.isColliding(obj) && !collided) {
          this.setColliding(obj, false);
        } else if (!this.isColliding(obj) && collided) {
          this.setColliding(obj, true);
        }
      }
    }
  }

  public final Rect getBounds() {
    Rect bounds;
    (bounds = new Rect()).x = (short) (this.originX - this.width / 2);
    bounds.y = (short) (this.originY - this.height);
    bounds.width = (short) this.width;
    bounds.height = (short) this.height;
    return bounds;
  }

  public final boolean isColliding(Npc target) {
    for (int i = 0; i < this.collidingObjects.size(); i++) {
      if (this.collidingObjects.elementAt(i) == target) {
        return true;
      }
    }
    return false;
  }

  /**
   * Updates membership first, then queues onCollide with the target's widget id and 1 for enter or
   * 0 for leave. It needs a loaded script, which both callers check first.
   */
  public final void setColliding(Npc target, boolean colliding) {
    if (colliding) {
      this.collidingObjects.addElement(target);
    } else {
      this.collidingObjects.removeElement(target);
    }
    Vector args;
    (args = new Vector())
        .addElement(new Integer(target.widgetId));
    if (colliding) {
      args.addElement(new Integer(1));
    } else {
      args.addElement(new Integer(0));
    }
    this.script.queueCommand("onCollide", args);
  }

  public final void setProperty(String key, String value) {
    // Flags take only "1" as true, and any other string clears them; unknown keys go to the
    // superclass.
    if (key.equals("forHero")) {
      if (value.equals("1")) {
        this.forHero = true;
      } else {
        this.forHero = false;
      }
    } else if (key.equals("cFlag")) {
      this.changesMap = value.equals("1");
    } else if (key.equals("hx")) {
      this.heroX = UiHelper.parseIntOr(value, 0);
    } else if (key.equals("hy")) {
      this.heroY = UiHelper.parseIntOr(value, 0);
    } else if (key.equals("hway")) {
      this.heroWay = UiHelper.parseIntOr(value, 0);
    } else if (key.equals("dmapID")) {
      this.dmapId = UiHelper.parseIntOr(value, 0);
    } else if (key.equals("ctype")) {
      this.ctype = UiHelper.parseIntOr(value, 0);
    } else {
      super.setProperty(key, value);
    }
  }

  /**
   * Mirrors setProperty: flags come back as "1" or "0" and numbers as decimal strings.
   */
  public final String getProperty(String key) {
    if (key.equals("forHero")) {
      return this.forHero ? "1" : "0";
    } else if (key.equals("cFlag")) {
      return this.changesMap ? "1" : "0";
    } else if (key.equals("hx")) {
      return this.heroX + "";
    } else if (key.equals("hy")) {
      return this.heroY + "";
    } else if (key.equals("hway")) {
      return this.heroWay + "";
    } else if (key.equals("dmapID")) {
      return this.dmapId + "";
    } else if (key.equals("ctype")) {
      return this.ctype + "";
    } else {
      return super.getProperty(key);
    }
  }

  public final int getX() {
    return this.originX;
  }

  public final int getY() {
    return this.originY;
  }

  public final int getWidth() {
    return this.width;
  }

  public final int getHeight() {
    return this.height;
  }

  public final void setX(int x) {
    this.originX = x;
  }

  public final void setY(int y) {
    this.originY = y;
  }

  public final void setWidth(int width) {
    this.width = width;
  }

  public final void setHeight(int height) {
    this.height = height;
  }

  /**
   * Foot height is ignored and is always reported as 0.
   */
  public final void setFootHeight(int footHeight) {
  }

  public final int getFootHeight() {
    return 0;
  }

  public final void paint(Graphics g, int camX, int camY) {
    // Debug outline drawn in red (0xFF0000) over the same box as getBounds, shifted by the camera
    // offset.
    g.setColor(16711680);
    g.drawRect(this.originX - this.width / 2 - camX,
        this.originY - this.height - camY, this.width, this.height);
  }
}
