/*
 * The gameplay of state 31. GameData's loader builds a level through createSprite and the other
 * setup calls, and each tick update moves the player from the held keys, runs UnitAi for the
 * actors, counts the day clock and answers with an exit code. render draws the map through
 * SpriteMap and a small HUD. The engine also keeps the saved progress and a few values the menus
 * and DCDay read (hour, clock format, font, timer).
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All static. Positions are 16.16 fixed point map coordinates, cells are col + row * mapWidth,
 * directions are 0 (-y), 2 (+x), 4 (+y) and 6 (-x), angles are twelfths with 0 along -y.
 */
public final class GameEngine {
    /** Record store holding firstRun, progress, level and unlockFlags. */
    private static final String STORE = "GameSRS";
    /** Music resource ids (gameplay, menu, intro); any other id is a one-shot sound. */
    private static final int MUSIC_FIRST = 65539, MUSIC_LAST = 65541;
    /** Exit codes: a won hour goes to the result screen 32, a lost one to the game over menu. */
    private static final int EXIT_WON = 32, EXIT_LOST = 1002;
    /** Exit code once the trial gate's play time is used up: GameData shows its final notice. */
    private static final int EXIT_TRIAL_OVER = 1005;
    private static final int PLAYER_HEALTH = 10;
    /** Player speed in 16.16 units per ms (state[18]); actors get 85 from the loader. */
    private static final int PLAYER_SPEED = 130;
    /** Every one-time hint pending. */
    private static final int ALL_HINTS = 0x1ff;
    /** Map pieces in pack r1: ground, wall top, wall faces, ring pointer, goal cell. */
    private static final int GROUND_IMAGE = 65721, WALL_TOP_IMAGE = 65723, WALL_RIGHT_FACE = 65725,
            WALL_LEFT_FACE = 65726, RING_POINTER = 65727, GOAL_IMAGE = 65728;
    /** Ground tile id the goal cell gets. */
    private static final int GOAL_TILE = 127;
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DY = {-1, 0, 1, 0};

    // Host, menus and DCDay
    /** Pending exit code of update; 1000 means none. */
    public static int nextScreen = 1000;
    /** 0 while playing, 4 once the hour is won or lost (no music). */
    public static int gameState;
    /** The hour being played, 0 to clockHours - 1; clockHours once the last one is won. */
    public static byte hour;
    /** Number of hours in a day; 24 gives one-hour slots. */
    public static int clockHours = 24;
    /** Game minutes played in the hour, -1 before the clock starts. */
    public static int minute = -1;
    /** Set when the level was chosen from the hour menu. */
    public static boolean fromHourMenu;
    /** Highest unlocked hour, the hour to continue from, and the hints option. Saved. */
    public static int progress;
    public static int level;
    public static boolean firstRun = true;
    /** DCDay's node-switch countdown in ms; DCDay counts it down. */
    public static int timer;
    /** Colour of DCDay's time hint bar. */
    public static int barColor = 0x3366cc;
    public static Font font;
    public static int coins;
    public static int randomSeed;

    // Level setup
    public static short[][][] mapTiles;
    public static short[][][] mapOverlays;
    public static AnimatedSprite[] sprites;
    public static AnimatedSprite[] shadowSprites;
    /** The same array as shadowSprites, under SpriteMap's name. */
    public static AnimatedSprite[] statusSprites;
    public static int spriteCount;
    /** Sprite indices of the units; slot 0 is the player. */
    public static int[] spawnedIndices = new int[440];
    public static int activeSpecials;
    public static int specialCount;
    public static byte[][] triggerZones;
    public static int triggerCount;
    public static int[][] scripts = new int[64][];
    private static int scriptCount;
    /** Level clock in ms, counting down. */
    public static int dayClock;
    private static int clockStart;
    public static int goalX, goalY, homeX, homeY;
    public static int ammo, enemyCount, maxEnemies;
    public static int rageTimer, damageTimer, messageTimer, eventTimer, transitionTime;
    public static int cameraFrom, cameraTo;
    public static int[] scroll = new int[2];
    public static boolean transitionDone, compactBars, pendingStart, needsCameraReset;

    // Input
    public static int inputFlags;
    public static int keyMask = 255;
    public static boolean lockInput;

