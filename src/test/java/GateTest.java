import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GateTest {
    /**
     * A start is a new GameData, made as DCDay makes it once per run, with the gate it creates; the
     * record store is the shared game's. Its gate is driven as GameData drives it in state 28 after
     * the intro (pair 37). Ending the game calls BaseScreen.midlet.destroyApp, which would end the
     * shared game in MicroEmulator, so an unstarted DCDay stands as BaseScreen.midlet meanwhile.
     */
    @Test
    public void startsAreCountedAndAStartPastTheLimitEndsAtTheLimitNotice() throws Exception {
        DCDay game = Phone.start();
        synchronized (game) {
            Phone.toMainMenu();
            String link = Display.configStrings[10 - 1];
            DCDay quitter = unstartedGame();
            try {
                int launches = Display.readRecord("pc")[0];
                GameData start = new GameData(game);
                assertEquals(launches + 1, Display.readRecord("pc")[0]);
                assertTrue(Phone.offers(0, 2, start));
                while (Display.readRecord("pc")[0] <= Integer.parseInt(Display.configStrings[12 - 1])) {
                    start = new GameData(game);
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
                start.handlePointer(28, Display.getSoftKeyCode(1), 3);
                start.handleCommand(28, 50);
                assertTrue(quitter.quitRequested);
                for (int i = 0; i < 100 && !Phone.requests.toString().contains("URL: " + link); i++) {
                    Thread.sleep(20);
                }
                assertTrue(Phone.requests.toString(), Phone.requests.toString().contains("URL: " + link));

                // Without a link setting the gate stays out of the way: no label, no notice.
                Display.configStrings[10 - 1] = null;
                start = new GameData(game);
                start.changeState(24, 37, null);
                assertFalse(Phone.offers(0, 2, start));
                assertFalse(start.queryFlag(37));
                assertEquals(-2, start.handleCommand(29, 50));
            } finally {
                BaseScreen.midlet = game;
                Display.configStrings[10 - 1] = link;
                GameData.currentState = 0;
            }
            // The main menu sets its own soft keys again.
            Phone.press(Phone.DOWN);
            Phone.press(Phone.UP);
        }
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
