package app.game;

// 守卫行为：前进，遇到附近角色时掉头
public final class GuardBehavior extends Mover {

  public GuardBehavior(Npc owner) {
    super(owner);
    this.stateId = 13;
    this.pendingMove = true;
    this.turnActive = true;
    this.blocked = true;
    this.canMove = false;
    this.stepping = true;
  }

  public final void onFinish() {
    BattleScreen hero = GameScreen.hero;
    boolean heroInRange = this.owner.canSee(this.owner, hero);

    if (heroInRange) {
      this.nextState = 0;
      return;
    }

    int oldDir = this.owner.direction;
    this.owner.moveForward(this.owner.speed);
    boolean hasEnemy = this.owner.hasNearbyEnemy();
    if (hasEnemy) {
      this.owner.setX(this.owner.lastX);
      this.owner.setY(this.owner.lastY);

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
