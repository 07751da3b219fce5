/*
 * Moves the screen's sprite by stepSize in its current facing on each step while input is held,
 * and when a blocking tile stops it, looks sideways for an opening and sidesteps around it. onStep
 * drives the work: with no key held, or with an enemy near after a move, it hands control to
 * idleState. On a tile collision it restores lastX/lastY and asks findOpenDirection for a side. It
 * then calls finishMove on later steps while detouring stays true. Every move goes through
 * moveSprite, whose direction codes are 0 up, 1 down, 2 left and 3 right.
 */
package app.game;

/**
 * 按朝向移动，受阻时尝试向两侧绕行
 */
public final class PathWalker extends Mover {
    public int stepSize;
    public int idleState;

    public PathWalker(Npc spr) {
        super(spr);
        blocked = true;
        loops = true;
        canMove = false;
        stepping = true;
        stateId = 1;
        turnActive = true;
    }

    public final void onStep() {
        // With no key held, switch to the idle state without moving.
        if (((BattleScreen) screen).pressedMask <= 0) {
            nextState = idleState;
            return;
        }

        if (!detouring) {
            moveSprite(stepSize, screen.direction);
            // An enemy next to the new spot undoes the step and stops walking.
            if (screen.hasNearbyEnemy()) {
                screen.setX(screen.lastX);
                screen.setY(screen.lastY);
                nextState = idleState;
                return;
            }
            if (screen.getTileCollision() > 0) {
                screen.setX(screen.lastX);
                screen.setY(screen.lastY);

                detourDirection = findOpenDirection();
                // With no opening found, the sprite stays at its restored spot and detouring stays
                // false, so the next step tries the forward move again.
                if (detourDirection < 0) {
                    return;
                }
                detouring = true;
                // The first sidestep happens on the same step as the blocked attempt.
                finishMove();
            }
        } else {
            finishMove();
        }
    }
    public boolean detouring = false;
    public int detourDirection;

    /**
     * 寻找两侧可通行的方向
     * @return 方向，找不到时为-1
     */
    private final int findOpenDirection() {
        // A horizontal facing gets vertical candidates and a vertical facing gets horizontal ones;
        // any other value leaves both at -1, so the method returns -1.
        int dir = screen.direction;
        int[] dirs = new int[2];
        dirs[0] = dirs[1] = -1;
        if (dir == 2) { // left
            dirs[0] = 0;
            dirs[1] = 1;
        } else if (dir == 3) {// right
            dirs[0] = 0;
            dirs[1] = 1;
        } else if (dir == 1) {//down
            dirs[0] = 2;
            dirs[1] = 3;
        } else if (dir == 0) {// up
            dirs[0] = 2;
            dirs[1] = 3;
        }

        // Probes go out in quarter-tile increments, 15 of them per side. For example, a 32 px tile
        // gives offsets of 8, 16 and so on up to 120 px, and the first side that clears wins.
        int gap = GameMap.tileWidth / 4;
        int px;
        int py;

        px = screen.getX();
        py = screen.getY();

        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i] < 0) {
                continue;
            }
            for (int dx = 1; dx <= 15; dx++) {
                int x = px;
                int y = py;

                if (dirs[i] == 2) {// left
                    x = px - gap * dx;
                } else if (dirs[i] == 3) {// right
                    x = px + gap * dx;
                } else if (dirs[i] == 1) {// down
                    y = py + gap * dx;
                } else if (dirs[i] == 0) {// up
                    y = py - gap * dx;
                }

                // Each probe jumps to the offset, tries a forward step from there, records the
                // collision and restores the original position before deciding.
                screen.setX(x);
                screen.setY(y);
                moveSprite(stepSize, screen.direction);
                boolean passable = screen.getTileCollision() <= 0;
                screen.setX(px);
                screen.setY(py);
                if (passable) {
                    return dirs[i];
                }
            }
        }
        return -1;
    }

    private final void finishMove() {
        moveSprite(stepSize, detourDirection);
        // A blocked sidestep ends the detour, undoes the move and idles.
        if (screen.hasNearbyEnemy() || screen.getTileCollision() > 0) {
            screen.setX(screen.lastX);
            screen.setY(screen.lastY);
            this.detouring = false;
            nextState = idleState;
            return;
        }
        // The second sidestep only tests the tile: if it is free the detour ends, and the position
        // is then reset to lastX/lastY.
        moveSprite(stepSize, detourDirection);
        if (screen.getTileCollision() <= 0) {
            this.detouring = false;
        }
        screen.setX(screen.lastX);
        screen.setY(screen.lastY);
    }

    /**
     * 根据方向移动精灵
     * @param distance 移动距离
     * @param dir 方向: 0: up; 1:down; 2:left; 3:right.
     */
    public final void moveSprite(int distance, int dir) {
        if (dir == 2) {// left
            screen.moveBy(-distance, 0);
        } else if (dir == 3) {// right
            screen.moveBy(distance, 0);
        } else if (dir == 1) {// down
            screen.moveBy(0, distance);
        } else if (dir == 0) {// up
            screen.moveBy(0, -distance);
        }
    }
}
