import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class TwinSpin2 extends MIDlet {

    public static boolean destroyed;

    public static int shadowRed;
    public static int shadowGreen;
    public static int shadowBlue;

    public static InputStream resourceStream;
    public static int readOffset;
    public static int blockSize;
    private static byte[] scratchBuffer = new byte[4];

    public static RecordStore recordStore;

    public static int arrowSize;
    public static int arrowMargin;

    public static int scrollEdgeRed;
    public static int scrollEdgeGreen;
    public static int scrollEdgeBlue;
    public static int scrollFillRed;
    public static int scrollFillGreen;
    public static int scrollFillBlue;

    public static int itemSpacing;

    public static int selectedRed;
    public static int selectedGreen;
    public static int selectedBlue;
    public static int hoverRed;
    public static int hoverGreen;
    public static int hoverBlue;
    public static boolean wrapWithoutSpaces;

    public static String[] scrollItems;
    public static int scrollX;
    public static int scrollY;
    public static int scrollItemWidth;
    public static int scrollHeight;
    public static int scrollFlags;
    public static Font scrollFont;
    public static int scrollTextFlags;
    public static int scrollTextRed;
    public static int scrollTextGreen;
    public static int scrollTextBlue;
    public static int scrollOffset;
    public static int scrollMin;

    public static boolean blinkOn;
    public static int blinkTimer;

    public static boolean mirrored;

    public static String[] menuItems;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuFlags;
    public static Font menuFont;
    public static int menuTextFlags;
    public static int menuItemRed;
    public static int menuItemGreen;
    public static int menuItemBlue;
    public static int menuScroll;
    public static int selectedIndex;
    public static int hoverIndex;
    public static int menuScrollMax;
    public static int altItemRed;
    public static int altItemGreen;
    public static int altItemBlue;
    public static int splitIndex;

    /**
     * Constructor: stops any game canvas left from a previous run.
     */
    public TwinSpin2() {

        GameData.log("* TwinSpin2 - constructor()");

        if (TwinSpinCanvas.instance != null) {
            TwinSpinCanvas.instance.stopGameThread();
            Display.getDisplay(this).setCurrent(null);
            TwinSpinCanvas.instance = null;
        }
    }

    /**
     * This method creates the game canvas and launches the game thread, or resumes the existing one.
     */
    public final void startApp() {

        GameData.log("* TwinSpin2 - startApp()");

        if (TwinSpinCanvas.instance == null) {
            destroyed = false;
            TwinSpinCanvas.instance = new TwinSpinCanvas(this);
            Display.getDisplay(this).setCurrent(TwinSpinCanvas.instance);
            TwinSpinCanvas.instance.startGameThread();
        } else {
            Display.getDisplay(this).setCurrent(TwinSpinCanvas.instance);
            TwinSpinCanvas.instance.resumeGame();
        }
    }

    /**
     * This method handles the pausing of the game.
     */
    public final void pauseApp() {

        GameData.log("* TwinSpin2 - pauseApp()");

        if (TwinSpinCanvas.instance != null) {
            TwinSpinCanvas.instance.pauseGame();
        }
        notifyPaused();
    }

    /**
     * This method handles the closing of the game.
     */
    public final void exitApp() {

        if (!destroyed) {
            destroyed = true;
            TwinSpinCanvas.instance.stopGameThread();
            Display.getDisplay(this).setCurrent(null);
            notifyDestroyed();
        }
    }

    /**
     * This method handles the destroying of the application.
     */
    public final void destroyApp(boolean unconditional) {
    }

    /**
     * This method reads the whole buffer from the input stream.
     */
    public static void readFully(InputStream input, byte[] buffer, int offset, int length) {
        try {
            int bytes, total = 0;
            do {
                // read() returns -1 at end of stream, which ends the loop; total then drops by
                // one, but no caller reads it. A short read of zero also stops the loop, so the
                // buffer may be left partly filled with no error raised.
                bytes = input.read(buffer, offset + total, length - total);
                total += bytes;
            } while (bytes > 0 && total < length);
        } catch (IOException ex) {
            // IO errors are logged and swallowed, so callers always go on with whatever bytes the
            // buffer already held.
            GameData.log("DBG WHERE: TwinSpin2 - myInputStreamRead()");
            GameData.log("**** DESC: " + ex.toString());
        }
    }

    /**
     * This method opens the given resource file.
     */
    public static int openResource(int resourceIndex) {

        // open the resource
        resourceStream = new DataInputStream(TwinSpinCanvas.instance.getClass()
                .getResourceAsStream("/" + GameData.resourceNames[resourceIndex]));

        // read the total block size (4 bytes)
        byte[] buffer = new byte[4];
        readFully(resourceStream, buffer, 0, 4);
        // The first four bytes of every resource hold the length of the data that follows. Sound
        // loading sizes its buffer from this value.
        blockSize = GameData.readInt(buffer, 0);
        // readOffset counts bytes consumed after the size header; the header itself is not
        // counted.
        readOffset = 0;

        return blockSize;
    }

    /**
     * This method closes the current resource file.
     */
    public static void closeResource() {
        // The stream is only dropped here, not closed, so release of the underlying resource is
        // left to garbage collection.
        resourceStream = null;
    }

    /**
     * This method reads one byte from the current resource file.
     */
    public static byte readByte() {
        // The shared 4-byte scratch buffer makes readByte, readShort and readInt non-reentrant;
        // only one resource may be read at a time.
        readFully(resourceStream, scratchBuffer, 0, 1);
        readOffset += 1;
        return scratchBuffer[0];
    }

    /**
     * This method reads 2 bytes from the current resource file.
     */
    public static short readShort() {
        readFully(resourceStream, scratchBuffer, 0, 2);
        readOffset += 2;
        return GameData.readShort(scratchBuffer, 0);
    }

    /**
     * This method reads 4 bytes from the current resource file.
     */
    public static int readInt() {
        readFully(resourceStream, scratchBuffer, 0, 4);
        readOffset += 4;
        return GameData.readInt(scratchBuffer, 0);
    }

    /**
     * This method reads some bytes from the current resource file.
     */
    public static void readBytes(byte[] dest, int offset, int length) {
        readFully(resourceStream, dest, offset, length);
        readOffset += length;
    }

    /**
     * This method reads a boolean array from the current resource file.
     */
    public static boolean[] readBooleanArray() {
        // The length is a signed short, so a stored value above 32767 comes back negative and the
        // array allocation throws.
        boolean[] array = new boolean[readShort()];
        for (int i = 0; i < array.length; i++) {
            array[i] = readByte() != 0;
        }
        return array;
    }

    /**
     * This method reads a short array from the current resource file.
     */
    public static short[] readShortArray() {
        short length;
        // A zero length yields null rather than an empty array, so callers must null-check the
        // result. A negative length throws on allocation.
        if ((length = readShort()) == 0) {
            return null;
        }
        short[] array = new short[length];
        for (int i = 0; i < array.length; i++) {
            array[i] = readShort();
        }
        return array;
    }

    /**
     * This method loads the saved game records.
     */
    public static boolean loadParameters() {

        int error = 0;

        try {

            // read the single record from the record store
            recordStore = RecordStore.openRecordStore("GameTest", false);
            // Only record 1 is used; the whole save lives in this single record.
            byte[] record;
            try {
                record = recordStore.getRecord(1);
            } finally {
                recordStore.closeRecordStore();
            }

            // if valid, load this record
            if (record.length >= GameData.getRecordSize()) {
                GameData.load(record);
            } else {
                error++;
                GameData.log("DBG WHERE: TwinSpin2 - loadParameters()");
                GameData.log("**** DESC: Invalid RMS size");
            }
        } catch (RecordStoreException ex) {
            error++;
            GameData.log("DBG WHERE: TwinSpin2 - loadParameters()");
            GameData.log("**** DESC: " + ex.toString());
        }

        // reset the records if needed
        if (error != 0) {
            // Any failure, whether a missing store, a missing record or a short record, replaces
            // the records with their reset values.
            GameData.resetRecords();
        }

        return (error == 0);
    }

    /**
     * This method saves the game records.
     */
    public static boolean saveParameters() {

        // delete the parameter data first
        deleteParameters();

        // get the game data
        byte[] record = new byte[GameData.getRecordSize()];
        GameData.save(record);

        // create and save the parameter record
        try {
            recordStore = RecordStore.openRecordStore("GameTest", true);
            // After the delete the store is new and empty, so addRecord gives the record id 1,
            // which is the id loadParameters reads.
            try {
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(record, 0, record.length);
                } else {
                    recordStore.setRecord(1, record, 0, record.length);
                }
            } finally {
                recordStore.closeRecordStore();
            }
            return true;
        } catch (RecordStoreFullException ex) {
            // A full store is reported to the canvas with a localized warning instead of being
            // logged.
            TwinSpinCanvas.failed = true;
            TwinSpinCanvas.errorMessage = getItemAt(GameData.memoryWarningLabels);
            return false;
        } catch (RecordStoreException ex) {
            GameData.log("DBG WHERE: TwinSpin2 - saveParameters()");
            GameData.log("**** DESC: " + ex.toString());
            return false;
        }
    }

    /**
     * This method deletes the saved game records.
     */
    public static boolean deleteParameters() {
        try {
            RecordStore.deleteRecordStore("GameTest");
            return true;
        } catch (RecordStoreException ex) {
            GameData.log("DBG WHERE: TwinSpin2 - deleteParameters()");
            GameData.log("**** DESC: " + ex.toString());
            return false;
        }
    }

    /**
     * This method returns the string for the current language.
     */
    public static String getItemAt(String[] labels) {
        // labels holds one entry per language, indexed by GameData.languageIndex; the array must
        // cover every language index.
        return labels[GameData.languageIndex];
    }

    /**
     * This method returns the given font's string width.
     */
    public static int textWidth(Font font, String text) {
        return font.stringWidth(text);
    }

    /**
     * This method returns the given font's height.
     */
    public static int fontHeight(Font font) {
        return font.getHeight();
    }

    /**
     * This method draws the given string with the given attributes.
     * Shadowed texts are used with 'shadowRed', 'shadowGreen' & 'shadowBlue' color components.
     */
    public static void drawTextStyled(Graphics g, String text, int x, int y, int color_r, int color_g, int color_b, int flags) {

        // Flag bit 1 adds a shadow; bit 2 turns that shadow into a four-way outline. Bit 2 alone
        // has no effect.
        boolean shadow = ((flags & 1) != 0);
        boolean border = ((flags & 2) != 0);

        // draw the shadow if any
        if (shadow) {
            setColorComponents(g, shadowRed, shadowGreen, shadowBlue);
            if (border) {
                g.drawString(text, x - 1, y, 0);
                g.drawString(text, x, y - 1, 0);
                g.drawString(text, x + 1, y, 0);
                g.drawString(text, x, y + 1, 0);
            } else {
                // A plain shadow is a single copy offset one pixel up and to the left.
                g.drawString(text, x - 1, y - 1, 0);
            }
        }

        // draw the string in the given color(s)
        setColorComponents(g, color_r, color_g, color_b);
        // The main text is drawn last so it sits on top of the shadow copies.
        g.drawString(text, x, y, 0);
    }

    /**
     * This method draws the given string with the given attributes, at the given horizontal center.
     */
    public static void drawTextCentered(Graphics g, String text, int centerX, int y, int color_r, int color_g, int color_b, int flags) {
        // The halved width is shifted right, so odd widths round down. For example, width 41 at
        // centerX 100 draws at x 80.
        drawTextStyled(g, text, centerX - (textWidth(g.getFont(), text) >> 1), y, color_r, color_g, color_b, flags);
    }

    /**
     * This method sets the given packed RGB color in the given graphics.
     */
    public static void setColorRgb(Graphics g, int argb) {
        g.setColor(argb);
    }

    /**
     * This method sets the given RGB color in the given graphics.
     */
    public static void setColorComponents(Graphics g, int color_r, int color_g, int color_b) {
        g.setColor(color_r, color_g, color_b);
    }

    /**
     * This method retains the given image index.
     */
    public static void retainImage(int spriteIndex) {
        // Indices of 17 and up are sprites, mapped through spriteData to their sheet image; below
        // 17 they are direct image indices. Negative indices are ignored.
        if (spriteIndex >= 0) {
            if (spriteIndex >= 17) {
                spriteIndex = GameData.spriteData[spriteIndex - 17][0];
                GameData.log("DBG WHERE: TwinSpin2 - Planche => " + spriteIndex);
            }
            // Only indices 0 to 10 are reference-counted and loaded here. Any other index only
            // advances progress.
            if (spriteIndex < GameData.images.length) {
                GameData.imageStates[spriteIndex]++;
                // The count going from 0 to 1 marks the first retain, which is the only time the
                // image is loaded. A failed load leaves the slot null while the count stays
                // raised.
                if (GameData.imageStates[spriteIndex] == 1) {
                    // not yet in memory, so load the image
                    try {
                        GameData.images[spriteIndex] = Image.createImage("/" + GameData.resourceNames[spriteIndex]);
                    } catch (IOException ex) {
                        GameData.log("DBG WHERE: TwinSpin2 - loadImage() /" + GameData.resourceNames[spriteIndex]);
                        GameData.log("**** DESC: " + ex.toString());
                    }
                }
            }
            if (TwinSpinCanvas.loading) {
                // Progress advances once per non-negative call, including repeated retains of
                // images already loaded.
                TwinSpinCanvas.advanceProgress();
            }
        }
    }

    /**
     * This method releases the given image index.
     */
    public static void releaseImage(int spriteIndex) {
        if (spriteIndex >= 0) {
            if (spriteIndex >= 17) {
                // Release must receive the same index that was passed to retain, so the mapping
                // here matches the mapping there.
                spriteIndex = GameData.spriteData[spriteIndex - 17][0];
            }
            // The count is floored at zero, so an extra release does not underflow. The image is
            // dropped whenever the count is zero.
            if (GameData.imageStates[spriteIndex] > 0) {
                GameData.imageStates[spriteIndex]--;
            }
            if (GameData.imageStates[spriteIndex] == 0) {
                GameData.images[spriteIndex] = null;
            }
        }
    }

    /**
     * This method draws the given sprite at the given screen coordinates with the given transformation.
     */
    public static void drawSprite(Graphics g, int spriteIndex, int x, int y, int transform) {

        if (spriteIndex >= 0) {

            if (spriteIndex >= 17) {

                // Sprite entries hold the image index, the source x, the source y, the width and
                // the height (-1 meaning the full image), and optionally an x anchor at [6] and a
                // y anchor at [7]. Entry [5] is not read here.
                spriteIndex -= 17;

                // get the sprite block data
                int imageIndex = GameData.spriteData[spriteIndex][0];
                int imageX = GameData.spriteData[spriteIndex][1];
                int imageY = GameData.spriteData[spriteIndex][2];
                int width = GameData.spriteData[spriteIndex][3];
                int height = GameData.spriteData[spriteIndex][4];

                // adjust the coordinates if any
                if (GameData.spriteData[spriteIndex].length >= 7) {
                    // The anchor is subtracted from the position. For example, an anchor of 8 at x
                    // 50 draws from x 42.
                    x -= GameData.spriteData[spriteIndex][6];
                }
                if (GameData.spriteData[spriteIndex].length >= 8) {
                    y -= GameData.spriteData[spriteIndex][7];
                }

                // use default values if cropping isn't set
                if (width == -1) {
                    // imageIndex here is already a sheet index below 17, so this reads the full
                    // image width.
                    width = getImageWidth(imageIndex);
                }
                if (height == -1) {
                    height = getImageHeight(imageIndex);
                }

                // extract and draw the appropriate region from the image
                drawImageRegion(g, imageIndex, x, y, imageX, imageY, width, height, transform);

            } else {
                drawImageRegion(g, spriteIndex, x, y, 0, 0, getImageWidth(spriteIndex), getImageHeight(spriteIndex), transform);
            }
        }
    }

    /**
     * This method returns the given image index's width in pixels.
     */
    public static int getImageWidth(int imageIndex) {
        if (imageIndex < 0) {
            return 0;
        }

        short widthValue;
        if (imageIndex >= 17) {
            int spriteIndex = imageIndex - 17;
            imageIndex = GameData.spriteData[spriteIndex][0];
            // An explicit crop width wins; -1 falls back to the width of the sheet image.
            if ((widthValue = GameData.spriteData[spriteIndex][3]) != -1) {
                return widthValue;
            }
        }
        return GameData.images[imageIndex].getWidth();
    }

    /**
     * This method returns the given image index's height in pixels.
     */
    public static int getImageHeight(int imageIndex) {
        if (imageIndex < 0) {
            return 0;
        }

        short heightValue;
        if (imageIndex >= 17) {
            int spriteIndex = imageIndex - 17;
            imageIndex = GameData.spriteData[spriteIndex][0];
            if ((heightValue = GameData.spriteData[spriteIndex][4]) != -1) {
                return heightValue;
            }
        }
        return GameData.images[imageIndex].getHeight();
    }

    /**
     * This method draws the given image region at the given coordinates in the target buffer.
     */
    public static void drawImageRegion(Graphics g, int imageIndex, int x, int y, int imageX, int imageY, int width, int height, int transform) {

        if (imageIndex >= 17) {
            imageIndex -= 17;
            // A sprite index is mapped to its sheet image, but the region coordinates are taken as
            // given by the caller.
            imageIndex = GameData.spriteData[imageIndex][0];
        }

        // draw the region in the target buffer at the wanted coordinates, according to the given flip flags
        if (x > g.getClipX() - width && y > g.getClipY() - height && x < g.getClipX() + g.getClipWidth() && y < g.getClipY() + g.getClipHeight()) {
            // Bit 1 mirrors horizontally and takes precedence; bit 2 gives TRANS_MIRROR_ROT180,
            // which is a vertical flip. The two bits are never combined.
            if ((transform & 1) != 0) {
                g.drawRegion(GameData.images[imageIndex], imageX, imageY, width, height, Sprite.TRANS_MIRROR, x, y, 0);
            } else if ((transform & 2) != 0) {
                g.drawRegion(GameData.images[imageIndex], imageX, imageY, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
            } else {
                g.drawRegion(GameData.images[imageIndex], imageX, imageY, width, height, Sprite.TRANS_NONE, x, y, 0);
            }
        }
    }

    /**
     * This method loads the sound data of the given music.
     */
    public static void loadSoundData(int soundId) {
        // Sound data is loaded once per id and cached until unloadSoundData clears it.
        if (GameData.soundData[soundId] == null) {
            // The resource's size header gives the buffer length, and the whole body is then read
            // into it.
            byte[] record = new byte[openResource(soundId)];
            readBytes(record, 0, record.length);
            closeResource();
            GameData.soundData[soundId] = record;
        }
    }

    /**
     * This method unloads the sound data of the given music.
     */
    public static void unloadSoundData(int soundId) {
        GameData.soundData[soundId] = null;
    }

    /**
     * This method stops the current sound.
     */
    public static void stopSound() {

        // State is cleared before the player is closed, so the sound is treated as stopped even if
        // closing throws.
        TwinSpinCanvas.currentSoundId = -1;
        TwinSpinCanvas.loopMusic = false;

        // close the music player if any
        if (TwinSpinCanvas.musicPlayer != null) {
            try {
                TwinSpinCanvas.musicPlayer.stop();
                TwinSpinCanvas.musicPlayer.deallocate();
                TwinSpinCanvas.musicPlayer.close();
            } catch (Exception ex) {
                GameData.log("DBG WHERE: TwinSpin2 - stopSound()");
                GameData.log("**** DESC: " + ex.toString());
            }
        }
        TwinSpinCanvas.musicPlayer = null;
    }

    /**
     * This method plays the given sound.
     */
    public static void playSound(int soundId, boolean looped) {

        // don't start music if disabled
        if (!GameData.musicEnabled) {
            return;
        }


        // stop the current music if any
        if (TwinSpinCanvas.musicPlayer != null) {
            stopSound();
        }

        // create the player for the current music
        byte[] record = GameData.soundData[soundId];
        try {
            TwinSpinCanvas.musicPlayer = Manager.createPlayer(new ByteArrayInputStream(record), "audio/midi");
            // A player that is already prefetched is deallocated back to REALIZED, so the switch
            // below prefetches again.
            if (TwinSpinCanvas.musicPlayer.getState() == Player.PREFETCHED) {
                TwinSpinCanvas.musicPlayer.deallocate();
            }
            // The canvas listens to player events, such as end of media, which the loopMusic flag
            // is set for.
            TwinSpinCanvas.musicPlayer.addPlayerListener(TwinSpinCanvas.instance);
        } catch (Exception ex) {
            GameData.log("DBG WHERE: TwinSpin2 - playSound(" + soundId + ')');
            GameData.log("**** DESC: " + ex.toString());
        }

        TwinSpinCanvas.currentSoundId = soundId;
        // soundEnabled takes the looped argument, so a one-shot sound clears it.
        TwinSpinCanvas.soundEnabled = looped;
        TwinSpinCanvas.loopMusic = looped;

        try {

            // bring the player to the prefetched state, give up in any other state
            switch (TwinSpinCanvas.musicPlayer.getState()) {
                case Player.UNREALIZED:
                    // The fall-through is deliberate: an unrealized player is realized and then
                    // prefetched.
                    TwinSpinCanvas.musicPlayer.realize();
                case Player.REALIZED:
                    TwinSpinCanvas.musicPlayer.prefetch();
                    break;
                case Player.PREFETCHED:
                    break;
                default:
                    // A started or closed player is left alone, with no start and no volume
                    // change. A failed creation above leaves musicPlayer null, so getState throws
                    // and the error is logged.
                    return;
            }

            // start playing the current music
            TwinSpinCanvas.musicPlayer.start();

            // set the volume according to the difficulty level
            ((VolumeControl) TwinSpinCanvas.musicPlayer.getControl("VolumeControl"))
                    .setLevel((GameData.difficulty == 0) ? 50 : 100);
        } catch (Exception ex) {
            GameData.log("DBG WHERE: TwinSpin2 - playSound(" + looped + ')');
            GameData.log("**** DESC: " + ex.toString());
        }
    }

    /**
     * This method vibrates the device for the given duration in milliseconds.
     */
    public static void vibrate(int ticks) {

        // don't vibrate if the Vibration option is off
        if (GameData.vibrationMode == 0) {
            return;
        }

        // Any running vibration is cancelled first, so a new call restarts the duration instead of
        // adding to it.
        stopVibration();

        try {
            Display.getDisplay(TwinSpinCanvas.midlet).vibrate(ticks);
        } catch (Exception ex) {
        }
    }

    /**
     * This method stops the vibration effect.
     */
    public static void stopVibration() {
        try {
            // A duration of 0 stops vibration. Failures are ignored, since vibration is optional.
            Display.getDisplay(TwinSpinCanvas.midlet).vibrate(0);
        } catch (Exception ex) {
        }
    }

    /**
     * This method draws the given string with the given attributes, at the horizontal screen center.
     */
    public static void drawTextInScreenCenter(Graphics g, String text, int y, int color_r, int color_g, int color_b, int flags) {
        drawTextStyled(g, text, TwinSpinCanvas.centerX - (textWidth(g.getFont(), text) >> 1), y, color_r, color_g, color_b, flags);
    }

    /**
     * This method sets the given selected item color for scroll/menu.
     */
    public static void setSelectedColor(int color_r, int color_g, int color_b) {
        selectedRed = color_r;
        selectedGreen = color_g;
        selectedBlue = color_b;
    }

    /**
     * This method sets the inter-item spacing of scroll/menu.
     */
    public static void setItemSpacing(int pixels) {
        itemSpacing = pixels;
    }

    /**
     * This method doubles the given string array.
     */
    public static String[] doubleStringArray(String[] source) {

        int length = source.length;
        // The new array is twice the length. The source slots are nulled so only the new array
        // holds the strings.
        String[] result = new String[length << 1];

        for (int i = 0; i < length; i++) {
            result[i] = source[i];
            // The caller's array is emptied, so the returned array must replace it.
            source[i] = null;
        }

        return result;
    }

    /**
     * This method trims the given string array.
     */
    public static String[] trimStringArray(String[] source, int newLength) {

        // When no trimming is needed the same array is returned untouched, including its trailing
        // nulls.
        if (newLength >= source.length) {
            return source;
        }

        String[] result = new String[newLength];

        for (int i = 0; i < newLength; i++) {
            result[i] = source[i];
            source[i] = null;
        }

        return result;
    }

    /**
     * This method sets the given string at the given index, growing the array if needed.
     */
    public static String[] setStringAt(String[] source, String value, int index) {
        // The array doubles only once, so this assumes the index is at most one past the end;
        // wrapText only ever appends.
        if (index >= source.length) {
            source = doubleStringArray(source);
            System.gc();
        }
        source[index] = value;
        return source;
    }

    /**
     * This method wraps the text to the given list with the appropriate font.
     */
    public static String[] wrapText(String text, int width, Font font) {

        String[] wrappedText = new String[8];
        int wrappedTextIndex = 0;

        StringBuffer word = new StringBuffer();
        StringBuffer line = new StringBuffer();
        // In no-space mode words are joined directly, for scripts that do not separate words.
        int spaceWidth = (wrapWithoutSpaces) ? 0 : textWidth(font, " ");

        for (int i = 0; i < text.length(); i++) {

            boolean last = (i == text.length() - 1);
            char c = text.charAt(i);
            // Spaces and '=' end a word, and so does the last character. '=' also forces a line
            // break.
            if (c == ' ' || c == '=' || last) {

                // The final character is added to the word unless it is itself a separator.
                if (c != '=' && c != ' ' && last) {
                    word.append(c);
                }

                // add the current word to the current line if possible, go to a new line otherwise
                String wordString = word.toString();
                int wordWidth = textWidth(font, wordString);
                int lineWidth = textWidth(font, line.toString());
                // The check uses >=, so a line exactly filling the width still breaks. A single
                // word wider than the width stays on its own line without being split.
                if ((lineWidth + spaceWidth + wordWidth) >= width) {
                    // An empty line is never emitted, so an overlong first word does not produce a
                    // blank line.
                    if (line.length() > 0) {
                        wrappedText = setStringAt(wrappedText, line.toString(), wrappedTextIndex++);
                        System.gc();
                        line.delete(0, line.length());
                    }
                } else {
                    // No space is added before the first word of a line.
                    if (!wrapWithoutSpaces && line.length() > 0) {
                        line.append(' ');
                    }
                }
                line.append(wordString);
                if (c == '=') {
                    // '=' emits the line even if it is empty, so "a==b" gives a blank line between
                    // "a" and "b".
                    wrappedText = setStringAt(wrappedText, line.toString(), wrappedTextIndex++);
                    System.gc();
                    line.delete(0, line.length());
                }
                word.delete(0, word.length());
            } else {
                word.append(c);
            }
        }

        // add the remaining line if needed
        if (line.length() > 0) {
            wrappedText = setStringAt(wrappedText, line.toString(), wrappedTextIndex++);
            System.gc();
            line.delete(0, line.length());
        }

        // The result is cut to the lines actually used; empty text yields a zero-length array.
        wrappedText = trimStringArray(wrappedText, wrappedTextIndex);
        System.gc();

        return wrappedText;
    }

    /**
     * This method returns the height of a scroll item.
     */
    public static int getScrollItemHeight() {
        return fontHeight(scrollFont) + itemSpacing;
    }

    /**
     * This method initializes the current scroll.
     */
    public static void initScrollList(String[] items, int x, int y, int width, int height, int flags, Font font, int color_r, int color_g, int color_b, int textFlags, boolean setupFromTop) {
        setupScrollList(items, x, y, width, height, flags, font, color_r, color_g, color_b, textFlags, setupFromTop, false);
    }

    /**
     * This method sets up the current scroll.
     */
    public static void setupScrollList(String[] items, int x, int y, int width, int height, int flags, Font font, int color_r, int color_g, int color_b, int textFlags, boolean setupFromTop, boolean mirrored) {

        if (setupFromTop) {
            // The status bar height comes off the available height.
            height -= TwinSpinCanvas.getStatusBarHeight();
        }

        scrollItems = items;
        scrollX = x;
        scrollY = y;
        scrollItemWidth = width;
        scrollHeight = height;
        scrollFlags = flags;
        scrollFont = font;
        scrollTextRed = color_r;
        scrollTextGreen = color_g;
        scrollTextBlue = color_b;
        scrollTextFlags = textFlags;
        TwinSpin2.mirrored = mirrored;

        // setup the scroll offset
        scrollOffset = ((scrollFlags & 2) != 0)
                ? ((scrollHeight - (fontHeight(scrollFont) * scrollItems.length)) >> 1) : 0;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        // scrollMin is how far up the offset may go. For example, 10 items of 15 pixels in height
        // 90 give 90 - 150 = -60. A list that fits gives a positive value, so no down arrow
        // appears.
        scrollMin = -scrollItems.length * getScrollItemHeight() + scrollHeight;
    }

    /**
     * This method clears the current scroll list.
     */
    public static void clearScrollList() {
        scrollItems = null;
        scrollFont = null;
    }

    /**
     * This method paints the current scroll on the given graphics.
     */
    public static void paintScrollList(Graphics g) {

        int i = 0;
        int y = scrollY + scrollOffset;
        int numItems = scrollItems.length;
        int itemHeight = getScrollItemHeight();
        boolean centered = (scrollFlags & 1) != 0;

        g.setFont(scrollFont);

        // save the current clip and set a more accurate one for the scroll items
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The clip is 40 pixels wider than the items, plus room for two arrows when mirrored, so
        // the arrows beside the list stay visible.
        g.setClip(scrollX, scrollY, scrollItemWidth + 40 + (mirrored ? arrowSize << 1 : 0), scrollHeight);

        // draw the scroll list items
        while (i < numItems && y < scrollY + scrollHeight) {
            // Items entirely above the top are skipped, and the loop stops below the bottom.
            if (y + itemHeight > scrollY) {
                if (centered) {
                    drawTextCentered(g, scrollItems[i], scrollX + (scrollItemWidth / 2), y, scrollTextRed, scrollTextGreen, scrollTextBlue, scrollTextFlags);
                } else {
                    drawTextStyled(g, scrollItems[i], scrollX, y, scrollTextRed, scrollTextGreen, scrollTextBlue, scrollTextFlags);
                }
            }
            i++;
            y += itemHeight;
        }

        // draw the scroll arrows if the scroll can be scrolled
        if ((scrollFlags & 4) != 0) {

            // Arrows sit to the right of the item width when mirrored, or inside its right edge
            // otherwise.
            int arrowXOffset = scrollX + scrollItemWidth + ((mirrored) ? arrowSize : (-arrowSize - arrowMargin));

            // if the list can be scrolled up
            if (scrollOffset < 0 && blinkOn) {
                int arrowAY = scrollY + arrowMargin;
                // draw the arrow borders
                setColorComponents(g, scrollFillRed, scrollFillGreen, scrollFillBlue);
                // The larger arrow is drawn in the fill color and the smaller one over it in the
                // edge color, offset one pixel into it.
                drawArrow(g, arrowXOffset, arrowAY, arrowSize, 0);
                setColorComponents(g, scrollEdgeRed, scrollEdgeGreen, scrollEdgeBlue);
                drawArrow(g, arrowXOffset, arrowAY + 1, arrowSize - 2, 0);
            }

            // if the list can be scrolled down
            if (scrollOffset > scrollMin && !blinkOn) {
                int arrowBY = scrollY + scrollHeight - 1 - arrowMargin;
                // draw the arrow borders
                setColorComponents(g, scrollFillRed, scrollFillGreen, scrollFillBlue);
                drawArrow(g, arrowXOffset, arrowBY, arrowSize, 1);
                setColorComponents(g, scrollEdgeRed, scrollEdgeGreen, scrollEdgeBlue);
                drawArrow(g, arrowXOffset, arrowBY - 1, arrowSize - 2, 1);
            }
        }

        // restore the saved clip
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * This method updates the list of items.
     */
    public static void updateScrollList(int keys, int timeDelta) {

        int itemHeight = getScrollItemHeight();

        // manage screen scrolling
        if ((scrollFlags & 4) != 0) {
            // Keys bit 1 scrolls up and bit 2 scrolls down, one item per call, clamped between
            // scrollMin and 0.
            if ((keys & 1) != 0 && scrollOffset < 0) {
                scrollOffset += itemHeight;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            } else if ((keys & 2) != 0 && scrollOffset > scrollMin) {
                scrollOffset -= itemHeight;
                if (scrollOffset < scrollMin) {
                    scrollOffset = scrollMin;
                }
            }
        }

        advanceBlink(timeDelta);
    }

    /**
     * This method draws a triangle (arrow) on the given graphics.
     */
    public static void drawArrow(Graphics g, int arrowX, int arrowY, int arrowSize, int direction) {

        // draw a triangle (arrow) on the given graphics
        for (int i = 0; i < arrowSize; i++) {
            switch (direction) {
                case 0:
                    g.drawLine(arrowX - i, arrowY + i, arrowX + i, arrowY + i);
                    break;
                case 1:
                    g.drawLine(arrowX - i, arrowY - i, arrowX + i, arrowY - i);
                    break;
                case 2:
                    g.drawLine(arrowX + i, arrowY - i, arrowX + i, arrowY + i);
                    break;
                case 3:
                    g.drawLine(arrowX - i, arrowY - i, arrowX - i, arrowY + i);
                    break;
            }
        }
    }

    /**
     * This method handles the blinking of scrollable items/arrows.
     */
    public static void advanceBlink(int timeDelta) {
        blinkTimer += timeDelta;
        // The phase toggles every 500 ms of accumulated time. The leftover is dropped, so a long
        // frame does not toggle twice.
        if (blinkTimer >= 500) {
            blinkTimer = 0;
            blinkOn = !blinkOn;
        }
    }

    /**
     * This method returns the height of a menu item.
     */
    public static int getMenuItemHeight() {
        return fontHeight(menuFont) + itemSpacing;
    }

    /**
     * This method initializes the current menu.
     */
    public static void initMenu(String[] items, int x, int y, int width, int height, int flags, Font font, int color_r, int color_g, int color_b, int textFlags, boolean setupFromTop) {

        if (setupFromTop) {
            height -= TwinSpinCanvas.getStatusBarHeight();
        }

        menuItems = items;
        menuX = x;
        menuY = y;
        menuWidth = width;
        menuHeight = height;
        menuFlags = flags;
        menuFont = font;
        menuItemRed = color_r;
        menuItemGreen = color_g;
        menuItemBlue = color_b;
        menuTextFlags = textFlags;

        // setup the menu scroll origin and the index of the selected menu option
        selectedIndex = 0;
        // At least one item must be non-null; otherwise this runs past the array and throws.
        while (menuItems[selectedIndex] == null) {
            selectedIndex++;
        }
        // Flag bit 2 means horizontal. Only vertical menus center and scroll, and null entries are
        // hidden gaps that take no space.
        if ((menuFlags & 2) == 0) {
            int itemCount = 0;
            for (int i = 0; i < menuItems.length; i++) {
                if (items[i] != null) {
                    itemCount++;
                }
            }
            int itemHeight = getMenuItemHeight();
            // For example, height 100 with 4 items of 20 gives a top margin of 10. Overflowing
            // menus start at 0.
            menuScroll = (menuHeight - (itemHeight * itemCount)) >> 1;
            if (menuScroll < 0) {
                menuScroll = 0;
            }
            menuScrollMax = -itemCount * itemHeight + menuHeight;
        }
        // -1 means no hovered item.
        hoverIndex = -1;
    }

    /**
     * This method clears the current menu.
     */
    public static void clearMenu() {
        menuItems = null;
        menuFont = null;
    }

    /**
     * This method forces a vertical menu's option to be selected.
     */
    public static void selectMenuItem(int index) {

        // perform menu scrolling if the menu is vertical and the given item is overflowing
        if ((menuFlags & 2) == 0) {

            int itemHeight = getMenuItemHeight();
            int itemY = menuY + menuScroll;
            for (int i = 0; i < index; i++) {
                if (menuItems[i] != null) {
                    itemY += itemHeight;
                }
            }
            // The selected item is brought fully inside the view. The -1 places it one pixel above
            // the bottom band, so paintMenu does not try to scroll it again.
            if (itemY < menuY) {
                menuScroll += menuY - itemY;
            } else if (itemY >= menuY + menuHeight - itemHeight) {
                menuScroll += menuY + menuHeight - itemHeight - itemY - 1;
            }
        }

        selectedIndex = index;
    }

    /**
     * This method updates the selected menu item index.
     */
    public static int moveMenuSelection(int keyFlags, int timeDelta) {

        int oldSelectedIndex = selectedIndex;

        // if horizontal orientation, handle horizontal movement
        if ((menuFlags & 2) != 0) {
            if ((keyFlags & 4) != 0) {
                do {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        // Without flag bit 4 the selection stops at the ends. If the end slot is
                        // null the move is undone; otherwise it lands on the first item.
                        if ((menuFlags & 4) == 0) {
                            selectedIndex = (menuItems[selectedIndex + 1] == null) ? oldSelectedIndex : 0;
                            break;
                        } else {
                            // With flag bit 4 the selection wraps, and the loop goes on past null
                            // slots. All slots being null would loop forever.
                            selectedIndex = menuItems.length - 1;
                        }
                    }
                } while (menuItems[selectedIndex] == null);
            } else if ((keyFlags & 8) != 0) {
                do {
                    selectedIndex++;
                    if (selectedIndex >= menuItems.length) {
                        if ((menuFlags & 4) == 0) {
                            // Same end handling as the left move, mirrored for the right end.
                            selectedIndex = (menuItems[selectedIndex - 1] == null) ? oldSelectedIndex : menuItems.length - 1;
                            break;
                        } else {
                            selectedIndex = 0;
                        }
                    }
                } while (menuItems[selectedIndex] == null);
            }
        } // else, handle vertical movement
        else if ((keyFlags & 1) != 0) {
            do {
                selectedIndex--;
                if (selectedIndex < 0) {
                    if ((menuFlags & 4) == 0) {
                        selectedIndex = (menuItems[selectedIndex + 1] == null) ? oldSelectedIndex : 0;
                        break;
                    } else {
                        selectedIndex = menuItems.length - 1;
                    }
                }
            } while (menuItems[selectedIndex] == null);
        } else if ((keyFlags & 2) != 0) {
            do {
                selectedIndex++;
                if (selectedIndex >= menuItems.length) {
                    if ((menuFlags & 4) == 0) {
                        selectedIndex = (menuItems[selectedIndex - 1] == null) ? oldSelectedIndex : menuItems.length - 1;
                        break;
                    } else {
                        selectedIndex = 0;
                    }
                }
            } while (menuItems[selectedIndex] == null);
        }

        // report the selected index when one of the select bits is set
        if ((keyFlags & 0x20) != 0 || (keyFlags & 0x10) != 0) {
            return selectedIndex;
        } else {
            // Blinking advances only on frames without a confirm.
            advanceBlink(timeDelta);
            return -1;
        }
    }

    /**
     * This method initializes the current menu, in extended mode.
     */
    public static void initMenuExtended(String[] items, int x, int y, int width, int height, int flags, Font font, int color_r, int color_g, int color_b, int altColor_r, int altColor_g, int altColor_b, int textFlags, boolean setupFromTop, int splitAfterThis) {

        if (setupFromTop) {
            height -= TwinSpinCanvas.getStatusBarHeight();
        }

        menuItems = items;
        menuX = x;
        menuY = y;
        menuWidth = width;
        menuHeight = height;
        menuFlags = flags;
        menuFont = font;
        menuItemRed = color_r;
        menuItemGreen = color_g;
        menuItemBlue = color_b;
        altItemRed = altColor_r;
        altItemGreen = altColor_g;
        altItemBlue = altColor_b;
        menuTextFlags = textFlags;

        // setup the menu scroll origin and the index of the selected menu option
        splitIndex = splitAfterThis;
        selectedIndex = 0;
        while (menuItems[selectedIndex] == null) {
            selectedIndex++;
        }
        if ((menuFlags & 2) == 0) {
            int itemCount = 0;
            for (int i = 0; i < menuItems.length; i++) {
                if (items[i] != null) {
                    itemCount++;
                }
            }
            int itemHeight = getMenuItemHeight();
            menuScroll = (menuHeight - (itemHeight * itemCount)) >> 1;
            if (menuScroll < 0) {
                menuScroll = 0;
            }
            menuScrollMax = -itemCount * itemHeight + menuHeight;
        }
        hoverIndex = -1;
    }

    /**
     * This method paints the current menu.
     */
    public static void paintMenu(Graphics g) {

        boolean horizontal = ((menuFlags & 2) != 0);

        // save the current clip and set a more accurate one for the menu items
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(menuX, menuY, menuWidth, menuHeight);

        int arrowAX;
        int arrowBX;
        boolean centered = (menuFlags & 1) != 0;

        // if horizontal, draw only the selected option at the optimum position and draw arrows while blinking
        if (horizontal) {

            // handle the alignment and the positions of the text and the arrows
            String itemString = menuItems[selectedIndex];
            int itemStringWidth = textWidth(menuFont, itemString);
            // The arrows are placed using the item height minus the arrow size.
            int itemY = menuY + (getMenuItemHeight() - arrowSize);
            if (centered) {
                if (selectedIndex <= splitIndex) {
                    drawTextCentered(g, itemString, menuX + menuWidth / 2, menuY, menuItemRed, menuItemGreen, menuItemBlue, menuTextFlags);
                } else {
                    drawTextCentered(g, itemString, menuX + menuWidth / 2, menuY, altItemRed, altItemGreen, altItemBlue, menuTextFlags);
                }
                arrowAX = menuX + ((menuWidth - itemStringWidth) >> 1);
                arrowBX = arrowAX + itemStringWidth + arrowMargin;
                // The left arrow sits one arrow width plus a margin before the centered text.
                arrowAX -= arrowSize + arrowMargin;
            } else {
                if (selectedIndex <= splitIndex) {
                    drawTextStyled(g, itemString, menuX + arrowSize + arrowMargin, menuY, menuItemRed, menuItemGreen, menuItemBlue, menuTextFlags);
                } else {
                    drawTextStyled(g, itemString, menuX + arrowSize + arrowMargin, menuY, altItemRed, altItemGreen, altItemBlue, menuTextFlags);
                }
                arrowAX = menuX;
                arrowBX = menuX + itemStringWidth + (arrowMargin << 1) + arrowSize;
            }

            // draw the arrows toward the neighbouring options that exist
            if (blinkOn) {
                boolean canGoLeft = false;
                boolean canGoRight = false;
                int i = selectedIndex;
                while (i > 0) {
                    // Only a non-null neighbor counts, so no arrow shows when just empty slots lie
                    // in that direction.
                    if (--i >= 0 && menuItems[i] != null) {
                        canGoLeft = true;
                        break;
                    }
                }
                i = selectedIndex;
                while (i < menuItems.length - 1) {
                    ++i;
                    if (i <= menuItems.length - 1 && menuItems[i] != null) {
                        canGoRight = true;
                        break;
                    }
                }
                if (canGoLeft) {
                    setColorComponents(g, scrollFillRed, scrollFillGreen, scrollFillBlue);
                    drawArrow(g, arrowAX, itemY, arrowSize, 2);
                    setColorComponents(g, scrollEdgeRed, scrollEdgeGreen, scrollEdgeBlue);
                    drawArrow(g, arrowAX + 1, itemY, arrowSize - 2, 2);
                }
                if (canGoRight) {
                    setColorComponents(g, scrollFillRed, scrollFillGreen, scrollFillBlue);
                    // Left-pointing arrows have their tip at x, so adding arrowSize puts their
                    // base at arrowBX.
                    drawArrow(g, arrowBX + arrowSize, itemY, arrowSize, 3);
                    setColorComponents(g, scrollEdgeRed, scrollEdgeGreen, scrollEdgeBlue);
                    drawArrow(g, arrowBX + arrowSize - 1, itemY, arrowSize - 2, 3);
                }
            }
        } // else, draw all options from the scroll origin
        else {
            int itemY = menuY + menuScroll;
            int i = 0;
            int numItems = menuItems.length;
            int itemHeight = getMenuItemHeight();

            g.setFont(menuFont);

            // Scrolling is detected while painting, so the view moves only on frames that are
            // drawn.
            int scrollState = 0; // 0:none, 1:scroll top, 2:scroll bottom
            while (i < numItems) {
                String item = menuItems[i];
                if (item != null) {
                    int red;
                    int green;
                    int blue;
                    if (i == selectedIndex) {
                        red = selectedRed;
                        green = selectedGreen;
                        blue = selectedBlue;
                        if (itemY < menuY) {
                            scrollState = 1;
                        } else if (itemY >= menuY + menuHeight - itemHeight) {
                            scrollState = 2;
                        }
                    } else {
                        if (i == hoverIndex) {
                            red = hoverRed;
                            green = hoverGreen;
                            blue = hoverBlue;
                        } else {
                            red = menuItemRed;
                            green = menuItemGreen;
                            blue = menuItemBlue;
                        }
                    }
                    if (centered) {
                        // Items after the split always use the alternate color, even when selected
                        // or hovered.
                        if (i <= splitIndex) {
                            drawTextCentered(g, item, menuX + menuWidth / 2, itemY, red, green, blue, menuTextFlags);
                        } else {
                            drawTextCentered(g, item, menuX + menuWidth / 2, itemY, altItemRed, altItemGreen, altItemBlue, menuTextFlags);
                        }
                    } else {
                        if (i <= splitIndex) {
                            drawTextStyled(g, item, menuX, itemY, red, green, blue, menuTextFlags);
                        } else {
                            drawTextStyled(g, item, menuX, itemY, altItemRed, altItemGreen, altItemBlue, menuTextFlags);
                        }
                    }
                    itemY += itemHeight;
                }
                i++;
            }
            // The view moves half an item per frame, at least one pixel, giving a smooth slide.
            int delta = itemHeight >> 1;
            if (delta <= 0) {
                delta = 1;
            }

            // scroll according to destination
            switch (scrollState) {
                case 1:
                    menuScroll += delta;
                    break;
                case 2:
                    menuScroll -= delta;
                    break;
            }

            // draw the appropriate arrows according to possible scrolling
            int arrowX = menuX + menuWidth - arrowSize - 1;
            // The arrows follow the same alternating blink phases as the scroll list.
            if (menuScroll < 0 && blinkOn) {
                int arrowY = menuY + 1;
                setColorComponents(g, scrollFillRed, scrollFillGreen, scrollFillBlue);
                drawArrow(g, arrowX, arrowY, arrowSize, 0);
                setColorComponents(g, scrollEdgeRed, scrollEdgeGreen, scrollEdgeBlue);
                drawArrow(g, arrowX, arrowY + 1, arrowSize - 2, 0);
            }
            if (menuScroll > menuScrollMax && !blinkOn) {
                int arrowY = menuY + menuHeight - 2;
                setColorComponents(g, scrollFillRed, scrollFillGreen, scrollFillBlue);
                drawArrow(g, arrowX, arrowY, arrowSize, 1);
                setColorComponents(g, scrollEdgeRed, scrollEdgeGreen, scrollEdgeBlue);
                drawArrow(g, arrowX, arrowY - 1, arrowSize - 2, 1);
            }
        }

        // restore the saved clip
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * This method sets the split index of the current menu.
     */
    public static void setSplitIndex(int menuSplitIndex) {
        splitIndex = menuSplitIndex;
    }

    static {

        // seed a random generator from the current time; the instance is not kept
        new Random(System.currentTimeMillis());
    }
}
