package app.game;

public final class ChaseState extends Mover {

    public ChaseState(Npc actor) {
        super(actor);
        stateId = 0;
        pendingMove = true;
        turnActive = true;
        blocked = true;
        canMove = false;
        stepping = true;
    }

    public void onFinish() {
        BattleScreen actor2 = GameScreen.battle;
        if (actor2 == null || actor2.actionState == 4)
            return;
        boolean flag = screen.inReach(screen, actor2);
        if (flag) {
            // Face the player along the axis with the larger distance.
            if (screen.stunned == 0) {
                int wx = screen.getX();
                int wy = screen.getY();
                int ex = actor2.getX();
                int ey = actor2.getY();
                if (Math.abs(wx - ex) > Math.abs(wy - ey)) {
                    if (ex > wx) {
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
            if (UiHelper.chance(5)) {
                boolean attacked = tryAttackTarget();
                if (attacked)
                    return;
            }
            if (System.currentTimeMillis() - screen.lastStrikeTime >= screen.attackDelayMs) {
                nextState = 7;
                return;
            }
        } else if (UiHelper.distanceSquared(screen.getX(), screen.getY(), actor2.getX(), actor2.getY()) < chaseDistance)
            nextState = 1;
    }

    private boolean tryAttackTarget() {
        Level world = (Level) screen;
        if (world.skills == null || world.skills.size() == 0)
            return false;
        int index = UiHelper.randomRange(0, world.skills.size() - 1);
        screen.useSkill((Effect) world.skills.elementAt(index));
        return true;
    }

    public int chaseDistance;
}
