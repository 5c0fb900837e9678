/*
 * Drives the Player2 hero through Game.frame on small levels loaded with hero=Player2. After set
 * counts of frames it checks position, state, facing, anim, velocity and the engine's lock and
 * flags. frames repeats the same keys every frame and returns only what the level printed, such as
 * splash or hint, never the frame lines.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class Player2Test extends LevelTest {
	
	static Player2 hero() {
		return (Player2) Level.heroSprite;
	}
	
	@Test
	void walksWithSurfaceFrictionAndIdles() throws Exception {
		// The map has no '@', so posX and posY alone place the hero, at tile 2, 2, an ice tile.
		load("hero=Player2", "posX=40", "posY=40", "#####", "#***#", "#***#", "#***#", "#####");
		frames(3, "left");
		assertEquals(-288, hero().velX);
		assertEquals(3, hero().facing);
		frames(1, "");
		assertEquals(-192, hero().velX);
		frames(2, "");
		assertEquals(0, hero().velX);
		assertEquals(0, hero().state);
		assertEquals(3, hero().anim);
	}
	
	@Test
	void keepsSlidingOnASlipperyLevel() throws Exception {
		room("hero=Player2", "slippery=true");
		frames(3, "");
		assertEquals(1, hero().state);
		assertEquals(49, hero().posX);
	}
	
	@Test
	void ladderAndWaterQuarterTheVelocityAndSplash() throws Exception {
		for (int x : new int[] {24, 56}) {
			// x 24 puts the hero on the ladder at column 1 and x 56 in the water at column 3. Both
			// should print splash and move only 1 px.
			load("hero=Player2", "posX=" + x, "posY=24", "######", "#H.~.#", "######");
			assertEquals("splash\n", frames(1, "right"));
			assertEquals(x + 1, hero().posX);
		}
	}
	
	@Test
	void aPitAheadMakesItFallStepSidewaysAndClimb() throws Exception {
		load("hero=Player2", "######", "#....#", "#.@O.#", "#.OO.#", "#....#", "######");
		frames(1, "");
		assertEquals(3, hero().state);
		assertEquals(2, hero().facing);
		assertEquals(10, hero().anim);
		assertEquals(44, hero().posY);
		frames(1, "left");
		assertEquals(38, hero().posX);
		frames(1, "up");
		assertEquals(1, hero().state);
		assertEquals(0, hero().facing);
		assertEquals(47, hero().posY);
	}
	
	@Test
	void leapsFromALedgeAndClearsTheEngineFlags() throws Exception {
		// posX applies after the map, moving the hero from the '@' at x 40 to x 56, onto the '>'
		// ledge at column 3.
		load("hero=Player2", "posX=56", "########", "#......#", "#.@>...#", "#......#", "########");
		frames(1, "");
		assertTrue(GameEngine.inputLocked);
		assertEquals(10, hero().anim);
		frames(1, "fire");
		assertEquals(2, hero().state);
		assertEquals(8, hero().anim);
		assertEquals(59, hero().posX);
		frames(12, "");
		assertEquals(0, hero().state);
		assertEquals(0x2000007, Level.engine.flags);
	}
	
	@Test
	void attackKnocksBackEnemiesInReachAndTheyDropWhatTheyCarry() throws Exception {
		// Sprites are made in row order: the 'E' at x 24, then the 'C' enemy at x 56 and its item
		// at y 32. Each enemy should turn away from the hero. The item, loaded with attached
		// false, should end attached at the carrier's y.
		load("hero=Player2", "######", "#....#", "#E@C.#", "#....#", "######");
		frames(1, "fire");
		assertEquals(4, hero().state);
		Sprite left = Level.sprites[0];
		Sprite carrier = Level.sprites[1];
		Sprite item = Level.sprites[2];
		assertEquals(6, left.state);
		assertEquals(1, left.facing);
		assertEquals(6, carrier.state);
		assertEquals(3, carrier.facing);
		assertEquals(27, carrier.anim);
		assertTrue(item.attached);
		assertEquals(carrier.posY, item.posY);
		assertNull(carrier.grabbed);
		assertEquals(0, item.state);
	}
	
	@Test
	void autoScrollDriftsDashesJumpsLandsAndReturnsToRest() throws Exception {
		String wall = "#".repeat(40);
		String floor = "#" + ".".repeat(38) + "#";
		// A 40 x 10 tile room. The 36 frames below go from state 7 through 8, 9 and 10 and back to
		// 7 at the starting y.
		load("hero=Player2", "autoScroll=true", "state=7", wall, floor, "#.@" + ".".repeat(36) + "#",
				floor, floor, floor, floor, floor, floor, wall);
		frames(1, "");
		assertEquals(43, hero().posX);
		frames(1, "right");
		assertEquals(48, hero().posX);
		frames(1, "fire");
		assertEquals(8, hero().state);
		assertEquals(44, hero().posY);
		frames(11, "");
		assertEquals(9, hero().state);
		assertEquals(88, hero().posY);
		frames(9, "");
		assertEquals(10, hero().state);
		frames(13, "");
		assertEquals(7, hero().state);
		assertEquals(40, hero().posY);
	}
	
	@Test
	void cutscenePlaysAnimation32AndSound102() throws Exception {
		room("hero=Player2", "cutscene=true", "state=12");
		// State carries over between frames calls: nothing is printed for 9 frames, and the sound
		// comes on the tenth.
		assertEquals("", frames(9, ""));
		assertEquals("sound 102\n", frames(1, ""));
		assertEquals(32, hero().anim);
	}
	
	@Test
	void hintLocksInputUntilTheHoldCountReachesFive() throws Exception {
		room("hero=Player2", "state=13", "attached=false");
		assertEquals("hint\n".repeat(4), frames(4, "right"));
		assertTrue(GameEngine.inputLocked);
		assertEquals(40, hero().posX);
		frames(1, "");
		assertTrue(hero().attached);
		assertEquals(15, hero().cooldown);
		assertEquals(0, hero().state);
		assertFalse(GameEngine.inputLocked);
	}
	
	@Test
	void clampingKeepsItInsideTheBounds() throws Exception {
		// The maxY from the file replaces the 72 that load derives from the 80 px room, because
		// settings apply after it.
		room("hero=Player2", "maxY=44");
		frames(5, "down");
		assertEquals(44, hero().posY);
	}
	
	@Test
	void resetInputDropsTheHeldKeys() throws Exception {
		room("hero=Player2");
		// tick sets held to up without running a frame, so only resetInput can clear it.
		GameEngine.keys = 1 << 4;
		GameEngine.tick();
		hero().resetInput();
		assertEquals(-1, GameEngine.inputDirection());
	}
	
}
