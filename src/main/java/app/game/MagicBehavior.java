/*
 * Holds an NPC in looping state 9, with stepping and turning off and an empty onStep, so its
 * position never changes.
 */
package app.game;

/**
 * 被脚本定住的站立动作，只由idleCheck解除
 */
public final class MagicBehavior extends Mover {

    public MagicBehavior(Npc npc) {
        super(npc);
        loops = true;
        stepping = false;
        turnActive = false;
        stateId = 9;
    }

    public void onStep() {
    }
}
