/*
 * Models the game's world objects in one class, with kind selecting the behaviour: linked rotating
 * player pieces (1), items (0), objects with lives and teams (2), push or turn zones (4) and
 * view-centring markers (5). setIndex loads per-kind settings from TwinSpinCanvas tables and
 * placeAt positions the object. Each frame, tick moves it, advance resolves it against the
 * 270000-unit block grid, interact applies contact effects and renderLinked draws it. The two
 * kind-1 pieces are joined through partner: the isLocal piece is the pivot, and the other orbits
 * 200000 units away at the pivot's angle, so fire swapping the roles makes the pair tumble. Their
 * momentum lives in the static pushX and pushY, and angles use 100000 units per turn.
 */
import javax.microedition.lcdui.Graphics;

public final class GameObject {
    boolean enabled = true;
    /**
     * Sprite ids of the current animation, shown in order for the matching frameDurations entries,
     * in the same time units as dt.
     */
    protected int[] frames;
    private int totalDuration;
    protected int[] frameDurations;
    /**
     * Time into the current animation; draw wraps it into one cycle of totalDuration.
     */
    protected long elapsed;
    /**
     * setFrames always clears this; only setAnimation can set it, and when set draw calls
     * onFrameEnd once elapsed passes totalDuration.
     */
    protected boolean loop;
    /**
     * Selects the box test or the distance test in collideWith.
     */
    protected boolean collidable = true;
    protected int posX;
    protected int posY;
    /**
     * Position of the pivot just after its push move in tick.
     */
    protected int savedX;
    protected int savedY;
    /**
     * Position before the latest update move; advance compares the position with it to find the
     * direction of travel.
     */
    protected int homeX;
    protected int homeY;
    protected int priority;
    /**
     * Units moved per unit of dt in update; for the pivot it is set from the shared push each
     * tick.
     */
    protected int velX;
    protected int velY;
    private boolean active;
    private int width = 0;
    private int height = 0;
    int index;
    int subIndex;
    int kind;
    private int effectTimer = 0;
    /**
     * 1000 means a full zone; update fades any value between 0 and 1000 by 50 per call.
     */
    private int opacity = 100;
    /**
     * Centre offsets left by the last collideWith call; the box test keeps only the axis of least
     * overlap.
     */
    long dx;
    long dy;
    long distSq;
    int lives;
    int maxLives;
    int team;
    int speedPercent;
    int rangeMin;
    int rangeMax;
    boolean reflective;
    boolean splits;
    int boost;
    boolean shielded;
    boolean flips;
    /**
     * Stays -1 until the object is destroyed, then holds the time of destruction.
     */
    private long lockTime;
    // Cosine of a quarter turn in 55 steps, scaled by 1000
    private static final int[] cosTable = {
        1000, 999, 998, 996, 993, 989, 984, 979, 973, 965,
        957, 949, 939, 929, 918, 906, 893, 880, 866, 851,
        835, 819, 802, 784, 766, 747, 727, 707, 686, 664,
        642, 620, 597, 573, 549, 524, 500, 474, 448, 422,
        396, 369, 342, 314, 286, 258, 230, 202, 173, 144,
        116, 87, 58, 29, 0
    };
    /**
     * Quadrant bounds of cosTable, filled in by the static block at the end.
     */
    private static final int maxIndex;
    private static final int halfIndex;
    private static final int threeQuarterIndex;
    private static final int fullIndex;
    /**
     * Static, so these timestamps are shared by both pieces of the pair and gate work to once per
     * time step.
     */
    private static long lastBumpTime;
    private static long lastTick;
    private static long lastDrawTick;
    /**
     * Indexed [team][sideIndex]; setIndex can overwrite the entries from the frame cache for every
     * object at once.
     */
    private static int[][][] frameIds = {{{81}, {77}}, {{75}, {71}}};
    private static final int[] fullDuration = {1000};
    private static int[][] alternateFrames = {{79}, {73}};
    private static final int[] runDuration = {400};
    private static int[][] stepFrames = {{80}, {74}};
    private static final int[] stepDuration = {400};
    /**
     * moveAngle adds angularSpeed*dt/100 angle units per call.
     */
    public static int angularSpeed = 4347;
    /**
     * One rotation direction for the whole pair; fire and searchPosition toggle it.
     */
    static boolean reversed;
    GameObject partner;
    /**
     * For the pivot, the direction in which the orbiting partner sits.
     */
    private int angle;
    boolean isLocal;
    /**
     * 0 for the pivot and 1 for the orbiter; picks the frame column in applyFrame.
     */
    private int sideIndex;
    /**
     * Static momentum of the pair, kept within -1800..1800 by addPush and decayed by friction in
     * tick.
     */
    private static int pushX;
    private static int pushY;
    boolean needsReset;
    int anchor;
    boolean repeating;
    boolean fixed;
    boolean hidden;
    /**
     * -1 means no layer was found.
     */
    int layerIndex = -1;
    boolean solid = true;

    /**
     * Installs a frame set without touching elapsed, so the new set continues at the current time
     * offset. Because loop is cleared, sets placed here never trigger onFrameEnd. Example:
     * durations {400, 600} give a totalDuration of 1000.
     */
    private void setFrames(int[] frames, int[] frameDurations) {
        this.frames = frames;
        this.frameDurations = frameDurations;
        totalDuration = 0;
        for (int i = 0; i < frameDurations.length; i++) {
            totalDuration += frameDurations[i];
        }
        loop = false;
    }

    /**
     * Restarts at time zero, and sets loop after setFrames because setFrames clears it.
     */
    private void setAnimation(int[] frames, int[] frameDurations, boolean loop) {
        elapsed = 0L;
        setFrames(frames, frameDurations);
        this.loop = loop;
    }

