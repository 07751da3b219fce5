/*
 * Each step moves the actor forward at its speed, and it switches to state 0 once the hero is in
 * reach. A tile collision or a nearby enemy reverts the move, queues the opposite direction and
 * may switch to state 1. A clear step may also switch to state 1, with a smaller chance argument.
 */
package app.game;

// 巡逻行为：前进，受阻时掉头
public final class PatrolBehavior extends Mover {

  public PatrolBehavior(Npc owner) {
    super(owner);
    this.stateId = 13;
    this.loops = true;
    this.turnActive = true;
    this.blocked = true;
    this.canMove = false;
    this.stepping = true;
  }

  public final void onStep() {
    BattleScreen hero = GameScreen.battle;
    boolean heroInRange = this.screen.inReach(this.screen, hero);

    if (heroInRange) {
      // 检测到英雄，切换到状态0
      this.nextState = 0;
      return;
    }

    int oldDir = this.screen.direction;
    this.screen.moveForward(this.screen.speed);
    // Collision is tested only after moving, so a blocked step must be undone from lastX/lastY.
    boolean hit = this.screen.getTileCollision() > 0;

    if (hit || this.screen.hasNearbyEnemy()) {
      this.screen.setX(this.screen.lastX);
      this.screen.setY(this.screen.lastY);

      // 转向（反方向）
      if (oldDir == 2) {
        this.nextTurn = 3;
      } else if (oldDir == 3) {
        this.nextTurn = 2;
      } else if (oldDir == 1) {
        this.nextTurn = 0;
      } else if (oldDir == 0) {
        this.nextTurn = 1;
      }

      if (UiHelper.chance(50)) {
        this.nextState = 1;
      }
      return;
    }

    if (UiHelper.chance(15)) {
      this.nextState = 1;
    }
  }
}
