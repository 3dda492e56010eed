import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the resources of GameData.resourceNames into the given folder: blank placeholder images
 * and silent sounds for the art, and the stage data game.dat and out.dat in the layout that
 * TwinSpinCanvas.loadGameArrays() reads.
 * Run: java tools/MakeResources.java src/main/resources
 */
public class MakeResources {

    static final int CELL = 270000;
    static final int STAGES = 24;

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        // name, width, height, colour: each at least as large as the sprite regions cut from it
        Object[][] images = {
                {"bad_ball.png", 109, 169, 0xC03030}, {"ball.png", 213, 200, 0xF08020}, {"ball_actor.png", 107, 121, 0x2050D0},
                {"black_explosion.png", 32, 32, 0x202020}, {"circular.png", 176, 592, 0x8040A0}, {"explosion_full.png", 91, 266, 0xF0E040},
                {"filao.png", 16, 16, 0x808080}, {"globz_logo.png", 80, 24, 0x40A040}, {"skeys.png", 40, 10, 0xFFFFFF},
                {"tile.png", 148, 185, 0x30A030}, {"twinspin.png", 120, 60, 0xE0A000}};
        for (Object[] image : images) {
            BufferedImage picture = new BufferedImage((Integer) image[1], (Integer) image[2], BufferedImage.TYPE_INT_RGB);
            Graphics2D g = picture.createGraphics();
            g.setColor(new Color((Integer) image[3]));
            g.fillRect(0, 0, picture.getWidth(), picture.getHeight());
            g.dispose();
            ImageIO.write(picture, "png", new File(dir, (String) image[0]));
        }
        // a MIDI file with one empty track, behind the 4-byte length that openResource() reads
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        for (String name : new String[]{"fin.snd", "gagne.snd", "perdu.snd", "theme.snd"}) {
            write(new File(dir, name), midi, true);
        }
        write(new File(dir, "game.dat"), gameData(), true);
        write(new File(dir, "out.dat"), stages(), false);
    }

    static void write(File file, byte[] body, boolean lengthHeader) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        if (lengthHeader) {
            out.writeInt(body.length);
        }
        out.write(body);
        out.close();
    }

    static ByteArrayOutputStream bytes;
    static DataOutputStream out;

    static void ints(int... values) throws IOException {
        out.writeShort(values.length);
        for (int value : values) {
            out.writeInt(value);
        }
    }

    static void booleans(boolean... values) throws IOException {
        out.writeShort(values.length);
        for (boolean value : values) {
            out.writeByte(value ? 1 : 0);
        }
    }

    static void matrix(int[][] rows) throws IOException {
        out.writeShort(rows.length);
        out.writeShort(rows[0].length);
        for (int[] row : rows) {
            for (int value : row) {
                out.writeInt(value);
            }
        }
    }

    static void rows(int[][] rows) throws IOException {
        out.writeShort(rows.length);
        for (int[] row : rows) {
            ints(row);
        }
    }

    static void table4(int[][][][] table) throws IOException {
        out.writeShort(table.length);
        for (int[][][] sizes : table) {
            out.writeShort(sizes.length);
            for (int[][] lives : sizes) {
                rows(lives);
            }
        }
    }

    /**
     * Object indices: 0-1 pick-ups (kind 0), 2-3 spinners (kind 1), 4-11 targets (kind 2), 12-13
     * push and rotate zones (kind 4), 14 the stage start (kind 5). Cell kinds: 0 floor, 1 wall,
     * 2 bump, 3 brake, 4 kick, 5 boost, 6 trigger.
     */
    static byte[] gameData() throws IOException {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        int[] times = new int[STAGES];
        int[] speeds = new int[STAGES];
        for (int s = 0; s < STAGES; s++) {
            times[s] = 60000 - s * 1000;
            speeds[s] = 4347 + s * 100;
        }
        int max = Integer.MAX_VALUE;
        ints(times);                                                    // levelTimes
        ints(speeds);                                                   // levelSpeeds: spin speed
        matrix(new int[][]{{0x60A0FF, 0x3060C0}, {0xA0A0A0, 0x606060}}); // stripeColors: zone stripe colours
        matrix(new int[][]{{90000, 90000}, {90000, 90000}});             // sizeTable: pick-up sizes
        rows(new int[][]{{72}, {52}});                                  // frameSet: pick-up frames
        ints(0, 0, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 5);                 // kindTable: kind of each object
        ints(0, 2, 4, 12, 12, 14);                                      // kindBase: first object of each kind
        booleans(false, false, false, false, false, false, true, false); // collidableTable: boxed targets
        booleans(false, false, false, true, false, false, false, false); // flipsTable: target flips team
        rows(new int[][]{{66}, {66}, {66}, {66}, {66}, {66}, {68}, {66}}); // fallbackFrames: hit frames
        int[][] pop = new int[8][];
        int[][] popTimes = new int[8][];
        for (int i = 0; i < 8; i++) {
            pop[i] = new int[]{25, 26, 27, 28};
            popTimes[i] = new int[]{80, 80, 80, 80};
        }
        rows(pop);                                                      // fireFrames: pop frames
        rows(new int[][]{{200}, {200}, {200}, {200}, {200}, {200}, {200}, {200}}); // fallbackDurations: hit durations
        ints(0, 1, 2, 0, 1, 0, 2, 1);                                   // teamTable: target teams
        booleans(false, false, false, false, false, false, true, false); // reflectiveTable: reflective
        ints(0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);                 // teamByIndex: team of each object
        booleans(false, true);                                          // hiddenTable: zone drawn as sprite
        booleans(false, true);                                          // fixedTable: zone rotates
        matrix(new int[][]{{100000, 100000}, {100000, 100000}, {70000, 110000}, {100000, 100000},
                {100000, 100000}, {100000, 100000}, {120000, 120000}, {100000, 100000}}); // rangeTable: size range
        booleans(true, true, true, false, true, true, true, true);      // solidTable
        ints(0, 0, 0, 0, 0, 0, 3, 0);                                   // boostTable
        booleans(false, false, false, false, false, true, false, false); // repeatTable: repeating
        ints(0, 0, 600, 0, 0, 0, 0);                                    // bumpTable: bump of each cell
        ints(0, 0, 0, 0, 600, 0, 0);                                    // kickTable: kick of each cell
        ints(100, 100, 100, 400, 100, 100, 100);                        // frictionTable: friction of each cell
        booleans(false, false, false, false, true, false, false, false); // shieldedTable: shielded
        booleans(false, false, false, false, true, false, false, false); // splitTable: splits
        int[][][][] frames = new int[8][][][];
        int[][][][] durations = new int[8][][][];
        int[] lives = {1, 1, 2, 2, 1, 2, max, 1};
        for (int i = 0; i < 8; i++) {
            int sizes = i == 2 ? 2 : 1;
            int count = lives[i] == max ? 1 : 2 * lives[i];
            frames[i] = new int[sizes][count][];
            durations[i] = new int[sizes][count][];
            for (int size = 0; size < sizes; size++) {
                for (int life = 0; life < count; life++) {
                    frames[i][size][life] = new int[]{i == 6 ? 54 : 52 + size * 3 + (life > 0 ? 14 : 0)};
                    durations[i][size][life] = new int[]{500};
                }
            }
        }
        table4(frames);                                                 // frameSetTable: target frames
        table4(durations);                                              // durationSetTable
        rows(popTimes);                                                 // fireDurations: pop durations
        rows(new int[][]{{94}, {95}});                                  // idleFrames: zone frames
        rows(new int[][]{{1000}, {1000}});                              // durationSet: pick-up durations
        rows(new int[][]{{1000}, {1000}});                              // idleDurations: zone durations
        ints(lives);                                                    // livesTable: target lives
        ints(1000, 1000, 1500, 1000, 1000, 1000, 1000, 1000);           // interpTable: size period
        ints(100, 100, 100, 100, 100, 50, 100, 100);                    // speedTable: shrink percent
        matrix(new int[][]{{1000}});                                    // spawnDurations: start durations
        matrix(new int[][]{{400, 1, 0}, {0, 1, 0}});                    // pushTable: zone push and turn
        matrix(new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {540000, 4000}}); // anchorTable: moving anchor
        ints(0, 1);                                                     // itemTypes: pick-up types
        ints(10, 0);                                                    // itemBonus: pick-up bonus seconds
        booleans(true, true, true, true, true, true, false, true);      // collectable: counted targets
        matrix(new int[][]{{102}});                                     // spawnFrames: start frames
        matrix(new int[][]{{CELL, 2 * CELL}, {CELL, CELL}});             // hitboxTable: zone sizes
        ints(0, 0, 0, 0, 0, 0, 1);                                      // playerFlags: trigger for the pivot only
        ints(0, 0);                                                     // statePriority: zone priority
        ints(1, 1, 1, 1, 1, 1, 1, 1);                                   // priorityTable: target priority
        ints(0, 0, 0, 0, 0, 2, 0);                                      // boostSeconds: boost of each cell
        ints(0, 0, 0, 0, 0, 0, 1);                                      // triggerFlags: trigger of each cell
        ints(0, 0);                                                     // effectTable: zone effect
        int[] frameTable = new int[30];
        int[] spinner = {81, 77, 75, 71, 79, 73};
        for (int e = 0; e < 5; e++) {
            for (int i = 0; i < 4; i++) {
                frameTable[e * 6 + i] = spinner[(i + e * 2) % 4];
            }
            frameTable[e * 6 + 4] = spinner[4 + e % 2];
            frameTable[e * 6 + 5] = spinner[5 - e % 2];
        }
        ints(frameTable);                                               // episodeFrames: spinner frames per episode
        out.writeShort(5);                                              // levelLengths: stages per episode
        for (int length : new int[]{5, 5, 5, 5, 4}) {
            out.writeShort(length);
        }
        out.close();
        return bytes.toByteArray();
    }

    static int[] at(int index, int col, int row) {
        return new int[]{index, col * CELL + CELL / 2, row * CELL + CELL / 2};
    }

    static byte[] stages() throws IOException {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        int[][][] entries = new int[STAGES][][];
        int total = 0;
        for (int s = 0; s < STAGES; s++) {
            java.util.List<int[]> list = new java.util.ArrayList<>();
            list.add(at(14, 3, 5));
            list.add(at(2, 3, 5));
            list.add(at(3, 3, 5));
            list.add(at(4, 2, 7));
            list.add(at(5, 5, 7));
            list.add(at(4 + 2 + s % 6, 4, 2));
            if (s % 2 == 0) {
                list.add(at(0, 1, 5));
            }
            if (s % 4 == 1) {
                list.add(at(1, 6, 5));
            }
            if (s % 3 == 1) {
                list.add(new int[]{12, 5 * CELL, 3 * CELL});
            } else if (s % 3 == 2) {
                list.add(at(13, 1, 8));
            }
            entries[s] = list.toArray(new int[0][]);
            total += entries[s].length;
        }
        out.writeInt(total);
        for (int[][] stage : entries) {
            out.writeByte(stage.length);
            for (int[] entry : stage) {
                for (int value : entry) {
                    out.writeInt(value);
                }
            }
        }
        for (int s = 0; s < STAGES; s++) {
            int rows = 10;
            int cols = 8;
            out.writeByte(rows);
            out.writeByte(cols);
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    int kind = (r == 0 || c == 0 || r == rows - 1 || c == cols - 1) ? 1 : 0;
                    if (r == 1 && (c == 1 || c == 6)) {
                        kind = 2 + s % 5;
                    }
                    if (r == 8 && c == 6) {
                        kind = 2 + (s + 2) % 5;
                    }
                    out.writeByte(kind);
                }
            }
        }
        out.close();
        return bytes.toByteArray();
    }
}