    /**
     * Home is set to the same spot, so the next advance sees no movement until update runs.
     */
    private void setPosition(int posX, int posY) {
        this.posX = posX;
        homeX = posX;
        this.posY = posY;
        homeY = posY;
    }

    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }

    public final int getPriority() {
        return priority;
    }

    /**
     * Half-extents use integer division, so an odd width of 5 gives x - 2 and x + 2, one unit
     * narrower than width.
     */
    public final int getLeft() {
        return posX - (width / 2);
    }

    public final int getRight() {
        return posX + (width / 2);
    }

    public final int getTop() {
        return posY - (height / 2);
    }

    public final int getBottom() {
        return posY + (height / 2);
    }

    /**
     * dir*dt is computed as a long and truncated back to int when added.
     */
    private void moveX(int dir, long dt) {
        posX = (int) (posX + (dir * dt));
    }

    private void moveY(int dir, long dt) {
        posY = (int) (posY + (dir * dt));
    }

    private void setVelocity(int vx, int vy) {
        velX = vx;
        velY = vy;
    }

    public final void activate() {
        active = true;
    }

    public final void deactivate() {
        active = false;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * clampBoost refreshes zoomScale from the shared push first. Home records the pre-move spot,
     * which advance relies on to tell the direction of travel. The fade runs only once opacity
     * sits below 1000 and above 0: a zone at 990 drops by 50 per call down to 40, then to -10,
     * where it stops.
     */
    private void update(long dt) {
        clampBoost(dt);
        homeX = posX;
        homeY = posY;
        moveX(velX, dt);
        moveY(velY, dt);
        if (opacity < 1000 && opacity > 0) {
            opacity -= 50;
        }
    }

    public final void draw(Graphics graphics, long dt) {
        // Expects a frame set with a non-zero totalDuration to be installed before drawing.
        elapsed %= totalDuration;
        int frameIndex = 0;
        int elapsedInt = (int) elapsed;
        // Walks the running sum of durations until it passes elapsed: with durations {400, 600}
        // and elapsed 500, thresh 400 is passed, frameIndex becomes 1 and thresh 1000 stops the
        // scan, so the second frame is shown.
        for (int thresh = frameDurations[0];
                frameIndex < frameDurations.length && elapsedInt >= thresh;
                thresh += frameDurations[++frameIndex]) {
        }
        int w = TwinSpin2.getImageWidth(frames[frameIndex]);
        int h = TwinSpin2.getImageHeight(frames[frameIndex]);
        // World to screen, minus half the image size, so the sprite is centred on the object.
        int sx = TwinSpinCanvas.instance.toScreenX(getX()) - (w >> 1);
        int sy = TwinSpinCanvas.instance.toScreenY(getY()) - (h >> 1);
        TwinSpin2.drawSprite(graphics, frames[frameIndex], sx, sy, 0);
        // Time advances after drawing; an animation started with loop set gets its onFrameEnd once
        // elapsed passes its total.
        elapsed += dt;
        if (elapsed > totalDuration && loop) {
            onFrameEnd();
        }
    }

    public final int getHeight() {
        return height;
    }

    /**
     * If the other object is collidable this is an axis-aligned box test. If only this object is
     * collidable, the test runs from the other object's side. If neither is, a distance test is
     * used. Both objects receive dx and dy, which interact later reads to aim pushes.
     */
    public final boolean collideWith(GameObject other) {
        if ((collidable || other.collidable)) {
            if (other.collidable) {
                int xA = getLeft();
                int xB = getRight();
                int yA = getTop();
                int yB = getBottom();
                int minX = other.getLeft();
                int maxX = other.getRight();
                int minY = other.getTop();
                int maxY = other.getBottom();
                boolean hitX = overlaps(xA, xB, minX, maxX);
                boolean hitY = overlaps(yA, yB, minY, maxY);
                dx = getX() - other.getX();
                other.dx = -dx;
                dy = getY() - other.getY();
                other.dy = -dy;
                // Compares overlap depth per axis and clears the offset on the deeper one. Two
                // 80000 boxes with dx 70000 and dy 20000 overlap 10000 in x and 60000 in y, so dy
                // is cleared and dx stays 70000.
                if ((width + other.width) / 2 - Math.abs(dx) > (height + other.height) / 2 - Math.abs(dy)) {
                    dx = 0L;
                    other.dx = 0L;
                } else {
                    dy = 0L;
                    other.dy = 0L;
                }
                // Edges that only touch count as a hit, because overlaps uses inclusive bounds.
                if (hitX && hitY) {
                    return true;
                }
                return false;
            } else {
                // Inside that call the roles swap; afterwards the signs of both offset pairs are
                // flipped.
                boolean hit = other.collideWith(this);
                dx = -dx;
                dy = -dy;
                other.dx = -other.dx;
                other.dy = -other.dy;
                return hit;
            }
        } else {
            dx = getX() - other.getX();
            other.dx = -dx;
            dy = getY() - other.getY();
            other.dy = -dy;
            // The threshold is the combined half-width times the combined half-height, compared
            // with the squared centre distance. For two 80000 objects it is 6.4e9, so centres
            // 70000 apart (4.9e9) collide.
            long halfW = (other.width + width) / 2;
            long halfH = (other.height + height) / 2;
            other.distSq = distSq = (dx * dx) + (dy * dy);
            if (distSq < halfW * halfH) {
                return true;
            }
            return false;
        }
    }

    /**
     * Inclusive interval overlap; testing each endpoint of both spans also catches one span lying
     * wholly inside the other, e.g. 0..10 against 3..5 through the third test.
     */
    private static boolean overlaps(int start1, int end1, int start2, int end2) {
        if (inRange(start1, start2, end2)) {
            return true;
        } else if (inRange(end1, start2, end2)) {
            return true;
        } else if (inRange(start2, start1, end1)) {
            return true;
        } else if (inRange(end2, start1, end1)) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean inRange(int value, int low, int high) {
        if (value >= low && value <= high) {
            return true;
        }
        return false;
    }

    /**
     * Resolves block contact one axis at a time. The x pass runs with posY put back at homeY, so
     * only horizontal movement counts; the y pass uses the real position. Each pass measures how
     * far the leading edge has crossed a 270000-unit cell boundary and hands that depth to bounce.
     * layerIndex is reset before each findBlock call and read back after it.
     */
    public final void advance(long now, long dt) {
        layerIndex = -1;
        int savedPosY = posY;
        posY = homeY;
        int xLayer;
        if ((xLayer = TwinSpinCanvas.findBlock(this, false)) >= 0) {
            // No movement counts as positive direction.
            int xDir = ((posX - homeX) < 0) ? -1 : 1;
            int edgeX;
            // The leading edge sits one unit past the half-width. For values at or below zero,
            // 269999 is subtracted so that integer division rounds down instead of toward zero: -1
            // becomes -270000, giving cell -1.
            int wrapX = ((edgeX = posX + (xDir * (width / 2 + 1))) > 0) ? edgeX : edgeX - 270000 + 1;
            // Yields the cell boundary the edge has crossed: the left boundary when moving right,
            // the right one when moving left. Moving right with posX 500000 and width 80000 gives
            // edge 540001, boundary 540000 and depth 1. Moving left from posX 310000 gives edge
            // 269999, boundary 270000 and depth -1.
            int resolvedX = (wrapX / 270000 * 270000) + 135000 - (xDir * 270000 / 2);
            bounce(xLayer, dt, edgeX - resolvedX, 0);
        }
        int prevLayer = layerIndex;
        layerIndex = -1;
        posY = savedPosY;
        int yLayer;
        if ((yLayer = TwinSpinCanvas.findBlock(this, true)) >= 0) {
            int yDir = (posY - homeY < 0) ? -1 : 1;
            int edgeY;
            int wrapY = ((edgeY = posY + (yDir * (height / 2 + 1))) > 0) ? edgeY : edgeY - 270000 + 1;
            int yOffset = (wrapY / 270000 * 270000) + 135000 - (yDir * 270000 / 2);
            bounce(yLayer, dt, 0, edgeY - yOffset);
        }
        // Keeps the higher of the two layer readings.
        if (prevLayer > layerIndex) {
            layerIndex = prevLayer;
        }
        // Fires for player pieces only; when the layer's playerFlags entry is set, only for the
        // local piece.
        if (TwinSpinCanvas.triggerFlags[layerIndex] != 0 && kind == 1
                && ((TwinSpinCanvas.playerFlags[layerIndex] != 0 && isLocal)
                || TwinSpinCanvas.playerFlags[layerIndex] == 0)) {
            TwinSpinCanvas.instance.playPickupEffect();
            TwinSpin2.vibrate(300);
            // The pivot puts its partner back at its saved spot, steps the angle once against the
            // current direction, then hands over the pivot.
            if (isLocal) {
                partner.posX = partner.savedX;
                partner.posY = partner.savedY;
                moveAngle(dt, !reversed);
                fire(now);
            }
            playStep();
        }
    }

    /**
     * kindTable gives the kind, and kindBase turns the global index into subIndex, the row used in
     * that kind's tables. When a frame cache exists, its first six entries overwrite, in order,
     * frameIds[0][0], [0][1], [1][0], [1][1], alternateFrames[0] and alternateFrames[1]. These
     * arrays are static and shared by every object.
     */
    public final void setIndex(int index) {
        if (TwinSpinCanvas.hasFrameCache) {
            int cacheIndex = 0;
            for (int ring = 0; ring < 2; ring++) {
                for (int side = 0; side < 2; side++) {
                    frameIds[ring][side][0] = TwinSpinCanvas.frameCache[cacheIndex++];
                }
            }
            for (int style = 0; style < 2; style++) {
                alternateFrames[style][0] = TwinSpinCanvas.frameCache[cacheIndex++];
            }
        }
        this.index = index;
        kind = TwinSpinCanvas.kindTable[this.index];
        subIndex = this.index - TwinSpinCanvas.kindBase[kind];
        switch (kind) {
            // Player pieces get an 80000 square and their team by global index; setControlled
            // later gives them frames.
            case 1:
                collidable = false;
                resetSize();
                priority = 2;
                team = TwinSpinCanvas.teamByIndex[index];
                needsReset = true;
                return;
            case 0:
                width = TwinSpinCanvas.sizeTable[subIndex][0];
                height = TwinSpinCanvas.sizeTable[subIndex][1];
                setFrames(TwinSpinCanvas.frameSet[subIndex], TwinSpinCanvas.durationSet[subIndex]);
                priority = 1;
                collidable = false;
                return;
            // Each collectable row raises pendingCount once per setIndex call. lockTime -1 marks
            // the object as not destroyed, and lives start equal to maxLives.
            case 2:
                if (TwinSpinCanvas.collectable[subIndex]) {
                    TwinSpinCanvas.instance.pendingCount++;
                }
                lockTime = -1L;
                lives = TwinSpinCanvas.livesTable[subIndex];
                maxLives = TwinSpinCanvas.livesTable[subIndex];
                reflective = TwinSpinCanvas.reflectiveTable[subIndex];
                splits = TwinSpinCanvas.splitTable[subIndex];
                boost = TwinSpinCanvas.boostTable[subIndex];
                shielded = TwinSpinCanvas.shieldedTable[subIndex];
                team = TwinSpinCanvas.teamTable[subIndex];
                flips = TwinSpinCanvas.flipsTable[subIndex];
                speedPercent = TwinSpinCanvas.speedTable[subIndex];
                rangeMin = TwinSpinCanvas.rangeTable[subIndex][0];
                rangeMax = TwinSpinCanvas.rangeTable[subIndex][1];
                collidable = TwinSpinCanvas.collidableTable[subIndex];
                priority = TwinSpinCanvas.priorityTable[subIndex];
                solid = TwinSpinCanvas.solidTable[subIndex];
                repeating = TwinSpinCanvas.repeatTable[subIndex];
                // A non-zero anchor span, the swing tick applies, forces priority 2.
                if (TwinSpinCanvas.anchorTable[subIndex][0] != 0) {
                    priority = 2;
                }
                needsReset = true;
                return;
            case 5:
                height = 0;
                width = 0;
                setFrames(TwinSpinCanvas.spawnFrames[subIndex], TwinSpinCanvas.spawnDurations[subIndex]);
                priority = 1;
                return;
            // Zones start at opacity 1000 and are always shielded. Fixed zones are not collidable,
            // so against a player piece collideWith uses its distance test.
            case 4:
                width = TwinSpinCanvas.hitboxTable[subIndex][0];
                height = TwinSpinCanvas.hitboxTable[subIndex][1];
                effectTimer = TwinSpinCanvas.effectTable[subIndex];
                priority = TwinSpinCanvas.statePriority[subIndex];
                opacity = 1000;
                fixed = TwinSpinCanvas.fixedTable[subIndex];
                hidden = TwinSpinCanvas.hiddenTable[subIndex];
                shielded = true;
                collidable = !fixed;
                // Hidden zones are drawn as sprites by renderLinked, so they start their idle
                // frames at time zero.
                if (hidden) {
                    setFrames(TwinSpinCanvas.idleFrames[subIndex], TwinSpinCanvas.idleDurations[subIndex]);
                    setAnimation(TwinSpinCanvas.idleFrames[subIndex], TwinSpinCanvas.idleDurations[subIndex], false);
                }
                return;
            case 3:
            default:
                return;
        }
    }

    public final boolean isTangible() {
        if (kind == 0 || kind == 1) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches on this object's kind. For a player piece, the target's own handler runs first,
     * then the piece's reactions; the boost push reads the dx and dy left by the last collideWith.
     */
    public final void interact(GameObject target, long time, long dt) {
        switch (kind) {
            case 0:
                // Only a player piece collects an item: its type goes to collectItem, a positive
                // bonus is added, and the item leaves the canvas.
                if (target.kind == 1) {
                    TwinSpinCanvas.instance.collectItem(TwinSpinCanvas.itemTypes[subIndex]);
                    if (TwinSpinCanvas.itemBonus[subIndex] > 0) {
                        TwinSpinCanvas.instance.addBonus(TwinSpinCanvas.itemBonus[subIndex]);
                    }
                    TwinSpinCanvas.instance.removeObject(this);
                }
                return;
            case 1:
                if (target.kind == 4) {
                    target.interact(this, time, dt);
                    return;
                }
                // A shielded target reacts only to the local piece.
                if (target.kind == 2 && (isLocal || !target.shielded)) {
                    target.interact(this, time, dt);
                    if (target.reflective && (isLocal || !target.shielded) && !TwinSpinCanvas.instance.isBusy()) {
                        TwinSpinCanvas.instance.playPickupEffect();
                        TwinSpin2.vibrate(300);
                        playStep();
                    }
                    // Pushes away along dx and dy with strength boost*300, normalised by
                    // approxDistance: boost 2 with dx 30000 and dy 0 gives dist 30000, pushX 600
                    // and pushY 0.
                    if (!target.shielded && target.boost != 0) {
                        long boostAmount = target.boost * 60 * 5;
                        long dist = approxDistance(dx, dy);
                        pushX = (int) (dx * boostAmount / dist);
                        pushY = (int) (dy * boostAmount / dist);
                    }
                    // The orbiting piece is turned out of the hit, unless the target is gone (not
                    // splitting and out of lives).
                    if (!isLocal && !target.shielded) {
                        if (!target.splits && target.lives <= 0) {
                            return;
                        }
                        searchPosition(dt, target);
                    }
                    // Touching a non-solid target swaps the pivot, as a trigger layer does in
                    // advance.
                    if (!target.solid) {
                        partner.posX = partner.savedX;
                        partner.posY = partner.savedY;
                        moveAngle(dt, !reversed);
                        fire(time);
                        playStep();
                    }
                    if (isLocal) {
                        partner.syncToPartner();
                        return;
                    }
                }
                return;
            case 2:
                // Reacts only to player pieces while lives remain. Integer.MAX_VALUE lives mark an
                // endless object that only replays its fallback animation.
                if (target.kind != 1 || lives <= 0) {
                    return;
                }
                if (lives == Integer.MAX_VALUE) {
                    reload();
                    return;
                }
                // Neutral team 2 and same-team hits take a life; an opposing hit adds one only
                // when repeating is set, and otherwise does nothing.
                if (team == 2) {
                    lives--;
                } else if (team == target.team) {
                    lives--;
                } else if (team != target.team && team != 2) {
                    if (!repeating) {
                        return;
                    }
                    lives++;
                }
                if (flips) {
                    team = team == 0 ? 1 : 0;
                }
                // Lowers rangeMin to that share of the width, e.g. width 100000 at 50 gives 50000,
                // and makes the object square.
                if (speedPercent != 100) {
                    rangeMin = (width * speedPercent) / 100;
                    height = width;
                }
                target.playRun();
                // A hit that leaves lives above zero and below twice maxLives only replays the
                // fallback animation. Reaching zero, or being filled to twice maxLives (e.g.
                // maxLives 2 with lives rising to 4), falls through to destruction.
                if (((lockTime != -1L) || (lives > 0)) && (lives < 2 * maxLives)) {
                    reload();
                    return;
                }
                // Setting lockTime stops tick from resizing the object; the fire animation has
                // loop set, so onFrameEnd removes the object after one cycle.
                lockTime = time;
                TwinSpinCanvas.instance.addScore(10);
                setAnimation(TwinSpinCanvas.fireFrames[subIndex], TwinSpinCanvas.fireDurations[subIndex], true);
                if (!reflective) {
                    TwinSpinCanvas.instance.registerObject(this);
                }
                return;
            case 3:
            default:
                return;
            case 4:
                if (target.kind == 1) {
                    if (target.isLocal) {
                        // Fixed zones turn the pivot around the zone centre by pushTable[1]*1200
                        // angle units per call, out of 100000 per turn: a value of 1 gives 1200
                        // units, about 4.3 degrees. The orbiter is then re-placed.
                        if (fixed) {
                            long ownX = posX;
                            long ownY = posY;
                            long otherX = target.posX;
                            long otherY = target.posY;
                            long deltaX = otherX - ownX;
                            long deltaY = otherY - ownY;
                            long rotX = (deltaX * cosOf(TwinSpinCanvas.pushTable[subIndex][1] * 1200) - deltaY * sinOf(TwinSpinCanvas.pushTable[subIndex][1] * 1200)) / 1000L;
                            long rotY = (deltaY * cosOf(TwinSpinCanvas.pushTable[subIndex][1] * 1200) + deltaX * sinOf(TwinSpinCanvas.pushTable[subIndex][1] * 1200)) / 1000L;
                            target.posX = (int) (rotX + ownX);
                            target.posY = (int) (rotY + ownY);
                            target.partner.syncToPartner();
                        } else {
                            // Other zones replace the shared push with direction times strength,
                            // and set zoomScale to the strength, or to 300 when that is zero.
                            pushX = TwinSpinCanvas.pushTable[subIndex][1] * TwinSpinCanvas.pushTable[subIndex][0];
                            pushY = TwinSpinCanvas.pushTable[subIndex][2] * TwinSpinCanvas.pushTable[subIndex][0];
                            TwinSpinCanvas.zoomScale = TwinSpinCanvas.pushTable[subIndex][0];
                            if (TwinSpinCanvas.zoomScale == 0) {
                                TwinSpinCanvas.zoomScale = 300;
                            }
                        }
                    }
                    // The first touch of a timed zone drops opacity to 990, which starts the fade
                    // in update.
                    if (effectTimer > 0 && opacity == 1000) {
                        opacity -= 10;
                        return;
                    }
                    return;
                }
                return;
        }
    }

    public final boolean isDriving() {
        if (kind == 1) {
            return true;
        }
        return false;
    }

    /**
     * Position and home move together. Kinds 2 and 4 keep x as anchor, the centre of the kind-2
     * swing in tick. Kind 5 centres the viewport, then takes the player-piece path. That path
     * re-places the partner of a pivot, aligns the partner's home and clears the shared push.
     */
    public final void placeAt(int x, int y) {
        setPosition(x, y);
        switch (kind) {
            case 2:
            case 4:
                anchor = x;
                return;
            case 5:
                TwinSpinCanvas.instance.getViewport().setCenter(getX(), getY());
                // falls through
            case 1:
                if (isLocal && partner != null) {
                    partner.syncToPartner();
                    partner.homeX = partner.posX;
                    partner.homeY = partner.posY;
                }
                pushX = 0;
                pushY = 0;
                return;
            case 3:
            default:
                return;
        }
    }

    /**
     * zoomScale follows the larger push component, capped: 300 at rest, up to 600 once either
     * component reaches 300 in size.
     */
    private void clampBoost(long dt) {
        int max;
        if ((max = Math.max(Math.abs(pushX), Math.abs(pushY))) > 300) {
            max = 300;
        }
        TwinSpinCanvas.zoomScale = 300 + max;
    }

    /**
     * For player pieces, whichever of the pair ticks first at a given now does the work, through
     * the static lastTick, and it always acts on the pivot as lead.
     */
    public final void tick(long now, long dt) {
        switch (kind) {
            case 2:
                update(dt);
                if (lives >= 0 && lockTime == -1L) {
                    // Living objects that are not destroyed pulse their square size between
                    // rangeMin and rangeMax and pick matching frames. With an anchor span they
                    // also swing in x across the span, centred on anchor.
                    width = height = TwinSpinCanvas.interpolate(now, TwinSpinCanvas.interpTable[subIndex], rangeMin, rangeMax);
                    applyFrame();
                    if (TwinSpinCanvas.anchorTable[subIndex][0] != 0) {
                        int left = anchor - TwinSpinCanvas.anchorTable[subIndex][0] / 2;
                        int right = anchor + TwinSpinCanvas.anchorTable[subIndex][0] / 2;
                        posX = TwinSpinCanvas.interpolate(now, TwinSpinCanvas.anchorTable[subIndex][1], left, right);
                    }
                    return;
                }
                return;
            case 4:
                update(dt);
                applyFrame();
                return;
            case 3:
            default:
                return;
            case 1:
                GameObject lead = isLocal ? this : partner;
                // 100 is used when the pivot stands on no layer.
                int friction = 100;
                if (now != lastTick) {
                    if (lead.layerIndex != -1) {
                        friction = TwinSpinCanvas.frictionTable[lead.layerIndex];
                    }
                    int signX = pushX < 0 ? -1 : 1;
                    // Each tick removes push*dt*friction/50000: push 1000, dt 50 and friction 100
                    // lose 100, leaving 900. Magnitudes below 20 snap to zero so the decay ends.
                    pushX = (int) (pushX - pushX * dt * friction / 50000L);
                    if (pushX * signX < 20) {
                        pushX = 0;
                    }
                    int signY = pushY < 0 ? -1 : 1;
                    pushY = (int) (pushY - pushY * dt * friction / 50000L);
                    if (pushY * signY < 20) {
                        pushY = 0;
                    }
                    lead.setVelocity(pushX, pushY);
                    lead.update(dt);
                    lead.savedX = lead.posX;
                    lead.savedY = lead.posY;
                    // Input and rotation are skipped while the canvas is busy or frozen; a busy
                    // canvas in cameraMode 2 still rotates.
                    if (!TwinSpinCanvas.instance.isBusy()) {
                        if (!TwinSpinCanvas.frozen) {
                            // A new press of any key bit other than 0x40 and 0x20 hands over the
                            // pivot, and lead switches to the new pivot. tryFire allows one swap
                            // per 100 time units. A bump from the new pivot's layer then pushes
                            // along angle plus a quarter turn, the tangent of the rotation, with
                            // the sign taken from the direction.
                            if (isHandoverKeyPressed()) {
                                lead.tryFire(now);
                                lead = lead.partner;
                                int bump = 0;
                                if (lead.layerIndex != -1) {
                                    bump = TwinSpinCanvas.bumpTable[lead.layerIndex];
                                }
                                if (bump > 0) {
                                    int sign = -1;
                                    if (!reversed) {
                                        sign = 1;
                                    }
                                    addPush(
                                            sign * bump * cosOf(lead.angle + 25000) / 1000,
                                            sign * bump * sinOf(lead.angle + 25000) / 1000
                                    );
                                }
                                // Clearing newKeys stops the same press being handled twice.
                                TwinSpinCanvas.newKeys = 0;
                            }
                            // The layer kick applies only while needsRefresh is set and uses the
                            // opposite sign rule to the bump; a bump of 0 adds nothing.
                            int bump = 0;
                            if (lead.layerIndex != -1 && TwinSpinCanvas.instance.needsRefresh) {
                                bump = TwinSpinCanvas.kickTable[lead.layerIndex];
                            }
                            int sign = -1;
                            if (reversed) {
                                sign = 1;
                            }
                            addPush(
                                    sign * bump * cosOf(lead.angle + 25000) / 1000,
                                    sign * bump * sinOf(lead.angle + 25000) / 1000
                            );
                            lead.moveAngle(dt, reversed);
                        }
                    } else if (TwinSpinCanvas.instance.cameraMode == 2) {
                        lead.moveAngle(dt, reversed);
                    }
                    // The orbiter's home is set before it is moved back onto the circle, so its
                    // next advance sees only this move.
                    lead.partner.homeX = lead.partner.posX;
                    lead.partner.homeY = lead.partner.posY;
                    lead.partner.syncToPartner();
                    lastTick = now;
                    return;
                }
                return;
        }
    }

    private void applyFrame() {
        switch (kind) {
            case 1:
                // The pivot uses side 0 and the orbiter side 1 of its team's frames.
                setFrames(frameIds[team][sideIndex], fullDuration);
                return;
            case 3:
            default:
                return;
            case 2:
                // Runs only while needsReset is set and the object is not destroyed. The size step
                // picks the frame row nearest the width: rangeMin 40000, rangeMax 100000 and three
                // rows give step 30000, so width 60000 maps to (20000+15000)/30000 = 1. Endless
                // objects use lives column 0; others use lives - 1.
                if (needsReset && lockTime == -1L) {
                    int lo = rangeMin;
                    int hi = rangeMax;
                    int count = TwinSpinCanvas.frameSetTable[subIndex].length;
                    int sizeIndex = 0;
                    if (count != 1) {
                        int step = (hi - lo) / (count - 1);
                        sizeIndex = (width - lo + step / 2) / step;
                    }
                    int livesIndex = 0;
                    if (lives != Integer.MAX_VALUE) {
                        livesIndex = lives - 1;
                    }
                    setFrames(TwinSpinCanvas.frameSetTable[subIndex][sizeIndex][livesIndex], TwinSpinCanvas.durationSetTable[subIndex][sizeIndex][livesIndex]);
                    return;
                }
                return;
            case 4:
                setFrames(TwinSpinCanvas.idleFrames[subIndex], TwinSpinCanvas.idleDurations[subIndex]);
                return;
        }
    }

    /**
     * Runs after one cycle of an animation started with loop set.
     */
    private void onFrameEnd() {
        switch (kind) {
            case 3:
            default:
                return;
            // Returns to base frames; setFrames clears loop, so the step or run animation plays
            // once.
            case 1:
                needsReset = true;
                applyFrame();
                return;
            case 2:
                // A destroyed object leaves the canvas when its fire animation ends, and stops
                // being the exit target.
                if (lockTime != -1L) {
                    TwinSpinCanvas.instance.removeObject(this);
                    if (TwinSpinCanvas.instance.exitTarget == this) {
                        TwinSpinCanvas.instance.exitTarget = null;
                        return;
                    }
                    return;
                }
                // Otherwise the fallback animation has ended and state frames come back.
                needsReset = true;
                applyFrame();
                return;
        }
    }

    /**
     * Manhattan distance under 540000, two grid cells.
     */
    private boolean isNear(GameObject other) {
        if (Math.abs(posX - other.posX) + Math.abs(posY - other.posY) < 540000) {
            return true;
        }
        return false;
    }

    /**
     * Only player pieces are blocked: by items and zones always, by kind-2 objects within isNear
     * range.
     */
    public final boolean isBlockedBy(GameObject target) {
        if (kind == 1) {
            if (target.kind == 0 || target.kind == 4) {
                return true;
            }
            if (target.kind == 2) {
                return isNear(target);
            }
            if (target.kind != 2) {
                return false;
            }
            if (target.lives > 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean isControlled() {
        if (kind == 1) {
            return true;
        }
        return false;
    }

    /**
     * Player pieces draw the black link line once per now, since the static lastDrawTick stops the
     * second piece repeating it. Then, like every other kind, they draw their sprite unless they
     * are the exit target. Visible zones draw scrolling stripes instead; hidden zones draw their
     * sprite.
     */
    public final void renderLinked(Graphics graphics, long now, long dt) {
        switch (kind) {
            case 1: {
                if (now != lastDrawTick) {
                    int startX = TwinSpinCanvas.instance.toScreenX(getX());
                    int startY = TwinSpinCanvas.instance.toScreenY(getY());
                    int endX = TwinSpinCanvas.instance.toScreenX(partner.getX());
                    int endY = TwinSpinCanvas.instance.toScreenY(partner.getY());
                    TwinSpin2.setColorComponents(graphics, 0, 0, 0);
                    graphics.drawLine(startX, startY, endX, endY);
                    lastDrawTick = now;
                }
                break;
            }
            case 4:
                if (!hidden) {
                    // pushTable rows hold strength, x direction and y direction; stripes scroll
                    // along that direction.
                    int dirX = TwinSpinCanvas.pushTable[subIndex][1];
                    int dirY = TwinSpinCanvas.pushTable[subIndex][2];
                    int areaX = TwinSpinCanvas.instance.toScreenX(getLeft());
                    int areaY = TwinSpinCanvas.instance.toScreenY(getTop());
                    int areaW = TwinSpinCanvas.scaleSize(width);
                    int areaH = TwinSpinCanvas.scaleSize(height);
                    int tileLen = TwinSpinCanvas.scaleSize(120000);
                    int phase;
                    // The phase cycles over 240000, two tiles of 120000. The tiles alternate
                    // between the two colours of stripeColors.
                    int stepLen = TwinSpinCanvas.scaleSize(phase = (int) (TwinSpinCanvas.pushTable[subIndex][0] * now % 240000L));
                    int px = areaX;
                    int py = areaY;
                    // Stripes start from the far edge when a direction is negative.
                    if (dirX < 0) {
                        px += areaW;
                    }
                    if (dirY < 0) {
                        py += areaH;
                    }
                    int flip = 0;
                    // A timed zone shows a black bar instead of stripes, sized by opacity: 1000
                    // covers the zone, 500 half of it. It is anchored to the bottom edge for dirX
                    // 1, otherwise to the right edge, and is drawn 28/27 as long with one extra
                    // pixel on each side.
                    if (effectTimer > 0) {
                        TwinSpin2.setColorRgb(graphics, 0);
                        if (dirX == 1) {
                            int barSize = areaH * opacity / 1000;
                            TwinSpinCanvas.fillRect(graphics, areaX - 1, areaY - barSize + areaH, areaW + 2, 28 * barSize / 27);
                            return;
                        }
                        int barSize = areaW * opacity / 1000;
                        TwinSpinCanvas.fillRect(graphics, areaX - barSize + areaW, areaY - 1, 28 * barSize / 27, areaH + 2);
                        return;
                    }
                    int segment;
                    // Past half the cycle, a partial stripe of the first colour comes before a
                    // full stripe of the second; otherwise a partial stripe of the second colour
                    // starts the run.
                    if (phase > 120000) {
                        int extraStep = stepLen - tileLen;
                        drawTiled(graphics, px, py, areaX, areaY, areaW, areaH, dirX, dirY, extraStep, 0);
                        px += extraStep * dirX;
                        py += extraStep * dirY;
                        segment = tileLen;
                    } else {
                        segment = stepLen;
                    }
                    drawTiled(graphics, px, py, areaX, areaY, areaW, areaH, dirX, dirY, segment, 1);
                    int px2 = px + segment * dirX;
                    int py2 = py + segment * dirY;
                    // Full tiles continue while the next start stays inside the zone; drawTiled
                    // clips the last one.
                    while (px2 <= areaX + areaW && py2 <= areaY + areaH
                            && px2 >= areaX && py2 >= areaY) {
                        drawTiled(graphics, px2, py2, areaX, areaY, areaW, areaH, dirX, dirY, tileLen, flip);
                        px2 += tileLen * dirX;
                        py2 += tileLen * dirY;
                        flip = 1 - flip;
                    }
                    return;
                }
                applyFrame();
                draw(graphics, dt);
                return;
        }
        if (TwinSpinCanvas.instance.exitTarget != this) {
            draw(graphics, dt);
        }
    }

    /**
     * Plays the fallback animation only when the row has one. loop is set so that onFrameEnd
     * restores the state frames, and needsReset is cleared so applyFrame leaves the animation
     * alone meanwhile.
     */
    private void reload() {
        if (TwinSpinCanvas.fallbackFrames[subIndex].length > 0) {
            needsReset = false;
            setAnimation(TwinSpinCanvas.fallbackFrames[subIndex], TwinSpinCanvas.fallbackDurations[subIndex], true);
        }
    }

    /**
     * Fills one stripe len long along the direction and the full zone across it, clipped to the
     * zone. A negative length flips the rectangle to end at x: with dirX -1, x 100 and len 30 it
     * covers 70 to 100.
     */
    private void drawTiled(Graphics graphics, int x, int y, int areaX, int areaY, int areaW, int areaH, int dirX, int dirY, int len, int flip) {
        TwinSpin2.setColorRgb(graphics, TwinSpinCanvas.stripeColors[subIndex][flip]);
        int clipW = (areaW * Math.abs(dirY)) + (len * dirX);
        int clipH = (areaH * Math.abs(dirX)) + (len * dirY);
        if (clipW < 0) {
            x += clipW;
            clipW = -clipW;
        }
        if (clipH < 0) {
            y += clipH;
            clipH = -clipH;
        }
        if (x < areaX) {
            clipW += x - areaX;
            x = areaX;
        }
        if (y < areaY) {
            clipH += y - areaY;
            y = areaY;
        }
        if (clipW + x > areaX + areaW) {
            clipW = areaX + areaW - x;
        }
        if (clipH + y > areaY + areaH) {
            clipH = areaY + areaH - y;
        }
        TwinSpinCanvas.fillRect(graphics, x, y, clipW, clipH);
    }

    /**
     * Only the orbiter moves: it goes 200000 units from the pivot at the pivot's angle, e.g. angle
     * 25000 puts it straight along +y, and its velocity is cleared.
     */
    private void syncToPartner() {
        if (!isLocal) {
            posX = partner.getX() + 200000 * cosOf(partner.angle) / 1000;
            posY = partner.getY() + 200000 * sinOf(partner.angle) / 1000;
            setVelocity(0, 0);
        }
    }

    private void resetSize() {
        width = 80000;
        height = 80000;
    }

    /**
     * The pivot becomes this piece when local is true, otherwise the partner. Flags and sides are
     * set in pairs and both sizes return to 80000. syncToPartner moves only the orbiter, and both
     * pieces refresh their frames.
     */
    public final void setControlled(boolean local) {
        TwinSpinCanvas.instance.setControlledObject(local ? this : partner);
        isLocal = local;
        partner.isLocal = !local;
        sideIndex = local ? 0 : 1;
        partner.sideIndex = 1 - sideIndex;
        resetSize();
        partner.resetSize();
        syncToPartner();
        partner.syncToPartner();
        applyFrame();
        partner.applyFrame();
    }

    /**
     * Masking out 0x40 and 0x20 leaves every other newly pressed key bit as a handover key.
     */
    private static boolean isHandoverKeyPressed() {
        if ((TwinSpinCanvas.newKeys & ~0x40 & ~0x20) != 0) {
            return true;
        }
        return false;
    }

    /**
     * lastBumpTime is static, so the spacing of more than 100 units holds for the pair, not per
     * piece.
     */
    public final void tryFire(long now) {
        if (now - lastBumpTime > 100L) {
            fire(now);
        }
    }

    /**
     * The partner's angle is set half a turn on. The partner sat at pivot plus r along angle, so
     * stepping r back along angle + 180 degrees from it lands exactly on the old pivot, which
     * therefore stays put. The direction flips, and needsRefresh enables the layer kick in tick.
     */
    private void fire(long now) {
        lastBumpTime = now;
        partner.angle = (angle + 50000) % 100000;
        setControlled(false);
        reversed = !reversed;
        TwinSpinCanvas.instance.needsRefresh = true;
    }

    /**
     * Turns by angularSpeed*dt/100, backwards when back is true: 4347 with dt 50 gives 2173 units,
     * about 7.8 degrees. The remainder can be negative, which cosOf accepts.
     */
    private void moveAngle(long dt, boolean back) {
        angle = (int) (angle + (back ? -1 : 1) * angularSpeed * dt / 100L) % 100000;
    }

    /**
     * Both push components are clamped to -1800..1800.
     */
    private static void addPush(int dx, int dy) {
        pushX += dx;
        if (pushX > 1800) {
            pushX = 1800;
        } else if (pushX < -1800) {
            pushX = -1800;
        }
        pushY += dy;
        if (pushY > 1800) {
            pushY = 1800;
        } else if (pushY < -1800) {
            pushY = -1800;
        }
    }

    /**
     * Cheap length estimate (|dx|+|dy|+max)/2: exact along an axis, 5 for (3, 4), and 1500 for
     * (1000, 1000), whose true length is about 1414.
     */
    private static long approxDistance(long dx, long dy) {
        long absDx = Math.abs(dx);
        long absDy = Math.abs(dy);
        return (absDx + absDy + Math.max(absDx, absDy)) / 2L;
    }

    /**
     * Acts for player pieces only. The sign of the depth picks the direction. The push on the hit
     * axis gains 80% of its signed value plus the layer boost, boostSeconds*300, is clamped, then
     * reversed, so the pair rebounds. Example: pushX 500 hitting to the right with no boost
     * becomes 900, then -900. The pivot is moved back by the depth; the orbiter is instead turned
     * until no block is found.
     */
    public final void bounce(int layer, long dt, int pushDx, int pushDy) {
        if (kind == 1) {
            int signX = 0;
            int signY = 0;
            if (pushDx > 0) {
                signX = 1;
            }
            if (pushDx < 0) {
                signX = -1;
            }
            if (pushDy > 0) {
                signY = 1;
            }
            if (pushDy < 0) {
                signY = -1;
            }
            long boostAmount = TwinSpinCanvas.boostSeconds[layer] * 60 * 5;
            if (signX != 0) {
                addPush(signX * pushX * 80 / 100 + (int) (signX * boostAmount), 0);
            }
            if (signY != 0) {
                addPush(0, signY * pushY * 80 / 100 + (int) (signY * boostAmount));
            }
            if (isLocal) {
                posX -= pushDx;
                posY -= pushDy;
                partner.syncToPartner();
            } else {
                searchPosition(dt, null);
            }
            if (pushDx == 0) {
                pushY = -pushY;
                return;
            }
            pushX = -pushX;
            return;
        }
    }

    // Rotates the partner in both directions until free and keeps the shorter turn
    private void searchPosition(long dt, GameObject other) {
        // Pass 0 turns against the current direction. reversed is then toggled, so pass 1 turns
        // with the current direction, and toggled again afterwards.
        int startAngle = partner.angle;
        int[] distances = {0, 0};
        int[] angles = {startAngle, startAngle};
        for (int pass = 0; pass < 2; pass++) {
            partner.angle = startAngle;
            boolean blocked = true;
            while (blocked) {
                partner.moveAngle(dt, !reversed);
                syncToPartner();
                // With a target, blocked means still touching it; without one, any block findNext
                // reports.
                if (other != null) {
                    blocked = collideWith(other);
                    continue;
                }
                blocked = TwinSpinCanvas.instance.findNext(this) >= 0;
            }
            angles[pass] = partner.angle;
            distances[pass] = Math.abs(partner.angle - startAngle);
            reversed = !reversed;
        }
        // Ties favour pass 0; choosing it flips reversed, so the ongoing rotation keeps turning
        // the way that freed the piece. Otherwise the pass-1 angle is already in place.
        if (distances[0] <= distances[1]) {
            reversed = !reversed;
            partner.angle = angles[0];
            syncToPartner();
        }
    }

    // Angle in units of 100000 per full turn; result scaled by 1000
    public static final int cosOf(int angle) {
        // Rounds the angle to the nearest of the 217 steps 0..216 around a turn, then folds by
        // quadrant: 25000 gives index 54 and 0, 50000 gives 108 and -1000, and 99999 gives 216 and
        // 1000.
        int wrapped = angle % 100000;
        int positive = wrapped >= 0 ? wrapped : wrapped + 100000;
        int i;
        if ((i = (int) (((long) positive * fullIndex + 50000L) / 100000L)) >= 0 && i <= maxIndex) {
            return cosTable[i];
        }
        if (i >= maxIndex && i <= halfIndex) {
            return -cosTable[halfIndex - i];
        }
        if (i >= halfIndex && i <= threeQuarterIndex) {
            return -cosTable[i - halfIndex];
        }
        if (i >= threeQuarterIndex && i <= fullIndex) {
            return cosTable[fullIndex - i];
        }
        return 0;
    }

    /**
     * A quarter-turn shift, sin(a) = cos(quarter - a), so sinOf(0) is cosOf(25000), which is 0.
     */
    private static int sinOf(int angle) {
        return cosOf(25000 - angle);
    }

    /**
     * One-shot step animation for the team; onFrameEnd brings back the base frames after one
     * cycle.
     */
    private void playStep() {
        needsReset = false;
        setAnimation(stepFrames[team], stepDuration, true);
    }

    /**
     * One-shot run animation, ended by onFrameEnd in the same way.
     */
    private void playRun() {
        needsReset = false;
        setAnimation(alternateFrames[team], runDuration, true);
    }

    /**
     * On screen only when the x span overlaps the view edges and both y comparisons hold; anything
     * else counts as off screen.
     */
    public final boolean isOffScreen() {
        int viewLeft = TwinSpinCanvas.instance.getLeftEdge();
        int viewRight = TwinSpinCanvas.instance.getRightEdge();
        int viewTop = TwinSpinCanvas.instance.getTopEdge();
        int viewBottom = TwinSpinCanvas.instance.getBottomEdge();
        int left = posX - width / 2;
        int right = left + width;
        int bottom = posY + height / 2;
        int top = bottom - height;
        if (right > viewLeft && left < viewRight && top < viewTop && bottom > viewBottom) {
            return false;
        }
        return true;
    }

    static {
        // 54 steps per quarter turn, so 108, 162 and 216 mark the half, three-quarter and full
        // turn.
        maxIndex = cosTable.length - 1;
        halfIndex = maxIndex << 1;
        threeQuarterIndex = maxIndex * 3;
        fullIndex = maxIndex << 2;
    }
}
