/*
 * Dash mover in state 5: each step moves the NPC stepSize along its facing, and on a tile
 * collision or a nearby enemy it puts the NPC back at lastX/lastY.
 */
package app.game;

/**
 * 冲刺动作：每帧按朝向移动，播完后回到状态0
 */
public final class RetreatAction extends Mover {
    public int stepSize;

    public RetreatAction(Npc npc) {
        super(npc);
        loops = false;
        turnActive = true;
        stepping = true;
        stateId = 5;
    }

    public final void onStep() {
        screen.moveForward(stepSize);

        // 受阻时退回移动之前的坐标
        if (screen.getTileCollision() > 0 || screen.hasNearbyEnemy()) {
            screen.setX(screen.lastX);
            screen.setY(screen.lastY);
        }
    }
}
