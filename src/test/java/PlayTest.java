/*
 * Plays difficulty 0 in one running game, in name order, checking the loaded level, the cursor and
 * camera, the status panel and enemy walking. The static helpers are also used by EndTest and
 * FireTest. openLevel and startLevel go from the main menu into a level. hold keeps a key pressed
 * until the 40 ms play tick has acted on it, then waits for the release to register and for one
 * more tick. Tests write GameScreen's fields directly to place the cursor and enemies.
 */
import static org.junit.Assert.assertEquals;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 9, 10, 14 and 15 on difficulty 0, played in one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void toMenu() throws InterruptedException {
        Emulator.startToMenu(-22);
    }

    /** Waits until the next play tick has begun (animTimer steps on each), so the one before has ended. */
    static void nextTick() throws InterruptedException {
        // The wait also ends once the game leaves play (6), where the timer need not step.
        int timer = GameScreen.animTimer;
        Emulator.waitFor(() -> GameScreen.animTimer != timer || GameScreen.state != 6, 1000);
    }

    /** Holds a key until the game has acted on it: play keys are read by the 40 ms tick, not on the press. */
    static void hold(int keyCode, BooleanSupplier done) throws InterruptedException {
        Emulator.press(keyCode);
        try {
            Emulator.waitFor(done, 2000);
        } finally {
            Emulator.release(keyCode);
        }
        // Waits until the release is seen and one more tick has begun, so the next hold starts
        // clean.
        Emulator.waitFor(() -> !GameScreen.keyHeld, 1000);
        nextTick();
    }

    /** OK in play where nothing may be built: held over two ticks, no panel opens. */
    static void okRefused() throws InterruptedException {
        Emulator.press(53);
        Emulator.waitFor(() -> GameScreen.keyHeld, 1000);
        nextTick();
        nextTick();
        Emulator.release(53);
        assertEquals(6, GameScreen.state);
    }

    /** New game from the main menu on difficulty 0, through the "59" prompt, to the intro dialog. */
    static void openLevel() throws InterruptedException {
        // OK on New game loads the level and shows its prompt (14); OK there starts play, which
        // opens the intro dialog (24).
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 14, 5000);
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 24, 5000);
    }

    /** New game from the main menu on difficulty 0, through the "59" prompt and the intro dialog, to play. */
    static void startLevel() throws InterruptedException {
        openLevel();
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 6, 2000);
    }

    // Job 9: New game with only difficulty 0 unlocked loads /0.b and waits in state 14 for OK;
    // the first tick in play starts wave 0, the next opens the intro dialog /1.d (state 24), and
    // OK returns to play.
    @Test
    public void a_levelStartLoadsLevelAndShowsPrompt() throws InterruptedException {
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 14, 5000);
        assertEquals(0, GameScreen.difficulty);
        // The map is 14 by 12 cells of 20 px, 280x240; grid is indexed [column][row].
        assertEquals(14, GameScreen.mapCols);
        assertEquals(12, GameScreen.mapRows);
        assertEquals(14, GameScreen.grid.length);
        assertEquals(12, GameScreen.grid[0].length);
        assertEquals(1, GameScreen.grid[2][0]);
        assertEquals(50, GameScreen.waypointX[0]);
        assertEquals(10, GameScreen.waypointY[0]);
        assertEquals(230, GameScreen.waypointX[7]);
        // Eight waypoints, 0 to 7, end at x 230; slot 8 holds -1979.
        assertEquals(-1979, GameScreen.waypointX[8]);
        assertEquals(3, GameScreen.waveEnemyCounts[0]);
        assertEquals(1, GameScreen.waveEnemyKind[0]);
        assertEquals(200, GameScreen.money);
        assertEquals(100, GameScreen.energy);
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 24, 5000);
        assertEquals(6, GameScreen.nextState);
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 6, 2000);
    }

    // Job 10: each direction moves the cursor one 20-px cell; the camera keeps the cursor 80 px
    // from its top-left edge, clamped to the 280x240 map, and the cursor stops 40 px from the far edges.
    @Test
    public void b_cursorMovesByCellsAndCameraFollows() throws InterruptedException {
        assertEquals(80, GameScreen.cursorX);
        // Cursor 80 to 100 scrolls 20, keeping it 80 px from the edge; back at 80 the scroll
        // returns to 0.
        hold(54, () -> GameScreen.cursorX == 100);
        assertEquals(20, GameScreen.scrollX);
        hold(56, () -> GameScreen.cursorY == 100);
        assertEquals(20, GameScreen.scrollY);
        hold(50, () -> GameScreen.cursorY == 80);
        assertEquals(0, GameScreen.scrollY);
        // Set off the cell grid, so one step right or down would pass the limit and must be clamped.
        GameScreen.cursorX = 230;
        GameScreen.cursorY = 190;
        // 230 + 20 clamps at 240 (280 - 40); the camera would need 240 - 80 = 160 but stops at its
        // edge clamp, 104.
        hold(54, () -> GameScreen.cursorX != 230);
        assertEquals(240, GameScreen.cursorX);
        assertEquals(104, GameScreen.scrollX);
        hold(56, () -> GameScreen.cursorY != 190);
        // 190 + 20 clamps at 200 (240 - 40), and the camera stops at 64 rather than 120.
        assertEquals(200, GameScreen.cursorY);
        assertEquals(64, GameScreen.scrollY);
        // At 220 the camera wants 140, which is still past 104, so it stays put.
        hold(52, () -> GameScreen.cursorX == 220);
        assertEquals(104, GameScreen.scrollX);
    }

    // Job 14: key 0 opens the status panel (state 21, panelMode 5: capacity gauge and load);
    // the frame loop stops while a panel is open, and key 0 closes it again.
    @Test
    public void c_statusPanelOpensAndClosesWithKeyZero() throws InterruptedException {
        hold(48, () -> GameScreen.state == 21);
        assertEquals(5, GameScreen.panelMode);
        // Sampled and compared 200 ms later, about five ticks, to show that enemies stand still
        // while the panel is open.
        int y = GameScreen.enemyFixedY[0];
        Thread.sleep(200);
        assertEquals(y, GameScreen.enemyFixedY[0]);
        Emulator.key(48);
        Emulator.waitFor(() -> GameScreen.state == 6, 1000);
    }

    // Job 15: wave 0 of difficulty 0 spawns six type-1 enemies of 15 health; they walk down to
    // waypoint 1 and turn right towards waypoint 2. One that leaves the map past the last
    // waypoint costs health equal to its type; it is set near the exit to save the long walk.
    @Test
    public void d_enemiesWalkWaypointsAndCostHealthWhenTheyEscape() throws InterruptedException {
        int count = 0;
        // Occupied slots are those whose enemyX is not -1979.
        for (int i = 0; i < 40; i++) {
            if (GameScreen.enemyX[i] != -1979) {
                count++;
                assertEquals(1, GameScreen.enemyType[i]);
                assertEquals(15, GameScreen.enemyHealth[i]);
            }
        }
        assertEquals(6, count);
        Emulator.waitFor(() -> GameScreen.enemyWaypoint[0] == 2, 10000);
        assertEquals(2, GameScreen.enemyDirection[0]);
        // At the turn, the enemy's centre y (its top plus half its height) is 70.
        assertEquals(70, GameScreen.enemyY[0] + GameScreen.enemyHeight[0] / 2);
        int energy = GameScreen.energy;
        // Moves enemy 0 downwards (direction 4), centred at x 230 and y 220, heading for the last
        // waypoint (7); the fixed-point values are ten times the pixel ones.
        GameScreen.enemyDirection[0] = 4;
        GameScreen.enemyFixedX[0] = (230 - GameScreen.enemyWidth[0] / 2) * 10;
        GameScreen.enemyFixedY[0] = (220 - GameScreen.enemyHeight[0] / 2) * 10;
        GameScreen.enemyWaypoint[0] = 7;
        // The escape empties the slot and costs 1 energy, the enemy's type.
        Emulator.waitFor(() -> GameScreen.enemyX[0] == -1979, 3000);
        assertEquals(energy - 1, GameScreen.energy);
        assertEquals(8, GameScreen.enemyWaypoint[0]);
    }
}
