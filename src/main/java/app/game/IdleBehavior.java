/*
 * Plays the idle action frame by frame, then returns the actor to state 0. It waits instead while
 * a skill is in phase 0, or in phase 1 for actors of type 4 or 5.
 */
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

  public final void onStep() {
  }

  /**
   * After the last index these checks run on every update, so the actor holds that frame until the
   * skill phase allows it to leave.
   */
  public final void update() {
    if (!this.isAtLastIndex()) {
      this.screen.nextFrame();
      return;
    }

    // 技能处于阶段0时保持不动
    if (this.screen.currentSkill != null
        && this.screen.currentSkill.phase == 0) {
      return;
    }

    // 技能处于阶段1时，类型4与5的角色保持不动
    if (this.screen.currentSkill != null
        && this.screen.currentSkill.phase == 1) {
      if (this.screen.typeId == 4) {
        return;
      }
      if (this.screen.typeId == 5) {
        return;
      }
    }

    // 回到状态0
    this.enterState(0);
  }

  /**
   * Resets the new state's action and records stateId 6 as its targetState.
   */
  public final void enterState(int newState) {
    this.screen.actionState = newState;
    this.screen.findAction(this.screen.actionState).reset();
    this.screen.findAction(this.screen.actionState).targetState = this.stateId;
    this.screen.playCurrentFrame();
  }
}
