/*
 * Screen for unlocking four treasure slots with gold. loadAssets turns table rows into Effect
 * objects and uses their levels as icon indices. drawScreen shows the player's stats, the slots
 * with lock overlays where battle.hasBuff is false, a selection frame, the selected treasure's
 * scrolling description and the gold total. Keys or taps change selected, and activating calls
 * confirmOpen, which shows a Dialog. Once drawScreen sees dialog.confirmed, openTreasure spends
 * price and calls activate. While message is shown, the next key or tap only clears it.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen extends BaseScreen {
	public int itemSize = 30;
	public int panelHeight = 52;
	/**
	 * Gold charged for each unlock, both in the prompt text and in openTreasure.
	 */
	public int price = 20000;
	public Image slotImage;
	public Image selectFrame;
	public Image panelImage;
	public String message;
	public Vector treasures = new Vector();
	public String[] slotLabels = new String[4];
	public int selected = 0;
	/**
	 * Stats are drawn from this reference taken at construction, while gold and unlock checks read
	 * GameScreen.battle directly.
	 */
	public BattleScreen player = GameScreen.battle;
	public Image headerImage;
	public int headerWidth;
	public int headerHeight;
	public int startX;
	public int startY;
	public int selectX = -1;
	public int selectY;
	public int slotWidth;
	public int slotHeight;
	public int[] slotLevels = new int[4];
	public Dialog dialog;
	public int clickedSlot;
	public Image lockImage;
	public Font font;
	public int lineHeight;
	public Actor infoPanel;
	public int panelOffset;
	public int infoY;
	public int statLines;
	public int panelX;
	public int panelY;
	/**
	 * Current y of the description text, which drawScreen moves upward each frame.
	 */
	public int textScroll;
	public int lastSelected;

	public ShopScreen(BaseScreen parent) {
		super(UiLayout.frameWidth, UiLayout.frameHeight);
		loadAssets();
		previousScreen = parent;
		setSoftKeys(5, 1);
	}

	public final void loadAssets() {
		if (headerImage == null) {
			headerImage = ImageLoader.loadImage("ui_2011", false);
			headerWidth = headerImage.getWidth();
			headerHeight = headerImage.getHeight();
		}
		textScroll = UiLayout.textY;
		title = GameScreen.battle.name;
		// The first returned row holds column names, used as field keys for every later row.
		Vector data = UiHelper.loadTable(ResourcePaths.fbImagePath, new String[][] {{"id", "", ">", "-1", "", ""}}, 1);
		String[] headers = (String[]) data.elementAt(0);

		// Starts at 1 to skip the header row; each cell is stored by its column name through
		// setField.
		for (int i = 1; i < data.size(); i++) {
			String[] row = (String[]) data.elementAt(i);
			Effect item = new Effect();
			for (int j = 0; j < row.length; j++) {
				item.setField(headers[j], row[j]);
			}
			treasures.addElement(item);
		}
		// The table must supply at least four treasure rows, or elementAt throws.
		for (int i = 0; i < 4; i++) {
			Effect item = (Effect) treasures.elementAt(i);
			slotLevels[i] = item.level;
		}
		refreshSlotLabels();
		// A failed asset load prints its trace and leaves the later layout fields unset.
		try {
			if (panelImage == null) {
				panelImage = ImageLoader.loadImageAltCached("ui1", false);
			}
			if (infoPanel == null) {
				infoPanel = new Actor();
				infoPanel.setProperty("afile", "hero_");
				infoPanel.layout();
			}
			if (slotImage == null) {
				slotImage = ImageLoader.loadImage("ui1005");
				slotWidth = slotImage.getWidth();
				slotHeight = slotImage.getHeight();
			}
			if (selectFrame == null) {
				selectFrame = ImageLoader.loadImage("ui1013");
			}
			if (lockImage == null) {
				// A solid overlay the size of a slot, drawn over each slot that is still locked.
				lockImage = ImageLoader.createSolidImage(slotWidth, slotHeight, 1140850688);
			}
			panelOffset = 2 * itemSize;
			panelY = UiLayout.frameY + UiLayout.titleBarHeight + 7;
			panelX = UiLayout.frameX + 3;
			infoY = panelY + 4;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void refreshSlotLabels() {
		for (int i = 0; i < 4; i++) {
			if (GameScreen.battle.hasBuff(i)) {
				slotLabels[i] = "";
			} else {
				slotLabels[i] = "开启";
			}
		}
	}

	public final void drawScreen(Graphics g) {
		g.setStrokeStyle(1);
		// The font is captured on the first draw because lineHeight drives all vertical layout
		// below.
		if (font == null) {
			font = g.getFont();
			lineHeight = font.getHeight();
		}
		super.drawScreen(g);
		g.drawImage(headerImage, panelX, infoY, 20);
		// A mirrored copy of the header is drawn directly to the right of the original.
		g.drawRegion(headerImage, 0, 0, headerWidth, headerHeight, 2, panelX + headerWidth, infoY, 20);
		infoPanel.sprite.setFrame(2);
		infoPanel.setX(panelX + headerWidth);
		infoPanel.setY(infoY + infoPanel.getFrameCount());
		infoPanel.paint(g, 0, 0);
		g.setColor(16777215);
		StringBuffer stats = new StringBuffer("ds:");
		stats.append("级别:" + player.level + "|");
		stats.append("ds:br生命值:|");
		stats.append("c:0xef4524|ds:br ".concat(String.valueOf(player.hp)).concat("/").concat(String.valueOf(player.hpTotal)).concat("|"));
		stats.append("ds:br攻击力:" + player.ap + "|");
		stats.append("ds:br防御力:" + player.dp + "|");
		stats.append("ds:br闪避率:" + player.dodge);
		stats.append("|");
		// drawText returns the number of lines drawn, so the slot row starts just below the stats.
		statLines = TextRenderer.drawText(g, stats.toString(), UiLayout.frameX + UiLayout.frameWidth / 2, panelY, UiLayout.textX);
		startY = panelY + statLines * lineHeight + 7;
		// Centres four slots with three 10-pixel gaps: slotWidth 40 on a 240-pixel screen gives
		// 120 - 190/2 = 25.
		startX = UiLayout.screenWidth / 2 - (4 * slotWidth + 30) / 2;
		for (int i = 0; i < 4; i++) {
			g.drawImage(slotImage, startX + i * (slotWidth + 10), startY, 20);
			int level = slotLevels[i];
			// The level picks a cell in a 6-column, 2-row grid of panelImage, so level 8 gives
			// column 2, row 1.
			int col = level % 6;
			int row = level / 6;
			ImageLoader.drawClippedFrame(g, panelImage, startX + i * (slotWidth + 10) + 3, startY + 3, 6, 2, col, row);
			g.drawString(slotLabels[i], startX + i * (slotWidth + 10) + slotWidth / 2 - font.stringWidth("开启") / 2, startY + slotHeight + 3, 20);
		}
		for (int i = 0; i < 4; i++) {
			if (!GameScreen.battle.hasBuff(i)) {
				g.drawImage(lockImage, startX + i * (10 + slotWidth), startY, 20);
			}
		}
		selectX = startX + selected % 4 * 10 + selected % 4 * slotWidth;
		selectY = startY;
		g.drawImage(selectFrame, selectX - 1, selectY - 1, 20);
		g.setStrokeStyle(1);
		g.drawLine(UiLayout.frameX + 2, startY + slotHeight + lineHeight + 3 + 2, UiLayout.frameX + UiLayout.frameWidth - 4,
				startY + slotHeight + lineHeight + 3 + 2);
		g.setColor(0);
		Effect info = (Effect) treasures.elementAt(selected);
		StringBuffer desc = new StringBuffer("c:0xe51919|ds:");
		desc.append(info.name + "|");
		desc.append("ds:br" + info.desc);
		desc.append('|');
		// The description is clipped to the area below the divider line.
		int clipTop = startY + slotHeight + lineHeight + 3 + 2;
		g.setClip(UiLayout.frameX, clipTop, UiLayout.frameWidth, UiLayout.frameHeight - clipTop - 15);
		g.setColor(16777215);
		int lines = TextRenderer.drawText(g, desc.toString(), UiLayout.frameX + 6, textScroll, UiLayout.textX);
		// The text rises 2 pixels per frame until its last line passes above clipTop, then
		// restarts at textY. For example, with 3 lines of 16 pixels and clipTop 150, it scrolls
		// while textScroll > 102.
		if (textScroll > clipTop - lines * lineHeight) {
			textScroll -= 2;
		} else {
			textScroll = UiLayout.textY;
		}
		UiHelper.resetClip(g);
		// A confirmed dialog is acted on during drawing, and clearing it makes openTreasure run
		// only once.
		if (dialog != null && dialog.confirmed) {
			openTreasure();
			dialog = null;
		}
		g.setColor(15066929);
		String goldText = "金币:" + GameScreen.battle.gold;
		g.drawString(goldText, UiLayout.frameX + UiLayout.frameWidth / 2 - font.stringWidth(goldText) / 2, UiLayout.frameY + UiLayout.frameHeight - lineHeight,
				20);
		UiHelper.drawMessageBox(g, message);
	}

	public final void onKeyReleased(int keyCode, int action) {
		lastSelected = selected;
		if (message != null) {
			message = null;
			return;
		}
		// Action 99 activates and 98 closes the screen.
		if (action == 99) {
			activateSelected();
			return;
		}
		if (action == 98) {
			if (message == null) {
				UiHelper.closeScreen(this);
			} else {
				message = null;
			}
			return;
		}
		switch (action) {
			// Action 2 decrements selected and 5 increments it, each wrapping within 0..3.
			case 2: {
				if (selected > 0) {
					--selected;
				} else {
					selected = 3;
				}
				break;
			}
			case 5: {
				if (selected < 3) {
					++selected;
				} else {
					selected = 0;
				}
				break;
			}
			case 8: {
				activateSelected();
				break;
			}
		}
		// Changing the selection restarts the description scroll for the new treasure.
		if (lastSelected != selected) {
			textScroll = UiLayout.textY;
		}
	}

	public final void openTreasure() {
		if (GameScreen.battle.gold >= price) {
			// The price is deducted before activate is called and is kept whichever result
			// activate returns.
			GameScreen.battle.gold -= price;
			if (GameScreen.battle.activate(selected) == 0) {
				message = "该法宝已经开启了!";
			} else {
				message = "开启成功,请及时存档!";
				refreshSlotLabels();
			}
		} else {
			message = "开启失败!";
		}
	}

	public final void onKeyPressed(int keyCode, int action) {
	}

	public final void onPointerPressed(int x, int y) {
	}

	public final void handleTap(int x, int y) {
		lastSelected = selected;
		if (message != null) {
			message = null;
			return;
		} else {
			super.handleTap(x, y);
		}
		// super.handleTap sets pressState, and values 1 and 2 are routed to the same actions as
		// keys 99 and 98.
		if (pressState == 1) {
			onKeyReleased(-1, 99);
			return;
		} else if (pressState == 2) {
			onKeyReleased(-1, 98);
			return;
		} else if (message != null) {
			return;
		}
		if (UiHelper.rectContains(x, y, startX, startY, startX + 4 * slotWidth + 30, slotWidth)) {
			for (int i = 0; i < 4; i++) {
				if (UiHelper.rectContains(x, y, startX + i * (10 + slotWidth), startY, slotWidth, slotWidth)) {
					clickedSlot = i;
					// The first tap only selects a slot; a second tap on the already selected slot
					// opens the confirmation.
					if (selected == clickedSlot) {
						confirmOpen(); // 第一次点击选中，再次点击开启
					}
					selected = i;
				}
			}
		}
		if (lastSelected != selected) {
			textScroll = UiLayout.textY;
		}
	}

	public final void confirmOpen() {
		String prompt;
		if (GameScreen.battle.hasBuff(selected)) {
			message = "该法宝已经开启";
			return;
		}
		prompt = "ds:开启法宝需要消耗" + price + "金币,是否开启?|";
		// With too little gold, the prompt changes and the dialog gets the soft keys -1 and 1
		// instead of 0 and 1.
		if (GameScreen.battle.gold < price) {
			prompt = "ds:开启法宝需要消耗" + price + "金币,您的金币不足?|";
		}
		dialog = new Dialog(this, 4, "开启法宝", prompt);
		if (GameScreen.battle.gold < price) {
			dialog.setSoftKeys(-1, 1);
		} else {
			dialog.setSoftKeys(0, 1);
		}
		dialog.show();
	}

	public final void activateSelected() {
		if (message != null) {
			message = null;
			return;
		}
		// 弹出确认窗 是否开启
		confirmOpen();
	}

	/**
	 * Drops image, label and panel references; treasures and headerImage are left in place.
	 */
	public final void release() {
		panelImage = null;
		lockImage = null;
		slotImage = null;
		selectFrame = null;
		slotLabels = null;
		slotLevels = null;
		font = null;
		infoPanel = null;
	}
}
