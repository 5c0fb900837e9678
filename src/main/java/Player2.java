/**
 * Runs one player sprite as an integer state machine, with velocities kept in fixed point with 8
 * fractional bits. Each update call first lets handleMovement turn input, level flags and the tile
 * underfoot into a state, an animation and velX/velY. It then rounds those velocities to whole
 * pixels, runs the auto-scroll fall-and-rise sequence, moves each axis against GameEngine
 * collision, clamps to the level bounds and pushes the position to the sprite. In states 4 and 9
 * it also knocks back any type-4 sprite it overlaps. The constructor stores a new GameEngine in
 * Level.engine, and every instance shares the static moveSpeed, which each update call rewrites
 * first.
 */
public final class Player2 extends Sprite
{

    /**
     * Builds the engine before reset runs, so Level.engine already holds this player's GameEngine
     * when the first state and animation are set.
     */
    Player2()
    {
        Level.engine = new GameEngine(GameEngine.encode(0x20001E7));
        GameEngine.setGravity(3, 0);
        reset();
    }

    /**
     * Puts the sprite back in state 0, facing 1, with animation 1 looping. State 0 is the state
     * where a held direction or a jump press starts a new action.
     */
    public void reset()
    {
        setFrame(3, 0);
        setAnim(1, true, 0);
        facing = 1;
        state = 0;
    }

    /**
     * Only forwards to GameEngine.setAxis and leaves the player's own state, facing and velocities
     * as they are.
     */
    public void resetInput()
    {
        GameEngine.setAxis(3, 0);
    }

