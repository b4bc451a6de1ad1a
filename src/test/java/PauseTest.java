import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The phone interrupts the game through Display's hide and show notifications. */
public class PauseTest {
    @Test
    public void interruptInAMenuShowsThePauseOverlayUntilFireOrItsSoftKey() throws Exception {
        DCDay game = Phone.start();
        synchronized (game) {
            Phone.toMainMenu();
            Phone.press(Phone.DOWN);
            Display.instance.hideNotify();
            Phone.tick(1);
            Display.instance.showNotify();
            Phone.tick(1);
            assertTrue(GameData.pauseMenuVisible);
            assertEquals(15, Display.getSoftKeyCode(1));
            // Fire closes the overlay and does not reach the menu beneath (item 1, New game).
            Phone.press(Phone.FIRE);
            Phone.tick(1);
            assertTrue(Phone.atMainMenu());
            assertEquals(1, Display.getSoftKeyCode(1));
            Phone.press(Phone.UP);
            Display.instance.hideNotify();
            Phone.tick(1);
            Phone.press(Phone.SOFT_LEFT);
            assertTrue(Phone.atMainMenu());
        }
    }

    @Test
    public void interruptInALevelKeepsItLoadedForResume() throws Exception {
        DCDay game = Phone.start();
        synchronized (game) {
            AnimatedSprite player = startLevel();
            int x = player.x, y = player.y;
            interrupt();
            assertEquals(31, GameData.lastAction);
            Phone.press(Phone.FIRE);
            assertTrue(Phone.until(31));
            assertSame(player, GameEngine.sprites[0]);
            assertEquals(x, player.x);
            assertEquals(y, player.y);
            leaveLevel();
        }
    }

    @Test
    public void interruptInALevelAndRestartOrLeaveIt() throws Exception {
        DCDay game = Phone.start();
        synchronized (game) {
            AnimatedSprite player = startLevel();
            interrupt();
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            assertTrue(Phone.until(31));
            assertNotSame(player, GameEngine.sprites[0]);
            leaveLevel();
            assertNull(GameEngine.sprites);
        }
    }

    /** New game from the main menu (item 1, below the gate's item 0); the player takes a step. */
    private static AnimatedSprite startLevel() {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(31));
        Display.instance.keyPressed(Phone.RIGHT);
        Phone.tick(10);
        Display.instance.keyReleased(Phone.RIGHT);
        Phone.tick(1);
        return GameEngine.sprites[0];
    }

    /** The phone hides and shows the game: play moves to the pause menu (state 16). */
    private static void interrupt() {
        Display.instance.hideNotify();
        Display.instance.showNotify();
        assertTrue(Phone.until(16));
    }

    /** Pause menu Quit (item 4), then Yes: the main menu, with the level dropped. */
    private static void leaveLevel() {
        interrupt();
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(11));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(0));
        assertEquals(-1, GameData.lastAction);
    }
}
