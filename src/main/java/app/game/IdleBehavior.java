package app.game;

/**
 * 待命行为
 * 动作播完后回到状态0，技能进行中时保持不动
 */
public final class IdleBehavior extends Mover {

  public IdleBehavior(Npc owner) {
    super(owner);
    this.stepping = true;
    this.stateId = 6;    // 待命
  }

  public final void onFinish() {
  }

  public final void update() {
    if (!this.isAtLastIndex()) {
      this.owner.nextFrame();
      return;
    }

    // 技能处于阶段0时保持不动
    if (this.owner.currentSkill != null
        && this.owner.currentSkill.phase == 0) {
      return;
    }

    // 技能处于阶段1时，类型4与5的角色保持不动
    if (this.owner.currentSkill != null
        && this.owner.currentSkill.phase == 1) {
      if (this.owner.typeId == 4) {
        return;
      }
      if (this.owner.typeId == 5) {
        return;
      }
    }

    // 回到状态0
    this.enterState(0);
  }

  public final void enterState(int newState) {
    this.owner.actionState = newState;
    this.owner.findAction(this.owner.actionState).reset();
    this.owner.findAction(this.owner.actionState).targetState = this.stateId;
    this.owner.playCurrentFrame();
  }
}
