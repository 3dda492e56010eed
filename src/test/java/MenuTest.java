/*
 * Checks the main menu and the screens it opens, each test starting from state 3 on the canvas
 * started in start(). Settings changes are read back from the record store through savedRecord().
 * The last test calls TwinSpin2's menu functions directly on a hand-made item list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3 to 7 and the menu music of job 12, from the main menu. */
public class MenuTest {

    private static TwinSpinCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.start("en-US", 3);
    }

    @After
    public void backToTheMenu() throws Exception {
        if (canvas.gameState != 3) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        assertEquals(3, canvas.gameState);
    }

    /**
     * Opens the "GameTest" store without creating it, so it fails if the game never saved. Byte 0
     * holds the language, byte 2 the music flag and byte 3 the vibration mode, as the tests below
     * check.
     */
    private static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("GameTest", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void theMainMenuMovesAndStopsAtItsEnds() throws Exception {
        assertEquals(5, TwinSpinCanvas.currentCommand);
        // Seven DOWN presses stop at 5, the last of six items, rather than wrapping; the left soft
        // key then opens state 6.
        Phone.press(Canvas.DOWN, 7);
        assertEquals(5, TwinSpin2.selectedIndex);
        Phone.press(Canvas.UP, 2);
        assertEquals(3, TwinSpin2.selectedIndex);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(6, canvas.gameState);
    }

    @Test
    public void helpIsWrappedToTheScreenWithBreaksAtEquals() throws Exception {
        Phone.press(Canvas.DOWN, 2);
        Phone.fire();
        assertEquals(4, canvas.gameState);
        assertEquals(1, TwinSpinCanvas.currentCommand);
        // The wrapped lines must start like the first help label, have an empty fourth line, and
        // each be narrower than the screen.
        String[] lines = TwinSpin2.scrollItems;
        assertEquals(GameData.helpTextLabels[0].substring(0, 18), lines[0].substring(0, 18));
        assertEquals("", lines[3]);
        for (String line : lines) {
            assertTrue(line, TwinSpinCanvas.smallFont.stringWidth(line) < TwinSpinCanvas.screenWidth);
        }
    }

    @Test
    public void creditsScrollDownAndUp() throws Exception {
        Phone.press(Canvas.DOWN, 4);
        Phone.fire();
        assertEquals(GameData.creditsTextLabels[0].substring(0, 19), TwinSpin2.scrollItems[0]);
        // scrollOffset falls as the text moves up; two UP presses restore it exactly.
        int top = TwinSpin2.scrollOffset;
        Phone.press(Canvas.DOWN, 2);
        assertTrue(TwinSpin2.scrollOffset < top);
        Phone.press(Canvas.UP, 2);
        assertEquals(top, TwinSpin2.scrollOffset);
    }

    @Test
    public void recordsShowTheThreeBestScores() throws Exception {
        GameData.recordScores = new int[]{300, 200, 100};
        Phone.press(Canvas.DOWN, 1);
        Phone.fire();
        assertEquals(5, canvas.gameState);
        assertEquals(GameData.firstPlaceLabels[0] + "  300", TwinSpin2.scrollItems[2]);
        assertEquals(GameData.thirdPlaceLabels[0] + "  100", TwinSpin2.scrollItems[4]);
    }

    @Test
    public void aNewLanguageRelabelsEveryScreenAndIsSaved() throws Exception {
        Phone.press(Canvas.DOWN, 3);
        Phone.fire();
        // The first fire opens settings and the second the language list in state 2; index 2 picks
        // German.
        Phone.fire();
        assertEquals(2, canvas.gameState);
        Phone.press(Canvas.DOWN, 2);
        Phone.fire();
        assertEquals(6, canvas.gameState);
        assertEquals("Sprache: Deutsch", TwinSpin2.menuItems[0]);
        assertEquals(2, savedRecord()[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("Spielen", TwinSpin2.menuItems[0]);
        // From state 3 the right soft key opens the quit question, and the @After press answers it
        // back to state 3.
        GameData.languageIndex = 0;
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void soundAndVibrationToggleAndAreSaved() throws Exception {
        // Menu music is sound 14, looping from the start.
        assertEquals(14, TwinSpinCanvas.currentSoundId);
        assertTrue(TwinSpinCanvas.loopMusic);
        Phone.press(Canvas.DOWN, 3);
        Phone.fire();
        Phone.press(Canvas.DOWN, 1);
        Phone.fire();
        assertEquals(false, GameData.musicEnabled);
        // Turning music off stops the sound (-1) and saves 0 in byte 2; turning it on again
        // restarts sound 14.
        assertEquals(-1, TwinSpinCanvas.currentSoundId);
        assertEquals(0, savedRecord()[2]);
        Phone.fire();
        assertEquals(14, TwinSpinCanvas.currentSoundId);
        Phone.press(Canvas.DOWN, 1);
        Phone.fire();
        assertEquals(1, GameData.vibrationMode);
        assertEquals(1, savedRecord()[3]);
        assertEquals(GameData.vibrationLabels[0] + ": " + GameData.onLabels[0], TwinSpin2.menuItems[2]);
    }

    @Test
    public void aMenuWithWrapSkipsEmptySlots() throws Exception {
        String[] items = {"a", null, "b", null};
        TwinSpin2.initMenu(items, 0, 0, 100, 100, 4, TwinSpinCanvas.smallFont, 0, 0, 0, 0, false);
        // The expected results show the null slots being stepped over: from index 0 the moves land
        // on 0 or 2, never 1 or 3.
        assertEquals(-1, TwinSpin2.moveMenuSelection(2, 0));
        assertEquals(2, TwinSpin2.selectedIndex);
        assertEquals(0, TwinSpin2.moveMenuSelection(2 | 0x10, 0));
        assertEquals(2, TwinSpin2.moveMenuSelection(1 | 0x20, 0));
        // the live menu comes back through the quit question, which No leaves
        Phone.press(Phone.RIGHT_SOFT);
    }
}
