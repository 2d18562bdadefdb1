import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The four text boxes as the screens show and drive them. */
public class TextBoxTest {
    @BeforeClass
    public static void start() throws Exception {
        MicroEmuHarness.startGame();
    }

    @Test
    public void pagesSplitAtMarkersGoForwardAndBack() throws Exception {
        MicroEmuHarness.gotoState(36);
        assertEquals(PagedText.class, Main.animation.getClass());
        assertEquals(0, PagedText.pageIndex);
        assertEquals(Main.getText(Main.T_MORE), Main.leftSoftkeyLabel());
        // "More" shows the next page.
        MicroEmuHarness.key(MicroEmuHarness.LEFT_SOFT);
        int second = PagedText.pageIndex;
        assertTrue(second > 0);
        // The page starts after the first "{p}".
        assertTrue(PagedText.text.substring(0, PagedText.textOffset).endsWith("{p}"));
        MicroEmuHarness.key(MicroEmuHarness.UP);
        assertEquals(0, PagedText.pageIndex);
        for (int i = 0; i < 5; i++)
            MicroEmuHarness.key(MicroEmuHarness.DOWN);
        // On the last page no more text follows and the label is the state's own.
        assertFalse(PagedText.running);
        assertEquals("Back", Main.rightSoftkeyLabel());
        assertEquals(Main.getText(29), Main.leftSoftkeyLabel());
        // "Next" leads on: back to the in-game menu.
        MicroEmuHarness.key(MicroEmuHarness.LEFT_SOFT);
        assertEquals(1, Main.state);
    }

    @Test
    public void linesScrollOneByOneAndAPrefixedTextScrollsByItself() throws Exception {
        MicroEmuHarness.gotoState(38);
        assertEquals(LineKeyHandler.class, Main.animation.getClass());
        Thread.sleep(100);
        int line = PagedText.lineIndex;
        MicroEmuHarness.key(MicroEmuHarness.DOWN);
        assertEquals(line - 1, PagedText.lineIndex);
        MicroEmuHarness.key(MicroEmuHarness.UP);
        assertEquals(line, PagedText.lineIndex);
        // "More" shows the next page, its first line the one that was cut at the bottom.
        MicroEmuHarness.key(MicroEmuHarness.LEFT_SOFT);
        assertTrue(PagedText.pageIndex > 1);
        assertEquals(-1, PagedText.lineIndex);
        MicroEmuHarness.gotoState(52);
        assertTrue(Main.animation.prefixed);
        int count = PagedText.skipCount;
        Thread.sleep(500);
        assertTrue(PagedText.skipCount < count);
        MicroEmuHarness.inGame(() -> PagedText.skipCount = 1);
        Thread.sleep(500);
        assertTrue(PagedText.lineIndex < -1);
    }

    @Test
    public void aHeldKeyRepeatsPages() throws Exception {
        MicroEmuHarness.gotoState(13);
        assertEquals(PageKeyHandler.class, Main.animation.getClass());
        assertTrue(PagedText.running);
        Thread.sleep(100);
        MicroEmuHarness.press(MicroEmuHarness.DOWN);
        Thread.sleep(300);
        int first = PagedText.pageIndex;
        try {
            assertTrue(first > 0);
            // Held past 800 ms the key pages again.
            MicroEmuHarness.waitFor("repeat", 3_000, () -> PagedText.pageIndex > first);
        } finally {
            MicroEmuHarness.release(MicroEmuHarness.DOWN);
        }
        // "More" shows the next page.
        MicroEmuHarness.gotoState(13);
        MicroEmuHarness.key(MicroEmuHarness.LEFT_SOFT);
        assertTrue(PagedText.pageIndex > 1);
    }

    @Test
    public void aPageIsRevealedLetterByLetter() throws Exception {
        MicroEmuHarness.gotoState(2);
        assertEquals(LineScroller.class, Main.animation.getClass());
        int shown = PagedText.charProgress + PagedText.revealOffset;
        Thread.sleep(300);
        assertTrue(PagedText.charProgress + PagedText.revealOffset > shown);
        assertEquals(Main.getText(Main.T_MORE), Main.leftSoftkeyLabel());
        // "More" shows the rest of the page at once, and the buttons follow.
        MicroEmuHarness.key(MicroEmuHarness.LEFT_SOFT);
        assertTrue(Main.animation.isLastPage());
        assertEquals(Main.getText(29), Main.leftSoftkeyLabel());
    }

    @Test
    public void aPrefixedTextShownPageByPageStartsAtTheTop() throws Exception {
        MicroEmuHarness.gotoState(54);
        Thread.sleep(200);
        java.awt.image.BufferedImage shot = MicroEmuHarness.screenshot();
        boolean text = false;
        for (int y = Main.TEXT_Y; y < Main.TEXT_Y + 40; y++)
            for (int x = Main.TEXT_X; x < Main.TEXT_X + Main.TEXT_W; x++)
                text |= (shot.getRGB(x, y) & 0xffffff) == Main.palette[2];
        assertTrue(text);
    }
}
