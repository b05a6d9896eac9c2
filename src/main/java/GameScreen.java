import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/** 游戏主画布，处理输入、游戏流程、渲染与状态管理 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static Image backImage;
    public static final StringBuffer textBuffer = new StringBuffer();
    public static final StringBuffer numberBuffer = new StringBuffer();
    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;
    public int frameCount = 0;
    public int imageIndex = 0;
    public static int charWidth;
    public static int fontHeight;
    public Hashtable resourceTable = new Hashtable();
    public static Font font = Font.getFont(0, 0, 8);
    public static int lineHeight = font.getBaselinePosition() + 2;
    public static int state;
    public static int nextState;
    public static int previousState;
    public static int timeLimit = 3000;
    private static long lastFrameTime = 0L;
    public boolean busy = false;
    public static int bestScore = 9999;
    public static int keyFlags = 0;
    public static boolean muted = false;
    public static int lastKey = 0;
    public static boolean backPressed;
    public static boolean gameOver;
    public static boolean selectPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean backPressed2;
    public int margin = 0;
    public int boardWidth = 0;
    public int panelWidth = 170;
    public static RecordStore recordStore = null;
    public static RecordStore recordStore2 = null;
    public Vector highScoreNames = new Vector();
    public Vector effectQueue = new Vector();
    public static final Random random = new Random();
    public static boolean sfxEnabled;
    public static byte sfxVolume;
    private int lastSfxPriority = 0;
    private int lastSfxId = -1;
    private Player musicPlayer = null;
    private boolean isPaused;
    public static boolean musicEnabled;
    public static byte musicVolume;
    private Player effectPlayer = null;
    public LevelLoader levelLoader = null;
    public int margin2 = 5;
    public int boardWidth2 = 176 - 2 * margin2;
    public static int gridCols;
    public static int frameCounter;
    public static byte[][] grid = null;
    public LayerManager layerManager;
    public TiledLayer tileLayer;
    public static int[] effectTypes = new int[50];
    public static int[] effectX2 = new int[50];
    public static int[] effectY2 = new int[50];
    public static int[] effectFrame2 = new int[50];
    public static int[] effectDuration2 = new int[50];
    public static int effectTick = 0;
    public static int bonus;
    public static int bonusCount;
    public static int baseCount;
    public static int altBaseCount;
    public static int altBonusCount;
    public static int[] entityIds = new int[200];
    public static int[] entityData = new int[200];
    public static int[] entityWidth = new int[200];
    public static int[] entityHeight = new int[200];
    public static int[] entityGroup = new int[200];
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
    public static int[] slotPattern = {1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    public static Sprite[] entitySprites = new Sprite[200];
    public static int[] activeOrder = new int[200];
    public static int hitPoints;
    public static int ammo;
    public static int anchorX;
    public static int anchorY;
    public static int panelY;
    public static int enemyFixedX;
    public static int panelBoxWidth;
    public static boolean closing;
    public static int iconX;
    public static int iconY;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupTargetX;
    public static boolean reversing;
    public static int labelWidth;
    public static int selectedVariant;
    public static int mapHeight;
    public static int maxLevelA;
    public static int offsetA;
    public static int rangeA;
    public static int spareCount;
    public static int enemyTotal;
    public static int flashTimer;
    public static int rangeB;
    public static int alpha;
    public static int costSlotB;
    public static int iconSpriteIndex;
    public static int fireCooldown;
    public static int reloadTimer;
    public static int bulletCount;
    public static String statusMessage;
    public static boolean overlayVisible;
    public static boolean overlayClosing;
    public static int lastShot;
    public static Image bufferImage = null;
    public static Image backgroundImage = null;
    public byte flag;
    public int animOffset;
    public static int menuIndex;
    public static int optionIndex;
    public static int sceneDelay;
    public static int resultCode;
    public static int scrollH;
    public static boolean sceneClosing;
    public static int fuel;
    public static int bgY;
    public static int endCountdown;
    public static int bgHeight;
    public static boolean fullMode;
    public static int idleTimer;
    public static int textOffset;
    public static int textWidth;
    public static int lineAreaHeight;
    public static boolean reverse;
    public static int camX;
    public static int camY;
    public static int scrollX;
    public static int scrollY;
    public static int bonusCounter;
    public static int budget;
    public static int energy;
    public static int ammo2;
    public static int aliveUnitCount;
    public static int animPhase;
    public static int animTimer;
    public static int viewHalf = 80;
    public static int iconWidth;
    public static int keyRepeat = 0;
    public static int[] blockX = new int[40];
    public static int[] blockY = new int[40];
    public static byte[] enemyOffsetX = new byte[40];
    public static byte[] enemyOffsetY = new byte[40];
    public static int[] blockWidth = new int[40];
    public static int[] blockHeight = new int[40];
    public static byte[] enemyType = new byte[40];
    public static byte[] enemyState = new byte[40];
    public static byte[] enemySpeed = new byte[40];
    public static int[] enemyFixedX2 = new int[40];
    public static int[] enemyFixedY = new int[40];
    public static byte[] blockTypes = new byte[40];
    public static byte[] enemyGroup = new byte[40];
    public static byte[] enemyWaypoint = new byte[40];
    public static int[] enemyHealth = new int[40];
    public static Sprite[] enemySprites = new Sprite[40];
    public static int[] enemyStun = new int[40];
    public static int maxWaypointReached;
    public static int cooldownTicks;
    public static int animFrame;
    public static int[] waveEnemyCounts = new int[60];
    public static byte[] waveEnemyKind = new byte[60];
    public static byte[] waveSpawnA = new byte[60];
    public static byte[] waveNext = new byte[60];
    public static byte[] waveDelay = new byte[60];
    public static int projectileCount;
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
    public static int[] objIndex = new int[30];
    public static int[] effectAlpha = new int[30];
    public static int[] particleX = new int[200];
    public static int[] particleY = new int[200];
    public static int[] particleVelX = new int[200];
    public static int[] particleVelY = new int[200];
    public static int[] particleAccelX = new int[200];
    public static int[] particleAccelY = new int[200];
    public static int[] particleColor = new int[200];
    public static int[] particleSize = new int[200];
    public static int[] particleLife = new int[200];
    public static Image[] particleImages = new Image[200];
    public static int[] arcAlive = new int[200];
    public static int[] arcX = new int[200];
    public static int[] arcRadiusX = new int[200];
    public static int[] arcRadiusY = new int[200];
    public static int[] arcAngle = new int[200];
    public static int[] arcSweep = new int[200];
    public static int[] arcColor = new int[200];
    public static int[] arcTimeLeft = new int[200];
    public static boolean[] arcVisible = new boolean[200];
    public static int[] arcOwner = new int[200];
    public static int[] arcSpinPeriod = new int[200];
    public static int[] arcSpinTimer = new int[200];
    public static int[] arcSpinStep = new int[200];
    public static int[] arcBlinkOn = new int[200];
    public static int[] arcBlinkOff = new int[200];
    public static int[] arcBlinkTimer = new int[200];
    public static boolean spritesLoaded = false;
    public static boolean hasTitleItem;
    public static boolean leftPressed2;
    public static boolean rightPressed2;
    public static boolean upPressed2;
    public static boolean downPressed2;
    public static boolean firePressed;
    public static int startLevel;
    public static int currentStage;
    public static int savedProgress = 0;
    public static int selectedItem;
    public static int itemsOwned;
    public static int resultType;
    public static int stageCount;
    public static boolean dirtyA;
    public static boolean bottomBarDirty;
    public static int lastItemSlot = 14;
    public static int[] collectedItems = new int[15];
    public static int[] tileLookupB = new int[15];
    public Vector items;
    public int linesPerPage;
    public int pageIndex;
    public int pageCount;
    public int buildPhase;
    public MarkupTextRenderer textRenderer = null;
    public static int lastResult;
    public static int itemCount;
    private Vector keyCodesMain = null;
    private Vector keyCodesAlt = null;
    public static boolean fadingOut;
    public static int bottomOffset;
    public static boolean messagePending;

    /**
     * Repaints and flushes before each load so the progress display (imageIndex of frameCount)
     * advances while loading blocks. Ids must lie in 0..60 to fit images. Resource names are "/"
     * plus the id, with no extension.
     */
    private void loadImages(byte[] ids) {
        int length = ids.length;
        frameCount = length;

        for(int i = 0; i < length; ++i) {
            imageIndex = i;
            repaint();
            serviceRepaints();
            System.gc();
            images[ids[i]] = loadImage(new StringBuffer().append("/").append(ids[i]).toString());
        }

    }

    private void loadSprites() {
        playMenuMusic();
        loadImages(new byte[]{0, 10, 11, 13, 15, 17, 19, 21, 23, 25, 4, 6, 8, 7, 5, 3, 29, 31, 33, 35, 37, 39, 41, 51, 43, 45, 47, 49, 53, 55, 57, 59, 60, 58, 56, 54, 52, 50, 48, 46, 44, 42, 40, 36, 38, 34, 32, 30, 28, 26, 24, 22, 1, 9, 20, 18, 16, 14, 12});
        createSpriteArray();
        // Image 10 is a strip of 14 glyphs used by drawNumber. charWidth is the width of one cell.
        charWidth = images[10].getWidth() / 14;
        fontHeight = images[10].getHeight();
        sprites[11] = createSprite(images[11], 2, 1);
        sprites[13] = createSprite(images[13], 4, 1);
        sprites[15] = createSprite(images[15], 4, 1);
        sprites[17] = createSprite(images[17], 4, 1);
        sprites[19] = createSprite(images[19], 4, 1);
        sprites[21] = createSprite(images[21], 4, 1);
        sprites[23] = createSprite(images[23], 4, 1);
        sprites[25] = createSprite(images[25], 4, 2);
        sprites[4] = createSprite(images[4], 3, 1);
        sprites[6] = createSprite(images[6], 3, 1);
        sprites[8] = createSprite(images[8], 3, 2);
        sprites[7] = createSprite(images[7], 3, 4);
        sprites[5] = createSprite(images[5], 3, 1);
        sprites[3] = createSprite(images[3], 3, 1);
        sprites[29] = createSprite(images[29], 5, 1);
        sprites[35] = createSprite(images[35], 2, 1);
        sprites[41] = createSprite(images[41], 2, 1);
        sprites[51] = createSprite(images[51], 2, 1);
        sprites[43] = createSprite(images[43], 2, 1);
        sprites[49] = createSprite(images[49], 2, 1);
        sprites[57] = createSprite(images[57], 2, 2);
        sprites[54] = createSprite(images[54], 2, 1);
        sprites[60] = createSprite(images[60], 4, 1);
        sprites[52] = createSprite(images[52], 2, 1);
        sprites[50] = createSprite(images[50], 2, 1);
        sprites[42] = createSprite(images[42], 2, 1);
        sprites[40] = createSprite(images[40], 2, 1);
        sprites[34] = createSprite(images[34], 2, 1);
        sprites[32] = createSprite(images[32], 2, 1);
        sprites[30] = createSprite(images[30], 2, 1);
        sprites[28] = createSprite(images[28], 2, 1);
        sprites[26] = createSprite(images[26], 2, 1);
        sprites[24] = createSprite(images[24], 2, 1);
        sprites[22] = createSprite(images[22], 2, 1);
        sprites[1] = createSprite(images[1], 3, 1);
        sprites[9] = createSprite(images[9], 3, 1);
        sprites[20] = createSprite(images[20], 3, 1);
        sprites[18] = createSprite(images[18], 2, 4);
        sprites[16] = createSprite(images[16], 2, 4);
        sprites[14] = createSprite(images[14], 4, 1);
        sprites[12] = createSprite(images[12], 4, 1);
        spritesLoaded = true;
    }

    private static void createSpriteArray() {
        sprites = new Sprite[61];
    }

    /**
     * s.b holds an int count followed by that many UTF key/text pairs, scanned in order. A missing
     * key, a missing file or a read error all give null.
     */
    private String readTextResource(String resourceName) {
        InputStream stream = null;

        try {
            stream = getClass().getResourceAsStream("/s.b");
            DataInputStream data = new DataInputStream(stream);

            for(int count = data.readInt(); count > 0; --count) {
                String key = data.readUTF();
                String text = data.readUTF();
                if (key.equals(resourceName)) {
                    return text.trim();
                }
            }
            return null;
        } catch (Throwable exception) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable exception) {
                }
            }
        }
    }

    /**
     * 按 key 读取字符串资源，带缓存
     * 缓存命中直接返回，未命中读 s.b 文件后缓存
     */
    private String getText(final String key) {
        if (this.resourceTable.containsKey(key)) {
            return (String) this.resourceTable.get(key);
        }
        final String value = readTextResource(key);
        this.resourceTable.put(key, value);
        return value;
    }

    private static String getSoundPath(final int index) {
        if (index == 0) {
            return "/mu.wav";
        }
        if (index == 1) {
            return "/md.wav";
        }
        if (index == 2) {
            return "/e.wav";
        }
        if (index == 3) {
            return "/s.wav";
        }
        if (index == 4) {
            return "/b.wav";
        }
        if (index == 5) {
            return "/c.wav";
        }
        return "";
    }

    private void resetAudio() {
        stopMusic();
        playSound(0, 0);
    }

    private void playClearMusic() {
        playMusic("/mlc.mid", 1);
    }

    private void playGameOverMusic() {
        playMusic("/mgo.mid", 1);
    }

    private void playMenuMusic() {
        // Starts only when nothing is playing, so re-entering the menu does not restart the track.
        if (!isMusicPlaying()) {
            playMusic("/mm.mid", -1);
        }

    }

    /**
     * Anchor 20 is TOP|LEFT. Centering is relative to the current clip, not the screen.
     */
    private static void drawCenteredString(String text, int y, Graphics graphics) {
        int x = graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text)) / 2;
        graphics.drawString(text, x, y, 20);
    }

    private static void drawLeftString(String text, int y, Graphics graphics) {
        int x = graphics.getClipX() + 3;
        graphics.drawString(text, x, y, 20);
    }

    /**
     * The second argument is the top y of the text, despite its name. The text ends 3 px from the
     * clip's right edge.
     */
    private static void drawRightString(String text, int lineX, Graphics graphics) {
        int rightX = graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text) - 3);
        graphics.drawString(text, rightX, lineX, 20);
    }

    /** 用位图数字字体绘制文本，不在字符表中的字符只留出空隙 */
    private static void drawNumber(String text, int x, int y, Graphics graphics) {
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipW = graphics.getClipWidth();
        int oldClipH = graphics.getClipHeight();
        Image digitImage = images[10];
        int wordWidth = images[10].getWidth() / 14;
        int wordHeight = images[10].getHeight();

        for(int i = 0; i < text.length(); ++i) {
            // Glyphs sit in the strip in the order of this string, and index times cell width is
            // the offset. With 7 px cells, '3' (index 2) draws the strip 14 px to the left,
            // clipped to one cell.
            int digitIndex = "1234567890/x$%".indexOf(text.charAt(i));
            if (digitIndex < 0) {
                // Characters outside the strip advance 3 px. Drawn glyphs advance one cell plus 1
                // px.
                x += 3;
            } else {
                graphics.setClip(x, y, wordWidth, wordHeight);
                graphics.drawImage(digitImage, x - wordWidth * digitIndex, y, 20);
                x += wordWidth + 1;
            }
        }

        // The caller's clip is restored, since setClip above replaced it.
        graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Handles one-, two- and three-byte sequences; lead bytes below 224 are taken as two-byte. The
     * output is never longer than the input, so length chars suffice. The input must end on a
     * whole sequence, or the reads past the end throw.
     */
    private static String decodeUtf8(byte[] bytes) {
        int length = bytes.length;
        char[] chars = new char[length];
        int count = 0;

        for(int i = 0; i < length; ++i) {
            int codepoint = bytes[i] & 255;
            if (codepoint >= 128) {
                if (codepoint < 224) {
                    ++i;
                    codepoint = (codepoint & 31) << 6 | bytes[i] & 63;
                } else {
                    ++i;
                    // For example, E4 B8 AD gives 4<<12 | 0x38<<6 | 0x2D = 0x4E2D.
                    codepoint = (codepoint & 15) << 12 | (bytes[i] & 63) << 6;
                    ++i;
                    codepoint |= bytes[i] & 63;
                    // 跳过字节顺序标记
                    if (codepoint == 65279) {
                        continue;
                    }
                }
            }
            chars[count++] = (char)codepoint;
        }

        return new String(chars, 0, count);
    }

    /**
     * Frame loop run on the display thread through callSerially. Each pass must reschedule itself,
     * or the loop stops until something calls callSerially again.
     */
    public final void run() {
        // Once busy is set, no branch below runs and nothing is rescheduled, so the loop ends.
        if (!this.busy) {
            Thread.yield();
            // Frames are paced at 40 ms. An early call only reschedules and leaves lastFrameTime
            // untouched.
            if (System.currentTimeMillis() - lastFrameTime < 40L) {
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
            } else {
                // Game logic runs only while this canvas is the current displayable. Otherwise
                // nothing is rescheduled and the loop stops.
                if (this.busy || Display.getDisplay(GameMidlet.midlet).getCurrent() == this) {
                    switch (state) {
                        case 1:
                            // Each splash lasts 3000 ms, counted down in 40 ms steps (75 frames).
                            // A key that sets timeLimit to 0 skips it.
                            if (timeLimit > 0) {
                                timeLimit -= 40;
                            } else {
                                // The old image is dropped and collected before the next one
                                // loads, so the two need not fit in memory together.
                                backImage = null;
                                System.gc();
                                backImage = loadImage("/p.png");
                                state = 2;
                                timeLimit = 3000;
                                this.repaint();
                            }

                            Display.getDisplay(GameMidlet.midlet).callSerially(this);
                            break;
                        case 2:
                            if (timeLimit > 0) {
                                timeLimit -= 40;
                            } else {
                                backImage = null;
                                System.gc();
                                backImage = loadImage("/s.png");
                                state = 17;
                                timeLimit = 3000;
                                this.repaint();
                            }

                            Display.getDisplay(GameMidlet.midlet).callSerially(this);
                            break;
                        case 4:
                            this.updateFade();
                            this.repaint();
                            Display.getDisplay(GameMidlet.midlet).callSerially(this);
                            break;
                        case 6:
                        case 7:
                        case 8:
                        case 22:
                        case 23:
                        case 25:
                            // Falls through on purpose, so these states also repaint and
                            // reschedule like state 14.
                            this.updateCurrentState();
                            // 继续执行重绘
                        case 14:
                            this.repaint();
                            Display.getDisplay(GameMidlet.midlet).callSerially(this);
                            break;
                        case 15:
                        case 16:
                            // This branch does not reschedule itself.
                            this.handleResultState();
                            break;
                        case 17:
                            // Sprites load only once, on the first pass through state 17.
                            // loadSprites blocks while it repaints a progress display.
                            if (!spritesLoaded) {
                                this.playMenuMusic();
                                this.loadSprites();
                            }

                            if (timeLimit > 0) {
                                timeLimit -= 40;
                                Display.getDisplay(GameMidlet.midlet).callSerially(this);
                                break;
                            }

                            // Returns without rescheduling and before lastFrameTime is stamped.
                            this.handleGameEnd();
                            return;
                        default:
                            break;
                    }

                    // Stamped only after a processed frame, so the 40 ms gap is measured between
                    // real frames.
                    lastFrameTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * The flags can be true only after keyPressed has set muted. Soft keys -21 and -22 are
     * compared by absolute value, so either sign matches. Codes 48 to 56 are the digit keys '0' to
     * '8'. bestScore here holds the game action from getGameAction: 8 is FIRE, and 1, 6, 2, 5 are
     * UP, DOWN, LEFT, RIGHT.
     */
    private static void updateKeyFlags(int key) {
        backPressed = muted && Math.abs(key) == Math.abs(-21);
        gameOver = muted && Math.abs(key) == Math.abs(-22);
        selectPressed = muted && (key == 53 || bestScore == 8);
        upPressed = muted && (key == 52 || bestScore == 2);
        downPressed = muted && (key == 54 || bestScore == 5);
        leftPressed = muted && (key == 50 || bestScore == 1);
        rightPressed = muted && (key == 56 || bestScore == 6);
        backPressed2 = muted && key == 48;
    }

    private void resetKeys() {
        // 9999 matches no key code and no game action, so every flag ends false.
        bestScore = lastKey = 9999;
        updateKeyFlags(9999);
    }

    private void restartLoop() {
        this.resetKeys();
        this.repaint();
        Display.getDisplay(GameMidlet.midlet).callSerially(this);
    }

    private void handleKeyPress(int key) {
        updateKeyFlags(key);
        switch (state) {
            case 6:
            case 21:
            case 24:
                // 数字键 9、3、7、1 同时设置两个方向位
                if (key == 57) {
                    keyFlags = keyFlags | 64 | 32;
                    keyFlags &= -7;
                } else if (key == 51) {
                    keyFlags = keyFlags | 2 | 32;
                    keyFlags &= -69;
                } else if (key == 55) {
                    keyFlags = keyFlags | 64 | 4;
                    keyFlags &= -35;
                } else if (key == 49) {
                    keyFlags = keyFlags | 2 | 4;
                    keyFlags &= -97;
                } else if (key == 56 || bestScore == 6) {
                    keyFlags |= 64;
                } else if (key == 50 || bestScore == 1) {
                    keyFlags |= 2;
                } else if (key == 52 || bestScore == 2) {
                    keyFlags |= 4;
                    keyFlags &= -33;
                } else if (key == 54 || bestScore == 5) {
                    keyFlags |= 32;
                    keyFlags &= -5;
                } else if (key == 53 || bestScore == 8) {
                    // Adds rather than ORs, so a second press before bit 256 is cleared carries
                    // into 512.
                    keyFlags += 256;
                }

                // The right soft key pauses, except in states 24 and 25.
                if (gameOver && state != 24 && state != 25) {
                    this.suspendGame();
                }
                break;
            case 14:
                if (selectPressed) {
                    // A paused state resumes into 8 only if nextState is 8. Any other value
                    // resumes into 6.
                    state = nextState;
                    if (state != 8) {
                        state = 6;
                    }

                    this.restartLoop();
                }
        }

    }

    private void releaseKey(int key) {
        updateKeyFlags(key);
    }

    /**
     * muted is set first so updateKeyFlags reports this key. Soft keys skip getGameAction and keep
     * bestScore at 9999.
     */
    public final void keyPressed(int key) {
        muted = true;
        lastKey = key;
        bestScore = 9999;
        if (Math.abs(lastKey) != Math.abs(-21) && Math.abs(lastKey) != Math.abs(-22)) {
            bestScore = this.getGameAction(lastKey);
        }

        this.handleKey2(lastKey);
        this.handleKey(lastKey);
        this.handleKeyInput(lastKey);
        // The handlers run in this order. The state handler runs only while not busy.
        if (!this.busy) {
            this.handleKeyPress(lastKey);
        }
    }

    private void handleMenuKey(int key) {
        switch (state) {
            case 1:
            case 2:
            case 17:
                if (selectPressed) {
                    timeLimit = 0;
                }
                break;
            case 20:
                // The left soft key turns music and effects on, the right turns them off. Both
                // save and restart the first splash with a full 3000 ms.
                if (Math.abs(key) == Math.abs(-21)) {
                    musicEnabled = true;
                    sfxEnabled = true;
                    saveSettings();
                    state = 1;
                    timeLimit = 3000;
                }

                if (Math.abs(key) == Math.abs(-22)) {
                    musicEnabled = false;
                    sfxEnabled = false;
                    saveSettings();
                    state = 1;
                    timeLimit = 3000;
                }

                // Runs for every key in state 20, even ones that changed nothing.
                this.restartLoop();
        }

    }

    private void handleMenuSelection() {
        // Checked apart from the chain below. 0 matches none of its cases, so only this block runs
        // for it.
        if (lastResult == 0) {
            this.stopMusic();
            this.loadGame();
            dirtyA = true;
            bottomBarDirty = true;
            this.repaint();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
        }

        if (lastResult == 1) {
            if (state == 9) {
                this.stopMusic();
                this.resetGame();
            } else if (savedProgress == 0) {
                startLevel = 0;
                this.stopMusic();
                this.resetGame();
            } else {
                nextState = 9;
                state = 4;
            }
        } else if (lastResult == 2) {
            this.items = null;
            System.gc();
            this.loadText("/ins.d");
            int lineStep = lineHeight + 1;
            // The page height is 204 minus margins, a header row and a footer row, divided by the
            // line pitch. With lineHeight 14: lineStep 15, 204 − (5 + 21 + 16 + 5) = 157, and 157
            // / 15 = 10 lines.
            this.linesPerPage = (204 - (5 + (lineStep + 6) + (lineHeight + 2) + 5)) / lineStep;
            MarkupTextRenderer.reset();
            this.items = this.textRenderer.wrapText(textBuffer.toString(), 146);
            // The first two wrapped lines are kept out of paging, and the rest round up to whole
            // pages. For example, 23 items give 21 lines, which is 3 pages of 10.
            this.pageCount = (this.items.size() - 2) / this.linesPerPage + ((this.items.size() - 2) % this.linesPerPage > 0 ? 1 : 0);
            this.pageIndex = 0;
            nextState = 13;
            state = 4;
        } else if (lastResult == 3) {
            nextState = 10;
            state = 4;
        } else if (lastResult == 4) {
            state = 0;
            // busy is set before quitting so run stops rescheduling.
            this.busy = true;
            GameMidlet.quit();
        }

    }
}
