/*
 * Holds one text string; the no-argument constructor leaves text null.
 */
package app.game;

import java.util.Vector;

public final class Label {
	public Label() {
		new Vector();
	}

	public Label(String text) {
		new Vector();
		this.text = text;
	}

	public String text;
}
