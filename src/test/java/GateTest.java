import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GateTest {
    /**
     * A start is a new GameData, made as DCDay makes it once per run, with the gate that Display
     * builds once per run; the record store is the shared game's. Its gate is driven as GameData
     * drives it in state 28 after the intro (pair 37). Ending the game calls
     * BaseScreen.midlet.destroyApp, which would end the shared game in MicroEmulator, so an
     * unstarted DCDay stands as BaseScreen.midlet meanwhile.
     */
    @Test
    public void startsAreCountedAndAStartPastTheLimitEndsAtTheLimitNotice() throws Exception {
        DCDay game = Phone.start();
        synchronized (game) {
            Phone.toMainMenu();
            String link = Display.configStrings[10 - 1];
            DCDay quitter = unstartedGame();
            Object runGate = Phone.field(Display.class, "launchGate").get(null);
            try {
                int launches = Display.readRecord("pc")[0];
                GameData start = newStart(game);
                assertEquals(launches + 1, Display.readRecord("pc")[0]);
                assertTrue(Phone.offers(0, 2, start));
                while (Display.readRecord("pc")[0] <= Integer.parseInt(Display.configStrings[12 - 1])) {
                    start = newStart(game);
                }
                start.changeState(24, 37, null);
                assertTrue(start.queryFlag(37));
                start.changeState(37, 28, null);
                assertEquals(-1, start.handleCommand(28, 50));
                assertEquals(-1, start.handleCommand(28, 50));
                assertEquals(24, Display.getSoftKeyCode(1));
                assertEquals(6, Display.getSoftKeyCode(3));
                // Buy asks the phone to open the link and ends the game.
                BaseScreen.midlet = quitter;
                start.handleKey(28, Display.getSoftKeyCode(1), 3);
                start.handleCommand(28, 50);
                assertTrue(quitter.quitRequested);
                for (int i = 0; i < 100 && !Phone.requests.toString().contains("URL: " + link); i++) {
                    Thread.sleep(20);
                }
                assertTrue(Phone.requests.toString(), Phone.requests.toString().contains("URL: " + link));

                // Without a link setting the gate stays out of the way: no label, no notice.
                Display.configStrings[10 - 1] = null;
                start = newStart(game);
                start.changeState(24, 37, null);
                assertFalse(Phone.offers(0, 2, start));
                assertFalse(start.queryFlag(37));
                assertEquals(-2, start.handleCommand(29, 50));
            } finally {
                BaseScreen.midlet = game;
                Phone.field(Display.class, "launchGate").set(null, runGate);
                Display.configStrings[10 - 1] = link;
                GameData.currentState = 0;
            }
            // The main menu sets its own soft keys again.
            Phone.press(Phone.DOWN);
            Phone.press(Phone.UP);
        }
    }

    /**
     * The gate's play time (setting 11, here set on the run's gate) counts the play of the run: once
     * it passes, the hour ends at the final notice, Back leads to the main menu and the next hour
     * ends there again.
     */
    @Test
    public void playPastTheGatesPlayTimeEndsAtTheFinalNotice() throws Exception {
        DCDay game = Phone.start();
        synchronized (game) {
            LaunchGate gate = Display.createLaunchGate();
            int time = gate.timeoutMillis;
            try {
                Phone.toMainMenu();
                gate.timeoutMillis = Phone.field(GameEngine.class, "playedMillis").getInt(null) + 1000;
                newGame();
                Phone.tick(19);
                assertEquals(0, GameEngine.gameState);
                assertTrue(Phone.until(30));
                assertEquals(24, Display.getSoftKeyCode(1));
                assertEquals(5, Display.getSoftKeyCode(3));
                Phone.press(Phone.SOFT_RIGHT);
                assertTrue(Phone.until(0) && Phone.atMainMenu());
                newGame();
                assertTrue(Phone.until(30));
                Phone.press(Phone.SOFT_RIGHT);
            } finally {
                gate.timeoutMillis = time;
            }
            Phone.toMainMenu();
        }
    }

    /** New game: main menu item 1, below the gate's item 0. */
    private static void newGame() {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(31));
    }

    /** A new run: Display builds its gate again for the next GameData. */
    private static GameData newStart(DCDay game) throws Exception {
        Phone.field(Display.class, "launchGate").set(null, null);
        return new GameData(game);
    }

    /** Made on a thread of its own: MicroEmulator ties a new MIDlet to its maker's thread. */
    private static DCDay unstartedGame() throws InterruptedException {
        final DCDay[] made = new DCDay[1];
        Thread maker = new Thread(() -> made[0] = new DCDay());
        maker.start();
        maker.join();
        return made[0];
    }
}
