/*
 * Checks that the menu music player exists and is started only while the music setting is on, by
 * toggling the setting and reading the screen's private player through reflection.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Assert;
import org.junit.Test;

public class MusicTest {
    // Job 22: music follows the setting. Sound turned off at the prompt creates no menu music;
    // switching music on in the settings starts the MIDI player, switching it off drops it. The
    // player is private and gives no other sign here, so it is read by reflection. (Sound effects
    // are not checked: a WAV player cannot be created without an audio line.)
    @Test
    public void menuMusicFollowsTheMusicSetting() throws Exception {
        Emulator.startToMenu(-22);
        Assert.assertFalse(GameScreen.musicEnabled);
        Assert.assertNull(music());
        // Two RIGHT taps move from New game (1) to Settings (3), and OK opens it.
        Emulator.key(54);
        Emulator.key(54);
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.state == 10, 3000);
        // OK toggles music on the row the settings open on; the player starts after the key, so
        // the test polls for it.
        Emulator.key(53);
        Emulator.waitFor(() -> GameScreen.musicEnabled && music() != null && music().getState() == Player.STARTED, 5000);
        Emulator.key(53);
        Emulator.waitFor(() -> !GameScreen.musicEnabled && music() == null, 3000);
    }

    private static Player music() {
        try {
            Field player = GameScreen.class.getDeclaredField("musicPlayer");
            player.setAccessible(true);
            // Reads the field from the current displayable, so the game screen must be the one
            // shown.
            return (Player) player.get(Display.getDisplay(GameMidlet.midlet).getCurrent());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
