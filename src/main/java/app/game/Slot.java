/*
 * A node that holds a type (TYPE_OPERATOR or TYPE_VALUE) and a value, linked to others through
 * next, prev and child.
 */
package app.game;

public final class Slot {
	public static int TYPE_OPERATOR = 0;
	public static int TYPE_VALUE = 1;

	public final String toString() {
		return new String(
				new StringBuffer().append("Type=").append(this.type).append(" Value=")
						.append(this.value).toString());
	}

	public int type;
	public Object value;
	public Slot next;
	public Slot prev;
	public Slot child;
}
