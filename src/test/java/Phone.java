import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the real TwinSpin2 MIDlet in MicroEmulator's headless mode, in this JVM, and presses its
 * keys as a player does.
 */
final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private Phone() {
    }

    /** Starts the MIDlet, with the given device locale, and waits for the main menu. */
    static TwinSpinCanvas start(String locale, int screen) throws Exception {
        System.setProperty("microedition.locale", locale);
        Headless.main(new String[]{"--usesystemclassloader", "TwinSpin2"});
        waitFor(() -> TwinSpinCanvas.instance != null && TwinSpinCanvas.instance.gameState == screen);
        return TwinSpinCanvas.instance;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Presses a key and waits until the frame that takes it has ended. */
    static void press(int keyCode) throws InterruptedException {
        TwinSpinCanvas.instance.keyPressed(keyCode);
        waitFor(() -> TwinSpinCanvas.pressedKeys == 0);
        long frame = TwinSpinCanvas.lastTickTime;
        waitFor(() -> TwinSpinCanvas.lastTickTime != frame);
    }

    static void press(int gameAction, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(TwinSpinCanvas.instance.getKeyCode(gameAction));
        }
    }

    static void fire() throws InterruptedException {
        press(Canvas.FIRE, 1);
    }

    /**
     * Plays the stage as a player would: the spinner of a target's team pops it as it orbits a
     * pivot one link length away, so control is handed over whenever that brings the pivot nearer
     * to that ring round the nearest target. Returns when the stage ends.
     */
    static void playStage(TwinSpinCanvas canvas) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (canvas.gameState == 9 && System.currentTimeMillis() < end) {
            GameObject pivot = null;
            GameObject target = null;
            for (int i = 0; i < canvas.activeObjects.size(); i++) {
                GameObject object = (GameObject) canvas.activeObjects.elementAt(i);
                if (object.kind == 1 && object.isLocal) {
                    pivot = object;
                }
            }
            for (int i = 0; i < canvas.activeObjects.size(); i++) {
                GameObject object = (GameObject) canvas.activeObjects.elementAt(i);
                if (object.kind == 2 && object.lives > 0 && object.lives != Integer.MAX_VALUE
                        && (target == null || distance(pivot, object) < distance(pivot, target))) {
                    target = object;
                }
            }
            if (target == null) {
                Thread.sleep(10);
                continue;
            }
            long here = offRing(pivot, target);
            long there = offRing(pivot.partner, target);
            boolean rightOrbit = target.team == 2 || target.team == pivot.partner.team;
            if (!(rightOrbit && here < 80000) && (there + 20000 < here || (!rightOrbit && there < 80000))) {
                fire();
            } else {
                Thread.sleep(10);
            }
        }
    }

    private static long offRing(GameObject pivot, GameObject target) {
        return Math.abs(distance(pivot, target) - 200000);
    }

    private static long distance(GameObject a, GameObject b) {
        long dx = a.getX() - b.getX();
        long dy = a.getY() - b.getY();
        return (long) Math.sqrt(dx * dx + dy * dy);
    }
}
