/*
 * Looping Mover state that walks the npc's actor toward targetX and targetY, one onStep call at a
 * time. Each call either turns to face the target, advances by the distance clampMove allows, or
 * on arrival chooses the next state and dispatches a version-2 ParamStore event carrying the
 * actor's widgetId as "src".
 */
package app.game;

public final class WalkAction extends Mover {
    public int targetX = 0;
    public int targetY = 0;
    public WalkAction(Npc npc) {
        super(npc);
        loops = true;
        blocked = true;
        stateId = 8;
    }

    public final void onStep() {
        int targetX = this.targetX;
        int targetY = this.targetY;
        int startX = screen.getX();
        int startY = screen.getY();
        int speed = screen.speed;
        int dir = screen.getFacingTo(targetX, targetY);
        // A turn uses up the whole call, and movement resumes on the next onStep.
        if (screen.direction != dir) {
            nextTurn = dir;
            return;
        }
        if (targetX == startX && targetY == startY) {
            // State 9 takes priority when the actor has an action for it; otherwise targetState is
            // used.
            if (screen.findAction(9) != null) {
                nextState = 9;
            } else {
                nextState = targetState;
            }
            ParamStore msg = new ParamStore();
            msg.version = 2;
            msg.setParam("src", new StringBuffer().append(screen.widgetId).append("").toString());
            EventBus.dispatch(msg);
            return;
        }
        int step = screen.clampMove(speed, dir, startX, startY, targetX, targetY);
        screen.moveForward(step);
    }
}
