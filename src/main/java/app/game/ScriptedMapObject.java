/*
 * Map object that runs a named script when it is clicked, or when the hero enters or leaves an
 * enlarged box around it. Each reset recomputes that box from padding and position and compares
 * the overlap with the previous state held in collidingObjects. It calls updateCollision only when
 * that state changes. Scripts are loaded by the object's text plus a suffix, run, and then sent a
 * command carrying the object's widgetId.
 */
package app.game;

import java.util.Vector;

/**
 * 地图对象-NPC
 * 被点击或与主角碰撞时执行对应的脚本。
 */
final public class ScriptedMapObject extends Npc {

  public long lastTriggerTime = 0l;
  /**
   * Minimum milliseconds between two click scripts.
   */
  public long triggerIntervalMs = 500l;
  public Vector collidingObjects = new Vector(2, 1);

  /**
   * Rows used by initActions: row 0 for the idle and held actions, row 1 for walk, row 2 for dead.
   */
  final public static short[][] actionIds = {{501, 502, 503, 504}, {511, 512, 513, 514}, {0, 0, 0, 0}};
  public Rect hitBox;

  /**
   * 初始化碰撞范围和动作
   */
  final public void layout() {
    super.layout();

    // reset and canInteract read hitBox, so layout must run before either.
    this.hitBox = new Rect();

    this.changeAction(0);
  }

  /**
   * 点击对象时触发
   */
  final public void triggerClick() {
    // 防止脚本被短时间内多次调用
    if (System.currentTimeMillis() - this.lastTriggerTime < this.triggerIntervalMs) {
      return;
    } else {
      this.lastTriggerTime = System.currentTimeMillis();
    }

    // 确保脚本名字
    if (this.text == null || "".equals(this.text)) {
      return;
    }

    // 组装脚本名字
    final StringBuffer scriptFileName = new StringBuffer().append(this.text).append("_f");

    // 生成脚本对象
    ScriptInterpreter script;
    try {
      script = ScriptInterpreter.loadScriptNoCache(scriptFileName.toString());
      if (null == script) {
        return;
      }
      // The script is run first, then onClick is queued with the widgetId as its only argument.
      script.runScript();

      // 准备参数：只含对象的GUID
      Vector params = new Vector();
      params.addElement(new Integer(this.widgetId));
      // 执行脚本
      script.queueCommand("onClick", params);
    } catch (Exception exception) {
      System.out.println("MapObject_NPC执行脚本错误:onClick" + scriptFileName.toString());
      return;
    }
  }

  /**
   * 处理碰撞
   */
  final public void updateCollision(Npc other, boolean isColliding) {
    // 处理参数
    if (isColliding) {
      // The list changes before the name check, so collision state is tracked even for objects
      // with no script.
      collidingObjects.addElement(other);
    } else {
      collidingObjects.removeElement(other);
    }
    Vector params = new Vector();
    params.addElement(new Integer(this.widgetId));
    params.addElement(new Integer(other.widgetId));
    // A third argument of 1 marks entering and 0 marks leaving.
    if (isColliding) {
      params.addElement(new Integer(1));
    } else {
      params.addElement(new Integer(0));
    }

    // 确保脚本名字
    if (this.text == null || "".equals(this.text)) {
      return;
    }

    // 组装脚本名字
    final StringBuffer scriptFileName = new StringBuffer().append(this.text).append("_c");

    // 生成脚本对象
    ScriptInterpreter script;
    try {
      script = ScriptInterpreter.loadScriptNoCache(scriptFileName.toString());
      if (null == script) {
        return;
      }
      script.runScript();

      // 执行脚本
      script.queueCommand("onCollide", params);
    } catch (Exception exception) {
      System.out.println("MapObject_NPC执行脚本错误:onCollide" + scriptFileName.toString());
      return;
    }
  }

  final public void update() {
    if (null != collidingObjects) {
      // 清空集合
      collidingObjects.removeAllElements();
      collidingObjects = null;
    }

    // 执行父类方法
    super.update();
  }

  /**
   * 处理与主角的碰撞检测
   */
  final public void reset() {
    BattleScreen hero = GameScreen.battle;

    // 调整一下碰撞范围
    hitBox.x = (short) (this.padding.x - 25 + this.getX());
    hitBox.y = (short) (this.padding.y - 25 + this.getY());
    hitBox.width = (short) (this.padding.width + 50);
    hitBox.height = (short) (this.padding.height + 50);

    // 判断是否有碰撞
    boolean isColliding = UiHelper.boxesOverlap(hero.getBounds(), this.hitBox);

    // 处理碰撞开始和结束
    if (collidingObjects.size() > 0 && !isColliding) {
      // 清除碰撞对象
      updateCollision(hero, false);
    } else {
      if (collidingObjects.size() <= 0 && isColliding) {
        // 设置碰撞对象
        updateCollision(hero, true);
      }
    }

    super.reset();
  }

  final public void initActions() {
    // 待命动作
    IdleState idleAction = new IdleState(this);
    idleAction.pathData = actionIds[0];
    childActions.addElement(idleAction);

    MagicBehavior heldAction = new MagicBehavior(this);
    heldAction.pathData = actionIds[0];
    childActions.addElement(heldAction);

    // 行走动作
    WalkAction walkAction = new WalkAction(this);
    walkAction.pathData = actionIds[1];
    childActions.addElement(walkAction);

    // 死亡动作
    DeadAction deadAction = new DeadAction(this);
    deadAction.pathData = actionIds[2];
    childActions.addElement(deadAction);

    this.changeAction(0);

    return;
  }

  /**
   * 是否可以激活
   */
  final public boolean canInteract() {
    // 1: 主角在可激活的范围内
    BattleScreen hero = GameScreen.battle;
    // The overlap test uses the hitBox computed by the most recent reset.
    if (!UiHelper.boxesOverlap(hero.getBounds(), this.hitBox)) {
      return false;
    }

    // 2: 对象的动作状态不能为4
    if (this.actionState == 4) {
      return false;
    }

    return true;
  }
}
