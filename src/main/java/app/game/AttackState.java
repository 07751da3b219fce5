/*
 * Drives an NPC toward the battle actor in GameScreen.battle, one onStep call at a time. Once the
 * actor is within reach, control goes back to state 0. When UiHelper.chance(10) succeeds, control
 * also goes back to state 0 if the squared distance exceeds maxChaseDistance. Otherwise the NPC
 * moves forward while it faces the target, or requests a turn toward it. If a forward move ends
 * with hasNearbyEnemy true, the move is undone, a perpendicular turn is requested and the state
 * switches to 13. All outcomes are reported only through the inherited nextState and nextTurn
 * fields.
 */
package app.game;

public final class AttackState extends Mover {

    /**
     * Sets the inherited Mover flags for this state; stateId 1 is the state that ChaseState
     * switches to.
     */
    public AttackState(Npc npc) {
        super(npc);
        stateId = 1;
        loops = true;
        turnActive = true;
        blocked = true;
        canMove = false;
        stepping = true;
    }

    public void onStep() {
        Actor player = GameScreen.battle;
        // inReach takes the mover's own screen as its first argument as well as the target.
        boolean inRange = screen.inReach(screen, player);
        if (inRange) {
            nextState = 0;
            return;
        } else if (UiHelper.chance(10)) {
            // The distance is squared, so maxChaseDistance must be squared too: to give up beyond
            // 100 units, set it to 10000.
            int dist = UiHelper.distanceSquared(screen.getX(), screen.getY(), player.getX(), player.getY());
            if (dist > maxChaseDistance) {
                nextState = 0;
                return;
            }
        }
        int targetX = player.getX();
        int targetY = player.getY();
        int x0 = screen.getX();
        int y0 = screen.getY();
        int dir = screen.direction;
        int move = screen.speed;
        if (screen.isFacingTarget(targetX, targetY)) {
            // The speed is passed through clampMove with the direction and both positions before
            // the move is applied.
            move = screen.clampMove(move, dir, x0, y0, targetX, targetY);
            screen.moveForward(move);
            boolean hitEnemy = screen.hasNearbyEnemy();
            // The roll is drawn on every step where the NPC faces the target, even when no enemy
            // is hit.
            boolean turnFirst = UiHelper.chance(30);
            if (hitEnemy) {
                // Restores lastX/lastY, which undoes the forward move.
                screen.setX(screen.lastX);
                screen.setY(screen.lastY);
                // Sidestep perpendicular to the current direction.
                switch (dir) {
                    // ChaseState uses 0/1 for the vertical pair and 2/3 for the horizontal pair.
                    // So facing 0 with turnFirst true requests turn 3, and facing 2 with turnFirst
                    // false requests turn 0.
                    case 0:
                    case 1:
                        if (turnFirst)
                            nextTurn = 3;
                        else
                            nextTurn = 2;
                        break;

                    case 2:
                    case 3:
                        if (turnFirst)
                            nextTurn = 1;
                        else
                            nextTurn = 0;
                        break;
                }
                nextState = 13;
            }
        } else
            nextTurn = screen.getDirectionTo(targetX, targetY);
    }

    /**
     * Compared against a squared distance. At the default 0, any nonzero distance exceeds it once
     * the chance roll passes.
     */
    public int maxChaseDistance;
}
