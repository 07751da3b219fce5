/*
 * Drives one attack animation for the owning NPC. Each step can trigger screen effects and hit the
 * hero. update plays frames to the end, then schedules the next attack and returns control to
 * action state 0.
 */
package app.game;

final public class AutoBattleState extends Mover {

    public AutoBattleState(Npc caller) {
        super(caller);
        this.stateId = 7;
        this.stepping = true;
    }

    public final void onStep() {
        if (screen.sprite.shakesScreen()) {
            GameScreen.instance.showEffect(8);
        }

        if (screen.sprite.flashesScreen()) {
            GameScreen.instance.showEffect(5);
        }
        if (!screen.sprite.dealsDamage()) {
            return;
        }
        BattleScreen hero = GameScreen.battle;
        // The hero takes damage only on frames whose sprite deals damage and when attackHits
        // confirms contact.
        if (screen.attackHits(screen, hero)) {
            hero.attackedBy(screen);
        }
    }

    public final void update() {
        if (!isAtLastIndex()) {
            // 播放下一帧
            screen.nextFrame();
            return;
        }

        // 在最后一帧时，转到待命状态
        if (isAtLastIndex()) {
            // The next attack waits a random delay between the minimum and maximum, counted from
            // the strike time stored below. Action 0 is reset and told to return to state 7.
            screen.attackDelayMs = UiHelper.randomRange(screen.attackDelayMinMs, screen.attackDelayMaxMs);
            screen.lastStrikeTime = System.currentTimeMillis();

            screen.actionState = 0;
            screen.findAction(screen.actionState).reset();
            screen.findAction(screen.actionState).targetState = this.stateId;
            screen.playCurrentFrame();
            return;
        }
    }
}
