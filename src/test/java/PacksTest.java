import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The resource packs hold everything the code reads, and every reader finds its data whole. */
public class PacksTest {
    /** Animations read by id in the code: DCDay's frame and scroll arrows, the intro, the about logo. */
    private static final int[] ANIMATIONS = {0x00070001, 0x00070004, 0x00050013, 0x00050012, 0x00050020, 0x0005000b,
            0x00050008, 0x00050014, 0x00050022, 0x00050027, 0x00050010, 0x0005000f, 0x0007000e, 0x00070010,
            0x00070009, 0x0007000c, 0x00070012, 0x0007000a, 131102, 65552, 65687};

    @Test
    public void everyPackTheCodeReadsIsThereAndEachReaderFindsItsData() throws Exception {
        DCDay game = Phone.start();
        synchronized (game) {
            // DCDay's loader has read the graph, the item list and the palettes on the way here.
            Phone.toMainMenu();
            int language = Display.getLanguage();
            try {
                for (int k = 0; k < Display.getLanguages().length; k++) {
                    Display.setLanguage(k);
                    for (int id = 0; id <= 100; id++) {
                        assertNotNull("l" + k + "_0:" + id, Display.getString(id));
                    }
                    // Every menu node builds: its body, texts and pictures are read as DCDay reads them.
                    for (int node = 0; node < 23; node++) {
                        game.prepareNode(node);
                    }
                }
            } finally {
                Display.setLanguage(language);
                game.clearWidgets();
            }
            for (int id : ANIMATIONS) {
                assertTrue(AnimatedSprite.decodeFrame(id)[2] > 0);
            }
            int[][][] tables = {GameData.tileTable, GameData.overlayRows, {GameData.iconFrames, GameData.glyphFrames}};
            for (int[][] table : tables) {
                for (int[] row : table) {
                    for (int id : row) {
                        assertTrue(id == -1 || AnimatedSprite.decodeFrame(id)[2] > 0);
                    }
                }
            }
            assertNotNull(AnimatedSprite.loadImage(65685, 0, 1));
            assertNotNull(AnimatedSprite.loadImage(131704, 0, 1));
            for (int id : new int[] {65539, 65540, 65541, 65543}) {
                assertTrue(Display.getResourceBytes(id).length > 0);
            }
            // The level stream holds a level for every hour: GameData's loader places the player and
            // a goal inside the map.
            Field f = DCDay.class.getDeclaredField("level");
            f.setAccessible(true);
            GameData level = (GameData) f.get(null);
            byte hour = GameEngine.hour;
            try {
                for (int h = 0; h < 24; h++) {
                    GameEngine.hour = (byte) h;
                    for (int step = 1; step < level.nodeSteps(31); step++) {
                        level.stepNode(31, step);
                    }
                    assertNotNull(GameEngine.sprites[0]);
                    assertTrue(GameEngine.goalX < SpriteMap.mapWidth && GameEngine.goalY < SpriteMap.mapHeight);
                    assertTrue(GameEngine.dayClock > 0);
                    GameEngine.destroy();
                }
            } finally {
                GameEngine.hour = hour;
            }
        }
    }

    @Test
    public void aFrameDrawsTheOperationsThatFollowOnesItDoesNotDraw() throws Exception {
        synchronized (Phone.start()) {
            // One frame of three operations: 5 (six parameters), 4 (four), then a blue 4 x 4 fill at (2,2).
            short[] frame = {0, 0, 10, 10, 1, 7, 0x7fff, 0, 3,
                    5, 0xff, 0, 1, 1, 1, 1, 1, 1,
                    4, 0xff, 0, 1, 1, 1, 1,
                    1, 0, 0xff, 2, 2, 4, 4};
            Image shot = Image.createImage(10, 10);
            new AnimatedSprite(frame, false).paint(shot.getGraphics(), 0, 0);
            int[] pixel = new int[1];
            shot.getRGB(pixel, 0, 1, 3, 3, 1, 1);
            assertEquals(0x0000ff, pixel[0] & 0xffffff);
        }
    }
}
