/**
 * A 16 x 16 sprite of the level: its centre in pixels, its state and its animation. There is no art:
 * every animation has 4 frames, and the frame set and layer are the display's, which has no stand-in.
 */
public class Sprite {
	
	public int posX = 0;
	public int posY = 0;
	public int width = 16;
	public int height = 16;
	public int state = 0;
	
	// 0 up, 1 right, 2 down, 3 left: Player reads direction, Player2 reads facing.
	public int direction = 0;
	public int facing = 0;
	
	// The current animation: Player reads animId and animArg, Player2 reads anim.
	public int animId = 0;
	public int animArg = 0;
	public int anim = 0;
	
	// Shown and in play: Player reads active, Player2 reads attached.
	public boolean active = true;
	public boolean attached = true;
	
	// Frames of flashing left: Player reads flashTimer, Player2 reads cooldown.
	public int flashTimer = 0;
	public int cooldown = 0;
	
	// Terrain does not act: Player reads ignoreTerrain, Player2 reads hovering.
	public boolean ignoreTerrain = false;
	public boolean hovering = false;
	
	public int type = 0;
	public int health = 0;
	public int hitTimer = 0;
	public int restY = 0;
	public int hitOffsetX = -16;
	public int hitOffsetY = -16;
	public int hitWidth = 32;
	public int hitHeight = 32;
	public Sprite carried = null;
	public Sprite grabbed = null;
	public int carryX = 0;
	public int carryY = 0;
	public int grabFrame = 0;
	
	/**
	 * frame runs from 0 to 3: every animation has 4 frames.
	 */
	private int frame = 0;
	private int frameDelay = 0;
	private int frameTicks = 0;
	private boolean looping = false;
	private boolean settled = false;
	
	Sprite() {
	}
	
	Sprite(int layer) {
		this();
	}
	
	public void update(int deltaTime) {
		advance(deltaTime);
	}
	
	/**
	 * Picks a frame of a frame set; the sets are the display's.
	 */
	public final void setFrame(int set, int frame) {
		this.frame = frame;
	}
	
	/**
	 * Starts animation id from its first frame. arg 0 is plain and 2 mirrored; a one-shot animation
	 * stops on its last frame, a looping one starts over.
	 */
	public final void setAnimation(int id, boolean loop, int arg) {
		animId = id;
		anim = id;
		animArg = arg;
		looping = loop;
		frame = 0;
		frameTicks = 0;
		settled = false;
	}
	
	public final void setAnim(int id, boolean loop, int arg) {
		setAnimation(id, loop, arg);
	}
	
	public final void setAnim(int id, boolean loop) {
		setAnimation(id, loop, 0);
	}
	
	/**
	 * Sets how many updates each animation frame lasts.
	 */
	public final void animate(int delay) {
		frameDelay = delay;
	}
	
	public final void updateFrame(int delay) {
		animate(delay);
	}
	
	/**
	 * One update: the animation moves on, and flashTimer and cooldown count down to 0.
	 */
	public final void advance(int deltaTime) {
		// Each call counts one update, whatever deltaTime is. With frameDelay 0 the frame moves on
		// every call.
		if (++frameTicks >= frameDelay) {
			frameTicks = 0;
			if (frame < 3) {
				// settled turns true when frame 3 is reached and stays true until setAnimation.
				// With delay 2 that is the sixth update.
				settled |= ++frame == 3;
			} else if (looping) {
				// A one-shot animation stays on frame 3.
				frame = 0;
			}
		}
		// These counters stop at 0 and never go negative.
		if (flashTimer > 0) {
			flashTimer--;
		}
		if (cooldown > 0) {
			cooldown--;
		}
	}
	
	public final void updateSprite(int deltaTime) {
		advance(deltaTime);
	}
	
	/**
	 * The current animation has reached its last frame since it was started.
	 */
	public final boolean isSettled() {
		return settled;
	}
	
	public final boolean isAnimDone() {
		return isSettled();
	}
	
	public final void moveTo(int x, int y) {
		posX = x;
		posY = y;
	}
	
	public final void setPosition(int x, int y) {
		moveTo(x, y);
	}
	
	/**
	 * How many of Level.sprites, up to the first null, touch or overlap this sprite's box.
	 */
	public final int countContacts() {
		int count = 0;
		// Entries after the first null are never counted.
		for (int i = 0; i < Level.sprites.length && Level.sprites[i] != null; i++) {
			Sprite other = Level.sprites[i];
			// The test uses <=, so boxes that only touch count. Two 16 px sprites 16 px apart are
			// in contact.
			if (other != this && Math.abs(other.posX - posX) <= (other.width + width) / 2
					&& Math.abs(other.posY - posY) <= (other.height + height) / 2) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * This sprite's box overlaps the rectangle with top-left x, y.
	 */
	public final boolean collidesWith(int x, int y, int w, int h) {
		int left = posX - (width >> 1);
		int top = posY - (height >> 1);
		// The test uses strict <, so boxes sharing only an edge do not collide, unlike
		// countContacts.
		return left < x + w && x < left + width && top < y + h && y < top + height;
	}
	
}
