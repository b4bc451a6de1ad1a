/**
 * Plans and steps sprite movement on the tile map, working on the shared GameEngine.sprites array,
 * where slot 0 is the player. Computer units go through tickUnit, which alternates a replanning
 * pass (planMove) with range and line-of-sight checks (updateMovement). planMove scores candidate
 * tiles into the shared GameEngine.visited and pathParent arrays, links partner units through
 * state[13] and hands the chosen tile to GameEngine.pathTo. The player's two-tile move is set up
 * by tryMoveDirection, stepped by advancePosition until it reaches the stored target, then
 * returned to walking through activateUnit. startMove centres a sprite on its tile, picks a facing
 * for its throw animation and fires the scripts and messages bound to it; across methods the state
 * slots carry the contract: [6] is the action code, [10] a saved copy of it, [1] the direction and
 * [3]/[4] a target.
 */
public final class UnitAi
{
    /**
     * Scratch scores for the four neighbours of the cell planMove is expanding; each is recomputed
     * for every cell, so nothing carries over between cells or calls.
     */
    private static int costRight;
    private static int costDown;
    private static int costLeft;
    private static int costUp;

    static
    {
        int[] blankRow = new int[] { -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 };
        int[] blankColumn = new int[] { -2, -2, -2, -2, -2, -2 };
        int[][] rowTemplates = new int[][] { { 5, -2, -2, -2, -2, -2, -2, -2 }, { 0, -2, -2, -2, -2, -2, -2, -2 }, { 2, -2, -2, -2, -2, -2 },
                { 3, -2, -2, -2, -2, -2, -2, -2 }, { 4, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 }, { 6, -2, -2 } };
    }

    /**
     * Alternates two modes per call: a negative thinkDelay triggers a full replan and reloads the
     * delay to 1000, while any other value runs updateMovement, so the two never run in the same
     * tick.
     */
    public static final void tickUnit(int index)
    {
        AnimatedSprite sprite = GameEngine.sprites[index];

        if (sprite.thinkDelay < 0)
        {
            sprite.thinkDelay = 1000;
            planMove(index);
        }
        else
        {
            updateMovement(index);
        }
    }

    /**
     * Returns early unless the player is in range, in clear view and alive; only then, and only
     * once state[5] has gone negative, does the unit pick its next action.
     */
    public static final void updateMovement(int index)
    {
        AnimatedSprite sprite = GameEngine.sprites[index];

        // positions are 16.16 fixed point
        if (!GameEngine.isWithin(sprite.x - GameEngine.sprites[0].x, sprite.y - GameEngine.sprites[0].y, 327680))
        {
            // Beyond 327680 (5 << 16) of the player nothing else happens; the unit is only sent to
            // startDying when its state[16] is not 3 and the player's action is 2.
            if (sprite.state[16] != 3 && GameEngine.sprites[0].state[6] == 2 && !GameEngine.isWithin(sprite.x - GameEngine.sprites[0].x, sprite.y - GameEngine.sprites[0].y, 7))
            {
                GameEngine.startDying(index);
            }

            return;
        }

        if (!GameEngine.isClearBetween(index, 0, false))
        {
            return;
        }

        if (GameEngine.sprites[0].health <= 0)
        {
            return;
        }

        // The current action is copied into state[10] before setActorAction replaces it, the same
        // save slot that planMove and advancePosition read back.
        if (sprite.state[5] < 0)
        {
            sprite.state[10] = sprite.state[6];

            // A state[16] of 3 switches to action 7 only when the player is within 393216 (6 <<
            // 16), and otherwise keeps its action; any other value takes action 4 with state[11]
            // capped by Tables.kinds, e.g. a table value of 3 and state[15] of 5 give 3.
            if (sprite.state[16] == 3)
            {
                if (GameEngine.isClearBetween(index, 0, false) && GameEngine.isWithin(sprite.x - GameEngine.sprites[0].x, sprite.y - GameEngine.sprites[0].y, 393216))
                {
                    GameEngine.setActorAction(index, 7);
                    return;
                }
            }
            else
            {
                GameEngine.setActorAction(index, 4);
                sprite.state[11] = Math.min(Tables.kinds[sprite.state[16]], sprite.state[15]);
            }
        }
    }

