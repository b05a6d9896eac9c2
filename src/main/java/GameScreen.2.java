import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

/**
 * Screen for a fixed 176x204 display. The static state selects what paintScreen draws and how
 * handleKeyInput reacts, and state 4 is a transition toward nextState.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static int state;
    public static int nextState;
    public static int previousState;
    public int frameCount = 0;
    public int imageIndex = 0;
    public Hashtable cache = new Hashtable<>();
    /**
     * One line of text is the font baseline plus 2 pixels of spacing.
     */
    public static int lineHeight = GameScreen.font.getBaselinePosition() + 2;

    public static int keyFlags = 0;
    public static boolean muted = false;

    public static boolean backPressed, gameOver, selectPressed, upPressed, downPressed, leftPressed, rightPressed;
    public static Image[] images = new Image[61];
    public static Image backImage;
    public static Sprite[] sprites = null;
    public static boolean sfxEnabled;
    public static byte sfxVolume;
    public static boolean musicEnabled;
    public static byte musicVolume;
    public static boolean hasTitleItem;
    public static int difficulty;
    public static int maxLevel = 0;
    public static int timeLimit = 3000;
    /**
     * This value is shared: it is the highlighted row in menus 3 and 18, and also the code that
     * handleMenuAction and handleGameEnd act on.
     */
    public static int lastResult;
    public static final StringBuffer textBuffer;
    public static int charWidth;
    public static int fontHeight;
    public static int itemCount;
    public static int bestScore = 9999;
    public static int sceneDelay;
    public static int sceneTimer;
    public static int bottomOffset;
    public static boolean bottomBarDirty;
    public static int hudOffset = 14;
    public int scrollX2 = 0;
    public int scrollY2 = 0;
    public int threshold = 170;
    public int step = 5;
    public int counter;
    public int pageIndex;
    public int pageCount;
    private Vector keyCodesMain = null;
    private Vector keyCodesAlt = null;

    static {
        textBuffer = new StringBuffer();
    }

    /**
     * Acts on the row chosen in menu 18. 0 returns to the previous state, 1 starts a new game, 2
     * goes through transition state 4 to settings state 19, and 3 saves, stops music and ends.
     */
    private void handleMenuAction() {
        if (lastResult == 0) {
            bottomBarDirty = true;
            state = previousState;
            // Resuming never re-enters settings screen 19; it is redirected to state 6.
            if (state == 19) {
                state = 6;
            }
            repaint();
            // Queues run() on the display's event thread after the repaint request.
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
        }
        if (lastResult == 1) {
            nextState = 6;
            prepareNewGame();
            repaint();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);

        }
        if (lastResult == 2) {
            nextState = 19;
            state = 4;
            repaint();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
        }
        if (lastResult == 3) {
            saveGame();
            stopMusic();
            handleGameEnd();
            // Resets to the first selectable row of menu 3 for the next visit.
            lastResult = hasTitleItem ? 0 : 1;
        }
    }

    private void handleKeyInput(int key) {
        updateKeyFlags(key);
        switch (state) {
            case 3: {
                if (upPressed) {
                    // Moves up and wraps. From the first selectable row (0 with a title item,
                    // otherwise 1) it jumps to the last row, size - 1. Example: with 4 rows and no
                    // title item, row 1 goes to 3.
                    lastResult = ((lastResult > (hasTitleItem ? 0 : 1)) ? lastResult : this.keyCodesMain.size()) - 1;
                    restartLoop();
                    return;
                }
                if (downPressed) {
                    // Moves down and wraps to the first selectable row, skipping row 0 when
                    // hasTitleItem is false.
                    lastResult = (lastResult < this.keyCodesMain.size() - 1) ? (lastResult + 1) : (hasTitleItem ? 0 : 1);
                    restartLoop();
                    return;
                }
                if (selectPressed) {
                    handleMenuSelection();
                    // handleMenuSelection may set state 0; in that case the loop is not restarted.
                    if (state != 0) {
                        restartLoop();
                        return;
                    }
                    break;
                }
                break;
            }
            case 9: {
                if (rightPressed) {
                    // Difficulty cycles through 0..maxLevel inclusive in both directions.
                    difficulty = ((difficulty < maxLevel) ? (difficulty + 1) : 0);
                    restartLoop();
                    return;
                }
                if (leftPressed) {
                    difficulty = ((difficulty > 0) ? (difficulty - 1) : maxLevel);
                    restartLoop();
                    return;
                }
                if (selectPressed) {
                    lastResult = 1;
                    handleMenuSelection();
                    restartLoop();
                    return;
                }
                if (backPressed) {
                    nextState = 3;
                    state = 4;
                    restartLoop();
                    return;
                }
                break;
            }
            // States 10 and 19 share this handler without early returns, so every flag set by one
            // key event is processed.
            case 10:
            case 19: {
                if (leftPressed) {
                    itemCount = ((itemCount > 0) ? (itemCount - 1) : 2);
                    restartLoop();
                }
                if (rightPressed) {
                    itemCount = ((itemCount < 2) ? (itemCount + 1) : 0);
                    restartLoop();
                }
                if (downPressed) {
                    if (itemCount == 0) {
                        // Turning music on starts menu music only in state 10; in state 19 this
                        // code only switches it off.
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (state == 10) {
                            playMenuMusic();
                        }
                    }
                    if (itemCount == 1) {
                        // Volume moves in steps of 5 and stays within 0..100 as long as it starts
                        // on a multiple of 5.
                        if (musicVolume < 100) {
                            musicVolume += 5;
                        }
                        setMusicVolume(musicVolume);
                    }
                    if (itemCount == 2) {
                        sfxEnabled = !sfxEnabled;
                        resetAudio();
                    }
                    if (itemCount == -1) {
                        if (sfxVolume < 100) {
                            sfxVolume += 5;
                        }
                        resetAudio();
                    }
                    restartLoop();
                }
                if (upPressed) {
                    if (itemCount == 0) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (state == 10) {
                            playMenuMusic();
                        }
                    }
                    if (itemCount == 1) {
                        if (musicVolume > 0) {
                            musicVolume -= 5;
                        }
                        setMusicVolume(musicVolume);
                    }
                    if (itemCount == 2) {
                        sfxEnabled = !sfxEnabled;
                    }
                    if (itemCount == -1) {
                        if (sfxVolume > 0) {
                            sfxVolume -= 5;
                        }
                        resetAudio();
                    }
                    restartLoop();
                }
                if (selectPressed) {
                    if (itemCount == 0) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (state == 10) {
                            playMenuMusic();
                        }
                    }
                    if (itemCount == 2) {
                        sfxEnabled = !sfxEnabled;
                    }
                    restartLoop();
                }
                // Back discards edits by reloading the saved settings, while gameOver below saves
                // them. State 10 leaves through handleGameEnd with code 3, and state 19 through
                // suspendGame.
                if (backPressed) {
                    stopMusic();
                    loadSettings();
                    if (state == 10) {
                        lastResult = 3;
                        handleGameEnd();
                    }
                    if (state == 19) {
                        suspendGame();
                    }
                    restartLoop();
                }
                if (gameOver) {
                    saveSettings();
                    if (state == 10) {
                        lastResult = 3;
                        handleGameEnd();
                    }
                    if (state == 19) {
                        suspendGame();
                    }
                    break;
                }
                break;
            }
            case 13: {
                if (rightPressed) {
                    // Pages clamp at both ends rather than wrapping.
                    if (this.pageIndex < this.pageCount - 1) {
                        ++this.pageIndex;
                        restartLoop();
                        return;
                    }
                    break;
                } else {
                    if (leftPressed) {
                        if (this.pageIndex > 0) {
                            --this.pageIndex;
                            restartLoop();
                            return;
                        }
                        break;
                    } else {
                        if (selectPressed || backPressed) {
                            lastResult = 2;
                            handleGameEnd();
                            restartLoop();
                            return;
                        }
                        break;
                    }
                }
            }
            case 18: {
                if (upPressed) {
                    // Menu 18 wraps over all rows, 0 through size - 1, with no reserved row.
                    lastResult = ((lastResult > 0) ? lastResult : this.keyCodesAlt.size()) - 1;
                    restartLoop();
                }
                if (downPressed) {
                    lastResult = (lastResult < this.keyCodesAlt.size() - 1) ? (lastResult + 1) : 0;
                    restartLoop();
                }
                if (selectPressed) {
                    handleMenuAction();
                    restartLoop();
                    return;
                }
                break;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // Soft keys (-21, -22) are not mapped to a game action
        bestScore = 9999;
        // bestScore serves as scratch for the game action here; left at 9999 it matches none of
        // the branches below. The absolute-value test also excludes the positive codes 21 and 22.
        if ((Math.abs(keyCode) != Math.abs(-21)) && (Math.abs(keyCode) != Math.abs(-22))) {
            bestScore = getGameAction(keyCode);
        }
        // Each digit key and its matching game action clear the same bit: up 0x02, left 0x04,
        // right 0x20, down 0x40, fire 0x100. The corner digits 1, 3, 7 and 9 clear the bits of
        // both neighbours, e.g. 9 clears right and down (0x60). Digits are tested first, so a
        // corner key never reaches the game-action checks.
        if (keyCode == 57) {
            keyFlags &= 0xFFFFFF9F;
        } else if (keyCode == 51) {
            keyFlags &= 0xFFFFFFDD;
        } else if (keyCode == 55) {
            keyFlags &= 0xFFFFFFBB;
        } else if (keyCode == 49) {
            keyFlags &= 0xFFFFFFF9;
        } else if ((keyCode == 56) || (bestScore == 6)) {
            keyFlags &= 0xFFFFFFBF;
        } else if ((keyCode == 50) || (bestScore == 1)) {
            keyFlags &= 0xFFFFFFFD;
        } else if ((keyCode == 52) || (bestScore == 2)) {
            keyFlags &= 0xFFFFFFFB;
        } else if ((keyCode == 54) || (bestScore == 5)) {
            keyFlags &= 0xFFFFFFDF;
        } else if ((keyCode == 53) || (bestScore == 8)) {
            keyFlags &= 0xFFFFFEFF;
        }
        muted = false;
        handleMenuKey(keyCode);
        releaseKey(keyCode);
    }

    /**
     * Draws a jittered polyline. Vertices fall at random step intervals, each offset by
     * randomInt(4), and each segment takes color1 or color2 at random. Only vertices reached
     * before steps runs out are joined, so the path can stop short of (x2, y2).
     */
    private static void drawSketchLine(final Graphics g, final int maxSegment, final int x1, final int y1, final int x2, final int y2, final int color1, final int color2) {
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        // steps is the length along the longer axis. The endpoints must differ, or steps is 0 and
        // the divisions below throw ArithmeticException.
        int steps = Math.abs(Math.abs(dx) > Math.abs(dy) ? dx : dy);
        int segCount = randomAbsInt(maxSegment);
        // 16.16 fixed-point step along the line
        int xStep = (dx << 8 << 8) / (steps << 8);
        int yStep = (dy << 8 << 8) / (steps << 8);
        // Positions carry 8 fractional bits, the same scale as xStep and yStep. For example, dx 10
        // over 20 steps gives (10<<16)/(20<<8) = 128, half a pixel per step.
        int fx = x1 << 8;
        int fy = y1 << 8;
        int _x = x1;
        int _y = y1;

        for (int k = 1; k <= steps; ++k) {
            fx += xStep;
            fy += yStep;
            if (segCount > 0) {
                --segCount;
            } else {
                segCount = randomAbsInt(maxSegment);
                int changeX = (fx >> 8) + randomInt(4);
                final int changeY = (fy >> 8) + randomInt(4);
                g.setColor(randomAbsInt(2) == 0 ? color1 : color2);
                g.drawLine(_x, _y, changeX, changeY);
                _x = changeX;
                _y = changeY;
            }
        }
    }

    /**
     * Tiles images[imgIdx] along a row of width w or a column of height h. The loop draws one tile
     * past the end, and the clip hides the overflow. Afterwards the clip is reset to the full
     * 176x204 screen, which discards any clip the caller had set.
     */
    private static void drawTiledImage(final Graphics g, final int imgIdx, final int x, final int y, final int w, final int h, final boolean horizontal) {
        final int imgW = images[imgIdx].getWidth();
        final int imgH = images[imgIdx].getHeight();
        if (horizontal) {
            g.setClip(x, y, w, imgH);
            int tx = x;
            while (true) {
                // Anchor 20 is TOP | LEFT.
                g.drawImage(images[imgIdx], tx, y, 20);
                if (tx >= x + w) {
                    break;
                }
                tx += imgW;
            }
        } else {
            g.setClip(x, y, imgW, h);
            int ty = y;
            while (true) {
                g.drawImage(images[imgIdx], x, ty, 20);
                if (ty >= y + h) {
                    break;
                }
                ty += imgH;
            }
        }
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Works like drawTiledImage, but for a sprite frame. The shared sprite is left on that frame,
     * at the position of the last tile.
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

    private void paintBackground(final Graphics g) {
        switch (state) {
            case 1:
            case 2: {
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 204);
                if (backImage != null) {
                    // Anchor 3 is HCENTER | VCENTER, which places the image at the centre of the
                    // 176x204 screen.
                    g.drawImage(backImage, 88, 102, 3);
                    break;
                }
                break;
            }
            case 20: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                g.setColor(16777215);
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
                    g.drawImage(backImage, 88, 102, 3);
                }
                // Loading progress bar
                if (this.frameCount > 0 && this.imageIndex < this.frameCount - 1) {
                    // With a non-negative imageIndex, the guard above implies frameCount is at
                    // least 2, so the divisor below is never zero. The bar is hidden on the last
                    // frame.
                    final int barY = 181;
                    final int barX = 19;
                    final int barW = 138;
                    final int barH = 8;
                    g.setColor(0);
                    g.drawLine(barX, barY, barX + barW, barY);
                    g.drawLine(barX, barY + 9, barX + barW, barY + 9);
                    g.drawLine(barX - 1, barY + 1, barX - 1, barY + 9);
                    g.drawLine(barX + barW, barY + 1, barX + barW, barY + 9);
                    g.setColor(7838123);
                    g.fillRect(barX, barY + 1, barW, barH);
                    // Progress width in pixels, scaled to the 132-pixel track (barW - 6; 33792 is
                    // 132 << 8). The ratio keeps 8 fractional bits. Example: imageIndex 5 and
                    // frameCount 11 give (5<<16)/(10<<8) = 128, then 128*33792 >> 16 = 66, half
                    // the track.
                    final int inner = (this.imageIndex << 8 << 8) / (this.frameCount - 1 << 8) * 33792 >> 8;
                    final int progress = inner >> 8;
                    g.setColor(16429315);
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

    private void paintScreen(Graphics g) {
        switch (state) {
            case 3 -> {
            clearBackground(g);
            drawSelectionPanel(g);
            }
            case 13 -> {
                clearBackground(g);
                drawItemList(g);
            }
            case 10 -> {
                clearBackground(g);
                drawSettingsPanel(g);
            }
            case 9 -> {
                clearBackground(g);
                drawMenu(g);
            }
            case 4 -> {
                // Transition state 4 paints the screen it is heading to. Targets other than those
                // listed draw nothing.
                final int nextState = GameScreen.nextState;
                switch (nextState) {
                    case 3:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                        clearBackground(g);
                        drawSelectionPanel(g);
                        return;
                    default:
                        return;
                    case 18:
                    case 19:
                        drawTitleBanner(g);
                        return;
                }
            }
            case 18 -> drawTitleBanner(g);
            case 19 -> drawSettingsPanel(g);
        }
    }

    /**
     * Draws a 70-pixel soft-key tab at the left or right edge (106 = 176 - 70), with its text
     * clipped to the tab. The corner sprite is used only while the tab is shorter than 25 pixels;
     * taller fonts get plain black edges instead.
     */
    private void drawBottomBar(Graphics g, String text, boolean leftAligned) {
        int barH = lineHeight + 2;
        int barX = leftAligned ? 0 : 106;
        int barY = 204 - barH - 4;
        g.setClip(0, 0, 176, 204);
        g.setColor(4877712);
        g.fillRect(barX, barY, 70, barH + 4);
        g.setClip(barX, barY, 70, barH + 4);
        g.setColor(16777215);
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

    private void drawHeader(Graphics g) {
        drawBottomBar(g, readTextResource("51"), true);
    }

    private void drawDialog(Graphics g, String text) {
        int y = (204 - lineHeight + hudOffset) / 2;
        int panelW = 176 - scrollY2;
        int panelH;
        // The panel is at least 19 pixels tall, even with small fonts.
        if ((panelH = lineHeight + 8) < 19) {
            panelH = 19;
        }
        int panelY = y - (panelH - lineHeight) / 2 - 2;
        g.setColor(4877712);
        g.fillRect(scrollX2, panelY, panelW, panelH);
        g.setColor(0);
        g.drawLine(scrollX2 + 1, panelY, scrollX2 + panelW - 1, panelY);
        g.drawLine(scrollX2, panelY + 1, scrollX2, panelY + panelH - 1);
        g.drawLine(scrollX2 + panelW, panelY + 1, scrollX2 + panelW, panelY + panelH - 1);
        g.drawLine(scrollX2 + 1, panelY + panelH, scrollX2 + panelW - 1, panelY + panelH);
        g.setColor(11125211);
        g.drawLine(scrollX2 + 1, panelY + 2, scrollX2 + panelW - 2, panelY + 2);
        g.drawLine(scrollX2 + 1, panelY + 4, scrollX2 + panelW - 2, panelY + 4);
        g.drawLine(scrollX2 + 2, panelY + 1, scrollX2 + 2, panelY + panelH - 2);
        g.drawLine(scrollX2 + 4, panelY + 1, scrollX2 + 4, panelY + panelH - 2);
        g.drawLine(scrollX2 + 6, panelY + 1, scrollX2 + 6, panelY + panelH - 2);
        g.drawLine(scrollX2 + panelW - 2, panelY + 2, scrollX2 + panelW - 2, panelY + panelH - 2);
        g.drawLine(scrollX2 + 2, panelY + panelH - 2, scrollX2 + panelW - 2, panelY + panelH - 2);
        g.drawImage(images[39], scrollX2 - 1, panelY - 1, 20);
        // Anchor 24 is TOP | RIGHT, so the right cap ends 2 pixels past the panel's right edge.
        g.drawImage(images[38], scrollX2 + panelW + 2, panelY - 1, 24);
        g.setColor(16777215);
        drawCenteredString(text.toLowerCase(), y, g);
    }

    /**
     * This also sets the margins used by drawDialog and the menu row methods: 22 on each side, so
     * panels span 22..154. Those methods must run after this one.
     */
    private void clearBackground(Graphics g) {
        scrollX2 = 22;
        // scrollY2 is kept at twice scrollX2, so panels of width 176 - scrollY2 stay centred.
        scrollY2 = scrollX2 * 2;
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        if (backImage != null) {
            g.drawImage(backImage, 88, 102, 3);
        }
    }

    private void drawClippedText(Graphics g, String text, int y, int x, int width) {
        g.setClip(x, 0, width, 204);
        textBuffer.setLength(0);
        textBuffer.append(text.toLowerCase());
        g.setColor(16777215);
        drawCenteredString(textBuffer.toString(), y + 1, g);
    }

    private void drawMenuText(Graphics g, String text, int y) {
        drawClippedText(g, text, y, scrollX2, 176 - scrollY2);
    }

    private void drawMenuRow(Graphics g, String text, int y, boolean highlighted) {
        int rowX = scrollX2 + 7;
        int rowW = 176 - scrollY2 - 9;
        g.setColor(0);
        // The rule ends at 176 - rowX + 4, mirroring rowX; with rowX 29 it runs from 29 to 151.
        g.drawLine(rowX, y - 2, 176 - rowX + 4, y - 2);
        g.setColor(7047850);
        g.drawLine(rowX, y - 1, 176 - rowX + 4, y - 1);
        g.setColor(0);
        // After a highlight the colour is left white for the text; otherwise the text is black.
        if (highlighted) {
            g.setColor(16419586);
            g.fillRect(rowX, y - 1, rowW, lineHeight + 2);
            g.setColor(15750144);
            g.drawLine(rowX, y - 1, 176 - rowX + 4, y - 1);
            g.setColor(16777215);
        }
        drawCenteredString(text.toLowerCase(), y, g);
    }

    private void drawSplitRow(Graphics g, String leftText, String rightText, int y, boolean highlighted) {
        int rowX = scrollX2 + 7;
        int rowW = 176 - scrollY2 - 9;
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
        // The clip stays narrowed to the panel on return, so later full-screen drawing needs
        // setClip first.
        g.setClip(scrollX2, 0, 176 - scrollY2, 204);
        drawRightString(rightText.toLowerCase(), y, g);
        g.setColor(0);
    }

    private void drawSelectionPanel(Graphics g) {
        // The panel is 25 pixels tall, and its bottom sits at 204 - bottomOffset.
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
        int textY = y + (25 - lineHeight) / 2;
        g.setColor(2574443);
        g.fillRect(38, textY - 1, 100, lineHeight + 1);
        g.setColor(1651286);
        g.drawLine(38, textY - 1, 137, textY - 1);
        g.drawLine(38, textY + lineHeight, 137, textY + lineHeight);
        g.setClip(38, y, 100, 25);
        g.setColor(16777215);
        // lastResult must be a valid index into keyCodesMain here.
        drawCenteredString(this.keyCodesMain.elementAt(lastResult).toString(), textY, g);
        g.setClip(0, 0, 176, 204);
        sprites[41].setFrame(0);
        sprites[41].setPosition(25, y + 8);
        sprites[41].paint(g);
        sprites[41].setFrame(1);
        sprites[41].setPosition(138, y + 8);
        sprites[41].paint(g);
    }

}
