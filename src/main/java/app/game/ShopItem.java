package app.game;

public final class ShopItem extends BaseCanvas {
	public final void setField(String inputType, String value) {
		if (inputType.equals("id")) {
			UiHelper.parseIntOr(value, -1);
			return;
		}
		if (inputType.equals("materialId")) {
			UiHelper.parseIntOr(value, -1);
			return;
		}
		if (inputType.equals("productId")) {
			this.productId = UiHelper.parseIntOr(value, -1);
			return;
		}
		if (inputType.equals("count")) {
			this.count = UiHelper.parseIntOr(value, -1);
			return;
		}
		if (inputType.equals("price")) {
			this.price = UiHelper.parseIntOr(value, -1);
			return;
		}
		if (inputType.equals("probability")) {
			this.probability = UiHelper.parseIntOr(value, -1);
			return;
		}
	}

	public int productId;
	public int count;
	public int price;
	public int probability;
}
