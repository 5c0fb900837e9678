/**
 * Runs the player sprite once per frame. update sets a base speed and calls updateMovement, which
 * uses input, terrain and the current state number to choose a state, facing, animation and
 * fixed-point velocity. update then moves the sprite by that velocity with collision, tile and
 * bounds checks and passes the result to moveTo and advance. Much of the shared state lives in
 * static Level and GameEngine fields, such as the effect sprite, hold timing and the charge flag,
 * plus the static speed field here. Direction 0 pairs with negative Y velocity, 1 with positive X,
 * 2 with positive Y and 3 with negative X.
 */
public final class Player extends Sprite {
	
		// VELOCITY
		public int velocityX = 0;
		/**
		 * Both velocities are in 8.8 fixed point: 256 moves one pixel per update once update
		 * rounds them. Negative velocityX moves toward smaller posX, and negative velocityY toward
		 * smaller posY.
		 */
		public int velocityY = 0;
		
		// FRICTION
		private int friction_x = 0;
		/**
		 * Recomputed at every pass of updateMovement that gets past the early returns: 0 by
		 * default and 96 on ice or water tiles. It is the step used both to slow the sprite down
		 * and to ramp it toward speed.
		 */
		private int friction_y = 0;
		// SPRITE SPEED
		private static int speed;
		

		/**
		 * The engine is created before any sprite setup. Layer 7 is selected before reset and
		 * layer 8 before the effect sprite is built, so each setup call runs with its layer
		 * already chosen.
		 */
		Player() {
			// Replaces whatever engine Level held, so building a second Player swaps the shared
			// engine.
			Level.engine = new GameEngine(GameEngine.toFlags(33554870));
			
			GameEngine.setLayer(7, 0);//Character Layer
			
			reset();
			
			GameEngine.setLayer(8, 0);//Effect Layer
			
			// Kept in Level so the attack code can test and place it. It starts inactive, and an
			// attack turns it on only while it is inactive.
			Level.effect = new Sprite(8);
			Level.effect.setFrame(8, 0);
			Level.effect.setAnimation(0, true, 0);
			Level.effect.active = false;
		}
		
		/**
		 * Sets the right-facing standing look (frame set 7, animation 1, argument 0, direction 1).
		 * State, position and velocities are left as they were.
		 */
		public final void reset() {
			setFrame(7, 0);
			setAnimation(1, true, 0);
			direction = 1; // right
		}
		
		/**
		 * Only clears engine layer 7. Position, state and velocities are untouched.
		 */
		public final void clearInput() {
			GameEngine.clearLayer(7, 0);
		}
		
