package app.game;

public final class ScriptSlot {
    public int x;
    public int y;
    public Item data;
}
