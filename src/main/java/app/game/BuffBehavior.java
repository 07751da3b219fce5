/*
 * A pre-cast action for an Npc: each update moves the screen on one frame until the last index,
 * then sets action 0 and starts the stored effect.
 */
package app.game;

/**
 * 施法前的动作，播完一遍后施放技能
 */
public final class BuffBehavior extends Mover {
    public Effect effect;

    public BuffBehavior(Npc npc) {
        super(npc);
        stepping = true;
        stateId = 17;
    }

    public void onStep() {
    }

    public final void update() {
        if (!this.isAtLastIndex()) {
            this.screen.nextFrame();
            return;
        }

        this.screen.changeAction(0);
        this.screen.startSkill(this.effect);
    }
}
