/*
 * Monster NPC that builds its movers in initActions, giving each one a row of actionIds as its
 * pathData. Type 4 gets an AutoMoveTask driven by weighted route tables plus a MoveToTargetState,
 * and every other type gets chase, attack and patrol movers. setProperty collects "skill" entries
 * into skills, and dropLoot spawns the configured item where the monster stands.
 */
package app.game;

import java.util.Vector;

/**
 * 怪物，地图类型4(首领)与5(普通)
 */
public class Level extends Npc {
   // 动作id表 [动作][方向]，与主角的按键动作表同样排列
   public static short[][] actionIds = new short[][] { { 1, 2, 3, 4 }, { 21, 22, 23, 24 }, { 21, 22, 23, 24 },
         { 31, 32, 33, 34 }, { 41, 42, 43, 44 }, { 51, 52, 53, 54 }, { 1, 2, 3, 4 }, { 71, 72, 73, 74 },
         { 21, 22, 23, 24 }, { 141, 141, 141, 141 } };
   public Vector skills = new Vector(); // 会施放的技能(Effect)

   public void initActions() {
      Mover a;
      if (typeId == 4) {
         // 首领：按路线表行动
         AutoMoveTask task = new AutoMoveTask(this);
         task.pathData = actionIds[0];
         // 每步 {命令, 几率, 参数}：0 等待 1 移动(0前 1后 2/3两侧 4向主角) 2 攻击 3 施放技能；每表首步几率之和为100
         task.farRoutes = new byte[][][] { { { 1, 70, 4 } }, { { 0, 30, 0 } } };
         // First-step chances add up to 100 in each table: far 70+30, near 50+30+20, mid 60+20+20.
         task.nearRoutes = new byte[][][] { { { 1, 50, 4 }, { 2, 100, 0 } }, { { 3, 30, 0 }, { 0, 100, 0 } },
               { { 1, 20, 2 } } };
         task.midRoutes = new byte[][][] { { { 2, 60, 0 } }, { { 3, 20, 0 } }, { { 1, 20, 1 } } };
         childActions.addElement(task);
         (a = new MoveToTargetState(this)).pathData = actionIds[1];
         childActions.addElement(a);
      } else {
         ChaseState idle = new ChaseState(this);
         idle.pathData = actionIds[0];
         // Stored as a square, 150*150 = 22500; the attack mover below gets 250*250 = 62500.
         idle.chaseDistance = 150 * 150;
         childActions.addElement(idle);
         AttackState chase = new AttackState(this);
         chase.pathData = actionIds[1];
         chase.maxChaseDistance = 250 * 250;
         childActions.addElement(chase);
         (a = new PatrolBehavior(this)).pathData = actionIds[1];
         childActions.addElement(a);
      }
      (a = new WaitState(this)).pathData = actionIds[3];
      childActions.addElement(a);
      (a = new DeadAction(this)).pathData = actionIds[9];
      childActions.addElement(a);
      (a = new IdleBehavior(this)).pathData = actionIds[6];
      childActions.addElement(a);
      (a = new AutoBattleState(this)).pathData = actionIds[4];
      childActions.addElement(a);
      (a = new WalkAction(this)).pathData = actionIds[1];
      childActions.addElement(a);
      (a = new MagicBehavior(this)).pathData = actionIds[0];
      childActions.addElement(a);
      playCurrentFrame();
   }

   public void setProperty(String key, String value) {
      if (key.equals("skill")) {
         // Each "skill" entry appends another type-9 item, so repeated keys add up instead of
         // replacing one another.
         skills.addElement(UiHelper.createItemWithData(9, value));
      } else {
         super.setProperty(key, value);
      }
   }

   // 死亡时掉落 itemType/itemId 指定的物品
   public void dropLoot() {
      if (itemType <= 0) {
         return;
      }
      Item item = null;
      // Type 8 is dropped by type alone with a null item; other types build an item from itemId
      // turned into a string.
      if (itemType != 8) {
         item = (Item) UiHelper.createItemWithData(itemType, itemId + "");
      }
      GameScreen.instance.dropItem(itemType, 1, item, getX(), getY());
   }
}
