/*
 * Runs each frame to keep a layer in step with the view: it drops objects marked removed, rebuilds
 * visibleItems from GameMap.viewRect when the view has moved, and then resets each visible object.
 */
package app.game;

import java.util.Vector;

/**
 * 地图层：全部对象 items，活动区域内的对象 visibleItems。
 */
public final class MapLayer {

    // 1 地面 2 物件 3 角色 4 逻辑 5 顶层
    public int layerType;
    public Vector items = new Vector();
    public Vector visibleItems = new Vector();

    /**
     * 每帧调用：移除已标记(removed)的对象，活动区域移动后重建可见集合，再驱动可见对象的逻辑。
     */
    public final void refresh(boolean moved) {
        // Walks backwards so that removing index i does not shift elements still waiting to be
        // visited.
        for (int i = items.size() - 1; i >= 0; i--) {
            Widget item = (Widget) items.elementAt(i);
            if (item.removed) {
                items.removeElementAt(i);
                visibleItems.removeElement(item);
                // A removed object still gets one update after it has left both lists.
                item.update();
            }
        }
        // Without movement the old visible set is kept, so objects added to items since the last
        // rebuild are not reset until the view moves.
        if (moved && GameMap.viewRect != null) {
            visibleItems.removeAllElements();
            Rect r = GameMap.viewRect;
            for (int i = 0; i < items.size(); i++) {
                Widget item = (Widget) items.elementAt(i);
                if (UiHelper.rectContains(item.getX(), item.getY(), r.x, r.y, r.width, r.height)) {
                    visibleItems.addElement(item);
                }
            }
        }
        for (int i = 0; i < visibleItems.size(); i++) {
            ((Widget) visibleItems.elementAt(i)).reset();
        }
    }
}
