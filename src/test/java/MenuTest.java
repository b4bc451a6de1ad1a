import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * The menu jobs as a player uses them: keys in through Display, the graph that DCDay reads and the
 * menu code of GameData; out come the state, the menu on screen (DCDay's current widget), the
 * choice and the saved records.
 */
public class MenuTest {
    private static DCDay game;

    @Test
    public void keysMoveSelectAndGoBackWithALoadingBarBetweenGroups() throws Exception {
        synchronized (start()) {
            Phone.toMainMenu();
            moveTo(0);
            // Up wraps to the last item (Exit); Down wraps back and steps over hidden item 3.
            Phone.press(Phone.UP);
            assertEquals(9, menu().selected);
            Phone.press(Phone.DOWN);
            assertEquals(0, menu().selected);
            moveTo(2);
            Phone.press(Phone.DOWN);
            assertEquals(4, menu().selected);
            // Help is in another group: its nodes load behind a progress bar.
            moveTo(7);
            Phone.press(Phone.FIRE);
            assertTrue(DCDay.isSuspended());
            assertEquals(0xc38931, pixel(shot(), width() / 2, height() / 2 - 2));
            assertTrue(Phone.until(2));
            // The frame and the bottom bar stand behind the menu.
            assertTrue(pixel(shot(), 1, 1) != 0);
            assertTrue(pixel(shot(), width() / 2, height() - 3) != 0);
            // Left soft key selects; right soft key (5, no exit pair) goes back.
            Phone.press(Phone.SOFT_LEFT);
            assertTrue(Phone.until(1));
            // Back with no history to go through (as on the first node shown) stays on the node.
            java.lang.reflect.Field history = Phone.field(DCDay.class, "historySize");
            int kept = history.getInt(game);
            history.setInt(game, 0);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.tick(5);
            assertEquals(1, GameData.currentState);
            history.setInt(game, kept);
            back(2);
            back(0);
            assertEquals(7, menu().selected);
        }
    }

    @Test
    public void firstStartAsksForSoundAndLanguageThenPlaysTheIntroOfThatLanguage() throws Exception {
        synchronized (start()) {
            Phone.toMainMenu();
            try {
                // A phone with no language stored yet, from the graph's first node as DCDay starts.
                Display.saveRecord("DaySRS", null, 1);
                Phone.field(GameData.class, "savedLanguage").setInt(level(), -1);
                Phone.field(DCDay.class, "nextNode").setInt(null, 13);
                assertTrue(Phone.until(13));
                open(1, 8);
                assertEquals(0, Display.musicVolume);
                open(1, 35);
                assertEquals(1, storedDay());
                assertEquals("es", Display.locales[0]);
                // The intro's second picture is for en, de and el only.
                assertTrue(Phone.until(24));
                assertFalse(drawnBelowCentre());
                Phone.toMainMenu();
                assertEquals(Display.getString(1).toUpperCase(), title());
                assertEquals(Display.getString(58), Phone.field(Display.class, "rightSoftKeyLabel").get(null));
                chooseLanguage(0);
                // With a language stored, the next start goes from the sound question to the splash.
                Phone.field(DCDay.class, "nextNode").setInt(null, 13);
                assertTrue(Phone.until(13));
                open(0, 35);
                assertEquals(3, Display.musicVolume);
                assertTrue(Phone.until(24));
                assertTrue(drawnBelowCentre());
                assertEquals(65541, music());
            } finally {
                english();
            }
        }
    }

    @Test
    public void soundSwitchOfBothOptionsMenusSetsTheVolumesAndTheMusic() throws Exception {
        synchronized (start()) {
            Phone.toMainMenu();
            open(4, 4);
            if (menu().getChoiceIndex(0) == 0) {
                Phone.press(Phone.FIRE);
            }
            Phone.press(Phone.FIRE);
            assertEquals(0, menu().getChoiceIndex(0));
            assertEquals(0, Display.musicVolume);
            // Switching on plays the confirmation sound (its bytes are read to play it).
            Display.imageCache.remove(new Integer(65543));
            Phone.press(Phone.FIRE);
            assertEquals(1, menu().getChoiceIndex(0));
            assertEquals(3, Display.musicVolume);
            assertTrue(Display.imageCache.containsKey(new Integer(65543)));
            back(0);
            assertEquals(65540, music());
            // Silence while the level loads, then the game's own track.
            moveTo(1);
            Phone.press(Phone.FIRE);
            assertEquals(-1, music());
            assertTrue(Phone.until(31));
            assertEquals(65539, music());
            Phone.press(Phone.SOFT_RIGHT);
            assertTrue(Phone.until(16));
            assertEquals(65540, music());
            open(2, 10);
            assertEquals(1, menu().getChoiceIndex(1));
            assertEquals(GameEngine.firstRun ? 1 : 0, menu().getChoiceIndex(4));
            open(1, 10);
            assertEquals(0, Display.musicVolume);
            Phone.press(Phone.FIRE);
            assertEquals(3, Display.musicVolume);
            back(16);
            leaveLevel();
        }
    }

    @Test
    public void hintsFlagIsSavedAtOnceAndShownAgainAfterARestart() throws Exception {
        synchronized (start()) {
            Phone.toMainMenu();
            open(4, 4);
            moveTo(3);
            boolean was = GameEngine.firstRun;
            assertEquals(was ? 1 : 0, menu().getChoiceIndex(3));
            Phone.press(Phone.FIRE);
            assertEquals(!was, GameEngine.firstRun);
            // A restart reads the saved flag (DCDay's loading stage 10) and the menu shows it.
            GameEngine.firstRun = was;
            GameEngine.loadOptions();
            assertEquals(!was, GameEngine.firstRun);
            back(0);
            open(4, 4);
            assertEquals(was ? 0 : 1, menu().getChoiceIndex(3));
            open(3, 4);
            assertEquals(was, GameEngine.firstRun);
        }
    }

    @Test
    public void languageChosenInOptionsReloadsTheTextsAndComesBackAtTheNextStart() throws Exception {
        synchronized (start()) {
            Phone.toMainMenu();
            String english = label(1);
            try {
                chooseLanguage(1);
                assertEquals(1, storedDay());
                assertFalse(english.equals(label(1)));
                assertEquals(Display.getString(1).toUpperCase(), title());
                // The soft keys' labels too: Exit, registered before the change.
                assertEquals(Display.getString(58), Phone.field(Display.class, "rightSoftKeyLabel").get(null));
                open(4, 4);
                assertEquals(Display.getString(16).toUpperCase(), title());
                back(0);
                // GameData, made once per start, applies the stored choice.
                Display.setLanguage(0);
                new GameData(game);
                assertEquals(1, Display.getLanguage());
                assertEquals("es", Display.locales[0]);
                chooseLanguage(0);
                assertEquals(0, storedDay());
                assertEquals(english, label(1));
            } finally {
                english();
            }
        }
    }

    @Test
    public void hourRangeAroundOneOClockUsesTheLanguagesOwnText() throws Exception {
        synchronized (start()) {
            int level = GameEngine.level;
            try {
                // Hour 2 runs from 12:00 to 1:00 P.M.
                GameEngine.level = 1;
                assertEquals(Display.substituteArgs(Display.getString(59), new String[] {"12:00 P.M.", "1:00 P.M."}),
                        timeHint());
                chooseLanguage(1);
                assertEquals(Display.substituteArgs(Display.getString(90), new String[] {"P.M.", "P.M."}), timeHint());
                chooseLanguage(0);
            } finally {
                GameEngine.level = level;
                english();
            }
        }
    }

    @Test
    public void aboutShowsThePictureAndText50WithoutTheBottomBar() throws Exception {
        synchronized (start()) {
            Phone.toMainMenu();
            open(8, 3);
            assertTrue(pixel(shot(), width() / 2, height() - 3) != 0);
            open(1, 7);
            assertNotNull(((AnimatedSprite[]) Phone.field(MenuList.class, "itemSprites").get(menu()))[0]);
            assertTrue(Display.getString(50).startsWith(label(1)));
            assertEquals(0, pixel(shot(), width() / 2, height() - 3));
        }
    }

    @Test
    public void hourMenusListTheOpenHoursAndFollowAWonHour() throws Exception {
        synchronized (start()) {
            Phone.toMainMenu();
            try {
                GameEngine.resetAndSave();
                open(1, 31);
                // The player reaches the goal: the hour-complete menu (17) for hour 1.
                AnimatedSprite player = GameEngine.sprites[0];
                player.x = GameEngine.goalX << 16 | 0x8000;
                player.y = GameEngine.goalY << 16 | 0x8000;
                assertTrue(Phone.until(17));
                assertEquals(Display.substituteArgs(Display.getString(15), new String[] {"1"}).toUpperCase(), title());
                assertEquals("11:00 A.M. - 12:00 P.M.", label(3));
                open(0, 31);
                assertEquals(1, GameEngine.hour);
                leaveLevel();
                // The hour list opens the won hours and the next one.
                open(2, 14);
                assertEquals(Display.substituteArgs(Display.getString(15), new String[] {"2"}), label(1));
                assertNull(label(2));
                open(0, 31);
                assertEquals(0, GameEngine.hour);
                leaveLevel();
            } finally {
                GameEngine.resetAndSave();
            }
        }
    }

    @Test
    public void resetProgressAsksFirstThenErasesTheSavedProgress() throws Exception {
        synchronized (start()) {
            Phone.toMainMenu();
            GameEngine.progress = 2;
            GameEngine.level = 2;
            GameEngine.save();
            open(4, 4);
            open(5, 19);
            open(1, 4);
            assertEquals(2, GameEngine.progress);
            open(5, 19);
            open(0, 4);
            assertEquals(0, GameEngine.level);
            GameEngine.progress = 2;
            GameEngine.loadOptions();
            assertEquals(0, GameEngine.progress);
            back(0);
            open(2, 14);
            assertNull(label(1));
        }
    }

    @Test
    public void exitAsksTheLoopToEndTheMidlet() throws Exception {
        synchronized (start()) {
            Phone.toMainMenu();
            // The loop reads quitRequested before it waits for this lock. Once it waits here, the
            // request can be seen and withdrawn without the shared game ending.
            Thread loop = (Thread) Phone.field(BaseScreen.class, "thread").get(game);
            for (int i = 0; i < 200 && loop.getState() != Thread.State.BLOCKED; i++) {
                Thread.sleep(5);
            }
            assertEquals(Thread.State.BLOCKED, loop.getState());
            try {
                Phone.press(Phone.SOFT_RIGHT);
                assertTrue(game.quitRequested);
                assertEquals(0, GameData.currentState);
            } finally {
                game.quitRequested = false;
            }
        }
    }

    /** Each test ends at the main menu with its first item selected, as a start leaves it. */
    @After
    public void backAtTheMainMenu() throws Exception {
        synchronized (game) {
            Phone.toMainMenu();
            moveTo(0);
        }
    }

    private static DCDay start() throws Exception {
        return game = Phone.start();
    }



    /** Options, Language (menu 9): the entries Display lists, entry k chosen, back at the main menu. */
    private static void chooseLanguage(int k) throws Exception {
        Phone.toMainMenu();
        open(4, 4);
        open(4, 9);
        String[][] entries = Display.getLanguages();
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i][0], label(i));
        }
        moveTo(k);
        assertEquals(entries[k][1], Display.locales[0]);
        open(k, 0);
        assertEquals(k, Display.getLanguage());
    }

    /** Leaves the game in English if a language test stopped half-way. */
    private static void english() throws Exception {
        if (Display.getLanguage() != 0) {
            Display.setLanguage(0);
            game.clearWidgets();
            Display.saveRecord("DaySRS", new byte[4], 1);
        }
    }

    /** New game from the main menu: the text of the time hint DCDay shows while the level loads. */
    private static String timeHint() throws Exception {
        Phone.toMainMenu();
        moveTo(1);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 20 && Phone.field(DCDay.class, "timeHint").get(game) == null; i++) {
            Phone.tick(1);
        }
        Object hint = Phone.field(DCDay.class, "timeHint").get(game);
        String text = String.join(" ", ((String[][]) Phone.field(MenuList.class, "itemLines").get(hint))[0]);
        assertTrue(Phone.until(31));
        leaveLevel();
        return text;
    }

    /** Pause menu, Quit, Yes: the main menu. */
    private static void leaveLevel() throws Exception {
        if (GameData.currentState == 31) {
            Phone.press(Phone.SOFT_RIGHT);
            assertTrue(Phone.until(16));
        }
        open(4, 11);
        open(0, 0);
    }

    /** Selects item and presses fire; the game then shows state. */
    private static void open(int item, int state) throws Exception {
        moveTo(item);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(state));
    }

    private static void moveTo(int item) throws Exception {
        for (int i = 0; i < 30 && menu().selected != item; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(item, menu().selected);
    }

    private static void back(int state) {
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.until(state));
    }

    /** The menu on screen. */
    private static MenuList menu() throws Exception {
        return (MenuList) Phone.field(DCDay.class, "currentWidget").get(game);
    }

    /** The first line of an item as the menu laid it out, or null for an item not shown. */
    private static String label(int item) throws Exception {
        String[] lines = ((String[][]) Phone.field(MenuList.class, "itemLines").get(menu()))[item];
        return lines == null ? null : lines[0];
    }

    private static String title() throws Exception {
        return ((String[]) Phone.field(MenuList.class, "titleLines").get(menu()))[0];
    }

    private static GameData level() throws Exception {
        return (GameData) Phone.field(DCDay.class, "level").get(null);
    }

    /** The track GameData started, while Display plays a background clip; -1 for silence. */
    private static int music() throws Exception {
        return Display.backgroundClip == null ? -1 : Phone.field(GameData.class, "currentMusic").getInt(level());
    }

    /** The language entry stored in record "DaySRS". */
    private static int storedDay() {
        byte[] r = Display.readRecord("DaySRS");
        assertEquals(4, r.length);
        return r[3];
    }

    /** A field the test reads or sets that its class keeps to itself. */
    private static int width() {
        return Display.instance.getWidth();
    }

    private static int height() {
        return Display.instance.getHeight();
    }

    /** The screen as DCDay renders it now. */
    private static Image shot() {
        Image shot = Image.createImage(width(), height());
        game.render(shot.getGraphics());
        return shot;
    }

    private static int pixel(Image shot, int x, int y) {
        int[] p = new int[1];
        shot.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }

    /** Whether anything is drawn on the centre column below the screen's centre. */
    private static boolean drawnBelowCentre() {
        Image shot = shot();
        for (int y = height() / 2 + 1; y < height(); y++) {
            if (pixel(shot, width() / 2, y) != 0) {
                return true;
            }
        }
        return false;
    }
}