    /**
     * The order matters: handleMovement needs this frame's moveSpeed, the pixel deltas dx and dy
     * are taken only after handleMovement and the ladder/water slowdown have set velX and velY,
     * and the hit test runs after setPosition so it uses the final position.
     */
    public void update(int dt) {
        int dx, dy;
        GameEngine.tick();

        // moveSpeed is the per-frame speed in 1/256 pixel units. For example, a dt of 36 gives 2
        // << 8 = 512, or two pixels a frame. Because of integer division, any dt below 18 gives 0.
        moveSpeed = ((dt / 18) << 8);
        updateFrame(3);

        handleMovement(dt);

        if (!hovering && state != 2 && state != 12)
        {
            // Tiles are 16 pixels square, so the pixel position divided by 16 gives the tile the
            // sprite's origin lies in.
            boolean insideLadder = Level.isLadder(posX / 16, posY / 16);
            boolean insideWater = Level.isWater(posX / 16, posY / 16);

            if (insideLadder || insideWater)
            {
                // Cuts both velocities to a quarter, so 512 becomes 128. The reduced value is what
                // dx and dy are built from below.
                velX >>= 2;
                velY >>= 2;
            }
        }

        // Rounds fixed point to the nearest pixel by adding half a pixel before the arithmetic
        // shift. For example, 384 gives 512 >> 8 = 2, and -384 gives -256 >> 8 = -1.
        dx = (velX + 128) >> 8;
        dy = (velY + 128) >> 8;

        if (Level.autoScroll)
        {
            // An integer division, so a speedDivisor of zero throws ArithmeticException. sinkSpeed
            // is the pixels per frame used for both the fall and the rise below.
            int scrollSpeed = (dt / Level.speedDivisor);
            int sinkSpeed = (dt / 9);

            // The scroll step is added first and never undone, so the player is carried along with
            // the screen even when its own step is rejected.
            posX += scrollSpeed;
            posX += dx;
            posY += dy;

            // The player's own horizontal step is undone when it ends within 16 pixels of either
            // camera edge.
            if ((posX <= Level.camLeft + 16) || (posX >= Level.camLeft + Level.camWidth - 16))
            {
                posX -= dx;
            }

            // The vertical step is undone when the point 28 pixels above posY reaches the camera
            // top, or when posY reaches the camera bottom.
            if ((posY - 28 <= Level.camTop) || (posY >= Level.camTop + Level.camHeight))
            {
                posY -= dy;
            }

            // States 7, 8, 9 and 10 form a cycle: state 7 can jump into the fall (8), a landing
            // plays out in 9, state 10 rises back to restY, and reaching restY returns to 7.
            if (state == 10)
            {
                // The last step stops at restY, so the player never rises past it.
                if (posY > restY)
                {
                    posY -= Math.min(sinkSpeed, posY - restY);
                }
                else
                {
                    posY = restY;
                    state = 7;
                }
            }
            else if (state == 8)
            {
                // Falls by sinkSpeed each frame. fallDepth is measured from restY, which
                // handleMovement records when the jump starts.
                posY += sinkSpeed;

                int tx = (posX / 16);
                int ty = (posY / 16);
                int fallDepth = (posY - restY);
                boolean landed = false;

                // Landing within 25 pixels of the screen bottom also undoes this frame's sink, so
                // the player stays above that line.
                if ((posY - Level.camTop) >= GameEngine.screenHeight - 25)
                {
                    landed = true;
                    posY -= sinkSpeed;
                }
                else if ((fallDepth >= 16) && (fallDepth < 32))
                {
                    if (Level.tileAt(tx, ty) == 2)
                    {
                        landed = true;
                    }
                }
                else if ((fallDepth >= 32) && (fallDepth < 48))
                {
                    if (Level.tileAt(tx, ty) >= 1)
                    {
                        landed = true;
                    }
                }
                else if (fallDepth >= 48)
                {
                    landed = true;
                }

                if (landed)
                {
                    // Animation 27 is played once, and state 9 waits for it to finish. Meanwhile
                    // the hit test at the end of update is active.
                    setAnim(27, false, 0);
                    state = 9;
                }
            }
            else if (state == 9)
            {
                // When the landing animation finishes, the looping animation 22 plays and state 10
                // starts the rise back to restY.
                if (isAnimDone())
                {
                    setAnim(22, true, 0);
                    state = 10;
                }
            }
            else if (state == 11)
            {
                // State 11 is entered elsewhere. Here it only waits out its animation and then
                // returns to state 7 with animation 22.
                if (isAnimDone())
                {
                    setAnim(22, true, 0);
                    state = 7;
                }
            }
        }

        // Each axis is tried on its own, so a rejected vertical step does not cancel a horizontal
        // one. A step is kept only when GameEngine.isFree returns true; state 2 keeps its
        // horizontal step without asking.
        if ((state == 1) || (state == 3) || (state == 2))
        {
            if (dx != 0)
            {
                posX += dx;
                if ((state != 2) && !GameEngine.isFree(this))
                {
                    posX -= dx;
                }
            }

            if (dy != 0)
            {
                posY += dy;
                if (!GameEngine.isFree(this))
                {
                    posY -= dy;
                }
            }
        }

        // The clamp runs after all movement, including the auto-scroll drift, so no step this
        // frame can leave the player outside minX..maxX or minY..maxY.
        if (Level.clampBounds)
        {
            if (posX < Level.minX)
            {
                posX = Level.minX;
            }
            else if (posX > Level.maxX)
            {
                posX = Level.maxX;
            }
            if (posY < Level.minY)
            {
                posY = Level.minY;
            }
            else if (posY > Level.maxY)
            {
                posY = Level.maxY;
            }
        }

        // Passes the final position to the sprite before updateSprite, so the drawn sprite and the
        // hit test both use the clamped position.
        setPosition(posX, posY);
        updateSprite(dt);

        // Only during state 4 (the action started by a jump press) and state 9 (landing) does the
        // player strike other sprites.
        if ((state == 4) || (state == 9))
        {
            // The scan stops at the first null slot, so sprites stored after a gap are never
            // checked.
            for (int spriteIndex = 0; (spriteIndex < Level.sprites.length) && (Level.sprites[spriteIndex] != null); spriteIndex++)
            {
                if (Level.sprites[spriteIndex].type != 4)
                    continue;
                // Targets already in state 6 are skipped, so each one is launched only once until
                // its state changes again.
                if (Level.sprites[spriteIndex].state == 6)
                    continue;

                Sprite target = Level.sprites[spriteIndex];
                // The player's hit box is its position shifted by hitOffsetX/hitOffsetY, with size
                // hitWidth by hitHeight.
                if (target.collidesWith(posX + hitOffsetX, posY + hitOffsetY, hitWidth, hitHeight))
                {
                    if (target.health <= 0)
                        continue;

                    // launch target based on relative position
                    if (target.posX > posX)
                    {
                        // A target to the right gets facing 3 and animation 27 with argument 2.
                        // Any other target, including one at the same x, gets facing 1 and
                        // argument 0.
                        target.facing = 3;
                        target.setAnim(27, true, 2);
                    }
                    else
                    {
                        target.facing = 1;
                        target.setAnim(27, true, 0);
                    }

                    // Resets the target's hitTimer and puts it in state 6, which also keeps it out
                    // of later scans.
                    target.hitTimer = 0;
                    target.state = 6;

                    // drop any carried item
                    if ((target.carried != null) && !target.carried.attached)
                    {
                        // Before the item is moved onto the target, the distance it moves is added
                        // to its carry offsets. For example, an item at x 100 under a target at x
                        // 120 with carryX 0 ends at x 120 with carryX 20.
                        target.carried.carryX += target.posX - target.carried.posX;
                        target.carried.carryY += target.posY - target.carried.posY;
                        target.carried.posX = target.posX;
                        target.carried.posY = target.posY;
                        target.carried.attached = true;
                        // Only the target's grab fields are cleared. The target's carried
                        // reference itself is left in place.
                        target.grabbed = null;
                        target.grabFrame = 0;
                    }
                }
            }
        }
    }

