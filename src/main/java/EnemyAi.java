/**
 * Drives per-frame movement, firing and projectile flight for enemy actors. updateActor takes one
 * actor and first runs the firing timer for sprite types 5 to 12. It then switches on the actor's
 * kind to a movement routine, which moves the actor with setPosition and advances its animation.
 * Shots are made by updateAlert and fireProjectile, which place them in the fixed actors pool
 * through spawnActor; those shots then come back through updateActor as kinds 8, 9 and 10. Tile
 * collision uses canMoveTo, hasWallAt and hasGroundAt against LevelLoader's tile map, while phase
 * and blockedTileX are static state shared between firing, probing and shot flight.
 */
public final class EnemyAi
{
    /**
     * Vertical offsets per frame for kind 9 shots, indexed by the shot's priority and multiplied
     * by its alpha; once priority reaches the end, the last entry repeats. With alpha 2 the arc
     * runs -10, -8, -6, -2, -2, 2, 2, 6, 8, 10, then 10 every frame after.
     */
    public static byte[] bounceSteps = new byte[] {-5, -4, -3, -1, -1, 1, 1, 3, 4, 5};
    /**
     * Vertical offsets for kind 10 shots, used the same way as bounceSteps; with alpha 2 the shot
     * moves -2, -2, holds its height for eight frames, then moves 2, 2, and 2 every frame after.
     */
    public static byte[] fallSteps = new byte[] {-1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1};
    /**
     * Fixed pool of ten shot slots filled by spawnActor; a slot is reused once its actor is
     * inactive, and clearActive frees every slot at once.
     */
    public static Actor[] actors = new Actor[10];
    /**
     * Extra horizontal speed for lobbed shots of kinds 9 and 10, added both to the step probed by
     * canMoveTo and to the distance moved. fireProjectile resets it for fire mode 3 and cycles it
     * for mode 4; being static, it applies to every lobbed shot in flight, not only the newest.
     */
    static byte phase = 0;
    /**
     * Pixel x of the tile that made the latest canMoveTo call fail; it is only meaningful straight
     * after a false result.
     */
    public static short blockedTileX = 0;
    /**
     * Frames a patrolling actor waits at a turning point before reversing, counted in
     * actor.damage.
     */
    public static byte maxTurns = 10;

