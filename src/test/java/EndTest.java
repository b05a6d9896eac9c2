/*
 * Plays one game through its endings in name order: a lost level, then level completions up to the
 * last difficulty. Each test continues from where the one before left the game. The tests write
 * GameScreen's static arrays to move enemies and waves straight to the point that decides the
 * outcome, then tap OK and wait on state and nextState. The save is checked as the presence of
 * record store "C".
 */
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTest {
    // Job 20: an enemy escaping with the last point of health ends the game in state 16; the
    // save in store "C" is deleted and the menu no longer offers Continue.
    @Test
    public void a_gameOverDeletesTheSave() throws Exception {
        Emulator.startToMenu(-22);
        PlayTest.openLevel();
        Assert.assertTrue(hasSave());
        // One enemy is left, set walking down past the last waypoint at the map's bottom edge.
        GameScreen.energy = 1;
        // Slots 1 to 39 get -1979, the value a killed enemy's slot holds, so only enemy 0 is left
        // to reach the exit.
        Arrays.fill(GameScreen.enemyX, 1, 40, -1979);
        GameScreen.enemyDelay[0] = 0;
        GameScreen.enemyWaypoint[0] = 8;
        GameScreen.enemyDirection[0] = 4;
        GameScreen.enemyX[0] = 230 - GameScreen.enemyWidth[0] / 2;
        GameScreen.enemyY[0] = 230;
        // The fixed-point positions are the pixel ones times ten; setting both makes movement
        // continue from the edge instead of the old place.
        GameScreen.enemyFixedX[0] = GameScreen.enemyX[0] * 10;
        GameScreen.enemyFixedY[0] = GameScreen.enemyY[0] * 10;
        // OK closes the intro dialog, and play resumes with enemy 0 stepping off the map.
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 24 && GameScreen.nextState == 16, 3000);
        Assert.assertEquals(0, GameScreen.energy);
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 3, 3000);
        Assert.assertFalse(hasSave());
        Assert.assertEquals("the menu starts on New game", 1, GameScreen.menuRow);
    }

    // Job 19: clearing the last wave of difficulty 0 unlocks difficulty 1 (maxDifficulty, saved in
    // store "A") and loads its level.
    @Test
    public void b_levelCompleteUnlocksTheNextDifficulty() throws Exception {
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 14, 5000);
        finishLevel();
        Assert.assertEquals(7, GameScreen.nextState);
        Emulator.key(53);
        // OK on the closing text loads the next difficulty's level and its start prompt.
        Emulator.waitFor(() -> GameScreen.state == 14 && GameScreen.difficulty == 1, 5000);
        Assert.assertEquals(1, GameScreen.maxDifficulty);
        RecordStore store = RecordStore.openRecordStore("A", false);
        byte[] settings = store.getRecord(1);
        store.closeRecordStore();
        // The settings record ends with maxDifficulty as an int, in bytes 4 to 7.
        Assert.assertEquals(1, settings[7]);
    }

    // Job 19: the last difficulty (3), reached through the levels, ends in victory (state 15),
    // which deletes the save and returns to the menu.
    @Test
    public void c_lastDifficultyEndsInVictory() throws Exception {
        // Each pass clears one difficulty and waits for the next one's prompt; next is a fresh
        // local each pass so the lambda can capture it.
        while (GameScreen.difficulty < 3) {
            int next = GameScreen.difficulty + 1;
            finishLevel();
            Emulator.key(53);
            Emulator.waitFor(() -> GameScreen.state == 14 && GameScreen.difficulty == next, 5000);
        }
        finishLevel();
        Assert.assertEquals(15, GameScreen.nextState);
        Assert.assertTrue(hasSave());
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 3, 3000);
        Assert.assertFalse(hasSave());
        Assert.assertEquals(3, GameScreen.maxDifficulty);
    }

    /** From a level's start prompt: plays, jumps to the last wave and clears it, up to the closing text. */
    private static void finishLevel() throws InterruptedException {
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 24, 5000);
        // Walks down from slot 59 past the -1979 entries to the last wave with a count, jumps
        // waveIndex there and empties every enemy slot, so the last wave counts as cleared.
        int last = 59;
        while (GameScreen.waveEnemyCounts[last] == -1979) {
            last--;
        }
        GameScreen.waveIndex = last;
        Arrays.fill(GameScreen.enemyX, -1979);
        Emulator.key(53);
        // The wait ends once the dialog no longer leads back to play (nextState 6), that is, at
        // the level's closing text.
        Emulator.waitFor(() -> GameScreen.state == 24 && GameScreen.nextState != 6, 3000);
    }

    private static boolean hasSave() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, which counts as no save.
        return stores != null && Arrays.asList(stores).contains("C");
    }
}
