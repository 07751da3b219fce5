/*
 * Holds one item's catalogue fields. setField fills them from key/value pairs, and writeTo and
 * readFrom save and restore them as a fixed binary record. copyFrom duplicates all eight fields
 * from another item.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

public class Item extends BaseCanvas {
   public String cartonName;
   public int buyPrice;
   public int sellPrice;
   public int type;
   public int imgIndex;
   public String name;
   public String desc;
   public String itemId;

   public Item() {
      // Stays -1 when no imgIndex key is ever given.
      this.imgIndex = -1;
      new Hashtable();
   }

   /**
    * Unknown keys are ignored. Numeric fields get 0 when parseIntOr rejects the text, because 0 is
    * passed as the fallback. cartonName is filled from the key "carttonName".
    */
   public void setField(String key, String value) {
      if ("id".equals(key)) {
         this.itemId = value;
      } else if ("name".equals(key)) {
         this.name = value;
      } else if ("type".equals(key)) {
         this.type = UiHelper.parseIntOr(value, 0);
      } else if ("buyPrice".equals(key)) {
         this.buyPrice = UiHelper.parseIntOr(value, 0);
      } else if ("sellPrice".equals(key)) {
         this.sellPrice = UiHelper.parseIntOr(value, 0);
      } else if ("imgIndex".equals(key)) {
         this.imgIndex = UiHelper.parseIntOr(value, 0);
      } else if ("desc".equals(key)) {
         this.desc = value;
      } else if ("carttonName".equals(key)) {
         this.cartonName = value;
      }

   }

   public void writeTo(DataOutputStream out) {
      // writeUTF throws on null, so missing strings are written as empty strings; the nulls are
      // also replaced in the object itself.
      if (this.itemId == null) {
         this.itemId = "";
      }

      if (this.name == null) {
         this.name = "";
      }

      if (this.desc == null) {
         this.desc = "";
      }

      if (this.cartonName == null) {
         this.cartonName = "";
      }

      try {
         // Record layout is three UTF strings, four ints, then one UTF string, and readFrom must
         // read them in exactly this order.
         out.writeUTF(this.itemId);
         out.writeUTF(this.name);
         out.writeUTF(this.desc);
         out.writeInt(this.type);
         out.writeInt(this.imgIndex);
         out.writeInt(this.buyPrice);
         out.writeInt(this.sellPrice);
         out.writeUTF(this.cartonName);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void readFrom(DataInputStream in) {
      try {
         this.itemId = in.readUTF();
         this.name = in.readUTF();
         this.desc = in.readUTF();
         this.type = in.readInt();
         this.imgIndex = in.readInt();
         this.buyPrice = in.readInt();
         this.sellPrice = in.readInt();
         this.cartonName = in.readUTF();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public String describeStats() {
      return "";
   }

   public void copyFrom(Item other) {
      // A null source leaves this item untouched; the string fields end up shared with the source
      // rather than copied.
      if (other != null) {
         this.itemId = other.itemId;
         this.name = other.name;
         this.desc = other.desc;
         this.type = other.type;
         this.imgIndex = other.imgIndex;
         this.buyPrice = other.buyPrice;
         this.sellPrice = other.sellPrice;
         this.cartonName = other.cartonName;
      }
   }
}
