/*
 * Stores a shop entry's product, count, price and probability from named text values, using -1 for
 * any value that does not parse.
 */
package app.game;

public final class ShopItem extends BaseCanvas {
	/**
	 * Unknown keys are ignored and leave the fields unchanged.
	 */
	public final void setField(String key, String value) {
		if (key.equals("id")) {
			UiHelper.parseIntOr(value, -1);
			return;
		}
		if (key.equals("materialId")) {
			UiHelper.parseIntOr(value, -1);
			return;
		}
		if (key.equals("productId")) {
			this.productId = UiHelper.parseIntOr(value, -1);
			return;
		}
		if (key.equals("count")) {
			this.count = UiHelper.parseIntOr(value, -1);
			return;
		}
		if (key.equals("price")) {
			this.price = UiHelper.parseIntOr(value, -1);
			return;
		}
		if (key.equals("probability")) {
			this.probability = UiHelper.parseIntOr(value, -1);
			return;
		}
	}

	public int productId;
	public int count;
	public int price;
	public int probability;
}
