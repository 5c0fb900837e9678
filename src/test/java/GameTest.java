/*
 * Checks the start, the engine's key and wall logic, the level's tiles, camera and loading, and
 * sprite animation. Most tests load a small level through LevelTest.load and then call the static
 * methods directly. Engine and level state are static, so each test loads its own level and sets
 * the keys it needs first. The first test runs the compiled Game in a child process that is fed
 * lines of keys.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class GameTest extends LevelTest {
	
	/**
	 * Runs Game in a new JVM from target/classes, resolved against the working directory, with
	 * standard error merged into the output. Closing the input stream ends Game's read loop, so
	 * waitFor returns.
	 */
	static Process start(String level, String input) throws Exception {
		Process game = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "Game", level)
				.redirectErrorStream(true).start();
		try (OutputStream in = game.getOutputStream()) {
			in.write(input.getBytes(StandardCharsets.UTF_8));
		}
		game.waitFor();
		return game;
	}
	
	@Test
	void runsALevelFileWithTypedFramesOrPrintsTheUsage() throws Exception {
		Process game = start("levels/player.txt", "right\nfire\n");
		// Two frames, right then fire; only the second line has an effect. The sprites at 56 40
		// and 56 32 fit a 'C' at tile 3, 2 with its item 8 px above it; plain sprites only
		// animate, so they never move.
		assertEquals("1 hero 42 40 state 2 facing 1 anim 7 sprite 56 40 0 sprite 56 32 0 sprite 40 104 0\n"
				+ "2 hero 42 40 state 4 facing 1 anim 10 effect 60 26 sprite 56 40 0 sprite 56 32 0 sprite 40 104 0\n",
				new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		game = start("levels/missing.txt", "");
		assertTrue(new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("usage: "));
		assertEquals(1, game.exitValue());
	}
	
	@Test
	void engineReadsHeldAndNewlyPressedKeys() throws Exception {
		load("#");
		int right = 1 << 1, left = 1 << 2, down = 1 << 3, up = 1 << 4, fire = 1 << 5;
		// Held keys and the expected direction. For example, up|left gives dx -1, dy -1, index 0
		// and direction 4, while left|right cancels to index 4, which is -1.
		int[][] directions = {{up, 0}, {right, 1}, {down, 2}, {left, 3}, {up | left, 4}, {up | right, 5},
				{down | left, 6}, {down | right, 7}, {left | right, -1}, {0, -1}};
		for (int[] keys : directions) {
			GameEngine.keys = keys[0];
			GameEngine.beginFrame();
			assertEquals(keys[1], GameEngine.inputDirection());
		}
		// The table ended with no keys, so lastKeys is 0 and up|fire all counts as newly pressed.
		// The next beginFrame with the same keys clears pressed and leaves only the held checks
		// true.
		GameEngine.keys = up | fire;
		GameEngine.beginFrame();
		assertEquals(0, GameEngine.pressedDirection());
		assertTrue(GameEngine.isJumpPressed());
		GameEngine.beginFrame();
		assertEquals(-1, GameEngine.pressedDirection());
		assertFalse(GameEngine.isJumpPressed());
		assertTrue(GameEngine.isActionHeld());
		GameEngine.releaseDirection(4);
		GameEngine.pushInput(2);
		assertEquals(3, GameEngine.inputDirection());
		assertTrue(GameEngine.matchesInput(true, false, true, false));
		assertFalse(GameEngine.matchesInput(false, true, true, true));
		GameEngine.inputLocked = true;
		assertEquals(-1, GameEngine.getDirection());
		assertTrue(GameEngine.isDirectionHeld());
	}
	
	@Test
	void engineKeepsSpritesOffWallsAndInsideTheMap() throws Exception {
		load("....", ".#..", "....");
		Sprite sprite = new Sprite();
		sprite.moveTo(40, 24);
		assertTrue(GameEngine.isFree(sprite));
		sprite.moveTo(39, 24);
		assertFalse(GameEngine.isFree(sprite));
		sprite.moveTo(8, 40);
		assertTrue(GameEngine.isFree(sprite));
		// A centre at x 7 puts the box's left edge at -1. floorDiv gives column -1, which is
		// outside the map and so wall; plain division would give column 0.
		sprite.moveTo(7, 40);
		assertFalse(GameEngine.isFree(sprite));
		sprite.moveTo(8, 41);
		assertFalse(GameEngine.isFree(sprite));
		assertTrue(GameEngine.checkArea(1, 1, 16, 16, 16));
		assertFalse(GameEngine.checkArea(3, 1, 16, 16, 16));
		// A box from y 1 reaches y 16, so its bottom row is 1 and meets the wall; from y 0 it
		// stays in row 0.
		assertTrue(GameEngine.checkArea(3, 31, 1, 16, 16));
		assertFalse(GameEngine.checkArea(3, 31, 0, 16, 16));
	}
	
	@Test
	void levelReadsTilesUnderTilesAndPixels() throws Exception {
		load("#><.O*~^H");
		for (int tx = 0; tx < 10; tx++) {
			assertEquals(new int[] {1, 2, 3, 0, 0, 0, 0, 0, 0, 1}[tx], Level.tileAt(tx, 0));
		}
		assertEquals(1, Level.tileAt(0, 1));
		assertTrue(Level.isPitAt(79, 15));
		assertFalse(Level.isPitAt(80, 15));
		assertTrue(Level.isIceAt(5, 0) && Level.isWaterAt(6, 0) && Level.isHazardTile(7, 0) && Level.isLadder(8, 0));
	}
	
	@Test
	void cameraCentresAndStaysInsideTheMap() throws Exception {
		load(".".repeat(40), ".".repeat(40));
		Level.focusOn(300, 16);
		assertEquals(300 - 88, Level.boundsLeft);
		assertEquals(Level.boundsLeft, Level.camLeft);
		// focusOn asks for top 16 - 104 = -88, but mapHeight - boundsHeight is 32 - 208 = -176,
		// and the max with 0 keeps the top at 0.
		assertEquals(0, Level.boundsTop);
		Level.scrollBy(1000, 0);
		assertEquals(640 - 176, Level.camLeft);
		Level.scrollBy(-1000, 0);
		assertEquals(0, Level.camLeft);
	}
	
	@Test
	void loadingResetsSettingsAndAppliesThemToLevelOrHero() throws Exception {
		// state is not a Level field, so it is set on the hero through its class. Settings apply
		// after the map, so posX 8 comes from the '@' and maxX from the two-tile row: 32 - 8 = 24.
		load("iceLevel=true", "fastFactor=9", "holdLevel=2", "state=11", "@.");
		assertTrue(Level.iceLevel);
		assertEquals(9, Level.fastFactor);
		assertEquals(11, Level.heroSprite.state);
		assertEquals(8, Level.heroSprite.posX);
		assertEquals(24, Level.maxX);
		load("hero=Player2", "E.");
		assertFalse(Level.iceLevel);
		assertEquals(12, Level.fastFactor);
		assertEquals(0, Level.holdLevel);
		assertTrue(Level.player instanceof Player2);
		assertNull(Level.effect);
		assertEquals(4, Level.sprites[0].type);
		assertThrows(NoSuchFieldException.class, () -> load("nothing=1"));
	}
	
	@Test
	void animationsSettleOnTheirLastFrame() {
		Sprite sprite = new Sprite();
		sprite.animate(2);
		sprite.setAnimation(5, false, 0);
		for (int i = 0; i < 5; i++) {
			sprite.advance(36);
		}
		assertFalse(sprite.isSettled());
		sprite.advance(36);
		assertTrue(sprite.isSettled());
		// Only setAnimation clears settled. The looping animation reaches frame 3 on the sixth
		// advance and wraps to 0 on the eighth, yet it stays settled.
		sprite.setAnimation(6, true, 2);
		assertFalse(sprite.isSettled());
		for (int i = 0; i < 8; i++) {
			sprite.advance(36);
		}
		assertTrue(sprite.isSettled());
	}
	
}
