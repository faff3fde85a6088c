public final class EnemyAi
{
    public static byte[] bounceSteps = new byte[] {-5, -4, -3, -1, -1, 1, 1, 3, 4, 5};
    public static byte[] fallSteps = new byte[] {-1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1};
    public static Actor[] actors = new Actor[10];
    static byte phase = 0;
    public static short blockedTile = 0;
    public static byte maxTurns = 10;

    public static boolean updateActor(Actor actor)
    {
        boolean flag = false;

        if (actor.spriteType >= 5 && actor.spriteType <= 12)
        {
            updateAlert(actor);
        }

        if (actor.state == 6)
        {
            flag = Actor.updateAnimation(actor);
        }
        else
        {
            switch (actor.kind)
            {
                case 0:
                    flag = updateIdle(actor);
                    break;

                case 1:
                    flag = walkAndTurn(actor, true, true, false);
                    break;

                case 2:
                    flag = homeTowardPlayer(actor);
                    break;

                case 3:
                    flag = patrolStep(actor, false, (byte)1);
                    break;

                case 4:
                    flag = patrolStep(actor, true, (byte)0);
                    break;

                case 5:
                    aimAtPlayer(actor);
                    break;

                case 6:
                    flag = walkAndTurn(actor, false, true, true);
                    break;

                case 7:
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
                    if (canMoveTo(actor.x, actor.y, actor.frameWidth, actor.frameHeight, actor.alpha, actor.weight, true))
                    {
                        actor.prevX = actor.x;
                        actor.x += actor.weight * actor.alpha;
                        actor.prevY = actor.y;
                        for (int j = 0; j < LevelLoader.turretCount; ++j)
                        {
                            if (actor.spriteType != 34 && GameScreen.keyHit(LevelLoader.turretActors[j], actor))
                            {
                                actor.flipped = false;
                                actor.active = false;
                            }
                        }

                        actor.baseWidth = actor.frameWidth;

                        if (actor.isInWater() || hasGroundAt(actor.x, actor.y, actor.frameWidth))
                        {
                            if (actor.isInWater())
                            {
                                actor.snapToGround();
                            }

                            if (!GameScreen.keyHit(GameScreen.players[GameScreen.activePlayer], actor) && (GameScreen.players[GameScreen.inactivePlayer] == null || !GameScreen.keyHit(GameScreen.players[GameScreen.inactivePlayer], actor)))
                            {
                                actor.flipped = false;
                                actor.active = false;

                                for (int k = 0; k < LevelLoader.type1Actors.length; ++k)
                                {
                                    if (LevelLoader.type1Actors[k] != null && LevelLoader.type1Actors[k].state != 6 && GameScreen.keyHit(actor, LevelLoader.type1Actors[k]))
                                    {
                                        actor.flipped = true;
                                        actor.active = true;
                                    }
                                }
                            }

                            if (actor.spriteType == 34)
                            {
                                byte byte0 = LevelLoader.addActor((byte)5, (byte)31, (byte)7, actor.x, actor.y, (byte)100, (short)0, (byte)0, (short)0, (short)0, (short)0, (byte)0);

                                if (byte0 != -1)
                                {
                                    Actor.setAnimation(LevelLoader.type5Actors[byte0], (byte)0, true, (byte)-1);
                                    LevelLoader.type5Actors[byte0].flipped = true;
                                }
                            }
                        }
                    }
                    else
                    {
                        actor.flipped = false;
                        actor.active = false;
                        if (actor.spriteType == 34)
                        {
                            byte byte1 = LevelLoader.addActor((byte)5, (byte)31, (byte)7, actor.weight == -1 ? blockedTile + 20 - 4 : blockedTile, actor.y, (byte)100, (short)0, (byte)0, (short)0, (short)0, (short)0, (byte)0);

                            if (byte1 != -1)
                            {
                                Actor.setAnimation(LevelLoader.type5Actors[byte1], (byte)0, true, (byte)-1);
                                LevelLoader.type5Actors[byte1].flipped = true;
                            }
                        }
                    }

                    actor.frameValue = Actor.frameData[actor.spriteType][actor.animId][actor.frameIndex];
                    actor.frameWidth = Actor.getFrameValue(actor.spriteType, actor.frameValue, 2);
                    actor.frameHeight = Actor.getFrameValue(actor.spriteType, actor.frameValue, 3);
                    flag = Actor.updateAnimation(actor);
                    break;

                case 9:
                    if (canMoveTo(actor.x, actor.y, actor.frameWidth, actor.frameHeight, (byte)(actor.alpha + phase), actor.weight, false))
                    {
                        actor.prevX = actor.x;
                        actor.x += actor.weight * ((actor.alpha << 1) + phase);
                        actor.offsetX = actor.x;
                        actor.prevY = actor.y;
                        actor.offsetY = actor.y;

                        if (actor.priority < bounceSteps.length)
                        {
                            actor.y += bounceSteps[actor.priority] * actor.alpha;
                            ++actor.priority;
                        }
                        else
                        {
                            actor.y += bounceSteps[actor.priority - 1] * actor.alpha;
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

                            if (!GameScreen.keyHit(GameScreen.players[GameScreen.activePlayer], actor) && (GameScreen.players[GameScreen.inactivePlayer] == null || !GameScreen.keyHit(GameScreen.players[GameScreen.inactivePlayer], actor)))
                            {
                                actor.flipped = false;
                                actor.active = false;

                                byte byte2 = LevelLoader.addActor((byte)5, actor.spriteType, (byte)24, actor.x, actor.y, (byte)100, (short)0, (byte)0, (short)0, (short)0, (short)0, (byte)0);

                                if (byte2 != -1)
                                {
                                    if (actor.weight == -1)
                                    {
                                        Actor.setAnimation(LevelLoader.type5Actors[byte2], (byte)1, true, (byte)-1);
                                    }
                                    else
                                    {
                                        Actor.setAnimation(LevelLoader.type5Actors[byte2], (byte)0, true, (byte)-1);
                                    }

                                    LevelLoader.type5Actors[byte2].flipped = true;
                                }
                            }
                        }
                    }
                    else
                    {
                        actor.flipped = false;
                        actor.active = false;

                        byte byte3 = LevelLoader.addActor((byte)5, actor.spriteType, (byte)24, actor.x, actor.y, (byte)100, (short)0, (byte)0, (short)0, (short)0, (short)0, (byte)0);

                        if (byte3 != -1)
                        {
                            if (actor.weight == -1)
                            {
                                Actor.setAnimation(LevelLoader.type5Actors[byte3], (byte)1, true, (byte)-1);
                            }
                            else
                            {
                                Actor.setAnimation(LevelLoader.type5Actors[byte3], (byte)0, true, (byte)-1);
                            }

                            LevelLoader.type5Actors[byte3].flipped = true;
                        }
                    }

                    flag = Actor.updateAnimation(actor);
                    break;

                case 10:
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
                    flag = wanderAndTurn(actor);
                    break;

                case 12:
                    flag = wanderAndTurn(actor);
                    break;

                case 13:
                    flag = bounceMove(actor, false);
                    break;

                case 14:
                    flag = patrolStep(actor, false, (byte)2);
                    break;

                case 100:
                    if (flag = Actor.updateAnimation(actor))
                    {
                        actor.flipped = false;
                    }

                    break;

                default:
                    flag = updateIdle(actor);
                    break;
            }
        }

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

    private static boolean updateIdle(Actor actor)
    {
        return Actor.updateAnimation(actor);
    }

    private static boolean patrolStep(Actor actor, boolean canClimb, byte axis)
    {
        if (canClimb)
        {
            int i = actor.y;

            if (actor.damage == 0)
            {
                i += (actor.gravityDir >> 1) * actor.alpha;
            }

            actor.setPosition(actor.x, i);

            if (Math.abs(actor.y - actor.startY) >= actor.size || !canMoveTo(actor.x, actor.y, actor.frameWidth, actor.frameHeight, actor.alpha, actor.gravityDir, true) || i <= 20 || i >= LevelLoader.levelHeight - 20)
            {
                if (actor.damage < maxTurns)
                {
                    ++actor.damage;
                }
                else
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

                    actor.damage = 0;
                }
            }
        }
        else
        {
            int j;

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
                        Actor.setAnimation(actor, actor.weight == 1 ? (byte)0 : (byte)1, true, (byte)-1);
                        actor.damage = 0;
                    }
                }
            }
            else
            {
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

        if (Math.abs(actor.x - actor.startX) >= 2 * actor.size || actor.x - actor.startX <= 0)
        {
            actor.weight *= -1;
            Actor.setAnimation(actor, actor.weight == 1 ? (byte)0 : (byte)1, true, (byte)-1);
        }

        return Actor.updateAnimation(actor);
    }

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
            Actor.setAnimation(actor, actor.bounce == 1 ? (byte)0 : (byte)1, true, (byte)-1);
            actor.state = 0;
        }

        return Actor.updateAnimation(actor);
    }

    private static boolean bounceMove(Actor actor, boolean tracks)
    {
        if (actor.state == 0)
        {
            if (actor.bounce != -1)
            {
                actor.bounce = -1;
            }

            if (actor.y + actor.gravityDir < actor.startY || actor.y + actor.gravityDir > actor.startY + (actor.size / 20 - 1 + GameScreen.bonusCount) * 5)
            {
                actor.gravityDir *= -1;
            }

            actor.setPosition(actor.x, actor.y + actor.gravityDir);

            for (int i = 0; i < actor.size / 20; ++i)
            {
                if (GameScreen.segmentY[i] + GameScreen.segmentX[i] < actor.startY || GameScreen.segmentY[i] + GameScreen.segmentX[i] > actor.startY + (actor.size / 20 - 1 + GameScreen.bonusCount) * 5)
                {
                    GameScreen.segmentX[i] *= -1;
                }

                GameScreen.segmentY[i] = (short)(GameScreen.segmentY[i] + GameScreen.segmentX[i]);
            }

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

    private static boolean homeTowardPlayer(Actor actor)
    {
        short word0 = (short)actor.x;
        short word1 = (short)actor.y;
        byte byte0 = actor.weight;

        if (actor.x > GameScreen.players[GameScreen.activePlayer].x)
        {
            word0 = (short)(actor.x - actor.alpha);
        }
        else if (actor.x < GameScreen.players[GameScreen.activePlayer].x)
        {
            word0 = (short)(actor.x + actor.alpha);
        }

        if (actor.y > GameScreen.players[GameScreen.activePlayer].y)
        {
            word1 = (short)(actor.y - actor.alpha);
        }
        else
        {
            word1 = (short)(actor.y + actor.alpha);
        }

        if (word0 != actor.x)
        {
            actor.weight = word0 < actor.x ? (byte)-1 : (byte)1;
        }

        if (byte0 != actor.weight)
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

        if (canMoveTo(word0, actor.y, actor.frameWidth, (byte)(actor.frameHeight - 2), actor.alpha, actor.weight, false))
        {
            actor.setPosition(word0, actor.y);
        }

        if (word1 < actor.y)
        {
            byte0 = -2;
        }
        else
        {
            byte0 = 2;
        }

        if (actor.y == word1 || canMoveTo(actor.x, word1, actor.frameWidth, (byte)(actor.frameHeight - 2), actor.alpha, byte0, false))
        {
            actor.setPosition(actor.x, word1);
        }

        return Actor.updateAnimation(actor);
    }

    private static void aimAtPlayer(Actor actor)
    {
        try
        {
            if (Math.abs(GameScreen.players[GameScreen.activePlayer].renderX - actor.x) >= actor.size)
            {
                actor.alpha = (byte)(GameScreen.players[GameScreen.activePlayer].renderX - actor.x);
            }

            if (actor.alpha == GameScreen.players[GameScreen.activePlayer].alpha && Math.abs(GameScreen.players[GameScreen.activePlayer].renderY - actor.y) >= actor.size)
            {
                actor.alpha = (byte)(GameScreen.players[GameScreen.activePlayer].renderY - actor.y);
            }

            if (actor.alpha < 0)
            {
                actor.alpha *= -1;
            }

            if (actor.alpha > GameScreen.players[GameScreen.activePlayer].alpha << 1)
            {
                actor.alpha >>= 1;
            }

            int i = GameScreen.random.nextInt() % (actor.alpha >> 1);
            int j = GameScreen.random.nextInt() % (actor.alpha >> 1);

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

    private static boolean fireProjectile(Actor actor, byte byte0)
    {
        boolean flag = false;
        int i = actor.x;
        int j = actor.y;

        if (byte0 == 2)
        {
            byte byte1 = -1;
            byte byte2 = 0;

            if (actor.spriteType == 5)
            {
                i += actor.bounce == -1 ? -10 : actor.frameWidth - 5;
                j -= 16;
                byte1 = 35;
                byte2 = 6;
            }
            else if (actor.spriteType == 7)
            {
                i += actor.bounce == -1 ? -10 : actor.frameWidth - 5;
                j -= 20;
                byte1 = 37;
                byte2 = 6;
            }
            else if (actor.spriteType == 8)
            {
                i += actor.bounce == -1 ? -10 : actor.frameWidth - 5;
                j -= 20;
                byte1 = 38;
                byte2 = 6;
            }
            else if (actor.spriteType == 9)
            {
                i += actor.bounce == -1 ? -10 : actor.frameWidth - 5;
                j -= 20;
                byte1 = 39;
                byte2 = 6;
            }
            else if (actor.spriteType == 11)
            {
                i += actor.bounce == -1 ? -5 : actor.frameWidth - 10;
                j -= 8;
                byte1 = 41;
                byte2 = 6;
            }
            else if (actor.spriteType == 12)
            {
                i += actor.bounce == -1 ? -5 : actor.frameWidth - 10;
                j -= 8;
                byte1 = 41;
                byte2 = 6;
            }
            else
            {
                // Other sprite types have no projectile
                return false;
            }

            flag = spawnActor(byte1, actor.spriteType, (byte)24, i, j, (byte)8, (short)1000, actor.minSpeed, actor.bounce, byte2);
        }
        else if (byte0 == 3)
        {
            i += actor.bounce == -1 ? (actor.frameWidth >> 1) - 7 : actor.frameWidth >> 1;
            j -= 14;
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
        else if (byte0 == 4)
        {
            i += actor.bounce == -1 ? (actor.frameWidth >> 1) - 7 : actor.frameWidth >> 1;
            j -= 14;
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

        if (flag)
        {
            if (byte0 == 4)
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

    private static boolean canMoveTo(int offsetX, int offsetY, short minY, short maxX, byte minW, byte maxH, boolean allowFall)
    {
        boolean flag;
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;

        try
        {
            // Two probe points ahead of the actor in the given direction
            switch (maxH)
            {
                case -2:
                    i = offsetX + 2;
                    j = (allowFall ? offsetY : offsetY - maxX) - minW;
                    k = offsetX + minY - 2;
                    l = j;
                    break;

                case -1:
                    i = offsetX - minW;
                    j = offsetY - maxX;
                    k = i;
                    l = allowFall ? offsetY + 2 : offsetY - 4;
                    break;

                case 1:
                    i = offsetX + minY + minW;
                    j = offsetY - maxX;
                    k = i;
                    l = allowFall ? offsetY + 2 : offsetY - 4;
                    break;

                case 2:
                    i = offsetX + 2;
                    j = allowFall ? offsetY + maxX : offsetY + minW - 5;
                    k = offsetX + minY - 2;
                    l = j;
                    break;

                default:
                    break;
            }

            short word0 = LevelLoader.tileMap[LevelLoader.tileIndexAt(i, j)];
            short word1 = LevelLoader.tileMap[LevelLoader.tileIndexAt(k, l)];

            if (LevelLoader.getTileFlags(word0) == 0 || LevelLoader.getTileFlags(word0) == 2)
            {
                blockedTile = LevelLoader.tileToPixelX(LevelLoader.tileIndexAt(i, j));
                return false;
            }

            if (LevelLoader.getTileFlags(word1) == 0 || LevelLoader.getTileFlags(word1) == 2)
            {
                blockedTile = LevelLoader.tileToPixelX(LevelLoader.tileIndexAt(k, l));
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

    private static boolean hasWallAt(int aX, int footY, short frameWidth)
    {
        boolean flag = false;
        short word0 = LevelLoader.tileMap[LevelLoader.tileIndexAt(aX + (frameWidth >> 1), footY)];
        short word1 = LevelLoader.tileMap[LevelLoader.tileIndexAt(aX, footY)];
        flag = LevelLoader.getTileFlags(word0) == 2 || LevelLoader.getTileFlags(word1) == 2;
        return flag;
    }

    private static boolean hasGroundAt(int aX, int aY, short frameWidth)
    {
        boolean flag = true;

        try
        {
            short word0 = LevelLoader.tileMap[LevelLoader.tileIndexAt(aX + (frameWidth >> 1), aY)];
            short word1 = LevelLoader.tileMap[LevelLoader.tileIndexAt(aX, aY)];

            if (word0 != 2 && word1 != 2)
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

    private static boolean spawnActor(byte kind, byte type, byte group, int startX, int startY, byte hp, short speed, short w, byte facing, byte alpha)
    {
        boolean flag = false;
        int i = 0;

        for (; i < actors.length; ++i)
        {
            if (!flag)
            {
                if (actors[i] == null)
                {
                    actors[i] = new Actor(kind, group, startX, startY, hp, (short)0, (byte)1, speed, (short)0, w, alpha);
                    flag = true;
                }
                else if (!actors[i].active)
                {
                    actors[i].init(kind, group, startX, startY, hp, (short)0, (byte)1, speed, (short)0, w, alpha);
                    flag = true;
                }
            }

            if (flag)
            {
                actors[i].flipped = true;
                actors[i].priority = 0;
                actors[i].alpha = alpha;
                actors[i].flags = type;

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
