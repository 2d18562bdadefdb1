import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet in-process in MicroEmulator 2.0.4 (org.microemu.app.Headless), no AWT display needed.
 * MicroEmulator keeps all its state in statics: start ONE MIDlet per JVM (forkCount=1, reuseForks=false).
 */
public final class MicroEmuHarness {
    private MicroEmuHarness() {}

    /** Starts the MIDlet class (must be on the test classpath) on a 240x320 resizable device. */
    public static void start(String midletClass, int w, int h) throws Exception {
        final String[] args = {"--resizableDevice", String.valueOf(w), String.valueOf(h),
                "--rms", "memory", "--appclassloader", "system", midletClass};
        final Throwable[] err = new Throwable[1];
        // Headless.main returns right after MIDlet.startApp() has returned; run it in a daemon
        // thread anyway so a startApp() that blocks cannot hang the test.
        Thread t = new Thread(() -> {
            try { org.microemu.app.Headless.main(args); } catch (Throwable e) { err[0] = e; }
        }, "microemu-headless-main");
        t.setDaemon(true);
        t.start();
        t.join(10_000);
        if (err[0] != null) throw new AssertionError("Headless.main failed", err[0]);
        waitFor("MIDlet started", 10_000, () -> currentMidlet() != null
                && currentMidlet().getClass().getName().equals(midletClass));
    }

    public static javax.microedition.midlet.MIDlet currentMidlet() { return MIDletBridge.getCurrentMIDlet(); }

    public static DisplayAccess displayAccess() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    public static Displayable current() {
        DisplayAccess da = displayAccess();
        return da == null ? null : da.getCurrent();
    }

    public static <T extends Displayable> T waitForCurrent(Class<T> type, long timeoutMs) throws InterruptedException {
        waitFor("current displayable is " + type.getName(), timeoutMs,
                () -> type.isInstance(current()) && current().isShown());
        return type.cast(current());
    }

    public static void waitFor(String what, long timeoutMs, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for: " + what);
            Thread.sleep(20);
        }
    }

    /** Runs r on the emulator's "event-thread" (same thread as paint/key callbacks) and waits. */
    public static void onEventThread(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(currentMidlet()).callSerially(() -> { try { r.run(); } finally { done.countDown(); } });
        if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck");
    }

    /** Waits until every event queued so far (keys, setCurrent, paints) has been dispatched. */
    public static void drain() throws InterruptedException { onEventThread(() -> { }); }

    // ---------------------------------------------------------------- keys

    /** A key pressed and released through Display's event queue, as the emulator delivers it. */
    public static void key(int keyCode) throws InterruptedException {
        press(keyCode);
        Thread.sleep(120);
        release(keyCode);
        // A release is applied by the next frame.
        Thread.sleep(120);
    }

    public static void press(int keyCode) throws InterruptedException {
        displayAccess().keyPressed(keyCode);
        drain();
    }

    public static void release(int keyCode) throws InterruptedException {
        displayAccess().keyReleased(keyCode);
        drain();
    }

    /** Types '*', the digits of a hex code and '#'. */
    public static void typeCode(String digits) throws InterruptedException {
        key('*');
        for (int i = 0; i < digits.length(); i++)
            key(digits.charAt(i));
        key('#');
    }

    // MIDP key codes of the emulated phone
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the game from Main and waits until the loader has handed over to GameCanvas. */
    public static GameCanvas startGame() throws Exception {
        start("Main", 240, 320);
        return waitForCurrent(GameCanvas.class, 30_000);
    }

    /** Runs r under the game's lock, between two frames. */
    public static void inGame(Runnable r) {
        synchronized (Main.lock) {
            r.run();
        }
    }

    /** Goes to a state as its transitions would, between two frames. */
    public static void gotoState(int state) throws InterruptedException {
        inGame(() -> Main.gotoState(state));
        waitFor("state " + state + " set up", 5_000, () -> {
            synchronized (Main.lock) {
                return Main.state == state && Main.displayModeSet;
            }
        });
    }

    /** Starts a level from the level menu's path (state 23 loads it) and goes on to the playfield. */
    public static void playLevel(int level) throws InterruptedException {
        inGame(() -> Main.currentLevel = level);
        gotoState(23);
        gotoState(8);
    }

    /** Waits for a number of world ticks. */
    public static void ticks(int n) throws InterruptedException {
        int end = Main.frameCounter + n;
        waitFor(n + " ticks", 20_000 + n * 200L, () -> Main.frameCounter >= end);
    }

    // ---------------------------------------------------------------- screen

    /** Copy of the emulated screen (full device rectangle, e.g. 240x320), taken on the event thread. */
    public static BufferedImage screenshot() throws InterruptedException {
        BufferedImage[] out = new BufferedImage[1];
        onEventThread(() -> {
            J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
            if (img == null) return; // nothing painted yet
            BufferedImage src = (BufferedImage) img.getImage();
            BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = copy.createGraphics();
            g.drawImage(src, 0, 0, null);
            g.dispose();
            out[0] = copy;
        });
        return out[0];
    }
}
