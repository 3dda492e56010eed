/*
 * Runs both tests in name order on one MIDlet. b_ continues from the menu that a_ reached. An
 * unknown locale starts in state 2 with languageReset set, and choosing index 4 there relabels the
 * menu in Spanish. b_ then answers the quit question both ways.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 2 with a device locale that no language matches, then job 13. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstRunTest {

    @Test
    public void a_anUnknownLocaleAsksForTheLanguageFirst() throws Exception {
        TwinSpinCanvas canvas = Phone.start("xx-YY", 2);
        assertTrue(GameData.languageReset);
        Phone.press(Canvas.DOWN, 4);
        Phone.fire();
        assertEquals(3, canvas.gameState);
        assertEquals(4, GameData.languageIndex);
        assertEquals("Jugar", TwinSpin2.menuItems[0]);
        assertEquals(false, GameData.languageReset);
    }

    @Test
    public void b_quitAsksThenEndsTheMidlet() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, TwinSpinCanvas.instance.gameState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, TwinSpinCanvas.instance.gameState);
        Phone.press(Canvas.DOWN, 5);
        Phone.fire();
        // Calls keyPressed directly, because Phone.press waits for a later frame, which might not
        // come once the MIDlet ends.
        TwinSpinCanvas.instance.keyPressed(Phone.LEFT_SOFT);
        Phone.waitFor(() -> TwinSpin2.destroyed);
    }
}