    /**
     * Shows the pause text for an ability when its unlock bit is set and reports whether it did;
     * ability 6 never shows anything.
     */
    public static boolean useAbility(int ability)
    {
        if (ability == 6)
        {
            return false;
        }

        if (GameEngine.isUnlocked(ability))
        {
            GameEngine.messageDuration = 3000;
            GameEngine.textId = GameData.pauseTextIds[ability];
            GameEngine.openDialog(false);

            // The bit is cleared after showing, so the message appears once, e.g. ability 5 clears
            // bit 1 << 5 = 32; ability 8 keeps its bit and shows on every call.
            if (ability != 8)
            {
                GameEngine.unlockFlags &= ~(1 << ability);
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Breaks the partner link stored in state[13], where 0 means no partner, so sprite 0 can never
     * be a partner.
     */
    public static final void releaseLink(int index)
    {
        AnimatedSprite sprite = GameEngine.sprites[index];
        int linked = sprite.state[13];

        if (linked > 0)
        {
            // A partner held in action 8 by planMove goes back to action 2; its saved action in
            // state[10] is set to 2 in either case.
            if (GameEngine.sprites[linked].state[6] == 8)
            {
                GameEngine.sprites[linked].state[6] = 2;
            }

            GameEngine.sprites[linked].state[10] = 2;
            GameEngine.sprites[index].state[13] = 0;
        }
    }

    /**
     * Scores standing tiles next to nearby marker sprites, then paths the unit toward the best
     * one; returns true only when a path step was stored. A unit more than 14 tiles from the
     * player, or whose best tile cannot be reached, is passed to startDying.
     */
    public static final boolean planMove(int index)
    {
        AnimatedSprite unit = GameEngine.sprites[index];
        AnimatedSprite player = GameEngine.sprites[0];

        if (unit.health <= 0)
        {
            return false;
        }

        int tileCount = SpriteMap.mapWidth * SpriteMap.mapHeight;
        int playerX = player.x >> 16;
        int playerY = player.y >> 16;
        int unitTile = unit.tile;
        int distance = GameEngine.tileDistance(unitTile, player.tile);

        if (distance > 14)
        {
            GameEngine.startDying(index);
            return false;
        }

        // The same pair of findTarget checks is used below to pick a partner; when it already
        // holds for this unit's own position, nothing is planned and its state is left untouched.
        if (GameEngine.findTarget(0, playerX, playerY, index, unit.x >> 16, unit.y >> 16, false, 0) == 0 && GameEngine.findTarget(index, unit.x >> 16, unit.y >> 16, 0, playerX, playerY, false, 0) == 2)
        {
            return false;
        }

        // Action 2 is set only while scoring; the saved value is put back after the scan, so
        // callers see the original action.
        unit.state[10] = unit.state[6];
        unit.state[6] = 2;

        // Every tile starts at -100; scores are written only when they are 0 or more, so an
        // untouched tile loses to any scored one, and a best score below 0 means nothing was
        // scored.
        for (int i = GameEngine.visited.length; --i >= 0; GameEngine.visited[i] = -100)
        {
            ;
        }

        // -128 marks a tile as closed; other values are scores
        for (int spriteIndex = GameEngine.spriteCount; --spriteIndex >= 0;)
        {
            AnimatedSprite source = GameEngine.sprites[spriteIndex];

            // Only sprites whose event parameter 5 is 1 act as scoring sources, and only within 6
            // tiles of the unit and on a tile not yet closed.
            if (GameData.eventParams[source.type][5] == 1)
            {
                int sourceTile = source.tile;

                if (GameEngine.visited[sourceTile] != -128 && GameEngine.tileDistance(unitTile, sourceTile) <= 6)
                {
                    int originTile = sourceTile;
                    int mover = index;
                    AnimatedSprite origin = source;
                    AnimatedSprite moverSprite = GameEngine.sprites[mover];
                    AnimatedSprite playerSprite = GameEngine.sprites[0];
                    boolean playerInactive = playerSprite.state[6] != 2;
                    int cellCount = SpriteMap.mapWidth * SpriteMap.mapHeight;
                    int neighborTile = GameEngine.getNeighborTile(0);
                    int neighborX = neighborTile % SpriteMap.mapWidth;
                    int neighborY = neighborTile / SpriteMap.mapWidth;
                    int playerTileX = playerSprite.x >> 16;
                    int playerTileY = playerSprite.y >> 16;

                    // The scan starts on the source's own tile and walks left while tiles stay
                    // blocked, and in each column walks up while blocked, so it covers the blocked
                    // area above and left of the source; an unblocked source tile yields no cells.
                    for (int offsetX = 0; originTile - offsetX > 0 && SpriteMap.isBlocked(originTile - offsetX); ++offsetX)
                    {
                        int cellX = (origin.x >> 16) - offsetX;

                        for (int offsetY = 0; originTile - offsetX - offsetY * SpriteMap.mapWidth > 0 && SpriteMap.isBlocked(originTile - offsetX - offsetY * SpriteMap.mapWidth); ++offsetY)
                        {
                            int cellY = (origin.y >> 16) - offsetY;
                            int cell = cellY * SpriteMap.mapWidth + cellX;
                            // Each neighbour starts at minus four times its tile distance from the
                            // unit, so nearer tiles score higher, e.g. a distance of 3 starts at
                            // -12.
                            costLeft = -(GameEngine.tileDistance(moverSprite.tile, cell - 1) << 2);
                            costUp = -(GameEngine.tileDistance(moverSprite.tile, cell - SpriteMap.mapWidth) << 2);
                            costRight = -(GameEngine.tileDistance(moverSprite.tile, cell + 1) << 2);
                            costDown = -(GameEngine.tileDistance(moverSprite.tile, cell + SpriteMap.mapWidth) << 2);
                            int bonus = 0;

                            // The bonus adds 10 when the source's event parameter 7 is 0 and takes
                            // 5 when the cell is exactly the tile from getNeighborTile(0); it is
                            // added to all four neighbours after they are scored.
                            if (GameData.eventParams[origin.type][7] == 0)
                            {
                                bonus += 10;
                            }

                            if (Math.abs(cellX - neighborX) < 1 && Math.abs(cellY - neighborY) < 1)
                            {
                                bonus -= 5;
                            }

                            // Each direction is scored only when the neighbour stays inside the
                            // map; a neighbour that is closed, high-flagged or held by another
                            // unit is closed itself, so later cells skip it.
                            if (cell % SpriteMap.mapWidth != 0)
                            {
                                if (GameEngine.visited[cell - 1] != -128 && !SpriteMap.hasHighFlag(cell - 1) && isTileFree(mover, cell - 1))
                                {
                                    // A neighbour the player check does not rate 2 gains 20, while
                                    // one rated 2 loses 200, which keeps it below 0 and so never
                                    // stored; another 10 comes when the player's action is not 2
                                    // or the reverse check rates 2. Example: distance 2 gives -8 +
                                    // 20 + 10 + 10 bonus = 32.
                                    if (GameEngine.findTarget(0, playerTileX, playerTileY, mover, cellX - 1, cellY, true, cell) != 2)
                                    {
                                        costLeft += 20;
                                    }
                                    else
                                    {
                                        costLeft -= 200;
                                    }

                                    if (playerInactive || GameEngine.findTarget(mover, cellX - 1, cellY, 0, playerTileX, playerTileY, true, neighborTile) == 2)
                                    {
                                        costLeft += 10;
                                    }
                                }
                                else
                                {
                                    GameEngine.visited[cell - 1] = -128;
                                }
                            }

                            if (cell % SpriteMap.mapWidth != SpriteMap.mapWidth - 1)
                            {
                                if (GameEngine.visited[cell + 1] != -128 && !SpriteMap.hasHighFlag(cell + 1) && isTileFree(mover, cell + 1))
                                {
                                    if (GameEngine.findTarget(0, playerTileX, playerTileY, mover, cellX + 1, cellY, true, cell) != 2)
                                    {
                                        costRight += 20;
                                    }
                                    else
                                    {
                                        costRight -= 200;
                                    }

                                    if (playerInactive || GameEngine.findTarget(mover, cellX + 1, cellY, 0, playerTileX, playerTileY, true, neighborTile) == 2)
                                    {
                                        costRight += 10;
                                    }
                                }
                                else
                                {
                                    GameEngine.visited[cell + 1] = -128;
                                }
                            }

                            if (cell > SpriteMap.mapWidth)
                            {
                                if (GameEngine.visited[cell - SpriteMap.mapWidth] != -128 && !SpriteMap.hasHighFlag(cell - SpriteMap.mapWidth) && isTileFree(mover, cell - SpriteMap.mapWidth))
                                {
                                    if (GameEngine.findTarget(0, playerTileX, playerTileY, mover, cellX, cellY - 1, true, cell) != 2)
                                    {
                                        costUp += 20;
                                    }
                                    else
                                    {
                                        costUp -= 200;
                                    }

                                    if (playerInactive || GameEngine.findTarget(mover, cellX, cellY - 1, 0, playerTileX, playerTileY, true, neighborTile) == 2)
                                    {
                                        costUp += 10;
                                    }
                                }
                                else
                                {
                                    GameEngine.visited[cell - SpriteMap.mapWidth] = -128;
                                }
                            }

                            if (cell + SpriteMap.mapWidth < cellCount)
                            {
                                if (GameEngine.visited[cell + SpriteMap.mapWidth] != -128 && !SpriteMap.hasHighFlag(cell + SpriteMap.mapWidth) && isTileFree(mover, cell + SpriteMap.mapWidth))
                                {
                                    if (GameEngine.findTarget(0, playerTileX, playerTileY, mover, cellX, cellY + 1, true, cell) != 2)
                                    {
                                        costDown += 20;
                                    }
                                    else
                                    {
                                        costDown -= 200;
                                    }

                                    if (playerInactive || GameEngine.findTarget(mover, cellX, cellY + 1, 0, playerTileX, playerTileY, true, neighborTile) == 2)
                                    {
                                        costDown += 10;
                                    }
                                }
                                else
                                {
                                    GameEngine.visited[cell + SpriteMap.mapWidth] = -128;
                                }
                            }

                            // The expanded cell is closed before neighbours are written, so it can
                            // never be written again or chosen as the best tile.
                            GameEngine.visited[cell] = -128;
                            costLeft += bonus;
                            costRight += bonus;
                            costUp += bonus;
                            costDown += bonus;

                            // A neighbour keeps the highest non-negative score seen and records
                            // the expanded cell in pathParent, provided the source tile is not on
                            // the matching map edge. The largest possible score is 40, so the byte
                            // cast cannot wrap.
                            if (cell % SpriteMap.mapWidth != 0 && GameEngine.visited[cell - 1] != -128 && costLeft >= 0 && originTile % SpriteMap.mapWidth > 0 && GameEngine.visited[cell - 1] < costLeft)
                            {
                                GameEngine.visited[cell - 1] = (byte)costLeft;
                                GameEngine.pathParent[cell - 1] = (short)cell;
                            }

                            if (cell > SpriteMap.mapWidth && GameEngine.visited[cell - SpriteMap.mapWidth] != -128 && costUp >= 0 && originTile / SpriteMap.mapWidth > 0 && GameEngine.visited[cell - SpriteMap.mapWidth] < costUp)
                            {
                                GameEngine.visited[cell - SpriteMap.mapWidth] = (byte)costUp;
                                GameEngine.pathParent[cell - SpriteMap.mapWidth] = (short)cell;
                            }

                            if (cell % SpriteMap.mapWidth != SpriteMap.mapWidth - 1 && GameEngine.visited[cell + 1] != -128 && costRight >= 0 && originTile % SpriteMap.mapWidth < SpriteMap.mapWidth - 1 && GameEngine.visited[cell + 1] < costRight)
                            {
                                GameEngine.visited[cell + 1] = (byte)costRight;
                                GameEngine.pathParent[cell + 1] = (short)cell;
                            }

                            if (cell + SpriteMap.mapWidth < cellCount && GameEngine.visited[cell + SpriteMap.mapWidth] != -128 && costDown >= 0 && originTile / SpriteMap.mapWidth < SpriteMap.mapHeight - 1 && GameEngine.visited[cell + SpriteMap.mapWidth] < costDown)
                            {
                                GameEngine.visited[cell + SpriteMap.mapWidth] = (byte)costDown;
                                GameEngine.pathParent[cell + SpriteMap.mapWidth] = (short)cell;
                            }
                        }
                    }
                }
            }
        }

        // Scans from the last tile down with a strict comparison, so among equal scores the
        // highest tile index wins.
        byte bestScore = -128;
        int bestTile = -1;
        int scan = tileCount;

        while (--scan >= 0)
        {
            if (GameEngine.visited[scan] > bestScore)
            {
                bestScore = GameEngine.visited[scan];
                bestTile = scan;
            }
        }

        unit.state[6] = unit.state[10];

        // A unit with state[16] of 0 refuses any best tile more than 5 tiles away, without pathing
        // or dying.
        if (unit.state[16] == 0 && GameEngine.tileDistance(unitTile, bestTile) > 5)
        {
            return false;
        }
        else
        {
            // Choosing its own tile ends planning for a unit whose restored action is 2; otherwise
            // state[2] becomes -1, so the increment below leaves it at 0.
            if (bestTile == unitTile)
            {
                if (unit.state[6] == 2)
                {
                    return false;
                }

                unit.state[2] = -1;
            }

            GameEngine.setActorAction(index, 3);
            GameEngine.resetTimer(index, true);
            // The parent is read before pathTo runs: it is the blocked cell whose expansion
            // produced the best score, and it becomes destination[0] below.
            short pathStep = GameEngine.pathParent[bestTile];

            // A best score below 0 means no tile was scored and all stayed at -100, which, like a
            // failed path, ends in startDying.
            if (bestTile != -1 && bestScore >= 0 && GameEngine.pathTo(unit, bestTile % SpriteMap.mapWidth, bestTile / SpriteMap.mapWidth, -1))
            {
                // Units with state[16] of 2 or more and no partner claim the first other spawned
                // unit, scanning down from the last slot and skipping slot 0, that is unlinked, in
                // action 2 and passes the same checks as above; the partner is held in action 8
                // with state[5] zeroed until releaseLink frees it.
                if (unit.state[16] >= 2 && GameEngine.sprites[index].state[13] == 0)
                {
                    int currentPlayerX = GameEngine.sprites[0].x >> 16;
                    int currentPlayerY = GameEngine.sprites[0].y >> 16;

                    for (int slot = GameEngine.activeSpecials; --slot > 0;)
                    {
                        int candidate = GameEngine.spawnedIndices[slot];

                        if (candidate != index)
                        {
                            AnimatedSprite other = GameEngine.sprites[candidate];

                            if (other.state[13] == 0 && other.state[6] == 2 && GameEngine.findTarget(0, currentPlayerX, currentPlayerY, candidate, other.x >> 16, other.y >> 16, false, 0) == 0 && GameEngine.findTarget(candidate, other.x >> 16, other.y >> 16, 0, currentPlayerX, currentPlayerY, false, 0) == 2)
                            {
                                other.state[6] = 8;
                                other.state[5] = 0;
                                GameEngine.sprites[index].state[13] = candidate;
                                break;
                            }
                        }
                    }
                }

                // state[3] and state[4] get the parent cell's column and row, e.g. cell 53 on a
                // 20-wide map gives 13 and 2.
                unit.destination[0] = pathStep;
                unit.state[2]++;
                unit.state[3] = pathStep % SpriteMap.mapWidth;
                unit.state[4] = pathStep / SpriteMap.mapWidth;
                return true;
            }
            else
            {
                GameEngine.startDying(index);
                return false;
            }
        }
    }

    /**
     * A tile is free when no other spawned unit stands on it or is in action 3 with destination[1]
     * set to it; slot 0 of spawnedIndices is never checked.
     */
    private static boolean isTileFree(int mover, int tile)
    {
        int slot = GameEngine.activeSpecials;

        while (--slot > 0)
        {
            if (mover != GameEngine.spawnedIndices[slot])
            {
                AnimatedSprite other = GameEngine.sprites[GameEngine.spawnedIndices[slot]];

                if (other.tile == tile)
                {
                    return false;
                }

                if (other.state[6] == 3 && other.destination[1] == tile)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Moves the player toward the fixed-point target in state[3]/state[4] set by tryMoveDirection,
     * each axis by at most step and clamped so it never overshoots, then registers the sprite's
     * placement.
     */
    public static final void advancePosition(int index, int speedScale)
    {
        AnimatedSprite player = GameEngine.sprites[0];
        // The step is twice state[18] times speedScale, made positive, e.g. 4096 and 2 give 16384,
        // a quarter tile per call.
        int step = Math.abs(player.state[18] * speedScale << 1);
        boolean arrived = false;

        if (player.x < player.state[3])
        {
            player.x = Math.min(player.x + step, player.state[3]);
        }
        else if (player.x > player.state[3])
        {
            player.x = Math.max(player.x - step, player.state[3]);
        }

        if (player.y < player.state[4])
        {
            player.y = Math.min(player.y + step, player.state[4]);
        }
        else if (player.y > player.state[4])
        {
            player.y = Math.max(player.y - step, player.state[4]);
        }

        // On reaching the target, targeting is refreshed, the first sprite of type 1 to 4 in the
        // landing tile's chain takes kind 3 damage from the player's facing, and the player is set
        // to action 10 with moveMode 1.
        if (player.x == player.state[3] && player.y == player.state[4])
        {
            arrived = true;
            GameEngine.needsCameraReset = true;
            SpriteMap.hasSelection = true;
            GameEngine.dirty = true;
            GameEngine.findNearestTarget();
            int occupant = SpriteMap.spriteIndexAt((player.x >> 16) + (player.y >> 16) * SpriteMap.mapWidth);

            while (occupant != -1 && (GameEngine.sprites[occupant].type < 1 || GameEngine.sprites[occupant].type > 4))
            {
                occupant = SpriteMap.nextSpriteIndex(occupant);
            }

            if (occupant != -1)
            {
                GameEngine.targetLocked = true;
                GameEngine.applyDamage(occupant, 3, player.state[1], 0, 0);
            }

            player.moveMode = 1;
            player.state[6] = 10;
            GameEngine.actionDelay = 1;
            GameEngine.needsRedraw = true;
            GameEngine.actionPending = false;
            boolean pastPlayer;

            // The sprite to compare against is the current target, or the one saved by
            // tryMoveDirection when there is none.
            if (GameEngine.targetIndex == -1)
            {
                pastPlayer = isPastPlayer(GameEngine.vaultTarget, player.state[2]);
            }
            else
            {
                pastPlayer = isPastPlayer(GameEngine.targetIndex, player.state[2]);
            }

            // When that sprite lies beyond the player in the landing direction, the player turns
            // to face state[2] and tries to walk; otherwise it returns to its saved action, with a
            // saved 2 turned into 0.
            if (pastPlayer)
            {
                player.state[1] = player.state[2];
                activateUnit(0, player.state[1]);
                GameEngine.inputFlags = 0;
            }
            else
            {
                player.moveMode = 1;

                if (player.state[10] == 2)
                {
                    player.state[6] = 0;
                }
                else
                {
                    player.state[6] = player.state[10];
                }

                GameEngine.dirty = true;
            }
        }

        // The position is saved here and restored after placeSprite, so the adjustments below
        // change only where the sprite is registered, not its real position.
        int savedX = player.x;
        int savedY = player.y;
        int destinationTile = player.destination[0] + player.destination[1] * SpriteMap.mapWidth;

        // the position is moved only temporarily for placement and restored afterwards
        if (!arrived)
        {
            // Landing directions 0 and 4 use the destination column with a vertical offset of
            // 58982, or 72089 when only the left tile two rows down is high-flagged; landing 6 and
            // 2 take the else branch.
            if (player.state[2] != 6 && player.state[2] != 2)
            {
                if (player.state[2] == 0 || player.state[2] == 4)
                {
                    boolean leftFlag = SpriteMap.hasHighFlag((player.destination[1] + 2) * SpriteMap.mapWidth + player.destination[0] - 1);
                    boolean rightFlag = SpriteMap.hasHighFlag((player.destination[1] + 2) * SpriteMap.mapWidth + player.destination[0] + 1);

                    if (leftFlag && !rightFlag)
                    {
                        player.y = (player.destination[1] << 16) + 72089;
                    }
                    else
                    {
                        player.y = (player.destination[1] << 16) + 58982;
                    }

                    player.x = player.destination[0] << 16;

                    // The column shifts one tile right when the next tile has edge 0 and holds no
                    // hostile unit, or lacks that edge but is blocked; the check needs at least
                    // two columns of room to the right.
                    if (player.destination[0] < SpriteMap.mapWidth - 2)
                    {
                        if (SpriteMap.hasEdge(destinationTile + 1, 0))
                        {
                            if (!hasHostileUnit(destinationTile))
                            {
                                player.x += 65536;
                            }
                        }
                        else if (SpriteMap.isBlocked(destinationTile + 1))
                        {
                            player.x += 65536;
                        }
                    }

                    // Landing 0 adds a further 13107 to y when the tile below and to the left has
                    // edge 0.
                    if (player.state[2] == 0 && player.destination[0] > 0 && SpriteMap.hasEdge(destinationTile + SpriteMap.mapWidth - 1, 0))
                    {
                        player.y += 13107;
                    }
                }
            }
            else
            {
                // Landing 6 or 2 uses the same base y, and the row shifts one tile down under the
                // same edge and blocked rules applied to the tile below.
                player.y = (player.destination[1] << 16) + 58982;
                player.x = player.destination[0] << 16;

                if (player.destination[1] < SpriteMap.mapHeight - 2)
                {
                    if (SpriteMap.hasEdge(destinationTile + SpriteMap.mapWidth, 0))
                    {
                        if (!hasHostileUnit(destinationTile))
                        {
                            player.y += 65536;
                        }
                    }
                    else if (SpriteMap.isBlocked(destinationTile + SpriteMap.mapWidth))
                    {
                        player.y += 65536;
                    }
                }
            }
        }

        SpriteMap.placeSprite(index);
        player.x = savedX;
        player.y = savedY;
    }

    /**
     * True only for a blocked tile holding a sprite of type 5 to 14 or 25 and up, walking the
     * tile's sprite chain until one matches or it ends at -1.
     */
    private static boolean hasHostileUnit(int tile)
    {
        if (SpriteMap.isBlocked(tile))
        {
            for (int occupant = SpriteMap.spriteIndexAt(tile); occupant != -1; occupant = SpriteMap.nextSpriteIndex(occupant))
            {
                if (GameEngine.sprites[occupant].type == 6 || GameEngine.sprites[occupant].type >= 5 && GameEngine.sprites[occupant].type <= 14 || GameEngine.sprites[occupant].type >= 25)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Tells whether the sprite lies beyond the player along the direction: 0 means smaller y, 6
     * smaller x, 4 larger y, 2 larger x; -1 or any other direction gives false.
     */
    private static boolean isPastPlayer(int spriteIndex, int direction)
    {
        if (spriteIndex == -1)
        {
            return false;
        }

        switch (direction)
        {
            case 0:
                if (GameEngine.sprites[spriteIndex].y < GameEngine.sprites[0].y)
                {
                    return true;
                }

                break;

            case 6:
                if (GameEngine.sprites[spriteIndex].x < GameEngine.sprites[0].x)
                {
                    return true;
                }

                break;

            case 4:
                if (GameEngine.sprites[spriteIndex].y > GameEngine.sprites[0].y)
                {
                    return true;
                }

                break;

            case 2:
                if (GameEngine.sprites[spriteIndex].x > GameEngine.sprites[0].x)
                {
                    return true;
                }
        }

        return false;
    }

    /**
     * Tries to put a sprite into action 2 walking the given direction and returns whether it is
     * walking afterwards, which includes a sprite already walking when canWalk refuses.
     */
    public static final boolean activateUnit(int index, int direction)
    {
        if (GameEngine.sprites == null)
        {
            return false;
        }

        AnimatedSprite sprite = GameEngine.sprites[index];

        if (sprite == null)
        {
            return false;
        }

        if (GameEngine.canWalk(index, direction))
        {
            int previousState = sprite.state[6];
            sprite.state[6] = 2;

            // Side effects run only on the change into walking: units of type 1 to 4 reset their
            // timer and drop their partner, other types recheck zones, then facing and animation
            // are set.
            if (previousState != sprite.state[6])
            {
                if (sprite.type >= 1 && sprite.type <= 4)
                {
                    GameEngine.resetTimer(index, false);
                    releaseLink(index);
                }
                else
                {
                    GameEngine.checkZones(true);
                }

                sprite.state[1] = direction;
                // state[0] is the facing on a twelve-step scale, e.g. direction 6 gives 9; the
                // animation offset is direction / 2, from 0 to 3.
                sprite.state[0] = sprite.state[1] * 3 / 2;

                // Only the player with playerIndex 1 uses ANIM_WALK; every other case uses
                // ANIM_ALT_WALK.
                if (index == 0 && GameEngine.playerIndex == 1)
                {
                    sprite.setSequence(GameData.ANIM_WALK + sprite.state[1] / 2, -1);
                }
                else
                {
                    sprite.setSequence(GameData.ANIM_ALT_WALK + sprite.state[1] / 2, -1);
                }
            }
        }

        if (sprite.state[6] == 2)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Starts the player's two-tile move over a blocked tile in the given direction, returning true
     * once the move is set up for advancePosition.
     */
    public static final boolean tryMoveDirection(int direction)
    {
        AnimatedSprite player = GameEngine.sprites[0];

        // While walking, the direction must match; from action 1 it must also match, and the
        // facing in state[0] must lie in a window.
        if (player.state[6] == 2)
        {
            if (player.state[1] != direction)
            {
                return false;
            }
        }
        else
        {
            if (player.state[6] != 1)
            {
                return false;
            }

            if (player.state[1] != direction)
            {
                return false;
            }

            // The window runs from four to eight steps past the direction's facing, modulo 12:
            // direction 0 accepts facings 4 to 8, while direction 4 gives lower 10 and upper 2 and
            // so accepts 10, 11, 0, 1 and 2.
            int facing = direction * 3 / 2 % 12;
            int lower = (facing + 4) % 12;
            int upper = (lower + 4) % 12;

            if (lower > upper)
            {
                if (player.state[0] < lower && player.state[0] > upper)
                {
                    return false;
                }
            }
            else if (player.state[0] < lower || player.state[0] > upper)
            {
                return false;
            }
        }

        int offsetX = 0;
        int offsetY = 0;
        int tileStep = 1;
        int landingDirection = 6;
        int tileX = player.x >> 16;
        int tileY = player.y >> 16;

        // Each direction needs two tiles of room and sets the two-tile offset, the index step to
        // the tile being crossed and the opposite landing direction; direction 2 keeps the
        // defaults of step 1 and landing 6.
        switch (direction)
        {
            case 0:
                if (tileY < 2)
                {
                    return false;
                }

                offsetY = -2;
                tileStep = -SpriteMap.mapWidth;
                landingDirection = 4;
                break;

            case 6:
                if (tileX < 2)
                {
                    return false;
                }

                offsetX = -2;
                tileStep = -1;
                landingDirection = 2;
                break;

            case 4:
                if (tileY > SpriteMap.mapHeight - 3)
                {
                    return false;
                }

                offsetY = 2;
                tileStep = SpriteMap.mapWidth;
                landingDirection = 0;
                break;

            case 2:
                if (tileX > SpriteMap.mapWidth - 3)
                {
                    return false;
                }

                offsetX = 2;
        }

        // The adjacent tile must be blocked, the tile beyond it must not be high-flagged, and
        // canWalk must allow the direction.
        if (SpriteMap.isBlocked(player.tile + tileStep) && !SpriteMap.hasHighFlag(player.tile + tileStep * 2) && GameEngine.canWalk(0, direction))
        {
            // The current target is kept in vaultTarget for the arrival check, the action is saved
            // in state[10], and state[3]/state[4] receive the fixed-point landing point two tiles
            // away.
            GameEngine.vaultTarget = GameEngine.targetIndex;
            player.state[2] = landingDirection;
            player.state[10] = player.state[6];
            player.moveMode = 5;
            player.state[6] = 6;
            player.state[3] = player.x + (offsetX << 16);
            player.state[4] = player.y + (offsetY << 16);
            // destination holds the crossed tile's column and row, which advancePosition uses for
            // placement.
            player.destination[0] = (player.tile + tileStep) % SpriteMap.mapWidth;
            player.destination[1] = (player.tile + tileStep) / SpriteMap.mapWidth;
            player.setSequence(GameData.ANIM_LIFT + direction / 2, -1);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Centres the sprite on its tile and plays a throw animation in the clearest of four
     * directions; for non-player sprites it also fires matching scripts and may show an ability
     * message.
     */
    public static final void startMove(AnimatedSprite sprite, int index, int attacker, int kind, int extra)
    {
        int direction;

        // The preferred direction is even: the angle from the attacker divided by 3 then doubled,
        // e.g. 7 gives 4, or else the sprite's own direction rounded down to even.
        if (attacker != -1)
        {
            direction = GameEngine.angleTo(GameEngine.sprites[attacker].x, GameEngine.sprites[attacker].y, GameEngine.sprites[index].x, GameEngine.sprites[index].y) / 3 << 1;
        }
        else
        {
            direction = sprite.state[1] / 2 << 1;
        }

        int bestDirection = direction;
        int bestScore = Integer.MIN_VALUE;

        // try the four directions, starting with the preferred one
        for (int step = 0; step < 8; step += 2, direction += 2)
        {
            int tileX = sprite.x >> 16;
            int tileY = sprite.y >> 16;
            int aheadX = tileX;
            int aheadY = tileY;
            int sideX = 0;
            int sideY = 0;
            // Directions rotate by 2 modulo 8 from the preferred one; a direction too near the map
            // edge is skipped, and if all four are skipped the preferred one stays.
            direction %= 8;

            switch (direction)
            {
                case 0:
                    if (tileX <= 0 || tileY <= 1)
                    {
                        continue;
                    }

                    tileY--;
                    aheadY = tileY - 1;
                    sideX = -1;
                    break;

                case 2:
                    if (tileX >= SpriteMap.mapWidth - 2 || tileY >= SpriteMap.mapHeight - 1)
                    {
                        continue;
                    }

                    tileX++;
                    aheadX = tileX + 1;
                    sideY = 1;
                    break;

                case 4:
                    if (tileX >= SpriteMap.mapWidth - 1 || tileY >= SpriteMap.mapHeight - 2)
                    {
                        continue;
                    }

                    tileY++;
                    aheadY = tileY + 1;
                    sideX = 1;
                    break;

                case 6:
                    if (tileX <= 1 || tileY <= 0)
                    {
                        continue;
                    }

                    tileX--;
                    aheadX = tileX - 1;
                    sideY = -1;
                    break;

                default:
                    break;
            }

            // High-flagged tiles cost 50 for the next tile, 20 for the one after it, and 10 and 5
            // for the tiles beside those two.
            int score = 0;

            if (SpriteMap.hasHighFlag(tileY * SpriteMap.mapWidth + tileX))
            {
                score -= 50;
            }

            if (SpriteMap.hasHighFlag(aheadY * SpriteMap.mapWidth + aheadX))
            {
                score -= 20;
            }

            if (SpriteMap.hasHighFlag((tileY + sideY) * SpriteMap.mapWidth + (tileX + sideX)))
            {
                score -= 10;
            }

            if (SpriteMap.hasHighFlag((aheadY + sideY) * SpriteMap.mapWidth + (aheadX + sideX)))
            {
                score -= 5;
            }

            // A direction with no penalty is taken at once; otherwise the first highest score
            // wins, e.g. -20 beats a later -50.
            if (score == 0)
            {
                bestDirection = direction;
                break;
            }

            if (score > bestScore)
            {
                bestScore = score;
                bestDirection = direction;
            }
        }

        sprite.setSequence(GameData.ANIM_THROW + bestDirection / 2, 1);
        // Clearing the fraction and adding 32768 centres the sprite, e.g. 0x35A00 becomes 0x38000,
        // which is 3.5 tiles.
        sprite.x &= -65536;
        sprite.y &= -65536;
        sprite.x += 32768;
        sprite.y += 32768;
        SpriteMap.placeSprite(index);

        if (sprite.type >= 1 && sprite.type <= 4)
        {
            GameEngine.wakeNearby(index);
        }

        if (index != 0)
        {
            releaseLink(index);
            sprite.state[6] = 9;
            sprite.state[17] = 0;
            // All 64 script slots are checked; each of type 15 whose third value resolves to this
            // sprite triggers the event in its fourth value.
            int scriptSlot = 64;

            while (--scriptSlot >= 0)
            {
                int[] script;

                if ((script = GameEngine.scripts[scriptSlot]) != null && script[0] == 15 && index == GameEngine.indexOfSprite(script[2]))
                {
                    GameEngine.triggerEvent(script[3]);
                }
            }

            // Messages follow only when the player caused the move or kind is 5. Kind 3 shows
            // ability 5 when no target is locked, and otherwise ability 4 unless the player's
            // moveMode is 5; since useAbility clears the bit, each shows at most once.
            if (attacker == 0 || kind == 5)
            {
                switch (kind)
                {
                    case 3:
                        if (!GameEngine.targetLocked)
                        {
                            useAbility(5);
                            break;
                        }

                        if (GameEngine.sprites[0].moveMode != 5)
                        {
                            useAbility(4);
                            break;
                        }

                    case 5:
                    default:
                        break;

                    case 6:
                }
            }
        }
    }
}
