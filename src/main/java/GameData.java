/*
 * Drives a numbered state machine for a mobile game. For each state number it updates timers and
 * sub-screens, paints, routes key input, builds and filters menu items, and picks
 * background music. It stores the chosen language in the "DaySRS" record and loads a level from a
 * binary stream over a series of numbered steps. changeState records the new state and starts its
 * music, and handleCommand is then called every tick and returns the next state number, or -1 to
 * stay. stepNode must run its steps in order from 1 to 19, because step 1 opens the static
 * stream, steps 2 to 16 read records from it, and step 17 closes it. lastAction, currentState and
 * the pause and interrupt flags are shared by all of these callbacks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds no screen of its own: every public method takes a state or menu number from the host and
 * either acts for that number or does nothing. Several fields are static, so state carries over
 * between instances and between calls of the level loader.
 */
public final class GameData {
    /**
     * Set by handleCommand when a pause is pending and cleared by handleKey when the overlay
     * is closed. While it is true, paintMenu draws optionsMenu over the whole screen and key
     * events reach optionsMenu before the state's own handling.
     */
    public static boolean pauseMenuVisible;
    /**
     * Built lazily by rebuildOptionsMenu and set back to null when state 0 is exited, so every use
     * checks it for null first.
     */
    private MenuList optionsMenu;
    private boolean dialogVisible = false;
    /**
     * One-shot flag. handleCommand (engine action 15) and handleMenuAction (action 15) set it;
     * queryFlag 40 or 65548 returns it and clears it in the same call.
     */
    private static boolean optionPending = false;
    private DCDay dayState;
    private Image splashImage;
    /**
     * Milliseconds left on the timed states: changeState sets 3000 for state 23, 9000 for state 24
     * and 2000 for state 35. handleCommand subtracts each tick's interval, and a skip input sets
     * it to 0.
     */
    private int countdown;
    /**
     * Created in stepNode step 1 of state 24. They are destroyed either when the state
     * changes from 24 to 0 or through clearNode.
     */
    private AnimatedSprite questpart1;
    private AnimatedSprite questpart2;
    private MenuList currentMenu;
    /**
     * Written only at the very end of changeState, so during changeState it still holds the
     * previous state.
     */
    static int currentState;
    /**
     * Equals 31 when gameplay was left for another screen with the level still loaded. In that
     * case stepNode skips reloading, and a later switch to state 0 destroys the engine.
     * Otherwise it is -1, or 0 after menu action 21.
     */
    public static int lastAction;
    /**
     * Asks the next handleCommand tick to reset currentMenu. It is set when the pause overlay
     * closes so that the menu underneath starts fresh.
     */
    private boolean menuResetPending;
    /**
     * Set by refreshState for menu states and consumed by the next handleCommand tick, which shows
     * the pause overlay once and then clears it.
     */
    private boolean pausePending;
    /**
     * Set by refreshState during gameplay. The next state-31 tick returns 16 instead of updating
     * the engine, and menu action 11 clears it.
     */
    private boolean interruptPending;
    /**
     * Music id last started by updateHudFlags, or -1 for silence. refreshState resets it to -1 so
     * that the next updateHudFlags call restarts the music even when the id has not changed.
     */
    private int currentMusic = -1;
    /**
     * Stays -1 until a language is known from option 7, the stored record or a menu choice.
     * queryFlag 36 reports true while it is still -1.
     */
    private int savedLanguage = -1;
    /**
     * Set to 31 when state 33 is passed through from gameplay. maybeResetGame(returnState) then
     * destroys the engine only when that return target was gameplay.
     */
    private int returnState;
    private boolean soundEnabled;
    private static boolean initialized = false;
    /**
     * True when platform option 6 exists. It gates the SMS screen in state 26 and item 6 of menu 0
     * in isAllowedAction.
     */
    private boolean smsAvailable;
    /**
     * True when the launch gate provides a label. It controls whether item 0 of menu 0 is shown
     * and whether its text is replaced by that label.
     */
    private boolean gateLabelAvailable;
    private LaunchGate menugame;
    private MenuList languageMenu;
    /**
     * Remembered by registerMenu in phase 1 for menu 9. Handlers read its selection, and it is set
     * back to null once the choice is applied.
     */
    private static MenuList optionsLanguageMenu;
    private static boolean loaded = false;
    private boolean resumePending;
    /**
     * Result of menugame.handleCommand(2) taken when entering state 37. It is reported by
     * queryFlag 37 and swaps the text of item 68 in menu 3.
     */
    private boolean hint;
    /**
     * Set once options have been opened by a group step. It makes groupSteps(0) return 0
     * instead of 5, and it is cleared on exit from state 0.
     */
    private boolean optionsOpen;
    /**
     * Neither array is created in this class. Both must exist before stepNode step 1 writes
     * flagsSet[0]. markFired writes eventsFired by tile or event index.
     */
    public static boolean[] eventsFired;
    /**
     * Indexed by flag numbers read from the level stream and by tileTriggers. Every index the
     * stream supplies must be within its length.
     */
    public static boolean[] flagsSet;
    /**
     * Opened in loading step 1, read by steps 2 to 16 and by processEvent, and closed in step 17.
     * It is static because the loading steps arrive as separate calls.
     */
    private static DataInputStream saveStream;
    /**
     * Number of entries filled in pendingEvents so far. Step 17 applies exactly this many.
     */
    private static int scriptCount;
    /**
     * Records deferred until the whole map is built. Step 1 sizes it to the record count from the
     * level header, step 17 applies and nulls each entry, and step 18 drops the array.
     */
    private static short[][] pendingEvents;
    /**
     * Index of the record being read. Step 1 sets it to -1 so that the first increment in step 2
     * gives 0.
     */
    private static int scriptIndex;
    /**
     * Total number of records in the level block, taken from the header short in step 1.
     */
    private static int scriptLength;

    // Animation sequence offsets, four directions per group
    public static final int ANIM_STAND = 0;
    public static final int ANIM_WALK = 4;
    public static final int ANIM_LIFT = 8;
    public static final int ANIM_CARRY_STAND = 8;
    /**
     * Each group starts four sequences after the previous one, so CARRY_WALK is 12, THROW 16, HIT
     * 20 and DIE 24. LIFT and CARRY_STAND share 8, and the ALT values reuse 0, 4 and 20.
     */
    public static final int ANIM_CARRY_WALK = ANIM_CARRY_STAND + 4;
    public static final int ANIM_THROW = ANIM_CARRY_WALK + 4;
    public static final int ANIM_HIT = ANIM_THROW + 4;
    public static final int ANIM_DIE = ANIM_HIT + 4;
    public static final int ANIM_ALT_STAND = 0;
    public static final int ANIM_ALT_WALK = 0 + 4;
    public static final int ANIM_ALT_HIT = ANIM_THROW + 4;