    /**
     * Advances one actor by one frame and returns the flag from Actor.updateAnimation, or false
     * for kind 5, whose routine returns nothing. The firing timer runs before the switch, so an
     * actor that fires this frame is already on kind 0 when its kind is read.
     */
    public static boolean updateActor(Actor actor)
    {
        boolean flag = false;

        // updateAlert may change state and kind here, before the switch below reads them.
        if (actor.spriteType >= 5 && actor.spriteType <= 12)
        {
            updateAlert(actor);
        }

        // State 6 actors skip all movement and only animate.
        if (actor.state == 6)
        {
            flag = Actor.updateAnimation(actor);
        }
        else
        {
            switch (actor.kind)
            {
                // Kind 0 stands still while an attack animation plays; updateAlert switches firing
                // actors to it.
                case 0:
                    flag = updateIdle(actor);
                    break;

                case 1:
                    // Kind 1 walks and turns back at size pixels from startX, without extra speed
                    // near the player.
                    flag = walkAndTurn(actor, true, true, false);
                    break;

                case 2:
                    flag = homeTowardPlayer(actor);
                    break;

                case 3:
                    // Kind 3 patrols the span to the right of startX; kind 14 further down patrols
                    // the span to its left.
                    flag = patrolStep(actor, false, (byte)1);
                    break;

                case 4:
                    // Kind 4 patrols vertically around startY; the axis argument is not read when
                    // canClimb is true.
                    flag = patrolStep(actor, true, (byte)0);
                    break;

                case 5:
                    // No flag is returned for kind 5, so flag stays false and the state-1 reset
                    // below never runs for it.
                    aimAtPlayer(actor);
                    break;

                case 6:
                    // Kind 6 walks without turning at its range and adds an extra alpha step while
                    // more than 20 pixels from the player.
                    flag = walkAndTurn(actor, false, true, true);
                    break;

                case 7:
                    // Uses damage as a frame counter from 0 to size; each time it reaches size the
                    // animation toggles between 2 and 3 and the counter restarts, so with size 5
                    // the switch comes every sixth frame. Animations other than 0 to 3 stay as
                    // they are, but the counter still resets.
                    flag = updateIdle(actor);

                    if (actor.damage == actor.size)
                    {
                        int i = actor.animId;

                        if (i == 2)
                        {
                            Actor.setAnimation(actor, (byte)3, true, (byte)1);
                        }
                        else if (i == 3 || i == 0 || i == 1)
                        {
                            Actor.setAnimation(actor, (byte)2, true, (byte)1);
                        }

                        actor.damage = 0;
                    }
                    else
                    {
                        ++actor.damage;
                    }

                    break;

                case 8:
                    // Straight shot made by fire mode 2: it moves weight * alpha pixels per frame
                    // only while the two probe points ahead are free of blocking tiles.
                    if (canMoveTo(actor.x, actor.y, actor.frameWidth, actor.frameHeight, actor.alpha, actor.weight, true))
                    {
                        actor.prevX = actor.x;
                        actor.x += actor.weight * actor.alpha;
                        actor.prevY = actor.y;
                        for (int j = 0; j < LevelLoader.turretCount; ++j)
                        {
                            // Touching any turret actor ends the shot, except for sprite type 34.
                            if (actor.spriteType != 34 && GameScreen.touches(LevelLoader.turretActors[j], actor))
                            {
                                actor.flipped = false;
                                actor.active = false;
                            }
                        }

                        actor.baseWidth = actor.frameWidth;

                        // The shot resolves when it is in water, where it is snapped to the ground
                        // first, or when hasGroundAt finds a tile value of 2 under its center or
                        // left edge.
                        if (actor.isInWater() || hasGroundAt(actor.x, actor.y, actor.frameWidth))
                        {
                            if (actor.isInWater())
                            {
                                actor.snapToGround();
                            }

                            // A shot touching neither player is deactivated here, but the loop
                            // turns it back on if it overlaps any type-1 actor whose state is not
                            // 6. A shot touching a player stays active.
                            if (!GameScreen.touches(GameScreen.players[GameScreen.activePlayer], actor) && (GameScreen.players[GameScreen.inactivePlayer] == null || !GameScreen.touches(GameScreen.players[GameScreen.inactivePlayer], actor)))
                            {
                                actor.flipped = false;
                                actor.active = false;

                                for (int k = 0; k < LevelLoader.type1Actors.length; ++k)
                                {
                                    if (LevelLoader.type1Actors[k] != null && LevelLoader.type1Actors[k].state != 6 && GameScreen.touches(actor, LevelLoader.type1Actors[k]))
                                    {
                                        actor.flipped = true;
                                        actor.active = true;
                                    }
                                }
                            }

                            // Sprite type 34 leaves a type-5 actor with sprite 31 at its landing
                            // point, whether or not the shot itself was deactivated.
                            if (actor.spriteType == 34)
                            {
                                // A result of -1 means no actor was added, so the animation setup
                                // is skipped.
                                byte slot = LevelLoader.addActor((byte)5, (byte)31, (byte)7, actor.x, actor.y, (byte)100, (short)0, (byte)0, (short)0, (short)0, (short)0, (byte)0);

                                if (slot != -1)
                                {
                                    Actor.setAnimation(LevelLoader.type5Actors[slot], (byte)0, true, (byte)-1);
                                    LevelLoader.type5Actors[slot].flipped = true;
                                }
                            }
                        }
                    }
                    else
                    {
                        // A blocked probe ends the shot. For sprite type 34 the impact actor goes
                        // to blockedTileX, which the failed canMoveTo call has just set, shifted
                        // 16 pixels right when the shot travels left.
                        actor.flipped = false;
                        actor.active = false;
                        if (actor.spriteType == 34)
                        {
                            byte slot = LevelLoader.addActor((byte)5, (byte)31, (byte)7, actor.weight == -1 ? blockedTileX + 20 - 4 : blockedTileX, actor.y, (byte)100, (short)0, (byte)0, (short)0, (short)0, (short)0, (byte)0);

                            if (slot != -1)
                            {
                                Actor.setAnimation(LevelLoader.type5Actors[slot], (byte)0, true, (byte)-1);
                                LevelLoader.type5Actors[slot].flipped = true;
                            }
                        }
                    }

                    // Refreshes width and height from the current frame so the next frame's probes
                    // use the size of this frame.
                    actor.frameValue = Actor.frameData[actor.spriteType][actor.animId][actor.frameIndex];
                    actor.frameWidth = Actor.getFrameValue(actor.spriteType, actor.frameValue, 2);
                    actor.frameHeight = Actor.getFrameValue(actor.spriteType, actor.frameValue, 3);
                    flag = Actor.updateAnimation(actor);
                    break;

                case 9:
                    // Lobbed shot. The probe step is alpha + phase but the move is 2 * alpha +
                    // phase, so with alpha 2 and phase 3 the check looks 5 pixels ahead while the
                    // shot moves 7.
                    if (canMoveTo(actor.x, actor.y, actor.frameWidth, actor.frameHeight, (byte)(actor.alpha + phase), actor.weight, false))
                    {
                        actor.prevX = actor.x;
                        actor.x += actor.weight * ((actor.alpha << 1) + phase);
                        actor.offsetX = actor.x;
                        actor.prevY = actor.y;
                        actor.offsetY = actor.y;

                        // priority starts at 0 from spawnActor and stops growing at the table
                        // length, so the final downward step repeats until the shot lands.
                        if (actor.priority < bounceSteps.length)
                        {
                            actor.y += bounceSteps[actor.priority] * actor.alpha;
                            ++actor.priority;
                        }
                        else
                        {
                            actor.y += bounceSteps[actor.priority - 1] * actor.alpha;
                        }

                        // Leaving the level horizontally deactivates the shot, but the landing
                        // check below still runs in the same frame.
                        if (actor.x < 0 || actor.x > LevelLoader.levelWidth)
                        {
                            actor.flipped = false;
                            actor.active = false;
                        }

                        actor.baseWidth = actor.frameWidth;

                        if (actor.isInWater() || hasGroundAt(actor.x, actor.y, actor.frameWidth))
                        {
                            if (actor.isInWater())
                            {
                                actor.snapToGround();
                            }

                            // On landing clear of both players, the shot ends and leaves a type-5
                            // impact actor of its own sprite type, with animation 1 when it was
                            // moving left and 0 otherwise.
                            if (!GameScreen.touches(GameScreen.players[GameScreen.activePlayer], actor) && (GameScreen.players[GameScreen.inactivePlayer] == null || !GameScreen.touches(GameScreen.players[GameScreen.inactivePlayer], actor)))
                            {
                                actor.flipped = false;
                                actor.active = false;

                                byte slot = LevelLoader.addActor((byte)5, actor.spriteType, (byte)24, actor.x, actor.y, (byte)100, (short)0, (byte)0, (short)0, (short)0, (short)0, (byte)0);

                                if (slot != -1)
                                {
                                    if (actor.weight == -1)
                                    {
                                        Actor.setAnimation(LevelLoader.type5Actors[slot], (byte)1, true, (byte)-1);
                                    }
                                    else
                                    {
                                        Actor.setAnimation(LevelLoader.type5Actors[slot], (byte)0, true, (byte)-1);
                                    }

                                    LevelLoader.type5Actors[slot].flipped = true;
                                }
                            }
                        }
                    }
                    else
                    {
                        // A blocked probe ends the shot with the same impact actor at its current
                        // position; unlike kind 8, blockedTileX is not used.
                        actor.flipped = false;
                        actor.active = false;

                        byte slot = LevelLoader.addActor((byte)5, actor.spriteType, (byte)24, actor.x, actor.y, (byte)100, (short)0, (byte)0, (short)0, (short)0, (short)0, (byte)0);

                        if (slot != -1)
                        {
                            if (actor.weight == -1)
                            {
                                Actor.setAnimation(LevelLoader.type5Actors[slot], (byte)1, true, (byte)-1);
                            }
                            else
                            {
                                Actor.setAnimation(LevelLoader.type5Actors[slot], (byte)0, true, (byte)-1);
                            }

                            LevelLoader.type5Actors[slot].flipped = true;
                        }
                    }

                    flag = Actor.updateAnimation(actor);
                    break;

                case 10:
                    // Same flight as kind 9 but with horizontal speed alpha + phase and the
                    // fallSteps table. Landing or a blocked probe simply deactivates the shot,
                    // even when it touches a player, and leaves no impact actor.
                    if (canMoveTo(actor.x, actor.y, actor.frameWidth, actor.frameHeight, (byte)(actor.alpha + phase), actor.weight, false))
                    {
                        actor.prevX = actor.x;
                        actor.x += actor.weight * (actor.alpha + phase);
                        actor.offsetX = actor.x;
                        actor.prevY = actor.y;
                        actor.offsetY = actor.y;

                        if (actor.priority < fallSteps.length)
                        {
                            actor.y += fallSteps[actor.priority] * actor.alpha;
                            ++actor.priority;
                        }
                        else
                        {
                            actor.y += fallSteps[actor.priority - 1] * actor.alpha;
                        }

                        if (actor.x < 0 || actor.x > LevelLoader.levelWidth)
                        {
                            actor.flipped = false;
                            actor.active = false;
                        }

                        actor.baseWidth = actor.frameWidth;

                        if (actor.isInWater() || hasGroundAt(actor.x, actor.y, actor.frameWidth))
                        {
                            if (actor.isInWater())
                            {
                                actor.snapToGround();
                            }

                            actor.flipped = false;
                            actor.active = false;
                        }
                    }
                    else
                    {
                        actor.flipped = false;
                        actor.active = false;
                    }

                    flag = Actor.updateAnimation(actor);
                    break;

                case 11:
                    // Kinds 11 and 12 share the same wandering motion.
                    flag = wanderAndTurn(actor);
                    break;

                case 12:
                    flag = wanderAndTurn(actor);
                    break;

                case 13:
                    // Kind 13, which sprite type 12 gets back after attacking, bobs in place
                    // without tracking the player.
                    flag = bounceMove(actor, false);
                    break;

                case 14:
                    // Kind 14 patrols the span to the left of startX.
                    flag = patrolStep(actor, false, (byte)2);
                    break;

                case 100:
                    // Kind 100 plays its animation and clears only flipped once updateAnimation
                    // returns true; active is left as it is.
                    if (flag = Actor.updateAnimation(actor))
                    {
                        actor.flipped = false;
                    }

                    break;

                default:
                    // Unlisted kinds behave like kind 0 and only animate.
                    flag = updateIdle(actor);
                    break;
            }
        }

        // Ends an attack: once the animation flag is true in state 1, the actor returns to state 0
        // and gets a movement kind back. Sprite types 6 and 10 keep whatever kind they hold, which
        // is 0 if updateAlert switched them; sprite type 12, which updateAlert never sets to 0,
        // gets kind 13.
        if (actor.state == 1 && flag)
        {
            actor.state = 0;

            if (actor.spriteType != 6 && actor.spriteType != 10 && actor.spriteType != 12)
            {
                actor.kind = 1;
            }
            else if (actor.spriteType == 12)
            {
                actor.kind = 13;
            }

            // Restores the walking animation that matches bounce; any other bounce value leaves
            // the attack animation in place.
            if (actor.bounce == 1)
            {
                Actor.setAnimation(actor, (byte)0, true, (byte)-1);
            }
            else if (actor.bounce == -1)
            {
                Actor.setAnimation(actor, (byte)1, true, (byte)-1);
            }
        }

        return flag;
    }

