package app.game;

import java.util.Vector;

/**
 * a simple text container, each line of text is inserted as a string into a
 * vector. text added with addText is split into lines at \n.
 */
public final class TextLines {

    /**
     * strings to display.
     */
    public Vector lines = new Vector(20);
    /**
     * selected index.
     */
    public int selected = 0;

    /**
     * add a line of text.
     */
    public final void addLine(String line) {
        // A whitespace-only line is stored as "" so line indexes stay aligned. Other lines are
        // stored untrimmed.
        if (!line.trim().equals("")) {
            lines.addElement(line);
        } else {
            lines.addElement("");
        }
    }

    /**
     * add a set of text, \n will be used to separate the contained text.
     */
    public final void addText(String line) {
        // Blank text adds nothing. Inner blank lines are kept, but a blank tail is dropped, so
        // "a\n\nb\n" gives "a", "", "b".
        if (!line.trim().equals("")) {
            int index = line.indexOf('\n');
            while (index >= 0) {
                addLine(line.substring(0, index));
                line = line.substring(index + 1, line.length());
                index = line.indexOf('\n');
            }
            if (!line.trim().equals("")) {
                addLine(line);
            }
        }
    }

    /**
     * selected index.
     */
    public final void setSelected(int i) {
        // The index is clamped. With no lines, selected becomes -1.
        if (i >= lines.size()) {
            i = lines.size() - 1;
        } else if (i < 0) {
            i = 0;
        }
        selected = i;
    }

    public final int size() {
        return lines.size();
    }

    public final String getSelectedLine() {
        return (String) lines.elementAt(selected);
    }

    public final String getLine(int index) {
        // An index out of range gives "" instead of throwing.
        if (index < 0 || index >= lines.size()) {
            return "";
        }
        return (String) lines.elementAt(index);
    }
}
