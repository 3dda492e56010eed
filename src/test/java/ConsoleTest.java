/*
 * Logs thirty lines and then drives the console with key presses. A '*' press from the main menu
 * shows it scrolled to its last line, and up scrolls it back by a quarter screen. Fire jumps to
 * the top, and a second '*' empties the log. The right soft key then closes it, leaving the menu
 * and its command as before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 15: the log console, opened with '*' in the main menu. */
public class ConsoleTest {

    @Test
    public void theConsoleOpensScrollsClearsAndCloses() throws Exception {
        TwinSpinCanvas canvas = Phone.start("en-US", 3);
        for (int i = 0; i < 30; i++) {
            GameData.log("line " + i);
        }
        Phone.press(Canvas.KEY_STAR);
        assertTrue(GameData.logShown);
        assertEquals(1, TwinSpinCanvas.currentCommand);
        int lineHeight = TwinSpinCanvas.smallFont.getHeight();
        // the last line ends one line above the bottom
        assertEquals(TwinSpinCanvas.screenHeight - lineHeight * (GameData.logCount + 1), GameData.scrollY);
        int bottom = GameData.scrollY;
        Phone.press(Canvas.UP, 1);
        assertEquals(bottom + TwinSpinCanvas.screenHeight / 4, GameData.scrollY);
        Phone.fire();
        assertEquals(0, GameData.scrollY);
        Phone.press(Canvas.KEY_STAR);
        // With the console open, '*' empties the log instead of closing it; the soft key does the
        // closing.
        assertEquals(0, GameData.logCount);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(false, GameData.logShown);
        assertEquals(5, TwinSpinCanvas.currentCommand);
        assertEquals(3, canvas.gameState);
    }
}
