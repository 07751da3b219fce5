/*
 * For actors that are not on the player side, each step moves forward by moveStep (default -2),
 * undoing the move on tile collision or when hitsObstacle is true. Any actor returns to state 0
 * once isAtLastIndex reports true.
 */
package app.game;

public final class WaitState extends Mover {
    public WaitState(Npc actor) {
        super(actor);
        moveStep = -2;
        stepping = true;
        stateId = 3;
    }

    public void onStep() {
        if (!screen.isPlayerSide()) {
            screen.moveForward(moveStep);
            if (screen.getTileCollision() > 0 || hitsObstacle()) {
                screen.setX(screen.lastX);
                screen.setY(screen.lastY);
            }
        }
        if (isAtLastIndex())
            nextState = 0;
    }

    public int moveStep;
}