    // Units
    public static byte[] visited;
    public static short[] pathParent;
    private static short[] queue;
    public static int targetIndex = -1;
    public static int vaultTarget;
    public static boolean targetLocked;
    public static int playerIndex;
    public static boolean dirty, needsRedraw, actionPending;
    public static int actionDelay;
    /** One-time hints still to show, one bit each. Saved. */
    public static int unlockFlags = ALL_HINTS;
    public static int textId = -1;
    /** How long the next message stays, in ms. */
    public static int messageDuration;

    // Drawing
    public static Image[] images;
    public static AnimatedSprite[] fxSprites;
    public static AnimatedSprite[] decorSprites;
    public static AnimatedSprite pointer;
    public static int frameClock;
    public static int interpX, interpY;

    private static int endCode, endTimer, lastCell;
    /** Milliseconds played in this run, counted while the trial gate has a play time. */
    private static int playedMillis;

    private GameEngine() {
    }

    /** Creates the font and GameData's flag arrays. Safe to call again. */
    public static void initLookupTables() {
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            MenuList.setFonts(font, Font.getDefaultFont(), font);
        }
        if (GameData.flagsSet == null) {
            GameData.flagsSet = new boolean[256];
            GameData.eventsFired = new boolean[256];
        }
    }

    /** Reads the saved record; without one the defaults stay. */
    public static void loadOptions() {
        byte[] data = Display.readRecord(STORE);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                firstRun = in.readBoolean();
                progress = in.readInt();
                level = in.readInt();
                unlockFlags = in.readInt();
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(firstRun);
            out.writeInt(progress);
            out.writeInt(level);
            out.writeInt(unlockFlags);
            out.close();
        } catch (IOException e) {
        }
        Display.saveRecord(STORE, bytes.toByteArray(), 1);
    }

    /** Starts the game over: no hour won, every hint pending again. */
    public static void resetAndSave() {
        progress = 0;
        level = 0;
        unlockFlags = ALL_HINTS;
        save();
    }

    /**
     * Reads the labels of the commands that Display.registerItem holds again, in the current
     * language, from the text ids kept under the commands' own ids. The HUD fetches its texts when
     * it draws.
     */
    public static void loadTexts() {
        for (Enumeration e = Display.objectCache.keys(); e.hasMoreElements();) {
            Integer id = (Integer) e.nextElement();
            if ((id.intValue() & 0xff000000) == 0) {
                int key = ((Integer) Display.objectCache.get(id)).intValue();
                Display.objectCache.put(new Integer(id.intValue() | 0x01000000), Display.getString(key));
            }
        }
    }

    /** The level block to load. */
    public static int getHour() {
        return hour;
    }

    /** Plays a resource; id -1 stops the music. Music replaces the music playing. */
    public static void playSound(int id, int loops) {
        if (id == -1) {
            Display.stopBackground();
        } else if (Display.musicVolume != 0) {
            if (id >= MUSIC_FIRST && id <= MUSIC_LAST) {
                Display.stopBackground();
                Display.backgroundClip = Display.playClip(id, loops);
            } else {
                Display.playClip(id, loops);
            }
        }
    }

    public static void setSeed(long seed) {
        randomSeed = (int) seed;
    }

    /** Next value, 0 to 32767, of the generator seeded by randomSeed. */
    public static int nextRandom() {
        randomSeed = randomSeed * 1103515245 + 12345;
        return randomSeed >>> 16 & 0x7fff;
    }

    // ---- level setup, in the loader's order ----

    public static void clearScripts() {
        for (int i = scripts.length; --i >= 0;) {
            scripts[i] = null;
        }
        scriptCount = 0;
    }

    /** Nothing is raging at level start. */
    public static void endRage() {
        rageTimer = 0;
    }

    /** Sizes the per-cell scratch arrays to the map SpriteMap.init has just set. */
    public static void allocateGrid() {
        int cells = SpriteMap.mapWidth * SpriteMap.mapHeight;
        visited = new byte[cells];
        pathParent = new short[cells];
        queue = new short[cells];
    }

    /**
     * Creates and places a sprite of the type (a row of GameData.eventParams) with the frames of
     * tileTable row animRow, in the next free slot. Units (types 0 to 4) stand in the cell centre
     * and get an overlay sprite from overlayRows.
     */
    public static int createSprite(int tileX, int tileY, int type, int animRow) {
        int i = spriteCount++;
        int[] info = GameData.eventParams[type];
        if (mapTiles[animRow] == null) {
            mapTiles[animRow] = AnimatedSprite.decodeFrames(GameData.tileTable[animRow]);
        }
        AnimatedSprite s = new AnimatedSprite(mapTiles[animRow], true);
        sprites[i] = s;
        s.type = type;
        s.state = new int[19];
        s.destination = new int[3];
        s.x = tileX << 16;
        s.y = tileY << 16;
        s.active = 1;
        s.spanX = info[2];
        s.spanY = info[3];
        s.health = type == 0 ? PLAYER_HEALTH : info[8];
        if (info[4] == 1) {
            s.x |= 0x8000;
            s.y |= 0x8000;
            if (mapOverlays[info[11]] == null) {
                mapOverlays[info[11]] = AnimatedSprite.decodeFrames(GameData.overlayRows[info[11]]);
            }
            shadowSprites[i] = new AnimatedSprite(mapOverlays[info[11]], true);
            statusSprites = shadowSprites;
            s.state[9] = i;
            s.state[18] = PLAYER_SPEED;
            s.thinkDelay = 1000;
            s.moveMode = 1;
            spawnedIndices[activeSpecials++] = i;
        }
        s.tile = -1;
        SpriteMap.placeSprite(i);
        return i;
    }

    public static void registerScript(int[] script) {
        if (scriptCount < scripts.length) {
            scripts[scriptCount++] = script;
        }
    }

    /** A zone is x, y, width, height (cells) and the event it fires once when the player enters. */
    public static void registerTrigger(byte[] zone) {
        if (triggerCount < triggerZones.length) {
            triggerZones[triggerCount++] = zone;
        }
    }

    /** Sets an actor's action state and shows it standing in its direction. */
    public static void setActorState(int index, int st) {
        AnimatedSprite s = sprites[index];
        s.state[6] = st;
        s.state[0] = s.state[1] * 3 / 2;
        s.setSequence(GameData.ANIM_STAND + s.state[1] / 2, -1);
        shadowSprites[s.state[9]].setSequence(GameData.ANIM_STAND + s.state[1] / 2, -1);
    }

    /**
     * Creates the fixed sprites: slots 416 to 423 are ring markers, 416 rings the goal, whose cell
     * also gets the goal ground. Cover (eventParams column 5) blocks its cells, so the player can
     * vault it and actors hide at it.
     */
    public static void initSprites() {
        for (int i = 416; i < 424; i++) {
            sprites[i] = new AnimatedSprite(AnimatedSprite.decodeFrame(-1), true);
            sprites[i].state = new int[19];
            sprites[i].active = 0;
        }
        AnimatedSprite goal = sprites[416];
        goal.active = 1;
        goal.state[0] = goalX << 16 | 0x8000;
        goal.state[1] = goalY << 16 | 0x8000;
        goal.state[4] = 1;
        SpriteMap.fillCells(goalX, goalY, 1, 1, GOAL_TILE);
        GameData.flagsSet[GOAL_TILE] = true;
        if (pointer == null) {
            pointer = new AnimatedSprite(AnimatedSprite.decodeFrame(RING_POINTER), true);
        }
        for (int i = 0; i < spriteCount; i++) {
            AnimatedSprite s = sprites[i];
            if (GameData.eventParams[s.type][5] == 1) {
                SpriteMap.setBlockFlag((s.x >> 16) - (s.spanX - 1), (s.y >> 16) - (s.spanY - 1),
                        s.spanX, s.spanY);
            }
        }
    }

    /** Clears the per-level scratch state. */
    public static void clearMapData() {
        for (int i = visited.length; --i >= 0;) {
            visited[i] = -100;
            pathParent[i] = -1;
        }
        targetIndex = -1;
        lastCell = -1;
        endTimer = 0;
    }

    public static void scrollCamera(int mode) {
        SpriteMap.centerOn(mode, scroll[0], scroll[1]);
    }

    /**
     * Loads the ground image of every tile id the level uses: the wall top for wall ids and for
     * id 5 (the cap of hidden wall stacks), the goal image for GOAL_TILE, the ground otherwise.
     */
    public static void loadImages() {
        if (images == null) {
            images = new Image[128];
        }
        for (int id = 0; id < 128; id++) {
            if (images[id] == null && (GameData.flagsSet[id] || GameData.eventsFired[id])) {
                images[id] = AnimatedSprite.loadImage(id == GOAL_TILE ? GOAL_IMAGE
                        : GameData.eventsFired[id] || id == 5 ? WALL_TOP_IMAGE : GROUND_IMAGE, 0, 1);
            }
        }
    }

    /** Gives every wall tile id the level uses the right and left wall faces. */
    public static void loadMapSprites() {
        if (fxSprites == null) {
            fxSprites = new AnimatedSprite[128];
            decorSprites = new AnimatedSprite[128];
        }
        for (int id = 0; id < 128; id++) {
            if (GameData.eventsFired[id] && fxSprites[id] == null) {
                fxSprites[id] = new AnimatedSprite(AnimatedSprite.decodeFrame(WALL_RIGHT_FACE), true);
                decorSprites[id] = new AnimatedSprite(AnimatedSprite.decodeFrame(WALL_LEFT_FACE), true);
            }
        }
    }

    /** Hint n is pending and hints are on. */
    public static boolean isUnlocked(int n) {
        return firstRun && (unlockFlags & 1 << n) != 0;
    }

    // ---- play ----

    /** Runs one tick of interval ms and returns the exit code for GameData (1000: stay). */
    public static int update(int interval) {
        frameClock = frameClock + interval & 0x3fffffff;
        messageTimer -= interval;
        damageTimer -= interval;
        if (gameState == 4) {
            if ((endTimer -= interval) <= 0) {
                nextScreen = endCode;
                // Past the last hour GameData's flag 38 tells all hours complete.
                if (endCode == EXIT_WON && hour == clockHours - 1) {
                    hour++;
                }
            }
            return nextScreen;
        }
        LaunchGate gate = Display.createLaunchGate();
        if (gate.getTitle() != null && gate.timeoutMillis > 0 && (playedMillis += interval) > gate.timeoutMillis) {
            finish(EXIT_TRIAL_OVER);
            return nextScreen;
        }
        // Command 7 (pause) stays on the right soft key during play.
        Display.setSoftKey(7, 2);
        if (pendingStart) {
            pendingStart = false;
            clockStart = dayClock;
            UnitAi.useAbility(2);
        }
        if (eventTimer > 0 && (eventTimer -= interval) <= 0) {
            triggerEvent(0);
        }
        dayClock -= interval;
        minute = (clockStart - dayClock) / 6000;
        AnimatedSprite player = sprites[0];
        updatePlayer(interval);
        for (int n = 1; n < activeSpecials; n++) {
            updateActor(spawnedIndices[n], interval);
        }
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].advance(interval);
            if (shadowSprites[i] != null) {
                shadowSprites[i].advance(interval);
            }
        }
        if (player.tile != lastCell || needsCameraReset) {
            lastCell = player.tile;
            needsCameraReset = false;
            checkZones(false);
            SpriteMap.updateSelection(player.x, player.y);
        }
        scrollCamera(0);
        if (player.health <= 0 || dayClock <= 0) {
            player.state[6] = 5;
            player.setSequence(GameData.ANIM_DIE + player.state[1] / 2, 1);
            finish(EXIT_LOST);
        } else if (player.state[6] != 6 && player.x >> 16 == goalX && player.y >> 16 == goalY) {
            int next = Math.min(hour + 1, clockHours - 1);
            progress = Math.max(progress, next);
            level = next;
            save();
            setActorState(0, 1);
            finish(EXIT_WON);
        }
        return nextScreen;
    }

    /** Ends play: silence, no input, and the exit code after a short pause. */
    private static void finish(int code) {
        gameState = 4;
        lockInput = true;
        inputFlags = 0;
        playSound(-1, 1);
        endCode = code;
        endTimer = 1500;
    }

    /** Walks the player while a direction is held; walking into cover vaults it. */
    private static void updatePlayer(int interval) {
        AnimatedSprite p = sprites[0];
        if (p.state[6] == 6) {
            UnitAi.advancePosition(0, interval);
            return;
        }
        int dir = -1;
        for (int d = 0; d < 4; d++) {
            if ((inputFlags & 1 << d) != 0) {
                dir = d << 1;
                break;
            }
        }
        if (p.state[6] != 1 && (dir < 0 || p.state[6] == 2 && dir != p.state[1])) {
            setActorState(0, 1);
        }
        if (dir >= 0 && UnitAi.activateUnit(0, dir) && !UnitAi.tryMoveDirection(dir)
                && !stepPlayer(dir, p.state[18] * interval)) {
            setActorState(0, 1);
        }
    }

    /** Moves the player; false when the next cell stops it at the centre of its own cell. */
    private static boolean stepPlayer(int dir, int step) {
        AnimatedSprite p = sprites[0];
        int dx = DX[dir >> 1];
        int dy = DY[dir >> 1];
        int x = p.x + dx * step;
        int y = p.y + dy * step;
        // the point half a cell ahead must stay in a free cell
        int col = x + dx * 0x8000 >> 16;
        int row = y + dy * 0x8000 >> 16;
        int cell = col + row * SpriteMap.mapWidth;
        boolean free = cell == p.tile || SpriteMap.inBounds(col, row) && !SpriteMap.hasHighFlag(cell)
                && unitAt(cell, 0) < 0;
        if (!free) {
            x = dx == 0 ? x : (p.x & ~0xffff) | 0x8000;
            y = dy == 0 ? y : (p.y & ~0xffff) | 0x8000;
        }
        p.x = x;
        p.y = y;
        SpriteMap.placeSprite(0);
        return free;
    }

    /**
     * One actor's tick: a patrol runs until the player comes within 5 cells, a route is followed,
     * a burst is fired, or UnitAi thinks and decides.
     */
    private static void updateActor(int i, int interval) {
        AnimatedSprite s = sprites[i];
        if (s.health <= 0) {
            return;
        }
        s.thinkDelay -= interval;
        s.state[5] -= interval;
        if (s.active == 2) {
            if (!isWithin(s.x - sprites[0].x, s.y - sprites[0].y, 5 << 16)) {
                followRoute(i, interval);
                return;
            }
            s.active = 1;
            setActorState(i, 1);
        }
        switch (s.state[6]) {
            case 3:
                followRoute(i, interval);
                break;
            case 4:
            case 7:
                fire(i);
                break;
            case 9:
                break;
            default:
                UnitAi.tickUnit(i);
                break;
        }
    }

    /** Moves an actor along the route pathTo found; a patrol then heads for its next point. */
    private static void followRoute(int i, int interval) {
        AnimatedSprite s = sprites[i];
        int w = SpriteMap.mapWidth;
        int[] route = s.route;
        if (route == null || s.destination[2] >= route.length) {
            if (s.active != 2) {
                setActorState(i, 1);
            } else {
                s.state[17] = (s.state[17] + 1) % s.patrol.length;
                int point = s.patrol[s.state[17]];
                if (!pathTo(s, point % w, point / w, -1)) {
                    setActorState(i, 1);
                }
            }
            return;
        }
        int cell = route[s.destination[2]];
        int tx = (cell % w) << 16 | 0x8000;
        int ty = (cell / w) << 16 | 0x8000;
        if (s.x == tx && s.y == ty) {
            s.destination[2]++;
            return;
        }
        if (cell != s.tile && unitAt(cell, i) >= 0) {
            return;
        }
        int dir = s.x != tx ? (tx > s.x ? 2 : 6) : (ty > s.y ? 4 : 0);
        if (dir != s.state[1] || s.getSequence() != GameData.ANIM_WALK + dir / 2) {
            s.state[1] = dir;
            s.state[0] = dir * 3 / 2;
            s.setSequence(GameData.ANIM_WALK + dir / 2, -1);
        }
        int step = s.state[18] * interval;
        if (dir == 2 || dir == 6) {
            s.x = tx > s.x ? Math.min(s.x + step, tx) : Math.max(s.x - step, tx);
        } else {
            s.y = ty > s.y ? Math.min(s.y + step, ty) : Math.max(s.y - step, ty);
        }
        SpriteMap.placeSprite(i);
    }

    /** Fires the burst of an attacking actor, one shot per shot delay, while it sees the player. */
    private static void fire(int i) {
        AnimatedSprite s = sprites[i];
        if (s.state[5] >= 0) {
            return;
        }
        if (s.state[11] > 0 && s.state[15] > 0 && sprites[0].health > 0 && isClearBetween(i, 0, false)) {
            s.state[11]--;
            s.state[15]--;
            s.setSequence(GameData.ANIM_THROW + s.state[1] / 2, 1);
            applyDamage(0, s.state[6], s.state[1], s.state[6] == 7 ? 3 : 1, i);
            s.state[5] = GameData.eventParams[s.type][9];
        } else {
            setActorState(i, 1);
            resetTimer(i, false);
        }
    }

    /** Index of the live unit other than except in the cell, or -1. */
    private static int unitAt(int cell, int except) {
        for (int n = 0; n < activeSpecials; n++) {
            int j = spawnedIndices[n];
            if (j != except && sprites[j].tile == cell && sprites[j].health > 0) {
                return j;
            }
        }
        return -1;
    }

    /** Direction 0, 2, 4 or 6 from sprite a towards sprite b. */
    private static int directionTo(int a, int b) {
        return (angleTo(sprites[a].x, sprites[a].y, sprites[b].x, sprites[b].y) + 1) % 12 / 3 << 1;
    }

    // ---- called from UnitAi ----

    /** True when the 16.16 offset is within radius r (16.16). */
    public static boolean isWithin(int dx, int dy, int r) {
        return (long) dx * dx + (long) dy * dy <= (long) r * r;
    }

    /** Cells between two cells, counted along the rows and columns. */
    public static int tileDistance(int cellA, int cellB) {
        int w = SpriteMap.mapWidth;
        return Math.abs(cellA % w - cellB % w) + Math.abs(cellA / w - cellB / w);
    }

    /**
     * 2 when a shot from cell (sx, sy) reaches cell (tx, ty), 0 when a wall or cover lies between.
     * Cover right next to the shooter does not stop its own shot. With hypo, the cell tile also
     * counts as blocking.
     */
    public static int findTarget(int shooter, int sx, int sy, int target, int tx, int ty, boolean hypo, int tile) {
        int dx = tx - sx;
        int dy = ty - sy;
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        for (int k = 1; k < steps; k++) {
            int x = (sx << 16) + 0x8000 + (dx << 16) / steps * k >> 16;
            int y = (sy << 16) + 0x8000 + (dy << 16) / steps * k >> 16;
            int cell = x + y * SpriteMap.mapWidth;
            if (hypo && cell == tile || SpriteMap.hasHighFlag(cell) && !(k == 1 && SpriteMap.isBlocked(cell))) {
                return 0;
            }
        }
        return 2;
    }

    public static boolean isClearBetween(int a, int b, boolean hypo) {
        return findTarget(a, sprites[a].x >> 16, sprites[a].y >> 16, b, sprites[b].x >> 16,
                sprites[b].y >> 16, hypo, 0) == 2;
    }

    /** The cell in front of the sprite. */
    public static int getNeighborTile(int index) {
        AnimatedSprite s = sprites[index];
        return s.tile + DX[s.state[1] >> 1] + DY[s.state[1] >> 1] * SpriteMap.mapWidth;
    }

    /** The next cell that way is on the map, free of units, and open or cover (to vault). */
    public static boolean canWalk(int index, int dir) {
        AnimatedSprite s = sprites[index];
        int col = (s.x >> 16) + DX[dir >> 1];
        int row = (s.y >> 16) + DY[dir >> 1];
        int cell = col + row * SpriteMap.mapWidth;
        return SpriteMap.inBounds(col, row) && (SpriteMap.isBlocked(cell) || !SpriteMap.hasHighFlag(cell))
                && unitAt(cell, index) < 0;
    }

    /** Stands a unit down: it gives up its move and waits where it is. */
    public static void startDying(int index) {
        setActorState(index, 1);
    }

    /** Starts action 3 (move along a route), 4 (burst) or 7 (one heavy throw). */
    public static void setActorAction(int index, int action) {
        AnimatedSprite s = sprites[index];
        s.state[6] = action;
        if (action != 3) {
            s.state[1] = directionTo(index, 0);
            s.state[0] = s.state[1] * 3 / 2;
            if (action == 7) {
                s.state[11] = 1;
            }
            s.state[5] = GameData.eventParams[s.type][9];
            s.setSequence(GameData.ANIM_THROW + s.state[1] / 2, -1);
        }
    }

    /** Re-arms the pause before the actor's next attack: one shot delay when quick, else two. */
    public static void resetTimer(int index, boolean quick) {
        AnimatedSprite s = sprites[index];
        s.state[5] = GameData.eventParams[s.type][9] << (quick ? 0 : 1);
    }

    /**
     * Finds a route from the sprite's cell to the cell (tileX, tileY) around walls and cover,
     * and starts it (action 3, target cell in destination[1]). False when there is none.
     */
    public static boolean pathTo(AnimatedSprite s, int tileX, int tileY, int unused) {
        int w = SpriteMap.mapWidth;
        int goal = tileX + tileY * w;
        int start = s.tile;
        if (!SpriteMap.inBounds(tileX, tileY) || SpriteMap.hasHighFlag(goal)) {
            return false;
        }
        for (int i = pathParent.length; --i >= 0;) {
            pathParent[i] = -1;
        }
        int head = 0;
        int tail = 0;
        queue[tail++] = (short) start;
        pathParent[start] = (short) start;
        while (head < tail && pathParent[goal] == -1) {
            int cell = queue[head++];
            for (int d = 0; d < 4; d++) {
                int col = cell % w + DX[d];
                int row = cell / w + DY[d];
                int next = col + row * w;
                if (SpriteMap.inBounds(col, row) && pathParent[next] == -1 && !SpriteMap.hasHighFlag(next)) {
                    pathParent[next] = (short) cell;
                    queue[tail++] = (short) next;
                }
            }
        }
        if (pathParent[goal] == -1) {
            return false;
        }
        int length = 0;
        for (int cell = goal; cell != start; cell = pathParent[cell]) {
            length++;
        }
        int[] route = new int[length];
        for (int cell = goal; cell != start; cell = pathParent[cell]) {
            route[--length] = cell;
        }
        s.route = route;
        s.destination[1] = goal;
        s.destination[2] = 0;
        s.state[6] = 3;
        return true;
    }

    /** Makes the actor think at once, ending a patrol. */
    private static void wake(int index) {
        sprites[index].thinkDelay = -1;
        if (sprites[index].active == 2) {
            sprites[index].active = 1;
        }
    }

    /** Wakes the live actors within 6 cells of the unit. */
    public static void wakeNearby(int index) {
        for (int n = 1; n < activeSpecials; n++) {
            int j = spawnedIndices[n];
            if (j != index && sprites[j].health > 0 && tileDistance(sprites[j].tile, sprites[index].tile) <= 6) {
                wake(j);
            }
        }
    }

    /** Angle in twelfths (0 along -y, 3 along +x) from point 1 to point 2. */
    public static int angleTo(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1 >> 8;
        int dy = y2 - y1 >> 8;
        int across = Math.abs(dx);
        int along = Math.abs(dy);
        // sector within the quadrant, measured from the y axis: 15, 45 and 75 degrees
        int k = across * 100 < along * 27 ? 0 : across < along ? 1 : across * 100 < along * 373 ? 2 : 3;
        if (dx >= 0) {
            return dy <= 0 ? k : 6 - k;
        }
        return dy > 0 ? 6 + k : (12 - k) % 12;
    }

    /**
     * Takes amount (0: all) of the target's health. The player then loses when it reaches 0; an
     * actor is knocked out through UnitAi.startMove.
     */
    public static void applyDamage(int target, int kind, int dir, int amount, int attacker) {
        AnimatedSprite s = sprites[target];
        if (s.health <= 0) {
            return;
        }
        s.health -= amount > 0 ? amount : s.health;
        if (target == 0) {
            damageTimer = 300;
        } else if (s.health <= 0) {
            UnitAi.startMove(s, target, attacker, kind, 0);
        }
    }

    /** Sets targetIndex to the nearest live actor, or -1. */
    public static void findNearestTarget() {
        targetIndex = -1;
        int best = Integer.MAX_VALUE;
        for (int n = 1; n < activeSpecials; n++) {
            int j = spawnedIndices[n];
            int distance = tileDistance(sprites[j].tile, sprites[0].tile);
            if (sprites[j].health > 0 && distance < best) {
                best = distance;
                targetIndex = j;
            }
        }
    }

    /** Fires, once each, the zones the player stands in. */
    public static void checkZones(boolean walking) {
        int x = sprites[0].x >> 16;
        int y = sprites[0].y >> 16;
        for (int n = 0; n < triggerCount; n++) {
            byte[] z = triggerZones[n];
            if (z != null && x >= z[0] && y >= z[1] && x < z[0] + z[2] && y < z[1] + z[3]) {
                triggerZones[n] = null;
                triggerEvent(z[4]);
            }
        }
    }

    /** Index of the actor with the tag, or -1. */
    public static int indexOfSprite(int tag) {
        for (int n = 1; n < activeSpecials; n++) {
            if (sprites[spawnedIndices[n]].tag == tag) {
                return spawnedIndices[n];
            }
        }
        return -1;
    }

    /**
     * Runs the scripts with this id: tag 17 wakes the actors whose tags follow, tags 11, 28 and
     * 30 show text [2]. Event 0 fires when the level starts.
     */
    public static void triggerEvent(int eventId) {
        for (int n = 0; n < scriptCount; n++) {
            int[] script = scripts[n];
            if (script[1] != eventId) {
                continue;
            }
            if (script[0] == 17) {
                for (int k = 2; k < script.length; k++) {
                    int actor = indexOfSprite(script[k]);
                    if (actor > 0) {
                        wake(actor);
                    }
                }
            } else if (script[0] == 11 || script[0] == 28 || script[0] == 30) {
                messageDuration = 3000;
                textId = script[2];
                openDialog(false);
            }
        }
    }

    /** Shows text textId for messageDuration ms. */
    public static void openDialog(boolean unused) {
        messageTimer = messageDuration;
    }

    /** A point of the quadratic curve from (x0, y0) through (cx, cy) to (x1, y1), t of 256. */
    public static void blend(int x0, int y0, int cx, int cy, int x1, int y1, int t) {
        int u = 256 - t;
        interpX = u * u * x0 + 2 * u * t * cx + t * t * x1 >> 16;
        interpY = u * u * y0 + 2 * u * t * cy + t * t * y1 >> 16;
    }

    public static int approxDistance(int dx, int dy) {
        return AnimatedSprite.squareRoot(dx * dx + dy * dy);
    }

    // ---- host ----

    /** Keys go to inputFlags (bit n: direction 2n); a soft-key command pauses (exit 1001). */
    public static void onKeyEvent(int keyCode, int type) {
        if (type == 3) {
            nextScreen = 1001;
            return;
        }
        if (lockInput) {
            return;
        }
        int bit;
        switch (Display.translateKey(keyCode)) {
            case Canvas.KEY_NUM2:
                bit = 1;
                break;
            case Canvas.KEY_NUM6:
                bit = 2;
                break;
            case Canvas.KEY_NUM8:
                bit = 4;
                break;
            case Canvas.KEY_NUM4:
                bit = 8;
                break;
            default:
                return;
        }
        if (type == 1) {
            inputFlags &= ~bit;
        } else {
            inputFlags |= bit & keyMask;
        }
    }

    public static void resetInput() {
        inputFlags = 0;
    }

    /** Nothing feeds touch input to the engine, so only held keys are dropped. */
    public static void clearTouch() {
        resetInput();
    }

    /** Resumes the kept level: held keys are dropped and no exit is pending. */
    public static void restart() {
        resetInput();
        nextScreen = 1000;
    }

    /**
     * Draws the map, then the clock, the player's health and any message. Nothing once destroy
     * has freed the level: the frame of the tick that ended play is still painted as state 31.
     */
    public static void render(Graphics g) {
        if (sprites == null) {
            return;
        }
        int width = Display.instance.getWidth();
        int lineHeight = font.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, width, Display.instance.getHeight());
        SpriteMap.paint(g);
        g.setClip(0, 0, width, Display.instance.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, width, lineHeight + 2);
        int time = (11 + hour) * 60 + Math.max(minute, 0);
        int h = time / 60 % 12;
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString((h == 0 ? 12 : h) + (time % 60 < 10 ? ":0" : ":") + time % 60, 2, 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(damageTimer > 0 ? 0xff0000 : 0x00c000);
        g.fillRect(width - 2 - 4 * PLAYER_HEALTH, 3, 4 * Math.max(sprites[0].health, 0), lineHeight - 4);
        if (messageTimer > 0 && textId >= 0) {
            g.setColor(0);
            g.fillRect(0, lineHeight + 2, width, lineHeight + 2);
            g.setColor(0xffffff);
            g.drawString(Display.getString(textId), width >> 1, lineHeight + 3, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Frees the level. */
    public static void destroy() {
        if (sprites != null) {
            for (int i = sprites.length; --i >= 0;) {
                if (sprites[i] != null) {
                    sprites[i].dispose();
                }
                if (shadowSprites[i] != null) {
                    shadowSprites[i].dispose();
                }
            }
        }
        sprites = null;
        shadowSprites = null;
        statusSprites = null;
        // the decoded frames refer to images that dispose has released
        mapTiles = null;
        mapOverlays = null;
        spriteCount = 0;
        activeSpecials = 0;
        gameState = 0;
        compactBars = false;
        nextScreen = 1000;
    }
}
