import static org.junit.Assert.*;

import java.util.BitSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The state table's run, the menus and the language choice. */
public class ScreenFlowTest {
    @BeforeClass
    public static void start() throws Exception {
        MicroEmuHarness.startGame();
    }

    @Test
    public void timeoutsLeadToTheLanguageScreenWhereTheChoiceChangesTheLabels() throws Exception {
        MicroEmuHarness.gotoState(19);
        MicroEmuHarness.waitFor("language screen", 20_000, () -> Main.state == 6);
        assertEquals("Select", Main.leftSoftkeyLabel());
        // The first entry, the chosen one, names the language of its labels.
        Thread.sleep(150);
        java.awt.image.BufferedImage shot = MicroEmuHarness.screenshot();
        int left = 240, right = -1;
        for (int i = 0; i < 240 * 320; i++)
            if ((shot.getRGB(i % 240, i / 240) & 0xffffff) == 0x990099) {
                left = Math.min(left, i % 240);
                right = Math.max(right, i % 240);
            }
        assertEquals(javax.microedition.lcdui.Font.getFont(0, 0, 0).stringWidth("English"), right - left + 1, 2);
        MicroEmuHarness.key(MicroEmuHarness.DOWN);
        assertEquals(1, Main.instance.language);
        assertEquals("Wählen", Main.leftSoftkeyLabel());
        assertEquals("Spielen", Main.getText(62));
        MicroEmuHarness.key(MicroEmuHarness.UP);
        MicroEmuHarness.key(MicroEmuHarness.UP);
        // Up from the first language wraps to the last one.
        assertEquals(5, Main.instance.language);
        assertEquals("Vælg", Main.leftSoftkeyLabel());
        MicroEmuHarness.key(MicroEmuHarness.DOWN);
        assertEquals("Select", Main.leftSoftkeyLabel());
        // The left soft key leads on as the table says: the title.
        MicroEmuHarness.key(MicroEmuHarness.LEFT_SOFT);
        assertEquals(9, Main.state);
    }

    @Test
    public void menusMoveAndSelectAndSoftKeysGoBack() throws Exception {
        MicroEmuHarness.gotoState(30);
        MicroEmuHarness.inGame(() -> Main.selection[30] = 0);
        MicroEmuHarness.key(MicroEmuHarness.DOWN);
        assertEquals(1, Main.selection[30]);
        MicroEmuHarness.key(MicroEmuHarness.UP);
        MicroEmuHarness.key(MicroEmuHarness.UP);
        // The main menu wraps around.
        assertEquals(5, Main.selection[30]);
        MicroEmuHarness.key(MicroEmuHarness.DOWN);
        MicroEmuHarness.key(MicroEmuHarness.DOWN);
        // Fire chooses the selected item: help.
        MicroEmuHarness.key(MicroEmuHarness.FIRE);
        assertEquals(13, Main.state);
        MicroEmuHarness.key(MicroEmuHarness.RIGHT_SOFT);
        assertEquals(30, Main.state);
        // An item with an action and no target runs it and stays: the sound switch.
        MicroEmuHarness.gotoState(25);
        boolean soundOff = Main.soundOff;
        MicroEmuHarness.key(MicroEmuHarness.LEFT_SOFT);
        assertEquals(25, Main.state);
        assertEquals(!soundOff, Main.soundOff);
        // With no right soft key transition, the right soft key is back.
        MicroEmuHarness.key(MicroEmuHarness.RIGHT_SOFT);
        assertEquals(30, Main.state);
    }

    @Test
    public void anyKeyAndTimeoutsRunTheirTransitionsOnly() throws Exception {
        MicroEmuHarness.gotoState(24);
        MicroEmuHarness.key('5');
        assertEquals(10, Main.state);
        // State 10's timeout leads to the main menu.
        MicroEmuHarness.waitFor("main menu", 5_000, () -> Main.state == 30);
        MicroEmuHarness.inGame(() -> assertFalse(Main.dispatchEvent(33)));
        assertEquals(30, Main.state);
    }

    /** A soft key that shows a label leads somewhere: a transition, menu items or back (103). */
    @Test
    public void everyLabelledSoftKeyDoesSomething() {
        for (int s = 0; s < Main.selection.length; s++) {
            int row = Main.stateColumns[0] * s;
            if (row >= Main.stateTable[0].length)
                break;
            if (Main.getText(Main.stateTable[0][row + Main.COL_LEFT]) != null)
                assertTrue("left " + s, has(s, 100) || Main.menuItemCount(s) > 0);
            if (Main.getText(Main.stateTable[0][row + Main.COL_RIGHT]) != null)
                assertTrue("right " + s, has(s, 101) || has(s, 103));
        }
    }

    static boolean has(int state, int event) {
        int[] t = Main.stateTable[1];
        for (int r = 0; r < t.length; r += Main.stateColumns[1])
            if (t[r] == state && t[r + 1] == event)
                return true;
        return false;
    }

    /** Every state that GameCanvas.paint draws is reached from the start through the table. */
    @Test
    public void everyDrawnStateIsReachable() {
        int[] drawn = { 1, 2, 3, 4, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
                27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50,
                51, 52, 53, 54, 55, 56, 57 };
        // Changes the code makes besides the table: the level's end and result, a party member's fall, the last level.
        int[][] byCode = { { 8, 16 }, { 8, 15 }, { 16, 41 }, { 8, 76 }, { 41, 18 } };
        BitSet reached = new BitSet();
        reached.set(0);
        boolean grew = true;
        while (grew) {
            grew = false;
            for (int t = 1; t <= 2; t++) {
                int[] rows = Main.stateTable[t];
                int cols = Main.stateColumns[t];
                for (int r = 0; r < rows.length; r += cols) {
                    if (reached.get(rows[r]) && rows[r + 2] >= 0 && !reached.get(rows[r + 2])) {
                        reached.set(rows[r + 2]);
                        grew = true;
                    }
                }
            }
            for (int[] c : byCode) {
                if (reached.get(c[0]) && !reached.get(c[1])) {
                    reached.set(c[1]);
                    grew = true;
                }
            }
        }
        for (int s : drawn)
            assertTrue("state " + s, reached.get(s));
    }
}
