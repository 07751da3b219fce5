package app.game;

/**
 * 矩形区域
 */
public class Rect {

    public short x;
    public short y;
    public short width;
    public short height;

    // 参数矩形是否完全在本矩形内
    public boolean contains(Rect r) {
        // Shared edges count as inside, and the sums are done in int.
        return r.x >= x && r.y >= y && r.x + r.width <= x + width && r.y + r.height <= y + height;
    }
}
