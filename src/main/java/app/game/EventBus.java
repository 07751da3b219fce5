/*
 * Keeps one static list of BaseCanvas listeners and delivers ParamStore messages to each listener
 * whose accepts(version) returns true. fire builds a new message that carries only a version,
 * while dispatch forwards a message the caller has already filled. register skips a canvas that is
 * already listed, so a canvas gets each message once.
 */
package app.game;

import java.util.Vector;

public final class EventBus {

  private static Vector listeners;

  static {
    // Starts with room for 10 listeners and grows by 5 at a time.
    listeners = new Vector(10, 5);
  }

  // 以指定版本号创建消息并派发给接受该版本的监听者
  public static final void fire(int version) {
    ParamStore msg;
    (msg = new ParamStore()).version = version;
    for (int i = 0; i < listeners.size(); i++) {
      BaseCanvas listener;
      if ((listener = (BaseCanvas) listeners.elementAt(i)).accepts(version)) {
        listener.onMessage(msg);
      }
    }
  }

  // 按消息版本号派发参数化事件给监听者
  public static final void dispatch(ParamStore msg) {
    int version = msg.version;
    for (int i = 0; i < listeners.size(); i++) {
      BaseCanvas listener;
      if ((listener = (BaseCanvas) listeners.elementAt(i))
          .accepts(version)) {
        listener.onMessage(msg);
      }
    }
  }

  // 注册为广播监听者，接收EventBus.dispatch的通知
  public static final void register(BaseCanvas canvas) {
    // indexOf compares with equals, so registering the same canvas twice leaves one entry.
    if (listeners.indexOf(canvas) < 0) {
      listeners.addElement(canvas);
    }
  }

  // 取消广播监听者的注册状态
  public static final void unregister(BaseCanvas canvas) {
    listeners.removeElement(canvas);
  }

  // 清空所有广播监听者
  public static final void clear() {
    listeners.removeAllElements();
  }
}
