/*
 * Drives one level through its build panel with key presses and checks the game's static fields
 * after each step. The tests run in name order and share the one game started in toPlay, so each
 * relies on what the one before left. Test a builds the generator in slot 0 at cursor (120, 80), b
 * leaves money at 150, c upgrades that generator twice, and d sells it. Helpers read the current
 * screen, the string table /s.b, the shown refusal message and the number of range rings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 11 to 13 and the build rules: one generator built, refused elsewhere, upgraded and sold. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TowerTest {
    /**
     * Runs once for the class, so all four tests play in the same level and see each other's
     * towers and money.
     */
    @BeforeClass
    public static void toPlay() throws InterruptedException {
        Emulator.startToMenu(-22);
        PlayTest.startLevel();
    }

    /**
     * The cast fails with ClassCastException if any other Displayable, such as LevelLoader, is
     * current.
     */
    private static GameScreen screen() {
        return (GameScreen) Display.getDisplay(GameMidlet.midlet).getCurrent();
    }

    /** A text resource from /s.b, read the way the game reads it. */
    private static String text(String key) throws IOException {
        // /s.b starts with an int count, followed by that many pairs of modified-UTF-8 strings,
        // key then value; the scan returns at the first matching key.
        try (DataInputStream in = new DataInputStream(TowerTest.class.getResourceAsStream("/s.b"))) {
            for (int count = in.readInt(); count > 0; count--) {
                String name = in.readUTF();
                String value = in.readUTF();
                if (name.equals(key)) {
                    return value.trim();
                }
            }
        }
        // Reached when no key in the table matches.
        return null;
    }

    /** The panel's refusal message: the wrapped lines, without the two layout entries at the end. */
    private static String message() {
        StringBuffer text = new StringBuffer();
        // With fewer than three entries the loop runs zero times and the message is empty.
        for (int i = 0; i < screen().textLines.size() - 2; i++) {
            text.append(screen().textLines.elementAt(i));
        }
        return text.toString();
    }

    private static int rangeRings(int slot) {
        int rings = 0;
        // A ring counts only when its arc slot is in use (x not -1979) and belongs to the given
        // tower slot; test c expects exactly one for slot 0.
        for (int i = 0; i < 200; i++) {
            if (GameScreen.arcX[i] != -1979 && GameScreen.arcOwner[i] == slot) {
                rings++;
            }
        }
        return rings;
    }

    // Job 11: OK on free ground opens the build panel (panelMode 0); without capacity only rows 0
    // (generator) and 1 (gun) can be chosen; a gun needs load, refused with "9" (actionResult 2);
    // the generator is built for 50$, fills slot 0, occupies its two cells, supplies 100 load and
    // starts the build effect (type 0). Capacity 15 unlocks row 2.
    @Test
    public void a_buildPanelBuildsChosenKind() throws Exception {
        GameScreen.cursorX = 120;
        GameScreen.cursorY = 80;
        PlayTest.hold(53, () -> GameScreen.state == 21);
        assertEquals(0, GameScreen.panelMode);
        Emulator.key(54);
        Emulator.key(54);
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 22, 1000);
        assertEquals(1, GameScreen.selectedRow);
        assertEquals(2, screen().actionResult);
        assertEquals(text("9").toLowerCase(), message());
        // The refusal in state 22 goes back to the panel by itself, and 52 then returns to row 0,
        // the generator.
        Emulator.waitFor(() -> GameScreen.state == 21, 3000);
        Emulator.key(52);
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 6, 1000);
        // The build cost of 50 leaves 150, so the level started with 200.
        assertEquals(150, GameScreen.money);
        assertEquals(0, GameScreen.entityKind[0]);
        assertTrue(GameScreen.entityX[0] != -1979);
        // The generator takes the cell under the cursor and the one to its right, here grid[6][4]
        // and grid[7][4], matching 120 / 20 = 6 and 80 / 20 = 4.
        assertEquals(2, GameScreen.grid[6][4]);
        assertEquals(2, GameScreen.grid[7][4]);
        assertEquals(100, GameScreen.power);
        assertEquals(0, GameScreen.effectType[0]);
        GameScreen.capacity = 15;
        // Two steps right reach x 160, grid column 8, the first free cell past the generator's
        // two.
        PlayTest.hold(54, () -> GameScreen.cursorX == 140);
        PlayTest.hold(54, () -> GameScreen.cursorX == 160);
        PlayTest.hold(53, () -> GameScreen.state == 21);
        // Three presses of 54 end on row 2, now unlocked; -21 then closes the panel without
        // building.
        Emulator.key(54);
        Emulator.key(54);
        Emulator.key(54);
        Emulator.key(-21);
        Emulator.waitFor(() -> GameScreen.state == 6, 1000);
        assertEquals(2, GameScreen.selectedRow);
        // Capacity goes back to 0 for the later tests, which share this game.
        GameScreen.capacity = 0;
    }

    // Rules: OK on the path or on ground half taken by a tower opens no panel; with too little
    // money the build is refused with "10" (actionResult 1) and nothing is placed.
    @Test
    public void b_buildRefusedOnPathOccupiedGroundOrWithoutMoney() throws Exception {
        GameScreen.cursorX = 40;
        GameScreen.cursorY = 0;
        PlayTest.okRefused();
        // x 140 is the generator's second cell, which is taken ground, so OK must open no panel
        // there.
        GameScreen.cursorX = 140;
        GameScreen.cursorY = 80;
        PlayTest.okRefused();
        GameScreen.cursorX = 160;
        GameScreen.money = 0;
        PlayTest.hold(53, () -> GameScreen.state == 21);
        // OK builds the default row, the generator, which costs more than the 0 money set above.
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 22, 1000);
        assertEquals(1, screen().actionResult);
        assertEquals(text("10").toLowerCase(), message());
        Emulator.waitFor(() -> GameScreen.state == 21, 3000);
        Emulator.key(-21);
        Emulator.waitFor(() -> GameScreen.state == 6, 1000);
        assertEquals(-1979, GameScreen.entityX[1]);
        // Money goes back to 150, the base of test c's arithmetic, 150 - 50 * level.
        GameScreen.money = 150;
    }

    // Jobs 10 and 12: the cursor on a tower selects it and shows its range ring; OK opens the
    // info panel (panelMode 3), right the upgrade popup (1), OK upgrades for the cost difference.
    // Rule: at level 2 right opens no popup.
    @Test
    public void c_towerSelectedAndUpgradedToLevelTwo() throws InterruptedException {
        // At x 140 the cursor is on the generator's second cell, yet nothing is selected;
        // selection happens only at x 120, the cell the tower was built at.
        PlayTest.hold(52, () -> GameScreen.cursorX == 140);
        assertEquals(-1979, GameScreen.selectedSlot);
        PlayTest.hold(52, () -> GameScreen.cursorX == 120);
        assertEquals(0, GameScreen.selectedSlot);
        assertEquals(1, rangeRings(0));
        // Each pass costs 50: money goes 150 to 100 at level 1, then to 50 at level 2.
        for (int level = 1; level <= 2; level++) {
            PlayTest.hold(53, () -> GameScreen.state == 21);
            assertEquals(3, GameScreen.panelMode);
            Emulator.key(54);
            Emulator.waitFor(() -> GameScreen.panelMode == 1, 1000);
            Emulator.key(53);
            Emulator.waitFor(() -> GameScreen.state == 6, 1000);
            assertEquals(level, GameScreen.entityLevel[0]);
            assertEquals(150 - 50 * level, GameScreen.money);
        }
        // At level 2 the generator supplies 280 load, against the 100 it supplied when built.
        assertEquals(280, GameScreen.power);
        PlayTest.hold(53, () -> GameScreen.state == 21);
        // At level 2, 54 opens no upgrade popup, so -21 leaves straight from the info panel and
        // panelMode stays 3.
        Emulator.key(54);
        Emulator.key(-21);
        Emulator.waitFor(() -> GameScreen.state == 6, 1000);
        assertEquals(3, GameScreen.panelMode);
        assertEquals(2, GameScreen.entityLevel[0]);
    }

    // Job 13 and its rounding rule: left in the info panel opens the sell panel (panelMode 4);
    // OK refunds 150 / 4 * 3 = 111 (not 112) for the level-2 generator and frees its cells.
    @Test
    public void d_sellRefundsThreeQuartersRoundedDown() throws InterruptedException {
        PlayTest.hold(53, () -> GameScreen.state == 21);
        Emulator.key(52);
        Emulator.waitFor(() -> GameScreen.panelMode == 4, 1000);
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 6, 1000);
        // 50 is what test c left. The generator cost 150 in all: 50 to build and two upgrades of
        // 50.
        assertEquals(50 + 111, GameScreen.money);
        assertEquals(-1979, GameScreen.entityX[0]);
        assertEquals(-1979, GameScreen.selectedSlot);
        assertEquals(0, GameScreen.grid[6][4]);
        assertEquals(0, GameScreen.grid[7][4]);
        // Load falls to 0 because this was the only generator.
        assertEquals(0, GameScreen.power);
    }
}
