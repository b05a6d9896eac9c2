import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public static Image backImage;
    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;
    public static int charWidth;
    public static int fontHeight;
    public static int lineHeight = font.getBaselinePosition() + 2;
    public static int state;
    public static int nextState;
    public static int previousState;
    public static int timeLimit = 3000;
    public boolean started = false;
    public static int bestScore = 9999;
    public static int keyFlags = 0;
    public static boolean gameOver = false;
    public static int lastKey = 0;
    public static boolean selectPressed;
    public static boolean upPressed;
    public static boolean isPaused;
    public int menuIndex = 0;
    public static RecordStore recordStore = null;
    private boolean busy;
    public static byte musicVolume;
    private Player effectPlayer = null;
    public int contentWidth = 176 - 2 * margin;
    public LayerManager layerManager;
    public TiledLayer tileLayer;

    public static int[] effectTypes = new int[50];
    public static int[] effectX = new int[50];
    public static int[] effectY = new int[50];
    public static int[] effectFrame = new int[50];
    public static int[] effectDuration = new int[50];
    public static int effectTick = 0;

    public static int orderSelection;
    public static int energyOrder;
    public static int capacityOrder;
    public static int energyPrice;
    public static int capacityPrice;

    public static int[] entityX = new int[200];
    public static int[] entityY = new int[200];
    public static int[] entityWidth = new int[200];
    public static int[] entityHeight = new int[200];
    public static int[] entityDirection = new int[200];
    public static int[] entityKind = new int[200];
    public static int[] entityLevel = new int[200];
    public static int[] entityRange = new int[200];
    public static int[] entityPower = new int[200];
    public static int[] entityInterval = new int[200];
    public static int[] entityTimer = new int[200];
    public static int[] entityCooldown = new int[200];
    public static int[] entityLoad = new int[200];
    public static int[] entityAnimFrame = new int[200];
    public static int[] entityDelay = new int[200];
    public static boolean[] entityActive = new boolean[200];
    public static int[] slotPattern = {1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    public static Sprite[] entitySprites = new Sprite[200];
    public static int[] activeOrder = new int[200];

    public static int selectedSlot;
    public static int ammo;
    public static int anchorX;
    public static int anchorY;
    public static int panelY;
    public static int lastSlotCount;
    public static Image backgroundImage = null;
    public byte mode;
    public static int scrollX;
    public static int scrollY;
    public static int budget;
    public static int energy;
    public static int capacity;
    public static int availableLoad;
    public static int[] blockX = new int[40];
    public static int[] blockY = new int[40];
    public static int mapCols;
    public static int mapRows;
    public static int hudOffset = 14;
    public static int[] waypointX = new int[15];
    public static int[] waypointY = new int[15];
    public static boolean messagePending;

    private void loadLevel(int level) {
        try {
            releaseLayers();
            layerManager = new LayerManager();

            InputStream is = getClass().getResourceAsStream("/" + level + ".b");
            DataInputStream dis = new DataInputStream(is);
            int layerCount = dis.readChar();
            // Counts and cells are read as unsigned 16-bit big-endian chars. The grid is sized in
            // pixels at 20 px per cell.
            mapCols = dis.readChar();
            mapRows = dis.readChar();
            initGrid(mapCols * 20, mapRows * 20);
            int n = 0;
            for (int i = 0; i < layerCount; i++) {
                // Every layer begins with a char that is read but never used. Layers past index 2
                // consume only this char.
                char type = dis.readChar();
                switch (i) {
                    case 0: {
                        // Layer 0 holds one more header char before its cells. A zero cell is not
                        // set, so it stays empty.
                        type = dis.readChar();
                        // Create tiled layer
                        tileLayer = new TiledLayer(mapCols, mapRows, images[0], 20, 20);
                        // Tile cells are stored column by column (x outer), while the flag layer
                        // below is stored row by row; the two loops are not interchangeable.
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
                        int h = mapRows;
                        int w = mapCols;
                        for (int y = 0; y < h; y++) {
                            for (int x = 0; x < w; x++) {
                                setGridCell(x, y, dis.readByte());
                            }
                        }
                        break;
                    }
                    case 2: {
                        n = dis.readShort();
                        for (int j = 0; j < n; j++) {
                            char index = dis.readChar();
                            // The stored index selects the waypoint slot, so it must stay below
                            // 15.
                            waypointX[index] = dis.readInt();
                            waypointY[index] = dis.readInt();
                        }
                        n = dis.readShort();
                        for (int j = 0; j < n; j++) {
                            // The file stores this field before the two chars it reads next, but
                            // it is passed third, after them; the file order and the argument
                            // order differ on purpose.
                            byte f0 = (byte) dis.readChar();
                            setWaveEntry(dis.readChar(), dis.readChar(), f0,
                                    (byte) dis.readChar(), (byte) dis.readChar(), (byte) dis.readChar());
                        }
                    }
                }
            }
            // This relies on layer 0 having created tileLayer.
            layerManager.append(this.tileLayer);
        } catch (Exception ex) {
            // Silently ignore
        }
    }

    // --- Effect system ---

    private static void clearEffects() {
        clearIntSlots(effectTypes);
    }

    private static int countActiveEffects() {
        int count = 0;
        for (int i = 49; i >= 0; i--) {
            // Slots holding -1979 are free. Type 2 effects are also left out of this count.
            if (effectTypes[i] != -1979 && effectTypes[i] != 2) {
                count++;
            }
        }
        return count;
    }

    private static void addEffect(int type, int x, int y, int delay, int duration) {
        int s;
        if ((s = findFreeSlot(effectTypes)) == -1) {
            return;
        }
        effectTypes[s] = type;
        effectX[s] = x;
        effectY[s] = y;
        effectDuration[s] = duration;
        // A negative start frame delays the effect: it is not painted until the frame reaches 0,
        // and it then lasts `duration` steps. With delay 2 and duration 4, the frame runs -2, -1,
        // 0 to 3 and the slot is freed when it reaches 4.
        effectFrame[s] = -delay;
    }

    private static void updateEffects() {
        effectTick++;
        // 40 * tick is a multiple of 120 only when the tick is a multiple of 3, so frames advance
        // on every third call and the counter then restarts at 0.
        if (effectTick * 40 % 120 == 0) {
            for (int i = 0; i < 50; i++) {
                if (effectTypes[i] != -1979) {
                    effectFrame[i]++;
                    if (effectFrame[i] >= effectDuration[i]) {
                        effectTypes[i] = -1979;
                    }
                }
            }
            effectTick = 0;
        }
    }

    private static void paintEffects(Graphics g) {
        for (int i = 0; i < 50; i++) {
            // Effects still in their delay (negative frame) are skipped. hudOffset shifts world
            // positions down below the top strip.
            if (effectTypes[i] != -1979 && effectFrame[i] >= 0) {
                switch (effectTypes[i]) {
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
        int n = countUnlockedWaves();
        energyPrice = 7;
        capacityPrice = 12;
        // Both prices double once for each count above 1. A count of 3 gives 28 and 48, and a
        // count of 0 or 1 leaves 7 and 12.
        for (int i = 1; i < n; i++) {
            energyPrice *= 2;
            capacityPrice *= 2;
        }
        capacityOrder = (energyOrder = 0);
    }

    private static void resetOrders() {
        capacityOrder = (energyOrder = (orderSelection = 0));
    }

    private static void commitOrders() {
        // Orders are charged by passing negative amounts to addValue. Energy is capped at 100, but
        // capacity has no cap here.
        addValue(-energyOrder * energyPrice);
        addValue(-capacityOrder * capacityPrice);
        energy += energyOrder;
        if (energy > 100) {
            energy = 100;
        }
        capacity += capacityOrder;
        int n = countUnlockedWaves();
        // Raises the pending message only when the new count exceeds the count stored in
        // lastSlotCount.
        if (lastSlotCount < n) {
            messagePending = true;
        }
        capacityOrder = (energyOrder = 0);
        state = 6;
    }

    private static void resetObjects() {
        clearIntSlots(entityX);
        clearIntSlots(activeOrder);
        // -1979 means no object is selected.
        selectedSlot = -1979;
    }

    private static int countUnlockedWaves() {
        int count = 0;
        for (int i = 0; i < slotPattern.length; i++) {
            // Counts the 1s in slotPattern at indices 0..capacity/5. Capacity 30 checks indices 0
            // to 6 and gives 3. Capacity 0 still counts index 0 and gives 1.
            if (capacity / 5 < i) {
                break;
            }
            count += slotPattern[i];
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
                // Range grows 20 per level but stops at level 2 for kinds 2 and 3, giving 40, 60,
                // 60. The default branch keeps growing: 40, 60, 80 and so on.
                return 20 + 20 * ((level < 2) ? (level + 1) : 2);
            case 3:
                return 20 + 20 * ((level < 2) ? (level + 1) : 2);
            default:
                return 20 + 20 * (level + 1);
        }
    }

    private static int getDamage(int type, int level) {
        // Any level from 2 upward uses the last table. Kind 0 always deals 0.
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

    private static int getCooldown(int type) {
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

    private static int getInterval(int type, int level) {
        switch (type) {
            case 0:
                return 150;
            case 1:
                // Each level shortens the interval by 5 ticks. Kind 1 goes 50, 45, 40.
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

    private static int getLoadCost(int type, int level) {
        switch (type) {
            case 0:
                // Kind 0 gives 100, 190, 280 for levels 0, 1, 2.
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

    private static int getAnimFrame(int type) {
        switch (type) {
            case 0:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            // Kind 1 and any unknown kind fall through to frame 3.
            default:
                return 3;
        }
    }

    private static int getMoveSpeed(int type) {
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
                // -1 is returned for any kind outside 0..5.
                return -1;
        }
    }

    /**
     * An unknown kind leaves the slot's previous sprite in place. The return value is always -1.
     */
    private static int assignSprite(int slot) {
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

    // --- Insertion keeping activeOrder sorted by y ---

    private static void insertSorted(int slot) {
        // Appends the slot and then swaps it downward in a single pass. The prefix is already
        // sorted by y, so the array stays in ascending y. Equal y values are not swapped, so the
        // earlier entry stays first. Used entries must be contiguous from index 0.
        int count = countUsedSlots(activeOrder);
        activeOrder[count] = slot;
        for (int i = count; i > 0; i--) {
            if (entityY[activeOrder[i]] < entityY[activeOrder[i - 1]]) {
                swapSlots(activeOrder, i, i - 1);
            }
        }
    }

    // --- Remove from activeOrder without breaking sort ---

    private static void removeFromOrder(int slot) {
        for (int i = 0; i < 200; i++) {
            if (activeOrder[i] == slot) {
                activeOrder[i] = -1979;
            }
        }
        // Freed entries are packed so that used slots stay contiguous from index 0, which
        // insertSorted relies on.
        compactSlots(activeOrder);
    }

    // --- Measure sprite dimensions ---

    private static void measureSprite(int slot) {
        entityWidth[slot] = entitySprites[slot].getWidth();
        entityHeight[slot] = entitySprites[slot].getHeight();
    }

    // --- Object management ---

    private byte placeObject(int x, int y, int type) {
        int s;
        // -1 means every slot is in use.
        if ((s = findFreeSlot(entityX)) == -1) {
            return 0;
        }
        // Load needed at level 0
        int actualLoadCost = getLoadCost(type, 0);
        // Kind 0 supplies load rather than using it, so it skips this check. The load check runs
        // before the budget check, so code 2 wins when both fall short. Code 1 means the budget is
        // too low.
        if (availableLoad < actualLoadCost && type != 0) {
            return 2;
        }
        int actualBuildCost = getBuildCost(type, 0);
        if (budget < actualBuildCost) {
            return 1;
        }
        // Initialize entity
        entityKind[s] = type;
        entityLevel[s] = 0;
        entityRange[s] = getRange(entityKind[s], entityLevel[s]);
        entityPower[s] = getDamage(entityKind[s], entityLevel[s]);
        entityInterval[s] = getInterval(entityKind[s], entityLevel[s]);
        // The timer starts at a full interval.
        entityTimer[s] = entityInterval[s];
        entityCooldown[s] = getCooldown(entityKind[s]);
        entityLoad[s] = actualLoadCost;
        entityAnimFrame[s] = getAnimFrame(entityKind[s]);
        entityDelay[s] = 12;
        entityActive[s] = false;
        assignSprite(s);
        measureSprite(s);
        // The object spans two 20 px cells starting at (x, y), so it is centred on x + 20 and
        // raised 4 px. findObjectAt and sellObject invert this exact formula, so all three must
        // change together.
        entityX[s] = x + 20 - entityWidth[s] / 2;
        entityY[s] = y + 20 - entityHeight[s] / 2 - 4;
        entityDirection[s] = 0;
        insertSorted(s);
        addValue(-actualBuildCost);
        selectObject(s);
        // Mark the two grid cells under the object as occupied
        setGridCell(x / 20, y / 20, (byte) 2);
        setGridCell(x / 20 + 1, y / 20, (byte) 2);
        availableLoad = calculateLoad();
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
        // costs 200 - 100 = 100 of budget and 40 - 20 = 20 of load. The entity then stores the new
        // total load.
        int actualLoadCost = getLoadCost(entityKind[slot], entityLevel[slot] + 1);
        int currentLoadCost = getLoadCost(entityKind[slot], entityLevel[slot]);
        if (availableLoad < actualLoadCost - currentLoadCost && entityKind[slot] != 0) {
            return 2;
        }
        int actualBuildCost = getBuildCost(entityKind[slot], entityLevel[slot] + 1)
                - getBuildCost(entityKind[slot], entityLevel[slot]);
        if (budget < actualBuildCost) {
            return 1;
        }
        entityLevel[slot]++;
        entityRange[slot] = getRange(entityKind[slot], entityLevel[slot]);
        entityPower[slot] = getDamage(entityKind[slot], entityLevel[slot]);
        entityInterval[slot] = getInterval(entityKind[slot], entityLevel[slot]);
        entityCooldown[slot] = getCooldown(entityKind[slot]);
        entityLoad[slot] = actualLoadCost;
        addValue(-actualBuildCost);
        selectObject(slot);
        availableLoad = calculateLoad();
        // Stagger particle effect start times
        addEffect(0, entityX[slot] + entityWidth[slot] / 2 - 20, entityY[slot] + entityHeight[slot] - 11, 0, 8);
        addEffect(0, entityX[slot] + entityWidth[slot] / 2 - 20, entityY[slot] + entityHeight[slot] - 22, 1, 6);
        addEffect(0, entityX[slot] + entityWidth[slot] / 2 - 20, entityY[slot] + entityHeight[slot] - 33, 2, 4);
        addEffect(0, entityX[slot] + entityWidth[slot] / 2 - 20, entityY[slot] + entityHeight[slot] - 44, 3, 2);
        playSound(4, 0);
        return 0;
    }

    private static byte sellObject(int slot) {
        // Objects of kind 0 add to the available load. One cannot be sold while the remaining load
        // is smaller than its own share, which keeps the load from going negative.
        if (entityKind[slot] == 0 && availableLoad < getLoadCost(entityKind[slot], entityLevel[slot])) {
            return 2;
        }
        // The refund is three quarters of the current level's build cost, with the division done
        // first. A type 3 object at level 0 returns 150 / 4 * 3 = 111.
        addValue(getBuildCost(entityKind[slot], entityLevel[slot]) / 4 * 3);
        // These expressions undo the placement formula to get back the original cell origin:
        // entityX + width/2 - 20 equals x. They clear the same two cells that placeObject marked.
        setGridCell((entityX[slot] + entityWidth[slot] / 2 - 20) / 20,
                (entityY[slot] + 4 + entityHeight[slot] / 2 - 20) / 20, (byte) 0);
        setGridCell((entityX[slot] + entityWidth[slot] / 2) / 20,
                (entityY[slot] + 4 + entityHeight[slot] / 2 - 20) / 20, (byte) 0);
        entityX[slot] = -1979;
        removeFromOrder(slot);
        selectObject(-1979);
        availableLoad = calculateLoad();
        return 0;
    }

    // Spawns rings around the object, one every 10 px of its range down to 20
    private static void showRange(int slot) {
        int i = entityRange[slot];
        while (i >= 20) {
            int m = spawnArc(entityX[slot] + entityWidth[slot] / 2,
                    entityY[slot] + entityHeight[slot] / 2,
                    i, i, randomAbsInt(360), 300 + randomAbsInt(30), 65280, -1979, true);
            // Rings whose radius is a multiple of 20 spin one way and the others spin the opposite
            // way. A range of 60 gives rings 60, 50, 40, 30, 20.
            setArcSpin(m, 2, 10 * ((i % 20 == 0) ? -1 : 1));
            setArcOwner(slot, m);
            i -= 10;
        }
    }

    private static void selectObject(int slot) {
        // The old selection's rings must be cleared before selectedSlot is overwritten, or they
        // would lose their owner. A slot of -1979 means nothing is selected.
        clearArcsOwnedBy(selectedSlot);
        if (slot != -1979) {
            showRange(slot);
        }
        selectedSlot = slot;
    }

    /**
     * true sums the loads of kind 0, and false sums the loads of every other kind.
     */
    private static int sumLoad(boolean team) {
        int sum = 0;
        for (int i = 0; i < 200; i++) {
            if (entityX[i] == -1979) {
                continue;
            }
            if ((entityKind[i] == 0 && team) || (entityKind[i] != 0 && !team)) {
                sum += entityLoad[i];
            }
        }
        return sum;
    }

    /**
     * The result is supply minus demand: loads of kind 0 add, and all other kinds subtract. Slots
     * whose x is -1979 are free and are skipped.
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

    private static int findObjectAt(int x, int y) {
        for (int s = 0; s < 200; s++) {
            // A match needs the same formula as placement, so x and y are the cell origin, not the
            // pixel position of the sprite.
            if (entityX[s] == x + 20 - entityWidth[s] / 2 && entityY[s] == y + 20 - entityHeight[s] / 2 - 4) {
                return s;
            }
        }
        return -1979;
    }

    private static void faceTarget(int slot, int targetSlot) {
        int dx = entityX[slot] - blockX[targetSlot];
        int dy = entityY[slot] - blockY[targetSlot];
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        // This ratio is the smaller axis distance over the larger one, times 10, so it lies in
        // 0..10. A value below 5 means the target lies close to an axis (its tangent is under
        // 0.5). For dx = 30 and dy = 10 the ratio is 3, which counts as horizontal.
        int val = (adx > ady) ? (ady * 10 / adx) : (adx * 10 / ady);
        switch (entityKind[slot]) {
            case 2:
                entityDirection[slot] = val < 5 ? 1 : 0;
                break;
            case 3:
                if (val < 5) {
                    entityDirection[slot] = (adx > ady) ? 3 : 1;
                } else {
                    // Diagonal facing is picked by quadrant. dx and dy have opposite signs when
                    // the target lies up-right or down-left of the object.
                    entityDirection[slot] = (dx * dy < 0) ? 2 : 0;
                }
                break;
        }
    }

}
