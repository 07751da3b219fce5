/*
 * Each step moves the actor forward at its speed. It switches to state 0 once the hero is in
 * reach. If the move leaves an enemy nearby, it steps back, queues the reverse turn and may move
 * to state 1. Tile collisions are not checked here.
 */
package app.game;

// 守卫行为：前进，遇到附近角色时掉头
public final class GuardBehavior extends Mover {

  public GuardBehavior(Npc owner) {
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
      this.nextState = 0;
      return;
    }

    // Directions pair up as 0 with 1 and 2 with 3 for the reverse turn; any other value leaves
    // nextTurn unchanged.
    int oldDir = this.screen.direction;
    this.screen.moveForward(this.screen.speed);
    boolean hasEnemy = this.screen.hasNearbyEnemy();
    if (hasEnemy) {
      this.screen.setX(this.screen.lastX);
      this.screen.setY(this.screen.lastY);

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
