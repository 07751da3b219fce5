/*
 * Steps an NPC toward (targetX, targetY). If it does not face the getFacingTo direction, the whole
 * step is spent requesting that turn. On arrival it optionally turns to fallbackDirection and
 * returns to state 0. A forward move that hits a tile or a nearby enemy is undone and also ends in
 * state 0.
 */
package app.game;

public final class MoveToTargetState extends Mover {

    public MoveToTargetState(Npc npc) {
        super(npc);
        stepping = true;
        loops = true;
        stateId = 16;
    }

    public void onStep() {
        int tx = targetX;
        int ty = targetY;
        int x0 = screen.getX();
        int y0 = screen.getY();
        int dir = screen.getFacingTo(tx, ty);
        int move = screen.speed;
        if (screen.direction != dir) {
            nextTurn = dir;
            return;
        }
        if (tx == x0 && ty == y0) {
            // Only values above 0 are applied, so direction 0 cannot serve as a fallback.
            if (fallbackDirection > 0) nextTurn = fallbackDirection;
            nextState = 0;
            return;
        }
        move = screen.clampMove(move, dir, x0, y0, tx, ty);
        screen.moveForward(move);
        if (screen.getTileCollision() > 0 || screen.hasNearbyEnemy()) {
            screen.setX(screen.lastX);
            screen.setY(screen.lastY);
            nextState = 0;
        }
    }

    public int targetX;
    public int targetY;
    public int fallbackDirection;
}
