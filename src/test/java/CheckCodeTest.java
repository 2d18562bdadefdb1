/*
 * Drives the resource check and the code entry through the emulator by typing '*', digits and '#'
 * as key presses. Each test then reads Main's static fields and one screen pixel. One test checks
 * the untouched resources, and one removes an image and appends a byte to level1, putting both
 * back in finally. The last types a code on state 34 to choose a level.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The resource check typed as *787#, and the other codes. */
public class CheckCodeTest {
    @BeforeClass
    public static void start() throws Exception {
        MicroEmuHarness.startGame();
    }

    /**
     * Sleeps 150 ms so a frame painted after the last key is on screen, then masks off alpha so
     * the pixel compares with plain 0xRRGGBB values.
     */
    static int bandColour() throws Exception {
        Thread.sleep(150);
        BufferedImage shot = MicroEmuHarness.screenshot();
        return shot.getRGB(120, 80) & 0xffffff;
    }

    @Test
    public void everyResourceMatchesGreenAndTypingAgainClears() throws Exception {
        MicroEmuHarness.gotoState(30);
        MicroEmuHarness.typeCode("787");
        assertEquals("", Main.checkReport);
        assertEquals(0x00ff00, bandColour());
        // The set the screen uses is loaded again afterwards.
        assertEquals(0, Main.resourceSet);
        // Typing the same code a second time turns the check off: the report goes back to null and
        // the green band leaves.
        MicroEmuHarness.typeCode("787");
        assertNull(Main.checkReport);
        assertNotEquals(0x00ff00, bandColour());
    }

    @Test
    public void aMissingOrChangedResourceIsNamedOnARedBand() throws Exception {
        MicroEmuHarness.gotoState(30);
        // Resolves the directory Main is loaded from, so the test edits the very resources the
        // running game reads.
        File classes = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File image = new File(classes, "img/17.png"), moved = new File(classes, "img/17.png.away");
        File level = new File(classes, "level1");
        // Keeps level1's bytes so finally can write them back exactly.
        byte[] original = Files.readAllBytes(level.toPath());
        assertTrue(image.renameTo(moved));
        // The second argument appends, so one newline changes level1's content without removing
        // it.
        try (FileOutputStream out = new FileOutputStream(level, true)) {
            out.write('\n');
            // Clearing the report under the game lock makes the assertion depend on this run of
            // the check.
            MicroEmuHarness.inGame(() -> Main.checkReport = null);
            MicroEmuHarness.typeCode("787");
            assertEquals("99, 117", Main.checkReport);
            assertEquals(0xff0000, bandColour());
        } finally {
            // Restores both files even when an assertion fails, so later tests in this JVM see the
            // resources as before.
            moved.renameTo(image);
            Files.write(level.toPath(), original);
            MicroEmuHarness.inGame(() -> Main.checkReport = null);
        }
    }

    @Test
    public void anotherCodeReachesEnterCodeAndPicksALevel() throws Exception {
        // Code "2" gives currentLevel 1 and the name "Level 2": the index counts from zero, the
        // name from one.
        MicroEmuHarness.gotoState(34);
        MicroEmuHarness.typeCode("2");
        assertEquals(1, Main.currentLevel);
        assertEquals("Level 2", Main.getLevelName(Main.currentLevel));
        assertNull(Main.checkReport);
        MicroEmuHarness.typeCode("1");
        assertEquals(0, Main.currentLevel);
    }
}
