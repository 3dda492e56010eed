/*
 * Starts the MIDlet once and checks what the start leaves behind: full progress, every image
 * loaded, 24 stage maps, and the main menu with both soft keys. It also checks that the tables
 * read from game.dat and out.dat have the sizes and per-stage contents that tools/MakeResources
 * writes. Finally, saveParameters followed by loadParameters must bring back the language, music,
 * vibration and records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1, and the tables and settings that the start reads. */
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("en-US", 3);
    }

    @Test
    public void startsThroughLoadingAndTitleIntoTheMainMenu() {
        assertEquals(TwinSpinCanvas.progressMax, TwinSpinCanvas.progress);
        for (int i = 0; i < GameData.images.length; i++) {
            assertNotNull(GameData.resourceNames[i], GameData.images[i]);
        }
        assertEquals(24, TwinSpinCanvas.levelMaps.length);
        assertEquals(GameData.playLabels[0], TwinSpin2.menuItems[0]);
        assertEquals(GameData.quitLabels[0], TwinSpin2.menuItems[5]);
        assertTrue(TwinSpinCanvas.showSoftLeft && TwinSpinCanvas.showSoftRight);
    }

    @Test
    public void theReadersKeepStepWithTheShippedFiles() {
        // the last field of game.dat comes out whole only if every reader before it took its own bytes
        assertArrayEquals(new short[]{5, 5, 5, 5, 4}, GameData.levelLengths);
        // Targets are objects kindBase[2] to kindBase[3], 4 to 12, so eight; each target-indexed
        // table needs that many rows.
        int targets = TwinSpinCanvas.kindBase[3] - TwinSpinCanvas.kindBase[2];
        assertEquals(targets, TwinSpinCanvas.frameSetTable.length);
        assertEquals(targets, TwinSpinCanvas.rangeTable.length);
        assertEquals(2, TwinSpinCanvas.rangeTable[0].length);
        assertEquals(3, TwinSpinCanvas.pushTable[0].length);
        // Each entry's object index is mapped through kindTable. Every stage needs one start
        // object (kind 5), two spinners (kind 1) and at least one target, with a ten-row map.
        for (int stage = 0; stage < 24; stage++) {
            int[] kinds = new int[6];
            for (int[] entry : TwinSpinCanvas.levelEntries[stage]) {
                kinds[TwinSpinCanvas.kindTable[entry[0]]]++;
            }
            assertEquals(1, kinds[5]);
            assertEquals(2, kinds[1]);
            assertTrue(kinds[2] > 0);
            assertEquals(10, TwinSpinCanvas.levelMaps[stage].length);
        }
    }

    @Test
    public void settingsComeBackFromTheRecordStore() {
        // The values are saved, overwritten and loaded back, so matching results can only come
        // from the store. languageIndex is reset to 0 at the end so later tests see English
        // labels.
        GameData.languageIndex = 3;
        GameData.musicEnabled = false;
        GameData.vibrationMode = 1;
        GameData.recordScores = new int[]{300, 200, 100};
        assertTrue(TwinSpin2.saveParameters());
        GameData.languageIndex = 0;
        GameData.musicEnabled = true;
        GameData.vibrationMode = 0;
        GameData.recordScores = new int[3];
        assertTrue(TwinSpin2.loadParameters());
        assertEquals(3, GameData.languageIndex);
        assertEquals(false, GameData.musicEnabled);
        assertEquals(1, GameData.vibrationMode);
        assertArrayEquals(new int[]{300, 200, 100}, GameData.recordScores);
        GameData.languageIndex = 0;
    }
}
