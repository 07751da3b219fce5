/*
 * Adds equipment bonuses to an Item: fields come from named text values, persist as a fixed binary
 * record, are added into an Npc's stats, and are rendered as a labelled description. setField,
 * writeTo, readFrom and copyFrom each call the Item version first, so Equipment data always
 * follows the base item's data. The seven two-int slot pairs are stored inline and copied element
 * by element, so two items never share a slots array.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Equipment extends Item {
	public final void setField(String inputType, String value) {
		// Item handles the key first, then a matching key here overwrites one field. Unknown keys
		// change nothing here, and unparsable numbers become 0.
		super.setField(inputType, value);
		if ("suitId".equals(inputType)) {
			this.suitId = UiHelper.parseIntOr(value, 0);
			return;
		}
		if ("groupId".equals(inputType)) {
			this.groupId = UiHelper.parseIntOr(value, 0);
			return;
		}
		if ("attr".equals(inputType)) {
			this.attr = UiHelper.parseIntOr(value, 0);
			return;
		}
		if ("stolenHp".equals(inputType)) {
			this.stolenHp = UiHelper.parseIntOr(value, 0);
			return;
		}
		if ("quality".equals(inputType)) {
			this.quality = UiHelper.parseIntOr(value, 0);
			return;
		}
		if ("addHp".equals(inputType)) {
			this.addHp = UiHelper.parseIntOr(value, 0);
			return;
		}
		if ("addSp".equals(inputType)) {
			this.addSp = UiHelper.parseIntOr(value, 0);
			return;
		}
		if ("hpSpeed".equals(inputType)) {
			this.hpSpeed = UiHelper.parseIntOr(value, 0);
			return;
		}
		if ("spSpeed".equals(inputType)) {
			this.spSpeed = UiHelper.parseIntOr(value, 0);
			return;
		}
		if ("hpMaxAdd".equals(inputType)) {
			this.hpMaxAdd = UiHelper.parseIntOr(value, 0);
			return;
		}
		if ("spMaxAdd".equals(inputType)) {
			this.spMaxAdd = UiHelper.parseIntOr(value, 0);
			return;
		}
		if ("ignoreDp".equals(inputType)) {
			this.ignoreDp = UiHelper.parseIntOr(value, 0);
			return;
		}
		if ("dodgeRate".equals(inputType)) {
			this.dodgeRate = UiHelper.parseIntOr(value, 0);
			return;
		}
		if ("hitRate".equals(inputType)) {
			this.hitRate = UiHelper.parseIntOr(value, 0);
			return;
		}
		// The key is matched exactly as spelled here, so the input data must use that spelling to
		// set ignoreAp.
		if ("igonreAp".equals(inputType)) {
			this.ignoreAp = UiHelper.parseIntOr(value, 0);
			return;
		}
		if ("addAp".equals(inputType)) {
			this.addAp = UiHelper.parseIntOr(value, 0);
			return;
		}
		if ("addDp".equals(inputType)) {
			this.addDp = UiHelper.parseIntOr(value, 0);
			return;
		}
		if ("userLv".equals(inputType)) {
			this.userLevel = UiHelper.parseIntOr(value, 0);
			return;
		}
	}

	/**
	 * After the Item data comes a long instanceId, then 18 ints, then the 14 slot ints row by row:
	 * 8 + 72 + 56 = 136 bytes. readFrom must use this exact order. groupId is not part of the
	 * record.
	 */
	public final void writeTo(DataOutputStream output) {
		super.writeTo(output);
		try {
			output.writeLong(this.instanceId);
			output.writeInt(this.stolenHp);
			output.writeInt(this.addHp);
			output.writeInt(this.addSp);
			output.writeInt(this.hpSpeed);
			output.writeInt(this.spSpeed);
			output.writeInt(this.suitId);
			output.writeInt(this.quality);
			output.writeInt(this.hpMaxAdd);
			output.writeInt(this.spMaxAdd);
			output.writeInt(this.ignoreDp);
			output.writeInt(this.dodgeRate);
			output.writeInt(this.hitRate);
			output.writeInt(this.ignoreAp);
			output.writeInt(this.attr);
			output.writeInt(this.addAp);
			output.writeInt(this.addDp);
			output.writeInt(this.equipLevel);
			output.writeInt(this.userLevel);
			for (int a = 0; a < this.slots.length; a++) {
				for (int b = 0; b < this.slots[a].length; b++) {
					output.writeInt(this.slots[a][b]);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A short or failing stream leaves every field before the failure already replaced and the
	 * rest unchanged.
	 */
	public final void readFrom(DataInputStream input) {
		super.readFrom(input);
		try {
			this.instanceId = input.readLong();
			this.stolenHp = input.readInt();
			this.addHp = input.readInt();
			this.addSp = input.readInt();
			this.hpSpeed = input.readInt();
			this.spSpeed = input.readInt();
			this.suitId = input.readInt();
			this.quality = input.readInt();
			this.hpMaxAdd = input.readInt();
			this.spMaxAdd = input.readInt();
			this.ignoreDp = input.readInt();
			this.dodgeRate = input.readInt();
			this.hitRate = input.readInt();
			this.ignoreAp = input.readInt();
			this.attr = input.readInt();
			this.addAp = input.readInt();
			this.addDp = input.readInt();
			this.equipLevel = input.readInt();
			this.userLevel = input.readInt();
			for (int a = 0; a < this.slots.length; a++) {
				for (int b = 0; b < this.slots[a].length; b++) {
					this.slots[a][b] = input.readInt();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only nonzero bonuses are added, and each call adds them again, so an item must be applied
	 * once for each recalculation of the player's stats. Both addHp and hpMaxAdd raise hpTotal, so
	 * an item with 50 and 20 adds 70.
	 */
	public final void applyTo(Npc player) {
		if (this.stolenHp != 0) {
			player.hpRegen += this.stolenHp;
		}
		if (this.attr != 0) {
			// attr counts as attack for type 3 items and as defence for every other type.
			if (this.type == 3) {
				player.ap += this.attr;
			} else {
				player.dp += this.attr;
			}
		}
		if (this.addHp != 0) {
			player.hpTotal += this.addHp;
		}
		if (this.addSp != 0) {
			player.spTotal += this.addSp;
		}
		if (this.hpSpeed != 0) {
			player.hpSpeed += this.hpSpeed;
		}
		if (this.spSpeed != 0) {
			player.spSpeed += this.spSpeed;
		}
		if (this.hpMaxAdd != 0) {
			player.hpTotal += this.hpMaxAdd;
		}
		if (this.spMaxAdd != 0) {
			player.spTotal += this.spMaxAdd;
		}
		if (this.ignoreDp != 0) {
			player.critChance += this.ignoreDp;
		}
		if (this.dodgeRate != 0) {
			player.dodge += this.dodgeRate;
		}
		if (this.hitRate != 0) {
			player.hit += this.hitRate;
		}
		if (this.ignoreAp != 0) {
			player.blockChance += this.ignoreAp;
		}
		if (this.addAp != 0) {
			player.ap += this.addAp;
		}
		if (this.addDp != 0) {
			player.dp += this.addDp;
		}
	}

	/**
	 * Builds one string in which each entry begins with "|ds:br" and a fixed label. Zero-valued
	 * bonuses are left out, and attr is shown only when it is positive.
	 */
	public final String describeStats() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("|ds:br品质:");
		if (this.quality != 0) {
			// Quality 0 gets its own label and 1 to 4 get the four named grades. Any other value
			// leaves the quality label empty.
			switch (this.quality) {
			case 1:
				buffer.append("铃星");
				break;
			case 2:
				buffer.append("地劫");
				break;
			case 3:
				buffer.append("天刑");
				break;
			case 4:
				buffer.append("神器");
			}
		} else {
			buffer.append("普通");
		}
		buffer.append(
				new StringBuffer().append("|ds:br装备级别:").append(this.equipLevel).toString());
		buffer.append(
				new StringBuffer().append("|ds:br使用级别:").append(this.userLevel).toString());
		if (this.attr > 0) {
			if (this.type == 3) {
				buffer.append(new StringBuffer().append("|ds:br攻击力:+").append(this.attr)
						.toString());
			} else {
				buffer.append(new StringBuffer().append("|ds:br防御力:+").append(this.attr)
						.toString());
			}
		}
		if (this.addAp != 0) {
			buffer.append(new StringBuffer().append("|ds:br附加攻击力:").append(this.addAp)
					.toString());
		}
		if (this.addDp != 0) {
			buffer.append(new StringBuffer().append("|ds:br附加防御力:").append(this.addDp)
					.toString());
		}
		if (this.stolenHp != 0) {
			buffer.append(new StringBuffer().append("|ds:br偷取生命:+").append(this.stolenHp)
					.toString());
		}
		if (this.addHp != 0) {
			buffer.append(
					new StringBuffer().append("|ds:br生命值:+").append(this.addHp).toString());
		}
		if (this.addSp != 0) {
			buffer.append(
					new StringBuffer().append("|ds:br魔法值:+").append(this.addSp).toString());
		}
		if (this.hpSpeed != 0) {
			// Both regeneration speeds carry a "/5s" suffix. The rate fields below carry a "%"
			// suffix.
			buffer.append(new StringBuffer().append("|ds:br生命恢复速度:+").append(this.hpSpeed)
					.append("/5s").toString());
		}
		if (this.spSpeed != 0) {
			buffer.append(new StringBuffer().append("|ds:br魔法值:+").append(this.spSpeed)
					.append("/5s").toString());
		}
		if (this.hpMaxAdd != 0) {
			buffer.append(new StringBuffer().append("|ds:br生命上限:+").append(this.hpMaxAdd)
					.toString());
		}
		if (this.spMaxAdd != 0) {
			buffer.append(new StringBuffer().append("|ds:br魔法上限:+").append(this.spMaxAdd)
					.toString());
		}
		if (this.ignoreDp != 0) {
			buffer.append(new StringBuffer().append("|ds:br无视防御率:+")
					.append(this.ignoreDp).append("%").toString());
		}
		if (this.dodgeRate != 0) {
			buffer.append(new StringBuffer().append("|ds:br闪避率:+").append(this.dodgeRate)
					.append("%").toString());
		}
		if (this.hitRate != 0) {
			buffer.append(new StringBuffer().append("|ds:br暴击率:+").append(this.hitRate)
					.append("%").toString());
		}
		if (this.ignoreAp != 0) {
			buffer.append(new StringBuffer().append("|ds:br忽略攻击力:+")
					.append(this.ignoreAp).append("%").toString());
		}
		return buffer.toString();
	}

	public final void copyFrom(Item other) {
		super.copyFrom(other);
		// The argument must be an Equipment, or the cast throws ClassCastException after the Item
		// fields have already been copied.
		Equipment target = (Equipment) other;
		this.instanceId = target.instanceId;
		this.stolenHp = target.stolenHp;
		this.addHp = target.addHp;
		this.addSp = target.addSp;
		this.hpSpeed = target.hpSpeed;
		this.spSpeed = target.spSpeed;
		this.suitId = target.suitId;
		this.quality = target.quality;
		this.hpMaxAdd = target.hpMaxAdd;
		this.spMaxAdd = target.spMaxAdd;
		this.ignoreDp = target.ignoreDp;
		this.dodgeRate = target.dodgeRate;
		this.hitRate = target.hitRate;
		this.ignoreAp = target.ignoreAp;
		this.attr = target.attr;
		this.addAp = target.addAp;
		this.addDp = target.addDp;
		this.equipLevel = target.equipLevel;
		this.userLevel = target.userLevel;
		// Copying values into this item's own array keeps each item's slots independent.
		for (int a = 0; a < this.slots.length; a++) {
			for (int b = 0; b < this.slots[a].length; b++) {
				this.slots[a][b] = target.slots[a][b];
			}
		}
		this.groupId = target.groupId;
	}

	public long instanceId;
	public int stolenHp;
	public int addHp;
	public int addSp;
	public int hpSpeed;
	public int spSpeed;
	public int suitId;
	public int quality;
	public int equipLevel;
	public int userLevel;

	public int hpMaxAdd;

	public int spMaxAdd;

	public int ignoreDp;

	public int dodgeRate;

	public int hitRate;

	public int ignoreAp;

	public int attr;
	public int addAp;
	public int addDp;
	/**
	 * Seven rows, each holding a row number from 1 to 7 and a value that starts at 0.
	 * Serialization and copying depend on this 7 by 2 shape matching between items.
	 */
	public int[][] slots = new int[][] {
		{1, 0},
		{2, 0},
		{3, 0},
		{4, 0},
		{5, 0},
		{6, 0},
		{7, 0}
	};

	public int groupId;
}
