import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The game keeps its world state in parallel static arrays, with one index per enemy, effect or
 * entity slot. This class also owns saving and loading, high scores, sound and menu drawing.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public static Image screenImage;
    public static final StringBuffer textBuffer = new StringBuffer();
    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;
    public static int frameCounter;
    public static int gridCols;
    public static byte[][] grid = null;
    public LayerManager layerManager;
    public TiledLayer tileLayer;

    public static int[] effectY2 = new int[50];
    public static int[] effectFrame2 = new int[50];
    /**
     * The 200, 40 and 30 slot counts are also the loop bounds in loadState. A save holds one entry
     * per slot index, so changing a size changes the save layout.
     */
    public static int[] entityIds = new int[200];
    public static int[] entityData = new int[200];
    public static int[] entityKind = new int[200];
    public static int[] entityFlags = new int[200];
    public static int[] entityPadding = new int[200];
    public static int[] entityPower = new int[200];
    public static int[] entityInterval = new int[200];
    public static int[] entityTimer = new int[200];
    public static int[] entityLevel = new int[200];
    public static int[] objCost = new int[200];
    public static int[] entityTarget = new int[200];
    public static int[] entityDelay = new int[200];
    public static boolean[] entityActive = new boolean[200];
    public static int[] activeOrder = new int[200];
    public static int[] blockX = new int[40];
    public static int[] blockY = new int[40];
    public static byte[] enemyType = new byte[40];
    public static byte[] enemyState = new byte[40];
    public static int[] enemyFixedX = new int[40];
    public static int[] enemyFixedY = new int[40];
    public static byte[] blockTypes = new byte[40];
    public static int[] enemyHealth = new int[40];
    public static int[] enemyStun = new int[40];
    public static int[] effectType = new int[30];
    public static int[] effectX = new int[30];
    public static int[] effectY = new int[30];
    public static int[] effectFrame = new int[30];
    public static int[] effectDuration = new int[30];
    public static int[] effectColor = new int[30];
    public static int[] effectDamage = new int[30];
    public static int[] effectTargetId = new int[30];
    public static int[] effectSpeed = new int[30];
    public static int[] effectAngle = new int[30];
    public static int[] effectAlpha = new int[30];
    public int margin = 5;
    public int frameCount = 0;
    /**
     * The save store is deleted first, so "C" holds at most one record. loadGame and hasSave rely
     * on that and read only the first record.
     */
    private void saveGame() {
        deleteSave();
        try {
            recordStore2 = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(b);
            writeGameState(dos);
            byte[] buffer = b.toByteArray();
            recordStore2.addRecord(buffer, 0, b.toByteArray().length);
            recordStore2.closeRecordStore();
        } catch (Exception ex) {
            deleteSave();
        } finally {
            if (recordStore2 != null) {
                try {
                    recordStore2.closeRecordStore();
                } catch (Exception ex1) {
                }
            }
        }
    }

    private static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("C");
        } catch (Exception ex) {
        }
    }

    /**
     * Fields are read strictly in sequence, so this order must match the order writeGameState
     * writes them, field for field and with the same int, byte or boolean width.
     */
    private void loadState(DataInputStream dis) throws IOException {
        difficulty = dis.readInt();
        // difficulty is read before prepareNewGame runs, so that call already sees the saved
        // value.
        prepareNewGame();
        levelNumber = dis.readInt();
        nextState = dis.readInt();
        camX = dis.readInt();
        camY = dis.readInt();
        scrollX = dis.readInt();
        scrollY = dis.readInt();
        bonusCounter = dis.readInt();
        budget = dis.readInt();
        energy = dis.readInt();
        ammo2 = dis.readInt();
        projectileCount = dis.readInt();

        // -1979 marks an empty slot
        for (int i = 0; i < 40; i++) {
            blockX[i] = dis.readInt();
            if (blockX[i] != -1979) {
                blockY[i] = dis.readInt();
                enemyOffsetX[i] = dis.readByte();
                enemyOffsetY[i] = dis.readByte();
                enemyType[i] = dis.readByte();
                enemyState[i] = dis.readByte();
                enemySpeed[i] = dis.readByte();
                blockTypes[i] = dis.readByte();
                enemyGroup[i] = dis.readByte();
                enemyWaypoint[i] = dis.readByte();
                enemyHealth[i] = dis.readInt();
                enemyStun[i] = dis.readInt();
                // Positions are also kept at a scale of 10, e.g. blockX 35 gives enemyFixedX 350.
                enemyFixedX[i] = blockX[i] * 10;
                enemyFixedY[i] = blockY[i] * 10;
                assignSprite2(i);
                loadSpriteSize(i);
            }
        }
        cooldownTicks = dis.readInt();

        for (int i = 0; i < 30; i++) {
            effectType[i] = dis.readInt();
            if (effectType[i] != -1979) {
                effectX[i] = dis.readInt();
                effectY[i] = dis.readInt();
                effectFrame[i] = dis.readInt();
                effectDuration[i] = dis.readInt();
                effectColor[i] = dis.readInt();
                effectDamage[i] = dis.readInt();
                effectTargetId[i] = dis.readInt();
                effectSpeed[i] = dis.readInt();
                effectAngle[i] = dis.readInt();
                effectAlpha[i] = dis.readInt();
            }
        }
        // activeOrder is reset before the loop below refills it for each occupied entity slot.
        clearIntSlots(activeOrder);

        for (int i = 0; i < 200; i++) {
            entityIds[i] = dis.readInt();
            if (entityIds[i] != -1979) {
                entityData[i] = dis.readInt();
                entityKind[i] = dis.readByte();
                entityFlags[i] = dis.readByte();
                entityTimer[i] = dis.readInt();
                entityDelay[i] = dis.readByte();
                entityActive[i] = dis.readBoolean();

                // Range, damage, health, cooldown, cost and animation frame are not stored. They
                // are rebuilt from kind and flags, so a change to those tables also changes loaded
                // entities.
                entityPadding[i] = getRange(entityKind[i], entityFlags[i]);
                entityPower[i] = getDamage(entityKind[i], entityFlags[i]);
                entityInterval[i] = getMaxHealth(entityKind[i], entityFlags[i]);
                entityLevel[i] = getCooldown(entityKind[i]);
                objCost[i] = getLoadCost(entityKind[i], entityFlags[i]);
                entityTarget[i] = getAnimFrame(entityKind[i]);
                assignSprite(i);
                measureSprite(i);

                activeOrder[i] = i;
                insertSorted(i);
            }
        }

        // This reads frameCounter * gridCols bytes, first index first. The grid must already have
        // the dimensions it had when saved.
        for (int y = 0; y < frameCounter; y++) {
            for (int x = 0; x < gridCols; x++) {
                grid[y][x] = dis.readByte();
            }
        }
        bonus = dis.readInt();
        buildPhase = dis.readInt();
        // The unit count is recomputed rather than stored.
        aliveUnitCount = calculateLoad();
    }

    /**
     * Any exception, including a missing store or a short record, is swallowed. A failure part way
     * leaves the fields read so far in place.
     */
    private void loadGame() {
        try {
            recordStore2 = RecordStore.openRecordStore("C", false);
            RecordEnumeration re = recordStore2.enumerateRecords(null, null, false);
            int id = re.nextRecordId();
            byte[] buffer = recordStore2.getRecord(id);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
            loadState(dis);
            recordStore2.closeRecordStore();
        } catch (Exception ex) {
        } finally {
            if (recordStore2 != null) {
                try {
                    recordStore2.closeRecordStore();
                } catch (Exception ex1) {
                }
            }
        }
    }

    /**
     * Opening with createIfNecessary false makes a missing store throw, which reports false.
     */
    private static boolean hasSave() {
        boolean hasSave = false;
        try {
            recordStore2 = RecordStore.openRecordStore("C", false);
            RecordEnumeration enumRec = recordStore2.enumerateRecords(null, null, false);
            hasSave = enumRec.numRecords() > 0;
            recordStore2.closeRecordStore();
            recordStore2 = null;
            System.gc();
        } catch (Exception ex) {
            hasSave = false;
        }

        if (recordStore2 != null) {
            try {
                recordStore2.closeRecordStore();
            } catch (Exception ex1) {
            }
        }

        recordStore2 = null;
        System.gc();
        return hasSave;
    }

    /**
     * highScoreNames and effectQueue are parallel: the name at index i belongs with the Integer
     * score at the same index in effectQueue.
     */
    public Vector highScoreNames = new Vector();
    public Vector effectQueue = new Vector();
    private void clearHighScores() {
        highScoreNames.removeAllElements();
        effectQueue.removeAllElements();
    }

    /**
     * After sorting, the defaults read 20000, 15000, 10000, 5000, 1000.
     */
    private void resetHighScores() {
        clearHighScores();
        addHighScore("Player", 1000);
        addHighScore("Player", 5000);
        addHighScore("Player", 10000);
        addHighScore("Player", 15000);
        addHighScore("Player", 20000);
        sortHighScores(effectQueue, highScoreNames);

    }

    private void addHighScore(String s, int n) {
        highScoreNames.addElement(s);
        effectQueue.addElement(new Integer(n));
    }

    /**
     * Swaps entry i and j in both vectors together, so names stay paired with their scores.
     */
    private static void swapHighScores(Vector v1, Vector v2, int i, int j) {
        Integer n1 = (Integer) v1.elementAt(i);
        Integer n2 = (Integer) v1.elementAt(j);
        String s1 = (String) v2.elementAt(i);
        String s2 = (String) v2.elementAt(j);
        Integer n3 = new Integer(n1.intValue());
        String s3 = new String(s1);
        v1.setElementAt(n2, i);
        v2.setElementAt(s2, i);
        v1.setElementAt(n3, j);
        v2.setElementAt(s3, j);
        System.gc();
    }

    /**
     * Sorts v1 descending by exchange and mirrors every swap in v2, then trims both to the top 5.
     * Empty or one-entry vectors pass through unchanged.
     */
    private void sortHighScores(Vector v1, Vector v2) {
        for (int i = 0; i < v1.size() - 1; ++i) {
            for (int j = i + 1; j < v1.size(); ++j) {
                Integer n1 = (Integer) v1.elementAt(i);
                Integer n2 = (Integer) v1.elementAt(j);
                if (n2.intValue() > n1.intValue()) {
                    swapHighScores(v1, v2, i, j);
                }
            }
        }

        if (v1.size() > 5) {
            while (true) {
                v1.removeElementAt(5);
                v2.removeElementAt(5);
                if (v1.size() <= 5) {
                    break;
                }
            }

        }
    }

    /**
     * Each record holds a UTF name followed by an int score. If the store is missing or empty, the
     * current list, such as the defaults, is kept.
     */
    private void readHighScores() {
        RecordStore recordStore = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            recordStore = RecordStore.openRecordStore("B", false);

            if (recordStore.getNumRecords() > 0) {
                // The list is cleared only once records are known to exist. The do-while below
                // needs at least one record, which the check above guarantees.
                clearHighScores();
                try {
                    RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);

                    do {
                        byte[] record = recordStore.getRecord(enumeration.nextRecordId());
                        bais = new ByteArrayInputStream(record);
                        dis = new DataInputStream(bais);
                        dis.reset();
                        addHighScore(dis.readUTF(), dis.readInt());
                        bais = null;
                        dis = null;
                    } while (enumeration.hasNextElement());

                    System.gc();

                    sortHighScores(effectQueue, highScoreNames);
                } catch (RecordStoreNotOpenException ex) {
                }
            }
        } catch (IOException ex) {
        } catch (RecordStoreException ex) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ex) {
                }
            }

            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException ex) {
                }
            }

            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }
        }
    }

    private static void runGc() {
        System.gc();
    }

    /**
     * Returns null on any Throwable, including OutOfMemoryError. Collections run before and after
     * to free room for the decoded image.
     */
    private static Image loadImage(String filename) {
        Image image = null;
        runGc();
        try {
            image = Image.createImage(filename);
        } catch (Throwable ex) {
        }
        runGc();
        return image;
    }

    /**
     * Frame size is the image size divided by the frame counts, e.g. 120x40 split 6 by 2 gives
     * 20x20 frames. Sprite needs the image to be an exact multiple of that size. A null image, a
     * zero count or an uneven size yields null.
     */
    private static Sprite createSprite(Image image, int frameCountX, int frameCountY) {
        Object sprite = null;
        try {
            int frameW = image.getWidth() / frameCountX;
            int frameH = image.getHeight() / frameCountY;
            sprite = new Sprite(image, frameW, frameH);
        } catch (Exception ex) {
        }

        return (Sprite) sprite;
    }

    /**
     * The raw characters are re-decoded through decodeUtf8 and written back into textBuffer. That
     * happens even when reading failed, and the return value only tells whether the read finished.
     */
    private boolean loadText(String filename) {
        String textResult = null;
        boolean success = false;
        textBuffer.setLength(0);

        try {
            InputStream in = getClass().getResourceAsStream(filename);
            InputStreamReader isr = new InputStreamReader(in);
            int chr;

            while ((chr = isr.read()) != -1) {
                textBuffer.append((char) chr);
            }

            success = true;
            runGc();
        } catch (Exception ex) {
        }

        textResult = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(textResult);
        runGc();
        return success;
    }

    public static int charWidth;
    public static int fontHeight;
    /**
     * Instance initializers run in source order, so margin (declared above) is already 5 here: 176
     * - 10 = 166.
     */
    public int boardWidth = 176 - 2 * margin;
    public Hashtable resourceTable = new Hashtable();
    public static Font font = Font.getFont(0, 0, 8);
    /**
     * Depends on font, which must stay initialized before this static field.
     */
    public static int lineHeight = GameScreen.font.getBaselinePosition() + 2;
    public static int state;
    public static int nextState;
    public static int previousState;
    private static long lastFrameTime = 0L;
    public boolean busy = false;
    public static int bestScore = 9999;
    public static int keyFlags = 0;
    public static boolean backPressed = false;
    public static boolean upPressed;
    public static boolean selectPressed;
    public static RecordStore recordStore2 = null;
    public static boolean sfxEnabled;
    public static byte sfxVolume;
    public static boolean musicEnabled;
    public static byte musicVolume;
    private boolean isPaused;


    /**
     * musicPlayer carries sound effects here. A player for the same sound id is reused, and after
     * finishing it is back in PREFETCHED, so it can start again.
     */
    private void playSound(int soundId, int priority) {
        if (!sfxEnabled) {
            return;
        }
        String soundFile = getSoundPath(soundId);

        try {
            // While a sound is playing (isPaused), a new sound with priority at or below the last
            // one is dropped. Only a higher priority interrupts.
            if (isPaused && priority <= lastSfxPriority) {
                return;
            } else {
                if (musicPlayer != null && lastSfxId != soundId) {
                    musicPlayer.deallocate();
                    musicPlayer.close();
                    musicPlayer = null;
                }

                InputStream stream = getClass().getResourceAsStream(soundFile);

                if (musicPlayer == null) {
                    musicPlayer = Manager.createPlayer(stream, "audio/x-wav");
                    musicPlayer.prefetch();
                }

                try {
                    // Volume and start apply only in REALIZED or PREFETCHED, so a player still
                    // STARTED is not restarted. The priority and id are recorded either way.
                    if (musicPlayer.getState() == Player.PREFETCHED
                            || musicPlayer.getState() == Player.REALIZED) {
                        VolumeControl volume = (VolumeControl) musicPlayer
                                .getControl("VolumeControl");
                        volume.setLevel(sfxVolume);
                        musicPlayer.start();
                    }

                    lastSfxPriority = priority;
                    lastSfxId = soundId;
                } catch (Exception ex) { /* ignore playback error */
                }
            }
        } catch (Exception ex) { /* ignore */
        }
    }

    /**
     * Stopping first keeps a single music player alive. loopCount follows Player.setLoopCount,
     * where -1 loops without end.
     */
    private void playMusic(String filename, int loopCount) {
        if (!musicEnabled) {
            return;
        }
        stopMusic();
        try {
            effectPlayer = Manager.createPlayer(
                    getClass().getResourceAsStream(filename), "audio/midi");
            effectPlayer.realize();
            effectPlayer.prefetch();
            // Volume is set after prefetch, once the player's controls exist.
            setMusicVolume(musicVolume);
            effectPlayer.setLoopCount(loopCount);
            effectPlayer.start();
        } catch (Exception ex) {
        }
    }


    private void setMusicVolume(int level) {
        if (effectPlayer != null) {
            VolumeControl vc = (VolumeControl) effectPlayer
                    .getControl("VolumeControl");
            vc.setLevel(level);
        }
    }

    private boolean isMusicPlaying() {
        if (effectPlayer == null) {
            return false;
        }

        // Of the Player state values, only STARTED satisfies this mask.
        if ((effectPlayer.getState() & Player.STARTED) == Player.STARTED) {
            return true;
        }

        return false;
    }


    public final void stopMusic() {
        try {
            if (effectPlayer != null) {
                effectPlayer.stop();
                effectPlayer.deallocate();
                effectPlayer.close();
                effectPlayer = null;
                runGc();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The view is 176 wide and 204 - hudOffset (190) tall from scrollX, scrollY. Rectangles
     * touching an edge count as visible.
     */
    private static boolean isOnScreen(int x, int y, int w, int h) {
        if (x > scrollX + 176) {
            return false;
        }

        if (x + w < scrollX) {
            return false;
        }

        if (y > scrollY + 204 - hudOffset) {
            return false;
        }

        if (y + h < scrollY) {
            return false;
        }

        return true;
    }

    private static void clearGrid() {
        grid = null;
        runGc();
    }

    /**
     * Cells are 20 px, rounded to the nearest: a width of 250 gives 13 cells, 249 gives 12. The
     * first grid index follows the width.
     */
    private static void initGrid(int pixelWidth, int pixelHeight) {
        mapWidth = pixelWidth;
        mapHeight3 = pixelHeight;
        frameCounter = (mapWidth + 10) / 20;
        gridCols = (mapHeight3 + 10) / 20;
        // The old grid is released before allocating, so both arrays never exist at once.
        clearGrid();
        grid = new byte[frameCounter][gridCols];
    }

    /**
     * Out-of-range cells are ignored.
     */
    private static void setGridCell(int x, int y, byte fill) {
        if (x < 0) {
            return;
        }

        if (y < 0) {
            return;
        }

        if (x >= frameCounter) {
            return;
        }

        if (y >= gridCols) {
            return;
        }

        grid[x][y] = fill;
    }

    /**
     * Only the corner cell is range-checked. Callers must keep x + w <= frameCounter and y + h <=
     * gridCols. A zero width or height returns false.
     */
    private static boolean gridAreaHasCell(int x, int y, int w, int h, byte fill) {
        if (x < 0) {
            return false;
        }

        if (y < 0) {
            return false;
        }

        if (x >= frameCounter) {
            return false;
        }

        if (y >= gridCols) {
            return false;
        }

        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if (grid[i][j] == fill) {
                    return true;
                }
            }
        }

        return false;
    }

    private void releaseLayers() {
        tileLayer = null;
        layerManager = null;
        runGc();
    }

    public static final Random random = new Random();

    /**
     * Java's % keeps the dividend's sign, so the result lies in -(base-1)..base-1. A base of 0
     * throws ArithmeticException.
     */
    private static int randomInt(int base) {
        return random.nextInt() % base;
    }

    /**
     * Result lies in 0..base-1.
     */
    private static int randomAbsInt(int base) {
        return Math.abs(random.nextInt() % base);
    }

    private int lastSfxPriority = 0;
    private int lastSfxId = -1;

    private Player musicPlayer = null;

    /**
     * isPaused means a sound is playing: true from start until end of media.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.STARTED) {
            isPaused = true;
        }
        if (event == PlayerListener.END_OF_MEDIA) {
            isPaused = false;
        }
    }

    private Player effectPlayer = null;

    public LevelLoader levelLoader = null;

    /**
     * Row height is 2 * 3 + font height, e.g. a 14 px font gives 20. Then 164 / 20 = 8 rows,
     * capped at 6, so 120 px of list and a top of (204 - 120) / 2 = 42.
     */
    private void initMenu() {
        int n3 = (getBorderWidth() << 1) + GameScreen.font.getHeight();
        int visibleCount = 164 / n3;
        if (visibleCount > 6) {
            visibleCount = 6;
        }
        int listHeight = visibleCount * n3;
        int listTop = (204 - listHeight) / 2;

        levelLoader = new LevelLoader("StarDefence", this, GameScreen.font, -21, -22, 1, margin, listTop, boardWidth, listHeight,
                getWidth(), getHeight());
        levelLoader.setTitleX(margin + 7);
        levelLoader.setTitleY(levelLoader.titleY + GameScreen.lineHeight + 3 + 1);
        levelLoader.setSubtitleX(margin + 7);
        levelLoader.setSubtitleY(levelLoader.subtitleY + (getTextPadding() << 1) + GameScreen.font.getHeight() + 2);
        levelLoader.rowSpacing = 0;
        levelLoader.scrollOffset = 0;
        levelLoader.listX = margin + 10;
        levelLoader.listY = 204 - listHeight + 3 * GameScreen.font.getHeight() + GameScreen.lineHeight + 3;
        levelLoader.listWidth = boardWidth - 20;
        levelLoader.highlightColor = 0xFA8B02;
    }

    public final void drawMenuFrame(Graphics g) {
        clearBackground(g);

        // This repeats initMenu's row sizing and must stay in step with it, or the frame will not
        // fit the list.
        final int n = (getBorderWidth() << 1) + GameScreen.font.getHeight();
        int visibleCount = 164 / n;
        if (visibleCount > 6) {
            visibleCount = 6;
        }
        final int borderWidth = visibleCount * n;
        final int listTop = (204 - borderWidth) / 2 - 4;
        final int borderHeight = borderWidth + 6;
        final int totalHeight = borderHeight + (GameScreen.lineHeight + 3);
        final int topY = listTop - (GameScreen.lineHeight + 3);

        g.setColor(0x4A6D90);
        g.fillRect(margin, topY, boardWidth, totalHeight);
        g.setColor(0x000000);
        g.drawLine(margin + 1, topY, margin + boardWidth - 1, topY);
        g.drawLine(margin, topY + 1, margin, topY + totalHeight - 1);
        g.drawLine(margin + boardWidth, topY + 1, margin + boardWidth, topY + totalHeight - 1);
        g.drawLine(margin + 1, topY + totalHeight, margin + boardWidth - 1, topY + totalHeight);
        g.setColor(0xA9C1DB);
        g.drawLine(margin + 1, topY + 2, margin + boardWidth - 2, topY + 2);
        g.drawLine(margin + 1, topY + 4, margin + boardWidth - 2, topY + 4);
        g.drawLine(margin + 2, topY + 1, margin + 2, topY + totalHeight - 2);
        g.drawLine(margin + 4, topY + 1, margin + 4, topY + totalHeight - 2);
        g.drawLine(margin + 6, topY + 1, margin + 6, topY + totalHeight - 2);
        g.drawLine(margin + boardWidth - 2, topY + 2, margin + boardWidth - 2, topY + totalHeight - 2);
        g.drawLine(margin + 2, topY + totalHeight - 2, margin + boardWidth - 2, topY + totalHeight - 2);
        // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT.
        g.drawImage(images[39], margin - 1, topY - 1, 20);
        g.drawImage(images[38], margin + boardWidth + 2, topY - 1, 24);
        drawClippedText(g, readTextResource("54"), topY + 4, margin + getTextPadding(), 176 - margin);
        g.setColor(0x000000);
        g.drawLine(margin + 7, topY + 4 + GameScreen.lineHeight + 3, margin + boardWidth - 3, topY + 4 + GameScreen.lineHeight + 3);
        g.setColor(0);
        // The full 176x204 clip is restored so later drawing is not confined to the title area.
        g.setClip(0, 0, 176, 204);
    }

    /**
     * The fill is inset by 2 and the outline by 1, leaving the outer pixel row untouched.
     */
    public final void drawBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(0xFA8B02);
        g.fillRect(x + 2, y + 2, width - 3, height - 3);
        g.setColor(0x000000);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0x000000);
    }

    public final void drawLabel(Graphics g, String label) {
        drawBottomBar(g, label, true);
    }

    public final void drawDimLabel(Graphics g, String label) {
        drawBottomBar(g, label, false);
    }

    /**
     * highlight takes precedence, and dim only chooses the fill colour when highlight is off.
     */
    public final void drawButtonFrame(Graphics g, int x, int y, int right, int bottom, boolean dim, boolean highlight) {
        g.setColor(0x000000);
        g.drawLine(x + 7, y, right - 3, y);
        if (highlight) {
            g.setColor(0xF05400);
            g.drawLine(x + 7, y + 1, right - 3, y + 1);
            g.setColor(0xFA8B02);
        } else {
            g.setColor(0x6B8AAA);
            g.drawLine(x + 7, y + 1, right - 3, y + 1);
            if (dim) {
                g.setColor(0x649A9B);
            } else {
                g.setColor(0x4A6D90);
            }
        }

        g.fillRect(x + 7, y + 2, right - 9, bottom - 2);
        g.setColor(0x000000);
    }

    public final int getTextPadding() {
        return 3;
    }

    public final int getRowSpacing() {
        return 3;
    }

    public final int getBorderWidth() {
        return 3;
    }

    /**
     * Stages 0 to 12 map to their text keys. Any other value returns null.
     */
    public final String getStageName(int stage) {
        switch (stage) {
            case 0:
                return getText("34");
            case 1:
                return getText("33");
            case 2:
                return getText("32");
            case 3:
                return getText("31");
            case 4:
                return getText("30");
            case 5:
                return getText("29");
            case 6:
                return getText("28");
            case 7:
                return getText("27");
            case 8:
                return getText("26");
            case 9:
                return getText("25");
            case 10:
                return getText("51");
            case 11:
                return getText("24");
            case 12:
                return getText("23");
            default:
                return null;
        }
    }

    public static int effectTick = 0;
    public static int bonus;
    public static int bonusCount;
    public static int baseCount;
    public static int altBaseCount;
    public static int altBonusCount;
    public int animOffset;
    public static int camX;
    public static int camY;
    public static int scrollX;
    public static int scrollY;
    public static int bonusCounter;
    public static int budget;
    public static int energy;
    public static int ammo2;
    public static int aliveUnitCount;
    public static byte[] enemyOffsetX = new byte[40];
    public static byte[] enemyOffsetY = new byte[40];
    public static byte[] enemySpeed = new byte[40];
    public static byte[] enemyGroup = new byte[40];
    public static byte[] enemyWaypoint = new byte[40];
    public static int cooldownTicks;
    public static int projectileCount;
    public static int difficulty;
    public static int levelNumber;
    public static int mapWidth;
    public static int mapHeight3;
    public static int hudOffset = 14;
    public int buildPhase;
}