    /**
     * Used by kind 0, kind 7 and unlisted kinds: no movement, only the animation step.
     */
    private static boolean updateIdle(Actor actor)
    {
        return Actor.updateAnimation(actor);
    }

    /**
     * Moves one patrol step and pauses at each end. damage is 0 while moving; once a stop
     * condition holds it counts up to maxTurns with no movement, so the condition keeps holding,
     * and on the next frame the direction flips. With maxTurns 10 the actor waits ten frames and
     * turns on the eleventh.
     */
    private static boolean patrolStep(Actor actor, boolean canClimb, byte axis)
    {
        if (canClimb)
        {
            int i = actor.y;

            if (actor.damage == 0)
            {
                // gravityDir is -2 or 2 when set by this class, so the shift gives a unit
                // direction; with alpha 3 the actor moves 3 pixels up or down.
                i += (actor.gravityDir >> 1) * actor.alpha;
            }

            actor.setPosition(actor.x, i);

            // Stops at size pixels from startY, when the probe in the gravityDir direction is
            // blocked, or within 20 pixels of the level's top or bottom.
            if (Math.abs(actor.y - actor.startY) >= actor.size || !canMoveTo(actor.x, actor.y, actor.frameWidth, actor.frameHeight, actor.alpha, actor.gravityDir, true) || i <= 20 || i >= LevelLoader.levelHeight - 20)
            {
                if (actor.damage < maxTurns)
                {
                    ++actor.damage;
                }
                else
                {
                    // Reverses vertically and turns to face the active player.
                    actor.gravityDir *= -1;

                    if (GameScreen.players[GameScreen.activePlayer].x < actor.x)
                    {
                        Actor.setAnimation(actor, (byte)1, true, (byte)-1);
                    }
                    else
                    {
                        Actor.setAnimation(actor, (byte)0, true, (byte)-1);
                    }

                    actor.damage = 0;
                }
            }
        }
        else
        {
            int j;

            // Axis 1 patrols from startX to startX + size; being left of startX also counts as
            // reaching an end, as does touching either level edge.
            if (axis == 1)
            {
                j = actor.x;

                if (actor.damage == 0)
                {
                    j += actor.weight * actor.alpha;
                }

                actor.setPosition(j, actor.y);

                if (Math.abs(actor.x - actor.startX) >= actor.size || actor.x - actor.startX < 0 || !canMoveTo(actor.x, actor.y, actor.frameWidth, actor.frameHeight, actor.alpha, actor.weight, true) || j <= 0 || j + actor.frameWidth >= LevelLoader.levelWidth)
                {
                    if (actor.damage < maxTurns)
                    {
                        ++actor.damage;
                    }
                    else
                    {
                        actor.weight *= -1;
                        // Facing follows the new direction: animation 0 for weight 1 and 1 for
                        // weight -1.
                        Actor.setAnimation(actor, actor.weight == 1 ? (byte)0 : (byte)1, true, (byte)-1);
                        actor.damage = 0;
                    }
                }
            }
            else
            {
                // Any axis other than 1 patrols the span to the left of startX, ending at size
                // pixels left of it or at any point right of it.
                j = actor.x;

                if (actor.damage == 0)
                {
                    j += actor.weight * actor.alpha;
                }

                actor.setPosition(j, actor.y);

                if (Math.abs(actor.x - actor.startX) >= actor.size || actor.x - actor.startX > 0 || !canMoveTo(actor.x, actor.y, actor.frameWidth, actor.frameHeight, actor.alpha, actor.weight, true) || j <= 0 || j + actor.frameWidth >= LevelLoader.levelWidth)
                {
                    if (actor.damage < maxTurns)
                    {
                        ++actor.damage;
                    }
                    else
                    {
                        actor.weight *= -1;
                        Actor.setAnimation(actor, actor.weight == 1 ? (byte)0 : (byte)1, true, (byte)-1);
                        actor.damage = 0;
                    }
                }
            }
        }

        return Actor.updateAnimation(actor);
    }

