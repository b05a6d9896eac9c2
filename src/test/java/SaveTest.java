/*
 * Starts a level, builds one generator, reaches state 18, then overwrites money, energy, capacity
 * and score and snapshots the level, wave, cursor, tower, grid cell, power and enemy arrays. It
 * then saves and quits from the menu and chooses Continue from the main menu. Every field read
 * back must equal its snapshot, so any field the save or load skips fails the test.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.Test;

public class SaveTest {
    // Job 5 and the save rule: "save and quit" from the pause menu writes store "C", and Continue
    // from the main menu reads it back into the same level, money, health, capacity, score, wave,
    // tower and enemies.
    @Test
    public void continueRestoresTheSavedGame() throws Exception {
        Emulator.startToMenu(-22);
        PlayTest.startLevel();
        // Builds a generator on the free ground under the starting cursor.
        Emulator.key(53);
        // The first OK on free ground opens the build panel in panelMode 0; the second builds its
        // first row, the generator, which fills slot 0.
        Emulator.waitFor(() -> GameScreen.state == 21 && GameScreen.panelMode == 0, 2000);
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 6 && GameScreen.entityX[0] != -1979, 2000);
        Emulator.key(-22);
        Emulator.waitFor(() -> GameScreen.state == 18, 3000);
        // Values no new level starts with, so only the save can bring them back.
        GameScreen.money = 321;
        GameScreen.energy = 77;
        GameScreen.capacity = 25;
        GameScreen.score = 999;
        int[] saved = {GameScreen.difficulty, GameScreen.levelNumber, GameScreen.waveIndex,
            GameScreen.cursorX, GameScreen.cursorY, GameScreen.entityX[0], GameScreen.entityY[0],
            GameScreen.entityKind[0], GameScreen.entityLevel[0], GameScreen.grid[4][4], GameScreen.power};
        // Copies, not references: if loading writes into these same arrays, an alias would always
        // match and the check would pass with nothing restored.
        int[] savedX = GameScreen.enemyX.clone();
        int[] savedY = GameScreen.enemyY.clone();
        int[] enemyHealth = GameScreen.enemyHealth.clone();

        Emulator.key(52);
        // Pressing 52 moves the highlight to row 3, save and quit, before OK chooses it.
        Emulator.waitFor(() -> GameScreen.menuRow == 3, 1000);
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 3, 3000);
        Assert.assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("C"));
        Assert.assertEquals("the menu offers Continue", 0, GameScreen.menuRow);

        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 14, 5000);
        Assert.assertEquals(321, GameScreen.money);
        Assert.assertEquals(77, GameScreen.energy);
        Assert.assertEquals(25, GameScreen.capacity);
        Assert.assertEquals(999, GameScreen.score);
        Assert.assertArrayEquals(saved, new int[] {GameScreen.difficulty, GameScreen.levelNumber,
            GameScreen.waveIndex, GameScreen.cursorX, GameScreen.cursorY, GameScreen.entityX[0],
            GameScreen.entityY[0], GameScreen.entityKind[0], GameScreen.entityLevel[0],
            GameScreen.grid[4][4], GameScreen.power});
        Assert.assertArrayEquals(savedX, GameScreen.enemyX);
        // Only occupied slots (x not -1979) compare y and health; the x arrays were already
        // compared whole.
        for (int i = 0; i < 40; i++) {
            if (savedX[i] != -1979) {
                Assert.assertEquals(savedY[i], GameScreen.enemyY[i]);
                Assert.assertEquals(enemyHealth[i], GameScreen.enemyHealth[i]);
            }
        }
        // OK leaves state 14 for state 6, so the restored game also resumes play.
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 6, 2000);
    }
}
