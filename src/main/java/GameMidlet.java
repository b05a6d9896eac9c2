/*
 * Keeps the single MIDlet in a static field so game code and tests can reach it, creates the game
 * screen on the first startApp only and shows it on every start, and stops the music when the
 * MIDlet is destroyed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: it creates the one GameScreen and shows it. GameScreen reaches the display
 * through midlet and ends the game through quit().
 */
public final class GameMidlet extends MIDlet {
    /**
     * Set in the constructor and read by quit() and the tests, so it is null until the platform
     * has constructed the MIDlet.
     */
    public static GameMidlet midlet;

    private GameScreen screen;

    public GameMidlet() {
        midlet = this;
    }

    protected void startApp() {
        // startApp runs again after a pause; the screen and its state are kept.
        if (screen == null) {
            // MicroEmulator calls showNotify before it records the new current screen, and
            // GameScreen's showNotify then fails in serviceRepaints. A blank canvas shown first
            // gives the display a current screen.
            Display.getDisplay(this).setCurrent(new Canvas() {
                protected void paint(Graphics g) {
                }
            });
            screen = new GameScreen();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stopMusic();
        }
    }

    /**
     * Runs destroyApp first so the music is stopped before notifyDestroyed tells the platform the
     * MIDlet has ended.
     */
    public static void quit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
