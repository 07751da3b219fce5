package app.game;

import java.util.Vector;

public final class AttackBehavior extends Mover {

  public int range;
  public Effect hitbox;

  public AttackBehavior(Npc owner) {
    super(owner);
    this.stepping = true;
    this.stateId = 14;
  }

  public final void onFinish() {
    if (this.owner.sprite.isFinished()) {
      GameScreen.instance.showEffect(8);
    }
    if (this.owner.sprite.isDead()) {
      GameScreen.instance.showEffect(5);
    }
    this.owner.moveForward(this.range);
    boolean obstacle = this.owner.getBlockedState() > 0;
    Vector actors = GameScreen.instance.actorManager.getActors();
    for (int i = 0; !obstacle && i < actors.size(); i++) {
      Npc other;
      if ((other = (Npc) actors.elementAt(i)) != this.owner) {
        if (this.owner.collidesWith(other)) {
          obstacle = true;
        }
        if (this.owner.sprite.canAct()
            && this.owner.canAttackTarget(other)
            && this.owner.hitTest(this.owner, other)) {
          other.takeSkillHit(this.owner, this.hitbox);
        }
      }
    }
    if (this.owner != GameScreen.hero) {
      if (this.owner.collidesWith(GameScreen.hero)) {
        obstacle = true;
      }
      if (this.owner.sprite.canAct()
          && this.owner.canAttackTarget(GameScreen.hero)
          && this.owner.hitTest(this.owner, GameScreen.hero)) {
        GameScreen.hero.takeSkillHit(this.owner, this.hitbox);
      }
    }
    if (obstacle) {
      this.owner.setX(this.owner.lastX);
      this.owner.setY(this.owner.lastY);
    }
    if (!this.owner.skillActive || this.isAtLastIndex()) {
      this.nextState = 0;
    }
  }
}
