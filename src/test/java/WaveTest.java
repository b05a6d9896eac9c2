/*
 * Plays one difficulty-0 game through its first waves, in name order, each test going on from
 * where the last left the shared game. To end a wave, a test empties enemyX while a dialog (state
 * 24) or the orders panel (state 21, panelMode 2) is open, then lets play resume so the game
 * itself finds no enemies left. The checks compare the dialog's first line with resource files and
 * the string table /s.b, and read the first ints of the save record in store "C".
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game of difficulty 0, wave by wave. Each wave's enemies are removed (enemyX = -1979) while a
 * dialog or the orders panel holds the game still, so the game itself finds the wave cleared.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WaveTest {
    // Job 18: the story text /1.d opens the level and pages with 6 and 4; OK returns to play,
    // and the tutorial texts /2.d and /14.d follow waves 1 and 2, each returning to the orders.
    @Test
    public void a_storyAndTutorialDialogs() throws Exception {
        Emulator.startToMenu(-22);
        PlayTest.openLevel();
        GameScreen screen = screen();
        Assert.assertTrue(shows("/1.d"));
        // nextState 6 means the dialog returns to play; tutorial dialogs below return to 8, which
        // leads to the orders panel.
        Assert.assertEquals(6, GameScreen.nextState);
        Assert.assertEquals(0, screen.pageIndex);
        // The placeholder texts fit on one page, so this one is given three to page through.
        screen.pageCount = 3;
        Emulator.key(54);
        Emulator.key(54);
        Emulator.key(54);
        Emulator.key(52);
        // Down stops at the last page (2), then up goes back one.
        Emulator.waitFor(() -> screen.pageIndex == 1, 1000);

        // Emptied while the story dialog holds the game, so wave 1 is found cleared as soon as OK
        // resumes play.
        Arrays.fill(GameScreen.enemyX, -1979);
        Emulator.key(53);
        // levelNumber counts the cleared waves here: 1 after the first, 2 after the second, and so
        // on.
        Emulator.waitFor(() -> GameScreen.state == 24 && GameScreen.levelNumber == 1, 3000);
        Assert.assertTrue(shows("/2.d"));
        Assert.assertEquals(8, GameScreen.nextState);
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 21 && GameScreen.panelMode == 2, 3000);

        Arrays.fill(GameScreen.enemyX, -1979);
        // -21 leaves the orders, play resumes, and wave 2 ends at once because enemyX was emptied
        // just before.
        Emulator.key(-21);
        Emulator.waitFor(() -> GameScreen.state == 24 && GameScreen.levelNumber == 2, 3000);
        Assert.assertTrue(shows("/14.d"));
    }

    // Job 17: after the orders are left, the next cleared wave shows "57", saves to store "C",
    // and OK opens the orders, where capacity is bought up to the allowance (bonus).
    @Test
    public void b_waveClearedSavesAndOpensOrders() throws Exception {
        // OK closes /14.d, which returns to the orders because its nextState is 8.
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 21 && GameScreen.panelMode == 2, 3000);
        Arrays.fill(GameScreen.enemyX, -1979);
        Emulator.key(-21);
        Emulator.waitFor(() -> GameScreen.state == 24 && GameScreen.levelNumber == 3, 3000);
        Assert.assertTrue(GameScreen.textCentered);
        Assert.assertEquals(text("57").toLowerCase(), screen().textLines.elementAt(0).toString().trim());
        Assert.assertEquals(8, GameScreen.nextState);
        // The save is written just after the dialog opens.
        Emulator.waitFor(() -> savedHead()[1] == 3, 2000);
        int[] head = savedHead();
        // difficulty, wave count, the state to return to, then money at 8 and wave index at 11
        Assert.assertEquals(0, head[0]);
        Assert.assertEquals(8, head[2]);
        Assert.assertEquals(GameScreen.money, head[8]);
        Assert.assertEquals(GameScreen.waveIndex, head[11]);

        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 21 && GameScreen.panelMode == 2, 3000);
        int bonus = GameScreen.bonus;
        int money = GameScreen.money;
        // Precondition: the allowance is positive and affordable, so the loop's presses can buy
        // all of it.
        Assert.assertTrue(bonus > 0 && bonus * GameScreen.capacityPrice <= money);
        for (int i = 0; i <= bonus; i++) {
            Emulator.key(54);
        }
        // The next wave is cleared as well, so that the next test finds its orders.
        Arrays.fill(GameScreen.enemyX, -1979);
        // OK confirms the order and resumes play, and the emptied wave then ends in the next
        // dialog.
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 24, 2000);
        Assert.assertEquals(bonus, GameScreen.capacity);
        Assert.assertEquals(money - bonus * GameScreen.capacityPrice, GameScreen.money);
        // This wave's last entry (20) has the story text /3.d before play goes on.
        Assert.assertTrue(shows("/3.d"));
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 24 && GameScreen.levelNumber == 4, 3000);
    }

    // Order limits: capacity is bought up to 75 and health up to 100, at their prices.
    @Test
    public void c_ordersStopAtCapacity75AndHealth100() throws Exception {
        // Near the limits, capacity 73 leaves room for 2 of the bonus 5, and energy 99 leaves room
        // for 1.
        GameScreen.capacity = 73;
        GameScreen.energy = 99;
        GameScreen.bonus = 5;
        GameScreen.money = 1000;
        // OK closes the /3.d follow-up dialog to the orders panel.
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 21 && GameScreen.panelMode == 2, 3000);
        Emulator.key(54);
        Emulator.key(54);
        Emulator.key(54);
        Emulator.key(56);
        Emulator.waitFor(() -> GameScreen.selectedRow == 1, 1000);
        Assert.assertEquals(2, GameScreen.capacityOrder);
        // Two presses ask for 2 health, but 100 - 99 = 1 is taken, so the cost is 2 capacity and 1
        // energy.
        Emulator.key(54);
        Emulator.key(54);
        int cost = 2 * GameScreen.capacityPrice + GameScreen.energyPrice;
        Emulator.key(53);
        // Either state is accepted, since leaving the orders may go to play or straight into a
        // dialog.
        Emulator.waitFor(() -> GameScreen.state == 6 || GameScreen.state == 24, 2000);
        Assert.assertEquals(75, GameScreen.capacity);
        Assert.assertEquals(100, GameScreen.energy);
        Assert.assertEquals(1000 - cost, GameScreen.money);
    }

    private static GameScreen screen() {
        return (GameScreen) Display.getDisplay(GameMidlet.midlet).getCurrent();
    }

    /** Whether the open dialog starts with the text of the given page. */
    private static boolean shows(String page) throws Exception {
        try (InputStream in = GameScreen.class.getResourceAsStream(page)) {
            // The file is decoded as UTF-8 and must begin with the dialog's first line, once that
            // line is trimmed; only the start of the page is compared.
            return new String(in.readAllBytes(), "UTF-8").startsWith(screen().textLines.elementAt(0).toString().trim());
        }
    }

    /** The first twelve ints of the saved game in store "C", or zeros while it cannot be read. */
    private static int[] savedHead() {
        int[] head = new int[12];
        try {
            // With false the store is not created, so before the first save this throws and the
            // head stays zero.
            RecordStore store = RecordStore.openRecordStore("C", false);
            // Reads the first record that an unfiltered, unsorted enumeration returns.
            byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
            store.closeRecordStore();
            DataInputStream save = new DataInputStream(new ByteArrayInputStream(record));
            for (int i = 0; i < 12; i++) {
                head[i] = save.readInt();
            }
        } catch (Exception e) {
            // Any failure, including a record shorter than 48 bytes, gives all zeros, so waitFor
            // keeps polling until a full save is there.
            Arrays.fill(head, 0);
        }
        return head;
    }

    /** A string from the game's table /s.b. */
    private static String text(String key) throws Exception {
        try (DataInputStream in = new DataInputStream(GameScreen.class.getResourceAsStream("/s.b"))) {
            for (int count = in.readInt(); count > 0; count--) {
                String k = in.readUTF();
                String text = in.readUTF();
                if (k.equals(key)) {
                    return text;
                }
            }
        }
        return null;
    }
}
