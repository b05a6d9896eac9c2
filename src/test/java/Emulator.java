/*
 * Boots MicroEmulator headless in the test JVM with the game's device description, then drives the
 * running MIDlet by sending key events through its display access and polling GameScreen's static
 * state. start is guarded by a static flag, so only its first call launches anything, and every
 * other helper assumes it has run. startToMenu chains start, key taps and waitFor to bring a fresh
 * game from the sound prompt to the main menu (state 3).
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a MIDlet in MicroEmulator's headless mode inside the test JVM, set up as
 * org.microemu.app.Headless does, and sends it keys the way the emulator's keypad does.
 */
public final class Emulator {
    /**
     * Set on the first start and never cleared, so later calls return at once whatever class name
     * they pass.
     */
    private static boolean started;

    private Emulator() {
    }

    /** Starts the MIDlet on the game's device; the emulator runs one MIDlet per JVM. */
    public static synchronized void start(String midletClass) {
        if (started) {
            return;
        }
        started = true;
        // Gives the emulator a no-UI display component with the J2SE input, display and font
        // parts; resources are loaded through the current MIDlet's class.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common emulator = new Common(context);
        // The system class loader, because the emulator's own cannot read Java 17 class files.
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", midletClass)),
                new DeviceEntry("Game device", null, "device/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
    }

    public static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** A key as a player taps it: pressed, then released. */
    public static void key(int keyCode) throws InterruptedException {
        press(keyCode);
        // The pauses give the game time to see the key held and then released; PlayTest.hold
        // presses longer where a play tick must read the key.
        Thread.sleep(50);
        release(keyCode);
        Thread.sleep(100);
    }

    /** Starts the game, answers the sound prompt with the given soft key and skips to the main menu. */
    public static void startToMenu(int softKey) throws InterruptedException {
        start("GameMidlet");
        // State 20 is the sound prompt; with RSK (-22) the game reaches the menu with music off,
        // as MusicTest checks.
        waitFor(() -> GameScreen.state == 20, 20000);
        key(softKey);
        long end = System.currentTimeMillis() + 20000;
        // Taps 53 until the menu appears, since the splashes and the title each wait for a key or
        // their own timer; after 20 s the loop gives up and the waitFor below fails the test.
        while (GameScreen.state != 3 && System.currentTimeMillis() < end) {
            key(53);
        }
        waitFor(() -> GameScreen.state == 3, 1000);
    }

    /** Polls the condition until it holds; fails the test after millis. */
    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after the condition, so a condition that already holds
            // passes even with millis 0.
            if (System.currentTimeMillis() > end) {
                Assert.fail("condition not met within " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }
}
