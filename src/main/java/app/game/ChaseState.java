/*
 * Keeps an NPC engaged with the battle actor. While the actor is in reach, the NPC turns to face
 * it along the dominant axis, sometimes casts a random skill, and switches to state 7 once
 * attackDelayMs has passed since lastStrikeTime. Out of reach, it switches to state 1 when the
 * squared distance is below chaseDistance. Nothing happens when there is no battle actor or its
 * actionState is 4.
 */
package app.game;

public final class ChaseState extends Mover {

    public ChaseState(Npc actor) {
        super(actor);
        stateId = 0;
        loops = true;
        turnActive = true;
        blocked = true;
        canMove = false;
        stepping = true;
    }

    public void onStep() {
        BattleScreen hero = GameScreen.battle;
        // Returns without setting nextState or nextTurn.
        if (hero == null || hero.actionState == 4)
            return;
        if (screen.inReach(screen, hero)) {
            // Face the player along the axis with the larger distance.
            if (screen.stunned == 0) {
                int wx = screen.getX();
                int wy = screen.getY();
                int ex = hero.getX();
                int ey = hero.getY();
                // Example: NPC at (10,10), player at (30,15). Then |dx| = 20 is greater than |dy|
                // = 5, and ex > wx, so turn 3 is requested. Equal distances take the vertical
                // branch.
                if (Math.abs(wx - ex) > Math.abs(wy - ey)) {
                    if (ex > wx) {
                        // A turn is requested only when the NPC is not already facing that way;
                        // otherwise nextTurn is left untouched.
                        if (screen.direction != 3)
                            nextTurn = 3;
                    } else if (screen.direction != 2)
                        nextTurn = 2;
                } else if (ey < wy) {
                    if (screen.direction != 0)
                        nextTurn = 0;
                } else if (screen.direction != 1)
                    nextTurn = 1;
            }
            // A successful skill use returns before the attack-timer check, so that step cannot
            // also switch to state 7.
            if (UiHelper.chance(5)) {
                if (tryAttackTarget())
                    return;
            }
            // Uses wall-clock milliseconds, so attackDelayMs is a minimum gap after
            // lastStrikeTime.
            if (System.currentTimeMillis() - screen.lastStrikeTime >= screen.attackDelayMs) {
                nextState = 7;
                return;
            }
        } else if (UiHelper.distanceSquared(screen.getX(), screen.getY(), hero.getX(), hero.getY()) < chaseDistance)
            nextState = 1;
    }

    /**
     * Casts the mover's screen to Level, so this only works for actors that are Level instances.
     * With three skills, the index comes from randomRange(0, 2).
     */
    private boolean tryAttackTarget() {
        Level monster = (Level) screen;
        // A null or empty skill list returns false, so the caller falls through to the timer
        // check.
        if (monster.skills == null || monster.skills.size() == 0)
            return false;
        int index = UiHelper.randomRange(0, monster.skills.size() - 1);
        screen.useSkill((Effect) monster.skills.elementAt(index));
        return true;
    }

    /**
     * Squared distance threshold. At the default 0, the switch to state 1 never happens.
     */
    public int chaseDistance;
}
