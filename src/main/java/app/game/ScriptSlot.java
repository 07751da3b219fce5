/*
 * Data holder pairing an Item with a count and a type.
 */
package app.game;

public final class ScriptSlot {
    public int count;
    public int type;
    public Item data;
}
