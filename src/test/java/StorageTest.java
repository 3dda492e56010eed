/*
 * Replaces MicroEmulator's record store manager with an in-memory one that reports no free space.
 * It then toggles vibration in the settings so the game tries to save. The failed save shows the
 * memory warning until fire clears it, while the new vibration mode and the settings state remain.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Job 14: a full record store. */
public class StorageTest {

    @Test
    public void aFullStoreIsShownUntilAKeyIsPressed() throws Exception {
        TwinSpinCanvas canvas = Phone.start("en-US", 3);
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
            // Zero available bytes leaves the next save no room in the store.
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
        Phone.press(Canvas.DOWN, 3);
        Phone.fire();
        Phone.press(Canvas.DOWN, 2);
        Phone.fire();
        assertTrue(TwinSpinCanvas.failed);
        assertEquals(GameData.memoryWarningLabels[0], TwinSpinCanvas.errorMessage);
        Phone.fire();
        assertEquals(false, TwinSpinCanvas.failed);
        assertEquals(1, GameData.vibrationMode);
        assertEquals(6, canvas.gameState);
    }
}