    /**
     * Moves diagonally around the start point at speeds chosen by zone. Within size / 2 of startY
     * it moves slowly across and fast vertically; in the band from size / 2 to 3 * size / 2 away
     * from startX it moves fast across and slowly vertically; elsewhere both axes move alpha. With
     * alpha 4 and size 40, near startY the step is 2 across and 6 vertically.
     */
    private static boolean wanderAndTurn(Actor actor)
    {
        int i;
        int j;

        if (Math.abs(actor.y - actor.startY) < actor.size >> 1)
        {
            i = actor.x + actor.weight * (actor.alpha >> 1);
            j = actor.y + (actor.gravityDir >> 1) * 3 * (actor.alpha >> 1);
        }
        else if (Math.abs(actor.x - actor.startX) > actor.size >> 1 && Math.abs(actor.x - actor.startX) < 3 * (actor.size >> 1))
        {
            i = actor.x + actor.weight * 3 * (actor.alpha >> 1);
            j = actor.y + (actor.gravityDir >> 1) * (actor.alpha >> 1);
        }
        else
        {
            i = actor.x + actor.weight * actor.alpha;
            j = actor.y + (actor.gravityDir >> 1) * actor.alpha;
        }

        actor.setPosition(actor.x, j);
        actor.setPosition(i, actor.y);

        // Vertical reversal at size pixels from startY, turning to face the active player.
        if (Math.abs(actor.y - actor.startY) >= actor.size)
        {
            actor.gravityDir *= -1;

            if (GameScreen.players[GameScreen.activePlayer].x < actor.x)
            {
                Actor.setAnimation(actor, (byte)1, true, (byte)-1);
            }
            else
            {
                Actor.setAnimation(actor, (byte)0, true, (byte)-1);
            }
        }

        // The horizontal span runs from startX to startX + 2 * size; reaching or passing either
        // end flips weight and facing.
        if (Math.abs(actor.x - actor.startX) >= 2 * actor.size || actor.x - actor.startX <= 0)
        {
            actor.weight *= -1;
            Actor.setAnimation(actor, actor.weight == 1 ? (byte)0 : (byte)1, true, (byte)-1);
        }

        return Actor.updateAnimation(actor);
    }

