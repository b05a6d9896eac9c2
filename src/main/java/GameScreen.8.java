import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * MIDP {@link GameCanvas} of the game.
 *
 * <p>The class uses the arrays below directly instead of helper objects.
 * Each related group of arrays describes one kind of live object, indexed
 * by slot.  A slot whose first array holds {@code -1979} is free.</p>
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public static Image backImage;
    public static final StringBuffer textBuffer = new StringBuffer();
    public static Sprite[] sprites = null;
    public Hashtable lookupTable = new Hashtable();
    public static int fontHeight = font.getBaselinePosition() + 2;
    public static int state;
    public static int nextState;
    public static int previousState;
    public static boolean muted = false;
    public static int lastKey = 0;
    public static boolean backPressed;
    public static boolean gameOver;
    public static boolean downPressed;

    public int scrollX2 = 0;
    public int scrollY2 = 0;

    public int panelWidth = 170;
    public Vector highScoreNames = new Vector();

    private Player musicPlayer = null;
    private boolean isPaused;

    public LevelLoader levelLoader = null;

    public int margin = 5;
    /**
     * 176 - 2 * 5 = 166.
     */
    public int boardWidth = 176 - 2 * margin;

    public static byte[][] levelBytes = null;
    public static int[] statValues = new int[50];

    public static int ctr = 0;
    public static int bonus;
    public static int ctr2;
    public static int ctr3;

    /** Position and style of the units that fire objects. */
    public static int[] unitX = new int[200];
    public static int[] unitY = new int[200];
    public static int[] unitStyle = new int[200];

    public static int health;
    public static int ammo;
    public static int x;
    public static int y;
    public static int remainingEnemies;
    public static int x2;
    public static int y2;
    public static int loadingStage;
    public static int y1;
    public static int animationFrame;
    public static int x1;
    public static int shockwaveLifetime;
    public static int y3;
    public static int targetCount;
    public static int mapBottomY;
    public static int enemySpeed;
    public static int scriptIndex;
    public static int objectAlpha;
    public static int turretCooldown;
    public static int turretMinAngle;
    public static int turretMaxAngle;
    public int slotType;
    public static int x3;
    public static int y4;
    public static int z3;
    public static int x4;
    public static int y6;
    public static int turretCenterAngle;
    public static int turretAngle;
    public static int turretRange;
    public static int turretDelay;
    public static int turretTimer;
    public static int scrollX;
    public static int scrollY;
    public static int roundCounter;
    public static int energy;
    public static int ammo2;

    /** Enemy blocks; a free slot has blockX == -1979. */
    public static int[] blockX = new int[40];
    public static int[] blockY = new int[40];
    public static int[] blockWidth = new int[40];
    public static int[] blockHeight = new int[40];
    public static byte[] blockKind = new byte[40];
    public static int maxWaypointReached;

    /** Moving objects (shots); a free slot has objectType == -1979. */
    public static int[] objectType = new int[30];
    public static int[] objectStartX = new int[30];
    public static int[] objectStartY = new int[30];
    public static int[] objectTargetX = new int[30];
    public static int[] objectTargetY = new int[30];
    public static int[] objectProgress = new int[30];
    public static int[] objectX = new int[30];
    public static int[] objectY = new int[30];
    public static int[] objectSpeed = new int[30];
    public static int[] objectPower = new int[30];
    public static int[] objectSource = new int[30];
    public static int[] objectTarget = new int[30];

    /** Particles; a free slot has particleX == -1979. */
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

    /** Arcs; a free slot has arcX == -1979. */
    public static int[] arcX = new int[200];
    public static int[] arcY = new int[200];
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

    public static boolean hasTitleItem;
    public static int difficulty;
    public static int levelNumber;
    public static int maxLevel = 0;
    public static boolean dirtyA;
    public static boolean bottomBarDirty;
    public static int hudOffset = 14;
    public static int[] collectedItems = new int[15];
    public int buildPhase;
    public MarkupTextRenderer buffer = null;
    public static int selectedItem;
    public static int menuOffset;
    private Vector keyCodesMain = null;
    private Vector keyCodesAlt = null;
    public static boolean fadingOut;
    public static int bottomOffset;
    public static boolean messagePending;

    public GameScreen() {
        super(false);
        setFullScreenMode(true);

        buffer = new MarkupTextRenderer();
        buffer.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Line spacing equals fontHeight, which is the baseline plus 2.
        buffer.leading = fontHeight;

        selectedItem = 0;
        menuOffset = 0;

        setDefaults();
        loadSettings();

        keyCodesMain = new Vector();
        keyCodesMain.addElement(getText("38"));
        keyCodesMain.addElement(getText("37"));
        keyCodesMain.addElement(getText("40"));
        keyCodesMain.addElement(getText("39"));
        keyCodesMain.addElement(getText("42"));

        keyCodesAlt = new Vector();
        keyCodesAlt.addElement(getText("38"));
        keyCodesAlt.addElement(getText("43"));
        keyCodesAlt.addElement(getText("39"));
        keyCodesAlt.addElement(getText("44"));

        resetHighScores();
        readHighScores();

        state = 1;
        state = 20;
    }

    @Override
    public final void showNotify() {
        repaint();
        serviceRepaints();
        Display.getDisplay(GameMidlet.midlet).callSerially(this);
    }

    @Override
    public final void hideNotify() {
        // Only play state 6 is suspended. Both bars are marked dirty so they are redrawn on
        // return.
        if (state == 6) {
            dirtyA = true;
            bottomBarDirty = true;
            suspendGame();
        }
    }

    private void resetGame() {
        prepareNewGame();
        nextState = 6;
    }

    private void prepareNewGame() {
        stopMusic();
        levelNumber = 0;
        roundCounter = 0;
        messagePending = false;
        dirtyA = true;
        bottomBarDirty = true;

        beginLoading();
    }

    private void beginLoading() {
        System.gc();
        initLevel();
        // State 14 lasts while the level is prepared; the caller's nextState decides what follows.
        state = 14;

        repaint();
        Display.getDisplay(GameMidlet.midlet).callSerially(this);
    }

    private void handleGameEnd() {
        hasTitleItem = hasSave();
        // Item 0 depends on a save, so without one the cursor moves to item 1.
        if (selectedItem == 0 && !hasTitleItem) {
            selectedItem = 1;
        }

        playMenuMusic();

        startFadeIn();
        nextState = 3;
        repaint();
        serviceRepaints();
        Display.getDisplay(GameMidlet.midlet).callSerially(this);
    }

    private void suspendGame() {
        selectedItem = 0;
        previousState = state;

        // States 21 and 23 resume as 8 when ammo is 2 and as 6 otherwise. The 8 set here is not
        // matched by the second check.
        if ((previousState == 21 || previousState == 23) && ammo == 2) {
            previousState = 8;
        }

        if (previousState == 21 || previousState == 23) {
            previousState = 6;
        }

        startFadeIn();
        nextState = 18;
        repaint();
        Display.getDisplay(GameMidlet.midlet).callSerially(this);
    }

    private static void clearObjectSlots(Object[] slots) {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = null;
        }
    }

    // -----------------------------------------------------------------
    // Basic helpers for the int[] slot arrays.
    // -----------------------------------------------------------------

    private static void clearIntSlots(int[] slots) {
        // -1979 is the free marker that all slot code checks.
        int length = slots.length;
        for (int i = 0; i < length; i++) {
            slots[i] = -1979;
        }
    }

    private static int countUsedSlots(int[] slots) {
        int count = 0;
        for (int value : slots) {
            if (value != -1979) {
                count++;
            }
        }
        return count;
    }

    private static void swapSlots(int[] slots, int first, int second) {
        int temp = slots[first];
        slots[first] = slots[second];
        slots[second] = temp;
    }

    /**
     * Moves used values to the front in their order and marks the rest free. It touches one array
     * only, so in a group of parallel arrays every array must be moved the same way to keep the
     * slots linked.
     */
    private static void compactSlots(int[] slots) {
        int write = 0;
        int length = slots.length;
        for (int read = 0; read < length; read++) {
            if (slots[read] != -1979) {
                if (write != read) {
                    slots[write] = slots[read];
                    slots[read] = -1979;
                }
                write++;
            }
        }
    }

    /**
     * Returns the lowest free index, or -1 when full. The spawn methods search from the top
     * instead.
     */
    private static int findFreeSlot(int[] slots) {
        int length = slots.length;
        for (int i = 0; i < length; i++) {
            if (slots[i] == -1979) {
                return i;
            }
        }
        return -1;
    }

    private void resetEffects() {
        resetParticles();
        resetArcs();
        clearIntSlots(collectedItems);
        loadLevel(difficulty);
    }

    private void initLevel() {
        buildPhase = -1979;
        resetWaveData();
        resetEnemies();
        resetEffects();
        resetMoves();
        resetView();
        resetObjects();
        resetLayout();
        initLayout();
        resetProjectiles();
        clearEffects();
        dirtyA = true;
        bottomBarDirty = true;
    }

    /**
     * State 4 is the fade itself. Callers set nextState after this call to choose where the fade
     * ends.
     */
    private static void startFadeIn() {
        bottomOffset = -25;
        fadingOut = false;
        state = 4;
    }

    /**
     * Returns null for a difficulty outside 0 to 3, and then nothing is loaded.
     */
    private String loadLevelFile() {
        String path = null;
        switch (difficulty) {
            case 0:
                path = "/6.d";
                break;
            case 1:
                path = "/8.d";
                break;
            case 2:
                path = "/10.d";
                break;
            case 3:
                path = "/12.d";
                break;
            default:
                break;
        }
        if (path != null) {
            loadText(path);
        }
        return path;
    }

    /**
     * Returns null when this difficulty and stage have no text, and callers then skip the page.
     * /3.d and /4.d are shared, and each difficulty reaches them at its own stage numbers.
     */
    private String loadStageFile(int stage) {
        String path = null;
        switch (difficulty) {
            case 0:
                switch (stage) {
                    case 0:
                        path = "/1.d";
                        break;
                    case 20:
                        path = "/3.d";
                        break;
                    case 22:
                        path = "/4.d";
                        break;
                    case 36:
                        path = "/5.d";
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (stage) {
                    case 0:
                        path = "/7.d";
                        break;
                    case 24:
                        path = "/3.d";
                        break;
                    case 27:
                        path = "/4.d";
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (stage) {
                    case 0:
                        path = "/9.d";
                        break;
                    case 19:
                        path = "/3.d";
                        break;
                    case 22:
                        path = "/4.d";
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (stage) {
                    case 0:
                        path = "/11.d";
                        break;
                    case 18:
                        path = "/3.d";
                        break;
                    case 20:
                        path = "/4.d";
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (path != null) {
            loadText(path);
        }
        return path;
    }

    private void checkLevelProgress() {
        // Checked first, so with no energy left the game-over text is shown even if the wave was
        // cleared.
        if (energy <= 0) {
            nextState = 16;
            loadText("13.d");
            playGameOverMusic();
            buildPage(false);
            return;
        }

        // The wave ends when no enemy block is left and no effect is still running.
        if (countUsedSlots(blockX) == 0 && countActiveEffects() == 0) {
            clearEffects();
            // Items collected minus maxWaypointReached; only a positive value can lead to state 8.
            bonus = countUsedSlots(collectedItems) - maxWaypointReached;
            int waveResult;
            if ((waveResult = loadNextWave()) == -1) {
                // -1 means no waves remain. Difficulties 0 to 2 go on to state 7, which raises the
                // difficulty, and difficulty 3 ends in state 15.
                nextState = difficulty < 3 ? 7 : 15;
                loadLevelFile();
                playClearMusic();
                buildPage(false);
                return;
            }

            if (waveResult != 0) {
                resetProjectiles();
                boolean useText = false;
                if (difficulty == 0 && levelNumber == 0) {
                    loadText("2.d");
                } else if (difficulty == 0 && levelNumber == 1) {
                    loadText("14.d");
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append(getText("57").toLowerCase());
                    useText = true;
                }
                // State 8 is chosen only with a positive bonus and either ammo2 below 75 or energy
                // below 100.
                nextState = bonus > 0 && (ammo2 < 75 || energy < 100) ? 8 : 6;
                levelNumber++;
                previousState = nextState;
                // Kept for state 6, which loads the stage text for this value on the next tick if
                // one exists.
                buildPhase = waveResult;
                buildPage(useText);
                saveGame();
                dirtyA = true;
                bottomBarDirty = true;
                return;
            }

            saveGame();
            // A result of 0 is stored too, and stage 0 has a text file for every difficulty.
            buildPhase = waveResult;
        }
    }

    private void handleResultState() {
        switch (state) {
            case 15:
            case 16:
                deleteSave();
                handleGameEnd();
                // Replaces the choice made in handleGameEnd: item 0 only when a save exists.
                selectedItem = hasTitleItem ? 0 : 1;
                break;
            default:
                break;
        }
    }

    private void updateCurrentState() {
        switch (state) {
            case 6:
                // -1979 means no stage text is pending. A stage value without a file is cleared,
                // and play goes on in the same tick.
                if (buildPhase != -1979) {
                    if (loadStageFile(buildPhase) != null) {
                        buildPhase = -1979;
                        nextState = 6;
                        buildPage(false);
                        return;
                    }
                    buildPhase = -1979;
                } else if (messagePending) {
                    textBuffer.setLength(0);
                    textBuffer.append(getText("4"));
                    messagePending = false;
                    nextState = 6;
                    buildPage(true);
                }
                updateShots();
                updateEntities();
                checkLevelProgress();
                moveEnemies();
                updateObjects();
                updateEffects();
                updateParticles();
                updateArcs();
                break;
            case 7:
                difficulty++;
                // maxLevel is raised and saved only when a new difficulty is reached.
                if (maxLevel < difficulty) {
                    maxLevel = difficulty;
                    saveSettings();
                }
                levelNumber = 0;
                nextState = 6;
                beginLoading();
                return;
            case 8:
                initWaveScale();
                enterScreen(2);
                return;
            case 22:
            case 23:
                animate();
                return;
            case 25:
                updateOverlay();
                return;
            default:
                break;
        }
    }

    private void updateFade() {
        if (!fadingOut) {
            // The fade moves the bar 5 pixels per tick; from -25 it reaches 10 after 7 ticks, and
            // then the state switches to nextState. Fading out runs back down to -37 before
            // switching.
            bottomOffset += 5;
            bottomBarDirty = true;
            if (bottomOffset >= 10) {
                fadingOut = true;
                state = nextState;
            }
        } else {
            bottomOffset -= 5;
            bottomBarDirty = true;
            if (bottomOffset <= -37) {
                fadingOut = false;
                state = nextState;
            }
        }
        // State 11 hands the display to the level loader and goes to state 0.
        if (state == 11) {
            state = 0;
            initMenu();
            Display.getDisplay(GameMidlet.midlet).setCurrent(levelLoader);
            levelLoader.start();
            Thread.yield();
        }
    }

    /**
     * Moves every object toward its target. On arrival the target is damaged
     * (type 5 also damages every enemy in the area around its start point).
     */
    private void updateObjects() {
        for (int i = 0; i < 30; i++) {
            if (objectType[i] == -1979) {
                continue;
            }

            if (objectX[i] == objectTargetX[i] && objectY[i] == objectTargetY[i]) {
                // Arrival needs an exact match of both coordinates. The slot is freed right after
                // the damage, so each object hits at most once.
                damageEnemy(objectTarget[i], objectType[i], objectPower[i]);

                if (objectType[i] == 5) {
                    int enemy = objectTarget[i];
                    // Splash damage for type 5 uses a box centred on the start point, with
                    // half-sizes equal to the travel vector. Start (100,50) and target (120,60)
                    // give the box (80,40)-(120,60). Each search passes the last hit plus one, so
                    // the loop moves forward through the enemy slots and ends when -1 comes back.
                    while ((enemy = findEnemyInArea(objectStartX[i] - (objectTargetX[i] - objectStartX[i]),
                            objectStartY[i] - (objectTargetY[i] - objectStartY[i]),
                            objectStartX[i] + (objectTargetX[i] - objectStartX[i]),
                            objectStartY[i] + (objectTargetY[i] - objectStartY[i]), 3, enemy + 1)) != -1) {
                        damageEnemy(enemy, objectType[i], objectPower[i]);
                    }
                }
                objectType[i] = -1979;
                continue;
            }

            // Homing objects follow the centre of their target block.
            if ((objectType[i] == 2 || objectType[i] == 3 || objectType[i] == 4)
                    && blockX[objectTarget[i]] != -1979) {
                objectTargetX[i] = blockX[objectTarget[i]] + blockWidth[objectTarget[i]] / 2;
                objectTargetY[i] = blockY[objectTarget[i]] + blockHeight[objectTarget[i]] / 2;
                // Types 2 and 3 leave a trail particle. Its sign follows which side of the start
                // the object is on, and its size is a random multiple of 4 times the speed, in
                // tenths of a pixel per tick.
                if (objectType[i] != 4) {
                    int velocityX = randomAbsInt(3) * 4
                            * (objectStartX[i] - objectX[i] > 0 ? objectSpeed[i] : -objectSpeed[i]);
                    int velocityY = randomAbsInt(3) * 4
                            * (objectStartY[i] - objectY[i] > 0 ? objectSpeed[i] : -objectSpeed[i]);
                    spawnParticle(objectX[i], objectY[i], velocityX, velocityY, velocityX <= 0 ? -1 : 1,
                            velocityY <= 0 ? -1 : 1, 2 + randomAbsInt(1), 16759127);
                }
            }

            // This runs only while the object is more than 10 pixels right of its start. It draws
            // a full ellipse around the start, with radii equal to the distance travelled, visible
            // for 3 ticks.
            if (objectType[i] == 5 && objectX[i] - objectStartX[i] > 10) {
                spawnArc(objectStartX[i], objectStartY[i], objectX[i] - objectStartX[i],
                        objectY[i] - objectStartY[i], 0, 360, 65535, 3, true);
            }

            // A type 4 object whose target block is gone is dropped before it can arrive.
            if (objectType[i] == 4 && blockX[objectTarget[i]] == -1979) {
                objectType[i] = -1979;
            }

            objectProgress[i] += objectSpeed[i];

            // Type 4 never moves in between. It stays at its start until progress reaches 15, then
            // jumps to the target, and the arrival check on the next tick deals the damage. With
            // speed 5 it jumps on the third tick and hits on the fourth.
            if (objectType[i] != 4) {
                interpolateProjectile(i, objectProgress[i]);
            }

            if (objectType[i] != 4 || objectProgress[i] < 15) {
                continue;
            }

            objectX[i] = objectTargetX[i];
            objectY[i] = objectTargetY[i];
        }
    }

    private static void drawObjects(Graphics graphics) {
        for (int i = 0; i < 30; i++) {
            switch (objectType[i]) {
                case 1: {
                    int offsetX;
                    int offsetY;
                    // Type 1 is drawn at its source unit, not at objectX/objectY. The offset picks
                    // a spot on the unit by the direction of travel from the start, with a shifted
                    // spot for unit style 2.
                    if (objectX[i] > objectStartX[i]) {
                        if (objectY[i] > objectStartY[i]) {
                            offsetX = 21;
                            offsetY = 15;
                        } else if (unitStyle[objectSource[i]] == 2) {
                            offsetX = 23;
                            offsetY = 4;
                        } else {
                            offsetX = 26;
                            offsetY = 7;
                        }
                    } else if (objectY[i] > objectStartY[i]) {
                        offsetX = 9;
                        offsetY = 15;
                    } else {
                        offsetX = unitStyle[objectSource[i]] == 2 ? 2 : 5;
                        offsetY = 5;
                    }
                    if (isOnScreen(unitX[objectSource[i]] + offsetX, unitY[objectSource[i]] + offsetY, 6, 7)) {
                        // The frame cycles through 3 by ticks elapsed (progress / speed), so a
                        // type 1 object must not have a speed of 0.
                        sprites[20].setFrame(objectProgress[i] / objectSpeed[i] % 3);
                        sprites[20].setPosition(unitX[objectSource[i]] - scrollX + offsetX,
                                unitY[objectSource[i]] - scrollY + hudOffset + offsetY);
                        sprites[20].paint(graphics);
                    }
                    break;
                }
                case 2:
                    if (isOnScreen(objectX[i] - 3, objectY[i] - 3, 7, 7)) {
                        sprites[1].setFrame(unitStyle[objectSource[i]]);
                        sprites[1].setPosition(objectX[i] - scrollX - 3, objectY[i] - scrollY + hudOffset - 3);
                        sprites[1].paint(graphics);
                    }
                    break;
                case 3:
                    if (isOnScreen(objectX[i] - 3, objectY[i] - 3, 7, 7)) {
                        sprites[9].setFrame(unitStyle[objectSource[i]]);
                        sprites[9].setPosition(objectX[i] - scrollX - 3, objectY[i] - scrollY + hudOffset + 3);
                        sprites[9].paint(graphics);
                    }
                    break;
                case 4:
                    for (int j = 0; j <= unitStyle[i]; j++) {
                        drawSketchLine(graphics, 8, objectStartX[i] - scrollX, objectStartY[i] - scrollY + hudOffset,
                                objectTargetX[i] - scrollX, objectTargetY[i] - scrollY + hudOffset, 16759127,
                                16777215);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void resetParticles() {
        clearIntSlots(particleX);
        // Dropping the image references lets runGc reclaim them.
        clearObjectSlots(particleImages);
        runGc();
    }

    private static int spawnParticle(int x, int y, int velocityX, int velocityY, int accelerationX, int accelerationY, int size, int color) {
        // Searches from the last slot down. When all 200 are in use the particle is dropped and -1
        // is returned.
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] == -1979) {
                particleX[i] = x;
                particleY[i] = y;
                particleVelX[i] = velocityX;
                particleVelY[i] = velocityY;
                particleAccelX[i] = accelerationX;
                particleAccelY[i] = accelerationY;
                particleSize[i] = size;
                particleColor[i] = color;
                // A particle lives 3 or more ticks; its slot is freed on the tick after life
                // reaches 0.
                particleLife[i] = 3 + randomAbsInt(1);
                particleImages[i] = null;
                return i;
            }
        }
        return -1;
    }

    private static void updateParticles() {
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] == -1979) {
                continue;
            }
            if (particleLife[i] <= 0) {
                particleX[i] = -1979;
                continue;
            }
            particleLife[i]--;
            // Velocity is in tenths of a pixel per tick and is applied before acceleration changes
            // it. Integer division truncates toward zero, so a velocity between -9 and 9 moves
            // nothing. With velocity 24 and acceleration 1, the particle moves 2 pixels and its
            // velocity becomes 25.
            particleX[i] += particleVelX[i] / 10;
            particleY[i] += particleVelY[i] / 10;
            particleVelX[i] += particleAccelX[i];
            particleVelY[i] += particleAccelY[i];
        }
    }

    private static void drawParticles(Graphics graphics) {
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] == -1979) {
                continue;
            }
            if (particleImages[i] != null) {
                // Anchor 3 is HCENTER | VCENTER, so the image is centred on the point.
                graphics.drawImage(particleImages[i], particleX[i], particleY[i], 3);
            } else {
                graphics.setColor(particleColor[i]);
                // The square is centred on the particle by subtracting half its size.
                graphics.fillRect(particleX[i] - scrollX - particleSize[i] / 2, particleY[i] - scrollY + hudOffset - particleSize[i] / 2, particleSize[i], particleSize[i]);
            }
        }
    }

    private static void resetArcs() {
        clearIntSlots(arcX);
        runGc();
    }

    private static int spawnArc(int x, int y, int radiusX, int radiusY, int startAngle, int arcSpan, int color, int ticksToLive, boolean visible) {
        for (int i = arcX.length - 1; i >= 0; i--) {
            if (arcX[i] == -1979) {
                arcX[i] = x;
                arcY[i] = y;
                arcRadiusX[i] = radiusX;
                arcRadiusY[i] = radiusY;
                arcAngle[i] = startAngle;
                arcSweep[i] = arcSpan;
                arcColor[i] = color;
                arcTimeLeft[i] = ticksToLive;
                arcVisible[i] = visible;
                // Owner, spin and blink are reset so a reused slot does not inherit settings from
                // the arc that held it before.
                arcOwner[i] = -1979;
                arcSpinTimer[i] = -1979;
                arcBlinkTimer[i] = -1979;
                return i;
            }
        }
        return -1;
    }

    private static void setArcSpin(int arc, int interval, int angleStep) {
        arcSpinPeriod[arc] = interval;
        // This also sets the blink-off length to the same interval.
        arcBlinkOff[arc] = arcSpinPeriod[arc];
        arcSpinStep[arc] = angleStep;
        arcSpinTimer[arc] = arcSpinPeriod[arc];
    }

    private static void updateArcs() {
        for (int i = arcX.length - 1; i >= 0; i--) {
            if (arcX[i] == -1979) {
                continue;
            }

            // A time of -1979 means the arc never expires. Otherwise the time counts down only
            // while the arc is visible, so a blinking arc stays alive for more ticks than its time
            // value.
            if (arcTimeLeft[i] != -1979) {
                if (arcTimeLeft[i] <= 0) {
                    arcX[i] = -1979;
                    continue;
                }

                if (arcVisible[i]) {
                    arcTimeLeft[i]--;
                }
            }

            // -1979 disables blinking. On each toggle the timer reloads from the on or off length
            // of the new state.
            if (arcBlinkTimer[i] != -1979 && --arcBlinkTimer[i] <= 0) {
                arcVisible[i] = !arcVisible[i];
                arcBlinkTimer[i] = (arcVisible[i] ? arcBlinkOn : arcBlinkOff)[i];
            }

            if (arcSpinTimer[i] == -1979) {
                continue;
            }
            if (--arcSpinTimer[i] > 0) {
                continue;
            }
            // A step of 0 means a random new angle.
            if (arcSpinStep[i] == 0) {
                arcAngle[i] = randomAbsInt(360);
            } else {
                // Wraps at 360. Java's % keeps the sign, so a negative step can give a negative
                // angle, which drawArc also accepts.
                arcAngle[i] = (arcAngle[i] + arcSpinStep[i]) % 360;
            }

            arcSpinTimer[i] = arcSpinPeriod[i];
        }
    }

    private static void drawArcs(Graphics graphics) {
        for (int i = arcX.length - 1; i >= 0; i--) {
            if (arcX[i] == -1979 || !arcVisible[i]) {
                continue;
            }
            graphics.setColor(arcColor[i]);
            // drawArc takes the bounding box: the top-left is the centre minus the radii and the
            // size is twice the radii, so radii 20 and 10 give a 40x20 box.
            graphics.drawArc(arcX[i] - arcRadiusX[i] - scrollX, arcY[i] - arcRadiusY[i] - scrollY + hudOffset, arcRadiusX[i] * 2, arcRadiusY[i] * 2, arcAngle[i], arcSweep[i]);
        }
    }

    private static void setArcOwner(int owner, int arc) {
        arcOwner[arc] = owner;
    }

    private static void clearArcsOwnedBy(int owner) {
        for (int i = arcX.length - 1; i >= 0; i--) {
            // Arcs without an owner hold -1979 here, so passing -1979 frees every one of them.
            if (arcOwner[i] == owner) {
                arcX[i] = -1979;
            }
        }
    }

}
