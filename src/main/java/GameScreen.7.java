import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas whose state lives in fixed-size parallel arrays: 40 enemy slots, 30 effect slots and
 * 60 wave entries. Map cells are 20 pixels, and the loops here skip enemy slots whose blockX is
 * -1979.
 */
public final class GameScreen extends GameCanvas
                                implements Runnable, PlayerListener {
    public static Image backImage;
    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;
    public int frameCount = 0;
    public static int lineHeight = GameScreen.font.getBaselinePosition() + 2;
    public static int state;
    public static int timeLimit = 3000;
    public static int keyFlags = 0;
    public static boolean muted = false;
    public static int lastKey = 0;
    public static boolean downPressed;
    public static boolean backPressed2;
    public int scrollX2 = 0;
    public static final Random random = new Random();

    public static byte sfxVolume;

    private Player musicPlayer = null;
    public LevelLoader levelLoader = null;

    public int margin = 5;
    public int boardWidth = 176 - margin - margin;
    public static int gridCols;
    public static int gridRows;

    public static int[] effectX2 = new int[50];
    public static int effectTick = 0;
    public static int bonus;
    public static int hitPoints;
    public static int credits;
    public static int lives;
    public static int damage;
    public static int currentWave;
    public static int waveTimer;
    public static int settingsY;
    public static int rangeX;
    public static int selTowerId;
    public static int camX;
    public static int camY;
    public static int scrollX;
    public static int scrollY;
    public static int animPhase;
    public static int animTimer;
    public static int iconWidth;
    public static int hideFps = 0;

    public static int[] blockX = new int[40];
    public static int[] blockY = new int[40];
    public static byte[] enemyOffsetX = new byte[40];
    public static byte[] enemyOffsetY = new byte[40];
    public static int[] blockWidth = new int[40];
    public static int[] blockHeight = new int[40];
    public static byte[] enemyType = new byte[40];
    public static byte[] enemyState = new byte[40];
    public static byte[] enemySpeed = new byte[40];
    public static int[] enemyFixedX = new int[40];
    public static int[] enemyFixedY = new int[40];
    /**
     * Heading per enemy: 1 left, 2 right, 3 up, 4 down, as moveEnemies applies them.
     */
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
    public static boolean leftPressed2;
    public static boolean rightPressed2;
    public static boolean upPressed2;
    public static boolean downPressed2;
    public static boolean firePressed;
    public static int difficulty;
    public static int mapCols;
    public static int mapHeight2;
    public static int hudOffset = 14;
    /**
     * collectedItems and tileLookupB hold waypoint x and y in map pixels, one waypoint per index.
     */
    public static int[] collectedItems = new int[15];
    public static int[] tileLookupB = new int[15];

    private static boolean canPlaceTower(boolean mode) {
        // Both checks start at the cursor's cell (camX/20, camY/20). Cells equal to 1 in the 2,2
        // area always block placement. Cells equal to 2 in the 2,1 area block it unless mode is
        // true and findObjectAt returns something other than -1979.
        boolean occupied = gridAreaHasCell(camX / 20, camY / 20, 2, 2, (byte) 1);
        boolean road = gridAreaHasCell(camX / 20, camY / 20, 2, 1, (byte) 2);
        if (mode) {
            boolean tower = findObjectAt(camX, camY) != -1979;
            return !occupied && (!road || tower);
        }
        return !occupied && !road;
    }

    private void updateInput() {
        animTimer -= (10 + 30);
        if (animTimer < 0) {
            animTimer = 3 * (10 + 30);
            // animPhase cycles 0, 1, 2, -1 and steps once every four calls, since the timer drops
            // by 40 from 120. paintCursor takes Math.abs of it, giving frames 0, 1, 2, 1.
            animPhase = animPhase == 2 ? -1 : animPhase == -1 ? 0 : (animPhase + 1) % 3;
        }
        leftPressed2 = (keyFlags & LEFT_PRESSED) != 0;
        rightPressed2 = (keyFlags & RIGHT_PRESSED) != 0;
        upPressed2 = (keyFlags & UP_PRESSED) != 0;
        downPressed2 = (keyFlags & DOWN_PRESSED) != 0;
        firePressed = (keyFlags & FIRE_PRESSED) != 0;
        if (hideFps > 0) {
            --hideFps;
        }
        // While muted is set, the counter reloads to 5 each time it runs out, so held directions
        // move the cursor on the first call and then every fifth call. Clearing muted zeroes it so
        // the next press moves at once.
        if (hideFps <= 0 && muted)
            hideFps = 5;
        if (!muted)
            hideFps = 0;
        if (leftPressed2 && hideFps == 5) {
            // Each move is one 20-pixel cell, and the object at the new position becomes the
            // selection.
            setCamera(camX - 20, camY);
            selectObject(findObjectAt(camX, camY));
        }
        if (rightPressed2 && hideFps == 5) {
            setCamera(camX + 20, camY);
            selectObject(findObjectAt(camX, camY));
        }
        if (upPressed2 && hideFps == 5) {
            setCamera(camX, camY - 20);
            selectObject(findObjectAt(camX, camY));
        }
        if (downPressed2 && hideFps == 5) {
            setCamera(camX, camY + 20);
            selectObject(findObjectAt(camX, camY));
        }

        if (firePressed) {
            // Clearing keyFlags makes one press act once instead of on every call.
            keyFlags = 0;
            if (hitPoints != -1979) {
                enterScreen(3);
            } else {
                if (canPlaceTower(false)) {
                    enterScreen(0);
                }
            }
        }
        if (backPressed2) {
            keyFlags = 0;
            enterScreen(5);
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
            // Frame 3 marks a spot where canPlaceTower(true) fails; otherwise the frame pulses
            // with animPhase.
            sprites[60].setFrame(canPlaceTower(true) ? Math.abs(animPhase) : 3);
            // (40 - iconWidth)/2 centres the icon in the two-cell, 40-pixel footprint, and
            // hudOffset shifts the map down.
            sprites[60].setPosition(camX - scrollX + (40 - iconWidth) / 2, hudOffset + camY - scrollY + (40 - iconWidth) / 2);
            sprites[60].paint(graphics);
        }
    }

    private static void resetEnemies() {
        clearIntSlots(blockX);
        clearIntSlots(enemyStun);
        maxWaypointReached = 0;
        cooldownTicks = 0;
        animFrame = 0;
    }

    private static byte getTypeGroup(byte type) {
        // Types 5 and 7 form group 2 and all others group 1; findEnemyInArea filters on this.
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

    private static void assignSprite2(int enemy) {
        final Sprite[] images = sprites;
        switch (enemyType[enemy]) {
            case 1:
                enemySprites[enemy] = images[11];
                break;
            case 2:
                enemySprites[enemy] = images[13];
                break;
            case 3:
                enemySprites[enemy] = images[15];
                break;
            case 4:
                enemySprites[enemy] = images[17];
                break;
            case 5:
                enemySprites[enemy] = images[19];
                break;
            case 6:
                enemySprites[enemy] = images[21];
                break;
            case 7:
                enemySprites[enemy] = images[23];
                break;
            case 8:
                enemySprites[enemy] = images[25];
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
        // A -1979 x coordinate ends the path: the enemy keeps its heading and walks off the map,
        // where moveEnemies removes it.
        if (collectedItems[enemyWaypoint[enemy]] == -1979) {
            return;
        }
        int enemyTypeOffset = 0;
        if (enemyType[enemy] > 3) {
            enemyTypeOffset = blockHeight[enemy] / 2;
        }
        // Picks the axis with the larger distance to the next waypoint. Types above 3 measure the
        // vertical distance against a point half their height below it.
        if (Math.abs((blockX[enemy] + blockWidth[enemy] / 2) - collectedItems[enemyWaypoint[enemy]]) > Math.abs((blockY[enemy] + blockHeight[enemy] / 2) - tileLookupB[enemyWaypoint[enemy]] - enemyTypeOffset)) {
            if (blockX[enemy] > collectedItems[enemyWaypoint[enemy]]) {
                blockTypes[enemy] = 1;
            } else {
                blockTypes[enemy] = 2;
            }
        } else if (blockY[enemy] < tileLookupB[enemyWaypoint[enemy]]) {
            blockTypes[enemy] = 4;
        } else {
            blockTypes[enemy] = 3;
        }
    }

    private static void loadSpriteSize(int enemy) {
        blockWidth[enemy] = enemySprites[enemy].getWidth();
        blockHeight[enemy] = enemySprites[enemy].getHeight();
    }

    private static void spawnEnemy(byte type, byte group, byte waypoint) {
        int slot = findFreeSlot(blockX);
        if (slot == -1) {
            return;
        }
        enemyType[slot] = type;
        // enemyState is the spawn delay: 0 means active and anything else means still waiting.
        // group*20 plus the random part must stay at or below 127 to fit the byte, and group 0 can
        // yield 0, making the enemy active at once.
        enemyState[slot] = (byte) (group * 20 + randomInt(20) / (group == 1 ? 2 : 1));
        enemySpeed[slot] = 10;
        enemyWaypoint[slot] = waypoint;
        assignSprite2(slot);
        loadSpriteSize(slot);
        // The enemy is centred on its start waypoint only so updateDirection can pick a heading;
        // the switch below then moves it off the map on that axis.
        blockX[slot] = collectedItems[waypoint] - (blockWidth[slot] / 2);
        blockY[slot] = tileLookupB[waypoint] - (blockHeight[slot] / 2);
        updateDirection(slot);
        enemyOffsetX[slot] = (byte) randomInt(5);
        enemyOffsetY[slot] = (byte) randomInt(5);
        // start just outside the map edge it moves in from
        switch (blockTypes[slot]) {
            case 1:
                blockX[slot] = mapCols * 20;
                break;
            case 2:
                blockX[slot] = -blockWidth[slot];
                break;
            case 3:
                blockY[slot] = mapHeight2 * 20;
                break;
            case 4:
                blockY[slot] = -blockHeight[slot];
                break;
        }
        // Fixed positions are tenths of a pixel, so they start at ten times the pixel position,
        // and speed 10 is one pixel per tick.
        enemyFixedX[slot] = blockX[slot] * 10;
        enemyFixedY[slot] = blockY[slot] * 10;
        enemyGroup[slot] = getTypeGroup(type);
        enemyHealth[slot] = getMaxHealth(type);
    }

    private static int findEnemyInArea(int x, int y, int maxX, int maxY, int kind, int start) {
        for (int i = start; i < 40; i++) {
            // Only active enemies (state 0) whose centre lies strictly inside the box match. Kind
            // 3 matches both groups, and start lets a caller resume after an earlier match.
            if (enemyState[i] == 0 && blockX[i] + (blockWidth[i] / 2) > x && blockY[i] + (blockHeight[i] / 2) > y && blockX[i] + (blockWidth[i] / 2) < maxX && blockY[i] + (blockHeight[i] / 2) < maxY && (enemyGroup[i] == kind || kind == 3)) {
                return i;
            }
        }
        return -1;
    }

    private void damageEnemy(int enemy, int weaponType, int damage) {
        // A slot already at -1979 takes no damage, so several hits in one tick pay a kill only
        // once.
        if (blockX[enemy] == -1979) {
            return;
        }
        enemyHealth[enemy] -= damage;
        if (enemyHealth[enemy] <= 0) {
            // The bonus grows with enemy type, with the gap between countUsedSlots(collectedItems)
            // and the enemy's waypoint, and with difficulty. For example, type 3 at waypoint 4
            // with a count of 10 and difficulty 1 gives 3*6*2=36.
            addBonus(enemyType[enemy] * (countUsedSlots(collectedItems) - enemyWaypoint[enemy]) * (difficulty + 1));
            addValue(getKillReward(enemyType[enemy]));
            if (enemyType[enemy] != 1) {
                addEffect(1, (blockX[enemy] + (blockWidth[enemy] / 2)) - 10, (blockY[enemy] + (blockHeight[enemy] / 2)) - 8, 0, 4);
            }
            blockX[enemy] = -1979;
            // enemyType is not cleared with blockX, so it still picks the sound here.
            if (enemyType[enemy] == 1) {
                playSound(3, 0);
            } else {
                playSound(2, 0);
            }
        } else {
            switch (weaponType) {
                case 5:
                    // Weapon 5 sets, not adds, a stun of 20 ticks per damage point, and only when
                    // the enemy survives.
                    enemyStun[enemy] = 20 * damage;
                    break;
            }
        }
    }

private static void moveEnemies() {
    if (state != 6) {
        return;
    }
    cooldownTicks += 10;
    animFrame = (animFrame + 1) % 6;
    boolean isFirst = true;
    for (int i = 0; i < 40; i++) {
        if (blockX[i] == -1979) {
            continue;
        }
        switch (enemyState[i]) {
            case 0:
                if (enemyStun[i] > 0) {
                    enemyStun[i]--;
                    // A stunned enemy skips every third tick, so it moves at two thirds speed
                    // until enemyStun reaches 0.
                    if (enemyStun[i] % 3 == 0) {
                        continue;
                    }
                }
                // positions are kept in tenths of a pixel
                switch (blockTypes[i]) {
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
                blockX[i] = enemyFixedX[i] / 10;
                blockY[i] = enemyFixedY[i] / 10;
                // With enemySpeed 10 the centre moves exactly one pixel per tick, so this strict
                // ±1 test matches only when the centre sits exactly on the waypoint. A speed above
                // 10 could step past a waypoint and never turn.
                if (collectedItems[enemyWaypoint[i]] > blockX[i] + (blockWidth[i] / 2) - 1 && collectedItems[enemyWaypoint[i]] < blockX[i] + (blockWidth[i] / 2) + 1 && tileLookupB[enemyWaypoint[i]] > blockY[i] + (blockHeight[i] / 2) - 1 && tileLookupB[enemyWaypoint[i]] < blockY[i] + (blockHeight[i] / 2) + 1) {
                    updateDirection(i);
                }
                // Spawn positions sit exactly on these bounds. The strict comparisons keep a
                // freshly spawned enemy from being removed before it enters; inclusive ones would
                // drop every enemy at spawn.
                if (blockX[i] < (-blockWidth[i]) || blockY[i] < (-blockHeight[i]) || blockX[i] > mapCols * 20 || blockY[i] > mapHeight2 * 20) {
                    removeValue(enemyType[i]);
                    blockX[i] = -1979;
                }
                break;
            default:
                // only the first waiting enemy counts down its spawn delay
                if (isFirst) {
                    isFirst = false;
                    // cooldownTicks grows by 10 per tick, so cooldownTicks/10 counts ticks since
                    // the last release. The reset makes the next waiting enemy count from zero, so
                    // waiting enemies enter one at a time.
                    if (enemyState[i] < cooldownTicks / 10) {
                        enemyState[i] = 0;
                        cooldownTicks = 0;
                    }
                }
                break;
        }
    }
}

    private static void paintHealthBars(Graphics graphics) {
        for (int i = 0; i < 40; i++) {
            if (blockX[i] != -1979 && enemyState[i] == 0 && isOnScreen(blockX[i] + enemyOffsetX[i] - 1, blockY[i] + enemyOffsetY[i] - 8 - 1, 15 + enemyType[i] + 1, 3)) {
                graphics.setColor(16777215);
                graphics.drawRect((blockX[i] + enemyOffsetX[i]) - scrollX - 1, ((blockY[i] + enemyOffsetY[i]) - scrollY) + hudOffset - 8 - 1, 15 + enemyType[i] + 1, 3);
                graphics.setColor(65280);
                // Fill width is health/max scaled to the 15+type pixel bar in 16.16 fixed point.
                // For example, health 50 of 100 on type 3 gives (50<<16)/(100<<8)=128, times
                // 18<<8, shifted down by 16, which is 9 pixels. Health must stay below 32768 or
                // the first shift overflows.
                graphics.fillRect((blockX[i] + enemyOffsetX[i]) - scrollX, ((blockY[i] + enemyOffsetY[i]) - scrollY) + hudOffset - 8, (enemyHealth[i] << 8 << 8) / (getMaxHealth(enemyType[i]) << 8) * (15 + enemyType[i] << 8) >> 8 >> 8, 2);
            }
        }
    }

    private static void paintEnemies(Graphics graphics) {
        int enemyFIndex = 0;
        int enemyTypeOffsetX = 0;
        int enemyTypeOffsetY = 0;
        int enemySl2 = 0;
        int enemySl3 = 0;
        int enemySl4 = 0;
        int enemySl5 = 0;
        int enemySl6 = 0;
        int enemySl7 = 0;
        for (int i = 0; i < 40; i++) {
            if (blockX[i] == -1979 || enemyState[i] != 0) {
                continue;
            }
            if (enemyType[i] == 1) {
                // animFrame runs 0 to 5, so animFrame/3 switches between 0 and 1 every three
                // ticks. Type 8 uses frame 0 left, 1 down, 2 right and 3 up, plus 4 on the second
                // step.
                enemySprites[i].setFrame(animFrame / 3);
            } else if (enemyType[i] == 8) {
                switch (blockTypes[i]) {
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
                // The enemySl values carry over between loop passes. They matter only for types 5
                // and 7, which draw an extra sprite at these per-direction offsets.
                if (enemyType[i] == 5) {
                    enemySl2 = 0;
                    enemySl3 = 2;
                    enemySl4 = 4;
                    enemySl5 = 3;
                    enemySl6 = 5;
                    enemySl7 = 5;
                } else if (enemyType[i] == 7) {
                    enemySl2 = 3;
                    enemySl3 = 4;
                    enemySl4 = 6;
                    enemySl5 = 1;
                    enemySl6 = 15;
                    enemySl7 = 11;
                }
                switch (blockTypes[i]) {
                    case 1:
                        enemyFIndex = animFrame / 3 % 2;
                        enemyTypeOffsetX = blockWidth[i] - enemySl2;
                        enemyTypeOffsetY = (blockHeight[i] - enemySl7) / 2 - (enemyType[i] == 7 ? 1 : 0);
                        enemySprites[i].setFrame(0);
                        break;
                    case 2:
                        enemyFIndex = 4 + animFrame / 3 % 2;
                        enemyTypeOffsetX = -enemySl6 + enemySl3;
                        enemyTypeOffsetY = (blockHeight[i] - enemySl7) / 2 - (enemyType[i] == 7 ? 1 : 0);
                        enemySprites[i].setFrame(2);
                        break;
                    case 3:
                        enemyFIndex = 6 + animFrame / 3 % 2;
                        enemyTypeOffsetX = (blockWidth[i] - enemySl6) / 2 + (enemyType[i] == 7 ? 1 : 0);
                        enemyTypeOffsetY = blockHeight[i] - enemySl4 + (enemyType[i] == 7 ? 1 : 0);
                        enemySprites[i].setFrame(3);
                        break;
                    case 4:
                        enemyFIndex = 2 + animFrame / 3 % 2;
                        enemyTypeOffsetX = (blockWidth[i] - enemySl6) / 2 + (enemyType[i] == 7 ? 1 : 0);
                        enemyTypeOffsetY = -enemySl7 + enemySl5;
                        enemySprites[i].setFrame(1);
                        break;
                }
            }
            if (isOnScreen(blockX[i] + enemyOffsetX[i], blockY[i] + enemyOffsetY[i], blockWidth[i], blockHeight[i])) {
                enemySprites[i].setPosition((blockX[i] + enemyOffsetX[i]) - scrollX, ((blockY[i] + enemyOffsetY[i]) - scrollY) + hudOffset);
                enemySprites[i].paint(graphics);
            }
            if (enemyType[i] == 5 && isOnScreen(blockX[i] + enemyOffsetX[i] + enemyTypeOffsetX, blockY[i] + enemyOffsetY[i] + enemyTypeOffsetY, 5, 5)) {
                sprites[18].setFrame(enemyFIndex);
                sprites[18].setPosition((blockX[i] + enemyOffsetX[i]) - scrollX + enemyTypeOffsetX, ((blockY[i] + enemyOffsetY[i]) - scrollY) + hudOffset + enemyTypeOffsetY);
                sprites[18].paint(graphics);
            } else if (enemyType[i] == 7 && isOnScreen(blockX[i] + enemyOffsetX[i] + enemyTypeOffsetX, blockY[i] + enemyOffsetY[i] + enemyTypeOffsetY, 15, 11)) {
                sprites[16].setFrame(enemyFIndex);
                sprites[16].setPosition((blockX[i] + enemyOffsetX[i]) - scrollX + enemyTypeOffsetX, ((blockY[i] + enemyOffsetY[i]) - scrollY) + hudOffset + enemyTypeOffsetY);
                sprites[16].paint(graphics);
            }
        }
    }

    private static void resetWaveData() {
        clearIntSlots(waveEnemyCounts);
        projectileCount = -1;
    }

    private static void setWaveEntry(int index, int count, byte kind, byte spawnA, byte next, byte delay) {
        waveEnemyCounts[index] = count;
        waveEnemyKind[index] = kind;
        waveSpawnA[index] = spawnA;
        waveNext[index] = next;
        waveDelay[index] = delay;
    }

    private static int loadNextWave() {
        resetEnemies();
        boolean dirIsNext = false;
        byte nextNext = 0;
        // chained entries (non-zero next value) are spawned together
        do {
            // projectileCount starts at -1 after resetWaveData, so the first call reaches entry 0
            // and returns 0. Later calls return the index of the last entry spawned, and -1 once
            // the list ends.
            if (++projectileCount == 0) {
                dirIsNext = true;
            }
            // Testing 60 first keeps the array read in bounds; a count of -1979 ends the wave
            // list.
            if (projectileCount == 60 || waveEnemyCounts[projectileCount] == -1979) {
                return -1;
            }
            for (int i = 0; i < waveEnemyCounts[projectileCount]; i++) {
                byte spawnA = waveSpawnA[projectileCount];
                // The first enemy of an entry takes the previous entry's next value as its group
                // (0 for the first entry), and the last one hands this entry's next value on. This
                // lets chained entries share one spawn sequence.
                if (i == 0) {
                    spawnA = nextNext;
                }
                if (i == waveEnemyCounts[projectileCount] - 1) {
                    nextNext = waveNext[projectileCount];
                }
                spawnEnemy(waveEnemyKind[projectileCount], spawnA, waveDelay[projectileCount]);
            }
        } while (waveNext[projectileCount] != 0);
        return dirIsNext ? 0 : projectileCount;
    }

    private static void resetProjectiles() {
        clearIntSlots(effectType);
    }

    private static void spawnProjectile(int x, int y, int frame, int duration, int type, int angle, int speed, int objIdx, int alpha) {
        int slot = findFreeSlot(effectType);
        if (slot == -1) {
            return;
        }
        effectX[slot] = x;
        effectY[slot] = y;
        effectFrame[slot] = frame;
        effectDuration[slot] = duration;
        effectColor[slot] = 0;
        // effectDamage and effectTargetId hold the current position, and effectFrame and
        // effectDuration the destination, as interpolateProjectile uses them.
        effectDamage[slot] = x;
        effectTargetId[slot] = y;
        effectType[slot] = type;
        effectSpeed[slot] = speed;
        effectAngle[slot] = angle;
        objIndex[slot] = objIdx;
        effectAlpha[slot] = alpha;
    }

    private static void interpolateProjectile(int index, int step) {
        int distX = effectFrame[index] - effectX[index];
        int distY = effectDuration[index] - effectY[index];
        int length = Math.abs(Math.abs(distX) > Math.abs(distY) ? distX : distY);
        // This also covers a zero length, which would otherwise divide by zero, provided step is
        // not negative.
        if (step >= length) {
            effectDamage[index] = effectFrame[index];
            effectTargetId[index] = effectDuration[index];
            return;
        }
        // 8.8 fixed-point step per tick
        int deltaX = (distX << 8 << 8) / (length << 8);
        // For example, a distance of (30, 10) gives length 30, deltaX 256 (1.0) and deltaY 85
        // (about 0.33), so the major axis advances one pixel per step.
        int deltaY = (distY << 8 << 8) / (length << 8);
        int x = effectX[index] << 8;
        int y = effectY[index] << 8;
        for (int i = 1; i <= step; i++) {
            x += deltaX;
            y += deltaY;
        }
        effectDamage[index] = x >> 8;
        effectTargetId[index] = y >> 8;
    }
}
