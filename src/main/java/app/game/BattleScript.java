/*
 * Runs one scripted battle effect, chosen by stage and advanced one step per update() call. Stage
 * 1 drives the four sprites with ids 4 to 7 through idle and attack actions facing sprite 2 for
 * eleven steps. Stages 2 and 3 spawn animated Actors on the game map, follow their frames and loop
 * counts to move the camera, flash the overlay and swap effects, then remove them. Each stage ends
 * by dispatching a ParamStore with version 8 and setting finished, after which every update()
 * calls the caster's endSkill().
 */
package app.game;

public final class BattleScript {
	public final void update() {
		switch (this.stage) {
		case 1: {
			this.updateCombat();
			break;
		}
		case 2: {
			// The null checks make the spawn happen only on the first call of this stage.
			if (this.boss1 == null && this.boss2 == null && this.boss4 == null) {
				this.boss1 = new Actor();
				this.boss1.setProperty("afile", "fight1");
				this.boss1.setProperty("aid", "0");
				this.boss1.layout();
				this.boss1.setProperty("x", "350");
				this.boss1.setProperty("y", "240");
				GameScreen.instance.gameMap.addSprite(2, this.boss1);
			}
			if (this.boss1 != null) {
				if (this.boss1.getCurrentFrame() == 2) {
					// Frame 2 centres the camera on (260, 123) and moves the actor there. With a
					// 240 by 320 screen the pan target is (140, -37).
					int screenX = 260 - Scene.screenWidth / 2;
					int screenY = 123 - Scene.screenHeight / 2;
					GameScreen.camera.panTo(screenX, screenY, 1);
					this.boss1.setX(260);
					this.boss1.setY(123);
				} else if (this.boss1.getCurrentFrame() == 5) {
					int screenX = 212 - Scene.screenWidth / 2;
					int screenY = 179 - Scene.screenHeight / 2;
					GameScreen.camera.panTo(screenX, screenY, 1);
					this.boss1.setX(212);
					this.boss1.setY(179);
				}
			}
			if (this.boss1 != null) {
				if (this.boss1.visible) {
					// The effect ends after its first full loop. It is hidden and flagged removed,
					// and its reference is cleared so this block does not run again.
					if (this.boss1.sprite.loopCount == 1) {
						this.boss1.setVisible(false);
						this.boss1.removed = true;
						this.boss1 = null;
						ParamStore cmd = new ParamStore();
						cmd.version = 8;
						EventBus.dispatch(cmd);
						this.finished = true;
					}
				}
			}
			break;
		}
		case 3: {
			// Both effects are created together. Checking boss4 as well stops them from being
			// spawned again once the second phase has begun.
			if (this.boss2 == null && this.boss4 == null) {
				(this.boss2 = new Actor()).setProperty("afile", "jiutianshenlei");
				this.boss2.setProperty("aid", "0");
				this.boss2.layout();
				this.boss2.setProperty("x", "320");
				this.boss2.setProperty("y", "200");
				GameScreen.instance.gameMap.addSprite(5, this.boss2);
				(this.boss3 = new Actor()).setProperty("afile", "tianfashenfeng");
				this.boss3.setProperty("aid", "0");
				this.boss3.layout();
				this.boss3.setProperty("x", "200");
				this.boss3.setProperty("y", "160");
				GameScreen.instance.gameMap.addSprite(5, this.boss3);
			}
			if (this.boss2 != null) {
				// The overlay alternates between 0xCCCCCC on even frames and 0 on odd frames,
				// which gives a flash on every frame change.
				if (this.boss2.getCurrentFrame() % 2 == 0) {
					GameScreen.instance.overlayColor = 0xCCCCCC;
				} else {
					GameScreen.instance.overlayColor = 0;
				}
			}
			if (this.boss2 != null) {
				// After more than one loop, the two first effects and the map entries 4 and 5 are
				// removed, and the single "fight2" effect takes their place.
				if (this.boss2.sprite.loopCount > 1) {
					GameScreen.instance.overlayColor = 0;
					this.boss2.setVisible(false);
					this.boss2.removed = true;
					this.boss2 = null;
					this.boss3.setVisible(false);
					this.boss3.removed = true;
					this.boss3 = null;
					GameScreen.instance.gameMap.markSpriteRemoved(4);
					GameScreen.instance.gameMap.markSpriteRemoved(5);
					this.boss4 = new Actor();
					this.boss4.setProperty("afile", "fight2");
					this.boss4.setProperty("aid", "0");
					this.boss4.layout();
					this.boss4.setProperty("x", "200");
					this.boss4.setProperty("y", "240");
					GameScreen.instance.gameMap.addSprite(5, this.boss4);
				}
			}
			if (this.boss4 != null) {
				// The last effect plays for more than ten loops, then sets the full overlay and
				// the stageCleared flag before signalling completion.
				if (this.boss4.sprite.loopCount > 10) {
					GameScreen.instance.overlayColor = 0xFFFFFFFF;
					GameScreen.instance.stageCleared = true;
					this.boss4.setVisible(false);
					this.boss4.removed = true;
					this.boss4 = null;
					ParamStore cmd = new ParamStore();
					cmd.version = 8;
					EventBus.dispatch(cmd);
					this.finished = true;
				}
			}
			break;
		}
		}
		// This runs on every call while finished is set, not only on the call that finished the
		// script.
		if (this.finished && this.caster != null) {
			this.caster.endSkill();
		}
	}

