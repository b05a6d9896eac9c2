import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static Image backImage;
    public static final StringBuffer textBuffer = new StringBuffer();
    public static final StringBuffer numberBuffer = new StringBuffer();
    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;
    public static int digitWidth;
    public static int digitHeight;
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lineHeight = smallFont.getBaselinePosition() + 2;
    public static int state;
    public static int subState;
    public static int progress;
    public static int timeLimit = 3000;
    public static int valueCap = 9999;
    public static int ticks = 0;
    public static int frames = 0;
    public int panelLeft = 0;
    public int panelRightInset = 0;
    public int slideTarget = 170;
    public static RecordStore recordStore = null;
    public static boolean musicEnabled;
    public static byte musicVolume;
    private boolean isPaused;
    public static boolean soundEnabled;
    public static byte soundVolume;
    public static int mapRows;
    public static int mapCols;
    public static byte[][] mapTiles = (byte[][]) null;
    public LayerManager layerManager;
    public static int storedCount;
    public static int spawnCount;
    public static int[] objX = new int[200];
    public static int[] objY = new int[200];
    public static int[] objType = new int[200];
    public static int[] objState = new int[200];
    public static int[] objTimer = new int[200];
    public static int[] objFrame = new int[200];
    public static boolean[] objActive = new boolean[200];
    public static int worldWidth;
    public static int worldHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static int spawnX;
    public static int spawnY;
    public static int playerX;
    public static int playerY;
    public static int cameraX;
    public static int cameraY;
    public static int coins;
    public static int lives;
    public static int score;
    public static int ammo;
    public static int timer;
    public static int[] enemyX = new int[40];
    public static int[] enemyY = new int[40];
    public static byte[] enemyType = new byte[40];
    public static byte[] enemyState = new byte[40];
    public static byte[] enemyDir = new byte[40];
    public static byte[] enemyFrame = new byte[40];
    public static byte[] enemyHealth = new byte[40];
    public static byte[] enemySpeed = new byte[40];
    public static byte[] enemyTimer = new byte[40];
    public static byte[] enemyFlags = new byte[40];
    public static int[] enemyTargetX = new int[40];
    public static int[] enemyTargetY = new int[40];
    public static int itemCount;
    public static int enemyCount;
    public static int[] itemX = new int[30];
    public static int[] itemY = new int[30];
    public static int[] itemType = new int[30];
    public static int[] itemState = new int[30];
    public static int[] itemValue = new int[30];
    public static int[] itemTimer = new int[30];
    public static int[] itemFrame = new int[30];
    public static int[] itemSpeedX = new int[30];
    public static int[] itemSpeedY = new int[30];
    public static int[] itemTargetX = new int[30];
    public static int[] itemTargetY = new int[30];
    public static int menuIndex;
    public static int level;
    public static int unlockedCount = 0;
    public static boolean topBarDirty;
    public static boolean bottomBarDirty;
    public static int barHeight = 14;
    public Vector pageLines;
    public int linesPerPage;
    public int pageIndex;
    public int pageCount;
    public int savedState;
    public MarkupTextRenderer textRenderer = null;
    public static int optionIndex;
    public static int settingsIndex;
    private Vector options = null;
    public static int bannerOffset;

    private void drawItemList(Graphics g) {
        int firstLine = this.pageIndex * this.linesPerPage;
        int size = this.pageLines.size();
        int rowHeight = lineHeight + 1;
        int boxHeight = this.linesPerPage * rowHeight + (rowHeight + 6);
        int remaining;
        // remaining is size minus two minus firstLine, and the box shrinks only when the page
        // holds fewer rows than linesPerPage. With linesPerPage 5, 9 lines and pageIndex 1,
        // firstLine is 5 and remaining is 2, giving 2*rowHeight + rowHeight + 6.
        if ((remaining = size - 1 - firstLine - 1) < this.linesPerPage) {
            boxHeight = remaining * rowHeight + (rowHeight + 6);
        }

        // This is added after the shrink, so both the full box and the short box get it.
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
        // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the two corner images hang off the box's
        // left and right edges.
        g.drawImage(images[39], 9, 4, 20);
        g.drawImage(images[38], 168, 4, 24);
        this.drawClippedText(g, this.readTextResource("40"), 9, 10, 156);
        g.setColor(0);
        g.drawLine(17, 11 + rowHeight, 163, 11 + rowHeight);
        int textTop = 4 + (rowHeight + 4);
        g.setClip(0, 0, 176, 204);
        g.setColor(16777215);
        this.textRenderer.drawPage(this.pageLines, firstLine, 20, 5 + textTop, 146, boxHeight - rowHeight - 7, g, 0, 1);
        this.drawHeader(g);
        // The page indicator counts from 1 and appears only when there is more than one page, e.g.
        // 2/3.
        if (this.pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(this.pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(this.pageCount);
            this.drawBottomBar(g, textBuffer.toString(), false);
        }
    }

    private void drawSettingsPanel(Graphics g) {
        int rowHeight = lineHeight + 2;
        int headerHeight = rowHeight + 4 + 2;
        this.drawHeader(g);
        this.drawBottomBar(g, this.readTextResource("50"), false);
        // The clip starts one pixel left of panelLeft so the corner image drawn at panelLeft - 1
        // stays visible, while nothing left of the panel is drawn as panelLeft changes.
        g.setClip(this.panelLeft - 1, 0, 176 - this.panelLeft + 2, 204);
        int panelHeight = headerHeight + rowHeight + rowHeight + rowHeight;
        // The panel is centred on the 204-pixel screen; integer division rounds an odd gap down.
        int top = (204 - panelHeight) / 2;
        int width = 176 - this.panelRightInset;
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
        g.drawImage(images[39], this.panelLeft - 1, top - 1, 20);
        g.drawImage(images[38], this.panelLeft + width + 2, top - 1, 24);
        this.drawMenuText(g, this.readTextResource("39"), top + 4);
        int rowY = top + (rowHeight + 5);
        g.setColor(61440);
        this.getWidth();
        this.getWidth();
        // top of the highlighted row
        int selectedY = rowY + settingsIndex * rowHeight - 1;
        g.setColor(0);
        // Row k sits at rowY + k*rowHeight, so this test holds only for k equal to settingsIndex;
        // the minus one keeps the next row just outside. With rowHeight 12 and settingsIndex 1,
        // only the row at rowY+12 falls in rowY+11 to rowY+23.
        this.drawSplitRow(g, this.readTextResource("46"), soundEnabled ? this.readTextResource("52") : this.readTextResource("53"), rowY, rowY >= selectedY && rowY <= selectedY + rowHeight);
        rowY += rowHeight;
        this.drawSplitRow(g, this.readTextResource("47"), soundVolume + "%", rowY, rowY >= selectedY && rowY <= selectedY + rowHeight);
        rowY += rowHeight;
        this.drawSplitRow(g, this.readTextResource("48"), musicEnabled ? this.readTextResource("52") : this.readTextResource("53"), rowY, rowY >= selectedY && rowY <= selectedY + rowHeight);
    }

    private void drawTitleBanner(Graphics g) {
        g.setClip(0, 0, 176, 204);
        // With bannerOffset 0 the 25-pixel banner spans y 179 to 203 and ends at the screen
        // bottom; a larger offset raises it. The lines drawn at 204 - bannerOffset - 1 and - 2 are
        // its last two rows.
        int bannerTop = 179 - bannerOffset;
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
        g.drawLine(23, 204 - bannerOffset - 1, 153, 204 - bannerOffset - 1);
        g.drawLine(23, 204 - bannerOffset - 2, 153, 204 - bannerOffset - 2);
        g.setColor(11125211);
        g.drawLine(23, bannerTop + 3, 153, bannerTop + 3);
        g.drawLine(23, 204 - bannerOffset - 4, 153, 204 - bannerOffset - 4);
        int textTop = bannerTop + (25 - lineHeight) / 2;
        g.setColor(2574443);
        g.fillRect(38, textTop - 1, 100, lineHeight + 1);
        g.setColor(1651286);
        g.drawLine(38, textTop - 1, 137, textTop - 1);
        g.drawLine(38, textTop + lineHeight, 137, textTop + lineHeight);
        // The clip is limited to the 100-pixel label box so a long option name is cut off instead
        // of spilling past it.
        g.setClip(38, bannerTop, 100, 25);
        g.setColor(16777215);
        // optionIndex must be a valid index into options, and options must be set before this
        // runs.
        drawCenteredString(this.options.elementAt(optionIndex).toString(), textTop, g);
        g.setClip(0, 0, 176, 204);
        sprites[41].setFrame(0);
        sprites[41].setPosition(25, bannerTop + 8);
        sprites[41].paint(g);
        sprites[41].setFrame(1);
        sprites[41].setPosition(138, bannerTop + 8);
        sprites[41].paint(g);
    }

    private void drawMenu(Graphics g) {
        int rowHeight = lineHeight + 3;
        // The height covers the title row plus unlockedCount + 1 entry rows, plus 5 pixels;
        // unlockedCount 0 gives 2*rowHeight + 5.
        int panelHeight = rowHeight * (unlockedCount + 2) - 1 + 4 + 2;
        this.drawHeader(g);
        g.setClip(this.panelLeft - 1, 0, 176 - this.panelLeft + 2, 204);
        int top = (204 - panelHeight) / 2;
        int width = 176 - this.panelRightInset;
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
        g.drawImage(images[39], this.panelLeft - 1, top - 1, 20);
        g.drawImage(images[38], this.panelLeft + width + 2, top - 1, 24);
        this.drawMenuText(g, this.readTextResource("11"), top + 4);
        int rowY = top + (rowHeight + 5);

        // Rows 0 to unlockedCount are drawn, so unlockedCount 0 shows one entry. Only rows 0 to 3
        // have labels, so a larger unlockedCount leaves blank rows.
        for (int row = 0; row <= unlockedCount; ++row) {
            switch (row) {
                case 0:
                    this.drawMenuRow(g, this.readTextResource("8"), rowY, row == menuIndex);
                    break;
                case 1:
                    this.drawMenuRow(g, this.readTextResource("7"), rowY, row == menuIndex);
                    break;
                case 2:
                    this.drawMenuRow(g, this.readTextResource("6"), rowY, row == menuIndex);
                    break;
                case 3:
                    this.drawMenuRow(g, this.readTextResource("5"), rowY, row == menuIndex);
            }

            rowY += rowHeight;
        }
    }

    private void drawScreen(Graphics g) {
        // States not listed draw nothing here, though paint still runs its later passes. State 4
        // draws the world only in subStates 18 and 19. State 22 shows the panel without the world
        // behind it.
        switch (state) {
            case 4:
                if (subState != 18 && subState != 19) {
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
                    this.drawPageView(g);
                }
        }

    }

    private static void drawBadgeFrame(Graphics g, int frame, int x, int y, int width, int height) {
        sprites[29].setFrame(frame);
        // The icon frame sits 15 pixels left of x and the right cap image starts at x + width, so
        // the badge reaches past both ends of the given width.
        sprites[29].setPosition(x - 10 - 5, y);
        sprites[29].paint(g);
        g.setColor(1651286);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y + height - 1, x + width, y + height - 1);
        g.drawLine(x + width, y, x + width, y + height - 1);
        g.drawImage(images[31], x + width, y, 20);
    }

    private void drawLevelBadge(Graphics g, int y, int width) {
        numberBuffer.setLength(0);
        numberBuffer.append(level + 1);
        int length = numberBuffer.length();
        drawBadgeFrame(g, 0, 20, y, width, 10);
        // Each digit takes digitWidth + 1 pixels. With width 22, digitWidth 5 and two digits, the
        // text starts (22 - 12) / 2 = 5 pixels in. More digits than fit give a negative offset,
        // and the text starts left of the badge.
        int textX = 20 + (width - length * (digitWidth + 1)) / 2;
        drawNumber(numberBuffer.toString(), textX, y + (10 - digitHeight) / 2, g);
    }

    private void drawScoreBadge(Graphics g, int y, int width) {
        numberBuffer.setLength(0);
        numberBuffer.append(score);
        int length = numberBuffer.length();
        // The badge is centred with a 15-pixel shift for the icon left of x; width 22 gives x =
        // 84.
        int x = (176 - width + 15) / 2;
        drawBadgeFrame(g, 1, x, y, width, 10);
        int textX = x + (width - length * (digitWidth + 1)) / 2;
        drawNumber(numberBuffer.toString(), textX, y + (10 - digitHeight) / 2, g);
    }

    private void drawLivesBadge(Graphics g, int y, int width) {
        numberBuffer.setLength(0);
        numberBuffer.append(lives);
        int length = numberBuffer.length();
        // The badge is right-aligned so its box ends at 171; width 22 gives x = 149.
        int x = 171 - width;
        drawBadgeFrame(g, 2, x, y, width, 10);
        int textX = x + (width - length * (digitWidth + 1)) / 2;
        drawNumber(numberBuffer.toString(), textX, y + (10 - digitHeight) / 2, g);
    }

    private void drawTimerBadge(Graphics g, int y, int width) {
        numberBuffer.setLength(0);
        numberBuffer.append(timer);
        int length = numberBuffer.length();
        int x;
        // x becomes the smaller of 97 - width and the centred position. For any width of 3 or more
        // that is 97 - width, e.g. 75 for width 22.
        if ((x = 97 - width) > (176 - width + 15) / 2) {
            x = (176 - width + 15) / 2;
        }
        drawBadgeFrame(g, 3, x, y, width, 10);
        int textX = x + (width - length * (digitWidth + 1)) / 2;
        drawNumber(numberBuffer.toString(), textX, y + (10 - digitHeight) / 2, g);
    }

    private void drawCoinBadge(Graphics g, int y, int width) {
        numberBuffer.setLength(0);
        numberBuffer.append(coins);
        int length = numberBuffer.length();
        // The badge is right-aligned like the lives badge; width 44 gives x = 127.
        int x = 171 - width;
        drawBadgeFrame(g, 4, x, y, width, 10);
        int textX = x + (width - length * (digitWidth + 1)) / 2;
        drawNumber(numberBuffer.toString(), textX, y + (10 - digitHeight) / 2, g);
    }

    private void drawGameWorld(Graphics g) {
        g.setClip(0, barHeight, 176, 204 - 2 * barHeight);
        // The layer origin is shifted by the camera and pushed down by barHeight so world row
        // cameraY lands just under the top bar. The clip keeps the world out of both bars.
        this.layerManager.paint(g, -cameraX, -cameraY + barHeight);
        g.setClip(0, barHeight, 176, 204 - 2 * barHeight);
        paintEnemies(g);
        paintSprites(g);
        paintHealthBars(g);
        drawObjects(g);
        paintEffects(g);
        // the status bars are only repainted when flagged
        if (topBarDirty) {
            g.setClip(0, 0, 176, barHeight);
            g.setColor(4877712);
            g.fillRect(0, 0, 176, barHeight);
            g.setColor(11125211);
            g.drawLine(0, barHeight - 3, 176, barHeight - 3);
            g.setColor(0);
            g.drawLine(0, barHeight - 1, 176, barHeight - 1);
            g.setClip(0, 0, 176, barHeight);
            this.drawLevelBadge(g, 1, 22);
            this.drawScoreBadge(g, 1, 22);
            this.drawLivesBadge(g, 1, 22);
            topBarDirty = false;
        }

        if (bottomBarDirty) {
            g.setClip(0, 204 - barHeight, 176, barHeight);
            g.setColor(4877712);
            g.fillRect(0, 204 - barHeight, 176, barHeight);
            g.setColor(11125211);
            g.drawLine(0, 204 - barHeight + 2, 176, 204 - barHeight + 2);
            g.setColor(0);
            g.drawLine(0, 204 - barHeight, 176, 204 - barHeight);
            g.setClip(0, 204 - barHeight, 176, barHeight);
            this.drawTimerBadge(g, 204 - barHeight + 3, 22);
            this.drawCoinBadge(g, 204 - barHeight + 3, 44);
            bottomBarDirty = false;
        }

        // These run under the last clip set above: the world area, or a bar's rectangle if that
        // bar was just redrawn.
        this.paintCursor(g);
        drawParticles(g);
        drawArcs(g);
    }

    private void drawHelpText(Graphics g) {
        g.setColor(0);
        this.drawDialog(g, this.readTextResource("59"));
    }

    /**
     * The font is set once for every pass, and each later call draws over the earlier ones.
     */
    public final void paint(Graphics g) {
        g.setFont(smallFont);
        this.drawScreen(g);
        this.paintScreen(g);
        this.paintBackground(g);
    }

    /**
     * unlockedCount is not reset here.
     */
    private static void setDefaults() {
        musicEnabled = true;
        musicVolume = 50;
        soundEnabled = true;
        soundVolume = 50;
    }

    /**
     * Adds the record only when store A is empty, so an existing record is never replaced here.
     * The layout is boolean, byte, boolean, byte, int (8 bytes), in the same order loadSettings
     * reads it. Every exception is swallowed.
     */
    private static void createSaveRecord() {
        try {
            recordStore = RecordStore.openRecordStore("A", true);
            if (recordStore.getNumRecords() == 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeBoolean(musicEnabled);
                out.writeByte(musicVolume);
                out.writeBoolean(soundEnabled);
                out.writeByte(soundVolume);
                out.writeInt(unlockedCount);
                recordStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            }

            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }

    }

    /**
     * Any failure falls back to defaults and creates the record: a missing store, a store with no
     * record, or a record too short to read. setDefaults overwrites the fields read before the
     * failure, except unlockedCount, which it leaves alone.
     */
    private void loadSettings() {
        boolean loaded = true;

        try {
            recordStore = RecordStore.openRecordStore("A", false);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            int recordId = enumeration.nextRecordId();
            byte[] record = recordStore.getRecord(recordId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            musicEnabled = in.readBoolean();
            musicVolume = in.readByte();
            soundEnabled = in.readBoolean();
            soundVolume = in.readByte();
            unlockedCount = in.readInt();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            loaded = false;
        }

        if (!loaded) {
            setDefaults();
            // setDefaults must run first, because createSaveRecord stores whatever the fields hold
            // at that moment.
            createSaveRecord();
        }

    }

    private static void saveSettings() {
        try {
            recordStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(musicEnabled);
            out.writeByte(musicVolume);
            out.writeBoolean(soundEnabled);
            out.writeByte(soundVolume);
            out.writeInt(unlockedCount);
            // Record ID 1 is taken to be the first record added to the store, the one
            // createSaveRecord writes. If store A does not exist, opening it with false throws and
            // nothing is saved.
            recordStore.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }

    }

    /**
     * Writes the game state in a fixed order, so a loader must read the same fields in the same
     * order and widths. All 40 enemy, 30 item and 200 object slots are always walked; the counts
     * written before them do not limit the loops.
     */
    private void writeGameState(DataOutputStream out) throws IOException {
        out.writeInt(menuIndex);
        out.writeInt(level);
        out.writeInt(progress);
        out.writeInt(playerX);
        out.writeInt(playerY);
        out.writeInt(cameraX);
        out.writeInt(cameraY);
        out.writeInt(coins);
        out.writeInt(lives);
        out.writeInt(score);
        out.writeInt(ammo);
        out.writeInt(enemyCount);

        // -1979 marks an empty slot; only occupied slots carry their data
        for (int index = 0; index < 40; ++index) {
            // X is always written first. A reader must read it and read the rest of the slot only
            // when it is not -1979, so the length of the data depends on how many slots are
            // filled.
            out.writeInt(enemyX[index]);
            if (enemyX[index] != -1979) {
                out.writeInt(enemyY[index]);
                out.writeByte(enemyType[index]);
                out.writeByte(enemyState[index]);
                out.writeByte(enemyDir[index]);
                out.writeByte(enemyFrame[index]);
                out.writeByte(enemyHealth[index]);
                out.writeByte(enemySpeed[index]);
                out.writeByte(enemyTimer[index]);
                out.writeByte(enemyFlags[index]);
                out.writeInt(enemyTargetX[index]);
                out.writeInt(enemyTargetY[index]);
            }
        }

        out.writeInt(itemCount);

        for (int index = 0; index < 30; ++index) {
            out.writeInt(itemX[index]);
            if (itemX[index] != -1979) {
                out.writeInt(itemY[index]);
                out.writeInt(itemType[index]);
                out.writeInt(itemState[index]);
                out.writeInt(itemValue[index]);
                out.writeInt(itemTimer[index]);
                out.writeInt(itemFrame[index]);
                out.writeInt(itemSpeedX[index]);
                out.writeInt(itemSpeedY[index]);
                out.writeInt(itemTargetX[index]);
                out.writeInt(itemTargetY[index]);
            }
        }

        for (int index = 0; index < 200; ++index) {
            out.writeInt(objX[index]);
            if (objX[index] != -1979) {
                out.writeInt(objY[index]);
                // objType, objState and objFrame are ints but are written as single bytes, so only
                // their low 8 bits are stored; a type of 300 keeps only the bits of 44.
                out.writeByte(objType[index]);
                out.writeByte(objState[index]);
                out.writeInt(objTimer[index]);
                out.writeByte(objFrame[index]);
                out.writeBoolean(objActive[index]);
            }
        }

        // Tiles are written row by row with no size header: mapRows * mapCols bytes, e.g. 600 for
        // a 20 by 30 map. The reader must already know both dimensions.
        for (int row = 0; row < mapRows; ++row) {
            for (int col = 0; col < mapCols; ++col) {
                out.writeByte(mapTiles[row][col]);
            }
        }

        out.writeInt(storedCount);
        out.writeInt(this.savedState);
    }
}
