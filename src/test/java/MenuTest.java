/*
 * Drives one running game through the main menu in name order: splashes, the carousel,
 * instructions, settings, exit, a second launch, and the text renderer behind the instruction
 * pages. Each test starts where the previous one left the game, so menuRow, settings and store
 * contents carry over between tests. Results are read from GameScreen's static fields or from the
 * screen captured in the first test. Store contents are decoded with DataInputStream in the field
 * order the game writes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The main menu and what it leads to; the tests share one running game, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * 50, 52, 53, 54 and 56 are the MIDP codes of keypad 2, 4, 5, 6 and 8; the negative codes are
     * the device's soft keys.
     */
    static final int LSK = -21, RSK = -22, UP = 50, LEFT = 52, OK = 53, RIGHT = 54, DOWN = 56;

    /**
     * Captured in the first test and kept after exit, so later tests can tell it from the instance
     * a relaunch creates.
     */
    private static GameScreen screen;

    /** The game's screen has replaced the blank canvas GameMidlet shows first. */
    static boolean started() {
        return Display.getDisplay(GameMidlet.midlet).getCurrent() instanceof GameScreen;
    }

    /**
     * The cast fails while another displayable is current, so call this only once started() holds.
     */
    static GameScreen screen() {
        return (GameScreen) Display.getDisplay(GameMidlet.midlet).getCurrent();
    }

    /** Moves the carousel right until the cursor is on the item, then presses OK. */
    static void choose(int item) throws InterruptedException {
        // Five steps at most, so a missing item fails the assertion instead of looping forever.
        for (int i = 0; i < 5 && GameScreen.menuRow != item; i++) {
            Emulator.key(RIGHT);
        }
        Assert.assertEquals(item, GameScreen.menuRow);
        Emulator.key(OK);
    }

    /** Store "A" holds sfx on, sfx volume, music on, music volume, maxDifficulty, as saveSettings writes them. */
    static void assertStoreAHoldsSettings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("A", false);
        // Only record 1 is read, and the fields must be read in exactly the order they were
        // written.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        Assert.assertEquals(GameScreen.sfxEnabled, in.readBoolean());
        Assert.assertEquals(GameScreen.sfxVolume, in.readByte());
        Assert.assertEquals(GameScreen.musicEnabled, in.readBoolean());
        Assert.assertEquals(GameScreen.musicVolume, in.readByte());
        Assert.assertEquals(GameScreen.maxDifficulty, in.readInt());
    }

    // Job 2: after the sound prompt come splash 1, splash 2 and the title (17), which loads the
    // sprites; OK skips each well before its 3 s run out, and the title leads to the menu (3).
    @Test
    public void a_splashesAndTitleSkipWithOk() throws InterruptedException {
        Emulator.start("GameMidlet");
        // Also waits for started(), so screen() returns the GameScreen and not the blank canvas.
        Emulator.waitFor(() -> GameScreen.state == 20 && started(), 20000);
        screen = screen();
        // RSK answers the sound prompt (20) and leads to the first splash (1).
        Emulator.key(RSK);
        Emulator.waitFor(() -> GameScreen.state == 1, 1000);
        Emulator.key(OK);
        Emulator.waitFor(() -> GameScreen.state == 2, 1500);
        Emulator.key(OK);
        Emulator.waitFor(() -> GameScreen.state == 17 && GameScreen.spritesLoaded, 10000);
        Emulator.key(OK);
        Emulator.waitFor(() -> GameScreen.state == 3, 1500);
    }

    // Job 3: RIGHT and LEFT move the carousel cursor over the items one at a time.
    @Test
    public void b_carouselMovesOverItems() throws InterruptedException {
        // Without a save the menu opens on item 1, New game.
        Assert.assertEquals(1, GameScreen.menuRow);
        Emulator.key(RIGHT);
        Emulator.key(RIGHT);
        Assert.assertEquals(3, GameScreen.menuRow);
        Emulator.key(LEFT);
        Assert.assertEquals(2, GameScreen.menuRow);
    }

    // Job 6: Instructions (item 2) shows /ins.d in pages; DOWN and UP turn them, OK goes back.
    @Test
    public void c_instructionsArePaged() throws InterruptedException {
        choose(2);
        Emulator.waitFor(() -> GameScreen.state == 13, 2000);
        Assert.assertTrue(screen.pageCount > 1);
        Assert.assertTrue(screen.textLines.toString().contains("Goal"));
        Emulator.key(DOWN);
        Assert.assertEquals(1, screen.pageIndex);
        Emulator.key(UP);
        Assert.assertEquals(0, screen.pageIndex);
        Emulator.key(OK);
        Emulator.waitFor(() -> GameScreen.state == 3, 2000);
    }

    // Job 7 from the menu, and the store "A" rule: rows are chosen with UP/DOWN and changed
    // with RIGHT; RSK writes the settings to store "A", LSK reloads them from it, undoing edits.
    @Test
    public void d_settingsSaveAndDiscard() throws Exception {
        choose(3);
        Emulator.waitFor(() -> GameScreen.state == 10, 2000);
        Emulator.key(DOWN);
        Emulator.key(RIGHT);
        Emulator.key(DOWN);
        Emulator.key(RIGHT);
        Assert.assertEquals(55, GameScreen.musicVolume);
        Assert.assertTrue(GameScreen.sfxEnabled);
        Assert.assertFalse(GameScreen.musicEnabled);
        Emulator.key(RSK);
        Emulator.waitFor(() -> GameScreen.state == 3, 2000);
        assertStoreAHoldsSettings();

        // The cursor stayed on Settings (3), so OK opens them again.
        Emulator.key(OK);
        Emulator.waitFor(() -> GameScreen.state == 10, 2000);
        Emulator.key(RIGHT);
        Emulator.key(UP);
        Emulator.key(LEFT);
        Assert.assertFalse(GameScreen.sfxEnabled);
        Assert.assertEquals(50, GameScreen.musicVolume);
        // LSK reloads store A, so both edits revert to the values saved above and the store is
        // left unchanged.
        Emulator.key(LSK);
        Emulator.waitFor(() -> GameScreen.state == 3, 2000);
        Assert.assertTrue(GameScreen.sfxEnabled);
        Assert.assertEquals(55, GameScreen.musicVolume);
        assertStoreAHoldsSettings();
    }

    // Harmless mistakes: without a save the carousel skips Continue (item 0) both ways, and
    // paging down past the last instructions page stays there; LSK leaves the instructions.
    @Test
    public void e_harmlessMistakesAreIgnored() throws InterruptedException {
        Assert.assertEquals(3, GameScreen.menuRow);
        // From 3, RIGHT goes to 4 and wraps to 1, skipping 0; LEFT from 1 wraps back to 4.
        Emulator.key(RIGHT);
        Emulator.key(RIGHT);
        Assert.assertEquals(1, GameScreen.menuRow);
        Emulator.key(LEFT);
        Assert.assertEquals(4, GameScreen.menuRow);
        choose(2);
        Emulator.waitFor(() -> GameScreen.state == 13, 2000);
        // pageCount + 1 presses are one more than the pages, so the last press tries to move past
        // the end.
        for (int i = 0; i <= screen.pageCount; i++) {
            Emulator.key(DOWN);
        }
        Assert.assertEquals(screen.pageCount - 1, screen.pageIndex);
        Emulator.key(LSK);
        Emulator.waitFor(() -> GameScreen.state == 3, 2000);
    }

    // Job 8: Exit (item 4) stops the game loop and the MIDlet is destroyed (the emulator's
    // launcher takes its place).
    @Test
    public void f_exitEndsMidlet() throws InterruptedException {
        choose(4);
        // After the MIDlet is destroyed the launcher becomes the current MIDlet, so the check
        // tests the current MIDlet's class.
        Emulator.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet), 2000);
        Assert.assertTrue(screen.busy);
        Assert.assertEquals(0, GameScreen.state);
    }

    // Job 23 and the store "A" rule: the first start had no store "B", so the list held the five
    // defaults; a new start reads the entries in store "B" (sorted) and the saved settings.
    @Test
    public void g_restartReadsStoresAAndB() throws Exception {
        // Read from the first screen, which was built when no store B existed.
        Assert.assertEquals("[Player, Player, Player, Player, Player]", screen.highScoreNames.toString());
        Assert.assertEquals("[20000, 15000, 10000, 5000, 1000]", screen.highScoreValues.toString());
        RecordStore store = RecordStore.openRecordStore("B", true);
        for (String name : new String[] {"Bob", "Ann"}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            // Ann is added second but has the higher score, so the expected [Ann, Bob] shows the
            // list is sorted by score, not kept in record order.
            out.writeInt(name.equals("Ann") ? 900 : 300);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        store.closeRecordStore();
        // The emulator starts the MIDlet again, as its launcher does; the record stores stay.
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // screen() != screen tells the new GameScreen apart from the one kept since the first
        // test.
        Emulator.waitFor(() -> GameScreen.state == 20 && started() && screen() != screen, 10000);
        Assert.assertEquals("[Ann, Bob]", screen().highScoreNames.toString());
        Assert.assertEquals("[900, 300]", screen().highScoreValues.toString());
        // These are the values saved in d_settingsSaveAndDiscard, not the defaults.
        Assert.assertFalse(GameScreen.musicEnabled);
        Assert.assertEquals(55, GameScreen.musicVolume);
        Assert.assertTrue(GameScreen.sfxEnabled);
        assertStoreAHoldsSettings();
    }

    /** Wraps the text with the game's renderer and draws it from the line on a black image. */
    static Image drawText(String text, int width, int firstLine) {
        MarkupTextRenderer renderer = screen().textRenderer;
        MarkupTextRenderer.reset();
        Vector lines = renderer.wrapText(text, width);
        Image image = Image.createImage(400, 60);
        Graphics g = image.getGraphics();
        g.fillRect(0, 0, 400, 60);
        g.setColor(0xFFFFFF);
        renderer.drawPage(lines, firstLine, 0, 0, width, 60, g, 0, 1);
        return image;
    }

    /** The last column, or with rows the last row, that holds a drawn pixel; -1 if none. */
    static int lastDrawn(Image image, boolean rows) {
        // With the scan stride of 400, index i is column i % 400 and row i / 400; alpha is masked
        // off so only colour counts.
        int[] rgb = new int[400 * 60];
        image.getRGB(rgb, 0, 400, 0, 0, 400, 60);
        int last = -1;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0) {
                last = Math.max(last, rows ? i / 400 : i % 400);
            }
        }
        return last;
    }

    // The text rules under the instruction pages (job 6): a final newline ends the last line only
    // once, a word wider than the line may stand before a newline, a ~ may end the text, and a
    // short text drawn from its second line draws that line alone.
    @Test
    public void h_markupTextWrapsAndDraws() {
        MarkupTextRenderer.reset();
        // The list holds the two text lines and then two entries that print as " 0 0"; the final
        // newline adds no empty line.
        Assert.assertEquals("[one, two,  0 0,  0 0]", screen().textRenderer.wrapText("one\ntwo\n", 146).toString());
        String word = "wwwwwwwwwwwwwwwwwwwwwwwwwwwwww";
        MarkupTextRenderer.reset();
        // Thirty w's are wider than 146 px, yet the word keeps its line and the newline after it
        // still starts "next".
        Assert.assertEquals(Arrays.asList(word, "next"), screen().textRenderer.wrapText(word + "\nnext", 146).subList(0, 2));
        // Any lit column past 0 shows the ~ at the end did not stop the text from being drawn.
        Assert.assertTrue(lastDrawn(drawText("costs 5 ~", 146, 0), false) > 0);
        Assert.assertTrue(lastDrawn(drawText("first\nsecond", 146, 1), true) < screen().textRenderer.lineHeight);
    }
}
