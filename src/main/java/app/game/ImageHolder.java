/*
 * Extends ScriptRef with a single public Image field that callers set directly.
 */
package app.game;

import javax.microedition.lcdui.Image;

public final class ImageHolder extends ScriptRef {

    public Image image;

}
