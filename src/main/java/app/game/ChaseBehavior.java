/*
 * Runs a combo attack for a BattleScreen actor. On damage frames, onStep hits active sprites of
 * type 4 or 5 that the attack reaches, then tells the actor whether anything was hit. At the last
 * frame, update either starts the segment queued in comboIndex, taking its frame path from
 * comboFrames, or returns the actor to state 0.
 */
package app.game;

import java.util.Vector;

/**
 * 连招攻击行为
 * 动作结束时命中周围目标，并按连招段继续或回到状态0
 */
public final class ChaseBehavior extends Mover {

  // 连招帧表 [连招段][方向]
  public short[][] comboFrames = {
    {71, 72, 73, 74},
    {81, 82, 83, 84},
    {91, 92, 93, 94}
  };

  public ChaseBehavior(Npc owner) {
    super(owner);
    this.canMove = false;
    this.stepping = true;
    this.stateId = 7;
  }

  public final void onStep() {
    if (this.screen.sprite.shakesScreen()) {
      GameScreen.instance.showEffect(8);
    }
    if (this.screen.sprite.flashesScreen()) {
      GameScreen.instance.showEffect(5);
    }

    if (!this.screen.sprite.dealsDamage()) {
      return;
    }

    // The cast assumes the controlled actor is a BattleScreen; any other Npc throws
    // ClassCastException here.
    BattleScreen npc = (BattleScreen) this.screen;
    Vector actors = GameScreen.instance.gameMap.getActiveSprites();
    boolean hit = false;

    for (int i = 0; i < actors.size(); i++) {
      Npc target;
      if ((target = (Npc) actors.elementAt(i)) == null) {
        continue;
      }
      if (target.typeId == 5 || target.typeId == 4) {
        if (this.screen.attackHits(this.screen, target)) {
          target.attackedBy(this.screen);
          hit = true;
        }
      }
    }

    // stopRepeat runs when this damage frame hit nothing, and onAttackHit runs when at least one
    // target was hit.
    if (!hit) {
      npc.stopRepeat();
    } else {
      npc.onAttackHit();
    }
  }

  public final void update() {
    if (!this.isAtLastIndex()) {
      this.screen.nextFrame();
      return;
    }

    BattleScreen npc;
    // A comboIndex of 0 or higher means a segment was queued; it must be 0 to 2 to index
    // comboFrames. It is cleared to -1 so the segment plays only once. Segment 1 also lunges 14
    // units forward and reverts if it lands on a tile or obstacle.
    if ((npc = (BattleScreen) this.screen).comboIndex >= 0) {
      npc.attackCounter = npc.comboIndex;
      if (npc.attackCounter == 1) {
        npc.moveForward(14);
        if (npc.getTileCollision() > 0 || this.hitsObstacle()) {
          npc.setX(this.screen.lastX);
          npc.setY(this.screen.lastY);
        }
      }
      this.pathData = this.comboFrames[npc.attackCounter];
      npc.comboIndex = -1;
      this.screen.playCurrentFrame();
      this.reset();
      return;
    }

    // 攻击结束，回到状态0
    this.enterState(0);
    // A direction key held during the attack is replayed through onKeyReleased with -1 once state
    // 0 is entered.
    if (npc != null && npc.pendingDirection != -1) {
      npc.onKeyReleased(npc.pendingDirection, -1);
    }
  }

  /**
   * Resets the new state's action and records stateId 7 as its targetState, so that action knows
   * which state it came from.
   */
  public final void enterState(int newState) {
    this.screen.actionState = newState;
    this.screen.findAction(this.screen.actionState).reset();
    this.screen.findAction(this.screen.actionState).targetState = this.stateId;
    this.screen.playCurrentFrame();
  }
}
