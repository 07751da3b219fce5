/*
 * A short-lived skill effect actor that setTarget binds to an owner and effect. On damage frames,
 * reset applies the effect to the battle actor when the owner is not on the player side. Otherwise
 * it applies the effect to active sprites of type 4 or 5 that it reaches. tick advances frames
 * until the last one or until the owner's skill stops, then ends that skill and marks itself
 * removed.
 */
package app.game;

import java.util.Vector;

public final class TriggerBehavior extends Actor {

  public Npc owner;
  public Effect effect;

  public final void setTarget(Npc owner, Effect effect) {
    super.layout();
    this.owner = owner;
    this.effect = effect;
  }

  public final void reset() {
    if (this.sprite.shakesScreen()) {
      GameScreen.instance.showEffect(8);
    }
    if (this.sprite.flashesScreen()) {
      GameScreen.instance.showEffect(5);
    }
    if (!this.sprite.dealsDamage()) {
      return;
    }
    Vector actors;
    if (!this.owner.isPlayerSide()) {
      if (this.attackHits(this, GameScreen.battle)) {
        GameScreen.battle.takeSkillHit(this.owner, this.effect);
      }
    } else {
      actors = GameScreen.instance.gameMap.getActiveSprites();
      for (int i = 0; i < actors.size(); i++) {
        Npc target;
        if ((target = (Npc) actors.elementAt(i)) != null) {
          if (target.typeId == 5 || target.typeId == 4) {
            if (this.attackHits(this, target)) {
              target.takeSkillHit(this.owner, this.effect);
            }
          }
        }
      }
    }
  }

  public final void update() {
    // The references are cleared before base cleanup; tick must not run afterwards because it
    // reads owner.
    this.owner = null;
    this.effect = null;
    super.update();
  }

  public final void tick() {
    if (this.getCurrentFrame() != this.getTotal() - 1
        && this.owner.skillActive) {
      this.nextFrame();
    } else {
      this.owner.endSkill();
      this.removed = true;
    }
  }
}
