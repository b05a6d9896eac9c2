/*
 * Runs the whole game on one full-screen canvas, driven by a loop that callSerially reposts at
 * most once every 40 ms. Each tick advances whatever the static state selects, then repaints. Key
 * presses and releases set shared flags and a bit mask, which the menus, the build panel, the
 * dialog and the play loop read on their next turn. A play tick takes cursor input, steps the
 * units, checks for a cleared wave, moves enemies, then steps shots, effects, particles and arcs,
 * all kept in parallel static arrays. Settings and the saved game go to record stores, and high
 * scores are read from one.
 */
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

import javax.microedition.lcdui.Display;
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
 * 游戏主画布，处理输入、游戏流程、渲染与状态管理
 *
 * The game's MIDP {@link GameCanvas}, for a fixed 176x204 display. The static state selects what
 * paint draws and how the key handlers react, and state 4 is a transition toward nextState. This
 * class also owns saving and loading, high scores, sound and menu drawing.
 *
 * <p>The world state lives in fixed-size parallel static arrays instead of helper objects: 40
 * enemy slots, 30 shot slots, 50 effect slots, 200 entity slots and 60 wave entries. Each related
 * group of arrays describes one kind of live object, indexed by slot, and a slot whose first array
 * holds {@code -1979} is free. Map cells are 20 pixels.</p>
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Full-screen picture centred behind the splash, loading and menu screens. run sets it to null
     * and collects garbage before loading the next picture, so the old and new images are never
     * held at the same time.
     */
    public static Image backImage;
    /**
     * Shared scratch text. loadText leaves decoded file contents here, and openDialog, the
     * instructions page and the panel message wrap it. Many draw methods clear and refill it, so
     * its contents last only until the next such call.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    /**
     * Scratch buffer for the HUD badges, kept apart from textBuffer so that drawing the bars
     * cannot overwrite text still waiting to be wrapped.
     */
    public static final StringBuffer numberBuffer = new StringBuffer();
    /**
     * Indexed by resource id 0..60. loadImages stores each image at its id, and any id that is
     * never loaded, or fails to load, stays null.
     */
    public static Image[] images = new Image[61];
    /**
     * Built by createSpriteArray with the same indices as images, and only the indices that
     * loadSprites assigns hold a Sprite. These Sprite objects are shared, so every drawer sets
     * frame and position just before painting.
     */
    public static Sprite[] sprites = null;
    /**
     * Progress of loadImages for the state 17 bar: loadCount images in all, and loadIndex is the
     * zero-based one being loaded.
     */
    public int loadCount = 0;
    public int loadIndex = 0;
    /**
     * Width of one glyph cell in image 10, and its height. drawNumber, and every layout that sizes
     * digit text as length * (digitWidth + 1), depend on them, so they are valid only after
     * loadSprites.
     */
    public static int digitWidth;
    public static int digitHeight;
    /**
     * Cache used only by getText. readTextResource bypasses it and rereads the resource file on
     * every call.
     */
    public Hashtable resourceTable = new Hashtable();
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Row pitch for text: the small font's baseline plus 2. Menus, panels, the dialog and the text
     * renderer all lay out their rows from it.
     */
    public static int lineHeight = font.getBaselinePosition() + 2;
    /**
     * Selects what run advances, what paint draws and how each key handler reacts. State 4
     * animates a transition and then copies nextState into state. previousState records where to
     * resume after the pause menu.
     */
    public static int state;
    public static int nextState;
    public static int previousState;
    /**
     * Splash countdown in milliseconds. run subtracts 40 per tick, so 3000 lasts 75 ticks, and a
     * select key sets it to 0 to skip the rest.
     */
    public static int timeLimit = 3000;
    /**
     * Time of the last tick that did work. run reposts itself without doing anything until 40 ms
     * have passed since then.
     */
    private static long lastFrameTime = 0L;
    /**
     * When true, run does nothing and keyPressed skips handlePlayKey. It is set when quitting.
     */
    public boolean busy = false;
    /**
     * Game action of the current key from getGameAction, or 9999 for none. 9999 equals no action
     * constant, so it never matches a direction or fire.
     */
    public static int gameAction = 9999;
    /**
     * Bit mask of held directions and fire, using GameCanvas's *_PRESSED constants. handlePlayKey
     * sets bits, keyReleased clears them, and updateInput reads them each tick.
     */
    public static int keyFlags = 0;
    /**
     * True from keyPressed until keyReleased. While it is false, updateKeyFlags reports no key,
     * and updateInput uses it for key repeat.
     */
    public static boolean keyHeld = false;
    public static int lastKey = 0;
    /**
     * One-shot flags recomputed by updateKeyFlags for the key being handled. Each handler calls
     * updateKeyFlags first and then reads them.
     */
    public static boolean backPressed;
    public static boolean rightSoftPressed;
    public static boolean selectPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean zeroPressed;
    /**
     * Left inset and total side margin shared by the message bar and the menu rows.
     * clearBackground sets them to 22 and 44.
     */
    public int panelLeft = 0;
    public int panelMargins = 0;
    public int panelWidth = 170;
    /**
     * Store "A" holds the settings record and store "C" the saved game. Each store is opened and
     * closed around every access.
     */
    public static RecordStore recordStore = null;
    public static RecordStore saveStore = null;
    /**
     * Parallel vectors of high-score names (String) and scores (Integer). Every change must be
     * made to both at the same index.
     */
    public Vector highScoreNames = new Vector();
    public Vector highScoreValues = new Vector();
    public static final Random random = new Random();
    /**
     * Sound-effect switch and level 0..100, changed in steps of 5 and saved with the settings.
     */
    public static boolean sfxEnabled;
    public static byte sfxVolume;
    /**
     * Priority and id of the last effect started. playSound compares against them to decide
     * whether to interrupt a sound and whether the player can be reused.
     */
    private int lastSfxPriority = 0;
    private int lastSfxId = -1;
    private Player sfxPlayer = null;
    /**
     * Set by playerUpdate while the effect player runs. In this class only sfxPlayer registers the
     * listener, so music never changes it.
     */
    private boolean sfxPlaying;
    public static boolean musicEnabled;
    /**
     * Music switch and VolumeControl level 0..100, changed in steps of 5.
     */
    public static byte musicVolume;
    /**
     * Current music player, or null when none is loaded. playMusic always stops the old one first.
     */
    private Player musicPlayer = null;
    public LevelLoader levelLoader = null;
    /**
     * Side margin of the level-loader frame. boardWidth is the width between the margins, 176 - 10
     * = 166.
     */
    public int margin = 5;
    public int boardWidth = 176 - 2 * margin;
    /**
     * Grid size in 20-pixel cells, computed by initGrid from the map's pixel size.
     */
    public static int gridWidth;
    public static int gridHeight;
    /**
     * Per-cell flags indexed [x][y]. Layer 1 of the level file fills it, placeObject writes 2
     * under a new unit and sellObject writes 0. canPlaceTower treats cells holding 1 or 2 as
     * blocking.
     */
    public static byte[][] grid = null;
    public LayerManager layerManager;
    public TiledLayer tileLayer;
    /**
     * Effect slots. effectType -1979 marks a free slot and the type picks the sprite in
     * paintEffects. An effectFrame below 0 is a start delay during which nothing is drawn.
     */
    public static int[] effectType = new int[50];
    public static int[] effectX = new int[50];
    public static int[] effectY = new int[50];
    public static int[] effectFrame = new int[50];
    public static int[] effectDuration = new int[50];
    /**
     * Counts ticks so that updateEffects advances frames once every three ticks.
     */
    public static int effectTick = 0;
    /**
     * Upper bound on how many units may be ordered in the orders panel. checkLevelProgress sets it
     * from the waypoints the enemies did not reach.
     */
    public static int bonus;
    /**
     * Units of energy and capacity chosen in the orders panel, and their unit prices. commitOrders
     * charges for them and applies them.
     */
    public static int energyOrder;
    public static int capacityOrder;
    public static int energyPrice;
    public static int capacityPrice;
    /**
     * Unit slots, 200 in all. An entityX of -1979 marks a free slot, and every other entity array
     * is read at the same index.
     */
    public static int[] entityX = new int[200];
    public static int[] entityY = new int[200];
    public static int[] entityWidth = new int[200];
    public static int[] entityHeight = new int[200];
    /**
     * Sprite row for a unit's direction. paintEntities uses frame level + facing * 3, so each row
     * holds three level frames.
     */
    public static int[] entityFacing = new int[200];
    public static int[] entityKind = new int[200];
    public static int[] entityLevel = new int[200];
    public static int[] entityRange = new int[200];
    public static int[] entityDamage = new int[200];
    public static int[] entityInterval = new int[200];
    public static int[] entityTimer = new int[200];
    public static int[] entityShotSpeed = new int[200];
    /**
     * Load of a unit. Kind 0 adds this to power, and every other kind subtracts it.
     */
    public static int[] entityLoad = new int[200];
    /**
     * Enemy group the unit can hit. 3 matches any group in findEnemyInArea.
     */
    public static int[] entityTargetGroup = new int[200];
    /**
     * Ticks left before a new unit acts or is drawn. It is set to 12 on placement.
     */
    public static int[] entityDelay = new int[200];
    /**
     * For kinds 4 and 5, true while the unit charges before a shot. updateEntities clears it after
     * firing or when no target is found.
     */
    public static boolean[] entityActive = new boolean[200];
    /**
     * One entry per 5 points of capacity. countUnlockedKinds counts the 1s reached, and
     * drawStatusPanel draws one tick per entry.
     */
    public static int[] unlockPattern = {1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    /**
     * Each slot points at one of the shared sprites chosen by kind, so drawing one unit sets frame
     * and position on an object that other units also use.
     */
    public static Sprite[] entitySprites = new Sprite[200];
    /**
     * Occupied unit slots sorted by entityY, packed at the front with -1979 after them.
     * paintEntities draws in this order, so units lower on the map cover those above them.
     */
    public static int[] drawOrder = new int[200];
    /**
     * Slot of the unit under the cursor, or -1979 when there is none. Its range rings are arcs
     * owned by this slot.
     */
    public static int selectedSlot;
    /**
     * Which panel is open. Mode 0 builds at the cursor, 1 shows the upgrade popup, 2 takes energy
     * and capacity orders, 3 shows actions for the selected unit, 4 confirms selling and 5 shows
     * status.
     */
    public static int panelMode;
    /**
     * Row chosen inside the panel. In mode 0 it is the unit kind to build; in mode 2, 0 is
     * capacity and 1 is energy.
     */
    public static int selectedRow;
    /**
     * Panel position and size on screen. panelBoxWidth and panelHeight also size panelImage.
     */
    public static int panelX;
    public static int panelY;
    public static int panelBoxWidth;
    public static int panelHeight;
    /**
     * Set when the panel is dismissed, and read by animate's slide-out.
     */
    public static boolean panelClosing;
    /**
     * Popup position. popupX is -1979 while no popup is open, popupTop is its offset below the
     * panel top, and popupTargetX is its fully open x.
     */
    public static int popupX;
    public static int popupTop;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupTargetX;
    public static boolean popupClosing;
    /**
     * Width of a five-digit value box, set by resetLayout. The panels place their columns by it.
     */
    public static int labelWidth;
    /**
     * Stats of the unit shown in the panel, filled by refreshSelection. The next* fields hold the
     * values of the following level.
     */
    public static int selectedLevel;
    public static int damage;
    public static int range;
    public static int fireRate;
    public static int loadCost;
    public static int nextDamage;
    public static int nextRange;
    public static int nextFireRate;
    public static int nextLoadCost;
    public static int price;
    public static int nextPrice;
    /**
     * Index into sprites of the unit picture drawn in the panel.
     */
    public static int iconSpriteIndex;
    public static int itemWidth;
    public static int itemHeight;
    /**
     * Target group of the shown kind. drawUpgradePanel lights its two arrows from it.
     */
    public static int targetGroup;
    public static String itemName;
    /**
     * In the orders panel, true when capacity (first row) or energy (second row) is already full
     * and its row is left out.
     */
    public static boolean firstRowHidden;
    public static boolean secondRowHidden;
    /**
     * Number of unlocked kinds when the panel opened. In mode 0, selectedRow can go up to this
     * value.
     */
    public static int maxSelection;
    /**
     * Off-screen images holding the rendered panel and popup. Only renderPanel and openPopup
     * redraw them, and they are copied to the screen every frame.
     */
    public static Image panelImage = null;
    public static Image popupImage = null;
    /**
     * Result of the last panel action: 0 for success, 1 for too little money and 2 for too little
     * power. A non-zero value shows a message.
     */
    public byte actionResult;
    /**
     * Milliseconds left for a panel message, counted down by animate in state 22.
     */
    public int messageTimer;
    /**
     * Dialog box position and size. A dialogX of -1979 means the box is off screen.
     */
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int scrollH;
    public static boolean dialogClosing;
    /**
     * Position and size of the portrait image beside the dialog box.
     */
    public static int portraitX;
    public static int portraitY;
    public static int portraitWidth;
    public static int portraitHeight;
    public static boolean portraitLeaving;
    /**
     * Text area inside the dialog box, set by initDialogLayout. textCentered switches to centred
     * text that starts a third of the way down.
     */
    public static int textLeft;
    public static int textTop;
    public static int textWidth;
    public static int textHeight;
    public static boolean textCentered;
    /**
     * Top-left pixel of the two-by-two-cell cursor in map coordinates. It moves in 20-pixel steps.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * Camera offset in map pixels. Drawing subtracts it and adds hudOffset.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * score is shown in the bottom bar, and money and energy in the top bar. energy reaching 0
     * ends the game, and capacity decides which unit kinds are unlocked.
     */
    public static int score;
    public static int money;
    public static int energy;
    public static int capacity;
    /**
     * Load balance: the supply of kind 0 units minus the load of all others. calculateLoad
     * recomputes it after every change.
     */
    public static int power;
    /**
     * Cursor animation phase, cycling 0, 1, 2, -1, and the millisecond timer that steps it.
     */
    public static int animPhase;
    public static int animTimer;
    /**
     * Offset of the cursor from the camera's top-left corner whenever the camera is not clamped.
     */
    public static int viewHalf = 80;
    /**
     * Width of the cursor sprite, used to centre it in the 40-pixel footprint.
     */
    public static int cursorWidth;
    /**
     * Ticks until a held direction repeats; see updateInput.
     */
    public static int keyRepeat = 0;
    /**
     * Enemy slots, 40 in all. An enemyX of -1979 marks a free slot.
     */
    public static int[] enemyX = new int[40];
    public static int[] enemyY = new int[40];
    /**
     * Random draw offset per enemy, from randomInt(5), so -4..4 pixels. It keeps enemies on the
     * same path from sitting exactly on top of each other.
     */
    public static byte[] enemyOffsetX = new byte[40];
    public static byte[] enemyOffsetY = new byte[40];
    public static int[] enemyWidth = new int[40];
    public static int[] enemyHeight = new int[40];
    public static byte[] enemyType = new byte[40];
    /**
     * Spawn wait for a queued enemy. 0 means the enemy is on the map.
     */
    public static byte[] enemyDelay = new byte[40];
    /**
     * Movement per tick in tenths of a pixel. spawnEnemy sets 10, which is one pixel.
     */
    public static byte[] enemySpeed = new byte[40];
    /**
     * Position times 10. moveEnemies moves this value and derives enemyX and enemyY by dividing by
     * 10.
     */
    public static int[] enemyFixedX = new int[40];
    public static int[] enemyFixedY = new int[40];
    /**
     * Travel direction: 1 decreases x, 2 increases x, 3 decreases y and 4 increases y.
     */
    public static byte[] enemyDirection = new byte[40];
    /**
     * Group 1 or 2 from getTypeGroup, matched against a unit's target group.
     */
    public static byte[] enemyGroup = new byte[40];
    /**
     * Index of the waypoint the enemy is heading for.
     */
    public static byte[] enemyWaypoint = new byte[40];
    public static int[] enemyHealth = new int[40];
    public static Sprite[] enemySprites = new Sprite[40];
    /**
     * Ticks of slowdown left. A stunned enemy skips about every third tick.
     */
    public static int[] enemyStun = new int[40];
    /**
     * Highest waypoint index any enemy has reached this wave. The fewer waypoints reached, the
     * larger the bonus.
     */
    public static int maxWaypointReached;
    /**
     * Grows by 10 per play tick and is reset whenever a queued enemy is released.
     */
    public static int spawnTimer;
    /**
     * Enemy animation counter 0..5. animFrame / 3 gives two phases of three ticks each.
     */
    public static int animFrame;
    /**
     * Wave table from the level file, 60 entries. A waveEnemyCounts of -1979 ends the list, and a
     * non-zero waveNext chains an entry to the next one.
     */
    public static int[] waveEnemyCounts = new int[60];
    public static byte[] waveEnemyKind = new byte[60];
    public static byte[] waveGroup = new byte[60];
    public static byte[] waveNext = new byte[60];
    public static byte[] waveWaypoint = new byte[60];
    /**
     * Last wave entry spawned, or -1 before the first.
     */
    public static int waveIndex;
    /**
     * Shot slots, 30 in all. A shotType of -1979 marks a free slot, and the type equals the kind
     * of the unit that fired.
     */
    public static int[] shotType = new int[30];
    public static int[] shotStartX = new int[30];
    public static int[] shotStartY = new int[30];
    public static int[] shotTargetX = new int[30];
    public static int[] shotTargetY = new int[30];
    /**
     * Distance travelled so far, in pixels along the longer axis, increased by shotSpeed each
     * tick.
     */
    public static int[] shotProgress = new int[30];
    public static int[] shotX = new int[30];
    public static int[] shotY = new int[30];
    public static int[] shotSpeed = new int[30];
    public static int[] shotDamage = new int[30];
    /**
     * Unit slot that fired the shot, and the enemy slot it was aimed at.
     */
    public static int[] shotSource = new int[30];
    public static int[] shotTarget = new int[30];
    /**
     * Particle slots, 200 in all. A particleX of -1979 marks a free slot, and velocities are in
     * tenths of a pixel per tick.
     */
    public static int[] particleX = new int[200];
    public static int[] particleY = new int[200];
    public static int[] particleVelX = new int[200];
    public static int[] particleVelY = new int[200];
    public static int[] particleAccelX = new int[200];
    public static int[] particleAccelY = new int[200];
    public static int[] particleColor = new int[200];
    public static int[] particleSize = new int[200];
    /**
     * Ticks the particle still lives.
     */
    public static int[] particleLife = new int[200];
    /**
     * Optional image for a particle. When it is null, a filled square of particleSize is drawn
     * instead.
     */
    public static Image[] particleImages = new Image[200];
    /**
     * Arc slots, 200 in all. An arcX of -1979 marks a free slot, and each arc is an ellipse
     * segment centred on arcX, arcY with the two radii.
     */
    public static int[] arcX = new int[200];
    public static int[] arcY = new int[200];
    public static int[] arcRadiusX = new int[200];
    public static int[] arcRadiusY = new int[200];
    public static int[] arcAngle = new int[200];
    public static int[] arcSweep = new int[200];
    public static int[] arcColor = new int[200];
    /**
     * Ticks left while the arc is visible, or -1979 for an arc that lasts until it is removed.
     */
    public static int[] arcTimeLeft = new int[200];
    public static boolean[] arcVisible = new boolean[200];
    /**
     * Unit slot that owns the arc, or -1979. clearArcsOwnedBy removes an owner's arcs.
     */
    public static int[] arcOwner = new int[200];
    /**
     * Spin settings: every arcSpinPeriod ticks the start angle moves by arcSpinStep. An
     * arcSpinTimer of -1979 turns spin off.
     */
    public static int[] arcSpinPeriod = new int[200];
    public static int[] arcSpinTimer = new int[200];
    public static int[] arcSpinStep = new int[200];
    /**
     * Blink settings: the arc is visible for arcBlinkOn ticks and hidden for arcBlinkOff. An
     * arcBlinkTimer of -1979 turns blinking off.
     */
    public static int[] arcBlinkOn = new int[200];
    public static int[] arcBlinkOff = new int[200];
    public static int[] arcBlinkTimer = new int[200];
    /**
     * Set once loadSprites has run, so state 17 loads images only on its first tick.
     */
    public static boolean spritesLoaded = false;
    /**
     * Whether store "C" held a saved game when last checked. It decides whether main menu row 0
     * can be selected.
     */
    public static boolean saveExists;
    /**
     * Held directions and fire, copied from keyFlags at the start of each updateInput.
     */
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean fireHeld;
    /**
     * Current difficulty (also the level file number), the wave counter within it, and the highest
     * difficulty reached, which is saved with the settings.
     */
    public static int difficulty;
    public static int levelNumber;
    public static int maxDifficulty = 0;
    public static int selectedItem;
    public static int itemsOwned;
    public static int resultType;
    public static int stageCount;
    /**
     * Set when the top or bottom HUD bar must be redrawn. drawGameWorld clears each flag after
     * drawing its bar.
     */
    public static boolean topBarDirty;
    public static boolean bottomBarDirty;
    /**
     * Height of each HUD bar. The play area lies between y = hudOffset and y = 204 - hudOffset.
     */
    public static int hudOffset = 14;
    /**
     * Path points in map pixels, loaded from the level. Unused entries hold -1979 after reloadMap.
     */
    public static int[] waypointX = new int[15];
    public static int[] waypointY = new int[15];
    /**
     * Wrapped lines of the text being shown, and its paging. The first two lines are left out of
     * pageCount, and each page holds linesPerPage lines starting at pageIndex * linesPerPage.
     */
    public Vector textLines;
    public int linesPerPage;
    public int pageIndex;
    public int pageCount;
    /**
     * Result of loadNextWave that is waiting to show its stage text on the next play tick, or
     * -1979 when there is none.
     */
    public int pendingStage;
    public MarkupTextRenderer textRenderer = null;
    /**
     * Highlighted row of the main or pause menu, and of the settings panel.
     */
    public static int menuRow;
    public static int settingsRow;
    private Vector mainMenuItems = null;
    private Vector pauseMenuItems = null;
    /**
     * Direction of the next transition, and the banner's offset above the bottom edge; see
     * updateFade.
     */
    public static boolean fadingOut;
    public static int bottomOffset;
    /**
     * Set when commitOrders raises capacity past the kinds unlocked when the panel opened. A later
     * play tick then shows text "4".
     */
    public static boolean messagePending;

    /**
     * Repaints and flushes before each load so the progress display (loadIndex of loadCount)
     * advances while loading blocks. Ids must lie in 0..60 to fit images. Resource names are "/"
     * plus the id, with no extension.
     */
    private void loadImages(byte[] ids) {
        int length = ids.length;
        loadCount = length;

        for(int i = 0; i < length; ++i) {
            // loadIndex is zero-based, and the bar is hidden once loadIndex reaches loadCount - 1,
            // so it shows until the last image starts loading.
            loadIndex = i;
            repaint();
            // serviceRepaints waits until the progress frame has been painted, because the load
            // that follows blocks this thread.
            serviceRepaints();
            System.gc();
            // A failed load stores null, and createSprite on a null image yields a null sprite.
            images[ids[i]] = loadImage("/" + ids[i]);
        }

    }

    private void loadSprites() {
        // Music starts before the long load, so it plays during the progress bar.
        playMenuMusic();
        // Ids 2 and 27 are not in the list, so images[2] and images[27] stay null.
        loadImages(new byte[]{0, 10, 11, 13, 15, 17, 19, 21, 23, 25, 4, 6, 8, 7, 5, 3, 29, 31, 33, 35, 37, 39, 41, 51, 43, 45, 47, 49, 53, 55, 57, 59, 60, 58, 56, 54, 52, 50, 48, 46, 44, 42, 40, 36, 38, 34, 32, 30, 28, 26, 24, 22, 1, 9, 20, 18, 16, 14, 12});
        createSpriteArray();
        // Image 10 is a strip of 14 glyphs used by drawNumber. digitWidth is the width of one cell.
        digitWidth = images[10].getWidth() / 14;
        digitHeight = images[10].getHeight();
        // Each call cuts the image into columns by rows of equal frames, so every setFrame index
        // used later must be below columns times rows. For example, sprite 60, the cursor, has 4
        // frames: phases 0..2 and the blocked frame 3.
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
     * Looks up one text by key in /s.b, which holds an int count followed by that many key and
     * text pairs in modified UTF-8. The file is reread from the start on every call, and the first
     * matching key wins. An unknown key or any read failure gives null.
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
                    // Leading and trailing whitespace is dropped from the stored text.
                    return text.trim();
                }
            }
            return null;
        } catch (Throwable exception) {
            return null;
        } finally {
            // The stream is closed on every path, including the early return.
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
        // Hashtable takes no null, so a missing key is not cached.
        if (value != null) {
            this.resourceTable.put(key, value);
        }
        return value;
    }

    /**
     * Maps effect ids 0..5 to their WAV resources. Any other id gives an empty path.
     */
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

    /**
     * Stops the music and plays effect 0 at priority 0, as a sample after the effect setting
     * changes. playSound does nothing while effects are off.
     */
    private void resetAudio() {
        stopMusic();
        playSound(0, 0);
    }

    /**
     * A loop count of 1 plays the track once.
     */
    private void playClearMusic() {
        playMusic("/mlc.mid", 1);
    }

    private void playGameOverMusic() {
        playMusic("/mgo.mid", 1);
    }

    private void playMenuMusic() {
        // Skips the start when a track is already playing, so calling this on every menu entry
        // does not restart the menu music. A loop count of -1 repeats the track until it is
        // stopped.
        if (!isMusicPlaying()) {
            playMusic("/mm.mid", -1);
        }

    }

    /**
     * Centering is relative to the current clip, not the screen.
     */
    private static void drawCenteredString(String text, int y, Graphics graphics) {
        int x = graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text)) / 2;
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawLeftString(String text, int y, Graphics graphics) {
        // Left-aligned 3 px inside the clip.
        int x = graphics.getClipX() + 3;
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The text ends 3 px from the clip's right edge.
     */
    private static void drawRightString(String text, int y, Graphics graphics) {
        int rightX = graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text) - 3);
        graphics.drawString(text, rightX, y, Graphics.TOP | Graphics.LEFT);
    }

    /** 用位图数字字体绘制文本，不在字符表中的字符只留出空隙 */
    private static void drawNumber(String text, int x, int y, Graphics graphics) {
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipW = graphics.getClipWidth();
        int oldClipH = graphics.getClipHeight();
        Image digitImage = images[10];
        // The cells divide image 10's width into 14, one per character of the lookup string below.
        int cellWidth = images[10].getWidth() / 14;
        int cellHeight = images[10].getHeight();

        for(int i = 0; i < text.length(); ++i) {
            // A character's index in this string is its cell in the strip.
            int digitIndex = "1234567890/x$%".indexOf(text.charAt(i));
            if (digitIndex < 0) {
                x += 3;
            } else {
                graphics.setClip(x, y, cellWidth, cellHeight);
                // Clipping to one cell and drawing the strip shifted left by index cells shows
                // only that glyph. '0' is index 9, so with 5-px cells the strip starts at x - 45.
                graphics.drawImage(digitImage, x - cellWidth * digitIndex, y, Graphics.TOP | Graphics.LEFT);
                // Glyphs are one pixel apart, which is why callers measure digit text as length *
                // (digitWidth + 1).
                x += cellWidth + 1;
            }
        }

        // The caller's clip is restored, since each glyph replaced it.
        graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Turns UTF-8 bytes into chars by hand. Bytes below 128 pass through, a lead byte below 224
     * takes one continuation byte, and any higher lead byte takes two. For example, the bytes 195
     * and 169 give (3 << 6) | 41 = 233.
     */
    private static String decodeUtf8(byte[] bytes) {
        int length = bytes.length;
        char[] chars = new char[length];
        // count ends at most equal to length, because each char uses at least one byte.
        int count = 0;

        for(int i = 0; i < length; ++i) {
            int codepoint = bytes[i] & 255;
            if (codepoint >= 128) {
                if (codepoint < 224) {
                    ++i;
                    codepoint = (codepoint & 31) << 6 | bytes[i] & 63;
                } else {
                    ++i;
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
     * One tick of the game loop, run on the UI thread through callSerially. Each branch that
     * should keep ticking posts this Runnable again. States with no branch, such as menus 3, 9, 10
     * and 13, pause 18 and the idle panel 21, post nothing, so the loop stops until a key handler
     * calls restartLoop.
     */
    public final void run() {
        if (!this.busy) {
            Thread.yield();
            // Less than 40 ms have passed since the last tick, so this reposts and returns without
            // updating lastFrameTime. That keeps each working tick at least 40 ms apart.
            if (System.currentTimeMillis() - lastFrameTime < 40L) {
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
            } else {
                // The loop runs only while this canvas is on screen. Otherwise it ends here
                // without reposting, and showNotify starts it again.
                if (this.busy || Display.getDisplay(GameMidlet.midlet).getCurrent() == this) {
                    switch (state) {
                        case 1:
                            // First splash: counts down, then swaps in the second picture and
                            // enters state 2 with a fresh 3000 ms.
                            if (timeLimit > 0) {
                                timeLimit -= 40;
                            } else {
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
                            // Second splash, followed by the loading screen 17 with its own 3000
                            // ms.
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
                            // Transition: moves the banner one step and keeps ticking until
                            // updateFade switches state.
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
                            this.updateCurrentState();
                            // 继续执行重绘
                        case 14:
                            this.repaint();
                            Display.getDisplay(GameMidlet.midlet).callSerially(this);
                            break;
                        case 15:
                        case 16:
                            // The result screens go straight back to the menu, and returnToMenu
                            // posts the loop itself.
                            this.handleResultState();
                            break;
                        case 17:
                            // The first tick blocks here while all images load, drawing progress
                            // as it goes; later ticks skip this step.
                            if (!spritesLoaded) {
                                this.playMenuMusic();
                                this.loadSprites();
                            }

                            // After loading, the remaining splash time is waited out before the
                            // menu opens.
                            if (timeLimit > 0) {
                                timeLimit -= 40;
                                Display.getDisplay(GameMidlet.midlet).callSerially(this);
                                break;
                            }

                            this.returnToMenu();
                            // returnToMenu has already posted the loop, so this returns without
                            // recording the tick time.
                            return;
                        default:
                            break;
                    }

                    lastFrameTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * The flags can be true only after keyPressed has set keyHeld. Soft keys -21 and -22 are
     * compared by absolute value, so either sign matches. gameAction holds the game action from
     * getGameAction.
     */
    private static void updateKeyFlags(int key) {
        backPressed = keyHeld && Math.abs(key) == Math.abs(-21);
        rightSoftPressed = keyHeld && Math.abs(key) == Math.abs(-22);
        // Digit keys and game actions both count, so both 5 and the device's fire key select.
        selectPressed = keyHeld && (key == KEY_NUM5 || gameAction == FIRE);
        leftPressed = keyHeld && (key == KEY_NUM4 || gameAction == LEFT);
        rightPressed = keyHeld && (key == KEY_NUM6 || gameAction == RIGHT);
        upPressed = keyHeld && (key == KEY_NUM2 || gameAction == UP);
        downPressed = keyHeld && (key == KEY_NUM8 || gameAction == DOWN);
        zeroPressed = keyHeld && key == KEY_NUM0;
    }

    /**
     * 9999 matches no key code and no game action, so every flag computed here is false.
     */
    private void resetKeys() {
        gameAction = lastKey = 9999;
        updateKeyFlags(9999);
    }

    /**
     * Used by handlers after they act on a key. gameAction becomes 9999, so handlers later in the
     * same keyPressed that recompute flags from the same key code still see digit keys but no
     * longer the arrow or fire game action. Then the screen is repainted and the loop is posted.
     */
    private void restartLoop() {
        this.resetKeys();
        this.repaint();
        Display.getDisplay(GameMidlet.midlet).callSerially(this);
    }

    /**
     * Maintains keyFlags for the play and panel states 6, 21 and 24, and handles select on message
     * screen 14.
     */
    private void handlePlayKey(int key) {
        updateKeyFlags(key);
        switch (state) {
            case 6:
            case 21:
            case 24:
                // 数字键 9、3、7、1 同时设置两个方向位
                if (key == KEY_NUM9) {
                    // Each corner digit sets its two directions and clears the opposite two, so a
                    // diagonal never leaves contradictory bits.
                    keyFlags = keyFlags | DOWN_PRESSED | RIGHT_PRESSED;
                    keyFlags &= ~(UP_PRESSED | LEFT_PRESSED);
                } else if (key == KEY_NUM3) {
                    keyFlags = keyFlags | UP_PRESSED | RIGHT_PRESSED;
                    keyFlags &= ~(DOWN_PRESSED | LEFT_PRESSED);
                } else if (key == KEY_NUM7) {
                    keyFlags = keyFlags | DOWN_PRESSED | LEFT_PRESSED;
                    keyFlags &= ~(UP_PRESSED | RIGHT_PRESSED);
                } else if (key == KEY_NUM1) {
                    keyFlags = keyFlags | UP_PRESSED | LEFT_PRESSED;
                    keyFlags &= ~(DOWN_PRESSED | RIGHT_PRESSED);
                } else if (key == KEY_NUM8 || gameAction == DOWN) {
                    keyFlags |= DOWN_PRESSED;
                } else if (key == KEY_NUM2 || gameAction == UP) {
                    keyFlags |= UP_PRESSED;
                } else if (key == KEY_NUM4 || gameAction == LEFT) {
                    keyFlags |= LEFT_PRESSED;
                    keyFlags &= ~RIGHT_PRESSED;
                } else if (key == KEY_NUM6 || gameAction == RIGHT) {
                    keyFlags |= RIGHT_PRESSED;
                    keyFlags &= ~LEFT_PRESSED;
                } else if (key == KEY_NUM5 || gameAction == FIRE) {
                    // Fire is added rather than ORed in. updateInput clears all of keyFlags as
                    // soon as it sees the bit.
                    keyFlags += FIRE_PRESSED;
                }

                // The right soft key pauses from play or the idle panel, but not while a dialog is
                // shown.
                if (rightSoftPressed && state != 24 && state != 25) {
                    this.suspendGame();
                }
                break;
            case 14:
                // Select leaves the message screen: to 8, the orders phase, when nextState is 8,
                // and otherwise to play state 6.
                if (selectPressed) {
                    state = nextState;
                    if (state != 8) {
                        state = 6;
                    }

                    this.restartLoop();
                }
        }

    }

    /**
     * Called after keyHeld is cleared, so every flag becomes false.
     */
    private void releaseKey(int key) {
        updateKeyFlags(key);
    }

    /**
     * keyHeld is set first so updateKeyFlags reports this key. Soft keys skip getGameAction and
     * keep gameAction at 9999.
     */
    public final void keyPressed(int key) {
        keyHeld = true;
        lastKey = key;
        gameAction = 9999;
        if (Math.abs(lastKey) != Math.abs(-21) && Math.abs(lastKey) != Math.abs(-22)) {
            gameAction = this.getGameAction(lastKey);
        }

        // The handlers run in this order and each checks state for itself. A handler that changes
        // state can therefore make a later handler act on the same press.
        this.handleDialogKey(lastKey);
        this.handlePanelKey(lastKey);
        this.handleMenuKey(lastKey);
        // busy is set while quitting.
        if (!this.busy) {
            this.handlePlayKey(lastKey);
        }
    }

    /**
     * Runs on key release, before releaseKey clears the flags, so selectPressed still holds the
     * value updateKeyFlags computed when the key went down.
     */
    private void handleSplashKey(int key) {
        switch (state) {
            case 1:
            case 2:
            case 17:
                if (selectPressed) {
                    // Any select ends the current splash or loading wait on the next tick.
                    timeLimit = 0;
                }
                break;
            case 20:
                // On the opening sound prompt, the left soft key turns music and effects on and
                // the right soft key turns both off. Either one saves the choice and starts the
                // first splash.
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

                // Any key on the prompt posts the loop, even a key that changes nothing.
                this.restartLoop();
        }

    }

    /**
     * Acts on the main menu row, or on row 1 when called from the difficulty menu. Row 0 continues
     * the save, 1 starts a game, 2 shows the instructions, 3 opens settings and 4 quits.
     */
    private void handleMenuSelection() {
        if (menuRow == 0) {
            this.stopMusic();
            // loadGame's loadState rebuilds the level and sets state 14, the message screen. The
            // state saved as previousState comes back as nextState.
            this.loadGame();
            topBarDirty = true;
            bottomBarDirty = true;
            this.repaint();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
        }

        if (menuRow == 1) {
            // In the difficulty menu the difficulty has already been chosen, so the game starts.
            if (state == 9) {
                this.stopMusic();
                this.resetGame();
            } else if (maxDifficulty == 0) {
                difficulty = 0;
                this.stopMusic();
                this.resetGame();
            } else {
                // Otherwise the screen slides over to difficulty menu 9.
                nextState = 9;
                state = 4;
            }
        } else if (menuRow == 2) {
            this.textLines = null;
            System.gc();
            // The text is left in textBuffer for the wrapping below.
            this.loadText("/ins.d");
            int lineStep = lineHeight + 1;
            // This is the space left for text on the 204 px screen after 5 px margins at top and
            // bottom, a title row of lineStep + 6 and the soft key bar of lineHeight + 2, counted
            // in rows of lineStep. With lineHeight 12 this gives (204 - 43) / 13 = 12 lines.
            this.linesPerPage = (204 - (5 + (lineStep + 6) + (lineHeight + 2) + 5)) / lineStep;
            MarkupTextRenderer.reset();
            // 146 matches the width that drawInstructions passes to drawPage.
            this.textLines = this.textRenderer.wrapText(textBuffer.toString(), 146);
            // The first two wrapped lines are kept out of paging, and the rest round up to whole
            // pages. For example, 23 lines give 21 paged lines, which is 3 pages of 10.
            this.pageCount = (this.textLines.size() - 2) / this.linesPerPage + ((this.textLines.size() - 2) % this.linesPerPage > 0 ? 1 : 0);
            this.pageIndex = 0;
            nextState = 13;
            state = 4;
        } else if (menuRow == 3) {
            nextState = 10;
            state = 4;
        } else if (menuRow == 4) {
            // State 0 has no run branch, and busy blocks both run and the play keys, so nothing
            // more happens before quitting.
            state = 0;
            this.busy = true;
            GameMidlet.quit();
        }

    }

    public static int sceneDelay;
    public static int sceneTimer;
    public int counter;

    static {
        textBuffer = new StringBuffer();
    }

    /**
     * Acts on the pause menu row. Row 0 resumes, 1 restarts the difficulty from its first wave, 2
     * opens settings over the game, and 3 saves and returns to the main menu.
     */
    private void handlePauseSelection() {
        if (menuRow == 0) {
            bottomBarDirty = true;
            // previousState was recorded by suspendGame. Leaving the pause settings also goes
            // through suspendGame, which records 19, so 19 is turned into play state 6.
            state = previousState;
            if (state == 19) {
                state = 6;
            }
            repaint();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
        }
        if (menuRow == 1) {
            nextState = 6;
            // prepareNewGame resets the level and shows the message screen. Select on that screen
            // leads to state 6.
            prepareNewGame();
            repaint();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);

        }
        // Row 2 opens the settings drawn over the game world.
        if (menuRow == 2) {
            nextState = 19;
            state = 4;
            repaint();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
        }
        if (menuRow == 3) {
            // The save is written before leaving, so main menu row 0 can continue it.
            saveGame();
            stopMusic();
            returnToMenu();
            // Set after returnToMenu, so the menu opens on the continue row when a save exists.
            menuRow = saveExists ? 0 : 1;
        }
    }

    /**
     * Key handling for the menu screens. The main and pause menus cycle with left and right, while
     * the difficulty and settings screens use up and down.
     */
    private void handleMenuKey(int key) {
        updateKeyFlags(key);
        switch (state) {
            case 3: {
                if (leftPressed) {
                    // Moves up one row and wraps to the last. The lowest row is 0 with a save and
                    // 1 without one, so pressing left on row 1 without a save gives size - 1,
                    // which is 4.
                    menuRow = ((menuRow > (saveExists ? 0 : 1)) ? menuRow : this.mainMenuItems.size()) - 1;
                    restartLoop();
                    return;
                }
                if (rightPressed) {
                    // Moves down and wraps to the first selectable row, skipping row 0 when
                    // saveExists is false.
                    menuRow = (menuRow < this.mainMenuItems.size() - 1) ? (menuRow + 1) : (saveExists ? 0 : 1);
                    restartLoop();
                    return;
                }
                if (selectPressed) {
                    handleMenuSelection();
                    // State 0 means quit was chosen, so the loop is not restarted.
                    if (state != 0) {
                        restartLoop();
                        return;
                    }
                    break;
                }
                break;
            }
            case 9: {
                if (downPressed) {
                    // Difficulty cycles through 0..maxDifficulty inclusive in both directions.
                    difficulty = ((difficulty < maxDifficulty) ? (difficulty + 1) : 0);
                    restartLoop();
                    return;
                }
                if (upPressed) {
                    difficulty = ((difficulty > 0) ? (difficulty - 1) : maxDifficulty);
                    restartLoop();
                    return;
                }
                if (selectPressed) {
                    // menuRow 1 makes handleMenuSelection start a game at the chosen difficulty.
                    menuRow = 1;
                    handleMenuSelection();
                    restartLoop();
                    return;
                }
                if (backPressed) {
                    // Back slides back to the main menu.
                    nextState = 3;
                    state = 4;
                    restartLoop();
                    return;
                }
                break;
            }
            case 10:
            case 19: {
                // Rows 0..2 are music on/off, music volume and effects on/off, wrapping in both
                // directions.
                if (upPressed) {
                    settingsRow = ((settingsRow > 0) ? (settingsRow - 1) : 2);
                    restartLoop();
                }
                if (downPressed) {
                    settingsRow = ((settingsRow < 2) ? (settingsRow + 1) : 0);
                    restartLoop();
                }
                if (rightPressed) {
                    if (settingsRow == 0) {
                        musicEnabled = !musicEnabled;
                        // Turning music back on restarts the menu track only on main settings
                        // screen 10. In pause settings 19, no track starts here.
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (state == 10) {
                            playMenuMusic();
                        }
                    }
                    if (settingsRow == 1) {
                        if (musicVolume < 100) {
                            // Volume moves in steps of 5 within 0..100 and is applied to the
                            // current player at once.
                            musicVolume += 5;
                        }
                        setMusicVolume(musicVolume);
                    }
                    if (settingsRow == 2) {
                        sfxEnabled = !sfxEnabled;
                        // resetAudio stops the music and plays a sample, so the change is heard.
                        resetAudio();
                    }
                    if (settingsRow == -1) {
                        if (sfxVolume < 100) {
                            sfxVolume += 5;
                        }
                        resetAudio();
                    }
                    restartLoop();
                }
                if (leftPressed) {
                    if (settingsRow == 0) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (state == 10) {
                            playMenuMusic();
                        }
                    }
                    if (settingsRow == 1) {
                        if (musicVolume > 0) {
                            musicVolume -= 5;
                        }
                        setMusicVolume(musicVolume);
                    }
                    if (settingsRow == 2) {
                        sfxEnabled = !sfxEnabled;
                    }
                    if (settingsRow == -1) {
                        if (sfxVolume > 0) {
                            sfxVolume -= 5;
                        }
                        resetAudio();
                    }
                    restartLoop();
                }
                if (selectPressed) {
                    if (settingsRow == 0) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (state == 10) {
                            playMenuMusic();
                        }
                    }
                    if (settingsRow == 2) {
                        sfxEnabled = !sfxEnabled;
                    }
                    restartLoop();
                }
                // Back discards edits by reloading the saved settings, while rightSoftPressed below
                // saves them. State 10 leaves through returnToMenu with code 3, and state 19
                // through suspendGame.
                if (backPressed) {
                    stopMusic();
                    loadSettings();
                    if (state == 10) {
                        menuRow = 3;
                        returnToMenu();
                    }
                    if (state == 19) {
                        suspendGame();
                    }
                    restartLoop();
                }
                if (rightSoftPressed) {
                    saveSettings();
                    if (state == 10) {
                        menuRow = 3;
                        returnToMenu();
                    }
                    if (state == 19) {
                        suspendGame();
                    }
                    break;
                }
                break;
            }
            case 13: {
                if (downPressed) {
                    // Down and up turn pages within 0..pageCount - 1 and do nothing at either end.
                    if (this.pageIndex < this.pageCount - 1) {
                        ++this.pageIndex;
                        restartLoop();
                        return;
                    }
                    break;
                } else {
                    if (upPressed) {
                        if (this.pageIndex > 0) {
                            --this.pageIndex;
                            restartLoop();
                            return;
                        }
                        break;
                    } else {
                        if (selectPressed || backPressed) {
                            // Returning to the menu highlights the instructions row again.
                            menuRow = 2;
                            returnToMenu();
                            restartLoop();
                            return;
                        }
                        break;
                    }
                }
            }
            case 18: {
                if (leftPressed) {
                    // Pause menu rows wrap in both directions.
                    menuRow = ((menuRow > 0) ? menuRow : this.pauseMenuItems.size()) - 1;
                    restartLoop();
                }
                if (rightPressed) {
                    menuRow = (menuRow < this.pauseMenuItems.size() - 1) ? (menuRow + 1) : 0;
                    restartLoop();
                }
                if (selectPressed) {
                    handlePauseSelection();
                    restartLoop();
                    return;
                }
                break;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // Soft keys (-21, -22) are not mapped to a game action
        gameAction = 9999;
        // Left at 9999, gameAction matches none of the branches below. The absolute-value test
        // also excludes the positive codes 21 and 22.
        if ((Math.abs(keyCode) != Math.abs(-21)) && (Math.abs(keyCode) != Math.abs(-22))) {
            gameAction = getGameAction(keyCode);
        }
        // Each digit key and its matching game action clear the same bit. The corner digits 1, 3,
        // 7 and 9 clear the bits of both neighbours, e.g. 9 clears right and down. Digits are
        // tested first, so a corner key never reaches the game-action checks.
        if (keyCode == KEY_NUM9) {
            keyFlags &= ~(DOWN_PRESSED | RIGHT_PRESSED);
        } else if (keyCode == KEY_NUM3) {
            keyFlags &= ~(UP_PRESSED | RIGHT_PRESSED);
        } else if (keyCode == KEY_NUM7) {
            keyFlags &= ~(DOWN_PRESSED | LEFT_PRESSED);
        } else if (keyCode == KEY_NUM1) {
            keyFlags &= ~(UP_PRESSED | LEFT_PRESSED);
        } else if ((keyCode == KEY_NUM8) || (gameAction == DOWN)) {
            keyFlags &= ~DOWN_PRESSED;
        } else if ((keyCode == KEY_NUM2) || (gameAction == UP)) {
            keyFlags &= ~UP_PRESSED;
        } else if ((keyCode == KEY_NUM4) || (gameAction == LEFT)) {
            keyFlags &= ~LEFT_PRESSED;
        } else if ((keyCode == KEY_NUM6) || (gameAction == RIGHT)) {
            keyFlags &= ~RIGHT_PRESSED;
        } else if ((keyCode == KEY_NUM5) || (gameAction == FIRE)) {
            keyFlags &= ~FIRE_PRESSED;
        }
        // keyHeld is cleared first. handleSplashKey does not recompute the flags, and the
        // recompute in releaseKey then sets all of them false.
        keyHeld = false;
        handleSplashKey(keyCode);
        releaseKey(keyCode);
    }

    /**
     * Draws a rough line between two points as a chain of short segments. It walks one pixel per
     * step along the longer axis. After a random count of 0..maxSegment - 1 steps, it draws a
     * segment to the current point, jittered by -3..3 on each axis, in one of the two colours
     * chosen at random. Start and end must differ, since a length of 0 would divide by zero.
     */
    private static void drawSketchLine(final Graphics g, final int maxSegment, final int x1, final int y1, final int x2, final int y2, final int color1, final int color2) {
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        int steps = Math.abs(Math.abs(dx) > Math.abs(dy) ? dx : dy);
        int segCount = randomAbsInt(maxSegment);
        // 16.16 fixed-point step along the line
        int xStep = (dx << 8 << 8) / (steps << 8);
        int yStep = (dy << 8 << 8) / (steps << 8);
        // The step values carry 8 fractional bits. For dx 10 and dy 4 over 10 steps, xStep is 256,
        // one pixel, and yStep is 102, about 0.4 pixel.
        int fx = x1 << 8;
        int fy = y1 << 8;
        int lastX = x1;
        int lastY = y1;

        for (int k = 1; k <= steps; ++k) {
            fx += xStep;
            fy += yStep;
            if (segCount > 0) {
                --segCount;
            } else {
                segCount = randomAbsInt(maxSegment);
                int nextX = (fx >> 8) + randomInt(4);
                final int nextY = (fy >> 8) + randomInt(4);
                g.setColor(randomAbsInt(2) == 0 ? color1 : color2);
                g.drawLine(lastX, lastY, nextX, nextY);
                lastX = nextX;
                lastY = nextY;
            }
        }
    }

    /**
     * Repeats image imgIdx along a strip starting at x, y: across w pixels when horizontal, down h
     * pixels otherwise. The other size comes from the image, so callers pass -1979 for it. The
     * clip cuts the last copy at the strip's end and is left at the full screen afterwards,
     * dropping any clip the caller had set.
     */
    private static void drawTiledImage(final Graphics g, final int imgIdx, final int x, final int y, final int w, final int h, final boolean horizontal) {
        final int imgW = images[imgIdx].getWidth();
        final int imgH = images[imgIdx].getHeight();
        if (horizontal) {
            g.setClip(x, y, w, imgH);
            int tx = x;
            while (true) {
                g.drawImage(images[imgIdx], tx, y, Graphics.TOP | Graphics.LEFT);
                // The check comes after the draw, so a copy that starts at the strip end is also
                // drawn and then clipped away.
                if (tx >= x + w) {
                    break;
                }
                tx += imgW;
            }
        } else {
            g.setClip(x, y, imgW, h);
            int ty = y;
            while (true) {
                g.drawImage(images[imgIdx], x, ty, Graphics.TOP | Graphics.LEFT);
                if (ty >= y + h) {
                    break;
                }
                ty += imgH;
            }
        }
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Same strip repetition as drawTiledImage, using one frame of a sprite. The sprite's frame and
     * position are left changed.
     */
    private static void drawTiledSprite(final Graphics g, final int sIdx, final int frame, final int x, final int y, final int w, final int h, final boolean horizontal) {
        final int sW = sprites[sIdx].getWidth();
        final int sH = sprites[sIdx].getHeight();
        if (horizontal) {
            g.setClip(x, y, w, sH);
            int tx = x;
            while (true) {
                sprites[sIdx].setFrame(frame);
                sprites[sIdx].setPosition(tx, y);
                sprites[sIdx].paint(g);
                if (tx >= x + w) {
                    break;
                }
                tx += sW;
            }
        } else {
            g.setClip(x, y, sW, h);
            int ty = y;
            while (true) {
                sprites[sIdx].setFrame(frame);
                sprites[sIdx].setPosition(x, ty);
                sprites[sIdx].paint(g);
                if (ty >= y + h) {
                    break;
                }
                ty += sH;
            }
        }
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Painted last by paint, over everything else, for the screens that fill the whole display:
     * the two splashes, sound prompt 20 and loading screen 17.
     */
    private void paintBackground(final Graphics g) {
        switch (state) {
            case 1:
            case 2: {
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 204);
                if (backImage != null) {
                    // This places the image at the centre of the 176x204 screen.
                    g.drawImage(backImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                }
                break;
            }
            case 20: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                g.setColor(16777215);
                // Prompt text "58" is centred, with labels "60" and "61" above the left and right
                // soft keys.
                drawCenteredString(readTextResource("58"), (204 - lineHeight) / 2, g);
                textBuffer.setLength(0);
                textBuffer.append(readTextResource("60"));
                drawLeftString(textBuffer.toString(), 204 - lineHeight - 1, g);
                textBuffer.setLength(0);
                textBuffer.append(readTextResource("61"));
                drawRightString(textBuffer.toString(), 204 - lineHeight - 1, g);
                break;
            }
            case 17: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                if (backImage != null) {
                    g.drawImage(backImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Loading progress bar
                if (this.loadCount > 0 && this.loadIndex < this.loadCount - 1) {
                    // With a non-negative loadIndex, the guard above implies loadCount is at
                    // least 2, so the divisor below is never zero. The bar is hidden on the last
                    // frame.
                    final int barY = 181;
                    final int barX = 19;
                    final int barW = 138;
                    final int barH = 8;
                    g.setColor(0);
                    // Four lines outline the bar and then the track is filled. The progress fills
                    // start 3 px in.
                    g.drawLine(barX, barY, barX + barW, barY);
                    g.drawLine(barX, barY + 9, barX + barW, barY + 9);
                    g.drawLine(barX - 1, barY + 1, barX - 1, barY + 9);
                    g.drawLine(barX + barW, barY + 1, barX + barW, barY + 9);
                    g.setColor(7838123);
                    g.fillRect(barX, barY + 1, barW, barH);
                    // Progress width in pixels, scaled to the 132-pixel track (barW - 6; 33792 is
                    // 132 << 8). The ratio keeps 8 fractional bits. Example: loadIndex 5 and
                    // loadCount 11 give (5<<16)/(10<<8) = 128, then 128*33792 >> 16 = 66, half
                    // the track.
                    final int inner = (this.loadIndex << 8 << 8) / (this.loadCount - 1 << 8) * 33792 >> 8;
                    final int progress = inner >> 8;
                    g.setColor(16429315);
                    // The filled part and the remaining part are each drawn as two overlapping
                    // rectangles in different colours.
                    g.fillRect(barX + 3, barY + 2, progress, barH - 2);
                    g.setColor(16711679);
                    g.fillRect(barX + 3, barY + 3, progress, barH - 6);
                    g.setColor(1301);
                    g.fillRect(barX + 3 + progress, barY + 2, barW - 6 - progress, barH - 6);
                    g.setColor(2374727);
                    g.fillRect(barX + 3 + progress, barY + 3, barW - 6 - progress, barH - 3);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Draws the menu screens over a cleared background. During transition state 4 it draws by
     * nextState: the main menu banner for 3, 9, 10, 11 and 13, the pause banner for 18 and 19, and
     * nothing otherwise. So the slide toward the difficulty, settings or instructions screen shows
     * the main menu banner, not the target screen.
     */
    private void paintScreen(Graphics g) {
        switch (state) {
            case 3 -> {
            clearBackground(g);
            drawMainMenu(g);
            }
            case 13 -> {
                clearBackground(g);
                drawInstructions(g);
            }
            case 10 -> {
                clearBackground(g);
                drawSettingsPanel(g);
            }
            case 9 -> {
                clearBackground(g);
                drawDifficultyMenu(g);
            }
            case 4 -> {
                switch (nextState) {
                    case 3:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                        clearBackground(g);
                        drawMainMenu(g);
                        return;
                    default:
                        return;
                    case 18:
                    case 19:
                        drawPauseMenu(g);
                        return;
                }
            }
            case 18 -> drawPauseMenu(g);
            // The pause settings are drawn without clearing, over the world that drawScreen drew.
            case 19 -> drawSettingsPanel(g);
        }
    }

    /**
     * Draws a 70-px tab at the bottom left, or at the bottom right at x 106, with the lowercased
     * label centred in it. When lineHeight is below 22, corner sprite 42 sits on the tab's inner
     * side; otherwise two dark vertical lines are drawn there instead.
     */
    private void drawSoftKeyTab(Graphics g, String text, boolean leftAligned) {
        int barH = lineHeight + 2;
        int barX = leftAligned ? 0 : 106;
        int barY = 204 - barH - 4;
        g.setClip(0, 0, 176, 204);
        g.setColor(4877712);
        g.fillRect(barX, barY, 70, barH + 4);
        g.setClip(barX, barY, 70, barH + 4);
        g.setColor(16777215);
        // The label is centred within the tab because the clip is set to the tab.
        drawCenteredString(text.toLowerCase(), 204 - barH + 1, g);
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.drawLine(barX, barY, barX + 70 - 1, barY);
        g.drawLine(barX, barY + 1, barX + 70 - 1, barY + 1);
        g.setColor(16777215);
        g.drawLine(barX, barY + 3, barX + 70 - 1, barY + 3);
        if (lineHeight + 3 < 25) {
            if (leftAligned) {
                sprites[42].setFrame(1);
                sprites[42].setPosition(barX + 70, barY);
            } else {
                sprites[42].setFrame(0);
                sprites[42].setPosition(barX - 14, barY);
            }
            sprites[42].paint(g);
            return;
        }
        if (leftAligned) {
            g.setColor(0);
            g.drawLine(barX + 70 - 1, barY, barX + 70 - 1, 204);
            g.drawLine(barX + 70, barY, barX + 70, 204);
        } else {
            g.setColor(0);
            g.drawLine(barX, barY, barX, 204);
            g.drawLine(barX + 1, barY, barX + 1, 204);
        }
    }

    private void drawBackTab(Graphics g) {
        // Left tab labelled with text "51".
        drawSoftKeyTab(g, readTextResource("51"), true);
    }

    /**
     * Draws a one-line bar across the panel column, centred in the play area, with the lowercased
     * text centred in it. It uses the panelLeft and panelMargins left by the last clearBackground.
     */
    private void drawMessageBar(Graphics g, String text) {
        // Top of the text row: centred on the screen and pulled down by half a bar. With
        // lineHeight 12 and hudOffset 14 this gives (204 - 12 + 14) / 2 = 103.
        int y = (204 - lineHeight + hudOffset) / 2;
        int panelW = 176 - panelMargins;
        int panelH;
        // The bar is lineHeight + 8 tall, but at least 19 px.
        if ((panelH = lineHeight + 8) < 19) {
            panelH = 19;
        }
        // Places the bar so the text sits centred in it, 2 px high.
        int panelY = y - (panelH - lineHeight) / 2 - 2;
        g.setColor(4877712);
        g.fillRect(panelLeft, panelY, panelW, panelH);
        g.setColor(0);
        g.drawLine(panelLeft + 1, panelY, panelLeft + panelW - 1, panelY);
        g.drawLine(panelLeft, panelY + 1, panelLeft, panelY + panelH - 1);
        g.drawLine(panelLeft + panelW, panelY + 1, panelLeft + panelW, panelY + panelH - 1);
        g.drawLine(panelLeft + 1, panelY + panelH, panelLeft + panelW - 1, panelY + panelH);
        g.setColor(11125211);
        g.drawLine(panelLeft + 1, panelY + 2, panelLeft + panelW - 2, panelY + 2);
        g.drawLine(panelLeft + 1, panelY + 4, panelLeft + panelW - 2, panelY + 4);
        g.drawLine(panelLeft + 2, panelY + 1, panelLeft + 2, panelY + panelH - 2);
        g.drawLine(panelLeft + 4, panelY + 1, panelLeft + 4, panelY + panelH - 2);
        g.drawLine(panelLeft + 6, panelY + 1, panelLeft + 6, panelY + panelH - 2);
        g.drawLine(panelLeft + panelW - 2, panelY + 2, panelLeft + panelW - 2, panelY + panelH - 2);
        g.drawLine(panelLeft + 2, panelY + panelH - 2, panelLeft + panelW - 2, panelY + panelH - 2);
        g.drawImage(images[39], panelLeft - 1, panelY - 1, Graphics.TOP | Graphics.LEFT);
        // The right cap ends 2 pixels past the panel's right edge.
        g.drawImage(images[38], panelLeft + panelW + 2, panelY - 1, Graphics.TOP | Graphics.RIGHT);
        g.setColor(16777215);
        drawCenteredString(text.toLowerCase(), y, g);
    }

    /**
     * This also sets the margins used by drawMessageBar and the menu row methods: 22 on each side,
     * so panels span 22..154. Those methods must run after this one.
     */
    private void clearBackground(Graphics g) {
        panelLeft = 22;
        // panelMargins is kept at twice panelLeft, so panels of width 176 - panelMargins stay
        // centred.
        panelMargins = panelLeft * 2;
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        if (backImage != null) {
            g.drawImage(backImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Clips to a full-height column from x to x + width and centres the lowercased text in it, 1
     * px below y. The clip is left set for the caller.
     */
    private void drawClippedText(Graphics g, String text, int y, int x, int width) {
        g.setClip(x, 0, width, 204);
        textBuffer.setLength(0);
        textBuffer.append(text.toLowerCase());
        g.setColor(16777215);
        drawCenteredString(textBuffer.toString(), y + 1, g);
    }

    private void drawMenuText(Graphics g, String text, int y) {
        drawClippedText(g, text, y, panelLeft, 176 - panelMargins);
    }

    /**
     * Draws a menu row: two separator lines just above y, then, when highlighted, a filled bar and
     * a top accent line. The lowercased text is centred in the current clip in the colour set
     * last, which is 0 normally and 16777215 when highlighted.
     */
    private void drawMenuRow(Graphics g, String text, int y, boolean highlighted) {
        int rowX = panelLeft + 7;
        // With panelLeft 22, the row spans x 29 to 151.
        int rowW = 176 - panelMargins - 9;
        g.setColor(0);
        g.drawLine(rowX, y - 2, 176 - rowX + 4, y - 2);
        g.setColor(7047850);
        g.drawLine(rowX, y - 1, 176 - rowX + 4, y - 1);
        g.setColor(0);
        if (highlighted) {
            g.setColor(16419586);
            g.fillRect(rowX, y - 1, rowW, lineHeight + 2);
            g.setColor(15750144);
            g.drawLine(rowX, y - 1, 176 - rowX + 4, y - 1);
            g.setColor(16777215);
        }
        drawCenteredString(text.toLowerCase(), y, g);
    }

    /**
     * Like drawMenuRow, but the label is left-aligned in the row clip, and the value is
     * right-aligned against the panel's inner edge using a wider clip. The panel clip is left set.
     */
    private void drawSplitRow(Graphics g, String leftText, String rightText, int y, boolean highlighted) {
        int rowX = panelLeft + 7;
        int rowW = 176 - panelMargins - 9;
        g.setClip(rowX, 0, rowW, 204);
        g.setColor(0);
        g.drawLine(rowX, y - 1, 176 - rowX + 4, y - 1);
        g.setColor(7047850);
        g.drawLine(rowX, y, 176 - rowX + 4, y);
        g.setColor(0);
        if (highlighted) {
            g.setColor(16419586);
            g.fillRect(rowX, y, rowW, lineHeight + 1);
            g.setColor(15750144);
            g.drawLine(rowX, y, 176 - rowX + 4, y);
            g.setColor(16777215);
        }
        drawLeftString(leftText.toLowerCase(), y, g);
        g.setClip(panelLeft, 0, 176 - panelMargins, 204);
        drawRightString(rightText.toLowerCase(), y, g);
        g.setColor(0);
    }

    /**
     * Draws the main menu banner: a 25-px bar with side sprites, an inner box showing only the
     * current row's text, and arrows on either side. Its top is 179 - bottomOffset, so updateFade
     * slides it by changing bottomOffset.
     */
    private void drawMainMenu(Graphics g) {
        int y = 179 - bottomOffset;
        sprites[40].setFrame(0);
        sprites[40].setPosition(0, y + 7);
        sprites[40].paint(g);
        sprites[40].setFrame(1);
        sprites[40].setPosition(167, y + 7);
        sprites[40].paint(g);
        sprites[42].setFrame(0);
        sprites[42].setPosition(9, y);
        sprites[42].paint(g);
        sprites[42].setFrame(1);
        sprites[42].setPosition(153, y);
        sprites[42].paint(g);
        g.setColor(4877712);
        g.fillRect(23, y, 130, 25);
        g.setColor(0);
        g.drawLine(23, y, 153, y);
        g.drawLine(23, y + 1, 153, y + 1);
        g.drawLine(23, 204 - bottomOffset - 1, 153, 204 - bottomOffset - 1);
        g.drawLine(23, 204 - bottomOffset - 2, 153, 204 - bottomOffset - 2);
        g.setColor(11125211);
        g.drawLine(23, y + 3, 153, y + 3);
        g.drawLine(23, 204 - bottomOffset - 4, 153, 204 - bottomOffset - 4);
        // Centres a text row in the 25-px bar.
        int textY = y + (25 - lineHeight) / 2;
        g.setColor(2574443);
        g.fillRect(38, textY - 1, 100, lineHeight + 1);
        g.setColor(1651286);
        g.drawLine(38, textY - 1, 137, textY - 1);
        g.drawLine(38, textY + lineHeight, 137, textY + lineHeight);
        g.setClip(38, y, 100, 25);
        g.setColor(16777215);
        // menuRow must be a valid index into mainMenuItems here.
        drawCenteredString(this.mainMenuItems.elementAt(menuRow).toString(), textY, g);
        g.setClip(0, 0, 176, 204);
        sprites[41].setFrame(0);
        sprites[41].setPosition(25, y + 8);
        sprites[41].paint(g);
        sprites[41].setFrame(1);
        sprites[41].setPosition(138, y + 8);
        sprites[41].paint(g);
    }

    public static int spawnCount;
    public static int worldWidth;
    public static int worldHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static int spawnX;
    public static int spawnY;

    /**
     * Draws the instructions page: a box at 10, 5, 156 px wide and titled "40", holding the
     * current page of textLines. Below it are the back tab and, when there is more than one page,
     * a page counter tab.
     */
    private void drawInstructions(Graphics g) {
        int firstLine = this.pageIndex * this.linesPerPage;
        int size = this.textLines.size();
        int rowHeight = lineHeight + 1;
        int boxHeight = this.linesPerPage * rowHeight + (rowHeight + 6);
        int remaining;
        if ((remaining = size - 1 - firstLine - 1) < this.linesPerPage) {
            boxHeight = remaining * rowHeight + (rowHeight + 6);
        }

        // Adds bottom padding below the text rows.
        boxHeight += 7;
        g.setColor(4877712);
        g.fillRect(10, 5, 156, boxHeight);
        g.setColor(0);
        g.drawLine(10 + 1, 5, 165, 5);
        g.drawLine(10, 5 + 1, 10, 5 + boxHeight - 1);
        g.drawLine(166, 5 + 1, 166, 5 + boxHeight - 1);
        g.drawLine(10 + 1, 5 + boxHeight, 165, 5 + boxHeight);
        g.setColor(11125211);
        g.drawLine(10 + 1, 5 + 2, 164, 5 + 2);
        g.drawLine(10 + 1, 5 + 4, 164, 5 + 4);
        g.drawLine(10 + 2, 5 + 1, 10 + 2, 5 + boxHeight - 2);
        g.drawLine(10 + 4, 5 + 1, 10 + 4, 5 + boxHeight - 2);
        g.drawLine(10 + 6, 5 + 1, 10 + 6, 5 + boxHeight - 2);
        g.drawLine(164, 5 + 2, 164, 5 + boxHeight - 2);
        g.drawLine(10 + 2, 5 + boxHeight - 2, 164, 5 + boxHeight - 2);
        // The two corner images hang off the box's left and right edges.
        g.drawImage(images[39], 9, 4, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[38], 168, 4, Graphics.TOP | Graphics.RIGHT);
        this.drawClippedText(g, this.readTextResource("40"), 9, 10, 156);
        g.setColor(0);
        // Separator under the title row.
        g.drawLine(17, 11 + rowHeight, 163, 11 + rowHeight);
        int textTop = 4 + (rowHeight + 4);
        g.setClip(0, 0, 176, 204);
        g.setColor(16777215);
        // The text starts at x 20 in a 146-px column below the title, and the height passed
        // excludes the title row.
        this.textRenderer.drawPage(this.textLines, firstLine, 20, 5 + textTop, 146, boxHeight - rowHeight - 7, g, 0, 1);
        this.drawBackTab(g);
        // The right tab shows "n/m" with a one-based page number.
        if (this.pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(this.pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(this.pageCount);
            this.drawSoftKeyTab(g, textBuffer.toString(), false);
        }
    }

    /**
     * Draws the settings panel centred on screen: title "39", then three rows showing the music
     * switch, music volume and effects switch with their current values. It also draws soft key
     * tabs for back and for text "50".
     */
    private void drawSettingsPanel(Graphics g) {
        int rowHeight = lineHeight + 2;
        int headerHeight = rowHeight + 4 + 2;
        this.drawBackTab(g);
        this.drawSoftKeyTab(g, this.readTextResource("50"), false);
        g.setClip(this.panelLeft - 1, 0, 176 - this.panelLeft + 2, 204);
        // The panel holds a title block plus three rows.
        int panelHeight = headerHeight + rowHeight + rowHeight + rowHeight;
        int top = (204 - panelHeight) / 2;
        int width = 176 - this.panelMargins;
        g.setColor(4877712);
        g.fillRect(this.panelLeft, top, width, panelHeight);
        g.setColor(0);
        g.drawLine(this.panelLeft + 1, top, this.panelLeft + width - 1, top);
        g.drawLine(this.panelLeft, top + 1, this.panelLeft, top + panelHeight - 1);
        g.drawLine(this.panelLeft + width, top + 1, this.panelLeft + width, top + panelHeight - 1);
        g.drawLine(this.panelLeft + 1, top + panelHeight, this.panelLeft + width - 1, top + panelHeight);
        g.setColor(11125211);
        g.drawLine(this.panelLeft + 1, top + 2, this.panelLeft + width - 2, top + 2);
        g.drawLine(this.panelLeft + 1, top + 4, this.panelLeft + width - 2, top + 4);
        g.drawLine(this.panelLeft + 2, top + 1, this.panelLeft + 2, top + panelHeight - 2);
        g.drawLine(this.panelLeft + 4, top + 1, this.panelLeft + 4, top + panelHeight - 2);
        g.drawLine(this.panelLeft + 6, top + 1, this.panelLeft + 6, top + panelHeight - 2);
        g.drawLine(this.panelLeft + width - 2, top + 2, this.panelLeft + width - 2, top + panelHeight - 2);
        g.drawLine(this.panelLeft + 2, top + panelHeight - 2, this.panelLeft + width - 2, top + panelHeight - 2);
        g.drawImage(images[39], this.panelLeft - 1, top - 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[38], this.panelLeft + width + 2, top - 1, Graphics.TOP | Graphics.RIGHT);
        this.drawMenuText(g, this.readTextResource("39"), top + 4);
        int rowY = top + (rowHeight + 5);
        g.setColor(61440);
        // top of the highlighted row
        int selectedY = rowY + settingsRow * rowHeight - 1;
        g.setColor(0);
        // Row k sits at rowY + k*rowHeight, so this test holds only for k equal to settingsRow;
        // the minus one keeps the next row just outside. With rowHeight 12 and settingsRow 1,
        // only the row at rowY+12 falls in rowY+11 to rowY+23.
        this.drawSplitRow(g, this.readTextResource("46"), musicEnabled ? this.readTextResource("52") : this.readTextResource("53"), rowY, rowY >= selectedY && rowY <= selectedY + rowHeight);
        rowY += rowHeight;
        // Volume is shown as a percentage.
        this.drawSplitRow(g, this.readTextResource("47"), musicVolume + "%", rowY, rowY >= selectedY && rowY <= selectedY + rowHeight);
        rowY += rowHeight;
        this.drawSplitRow(g, this.readTextResource("48"), sfxEnabled ? this.readTextResource("52") : this.readTextResource("53"), rowY, rowY >= selectedY && rowY <= selectedY + rowHeight);
    }

    /**
     * Same banner as drawMainMenu, showing the pause menu row. It sets a full-screen clip first
     * because it is drawn over the game world, whose drawing leaves a narrower clip.
     */
    private void drawPauseMenu(Graphics g) {
        g.setClip(0, 0, 176, 204);
        // With bottomOffset 0 the 25-pixel banner spans y 179 to 203 and ends at the screen
        // bottom; a larger offset raises it. The lines drawn at 204 - bottomOffset - 1 and - 2 are
        // its last two rows.
        int bannerTop = 179 - bottomOffset;
        sprites[40].setFrame(0);
        sprites[40].setPosition(0, bannerTop + 7);
        sprites[40].paint(g);
        sprites[40].setFrame(1);
        sprites[40].setPosition(167, bannerTop + 7);
        sprites[40].paint(g);
        sprites[42].setFrame(0);
        sprites[42].setPosition(9, bannerTop);
        sprites[42].paint(g);
        sprites[42].setFrame(1);
        sprites[42].setPosition(153, bannerTop);
        sprites[42].paint(g);
        g.setColor(4877712);
        g.fillRect(23, bannerTop, 130, 25);
        g.setColor(0);
        g.drawLine(23, bannerTop, 153, bannerTop);
        g.drawLine(23, bannerTop + 1, 153, bannerTop + 1);
        g.drawLine(23, 204 - bottomOffset - 1, 153, 204 - bottomOffset - 1);
        g.drawLine(23, 204 - bottomOffset - 2, 153, 204 - bottomOffset - 2);
        g.setColor(11125211);
        g.drawLine(23, bannerTop + 3, 153, bannerTop + 3);
        g.drawLine(23, 204 - bottomOffset - 4, 153, 204 - bottomOffset - 4);
        int textTop = bannerTop + (25 - lineHeight) / 2;
        g.setColor(2574443);
        g.fillRect(38, textTop - 1, 100, lineHeight + 1);
        g.setColor(1651286);
        g.drawLine(38, textTop - 1, 137, textTop - 1);
        g.drawLine(38, textTop + lineHeight, 137, textTop + lineHeight);
        g.setClip(38, bannerTop, 100, 25);
        g.setColor(16777215);
        // menuRow must be a valid index into pauseMenuItems, and pauseMenuItems must be set before
        // this runs.
        drawCenteredString(this.pauseMenuItems.elementAt(menuRow).toString(), textTop, g);
        g.setClip(0, 0, 176, 204);
        sprites[41].setFrame(0);
        sprites[41].setPosition(25, bannerTop + 8);
        sprites[41].paint(g);
        sprites[41].setFrame(1);
        sprites[41].setPosition(138, bannerTop + 8);
        sprites[41].paint(g);
    }

    /**
     * Draws the difficulty list centred on screen under title "11", with the chosen difficulty
     * highlighted, plus the back tab.
     */
    private void drawDifficultyMenu(Graphics g) {
        int rowHeight = lineHeight + 3;
        // The height covers the title row plus maxDifficulty + 1 entry rows, plus 5 pixels;
        // maxDifficulty 0 gives 2*rowHeight + 5.
        int panelHeight = rowHeight * (maxDifficulty + 2) - 1 + 4 + 2;
        this.drawBackTab(g);
        g.setClip(this.panelLeft - 1, 0, 176 - this.panelLeft + 2, 204);
        int top = (204 - panelHeight) / 2;
        int width = 176 - this.panelMargins;
        g.setColor(4877712);
        g.fillRect(this.panelLeft, top, width, panelHeight);
        g.setColor(0);
        g.drawLine(this.panelLeft + 1, top, this.panelLeft + width - 1, top);
        g.drawLine(this.panelLeft, top + 1, this.panelLeft, top + panelHeight - 1);
        g.drawLine(this.panelLeft + width, top + 1, this.panelLeft + width, top + panelHeight - 1);
        g.drawLine(this.panelLeft + 1, top + panelHeight, this.panelLeft + width - 1, top + panelHeight);
        g.setColor(11125211);
        g.drawLine(this.panelLeft + 1, top + 2, this.panelLeft + width - 2, top + 2);
        g.drawLine(this.panelLeft + 1, top + 4, this.panelLeft + width - 2, top + 4);
        g.drawLine(this.panelLeft + 2, top + 1, this.panelLeft + 2, top + panelHeight - 2);
        g.drawLine(this.panelLeft + 4, top + 1, this.panelLeft + 4, top + panelHeight - 2);
        g.drawLine(this.panelLeft + 6, top + 1, this.panelLeft + 6, top + panelHeight - 2);
        g.drawLine(this.panelLeft + width - 2, top + 2, this.panelLeft + width - 2, top + panelHeight - 2);
        g.drawLine(this.panelLeft + 2, top + panelHeight - 2, this.panelLeft + width - 2, top + panelHeight - 2);
        g.drawImage(images[39], this.panelLeft - 1, top - 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[38], this.panelLeft + width + 2, top - 1, Graphics.TOP | Graphics.RIGHT);
        this.drawMenuText(g, this.readTextResource("11"), top + 4);
        int rowY = top + (rowHeight + 5);

        // Rows 0 to maxDifficulty are drawn, so maxDifficulty 0 shows one entry. Only rows 0 to 3
        // have labels, so a larger maxDifficulty leaves blank rows.
        for (int row = 0; row <= maxDifficulty; ++row) {
            switch (row) {
                case 0:
                    this.drawMenuRow(g, this.readTextResource("8"), rowY, row == difficulty);
                    break;
                case 1:
                    this.drawMenuRow(g, this.readTextResource("7"), rowY, row == difficulty);
                    break;
                case 2:
                    this.drawMenuRow(g, this.readTextResource("6"), rowY, row == difficulty);
                    break;
                case 3:
                    this.drawMenuRow(g, this.readTextResource("5"), rowY, row == difficulty);
            }

            rowY += rowHeight;
        }
    }

    /**
     * Draws the world-based screens. During a transition the world is drawn only when moving to or
     * from pause screens 18 and 19. State 14 adds the message bar, 21 and 23 add the panel, and 24
     * and 25 add the dialog. In state 22 only the panel is drawn, not the world.
     */
    private void drawScreen(Graphics g) {
        switch (state) {
            case 4:
                if (nextState != 18 && nextState != 19) {
                    break;
                }

                this.drawGameWorld(g);
                return;
            case 6:
            case 18:
            case 19:
                this.drawGameWorld(g);
                break;
            case 14:
                this.drawGameWorld(g);
                this.drawHelpText(g);
                break;
            case 21:
            case 23:
                this.drawGameWorld(g);
                this.drawPanel(g);
                break;
            case 22:
            case 24:
            case 25:
                if (state == 22) {
                    this.drawPanel(g);
                } else {
                    this.drawGameWorld(g);
                    this.drawDialog(g);
                }
        }

    }

    /**
     * Draws a HUD badge: a frame of sprite 29 as an icon 15 px left of the box, a filled and
     * outlined box of width by height, and end image 31 at its right edge.
     */
    private static void drawBadgeFrame(Graphics g, int frame, int x, int y, int width, int height) {
        sprites[29].setFrame(frame);
        sprites[29].setPosition(x - 10 - 5, y);
        sprites[29].paint(g);
        g.setColor(1651286);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y + height - 1, x + width, y + height - 1);
        g.drawLine(x + width, y, x + width, y + height - 1);
        g.drawImage(images[31], x + width, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows levelNumber + 1, so the first wave reads 1. The digits are centred in the box: for "5"
     * with digitWidth 5 in a 22-px box, textX = 20 + (22 - 6) / 2 = 28.
     */
    private void drawLevelBadge(Graphics g, int y, int width) {
        numberBuffer.setLength(0);
        numberBuffer.append(levelNumber + 1);
        int length = numberBuffer.length();
        drawBadgeFrame(g, 0, 20, y, width, 10);
        int textX = 20 + (width - length * (digitWidth + 1)) / 2;
        drawNumber(numberBuffer.toString(), textX, y + (10 - digitHeight) / 2, g);
    }

    private void drawEnergyBadge(Graphics g, int y, int width) {
        numberBuffer.setLength(0);
        numberBuffer.append(energy);
        int length = numberBuffer.length();
        // Centres the box together with its 15-px icon. With width 22, x is 84 and the icon starts
        // at 69.
        int x = (176 - width + 15) / 2;
        drawBadgeFrame(g, 1, x, y, width, 10);
        int textX = x + (width - length * (digitWidth + 1)) / 2;
        drawNumber(numberBuffer.toString(), textX, y + (10 - digitHeight) / 2, g);
    }

    private void drawMoneyBadge(Graphics g, int y, int width) {
        numberBuffer.setLength(0);
        numberBuffer.append(money);
        int length = numberBuffer.length();
        // Right-aligned, ending at x 171.
        int x = 171 - width;
        drawBadgeFrame(g, 2, x, y, width, 10);
        int textX = x + (width - length * (digitWidth + 1)) / 2;
        drawNumber(numberBuffer.toString(), textX, y + (10 - digitHeight) / 2, g);
    }

    private void drawPowerBadge(Graphics g, int y, int width) {
        numberBuffer.setLength(0);
        numberBuffer.append(power);
        int length = numberBuffer.length();
        int x;
        // Placed at 97 - width unless that lies right of the centred position. With width 22 it
        // sits at 75, left of centre.
        if ((x = 97 - width) > (176 - width + 15) / 2) {
            x = (176 - width + 15) / 2;
        }
        drawBadgeFrame(g, 3, x, y, width, 10);
        int textX = x + (width - length * (digitWidth + 1)) / 2;
        drawNumber(numberBuffer.toString(), textX, y + (10 - digitHeight) / 2, g);
    }

    private void drawScoreBadge(Graphics g, int y, int width) {
        numberBuffer.setLength(0);
        numberBuffer.append(score);
        int length = numberBuffer.length();
        // Right-aligned like the money badge, in a 44-px box for longer scores.
        int x = 171 - width;
        drawBadgeFrame(g, 4, x, y, width, 10);
        int textX = x + (width - length * (digitWidth + 1)) / 2;
        drawNumber(numberBuffer.toString(), textX, y + (10 - digitHeight) / 2, g);
    }

    /**
     * Draws the play screen in layers. Tiles, enemies, units, health bars, shots and effects go
     * inside the play-area clip; then the HUD bars are drawn when flagged; then the cursor,
     * particles and arcs.
     */
    private void drawGameWorld(Graphics g) {
        g.setClip(0, hudOffset, 176, 204 - 2 * hudOffset);
        // The layer origin is shifted by the camera and pushed down by hudOffset so world row
        // scrollY lands just under the top bar. The clip keeps the world out of both bars.
        this.layerManager.paint(g, -scrollX, -scrollY + hudOffset);
        g.setClip(0, hudOffset, 176, 204 - 2 * hudOffset);
        paintEnemies(g);
        paintEntities(g);
        paintHealthBars(g);
        drawShots(g);
        paintEffects(g);
        // the status bars are only repainted when flagged
        if (topBarDirty) {
            g.setClip(0, 0, 176, hudOffset);
            g.setColor(4877712);
            g.fillRect(0, 0, 176, hudOffset);
            g.setColor(11125211);
            g.drawLine(0, hudOffset - 3, 176, hudOffset - 3);
            g.setColor(0);
            g.drawLine(0, hudOffset - 1, 176, hudOffset - 1);
            g.setClip(0, 0, 176, hudOffset);
            // Top bar: wave number, energy and money.
            this.drawLevelBadge(g, 1, 22);
            this.drawEnergyBadge(g, 1, 22);
            this.drawMoneyBadge(g, 1, 22);
            topBarDirty = false;
        }

        if (bottomBarDirty) {
            g.setClip(0, 204 - hudOffset, 176, hudOffset);
            g.setColor(4877712);
            g.fillRect(0, 204 - hudOffset, 176, hudOffset);
            g.setColor(11125211);
            g.drawLine(0, 204 - hudOffset + 2, 176, 204 - hudOffset + 2);
            g.setColor(0);
            g.drawLine(0, 204 - hudOffset, 176, 204 - hudOffset);
            g.setClip(0, 204 - hudOffset, 176, hudOffset);
            // Bottom bar: power and score.
            this.drawPowerBadge(g, 204 - hudOffset + 3, 22);
            this.drawScoreBadge(g, 204 - hudOffset + 3, 44);
            bottomBarDirty = false;
        }

        this.paintCursor(g);
        drawParticles(g);
        drawArcs(g);
    }

    private void drawHelpText(Graphics g) {
        // Draws the message bar with text "59" over the world on message screen 14.
        g.setColor(0);
        this.drawMessageBar(g, this.readTextResource("59"));
    }

    public final void paint(Graphics g) {
        // The order matters: world screens first, then menus, then full-screen overlays, so the
        // splash and loading screens cover anything beneath them.
        g.setFont(font);
        this.drawScreen(g);
        this.paintScreen(g);
        this.paintBackground(g);
    }

    /**
     * maxDifficulty is not reset here.
     */
    private static void setDefaults() {
        sfxEnabled = true;
        sfxVolume = 50;
        musicEnabled = true;
        musicVolume = 50;
    }

    /**
     * Opens store "A", creating it if needed, and adds the settings record only if the store is
     * empty. The record uses the layout loadSettings reads: boolean, byte, boolean, byte, int. All
     * errors are ignored.
     */
    private static void createSaveRecord() {
        try {
            recordStore = RecordStore.openRecordStore("A", true);
            if (recordStore.getNumRecords() == 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeBoolean(sfxEnabled);
                out.writeByte(sfxVolume);
                out.writeBoolean(musicEnabled);
                out.writeByte(musicVolume);
                out.writeInt(maxDifficulty);
                // In a new store the first record gets id 1, the id that saveSettings overwrites.
                recordStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            }

            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }

    }

    /**
     * Any failure falls back to defaults and creates the record: a missing store, a store with no
     * record, or a record too short to read. setDefaults overwrites the fields read before the
     * failure, except maxDifficulty, which it leaves alone.
     */
    private void loadSettings() {
        boolean loaded = true;

        try {
            // Opened with false, so a missing store throws and leads to the default path.
            recordStore = RecordStore.openRecordStore("A", false);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            int recordId = enumeration.nextRecordId();
            byte[] record = recordStore.getRecord(recordId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            sfxEnabled = in.readBoolean();
            sfxVolume = in.readByte();
            musicEnabled = in.readBoolean();
            musicVolume = in.readByte();
            maxDifficulty = in.readInt();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            loaded = false;
        }

        if (!loaded) {
            setDefaults();
            createSaveRecord();
        }

    }

    /**
     * Overwrites settings record 1 with the same layout. If store "A" is missing, the open throws
     * and nothing is saved.
     */
    private static void saveSettings() {
        try {
            recordStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(sfxEnabled);
            out.writeByte(sfxVolume);
            out.writeBoolean(musicEnabled);
            out.writeByte(musicVolume);
            out.writeInt(maxDifficulty);
            recordStore.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }

    }

    /**
     * Writes the game state in a fixed order, so a loader must read the same fields in the same
     * order and widths. All 40 enemy, 30 shot and 200 entity slots are always walked; the counts
     * written before them do not limit the loops.
     */
    private void writeGameState(DataOutputStream out) throws IOException {
        out.writeInt(difficulty);
        out.writeInt(levelNumber);
        // Written from previousState. loadState reads this value into nextState, the state entered
        // when the message screen closes.
        out.writeInt(previousState);
        out.writeInt(cursorX);
        out.writeInt(cursorY);
        out.writeInt(scrollX);
        out.writeInt(scrollY);
        out.writeInt(score);
        out.writeInt(money);
        out.writeInt(energy);
        out.writeInt(capacity);
        out.writeInt(waveIndex);

        // -1979 marks an empty slot; only occupied slots carry their data
        for (int index = 0; index < 40; ++index) {
            out.writeInt(enemyX[index]);
            if (enemyX[index] != -1979) {
                out.writeInt(enemyY[index]);
                out.writeByte(enemyOffsetX[index]);
                out.writeByte(enemyOffsetY[index]);
                out.writeByte(enemyType[index]);
                out.writeByte(enemyDelay[index]);
                out.writeByte(enemySpeed[index]);
                out.writeByte(enemyDirection[index]);
                out.writeByte(enemyGroup[index]);
                out.writeByte(enemyWaypoint[index]);
                out.writeInt(enemyHealth[index]);
                out.writeInt(enemyStun[index]);
            }
        }

        out.writeInt(spawnTimer);

        for (int index = 0; index < 30; ++index) {
            out.writeInt(shotType[index]);
            if (shotType[index] != -1979) {
                out.writeInt(shotStartX[index]);
                out.writeInt(shotStartY[index]);
                out.writeInt(shotTargetX[index]);
                out.writeInt(shotTargetY[index]);
                out.writeInt(shotProgress[index]);
                out.writeInt(shotX[index]);
                out.writeInt(shotY[index]);
                out.writeInt(shotSpeed[index]);
                out.writeInt(shotDamage[index]);
                out.writeInt(shotTarget[index]);
            }
        }

        for (int index = 0; index < 200; ++index) {
            out.writeInt(entityX[index]);
            if (entityX[index] != -1979) {
                out.writeInt(entityY[index]);
                // entityKind, entityLevel and entityDelay are ints but are written as single bytes,
                // so only their low 8 bits are stored; a type of 300 keeps only the bits of 44.
                out.writeByte(entityKind[index]);
                out.writeByte(entityLevel[index]);
                out.writeInt(entityTimer[index]);
                out.writeByte(entityDelay[index]);
                out.writeBoolean(entityActive[index]);
            }
        }

        // Cells are written one column after another with no size header: gridWidth * gridHeight
        // bytes, e.g. 600 for a 20 by 30 map. The reader must already know both dimensions.
        for (int x = 0; x < gridWidth; ++x) {
            for (int y = 0; y < gridHeight; ++y) {
                out.writeByte(grid[x][y]);
            }
        }

        out.writeInt(bonus);
        out.writeInt(this.pendingStage);
    }

    /**
     * Writes the whole game as a single record in store "C". The old store is deleted first so it
     * never holds more than one record. If writing fails, the store is deleted again so no partial
     * save is left.
     */
    private void saveGame() {
        deleteSave();
        try {
            saveStore = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(b);
            writeGameState(dos);
            byte[] buffer = b.toByteArray();
            saveStore.addRecord(buffer, 0, b.toByteArray().length);
            saveStore.closeRecordStore();
        } catch (Exception ex) {
            deleteSave();
        } finally {
            // A second close of an already closed store throws, and the exception is ignored.
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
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
     * Reads back what writeGameState wrote, in the same order. difficulty comes first because
     * prepareNewGame loads that difficulty's map and resets every slot array, the grid and the
     * counters; the fields read afterwards overwrite the fresh level. prepareNewGame also sets
     * state 14, so the game resumes at the message screen.
     */
    private void loadState(DataInputStream dis) throws IOException {
        difficulty = dis.readInt();
        prepareNewGame();
        levelNumber = dis.readInt();
        nextState = dis.readInt();
        cursorX = dis.readInt();
        cursorY = dis.readInt();
        scrollX = dis.readInt();
        scrollY = dis.readInt();
        score = dis.readInt();
        money = dis.readInt();
        energy = dis.readInt();
        capacity = dis.readInt();
        waveIndex = dis.readInt();

        // -1979 marks an empty slot
        for (int i = 0; i < 40; i++) {
            enemyX[i] = dis.readInt();
            if (enemyX[i] != -1979) {
                enemyY[i] = dis.readInt();
                enemyOffsetX[i] = dis.readByte();
                enemyOffsetY[i] = dis.readByte();
                enemyType[i] = dis.readByte();
                enemyDelay[i] = dis.readByte();
                enemySpeed[i] = dis.readByte();
                enemyDirection[i] = dis.readByte();
                enemyGroup[i] = dis.readByte();
                enemyWaypoint[i] = dis.readByte();
                enemyHealth[i] = dis.readInt();
                enemyStun[i] = dis.readInt();
                // Positions are also kept at a scale of 10, e.g. enemyX 35 gives enemyFixedX 350.
                enemyFixedX[i] = enemyX[i] * 10;
                enemyFixedY[i] = enemyY[i] * 10;
                assignEnemySprite(i);
                measureEnemySprite(i);
            }
        }
        spawnTimer = dis.readInt();

        for (int i = 0; i < 30; i++) {
            shotType[i] = dis.readInt();
            if (shotType[i] != -1979) {
                shotStartX[i] = dis.readInt();
                shotStartY[i] = dis.readInt();
                shotTargetX[i] = dis.readInt();
                shotTargetY[i] = dis.readInt();
                shotProgress[i] = dis.readInt();
                shotX[i] = dis.readInt();
                shotY[i] = dis.readInt();
                shotSpeed[i] = dis.readInt();
                shotDamage[i] = dis.readInt();
                shotTarget[i] = dis.readInt();
            }
        }
        // drawOrder is reset before the loop below refills it for each occupied entity slot.
        clearIntSlots(drawOrder);

        for (int i = 0; i < 200; i++) {
            entityX[i] = dis.readInt();
            if (entityX[i] != -1979) {
                entityY[i] = dis.readInt();
                entityKind[i] = dis.readByte();
                entityLevel[i] = dis.readByte();
                entityTimer[i] = dis.readInt();
                entityDelay[i] = dis.readByte();
                entityActive[i] = dis.readBoolean();

                // Stats derived from kind and level are not stored. They are recomputed with the
                // same lookups placeObject uses.
                entityRange[i] = getRange(entityKind[i], entityLevel[i]);
                entityDamage[i] = getDamage(entityKind[i], entityLevel[i]);
                entityInterval[i] = getInterval(entityKind[i], entityLevel[i]);
                entityShotSpeed[i] = getShotSpeed(entityKind[i]);
                entityLoad[i] = getLoadCost(entityKind[i], entityLevel[i]);
                entityTargetGroup[i] = getTargetGroup(entityKind[i]);
                assignEntitySprite(i);
                measureEntitySprite(i);

                drawOrder[i] = i;
                insertSorted(i);
            }
        }

        // This reads gridWidth * gridHeight bytes, first index first. The grid must already have
        // the dimensions it had when saved.
        for (int x = 0; x < gridWidth; x++) {
            for (int y = 0; y < gridHeight; y++) {
                grid[x][y] = dis.readByte();
            }
        }
        bonus = dis.readInt();
        pendingStage = dis.readInt();
        // power is recomputed from the loaded units.
        power = calculateLoad();
    }

    /**
     * Loads the single record of store "C" into the game, ignoring errors. Main menu row 0 can
     * only be selected when hasSave found a record.
     */
    private void loadGame() {
        try {
            saveStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration re = saveStore.enumerateRecords(null, null, false);
            int id = re.nextRecordId();
            byte[] buffer = saveStore.getRecord(id);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
            loadState(dis);
            saveStore.closeRecordStore();
        } catch (Exception ex) {
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception ex1) {
                }
            }
        }
    }

    /**
     * Reports whether store "C" exists and holds at least one record. The store is closed and
     * saveStore is cleared on every path.
     */
    private static boolean hasSave() {
        boolean hasSave = false;
        try {
            saveStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration enumRec = saveStore.enumerateRecords(null, null, false);
            hasSave = enumRec.numRecords() > 0;
            saveStore.closeRecordStore();
            saveStore = null;
            System.gc();
        } catch (Exception ex) {
            hasSave = false;
        }

        if (saveStore != null) {
            try {
                saveStore.closeRecordStore();
            } catch (Exception ex1) {
            }
        }

        saveStore = null;
        System.gc();
        return hasSave;
    }
    private void clearHighScores() {
        highScoreNames.removeAllElements();
        highScoreValues.removeAllElements();
    }

    /**
     * Fills the table with five default entries, scores 1000 to 20000, sorted highest first.
     */
    private void resetHighScores() {
        clearHighScores();
        addHighScore("Player", 1000);
        addHighScore("Player", 5000);
        addHighScore("Player", 10000);
        addHighScore("Player", 15000);
        addHighScore("Player", 20000);
        sortHighScores(highScoreValues, highScoreNames);

    }

    /**
     * Adds a name and a score at the same index in the two vectors.
     */
    private void addHighScore(String s, int n) {
        highScoreNames.addElement(s);
        highScoreValues.addElement(new Integer(n));
    }

    /**
     * Swaps positions i and j in both vectors, so each name stays paired with its score.
     */
    private static void swapHighScores(Vector scores, Vector names, int i, int j) {
        Integer n1 = (Integer) scores.elementAt(i);
        Integer n2 = (Integer) scores.elementAt(j);
        String s1 = (String) names.elementAt(i);
        String s2 = (String) names.elementAt(j);
        scores.setElementAt(n2, i);
        names.setElementAt(s2, i);
        scores.setElementAt(n1, j);
        names.setElementAt(s1, j);
        System.gc();
    }

    /**
     * Sorts scores descending by exchange and mirrors every swap in names, then trims both to the
     * top 5. Empty or one-entry vectors pass through unchanged.
     */
    private void sortHighScores(Vector scores, Vector names) {
        for (int i = 0; i < scores.size() - 1; ++i) {
            for (int j = i + 1; j < scores.size(); ++j) {
                Integer n1 = (Integer) scores.elementAt(i);
                Integer n2 = (Integer) scores.elementAt(j);
                // For example, 1000, 5000, 20000 becomes 20000, 5000, 1000 after three swaps.
                if (n2.intValue() > n1.intValue()) {
                    swapHighScores(scores, names, i, j);
                }
            }
        }

        if (scores.size() > 5) {
            while (true) {
                // Entries past the fifth are removed one at a time from index 5.
                scores.removeElementAt(5);
                names.removeElementAt(5);
                if (scores.size() <= 5) {
                    break;
                }
            }

        }
    }

    /**
     * Replaces the default table with the records of store "B", each holding a UTF name and an int
     * score, then sorts the table and trims it to five. A missing or empty store keeps the
     * defaults.
     */
    private void readHighScores() {
        RecordStore recordStore = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            recordStore = RecordStore.openRecordStore("B", false);

            if (recordStore.getNumRecords() > 0) {
                // The defaults are cleared only once records are known to exist.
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

                    sortHighScores(highScoreValues, highScoreNames);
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
     * Loads an image resource, collecting garbage before and after. Any failure, including a
     * missing resource, returns null.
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
     * Splits an image into equal frames of width / columns by height / rows. A null image throws
     * inside the try, so the result is null.
     */
    private static Sprite createSprite(Image image, int frameCountX, int frameCountY) {
        Sprite sprite = null;
        try {
            int frameW = image.getWidth() / frameCountX;
            int frameH = image.getHeight() / frameCountY;
            sprite = new Sprite(image, frameW, frameH);
        } catch (Exception ex) {
        }

        return sprite;
    }

    /**
     * Reads a whole text resource and leaves it decoded in textBuffer. The chars read through the
     * default encoding are turned back into bytes with getBytes and then decoded as UTF-8 by
     * decodeUtf8. A missing resource leaves textBuffer empty and returns false, and the callers
     * here ignore the result.
     */
    private boolean loadText(String filename) {
        String textResult = null;
        boolean success = false;
        textBuffer.setLength(0);
        InputStream in = null;

        try {
            in = getClass().getResourceAsStream(filename);
            InputStreamReader isr = new InputStreamReader(in);
            int chr;

            while ((chr = isr.read()) != -1) {
                textBuffer.append((char) chr);
            }

            success = true;
            runGc();
        } catch (Exception ex) {
        } finally {
            // The reader holds no resource of its own, so closing the stream is enough.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
        }

        // Decoding happens after the stream is closed, and also after a failure, when the buffer
        // may be partial or empty.
        textResult = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(textResult);
        runGc();
        return success;
    }

    /**
     * sfxPlayer carries sound effects here. A player for the same sound id is reused, and after
     * finishing it is back in PREFETCHED, so it can start again.
     */
    private void playSound(int soundId, int priority) {
        if (!sfxEnabled) {
            return;
        }
        String soundFile = getSoundPath(soundId);

        try {
            // While a sound is playing (sfxPlaying), a new sound with priority at or below the last
            // one is dropped. Only a higher priority interrupts.
            if (sfxPlaying && priority <= lastSfxPriority) {
                return;
            } else {
                // A different sound discards the old player, so there is never more than one
                // effect player.
                if (sfxPlayer != null && lastSfxId != soundId) {
                    sfxPlayer.deallocate();
                    sfxPlayer.close();
                    sfxPlayer = null;
                }

                if (sfxPlayer == null) {
                    // The stream is opened only for a new player, which then owns it.
                    sfxPlayer = Manager.createPlayer(getClass().getResourceAsStream(soundFile), "audio/x-wav");
                    sfxPlayer.addPlayerListener(this);
                    sfxPlayer.prefetch();
                }

                try {
                    // A player that is already STARTED is not restarted; only the recorded
                    // priority and id change.
                    if (sfxPlayer.getState() == Player.PREFETCHED
                            || sfxPlayer.getState() == Player.REALIZED) {
                        VolumeControl volume = (VolumeControl) sfxPlayer
                                .getControl("VolumeControl");
                        volume.setLevel(sfxVolume);
                        sfxPlayer.start();
                    }

                    // Recorded even when the player was not started.
                    lastSfxPriority = priority;
                    lastSfxId = soundId;
                } catch (Exception ex) { /* ignore playback error */
                }
            }
        } catch (Exception ex) { /* ignore */
        }
    }

    /**
     * Plays a MIDI resource loopCount times, replacing any current track. The player is realized
     * and prefetched before the volume is set and playback starts. Errors are ignored, so a
     * missing file plays nothing.
     */
    private void playMusic(String filename, int loopCount) {
        if (!musicEnabled) {
            return;
        }
        stopMusic();
        try {
            musicPlayer = Manager.createPlayer(
                    getClass().getResourceAsStream(filename), "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            setMusicVolume(musicVolume);
            musicPlayer.setLoopCount(loopCount);
            musicPlayer.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Applies a 0..100 level to the current music player. With no player it does nothing, and the
     * stored level takes effect in the next playMusic.
     */
    private void setMusicVolume(int level) {
        if (musicPlayer != null) {
            VolumeControl vc = (VolumeControl) musicPlayer
                    .getControl("VolumeControl");
            vc.setLevel(level);
        }
    }

    /**
     * True only while the music player is in the STARTED state.
     */
    private boolean isMusicPlaying() {
        if (musicPlayer == null) {
            return false;
        }

        if ((musicPlayer.getState() & Player.STARTED) == Player.STARTED) {
            return true;
        }

        return false;
    }

    /**
     * Releases the music player completely; playMusic creates a new one next time.
     */
    public final void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                runGc();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Tests whether a map rectangle overlaps the camera view, where touching an edge counts as
     * visible. The view is taken as 176 by 204 - hudOffset pixels from scrollX, scrollY. For
     * example, with scrollX 100, a 20-px sprite at x 80 is visible and one at x 79 is not.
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
     * Stores the map's pixel size and allocates a fresh, zeroed grid with sizes rounded to the
     * nearest 20 px. A 310-px width gives (310 + 10) / 20 = 16 columns.
     */
    private static void initGrid(int pixelWidth, int pixelHeight) {
        mapWidth = pixelWidth;
        mapHeight = pixelHeight;
        gridWidth = (mapWidth + 10) / 20;
        gridHeight = (mapHeight + 10) / 20;
        clearGrid();
        grid = new byte[gridWidth][gridHeight];
    }

    /**
     * Writes one cell, ignoring coordinates outside the grid.
     */
    private static void setGridCell(int x, int y, byte fill) {
        if (x < 0) {
            return;
        }

        if (y < 0) {
            return;
        }

        if (x >= gridWidth) {
            return;
        }

        if (y >= gridHeight) {
            return;
        }

        grid[x][y] = fill;
    }

    /**
     * Only the corner cell is range-checked. Callers must keep x + w <= gridWidth and y + h <=
     * gridHeight. A zero width or height returns false.
     */
    private static boolean gridAreaHasCell(int x, int y, int w, int h, byte fill) {
        if (x < 0) {
            return false;
        }

        if (y < 0) {
            return false;
        }

        if (x >= gridWidth) {
            return false;
        }

        if (y >= gridHeight) {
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

    /**
     * Drops the tile layer and layer manager before a new level is built.
     */
    private void releaseLayers() {
        tileLayer = null;
        layerManager = null;
        runGc();
    }

    /**
     * nextInt() % base keeps the sign of nextInt, so the result lies in -(base - 1)..base - 1, for
     * example -3..3 for base 4. randomAbsInt folds it into 0..base - 1, and base 1 always gives 0.
     */
    private static int randomInt(int base) {
        return random.nextInt() % base;
    }

    private static int randomAbsInt(int base) {
        return Math.abs(random.nextInt() % base);
    }

    /**
     * sfxPlaying means a sound is playing: true from start until end of media.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        // In this class only sfxPlayer registers this listener, so these events track sound
        // effects only.
        if (event == PlayerListener.STARTED) {
            sfxPlaying = true;
        }
        if (event == PlayerListener.END_OF_MEDIA) {
            sfxPlaying = false;
        }
    }

    /**
     * Creates the LevelLoader screen with this canvas, the font, soft key codes -21 and -22 and
     * the list geometry. Rows are two 3-px borders plus the font height, and at most six fit. With
     * a 14-px font, rows are 20 px and 164 / 20 = 8 is capped at 6, so the list is 120 px tall and
     * starts at y 42.
     */
    private void initLevelLoader() {
        int rowHeight = (getBorderWidth() << 1) + GameScreen.font.getHeight();
        int visibleCount = 164 / rowHeight;
        if (visibleCount > 6) {
            visibleCount = 6;
        }
        int listHeight = visibleCount * rowHeight;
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

        // This repeats initLevelLoader's row sizing and must stay in step with it, or the frame
        // will not fit the list.
        final int rowHeight = (getBorderWidth() << 1) + GameScreen.font.getHeight();
        int visibleCount = 164 / rowHeight;
        if (visibleCount > 6) {
            visibleCount = 6;
        }
        final int listHeight = visibleCount * rowHeight;
        final int listTop = (204 - listHeight) / 2 - 4;
        final int listBoxHeight = listHeight + 6;
        final int totalHeight = listBoxHeight + (GameScreen.lineHeight + 3);
        // The frame reaches one text row plus 3 px above the list, making room for title "54".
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
        g.drawImage(images[39], margin - 1, topY - 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[38], margin + boardWidth + 2, topY - 1, Graphics.TOP | Graphics.RIGHT);
        drawClippedText(g, readTextResource("54"), topY + 4, margin + getTextPadding(), 176 - margin);
        g.setColor(0x000000);
        g.drawLine(margin + 7, topY + 4 + GameScreen.lineHeight + 3, margin + boardWidth - 3, topY + 4 + GameScreen.lineHeight + 3);
        g.setColor(0);
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Fills an inset rectangle and outlines it one pixel in from x, y.
     */
    public final void drawBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(0xFA8B02);
        g.fillRect(x + 2, y + 2, width - 3, height - 3);
        g.setColor(0x000000);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0x000000);
    }

    public final void drawLabel(Graphics g, String label) {
        // Soft key tab on the left; drawDimLabel draws the same tab on the right.
        drawSoftKeyTab(g, label, true);
    }

    public final void drawDimLabel(Graphics g, String label) {
        drawSoftKeyTab(g, label, false);
    }

    /**
     * Draws a row background starting at x + 7: a dark top line, an accent line, then a fill whose
     * colour depends on highlight first and dim second.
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
     * Returns the cached text for stage names 0..12. Stage 10 reuses key "51", the back tab label,
     * and any other value gives null.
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
    public static int mapWidth;
    public static int mapHeight;

    public int menuIndex = 0;
    public static int mapCols;
    public static int mapRows;

    /**
     * Builds the map for a level from resource "/<level>.b", read as 16-bit chars. The header
     * holds the layer count, columns and rows, and each layer starts with a type char. Layer 0 has
     * one more char, then one tile index per cell, column by column, where 0 leaves the cell
     * empty. Layer 1 holds one grid byte per cell, row by row. Layer 2 holds the waypoints and the
     * wave table. Errors are ignored.
     */
    private void loadLevel(int level) {
        InputStream is = null;
        try {
            releaseLayers();
            layerManager = new LayerManager();

            is = getClass().getResourceAsStream("/" + level + ".b");
            DataInputStream dis = new DataInputStream(is);
            int layerCount = dis.readChar();
            mapCols = dis.readChar();
            mapRows = dis.readChar();
            // The grid gets exactly mapCols by mapRows cells, since the pixel sizes are whole
            // cells.
            initGrid(mapCols * 20, mapRows * 20);
            int n = 0;
            for (int i = 0; i < layerCount; i++) {
                char type = dis.readChar();
                switch (i) {
                    case 0: {
                        type = dis.readChar();
                        // Create tiled layer
                        tileLayer = new TiledLayer(mapCols, mapRows, images[0], 20, 20);
                        for (int x = 0; x < mapCols; x++) {
                            for (int y = 0; y < mapRows; y++) {
                                type = dis.readChar();
                                if (type != '\0') {
                                    tileLayer.setCell(x, y, type);
                                }
                            }
                        }
                        break;
                    }
                    case 1: {
                        // Grid cell flags
                        for (int y = 0; y < mapRows; y++) {
                            for (int x = 0; x < mapCols; x++) {
                                setGridCell(x, y, dis.readByte());
                            }
                        }
                        break;
                    }
                    case 2: {
                        n = dis.readShort();
                        for (int j = 0; j < n; j++) {
                            char index = dis.readChar();
                            // Each waypoint is an index char followed by two ints for x and y.
                            waypointX[index] = dis.readInt();
                            waypointY[index] = dis.readInt();
                        }
                        n = dis.readShort();
                        for (int j = 0; j < n; j++) {
                            byte f0 = (byte) dis.readChar();
                            // Arguments are evaluated left to right, so each wave entry is read as
                            // kind, index, count, group, next and waypoint, with the kind read
                            // first into f0.
                            setWaveEntry(dis.readChar(), dis.readChar(), f0,
                                    (byte) dis.readChar(), (byte) dis.readChar(), (byte) dis.readChar());
                        }
                    }
                }
            }
            // The tile layer is the only layer added to the manager.
            layerManager.append(this.tileLayer);
        } catch (Exception ex) {
            // Silently ignore
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    // --- Effect system ---

    private static void clearEffects() {
        clearIntSlots(effectType);
    }

    /**
     * Counts effects in use other than type 2, the repeating effect of kind 0 units, so those
     * never hold up the end of a wave.
     */
    private static int countActiveEffects() {
        int count = 0;
        for (int i = 49; i >= 0; i--) {
            if (effectType[i] != -1979 && effectType[i] != 2) {
                count++;
            }
        }
        return count;
    }

    /**
     * Takes the first free effect slot, or drops the effect when all 50 are in use. The delay is
     * stored as a negative frame, so the effect stays hidden for that many frame steps.
     */
    private static void addEffect(int type, int x, int y, int delay, int duration) {
        int s;
        if ((s = findFreeSlot(effectType)) == -1) {
            return;
        }
        effectType[s] = type;
        effectX[s] = x;
        effectY[s] = y;
        effectDuration[s] = duration;
        effectFrame[s] = -delay;
    }

    private static void updateEffects() {
        effectTick++;
        // This is true every third tick, so frames advance every 120 ms. An effect with delay 2
        // and duration 4 goes through -2 and -1, shows frames 0 to 3, and is freed at 4, after 18
        // ticks.
        if (effectTick * 40 % 120 == 0) {
            for (int i = 0; i < 50; i++) {
                if (effectType[i] != -1979) {
                    effectFrame[i]++;
                    if (effectFrame[i] >= effectDuration[i]) {
                        effectType[i] = -1979;
                    }
                }
            }
            effectTick = 0;
        }
    }

    /**
     * Draws each started effect at its map position with its type's sprite, cycling the frame
     * through that sprite's frame count. The size given to isOnScreen is fixed per type.
     */
    private static void paintEffects(Graphics g) {
        for (int i = 0; i < 50; i++) {
            if (effectType[i] != -1979 && effectFrame[i] >= 0) {
                switch (effectType[i]) {
                    case 0: {
                        if (isOnScreen(effectX[i], effectY[i], 40, 22)) {
                            sprites[34].setFrame(effectFrame[i] % 2);
                            sprites[34].setPosition(effectX[i] - scrollX, effectY[i] - scrollY + hudOffset);
                            sprites[34].paint(g);
                        }
                        continue;
                    }
                    case 1: {
                        if (isOnScreen(effectX[i], effectY[i], 20, 17)) {
                            sprites[12].setFrame(effectFrame[i] % 4);
                            sprites[12].setPosition(effectX[i] - scrollX, effectY[i] - scrollY + hudOffset);
                            sprites[12].paint(g);
                        }
                        continue;
                    }
                    case 2: {
                        if (isOnScreen(effectX[i], effectY[i], 11, 8)) {
                            sprites[14].setFrame(effectFrame[i] % 4);
                            sprites[14].setPosition(effectX[i] - scrollX, effectY[i] - scrollY + hudOffset);
                            sprites[14].paint(g);
                        }
                        continue;
                    }
                    case 3: {
                        if (isOnScreen(effectX[i], effectY[i], 13, 8)) {
                            sprites[32].setFrame(effectFrame[i] % 2);
                            sprites[32].setPosition(effectX[i] - scrollX, effectY[i] - scrollY + hudOffset);
                            sprites[32].paint(g);
                        }
                        continue;
                    }
                    case 4: {
                        if (isOnScreen(effectX[i], effectY[i], 15, 9)) {
                            sprites[30].setFrame(effectFrame[i] % 2);
                            sprites[30].setPosition(effectX[i] - scrollX, effectY[i] - scrollY + hudOffset);
                            sprites[30].paint(g);
                        }
                        continue;
                    }
                    case 5: {
                        if (isOnScreen(effectX[i], effectY[i], 17, 11)) {
                            sprites[28].setFrame(effectFrame[i] % 2);
                            sprites[28].setPosition(effectX[i] - scrollX, effectY[i] - scrollY + hudOffset);
                            sprites[28].paint(g);
                        }
                        continue;
                    }
                    case 6: {
                        if (isOnScreen(effectX[i], effectY[i], 37, 23)) {
                            sprites[26].setFrame(effectFrame[i] % 2);
                            sprites[26].setPosition(effectX[i] - scrollX, effectY[i] - scrollY + hudOffset);
                            sprites[26].paint(g);
                        }
                        continue;
                    }
                    case 7: {
                        if (isOnScreen(effectX[i], effectY[i], 39, 25)) {
                            sprites[24].setFrame(effectFrame[i] % 2);
                            sprites[24].setPosition(effectX[i] - scrollX, effectY[i] - scrollY + hudOffset);
                            sprites[24].paint(g);
                        }
                        continue;
                    }
                    case 8: {
                        if (isOnScreen(effectX[i], effectY[i], 41, 25)) {
                            sprites[22].setFrame(effectFrame[i] % 2);
                            sprites[22].setPosition(effectX[i] - scrollX, effectY[i] - scrollY + hudOffset);
                            sprites[22].paint(g);
                        }
                        continue;
                    }
                }
            }
        }
    }

    // --- Purchases ---

    private static void initPrices() {
        // Both prices double for each unlocked kind beyond the first. With 3 kinds, energy costs 7
        // * 4 = 28 and capacity 12 * 4 = 48.
        int n = countUnlockedKinds();
        energyPrice = 7;
        capacityPrice = 12;
        for (int i = 1; i < n; i++) {
            energyPrice *= 2;
            capacityPrice *= 2;
        }
        capacityOrder = (energyOrder = 0);
    }

    private static void resetOrders() {
        // Clears the orders and the bonus at the start of a level.
        capacityOrder = (energyOrder = (bonus = 0));
    }

    private static void commitOrders() {
        // Orders are charged by passing negative amounts to addMoney. Energy is capped at 100, but
        // capacity has no cap here.
        addMoney(-energyOrder * energyPrice);
        addMoney(-capacityOrder * capacityPrice);
        energy += energyOrder;
        if (energy > 100) {
            energy = 100;
        }
        capacity += capacityOrder;
        int n = countUnlockedKinds();
        // Raises the pending message only when the new count exceeds the count stored in
        // maxSelection.
        if (maxSelection < n) {
            messagePending = true;
        }
        capacityOrder = (energyOrder = 0);
        state = 6;
    }

    /**
     * Frees every unit slot and empties the draw order.
     */
    private static void resetObjects() {
        clearIntSlots(entityX);
        clearIntSlots(drawOrder);
        selectedSlot = -1979;
    }

    private static int countUnlockedKinds() {
        int count = 0;
        for (int i = 0; i < unlockPattern.length; i++) {
            // Counts the 1s in unlockPattern at indices 0..capacity/5. Capacity 30 checks indices 0
            // to 6 and gives 3. Capacity 0 still counts index 0 and gives 1.
            if (capacity / 5 < i) {
                break;
            }
            count += unlockPattern[i];
        }
        return count;
    }

    // --- Entity type config lookups ---

    private static int getRange(int type, int level) {
        switch (type) {
            case 0:
                return 20;
            case 1:
                return 40;
            case 2:
                return 20 + 20 * ((level < 2) ? (level + 1) : 2);
            case 3:
                return 20 + 20 * ((level < 2) ? (level + 1) : 2);
            default:
                return 20 + 20 * (level + 1);
        }
    }

    /**
     * Damage per hit, looked up by level and then kind. Levels above 1 use the level 2 row, and
     * kind 0 never does damage.
     */
    private static int getDamage(int type, int level) {
        switch (level) {
            case 0:
                switch (type) {
                    case 0:
                        return 0;
                    case 1:
                        return 4;
                    case 2:
                        return 20;
                    case 3:
                        return 30;
                    case 4:
                        return 80;
                    case 5:
                        return 60;
                }
                return 0;
            case 1:
                switch (type) {
                    case 0:
                        return 0;
                    case 1:
                        return 7;
                    case 2:
                        return 35;
                    case 3:
                        return 50;
                    case 4:
                        return 140;
                    case 5:
                        return 110;
                }
                return 0;
            default:
                switch (type) {
                    case 0:
                        return 0;
                    case 1:
                        return 9;
                    case 2:
                        return 45;
                    case 3:
                        return 65;
                    case 4:
                        return 190;
                    case 5:
                        return 150;
                }
                return 0;
        }
    }

    /**
     * Progress per tick of a kind's shot. Kind 4's value of 1 makes its beam last 15 ticks in
     * updateShots.
     */
    private static int getShotSpeed(int type) {
        switch (type) {
            case 0:
                return 0;
            case 1:
                return 3;
            case 2:
                return 3;
            case 3:
                return 3;
            case 4:
                return 1;
            case 5:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Ticks between shots, 5 fewer per level. The panel shows 200 minus this value as the fire
     * rate.
     */
    private static int getInterval(int type, int level) {
        switch (type) {
            case 0:
                return 150;
            case 1:
                return 50 - 5 * level;
            case 2:
                return 70 - 5 * level;
            case 3:
                return 70 - 5 * level;
            case 4:
                return 80 - 5 * level;
            case 5:
                return 120 - 5 * level;
            default:
                return 0;
        }
    }

    /**
     * Total build cost of a kind at a level. Upgrades charge the difference between levels, and
     * selling returns three quarters of the current level's cost.
     */
    private static int getBuildCost(int type, int level) {
        switch (type) {
            case 0:
                return 50 * (level + 1);
            case 1:
                return 20 * (level + 1);
            case 2:
                return 100 * (level + 1);
            case 3:
                return 150 * (level + 1);
            case 4:
                return 400 * (level + 1);
            case 5:
                return 500 * (level + 1);
            default:
                return 0;
        }
    }

    /**
     * Load at a level. For kind 0 this is supply: 100, 190 and 280 at levels 0 to 2.
     */
    private static int getLoadCost(int type, int level) {
        switch (type) {
            case 0:
                return 100 * (level + 1) - 10 * level;
            case 1:
                return 10 * (level + 1);
            case 2:
                return 20 * (level + 1);
            case 3:
                return 30 * (level + 1);
            case 4:
                return 50 * (level + 1);
            case 5:
                return 55 * (level + 1);
            default:
                return 0;
        }
    }

    /**
     * Enemy group a kind targets: 1 for kind 2, 2 for kind 3, 3 (any group) for kinds 1, 4 and 5,
     * and 0, which matches no enemy group, for kind 0.
     */
    private static int getTargetGroup(int type) {
        switch (type) {
            case 0:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return 3;
        }
    }

    /**
     * Sprite index of each kind's panel picture. It matches the sprite that assignEntitySprite
     * gives the unit.
     */
    private static int getIconSprite(int type) {
        switch (type) {
            case 0:
                return 4;
            case 1:
                return 6;
            case 2:
                return 8;
            case 3:
                return 7;
            case 4:
                return 5;
            case 5:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Points the slot at its kind's shared sprite. An unknown kind leaves the previous sprite in
     * place.
     */
    private static int assignEntitySprite(int slot) {
        switch (entityKind[slot]) {
            case 0:
                entitySprites[slot] = sprites[4];
                break;
            case 1:
                entitySprites[slot] = sprites[6];
                break;
            case 2:
                entitySprites[slot] = sprites[8];
                break;
            case 3:
                entitySprites[slot] = sprites[7];
                break;
            case 4:
                entitySprites[slot] = sprites[5];
                break;
            case 5:
                entitySprites[slot] = sprites[3];
                break;
        }
        return -1;
    }

    /**
     * Name of a kind from the text resource, read without the cache. Unknown kinds give an empty
     * string.
     */
    private String getLabel(int type) {
        switch (type) {
            case 0:
                return readTextResource("17");
            case 1:
                return readTextResource("16");
            case 2:
                return readTextResource("15");
            case 3:
                return readTextResource("14");
            case 4:
                return readTextResource("13");
            case 5:
                return readTextResource("12");
        }
        return "";
    }

    // --- Insertion keeping drawOrder sorted by y ---

    private static void insertSorted(int slot) {
        // Appends the slot after the packed entries and moves it up past any entry with a larger
        // entityY. drawOrder must be packed, and equal y values keep the older slot first. For
        // example, y values 40 and 90 plus a new 60 become 40, 60, 90.
        int count = countUsedSlots(drawOrder);
        drawOrder[count] = slot;
        for (int i = count; i > 0; i--) {
            if (entityY[drawOrder[i]] < entityY[drawOrder[i - 1]]) {
                swapSlots(drawOrder, i, i - 1);
            }
        }
    }

    // --- Remove from drawOrder without breaking sort ---

    private static void removeFromOrder(int slot) {
        // Blanks every occurrence of the slot, then compactSlots closes the gap while keeping the
        // other entries in order, so the sort still holds.
        for (int i = 0; i < 200; i++) {
            if (drawOrder[i] == slot) {
                drawOrder[i] = -1979;
            }
        }
        compactSlots(drawOrder);
    }

    // --- Measure sprite dimensions ---

    private static void measureEntitySprite(int slot) {
        // Size of one frame of the unit's sprite.
        entityWidth[slot] = entitySprites[slot].getWidth();
        entityHeight[slot] = entitySprites[slot].getHeight();
    }

    // --- Object management ---

    private byte placeObject(int x, int y, int type) {
        int s;
        if ((s = findFreeSlot(entityX)) == -1) {
            return 0;
        }
        // Load needed at level 0
        int actualLoadCost = getLoadCost(type, 0);
        // Kind 0 supplies load rather than using it, so it skips this check. The load check runs
        // before the money check, so code 2 wins when both fall short. Code 1 means the money is
        // too low.
        if (power < actualLoadCost && type != 0) {
            return 2;
        }
        int actualBuildCost = getBuildCost(type, 0);
        if (money < actualBuildCost) {
            return 1;
        }
        // Initialize entity
        entityKind[s] = type;
        entityLevel[s] = 0;
        entityRange[s] = getRange(entityKind[s], entityLevel[s]);
        entityDamage[s] = getDamage(entityKind[s], entityLevel[s]);
        entityInterval[s] = getInterval(entityKind[s], entityLevel[s]);
        // The timer starts full, so a new unit waits a whole interval before its first shot.
        entityTimer[s] = entityInterval[s];
        entityShotSpeed[s] = getShotSpeed(entityKind[s]);
        entityLoad[s] = actualLoadCost;
        entityTargetGroup[s] = getTargetGroup(entityKind[s]);
        entityDelay[s] = 12;
        entityActive[s] = false;
        assignEntitySprite(s);
        measureEntitySprite(s);
        // The sprite is centred horizontally on the 40-px area and raised 4 px above its centre:
        // at x 80, a 30-px-wide sprite gets entityX 85. findObjectAt and sellObject invert this
        // formula.
        entityX[s] = x + 20 - entityWidth[s] / 2;
        entityY[s] = y + 20 - entityHeight[s] / 2 - 4;
        entityFacing[s] = 0;
        insertSorted(s);
        addMoney(-actualBuildCost);
        selectObject(s);
        // Mark the two grid cells under the object as occupied
        setGridCell(x / 20, y / 20, (byte) 2);
        setGridCell(x / 20 + 1, y / 20, (byte) 2);
        power = calculateLoad();
        // Stagger particle effect start times
        addEffect(0, entityX[s] + entityWidth[s] / 2 - 20, entityY[s] + entityHeight[s] - 11, 0, 8);
        addEffect(0, entityX[s] + entityWidth[s] / 2 - 20, entityY[s] + entityHeight[s] - 22, 1, 6);
        addEffect(0, entityX[s] + entityWidth[s] / 2 - 20, entityY[s] + entityHeight[s] - 33, 2, 4);
        addEffect(0, entityX[s] + entityWidth[s] / 2 - 20, entityY[s] + entityHeight[s] - 44, 3, 2);
        playSound(4, 0);
        return 0;
    }

    private byte upgradeObject(int slot) {
        // Only the difference between the two levels is charged. Kind 2 going from level 0 to 1
        // costs 200 - 100 = 100 of money and 40 - 20 = 20 of load. The entity then stores the new
        // total load.
        int actualLoadCost = getLoadCost(entityKind[slot], entityLevel[slot] + 1);
        int currentLoadCost = getLoadCost(entityKind[slot], entityLevel[slot]);
        if (power < actualLoadCost - currentLoadCost && entityKind[slot] != 0) {
            return 2;
        }
        int actualBuildCost = getBuildCost(entityKind[slot], entityLevel[slot] + 1)
                - getBuildCost(entityKind[slot], entityLevel[slot]);
        if (money < actualBuildCost) {
            return 1;
        }
        entityLevel[slot]++;
        entityRange[slot] = getRange(entityKind[slot], entityLevel[slot]);
        entityDamage[slot] = getDamage(entityKind[slot], entityLevel[slot]);
        entityInterval[slot] = getInterval(entityKind[slot], entityLevel[slot]);
        entityShotSpeed[slot] = getShotSpeed(entityKind[slot]);
        // The unit stores its new total load, and calculateLoad re-sums all units.
        entityLoad[slot] = actualLoadCost;
        addMoney(-actualBuildCost);
        selectObject(slot);
        power = calculateLoad();
        // Stagger particle effect start times
        addEffect(0, entityX[slot] + entityWidth[slot] / 2 - 20, entityY[slot] + entityHeight[slot] - 11, 0, 8);
        addEffect(0, entityX[slot] + entityWidth[slot] / 2 - 20, entityY[slot] + entityHeight[slot] - 22, 1, 6);
        addEffect(0, entityX[slot] + entityWidth[slot] / 2 - 20, entityY[slot] + entityHeight[slot] - 33, 2, 4);
        addEffect(0, entityX[slot] + entityWidth[slot] / 2 - 20, entityY[slot] + entityHeight[slot] - 44, 3, 2);
        playSound(4, 0);
        return 0;
    }

    /**
     * Sells a unit for three quarters of its current level's cost, divided by 4 before
     * multiplying, so kind 2 at level 1, costing 200, returns 150. A kind 0 unit cannot be sold
     * while power is below its supply, since that would leave power negative; that case returns 2.
     */
    private static byte sellObject(int slot) {
        if (entityKind[slot] == 0 && power < getLoadCost(entityKind[slot], entityLevel[slot])) {
            return 2;
        }
        addMoney(getBuildCost(entityKind[slot], entityLevel[slot]) / 4 * 3);
        // Recovers the area's top-left cell by undoing placeObject's centring, then clears the two
        // cells it marked.
        setGridCell((entityX[slot] + entityWidth[slot] / 2 - 20) / 20,
                (entityY[slot] + 4 + entityHeight[slot] / 2 - 20) / 20, (byte) 0);
        setGridCell((entityX[slot] + entityWidth[slot] / 2) / 20,
                (entityY[slot] + 4 + entityHeight[slot] / 2 - 20) / 20, (byte) 0);
        entityX[slot] = -1979;
        removeFromOrder(slot);
        // Deselecting also removes the unit's range rings.
        selectObject(-1979);
        power = calculateLoad();
        return 0;
    }

    // Spawns rings around the object, one every 10 px of its range down to 20
    private static void showRange(int slot) {
        // Each ring is a 300 to 329 degree arc at a random start angle, centred on the unit. Rings
        // whose radius is a multiple of 20 turn by -10 degrees and the others by +10, every 2
        // ticks, so neighbouring rings turn opposite ways. They have no expiry and are removed
        // through their owner.
        int radius = entityRange[slot];
        while (radius >= 20) {
            int arc = spawnArc(entityX[slot] + entityWidth[slot] / 2,
                    entityY[slot] + entityHeight[slot] / 2,
                    radius, radius, randomAbsInt(360), 300 + randomAbsInt(30), 65280, -1979, true);
            setArcSpin(arc, 2, 10 * ((radius % 20 == 0) ? -1 : 1));
            setArcOwner(slot, arc);
            radius -= 10;
        }
    }

    private static void selectObject(int slot) {
        // The previous selection's rings are removed first. With nothing selected that owner is
        // -1979, which also clears every arc spawned without an owner.
        clearArcsOwnedBy(selectedSlot);
        if (slot != -1979) {
            showRange(slot);
        }
        selectedSlot = slot;
    }

    /**
     * Sums the load of kind 0 units when supply is true, and of all other units otherwise.
     */
    private static int sumLoad(boolean supply) {
        int sum = 0;
        for (int i = 0; i < 200; i++) {
            if (entityX[i] == -1979) {
                continue;
            }
            if ((entityKind[i] == 0 && supply) || (entityKind[i] != 0 && !supply)) {
                sum += entityLoad[i];
            }
        }
        return sum;
    }

    /**
     * Supply minus use, the same as sumLoad(true) - sumLoad(false). One kind 0 unit at level 0
     * (100) and two kind 2 units at level 0 (20 each) give 60.
     */
    private static int calculateLoad() {
        int i = 0;
        for (int t = 0; t < 200; t++) {
            if (entityX[t] != -1979) {
                i = (entityKind[t] == 0)
                        ? i + entityLoad[t]
                        : i - entityLoad[t];
            }
        }
        return i;
    }

    /**
     * Finds the unit built on the area whose top-left is x, y by recomputing placeObject's
     * position for each slot's sprite size. Returns -1979 when there is none.
     */
    private static int findObjectAt(int x, int y) {
        for (int s = 0; s < 200; s++) {
            if (entityX[s] == x + 20 - entityWidth[s] / 2 && entityY[s] == y + 20 - entityHeight[s] / 2 - 4) {
                return s;
            }
        }
        return -1979;
    }

    /**
     * Turns kinds 2 and 3 toward an enemy. ratio is the shorter offset times 10 over the longer
     * one, 0..10, so below 5 the enemy lies mostly along one axis. Kind 2 uses facing 1 in that
     * case and 0 for diagonals. Kind 3 picks 3 or 1 by the main axis, and for diagonals 2 or 0 by
     * whether the offsets have opposite signs. Other kinds keep their facing.
     */
    private static void faceTarget(int slot, int targetSlot) {
        int dx = entityX[slot] - enemyX[targetSlot];
        int dy = entityY[slot] - enemyY[targetSlot];
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        int ratio = (adx > ady) ? (ady * 10 / adx) : (adx * 10 / ady);
        switch (entityKind[slot]) {
            case 2:
                entityFacing[slot] = ratio < 5 ? 1 : 0;
                break;
            case 3:
                if (ratio < 5) {
                    entityFacing[slot] = (adx > ady) ? 3 : 1;
                } else {
                    entityFacing[slot] = (dx * dy < 0) ? 2 : 0;
                }
                break;
        }
    }

    public Vector listItems = new Vector();
    public static byte[] recordData = new byte[40];

    /**
     * Draws a framed value box with end caps from sprite 49, and the text right-aligned in the
     * digit font.
     */
    private void drawValueBox(Graphics graphics, int x, int y, int width, int height, String text, int borderColor) {
        graphics.setColor(1651286);
        graphics.fillRect(x + 1, y, width - 2, height - 1);
        graphics.setColor(borderColor);
        graphics.drawRect(x + 1, y, width - 2, height - 1);
        graphics.setColor(2574443);
        graphics.drawLine(x + 1, y + height, x + width - 1, y + height);
        // -1979 marks an unset value
        drawTiledSprite(graphics, 49, 0, x, y, -1979, height, false);
        drawTiledSprite(graphics, 49, 1, x + width, y, -1979, height, false);
        graphics.setColor(16777215);
        textBuffer.setLength(0);
        textBuffer.append(text);
        // Right-aligns the text on the assumption that each character takes digitWidth + 1 px. For
        // example, "120" with digitWidth 5 is 18 px wide, so it starts at x + width - 19.
        int textPixels = textBuffer.length() * (digitWidth + 1);
        drawNumber(textBuffer.toString(), x + width - textPixels - 1, y + 1, graphics);
    }

    /**
     * Draws the upgrade details inside panelImage: three level pips, then damage, range, rate and
     * load boxes in a right-hand column. The unit picture sits in a framed box on the left, and
     * two arrows show the target groups.
     */
    private void drawUpgradePanel(Graphics graphics, int x, int y, int width) {
        sprites[43].setFrame(0);
        // Pip frame 0 marks levels reached: the first pip always, the second from level 1 and the
        // third from level 2.
        sprites[43].setPosition(x + width - 21 - 1, y);
        sprites[43].paint(graphics);
        sprites[43].setFrame(selectedLevel >= 1 ? 0 : 1);
        sprites[43].setPosition(x + width - 14, y);
        sprites[43].paint(graphics);
        sprites[43].setFrame(selectedLevel >= 2 ? 0 : 1);
        sprites[43].setPosition(x + width - 7 + 1, y);
        sprites[43].paint(graphics);
        graphics.setColor(0);
        graphics.drawLine(x, y + sprites[43].getHeight() / 2, x + width - 21 - 3, y + 2);
        int top = y + 4 + 1;
        int iconIndex;
        // Image 45 goes beside the stats for kind 0, and image 47 for the other kinds.
        if (iconSpriteIndex == 4) {
            iconIndex = 45;
        } else {
            iconIndex = 47;
        }
        graphics.drawImage(images[iconIndex], x + width - labelWidth - 1, top, Graphics.TOP | Graphics.RIGHT);
        // (13 - digitHeight - 2) / 2 centres a box of digitHeight + 2 px in a 13 px row. For
        // example, digitHeight 7 gives a 9 px box 2 px down; the following rows step by 13.
        drawValueBox(graphics, x + width - labelWidth, top + (13 - digitHeight - 2) / 2, labelWidth, digitHeight + 2, String.valueOf(damage), 0);
        drawValueBox(graphics, x + width - labelWidth, top + 13 + (13 - digitHeight - 2) / 2, labelWidth, digitHeight + 2,
                String.valueOf(range), 0);
        drawValueBox(graphics, x + width - labelWidth, top + 26 + (13 - digitHeight - 2) / 2, labelWidth, digitHeight + 2,
                String.valueOf(fireRate), 0);
        // -1979 means no slot is selected, and then selectedRow stands in. Otherwise selectedSlot
        // must index entityKind (0 to 199).
        int kind = selectedSlot == -1979 ? selectedRow : entityKind[selectedSlot];
        // In build mode, the load box is outlined in a different colour when power is short for
        // any kind other than 0.
        drawValueBox(graphics, x + width - labelWidth, top + 39 + (13 - digitHeight - 2) / 2, labelWidth, digitHeight + 2,
                String.valueOf(loadCost), power < loadCost && kind != 0 && panelMode == 0 ? 16711680 : 0);
        // The picture box takes the width left after the stats column, a 33-px gap and 2 px.
        int boxWidth = width - labelWidth - 1 - 33 - 2;
        int boxHeight = 55 + lineHeight + 2;
        graphics.setColor(2574443);
        graphics.fillRect(x + 1, top + 1, boxWidth - 1, boxHeight - 1);
        graphics.setColor(1651286);
        graphics.drawLine(x + 1, top, x + boxWidth - 1, top);
        graphics.drawLine(x, top + 1, x, top + boxHeight - 1);
        graphics.drawLine(x + boxWidth, top + 1, x + boxWidth, top + boxHeight - 1);
        graphics.drawLine(x + 1, top + boxHeight, x + boxWidth - 1, top + boxHeight);
        drawTiledImage(graphics, 53, x + 1, top + 1, boxWidth - 1, -1979, true);
        drawTiledImage(graphics, 55, x + 1, top + 1, -1979, boxHeight - 1, false);
        drawTiledImage(graphics, 55, x + boxWidth - 1, top + 1, -1979, boxHeight - 1, false);
        drawTiledImage(graphics, 53, x + 1, top + boxHeight - 2, boxWidth - 1, -1979, true);
        // In mode 1 the frame is one past selectedLevel, so the sprite needs at least selectedLevel
        // + 2 frames.
        sprites[iconSpriteIndex].setFrame(selectedLevel + (panelMode == 1 ? 1 : 0));
        sprites[iconSpriteIndex].setPosition(x + (boxWidth - itemWidth) / 2, top + (boxHeight - itemHeight) / 2);
        sprites[iconSpriteIndex].paint(graphics);
        int arrowX = x + boxWidth + 2 + 9;
        int arrowY = top + 52 + 3;
        int arrowWidth = width - (boxWidth + 1 + 9 + 1);
        int arrowHeight = lineHeight + 2;
        drawValueBox(graphics, arrowX, arrowY, arrowWidth, arrowHeight, "", 0);
        int frame;
        // targetGroup 1 or 3 switches the left arrow to frame 1, and 2 or 3 switches the right
        // arrow to frame 3; any other value leaves both at frames 0 and 2.
        if (targetGroup != 1 && targetGroup != 3) {
            frame = 0;
        } else {
            frame = 1;
        }
        sprites[57].setFrame(frame);
        sprites[57].setPosition(arrowX + (arrowWidth / 2 - 17) / 2, arrowY + (arrowHeight - 7) / 2);
        sprites[57].paint(graphics);
        if (targetGroup != 2 && targetGroup != 3) {
            frame = 2;
        } else {
            frame = 3;
        }
        sprites[57].setFrame(frame);
        sprites[57].setPosition(arrowX + arrowWidth / 2 + (arrowWidth / 2 - 17) / 2, arrowY + (arrowHeight - 7) / 2);
        sprites[57].paint(graphics);
    }

    private void drawNextStats(Graphics graphics) {
        sprites[43].setFrame(0);
        sprites[43].setPosition(1, 3);
        sprites[43].paint(graphics);
        sprites[43].setFrame(selectedLevel >= 0 ? 0 : 1);
        sprites[43].setPosition(9, 3);
        sprites[43].paint(graphics);
        sprites[43].setFrame(selectedLevel >= 1 ? 0 : 1);
        sprites[43].setPosition(17, 3);
        sprites[43].paint(graphics);
        drawValueBox(graphics, 0, 8 + (13 - digitHeight - 2) / 2, labelWidth, digitHeight + 2, String.valueOf(nextDamage), 0);
        drawValueBox(graphics, 0, 21 + (13 - digitHeight - 2) / 2, labelWidth, digitHeight + 2, String.valueOf(nextRange), 0);
        drawValueBox(graphics, 0, 34 + (13 - digitHeight - 2) / 2, labelWidth, digitHeight + 2, String.valueOf(nextFireRate), 0);
        int kind = selectedSlot == -1979 ? selectedRow : entityKind[selectedSlot];
        drawValueBox(graphics, 0, 47 + (13 - digitHeight - 2) / 2, labelWidth, digitHeight + 2, String.valueOf(nextLoadCost),
                power < nextLoadCost - loadCost && kind != 0 ? 16711680 : 0);
    }

    private void drawOrderRows(Graphics graphics, int x, int y, int width) {
        int rowOffset = 0;
        if (!firstRowHidden) {
            if (selectedRow == 0) {
                graphics.setColor(1651286);
                graphics.drawRect(x - 2, y - 2, width + 3, digitHeight + 5);
                graphics.setColor(2574443);
                graphics.fillRect(x - 1, y - 1, width + 2, digitHeight + 4);
            }
            rowOffset = 15;
            graphics.drawImage(images[58], x, y, Graphics.TOP | Graphics.LEFT);
            drawValueBox(graphics, x + 33 + 2, y, labelWidth, digitHeight + 2, capacityPrice + "$", 0);
            drawValueBox(graphics, x + 33 + 2 + labelWidth + 4, y, labelWidth, digitHeight + 2, capacityOrder + "x", 0);
            sprites[54].setFrame(0);
            sprites[54].setPosition(x + 33 + 2 + 2 * (labelWidth + 4), y);
            sprites[54].paint(graphics);
            sprites[54].setFrame(1);
            sprites[54].setPosition(x + 33 + 2 + 2 * (labelWidth + 4) + 10 + 2, y);
            sprites[54].paint(graphics);
        }
        if (!secondRowHidden) {
            if (selectedRow == 1) {
                graphics.setColor(1651286);
                graphics.drawRect(x - 2, y + rowOffset - 2, width + 3, digitHeight + 5);
                graphics.setColor(2574443);
                graphics.fillRect(x - 1, y + rowOffset - 1, width + 2, digitHeight + 4);
            }
            graphics.drawImage(images[56], x, y + rowOffset, Graphics.TOP | Graphics.LEFT);
            drawValueBox(graphics, x + 33 + 2, y + rowOffset, labelWidth, digitHeight + 2, energyPrice + "$", 0);
            drawValueBox(graphics, x + 33 + 2 + labelWidth + 4, y + rowOffset, labelWidth, digitHeight + 2, energyOrder + "x", 0);
            sprites[54].setFrame(0);
            sprites[54].setPosition(x + 33 + 2 + 2 * (labelWidth + 4), y + rowOffset);
            sprites[54].paint(graphics);
            sprites[54].setFrame(1);
            sprites[54].setPosition(x + 33 + 2 + 2 * (labelWidth + 4) + 10 + 2, y + rowOffset);
            sprites[54].paint(graphics);
        }
    }

    private void drawStatusPanel(Graphics graphics, int x, int y, int width) {
        graphics.drawImage(images[58], x, y, Graphics.TOP | Graphics.LEFT);
        drawValueBox(graphics, x + width - labelWidth - 2, y, labelWidth, digitHeight + 2, String.valueOf(capacity), 0);
        int tickX = x;
        // Sixteen ticks, one per unlockPattern entry. Entries of 1 use sprite 52 and a 7 px step,
        // the rest use sprite 50 and a 4 px step, so the row is 5 * 7 + 11 * 4 = 79 px wide. A tick
        // uses frame 0 while capacity / 5 >= tick. For example, capacity 37 gives 7, so ticks 0 to
        // 7 use frame 0; tick 0 always does, and capacity 75 or more sets all of them.
        for (int tick = 0; tick < 16; tick++) {
            if (unlockPattern[tick] == 1) {
                sprites[52].setFrame(capacity / 5 >= tick ? 0 : 1);
                sprites[52].setPosition(tickX, y + 9 + 4);
                sprites[52].paint(graphics);
                tickX += 7;
            } else {
                sprites[50].setFrame(capacity / 5 >= tick ? 0 : 1);
                sprites[50].setPosition(tickX, y + 9 + 4);
                sprites[50].paint(graphics);
                tickX += 4;
            }
        }
        int lineY = y + 9 + 4 + 8;
        graphics.setColor(0);
        graphics.drawLine(x, lineY, x + width, lineY);
        graphics.drawImage(images[48], x, lineY + 4, Graphics.TOP | Graphics.LEFT);
        drawValueBox(graphics, x + width - labelWidth - 2, lineY + 4 + (13 - digitHeight - 2) / 2, labelWidth, digitHeight + 2,
                String.valueOf(sumLoad(true)), 0);
        drawValueBox(graphics, x + width - labelWidth - 2, lineY + 4 + 13 + (13 - digitHeight - 2) / 2, labelWidth, digitHeight + 2,
                String.valueOf(sumLoad(false)), 0);
        // The power box sits 4 px below the row grid so the separator line drawn next falls
        // between it and the two counts above.
        drawValueBox(graphics, x + width - labelWidth - 2, lineY + 4 + 26 + (13 - digitHeight - 2) / 2 + 4, labelWidth, digitHeight + 2,
                String.valueOf(power), 0);
        graphics.setColor(0);
        graphics.drawLine(x + 36, lineY + 4 + 26 + (13 - digitHeight - 2) / 2, x + width, lineY + 4 + 26 + (13 - digitHeight - 2) / 2);
    }

    private void renderPanel() {
        Graphics graphics = panelImage.getGraphics();
        graphics.setFont(font);
        switch (panelMode) {
            case 0:
            case 1:
            case 3:
            case 4:
                paintFrame(graphics);
                drawSlider(graphics, 12, 9, panelBoxWidth - 18, lineHeight + 4);
                // A non-zero actionResult replaces the upgrade details with red wrapped text.
                if (actionResult != 0) {
                    graphics.setColor(16711680);
                    textRenderer.drawPage(textLines, 0, 21, (panelHeight - lineHeight) / 2, panelBoxWidth - 36, panelHeight / 2, graphics, 1, 0);
                    return;
                }
                drawUpgradePanel(graphics, 12, 9 + lineHeight + 4, panelBoxWidth - 18);
                return;
            case 2:
                paintFrame(graphics);
                drawOrderRows(graphics, 12, 13, panelBoxWidth - 18);
                return;
            case 5:
                paintFrame(graphics);
                drawStatusPanel(graphics, 12, 9, panelBoxWidth - 18);
                break;
            default:
                break;
        }
    }

    private void drawTowerPanel(Graphics graphics) {
        switch (panelMode) {
            case 0:
                drawButton(graphics, getText("22"), price + "$", price > money);
                break;
            case 1:
                drawButton(graphics, getText("21"), (nextPrice - price) + "$", nextPrice - price > money);
                break;
            case 3:
                drawButton(graphics, getText("18"), "", false);
                break;
            case 4:
                // Integer division comes before the multiply, so the amount rounds down. For
                // example, price 10 gives 10 / 4 * 3 = 6.
                drawButton(graphics, getText("19"), price / 4 * 3 + "$", false);
                break;
            default:
                break;
        }
        graphics.drawImage(panelImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[37], panelX, panelY + panelHeight - 5, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[39], panelX - 1, panelY - 1, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawPopup(Graphics graphics) {
        graphics.drawImage(popupImage, popupX, panelY + popupTop, Graphics.TOP | Graphics.LEFT);
    }

    private void drawOrderPanel(Graphics graphics) {
        drawButton(graphics, getText("20"), (capacityOrder + energyOrder) + "/" + bonus, false);
        graphics.drawImage(panelImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[37], panelX, panelY + panelHeight - 5, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[39], panelX - 1, panelY - 1, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawPlainPanel(Graphics graphics) {
        graphics.drawImage(panelImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[37], panelX, panelY + panelHeight - 5, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[39], panelX - 1, panelY - 1, Graphics.TOP | Graphics.LEFT);
    }

    private void drawPanel(Graphics graphics) {
        // The clip reaches the bottom edge of the 204 px screen so the panel may cover the lower
        // bar. With hudOffset 14 it spans y 14 to 203.
        graphics.setClip(0, hudOffset, 176, 204 - hudOffset);
        switch (panelMode) {
            case 0:
            case 3:
            case 4:
                drawTowerPanel(graphics);
                break;
            case 1:
                drawPopup(graphics);
                drawTowerPanel(graphics);
                break;
            case 2:
                drawOrderPanel(graphics);
                break;
            case 5:
                drawPlainPanel(graphics);
                break;
            default:
                break;
        }
        // Restores the play-area clip that leaves both bars free; with hudOffset 14 this is y 14
        // to 189. Callers rely on this clip after return.
        graphics.setClip(0, hudOffset, 176, 204 - 2 * hudOffset);
    }

    private static void initDialogLayout() {
        dialogWidth = 157;
        dialogHeight = 117;
        portraitWidth = 42;
        portraitHeight = 117;
        textLeft = 36;
        textWidth = dialogWidth - textLeft - 4;
        textHeight = dialogHeight - 24;
        // whole lines only
        textHeight = textHeight / (lineHeight + 1) * (lineHeight + 1);
        textTop = (dialogHeight - textHeight) / 2;
    }

    private void openDialog(boolean centered) {
        textCentered = centered;
        textLines = null;
        System.gc();
        linesPerPage = textHeight / (lineHeight + 1);
        MarkupTextRenderer.reset();
        textLines = textRenderer.wrapText(textBuffer.toString(), textWidth);
        pageCount = (textLines.size() - 2) / linesPerPage + ((textLines.size() - 2) % linesPerPage > 0 ? 1 : 0);
        pageIndex = 0;
        portraitX = 0;
        dialogX = portraitX + portraitWidth / 3;
        state = 24;
        dialogY = 204 - dialogHeight;
        portraitY = 204 - portraitHeight;
        dialogClosing = false;
        portraitLeaving = false;
    }

    private static void closeDialog() {
        dialogClosing = true;
        // Control returns to nextState at once; dialogClosing is read only by animateDialog.
        state = nextState;
        bottomBarDirty = true;
    }

    /** Slides the dialog box and the portrait in or out while the dialog is animating. */
    private void animateDialog() {
        if (state != 25) {
            return;
        }
        // -1979 means the dialog box is off screen, so only the portrait moves. It slides in 30 px
        // per call until x is 0, then the box is parked at -dialogWidth to slide in next. When the
        // portrait is leaving, it slides out to -portraitWidth and control returns to nextState.
        if (dialogX == -1979) {
            if (!portraitLeaving) {
                portraitX += 30;
                if (portraitX >= 0) {
                    portraitX = 0;
                    dialogX = -dialogWidth;
                }
            } else {
                portraitX -= 30;
                if (portraitX <= -portraitWidth) {
                    portraitX = -portraitWidth;
                    state = nextState;
                }
                bottomBarDirty = true;
            }
        } else {
            if (dialogClosing) {
                dialogX -= 30;
                if (dialogX <= -dialogWidth) {
                    dialogX = -1979;
                    portraitLeaving = true;
                }
                bottomBarDirty = true;
            } else {
                dialogX += 30;
                if (dialogX >= portraitX + portraitWidth / 3) {
                    dialogX = portraitX + portraitWidth / 3;
                    state = 24;
                }
            }
        }
        repaint();
        serviceRepaints();
    }

    private void handleDialogKey(int keyCode) {
        if (state != 24) {
            return;
        }
        updateKeyFlags(keyCode);
        if (leftPressed) {
            if (pageIndex > 0) {
                pageIndex--;
            }
            restartLoop();
        }
        if (rightPressed) {
            if (pageIndex < pageCount - 1) {
                pageIndex++;
            }
            restartLoop();
        }
        if (selectPressed) {
            closeDialog();
            restartLoop();
        }
    }

    private static void drawPortrait(Graphics graphics) {
        graphics.drawImage(images[36], portraitX, portraitY, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawDialogFrame(Graphics graphics) {
        graphics.setColor(4877712);
        graphics.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
        graphics.setColor(0);
        graphics.drawLine(dialogX + 1, dialogY, dialogX + dialogWidth - 1, dialogY);
        graphics.drawLine(dialogX, dialogY + 1, dialogX, dialogY + dialogHeight - 1);
        graphics.drawLine(dialogX + dialogWidth, dialogY + 1, dialogX + dialogWidth, dialogY + dialogHeight - 1);
        graphics.drawLine(dialogX + 1, dialogY + dialogHeight, dialogX + dialogWidth - 1, dialogY + dialogHeight);
        graphics.setColor(11125211);
        graphics.drawLine(dialogX + 1, dialogY + 2, dialogX + dialogWidth - 2, dialogY + 2);
        graphics.drawLine(dialogX + 1, dialogY + 4, dialogX + dialogWidth - 2, dialogY + 4);
        graphics.drawLine(dialogX + 2, dialogY + 1, dialogX + 2, dialogY + dialogHeight - 2);
        graphics.drawLine(dialogX + 4, dialogY + 1, dialogX + 4, dialogY + dialogHeight - 2);
        graphics.drawLine(dialogX + 6, dialogY + 1, dialogX + 6, dialogY + dialogHeight - 2);
        graphics.drawLine(dialogX + dialogWidth - 2, dialogY + 2, dialogX + dialogWidth - 2, dialogY + dialogHeight - 2);
        graphics.drawLine(dialogX + 2, dialogY + dialogHeight - 2, dialogX + dialogWidth - 2, dialogY + dialogHeight - 2);
        graphics.drawImage(images[39], dialogX - 1, dialogY - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[38], dialogX + dialogWidth + 2, dialogY - 1, Graphics.TOP | Graphics.RIGHT);
    }

    private void drawDialogText(Graphics graphics) {
        if (pageIndex > 0) {
            sprites[51].setFrame(1);
            sprites[51].setPosition(dialogX + dialogWidth / 2, dialogY + 6);
            sprites[51].paint(graphics);
        }
        if (pageIndex < pageCount - 1) {
            sprites[51].setFrame(0);
            sprites[51].setPosition(dialogX + dialogWidth / 2, dialogY + dialogHeight - 4 - 6);
            sprites[51].paint(graphics);
        }
        int firstLine = pageIndex * linesPerPage;
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(16777215);
        int top;
        int alignment;
        if (textCentered) {
            top = dialogY + dialogHeight / 3;
            alignment = 1;
        } else {
            top = dialogY + textTop;
            alignment = 0;
        }
        this.textRenderer.drawPage(this.textLines, firstLine, dialogX + textLeft, top, textWidth, textHeight, graphics, alignment, 1);
    }

    private void drawDialog(Graphics graphics) {
        graphics.setClip(0, hudOffset, 176, 204 - hudOffset);
        if (dialogX != -1979) {
            drawDialogFrame(graphics);
            drawDialogText(graphics);
        }
        drawPortrait(graphics);
        graphics.setClip(0, hudOffset, 176, 204 - 2 * hudOffset);
    }

    private static void resetView() {
        // Starting at viewHalf places the camera at 0,0.
        cursorX = viewHalf;
        cursorY = viewHalf;
        scrollX = 0;
        scrollY = 0;
        money = 200;
        energy = 100;
        capacity = 0;
        power = 0;
        animPhase = 0;
        animTimer = 120;
        cursorWidth = sprites[60].getWidth();
    }

    /** Moves the player inside the map and keeps the camera on it. */
    private static void moveCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
        if (cursorX < 0) {
            cursorX = 0;
        }
        if (cursorX > mapWidth - 40) {
            cursorX = mapWidth - 40;
        }
        if (cursorY < 0) {
            cursorY = 0;
        }
        if (cursorY > mapHeight - 40) {
            cursorY = mapHeight - 40;
        }
        // The camera keeps the player viewHalf px from the top-left edge of the view, then is
        // clamped to the map. The view is 176 px wide and 204 - 2 * hudOffset high. If the map is
        // narrower than 176, the upper clamp runs last and leaves scrollX negative.
        scrollX = cursorX - viewHalf;
        scrollY = cursorY - viewHalf;
        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollX > mapWidth - 176) {
            scrollX = mapWidth - 176;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        if (scrollY > mapHeight - 204 + 2 * hudOffset) {
            scrollY = mapHeight - 204 + 2 * hudOffset;
        }
    }

    /**
     * Score changes set bottomBarDirty, while money and health changes set topBarDirty.
     */
    private static void addScore(int amount) {
        score += amount;
        bottomBarDirty = true;
    }

    private static void addMoney(int amount) {
        money += amount;
        topBarDirty = true;
    }

    private static void loseHealth(int amount) {
        energy -= amount;
        if (energy < 0) {
            energy = 0;
        }
        topBarDirty = true;
    }

    public static int credits;
    public static int lives;
    public static int currentWave;
    public static int waveTimer;
    public static int settingsY;
    public static int rangeX;
    public static int selTowerId;

    private static boolean canPlaceTower(boolean mode) {
        // Both checks start at the cursor's cell (cursorX/20, cursorY/20). Cells equal to 1 in the
        // 2,2 area always block placement. Cells equal to 2 in the 2,1 area block it unless mode is
        // true and findObjectAt returns something other than -1979.
        boolean occupied = gridAreaHasCell(cursorX / 20, cursorY / 20, 2, 2, (byte) 1);
        boolean road = gridAreaHasCell(cursorX / 20, cursorY / 20, 2, 1, (byte) 2);
        if (mode) {
            boolean tower = findObjectAt(cursorX, cursorY) != -1979;
            return !occupied && (!road || tower);
        }
        return !occupied && !road;
    }

    private void updateInput() {
        animTimer -= (10 + 30);
        if (animTimer < 0) {
            animTimer = 3 * (10 + 30);
            animPhase = animPhase == 2 ? -1 : animPhase == -1 ? 0 : (animPhase + 1) % 3;
        }
        leftHeld = (keyFlags & LEFT_PRESSED) != 0;
        rightHeld = (keyFlags & RIGHT_PRESSED) != 0;
        upHeld = (keyFlags & UP_PRESSED) != 0;
        downHeld = (keyFlags & DOWN_PRESSED) != 0;
        fireHeld = (keyFlags & FIRE_PRESSED) != 0;
        if (keyRepeat > 0) {
            --keyRepeat;
        }
        // While keyHeld is set, the counter reloads to 5 each time it runs out, so held
        // directions move the cursor on the first call and then every fifth call. Clearing keyHeld
        // zeroes it so the next press moves at once.
        if (keyRepeat <= 0 && keyHeld)
            keyRepeat = 5;
        if (!keyHeld)
            keyRepeat = 0;
        if (leftHeld && keyRepeat == 5) {
            moveCursor(cursorX - 20, cursorY);
            selectObject(findObjectAt(cursorX, cursorY));
        }
        if (rightHeld && keyRepeat == 5) {
            moveCursor(cursorX + 20, cursorY);
            selectObject(findObjectAt(cursorX, cursorY));
        }
        if (upHeld && keyRepeat == 5) {
            moveCursor(cursorX, cursorY - 20);
            selectObject(findObjectAt(cursorX, cursorY));
        }
        if (downHeld && keyRepeat == 5) {
            moveCursor(cursorX, cursorY + 20);
            selectObject(findObjectAt(cursorX, cursorY));
        }

        if (fireHeld) {
            keyFlags = 0;
            if (selectedSlot != -1979) {
                openPanel(3);
            } else {
                if (canPlaceTower(false)) {
                    openPanel(0);
                }
            }
        }
        if (zeroPressed) {
            keyFlags = 0;
            openPanel(5);
            restartLoop();
        }
    }

    private void paintCursor(Graphics graphics) {
        if (state != 18 && state != 19 && state != 4) {
            graphics.setClip(0, hudOffset, 176, 204);
            graphics.drawImage(images[33], 0, 204, Graphics.BOTTOM | Graphics.LEFT);
            sprites[35].setFrame(state == 6 ? 0 : 1);
            sprites[35].setPosition(5, 193);
            sprites[35].paint(graphics);
            graphics.setClip(0, hudOffset, 176, 204 - 2 * hudOffset);
        }

        if (state == 6) {
            sprites[60].setFrame(canPlaceTower(true) ? Math.abs(animPhase) : 3);
            // (40 - cursorWidth)/2 centres the icon in the two-cell, 40-pixel footprint, and
            // hudOffset shifts the map down.
            sprites[60].setPosition(cursorX - scrollX + (40 - cursorWidth) / 2, hudOffset + cursorY - scrollY + (40 - cursorWidth) / 2);
            sprites[60].paint(graphics);
        }
    }

    private static void resetEnemies() {
        clearIntSlots(enemyX);
        clearIntSlots(enemyStun);
        maxWaypointReached = 0;
        spawnTimer = 0;
        animFrame = 0;
    }

    private static byte getTypeGroup(byte type) {
        switch (type) {
            case 5:
            case 7:
                return 2;
            default:
                return 1;
        }
    }

    private static int getMaxHealth(byte type) {
        switch (type) {
            case 1:
                return 15;
            case 2:
                return 50;
            case 3:
                return 100;
            case 4:
                return 250;
            case 5:
                return 275;
            case 6:
                return 550;
            case 7:
                return 600;
            case 8:
                return 1600;
            default:
                return 0;
        }
    }

    private static int getKillReward(byte type) {
        switch (type) {
            case 1:
                return 5;
            case 2:
                return 22;
            case 3:
                return 38;
            case 4:
                return 52;
            case 5:
                return 62;
            case 6:
                return 125;
            case 7:
                return 130;
            case 8:
                return 160;
            default:
                return 0;
        }
    }

    private static void assignEnemySprite(int enemy) {
        switch (enemyType[enemy]) {
            case 1:
                enemySprites[enemy] = sprites[11];
                break;
            case 2:
                enemySprites[enemy] = sprites[13];
                break;
            case 3:
                enemySprites[enemy] = sprites[15];
                break;
            case 4:
                enemySprites[enemy] = sprites[17];
                break;
            case 5:
                enemySprites[enemy] = sprites[19];
                break;
            case 6:
                enemySprites[enemy] = sprites[21];
                break;
            case 7:
                enemySprites[enemy] = sprites[23];
                break;
            case 8:
                enemySprites[enemy] = sprites[25];
                break;
            default:
                break;
        }
    }

    private static void updateDirection(int enemy) {
        enemyWaypoint[enemy]++;
        if (maxWaypointReached < enemyWaypoint[enemy]) {
            maxWaypointReached = enemyWaypoint[enemy];
        }
        if (waypointX[enemyWaypoint[enemy]] == -1979) {
            return;
        }
        int enemyTypeOffset = 0;
        if (enemyType[enemy] > 3) {
            enemyTypeOffset = enemyHeight[enemy] / 2;
        }
        if (Math.abs((enemyX[enemy] + enemyWidth[enemy] / 2) - waypointX[enemyWaypoint[enemy]]) > Math.abs((enemyY[enemy] + enemyHeight[enemy] / 2) - waypointY[enemyWaypoint[enemy]] - enemyTypeOffset)) {
            if (enemyX[enemy] > waypointX[enemyWaypoint[enemy]]) {
                enemyDirection[enemy] = 1;
            } else {
                enemyDirection[enemy] = 2;
            }
        } else if (enemyY[enemy] < waypointY[enemyWaypoint[enemy]]) {
            enemyDirection[enemy] = 4;
        } else {
            enemyDirection[enemy] = 3;
        }
    }

    private static void measureEnemySprite(int enemy) {
        enemyWidth[enemy] = enemySprites[enemy].getWidth();
        enemyHeight[enemy] = enemySprites[enemy].getHeight();
    }

    private static void spawnEnemy(byte type, byte group, byte waypoint) {
        int slot = findFreeSlot(enemyX);
        if (slot == -1) {
            return;
        }
        enemyType[slot] = type;
        // enemyDelay is the spawn delay: 0 means active and anything else means still waiting.
        // group*20 plus the random part must stay at or below 127 to fit the byte, and group 0 can
        // yield 0, making the enemy active at once.
        enemyDelay[slot] = (byte) (group * 20 + randomInt(20) / (group == 1 ? 2 : 1));
        enemySpeed[slot] = 10;
        enemyWaypoint[slot] = waypoint;
        assignEnemySprite(slot);
        measureEnemySprite(slot);
        enemyX[slot] = waypointX[waypoint] - (enemyWidth[slot] / 2);
        enemyY[slot] = waypointY[waypoint] - (enemyHeight[slot] / 2);
        updateDirection(slot);
        enemyOffsetX[slot] = (byte) randomInt(5);
        enemyOffsetY[slot] = (byte) randomInt(5);
        // start just outside the map edge it moves in from
        switch (enemyDirection[slot]) {
            case 1:
                enemyX[slot] = mapCols * 20;
                break;
            case 2:
                enemyX[slot] = -enemyWidth[slot];
                break;
            case 3:
                enemyY[slot] = mapRows * 20;
                break;
            case 4:
                enemyY[slot] = -enemyHeight[slot];
                break;
        }
        enemyFixedX[slot] = enemyX[slot] * 10;
        enemyFixedY[slot] = enemyY[slot] * 10;
        enemyGroup[slot] = getTypeGroup(type);
        enemyHealth[slot] = getMaxHealth(type);
    }

    private static int findEnemyInArea(int x, int y, int maxX, int maxY, int kind, int start) {
        for (int i = start; i < 40; i++) {
            if (enemyDelay[i] == 0 && enemyX[i] + (enemyWidth[i] / 2) > x && enemyY[i] + (enemyHeight[i] / 2) > y && enemyX[i] + (enemyWidth[i] / 2) < maxX && enemyY[i] + (enemyHeight[i] / 2) < maxY && (enemyGroup[i] == kind || kind == 3)) {
                return i;
            }
        }
        return -1;
    }

    private void damageEnemy(int enemy, int weaponType, int damage) {
        if (enemyX[enemy] == -1979) {
            return;
        }
        enemyHealth[enemy] -= damage;
        if (enemyHealth[enemy] <= 0) {
            // The bonus grows with enemy type, with the gap between countUsedSlots(waypointX)
            // and the enemy's waypoint, and with difficulty. For example, type 3 at waypoint 4
            // with a count of 10 and difficulty 1 gives 3*6*2=36.
            addScore(enemyType[enemy] * (countUsedSlots(waypointX) - enemyWaypoint[enemy]) * (difficulty + 1));
            addMoney(getKillReward(enemyType[enemy]));
            if (enemyType[enemy] != 1) {
                addEffect(1, (enemyX[enemy] + (enemyWidth[enemy] / 2)) - 10, (enemyY[enemy] + (enemyHeight[enemy] / 2)) - 8, 0, 4);
            }
            enemyX[enemy] = -1979;
            // enemyType is not cleared with enemyX, so it still picks the sound here.
            if (enemyType[enemy] == 1) {
                playSound(3, 0);
            } else {
                playSound(2, 0);
            }
        } else {
            switch (weaponType) {
                case 5:
                    enemyStun[enemy] = 20 * damage;
                    break;
            }
        }
    }

private static void moveEnemies() {
    if (state != 6) {
        return;
    }
    spawnTimer += 10;
    animFrame = (animFrame + 1) % 6;
    boolean isFirst = true;
    for (int i = 0; i < 40; i++) {
        if (enemyX[i] == -1979) {
            continue;
        }
        switch (enemyDelay[i]) {
            case 0:
                if (enemyStun[i] > 0) {
                    enemyStun[i]--;
                    if (enemyStun[i] % 3 == 0) {
                        continue;
                    }
                }
                // positions are kept in tenths of a pixel
                switch (enemyDirection[i]) {
                    case 1:
                        enemyFixedX[i] -= enemySpeed[i];
                        break;
                    case 2:
                        enemyFixedX[i] += enemySpeed[i];
                        break;
                    case 3:
                        enemyFixedY[i] -= enemySpeed[i];
                        break;
                    case 4:
                        enemyFixedY[i] += enemySpeed[i];
                        break;
                }
                enemyX[i] = enemyFixedX[i] / 10;
                enemyY[i] = enemyFixedY[i] / 10;
                if (waypointX[enemyWaypoint[i]] > enemyX[i] + (enemyWidth[i] / 2) - 1 && waypointX[enemyWaypoint[i]] < enemyX[i] + (enemyWidth[i] / 2) + 1 && waypointY[enemyWaypoint[i]] > enemyY[i] + (enemyHeight[i] / 2) - 1 && waypointY[enemyWaypoint[i]] < enemyY[i] + (enemyHeight[i] / 2) + 1) {
                    updateDirection(i);
                }
                if (enemyX[i] < (-enemyWidth[i]) || enemyY[i] < (-enemyHeight[i]) || enemyX[i] > mapCols * 20 || enemyY[i] > mapRows * 20) {
                    loseHealth(enemyType[i]);
                    enemyX[i] = -1979;
                }
                break;
            default:
                // only the first waiting enemy counts down its spawn delay
                if (isFirst) {
                    isFirst = false;
                    // spawnTimer grows by 10 per tick, so spawnTimer/10 counts ticks since
                    // the last release. The reset makes the next waiting enemy count from zero, so
                    // waiting enemies enter one at a time.
                    if (enemyDelay[i] < spawnTimer / 10) {
                        enemyDelay[i] = 0;
                        spawnTimer = 0;
                    }
                }
                break;
        }
    }
}

    private static void paintHealthBars(Graphics graphics) {
        for (int i = 0; i < 40; i++) {
            if (enemyX[i] != -1979 && enemyDelay[i] == 0 && isOnScreen(enemyX[i] + enemyOffsetX[i] - 1, enemyY[i] + enemyOffsetY[i] - 8 - 1, 15 + enemyType[i] + 1, 3)) {
                graphics.setColor(16777215);
                graphics.drawRect((enemyX[i] + enemyOffsetX[i]) - scrollX - 1, ((enemyY[i] + enemyOffsetY[i]) - scrollY) + hudOffset - 8 - 1, 15 + enemyType[i] + 1, 3);
                graphics.setColor(65280);
                graphics.fillRect((enemyX[i] + enemyOffsetX[i]) - scrollX, ((enemyY[i] + enemyOffsetY[i]) - scrollY) + hudOffset - 8, (enemyHealth[i] << 8 << 8) / (getMaxHealth(enemyType[i]) << 8) * (15 + enemyType[i] << 8) >> 8 >> 8, 2);
            }
        }
    }

    private static void paintEnemies(Graphics graphics) {
        int partFrame = 0;
        int partX = 0;
        int partY = 0;
        int leftOverlap = 0;
        int rightOverlap = 0;
        int upOverlap = 0;
        int downOverlap = 0;
        int partWidth = 0;
        int partHeight = 0;
        for (int i = 0; i < 40; i++) {
            if (enemyX[i] == -1979 || enemyDelay[i] != 0) {
                continue;
            }
            if (enemyType[i] == 1) {
                enemySprites[i].setFrame(animFrame / 3);
            } else if (enemyType[i] == 8) {
                switch (enemyDirection[i]) {
                    case 1:
                        enemySprites[i].setFrame(0 + 4 * (animFrame / 3));
                        break;
                    case 2:
                        enemySprites[i].setFrame(2 + 4 * (animFrame / 3));
                        break;
                    case 3:
                        enemySprites[i].setFrame(3 + 4 * (animFrame / 3));
                        break;
                    case 4:
                        enemySprites[i].setFrame(1 + 4 * (animFrame / 3));
                        break;
                }
            } else {
                // The part sizes and overlaps carry over between loop passes. They matter only for
                // types 5 and 7, which draw an extra sprite at these per-direction offsets.
                if (enemyType[i] == 5) {
                    leftOverlap = 0;
                    rightOverlap = 2;
                    upOverlap = 4;
                    downOverlap = 3;
                    partWidth = 5;
                    partHeight = 5;
                } else if (enemyType[i] == 7) {
                    leftOverlap = 3;
                    rightOverlap = 4;
                    upOverlap = 6;
                    downOverlap = 1;
                    partWidth = 15;
                    partHeight = 11;
                }
                switch (enemyDirection[i]) {
                    case 1:
                        partFrame = animFrame / 3 % 2;
                        partX = enemyWidth[i] - leftOverlap;
                        partY = (enemyHeight[i] - partHeight) / 2 - (enemyType[i] == 7 ? 1 : 0);
                        enemySprites[i].setFrame(0);
                        break;
                    case 2:
                        partFrame = 4 + animFrame / 3 % 2;
                        partX = -partWidth + rightOverlap;
                        partY = (enemyHeight[i] - partHeight) / 2 - (enemyType[i] == 7 ? 1 : 0);
                        enemySprites[i].setFrame(2);
                        break;
                    case 3:
                        partFrame = 6 + animFrame / 3 % 2;
                        partX = (enemyWidth[i] - partWidth) / 2 + (enemyType[i] == 7 ? 1 : 0);
                        partY = enemyHeight[i] - upOverlap + (enemyType[i] == 7 ? 1 : 0);
                        enemySprites[i].setFrame(3);
                        break;
                    case 4:
                        partFrame = 2 + animFrame / 3 % 2;
                        partX = (enemyWidth[i] - partWidth) / 2 + (enemyType[i] == 7 ? 1 : 0);
                        partY = -partHeight + downOverlap;
                        enemySprites[i].setFrame(1);
                        break;
                }
            }
            if (isOnScreen(enemyX[i] + enemyOffsetX[i], enemyY[i] + enemyOffsetY[i], enemyWidth[i], enemyHeight[i])) {
                enemySprites[i].setPosition((enemyX[i] + enemyOffsetX[i]) - scrollX, ((enemyY[i] + enemyOffsetY[i]) - scrollY) + hudOffset);
                enemySprites[i].paint(graphics);
            }
            if (enemyType[i] == 5 && isOnScreen(enemyX[i] + enemyOffsetX[i] + partX, enemyY[i] + enemyOffsetY[i] + partY, 5, 5)) {
                sprites[18].setFrame(partFrame);
                sprites[18].setPosition((enemyX[i] + enemyOffsetX[i]) - scrollX + partX, ((enemyY[i] + enemyOffsetY[i]) - scrollY) + hudOffset + partY);
                sprites[18].paint(graphics);
            } else if (enemyType[i] == 7 && isOnScreen(enemyX[i] + enemyOffsetX[i] + partX, enemyY[i] + enemyOffsetY[i] + partY, 15, 11)) {
                sprites[16].setFrame(partFrame);
                sprites[16].setPosition((enemyX[i] + enemyOffsetX[i]) - scrollX + partX, ((enemyY[i] + enemyOffsetY[i]) - scrollY) + hudOffset + partY);
                sprites[16].paint(graphics);
            }
        }
    }

    private static void resetWaveData() {
        clearIntSlots(waveEnemyCounts);
        waveIndex = -1;
    }

    private static void setWaveEntry(int index, int count, byte kind, byte group, byte next, byte waypoint) {
        waveEnemyCounts[index] = count;
        waveEnemyKind[index] = kind;
        waveGroup[index] = group;
        waveNext[index] = next;
        waveWaypoint[index] = waypoint;
    }

    private static int loadNextWave() {
        resetEnemies();
        boolean firstWave = false;
        byte nextGroup = 0;
        // chained entries (non-zero next value) are spawned together
        do {
            // waveIndex starts at -1 after resetWaveData, so the first call reaches entry 0
            // and returns 0. Later calls return the index of the last entry spawned, and -1 once
            // the list ends.
            if (++waveIndex == 0) {
                firstWave = true;
            }
            if (waveIndex == 60 || waveEnemyCounts[waveIndex] == -1979) {
                return -1;
            }
            for (int i = 0; i < waveEnemyCounts[waveIndex]; i++) {
                byte group = waveGroup[waveIndex];
                if (i == 0) {
                    group = nextGroup;
                }
                if (i == waveEnemyCounts[waveIndex] - 1) {
                    nextGroup = waveNext[waveIndex];
                }
                spawnEnemy(waveEnemyKind[waveIndex], group, waveWaypoint[waveIndex]);
            }
        } while (waveNext[waveIndex] != 0);
        return firstWave ? 0 : waveIndex;
    }

    private static void resetProjectiles() {
        clearIntSlots(shotType);
    }

    private static void spawnProjectile(int x, int y, int targetX, int targetY, int type, int damage, int speed, int source, int target) {
        int slot = findFreeSlot(shotType);
        if (slot == -1) {
            return;
        }
        shotStartX[slot] = x;
        shotStartY[slot] = y;
        shotTargetX[slot] = targetX;
        shotTargetY[slot] = targetY;
        shotProgress[slot] = 0;
        // shotX and shotY hold the current position, and shotTargetX and shotTargetY the
        // destination, as interpolateProjectile uses them.
        shotX[slot] = x;
        shotY[slot] = y;
        shotType[slot] = type;
        shotSpeed[slot] = speed;
        shotDamage[slot] = damage;
        shotSource[slot] = source;
        shotTarget[slot] = target;
    }

    private static void interpolateProjectile(int index, int step) {
        int distX = shotTargetX[index] - shotStartX[index];
        int distY = shotTargetY[index] - shotStartY[index];
        int length = Math.abs(Math.abs(distX) > Math.abs(distY) ? distX : distY);
        if (step >= length) {
            shotX[index] = shotTargetX[index];
            shotY[index] = shotTargetY[index];
            return;
        }
        // 8.8 fixed-point step per tick
        int deltaX = (distX << 8 << 8) / (length << 8);
        int deltaY = (distY << 8 << 8) / (length << 8);
        int x = shotStartX[index] << 8;
        int y = shotStartY[index] << 8;
        for (int i = 1; i <= step; i++) {
            x += deltaX;
            y += deltaY;
        }
        shotX[index] = x >> 8;
        shotY[index] = y >> 8;
    }

    public static int[] statValues = new int[50];
    public static int ctr2;
    public static int ctr3;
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
    public static int scriptIndex;
    public static int objectAlpha;
    public static int turretCooldown;
    public static int turretMinAngle;
    public static int turretMaxAngle;
    public static int x3;
    public static int y4;
    public static int z3;
    public static int x4;
    public static int y6;
    public static int turretCenterAngle;
    public static int turretAngle;
    public static int turretRange;
    public static byte[] blockKind = new byte[40];

    public GameScreen() {
        super(false);
        setFullScreenMode(true);

        textRenderer = new MarkupTextRenderer();
        textRenderer.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Line spacing equals lineHeight, which is the baseline plus 2.
        textRenderer.lineHeight = lineHeight;

        menuRow = 0;
        settingsRow = 0;

        setDefaults();
        loadSettings();

        mainMenuItems = new Vector();
        mainMenuItems.addElement(getText("38"));
        mainMenuItems.addElement(getText("37"));
        mainMenuItems.addElement(getText("40"));
        mainMenuItems.addElement(getText("39"));
        mainMenuItems.addElement(getText("42"));

        pauseMenuItems = new Vector();
        pauseMenuItems.addElement(getText("38"));
        pauseMenuItems.addElement(getText("43"));
        pauseMenuItems.addElement(getText("39"));
        pauseMenuItems.addElement(getText("44"));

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
        if (state == 6) {
            topBarDirty = true;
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
        score = 0;
        messagePending = false;
        topBarDirty = true;
        bottomBarDirty = true;

        beginLoading();
    }

    private void beginLoading() {
        System.gc();
        initLevel();
        state = 14;

        repaint();
        Display.getDisplay(GameMidlet.midlet).callSerially(this);
    }

    private void returnToMenu() {
        saveExists = hasSave();
        if (menuRow == 0 && !saveExists) {
            menuRow = 1;
        }

        playMenuMusic();

        startFadeIn();
        nextState = 3;
        repaint();
        serviceRepaints();
        Display.getDisplay(GameMidlet.midlet).callSerially(this);
    }

    private void suspendGame() {
        menuRow = 0;
        previousState = state;

        // States 21 and 23 resume as 8 when panelMode is 2 and as 6 otherwise. The 8 set here is
        // not matched by the second check.
        if ((previousState == 21 || previousState == 23) && panelMode == 2) {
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

    private static int findFreeSlot(int[] slots) {
        int length = slots.length;
        for (int i = 0; i < length; i++) {
            if (slots[i] == -1979) {
                return i;
            }
        }
        return -1;
    }

    private void reloadMap() {
        resetParticles();
        resetArcs();
        clearIntSlots(waypointX);
        loadLevel(difficulty);
    }

    private void initLevel() {
        pendingStage = -1979;
        resetWaveData();
        resetEnemies();
        reloadMap();
        resetOrders();
        resetView();
        resetObjects();
        resetLayout();
        initDialogLayout();
        resetProjectiles();
        clearEffects();
        topBarDirty = true;
        bottomBarDirty = true;
    }

    private static void startFadeIn() {
        bottomOffset = -25;
        fadingOut = false;
        state = 4;
    }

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
        if (energy <= 0) {
            nextState = 16;
            loadText("13.d");
            playGameOverMusic();
            openDialog(false);
            return;
        }

        if (countUsedSlots(enemyX) == 0 && countActiveEffects() == 0) {
            clearEffects();
            // Waypoints minus maxWaypointReached; only a positive value can lead to state 8.
            bonus = countUsedSlots(waypointX) - maxWaypointReached;
            int waveResult;
            if ((waveResult = loadNextWave()) == -1) {
                nextState = difficulty < 3 ? 7 : 15;
                loadLevelFile();
                playClearMusic();
                openDialog(false);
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
                // State 8 is chosen only with a positive bonus and either capacity below 75 or
                // energy below 100.
                nextState = bonus > 0 && (capacity < 75 || energy < 100) ? 8 : 6;
                levelNumber++;
                previousState = nextState;
                pendingStage = waveResult;
                openDialog(useText);
                saveGame();
                topBarDirty = true;
                bottomBarDirty = true;
                return;
            }

            saveGame();
            pendingStage = waveResult;
        }
    }

    private void handleResultState() {
        switch (state) {
            case 15:
            case 16:
                deleteSave();
                returnToMenu();
                // Replaces the choice made in returnToMenu: item 0 only when a save exists.
                menuRow = saveExists ? 0 : 1;
                break;
            default:
                break;
        }
    }

    private void updateCurrentState() {
        switch (state) {
            case 6:
                if (pendingStage != -1979) {
                    if (loadStageFile(pendingStage) != null) {
                        pendingStage = -1979;
                        nextState = 6;
                        openDialog(false);
                        return;
                    }
                    pendingStage = -1979;
                } else if (messagePending) {
                    textBuffer.setLength(0);
                    textBuffer.append(getText("4"));
                    messagePending = false;
                    nextState = 6;
                    openDialog(true);
                }
                updateInput();
                updateEntities();
                checkLevelProgress();
                moveEnemies();
                updateShots();
                updateEffects();
                updateParticles();
                updateArcs();
                break;
            case 7:
                difficulty++;
                // maxDifficulty is raised and saved only when a new difficulty is reached.
                if (maxDifficulty < difficulty) {
                    maxDifficulty = difficulty;
                    saveSettings();
                }
                levelNumber = 0;
                nextState = 6;
                beginLoading();
                return;
            case 8:
                initPrices();
                openPanel(2);
                return;
            case 22:
            case 23:
                animate();
                return;
            case 25:
                animateDialog();
                return;
            default:
                break;
        }
    }

    private void updateFade() {
        if (!fadingOut) {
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
        if (state == 11) {
            state = 0;
            initLevelLoader();
            Display.getDisplay(GameMidlet.midlet).setCurrent(levelLoader);
            levelLoader.start();
            Thread.yield();
        }
    }

    /**
     * Moves every shot toward its target. On arrival the target is damaged
     * (type 5 also damages every enemy in the area around its start point).
     */
    private void updateShots() {
        for (int i = 0; i < 30; i++) {
            if (shotType[i] == -1979) {
                continue;
            }

            if (shotX[i] == shotTargetX[i] && shotY[i] == shotTargetY[i]) {
                // Arrival needs an exact match of both coordinates. The slot is freed right after
                // the damage, so each shot hits at most once.
                damageEnemy(shotTarget[i], shotType[i], shotDamage[i]);

                if (shotType[i] == 5) {
                    int enemy = shotTarget[i];
                    while ((enemy = findEnemyInArea(shotStartX[i] - (shotTargetX[i] - shotStartX[i]),
                            shotStartY[i] - (shotTargetY[i] - shotStartY[i]),
                            shotStartX[i] + (shotTargetX[i] - shotStartX[i]),
                            shotStartY[i] + (shotTargetY[i] - shotStartY[i]), 3, enemy + 1)) != -1) {
                        damageEnemy(enemy, shotType[i], shotDamage[i]);
                    }
                }
                shotType[i] = -1979;
                continue;
            }

            // Homing shots follow the centre of their target enemy.
            if ((shotType[i] == 2 || shotType[i] == 3 || shotType[i] == 4)
                    && enemyX[shotTarget[i]] != -1979) {
                shotTargetX[i] = enemyX[shotTarget[i]] + enemyWidth[shotTarget[i]] / 2;
                shotTargetY[i] = enemyY[shotTarget[i]] + enemyHeight[shotTarget[i]] / 2;
                // Types 2 and 3 leave a trail particle. Its sign follows which side of the start
                // the shot is on, and its size is a random multiple of 4 times the speed, in
                // tenths of a pixel per tick.
                if (shotType[i] != 4) {
                    int velocityX = randomAbsInt(3) * 4
                            * (shotStartX[i] - shotX[i] > 0 ? shotSpeed[i] : -shotSpeed[i]);
                    int velocityY = randomAbsInt(3) * 4
                            * (shotStartY[i] - shotY[i] > 0 ? shotSpeed[i] : -shotSpeed[i]);
                    spawnParticle(shotX[i], shotY[i], velocityX, velocityY, velocityX <= 0 ? -1 : 1,
                            velocityY <= 0 ? -1 : 1, 2 + randomAbsInt(1), 16759127);
                }
            }

            // This runs only while the shot is more than 10 pixels right of its start. It draws
            // a full ellipse around the start, with radii equal to the distance travelled, visible
            // for 3 ticks.
            if (shotType[i] == 5 && shotX[i] - shotStartX[i] > 10) {
                spawnArc(shotStartX[i], shotStartY[i], shotX[i] - shotStartX[i],
                        shotY[i] - shotStartY[i], 0, 360, 65535, 3, true);
            }

            // A type 4 shot whose target enemy is gone is dropped before it can arrive.
            if (shotType[i] == 4 && enemyX[shotTarget[i]] == -1979) {
                shotType[i] = -1979;
            }

            shotProgress[i] += shotSpeed[i];

            if (shotType[i] != 4) {
                interpolateProjectile(i, shotProgress[i]);
            }

            if (shotType[i] != 4 || shotProgress[i] < 15) {
                continue;
            }

            shotX[i] = shotTargetX[i];
            shotY[i] = shotTargetY[i];
        }
    }

    private static void drawShots(Graphics graphics) {
        for (int i = 0; i < 30; i++) {
            switch (shotType[i]) {
                case 1: {
                    int offsetX;
                    int offsetY;
                    // Type 1 is drawn at its source unit, not at shotX/shotY. The offset picks
                    // a spot on the unit by the direction of travel from the start, with a shifted
                    // spot for unit style 2.
                    if (shotX[i] > shotStartX[i]) {
                        if (shotY[i] > shotStartY[i]) {
                            offsetX = 21;
                            offsetY = 15;
                        } else if (entityLevel[shotSource[i]] == 2) {
                            offsetX = 23;
                            offsetY = 4;
                        } else {
                            offsetX = 26;
                            offsetY = 7;
                        }
                    } else if (shotY[i] > shotStartY[i]) {
                        offsetX = 9;
                        offsetY = 15;
                    } else {
                        offsetX = entityLevel[shotSource[i]] == 2 ? 2 : 5;
                        offsetY = 5;
                    }
                    if (isOnScreen(entityX[shotSource[i]] + offsetX, entityY[shotSource[i]] + offsetY, 6, 7)) {
                        // The frame cycles through 3 by ticks elapsed (progress / speed), so a
                        // type 1 shot must not have a speed of 0.
                        sprites[20].setFrame(shotProgress[i] / shotSpeed[i] % 3);
                        sprites[20].setPosition(entityX[shotSource[i]] - scrollX + offsetX,
                                entityY[shotSource[i]] - scrollY + hudOffset + offsetY);
                        sprites[20].paint(graphics);
                    }
                    break;
                }
                case 2:
                    if (isOnScreen(shotX[i] - 3, shotY[i] - 3, 7, 7)) {
                        sprites[1].setFrame(entityLevel[shotSource[i]]);
                        sprites[1].setPosition(shotX[i] - scrollX - 3, shotY[i] - scrollY + hudOffset - 3);
                        sprites[1].paint(graphics);
                    }
                    break;
                case 3:
                    if (isOnScreen(shotX[i] - 3, shotY[i] - 3, 7, 7)) {
                        sprites[9].setFrame(entityLevel[shotSource[i]]);
                        sprites[9].setPosition(shotX[i] - scrollX - 3, shotY[i] - scrollY + hudOffset - 3);
                        sprites[9].paint(graphics);
                    }
                    break;
                case 4:
                    for (int j = 0; j <= entityLevel[shotSource[i]]; j++) {
                        drawSketchLine(graphics, 8, shotStartX[i] - scrollX, shotStartY[i] - scrollY + hudOffset,
                                shotTargetX[i] - scrollX, shotTargetY[i] - scrollY + hudOffset, 16759127,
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
        clearObjectSlots(particleImages);
        runGc();
    }

    private static int spawnParticle(int x, int y, int velocityX, int velocityY, int accelerationX, int accelerationY, int size, int color) {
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
                graphics.drawImage(particleImages[i], particleX[i], particleY[i], Graphics.HCENTER | Graphics.VCENTER);
            } else {
                graphics.setColor(particleColor[i]);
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
        arcBlinkOff[arc] = arcSpinPeriod[arc];
        arcSpinStep[arc] = angleStep;
        arcSpinTimer[arc] = arcSpinPeriod[arc];
    }

    private static void updateArcs() {
        for (int i = arcX.length - 1; i >= 0; i--) {
            if (arcX[i] == -1979) {
                continue;
            }

            if (arcTimeLeft[i] != -1979) {
                if (arcTimeLeft[i] <= 0) {
                    arcX[i] = -1979;
                    continue;
                }

                if (arcVisible[i]) {
                    arcTimeLeft[i]--;
                }
            }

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
            graphics.drawArc(arcX[i] - arcRadiusX[i] - scrollX, arcY[i] - arcRadiusY[i] - scrollY + hudOffset, arcRadiusX[i] * 2, arcRadiusY[i] * 2, arcAngle[i], arcSweep[i]);
        }
    }

    private static void setArcOwner(int owner, int arc) {
        arcOwner[arc] = owner;
    }

    private static void clearArcsOwnedBy(int owner) {
        for (int i = arcX.length - 1; i >= 0; i--) {
            if (arcOwner[i] == owner) {
                arcX[i] = -1979;
            }
        }
    }

    // 21 idle, 22 message shown, 23 sliding, 6 closed

    // an x position of -1979 marks a free slot

    public static int bottomBarHeight;

    /**
     * Works out where entity n's shot starts and where it aims, then passes both to
     * spawnProjectile. By default the shot starts at the entity's centre and aims at the centre of
     * the enemy.
     */
    private static void fireShot(int n, int enemy) {
        int startX = entityX[n];
        int startY = entityY[n];
        int targetX = enemyX[enemy] + enemyWidth[enemy] / 2;
        int targetY = enemyY[enemy] + enemyHeight[enemy] / 2;
        // Kind 5 starts 13 px right and 16, 13 or 17 px down for level 1, 2 or 0. It aims near its
        // own centre shifted by its range and 10 px up, not at the enemy.
        if (entityKind[n] == 5) {
            switch (entityLevel[n]) {
                case 1: {
                    startX -= 6;
                    startY += 4;
                    startX += 19;
                    startY += 12;
                    break;
                }
                case 2: {
                    startX -= 7;
                    startY += 1;
                    startX += 20;
                    startY += 12;
                    break;
                }
                default: {
                    startX -= 5;
                    startY += 6;
                    startX += 18;
                    startY += 11;
                }
            }
            targetX = entityX[n] + entityWidth[n] / 2 + entityRange[n];
            targetY = entityY[n] + entityHeight[n] / 2 + entityRange[n] - 10;
        } else if (entityKind[n] == 4) {
            // Kind 4 always starts 17 px right; the y offset is 11, 10 or 16 for level 1, 2 or 0.
            // It keeps aiming at the enemy.
            switch (entityLevel[n]) {
                case 1: {
                    startX += 10;
                    startY += 7;
                    startX += 7;
                    startY += 4;
                    break;
                }
                case 2: {
                    startX += 9;
                    startY += 5;
                    startX += 8;
                    startY += 5;
                    break;
                }
                default: {
                    startX += 11;
                    startY += 12;
                    startX += 6;
                    startY += 4;
                }
            }
        } else {
            startX += entityWidth[n] / 2;
            startY += entityHeight[n] / 2;
        }
        spawnProjectile(startX, startY, targetX, targetY, entityKind[n], entityDamage[n], entityShotSpeed[n], n, enemy);
    }

    private static void updateEntities() {
        for (int i = 0; i < 200; ++i) {
            // Every per-entity array is indexed by the same slot, and -1979 in entityX marks the
            // slot free.
            if (entityX[i] == -1979) continue;
            if (entityDelay[i] > 0) {
                --entityDelay[i];
                continue;
            }
            --entityTimer[i];
            if (entityKind[i] == 0) {
                if (entityTimer[i] > 0) continue;
                entityTimer[i] = entityInterval[i];
                switch (entityLevel[i]) {
                    case 0: {
                        addEffect(2, entityX[i] + 10, entityY[i] + 1, 0, 4);
                        break;
                    }
                    case 1: {
                        addEffect(2, entityX[i] + 4, entityY[i] + 1, 0, 4);
                        addEffect(2, entityX[i] + 14, entityY[i] - 4, randomAbsInt(10), 4);
                        break;
                    }
                    case 2: {
                        addEffect(2, entityX[i] + 4, entityY[i] + 1, 0, 4);
                        addEffect(2, entityX[i] + 14, entityY[i] - 4, randomAbsInt(10), 4);
                        addEffect(2, entityX[i] + 16, entityY[i] + 3, randomAbsInt(20), 4);
                    }
                }
                continue;
            }
            if (entityTimer[i] > 0 && entityTimer[i] != entityInterval[i] / 2) continue;
            int target = findEnemyInArea(entityX[i] + entityWidth[i] / 2 - entityRange[i], entityY[i] + entityHeight[i] / 2 - entityRange[i], entityX[i] + entityWidth[i] / 2 + entityRange[i], entityY[i] + entityHeight[i] / 2 + entityRange[i], entityTargetGroup[i], 0);
            if (target != -1) {
                faceTarget(i, target);
                if (!entityActive[i] && (entityKind[i] == 4 || entityKind[i] == 5) && entityTimer[i] <= entityInterval[i] / 3) {
                    if (entityKind[i] == 4) {
                        switch (entityLevel[i]) {
                            case 0: {
                                addEffect(3, entityX[i] + 11, entityY[i] + 12, 0, entityInterval[i] / 2 * 40 / 120);
                                break;
                            }
                            case 1: {
                                addEffect(4, entityX[i] + 10, entityY[i] + 7, 0, entityInterval[i] / 2 * 40 / 120);
                                break;
                            }
                            case 2: {
                                addEffect(5, entityX[i] + 9, entityY[i] + 5, 0, entityInterval[i] / 2 * 40 / 120);
                                break;
                            }
                        }
                    } else if (entityKind[i] == 5) {
                        switch (entityLevel[i]) {
                            case 0: {
                                addEffect(6, entityX[i] - 5, entityY[i] + 6, 0, entityInterval[i] / 3 * 40 / 120 + 2);
                                break;
                            }
                            case 1: {
                                addEffect(7, entityX[i] - 6, entityY[i] + 4, 0, entityInterval[i] / 3 * 40 / 120 + 2);
                                break;
                            }
                            case 2: {
                                addEffect(8, entityX[i] - 7, entityY[i] + 1, 0, entityInterval[i] / 3 * 40 / 120 + 2);
                                break;
                            }
                        }
                    }
                    entityActive[i] = true;
                    if (entityTimer[i] != entityInterval[i] / 3) {
                        entityTimer[i] = entityInterval[i] / 3;
                    }
                }
                if (entityTimer[i] > 0 || !entityActive[i] && (entityKind[i] == 4 || entityKind[i] == 5)) continue;
                fireShot(i, target);
                entityTimer[i] = entityInterval[i];
                entityActive[i] = false;
                continue;
            }
            if (!entityActive[i]) continue;
            entityActive[i] = false;
        }
    }

    /**
     * Draws in drawOrder rather than slot order, skipping -1979 entries, delayed entities and
     * anything off screen.
     */
    private static void paintEntities(Graphics g) {
        for (int i = 0; i < 200; ++i) {
            if (drawOrder[i] == -1979 || entityDelay[drawOrder[i]] != 0 || !isOnScreen(entityX[drawOrder[i]], entityY[drawOrder[i]], entityWidth[drawOrder[i]], entityHeight[drawOrder[i]])) {
                continue;
            }
            entitySprites[drawOrder[i]].setFrame(entityLevel[drawOrder[i]] + entityFacing[drawOrder[i]] * 3);
            entitySprites[drawOrder[i]].setPosition(entityX[drawOrder[i]] - scrollX, entityY[drawOrder[i]] - scrollY + hudOffset);
            entitySprites[drawOrder[i]].paint(g);
        }
    }

    /**
     * Fills the panel stats from the selected entity. With no selection (-1979) it uses the kind
     * chosen by selectedRow at level 0.
     */
    private void refreshSelection() {
        int kind = selectedSlot == -1979 ? selectedRow : entityKind[selectedSlot];
        int level;
        selectedLevel = level = selectedSlot == -1979 ? 0 : entityLevel[selectedSlot];
        iconSpriteIndex = getIconSprite(kind);
        itemWidth = sprites[iconSpriteIndex].getWidth();
        itemHeight = sprites[iconSpriteIndex].getHeight();
        itemName = getLabel(kind);
        targetGroup = getTargetGroup(kind);
        damage = getDamage(kind, level);
        range = getRange(kind, level);
        fireRate = kind == 0 ? 0 : 200 - getInterval(kind, level);
        price = getBuildCost(kind, level);
        loadCost = getLoadCost(kind, level);
        // values of the next level, if there is one
        if (level + 1 < 3) {
            nextDamage = getDamage(kind, level + 1);
            nextRange = getRange(kind, level + 1);
            nextFireRate = 200 - getInterval(kind, level + 1);
            nextPrice = getBuildCost(kind, level + 1);
            nextLoadCost = getLoadCost(kind, level + 1);
        }
    }

    private static void resetLayout() {
        panelX = 20;
        bottomBarHeight = 0;
        bottomBarHeight = 18;
        textBuffer.setLength(0);
        textBuffer.append("00000");
        // Sized for five digits of digitWidth + 1 each; a digitWidth of 5 gives 30.
        labelWidth = textBuffer.length() * (digitWidth + 1);
    }

    private void openPanel(int mode) {
        actionResult = 0;
        messageTimer = 0;
        panelMode = mode;
        selectedRow = 0;
        refreshSelection();
        maxSelection = countUnlockedKinds();

        switch (panelMode) {
            case 0:
            case 3: {
                // panelBoxWidth and panelHeight serve as the panel's width and height in
                // paintFrame and in the buffer image.
                panelBoxWidth = 176 - images[33].getWidth() - (labelWidth + 5);
                panelHeight = 18 + lineHeight + 4 + 4 + 1 + 52 + 3 + lineHeight + 2;
                break;
            }
            case 2: {
                panelBoxWidth = 35 + 2 * (labelWidth + 4) + 20 + 2 + 18;
                panelHeight = 45;
                // At capacity 75 or energy 100 the panel loses a 13 px row. selectedRow becomes 1
                // if capacity is full and 0 otherwise, and left and right then do nothing.
                firstRowHidden = capacity >= 75;
                secondRowHidden = energy >= 100;
                if (firstRowHidden || secondRowHidden) {
                    panelHeight -= 13;
                    selectedRow = firstRowHidden ? 1 : 0;
                }
                break;
            }
            case 5: {
                int n = 0;
                // unlockPattern holds five 1s and eleven 0s, so n = 5 * 7 + 11 * 4 = 79 and the
                // panel is 97 wide.
                for (int i = 0; i < 16; ++i) {
                    if (unlockPattern[i] == 1) {
                        n += 7;
                        continue;
                    }
                    n += 4;
                }
                panelBoxWidth = 18 + n;
                panelHeight = 82;
                break;
            }
        }
        panelY = 204 - panelHeight - bottomBarHeight + 5;
        state = 21;
        popupX = -1979;
        if (panelImage != null) {
            panelImage = null;
            System.gc();
        }
        // One pixel larger than the panel because paintFrame draws the right and bottom edges at x
        // = panelBoxWidth and y = panelHeight.
        panelImage = Image.createImage(panelBoxWidth + 1, panelHeight + 1);
        renderPanel();
        panelClosing = false;
        popupClosing = false;
    }

    private static void beginExit() {
        panelClosing = true;
        popupClosing = true;
        state = 6;
        bottomBarDirty = true;
    }

    private void openPopup() {
        panelMode = 1;
        renderPanel();

        popupTop = 9 + lineHeight + 1;
        popupTargetX = panelX + panelBoxWidth + 1;
        popupWidth = labelWidth + 2;
        popupHeight = 60;
        popupX = popupTargetX;
        state = 21;

        if (popupImage != null) {
            popupImage = null;
            System.gc();
        }
        popupImage = Image.createImage(popupWidth + 1, popupHeight + 1);

        // The popup frame and counters are drawn once into popupImage here, not on every
        // repaint.
        Graphics g = popupImage.getGraphics();
        g.setFont(font);
        paintPopupFrame(g);
        drawNextStats(g);
        popupClosing = false;
    }

    private void closePopup() {
        renderPanel();
        popupX = popupTargetX - popupWidth;
        panelMode = 3;
        renderPanel();
        state = 21;
        popupClosing = true;
    }

    /**
     * In state 22 a message is shown. messageTimer drops by 40 a frame, so the 920 set in
     * handlePanelKey lasts 24 frames; then the message is cleared and the run loop is restarted
     * through callSerially.
     */
    private void animate() {
        if (state == 22) {
            messageTimer -= 5 * 8;
            if (messageTimer < 0) {
                messageTimer = 0;
                actionResult = 0;
                renderPanel();
                state = 21;
                repaint();
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
            }
        }
        if (state == 23) {
            // panel slides vertically
            if (popupX == -1979) {
                if (panelClosing) {
                    bottomBarDirty = true;
                    panelY += 6 * 5;
                    if (panelY >= 204) {
                        panelY = 204;
                        state = 6;
                    }
                } else {
                    panelY -= 6 * 5;
                    if (panelY <= 204 - panelHeight - bottomBarHeight + 5) {
                        panelY = 204 - panelHeight - bottomBarHeight + 5;
                        state = 21;
                    }
                    bottomBarDirty = true;
                }
                repaint();
                serviceRepaints();
            }
            // popup slides horizontally
            if (popupX != -1979) {
                if (popupClosing) {
                    // The popup moves 5 px a frame and is redrawn each frame. Reaching its closed
                    // position sets popupX back to -1979 and panelMode to 3.
                    popupX -= 5;
                    if (popupX <= popupTargetX - popupWidth) {
                        popupX = -1979;
                        panelMode = 3;
                        renderPanel();
                    }
                } else {
                    popupX += 5;
                    if (popupX >= popupTargetX) {
                        popupX = popupTargetX;
                        state = 21;
                    }
                }
                repaint();
                serviceRepaints();
            }
        }
    }

    /**
     * Any key first dismisses a shown message. Keys act only while the panel is idle (state
     * 21), so presses during slides or messages are dropped.
     */
    private void handlePanelKey(int keyCode) {
        if (actionResult != 0) {
            actionResult = 0;
            messageTimer = 0;
            renderPanel();
            restartLoop();
        }
        if (state == 21) {
            updateKeyFlags(keyCode);
            if (leftPressed) {
                switch (panelMode) {
                    case 0: {
                        if (selectedRow - 1 >= 0) {
                            selectedRow--;
                        }
                        refreshSelection();
                        break;
                    }
                    case 2: {
                        // In state 2, selectedRow picks the counter that up and down change: 1 for
                        // energyOrder, 0 for capacityOrder. Neither goes below 0.
                        if (selectedRow == 1 && energyOrder > 0) {
                            energyOrder--;
                            break;
                        }
                        if (selectedRow == 0 && capacityOrder > 0) {
                            capacityOrder--;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        closePopup();
                        break;
                    }
                    case 3: {
                        panelMode = 4;
                        break;
                    }
                }
                renderPanel();
                restartLoop();
            }
            if (rightPressed) {
                switch (panelMode) {
                    case 0: {
                        if (selectedRow + 1 <= maxSelection) {
                            selectedRow++;
                        }
                        refreshSelection();
                        break;
                    }
                    case 2: {
                        // spent is the money already committed and chosen the units ordered. One
                        // more unit needs enough money left, fewer than bonus units, and energy
                        // under 100 or capacity under 75, the same limits that openPanel checks.
                        int spent = energyPrice * energyOrder + capacityPrice * capacityOrder;
                        int chosen = energyOrder + capacityOrder;
                        if (selectedRow == 1 && money - spent >= energyPrice && chosen < bonus && energy + energyOrder < 100) {
                            energyOrder++;
                            break;
                        }
                        if (selectedRow == 0 && money - spent >= capacityPrice && chosen < bonus && capacity + capacityOrder < 75) {
                            capacityOrder++;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (entityLevel[selectedSlot] + 1 < 3) {
                            openPopup();
                            break;
                        }
                        break;
                    }
                    case 4: {
                        panelMode = 3;
                        break;
                    }
                }
                renderPanel();
                restartLoop();
            }
            if (upPressed) {
                switch (panelMode) {
                    case 2: {
                        // Left and right toggle selectedRow between 0 and 1, wrapping at both ends.
                        if (firstRowHidden || secondRowHidden) break;
                        selectedRow--;
                        if (selectedRow >= 0) break;
                        selectedRow = 1;
                        break;
                    }
                }
                renderPanel();
                restartLoop();
            }
            if (downPressed) {
                switch (panelMode) {
                    case 2: {
                        if (firstRowHidden || secondRowHidden) break;
                        selectedRow++;
                        if (selectedRow <= 1) break;
                        selectedRow = 0;
                        break;
                    }
                }
                renderPanel();
                restartLoop();
            }
            if (selectPressed) {
                switch (panelMode) {
                    case 0: {
                        actionResult = placeObject(cursorX, cursorY, selectedRow);
                        break;
                    }
                    case 1: {
                        actionResult = upgradeObject(selectedSlot);
                        break;
                    }
                    case 2: {
                        commitOrders();
                        break;
                    }
                    case 4: {
                        actionResult = sellObject(selectedSlot);
                        break;
                    }
                }
                // actionResult is always 0 on entry here, so states with no result-setting action
                // (2, 3 and 5) close the panel. A nonzero result shows text resource "10" for 1 and
                // "9" otherwise.
                if (actionResult == 0) {
                    beginExit();
                } else {
                    textBuffer.setLength(0);
                    if (actionResult == 1) {
                        textBuffer.append(readTextResource("10").toLowerCase());
                    } else {
                        textBuffer.append(readTextResource("9").toLowerCase());
                    }
                    MarkupTextRenderer.reset();
                    textLines = textRenderer.wrapText(textBuffer.toString(), panelBoxWidth - 36);
                    renderPanel();
                    messageTimer = 920;
                    state = 22;
                }
                restartLoop();
            }
            if (backPressed || (zeroPressed && panelMode == 5)) {
                beginExit();
                restartLoop();
            }
        }
    }

    private static void paintFrame(Graphics g) {
        g.setColor(0x4a6d90);
        g.fillRect(0, 0, panelBoxWidth + 1, panelHeight + 1);
        g.setColor(0);
        g.drawLine(1, 0, panelBoxWidth - 1, 0);
        g.drawLine(0, 1, 0, panelHeight - 1);
        g.drawLine(panelBoxWidth, 1, panelBoxWidth, panelHeight - 1);
        g.drawLine(1, panelHeight, panelBoxWidth - 1, panelHeight);
        g.setColor(0xa9c1db);
        g.drawLine(1, 2, panelBoxWidth - 2, 2);
        g.drawLine(1, 4, panelBoxWidth - 2, 4);
        g.drawLine(2, 1, 2, panelHeight - 2);
        g.drawLine(4, 1, 4, panelHeight - 2);
        g.drawLine(6, 1, 6, panelHeight - 2);
        g.drawLine(panelBoxWidth - 2, 2, panelBoxWidth - 2, panelHeight - 2);
        g.drawLine(2, panelHeight - 2, panelBoxWidth - 2, panelHeight - 2);
        if (panelMode == 1) {
            // opening towards the popup on the right edge
            g.setColor(0x4a6d90);
            g.fillRect(panelBoxWidth - 2, popupTop + 1, 3, popupHeight - 1);
            int rowTop = popupTop + 4 + 4;
            g.drawImage(images[59], panelBoxWidth - 4, rowTop + 3, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[59], panelBoxWidth - 4, 13 + rowTop + 3, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[59], panelBoxWidth - 4, 26 + rowTop + 3, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[59], panelBoxWidth - 4, 39 + rowTop + 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void paintPopupFrame(Graphics g) {
        g.setColor(0x4a6d90);
        g.fillRect(0, 0, popupWidth + 1, popupHeight + 1);
        g.setColor(0);
        g.drawLine(0, 0, popupWidth - 1, 0);
        g.drawLine(popupWidth, 1, popupWidth, popupHeight - 1);
        g.drawLine(0, popupHeight, popupWidth - 1, popupHeight);
    }

    private void drawButton(Graphics g, String label, String number, boolean tooExpensive) {
        textBuffer.setLength(0);
        textBuffer.append(number);
        int numberWidth = textBuffer.length() * (digitWidth + 1);
        int labelWidth = font.stringWidth(label);
        int width = labelWidth + numberWidth + (numberWidth > 0 ? 4 * 5 : 5 * 2 + 1);
        int height = lineHeight + 4;
        int x = panelX + panelBoxWidth - width - width / 5;
        int labelBoxX = labelWidth + 5 * 2;
        g.setColor(0);
        g.drawLine(x + 1, panelY - height, x + width - 1, panelY - height);
        g.drawLine(x, panelY - height + 1, x, panelY);
        g.drawLine(x + width, panelY - height + 1, x + width, panelY);
        g.setColor(0x4a6d90);
        g.fillRect(x + 1, panelY - height + 1, width - 1, height - 1);
        g.setColor(0xa5071e);
        g.drawRect(x + 2, panelY - height + 2, labelBoxX - 3, height - 3);
        g.setColor(0xff0800);
        g.fillRect(x + 3, panelY - height + 3, labelBoxX - 4, height - 3);
        if (numberWidth > 0) {
            g.setColor(0x193256);
            g.drawRect(x + labelBoxX + 1, panelY - height + 2, width - labelBoxX - 3, height - 3);
            g.setColor(0x27486b);
            g.fillRect(x + labelBoxX + 2, panelY - height + 3, width - labelBoxX - 4, height - 3);
        }
        g.setColor(0xffffff);
        g.drawString(label, x + (labelBoxX - labelWidth) / 2, panelY - height + 3, Graphics.TOP | Graphics.LEFT);
        if (numberWidth > 0) {
            drawNumber(textBuffer.toString(), x + labelBoxX + (width - labelBoxX - numberWidth) / 2, panelY - height + 2 + (height - 2 - digitHeight) / 2, g);
        }
        if (tooExpensive && state == 21) {
            g.setColor(0xff0000);
            g.drawRect(x + labelBoxX + 2, panelY - height + 3, width - labelBoxX - 5, height - 4);
        }
    }

    /**
     * Each arrow appears only when a move that way is possible, matching the checks in
     * handlePanelKey; each end of the bar keeps 13 px for its arrow.
     */
    private static void drawSlider(Graphics g, int x, int top, int width, int height) {
        if (panelMode == 0 && selectedRow - 1 >= 0 || panelMode == 1 || panelMode == 3) {
            sprites[41].setFrame(0);
            sprites[41].setPosition(x, top + (height - 9) / 2);
            sprites[41].paint(g);
        }
        if (panelMode == 0 && selectedRow + 1 <= maxSelection || panelMode == 4 || panelMode == 3 && entityLevel[selectedSlot] + 1 < 3) {
            sprites[41].setFrame(1);
            sprites[41].setPosition(x + width - 13, top + (height - 9) / 2);
            sprites[41].paint(g);
        }
        g.setColor(0x193256);
        g.drawLine(x + 13, top, x + width - 13 - 1, top);
        g.drawLine(x + 13, top + lineHeight + 2, x + width - 13 - 1, top + lineHeight + 2);
        g.setColor(0x27486b);
        g.fillRect(x + 13, top + 1, width - 26, lineHeight + 1);
        if (panelMode == 3) {
            g.drawImage(images[46], x + 13 + 2, top + (height - 9) / 2, Graphics.TOP | Graphics.LEFT);
            if (entityLevel[selectedSlot] + 1 < 3) {
                g.drawImage(images[44], x + width - 13 - 7 - 2, top + (height - 9) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        int nameWidth = font.stringWidth(itemName);
        int nameTop = (height - lineHeight) / 2;
        g.setColor(0xffffff);
        g.drawString(itemName, x + (width - nameWidth) / 2, top + nameTop, Graphics.TOP | Graphics.LEFT);
    }

}
