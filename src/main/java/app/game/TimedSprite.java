/*
 * An Actor that hides itself, sets removed and dispatches a version 16 ParamStore carrying its
 * widget id once a per-mode limit is reached. Mode 0 stops after maxCount animation loops. Mode 1
 * stops when durationMs has passed since reset() first ran, and mode 2 stops after maxSteps ticks.
 */
package app.game;

public final class TimedSprite extends Actor {
	public TimedSprite() {
		this.startTime = 0L;
		this.maxCount = 1;
		this.count = 0;
	}

	public final void reset() {
		switch (this.mode) {
		case 1: {
			// The start time is set only once, so repeated resets do not extend the duration.
			if (this.startTime == 0L) {
				this.startTime = System.currentTimeMillis();
			}
			break;
		}
		}
	}

	public final void notifyDone() {
		ParamStore cmd = new ParamStore();
		cmd.version = 16;
		cmd.setParam("id", new StringBuffer().append(super.widgetId).append("")
				.toString());
		EventBus.dispatch(cmd);
	}

	public final void tick() {
		switch (this.mode) {
		case 0: {
			this.nextFrame();
			this.count = this.sprite.loopCount;
			if (this.count >= this.maxCount) {
				this.setVisible(false);
				this.removed = true;
				this.notifyDone();
			}
			break;
		}
		case 1: {
			if (System.currentTimeMillis() - this.startTime >= this.durationMs) {
				this.setVisible(false);
				this.removed = true;
				this.notifyDone();
			} else {
				this.nextFrame();
			}
			break;
		}
		case 2: {
			// Each step grows accum by step and adds it to the foot height, so a step of 2 raises
			// it by 2, 4, 6 and so on.
			this.counter++;
			if (this.counter >= this.maxSteps) {
				this.setVisible(false);
				this.removed = true;
				this.notifyDone();
			} else {
				this.accum += this.step;
				this.setFootHeight(this.getFootHeight() + this.accum);
			}
			break;
		}
		}
	}

	/**
	 * This overload takes a TimedSprite so that the mode state is copied before the Actor copy
	 * runs.
	 */
	public final void copyTo(TimedSprite target) {
		if (target == null) {
			return;
		}
		target.mode = this.mode;
		target.durationMs = this.durationMs;
		target.startTime = this.startTime;
		target.maxCount = this.maxCount;
		target.count = this.count;
		target.maxSteps = this.maxSteps;
		target.accum = this.accum;
		target.step = this.step;
		target.counter = this.counter;
		super.copyTo(target);
	}

	public int mode;
	public long durationMs;
	public long startTime;
	public int maxCount;
	public int count;
	public int maxSteps;
	public int accum;
	public int step;
	public int counter;
}
