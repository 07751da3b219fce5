/*
 * Loads and draws an animated sprite whose image and sheet come from a shared ResourceCache, and
 * keeps its position and foot height either in private base fields or in the sprite. setProperty
 * records the file, action id and hue. layout() builds the image, sheet and Sprite from them, and
 * update() releases the same cache entries and drops the sprite. Until layout succeeds, the
 * getters and setters read and write the base fields. After that they go through the sprite, so a
 * value set before layout is copied across once and is not lost.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor extends Widget {
	public void layout() {
		// For fileName "fight1" the resource id is "fight100_". The same string is the image key
		// when hue is 0.
		this.resId = new StringBuffer().append(this.fileName).append("00_")
				.toString();
		if (this.hue == 0) {
			this.image = ImageLoader.loadImage(this.resId, true);
		} else {
			// A hued image is cached under its own key, so hue 5 gives "fight100__5" and never
			// collides with the plain image.
			String key = new StringBuffer().append(this.resId).append("_")
					.append(this.hue).toString();
			ImageHolder ref;
			// A cache hit reuses the already tinted image instead of tinting the PNG again.
			if ((ref = (ImageHolder) ResourceCache.getInstance().get(key)) != null) {
				this.image = ref.image;
			} else {
				String url = new StringBuffer().append("/res/").append(this.resId)
						.append(".png").toString();
				// The tint is applied to "/res/" + resId + ".png", for example
				// "/res/fight100_.png". Only a non-null result is cached, so a failed load is
				// retried on the next layout.
				this.image = HueImageLoader.loadHued(url, this.hue);
				if (this.image != null) {
					ImageHolder newRef = new ImageHolder();
					newRef.image = this.image;
					ResourceCache.getInstance().put(key, newRef);
				}
			}
		}
		// A missing image or sheet leaves sprite null, so every accessor keeps using the base
		// fields and paint draws nothing.
		if (this.image == null) {
			return;
		}
		this.spriteSheet = Sprite.loadSheet(this.fileName, true);
		if (this.spriteSheet == null) {
			return;
		}
		// The new sprite takes the action id, visibility, position and foot height that were
		// stored while no sprite existed.
		this.sprite = new Sprite(this.spriteSheet, this.image);
		this.sprite.setAction(this.id);
		this.sprite.visible = super.visible;
		this.sprite.posX = this.baseX;
		this.sprite.posY = this.baseY;
		this.sprite.footHeight = this.baseFootHeight;
	}

	public final void paint(Graphics g, int camX, int camY) {
		// Drawing needs a sprite, visibility and the clipped flag. Frames advance here only when
		// focusable is set, so clearing focusable lets another caller drive the frames itself.
		if (this.sprite != null && super.visible) {
			if (super.clipped) {
				this.drawSprite(g, camX, camY);
				if (this.focusable) {
					this.tick();
				}
				return;
			}
			return;
		}
	}

	public void drawSprite(Graphics g, int camX, int camY) {
		this.sprite.draw(g, camX, camY);
	}

	public void tick() {
		this.nextFrame();
	}

	public void reset() {
	}

	/**
	 * The keys are rebuilt from resId and hue exactly as layout() built them, so both values must
	 * be unchanged since layout for the matching cache entries to be taken.
	 */
	public void update() {
		if (this.image != null) {
			if (this.hue == 0) {
				ResourceCache.getInstance().take(this.resId);
			} else {
				ResourceCache.getInstance()
						.take(new StringBuffer().append(this.resId).append("_")
								.append(this.hue).toString());
			}
		}
		this.image = null;
		if (this.spriteSheet != null) {
			ResourceCache.getInstance().take(this.fileName);
		}
		this.spriteSheet = null;
		this.sprite = null;
	}

	/**
	 * Each geometry accessor reads the sprite once one exists and otherwise the base field,
	 * mirroring where the setters write.
	 */
	public final int getX() {
		if (this.sprite != null) {
			return this.sprite.posX;
		}
		return this.baseX;
	}

	public final int getY() {
		if (this.sprite != null) {
			return this.sprite.posY;
		}
		return this.baseY;
	}

	public final int getWidth() {
		if (this.sprite != null) {
			return this.sprite.getWidth();
		}
		return this.baseWidth;
	}

	public final int getHeight() {
		if (this.sprite != null) {
			return this.sprite.getHeight();
		}
		return this.baseHeight;
	}

	public final void setX(int value) {
		if (this.sprite != null) {
			this.sprite.posX = value;
			return;
		}
		this.baseX = value;
	}

	public final void setY(int value) {
		if (this.sprite != null) {
			this.sprite.posY = value;
			return;
		}
		this.baseY = value;
	}

	public final void setWidth(int value) {
	}

	public final void setHeight(int value) {
	}

	public final void setFootHeight(int value) {
		if (this.sprite != null) {
			this.sprite.footHeight = value;
			return;
		}
		this.baseFootHeight = value;
	}

	public final int getFootHeight() {
		if (this.sprite != null) {
			return this.sprite.footHeight;
		}
		return this.baseFootHeight;
	}

	/**
	 * With no sprite, the frame count is 0 and the current frame and total are -1, so a comparison
	 * such as currentFrame == total - 1 is never true before layout.
	 */
	public final int getFrameCount() {
		if (this.sprite != null) {
			return this.sprite.getFrameCount();
		}
		return 0;
	}

	public final int getCurrentFrame() {
		if (this.sprite != null) {
			return this.sprite.currentFrame;
		}
		return -1;
	}

	/**
	 * There is no null check, so this must only be called after a successful layout().
	 */
	public final void nextFrame() {
		this.sprite.nextFrame();
	}

	public final int getTotal() {
		if (this.sprite != null) {
			return this.sprite.getTotal();
		}
		return -1;
	}

	public final boolean collidesWith(Actor another) {
		return this.boundsOverlap(this, another);
	}

	/**
	 * Both actors are compared by their getBounds() rectangles, not by sprite pixels, so it also
	 * works for actors without a sprite.
	 */
	public final boolean boundsOverlap(Actor actorA, Actor actorB) {
		Rect rectA = actorA.getBounds();
		Rect rectB = actorB.getBounds();
		return UiHelper.boxesOverlap(rectA, rectB);
	}

	/**
	 * Both checks delegate to this actor's sprite with the two other sprites, so all three actors
	 * need a sprite.
	 */
	public final boolean attackHits(Actor actorA, Actor actorB) {
		return this.sprite.overlaps(actorA.sprite, actorB.sprite);
	}

	public final boolean inReach(Actor actorA, Actor actorB) {
		return this.sprite.touches(actorA.sprite, actorB.sprite);
	}

	public void setProperty(String key, String value) {
		// The afile and hue values only take effect at the next layout(). aid is applied to an
		// existing sprite at once.
		if (key.equals("afile")) {
			this.fileName = value;
			return;
		} else if (key.equals("aid")) {
			// A value that does not parse falls back to action 0.
			this.id = UiHelper.parseIntOr(value, 0);
			if (this.sprite != null) {
				this.sprite.setAction(this.id);
				return;
			}
			return;
		} else if (key.equals("hue")) {
			this.hue = UiHelper.parseIntOr(value, 0);
			return;
		}
		super.setProperty(key, value);
	}

	public String getProperty(String key) {
		if (key.equals("afile")) {
			return this.fileName;
		} else if (key.equals("ResID")) {
			return this.resId;
		} else if (key.equals("aid")) {
			// Numbers are returned as decimal strings, such as "3" for id 3.
			return new StringBuffer().append(this.id).append("").toString();
		} else if (key.equals("hue")) {
			return new StringBuffer().append(this.hue).append("").toString();
		}
		return super.getProperty(key);
	}

	/**
	 * The target shares this actor's image and sheet but gets its own new Sprite, so its action,
	 * position and frame are not copied from this sprite here.
	 */
	public final void copyTo(Actor target) {
		if (target == null) {
			return;
		}
		target.id = this.id;
		target.hue = this.hue;
		target.fileName = this.fileName;
		target.flags = this.flags;
		target.image = this.image;
		target.spriteSheet = this.spriteSheet;
		target.sprite = new Sprite(this.spriteSheet, this.image);
		super.copyTo(target);
	}

	/**
	 * These hold geometry only while sprite is null.
	 */
	private int baseX;
	private int baseY;
	private int baseFootHeight;
	private int baseWidth;
	private int baseHeight;
	public String fileName;
	public int id;
	public int hue;
	public int flags;
	public String resId;
	public Image image;

	public LevelData spriteSheet;

	public Sprite sprite;

	public Actor() {
		this.baseX = 0;
		this.baseY = 0;
		this.baseFootHeight = 0;
		this.baseWidth = 0;
		this.baseHeight = 0;
		this.hue = 0;
		this.flags = 0;
		// Type id 1 marks the widget as an Actor for code that checks typeId.
		super.typeId = 1;
	}
}
