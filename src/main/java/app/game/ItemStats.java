/*
 * Extends Item with a level requirement, stat bonuses, a keep time and a use flag. setField fills
 * these from text key/value pairs, writeTo and readFrom store them as binary, and copyFrom
 * duplicates them. Each method handles the Item part first and then its own fields. writeTo and
 * readFrom must keep the same order (six ints, one long, then canUse) so that a stream written by
 * one reads back correctly through the other.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 带属性加成与使用条件的道具
 */
public final class ItemStats extends Item {

  public int userLv;
  public int hpBonus;
  public int dpBonus;
  public int spBonus;
  public int hitBonus;
  public int hpMaxBonus;
  public int canUse;
  public long keepTime;

  public final void setField(String key, String val) {
    // The Item keys are handled first, and keys that match none of the branches below leave these
    // fields unchanged.
    super.setField(key, val);
    if ("userLv".equals(key)) {
      this.userLv = UiHelper.parseIntOr(val, 0);
    } else if ("hp+".equals(key)) {
      this.hpBonus = UiHelper.parseIntOr(val, 0);
    } else if ("hpMax+".equals(key)) {
      this.hpMaxBonus = UiHelper.parseIntOr(val, 0);
    } else if ("dp+".equals(key)) {
      this.dpBonus = UiHelper.parseIntOr(val, 0);
    } else if ("sp+".equals(key)) {
      this.spBonus = UiHelper.parseIntOr(val, 0);
    } else if ("hit+".equals(key)) {
      this.hitBonus = UiHelper.parseIntOr(val, 0);
    } else if ("keepTime".equals(key)) {
      // keepTime goes through the int parser and is widened into the long field.
      this.keepTime = UiHelper.parseIntOr(val, 0);
    } else if ("canUse".equals(key)) {
      this.canUse = UiHelper.parseIntOr(val, 0);
    }
  }

  public final void writeTo(DataOutputStream dos) {
    super.writeTo(dos);
    try {
      dos.writeInt(this.userLv);
      dos.writeInt(this.hpBonus);
      dos.writeInt(this.dpBonus);
      dos.writeInt(this.spBonus);
      dos.writeInt(this.hitBonus);
      dos.writeInt(this.hpMaxBonus);
      // keepTime takes 8 bytes and sits between hpMaxBonus and canUse, matching the read order in
      // readFrom.
      dos.writeLong(this.keepTime);
      dos.writeInt(this.canUse);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void readFrom(DataInputStream dis) {
    super.readFrom(dis);
    try {
      this.userLv = dis.readInt();
      this.hpBonus = dis.readInt();
      this.dpBonus = dis.readInt();
      this.spBonus = dis.readInt();
      this.hitBonus = dis.readInt();
      this.hpMaxBonus = dis.readInt();
      this.keepTime = dis.readLong();
      this.canUse = dis.readInt();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void copyFrom(Item src) {
    super.copyFrom(src);
    // Throws ClassCastException if src is not an ItemStats.
    ItemStats other = (ItemStats) src;
    this.userLv = other.userLv;
    this.hpBonus = other.hpBonus;
    this.dpBonus = other.dpBonus;
    this.spBonus = other.spBonus;
    this.hitBonus = other.hitBonus;
    this.hpMaxBonus = other.hpMaxBonus;
    this.keepTime = other.keepTime;
    this.canUse = other.canUse;
  }
}
