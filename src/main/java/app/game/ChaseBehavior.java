package app.game;

import java.util.Vector;

/**
 * 连招攻击行为
 * 动作结束时命中周围目标，并按连招段继续或回到状态0
 */
public final class ChaseBehavior extends Mover {

  // 连招帧表 [连招段][方向]
  public short[][] walkFrames = {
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

  public final void onFinish() {
    if (this.owner.sprite.isFinished()) {
      GameScreen.instance.showEffect(8);
    }
    if (this.owner.sprite.isDead()) {
      GameScreen.instance.showEffect(5);
    }

    if (!this.owner.sprite.canAct()) {
      return;
    }

    BattleScreen npc = (BattleScreen) this.owner;
    Vector actors = GameScreen.instance.actorManager.getActors();
    boolean hit = false;

    for (int i = 0; i < actors.size(); i++) {
      Npc target;
      if ((target = (Npc) actors.elementAt(i)) == null) {
        continue;
      }
      if (target.typeId == 5 || target.typeId == 4) {
        if (this.owner.hitTest(this.owner, target)) {
          target.attackedBy(this.owner);
          hit = true;
        }
      }
    }

    if (!hit) {
      npc.resetCombo();
    } else {
      npc.onAttackHit();
    }
  }

  public final void update() {
    if (!this.isAtLastIndex()) {
      this.owner.nextFrame();
      return;
    }

    BattleScreen npc;
    if ((npc = (BattleScreen) this.owner).comboIndex >= 0) {
      npc.attackCounter = npc.comboIndex;
      if (npc.attackCounter == 1) {
        npc.moveForward(14);
        if (npc.getBlockedState() > 0 || this.hitsObstacle()) {
          npc.setX(this.owner.lastX);
          npc.setY(this.owner.lastY);
        }
      }
      this.pathData = this.walkFrames[npc.attackCounter];
      npc.comboIndex = -1;
      this.owner.sprite.setFrame(this.pathData[this.owner.direction]);
      this.reset();
      return;
    }

    // 攻击结束，回到状态0
    this.enterState(0);
    if (npc != null && npc.pendingDirection != -1) {
      npc.onKeyReleased(npc.pendingDirection, -1);
    }
  }

  public final void enterState(int newState) {
    this.owner.actionState = newState;
    this.owner.findAction(this.owner.actionState).reset();
    this.owner.findAction(this.owner.actionState).targetState = this.stateId;
    this.owner.playCurrentFrame();
  }
}
