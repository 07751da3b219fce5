package app.game;

public final class WaitState extends Mover {
    public WaitState(Npc actor) {
        super(actor);
        moveStep = -2;
        stepping = true;
        stateId = 3;
    }

    public void onFinish() {
        boolean flag = !screen.isPlayerSide();
        if (flag) {
            screen.moveForward(moveStep);
            int j = screen.getTileCollision();
            if (j > 0 || hitsObstacle()) {
                screen.setX(screen.lastX);
                screen.setY(screen.lastY);
            }
        }
        if (isAtLastIndex())
            nextState = 0;
    }

    public int moveStep;
}
