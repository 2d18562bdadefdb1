import static org.junit.Assert.*;

import org.junit.Test;

/** The game started from Main in the emulator passes its loader and start-up check and shows GameCanvas. */
public class StartTest {
    @Test
    public void startsThroughTheLoaderAndShowsGameCanvas() throws Exception {
        MicroEmuHarness.start("Main", 240, 320);
        GameCanvas canvas = MicroEmuHarness.waitForCurrent(GameCanvas.class, 30_000);
        // The loader ran all its 32 frames of 64 ms before it handed over.
        assertEquals(2048, GameCanvas2.elapsedMs);
        // isRunning answers false only when the start-up check matches.
        assertFalse(GameCanvas2.isRunning());
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());
        // The state table runs from the start: the splash follows by its timeout.
        MicroEmuHarness.waitFor("splash", 5_000, () -> Main.state == 19);
    }
}
