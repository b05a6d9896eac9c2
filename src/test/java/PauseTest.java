/*
 * Plays one game through New game, the pause menu, settings in game, Save and quit, and the
 * difficulty list, each test continuing from the state the one before left. play brings a level
 * from its prompt into play (state 6), and pause opens the pause carousel. Stores "A" and "C" are
 * read directly to check what the game saved.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, the pause menu and settings in game; the tests share one running game, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static final int LSK = -21, RSK = -22, UP = 50, LEFT = 52, OK = 53, RIGHT = 54, DOWN = 56;

    /** From the level prompt (14): OK starts play, whose first tick opens the story dialog; OK closes it. */
    private static void play() throws InterruptedException {
        Emulator.waitFor(() -> GameScreen.state == 14, 3000);
        Emulator.key(OK);
        Emulator.waitFor(() -> GameScreen.state == 24, 2000);
        Emulator.key(OK);
        Emulator.waitFor(() -> GameScreen.state == 6, 2000);
    }

    /** RSK in play opens the pause carousel (18) on Resume. */
    private static void pause() throws InterruptedException {
        Emulator.key(RSK);
        Emulator.waitFor(() -> GameScreen.state == 18, 2000);
        Assert.assertEquals(0, GameScreen.menuRow);
    }

    // Job 4: with only difficulty 0 unlocked (maxDifficulty 0), New game loads difficulty 0 at once
    // and shows the level prompt (14), from which OK starts play.
    @Test
    public void a_newGameGoesStraightToLevel() throws InterruptedException {
        // From a fresh start only difficulty 0 is unlocked and the cursor is on New game.
        Emulator.startToMenu(RSK);
        Assert.assertEquals(0, GameScreen.maxDifficulty);
        Assert.assertEquals(1, GameScreen.menuRow);
        Emulator.key(OK);
        Emulator.waitFor(() -> GameScreen.state == 14, 3000);
        Assert.assertEquals(0, GameScreen.difficulty);
        play();
    }

    // Job 21: RSK pauses, and so does hiding the screen in play (hideNotify, e.g. a call);
    // Resume goes back to play.
    @Test
    public void b_pauseAndResume() throws InterruptedException {
        pause();
        Emulator.key(OK);
        Emulator.waitFor(() -> GameScreen.state == 6, 2000);
        Display display = Display.getDisplay(GameMidlet.midlet);
        Displayable game = display.getCurrent();
        // Showing another displayable hides the game screen; the game then waits in state 4 with
        // nextState 18.
        display.setCurrent(new Form("call"));
        Emulator.waitFor(() -> GameScreen.nextState == 18 && GameScreen.state == 4, 2000);
        // Showing the game again leads to the pause menu, not back to play.
        display.setCurrent(game);
        Emulator.waitFor(() -> GameScreen.state == 18, 2000);
        Emulator.key(OK);
        Emulator.waitFor(() -> GameScreen.state == 6, 2000);
    }

    // Job 21: Restart (item 1) loads the level again from the start.
    @Test
    public void c_restart() throws InterruptedException {
        // Money set to 1 so the reloaded level's starting money (200 on difficulty 0) shows the
        // restart.
        GameScreen.money = 1;
        pause();
        // RIGHT moves from Resume (0) to Restart (1).
        Emulator.key(RIGHT);
        Emulator.key(OK);
        Emulator.waitFor(() -> GameScreen.state == 14, 3000);
        Assert.assertTrue(GameScreen.money > 1);
        play();
    }

    // Job 7 in game: Settings (item 2) opens state 19; RSK saves to store "A" and LSK discards,
    // both back to the pause menu.
    @Test
    public void d_settingsFromPause() throws Exception {
        pause();
        Emulator.key(RIGHT);
        Emulator.key(RIGHT);
        Emulator.key(OK);
        Emulator.waitFor(() -> GameScreen.state == 19, 2000);
        // UP and RIGHT leave sfx on, which RSK must then write to store A.
        Emulator.key(UP);
        Emulator.key(RIGHT);
        Assert.assertTrue(GameScreen.sfxEnabled);
        Emulator.key(RSK);
        Emulator.waitFor(() -> GameScreen.state == 18, 2000);
        MenuTest.assertStoreAHoldsSettings();

        // Back from settings, the cursor is on Resume again, so the same two RIGHT taps reach
        // Settings.
        Emulator.key(RIGHT);
        Emulator.key(RIGHT);
        Emulator.key(OK);
        Emulator.waitFor(() -> GameScreen.state == 19, 2000);
        // RIGHT turns sfx off; LSK then restores the saved on value.
        Emulator.key(RIGHT);
        Assert.assertFalse(GameScreen.sfxEnabled);
        Emulator.key(LSK);
        Emulator.waitFor(() -> GameScreen.state == 18, 2000);
        Assert.assertTrue(GameScreen.sfxEnabled);
    }

    // Job 21: Save and quit (item 3) writes the game to store "C" and returns to the menu, where
    // the cursor now starts on Continue.
    @Test
    public void e_saveAndQuit() throws Exception {
        // LEFT from Resume wraps to the last item, Save and quit (3).
        Emulator.key(LEFT);
        Assert.assertEquals(3, GameScreen.menuRow);
        Emulator.key(OK);
        Emulator.waitFor(() -> GameScreen.state == 3, 2000);
        Assert.assertEquals(0, GameScreen.menuRow);
        RecordStore store = RecordStore.openRecordStore("C", false);
        Assert.assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    // Job 4: with more difficulties unlocked New game shows the difficulty list (9); DOWN and
    // UP move over 0..maxDifficulty with wrap-around, LSK goes back and OK starts the chosen one.
    @Test
    public void f_difficultyList() throws InterruptedException {
        // Set directly, so difficulties 0 to 2 are offered without being played.
        GameScreen.maxDifficulty = 2;
        Emulator.key(RIGHT);
        Emulator.key(OK);
        Emulator.waitFor(() -> GameScreen.state == 9, 2000);
        // The list starts on 0: DOWN gives 1, and two UPs go to 0 and then wrap to 2.
        Emulator.key(DOWN);
        Assert.assertEquals(1, GameScreen.difficulty);
        Emulator.key(UP);
        Emulator.key(UP);
        Assert.assertEquals(2, GameScreen.difficulty);
        Emulator.key(LSK);
        Emulator.waitFor(() -> GameScreen.state == 3, 2000);
        Emulator.key(OK);
        Emulator.waitFor(() -> GameScreen.state == 9, 2000);
        // The reopened list keeps difficulty 2, so DOWN wraps to 0 and then reaches 1.
        Emulator.key(DOWN);
        Emulator.key(DOWN);
        Emulator.key(OK);
        Emulator.waitFor(() -> GameScreen.state == 14, 3000);
        Assert.assertEquals(1, GameScreen.difficulty);
    }
}