    /**
     * Sets state, facing, animation and velX/velY for this frame. update then turns these into
     * movement. Several branches return early, which skips the tile, friction and state logic
     * further down.
     */
    private void handleMovement(int dt) {
        // During a cutscene no velocity is changed. Only when the state-12 animation ends is a
        // follow-up animation chosen, 30 for facing 3 or 0 and 32 otherwise, together with sound
        // 102.
        if (Level.cutscene)
        {
            if ((state == 12) && isAnimDone())
            {
                if ((facing == 3) || (facing == 0))
                    setAnim(30, true, 0);
                else
                    setAnim(32, true, 0);
                Level.playSound(102);
            }

            return;
        }
        
        // On slippery ground an input code that depends on facing is pushed into the engine every
        // frame. Unlike the auto-scroll branch, this one does not return, so the normal logic
        // below still runs.
        if (Level.slippery)
        {
            if (facing == 3)
            {
                GameEngine.pushInput(2);
            }
            else if (facing == 1)
            {
                GameEngine.pushInput(1);
            }
            else if (facing == 0)
            {
                GameEngine.pushInput(4);
            }
            else if (facing == 2)
            {
                GameEngine.pushInput(3);
            }
        }
        else if (Level.autoScroll)
        {
            // In auto-scroll mode both velocities start each frame at zero, so the player stays
            // still unless state 7 reads a direction.
            Level.centerOn(posX, posY);

            velX = 0;
            velY = 0;

            if (state == 7)
            {
                // 60 percent of the scroll speed in fixed point. For example, a dt of 36 with
                // speedDivisor 6 gives (6 << 8) * 60 / 100 = 921.
                int dashSpeed = ((((dt / Level.speedDivisor) << 8) * 60) / 100);

                // Directions 3, 1, 0 and 2 move toward negative x, positive x, negative y and
                // positive y. A jump counts only when no direction is reported.
                if (GameEngine.getDirection() == 3)
                {
                    velX = -dashSpeed;
                }
                else if (GameEngine.getDirection() == 1)
                {
                    velX = dashSpeed;
                }
                else if (GameEngine.getDirection() == 0)
                {
                    velY = -dashSpeed;
                }
                else if (GameEngine.getDirection() == 2)
                {
                    velY = dashSpeed;
                }
                else if (GameEngine.isJumpPressed())
                {
                    setAnim(23, true, 0);
                    state = 8;
                    // restY is the height the fall in update measures its depth from, and the rise
                    // in state 10 returns to it.
                    restY = posY;
                }
            }

            return;
        }

        boolean pitFound;
        int checkX = 0;
        int checkY = 0;

        // The probe point sits half the sprite's size ahead in the facing direction. The camera
        // centers on it and the pit test reads it.
        if (facing == 0)
            checkY = -(height >> 1);
        else if (facing == 2)
            checkY = height >> 1;
        else if (facing == 3)
            checkX = -(width >> 1);
        else if (facing == 1)
            checkX = width >> 1;

        // Because the camera centers on the probe point, the view leads the player by half its
        // size in the direction it faces.
        Level.centerOn(posX + checkX, posY + checkY);

        pitFound = Level.isPitAt(posX + checkX, posY + checkY);

        // A pit ahead forces state 3, so the !pitFound branch below runs only on the first frame
        // after the pit is left.
        if (pitFound)
        {
            state = 3;
        }

        // State 3 covers both being over a pit and the single frame of leaving it.
        if (state == 3)
        {
            if (!pitFound)
            {
                // When the pit is left, the two-argument setAnim picks the standing animation for
                // the current facing.
                if (facing == 3)
                    setAnim(3, true);
                else if (facing == 0)
                    setAnim(0, true);
                else if (facing == 2)
                    setAnim(2, true);
                else if (facing == 1)
                    setAnim(1, true);
                // Leaving a pit on slippery ground starts moving at once: down if facing down,
                // otherwise up with inputs 1 and 2 pushed.
                if (Level.slippery)
                {
                    state = 1;

                    // slipDivisor sets the slippery speed. For example, a dt of 36 with
                    // slipDivisor 12 gives 3 << 8 = 768.
                    moveSpeed = (dt / Level.slipDivisor) << 8;

                    if (facing == 2)
                    {
                        setAnim(6, true);
                        velY = moveSpeed;
                    }
                    else
                    {
                        setAnim(4, true);
                        velY = -moveSpeed;
                        GameEngine.pushInput(1);
                        GameEngine.pushInput(2);
                    }
                }
                else
                    state = 0;
            }
            else
            {
                // Over a pit the base speed doubles, so a dt of 36 gives 1024. Moving up uses
                // half of dt / 18 instead, so any dt below 36 gives no upward speed.
                moveSpeed = ((dt / 9) << 8);
                if (Level.slippery && (facing == 0))
                {
                    // Up on slippery ground keeps climbing regardless of input, at the same halved
                    // speed as the held-up case below.
                    facing = 0;

                    if (anim != 4)
                        setAnim(4, true);

                    moveSpeed = ((((dt / 18) >> 1) << 8));

                    velX = 0;
                    velY = -moveSpeed;
                }
                else
                {
                    // Holding up while over a pit moves the player upward and returns at once.
                    // This skips the sideways step and everything below for this frame.
                    if (GameEngine.getDirection() == 0)
                    {
                        if (state != 1)
                        {
                            facing = 0;
                            if (anim != 4)
                                setAnim(4, true);

                            state = 1;
                        }

                        moveSpeed = ((((dt / 18) >> 1) << 8));

                        velX = 0;
                        velY = -moveSpeed;

                        return;
                    }

                    // Without up held, the player faces down and slides down over the pit with
                    // animation 10.
                    facing = 2;

                    if (anim != 10)
                        setAnim(10, true);

                    velX = 0;

                    // Uses the normal dt / 18 speed when no pit lies moveSpeed pixels further
                    // down, and keeps the doubled speed only when one does.
                    if (!Level.isPitAt(posX + checkX, posY + checkY + (moveSpeed >> 8)))
                    {
                        velY = ((dt / 18) << 8);
                    }
                    else
                    {
                        velY = moveSpeed;
                    }
                }

                // The sideways step is half of moveSpeed in pixels. With dt 36, moveSpeed is 1024,
                // so the step is 2.
                int step = moveSpeed >> 9;

                if (GameEngine.getDirection() == 3)
                {
                    // The step is tried, then undone, and applied for good only when checkArea
                    // returns false. isStuck is asked at the original position, and a true answer
                    // also scrolls the level by the step. When checkArea returns true, the
                    // position ends where it started.
                    posX -= step;
                    if (!GameEngine.checkArea(3, posX - (width >> 1), posY - (height >> 1), width, height))
                    {
                        posX += step;
                        if (GameEngine.isStuck(this))
                        {
                            Level.scroll(-step, 0);
                        }
                        posX -= step;
                    }
                    else
                    {
                        posX += step;
                    }
                }
                else if (GameEngine.getDirection() == 1)
                {
                    // Mirrors the left case: the step is kept only when checkArea returns false,
                    // and a stuck player also scrolls the level by the step.
                    posX += step;
                    if (!GameEngine.checkArea(1, posX - (width >> 1), posY - (height >> 1), width, height))
                    {
                        posX -= step;
                        if (GameEngine.isStuck(this))
                        {
                            Level.scroll(step, 0);
                        }
                        posX += step;
                    }
                    else
                    {
                        posX -= step;
                    }
                }
            }
        }

        // Unlike the tile checks that divide by 16, tileType takes the pixel position directly.
        int tileVal = Level.tileType(posX, posY);
        boolean onClimbable = false;

        // The lock is cleared every frame and set again below only while its condition still
        // holds, so it lasts just those frames.
        GameEngine.inputLocked = false;

        if (tileVal > 0)
        {

            // Jumping on tile 2 while facing 1, or on tile 3 while facing 3, starts state 2, a
            // timed dash with a one-shot animation.
            if (GameEngine.isJumpPressed())
            {
                if ((tileVal == 2) && (facing == 1))
                {
                    setAnim(8, false);
                    facing = 1;
                    state = 2;
                }
                else if ((tileVal == 3) && (facing == 3))
                {
                    setAnim(9, false);
                    facing = 3;
                    state = 2;
                }
            }
            else if (((tileVal == 2) && (facing == 1)) || ((tileVal == 3) && (facing == 3)))
            {
                // Standing on such a tile without jumping locks input and holds Level.player in
                // the looping animation 10.
                GameEngine.inputLocked = true;
                if (Level.player.anim != 10)
                    Level.player.setAnim(10, true, 0);
            }
        }

        boolean onSurface = Level.onSurface(posX / 16, posY / 16);
        if (onSurface)
        {
            // decelX and decelY are the fixed-point change per frame used for both speeding up and
            // slowing down. 96 is 0.375 of a pixel. Off a surface they are 0, and the movement
            // code then sets velocities directly instead.
            decelX = 96;
            decelY = 96;
        }
        else
        {
            decelX = 0;
            decelY = 0;
        }

        if (!hovering && (state != 2) && (state != 12))
        {
            onClimbable = Level.isLadder(posX / 16, posY / 16);
            boolean inWater = Level.isWater(posX / 16, posY / 16);

            if (onClimbable || inWater)
            {
                // Only the splash is triggered here. The matching speed cut happens in update
                // after this method returns.
                Level.splash();
            }
        }

        if (state == 2)
        {
            // When the dash animation ends, the player stops, returns to state 0 and clears five
            // engine flags.
            if (isAnimDone())
            {
                if (facing == 1)
                    setAnim(1, true);
                else if (facing == 3)
                    setAnim(3, true);
                velX = 0;
                velY = 0;
                state = 0;
                GameEngine.clearFlag(64);
                GameEngine.clearFlag(32);
                GameEngine.clearFlag(256);
                GameEngine.clearFlag(128);
                GameEngine.clearFlag(0x1000000);
            }
            else
            {
                // While the animation runs, the dash speed is (dt / 10) << 8. For example, a dt of
                // 30 gives 768, or 3 pixels a frame, toward the facing side, with no vertical
                // motion.
                moveSpeed = ((dt / 10) << 8);
                if (facing == 1)
                {
                    velX = moveSpeed;
                }
                else
                {
                    velX = -moveSpeed;
                }
                velY = 0;
            }
        }

        // Friction applies only when the ground is not slippery, no direction is held, and the
        // state is one the condition does not exclude, such as 1 or the auto-scroll states.
        if (!Level.slippery && ((state != 0) && (state != 4) && (state != 12) && (state != 2) && (state != 3) && (state != 6) && (state != 13) && !GameEngine.isDirectionHeld()))
        {
            if (onSurface)
            {
                // A velocity smaller than decel snaps to zero first; otherwise it moves decel
                // toward zero. With decel 96, a velX of 200 becomes 104, then 8, then 0.
                if (Math.abs(velX) < decelX)
                {
                    velX = 0;
                }
                if (Math.abs(velY) < decelY)
                {
                    velY = 0;
                }
                if (velX > 0)
                {
                    velX -= decelX;
                }
                else if (velX < 0)
                {
                    velX += decelX;
                }
                if (velY > 0)
                {
                    velY -= decelY;
                }
                else if (velY < 0)
                {
                    velY += decelY;
                }
                // Once both axes are still, the state falls back to 0. In the meantime the
                // standing animation below is reapplied every frame.
                if ((velX == 0) && (velY == 0))
                {
                    state = 0;
                }
            }
            else
            {
                // Off a surface there is no gliding, so the player stops at once.
                state = 0;
                velX = 0;
                velY = 0;
            }
            if (facing == 3)
                setAnim(3, true);
            else if (facing == 0)
                setAnim(0, true);
            else if (facing == 2)
                setAnim(2, true);
            else if (facing == 1)
                setAnim(1, true);
        }

        if (state == 0)
        {
            // A held direction moves the player straight to state 1.
            if (GameEngine.isDirectionHeld())
            {
                // State 0 becomes 1 in the same call, so the state-1 block below runs this frame
                // as well.
                state = 1;
            }
            else if (GameEngine.isJumpPressed())
            {
                // A jump from rest picks one of animations 11 to 14 by facing. It plays once in
                // state 4, during which update's hit test runs.
                if (facing == 3)
                    setAnim(14, false);
                else if (facing == 0)
                    setAnim(11, false);
                else if (facing == 2)
                    setAnim(13, false);
                else if (facing == 1)
                    setAnim(12, false);
                state = 4;
                velX = 0;
                velY = 0;
            }
        }

        if (state == 1)
        {
            // On slippery ground the speed comes from slipDivisor instead of the dt / 18 value set
            // in update.
            if (Level.slippery)
                moveSpeed = (dt / Level.slipDivisor) << 8;

            if (GameEngine.getDirection() == 3)
            {
                facing = 3;
                if (onSurface)
                {
                    // Accelerates left by decelX until one more step would pass -moveSpeed, then
                    // caps there. With moveSpeed 512, velX goes 0, -96, ... -480, then -512. A
                    // positive velX is turned around in steps of decelX too.
                    if ((moveSpeed + velX) > decelX)
                    {
                        velX -= decelX;
                    }
                    else
                    {
                        velX = -moveSpeed;
                    }
                    // Any vertical speed bleeds off by decelY and snaps to zero once it is within
                    // decelY, so a turn keeps no sideways drift.
                    if (velY != 0)
                    {
                        if (velY > 0)
                        {
                            velY -= decelY;
                        }
                        else if (velY < 0)
                        {
                            velY += decelY;
                        }
                        if (Math.abs(velY) <= decelY)
                        {
                            velY = 0;
                        }
                    }
                }
                else
                {
                    // In the air, the velocity is set outright to full speed, with no
                    // acceleration.
                    velX = -moveSpeed;
                    velY = 0;
                }
                if (anim != 7)
                    setAnim(7, true);
            }
            else if (GameEngine.getDirection() == 1)
            {
                facing = 1;
                if (onSurface)
                {
                    // The mirror of the left case: velX rises by decelX until it would pass
                    // moveSpeed, then is set to moveSpeed.
                    if ((moveSpeed - velX) > decelX)
                    {
                        velX += decelX;
                    }
                    else
                    {
                        velX = moveSpeed;
                    }
                    if (velY != 0)
                    {
                        if (velY > 0)
                        {
                            velY -= decelY;
                        }
                        else if (velY < 0)
                        {
                            velY += decelY;
                        }
                        if (Math.abs(velY) <= decelY)
                        {
                            velY = 0;
                        }
                    }
                }
                else
                {
                    velX = moveSpeed;
                    velY = 0;
                }
                if (anim != 5)
                    setAnim(5, true);
            }
            else if (GameEngine.getDirection() == 0)
            {
                facing = 0;
                if (onSurface)
                {
                    // The same acceleration rule applies on the y axis for up, while horizontal
                    // speed bleeds off by decelX.
                    if ((moveSpeed + velY) > decelY)
                    {
                        velY -= decelY;
                    }
                    else
                    {
                        velY = -moveSpeed;
                    }
                    if (velX != 0)
                    {
                        if (velX > 0)
                        {
                            velX -= decelX;
                        }
                        else if (velX < 0)
                        {
                            velX += decelX;
                        }
                        if (Math.abs(velX) <= decelX)
                        {
                            velX = 0;
                        }
                    }
                }
                else
                {
                    velX = 0;
                    velY = -moveSpeed;
                }
                if (anim != 4)
                    setAnim(4, true);
            }
            else if (GameEngine.getDirection() == 2)
            {
                facing = 2;
                if (onSurface)
                {
                    // Down mirrors up: velY rises by decelY until capped at moveSpeed.
                    if ((moveSpeed - velY) > decelY)
                    {
                        velY += decelY;
                    }
                    else
                    {
                        velY = moveSpeed;
                    }
                    if (velX != 0)
                    {
                        if (velX > 0)
                        {
                            velX -= decelX;
                        }
                        else if (velX < 0)
                        {
                            velX += decelX;
                        }
                        if (Math.abs(velX) <= decelX)
                        {
                            velX = 0;
                        }
                    }
                }
                else
                {
                    velX = 0;
                    velY = moveSpeed;
                }
                if (anim != 6)
                    setAnim(6, true);
            }
            else if (!Level.slippery && (GameEngine.getDirection() == 4))
            {
                // diagonal: scale by about 1/sqrt(2)
                moveSpeed = moveSpeed * 100 / 141;
                // moveSpeed is static and stays scaled until update recomputes it next frame. For
                // example, 512 becomes 363. Both axes accelerate toward -363 at the usual rate,
                // with no bleed.
                if (onSurface)
                {
                    if ((moveSpeed + velX) > decelX)
                    {
                        velX -= decelX;
                    }
                    else
                    {
                        velX = -moveSpeed;
                    }
                    if ((moveSpeed + velY) > decelY)
                    {
                        velY -= decelY;
                    }
                    else
                    {
                        velY = -moveSpeed;
                    }
                }
                else
                {
                    velX = -moveSpeed;
                    velY = -moveSpeed;
                }
                // Diagonals keep one of the two matching cardinal facings, based on the previous
                // facing or the running animation, so a walking animation is always in use.
                if ((facing == 2) || (anim == 6))
                    facing = 3;
                else if ((facing == 1) || (anim == 5))
                    facing = 0;
                if ((facing == 3) && (anim != 7))
                    setAnim(7, true);
                else if ((facing == 0) && (anim != 4))
                    setAnim(4, true);
            }
            else if (!Level.slippery && (GameEngine.getDirection() == 5))
            {
                // Up-right: velX heads toward +moveSpeed and velY toward -moveSpeed at the scaled
                // speed.
                moveSpeed = moveSpeed * 100 / 141;
                if (onSurface)
                {
                    if ((moveSpeed - velX) > decelX)
                    {
                        velX += decelX;
                    }
                    else
                    {
                        velX = moveSpeed;
                    }
                    if ((moveSpeed + velY) > decelY)
                    {
                        velY -= decelY;
                    }
                    else
                    {
                        velY = -moveSpeed;
                    }
                }
                else
                {
                    velX = moveSpeed;
                    velY = -moveSpeed;
                }
                // Coming from down (facing 2 or animation 6), the player faces right. Coming from
                // left, it faces up.
                if ((facing == 2) || (anim == 6))
                    facing = 1;
                else if ((facing == 3) || (anim == 7))
                    facing = 0;
                if ((facing == 1) && (anim != 5))
                    setAnim(5, true);
                else if ((facing == 0) && (anim != 4))
                    setAnim(4, true);
            }
            else if (!Level.slippery && (GameEngine.getDirection() == 6))
            {
                // Down-left: velX heads toward -moveSpeed and velY toward +moveSpeed.
                moveSpeed = moveSpeed * 100 / 141;
                if (onSurface)
                {
                    if ((moveSpeed + velX) > decelX)
                    {
                        velX -= decelX;
                    }
                    else
                    {
                        velX = -moveSpeed;
                    }
                    if ((moveSpeed - velY) > decelY)
                    {
                        velY += decelY;
                    }
                    else
                    {
                        velY = moveSpeed;
                    }
                }
                else
                {
                    velX = -moveSpeed;
                    velY = moveSpeed;
                }
                // Coming from up, the player faces left. Coming from right, it faces down.
                if ((facing == 0) || (anim == 4))
                    facing = 3;
                else if ((facing == 1) || (anim == 5))
                    facing = 2;
                if ((facing == 3) && (anim != 7))
                    setAnim(7, true, 0);
                else if ((facing == 2) && (anim != 6))
                    setAnim(6, true, 0);
            }
            else if (!Level.slippery && (GameEngine.getDirection() == 7))
            {
                // Down-right: both axes head toward +moveSpeed.
                moveSpeed = moveSpeed * 100 / 141;
                if (onSurface)
                {
                    if ((moveSpeed - velX) > decelX)
                    {
                        velX += decelX;
                    }
                    else
                    {
                        velX = moveSpeed;
                    }
                    if ((moveSpeed - velY) > decelY)
                    {
                        velY += decelY;
                    }
                    else
                    {
                        velY = moveSpeed;
                    }
                }
                else
                {
                    velX = moveSpeed;
                    velY = moveSpeed;
                }
                // Coming from up, the player faces right. Coming from left, it faces down.
                if ((facing == 0) || (anim == 4))
                    facing = 1;
                else if ((facing == 3) || (anim == 7))
                    facing = 2;
                if ((facing == 1) && (anim != 5))
                    setAnim(5, true, 0);
                else if ((facing == 2) && (anim != 6))
                    setAnim(6, true, 0);
            }
            else if (!Level.slippery && GameEngine.isJumpPressed())
            {
                // A jump while moving stops the player and starts the same one-shot state-4
                // animation as a jump from rest.
                if (facing == 3)
                    setAnim(14, false, 0);
                else if (facing == 0)
                    setAnim(11, false, 0);
                else if (facing == 2)
                    setAnim(13, false, 0);
                else if (facing == 1)
                    setAnim(12, false, 0);
                state = 4;
                velX = 0;
                velY = 0;
            }
            else if (Level.slippery)
            {
                // On slippery ground, with no direction, the player keeps moving in the facing
                // direction. Only that one axis is set, so the other keeps its value.
                if (facing == 3)
                    velX = -moveSpeed;
                else if (facing == 0)
                    velY = -moveSpeed;
                else if (facing == 2)
                    velY = moveSpeed;
                else if (facing == 1)
                    velX = moveSpeed;
            }
        }
        else if (((state == 6) || (state == 4)) && isAnimDone())
        {
            // When the state-4 or state-6 animation ends, slippery ground sends the player
            // straight back into state 1, moving in its facing direction. Otherwise it rests in
            // state 0.
            if (Level.slippery)
            {
                moveSpeed = (dt / Level.slipDivisor) << 8;
                if (facing == 3)
                {
                    setAnim(7, true, 0);
                    velX = -moveSpeed;
                    velY = 0;
                }
                else if (facing == 0)
                {
                    setAnim(4, true, 0);
                    velX = 0;
                    velY = -moveSpeed;
                }
                else if (facing == 2)
                {
                    setAnim(6, true, 0);
                    velX = 0;
                    velY = moveSpeed;
                }
                else if (facing == 1)
                {
                    setAnim(5, true, 0);
                    velX = moveSpeed;
                    velY = 0;
                }
                state = 1;
            }
            else
            {
                state = 0;
                if (facing == 3)
                    setAnim(3, true);
                else if (facing == 0)
                    setAnim(0, true);
                else if (facing == 2)
                    setAnim(2, true);
                else if (facing == 1)
                    setAnim(1, true);
            }
        }

        if (state == 13)
        {
            // State 13 shows a hint and locks input every frame until the engine reports at least
            // 5 held frames.
            Level.showHint();

            GameEngine.inputLocked = true;

            if (GameEngine.holdFrames >= 5)
            {
                // On release, attached is set and cooldown starts at 16. The player stands idle in
                // state 0 with input unlocked.
                attached = true;
                cooldown = 16;

                if (facing == 3)
                    setAnim(3, true, 0);
                else if (facing == 0)
                    setAnim(0, true, 0);
                else if (facing == 2)
                    setAnim(2, true, 0);
                else if (facing == 1)
                    setAnim(1, true, 0);
                state = 0;

                GameEngine.inputLocked = false;
            }
        }
    }

    /**
     * Fixed-point speed shared by all instances. update recomputes it first each frame, and
     * branches in handleMovement may change it for the rest of that frame.
     */
    private static int moveSpeed;
    /**
     * Per-frame acceleration and friction step, set each frame to 96 on a surface and 0 elsewhere.
     */
    private int decelX = 0;
    private int decelY = 0;
    /**
     * Velocity in 1/256 pixel units. update rounds it to whole pixels to build dx and dy.
     */
    public int velX = 0;
    public int velY = 0;
}
