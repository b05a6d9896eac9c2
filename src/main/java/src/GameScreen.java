import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen
        extends GameCanvas
        implements Runnable, PlayerListener {

    public static Image screenImage;
    public static final StringBuffer buffer = new StringBuffer();
    public static Image[] images = new Image[61];

    public static Sprite[] sprites = null;
    public static int hudOffset = 14;

    public static Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lineHeight = font.getBaselinePosition() + 2;
    public static int charWidth;
    public static int fontHeight;

    // 21 idle, 22 message shown, 23 sliding, 6 closed
    public static int panelState;

    public static int state;

    public static int baseCount;
    public static int bonusCount;
    public static int altBaseCount;
    public static int altBonusCount;
    public static int bonus;

    // an x position of -1979 marks a free slot
    public static int entityIds[] = new int[200];
    public static int entityData[] = new int[200];
    public static int entityWidth[] = new int[200];
    public static int entityHeight[] = new int[200];
    public static int entityGroup[] = new int[200];
    public static int entityKind[] = new int[200];
    public static int entityFlags[] = new int[200];
    public static int entityPadding[] = new int[200];
    public static int entityPower[] = new int[200];
    public static int entityInterval[] = new int[200];
    public static int entityTimer[] = new int[200];
    public static int entityLevel[] = new int[200];
    public static int entityTarget[] = new int[200];
    public static int entityDelay[] = new int[200];
    public static boolean entityActive[] = new boolean[200];
    public static Sprite[] entitySprites = new Sprite[200];
    /**
     * Slot indices in drawing order; -1979 marks an unused entry.
     */
    public static int[] activeOrder = new int[200];

    public static int selectedEntity;
    public static int selectedVariant;
    public static int panelX;
    public static int enemyTotal;
    public static int anchorX;
    public static int anchorY;
    public static boolean bottomBarDirty;
    public static int panelY;
    public static int panelBoxWidth;
    public static int enemiesLeft;
    public static boolean closing;
    public static int iconX;
    public static int popupTop;
    public static int popupWidth;
    public static int popupHeight;
    public static int maxLevelA;
    public static int damage;
    public static int range;
    public static int fireRate;
    public static int price;
    public static int sellPrice;
    public static int nextDamage;
    public static int nextRange;
    public static int nextFireRate;
    public static int nextPrice;
    public static int nextSellPrice;
    public static int popupTargetX;
    public static boolean reversing;
    public static int labelWidth;
    public static int iconSpriteIndex;
    public static int iconWidth;
    public static int iconHeight;
    public static int itemValue;
    public static String itemName;
    public static boolean energyFull;
    public static boolean budgetFull;
    public static int maxSelection;
    public static int bottomBarHeight;

    public static Image bufferImage = null;

    public byte flag;
    public static int[] slotPattern = {1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    public int animOffset;

    public static Image backgroundImage = null;
    public static int[] effectFrame2 = new int[50];
    public static int[] effectDuration2 = new int[50];

    public static boolean backPressed;
    public static boolean selectPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean backPressed2;

    public static int camX;
    public static int scrollX;
    public static int scrollY;

    public int scrollX2 = 0;
    public int scrollY2 = 0;

    public static int budget;
    public static int energy;

    public static byte enemyState[] = new byte[40];
    public static int blockX[] = new int[40];
    public static int blockY[] = new int[40];
    public static int blockWidth[] = new int[40];
    public static int blockHeight[] = new int[40];
    public static boolean muted = false;

    public int panelWidth = 170;
    public int margin = 5;
    public int innerWidth = 176 - 2 * margin;

    public Vector items;
    public MarkupTextRenderer layout = null;
    public static int timeLimit = 3000;
    public static RecordStore recordStore = null;
    public static byte musicVolume;
    private Player effectPlayer = null;
    public boolean busy = false;

    /**
     * Works out where entity n's shot starts and where it aims, then passes both to
     * spawnProjectile. By default the shot starts at the entity's centre and aims at the centre of
     * block obstacle.
     */
    private static void drawEntity(int n, int obstacle) {
        int n2 = entityIds[n];
        int n3 = entityData[n];
        int n4 = blockX[obstacle] + blockWidth[obstacle] / 2;
        int n5 = blockY[obstacle] + blockHeight[obstacle] / 2;
        // Kind 5 starts 13 px right and 16, 13 or 17 px down for level 1, 2 or 0. It aims near its
        // own centre shifted by its padding and 10 px up, not at the block.
        if (entityKind[n] == 5) {
            switch (entityFlags[n]) {
                case 1: {
                    n2 -= 6;
                    n3 += 4;
                    n2 += 19;
                    n3 += 12;
                    break;
                }
                case 2: {
                    n2 -= 7;
                    n3 += 1;
                    n2 += 20;
                    n3 += 12;
                    break;
                }
                default: {
                    n2 -= 5;
                    n3 += 6;
                    n2 += 18;
                    n3 += 11;
                }
            }
            n4 = entityIds[n] + entityWidth[n] / 2 + entityPadding[n];
            n5 = entityData[n] + entityHeight[n] / 2 + entityPadding[n] - 10;
        } else if (entityKind[n] == 4) {
            // Kind 4 always starts 17 px right; the y offset is 11, 10 or 16 for level 1, 2 or 0.
            // It keeps aiming at the block.
            switch (entityFlags[n]) {
                case 1: {
                    n2 += 10;
                    n3 += 7;
                    n2 += 7;
                    n3 += 4;
                    break;
                }
                case 2: {
                    n2 += 9;
                    n3 += 5;
                    n2 += 8;
                    n3 += 5;
                    break;
                }
                default: {
                    n2 += 11;
                    n3 += 12;
                    n2 += 6;
                    n3 += 4;
                }
            }
        } else {
            n2 += entityWidth[n] / 2;
            n3 += entityHeight[n] / 2;
        }
        spawnProjectile(n2, n3, n4, n5, entityKind[n], entityPower[n], entityLevel[n], n, obstacle);
    }

    private static void updateEntities() {
        for (int i = 0; i < 200; ++i) {
            // Every per-entity array is indexed by the same slot, and -1979 in entityIds marks the
            // slot free.
            if (entityIds[i] == -1979) continue;
            // A positive delay holds the entity completely: no timer, effects or firing until the
            // delay reaches zero.
            if (entityDelay[i] > 0) {
                --entityDelay[i];
                continue;
            }
            --entityTimer[i];
            // Kind 0 never targets; it only emits effects once per interval, and more of them at
            // higher levels.
            if (entityKind[i] == 0) {
                if (entityTimer[i] > 0) continue;
                entityTimer[i] = entityInterval[i];
                switch (entityFlags[i]) {
                    case 0: {
                        addEffect(2, entityIds[i] + 10, entityData[i] + 1, 0, 4);
                        break;
                    }
                    case 1: {
                        addEffect(2, entityIds[i] + 4, entityData[i] + 1, 0, 4);
                        addEffect(2, entityIds[i] + 14, entityData[i] - 4, randomAbsInt(10), 4);
                        break;
                    }
                    case 2: {
                        addEffect(2, entityIds[i] + 4, entityData[i] + 1, 0, 4);
                        addEffect(2, entityIds[i] + 14, entityData[i] - 4, randomAbsInt(10), 4);
                        addEffect(2, entityIds[i] + 16, entityData[i] + 3, randomAbsInt(20), 4);
                    }
                }
                continue;
            }
            // Non-idle kinds look for a target only when the timer has run out or stands at
            // exactly half its interval. While nothing is in range the timer keeps counting below
            // zero, so a target that appears later is handled without waiting another interval.
            if (entityTimer[i] > 0 && entityTimer[i] != entityInterval[i] / 2) continue;
            int spritePattern = findEnemyInArea(entityIds[i] + entityWidth[i] / 2 - entityPadding[i], entityData[i] + entityHeight[i] / 2 - entityPadding[i], entityIds[i] + entityWidth[i] / 2 + entityPadding[i], entityData[i] + entityHeight[i] / 2 + entityPadding[i], entityTarget[i], 0);
            if (spritePattern != -1) {
                updateObjectState(i, spritePattern);
                // Kinds 4 and 5 wind up before firing. Once a target is found with at most a third
                // of the interval left, the charge effect starts, the entity is marked active and
                // the timer is set to interval / 3, so the shot follows that many ticks later.
                if (!entityActive[i] && (entityKind[i] == 4 || entityKind[i] == 5) && entityTimer[i] <= entityInterval[i] / 3) {
                    if (entityKind[i] == 4) {
                        switch (entityFlags[i]) {
                            case 0: {
                                // The effect length follows the interval; an interval of 60 gives
                                // 30 * 40 / 120 = 10.
                                addEffect(3, entityIds[i] + 11, entityData[i] + 12, 0, entityInterval[i] / 2 * 40 / 120);
                                break;
                            }
                            case 1: {
                                addEffect(4, entityIds[i] + 10, entityData[i] + 7, 0, entityInterval[i] / 2 * 40 / 120);
                                break;
                            }
                            case 2: {
                                addEffect(5, entityIds[i] + 9, entityData[i] + 5, 0, entityInterval[i] / 2 * 40 / 120);
                                break;
                            }
                        }
                    } else if (entityKind[i] == 5) {
                        switch (entityFlags[i]) {
                            case 0: {
                                // An interval of 60 gives 20 * 40 / 120 + 2 = 8.
                                addEffect(6, entityIds[i] - 5, entityData[i] + 6, 0, entityInterval[i] / 3 * 40 / 120 + 2);
                                break;
                            }
                            case 1: {
                                addEffect(7, entityIds[i] - 6, entityData[i] + 4, 0, entityInterval[i] / 3 * 40 / 120 + 2);
                                break;
                            }
                            case 2: {
                                addEffect(8, entityIds[i] - 7, entityData[i] + 1, 0, entityInterval[i] / 3 * 40 / 120 + 2);
                                break;
                            }
                        }
                    }
                    entityActive[i] = true;
                    if (entityTimer[i] != entityInterval[i] / 3) {
                        entityTimer[i] = entityInterval[i] / 3;
                    }
                }
                // Fire only once the timer has run out and, for kinds 4 and 5, the wind-up has
                // begun. Firing resets the timer and clears the wind-up.
                if (entityTimer[i] > 0 || !entityActive[i] && (entityKind[i] == 4 || entityKind[i] == 5)) continue;
                drawEntity(i, spritePattern);
                entityTimer[i] = entityInterval[i];
                entityActive[i] = false;
                continue;
            }
            // Losing the target cancels a wind-up in progress.
            if (!entityActive[i]) continue;
            entityActive[i] = false;
        }
    }

    /**
     * Draws in activeOrder rather than slot order, skipping -1979 entries, delayed entities and
     * anything off screen.
     */
    private static void paintSprites(Graphics g) {
        for (int i = 0; i < 200; ++i) {
            if (activeOrder[i] == -1979 || entityDelay[activeOrder[i]] != 0 || !isOnScreen(entityIds[activeOrder[i]], entityData[activeOrder[i]], entityWidth[activeOrder[i]], entityHeight[activeOrder[i]])) {
                continue;
            }
            // Three frames per group, one per level; group 2 at level 1 uses frame 7.
            entitySprites[activeOrder[i]].setFrame(entityFlags[activeOrder[i]] + entityGroup[activeOrder[i]] * 3);
            // World to screen: subtract the scroll and move down by hudOffset.
            entitySprites[activeOrder[i]].setPosition(entityIds[activeOrder[i]] - scrollX, entityData[activeOrder[i]] - scrollY + hudOffset);
            entitySprites[activeOrder[i]].paint(g);
        }
    }

    /**
     * Fills the panel stats from the selected entity. With no selection (-1979) it uses the kind
     * chosen by baseCount at level 0.
     */
    private void refreshSelection() {
        int cost = selectedEntity == -1979 ? baseCount : entityKind[selectedEntity];
        int level;
        selectedVariant = level = selectedEntity == -1979 ? 0 : entityFlags[selectedEntity];
        iconSpriteIndex = getIconSprite(cost);
        iconWidth = sprites[iconSpriteIndex].getWidth();
        iconHeight = sprites[iconSpriteIndex].getHeight();
        itemName = getItemName(cost);
        itemValue = getItemValue(cost);
        damage = getDamage(cost, level);
        range = getRange(cost, level);
        // Shown as 200 minus the fire interval, so a shorter interval reads higher; kind 0 shows
        // 0.
        fireRate = cost == 0 ? 0 : 200 - getFireInterval(cost, level);
        price = getPrice(cost, level);
        sellPrice = getSellPrice(cost, level);
        // values of the next level, if there is one
        if (level + 1 < 3) {
            // Levels run 0 to 2; at level 2 the next* fields keep what was last stored.
            nextDamage = getDamage(cost, level + 1);
            nextRange = getRange(cost, level + 1);
            nextFireRate = 200 - getFireInterval(cost, level + 1);
            nextPrice = getPrice(cost, level + 1);
            nextSellPrice = getSellPrice(cost, level + 1);
        }
    }

    private static void resetLayout() {
        panelX = 20;
        bottomBarHeight = 0;
        bottomBarHeight = 18;
        buffer.setLength(0);
        buffer.append("00000");
        // Sized for five digits of charWidth + 1 each; a charWidth of 5 gives 30.
        labelWidth = buffer.length() * (charWidth + 1);
    }

    /**
     * Resets the selection, sizes the panel for the given state and recreates the off-screen image
     * it is drawn into.
     */
    private void enterScreen(int _screen) {
        flag = 0;
        animOffset = 0;
        state = _screen;
        baseCount = 0;
        refreshSelection();
        maxSelection = getMaxSelection();

        switch (state) {
            case 0:
            case 3: {
                // panelBoxWidth and enemiesLeft serve as the panel's width and height in
                // paintFrame and in the buffer image.
                panelBoxWidth = 176 - images[33].getWidth() - (labelWidth + 5);
                // This comes to 84 + 2 * lineHeight, so a lineHeight of 14 gives 112.
                enemiesLeft = 18 + lineHeight + 4 + 4 + 1 + 52 + 3 + lineHeight + 2;
                break;
            }
            case 2: {
                panelBoxWidth = 35 + 2 * (labelWidth + 4) + 20 + 2 + 18;
                enemiesLeft = 45;
                // At energy 75 or budget 100 the panel loses a 13 px row. baseCount becomes 1 if
                // energy is full and 0 otherwise, and left and right then do nothing.
                energyFull = energy >= 75;
                budgetFull = budget >= 100;
                if (energyFull || budgetFull) {
                    enemiesLeft -= 13;
                    baseCount = energyFull ? 1 : 0;
                }
                break;
            }
            case 5: {
                int n = 0;
                // slotPattern holds five 1s and eleven 0s, so n = 5 * 7 + 11 * 4 = 79 and the
                // panel is 97 wide.
                for (int i = 0; i < 16; ++i) {
                    if (slotPattern[i] == 1) {
                        n += 7;
                        continue;
                    }
                    n += 4;
                }
                panelBoxWidth = 18 + n;
                enemiesLeft = 82;
                break;
            }
        }
        // Rest position: the panel's bottom edge lands at 204 - bottomBarHeight + 5, which is 191
        // with the bar at 18. animate clamps to the same value.
        panelY = 204 - enemiesLeft - bottomBarHeight + 5;
        panelState = 21;
        iconX = -1979;
        // The old image is released and collected before the new one is allocated, so both are not
        // held at once.
        if (bufferImage != null) {
            bufferImage = null;
            System.gc();
        }
        // One pixel larger than the panel because paintFrame draws the right and bottom edges at x
        // = panelBoxWidth and y = enemiesLeft.
        bufferImage = Image.createImage(panelBoxWidth + 1, enemiesLeft + 1);
        renderScreen();
        closing = false;
        reversing = false;
    }

    private static void beginExit() {
        closing = true;
        reversing = true;
        panelState = 6;
        bottomBarDirty = true;
    }

    private void openPopup() {
        state = 1;
        renderScreen();

        popupTop = 9 + lineHeight + 1;
        // One pixel past the panel's right border, where the popup's left edge rests when open.
        popupTargetX = panelX + panelBoxWidth + 1;
        popupWidth = labelWidth + 2;
        popupHeight = 60;
        iconX = popupTargetX;
        panelState = 21;

        if (backgroundImage != null) {
            backgroundImage = null;
            System.gc();
        }
        backgroundImage = Image.createImage(popupWidth + 1, popupHeight + 1);

        // The popup frame and counters are drawn once into backgroundImage here, not on every
        // repaint.
        Graphics g = backgroundImage.getGraphics();
        g.setFont(font);
        paintPopupFrame(g);
        drawCounters(g);
        reversing = false;
    }

    private void closePopup() {
        renderScreen();
        iconX = popupTargetX - popupWidth;
        state = 3;
        renderScreen();
        panelState = 21;
        reversing = true;
    }

    /**
     * In panelState 22 a message is shown. animOffset drops by 40 a frame, so the 920 set in
     * handleKey lasts 24 frames; then the message is cleared and the run loop is restarted through
     * callSerially.
     */
    private void animate() {
        if (panelState == 22) {
            animOffset -= 5 * 8;
            if (animOffset < 0) {
                animOffset = 0;
                flag = 0;
                renderScreen();
                panelState = 21;
                repaint();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
            }
        }
        if (panelState == 23) {
            // panel slides vertically
            if (iconX == -1979) {
                if (closing) {
                    bottomBarDirty = true;
                    // The panel moves 30 px a frame and is clamped at its end position.
                    panelY += 6 * 5;
                    if (panelY >= 204) {
                        panelY = 204;
                        panelState = 6;
                    }
                } else {
                    panelY -= 6 * 5;
                    if (panelY <= 204 - enemiesLeft - bottomBarHeight + 5) {
                        panelY = 204 - enemiesLeft - bottomBarHeight + 5;
                        panelState = 21;
                    }
                    bottomBarDirty = true;
                }
                repaint();
                serviceRepaints();
            }
            // popup slides horizontally
            if (iconX != -1979) {
                if (reversing) {
                    // The popup moves 5 px a frame. Reaching its closed position sets iconX back
                    // to -1979 and returns to state 3.
                    iconX -= 5;
                    if (iconX <= popupTargetX - popupWidth) {
                        iconX = -1979;
                        state = 3;
                        renderScreen();
                    } else {
                        return;
                    }
                } else {
                    iconX += 5;
                    if (iconX >= popupTargetX) {
                        iconX = popupTargetX;
                        panelState = 21;
                    }
                }
                repaint();
                serviceRepaints();
            }
        }
    }

    /**
     * Any key first dismisses a shown message. Keys act only while the panel is idle (panelState
     * 21), so presses during slides or messages are dropped.
     */
    private void handleKey(int keyCode) {
        if (flag != 0) {
            flag = 0;
            animOffset = 0;
            renderScreen();
            restartLoop();
        }
        if (panelState == 21) {
            updateKeyFlags(keyCode);
            if (upPressed) {
                switch (state) {
                    case 0: {
                        if (baseCount - 1 >= 0) {
                            baseCount--;
                        }
                        refreshSelection();
                        break;
                    }
                    case 2: {
                        // In state 2, baseCount picks the counter that up and down change: 1 for
                        // bonusCount, 0 for altBaseCount. Neither goes below 0.
                        if (baseCount == 1 && bonusCount > 0) {
                            int n = bonusCount;
                            bonusCount = n - 1;
                            break;
                        }
                        if (baseCount == 0 && altBaseCount > 0) {
                            int n = altBaseCount;
                            altBaseCount = n - 1;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        closePopup();
                        break;
                    }
                    case 3: {
                        state = 4;
                        break;
                    }
                }
                renderScreen();
                restartLoop();
            }
            if (downPressed) {
                switch (state) {
                    case 0: {
                        if (baseCount + 1 <= maxSelection) {
                            baseCount++;
                        }
                        refreshSelection();
                        break;
                    }
                    case 2: {
                        // n is the amount already spent and n2 the units chosen. One more unit
                        // needs enough of maxLevelA left, fewer than enemyTotal units, and budget
                        // under 100 or energy under 75, the same limits that enterScreen checks.
                        int n = bonus * bonusCount + altBonusCount * altBaseCount;
                        int n2 = bonusCount + altBaseCount;
                        if (baseCount == 1 && maxLevelA - n >= bonus && n2 < enemyTotal && budget + bonusCount < 100) {
                            int n3 = bonusCount;
                            bonusCount = n3 + 1;
                            break;
                        }
                        if (baseCount == 0 && maxLevelA - n >= altBonusCount && n2 < enemyTotal && energy + altBaseCount < 75) {
                            int n4 = altBaseCount;
                            altBaseCount = n4 + 1;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        // The upgrade popup opens only below level 2.
                        if (entityFlags[selectedEntity] + 1 < 3) {
                            openPopup();
                            break;
                        }
                        break;
                    }
                    case 4: {
                        state = 3;
                        break;
                    }
                }
                renderScreen();
                restartLoop();
            }
            if (leftPressed) {
                switch (state) {
                    case 2: {
                        // Left and right toggle baseCount between 0 and 1, wrapping at both ends.
                        if (energyFull || budgetFull) break;
                        int n = baseCount;
                        baseCount = n - 1;
                        if (n - 1 >= 0) break;
                        baseCount = 1;
                        break;
                    }
                }
                renderScreen();
                restartLoop();
            }
            if (rightPressed) {
                switch (state) {
                    case 2: {
                        if (energyFull || budgetFull) break;
                        int n = baseCount;
                        baseCount = n + 1;
                        if (n + 1 <= 1) break;
                        baseCount = 0;
                        break;
                    }
                }
                renderScreen();
                restartLoop();
            }
            if (selectPressed) {
                switch (state) {
                    case 0: {
                        flag = placeObject(anchorX, anchorY, baseCount);
                        break;
                    }
                    case 1: {
                        flag = upgradeObject(selectedEntity);
                        break;
                    }
                    case 2: {
                        commitMoves();
                        break;
                    }
                    case 4: {
                        flag = sellObject(selectedEntity);
                        break;
                    }
                }
                // flag is always 0 on entry here, so states with no flag-setting action (2, 3 and
                // 5) close the panel. A nonzero result shows text resource "10" for 1 and "9"
                // otherwise.
                if (flag == 0) {
                    beginExit();
                } else {
                    buffer.setLength(0);
                    if (flag == 1) {
                        buffer.append(readTextResource("10").toLowerCase());
                    } else {
                        buffer.append(readTextResource("9").toLowerCase());
                    }
                    MarkupTextRenderer.reset();
                    // Message text wraps to the panel width less 36 px.
                    items = layout.wrapText(buffer.toString(), panelBoxWidth - 36);
                    renderScreen();
                    animOffset = 920;
                    panelState = 22;
                }
                restartLoop();
            }
            // The second back key closes only state 5.
            if (backPressed || (backPressed2 && state == 5)) {
                beginExit();
                restartLoop();
            }
        }
    }

    private static void paintFrame(Graphics g) {
        g.setColor(0x4a6d90);
        g.fillRect(0, 0, panelBoxWidth + 1, enemiesLeft + 1);
        g.setColor(0);
        g.drawLine(1, 0, panelBoxWidth - 1, 0);
        g.drawLine(0, 1, 0, enemiesLeft - 1);
        g.drawLine(panelBoxWidth, 1, panelBoxWidth, enemiesLeft - 1);
        g.drawLine(1, enemiesLeft, panelBoxWidth - 1, enemiesLeft);
        g.setColor(0xa9c1db);
        g.drawLine(1, 2, panelBoxWidth - 2, 2);
        g.drawLine(1, 4, panelBoxWidth - 2, 4);
        g.drawLine(2, 1, 2, enemiesLeft - 2);
        g.drawLine(4, 1, 4, enemiesLeft - 2);
        g.drawLine(6, 1, 6, enemiesLeft - 2);
        g.drawLine(panelBoxWidth - 2, 2, panelBoxWidth - 2, enemiesLeft - 2);
        g.drawLine(2, enemiesLeft - 2, panelBoxWidth - 2, enemiesLeft - 2);
        // In the popup state the right border is painted over for the popup's height, so panel and
        // popup join.
        if (state == 1) {
            // opening towards the popup on the right edge
            g.setColor(0x4a6d90);
            g.fillRect(panelBoxWidth - 2, popupTop + 1, 3, popupHeight - 1);
            int n4 = popupTop + 4 + 4;
            g.drawImage(images[59], panelBoxWidth - 4, n4 + 3, 20);
            g.drawImage(images[59], panelBoxWidth - 4, 13 + n4 + 3, 20);
            g.drawImage(images[59], panelBoxWidth - 4, 26 + n4 + 3, 20);
            g.drawImage(images[59], panelBoxWidth - 4, 39 + n4 + 3, 20);
        }
    }

    /**
     * No left edge is drawn, so the popup joins the open side of the panel.
     */
    private static void paintPopupFrame(Graphics g) {
        g.setColor(0x4a6d90);
        g.fillRect(0, 0, popupWidth + 1, popupHeight + 1);
        g.setColor(0);
        g.drawLine(0, 0, popupWidth - 1, 0);
        g.drawLine(popupWidth, 1, popupWidth, popupHeight - 1);
        g.drawLine(0, popupHeight, popupWidth - 1, popupHeight);
    }

    /**
     * Draws a button whose bottom edge sits on panelY, placed width / 5 left of the panel's right
     * edge. With an empty number only the label box is drawn.
     */
    private void drawButton(Graphics g, String label, String number, boolean matched) {
        buffer.setLength(0);
        buffer.append(number);
        int n2 = buffer.length() * (charWidth + 1);
        int labelWidth = font.stringWidth(label);
        // Padding is 20 px with a number and 11 without.
        int width = labelWidth + n2 + (n2 > 0 ? 4 * 5 : 5 * 2 + 1);
        int heightt = lineHeight + 4;
        int x = panelX + panelBoxWidth - width - width / 5;
        int labelBoxX = labelWidth + 5 * 2;
        g.setColor(0);
        g.drawLine(x + 1, panelY - heightt, x + width - 1, panelY - heightt);
        g.drawLine(x, panelY - heightt + 1, x, panelY);
        g.drawLine(x + width, panelY - heightt + 1, x + width, panelY);
        g.setColor(0x4a6d90);
        g.fillRect(x + 1, panelY - heightt + 1, width - 1, heightt - 1);
        g.setColor(0xa5071e);
        g.drawRect(x + 2, panelY - heightt + 2, labelBoxX - 3, heightt - 3);
        g.setColor(0xff0800);
        g.fillRect(x + 3, panelY - heightt + 3, labelBoxX - 4, heightt - 3);
        if (n2 > 0) {
            g.setColor(0x193256);
            g.drawRect(x + labelBoxX + 1, panelY - heightt + 2, width - labelBoxX - 3, heightt - 3);
            g.setColor(0x27486b);
            g.fillRect(x + labelBoxX + 2, panelY - heightt + 3, width - labelBoxX - 4, heightt - 3);
        }
        g.setColor(0xffffff);
        g.drawString(label, x + (labelBoxX - labelWidth) / 2, panelY - heightt + 3, 20);
        if (n2 > 0) {
            drawNumber(buffer.toString(), x + labelBoxX + (width - labelBoxX - n2) / 2, panelY - heightt + 2 + (heightt - 2 - fontHeight) / 2, g);
        }
        // The highlight shows only while the panel is idle.
        if (matched && panelState == 21) {
            g.setColor(0xff0000);
            g.drawRect(x + labelBoxX + 2, panelY - heightt + 3, width - labelBoxX - 5, heightt - 4);
        }
    }

    /**
     * Each arrow appears only when a move that way is possible, matching the checks in handleKey;
     * each end of the bar keeps 13 px for its arrow.
     */
    private static void drawSlider(Graphics g, int x, int top, int width, int height) {
        if (state == 0 && baseCount - 1 >= 0 || state == 1 || state == 3) {
            sprites[41].setFrame(0);
            sprites[41].setPosition(x, top + (height - 9) / 2);
            sprites[41].paint(g);
        }
        if (state == 0 && baseCount + 1 <= maxSelection || state == 4 || state == 3 && entityFlags[selectedEntity] + 1 < 3) {
            sprites[41].setFrame(1);
            sprites[41].setPosition(x + width - 13, top + (height - 9) / 2);
            sprites[41].paint(g);
        }
        g.setColor(0x193256);
        g.drawLine(x + 13, top, x + width - 13 - 1, top);
        g.drawLine(x + 13, top + lineHeight + 2, x + width - 13 - 1, top + lineHeight + 2);
        g.setColor(0x27486b);
        g.fillRect(x + 13, top + 1, width - 26, lineHeight + 1);
        if (state == 3) {
            g.drawImage(images[46], x + 13 + 2, top + (height - 9) / 2, 20);
            if (entityFlags[selectedEntity] + 1 < 3) {
                g.drawImage(images[44], x + width - 13 - 7 - 2, top + (height - 9) / 2, 20);
            }
        }
        int n5 = font.stringWidth(itemName);
        int n6 = (height - lineHeight) / 2;
        g.setColor(0xffffff);
        g.drawString(itemName, x + (width - n5) / 2, top + n6, 20);
    }
}