		/**
		 * Any exception is printed and swallowed, so the rest of that frame, including moveTo and
		 * advance, is skipped and the next call starts normally.
		 */
		public final void update(int deltaTime) {
			try {
				GameEngine.beginFrame();
				
				// Integer division makes this stepwise: deltaTime 36 gives (36/18)<<8 = 512, two
				// pixels per update, while any deltaTime under 18 gives 0.
				speed = ((deltaTime / 18) << 8);
				animate(3);
				// Must come before the move below, because it sets the velocities that dx and dy
				// come from.
				updateMovement(deltaTime);
				
				//ADJUST ON HAZARD
				if (!ignoreTerrain && state != 9)
				if (Level.isHazardTile(posX / 16, posY / 16)) {
					// On a hazard tile, unless ignoreTerrain is set or state is 9, both velocities
					// are quartered by arithmetic shift. 512 becomes 128 and -512 becomes -128,
					// but -1 stays -1 because the shift floors.
					velocityX >>= 2;
					velocityY >>= 2;
				}
				
				//MOVE (8.8 fixed point, rounded)
				final int dx = (velocityX + 128) >> 8;
				// Adding 128 (half a pixel) before the shift rounds to whole pixels: 384 gives 2
				// and 383 gives 1. For negatives the shift floors, so -384 gives -1 and -385 gives
				// -2.
				final int dy = (velocityY + 128) >> 8;
				
				// In physics mode the sprite first drifts right by deltaTime/slowFactor pixels.
				// That drift is taken back, and Level.blocked set, if the engine reports an
				// overlap. The velocity step follows.
				if (Level.physicsOn) {
					posX += (deltaTime / Level.slowFactor);
					// Cleared every physics frame, so it reports only this frame's drift result.
					Level.blocked = false;
					if (!GameEngine.isFree(this)) {
						posX -= (deltaTime / Level.slowFactor);
						Level.blocked = true;
					} 
					
					posX += dx;
					posY += dy;
					
					// The bounds test counts the edge itself as outside: posX equal to boundsLeft
					// or to boundsLeft + boundsWidth takes the X step back. Only the velocity step
					// is undone, not the drift.
					if (posX <= Level.boundsLeft || posX >= Level.boundsLeft + Level.boundsWidth) {
						posX -= dx;
					}
					if (posY <= Level.boundsTop || posY >= Level.boundsTop + Level.boundsHeight) {
						posY -= dy;
					}
					
					// An overlap reverts both axes together, so a diagonal step into a wall is
					// dropped entirely here.
					if (!GameEngine.isFree(this)) {
						if (dy != 0) {
							posY -= dy;
						}
						if (dx != 0) {
							posX -= dx;
						}
					}
					
				}
				
				// For states 1, 2, 3 and 5 the rounded step is applied once more, one axis at a
				// time, X first. Each axis is reverted on overlap or on a non-zero tile, so a
				// blocked diagonal can still move along the free axis.
				if (state == 1 || state == 3 || state == 2 || state == 5) {
					if (dx != 0) {
						posX += dx;
						// Tile coordinates are pixels divided by 16. Division truncates toward
						// zero, so posX -1 to -15 still maps to tile column 0.
						if (!GameEngine.isFree(this) || Level.tileAt(posX / 16, posY / 16) != 0) {
							posX -= dx;
						}
					}
					if (dy != 0) {
						posY += dy;
						if (!GameEngine.isFree(this) || Level.tileAt(posX / 16, posY / 16) != 0) {
							posY -= dy;
						}
					}
					
				}
				
				//CONSTRAIN TO BOUNDS
				if (Level.clampToBounds) {
					// When clampToBounds is set, each axis is clamped inclusively: minX and maxX
					// themselves are allowed positions.
					if (posX < Level.minX) {
						posX = Level.minX;
					} else if (posX > Level.maxX) {
						posX = Level.maxX;
					}
					if (posY < Level.minY) {
						posY = Level.minY;
					} else if (posY > Level.maxY) {
						posY = Level.maxY;
					}
				}
				
				moveTo(posX, posY);
				// Runs only after the position has gone through every check above for this frame.
				advance(deltaTime);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Cutscene and physics modes return early. Otherwise the body is a chain of state blocks
		 * run in source order, so a block that changes state lets the new state's block run in the
		 * same call; state 0 becoming 1 takes a walking velocity at once. Every path through the
		 * state 1 block and the pit branch returns, which ends that call.
		 */
		private void updateMovement(int deltaTime) {
			if (Level.cutscene)
			{
				// In a cutscene only state 9 is handled: once the animation has settled, animation
				// 21 starts, mirrored (argument 2) for facings 3 and 0, and sound 102 plays.
				// Velocities are not reset here, so update keeps applying the old ones.
				if (state == 9 && isSettled()) {
	     			if(direction == 3 || direction == 0) {
	     				setAnimation(21, true, 2);
	     			} 
	     			else {
	     				setAnimation(21, true, 0);
	     			}
	     			Level.playSound(102);
				}
				
				return;
			}
			else if (Level.physicsOn)
			{
				// The camera follows the sprite itself. Velocities are zeroed every physics frame,
				// so only state 11 with a cardinal input moves it.
				Level.focusOn(posX, posY);
				
				velocityX = 0;
				velocityY = 0;
				
				if (state == 11)
				{
					// Example: deltaTime 36 and slowFactor 2 give ((18<<8)*60)/100 = 2764, which
					// rounds to 11 pixels in update. Only the first matching cardinal direction
					// applies; diagonal codes fall through to the action test.
					final int physicsVel = ((((deltaTime / Level.slowFactor) << 8) * 60) / 100);
					if (GameEngine.inputDirection() == 3)
					{
						velocityX = -physicsVel;
					}
					else if (GameEngine.inputDirection() == 1)
					{
						velocityX = physicsVel;
					}
					else if (GameEngine.inputDirection() == 0)
					{
						velocityY = -physicsVel;
					}
					else if (GameEngine.inputDirection() == 2)
					{
						velocityY = physicsVel;
					}
					else if (GameEngine.isActionHeld()) {
						setAnimation(23, false, 0);
						// A one-shot animation 23 starts and state 12 waits; the next branch
						// returns to 11 with looping animation 22 once the animation has settled.
						state = 12;
					}
				}
				else if (state == 12 && isSettled()) 
				{
					state = 11;
					setAnimation(22, true, 0);
				}
				
				return;
			}
			
			// Direction codes 4, 3 and 0 are released in the engine before any input is read
			// below.
			if (Level.buttonHeld) {
				GameEngine.releaseDirection(4);
				GameEngine.releaseDirection(3);
				GameEngine.releaseDirection(0);
			}
			// On ice levels one direction code is released based on facing: 3 releases 2, 1
			// releases 1, 0 releases 4 and 2 releases 3.
			if (Level.iceLevel) {
				if (direction == 3) {
					GameEngine.releaseDirection(2);
				} else if (direction == 1) {
					GameEngine.releaseDirection(1);
				} else if (direction == 0) {
					GameEngine.releaseDirection(4);
				} else if (direction == 2) {
					GameEngine.releaseDirection(3);
				}
			}
			
			// Probe point half the sprite's size ahead of the facing. Example: height 32 facing 0
			// gives checkY -16; facing right uses +width/2 on X.
			int checkX = 0;
			int checkY = 0;
			if (direction == 0) {
				checkY = -(height >> 1);
			} else if (direction == 2) {
				checkY = (height >> 1);
			} else if (direction == 3) {
				checkX = -(width >> 1);
			} else if (direction == 1) {
				checkX = (width >> 1);
			}
     		
			// The camera centres on the probe point, not on the sprite.
			Level.focusOn(posX + checkX, posY + checkY);
     	
     		boolean pitFound = false;
      
	     	// pitFound tells a pit ahead this frame apart from a state 3 left over from an earlier
	     	// frame; the leftover case falls through to the exit code below.
	     	if (Level.isPitAt(posX + checkX, posY + checkY))
			{
	     		pitFound = true;
				state = 3;
			}
	     	
			if (state == 3)
			{
				if (pitFound) {

					// Pit speed is double the base speed: deltaTime 36 gives (36/9)<<8 = 1024.
					speed = ((deltaTime / 9) << 8);
					if (Level.iceLevel && direction == 0) {
						direction = 0;
						if (animId != 3) {
		     				setAnimation(3, true, 0);
						}
						// Half the base speed: deltaTime 36 gives ((36/18)>>1)<<8 = 256. Any
						// deltaTime under 36 gives 0, because 35/18 = 1 and 1>>1 = 0.
						speed = (((deltaTime / 18) >> 1) << 8);
						
						velocityX = 0;
						velocityY = -speed;
					}
					else {
     				
		     			// Holding direction 0 in a pit moves the sprite up at half speed as state
		     			// 1 and returns before the sideways handling.
		     			if (GameEngine.inputDirection() == 0) {
		     				
		     				if (state != 1) {
		     					direction = 0;
			     				if (animId != 3) {
			     					setAnimation(3, true, 0);
			     				}
		     					state = 1;
		     				}
		     				
		     				speed = (((deltaTime / 18) >> 1) << 8);
		     				
		     				velocityX = 0;
		     				velocityY = -speed;
		     				
		     				return;
		     			}
		     			
		     			// Otherwise the sprite is pulled down with animation 16, facing 2.
		     			direction = 2;
		     			if (animId != 16) {
		     				setAnimation(16, true, 0);
		     			}
		     			
		     			velocityX = 0;
		     			
		     			// The second probe looks speed>>8 pixels further down (4 with speed 1024).
		     			// Pit speed is used while a pit continues there, and the base
		     			// (deltaTime/18)<<8 otherwise.
		     			if (!Level.isPitAt(posX + checkX, posY + checkY + (speed >> 8))) {
		     				velocityY = ((deltaTime / 18) << 8);
		     			}
		     			else {
		     				velocityY = speed;
		     			}
					}
	     			
	     			// Sideways drift is half the pixel value of speed: 1024 gives 2 pixels, and
	     			// 256 (the ice climb) gives 0.
	     			int slide = speed >> 9;
	     			
	     			// The shift is only a probe for checkArea. If checkArea returns false, the
	     			// sprite ends slide pixels left, after scrolling the level by -slide when
	     			// isBlocked holds at the original spot. If it returns true, posX ends
	     			// unchanged. The right branch mirrors this.
	     			if (GameEngine.inputDirection() == 3) {
	     				posX -= slide;
	     				
	     				if (!GameEngine.checkArea(3, posX - (width >> 1), posY - (height >> 1), width, height)) {
	     					
	     					posX += slide;
	     					if (GameEngine.isBlocked(this)) {
	     						Level.scrollBy(-slide, 0);
	     					}
	     					posX -= slide;
	     				}
	     				else {
	     					posX += slide;
	     				}
	     				
	     			}
	     			else if (GameEngine.inputDirection() == 1) {
	     				posX += slide;
	     				
	     				if (!GameEngine.checkArea(1, posX - (width >> 1), posY - (height >> 1), width, height)) {
	     					
	     					posX -= slide;
	     					if (GameEngine.isBlocked(this)) {
	     						Level.scrollBy(slide, 0);
	     					}
	     					posX += slide;
	     				}
	     				else {
	     					posX -= slide;
	     				}
	     				
	     			}
	     			// Every pit frame ends here, skipping the timers, friction and all state
	     			// blocks below.
	     			return;
	     		}
	     		
	     		// Reached when state 3 came from an earlier frame but no pit is ahead now: the
	     		// standing animation for the facing is chosen first.
	     		if (direction == 3) {
	     			setAnimation(1, true, 2);
	     		} else if (direction == 0) {
	     			setAnimation(0, true, 0);
	     		} else if (direction == 2) {
	     			setAnimation(2, true, 0);
	     		} else if (direction == 1) {
	     			setAnimation(1, true, 0);
	     		}

	     		// On ice levels the sprite keeps moving as state 1: facing 2 moves down, and any
	     		// other facing moves up and releases codes 1 and 2. Elsewhere it stops in state 0.
	     		if (Level.iceLevel) {
					state = 1;
					
					speed = ((deltaTime / Level.fastFactor) << 8);
					
					if (direction == 2) {
						setAnimation(5, true, 0);
						
						velocityY = speed;
					}
					else {
						setAnimation(3, true, 0);
						
						velocityY = -speed;
						
						GameEngine.releaseDirection(1);
						GameEngine.releaseDirection(2);
					}
					
				}
				else {
					state = 0;
					velocityX = 0;
					velocityY = 0;
				}
			}
			
			//INCREMENT CHARGE TIME
			for(int i = 0; i < GameEngine.timers.length; i++) {
				// Only frames that get this far advance the timers; cutscene, physics and pit
				// frames return earlier.
				GameEngine.timers[i] += deltaTime;
			}
			
			//SET FRICTION DEFAULT
			friction_x = 0;
			// Reset every frame, so leaving ice or water drops friction to 0 at once.
			friction_y = 0;
			
			// The ice test is not affected by ignoreTerrain; the water test below is.
			final boolean onIce = Level.isIceAt(posX / 16, posY / 16);
			if (onIce) {
				friction_x = 96;
				friction_y = 96;
			}
			
			boolean onWater = Level.isWaterAt(posX / 16, posY / 16);
			if (ignoreTerrain) {
				onWater = false;
			}
			if (onWater) {
				friction_x = 96;
				friction_y = 96;
			}
			
			// Deceleration and state changes from input run only off ice levels and when state is
			// not 6.
			if (!Level.iceLevel && state != 6) {
				
				if (onWater) {
					
					if (state != 8 && !GameEngine.isDirectionHeld()) {
						
						// Water with no direction held and state not 8: each velocity below 96 in
						// size snaps to 0, and larger ones move 96 toward zero. Example: 300 goes
						// 204, 108, 12, then 0 the next frame. Both at zero gives state 8;
						// otherwise state 5.
						if (Math.abs(velocityX) < 96) {
							velocityX = 0;
						}
						if (Math.abs(velocityY) < 96) {
							velocityY = 0;
						}
						
						if (velocityX > 0) {
							velocityX -= friction_x;
						} else if (velocityX < 0) {
							velocityX += friction_x;
						}
						
						if (velocityY > 0) {
							velocityY -= friction_y;
						} else if (velocityY < 0) {
							velocityY += friction_y;
						}
						
						if (velocityX == 0 && velocityY == 0) {
							state = 8;
						}
						else {
							state = 5;
							
							// The swim animation restarts only when it isn't already playing with
							// the wanted mirroring, so it isn't reset every frame.
							if (direction == 3 && (animId != 18 || (animId == 18 && animArg != 2)))  {
								setAnimation(18, true, 2);
							} else if (direction == 1 && (animId != 18 || (animId == 18 && animArg != 0)))  {
								setAnimation(18, true, 0);
							} else if (direction == 0 && animId != 17)  {
								setAnimation(17, true, 0);
							} else if (direction == 2 && animId != 19)  {
								setAnimation(19, true, 0);
							}
						}
						
					}
					else {
						// Any other water case, including an existing state 8, becomes state 5,
						// and the state 5 block below handles the input.
						state = 5;
					}
					
				}
				else if (state != 0 && state != 4 && state != 7 && state != 3 && state != 10 && !GameEngine.isDirectionHeld()) {
					
					// Reached off water with no direction held and a state outside 0, 3, 4, 7 and
					// 10. Ice slows the sprite by the same 96 steps as water and reaches state 0
					// at zero speed; other ground stops at once. The standing animation follows,
					// facing up while Level.buttonHeld is set.
					if (onIce) {
						
						if (Math.abs(velocityX) < 96) {
							velocityX = 0;
						}
						if (Math.abs(velocityY) < 96) {
							velocityY = 0;
						}
						
						if (velocityX > 0) {
							velocityX -= friction_x;
						} else if (velocityX < 0) {
							velocityX += friction_x;
						}
						
						if (velocityY > 0) {
							velocityY -= friction_y;
						} else if (velocityY < 0) {
							velocityY += friction_y;
						}
						
						if (velocityX == 0 && velocityY == 0) {
							state = 0;
						}
						
					}
					else {
						state = 0;
						velocityX = 0;
						velocityY = 0;
					}
					
					if (Level.buttonHeld) {
						direction = 0;
    					setAnimation(0, true, 0);
		     		} else if (direction == 3) {
		     			setAnimation(1, true, 2);
		     		} else if (direction == 0) {
		     			setAnimation(0, true, 0);
		     		} else if (direction == 2) {
		     			setAnimation(2, true, 0);
		     		} else if (direction == 1) {
		     			setAnimation(1, true, 0);
		     		}
					
				}
				else if ((state != 2 && state != 10) && GameEngine.matchesInput((GameEngine.pressedDirection() == 3), (GameEngine.pressedDirection() == 1), (GameEngine.pressedDirection() == 0), (GameEngine.pressedDirection() == 2))) {
					state = 2;
					
					if (GameEngine.pressedDirection() == 3) {
						direction = 3;
		     		} else if (GameEngine.pressedDirection() == 1) {
		     			direction = 1;
		     			
		     			setAnimation(7, true, 0);
		     		} else if (GameEngine.pressedDirection() == 0) {
		     			direction = 0;
		     			
		     			setAnimation(6, true, 0);
		     		} else if (GameEngine.pressedDirection() == 2) {
		     			direction = 2;
		     			
		     			setAnimation(8, true, 0);
		     		}
					
				}
				else if (state == 5) {
					// Reached only with a direction held off water, so a state 5 left from
					// swimming returns to 0 and the state 0 block moves it on to 1.
					state = 0;
				}
			}
			
			//HAZARD TILES
			if (!ignoreTerrain && state != 9)
			if (Level.isHazardTile(posX / 16, posY / 16)) {
				// Called on every frame that ends on a hazard tile, not only on entering it.
				Level.hazardHit();
			}
			
			if (state == 2) {
				
				// Diagonal codes 4 to 7 drop straight to state 1.
				if (GameEngine.inputDirection() != 4 && 
					GameEngine.inputDirection() != 5 && 
					GameEngine.inputDirection() != 6 && 
					GameEngine.inputDirection() != 7) {
					
	     			// Example: deltaTime 36 gives (36/13)<<8 = 512, and 39 gives 768. speed keeps
	     			// this value for the state 1 block when a changed direction switches state
	     			// below.
	     			speed = ((deltaTime / 13) << 8);
	     			
	     			if (GameEngine.inputDirection() == 3) {
						if (direction != 3) {
							state = 1;
						}
									
						if (animId != 7 || (animId == 7 && animArg != 2)) {
		       				setAnimation(7, true, 2);
						}
	     				if (onIce) {
		     				// Ramp on ice, moving left: with speed 512, velocityX goes 0, -96, and
		     				// so on to -480; then 512 - 480 = 32 is at most 96, so it snaps to
		     				// -512. The cross-axis velocity drops by 96 per frame and snaps to 0
		     				// once within 96.
		     				if (speed + velocityX > friction_x) {
		     					velocityX -= friction_x;
	     					}
	     					else {
	     						velocityX = -speed;
	     					}
	     					
	     					if (velocityY != 0) {
	     						if (velocityY > 0) {
	     							velocityY -= friction_y;
	     						} else if (velocityY < 0) {
	     							velocityY += friction_y;
	     						}
	     						
	     						if (Math.abs(velocityY) <= friction_y) {
	     							velocityY = 0;
	     						}
	     					}
	     				}
	     				else {
	     					velocityX = -speed;
	     					velocityY = 0;
	     				}
	     			}
	     			else if (GameEngine.inputDirection() == 1) {
	     				if (direction != 1) {
							state = 1;
						}
	     				
	     				if (animId != 7 || (animId == 7 && animArg != 0)) {
		       				setAnimation(7, true, 0);
						}
	     				
		     			if (onIce) {
		     				if (speed - velocityX > friction_x) {
		     					velocityX += friction_x;
	     					}
	     					else {
	     						velocityX = speed;
	     					}
		     				
	     					if (velocityY != 0) {
	     						if (velocityY > 0) {
	     							velocityY -= friction_y;
	     						} else if (velocityY < 0) {
	     							velocityY += friction_y;
	     						}
	     						
	     						if (Math.abs(velocityY) <= friction_y) {
	     							velocityY = 0;
	     						}
	     					}
		     			}
	     				else {
	     					velocityX = speed;
	     					velocityY = 0;
	     				}
	     				
	     			}
	     			else if (GameEngine.inputDirection() == 0) {
	     				if (direction != 0) {
							state = 1;
						}
		     			
		     			if (animId != 6) {
			       			setAnimation(6, true, 0);
						}
		     			
		     			if (onIce) {
	     					if (speed + velocityY > friction_y) {
	     						velocityY -= friction_y;
	 						}
	 						else {
	 							velocityY = -speed;
	 						}
		     				
	     					if (velocityX != 0) {
	     						if (velocityX > 0) {
	     							velocityX -= friction_x;
	     						} else if (velocityX < 0) {
	     							velocityX += friction_x;
	     						}
	     						
	     						if (Math.abs(velocityX) <= friction_x) {
	     							velocityX = 0;
	     						}
	     					}
		     			}
	     				else {
	     					velocityX = 0;
	     					velocityY = -speed;
	     				}
	     			}
	     			else if (GameEngine.inputDirection() == 2) {
	     				if (direction != 2) {
							state = 1;
						}
		     			
		     			if (animId != 8) {
			       			setAnimation(8, true, 0);
						}
		     			
		     			if (onIce) {
	     					if (speed - velocityY > friction_y) {
	     						velocityY += friction_y;
	 						}
	 						else {
	 							velocityY = speed;
	 						}
		     				
	     					if (velocityX != 0) {
	     						if (velocityX > 0) {
	     							velocityX -= friction_x;
	     						} else if (velocityX < 0) {
	     							velocityX += friction_x;
	     						}
	     						
	     						if (Math.abs(velocityX) <= friction_x) {
	     							velocityX = 0;
	     						}
	     					}
		     			}
	     				else {
	     					velocityX = 0;
	     					velocityY = speed;
	     				}
	     			}
				}
				else {
					state = 1;
				}
	     		
	     	}
			
			// State 8 holds still and shows the standing swim animation for the facing. Facing 1
			// restarts animation 18 only when it is playing mirrored.
			if (state == 8) {
				velocityX = 0;
				velocityY = 0;
				
				if (direction == 3 && ((animId != 18) || (animId == 18 && animArg != 2)))  {
					setAnimation(18, true, 2);
				} else if (direction == 1 && ((animId != 18) || (animId == 18 && animArg == 2)))  {
					setAnimation(18, true, 0);
				} else if (direction == 0 && animId != 17)  {
					setAnimation(17, true, 0);
				} else if (direction == 2 && animId != 19)  {
					setAnimation(19, true, 0);
				}
			}
			
			// State 5 swims with the same ramp as ice walking, always stepping by friction_x and
			// friction_y. speed here is whatever update or earlier blocks left.
			if (state == 5) {

				if (GameEngine.inputDirection() == 3) {
					direction = 3;
					
	     			if (speed + velocityX > friction_x) {
	     				velocityX -= friction_x;
					}
					else {
						velocityX = -speed;
					}
	     			
	     			if (velocityY != 0) {
						if (velocityY > 0) {
							velocityY -= friction_y;
						} else if (velocityY < 0) {
							velocityY += friction_y;
						}
						
						if (Math.abs(velocityY) <= friction_y) {
							velocityY = 0;
						}
					}
	     			
	     			if (animId != 18 || (animId == 18 && animArg != 2))  {
     					setAnimation(18, true, 2);
     				}
				}
				else if (GameEngine.inputDirection() == 0) {
					direction = 0;
					
	     			if (speed + velocityY > friction_y) {
	     				velocityY -= friction_y;
					}
					else {
						velocityY = -speed;
					}
	     			
	     			if (velocityX != 0) {
						if (velocityX > 0) {
							velocityX -= friction_x;
						} else if (velocityX < 0) {
							velocityX += friction_x;
						}
						
						if (Math.abs(velocityX) <= friction_x) {
							velocityX = 0;
						}
					}
	     			
	     			if (animId != 17)  {
     					setAnimation(17, true, 0);
     				}
				}
				else if (GameEngine.inputDirection() == 2) {
					direction = 2;
					
	     			if (speed - velocityY > friction_y) {
	     				velocityY += friction_y;
					}
					else {
						velocityY = speed;
					}
	     			
	     			if (velocityX != 0) {
						if (velocityX > 0) {
							velocityX -= friction_x;
						} else if (velocityX < 0) {
							velocityX += friction_x;
						}
						
						if (Math.abs(velocityX) <= friction_x) {
							velocityX = 0;
						}
					}
	     			
	     			if (animId != 19)  {
     					setAnimation(19, true, 0);
     				}
				} 
				else if (GameEngine.inputDirection() == 1) {
					direction = 1;
					
	     			if (speed - velocityX > friction_x) {
	     				velocityX += friction_x;
					}
					else {
						velocityX = speed;
					}
	     			
	     			if (velocityY != 0) {
						if (velocityY > 0) {
							velocityY -= friction_y;
						} else if (velocityY < 0) {
							velocityY += friction_y;
						}
						
						if (Math.abs(velocityY) <= friction_y) {
							velocityY = 0;
						}
					}
	     			
	     			if (animId != 18 || (animId == 18 && animArg == 2))  {
     					setAnimation(18, true, 0);
     				}
				}
				else if (GameEngine.inputDirection() == 7 || GameEngine.inputDirection() == 5) {
					// Codes 7 and 5 both ramp X toward +speed, 7 ramps Y down and 5 ramps Y up.
					// Both face right with unmirrored animation 18.
					if (GameEngine.inputDirection() == 7) {
						if (speed - velocityX > friction_x) {
		     				velocityX += friction_x;
						}
						else {
							velocityX = speed;
						}
						if (speed - velocityY > friction_y) {
		     				velocityY += friction_y;
						}
						else {
							velocityY = speed;
						}
					}
					else {
						if (speed - velocityX > friction_x) {
		     				velocityX += friction_x;
						}
						else {
							velocityX = speed;
						}
						if (speed + velocityY > friction_y) {
		     				velocityY -= friction_y;
						}
						else {
							velocityY = -speed;
						}
					}
					
					// Restarts unless animation 18 is already playing unmirrored.
					if (animId != 18 || animArg == 2)  {
     					setAnimation(18, true, 0);
     				}
					direction = 1;
				}
				else if (GameEngine.inputDirection() == 6 || GameEngine.inputDirection() == 4) {
					// Codes 6 and 4 ramp X toward -speed, 6 ramps Y down and 4 ramps Y up. Both
					// face left with mirrored animation 18.
					if (GameEngine.inputDirection() == 6) {
						if (speed + velocityX > friction_x) {
		     				velocityX -= friction_x;
						}
						else {
							velocityX = -speed;
						}
						if (speed - velocityY > friction_y) {
		     				velocityY += friction_y;
						}
						else {
							velocityY = speed;
						}
					}
					else {
						if (speed + velocityX > friction_x) {
		     				velocityX -= friction_x;
						}
						else {
							velocityX = -speed;
						}
						if (speed + velocityY > friction_y) {
		     				velocityY -= friction_y;
						}
						else {
							velocityY = -speed;
						}
					}
					
					// Restarts unless animation 18 is already playing mirrored.
					if (animId != 18 || animArg != 2)  {
     					setAnimation(18, true, 2);
     				}
					direction = 3;
				}
			}
			
			// State 0 is stationary. A held direction switches to state 1, whose block runs later
			// in this same call.
			if (state == 0) {
				velocityX = 0;
				velocityY = 0;
				
				if (GameEngine.isDirectionHeld()) {
					state = 1;
				}
				else if (GameEngine.isActionHeld() && !Level.effect.active) {
					// The action starts a charge only while the effect sprite is inactive.
					// holdTime restarts at 0, and with Level.buttonHeld set the charging flag and
					// animation 11 on Level.heroSprite are set as well.
					state = 7;
					Level.holdTime = 0;
					
					if (Level.buttonHeld) {
						GameEngine.charging = true;
						Level.heroSprite.setAnimation(11, false, 0);
					}
				}
				
			}
			
	     	// Every path through this block returns, so a state 7 entered here is first handled on
	     	// the next call.
	     	if (state == 1)
	     	{
	     		// On ice levels speed is taken from fastFactor; elsewhere it is the value update
	     		// or state 2 left.
	     		if (Level.iceLevel)
	     			speed = ((deltaTime / Level.fastFactor) << 8);
	     		
	     		if (GameEngine.inputDirection() == 3) {
	     			direction = 3;
	     			
	     			if (onIce) {
	     				if (speed + velocityX > friction_x) {
	     					velocityX -= friction_x;
     					}
     					else {
     						velocityX = -speed;
     					}
	     				
	     				if (velocityY != 0) {
     						if (velocityY > 0) {
     							velocityY -= friction_y;
     						} else if (velocityY < 0) {
     							velocityY += friction_y;
     						}
     						
     						if (Math.abs(velocityY) <= friction_y) {
     							velocityY = 0;
     						}
	     				}
	     			}
     				else {
     					velocityX = -speed;
     					velocityY = 0;
     				}
	     			
	     			// The call returns either way, after setting the walk animation if it wasn't
	     			// already playing with the right mirroring.
	     			if (animId != 4 || (animId == 4 && animArg != 2)) {
	     				setAnimation(4, true, 2);
	     			} else {
	     				return;
	     			}
	     			
	     		} else if (GameEngine.inputDirection() == 1) {
	     			direction = 1;
	     			
	     			if (onIce) {
	     				if (speed - velocityX > friction_x) {
	     					velocityX += friction_x;
     					}
     					else {
     						velocityX = speed;
     					}
	     				
	     				if (velocityY != 0) {
     						if (velocityY > 0) {
     							velocityY -= friction_y;
     						} else if (velocityY < 0) {
     							velocityY += friction_y;
     						}
     						
     						if (Math.abs(velocityY) <= friction_y) {
     							velocityY = 0;
     						}
	     				}
	     			}
     				else {
     					velocityX = speed;
     					velocityY = 0;
     				}
	     			
	     			if (animId != 4 || (animId == 4 && animArg != 0)) {
	     				setAnimation(4, true, 0);
	     			} else {
	     				return;
	     			}
	     			
	     		} else if (GameEngine.inputDirection() == 0) {
	     			direction = 0;
	     			
	     			if (onIce) {
     					if (speed + velocityY > friction_y) {
     						velocityY -= friction_y;
 						}
 						else {
 							velocityY = -speed;
 						}
	     				
     					if (velocityX != 0) {
     						if (velocityX > 0) {
     							velocityX -= friction_x;
     						} else if (velocityX < 0) {
     							velocityX += friction_x;
     						}
     						
     						if (Math.abs(velocityX) <= friction_x) {
     							velocityX = 0;
     						}
     					}
	     			}
     				else {
     					velocityX = 0;
     					velocityY = -speed;
     				}
	     			
	     			if (animId != 3) {
	     				setAnimation(3, true, 0);
	     			} else {
	     				return;
	     			}
	     			
	     		} else if (GameEngine.inputDirection() == 2) {
	     			direction = 2;
	     			
	     			if (onIce) {
     					if (speed - velocityY > friction_y) {
     						velocityY += friction_y;
 						}
 						else {
 							velocityY = speed;
 						}
	     				
     					if (velocityX != 0) {
     						if (velocityX > 0) {
     							velocityX -= friction_x;
     						} else if (velocityX < 0) {
     							velocityX += friction_x;
     						}
     						
     						if (Math.abs(velocityX) <= friction_x) {
     							velocityX = 0;
     						}
     					}
	     			}
     				else {
     					velocityX = 0;
     					velocityY = speed;
     				}

	     			if (animId != 5) {
	     				setAnimation(5, true, 0);
	     			} else {
	     				return;
	     			}
	     			
	     		} else if (!Level.iceLevel && GameEngine.inputDirection() == 4) {
	     			// diagonal: scale speed by 1/sqrt(2)
	     			speed = speed * 100 / 141;
	     			
	     			if (onIce) {
	     				if (speed + velocityX > friction_x) {
	     					velocityX -= friction_x;
     					}
     					else {
     						velocityX = -speed;
     					}
	     				
	     				if (speed + velocityY > friction_y) {
     						velocityY -= friction_y;
 						}
 						else {
 							velocityY = -speed;
 						}
	     			}
     				else {
     					velocityX = -speed;
     					velocityY = -speed;
     				}
	     			
	     			// Facing for up-left comes from the old facing or animation: from facing 2 or
	     			// animation 5 it becomes 3, from facing 1 or unmirrored animation 4 it becomes
	     			// 0, and otherwise it is kept.
	     			if (direction == 2 || animId == 5) {
	     				direction = 3;
	     			} else if (direction == 1 || (animId == 4 && animArg == 0)) {
	     				direction = 0;
	     			}
	     			
	     			if (direction == 3) {
	     				if (animId != 4 || (animId == 4 && animArg != 2)) {
		     				setAnimation(4, true, 2);
		     			}
	     				else {
		     				return;
		     			}
	     			} else if (direction == 0) {
	     				if (animId != 3) {
		     				setAnimation(3, true, 0);
		     			}
		     			else {
		     				return;
		     			}
	     			}
	     			
	     		} else if (!Level.iceLevel && GameEngine.inputDirection() == 5) {
	     			// Integer scaling, example: 512*100/141 = 363 on each axis, which update
	     			// rounds to 1 pixel per axis, against 2 pixels for a straight move. Diagonals
	     			// are skipped on ice levels.
	     			speed = speed * 100 / 141;
	     			
	     			if (onIce) {
	     				if (speed - velocityX > friction_x) {
	     					velocityX += friction_x;
     					}
     					else {
     						velocityX = speed;
     					}
	     				
	     				if (speed + velocityY > friction_y) {
     						velocityY -= friction_y;
 						}
 						else {
 							velocityY = -speed;
 						}
	     			}
	     			else {
	     				velocityX = speed;
	     				velocityY = -speed;
	     			}
	     			
	     			if (direction == 2 || animId == 5) {
	     				direction = 1;
	     			} else if (direction == 3 || (animId == 4 && animArg == 2)) {
	     				direction = 0;
	     			}
	     			
	     			if (direction == 1) {
	     				if (animId != 4 || (animId == 4 && animArg == 2)) {
		     				setAnimation(4, true, 0);
		     			}
		     			else {
		     				return;
		     			}
	     			} else if (direction == 0) {
	     				if (animId != 3) {
		     				setAnimation(3, true, 0);
		     			}
		     			else {
		     				return;
		     			}
	     			}
	     			
	     			
	     		} else if (!Level.iceLevel && GameEngine.inputDirection() == 6) {
	     			speed = speed * 100 / 141;
	     			
	     			if (onIce) {
	     				if (speed + velocityX > friction_x) {
	     					velocityX -= friction_x;
     					}
     					else {
     						velocityX = -speed;
     					}
	     				
	     				if (speed - velocityY > friction_y) {
     						velocityY += friction_y;
 						}
 						else {
 							velocityY = speed;
 						}
	     			}
     				else {
     					velocityX = -speed;
     					velocityY = speed;
     				}
	     			
	     			if (direction == 0 || (animId == 3)) {
	     				direction = 3;
	     			} else if (direction == 1 || (animId == 4 && animArg == 0)) {
	     				direction = 2;
	     			}
	     			
	     			if (direction == 3) {
	     				if (animId != 4 || (animId == 4 && animArg != 2)) {
		     				setAnimation(4, true, 2);
		     			}
		     			else {
		     				return;
		     			}
	     			} else if (direction == 2) {
	     				if (animId != 5) {
		     				setAnimation(5, true, 0);
		     			}
		     			else {
		     				return;
		     			}
	     			}
	     			
	     			
	     		} else if (!Level.iceLevel && GameEngine.inputDirection() == 7) {
	     			speed = speed * 100 / 141;
	         		
	     			if (onIce) {
	     				if (speed - velocityX > friction_x) {
	     					velocityX += friction_x;
     					}
     					else {
     						velocityX = speed;
     					}
	     				
	     				if (speed - velocityY > friction_y) {
     						velocityY += friction_y;
 						}
 						else {
 							velocityY = speed;
 						}
	     			}
     				else {
     					velocityX = speed;
     					velocityY = speed;
     				}
	         		
	     			if (direction == 0 || (animId == 3)) {
	         			direction = 1;
	         		} else if (direction == 3 || (animId == 4 && animArg == 2)) {
	         			direction = 2;
	         		}
	     			
	     			if (direction == 1) {
	     				if (animId != 4 || (animId == 4 && animArg != 0)) {
		     				setAnimation(4, true, 0);
		     			}
		     			else {
		     				return;
		     			}
	     			} else if (direction == 2) {
	     				if (animId != 5) {
		     				setAnimation(5, true, 0);
		     			}
		     			else {
		     				return;
		     			}
	     			}
	
	     		} else if (!Level.iceLevel && GameEngine.isActionHeld() && !Level.effect.active) {
	     			// The call returns on both paths. With Level.buttonHeld set, the charging flag
	     			// and animation 11 on heroSprite are also set before the final return.
	     			state = 7;
	     			Level.holdTime = 0;
	     			
	     			if (Level.buttonHeld) {
						GameEngine.charging = true;
						Level.heroSprite.setAnimation(11, false, 0);
					}
	     			else {
	     				return;
	     			}
	     		}
	     		else {
	     			
	     			// With no usable input, ice levels keep the sprite sliding along the facing at
	     			// full speed, setting only that axis. Elsewhere the velocities stay as they
	     			// are, and the next call's no-input branch returns the state to 0.
	     			if (Level.iceLevel) {
	     				if (direction == 3) {
	     					velocityX = -speed;
	     				} else if (direction == 0) {
	     					velocityY = -speed;
	     				} else if (direction == 2) {
	     					velocityY = speed;
	     				} else if (direction == 1) {
	     					velocityX = speed;
	     				}
	     			}
	     			
	     			return;
	     		}
	     		
	     		return;
	     	}
			
		  	if (state == 7) {
		  		
		  		if (Level.buttonHeld) {
					direction = 0;
					if (animId != 14) {
     					setAnimation(14, true, 0);
					}
		  		}
				else if (direction == 3) {
		  			
		  			if (animId != 13 || (animId == 13 && animArg != 2)) {
	       				setAnimation(13, true, 2);
					}
					
		  		} else if (direction == 0) {
		  			if (animId != 14) {
	       				setAnimation(14, true, 0);
					}
					
		  		} else if (direction == 2) {
		  			
		  			if (animId != 12) {
	       				setAnimation(12, true, 0);
					}
		  			
		  		} else if (direction == 1) {
		  			if (animId != 13 || (animId == 13 && animArg != 0)) {
	       				setAnimation(13, true, 0);
					}
					
		  		}
		  		
		  		// holdTime grows by deltaTime on each state 7 frame and decides the charge level
		  		// below.
		  		Level.holdTime += deltaTime;
		  		
		  		//ATTACK
		  		if (Level.buttonHeld && !GameEngine.isHoldingCharge()) {
		  			// Thresholds are strict: holdTime 1500 gives level 1, exactly 2000 still gives
		  			// 1, and above 2000 gives 2.
		  			if (Level.holdTime > 2000L) {
		  				Level.holdLevel = 2;
		  			}
		  			else if (Level.holdTime > 1000L) {
		  				Level.holdLevel = 1;
		  			}
		  			else {
		  				Level.holdLevel = 0;
		  			}
		  			
		  			GameEngine.charging = false;
		  			state = 4;
		  			setAnimation(11, false, 0);
		  		}
		  		
		  		//RELEASE
		  		if (!Level.buttonHeld) {
		  			// Letting go of the button always gives an uncharged attack (level 0), using
		  			// an attack animation that matches the facing.
		  			Level.holdLevel = 0;
		  			state = 4;
		  			
		  			if (direction == 3) {
		  				setAnimation(10, false, 2);
		  			} else if (direction == 0) {
		  				setAnimation(11, false, 0);
		  			} else if (direction == 2) {
		  				setAnimation(9, false, 0);
		  			} else if (direction == 1) {
		  				setAnimation(10, false, 0);
		  			}
					
		  		}
				
		  	}
			
			// ATTACK
			if (state == 4) {
				
				// While the attack animation runs, the effect sprite is launched once per
				// activation when countContacts passes the threshold: more than 1 sideways, more
				// than 0 up or down. It is placed at a fixed offset from posX and posY. Once the
				// animation settles, the standing animation is set, state returns to 0 and the
				// velocities are zeroed.
				if (direction == 3) {
					
					if (isSettled()) {
						
						setAnimation(1, true, 2);
						state = 0;
						
						velocityX = 0;
						velocityY = 0;
						
					}
					else {
						
						if (!Level.effect.active && countContacts() > 1) {
							Level.effect.active = true;
							
							Level.effect.direction = 3;
							Level.effect.posX = posX - 14;
							Level.effect.posY = posY - 14;
							Level.effect.setAnimation(3, true, 0);
						}
					}
				
				} else if (direction == 1) {
					
					if (isSettled()) {
						setAnimation(1, true, 0);
						
						state = 0;
						
						velocityX = 0;
						velocityY = 0;
					}
					else {
						if (!Level.effect.active && countContacts() > 1) {
							Level.effect.active = true;
							
							Level.effect.direction = 1;
							Level.effect.posX = posX + 14;
							Level.effect.posY = posY - 14;
							Level.effect.setAnimation(1, true, 0);
						}
					}
					
				} else if (direction == 0) {
					if (isSettled()) {
						setAnimation(0, true, 0);
						
						state = 0;
						
						velocityX = 0;
						velocityY = 0;
					}
					else {
						if (!Level.effect.active && countContacts() > 0) {
							Level.effect.active = true;
							
							Level.effect.direction = 0;
							Level.effect.posX = posX + 7;
							Level.effect.posY = posY - 28;
							Level.effect.setAnimation(0, true, 0);
						}
					}
					
				} else if (direction == 2) {
					if (isSettled()) {
						setAnimation(2, true, 0);
						
						state = 0;

						velocityX = 0;
						velocityY = 0;
					}
					else {
						if (!Level.effect.active && countContacts() > 0) {
							Level.effect.active = true;
							
							Level.effect.direction = 2;
							Level.effect.posX = posX - 7;
							Level.effect.posY = posY - 7;
							Level.effect.setAnimation(2, true, 0);
						}
					}
					
				}
				
			}
			
			//HANDLES FINISHED STATE
			if (state == 6 && isSettled()) {
				
				//START ON AN ICE LEVEL
				if (Level.iceLevel) {
					// State 6 is handled only once its animation has settled. On an ice level the
					// sprite starts moving along the facing at fastFactor speed as state 1;
					// elsewhere it takes the standing animation in state 0.
					speed = ((deltaTime / Level.fastFactor) << 8);
					
					if (direction == 3) {
	     				setAnimation(4, true, 2);
	     				
	     				velocityX = -speed;
	     				velocityY = 0;
	     			}
	     			else if (direction == 0) {
	     				setAnimation(3, true, 0);
	     				
	     				velocityX = 0;
	     				velocityY = -speed;
	     			}
					else if (direction == 2) {
	     				setAnimation(5, true, 0);
	     				
	     				velocityX = 0;
	     				velocityY = speed;
	     			}
					else if (direction == 1) {
	     				setAnimation(4, true, 0);
	     				
	     				velocityX = speed;
	     				velocityY = 0;
	     			}
					
					state = 1;
				}
				else {
					if (direction == 3) {
		     			setAnimation(1, true, 2);
		     		} else if (direction == 0) {
		     			setAnimation(0, true, 0);
		     		} else if (direction == 2) {
		     			setAnimation(2, true, 0);
		     		} else if (direction == 1) {
		     			setAnimation(1, true, 0);
		     		}
					
					state = 0;
				}
				
			}
			
			//WARP
			if (state == 10) {
				// Level.flash runs on every state 10 frame. Once tickCount reaches 5, the sprite
				// becomes active with flashTimer 16, the standing animation for its facing, state
				// 0 and the charging flag cleared.
				Level.flash();
				
				if (GameEngine.tickCount >= 5) {
	     			
	     			active = true;
	     			flashTimer = 16;
	     			
	     			if (direction == 3) {
	     				setAnimation(1, true, 2);
	     			} else if (direction == 0) {
	     				setAnimation(0, true, 0);
	     			} else if (direction == 2) {
	     				setAnimation(2, true, 0);
	     			} else if (direction == 1) {
	     				setAnimation(1, true, 0);
	     			}
	     			
	     			state = 0;
	     			GameEngine.charging = false;
	     		}
				
			}
	     	
		}
		
}