	public final void updateCombat() {
		int facing;
		Actor actor;
		int i;
		int j;
		// The first call picks and stores a facing for each of the sprites 4 to 7 and sets its
		// idle action. If sprite 2 is missing, the script ends at once.
		if (this.tick == 0) {
			for (i = 4; i <= 7; i++) {
				actor = (Level) GameScreen.instance.gameMap.findSpriteById(i);
				// Clearing focusable stops Actor.paint from advancing this sprite's frames, so
				// only this method animates it until the end.
				actor.focusable = false;
				Widget target = GameScreen.instance.gameMap.findSpriteById(2);
				if (target == null) {
					this.finished = true;
					return;
				}
				int actorX = actor.getX();
				int actorY = actor.getY();
				int targetX = target.getX();
				int targetY = target.getY();
				// face the target along the axis with the larger distance
				if (Math.abs(actorX - targetX) > Math.abs(actorY - targetY)) {
					if (targetX > actorX) {
						j = 3;
					} else {
						j = 2;
					}
				} else if (targetY < actorY) {
					j = 0;
				} else {
					j = 1;
				}
				// An actor at (100, 100) with its target at (150, 120) has dx 50 > dy 20 and the
				// target to the right, so it faces 3. A target at (110, 40) gives facing 0.
				this.facings[i - 4] = j;
				actor.sprite.setAction(Level.actionIds[0][j]);
			}
		}
		for (i = 4; i <= 7; i++) {
			actor = (Level) GameScreen.instance.gameMap.findSpriteById(i);
			j = this.facings[i - 4];
			short swing = Level.actionIds[0][j];
			// Row 0 of actionIds is the idle action and row 4 the attack for the same facing. The
			// idle action advances until UiHelper.chance(15) switches it to the attack.
			if (actor.sprite.getAction() == swing) {
				if (UiHelper.chance(15)) {
					actor.sprite.setAction(Level.actionIds[4][j]);
				} else {
					actor.nextFrame();
				}
			} else {
				int attack = Level.actionIds[4][j];
				if (actor.sprite.getAction() == attack) {
					// On the attack's last frame the actor goes back to idle without advancing.
					// Sprites in any other action are left untouched.
					if (actor.getCurrentFrame() == actor.getTotal() - 1) {
						actor.sprite.setAction(Level.actionIds[0][j]);
						continue;
					}
					actor.nextFrame();
				}
			}
		}
		this.tick++;
		// The tick counter reaches 11 on the eleventh call. The script then signals completion,
		// gives frame control back to paint and resets every sprite to its idle action.
		if (this.tick > 10) {
			ParamStore cmd = new ParamStore();
			cmd.version = 8;
			EventBus.dispatch(cmd);
			this.finished = true;
			for (i = 4; i <= 7; i++) {
				Level level = (Level) GameScreen.instance.gameMap.findSpriteById(i);
				facing = this.facings[i - 4];
				level.focusable = true;
				level.sprite.setAction(Level.actionIds[0][facing]);
			}
		}
	}

	public int[] facings;

	public int tick;
	public int stage;
	public boolean finished;
	public Actor boss1;
	public Actor boss2;

	public Actor boss3;

	public Actor boss4;

	public Npc caster;

	public BattleScript(Npc player, int stage) {
		this.caster = player;
		// One stored facing for each sprite id from 4 to 7, indexed by id - 4.
		this.facings = new int[4];
		this.stage = stage;
	}
}
