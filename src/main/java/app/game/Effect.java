/*
 * Holds one skill's settings, filled from key/value text and saved or loaded as binary. setField
 * routes each key to its field after the superclass has seen it. writeTo and readFrom handle the
 * same twelve fields in the same fixed order, after the superclass's own data, so a field added to
 * one must be added to the other at the same position. startTime is neither set by key nor
 * serialized, so it only lives in memory.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 技能，数据来自skill表
 */
public class Effect extends Item {
   public int kind; // 0 地图特效 1 全屏动画 2 附在施放者身上 3 冲刺攻击
   public int effectId; // kind 1: BattleScript的阶段
   public String resId; // 特效动画图像
   public String animFile; // 特效动画文件
   public int frameStart; // kind 3: 施放者动作起始id(按方向+0..3)
   public int range; // kind 3: 每帧移动像素
   public int buffId; // >0 时先播放的施法动作起始id
   public int spCost; // 消耗sp
   public int cooldownMs; // 冷却时间
   public long startTime; // 上次施放时间
   public int power; // 威力
   public int phase; // 0 施放者保持施法动作 1 怪物保持不动
   public int level; // 法宝图标序号

   /**
    * Keys not matched here are ignored after the superclass call. Every numeric key passes 0 as
    * the fallback to UiHelper.parseIntOr, so text that cannot be read as a number leaves that
    * field at 0.
    */
   public void setField(String key, String value) {
      super.setField(key, value);
      if ("kind".equals(key)) {
         this.kind = UiHelper.parseIntOr(value, 0);
      } else if ("effectId".equals(key)) {
         this.effectId = UiHelper.parseIntOr(value, 0);
      } else if ("resId".equals(key)) {
         this.resId = value;
      } else if ("animFile".equals(key)) {
         this.animFile = value;
      } else if ("frameStart".equals(key)) {
         this.frameStart = UiHelper.parseIntOr(value, 0);
      } else if ("range".equals(key)) {
         this.range = UiHelper.parseIntOr(value, 0);
      } else if ("buffId".equals(key)) {
         this.buffId = UiHelper.parseIntOr(value, 0);
      } else if ("spCost".equals(key)) {
         this.spCost = UiHelper.parseIntOr(value, 0);
      } else if ("cooldownMs".equals(key)) {
         this.cooldownMs = UiHelper.parseIntOr(value, 0);
      } else if ("power".equals(key)) {
         this.power = UiHelper.parseIntOr(value, 0);
      } else if ("phase".equals(key)) {
         this.phase = UiHelper.parseIntOr(value, 0);
      } else if ("level".equals(key)) {
         this.level = UiHelper.parseIntOr(value, 0);
      }
   }

   public void writeTo(DataOutputStream out) {
      super.writeTo(out);
      // DataOutputStream.writeUTF throws on null, so missing strings are stored as empty text. The
      // field itself is changed, so readFrom later returns "" rather than null.
      if (this.resId == null) {
         this.resId = "";
      }

      if (this.animFile == null) {
         this.animFile = "";
      }

      // Each int takes four bytes, and each string takes a two-byte length followed by its
      // modified UTF-8 bytes. An exception is printed and swallowed, so the caller gets no signal
      // that the stream may be cut short.
      try {
         out.writeInt(this.kind);
         out.writeInt(this.effectId);
         out.writeUTF(this.resId);
         out.writeUTF(this.animFile);
         out.writeInt(this.frameStart);
         out.writeInt(this.range);
         out.writeInt(this.buffId);
         out.writeInt(this.spCost);
         out.writeInt(this.cooldownMs);
         out.writeInt(this.power);
         out.writeInt(this.phase);
         out.writeInt(this.level);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public void readFrom(DataInputStream in) {
      super.readFrom(in);
      try {
         // This order must match writeTo exactly. If a read fails partway, the fields not yet read
         // keep their earlier values.
         this.kind = in.readInt();
         this.effectId = in.readInt();
         this.resId = in.readUTF();
         this.animFile = in.readUTF();
         this.frameStart = in.readInt();
         this.range = in.readInt();
         this.buffId = in.readInt();
         this.spCost = in.readInt();
         this.cooldownMs = in.readInt();
         this.power = in.readInt();
         this.phase = in.readInt();
         this.level = in.readInt();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