    /**
     * The length of this table sizes GameEngine.mapOverlays in loading step 1 when that array does
     * not exist yet.
     */
    public static final int[][] overlayRows = new int[][]{{131702, 131697, 131692, 131689, 131686, 131685, 131684,
            131683, 131682, 131678, 131674, 131670, 131667, 131664, 131661, 131658, 131654, 131650, 131646, 131642,
            131624, 131622, 131620, 131618, 131616, 131615, 131614, 131613, 131612, 131610, 131607, 131604, 131602,
            131599, 131597, 131594, 131591, 131588, 131586, 131583, -1, -1, -1, -1, 131638, 131632, 131626, 131625, -1,
            -1, -1, -1},
            {131521, 131515, 131509, 131508, 131507, 131505, 131503, 131500, 65627, 65630, 65618, 65639, 65624,
            65645, 65633, 65651, 65621, 65648, 65642, 65636, -1, -1, -1, -1},
            {131469, 131463, 131457, 131456, 131455, 131453, 131451, 131448, 131445, 131442, 131439, 131436, 131433,
            131430, 131427, 131424, 131421, 131418, 131415, 131412},
            {131373, 131370, 131367, 131366, 131365, 131362, 131359, 131356, 131353, 131351, 131348, 131345, 131343,
            131340, 131337, 131334, 131331, 131328, 131325, 131322},
            {131295, 131289, 131283, 131282, 131281, 131280, 131277, 131276, 65627, 65630, 65618, 65639, 65624,
            65645, 65633, 65651, 65621, 65648, 65642, 65636}};
    /**
     * Passed to SpriteMap.init and indexed by sprite type. In step 17, a region record marks a
     * cell when column 1 of the row for the sprite's type equals 1. The rows do not all have the
     * same length.
     */
    public static final int[][] eventParams = new int[][]{{0, 0, 1, 1, 1, 0, 0, 1, 999, 700, 0, 0},
            {0, 0, 1, 1, 1, 0, 0, 1, 20, 450, 0, 1},
            {0, 0, 1, 1, 1, 0, 0, 1, 19, 500, 0, 2}, {0, 0, 1, 1, 1, 0, 0, 1, 18, 550, 0, 3},
            {0, 0, 1, 1, 1, 0, 0, 1, 17, 350, 0, 4}, {0, 1, 1, 1, 0, 1, 0, 0, 999, 100},
            {0, 1, 1, 1, 0, 1, 0, 0, 999, 200}, {0, 0, 1, 1, 0, 0, 0, 0, 999, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 999, 0}, {0, 0, 1, 1, 0, 0, 0, 0, 999, 0}, {0, 0, 1, 1, 0, 0, 0, 0, 999, 0},
            {0, 0, 1, 1, 0, 0, 0, 0, 999, 0}, {0, 1, 1, 2, 0, 1, 0, 0, 999, 100},
            {0, 1, 2, 1, 0, 1, 0, 0, 999, 100}, {0, 1, 2, 2, 0, 1, 0, 0, 999, 100},
            {0, 1, 1, 1, 0, 0, 0, 1, 990, 10}, {0, 1, 1, 1, 0, 0, 0, 0, 999999, Integer.MAX_VALUE},
            {0, 0, 1, 1, 0, 0, 0, 0, 999, 100}, {0, 0, 4, 3, 0, 0, 0, 1, 1, 6000, 0},
            {0, 0, 1, 1, 0, 0, 0, 1, 0, 6000, 0}, {0, 0, 1, 1, 0, 0, 0, 1, 20, 6000, 0, 2},
            {0, 1, 4, 2, 0, 0, 0, 1, 0, 1, 0}, {0, 0, 1, 1, 0, 0, 0, 1, 0, 50, 0},
            {0, 0, 1, 1, 0, 0, 0, 0, 999, 100}, {0, 0, 1, 1, 0, 0, 0, 1, 0, 1, 0},
            {0, 1, 1, 1, 0, 1, 0, 1, 999, 200}, {0, 0, 1, 1, 0, 0, 0, 0, 999, 100},
            {0, 0, 1, 1, 0, 0, 0, 0, 999, 100}, {1, 1, 1, 1, 0, 0, 0, 1, 999999, Integer.MAX_VALUE},
            {0, 1, 1, 3, 0, 0, 0, 0, 999999, Integer.MAX_VALUE}};
    public static final int[][] stageParams = new int[][]{{1000, 35, 80, 0, 500, 0, 451, 50, 20, 20, 20, 70, 0},
            {230, 130, 70, 0, 1500, 1, 200, 20, 20, 20, 20, 50, 0},
            {500, 350, 10, 1, 600, 0, 400, 400, 400, 400, 350},
            {1000, 1000, 0, 0, 400, 0, 1000, 150, 200, 250, 250},
            {500, 400, 10, 1, 300, 0, 400, 400, 400, 400, 400}, {0, 999, 10, 1, 600, 0, 300, 300, 300, 300, 300}};
    /**
     * Twenty-four labels indexed by GameEngine.hour, which getMenuText reads for item 69 of menu
     * 17. The hour must therefore be between 0 and 23.
     */
    private static String[] hourLabels = new String[]{"11:00 A.M. - 12:00 P.M.", "12:00 P.M. - 1:00 P.M.",
            "1:00 P.M. - 2:00 P.M.", "2:00 P.M. - 3:00 P.M.", "3:00 P.M. - 4:00 P.M.", "4:00 P.M. - 5:00 P.M.",
            "5:00 P.M. - 6:00 P.M.", "6:00 P.M. - 7:00 P.M.", "7:00 P.M. - 8:00 P.M.", "8:00 P.M. - 9:00 P.M.",
            "9:00 P.M. - 10:00 P.M.", "10:00 P.M. - 11:00 P.M.", "11:00 P.M. - 12:00 A.M.", "12:00 A.M. - 1:00 A.M.",
            "1:00 A.M. - 2:00 A.M.", "2:00 A.M. - 3:00 A.M.", "3:00 A.M. - 4:00 A.M.", "4:00 A.M. - 5:00 A.M.",
            "5:00 A.M. - 6:00 A.M.", "6:00 A.M. - 7:00 A.M.", "7:00 A.M. - 8:00 A.M.", "8:00 A.M. - 9:00 A.M.",
            "9:00 A.M. - 10:00 A.M.", "10:00 A.M. - 11:00 A.M."};
    /**
     * Its length sizes GameEngine.mapTiles in loading step 1. Row 23 has six entries, so event 36
     * picks sequence nextRandom() % 3.
     */
    public static final int[][] tileTable = new int[][]{{131086},
            {131580, 131574, 131569, 131568, 131567, 131565, 131563, 131561, 131559, 131556, 131553, 131550, 131547,
            131546, 131545, 131544, 131543, 131540, 131537, 131536, 131535, 131533, 131531, 131529, 131527, 131525,
            131523, 131522},
            {131086, 131084, 131083, 131082, 131105, 65664, 65666, 65662, 65608, 65609, 131081, 65603},
            {131132, 131122, 131116, 131114, -1, -1, -1, -1, -1, -1, -1},
            {65717, 65713, 65709, 65705, 65704, 65702, 65700, 65699, 65697, 65695, 65694, 65692, -1}, {131108, -1},
            {-1, -1}, {131183, 131180, 131179, 131177, 131176, 131173, 131172, 131170}, {-1, -1, -1, 131116},
            {131497, 131492, 131487, 131486, 131485, 131483, 131481, 131479, -1, -1, -1, -1, -1, -1, -1, -1, 131477,
            131474, 131471, 131470},
            {131409, 131404, 131399, 131398, 131397, 131395, 131393, 131391, 131389, 131387, 131385, 131383, -1, -1,
            -1, -1, 131381, 131378, 131375, 131374},
            {131319, 131318, 131317, 131316, 131315, 131314, 131313, 131312, 131311, 131309, 131307, 131305, -1, -1,
            -1, -1, 131303, 131300, 131297, 131296},
            {131273, 131268, 131263, 131262, 131261, 131259, 131257, 131256, 131254, 131252, 131250, 131248, 131246,
            131243, 131240, 131239, 131238, 131235, 131234, 131231}, new int[0],
            {131156, 131151, 131149, 131144, 131139}, new int[0], new int[0], new int[0], new int[0], new int[0],
            new int[0], new int[0], {65673}, {-1, -1, -1, -1, -1, -1}, {65615, 65612, 65607, -1, 65562}};
    public static final int[] iconFrames = new int[]{131164, 131162, 131160, 131158, 131168, 131166};
    public static final int[] glyphFrames = new int[]{131230, 131228, 131227, 131225, 131224, 131222, 131221, 131219,
            131218, 131216, 131215, 131213, 131212, 131210, 131208, 131207, 131206, 131204, 131203, 131201, 131200,
            131198, 131196, 131195, 131194, 131192, 131191, 131189, 131188, 131187, 131186, 131184, 131203, 131201};
    // Decoration tiles per tile set, indexed by placement pattern
    private static int[][] tileCodeRows = new int[][]{{3, 4, 14, -1}, {8, 4, -1, -1}, {-1, -1, 12, 13}};
    public static final byte[] typeBase = new byte[]{0, 0, 0, 0};
    public static final byte[] typeChance = new byte[]{70, 50, 60, 80};
    public static final int[] typeLimit = new int[]{100, 120, 150, 40};
    public static final byte[] typeRate = new byte[]{50, 60, 75, 20};
    public static final int[] pauseTextIds = new int[]{-2, -2, 78, 79, 6, 80, 81, 82, 91};
    /**
     * Indexed by the trigger byte of area records, so that byte must be below 5. Only a row whose
     * first entry is 2 causes its second entry to be set in flagsSet.
     */
    public static final int[][] tileTriggers = new int[][]{{512, 0}, {0, 5197647}, {0, 5197647}, {0, 5197647},
            {0, 5197647}};

