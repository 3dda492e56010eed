/*
 * Plays one game on a shared canvas, with tests run in name order so each starts where the last
 * stopped. a_ checks the stage list and b_ wins stage 0. c_ spends every life in stage 1 and d_
 * enters a stage again to test pausing. The e_ tests build GameObjects against the shipped tables,
 * f_ calls insertRecord alone, and g_ opens and quits all 24 stages.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8 to 11 and the jingles of job 12: one game, played in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    private static TwinSpinCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.start("en-US", 3);
    }

    @Test
    public void a_aLockedStageDoesNotStart() throws Exception {
        Phone.fire();
        assertEquals(8, canvas.gameState);
        // Entry 5 already belongs to the second sprint, matching the five stages per episode in
        // levelLengths.
        assertEquals(GameData.sprint1Labels[0] + " - " + GameData.stageLabels[0] + " 1", TwinSpin2.menuItems[0]);
        assertEquals(GameData.sprint2Labels[0] + " - " + GameData.stageLabels[0] + " 1", TwinSpin2.menuItems[5]);
        assertEquals(0, TwinSpin2.splitIndex);
        Phone.press(Canvas.DOWN, 1);
        Phone.fire();
        assertEquals(8, canvas.gameState);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void b_aStageIsPlayedUntilWonAndOpensTheNext() throws Exception {
        // One fire opens the list and one starts stage 0, which stays frozen until the next fire.
        Phone.fire();
        Phone.fire();
        assertEquals(9, canvas.gameState);
        assertTrue(TwinSpinCanvas.frozen);
        Phone.fire();
        // playStage returns once state 9 is left. A win is state 11 with no pending targets, sound
        // 12 and stage 1 unlocked.
        Phone.playStage(canvas);
        assertEquals(11, canvas.gameState);
        assertEquals(0, canvas.pendingCount);
        assertEquals(12, TwinSpinCanvas.currentSoundId);
        assertEquals(1, canvas.lastOpenStage);
        assertTrue(canvas.score > 30);
        Phone.fire();
        assertEquals(9, canvas.gameState);
        assertEquals(1, canvas.levelIndex);
    }

    @Test
    public void d_pauseResumesOrReturnsToTheMenu() throws Exception {
        Phone.fire();
        Phone.fire();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(10, canvas.gameState);
        Phone.fire();
        assertEquals(9, canvas.gameState);
        // After a suspend and resume, the next press finds the game in state 10.
        TwinSpinCanvas.midlet.pauseApp();
        TwinSpinCanvas.midlet.startApp();
        Phone.waitFor(() -> !TwinSpinCanvas.suspended);
        Phone.press(Canvas.UP, 1);
        assertEquals(10, canvas.gameState);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(10, canvas.gameState);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.fire();
        assertEquals(3, canvas.gameState);
    }

    @Test
    public void c_timeOutsTakeTheLivesThenTheScoreEntersTheRecords() throws Exception {
        // The score from b_ must land second, pushing 50 down and dropping 10; this holds only
        // while it lies between 50 and 100000.
        GameData.recordScores = new int[]{100000, 50, 10};
        int score = canvas.score;
        // Each zeroed timer ends the round in state 11, one life down to 2, then 1, then 0. Fire
        // continues the game while lives remain, and the last fire goes to the menu.
        for (int lives = 2; lives >= 0; lives--) {
            canvas.timeRemaining = 0;
            Phone.waitFor(() -> canvas.gameState == 11);
            assertEquals(lives, canvas.livesCount);
            assertEquals(lives > 0 ? 13 : 11, TwinSpinCanvas.currentSoundId);
            Phone.fire();
        }
        assertEquals(3, canvas.gameState);
        assertArrayEquals(new int[]{100000, score, 50}, GameData.recordScores);
    }

    @Test
    public void e_onlyASpinnerOfTheTargetsTeamPopsIt() {
        GameObject target = new GameObject();
        target.setIndex(4);
        GameObject other = new GameObject();
        other.setIndex(3);
        GameObject own = new GameObject();
        own.setIndex(2);
        // In the shipped tables object 4 is a team 0 target with one life, object 3 is a team 1
        // spinner and object 2 a team 0 spinner. Only the second interact takes the life.
        target.interact(other, 0, 0);
        assertEquals(1, target.lives);
        target.interact(own, 0, 0);
        assertEquals(0, target.lives);
    }

    @Test
    public void e_aSpinnerMeetsAZoneWhenOnlyItsEdgeIsInside() {
        GameObject spinner = new GameObject();
        spinner.setIndex(2);
        GameObject zone = new GameObject();
        zone.setIndex(12);
        // Places the zone half a cell plus 30000 from the spinner at 0, so the assertion needs the
        // spinner's own extent to reach across that gap.
        zone.posX = 270000 / 2 + 30000;
        assertTrue(spinner.collideWith(zone));
    }

    @Test
    public void e_eachFrameOfAnAnimationLastsItsOwnTime() throws Exception {
        GameObject pickUp = new GameObject();
        pickUp.setIndex(0);
        Method setFrames = GameObject.class.getDeclaredMethod("setFrames", int[].class, int[].class);
        setFrames.setAccessible(true);
        setFrames.invoke(pickUp, new int[]{72, 52}, new int[]{100, 300});
        // 250 lies in the second frame's span from 100 to 400. The test passes if draw completes
        // without throwing.
        pickUp.elapsed = 250;
        pickUp.draw(Image.createImage(10, 10).getGraphics(), 0);
    }

    @Test
    public void e_pickUpsGiveALifeOrSeconds() {
        GameObject spinner = new GameObject();
        spinner.setIndex(2);
        GameObject life = new GameObject();
        life.setIndex(1);
        GameObject time = new GameObject();
        time.setIndex(0);
        int lives = canvas.livesCount;
        long left = canvas.timeRemaining;
        life.interact(spinner, 0, 0);
        assertEquals(lives + 1, canvas.livesCount);
        assertEquals(left, canvas.timeRemaining);
        time.interact(spinner, 0, 0);
        assertEquals(lives + 1, canvas.livesCount);
        assertEquals(left + 10000, canvas.timeRemaining);
    }

    @Test
    public void f_aRecordMovesTheLowerOnesDown() {
        GameData.recordScores = new int[]{300, 200, 100};
        // 50 is below all three and is dropped; 250 goes between 300 and 200, and 100 falls off.
        TwinSpinCanvas.insertRecord(50);
        assertArrayEquals(new int[]{300, 200, 100}, GameData.recordScores);
        TwinSpinCanvas.insertRecord(250);
        assertArrayEquals(new int[]{300, 250, 200}, GameData.recordScores);
    }

    @Test
    public void g_everyStageOfTheShippedDataStartsAndRuns() throws Exception {
        // Opening stage 23 unlocks all 24. Each pass selects stage s with s DOWN presses, starts
        // it and leaves to state 3.
        canvas.lastOpenStage = 23;
        for (int stage = 0; stage < 24; stage++) {
            Phone.fire();
            Phone.press(Canvas.DOWN, stage);
            Phone.fire();
            assertEquals(stage, canvas.levelIndex);
            Phone.fire();
            Phone.press(Canvas.UP, 3);
            assertEquals(9, canvas.gameState);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.fire();
            assertEquals(3, canvas.gameState);
        }
    }
}
