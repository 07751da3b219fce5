/*
 * A death action created with state 4, stepping on, no looping and finished already set.
 */
package app.game;

/**
 * 死亡动作：播完后停在最后一帧
 */
public final class DeadAction extends Mover {

    public DeadAction(Npc npc) {
        super(npc);
        finished = true;
        loops = false;
        stepping = true;
        stateId = 4;
    }

    public void onStep() {
    }
}
