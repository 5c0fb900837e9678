/*
 * Drives the default Player hero through Game.frame on small levels. It checks position, state,
 * direction, animId, velocityX, the level's effect and charge level, and what the level prints.
 * Settings lines set Level fields or else the hero's own fields, after the map is read. So posX,
 * posY, state and bounds given there override the map and load's defaults.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlayerTest extends LevelTest {
	
	static Player hero() {
		return (Player) Level.heroSprite;
	}
	
	@Test
	void walksTurnsStopsAtWallsAndIdles() throws Exception {
		room();
		frames(30, "right");
		// 88 is the largest x that GameEngine.isFree accepts in this room: the box's right edge,
		// 88 + 7 = 95, stays in column 5, next to the wall that starts at 96.
		assertEquals(88, hero().posX);
		assertEquals(2, hero().state);
		frames(1, "");
		assertEquals(0, hero().state);
		assertEquals(1, hero().animId);
		// Game splits keys on whitespace. With up and left held, the engine gives direction 4, yet
		// the hero should face up (0) and move 1 px on each axis.
		frames(1, "up left");
		assertEquals(87, hero().posX);
		assertEquals(39, hero().posY);
		assertEquals(0, hero().direction);
		frames(1, "left");
		assertEquals(3, hero().direction);
		assertEquals(85, hero().posX);
	}
	
	@Test
	void acceleratesAndBrakesOnIceTiles() throws Exception {
		load("posX=40", "posY=40", "#####", "#***#", "#***#", "#***#", "#####");
		frames(3, "right");
		assertEquals(288, hero().velocityX);
		frames(1, "");
		assertEquals(192, hero().velocityX);
		frames(2, "");
		assertEquals(0, hero().velocityX);
		assertEquals(0, hero().state);
	}
	
	@Test
	void keepsSlidingAlongItsFacingOnAnIceLevel() throws Exception {
		room("iceLevel=true");
		frames(1, "down");
		frames(2, "");
		assertEquals(1, hero().state);
		assertEquals(2, hero().direction);
		assertEquals(49, hero().posY);
	}
	
	@Test
	void swimsInWater() throws Exception {
		load("posX=40", "posY=40", "#####", "#~~~#", "#~~~#", "#~~~#", "#####");
		frames(2, "right");
		assertEquals(5, hero().state);
		assertEquals(192, hero().velocityX);
		frames(2, "");
		assertEquals(8, hero().state);
		assertEquals(0, hero().velocityX);
	}
	
	@Test
	void fallsIntoAPitStepsSidewaysAndClimbs() throws Exception {
		load("######", "#....#", "#.@O.#", "#.OO.#", "#....#", "######");
		frames(1, "");
		assertEquals(3, hero().state);
		assertEquals(2, hero().direction);
		assertEquals(16, hero().animId);
		assertEquals(44, hero().posY);
		frames(1, "left");
		assertEquals(38, hero().posX);
		assertEquals(48, hero().posY);
		frames(1, "up");
		assertEquals(1, hero().state);
		assertEquals(0, hero().direction);
		assertEquals(47, hero().posY);
	}
	
	@Test
	void hazardTilesQuarterTheVelocityAndReportAHit() throws Exception {
		load("posX=40", "posY=40", "#####", "#^^^#", "#^^^#", "#^^^#", "#####");
		assertTrue(frames(1, "right").contains("hazard"));
		assertEquals(41, hero().posX);
	}
	
	@Test
	void attackSpawnsAnEffectThatFliesToTheWall() throws Exception {
		load("#######", "#.....#", "#.@C..#", "#.....#", "#######");
		frames(1, "fire");
		assertEquals(4, hero().state);
		assertEquals(10, hero().animId);
		assertTrue(Level.effect.active);
		// Each frame Game moves an active effect 4 px along its direction and keeps it active only
		// while isFree holds. With a 16 px box it steps from 58 to 86 (right edge 93), then to 90,
		// whose edge reaches column 6's wall; after that it stays at 90.
		assertEquals(58, Level.effect.posX);
		frames(9, "");
		assertEquals(0, hero().state);
		assertEquals(1, hero().animId);
		assertFalse(Level.effect.active);
		assertEquals(90, Level.effect.posX);
		// The hero starts at 40, 72, below an 'E' at 40, 56, and is aimed up.
		load("direction=0", "#####", "#...#", "#...#", "#.E.#", "#.@.#", "#####");
		frames(1, "fire");
		assertTrue(Level.effect.active);
		assertEquals(47, Level.effect.posX);
		assertEquals(40, Level.effect.posY);
		frames(5, "");
		assertFalse(Level.effect.active);
		// Moving up 4 px a frame, y 36, 32, 28 and 24 keep the box's top in row 1. At 20 the top
		// is 12, in row 0, the wall.
		assertEquals(20, Level.effect.posY);
	}
	
	@Test
	void holdingFireChargesAndTheReleaseGivesALevelByHoldTime() throws Exception {
		// Frames of held fire for charge levels 0, 1 and 2. room reloads each time, which resets
		// holdLevel to 0.
		int[] holds = {1, 27, 55};
		for (int level = 0; level < 3; level++) {
			room("buttonHeld=true");
			frames(holds[level], "fire");
			assertEquals(7, hero().state);
			assertEquals(14, hero().animId);
			assertTrue(GameEngine.charging);
			frames(1, "");
			assertEquals(4, hero().state);
			assertEquals(level, Level.holdLevel);
			assertFalse(GameEngine.charging);
		}
		load("buttonHeld=true", "posX=40", "posY=40", "#####", "#***#", "#***#", "#***#", "#####");
		frames(6, "right");
		frames(1, "left");
		// The effect is put back in play by hand, so the next fire comes while it is active and
		// should not start a charge.
		Level.effect.active = true;
		Level.effect.posX = 40;
		Level.effect.posY = 56;
		frames(1, "fire");
		assertEquals(1, hero().state);
		assertFalse(GameEngine.charging);
	}
	
	@Test
	void cutscenePlaysAnimation21AndSound102() throws Exception {
		room("cutscene=true", "state=9");
		assertEquals("", frames(9, ""));
		assertEquals("sound 102\n", frames(1, ""));
		assertEquals(21, hero().animId);
	}
	
	@Test
	void physicsModePushesRightMovesAtSixtyPercentAndAttacks() throws Exception {
		room("physicsOn=true", "state=11");
		frames(1, "");
		assertEquals(43, hero().posX);
		frames(1, "left");
		assertEquals(44, hero().posX);
		frames(1, "fire");
		assertEquals(12, hero().state);
		frames(9, "");
		assertEquals(11, hero().state);
		assertEquals(22, hero().animId);
	}
	
	@Test
	void warpFlashesUntilTheTickCountReachesFive() throws Exception {
		room("state=10", "active=false");
		assertEquals("flash\n".repeat(4), frames(4, ""));
		assertFalse(hero().active);
		frames(1, "");
		assertTrue(hero().active);
		assertEquals(15, hero().flashTimer);
		assertEquals(0, hero().state);
	}
	
	@Test
	void state6EndsInIdleOrASlideOnAnIceLevel() throws Exception {
		room("state=6");
		frames(10, "");
		assertEquals(0, hero().state);
		room("state=6", "iceLevel=true");
		frames(10, "");
		assertEquals(1, hero().state);
		assertEquals(768, hero().velocityX);
	}
	
	@Test
	void clampingKeepsItInsideTheBounds() throws Exception {
		room("minX=36");
		frames(5, "left");
		// The wall alone would allow x down to 24, where the box's edge is 16. Stopping at 36
		// comes from the minX setting, which replaces load's default of 8.
		assertEquals(36, hero().posX);
	}
	
	@Test
	void clearInputDropsTheHeldKeys() throws Exception {
		room();
		// beginFrame sets held to right without running a frame, so only clearInput can clear it.
		GameEngine.keys = 1 << 1;
		GameEngine.beginFrame();
		hero().clearInput();
		assertEquals(-1, GameEngine.inputDirection());
	}
	
}
