import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class GateTest {
    /** What the phone was asked to open: MicroEmulator reports each platformRequest as a message. */
    private static final Vector requests = new Vector();

    static {
        Message.addListener((type, title, text, e) -> requests.addElement(text));
    }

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
            toMainMenu();
            String link = Display.configStrings[10 - 1];
            DCDay quitter = unstartedGame();
            try {
                int launches = Display.readRecord("pc")[0];
                GameData start = new GameData(game);
                assertEquals(launches + 1, Display.readRecord("pc")[0]);
                assertTrue(offersItem0(start));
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
                for (int i = 0; i < 100 && !requests.toString().contains("URL: " + link); i++) {
                    Thread.sleep(20);
                }
                assertTrue(requests.toString(), requests.toString().contains("URL: " + link));

                // Without a link setting the gate stays out of the way: no label, no notice.
                Display.configStrings[10 - 1] = null;
                start = new GameData(game);
                start.changeState(24, 37, null);
                assertFalse(offersItem0(start));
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

    /** Whether main menu item 0 (the gate's label) is offered, added as DCDay.buildNode adds it. */
    private static boolean offersItem0(GameData data) {
        MenuList menu = new MenuList();
        menu.initItems(0, 2, 0);
        data.addLabelWithImages(0, menu, 0, 0, "", null, -1);
        menu.scrollToItem(0);
        return menu.getSelected() == 0;
    }

    /** Made on a thread of its own: MicroEmulator ties a new MIDlet to its maker's thread. */
    private static DCDay unstartedGame() throws InterruptedException {
        final DCDay[] made = new DCDay[1];
        Thread maker = new Thread(() -> made[0] = new DCDay());
        maker.start();
        maker.join();
        return made[0];
    }

    /**
     * Takes the game through its start screens to the main menu and closes a pause overlay. State 0
     * is also the value before the game has loaded; entering the main menu sets lastAction to -1.
     * From a menu or a level left by another test it goes back, or quits through the pause menu.
     */
    private static void toMainMenu() {
        for (int i = 0; i < 20 && !atMainMenu(); i++) {
            for (int t = 0; t < 300 && !atMainMenu(); t++) {
                Phone.tick(1);
            }
            int s = GameData.currentState;
            for (int k = 0; s == 16 && k < 4; k++) {
                Phone.press(Phone.DOWN);
            }
            if (!atMainMenu()) {
                Phone.press(s == 31 || s > 0 && s < 23 && s != 8 && s != 11 && s != 13 && s != 16
                        ? Phone.SOFT_RIGHT : Phone.FIRE);
            }
        }
        assertTrue(atMainMenu());
    }

    private static boolean atMainMenu() {
        return GameData.currentState == 0 && GameData.lastAction == -1 && !GameData.pauseMenuVisible;
    }
}
