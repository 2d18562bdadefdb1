import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Playing a level: walking, shooting, items, the level's end, pause and resume. */
public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        MicroEmuHarness.startGame();
    }

    static void quiet() {
        MicroEmuHarness.inGame(() -> Unit.passiveMode = true);
    }

    @Test
    public void arrowKeysWalkThePlayerAndTheCameraFollows() throws Exception {
        MicroEmuHarness.playLevel(0);
        quiet();
        int y = Main.player.tileY, camera = Main.cameraY;
        MicroEmuHarness.press(MicroEmuHarness.UP);
        MicroEmuHarness.waitFor("walked up", 5_000, () -> Main.player.tileY <= y - 2);
        MicroEmuHarness.release(MicroEmuHarness.UP);
        assertEquals(1, Main.player.facing2);
        assertTrue(Main.cameraY < camera - 65536);
        int x = Main.player.tileX;
        MicroEmuHarness.press(MicroEmuHarness.RIGHT);
        MicroEmuHarness.waitFor("walked right", 5_000, () -> Main.player.tileX >= x + 1);
        MicroEmuHarness.release(MicroEmuHarness.RIGHT);
        MicroEmuHarness.ticks(3);
        int stopped = Main.player.tileX;
        MicroEmuHarness.ticks(5);
        assertEquals(stopped, Main.player.tileX);
        // On screen the player's sprite stands where the camera puts it, over the terrain.
        Thread.sleep(150);
        int[] at = new int[2];
        MicroEmuHarness.inGame(() -> {
            at[0] = Main.player.screenX - ((Main.cameraX - (Main.viewWidth >> 1)) * 24 >> 16);
            at[1] = Main.player.screenY - ((Main.cameraY - (Main.viewHeight >> 1)) * 24 >> 16);
        });
        java.awt.image.BufferedImage shot = MicroEmuHarness.screenshot();
        assertEquals(0x909090, shot.getRGB(at[0], at[1] - 12) & 0xffffff);
        assertEquals(0x336633, shot.getRGB(at[0], at[1] + 30) & 0xffffff);
    }

    @Test
    public void fireShootsAndAnItemIsPickedUp() throws Exception {
        MicroEmuHarness.playLevel(0);
        quiet();
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        boolean shot = false;
        for (GameCanvas2 o = Main.firstObject; o != null; o = o.findNext())
            shot |= o instanceof Fighter && ((Fighter) o).owner == Main.player;
        assertTrue(shot);
        MicroEmuHarness.inGame(() -> Main.moveTo(Main.player, Main.toFixed(4), Main.toFixed(12), false));
        MicroEmuHarness.press(MicroEmuHarness.UP);
        MicroEmuHarness.waitFor("item taken", 5_000, () -> Main.levelScore == 1);
        MicroEmuHarness.release(MicroEmuHarness.UP);
        assertNull(Main.itemAt(4, 11));
    }

    @Test
    public void reachingTheGoalShowsTheResultThenTheNextLevelDialog() throws Exception {
        MicroEmuHarness.playLevel(0);
        quiet();
        MicroEmuHarness.inGame(() -> {
            Main.levelScore = 2;
            Main.moveTo(Main.player, Main.toFixed(10), Main.toFixed(2), false);
        });
        MicroEmuHarness.press(MicroEmuHarness.UP);
        // The exit tile walks the player out, then the result shows, 4 s with the goal reached.
        MicroEmuHarness.waitFor("result", 10_000, () -> Main.state == 16);
        MicroEmuHarness.release(MicroEmuHarness.UP);
        MicroEmuHarness.waitFor("next level dialog", 10_000, () -> Main.state == 41);
        assertTrue(Main.timer.elapsed - Main.stateStart < 2000);
        MicroEmuHarness.key(MicroEmuHarness.LEFT_SOFT);
        assertEquals(1, Main.currentLevel);
        assertEquals(42, Main.state);
    }

    @Test
    public void beingCaughtShowsTheCaughtResult() throws Exception {
        MicroEmuHarness.playLevel(0);
        quiet();
        MicroEmuHarness.inGame(() -> {
            Unit hunter = null;
            for (GameCanvas2 o = Main.firstObject; o != null; o = o.findNext())
                if (o instanceof Unit && o.subKind == 3)
                    hunter = (Unit) o;
            Main.moveTo(hunter, (int) (Main.player.pos >> 32) + 65536, (int) Main.player.pos, false);
            // The armed unit walks into the player and holds it.
            for (int i = 0; i < 20 && Main.player.state != 17; i++)
                hunter.rotateAndMove(8, false);
            assertEquals(17, Main.player.state);
        });
        // The whole party is held: caught.
        MicroEmuHarness.waitFor("caught", 10_000, () -> Main.state == 15);
        MicroEmuHarness.waitFor("caught result", 10_000, () -> Main.state == 17);
    }

    @Test
    public void hidingPausesAndTheLeftSoftKeyResumes() throws Exception {
        MicroEmuHarness.playLevel(0);
        GameCanvas canvas = Main.canvas;
        Display display = Display.getDisplay(Main.instance);
        MicroEmuHarness.onEventThread(() -> display.setCurrent(new Form("other")));
        MicroEmuHarness.waitFor("paused", 5_000, () -> Main.runState == 2);
        MicroEmuHarness.onEventThread(() -> display.setCurrent(canvas));
        MicroEmuHarness.waitForCurrent(GameCanvas.class, 5_000);
        int tick = Main.frameCounter;
        Thread.sleep(300);
        assertEquals(tick, Main.frameCounter);
        MicroEmuHarness.key(MicroEmuHarness.LEFT_SOFT);
        assertNotEquals(2, Main.runState);
        MicroEmuHarness.ticks(2);
    }
}
