/*
 * Launches GameMidlet from scratch, waits up to twenty seconds for the sound prompt (state 20),
 * and passes once a press and release of -21 change the state.
 */
import org.junit.Test;

public class StartTest {
    // The opening sound prompt answers to the soft keys only; the left one turns sound on.
    @Test
    public void leftSoftKeyLeavesSoundPrompt() throws InterruptedException {
        Emulator.start("GameMidlet");
        Emulator.waitFor(() -> GameScreen.state == 20, 20000);
        Emulator.press(-21);
        Emulator.release(-21);
        Emulator.waitFor(() -> GameScreen.state != 20, 5000);
    }
}
