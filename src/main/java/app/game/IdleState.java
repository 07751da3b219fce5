/*
 * A Mover with stateId 0 whose onStep does nothing, so the NPC stays still.
 */
package app.game;

public final class IdleState extends Mover {

    public IdleState(Npc npc) {
        super(npc);
        loops = true;
        turnActive = true;
        blocked = true;
        canMove = false;
        stepping = true;
        stateId = 0;
    }

    public void onStep() {
    }

}
