import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

/**
 * Central gameplay screen as a GameCanvas.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static Image canvasImage;
    public static final StringBuffer textBuffer = new StringBuffer();
    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;
    public static int charWidth;
    public static int charHeight;
    public static Font font = Font.getFont(0, 0, 8);
    /**
     * Line height is the font baseline plus 2 px of spacing.
     */
    public static int lineHeight = font.getBaselinePosition() + 2;
    public static int dialogState;
    public static int returnState;
    public static int waitTime = 3000;
    public static boolean firePressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public int listWidth = 170;
    public Vector listItems = new Vector();
    public int margin = 5;
    /**
     * 176 - 2 * 5 = 166 px.
     */
    public int contentWidth = 176 - 2 * margin;
    public static int cursorX;
    public static int cursorY;
    public static int frameCount = 0;
    public static int capacity;
    public static int secondCount;
    public static int firstCount;
    public static int secondPrice;
    public static int firstPrice;
    public static int[] slotValues = new int[200];
    /**
     * Must hold 16 entries, one per tick drawn by drawGaugePanel.
     */
    public static int[] gaugeTicks = {1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    public static int selectedSlot;
    public static int panelMode;
    public static int selectedRow;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int overlayX;
    public static int overlayOffsetY;
    public static int valueBoxWidth;
    public static int upgradeLevel;
    public static int statTop;
    public static int statMiddle;
    public static int statBottom;
    public static int upgradeCost;
    public static int nextStatTop;
    public static int nextStatMiddle;
    public static int nextStatBottom;
    public static int nextUpgradeCost;
    public static int itemPrice;
    public static int totalPrice;
    public static int itemSprite;
    public static int itemWidth;
    public static int itemHeight;
    public static int arrowFlags;
    public static boolean firstRowHidden;
    public static boolean secondRowHidden;
    public static Image panelImage = null;
    public static Image overlayImage = null;
    public byte messageFlag;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static boolean dialogClosing;
    public static int portraitX;
    public static int portraitY;
    public static int portraitWidth;
    public static int portraitHeight;
    public static boolean portraitLeaving;
    public static int textLeft;
    public static int textTop;
    public static int textWidth;
    public static int textHeight;
    public static boolean textCentered;
    public static int playerX;
    public static int playerY;
    public static int cameraX;
    public static int cameraY;
    public static int score;
    public static int money;
    public static int health;
    public static int gauge;
    public static int points;
    public static int distance;
    public static int timeLeft;
    public static int viewMargin = 80;
    public static int markerWidth;
    public static byte[] recordData = new byte[40];
    public static int mapWidth;
    public static int mapHeight;
    public static boolean statusChanged;
    public static boolean screenChanged;
    public static int barHeight = 14;
    public Vector textLines;
    public int linesPerPage;
    public int page;
    public int pageCount;
    public TextRenderer textRenderer = null;

    private void drawValueBox(Graphics graphics, int x, int y, int width, int height, String text, int borderColor) {
        graphics.setColor(1651286);
        graphics.fillRect(x + 1, y, width - 2, height - 1);
        graphics.setColor(borderColor);
        graphics.drawRect(x + 1, y, width - 2, height - 1);
        graphics.setColor(2574443);
        graphics.drawLine(x + 1, y + height, x + width - 1, y + height);
        // -1979 marks an unset value
        drawTiledFrame(graphics, 49, 0, x, y, -1979, height, false);
        drawTiledFrame(graphics, 49, 1, x + width, y, -1979, height, false);
        graphics.setColor(16777215);
        textBuffer.setLength(0);
        textBuffer.append(text);
        // Right-aligns the text on the assumption that each character takes charWidth + 1 px. For
        // example, "120" with charWidth 5 is 18 px wide, so it starts at x + width - 19.
        int textPixels = textBuffer.length() * (charWidth + 1);
        drawText(textBuffer.toString(), x + width - textPixels - 1, y + 1, graphics);
    }

    private void drawUpgradePanel(Graphics graphics, int x, int y, int width) {
        sprites[43].setFrame(0);
        sprites[43].setPosition(x + width - 21 - 1, y);
        sprites[43].paint(graphics);
        // Three level pips: the first always uses frame 0, and the second and third use frame 0
        // from level 1 and 2 up.
        sprites[43].setFrame(upgradeLevel >= 1 ? 0 : 1);
        sprites[43].setPosition(x + width - 14, y);
        sprites[43].paint(graphics);
        sprites[43].setFrame(upgradeLevel >= 2 ? 0 : 1);
        sprites[43].setPosition(x + width - 7 + 1, y);
        sprites[43].paint(graphics);
        graphics.setColor(0);
        graphics.drawLine(x, y + sprites[43].getHeight() / 2, x + width - 21 - 3, y + 2);
        int top = y + 4 + 1;
        Graphics target;
        Image[] icons;
        int iconIndex;
        if (itemSprite == 4) {
            target = graphics;
            icons = images;
            iconIndex = 45;
        } else {
            target = graphics;
            icons = images;
            iconIndex = 47;
        }
        target.drawImage(icons[iconIndex], x + width - valueBoxWidth - 1, top, 24);
        // (13 - charHeight - 2) / 2 centres a box of charHeight + 2 px in a 13 px row. For
        // example, charHeight 7 gives a 9 px box 2 px down; the following rows step by 13.
        drawValueBox(graphics, x + width - valueBoxWidth, top + (13 - charHeight - 2) / 2, valueBoxWidth, charHeight + 2, new StringBuffer().append(statTop).append("").toString(), 0);
        drawValueBox(graphics, x + width - valueBoxWidth, top + 13 + (13 - charHeight - 2) / 2, valueBoxWidth, charHeight + 2,
                new StringBuffer().append(statMiddle).append("").toString(), 0);
        drawValueBox(graphics, x + width - valueBoxWidth, top + 26 + (13 - charHeight - 2) / 2, valueBoxWidth, charHeight + 2,
                new StringBuffer().append(statBottom).append("").toString(), 0);
        // -1979 means no slot is selected, and then selectedRow stands in. Otherwise selectedSlot
        // must index slotValues (0 to 199).
        int slotValue = selectedSlot == -1979 ? selectedRow : slotValues[selectedSlot];
        drawValueBox(graphics, x + width - valueBoxWidth, top + 39 + (13 - charHeight - 2) / 2, valueBoxWidth, charHeight + 2,
                new StringBuffer().append(upgradeCost).append("").toString(), points < upgradeCost && slotValue != 0 && panelMode == 0 ? 16711680 : 0);
        int boxWidth = width - valueBoxWidth - 1 - 33 - 2;
        int boxHeight = 55 + lineHeight + 2;
        graphics.setColor(2574443);
        graphics.fillRect(x + 1, top + 1, boxWidth - 1, boxHeight - 1);
        graphics.setColor(1651286);
        graphics.drawLine(x + 1, top, x + boxWidth - 1, top);
        graphics.drawLine(x, top + 1, x, top + boxHeight - 1);
        graphics.drawLine(x + boxWidth, top + 1, x + boxWidth, top + boxHeight - 1);
        graphics.drawLine(x + 1, top + boxHeight, x + boxWidth - 1, top + boxHeight);
        drawTiledStrip(graphics, 53, x + 1, top + 1, boxWidth - 1, -1979, true);
        drawTiledStrip(graphics, 55, x + 1, top + 1, -1979, boxHeight - 1, false);
        drawTiledStrip(graphics, 55, x + boxWidth - 1, top + 1, -1979, boxHeight - 1, false);
        drawTiledStrip(graphics, 53, x + 1, top + boxHeight - 2, boxWidth - 1, -1979, true);
        // In mode 1 the frame is one past upgradeLevel, so the sprite needs at least upgradeLevel
        // + 2 frames.
        sprites[itemSprite].setFrame(upgradeLevel + (panelMode == 1 ? 1 : 0));
        sprites[itemSprite].setPosition(x + (boxWidth - itemWidth) / 2, top + (boxHeight - itemHeight) / 2);
        sprites[itemSprite].paint(graphics);
        int arrowX = x + boxWidth + 2 + 9;
        int arrowY = top + 52 + 3;
        int arrowWidth = width - (boxWidth + 1 + 9 + 1);
        int arrowHeight = lineHeight + 2;
        drawValueBox(graphics, arrowX, arrowY, arrowWidth, arrowHeight, "", 0);
        Sprite sprite;
        int frame;
        // arrowFlags 1 or 3 switches the left arrow to frame 1, and 2 or 3 switches the right
        // arrow to frame 3; any other value leaves both at frames 0 and 2.
        if (arrowFlags != 1 && arrowFlags != 3) {
            sprite = sprites[57];
            frame = 0;
        } else {
            sprite = sprites[57];
            frame = 1;
        }
        sprite.setFrame(frame);
        // Centres each arrow in its half of the box, taking the arrow as 17 px wide and 7 px high.
        sprites[57].setPosition(arrowX + (arrowWidth / 2 - 17) / 2, arrowY + (arrowHeight - 7) / 2);
        sprites[57].paint(graphics);
        Sprite sprite1;
        int frame1;
        if (arrowFlags != 2 && arrowFlags != 3) {
            sprite1 = sprites[57];
            frame1 = 2;
        } else {
            sprite1 = sprites[57];
            frame1 = 3;
        }
        sprite1.setFrame(frame1);
        sprites[57].setPosition(arrowX + arrowWidth / 2 + (arrowWidth / 2 - 17) / 2, arrowY + (arrowHeight - 7) / 2);
        sprites[57].paint(graphics);
    }

    private void drawNextStats(Graphics graphics) {
        sprites[43].setFrame(0);
        sprites[43].setPosition(1, 3);
        sprites[43].paint(graphics);
        // The thresholds are one lower than in drawUpgradePanel, so the pips reflect the next
        // level.
        sprites[43].setFrame(upgradeLevel >= 0 ? 0 : 1);
        sprites[43].setPosition(9, 3);
        sprites[43].paint(graphics);
        sprites[43].setFrame(upgradeLevel >= 1 ? 0 : 1);
        sprites[43].setPosition(17, 3);
        sprites[43].paint(graphics);
        drawValueBox(graphics, 0, 8 + (13 - charHeight - 2) / 2, valueBoxWidth, charHeight + 2, new StringBuffer().append(nextStatTop).append("").toString(), 0);
        drawValueBox(graphics, 0, 21 + (13 - charHeight - 2) / 2, valueBoxWidth, charHeight + 2, new StringBuffer().append(nextStatMiddle).append("").toString(), 0);
        drawValueBox(graphics, 0, 34 + (13 - charHeight - 2) / 2, valueBoxWidth, charHeight + 2, new StringBuffer().append(nextStatBottom).append("").toString(), 0);
        int slotValue = selectedSlot == -1979 ? selectedRow : slotValues[selectedSlot];
        drawValueBox(graphics, 0, 47 + (13 - charHeight - 2) / 2, valueBoxWidth, charHeight + 2, new StringBuffer().append(nextUpgradeCost).append("").toString(),
                points < nextUpgradeCost - upgradeCost && slotValue != 0 ? 16711680 : 0);
    }

    private void drawShopRows(Graphics graphics, int x, int y, int width) {
        int rowOffset = 0;
        if (!firstRowHidden) {
            if (selectedRow == 0) {
                graphics.setColor(1651286);
                // The selection highlight extends 2 px beyond the row on each side.
                graphics.drawRect(x - 2, y - 2, width + 3, charHeight + 5);
                graphics.setColor(2574443);
                graphics.fillRect(x - 1, y - 1, width + 2, charHeight + 4);
            }
            // The second row is pushed 15 px down only when the first is shown; with the first
            // hidden, it takes the first row's place.
            rowOffset = 15;
            graphics.drawImage(images[58], x, y, 20);
            drawValueBox(graphics, x + 33 + 2, y, valueBoxWidth, charHeight + 2, new StringBuffer().append(firstPrice).append("$").toString(), 0);
            drawValueBox(graphics, x + 33 + 2 + valueBoxWidth + 4, y, valueBoxWidth, charHeight + 2, new StringBuffer().append(firstCount).append("x").toString(), 0);
            sprites[54].setFrame(0);
            sprites[54].setPosition(x + 33 + 2 + 2 * (valueBoxWidth + 4), y);
            sprites[54].paint(graphics);
            sprites[54].setFrame(1);
            sprites[54].setPosition(x + 33 + 2 + 2 * (valueBoxWidth + 4) + 10 + 2, y);
            sprites[54].paint(graphics);
        }
        if (!secondRowHidden) {
            if (selectedRow == 1) {
                graphics.setColor(1651286);
                graphics.drawRect(x - 2, y + rowOffset - 2, width + 3, charHeight + 5);
                graphics.setColor(2574443);
                graphics.fillRect(x - 1, y + rowOffset - 1, width + 2, charHeight + 4);
            }
            graphics.drawImage(images[56], x, y + rowOffset, 20);
            drawValueBox(graphics, x + 33 + 2, y + rowOffset, valueBoxWidth, charHeight + 2, new StringBuffer().append(secondPrice).append("$").toString(), 0);
            drawValueBox(graphics, x + 33 + 2 + valueBoxWidth + 4, y + rowOffset, valueBoxWidth, charHeight + 2, new StringBuffer().append(secondCount).append("x").toString(), 0);
            sprites[54].setFrame(0);
            sprites[54].setPosition(x + 33 + 2 + 2 * (valueBoxWidth + 4), y + rowOffset);
            sprites[54].paint(graphics);
            sprites[54].setFrame(1);
            sprites[54].setPosition(x + 33 + 2 + 2 * (valueBoxWidth + 4) + 10 + 2, y + rowOffset);
            sprites[54].paint(graphics);
        }
    }

    private void drawGaugePanel(Graphics graphics, int x, int y, int width) {
        graphics.drawImage(images[58], x, y, 20);
        drawValueBox(graphics, x + width - valueBoxWidth - 2, y, valueBoxWidth, charHeight + 2, new StringBuffer().append(gauge).append("").toString(), 0);
        int tickX = x;
        // Sixteen ticks, one per gaugeTicks entry. Entries of 1 use sprite 52 and a 7 px step, the
        // rest use sprite 50 and a 4 px step, so the row is 5 * 7 + 11 * 4 = 79 px wide. A tick
        // uses frame 0 while gauge / 5 >= tick. For example, gauge 37 gives 7, so ticks 0 to 7 use
        // frame 0; tick 0 always does, and gauge 75 or more sets all of them.
        for (int tick = 0; tick < 16; tick++) {
            if (gaugeTicks[tick] == 1) {
                sprites[52].setFrame(gauge / 5 >= tick ? 0 : 1);
                sprites[52].setPosition(tickX, y + 9 + 4);
                sprites[52].paint(graphics);
                tickX += 7;
            } else {
                sprites[50].setFrame(gauge / 5 >= tick ? 0 : 1);
                sprites[50].setPosition(tickX, y + 9 + 4);
                sprites[50].paint(graphics);
                tickX += 4;
            }
        }
        int lineY = y + 9 + 4 + 8;
        graphics.setColor(0);
        graphics.drawLine(x, lineY, x + width, lineY);
        graphics.drawImage(images[48], x, lineY + 4, 20);
        drawValueBox(graphics, x + width - valueBoxWidth - 2, lineY + 4 + (13 - charHeight - 2) / 2, valueBoxWidth, charHeight + 2,
                new StringBuffer().append(getItemCount(true)).append("").toString(), 0);
        drawValueBox(graphics, x + width - valueBoxWidth - 2, lineY + 4 + 13 + (13 - charHeight - 2) / 2, valueBoxWidth, charHeight + 2,
                new StringBuffer().append(getItemCount(false)).append("").toString(), 0);
        // The points box sits 4 px below the row grid so the separator line drawn next falls
        // between it and the two counts above.
        drawValueBox(graphics, x + width - valueBoxWidth - 2, lineY + 4 + 26 + (13 - charHeight - 2) / 2 + 4, valueBoxWidth, charHeight + 2,
                new StringBuffer().append(points).append("").toString(), 0);
        graphics.setColor(0);
        graphics.drawLine(x + 36, lineY + 4 + 26 + (13 - charHeight - 2) / 2, x + width, lineY + 4 + 26 + (13 - charHeight - 2) / 2);
    }

    private void renderPanel() {
        Graphics graphics;
        (graphics = panelImage.getGraphics()).setFont(font);
        switch (panelMode) {
            case 0:
            case 1:
            case 3:
            case 4:
                drawPanelBackground(graphics);
                drawShopRows(graphics, 12, 9, panelWidth - 18, lineHeight + 4);
                // A non-zero messageFlag replaces the upgrade details with red wrapped text.
                if (messageFlag != 0) {
                    graphics.setColor(16711680);
                    textRenderer.drawLines(textLines, 0, 21, (panelHeight - lineHeight) / 2, panelWidth - 36, panelHeight / 2, graphics, 1, 0);
                    return;
                }
                drawUpgradePanel(graphics, 12, 9 + lineHeight + 4, panelWidth - 18);
                return;
            case 2:
                drawPanelBackground(graphics);
                drawShopRows(graphics, 12, 13, panelWidth - 18);
                return;
            case 5:
                drawPanelBackground(graphics);
                drawGaugePanel(graphics, 12, 9, panelWidth - 18);
                break;
            default:
                break;
        }
    }

    private void drawItemPanel(Graphics graphics) {
        GameScreen screen;
        Graphics target;
        String title;
        String value;
        switch (panelMode) {
            case 0:
                drawPanelTitle(graphics, getText("22"), new StringBuffer().append(itemPrice).append("$").toString(), itemPrice > money);
                break;
            case 1:
                // The last argument is true when the shown amount exceeds the money held.
                drawPanelTitle(graphics, getText("21"), new StringBuffer().append(totalPrice - itemPrice).append("$").toString(), totalPrice - itemPrice > money);
                break;
            case 3:
                screen = this;
                target = graphics;
                title = getText("18");
                value = "";
                screen.drawPanelTitle(target, title, value, false);
                break;
            case 4:
                screen = this;
                target = graphics;
                title = getText("19");
                // Integer division comes before the multiply, so the amount rounds down. For
                // example, itemPrice 10 gives 10 / 4 * 3 = 6.
                value = new StringBuffer().append(itemPrice / 4 * 3).append("$").toString();
                screen.drawPanelTitle(target, title, value, false);
                break;
            default:
                break;
        }
        graphics.drawImage(panelImage, panelX, panelY, 20);
        graphics.drawImage(images[37], panelX, panelY + panelHeight - 5, 20);
        graphics.drawImage(images[39], panelX - 1, panelY - 1, 20);
    }

    private static void drawOverlay(Graphics graphics) {
        graphics.drawImage(overlayImage, overlayX, panelY + overlayOffsetY, 20);
    }

    private void drawCapacityPanel(Graphics graphics) {
        drawPanelTitle(graphics, getText("20"), new StringBuffer().append(firstCount + secondCount).append("/").append(capacity).toString(), false);
        graphics.drawImage(panelImage, panelX, panelY, 20);
        graphics.drawImage(images[37], panelX, panelY + panelHeight - 5, 20);
        graphics.drawImage(images[39], panelX - 1, panelY - 1, 20);
    }

    private static void drawPlainPanel(Graphics graphics) {
        graphics.drawImage(panelImage, panelX, panelY, 20);
        graphics.drawImage(images[37], panelX, panelY + panelHeight - 5, 20);
        graphics.drawImage(images[39], panelX - 1, panelY - 1, 20);
    }

    private void drawPanel(Graphics graphics) {
        // The clip reaches the bottom edge of the 204 px screen so the panel may cover the lower
        // bar. With barHeight 14 it spans y 14 to 203.
        graphics.setClip(0, barHeight, 176, 204 - barHeight);
        switch (panelMode) {
            case 0:
            case 3:
            case 4:
                drawItemPanel(graphics);
                break;
            case 1:
                drawOverlay(graphics);
                drawItemPanel(graphics);
                break;
            case 2:
                drawCapacityPanel(graphics);
                break;
            case 5:
                drawPlainPanel(graphics);
                break;
            default:
                break;
        }
        // Restores the play-area clip that leaves both bars free; with barHeight 14 this is y 14
        // to 189. Callers rely on this clip after return.
        graphics.setClip(0, barHeight, 176, 204 - 2 * barHeight);
    }

    private static void initDialogLayout() {
        dialogWidth = 157;
        dialogHeight = 117;
        portraitWidth = 42;
        portraitHeight = 117;
        textLeft = 36;
        // 157 - 36 - 4 = 117 px of text width.
        textWidth = dialogWidth - textLeft - 4;
        textHeight = dialogHeight - 24;
        // whole lines only
        textHeight = textHeight / (lineHeight + 1) * (lineHeight + 1);
        // Centres the whole-line text area vertically. For example, if lineHeight is 12, the line
        // step is 13, so 93 is cut to 91 and textTop is (117 - 91) / 2 = 13.
        textTop = (dialogHeight - textHeight) / 2;
    }

    private void openDialog(boolean centered) {
        textCentered = centered;
        textLines = null;
        // The previous line vector is dropped first so it can be reclaimed before the new text is
        // wrapped.
        System.gc();
        linesPerPage = textHeight / (lineHeight + 1);
        TextRenderer.reset();
        textLines = textRenderer.wrapText(textBuffer.toString(), textWidth);
        // Counts pages over all wrapped lines but two, rounding up. For example, 13 lines with 5
        // lines per page gives 11 / 5 = 2, plus 1 for the remainder, so 3 pages. With 2 or fewer
        // lines the result is 0.
        pageCount = (textLines.size() - 2) / linesPerPage + ((textLines.size() - 2) % linesPerPage > 0 ? 1 : 0);
        page = 0;
        portraitX = 0;
        // The dialog overlaps the portrait by a third of its width, 14 px.
        dialogX = portraitX + portraitWidth / 3;
        // Opens directly in the resting state 24 at its final position; the slide-in of
        // animateDialog is not used here.
        dialogState = 24;
        // Bottom-aligned: 204 - 117 = 87.
        dialogY = 204 - dialogHeight;
        portraitY = 204 - portraitHeight;
        dialogClosing = false;
        portraitLeaving = false;
    }

    private static void closeDialog() {
        dialogClosing = true;
        // Control returns to returnState at once; dialogClosing is read only by animateDialog.
        dialogState = returnState;
        screenChanged = true;
    }

    /** Slides the dialog box and the portrait in or out while the dialog is animating. */
    private void animateDialog() {
        // Only state 25 animates; state 24 is the resting state in which keys page and close the
        // dialog.
        if (dialogState != 25) {
            return;
        }
        GameScreen screen;
        // -1979 means the dialog box is off screen, so only the portrait moves. It slides in 30 px
        // per call until x is 0, then the box is parked at -dialogWidth to slide in next. When the
        // portrait is leaving, it slides out to -portraitWidth and control returns to returnState.
        if (dialogX == -1979) {
            if (!portraitLeaving) {
                portraitX += 30;
                if (portraitX >= 0) {
                    portraitX = 0;
                    dialogX = -dialogWidth;
                }
                screen = this;
            } else {
                portraitX -= 30;
                if (portraitX <= -portraitWidth) {
                    portraitX = -portraitWidth;
                    dialogState = returnState;
                }
                screenChanged = true;
                screen = this;
            }
        } else {
            // While closing, the box slides left until fully hidden, becomes -1979 and starts the
            // portrait's exit. Otherwise it slides right and stops overlapping the portrait by a
            // third of its width (42 / 3 = 14), which puts the dialog back in state 24.
            if (dialogClosing) {
                dialogX -= 30;
                if (dialogX <= -dialogWidth) {
                    dialogX = -1979;
                    portraitLeaving = true;
                }
                screenChanged = true;
            } else {
                dialogX += 30;
                if (dialogX >= portraitX + portraitWidth / 3) {
                    dialogX = portraitX + portraitWidth / 3;
                    dialogState = 24;
                }
            }
            screen = this;
        }
        // serviceRepaints blocks until the queued repaint has been painted, so every step of the
        // slide is shown before the next call.
        screen.repaint();
        serviceRepaints();
    }

    private void handleDialogKey(int keyCode) {
        if (dialogState != 24) {
            return;
        }
        updateKeys(keyCode);
        if (upPressed) {
            if (page > 0) {
                page--;
            }
            redrawDialog();
        }
        if (downPressed) {
            if (page < pageCount - 1) {
                page++;
            }
            redrawDialog();
        }
        if (firePressed) {
            closeDialog();
            redrawDialog();
        }
    }

    private static void drawPortrait(Graphics graphics) {
        graphics.drawImage(images[36], portraitX, portraitY, 20);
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
        graphics.drawImage(images[39], dialogX - 1, dialogY - 1, 20);
        graphics.drawImage(images[38], dialogX + dialogWidth + 2, dialogY - 1, 24);
    }

    private void drawDialogText(Graphics graphics) {
        if (page > 0) {
            sprites[51].setFrame(1);
            sprites[51].setPosition(dialogX + dialogWidth / 2, dialogY + 6);
            sprites[51].paint(graphics);
        }
        if (page < pageCount - 1) {
            sprites[51].setFrame(0);
            sprites[51].setPosition(dialogX + dialogWidth / 2, dialogY + dialogHeight - 4 - 6);
            sprites[51].paint(graphics);
        }
        int firstLine = page * linesPerPage;
        // The text may use the whole screen; drawDialog narrows the clip again afterwards.
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(16777215);
        TextRenderer renderer;
        Vector lines;
        int startLine;
        int left;
        int top;
        int areaWidth;
        int areaHeight;
        Graphics target;
        int alignment;
        if (textCentered) {
            renderer = this.textRenderer;
            lines = this.textLines;
            startLine = firstLine;
            left = dialogX + textLeft;
            top = dialogY + dialogHeight / 3;
            areaWidth = textWidth;
            areaHeight = textHeight;
            target = graphics;
            alignment = 1;
        } else {
            renderer = this.textRenderer;
            lines = this.textLines;
            startLine = firstLine;
            left = dialogX + textLeft;
            top = dialogY + textTop;
            areaWidth = textWidth;
            areaHeight = textHeight;
            target = graphics;
            alignment = 0;
        }
        renderer.drawLines(lines, startLine, left, top, areaWidth, areaHeight, target, alignment, 1);
    }

    private void drawDialog(Graphics graphics) {
        // Same widened clip as the panel, so the portrait and dialog may cover the lower bar; it
        // is narrowed again below.
        graphics.setClip(0, barHeight, 176, 204 - barHeight);
        if (dialogX != -1979) {
            drawDialogFrame(graphics);
            drawDialogText(graphics);
        }
        drawPortrait(graphics);
        graphics.setClip(0, barHeight, 176, 204 - 2 * barHeight);
    }

    private static void resetGame() {
        // Starting at viewMargin places the camera at 0,0.
        playerX = viewMargin;
        playerY = viewMargin;
        cameraX = 0;
        cameraY = 0;
        money = 200;
        health = 100;
        gauge = 0;
        points = 0;
        distance = 0;
        timeLeft = 120;
        // sprites must already be loaded; it is null until then.
        markerWidth = sprites[60].getWidth();
    }

    /** Moves the player inside the map and keeps the camera on it. */
    private static void moveTo(int x, int y) {
        // The player stays within 0 to mapWidth - 40 and 0 to mapHeight - 40.
        playerX = x;
        playerY = y;
        if (playerX < 0) {
            playerX = 0;
        }
        if (playerX > mapWidth - 40) {
            playerX = mapWidth - 40;
        }
        if (playerY < 0) {
            playerY = 0;
        }
        if (playerY > mapHeight - 40) {
            playerY = mapHeight - 40;
        }
        // The camera keeps the player viewMargin px from the top-left edge of the view, then is
        // clamped to the map. The view is 176 px wide and 204 - 2 * barHeight high. If the map is
        // narrower than 176, the upper clamp runs last and leaves cameraX negative.
        cameraX = playerX - viewMargin;
        cameraY = playerY - viewMargin;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > mapWidth - 176) {
            cameraX = mapWidth - 176;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > mapHeight - 204 + 2 * barHeight) {
            cameraY = mapHeight - 204 + 2 * barHeight;
        }
    }

    /**
     * Score changes set screenChanged, while money and health changes set statusChanged.
     */
    private static void addScore(int amount) {
        score += amount;
        screenChanged = true;
    }

    private static void addMoney(int amount) {
        money += amount;
        statusChanged = true;
    }

    private static void loseHealth(int amount) {
        // Health is floored at 0. A negative amount raises it with no upper limit.
        health -= amount;
        if (health < 0) {
            health = 0;
        }
        statusChanged = true;
    }
}
