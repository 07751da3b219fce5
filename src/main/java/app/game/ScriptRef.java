/*
 * Counts holders of a named script.
 */
package app.game;

public class ScriptRef extends BaseCanvas {

    public String scriptName;

    public int refCount;

    public final void retain() {
        refCount++;
    }

    public final void release() {
        refCount--;
        // Each release at zero or below passes the name to ResourceCache's take.
        if (refCount <= 0) {
            ResourceCache.getInstance().take(scriptName);
        }
    }
}
