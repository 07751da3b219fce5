/*
 * Each step pushes the controlled actor forward by range while its skill runs. On damage frames it
 * applies the skill hit to every other active sprite it can attack, and to the battle actor. It
 * puts the actor back at lastX/lastY if the new spot overlaps a tile or any of those actors, and
 * it falls back to state 0 when the skill stops or the last index is reached.
 */
package app.game;

import java.util.Vector;

public final class AttackBehavior extends Mover {

  public int range;
  public Effect skill;

  public AttackBehavior(Npc owner) {
    super(owner);
    this.stepping = true;
    this.stateId = 14;
  }

  public final void onStep() {
    if (this.screen.sprite.shakesScreen()) {
      GameScreen.instance.showEffect(8);
    }
    if (this.screen.sprite.flashesScreen()) {
      GameScreen.instance.showEffect(5);
    }
    this.screen.moveForward(this.range);
    boolean obstacle = this.screen.getTileCollision() > 0;
    Vector actors = GameScreen.instance.gameMap.getActiveSprites();
    for (int i = 0; i < actors.size(); i++) {
      Npc other;
      if ((other = (Npc) actors.elementAt(i)) != this.screen) {
        if (this.screen.collidesWith(other)) {
          obstacle = true;
        }
        if (this.screen.sprite.dealsDamage()
            && this.screen.canAttackTarget(other)
            && this.screen.attackHits(this.screen, other)) {
          other.takeSkillHit(this.screen, this.skill);
        }
      }
    }
    // The battle actor is checked separately from the map's active sprites. It is skipped when the
    // controlled actor is the battle actor, so that it neither blocks nor hits itself.
    if (this.screen != GameScreen.battle) {
      if (this.screen.collidesWith(GameScreen.battle)) {
        obstacle = true;
      }
      if (this.screen.sprite.dealsDamage()
          && this.screen.canAttackTarget(GameScreen.battle)
          && this.screen.attackHits(this.screen, GameScreen.battle)) {
        GameScreen.battle.takeSkillHit(this.screen, this.skill);
      }
    }
    if (obstacle) {
      this.screen.setX(this.screen.lastX);
      this.screen.setY(this.screen.lastY);
    }
    if (!this.screen.skillActive || this.isAtLastIndex()) {
      this.nextState = 0;
    }
  }
}
