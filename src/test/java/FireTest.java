/*
 * Starts difficulty 0, builds a generator and a gun with keys, and then follows the shot, effect
 * and enemy arrays to watch one projectile reach its target and one kill pay out.
 */
import static org.junit.Assert.assertEquals;

import java.util.function.IntPredicate;

import org.junit.Test;

/** Job 16: a gun shoots the first wave of difficulty 0. */
public class FireTest {
    /**
     * Returns the first index below size that matches, or -1.
     */
    private static int find(IntPredicate match, int size) {
        for (int i = 0; i < size; i++) {
            if (match.test(i)) {
                return i;
            }
        }
        return -1;
    }

    // Job 16: a generator and a gun built by keys beside the path's corner at x 230; the
    // generator gives its power effect (type 2), the gun fires a kind-1 projectile that flies to
    // its enemy and takes 4 health; a kill pays 5$ and adds type * (8 waypoints - the enemy's
    // waypoint) * (difficulty + 1) to the score.
    @Test
    public void gunShootsAndKillsPayMoneyAndScore() throws InterruptedException {
        Emulator.startToMenu(-22);
        PlayTest.startLevel();
        GameScreen.cursorX = 140;
        GameScreen.cursorY = 80;
        // Holding OK opens the build panel (state 21), and the next OK builds its first entry.
        PlayTest.hold(53, () -> GameScreen.state == 21);
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 6, 1000);
        PlayTest.hold(54, () -> GameScreen.cursorX == 160);
        PlayTest.hold(54, () -> GameScreen.cursorX == 180);
        PlayTest.hold(53, () -> GameScreen.state == 21);
        // RIGHT moves to the panel's next entry before OK builds it; after both builds 130 money
        // is left.
        Emulator.key(54);
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 6, 1000);
        assertEquals(1, GameScreen.entityKind[1]);
        assertEquals(130, GameScreen.money);
        Emulator.waitFor(() -> find(i -> GameScreen.effectType[i] == 2, 50) >= 0, 10000);
        Emulator.waitFor(() -> find(i -> GameScreen.shotType[i] == 1, 30) >= 0, 15000);
        int shot = find(i -> GameScreen.shotType[i] == 1, 30);
        int target = GameScreen.shotTarget[shot];
        int health = GameScreen.enemyHealth[target];
        assertEquals(4, GameScreen.shotDamage[shot]);
        // The shot's slot returns to -1979 once it has hit, and by then the 4 damage has been
        // applied.
        Emulator.waitFor(() -> GameScreen.shotType[shot] == -1979, 3000);
        assertEquals(health - 4, GameScreen.enemyHealth[target]);
        Emulator.waitFor(() -> GameScreen.money > 130, 15000);
        // The first slot at or below 0 health is the kill; on difficulty 0 with type 1 the score
        // is 1 * (8 - waypoint) * 1.
        int killed = find(i -> GameScreen.enemyHealth[i] <= 0, 40);
        assertEquals(-1979, GameScreen.enemyX[killed]);
        assertEquals(135, GameScreen.money);
        assertEquals(8 - GameScreen.enemyWaypoint[killed], GameScreen.score);
    }
}