    static {
        byte[] spareRates = {80, 80, 80, 35};
        byte[] spareSpeeds = {50, 45, 40, 35};
        String[] digitChars = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ":"};
    }

    /**
     * Reads platform options, creates the launch gate, and restores the stored language. The
     * "DaySRS" record holds one int only when there is more than one language, matching what
     * saveLanguage writes.
     */
    public GameData(DCDay shell) {
        dayState = shell;
        // A missing option 6 leaves SMS disabled, and every SMS path checks smsAvailable first.
        smsAvailable = Display.configStrings[6 - 1] != null;
        menugame = Display.createLaunchGate();
        gateLabelAvailable = menugame.getTitle() != null;
        if (smsAvailable) {
            SmsScreen.setMessage(Display.getString(77));
        }
        currentMusic = -1;
        // With option 7 the current language is used at once. This makes queryFlag 36 false
        // even if no record exists.
        if (Display.configStrings[7 - 1] != null) {
            savedLanguage = Display.getLanguage();
        }
        byte[] data = Display.readRecord("DaySRS");
        if (data != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // The same condition guards the write in saveLanguage. With a single language
                // the record is empty and nothing is read, so savedLanguage keeps its value.
                if (Display.getLanguages().length > 1) {
                    savedLanguage = dis.readInt();
                    Display.setLanguage(savedLanguage);
                }
                dis.close();
            } catch (IOException e) {
                // If the record is too short to read, it is rewritten from the platform's current
                // language so that the next start reads cleanly.
                saveLanguage();
            }
        }
    }

    /**
     * Builds a one-item menu covering the whole screen. Passing recalc as true forces a new build,
     * which handleMenuAction 9 uses after reloading texts so that the item picks up the new text.
     */
    private void rebuildOptionsMenu(boolean recalc) {
        if (optionsMenu == null || recalc) {
            optionsMenu = new MenuList();
            optionsMenu.initItems(1, 1, 3);
            optionsMenu.setItem(0, 1, Display.getString(37), null, -1);
            optionsMenu.setSoftKey(15, 0);
            optionsMenu.setMode(2);
            optionsMenu.setPosition(0, 0, Display.instance.getWidth(), Display.instance.getHeight());
        }
    }

    /**
     * Marks work for the next handleCommand tick rather than acting directly. In gameplay it sets
     * interruptPending. In a menu state with no overlay shown and DCDay not suspended it sets
     * pausePending. Clearing currentMusic makes the next updateHudFlags call start the music
     * again.
     */
    public final void refreshState() {
        if (currentState != 31) {
            if (!pauseMenuVisible && isMenuState(currentState) && !DCDay.isSuspended()) {
                pausePending = true;
            }
        } else {
            interruptPending = true;
        }
        currentMusic = -1;
    }

    /**
     * Runs once per tick. It returns -1 to stay, -2 when a timed or delegated screen finishes, -3
     * when the SMS screen finishes, or a target state number. A pending resume wins over
     * everything else and returns 31 before any pending flag is handled.
     */
    public final int handleCommand(int state, int interval) {
        if (resumePending) {
            resumePending = false;
            return 31;
        }
        // Shows the overlay only once per request: pausePending is cleared here, and a
        // playSound(-1, 1) stops the music, just as updateHudFlags does for silence.
        if (pausePending && !pauseMenuVisible) {
            // Show the pause overlay
            GameEngine.playSound(-1, 1);
            pauseMenuVisible = true;
            dialogVisible = false;
            if (optionsMenu != null) {
                optionsMenu.reset();
            }
            pausePending = false;
        }
        if (menuResetPending) {
            if (currentMenu != null) {
                currentMenu.reset();
            }
            menuResetPending = false;
        }
        switch (state) {
            case 14:
                // Copies the highlighted row into GameEngine.hour on every tick, so currentMenu
                // must be set whenever state 14 is active.
                GameEngine.hour = (byte) currentMenu.selected;
                break;
            case 23:
                // The test is strictly below zero. Starting from 3000 with 50 per tick, the 60th
                // tick leaves 0, so the 61st tick returns -2. A skip that sets countdown to 0
                // therefore still needs a tick with a positive interval.
                countdown -= interval;
                if (countdown < 0) {
                    return -2;
                }
                break;
            case 24:
                // The intro sprites advance only on positive intervals. The end test here is <= 0,
                // so a skip ends the intro on the very next tick even when the interval is 0.
                if (interval > 0) {
                    questpart1.advance(interval);
                    questpart2.advance(interval);
                }
                countdown -= interval;
                if (countdown <= 0) {
                    return -2;
                }
                break;
            case 26:
                // A nonzero SmsScreen.update result ends state 26 with -3. Without SMS support the
                // state stays until another input moves it.
                if (smsAvailable && SmsScreen.update(interval) != 0) {
                    return -3;
                }
                break;
            case 28:
            case 29:
                // States 28 and 29 end on any nonzero gate result, while state 30 ends only when
                // the result is 4.
                if (menugame.update(interval) != 0) {
                    return -2;
                }
                break;
            case 30:
                if (menugame.update(interval) == 4) {
                    return -2;
                }
                break;
            case 31: {
                // Leaves gameplay for state 16 without updating the engine. lastAction = 31 keeps
                // the loaded level so that it can be resumed without loading.
                if (interruptPending) {
                    interruptPending = false;
                    lastAction = state;
                    return 16;
                }
                int action = GameEngine.update(interval);
                GameEngine.nextScreen = 1000;
                int nextState;
                // Engine results 15, 20, 25, 32 and 33 pass through as state numbers, and 1001 to
                // 1005 are translated. Results that leave gameplay for good (20, 32, 1002, 1005)
                // destroy the engine first. 1001 keeps it and records lastAction, and any other
                // value stays in state 31.
                switch (action) {
                    case 15:
                        optionPending = true;
                        nextState = 15;
                        break;
                    case 20:
                        maybeResetGame(state);
                        nextState = 20;
                        break;
                    case 25:
                        nextState = 25;
                        break;
                    case 32:
                        maybeResetGame(state);
                        nextState = 32;
                        break;
                    case 33:
                        nextState = 33;
                        break;
                    case 1001:
                        lastAction = state;
                        nextState = 16;
                        break;
                    case 1002:
                        maybeResetGame(state);
                        lastAction = -1;
                        nextState = 25;
                        break;
                    case 1004:
                        nextState = 20;
                        break;
                    case 1005:
                        maybeResetGame(state);
                        nextState = 30;
                        break;
                    default:
                        nextState = -1;
                        break;
                }
                if (nextState != -1) {
                    return nextState;
                }
                break;
            }
            // State 33 is only passed through: the first tick records 31 as the return target and
            // moves to 26.
            case 33:
                currentMenu = null;
                returnState = 31;
                return 26;
            case 35:
                countdown -= interval;
                if (countdown < 0) {
                    return -2;
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Destroys the engine only when the state given is 31. Callers pass either the current state
     * or returnState.
     */
    private static void maybeResetGame(int state) {
        if (state == 31) {
            GameEngine.destroy();
        }
    }

    /**
     * Paints the non-menu states. Anchor 3 combines Graphics.HCENTER and VCENTER, so the splash
     * image is centred on the screen midpoint. States 25, 27, 32 and 34 draw nothing here.
     */
    public final void paintScreen(int state, Graphics g) {
        switch (state) {
            case 7:
                g.setColor(0);
                g.fillRect(0, 0, Display.instance.getWidth(), Display.instance.getHeight());
                return;
            case 23:
                g.setColor(0);
                g.fillRect(0, 0, Display.instance.getWidth(), Display.instance.getHeight());
                g.drawImage(splashImage, Display.instance.getWidth() >> 1, Display.instance.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 24:
                g.setColor(0);
                g.fillRect(0, 0, Display.instance.getWidth(), Display.instance.getHeight());
                questpart1.paint(g, Display.instance.getWidth() >> 1, Display.instance.getHeight() >> 1);
                // The second intro sprite is drawn only for the en, de and el locales. Other
                // locales show questpart1 alone.
                if (!Display.locales[0].equals("en") && !Display.locales[0].equals("de")
                        && !Display.locales[0].equals("el")) {
                    break;
                }
                questpart2.paint(g, Display.instance.getWidth() >> 1, Display.instance.getHeight() >> 1);
                return;
            case 25:
                return;
            case 26:
                // Without SMS support state 26 paints nothing, and the previous frame stays on
                // screen.
                if (smsAvailable) {
                    DCDay.drawBackdrop(g);
                    SmsScreen.paint(g);
                    return;
                }
                break;
            case 27:
                return;
            case 28:
            case 29:
                g.setColor(0);
                g.fillRect(0, 0, Display.instance.getWidth(), Display.instance.getHeight());
                menugame.paint(g);
                return;
            case 30:
                DCDay.drawBackdrop(g);
                menugame.paint(g);
                break;
            case 31:
                GameEngine.render(g);
                return;
            case 32:
                return;
            case 34:
                return;
            case 35:
                g.setColor(0);
                g.fillRect(0, 0, Display.instance.getWidth(), Display.instance.getHeight());
                g.drawImage(splashImage, Display.instance.getWidth() >> 1, Display.instance.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            default:
                break;
        }
    }

    /**
     * Performs the setup that belongs to a transition. First it releases dayState cells, then
     * adjusts the engine clock and input, then runs the per-target setup, and then picks the music
     * for the target. It stores menu and currentState last, so the code above still sees the old
     * currentState.
     */
    public final void changeState(int from, int to, MenuList menu) {
        // Entering any of these states first calls dayState.invalidateNode with the target state
        // number.
        if (to == 14 || to == 17 || to == 21 || to == 65544 || to == 0 || to == 65546 || to == 65536 || to == 13
                || to == 19 || to == 65545 || to == 10 || to == 18 || to == 11 || to == 9 || to == 8) {
            dayState.invalidateNode(to);
        }
        // Both entries into 33 set the minute to -1. fromHourMenu, which queryFlag 41 reports, is
        // true only when coming from the hour menu (14).
        if (to == 33 && from == 0) {
            GameEngine.minute = -1;
            GameEngine.fromHourMenu = false;
        } else if (to == 33 && from == 14) {
            GameEngine.minute = -1;
            GameEngine.fromHourMenu = true;
        }
        switch (to) {
            case 0:
                // Leaving the intro frees its sprites and splash image. clearNode does the
                // same for states 23, 24 and 35.
                if (from == 24) {
                    if (questpart1 != null) {
                        questpart1.dispose();
                        questpart1 = null;
                    }
                    if (questpart2 != null) {
                        questpart2.dispose();
                        questpart2 = null;
                    }
                    if (splashImage != null) {
                        splashImage = null;
                    }
                }
                // If gameplay was left with the level kept loaded, going back to state 0 destroys
                // it. lastAction is then cleared.
                if (lastAction == 31) {
                    GameEngine.destroy();
                }
                lastAction = -1;
                // Returning from state 4 writes the language record again.
                if (from == 4) {
                    saveLanguage();
                }
                break;
            case 23:
                countdown = 3000;
                break;
            case 24:
                countdown = 9000;
                break;
            case 26:
                if (smsAvailable) {
                    SmsScreen.setMessage(Display.getString(77));
                }
                break;
            case 30:
                menugame.handleCommand(4);
                break;
            case 31:
                // Resuming the kept level from the pass-through state clears leftover touch input.
                if (from == 33 && lastAction == 31) {
                    GameEngine.clearTouch();
                }
                break;
            case 33:
                // Only entries from 16 or 18 destroy the engine, and only when the recorded return
                // target was gameplay.
                if (from != 16 && from != 18) {
                    break;
                }
                maybeResetGame(returnState);
                break;
            case 35:
                countdown = 2000;
                break;
            case 37:
                // Kept for queryFlag 37 and for the text of item 68 in menu 3.
                hint = menugame.handleCommand(2);
                break;
            default:
                break;
        }
        updateHudFlags(to);
        currentMenu = menu;
        currentState = to;
        // Leaving 33 for a gameplay or result screen ends the kept-level mode and resets engine
        // input.
        if (from == 33 && (to == 31 || to == 32 || to == 34)) {
            lastAction = -1;
            GameEngine.resetInput();
        }
    }

    /**
     * Builds the options menu if needed, without forcing a rebuild, and marks it as opened so that
     * groupSteps(0) drops to 0.
     */
    private void openOptions() {
        rebuildOptionsMenu(false);
        optionsOpen = true;
    }

    /**
     * Key events go to the pause overlay first. When the overlay closes on type 0 with
     * mapped code 53, or on type 3, the event still falls through to the state's own case below.
     */
    public final void handleKey(int state, int keyCode, int type) {
        int mapped = Display.translateKey(keyCode);
        if (pauseMenuVisible) {
            if (optionsMenu != null) {
                optionsMenu.handleKey(keyCode, type);
            }
            if (type == 0 && mapped == Canvas.KEY_NUM5 || type == 3) {
                // Close the pause overlay
                pausePending = false;
                pauseMenuVisible = false;
                menuResetPending = true;
                // Closing the overlay re-evaluates music for the current state, because opening it
                // had stopped the music.
                updateHudFlags(currentState);
            }
        }
        switch (state) {
            case 8:
                // On mapped code 56 or 50, selects the language code held in the second field of
                // the selected language entry.
                if (type == 0 && (mapped == Canvas.KEY_NUM8 || mapped == Canvas.KEY_NUM2) && languageMenu != null) {
                    int selected = languageMenu.selected;
                    Display.setLocale(0, Display.getLanguages()[selected][1]);
                    return;
                }
                break;
            case 9:
                if (type == 0 && (mapped == Canvas.KEY_NUM8 || mapped == Canvas.KEY_NUM2) && optionsLanguageMenu != null) {
                    int selected = optionsLanguageMenu.selected;
                    Display.setLocale(0, Display.getLanguages()[selected][1]);
                    return;
                }
                break;
            case 23:
            case 32:
            case 34:
                // Skips a timed screen by zeroing countdown. For 23 and 35 the < 0 test then ends
                // it on the next tick with a positive interval.
                if (type == 0 && mapped == Canvas.KEY_NUM5) {
                    countdown = 0;
                    return;
                }
                break;
            case 24:
                // The intro skip also tells the platform, and state 24 ends on the next tick
                // because its test is <= 0.
                if (type == 0 && mapped == Canvas.KEY_NUM5) {
                    countdown = 0;
                    Display.skipIntro();
                }
                break;
            case 25:
                return;
            case 26:
                if (smsAvailable) {
                    SmsScreen.handleKey(keyCode, type);
                    return;
                }
                break;
            case 27:
                return;
            case 28:
            case 29:
                menugame.handlePointer(keyCode, type);
                return;
            case 30:
                menugame.handlePointer(keyCode, type);
                return;
            case 31:
                // During gameplay every event goes to the engine unchanged. Mapping it is left to
                // the engine.
                GameEngine.onKeyEvent(keyCode, type);
                return;
            case 35:
                if (type == 0 && mapped == Canvas.KEY_NUM5) {
                    countdown = 0;
                    return;
                }
                break;
            case 65544:
                return;
            case 65545:
                return;
            default:
                break;
        }
    }

    /**
     * Answers numbered yes/no questions from the host. Unknown ids return false.
     */
    public final boolean queryFlag(int id) {
        switch (id) {
            case 36:
                // True only while no language has been chosen or restored.
                if (savedLanguage == -1) {
                    return true;
                }
                return false;
            case 37:
                return hint;
            case 38:
                // True when the selected hour has reached GameEngine.clockHours.
                if (GameEngine.hour == GameEngine.clockHours) {
                    return true;
                }
                return false;
            case 40:
            case 65548: {
                // Reading this flag consumes it, so a second query right after returns false.
                boolean pending = optionPending;
                optionPending = false;
                return pending;
            }
            case 41:
                return GameEngine.fromHourMenu;
            case 42:
            // Ids 42 and 65553 are always true.
            case 65553:
                return true;
            case 43:
                System.out.println("this sucks");
                return false;
            default:
                return false;
        }
    }

    /**
     * Full-screen menu modes 4 and 5 get a white background before the shared clear. The pause
     * overlay is painted last over a black fill, so it hides the menu completely.
     */
    public final void paintMenu(Graphics g, MenuList menu) {
        if (isFullScreenMenu(menu)) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, Display.instance.getWidth(), Display.instance.getHeight());
        }
        DCDay.drawBackdrop(g);
        menu.paint(g);
        if (pauseMenuVisible && optionsMenu != null) {
            g.setColor(0);
            g.fillRect(0, 0, Display.instance.getWidth(), Display.instance.getHeight());
            optionsMenu.paint(g);
        }
    }

    /**
     * Applies the effect of a menu command. Ids without a case do nothing.
     */
    public final void handleMenuAction(int action) {
        switch (action) {
            case 0:
                GameEngine.hour = (byte) GameEngine.level;
                return;
            case 1:
            case 12: {
                // Actions 1 and 12 come from menus 4 and 10, whose sound switch sits at choice 0
                // and choice 1, matching the indices that registerMenu writes.
                int choice = action == 1 ? 0 : 1;
                setSoundEnabled(currentMenu.getChoiceIndex(choice) != 0);
                if (soundEnabled) {
                    // A confirmation sound plays only when sound has just been turned on.
                    GameEngine.playSound(65543, 1);
                    return;
                }
                break;
            }
            case 2:
            case 13:
                return;
            case 3:
            case 14:
                return;
            case 4:
                // Toggles the flag and saves it at once, so registerMenu shows the new value at
                // choice 3 or 4 the next time.
                GameEngine.firstRun = !GameEngine.firstRun;
                GameEngine.save();
                return;
            case 5:
                BaseScreen.midlet.quitRequested = true;
                return;
            case 6:
                setSoundEnabled(true);
                return;
            case 7:
                setSoundEnabled(false);
                return;
            case 8:
                // The selected row index becomes the language. The commands' labels are read
                // again and the record written after the caches are cleared, and the menu
                // reference is dropped.
                savedLanguage = languageMenu.selected;
                Display.setLanguage(savedLanguage);
                Display.clearCaches();
                GameEngine.loadTexts();
                saveLanguage();
                languageMenu = null;
                return;
            case 9:
                // Besides storing the language, reloads the game texts and forces the options menu
                // and the built menus to be rebuilt, so that their texts come from the new texts.
                Display.clearCaches();
                savedLanguage = optionsLanguageMenu.selected;
                Display.setLanguage(savedLanguage);
                probeFontSupport(false);
                GameEngine.loadTexts();
                rebuildOptionsMenu(true);
                dayState.clearWidgets();
                saveLanguage();
                optionsLanguageMenu = null;
                return;
            case 11:
                // Dismisses a pending interrupt. A level kept loaded from gameplay is restarted.
                interruptPending = false;
                if (lastAction == 31) {
                    GameEngine.restart();
                }
                break;
            case 15:
                GameEngine.save();
                optionPending = true;
                return;
            case 19:
                GameEngine.resetAndSave();
                return;
            case 21:
                // Both actions destroy the engine when the return target was gameplay. Action 21
                // also sets lastAction to 0.
                maybeResetGame(returnState);
                lastAction = 0;
                return;
            case 29:
                maybeResetGame(returnState);
                return;
            default:
                break;
        }
    }

    /**
     * Returns replacement text for particular menu items. Any other item keeps the text it was
     * given.
     */
    public final String getMenuText(int menuId, int itemId, String text) {
        switch (menuId) {
            case 0:
                // Item 72 of menu 0 switches to text 73 once GameEngine.level is above 0.
                if (itemId == 72 && GameEngine.level > 0) {
                    return Display.getString(73);
                }
                if (itemId == -2) {
                    return Display.getString(76);
                }
                break;
            case 3:
                if (itemId == 68) {
                    if (hint) {
                        return Display.getString(89);
                    }
                    return text;
                }
                break;
            case 17:
                if (itemId == 69) {
                    return "" + hourLabels[GameEngine.hour];
                }
                if (itemId == -2) {
                    // Formats text 15 with the one-based hour, so hour 0 gives "1". initMenu
                    // uses the same text for the rows of the hour menu.
                    String[] args = {"" + (GameEngine.hour + 1)};
                    return Display.substituteArgs(Display.getString(15), args);
                }
                if (itemId == -2) {
                    return "";
                }
                break;
            case 20:
                // Every item of menu 20 except item 20 gets the two characters backslash and n
                // appended.
                if (itemId == 20) {
                    return text;
                }
                return text + "\\n";
            default:
                break;
        }
        return text;
    }

    /**
     * Phase 1 remembers the two platform-entry menus so that their selections can be read later.
     * Phase 2 writes the current sound and firstRun settings into the choice items as 1 for on and
     * 0 for off.
     */
    public final void registerMenu(int menuId, MenuList menu, int phase) {
        if (phase == 1) {
            switch (menuId) {
                case 8:
                    languageMenu = menu;
                    break;
                case 9:
                    optionsLanguageMenu = menu;
                    break;
                default:
                    break;
            }
        }
        if (phase == 2) {
            switch (menuId) {
                case 4:
                    menu.setChoiceIndex(0, soundEnabled ? 1 : 0);
                    menu.setChoiceIndex(3, GameEngine.firstRun ? 1 : 0);
                    break;
                case 10:
                    menu.setChoiceIndex(1, soundEnabled ? 1 : 0);
                    menu.setChoiceIndex(4, GameEngine.firstRun ? 1 : 0);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the number of loading steps of a node group. Group 0 has 5 steps until options are
     * opened and then none.
     */
    public final int groupSteps(int group) {
        switch (group) {
            case 0:
                if (!optionsOpen) {
                    return 5;
                }
                return 0;
            case 1:
                return 10;
            case 2:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Starts by applying the music choice for state 33, which is silence. Group 0 opens options
     * and then runs an engine setup step chosen by step. Group 1 has dayState prepare one node per
     * step, and group 2 only opens options.
     */
    public final void stepGroup(int group, int step) {
        updateHudFlags(33);
        switch (group) {
            case 0:
                if (!optionsOpen) {
                    openOptions();
                }
                if (step == 1) {
                    GameEngine.initLookupTables();
                    return;
                }
                if (step == 2) {
                    DCDay.loadSprites();
                    return;
                }
                if (step == 3) {
                    return;
                }
                break;
            case 1:
                if (step == 0) {
                    dayState.prepareNode(2);
                }
                if (step == 1) {
                    dayState.prepareNode(65542);
                }
                if (step == 2) {
                    dayState.prepareNode(5);
                }
                if (step == 3) {
                    dayState.prepareNode(20);
                }
                if (step == 4) {
                    dayState.prepareNode(1);
                }
                break;
            case 2:
                if (!optionsOpen) {
                    openOptions();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaving group 0 for any group except 1 clears every dayState widget and resets the options
     * menu. Leaving group 1 drops the same five nodes that its steps prepare.
     */
    public final void moveGroup(int group, int nextGroup) {
        switch (group) {
            case 0:
                if (nextGroup != 1) {
                    dayState.clearWidgets();
                    optionsMenu = null;
                    optionsOpen = false;
                    return;
                }
                break;
            case 1:
                dayState.invalidateNode(2);
                dayState.invalidateNode(65542);
                dayState.invalidateNode(5);
                dayState.invalidateNode(20);
                dayState.invalidateNode(1);
                break;
            case 2:
                return;
            default:
                break;
        }
    }

    /**
     * Timed intro screens have 0 loading steps while the current state is 0 and 3 otherwise.
     * Gameplay has 20, result screens 32 and 34 have 10, and everything else has 0.
     */
    public final int nodeSteps(int state) {
        switch (state) {
            case 23:
            case 24:
            case 27:
            case 35:
                if (currentState == 0) {
                    return 0;
                }
                return 3;
            case 31:
                return 20;
            case 32:
            case 34:
                return 10;
            default:
                return 0;
        }
    }

    /**
     * Loads resources for the given state in numbered steps. For gameplay, step 1 resets the
     * engine and reads the level header. Steps 2 to 16 each read a share of the records, step 17
     * closes the stream and applies deferred records, step 18 loads map sprites, and step 19
     * finalises. When lastAction is 31 the level is already loaded and all of this is skipped.
     */
    public final void stepNode(int state, int step) {
        // Stops the music for the length of the load by applying the silent state 33.
        updateHudFlags(33);
        switch (state) {
            case 23:
                if (step == 1) {
                    splashImage = AnimatedSprite.loadImage(131704, 0, 1);
                    return;
                }
                break;
            case 24:
                if (step == 1) {
                    questpart1 = new AnimatedSprite(AnimatedSprite.decodeFrame(131102), true);
                    questpart1.setSequence(0, 1);
                    questpart2 = new AnimatedSprite(AnimatedSprite.decodeFrame(65552), true);
                    questpart2.setSequence(0, 1);
                    return;
                }
                break;
            case 31:
                if (lastAction != 31) {
                    try {
                        // The hour selects which level block to read from the stream.
                        int level = GameEngine.getHour();
                        switch (step) {
                            case 1: {
                                GameEngine.clearScripts();
                                saveStream = Display.openStream(65537);
                                Display.clearLoadedData(0);
                                if (GameEngine.mapTiles == null) {
                                    // Existing map arrays are kept. Only their outer arrays are
                                    // created, sized to the tables above.
                                    GameEngine.mapTiles = new short[tileTable.length][][];
                                }
                                if (GameEngine.mapOverlays == null) {
                                    GameEngine.mapOverlays = new short[overlayRows.length][][];
                                }
                                GameEngine.transitionDone = true;
                                GameEngine.rageTimer = 0;
                                GameEngine.endRage();
                                GameEngine.ammo = 2;
                                GameEngine.maxEnemies = 0;
                                GameEngine.enemyCount = 0;
                                if (GameEngine.hour == 0) {
                                    GameEngine.compactBars = true;
                                }
                                GameEngine.triggerZones = new byte[16][];
                                GameEngine.triggerCount = 0;
                                GameEngine.keyMask = 255;
                                GameEngine.pendingStart = true;
                                GameEngine.targetIndex = -1;
                                GameEngine.gameState = 0;
                                GameEngine.activeSpecials = 0;
                                GameEngine.specialCount = 0;
                                SpriteMap.initialized = true;
                                GameEngine.spriteCount = 0;
                                GameEngine.sprites = new AnimatedSprite[440];
                                GameEngine.shadowSprites = new AnimatedSprite[440];
                                // The stream starts with one unused byte and then a table of
                                // 4-byte offsets indexed by level. Each offset counts from the end
                                // of its own entry. For level 2, the code skips to byte 9, reads
                                // the int ending at byte 13, and the level block begins at 13 plus
                                // that offset.
                                saveStream.read();
                                // Jump to this level's data block
                                saveStream.skip(level << 2);
                                int segment = saveStream.readInt();
                                saveStream.skip(segment);
                                // Width and height are one unsigned byte each, so a map is at most
                                // 255 cells on a side.
                                int mapWidth = saveStream.read();
                                int mapHeight = saveStream.read();
                                SpriteMap.init(GameEngine.sprites, eventParams, 0, 0, Display.instance.getWidth(),
                                        Display.instance.getHeight(), mapWidth, mapHeight);
                                GameEngine.allocateGrid();
                                flagsSet[0] = true;
                                // Record count, read as a signed short. It sizes pendingEvents and
                                // bounds the reading loop.
                                short scripts = saveStream.readShort();
                                pendingEvents = new short[scripts][];
                                scriptCount = 0;
                                scriptIndex = -1;
                                scriptLength = scripts;
                                break;
                            }
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16: {
                                // Each step reads one fifteenth of the level events
                                boolean endReached = false;
                                // With N records, step s stops after reading index (s - 1) * N /
                                // 15. For N = 30, step 2 reads records 0 to 2 and step 3 reads
                                // records 3 and 4. Step 16's bound equals N, so the loop condition
                                // drains the rest. Because the test is equality, a step that
                                // starts past its bound reads to the end: with N = 5, step 2 reads
                                // record 0 and step 3 reads records 1 to 4.
                                scriptIndex++;
                                while (scriptIndex < scriptLength) {
                                    int eventType = saveStream.read();
                                    boolean handled;
                                    // First pass: record types that create sprites or defer work.
                                    // Every other type falls through to the second switch below.
                                    switch (eventType) {
                                        case 0: {
                                            int startX = saveStream.read();
                                            int startY = saveStream.read();
                                            saveStream.read();
                                            // Fills sprites[0] directly, so this record must
                                            // create the first sprite of the level.
                                            GameEngine.createSprite(startX, startY, 0, 1);
                                            // The clock is a signed byte times 6000, so a byte of
                                            // 5 gives 30000.
                                            GameEngine.dayClock = saveStream.readByte() * 6000;
                                            GameEngine.sprites[0].state[1] = saveStream.read();
                                            GameEngine.sprites[0].state[17] = -1;
                                            // The body and its shadow, found through state[9], get
                                            // the same walk sequence, 4 plus half of state[1]. A
                                            // value of 6 gives sequence 7.
                                            GameEngine.sprites[0].setSequence(
                                                    ANIM_WALK + (GameEngine.sprites[0].state[1] >> 1), -1);
                                            GameEngine.shadowSprites[GameEngine.sprites[0].state[9]].setSequence(
                                                    ANIM_WALK + (GameEngine.sprites[0].state[1] >> 1), -1);
                                            GameEngine.goalX = saveStream.read();
                                            GameEngine.goalY = saveStream.read();
                                            handled = true;
                                            break;
                                        }
                                        case 4:
                                            processEvent(4);
                                            handled = true;
                                            break;
                                        case 5:
                                            processEvent(5);
                                            handled = true;
                                            break;
                                        case 6: {
                                            // Tile records are kept as (6, x, y, tile) and applied
                                            // in step 17, once the whole map has been set up.
                                            pendingEvents[scriptCount] = new short[4];
                                            pendingEvents[scriptCount][0] = 6;
                                            for (int i = 1; i <= 3; i++) {
                                                pendingEvents[scriptCount][i] = (short) saveStream.read();
                                            }
                                            scriptCount++;
                                            handled = true;
                                            break;
                                        }
                                        // Type 7 carries no payload and is consumed without any
                                        // action.
                                        case 7:
                                            handled = true;
                                            break;
                                        case 8:
                                            processEvent(8);
                                            handled = true;
                                            break;
                                        case 9:
                                        case 27: {
                                            int startX = saveStream.read();
                                            int startY = saveStream.read();
                                            int kind = saveStream.read();
                                            // The kind byte both selects the sequence and indexes
                                            // row 18 of tileTable. New props start with active 0.
                                            int spriteIndex = GameEngine.createSprite(startX, startY, 23, 18);
                                            GameEngine.sprites[spriteIndex].setSequence(kind, -1);
                                            GameEngine.sprites[spriteIndex].active = 0;
                                            if (tileTable[18][kind] == -1) {
                                                // Stores the tile position in 16.16 fixed point plus
                                                // a half, which is the cell centre: x 3 gives
                                                // 0x38000, or 3.5.
                                                GameEngine.sprites[spriteIndex].x = startX << 16 | 0x8000;
                                                GameEngine.sprites[spriteIndex].y = startY << 16 | 0x8000;
                                            }
                                            if (kind == 2) {
                                                // Props of kind 2 also set a bit on their own cell.
                                                SpriteMap.setCellBits(startX, startY, 1, 1, 1);
                                            }
                                            handled = true;
                                            break;
                                        }
                                        case 25:
                                        case 31:
                                        case 32:
                                        case 33:
                                        case 34:
                                        case 35: {
                                            int startX = saveStream.read();
                                            int startY = saveStream.read();
                                            // The home position is recorded in the engine.
                                            // Placement uses a position two units (131072 = 2 <<
                                            // 16) up and left, clamped at 0, and then the real
                                            // position is restored. For example, 0x50000 is placed
                                            // as 0x30000.
                                            int spriteIndex = GameEngine.createSprite(startX, startY, 26, 22);
                                            GameEngine.homeX = startX;
                                            GameEngine.homeY = startY;
                                            int realX = GameEngine.sprites[spriteIndex].x;
                                            int realY = GameEngine.sprites[spriteIndex].y;
                                            GameEngine.sprites[spriteIndex].x = Math.max(0, realX - 131072);
                                            GameEngine.sprites[spriteIndex].y = Math.max(0, realY - 131072);
                                            SpriteMap.placeSprite(spriteIndex);
                                            GameEngine.sprites[spriteIndex].x = realX;
                                            GameEngine.sprites[spriteIndex].y = realY;
                                            SpriteMap.markSpriteVisible(spriteIndex);
                                            handled = true;
                                            break;
                                        }
                                        case 36: {
                                            int startX = saveStream.read();
                                            int startY = saveStream.read();
                                            // The sequence is random among the first half of row
                                            // 23, which means 0 to 2.
                                            int spriteIndex = GameEngine.createSprite(startX, startY, 25, 23);
                                            GameEngine.sprites[spriteIndex].setSequence(
                                                    GameEngine.nextRandom() % (tileTable[23].length >> 1), 1);
                                            handled = true;
                                            break;
                                        }
                                        case 37:
                                            processEvent(37);
                                            handled = true;
                                            break;
                                        default:
                                            handled = false;
                                            break;
                                    }
                                    // Second pass for record types that the first switch did not
                                    // handle. Unknown types consume nothing more, so the next read
                                    // starts in the middle of their payload.
                                    if (!handled) {
                                        int mapWidth = SpriteMap.mapWidth;
                                        switch (eventType) {
                                            // Area event
                                            case 1:
                                            case 2:
                                            case 21:
                                            case 22:
                                            case 23:
                                            case 24: {
                                                // endX and endY act as width and height: the loops
                                                // below run up to startX + endX and startY + endY,
                                                // and a value of 1 marks a strip one cell thick.
                                                int startX = saveStream.read();
                                                int startY = saveStream.read();
                                                int endX = saveStream.read();
                                                int endY = saveStream.read();
                                                int tileSet = saveStream.read();
                                                markFired(tileSet);
                                                int triggerIndex = saveStream.read();
                                                SpriteMap.markRegion(startX, startY, endX, endY, 1, tileSet);
                                                // Seeds the generator from the area position, so
                                                // each map decorates the same way every time. Start
                                                // (2, 4) gives 9 * 37 + 9 * 31 = 612.
                                                GameEngine.randomSeed = (startX + 7) * 37 + (startY + 5) * 31;
                                                // Only tile sets 0 to 2 have decoration rows. Each
                                                // pass draws a pattern from 0 to 3. A -1 entry means
                                                // the set lacks that pattern, and the draw is
                                                // repeated or abandoned as described below.
                                                if (tileSet < tileCodeRows.length) {
                                                    while (true) {
                                                        int choice = GameEngine.nextRandom() % 4;
                                                        if (endY == 1) {
                                                            // Horizontal strips on the last map row, or shorter
                                                            // than 3 cells, get no decoration.
                                                            if (startY >= SpriteMap.mapHeight - 1 || endX < 3) {
                                                                break;
                                                            }
                                                            // Pattern 0 alternates between cells, starting at
                                                            // the first inner column. A strip of width 6 at x 10
                                                            // decorates columns 11 and 13, leaving both end
                                                            // cells bare.
                                                            if (choice == 0 && tileCodeRows[tileSet][choice] != -1) {
                                                                boolean place = true;
                                                                for (int col = startX + 1; col
                                                                        < startX + endX - 1; col++) {
                                                                    if (place) {
                                                                        markFired(tileCodeRows[tileSet][choice]);
                                                                        SpriteMap.setTileLevel(col, startY, 0,
                                                                                tileCodeRows[tileSet][choice]);
                                                                    }
                                                                    place = !place;
                                                                }
                                                                break;
                                                            }
                                                            if (choice == 1 && tileCodeRows[tileSet][choice] != -1) {
                                                                int run = 0;
                                                                // Pattern 1 places two cells and then leaves gaps
                                                                // until the period of 3 or 4 is reached. With period
                                                                // 3 at x 10 and width 6, columns 11, 12 and 14 are
                                                                // decorated.
                                                                int period = 3 + GameEngine.nextRandom() % 2;
                                                                for (int col = startX + 1; col
                                                                        < startX + endX - 1; col++) {
                                                                    if (run < 2) {
                                                                        markFired(tileCodeRows[tileSet][choice]);
                                                                        SpriteMap.setTileLevel(col, startY, 0,
                                                                                tileCodeRows[tileSet][choice]);
                                                                    }
                                                                    if (++run >= period) {
                                                                        run = 0;
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            // Pattern 3 fills every inner cell of the strip.
                                                            if (choice == 3 && tileCodeRows[tileSet][choice] != -1) {
                                                                for (int col = startX + 1; col
                                                                        < startX + endX - 1; col++) {
                                                                    markFired(tileCodeRows[tileSet][3]);
                                                                    SpriteMap.setTileLevel(col, startY, 0,
                                                                            tileCodeRows[tileSet][choice]);
                                                                }
                                                                break;
                                                            }
                                                            if (choice == 2 && tileCodeRows[tileSet][2] != -1) {
                                                                // Pattern 2 places a single tile, on half of the
                                                                // draws, at a random inner column between startX + 1
                                                                // and startX + endX - 2.
                                                                if (endX > 2 && GameEngine.nextRandom() % 2 == 0) {
                                                                    markFired(tileCodeRows[tileSet][choice]);
                                                                    SpriteMap.setTileLevel(
                                                                            startX + 1 + GameEngine.nextRandom()
                                                                                    % (endX - 2), startY, 0,
                                                                            tileCodeRows[tileSet][choice]);
                                                                }
                                                                break;
                                                            }
                                                            // A draw of a pattern the set lacks ends decoration
                                                            // for strips shorter than 7. Longer strips draw
                                                            // again until an available pattern is hit. Set 1,
                                                            // for example, lacks patterns 2 and 3.
                                                            if (endX < 7) {
                                                                break;
                                                            }
                                                        } else if (endX == 1) {
                                                            // Vertical strips mirror the horizontal case, with
                                                            // rows in place of columns.
                                                            if (startX >= SpriteMap.mapWidth - 1 || endY < 3) {
                                                                break;
                                                            }
                                                            if (choice == 0 && tileCodeRows[tileSet][choice] != -1) {
                                                                boolean place = true;
                                                                for (int row = startY + 1; row
                                                                        < startY + endY - 1; row++) {
                                                                    if (place) {
                                                                        markFired(tileCodeRows[tileSet][choice]);
                                                                        SpriteMap.setTileLevel(startX, row, 0,
                                                                                tileCodeRows[tileSet][choice]);
                                                                    }
                                                                    place = !place;
                                                                }
                                                                break;
                                                            }
                                                            if (choice == 1 && tileCodeRows[tileSet][choice] != -1) {
                                                                int run = 0;
                                                                int period = 3 + GameEngine.nextRandom() % 2;
                                                                for (int row = startY + 1; row
                                                                        < startY + endY - 1; row++) {
                                                                    if (run < 2) {
                                                                        markFired(tileCodeRows[tileSet][choice]);
                                                                        SpriteMap.setTileLevel(startX, row, 0,
                                                                                tileCodeRows[tileSet][choice]);
                                                                    }
                                                                    if (++run >= period) {
                                                                        run = 0;
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            if (choice == 3 && tileCodeRows[tileSet][choice] != -1) {
                                                                for (int row = startY + 1; row
                                                                        < startY + endY - 1; row++) {
                                                                    markFired(tileCodeRows[tileSet][3]);
                                                                    SpriteMap.setTileLevel(startX, row, 0,
                                                                            tileCodeRows[tileSet][choice]);
                                                                }
                                                                break;
                                                            }
                                                            if (choice == 2 && tileCodeRows[tileSet][2] != -1) {
                                                                if (endY > 2 && GameEngine.nextRandom() % 2 == 0) {
                                                                    markFired(tileCodeRows[tileSet][choice]);
                                                                    SpriteMap.setTileLevel(startX,
                                                                            startY + 1 + GameEngine.nextRandom()
                                                                                    % (endY - 2), 0,
                                                                            tileCodeRows[tileSet][choice]);
                                                                }
                                                                break;
                                                            }
                                                            if (endY < 7) {
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                if (tileTriggers[triggerIndex][0] == 2) {
                                                    int flag = tileTriggers[triggerIndex][1];
                                                    flagsSet[flag] = true;
                                                }
                                                break;
                                            }
                                            case 3: {
                                                int startX = saveStream.read();
                                                int startY = saveStream.read();
                                                int tag = saveStream.read();
                                                // The group is the byte divided by 10, so 23 gives
                                                // group 2, which creates the actor with 3 and 11 as
                                                // its createSprite arguments.
                                                int group = saveStream.read() / 10;
                                                int pathLength = saveStream.read();
                                                int spriteIndex = GameEngine.createSprite(startX, startY, group + 1,
                                                        group + 9);
                                                AnimatedSprite actor = GameEngine.sprites[spriteIndex];
                                                actor.tag = tag;
                                                actor.state[16] = (byte) group;
                                                actor.state[18] = 85;
                                                // A nonzero length gives a path of signed byte pairs
                                                // stored as cell indices x + y * mapWidth: (4, 2) on
                                                // a map 20 wide is stored as 44. active 2 marks the
                                                // actor as a path follower, and the byte after the
                                                // path is skipped.
                                                if (pathLength != 0) {
                                                    actor.patrol = new int[pathLength];
                                                    for (int i = 0; i < pathLength; i++) {
                                                        actor.patrol[i] = saveStream.readByte()
                                                                + saveStream.readByte() * mapWidth;
                                                    }
                                                    actor.state[17] = 0;
                                                    actor.active = 2;
                                                    saveStream.read();
                                                } else {
                                                    // Without a path, the byte is read into state[1] and
                                                    // the engine sets the actor's state to 1.
                                                    actor.state[1] = saveStream.read();
                                                    GameEngine.setActorState(spriteIndex, 1);
                                                }
                                                actor.state[6] = 0;
                                                actor.state[5] = 0;
                                                actor.state[15] = 10;
                                                break;
                                            }
                                            case 10: {
                                                int startX = saveStream.read();
                                                int startY = saveStream.read();
                                                int endX = saveStream.read();
                                                int endY = saveStream.read();
                                                int flag = saveStream.read();
                                                // Fills the rectangle with the flag number. A
                                                // following byte of 1 also sets the cell bits. The
                                                // flag is then marked as set.
                                                SpriteMap.fillCells(startX, startY, endX, endY, flag);
                                                if (saveStream.read() == 1) {
                                                    SpriteMap.setCellBits(startX, startY, endX, endY, 1);
                                                }
                                                flagsSet[flag] = true;
                                                break;
                                            }
                                            case 11:
                                            case 28:
                                            case 30:
                                                // The script is stored as type, signed byte, short,
                                                // two signed bytes and an unsigned byte, in stream
                                                // order.
                                                GameEngine.registerScript(new int[]{(byte) eventType,
                                                        saveStream.readByte(), saveStream.readShort(),
                                                        saveStream.readByte(), saveStream.readByte(),
                                                        saveStream.read()});
                                                break;
                                            case 12:
                                            case 19:
                                                GameEngine.registerTrigger(new byte[]{saveStream.readByte(),
                                                        saveStream.readByte(), saveStream.readByte(),
                                                        saveStream.readByte(), saveStream.readByte(),
                                                        saveStream.readByte(), saveStream.readByte()});
                                                break;
                                            case 13: {
                                                byte scriptId = saveStream.readByte();
                                                // The count byte counts pairs: 3 gives 6 unsigned
                                                // bytes and an 8-slot array, the first two slots
                                                // holding the tag and id.
                                                int count = saveStream.read() << 1;
                                                int[] script = new int[count + 2];
                                                script[0] = 13;
                                                script[1] = scriptId;
                                                for (int i = 0; i < count; i++) {
                                                    script[i + 2] = saveStream.readUnsignedByte();
                                                }
                                                GameEngine.registerScript(script);
                                                break;
                                            }
                                            case 15:
                                                GameEngine.registerScript(new int[]{(byte) eventType,
                                                        saveStream.readByte(), saveStream.readByte(),
                                                        saveStream.readByte()});
                                                break;
                                            case 17:
                                            case 20: {
                                                byte scriptId = saveStream.readByte();
                                                int count = saveStream.read();
                                                int[] script = new int[count + 2];
                                                // Types 17 and 20 are both stored under tag 17, with
                                                // signed payload bytes.
                                                script[0] = 17;
                                                script[1] = scriptId;
                                                for (int i = 0; i < count; i++) {
                                                    script[i + 2] = saveStream.readByte();
                                                }
                                                GameEngine.registerScript(script);
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                    if (scriptIndex == (step - 1) * scriptLength / 15) {
                                        endReached = true;
                                        break;
                                    }
                                    scriptIndex++;
                                }
                                if (endReached) {
                                    // A step that stops at its bound returns here, without
                                    // clearing inputFlags below.
                                    return;
                                }
                                break;
                            }
                            case 17: {
                                try {
                                    // The stream is closed and the loader reset. A close failure
                                    // is ignored so that setup can continue.
                                    saveStream.close();
                                    Display.clearLoadedData(0);
                                } catch (IOException e) {
                                }
                                GameEngine.initSprites();
                                SpriteMap.buildTemplateIndex();
                                GameEngine.clearMapData();
                                GameEngine.messageTimer = 0;
                                GameEngine.needsCameraReset = false;
                                int index = GameEngine.activeSpecials;
                                // Walks spawnedIndices downward. Every actor marked active 2 by a
                                // path record is sent to the first cell of its path, split back by
                                // % and / mapWidth, so 44 on a width of 20 gives (4, 2).
                                while (--index > 0) {
                                    if (GameEngine.sprites[GameEngine.spawnedIndices[index]].active == 2) {
                                        GameEngine.pathTo(GameEngine.sprites[GameEngine.spawnedIndices[index]],
                                                GameEngine.sprites[GameEngine.spawnedIndices[index]].patrol[0]
                                                        % SpriteMap.mapWidth,
                                                GameEngine.sprites[GameEngine.spawnedIndices[index]].patrol[0]
                                                        / SpriteMap.mapWidth, -1);
                                    }
                                }
                                GameEngine.scroll = new int[2];
                                GameEngine.transitionTime = 0;
                                GameEngine.cameraFrom = 0;
                                GameEngine.cameraTo = 0;
                                GameEngine.scrollCamera(0);
                                GameEngine.damageTimer = 0;
                                // Applies the deferred records now that the map and sprites exist.
                                // Each entry is set to null after use, and step 18 drops the whole
                                // array.
                                for (int i = 0; i < scriptCount; i++) {
                                    short[] ps = pendingEvents[i];
                                    if (ps != null) {
                                        switch (ps[0]) {
                                            case 6:
                                                markFired(ps[3]);
                                                SpriteMap.setTileLevel(ps[1], ps[2], 0, ps[3]);
                                                break;
                                            case 21: {
                                                // A type 21 entry clears the region and sets its
                                                // flag. Column 7 equal to 0 also flags the
                                                // rectangle, and cells occupied by a sprite whose
                                                // type row has 1 in column 1 get their bit set.
                                                SpriteMap.clearRegion(ps[1], ps[2], ps[3], ps[4], ps[5], ps[6]);
                                                short flag = ps[6];
                                                flagsSet[flag] = true;
                                                if (ps[7] == 0) {
                                                    SpriteMap.setFlagRect(ps[1], ps[2], ps[3], ps[4]);
                                                }
                                                for (int y = 0; y < ps[4]; y++) {
                                                    for (int x = 0; x < ps[3]; x++) {
                                                        int spriteIndex = SpriteMap.spriteIndexAt(
                                                                (y + ps[2]) * SpriteMap.mapWidth + (x + ps[1]));
                                                        if (spriteIndex != -1
                                                                && eventParams[GameEngine.sprites[spriteIndex].type][1]
                                                                        == 1) {
                                                            SpriteMap.setCellBits(x + ps[1], y + ps[2], 1, 1, 1);
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        pendingEvents[i] = null;
                                    }
                                }
                                GameEngine.lockInput = false;
                                GameEngine.loadImages();
                                break;
                            }
                            case 18:
                                pendingEvents = null;
                                GameEngine.loadMapSprites();
                                break;
                            case 19:
                                // Final step. It sets ammo to 0 when unlock 2 holds, starts the
                                // event timer at 100, and fixes maxEnemies to the count of enemies
                                // placed during loading.
                                if (GameEngine.isUnlocked(2)) {
                                    GameEngine.ammo = 0;
                                }
                                GameEngine.eventTimer = 100;
                                SpriteMap.createBackBuffer();
                                GameEngine.gameState = 0;
                                GameEngine.maxEnemies = GameEngine.enemyCount;
                                BaseScreen.midlet.refresh();
                                break;
                            default:
                                return;
                        }
                        // Runs after each step that completes normally, including steps 1 and 17
                        // to 19 and a reading step that drained the stream.
                        GameEngine.inputFlags = 0;
                        return;
                    } catch (IOException e) {
                        // A read failure ends the current step quietly. Later steps still run
                        // against whatever state was loaded.
                        return;
                    }
                }
                // Reached only when the level was kept loaded (lastAction 31). The last transition
                // step ends the kept mode, resets input and refreshes the screen.
                if (step == nodeSteps(31) - 1) {
                    lastAction = -1;
                    GameEngine.resetInput();
                    Display.applyMode(4);
                    BaseScreen.midlet.refresh();
                }
                break;
            case 35:
                if (step == 1) {
                    splashImage = AnimatedSprite.loadImage(65685, 0, 1);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Frees the intro sprites and splash image for the timed screens. Other states are ignored.
     */
    public final void clearNode(int state) {
        if (state == 35 || state == 23 || state == 24) {
            if (questpart1 != null) {
                questpart1.dispose();
                questpart1 = null;
            }
            if (questpart2 != null) {
                questpart2.dispose();
                questpart2 = null;
            }
            splashImage = null;
        }
    }

    /**
     * Sets both sound and music volume to 3 when on and 0 when off, then re-evaluates the music
     * for the current state.
     */
    private void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (enabled) {
            Display.setSoundVolume(3);
            Display.setMusicVolume(3);
        } else {
            Display.setSoundVolume(0);
            Display.setMusicVolume(0);
        }
        updateHudFlags(currentState);
    }

    // Picks the background music for a state and starts it when it changes
    private void updateHudFlags(int state) {
        // Menu states share one looping track and gameplay has its own track unless gameState is
        // 4. State 24 plays its track with count 1 while the others loop with -1. A track is
        // started only when the id changes, so moving between two menu states does not restart it.
        int music = -1;
        if (isMenuState(state)) {
            music = 65540;
        } else if (state == 31) {
            if (GameEngine.gameState != 4) {
                music = 65539;
            }
        } else if (state == 24) {
            music = 65541;
        } else if (state == 33) {
            music = -1;
        }
        if (music != currentMusic) {
            if (music == -1) {
                GameEngine.playSound(-1, 1);
            } else if (music == 65541) {
                GameEngine.playSound(music, 1);
            } else {
                GameEngine.playSound(music, -1);
            }
            currentMusic = music;
        }
    }

    /**
     * Writes the current language as a single int, or an empty record when there is only one
     * language. Write errors are ignored.
     */
    private static void saveLanguage() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            if (Display.getLanguages().length > 1) {
                dos.writeInt(Display.getLanguage());
            }
            dos.close();
            Display.saveRecord("DaySRS", baos.toByteArray(), 1);
        } catch (IOException e) {
        }
    }

    /**
     * The next handleCommand call returns 31 before it handles any other pending flag.
     */
    public final void requestResume() {
        resumePending = true;
    }

    /**
     * Modes 4 and 5 are the full-screen menus that get a white fill and are centred by layoutMenu.
     */
    private static boolean isFullScreenMenu(MenuList menu) {
        if (menu.mode != 4 && menu.mode != 5) {
            return false;
        }
        return true;
    }

    /**
     * Lists the (menu, item) pairs that are hidden. Some depend on runtime state: item 6 of menu 0
     * needs SMS, item 0 of menu 0 needs a gate label, item 4 of menu 4 needs more than one
     * language, and item 0 of menu 21 is hidden while progress is 0.
     */
    private boolean isAllowedAction(int index, int action) {
        return !(index == 4 && action == 2
                || index == 10 && action == 3
                || Display.getLanguages().length <= 1 && index == 4 && action == 4
                || !smsAvailable && index == 0 && action == 6
                || index == 0 && action == 5
                || index == 0 && action == 3
                || index == 4 && action == 1
                || index == 10 && action == 2
                || index == 21 && action == 0 && GameEngine.progress == 0
                || index == 20 && action == 2
                || index == 21 && action == 1
                || index == 21 && action == 2
                || !gateLabelAvailable && index == 0 && action == 0
                || index == 2 && action == 4
                || index == 2 && action == 6
                || index == 2 && action == 5
                || index == 2 && action == 3
                || index == 2 && action == 8
                || index == 2 && action == 7
                || index == 17 && action == 2);
    }

    /**
     * Fills menus whose items come from runtime data. Menus 8 and 9 list the languages with
     * command 8 or 9. Menu 14 sizes itself to clockHours but fills only progress + 1 rows: with 5
     * hours and progress 2, rows 0 to 2 get text. Menu 17's items start enabled, and menu 7
     * gets an image item and a text item.
     */
    public final void initMenu(int menuId, MenuList menu, int orientation, int itemCount, int alignFlags) {
        if (menuId != 8 && menuId != 9) {
            if (menuId == 14) {
                int hours = GameEngine.clockHours;
                menu.initItems(orientation, hours, alignFlags);
                int unlocked = Math.min(hours, GameEngine.progress + 1);
                for (int i = 0; i < unlocked; i++) {
                    String[] args = {"" + (i + 1)};
                    menu.setItem(i, 0, Display.substituteArgs(Display.getString(15), args), null, 18);
                }
            } else {
                if (menuId == 17) {
                    menu.initItems(orientation, itemCount, alignFlags);
                    return;
                }
                if (menuId == 7) {
                    menu.initItems(orientation, 2, 3);
                    menu.setSpriteItem(0, 1, null, new AnimatedSprite(AnimatedSprite.decodeFrame(65687), false), -1);
                    menu.setItemAlign(0, 1, 0);
                    menu.setItem(1, 1, Display.getString(50), null, -1);
                    menu.relayout(Display.instance.getWidth(), Display.instance.getHeight());
                    return;
                }
                menu.initItems(orientation, itemCount, alignFlags);
            }
        } else {
            String[][] entries = Display.getLanguages();
            menu.initItems(orientation, entries.length, alignFlags);
            for (int i = 0; i < entries.length; i++) {
                menu.setItem(i, 0, entries[i][0], null, menuId);
            }
            if (menuId == 9) {
                // Building menu 9 immediately selects the language of the first entry.
                Display.setLocale(0, Display.getLanguages()[0][1]);
            }
        }
    }

    /**
     * Titles are upper-cased except under the el locale. When an icon is given, the text title is
     * dropped.
     */
    public final void setUpperCaseTitle(MenuList menu, String title, Image icon, int flags) {
        if (!Display.locales[0].equals("el") && title != null) {
            title = title.toUpperCase();
        }
        menu.setTitle(icon == null ? title : null, icon, flags);
    }

    public final void setSoftKey(MenuList menu, int command, int softKey) {
        menu.setSoftKey(command, softKey);
    }

    /**
     * Adds an item only when isAllowedAction permits it. Item 0 of menu 0 shows the launch gate's
     * label instead of its own text.
     */
    public final void addLabel(int state, MenuList menu, int item, int style, String label, AnimatedSprite icon, int command) {
        if (isAllowedAction(state, item)) {
            if (state == 0 && item == 0 && gateLabelAvailable) {
                label = menugame.getTitle();
            }
            menu.setSpriteItem(item, style, label, icon, command);
        }
    }

    /**
     * Same filter and label swap as addLabel, for items drawn with images.
     */
    public final void addLabelWithImages(int state, MenuList menu, int item, int style, String label, Image[] icons, int command) {
        if (isAllowedAction(state, item)) {
            if (state == 0 && item == 0 && gateLabelAvailable) {
                label = menugame.getTitle();
            }
            menu.setItem(item, style, label, icons, command);
        }
    }

    /**
     * Adds a choice item only when isAllowedAction allows it.
     */
    public final void addOptionItem(int state, MenuList menu, int item, String name, AnimatedSprite icon, String[] options, AnimatedSprite movableIcon, int command) {
        if (isAllowedAction(state, item)) {
            menu.setChoiceSpriteItem(item, name, icon, options, movableIcon, command);
        }
    }

    public final void addOptionItemWithImages(int state, MenuList menu, int item, String name, Image[] icons, String[] options, Image[] movableIcons, int command) {
        if (isAllowedAction(state, item)) {
            menu.setChoiceItem(item, name, icons, options, movableIcons, command);
        }
    }

    public final void setMenuMode(MenuList menu, int mode) {
        menu.setMode(mode);
    }

    public final void layoutMenu(MenuList menu) {
        int width;
        int height;
        int x;
        int y;
        // Full-screen menus are centred in the height that remains after the reserved area. The
        // shift binds after the minus, so a 200-wide menu on a 240-wide screen gets x = 20.
        if (isFullScreenMenu(menu)) {
            int screenWidth = Display.instance.getWidth();
            int availableHeight = Display.instance.getHeight() - Display.menuHeight;
            int menuWidth = menu.getPreferredWidth(screenWidth);
            int menuHeight = menu.getPreferredHeight(menuWidth, availableHeight);
            width = menuWidth;
            height = menuHeight;
            x = screenWidth - width >> 1;
            y = availableHeight - height >> 1;
        } else {
            width = Display.instance.getWidth();
            height = Display.instance.getHeight();
            x = 0;
            y = 0;
        }
        menu.setPosition(x, y, width, height);
    }

    /**
     * States 0, 1, 2, 3, 5, 14, 16, 17, 20 and 21 count as menus, which decides pause handling and
     * the menu music.
     */
    public static final boolean isMenuState(int state) {
        if (state != 0 && state != 3 && state != 2 && state != 17 && state != 14 && state != 21 && state != 16
                && state != 5 && state != 20 && state != 1) {
            return false;
        }
        return true;
    }

    /**
     * Any fired event also raises the shared flagsSet[5].
     */
    private static final void markFired(int eventIndex) {
        eventsFired[eventIndex] = true;
        flagsSet[5] = true;
    }

    /**
     * Reads the payload of record types 5, 8 and 37 from saveStream. Other codes read nothing.
     */
    private static void processEvent(int typeCode) throws IOException {
        switch (typeCode) {
            case 5: {
                int x = saveStream.read();
                int y = saveStream.read();
                int style = saveStream.read();
                int idx = GameEngine.createSprite(x, y, 6, 2);
                GameEngine.sprites[idx].setSequence(style, -1);
                // Styles 15 and 16 start at a random point of their animation so that neighbours
                // do not move in step.
                if (style != 15 && style != 16) {
                    break;
                }
                GameEngine.sprites[idx].advance(GameEngine.nextRandom() % 1000);
                return;
            }
            case 8: {
                int x = saveStream.read();
                int y = saveStream.read();
                int w = saveStream.read();
                int h = saveStream.read();
                int type = saveStream.read();
                // Creates one sprite per cell of the w by h rectangle, so 2 by 3 gives 6 sprites.
                // Type 3 or below uses sprite type 6, 4 and 5 use 28, and anything else uses 16.
                for (int xi = x; xi < x + w; xi++) {
                    for (int yi = y; yi < y + h; yi++) {
                        int spriteType = 16;
                        if (type >= 4 && type <= 5) {
                            spriteType = 28;
                        }
                        if (type <= 3) {
                            spriteType = 6;
                        }
                        int idx = GameEngine.createSprite(xi, yi, spriteType, 7);
                        GameEngine.sprites[idx].setSequence(type, -1);
                        GameEngine.sprites[idx].advance(GameEngine.nextRandom() % 1000);
                    }
                }
                break;
            }
            case 37: {
                int x = saveStream.read();
                int y = saveStream.read();
                int style = saveStream.read();
                if (style == 4) {
                    // Style 4 counts as an enemy, which step 19 copies into maxEnemies, and its
                    // sprite starts on its last frame.
                    GameEngine.enemyCount++;
                }
                int idx = GameEngine.createSprite(x, y, 27, 24);
                if (style == 4) {
                    GameEngine.sprites[idx].setSequence(style, -1);
                    GameEngine.sprites[idx].setFrame(GameEngine.sprites[idx].getFrameCount() - 1);
                    return;
                }
                GameEngine.sprites[idx].setSequence(style, -1);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Requests a small monospace font and compares the locale, discarding both results and any
     * exception.
     */
    public static void probeFontSupport(boolean arabic) {
        try {
            Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Display.locales[0].compareTo("el");
        } catch (Exception ex) {
        }
    }
}
