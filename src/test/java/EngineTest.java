import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** Gameplay of state 31 as GameData drives it: hour 1 (map A of levels.txt) from the hour menu. */
public class EngineTest {
    @Test
    public void anHourFromTheHourMenuIsPlayedWithTheKeysToItsResult() throws Exception {
        DCDay game = Phone.start();
        synchronized (game) {
            try {
                AnimatedSprite player = startHour();
                int clock = GameEngine.dayClock;
                // East along the top row: the guard at (11,4) sees the player and shoots.
                hold(Phone.RIGHT, 80);
                assertEquals(9, player.x >> 16);
                assertTrue(player.health < 10);
                // Back west and down the west column.
                hold(Phone.LEFT, 80);
                hold(Phone.DOWN, 135);
                assertEquals(1, player.x >> 16);
                assertEquals(14, player.y >> 16);
                assertTrue(GameEngine.dayClock < clock && GameEngine.minute > 0);
                // East along the bottom row to the goal: the hour is won, back to the hour list.
                hold(Phone.RIGHT, 200);
                assertTrue(Phone.until(14));
                assertEquals(1, GameEngine.progress);
            } finally {
                GameEngine.resetAndSave();
            }
        }
    }

    @Test
    public void wallsStopWalkingAndSightAndALostHourEndsInTheGameOverMenu() throws Exception {
        DCDay game = Phone.start();
        synchronized (game) {
            AnimatedSprite player = startHour();
            // Map A: a wall at (6,3) between (6,1) and (6,5), the open west column.
            assertEquals(0, GameEngine.findTarget(0, 6, 1, 1, 6, 5, false, 0));
            assertEquals(2, GameEngine.findTarget(0, 1, 1, 1, 1, 9, false, 0));
            hold(Phone.LEFT, 20);
            assertEquals(1 << 16 | 0x8000, player.x);
            // A shot takes one point; at none left the game over menu (code 1002) follows.
            GameEngine.applyDamage(0, 4, 0, 1, GameEngine.spawnedIndices[1]);
            assertEquals(9, player.health);
            GameEngine.applyDamage(0, 4, 0, 9, GameEngine.spawnedIndices[1]);
            assertTrue(Phone.until(18));
            // Try again reloads the hour; the clock running out loses it too.
            Phone.press(Phone.FIRE);
            assertTrue(Phone.until(31));
            assertEquals(10, GameEngine.sprites[0].health);
            GameEngine.dayClock = 50;
            assertTrue(Phone.until(18));
            // The right soft key pauses a level (code 1001) and Resume goes on with it.
            Phone.press(Phone.FIRE);
            assertTrue(Phone.until(31));
            player = GameEngine.sprites[0];
            Phone.press(Phone.SOFT_RIGHT);
            assertTrue(Phone.until(16));
            Phone.press(Phone.FIRE);
            assertTrue(Phone.until(31));
            assertTrue(player == GameEngine.sprites[0]);
        }
    }

    @Test
    public void aCrateBlocksSightBeyondTheShootersCellAndIsVaultedOntoAGuard() throws Exception {
        DCDay game = Phone.start();
        synchronized (game) {
            startHour();
            // Map A: a crate at (4,8) stops a shot from (2,8), not one from beside it.
            assertEquals(0, GameEngine.findTarget(0, 2, 8, 1, 5, 8, false, 0));
            assertEquals(2, GameEngine.findTarget(0, 3, 8, 1, 5, 8, false, 0));
            // The player walks east into the crate, vaults it and lands on the guard: knocked out.
            int g = GameEngine.spawnedIndices[1];
            AnimatedSprite guard = GameEngine.sprites[g];
            guard.thinkDelay = 10000;
            put(g, 5, 8);
            put(0, 3, 8);
            hold(Phone.RIGHT, 2);
            assertEquals(6, GameEngine.sprites[0].state[6]);
            Phone.tick(15);
            assertEquals(5, GameEngine.sprites[0].x >> 16);
            assertEquals(0, guard.health);
            assertEquals(9, guard.state[6]);
        }
    }

