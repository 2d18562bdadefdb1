/*
 * Plays levels in the emulator and checks walking, the camera, shooting, items, the goal, a friend
 * joining, hiding, being caught, pausing and the in-game menu, plus one Stopwatch check with no
 * emulator. All tests share one started game and Main's static state, so each emulator test begins
 * with playLevel. Game state is changed through inGame, under Main.lock, so it lands between two
 * frames. Key presses go through the harness and are read back from Main's fields or a screenshot.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Playing a level: walking, shooting, items, the level's end, pause and resume. */
public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        MicroEmuHarness.startGame();
    }

    /**
     * Sets Unit.passiveMode under the game lock before a test drives the player.
     */
    static void quiet() {
        MicroEmuHarness.inGame(() -> Unit.passiveMode = true);
    }

    @Test
    public void arrowKeysWalkThePlayerAndTheCameraFollows() throws Exception {
        MicroEmuHarness.playLevel(0);
        quiet();
        // Positions are read before walking. The camera is in fixed point where 65536 is one tile,
        // as the pixel maths below shows with >>16.
        int y = Main.player.tileY, camera = Main.cameraY;
        MicroEmuHarness.press(MicroEmuHarness.UP);
        MicroEmuHarness.waitFor("walked up", 5_000, () -> Main.player.tileY <= y - 2);
        MicroEmuHarness.release(MicroEmuHarness.UP);
        assertEquals(1, Main.player.facing2);
        // Walking up two tiles must pull the camera up by more than one whole tile.
        assertTrue(Main.cameraY < camera - 65536);
        int x = Main.player.tileX;
        MicroEmuHarness.press(MicroEmuHarness.RIGHT);
        MicroEmuHarness.waitFor("walked right", 5_000, () -> Main.player.tileX >= x + 1);
        MicroEmuHarness.release(MicroEmuHarness.RIGHT);
        // After the release, 3 ticks let the last step finish, and 5 more prove the player stays
        // on the same tile.
        MicroEmuHarness.ticks(3);
        int stopped = Main.player.tileX;
        MicroEmuHarness.ticks(5);
        assertEquals(stopped, Main.player.tileX);
        // On screen the player's sprite stands where the camera puts it, over the terrain.
        Thread.sleep(150);
        int[] at = new int[2];
        MicroEmuHarness.inGame(() -> {
            // The view's left edge is cameraX minus half viewWidth; times 24 pixels per tile and
            // >>16 it becomes pixels. Example: an edge of 131072 gives 131072*24>>16 = 48, so a
            // screenX of 100 lands at column 52.
            at[0] = Main.player.screenX - ((Main.cameraX - (Main.viewWidth >> 1)) * 24 >> 16);
            at[1] = Main.player.screenY - ((Main.cameraY - (Main.viewHeight >> 1)) * 24 >> 16);
        });
        java.awt.image.BufferedImage shot = MicroEmuHarness.screenshot();
        // 12 pixels above the anchor must be the sprite's 0x909090, and 30 below it the terrain's
        // 0x336633.
        assertEquals(0x909090, shot.getRGB(at[0], at[1] - 12) & 0xffffff);
        assertEquals(0x336633, shot.getRGB(at[0], at[1] + 30) & 0xffffff);
    }

    @Test
    public void fireShootsAndAnItemIsPickedUp() throws Exception {
        MicroEmuHarness.playLevel(0);
        quiet();
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        boolean shot = false;
        // Walks the object list through findNext, looking for any Fighter whose owner is the
        // player, which FIRE must have made.
        for (GameCanvas2 o = Main.firstObject; o != null; o = o.findNext())
            shot |= o instanceof Fighter && ((Fighter) o).owner == Main.player;
        assertTrue(shot);
        // Placing the player at tile (4, 12) lets one step up reach the item at (4, 11).
        // levelScore reaching 1 and itemAt returning null show it was taken.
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
            // Every item taken, and a guard fell: the goal counts the items.
            Main.levelScore = Main.levelGoals[0];
            WorldTest.unit(4).kill(true);
            Main.moveTo(Main.player, Main.toFixed(10), Main.toFixed(2), false);
        });
        MicroEmuHarness.press(MicroEmuHarness.UP);
        // The exit tile walks the player out, then the result shows, 4 s with the goal reached.
        MicroEmuHarness.waitFor("result", 10_000, () -> Main.state == 16);
        // stateStart for the result is kept so the next state's start can be compared with it.
        int shown = Main.stateStart;
        MicroEmuHarness.release(MicroEmuHarness.UP);
        MicroEmuHarness.waitFor("next level dialog", 10_000, () -> Main.state == 41);
        // The dialog must have begun under 2000 ms ago, so the waitFor did not lag, while the
        // result before it lasted over 4000 ms.
        assertTrue(Main.timer.elapsed - Main.stateStart < 2000);
        assertTrue(Main.stateStart - shown > 4000);
        // The left soft key on the dialog moves currentLevel from 0 to 1 and goes to state 42.
        MicroEmuHarness.key(MicroEmuHarness.LEFT_SOFT);
        assertEquals(1, Main.currentLevel);
        assertEquals(42, Main.state);
    }

    @Test
    public void aFriendWhoJoinsShowsItsMessage() throws Exception {
        MicroEmuHarness.playLevel(0);
        quiet();
        Unit friend = WorldTest.unit(1);
        MicroEmuHarness.inGame(() -> {
            Main.hintStartTime = -1;
            Main.moveTo(friend, Main.toFixed(6), Main.toFixed(13), false);
            Main.moveTo(Main.player, Main.toFixed(5), Main.toFixed(13), false);
        });
        // From (5, 13), walking right into the friend at (6, 13) makes it guards[1]. messageId 60
        // and palette colour 4 at pixel (4, 254) show the message is drawn.
        MicroEmuHarness.press(MicroEmuHarness.RIGHT);
        MicroEmuHarness.waitFor("joined", 5_000, () -> Main.guards[1] == friend);
        MicroEmuHarness.release(MicroEmuHarness.RIGHT);
        assertEquals(60, Main.messageId);
        Thread.sleep(150);
        assertEquals(Main.palette[4], MicroEmuHarness.screenshot().getRGB(4, 254) & 0xffffff);
    }

    @Test
    public void aHidingSpotsPuffIsDrawnInItsColour() throws Exception {
        MicroEmuHarness.playLevel(1);
        quiet();
        MicroEmuHarness.inGame(() -> {
            // Tiles are indexed x + y * mapWidth. Tile (2, 9) is set to 33 just above the player
            // at (2, 10), and stepping up turns it into 60.
            Main.tiles[2 + 9 * Main.mapWidth] = 33;
            Main.moveTo(Main.player, Main.toFixed(2), Main.toFixed(10), false);
        });
        MicroEmuHarness.press(MicroEmuHarness.UP);
        MicroEmuHarness.waitFor("hidden", 5_000, () -> Main.tiles[2 + 9 * Main.mapWidth] == 60);
        MicroEmuHarness.release(MicroEmuHarness.UP);
        Thread.sleep(150);
        java.awt.image.BufferedImage shot = MicroEmuHarness.screenshot();
        boolean puff = false;
        // Scans every pixel, column i % 240 and row i / 240, for any one in the puff's colour
        // 0xcc9966.
        for (int i = 0; i < 240 * 320; i++)
            puff |= (shot.getRGB(i % 240, i / 240) & 0xffffff) == 0xcc9966;
        assertTrue(puff);
    }

    @Test
    public void beingCaughtShowsTheCaughtResult() throws Exception {
        MicroEmuHarness.playLevel(0);
        quiet();
        MicroEmuHarness.inGame(() -> {
            Unit hunter = null;
            // Keeps the last Unit in the list whose subKind is 3.
            for (GameCanvas2 o = Main.firstObject; o != null; o = o.findNext())
                if (o instanceof Unit && o.subKind == 3)
                    hunter = (Unit) o;
            // pos holds x in its upper 32 bits and y in its lower ones. The hunter is placed one
            // tile (65536) right of the player on the same row.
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
        // Showing another Form hides the canvas and sets runState to 2. Showing the canvas again
        // does not resume, as the unchanged frameCounter over 300 ms proves.
        Display display = Display.getDisplay(Main.instance);
        MicroEmuHarness.onEventThread(() -> display.setCurrent(new Form("other")));
        MicroEmuHarness.waitFor("paused", 5_000, () -> Main.runState == 2);
        MicroEmuHarness.onEventThread(() -> display.setCurrent(canvas));
        MicroEmuHarness.waitForCurrent(GameCanvas.class, 5_000);
        int tick = Main.frameCounter;
        Thread.sleep(300);
        assertEquals(tick, Main.frameCounter);
        // Only the left soft key resumes play.
        MicroEmuHarness.key(MicroEmuHarness.LEFT_SOFT);
        assertNotEquals(2, Main.runState);
        MicroEmuHarness.ticks(2);
        // A pause by the phone (pauseApp, then startApp) waits for the left soft key too.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        tick = Main.frameCounter;
        Thread.sleep(300);
        assertEquals(2, Main.runState);
        assertEquals(tick, Main.frameCounter);
        MicroEmuHarness.key(MicroEmuHarness.LEFT_SOFT);
        MicroEmuHarness.ticks(2);
    }

    @Test
    public void aStopwatchLeavesOutTheTimeItWasPaused() {
        // The clock is set by hand, and watch measures against it. Paused at 500 before running
        // and resumed at 2000, it reads 3000 - 2000 = 1000 at 3000. Paused at 3000, with the
        // second pause at 4000 ignored, then resumed at 5000, it reads 1000 + (6000 - 5000) =
        // 2000.
        Stopwatch clock = new Stopwatch(null), watch = new Stopwatch(clock);
        // Paused before it ran, it starts on resume.
        clock.elapsed = 500;
        watch.pause();
        clock.elapsed = 2000;
        watch.resume();
        clock.elapsed = 3000;
        watch.updateElapsed();
        assertEquals(1000, watch.elapsed);
        // Paused twice, the time since the first pause is left out.
        watch.pause();
        clock.elapsed = 4000;
        watch.pause();
        clock.elapsed = 5000;
        watch.resume();
        clock.elapsed = 6000;
        watch.updateElapsed();
        assertEquals(2000, watch.elapsed);
    }

    @Test
    public void theInGameMenuMovesWithKeysAndLeadsToHelpRestartAndQuit() throws Exception {
        MicroEmuHarness.playLevel(0);
        // The right soft key opens the in-game menu as state 1 with the first item selected. DOWN
        // then FIRE goes to state 36, and a second pass with DOWN leads to state 23, which
        // restarts the level until state 26.
        MicroEmuHarness.key(MicroEmuHarness.RIGHT_SOFT);
        assertEquals(1, Main.state);
        assertEquals(0, Main.selection[1]);
        MicroEmuHarness.key(MicroEmuHarness.DOWN);
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        assertEquals(36, Main.state);
        MicroEmuHarness.key(MicroEmuHarness.RIGHT_SOFT);
        assertEquals(1, Main.state);
        MicroEmuHarness.key(MicroEmuHarness.DOWN);
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        assertEquals(23, Main.state);
        MicroEmuHarness.waitFor("level restarted", 5_000, () -> Main.state == 26);
        // Goes back to play so the menu can be opened again from state 8.
        MicroEmuHarness.gotoState(8);
        MicroEmuHarness.key(MicroEmuHarness.RIGHT_SOFT);
        MicroEmuHarness.key(MicroEmuHarness.UP);
        MicroEmuHarness.key(MicroEmuHarness.UP);
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        assertEquals(8, Main.state);
        // Up from the first item wraps to the last: quit, through the quit panel to the main menu.
        MicroEmuHarness.key(MicroEmuHarness.RIGHT_SOFT);
        MicroEmuHarness.key(MicroEmuHarness.UP);
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        assertEquals(14, Main.state);
        MicroEmuHarness.waitFor("main menu", 5_000, () -> Main.state == 30);
        // Play still starts a level: the play menu, the level menu, the briefing.
        MicroEmuHarness.inGame(() -> Main.selection[30] = 0);
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        MicroEmuHarness.waitFor("play menu", 5_000, () -> Main.state == 31);
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        assertEquals(34, Main.state);
        MicroEmuHarness.key(MicroEmuHarness.LEFT_SOFT);
        MicroEmuHarness.waitFor("level started", 5_000, () -> Main.state == 26);
    }
}
