/**
 * The input of the frame and the collision of sprites with the level's walls. Keys are bits 1 << key:
 * key 1 right, 2 left, 3 down, 4 up, 5 fire.
 */
public final class GameEngine {
	
	// up-left, up, up-right, left, none, right, down-left, down, down-right
	private static final int[] DIRECTIONS = {4, 0, 5, 3, -1, 1, 6, 2, 7};
	private static final int FIRE = 1 << 5;
	
	// The keys of this frame, set by the start before the hero updates.
	public static int keys = 0;
	/**
	 * held can be changed during a frame by releaseDirection, pushInput and clearLayer. pressed
	 * holds the keys down now that were up in the last frame.
	 */
	private static int held = 0;
	private static int pressed = 0;
	private static int lastKeys = 0;
	
	public static boolean charging = false;
	public static boolean inputLocked = false;
	public static int[] timers = new int[3];
	public static int tickCount = 0;
	public static int holdFrames = 0;
	public static final int screenHeight = 208;
	
	public int flags;
	
	GameEngine(int flags) {
		this.flags = flags;
		// Constructing an engine resets all the shared static input state, not just this
		// instance's flags.
		keys = held = pressed = lastKeys = 0;
		tickCount = holdFrames = 0;
		timers = new int[3];
		charging = false;
		inputLocked = false;
	}
	
	public static int toFlags(int value) {
		return value;
	}
	
	public static int encode(int value) {
		return toFlags(value);
	}
	
	public static void clearFlag(int flag) {
		Level.engine.flags &= ~flag;
	}
	
	/**
	 * Starts a frame: notes which keys are newly pressed and counts the frame.
	 */
	public static void beginFrame() {
		held = keys;
		// For example, up held last frame and up plus fire now: pressed is fire only.
		pressed = keys & ~lastKeys;
		lastKeys = keys;
		tickCount++;
		holdFrames++;
	}
	
	public static void tick() {
		beginFrame();
	}
	
	private static int direction(int bits) {
		// dx is right minus left and dy is down minus up, so opposite keys cancel. For example, up
		// and right give dx 1, dy -1, index 2, and DIRECTIONS[2] is 5, up-right.
		int dx = (bits >> 1 & 1) - (bits >> 2 & 1);
		int dy = (bits >> 3 & 1) - (bits >> 4 & 1);
		return DIRECTIONS[(dy + 1) * 3 + dx + 1];
	}
	
	/**
	 * The held direction: 0 up, 1 right, 2 down, 3 left, 4 up-left, 5 up-right, 6 down-left,
	 * 7 down-right, -1 none.
	 */
	public static int inputDirection() {
		return direction(held);
	}
	
	public static int getDirection() {
		// The lock hides the direction from this method only; inputDirection and isDirectionHeld
		// still read held.
		return inputLocked ? -1 : inputDirection();
	}
	
	public static int pressedDirection() {
		// A key counts only on the frame it goes down, and only while it is still held after any
		// releaseDirection.
		return direction(held & pressed);
	}
	
	public static boolean matchesInput(boolean left, boolean right, boolean up, boolean down) {
		return (left && (held & 1 << 2) != 0) || (right && (held & 1 << 1) != 0)
				|| (up && (held & 1 << 4) != 0) || (down && (held & 1 << 3) != 0);
	}
	
	public static boolean isDirectionHeld() {
		return inputDirection() != -1;
	}
	
	public static boolean isActionHeld() {
		return (held & FIRE) != 0;
	}
	
	public static boolean isJumpPressed() {
		// True only on the frame fire goes down, not while it stays held.
		return (held & pressed & FIRE) != 0;
	}
	
	public static boolean isHoldingCharge() {
		return charging && isActionHeld();
	}
	
	/**
	 * Key counts as not held for the rest of this frame.
	 */
	public static void releaseDirection(int key) {
		// Key indexes are those of Game.KEYS: 1 right, 2 left, 3 down, 4 up, 5 fire.
		held &= ~(1 << key);
	}
	
	/**
	 * Key counts as held for the rest of this frame.
	 */
	public static void pushInput(int key) {
		held |= 1 << key;
	}
	
	/**
	 * Drops every held key.
	 */
	public static void clearLayer(int layer, int frame) {
		held = 0;
	}
	
	public static void setAxis(int layer, int frame) {
		clearLayer(layer, frame);
	}
	
	public static void setLayer(int layer, int frame) {
		// The display's layer set-up: there is no display here.
	}
	
	public static void setGravity(int layer, int frame) {
		setLayer(layer, frame);
	}
	
	/**
	 * The sprite's box is inside the map and on no wall tile.
	 */
	public static boolean isFree(Sprite sprite) {
		// The box's top-left from its centre: a 16 px box at posX 40 starts at x 32.
		int x = sprite.posX - (sprite.width >> 1);
		int y = sprite.posY - (sprite.height >> 1);
		return !checkArea(3, x, y, sprite.width, sprite.height) && !checkArea(1, x, y, sprite.width, sprite.height);
	}
	
	public static boolean isBlocked(Sprite sprite) {
		return !isFree(sprite);
	}
	
	public static boolean isStuck(Sprite sprite) {
		return isBlocked(sprite);
	}
	
	/**
	 * The box with top-left x, y, at most 16 px high, touches a wall on side dir (3 left, 1 right).
	 * Outside the map is wall.
	 */
	public static boolean checkArea(int dir, int x, int y, int w, int h) {
		// floorDiv puts x -1 in tile -1, which is outside the map and so reads as wall; plain
		// division would give tile 0.
		int side = Math.floorDiv(dir == 3 ? x : x + w - 1, 16);
		// Only the top and bottom rows are tested, so a box taller than 16 px could pass a wall
		// between them.
		return Level.tileAt(side, Math.floorDiv(y, 16)) == 1 || Level.tileAt(side, Math.floorDiv(y + h - 1, 16)) == 1;
	}
	
}