    /**
     * Ground walk in state 0. It moves alpha / 2 substeps of 2 pixels, probing before each, so
     * alpha 6 gives up to 6 pixels and alpha 1 gives none. A blocked substep reverses weight and
     * bounce together and stops the loop.
     */
    private static boolean walkAndTurn(Actor actor, boolean looping, boolean climbTiles, boolean retarget)
    {
        if (actor.state == 0)
        {
            int i = actor.alpha / 2;

            for (int j = 0; j < i; ++j)
            {
                if (!canMoveTo(actor.x, actor.y, actor.frameWidth, actor.frameHeight, (byte)2, actor.weight, false))
                {
                    actor.bounce = actor.weight *= -1;
                    Actor.setAnimation(actor, actor.bounce == 1 ? (byte)0 : (byte)1, true, (byte)-1);
                    break;
                }

                actor.setPosition(actor.x + actor.weight * 2, actor.y);

                if (actor.isInWater())
                {
                    actor.snapToGround();
                }
            }

            // The new position is kept when isBlockedByTiles holds and either climbTiles is set,
            // no wall tile lies under the feet, or the current stage's theme is 2; stage is read
            // as one-based. Otherwise the actor returns to prevX and prevY, reverses, and is
            // pushed 4 pixels in the new direction.
            if (actor.isBlockedByTiles() && (climbTiles || !hasWallAt(actor.x, actor.y, actor.frameWidth) || LevelLoader.levelThemes[GameScreen.stage - 1] == 2))
            {
                ;
            }
            else
            {
                actor.setPosition(actor.prevX, actor.prevY);
                actor.bounce = actor.weight *= -1;

                if (actor.bounce == -1)
                {
                    Actor.setAnimation(actor, (byte)1, true, (byte)-1);
                    actor.setPosition(actor.prevX - 4, actor.prevY);
                }
                else if (actor.bounce == 1)
                {
                    Actor.setAnimation(actor, (byte)0, true, (byte)-1);
                    actor.setPosition(actor.prevX + 4, actor.prevY);
                }
            }

            // Turns back toward startX once size pixels away, but only while still heading away,
            // so an actor already returning is not flipped again each frame.
            if (looping)
            {
                if (Math.abs(actor.x - actor.startX) >= actor.size)
                {
                    if (actor.x < actor.startX && actor.bounce == -1)
                    {
                        actor.weight = 1;
                        actor.bounce = 1;
                        Actor.setAnimation(actor, (byte)0, true, (byte)-1);
                    }
                    else if (actor.x > actor.startX && actor.bounce == 1)
                    {
                        actor.weight = -1;
                        actor.bounce = -1;
                        Actor.setAnimation(actor, (byte)1, true, (byte)-1);
                    }
                }
            }

            // Turns the actor inward when it crosses either level edge while moving outward.
            if (actor.x <= 0 || actor.x > LevelLoader.levelWidth)
            {
                if (actor.x <= 0 && actor.bounce == -1)
                {
                    actor.weight = 1;
                    actor.bounce = 1;
                    Actor.setAnimation(actor, (byte)0, true, (byte)-1);
                }
                else if (actor.x > LevelLoader.levelWidth && actor.bounce == 1)
                {
                    actor.weight = -1;
                    actor.bounce = -1;
                    Actor.setAnimation(actor, (byte)1, true, (byte)-1);
                }
            }

            // While the horizontal gap to the active player exceeds 20 pixels, adds an extra alpha
            // step in the current direction, which is not necessarily toward the player.
            if (retarget)
            {
                if (actor.x < GameScreen.players[GameScreen.activePlayer].x && GameScreen.players[GameScreen.activePlayer].x - (actor.x + actor.frameWidth) > 20 || actor.x > GameScreen.players[GameScreen.activePlayer].x && actor.x - (GameScreen.players[GameScreen.activePlayer].x + GameScreen.players[GameScreen.activePlayer].frameWidth) > 20)
                {
                    actor.setPosition(actor.x + actor.weight * actor.alpha, actor.y);
                }
            }
        }
        else if (actor.state == 1 && actor.animId >= 4 && actor.animDone)
        {
            // Attack animations are 4 and up; once one is done, the walk animation for bounce is
            // restored and walking resumes.
            Actor.setAnimation(actor, actor.bounce == 1 ? (byte)0 : (byte)1, true, (byte)-1);
            actor.state = 0;
        }

        return Actor.updateAnimation(actor);
    }

    /**
     * Bobs the actor between startY and startY + (size / 20 - 1 + bonusCount) * 5, reflecting
     * gravityDir before moving so it never steps past either bound. With size 60 and bonusCount 0
     * the range is startY to startY + 10.
     */
    private static boolean bounceMove(Actor actor, boolean tracks)
    {
        if (actor.state == 0)
        {
            // Forcing bounce to -1 means the left-facing walk animation is restored after each
            // attack.
            if (actor.bounce != -1)
            {
                actor.bounce = -1;
            }

            if (actor.y + actor.gravityDir < actor.startY || actor.y + actor.gravityDir > actor.startY + (actor.size / 20 - 1 + GameScreen.bonusCount) * 5)
            {
                actor.gravityDir *= -1;
            }

            actor.setPosition(actor.x, actor.y + actor.gravityDir);

            // Also moves size / 20 entries of GameScreen.segmentY by their speeds in segmentX,
            // reflected against the same bounds; both arrays need at least that many entries.
            for (int i = 0; i < actor.size / 20; ++i)
            {
                if (GameScreen.segmentY[i] + GameScreen.segmentX[i] < actor.startY || GameScreen.segmentY[i] + GameScreen.segmentX[i] > actor.startY + (actor.size / 20 - 1 + GameScreen.bonusCount) * 5)
                {
                    GameScreen.segmentX[i] *= -1;
                }

                GameScreen.segmentY[i] = (short)(GameScreen.segmentY[i] + GameScreen.segmentX[i]);
            }

            // When tracks is set, adds an alpha step in the weight direction while the player is
            // more than 20 pixels away horizontally.
            if (tracks)
            {
                if (actor.x < GameScreen.players[GameScreen.activePlayer].x && GameScreen.players[GameScreen.activePlayer].x - (actor.x + actor.frameWidth) > 20)
                {
                    actor.setPosition(actor.x + actor.weight * actor.alpha, actor.y);
                }
                else if (actor.x > GameScreen.players[GameScreen.activePlayer].x && actor.x - (GameScreen.players[GameScreen.activePlayer].x + GameScreen.players[GameScreen.activePlayer].frameWidth) > 20)
                {
                    actor.setPosition(actor.x + actor.weight * actor.alpha, actor.y);
                }
            }
        }
        else if (actor.state == 1 && actor.animId >= 4 && actor.animDone)
        {
            Actor.setAnimation(actor, actor.bounce == 1 ? (byte)0 : (byte)1, true, (byte)-1);
            actor.state = 0;
        }

        return Actor.updateAnimation(actor);
    }

