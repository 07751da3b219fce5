package app.game;

public final class Camera {
    /**
     * Selects what update does each tick: 0 follows followTarget, 1 advances a pan, and 2 (set by
     * stop or when a pan ends without a target to follow) makes update do nothing.
     */
    private int mode;
    public boolean horizontalFit = false;
    public boolean verticalFit = false;
    // 屏幕位移
    public int offsetX;
    public int offsetY;
    // 实体跟随
    private Widget followTarget;
    // 平移目标
    private int targetX;
    private int targetY;
    private int startX;
    private int startY;
    private int duration;
    private int elapsed;
    private boolean useTargetId = false;
    private int targetId;
    /**
     * Recomputes the map's pixel size from GameMap's static tile counts and sizes, and marks an
     * axis as fitting when the screen is at least as large as the map on that axis. mapWidth and
     * mapHeight must be set here before followTargetView clamps against them.
     */
    public final void setMap(GameMap map) {
        horizontalFit = false;
        verticalFit = false;
        mapWidth = GameMap.tileWidth * GameMap.columns;
        mapHeight = GameMap.tileHeight * GameMap.rows;
        // When the map is narrower than the screen, the offset becomes minus half the spare space,
        // which centres the map: screen 480 and map 320 give (480-320)/2 = 80, so offsetX = -80.
        // Otherwise the computed value is kept until a follow or pan sets it.
        offsetX = (Scene.screenWidth - mapWidth) / 2;
        if (offsetX >= 0) {
            horizontalFit = true;
            offsetX = -offsetX;
        }
        offsetY = (Scene.screenHeight - mapHeight) / 2;
        if (offsetY >= 0) {
            verticalFit = true;
            offsetY = -offsetY;
        }
    }

    public final void update() {
        if (mode == 0) {
            followTargetView();
            return;
        } else if (mode == 1) {
            updateTween();
            return;
        }
    }

    public final void followTargetView() {
        if (followTarget == null) {
            return;
        } else {
            // 相机不超出mapWidth,mapHeight的范围
            if (!horizontalFit) {
                // Centres the target, then keeps the view within 0 to mapWidth - screenWidth. With
                // screen 320, map 640 and target x 600: 600-160 = 440, and 440+320 > 640, so
                // offsetX becomes 320.
                offsetX = followTarget.getX() - Scene.screenWidth / 2;
                if (offsetX < 0) {
                    offsetX = 0;
                } else if (offsetX + Scene.screenWidth > mapWidth) {
                    offsetX = mapWidth - Scene.screenWidth;
                }
            }
            if (!verticalFit) {
                offsetY = followTarget.getY() - Scene.screenHeight / 2;
                if (offsetY < 0) {
                    offsetY = 0;
                } else if (offsetY + Scene.screenHeight > mapHeight) {
                    offsetY = mapHeight - Scene.screenHeight;
                }
            }
        }
    }

    // 缓动更新
    public final void updateTween() {
        ++elapsed;
        if (elapsed < duration) {
            // Multiplying before dividing keeps integer precision. With start 0, target 100 and
            // duration 4, elapsed 1 gives 25. A duration of 0 or less goes straight to the else
            // branch, so there is never a division by zero.
            offsetX = startX + (targetX - startX) * elapsed / duration;
            offsetY = startY + (targetY - startY) * elapsed / duration;
        } else {
            offsetX = targetX;
            offsetY = targetY;
            EventBus.fire(64);
            if (useTargetId) {
                try {
                    // A failed lookup, or a sprite that is not an Actor (the cast throws), stops
                    // the camera instead of following.
                    Actor target = (Actor) GameScreen.instance.gameMap.findSpriteById(targetId);
                    if (target != null) {
                        followEntity(target);
                    } else {
                        mode = 2;
                    }
                } catch (Exception exception) {
                    mode = 2;
                }
            } else {
                mode = 2;
                return;
            }
        }
    }

    // 相机跟随指定实体
    public final void followEntity(Actor actor) {
        // The centred offset goes through clampView, so it is limited relative to the current
        // offset, not only to the map bounds.
        IntPoint point = clampView(actor.getX() - Scene.screenWidth / 2, actor.getY() - Scene.screenHeight / 2);
        offsetX = point.posX;
        offsetY = point.posY;
        followTarget = actor;
        mode = 0;
    }

    /**
     * Starts a pan lasting duration update ticks from the current offset to the clamped target.
     * When it finishes, the camera stops.
     */
    public final void panTo(int x, int y, int duration) {
        IntPoint point = clampView(x, y);
        targetX = point.posX;
        targetY = point.posY;
        startX = offsetX;
        startY = offsetY;
        this.duration = duration;
        useTargetId = false;
        elapsed = 0;
        mode = 1;
    }

    /**
     * Same as panTo, but when the pan finishes the camera follows the sprite with this id, if it
     * exists.
     */
    public final void panToEntity(int targetId, int x, int y, int duration) {
        IntPoint point = clampView(x, y);
        targetX = point.posX;
        targetY = point.posY;
        startX = offsetX;
        startY = offsetY;
        this.duration = duration;
        useTargetId = true;
        this.targetId = targetId;
        elapsed = 0;
        mode = 1;
    }

    public final void stop() {
        mode = 2;
    }

    /**
     * Clamps only in the direction of movement. Moving left stays put if the view already starts
     * at or before 0, otherwise it stops at 0. For example, offsetX 100 and x -50 give 0.
     */
    public final IntPoint clampView(int x, int y) {
        if (x < offsetX) {
            if (offsetX <= 0) {
                x = offsetX;
            } else if (x < 0) {
                x = 0;
            }
        } else if (x > offsetX) {
            // The right and bottom limits are computed directly from GameMap, not from mapWidth
            // and mapHeight.
            if (offsetX + Scene.screenWidth >= GameMap.columns * GameMap.tileWidth) {
                x = offsetX;
            } else if (x > GameMap.columns * GameMap.tileWidth - Scene.screenWidth) {
                x = GameMap.columns * GameMap.tileWidth - Scene.screenWidth;
            }
        }
        if (y < offsetY) {
            if (offsetY <= 0) {
                y = offsetY;
            } else if (y < 0) {
                y = 0;
            }
        } else if (y > offsetY) {
            if (offsetY + Scene.screenHeight >= GameMap.rows * GameMap.tileHeight) {
                y = offsetY;
            } else if (y > GameMap.rows * GameMap.tileHeight - Scene.screenHeight) {
                y = GameMap.rows * GameMap.tileHeight - Scene.screenHeight;
            }
        }
        return new IntPoint(x, y);
    }

    public int mapWidth;
    public int mapHeight;
}