    @Test
    public void aWonLastHourShowsAllHoursCompleteAndProgressIsSavedAndReloaded() throws Exception {
        DCDay game = Phone.start();
        synchronized (game) {
            try {
                startHour();
                GameEngine.hour = (byte) (GameEngine.clockHours - 1);
                put(0, GameEngine.goalX, GameEngine.goalY);
                assertTrue(Phone.until(21));
                assertEquals(GameEngine.clockHours - 1, GameEngine.progress);
                GameEngine.progress = 0;
                GameEngine.level = 0;
                GameEngine.loadOptions();
                assertEquals(GameEngine.clockHours - 1, GameEngine.progress);
                assertEquals(GameEngine.clockHours - 1, GameEngine.level);
            } finally {
                GameEngine.resetAndSave();
            }
        }
    }

    @Test
    public void theMapKeepsItsCellChainsBlockedAreasAndTheLeftEndOfEveryVisibleRow() throws Exception {
        DCDay game = Phone.start();
        synchronized (game) {
            startHour();
            // A unit taken off the map and placed again stands once in its cell's chain.
            int g = GameEngine.spawnedIndices[1];
            SpriteMap.removeSprite(g);
            SpriteMap.placeSprite(g);
            int[] cells = (int[]) Phone.field(SpriteMap.class, "cellBits").get(null);
            int found = 0;
            for (int i = cells[GameEngine.sprites[g].tile] >> 21; i != -1; i = GameEngine.sprites[i].extra) {
                found += i == g ? 1 : 0;
            }
            assertEquals(1, found);
            // A blocked 2 x 2 area is cleared whole.
            SpriteMap.setBlockFlag(2, 2, 2, 2);
            assertTrue(SpriteMap.isBlocked(3 * SpriteMap.mapWidth + 3));
            SpriteMap.clearBlockFlag(2, 2, 2, 2);
            for (int cell : new int[] {2, 3, SpriteMap.mapWidth + 2, SpriteMap.mapWidth + 3}) {
                assertFalse(SpriteMap.isBlocked(2 * SpriteMap.mapWidth + cell));
            }
            // The screen's visible range, 80 pixels east of the start's, gives each row from the first to
            // the last its left end.
            short[] spans = (short[]) Phone.field(SpriteMap.class, "spanBounds").get(null);
            short[] kept = spans.clone();
            Arrays.fill(spans, Short.MIN_VALUE);
            Method range = SpriteMap.class.getDeclaredMethod("computeVisibleRange", int.class, int.class, int.class,
                    int.class);
            range.setAccessible(true);
            try {
                range.invoke(null, SpriteMap.getViewX() + 80, SpriteMap.getViewY(), Display.instance.getWidth(),
                        Display.instance.getHeight());
                int last = Phone.field(SpriteMap.class, "lastRow").getInt(null);
                for (int row = Phone.field(SpriteMap.class, "firstRow").getInt(null); row <= last; row++) {
                    assertTrue("row " + row, spans[row << 1] >= 0);
                }
            } finally {
                System.arraycopy(kept, 0, spans, 0, spans.length);
            }
        }
    }

    /** Hour 1 from the hour menu: main menu item 2, then the first row. */
    private static AnimatedSprite startHour() throws Exception {
        Phone.toMainMenu();
        Field menu = DCDay.class.getDeclaredField("currentWidget");
        menu.setAccessible(true);
        for (int i = 0; i < 10 && ((MenuList) menu.get(Phone.game)).selected != 2; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(14));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(31));
        assertEquals(0, GameEngine.hour);
        return GameEngine.sprites[0];
    }

    /** Holds the key for n ticks, or until play ends. */
    private static void hold(int key, int n) {
        Display.instance.keyPressed(key);
        for (int i = 0; i < n && GameData.currentState == 31; i++) {
            Phone.tick(1);
        }
        Display.instance.keyReleased(key);
        Phone.tick(1);
    }

    /** Moves a unit to the centre of the cell. */
    private static void put(int index, int x, int y) {
        GameEngine.sprites[index].x = x << 16 | 0x8000;
        GameEngine.sprites[index].y = y << 16 | 0x8000;
        SpriteMap.placeSprite(index);
    }
}