    /**
     * Steps alpha pixels toward the active player on each axis. The horizontal and vertical moves
     * are probed separately with a height 2 pixels shorter than the frame, so a block on one axis
     * still lets the actor slide along the other. Coordinates are narrowed to short.
     */
    private static boolean homeTowardPlayer(Actor actor)
    {
        short nextX = (short)actor.x;
        short nextY = (short)actor.y;
        byte direction = actor.weight;

        if (actor.x > GameScreen.players[GameScreen.activePlayer].x)
        {
            nextX = (short)(actor.x - actor.alpha);
        }
        else if (actor.x < GameScreen.players[GameScreen.activePlayer].x)
        {
            nextX = (short)(actor.x + actor.alpha);
        }

        // Even when level with the player, the actor still aims alpha pixels down.
        if (actor.y > GameScreen.players[GameScreen.activePlayer].y)
        {
            nextY = (short)(actor.y - actor.alpha);
        }
        else
        {
            nextY = (short)(actor.y + actor.alpha);
        }

        // Facing changes only when a horizontal move is planned; equal x keeps the old weight.
        if (nextX != actor.x)
        {
            actor.weight = nextX < actor.x ? (byte)-1 : (byte)1;
        }

        if (direction != actor.weight)
        {
            if (actor.weight == -1)
            {
                Actor.setAnimation(actor, (byte)1, true, (byte)-1);
            }
            else if (actor.weight == 1)
            {
                Actor.setAnimation(actor, (byte)0, true, (byte)-1);
            }
        }

        if (canMoveTo(nextX, actor.y, actor.frameWidth, (byte)(actor.frameHeight - 2), actor.alpha, actor.weight, false))
        {
            actor.setPosition(nextX, actor.y);
        }

        // canMoveTo takes -2 for up and 2 for down.
        if (nextY < actor.y)
        {
            direction = -2;
        }
        else
        {
            direction = 2;
        }

        // The probe is skipped when nextY equals y, as happens when alpha is 0.
        if (actor.y == nextY || canMoveTo(actor.x, nextY, actor.frameWidth, (byte)(actor.frameHeight - 2), actor.alpha, direction, false))
        {
            actor.setPosition(actor.x, nextY);
        }

        return Actor.updateAnimation(actor);
    }

