/*
 * Pushes the owning NPC forward by stepSize on every step, and undoes the move when it lands on a
 * colliding tile or next to an enemy.
 */
package app.game;

final public class RecoverState extends Mover {

    public int stepSize;

    public RecoverState(Npc caller) {
        super(caller);
        this.loops = true;
        this.turnActive = true;
        this.blocked = true;
        this.canMove = false;
        this.stepping = true;
        this.stateId = 1;
    }


    public final void onStep() {
        screen.moveForward(stepSize);

        // 移动后不满足行进条件，将其设置为移动之前的坐标
        if (screen.getTileCollision() > 0 || screen.hasNearbyEnemy()) {
            screen.setX(screen.lastX);
            screen.setY(screen.lastY);
        }
    }
}
