/*
 * Keeps a set of subscribed message versions for a game object. addEventType and removeEventType
 * change eventTypeCount only when the vector really changes, so the count stays equal to its size.
 * onMessage, setField and release are empty hooks for subclasses.
 */
package app.game;

import java.util.Vector;

/**
 * 游戏对象的根类：订阅消息版本、处理消息、读取表格字段、释放资源。
 */
public class BaseCanvas {

    /**
     * 已订阅的消息版本个数
     */
    public int eventTypeCount;

    /**
     * Holds boxed Integers; contains and removeElement compare them with equals, so lookups match
     * by value.
     */
    private Vector eventTypes = new Vector(2, 2);

    // 是否接收该版本的消息
    public boolean accepts(int version) {
        return eventTypes.contains(new Integer(version));
    }

    // 处理EventBus派发的消息，由子类实现
    public void onMessage(ParamStore msg) {
    }

    // 订阅一个消息版本
    public void addEventType(int version) {
        if (!accepts(version)) {
            eventTypes.addElement(new Integer(version));
            eventTypeCount++;
        }
    }

    // 取消订阅一个消息版本
    public void removeEventType(int version) {
        if (eventTypes.removeElement(new Integer(version))) {
            eventTypeCount--;
        }
    }

    // 设置一个表格字段，由子类实现
    public void setField(String key, String value) {
    }

    // 释放资源，由子类实现
    public void release() {
    }
}