    /**
     * Jitters the actor randomly toward the active player. alpha holds a scratch distance during
     * the frame and is set back to the player's alpha at the end. If alpha >> 1 is 0, the modulo
     * throws ArithmeticException, and the empty catch ends the frame with no move and with alpha
     * left at its scratch value.
     */
    private static void aimAtPlayer(Actor actor)
    {
        try
        {
            // When the horizontal distance to the player's render position is at least size, alpha
            // takes that distance, keeping only its low 8 bits.
            if (Math.abs(GameScreen.players[GameScreen.activePlayer].renderX - actor.x) >= actor.size)
            {
                actor.alpha = (byte)(GameScreen.players[GameScreen.activePlayer].renderX - actor.x);
            }

            // The vertical distance replaces it only while alpha still equals the player's alpha,
            // which is the case when the horizontal branch did not change it.
            if (actor.alpha == GameScreen.players[GameScreen.activePlayer].alpha && Math.abs(GameScreen.players[GameScreen.activePlayer].renderY - actor.y) >= actor.size)
            {
                actor.alpha = (byte)(GameScreen.players[GameScreen.activePlayer].renderY - actor.y);
            }

            if (actor.alpha < 0)
            {
                actor.alpha *= -1;
            }

            // Halves large values once; with player alpha 4, 30 becomes 15 while 8 stays 8.
            if (actor.alpha > GameScreen.players[GameScreen.activePlayer].alpha << 1)
            {
                actor.alpha >>= 1;
            }

            // nextInt() % n lies between -(n - 1) and n - 1, so with alpha 15 each offset falls in
            // -6 to 6.
            int i = GameScreen.random.nextInt() % (actor.alpha >> 1);
            int j = GameScreen.random.nextInt() % (actor.alpha >> 1);

            // Flips the sign so the horizontal offset points toward the player; a zero offset
            // stays zero and faces right.
            if (actor.x < GameScreen.players[GameScreen.activePlayer].renderX && i < 0 || actor.x > GameScreen.players[GameScreen.activePlayer].renderX && i > 0)
            {
                i *= -1;
            }

            actor.weight = i < 0 ? (byte)-1 : (byte)1;

            if (actor.y < GameScreen.players[GameScreen.activePlayer].renderY && j < 0 || actor.y > GameScreen.players[GameScreen.activePlayer].renderY && j > 0)
            {
                j *= -1;
            }

            actor.gravityDir = j < 0 ? (byte)-2 : (byte)2;
            actor.setPosition(actor.x + i, actor.y + j);

            // A new animation is chosen only when updateAnimation returns true: 0 or 1 for mostly
            // horizontal moves, otherwise 2 for up and 3 for down, with ties going vertical.
            if (Actor.updateAnimation(actor))
            {
                if (Math.abs(i) > Math.abs(j))
                {
                    Actor.setAnimation(actor, actor.weight == 1 ? (byte)0 : (byte)1, true, (byte)1);
                }
                else
                {
                    Actor.setAnimation(actor, actor.gravityDir == -2 ? (byte)2 : (byte)3, true, (byte)1);
                }
            }

            actor.alpha = GameScreen.players[GameScreen.activePlayer].alpha;
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Spawns a shot for the given fire mode and, on success, sets the cooldown in lifetime. Mode 2
     * fires a straight kind 8 shot from a sprite-specific offset with alpha 6, facing bounce.
     * Modes 3 and 4 lob a kind 9 shot with alpha 2, facing the active player. Any other mode
     * returns false. Each shot gets health 1000, strength from minSpeed and the firer's sprite
     * type as owner.
     */
    private static boolean fireProjectile(Actor actor, byte fireMode)
    {
        boolean flag = false;
        int i = actor.x;
        int j = actor.y;

        if (fireMode == 2)
        {
            byte shotType = -1;
            byte shotStep = 0;

            if (actor.spriteType == 5)
            {
                // Offset x is 10 pixels left of the actor when facing left, else 5 pixels short of
                // its right edge; the y offset is raised by 16.
                i += actor.bounce == -1 ? -10 : actor.frameWidth - 5;
                j -= 16;
                shotType = 35;
                shotStep = 6;
            }
            else if (actor.spriteType == 7)
            {
                i += actor.bounce == -1 ? -10 : actor.frameWidth - 5;
                j -= 20;
                shotType = 37;
                shotStep = 6;
            }
            else if (actor.spriteType == 8)
            {
                i += actor.bounce == -1 ? -10 : actor.frameWidth - 5;
                j -= 20;
                shotType = 38;
                shotStep = 6;
            }
            else if (actor.spriteType == 9)
            {
                i += actor.bounce == -1 ? -10 : actor.frameWidth - 5;
                j -= 20;
                shotType = 39;
                shotStep = 6;
            }
            else if (actor.spriteType == 11)
            {
                i += actor.bounce == -1 ? -5 : actor.frameWidth - 10;
                j -= 8;
                shotType = 41;
                shotStep = 6;
            }
            else if (actor.spriteType == 12)
            {
                i += actor.bounce == -1 ? -5 : actor.frameWidth - 10;
                j -= 8;
                shotType = 41;
                shotStep = 6;
            }
            else
            {
                // Other sprite types have no projectile
                return false;
            }

            flag = spawnActor(shotType, actor.spriteType, (byte)24, i, j, (byte)8, (short)1000, actor.minSpeed, actor.bounce, shotStep);
        }
        else if (fireMode == 3)
        {
            // Launch x is the frame's center, 7 pixels further left when facing left.
            i += actor.bounce == -1 ? (actor.frameWidth >> 1) - 7 : actor.frameWidth >> 1;
            j -= 14;
            // Mode 3 lobs with no extra speed.
            phase = 0;

            if (actor.spriteType == 10)
            {
                flag = spawnActor((byte)40, actor.spriteType, (byte)24, i, j, (byte)9, (short)1000, actor.minSpeed, actor.x > GameScreen.players[GameScreen.activePlayer].x ? (byte)-1 : (byte)1, (byte)2);
            }
            else
            {
                flag = spawnActor((byte)36, actor.spriteType, (byte)24, i, j, (byte)9, (short)1000, actor.minSpeed, actor.x > GameScreen.players[GameScreen.activePlayer].x ? (byte)-1 : (byte)1, (byte)2);
            }
        }
        else if (fireMode == 4)
        {
            i += actor.bounce == -1 ? (actor.frameWidth >> 1) - 7 : actor.frameWidth >> 1;
            j -= 14;
            // Mode 4 cycles phase from 0 through 3, 6, -2, 1, 4, then -2, 1, 4 repeating, giving
            // successive lobs different horizontal speeds; it advances even when the spawn fails.
            phase = (byte)(phase >= 4 ? -2 : phase + 3);

            if (actor.spriteType == 10)
            {
                flag = spawnActor((byte)40, actor.spriteType, (byte)24, i, j, (byte)9, (short)1000, actor.minSpeed, actor.x > GameScreen.players[GameScreen.activePlayer].x ? (byte)-1 : (byte)1, (byte)2);
            }
            else
            {
                flag = spawnActor((byte)36, actor.spriteType, (byte)24, i, j, (byte)9, (short)1000, actor.minSpeed, actor.x > GameScreen.players[GameScreen.activePlayer].x ? (byte)-1 : (byte)1, (byte)2);
            }
        }

        // nextInt() % 5 lies in -4 to 4, so sprite type 12 waits 16 to 24 frames and other sprite
        // types 46 to 54; mode 4 always waits 50.
        if (flag)
        {
            if (fireMode == 4)
            {
                actor.lifetime = 50;
            }
            else if (actor.spriteType == 12)
            {
                actor.lifetime = (byte)(20 + GameScreen.random.nextInt() % 5);
            }
            else
            {
                actor.lifetime = (byte)(50 + GameScreen.random.nextInt() % 5);
            }
        }

        return flag;
    }

    /**
     * Firing timer. In state 0, lifetime counts down and at 0 switches to state 1; the state-1
     * block then runs in the same call, so the actor fires on the frame the countdown ends.
     * actor.speed selects the fire mode.
     */
    private static void updateAlert(Actor actor)
    {
        if (actor.state == 0)
        {
            if (actor.lifetime == 0)
            {
                actor.state = 1;
            }
            else
            {
                --actor.lifetime;
            }
        }

        if (actor.state == 1)
        {
            if (actor.lifetime == 0)
            {
                // On success the attack animation is 4 when bounce is 1 and 5 otherwise, and every
                // sprite type but 12 switches to kind 0 until updateActor gives it a kind back. On
                // failure, such as a full pool, state returns to 0 with lifetime still 0, so the
                // attempt repeats next frame.
                if (fireProjectile(actor, actor.speed))
                {
                    Actor.setAnimation(actor, actor.bounce == 1 ? (byte)4 : (byte)5, true, (byte)1);

                    if (actor.spriteType != 12)
                    {
                        actor.kind = 0;
                    }
                }
                else
                {
                    actor.state = 0;
                }
            }
            else
            {
                --actor.lifetime;
            }
        }
    }

    /**
     * Reports false if either probe lands on a tile whose flags are 0 or 2, storing that tile's
     * pixel x in blockedTileX. y is the bottom edge and y - height the top. allowFall moves the
     * probes: for left and right the lower probe sits 2 pixels below y instead of 4 above it, and
     * for down the probe sits height below y instead of at y + step - 5. Any other direction
     * probes at (0, 0), and any exception counts as blocked.
     */
    private static boolean canMoveTo(int x, int y, short width, short height, byte step, byte direction, boolean allowFall)
    {
        boolean flag;
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;

        try
        {
            // Two probe points ahead of the actor in the given direction
            switch (direction)
            {
                case -2:
                    i = x + 2;
                    j = (allowFall ? y : y - height) - step;
                    k = x + width - 2;
                    l = j;
                    break;

                case -1:
                    i = x - step;
                    j = y - height;
                    k = i;
                    l = allowFall ? y + 2 : y - 4;
                    break;

                case 1:
                    i = x + width + step;
                    j = y - height;
                    k = i;
                    l = allowFall ? y + 2 : y - 4;
                    break;

                case 2:
                    i = x + 2;
                    j = allowFall ? y + height : y + step - 5;
                    k = x + width - 2;
                    l = j;
                    break;

                default:
                    break;
            }

            short tile1 = LevelLoader.tileMap[LevelLoader.tileIndexAt(i, j)];
            short tile2 = LevelLoader.tileMap[LevelLoader.tileIndexAt(k, l)];

            if (LevelLoader.getTileFlags(tile1) == 0 || LevelLoader.getTileFlags(tile1) == 2)
            {
                blockedTileX = LevelLoader.tileToPixelX(LevelLoader.tileIndexAt(i, j));
                return false;
            }

            if (LevelLoader.getTileFlags(tile2) == 0 || LevelLoader.getTileFlags(tile2) == 2)
            {
                blockedTileX = LevelLoader.tileToPixelX(LevelLoader.tileIndexAt(k, l));
                return false;
            }

            flag = true;
        }
        catch (Exception exception)
        {
            flag = false;
        }

        return flag;
    }

    /**
     * True when the tile under the center or left edge at footY has flags 2. There is no try
     * block, so a lookup exception reaches the caller.
     */
    private static boolean hasWallAt(int x, int footY, short frameWidth)
    {
        boolean flag = false;
        short centerTile = LevelLoader.tileMap[LevelLoader.tileIndexAt(x + (frameWidth >> 1), footY)];
        short leftTile = LevelLoader.tileMap[LevelLoader.tileIndexAt(x, footY)];
        flag = LevelLoader.getTileFlags(centerTile) == 2 || LevelLoader.getTileFlags(leftTile) == 2;
        return flag;
    }

    /**
     * Tests the raw tile values for 2, not their flags, under the center and left edge. An
     * exception during lookup leaves the result true, which ends a kind 8 to 10 shot.
     */
    private static boolean hasGroundAt(int x, int y, short frameWidth)
    {
        boolean flag = true;

        try
        {
            short centerTile = LevelLoader.tileMap[LevelLoader.tileIndexAt(x + (frameWidth >> 1), y)];
            short leftTile = LevelLoader.tileMap[LevelLoader.tileIndexAt(x, y)];

            if (centerTile != 2 && leftTile != 2)
            {
                flag = false;
            }
            else
            {
                flag = true;
            }
        }
        catch (Exception exception)
        {
        }

        return flag;
    }

    /**
     * Places a shot in the first slot that is empty or inactive, creating or reinitialising it.
     * When all ten slots are in use, it returns false. The owner type goes into flags, and
     * priority restarts at 0 so kind 9 and 10 arcs begin at the start of their tables.
     */
    private static boolean spawnActor(byte spriteType, byte ownerType, byte imageId, int startX, int startY, byte kind, short health, short strength, byte facing, byte alpha)
    {
        boolean flag = false;
        int i = 0;

        for (; i < actors.length; ++i)
        {
            if (!flag)
            {
                if (actors[i] == null)
                {
                    actors[i] = new Actor(spriteType, imageId, startX, startY, kind, (short)0, (byte)1, health, (short)0, strength, alpha);
                    flag = true;
                }
                else if (!actors[i].active)
                {
                    actors[i].init(spriteType, imageId, startX, startY, kind, (short)0, (byte)1, health, (short)0, strength, alpha);
                    flag = true;
                }
            }

            if (flag)
            {
                actors[i].flipped = true;
                actors[i].priority = 0;
                actors[i].alpha = alpha;
                actors[i].flags = ownerType;

                // Facing -1 sets weight -1 and animation 1; any other facing uses animation 0 and
                // leaves weight as the constructor or init set it.
                if (facing == -1)
                {
                    actors[i].weight = -1;
                    Actor.setAnimation(actors[i], (byte)1, true, (byte)-1);
                }
                else
                {
                    Actor.setAnimation(actors[i], (byte)0, true, (byte)-1);
                }

                break;
            }
        }

        return flag;
    }

    /**
     * Deactivates every pooled shot so spawnActor can reuse all slots; null slots are skipped.
     */
    public static void clearActive()
    {
        for (int i = 0; i < actors.length; ++i)
        {
            if (actors[i] != null)
            {
                actors[i].active = false;
                actors[i].flipped = false;
            }
        }
    }
}
