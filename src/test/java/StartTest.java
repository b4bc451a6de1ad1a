import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    /** The start asks about sound and language, then the splash, intro and gate notice lead to the main menu. */
    @Test
    public void startsAndReachesTheMainMenu() throws Exception {
        DCDay game = Phone.start();
        synchronized (game) {
            for (int i = 0; i < 40 && GameData.currentState != 0; i++) {
                Phone.tick(20);
                Phone.press(Phone.FIRE);
            }
            assertEquals(0, GameData.currentState);
        }
    }
}
