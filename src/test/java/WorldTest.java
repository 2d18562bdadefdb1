/*
 * Drives levels through MicroEmuHarness and checks world behaviour: patrols and chases, fighters
 * against terrain and units, triggers, the alarm, gates, paths, ground rules, tile buckets and
 * angle math. Each test loads its level with playLevel, changes game state only inside inGame or
 * while holding Main.lock, then polls with waitFor or advances with ticks. The two helpers walk
 * the object list from Main.firstObject through findNext. Unit.passiveMode is static state shared
 * across tests, which the After hook clears.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The world: a level loads and its units, fighters and triggers run through Main's tick. */
public class WorldTest {
    /**
     * Starts the emulated game once for the class; each test then calls playLevel to load the
     * level it needs.
     */
    @BeforeClass
    public static void start() throws Exception {
        MicroEmuHarness.startGame();
    }

    @After
    public void wake() {
        // Several tests set passiveMode to true, and without this reset later tests in the same
        // game would still run with it.
        Unit.passiveMode = false;
    }

    /**
     * Returns the first Unit in list order whose subKind matches, or null; callers assume the
     * level holds one (subKinds 3 and 4 on level 0) and would throw a NullPointerException
     * otherwise.
     */
    static Unit unit(int subKind) {
        for (GameCanvas2 o = Main.firstObject; o != null; o = o.findNext())
            if (o instanceof Unit && o.subKind == subKind)
                return (Unit) o;
        return null;
    }

    /**
     * Same walk as unit, matching a Fighter whose owner is the given unit; null once none is
     * linked.
     */
    static Fighter fighterOf(Unit owner) {
        for (GameCanvas2 o = Main.firstObject; o != null; o = o.findNext())
            if (o instanceof Fighter && ((Fighter) o).owner == owner)
                return (Fighter) o;
        return null;
    }

    @Test
    public void armedUnitsPatrolTurnAtPostsSeeChaseAlongAPathAndShoot() throws Exception {
        // Level 0 must start subKind 4 in state 41 with facing2 2, and holds the subKind 3 unit
        // used as the hunter.
        MicroEmuHarness.playLevel(0);
        Unit patrol = unit(4), hunter = unit(3);
        assertEquals(41, patrol.state);
        assertEquals(2, patrol.facing2);
        // The patrol walks +x to the post at (10, 3), which turns it to -x.
        MicroEmuHarness.waitFor("turn at the post", 20_000, () -> patrol.tileX == 10 && patrol.facing2 == 8);
        // The other sees the player, put in front of it, takes a path to it and shoots.
        MicroEmuHarness.waitFor("player put in sight", 20_000, () -> {
            synchronized (Main.lock) {
                // Acts only while the hunter is in state 41, faces 8 (-x) and stands at column 4
                // or more, so the player placed three tiles toward -x stays on the map; a hunter
                // at column 7 puts the player at (4, 9).
                if (hunter.state != 41 || hunter.facing2 != 8 || hunter.tileX < 4)
                    return false;
                Main.moveTo(Main.player, Main.toFixed(hunter.tileX - 3), Main.toFixed(9), false);
                return true;
            }
        });
        // A one-element array lets the lambda keep the flag: once state 52 with a path and the
        // player as target is seen, later polls only need the shot to appear, even if the state
        // has moved on.
        boolean[] chased = new boolean[1];
        MicroEmuHarness.waitFor("chase and shot", 20_000, () -> {
            synchronized (Main.lock) {
                if (hunter.state == 52 && hunter.pathIndex >= 0 && hunter.target == Main.player)
                    chased[0] = true;
                return chased[0] && fighterOf(hunter) != null;
            }
        });
    }

    @Test
    public void noGuardHuntsThePartyStandingStillAtTheStartOfEachLevel() throws Exception {
        for (int level = 0; level < Main.levelGoals.length; level++) {
            MicroEmuHarness.playLevel(level);
            // Watches each level for 60 frames by frameCounter, taking Main.lock for each full
            // pass over the objects and sleeping 10 ms between passes.
            int end = Main.frameCounter + 60;
            while (Main.frameCounter < end) {
                synchronized (Main.lock) {
                    for (GameCanvas2 o = Main.firstObject; o != null; o = o.findNext())
                        if (o instanceof Unit)
                            assertFalse("level " + level + ": a guard hunts the party",
                                    ((Unit) o).target == Main.player || ((Unit) o).state == 52);
                }
                Thread.sleep(10);
            }
        }
    }

    @Test
    public void fighterBreaksAFragileTileAndHitsAUnit() throws Exception {
        MicroEmuHarness.playLevel(0);
        MicroEmuHarness.inGame(() -> {
            Unit.passiveMode = true;
            // With the player at (8, 3) facing 1, the tile checked as fragile is (8, 2), one row
            // toward -y; pressButton(5) must report true and leave a Fighter owned by the player.
            Main.moveTo(Main.player, Main.toFixed(8), Main.toFixed(3), false);
            Main.player.setFacing(1);
            assertTrue(Main.isFragile(Main.terrainAt(8, 2)));
            assertTrue(Main.pressButton(5));
        });
        Fighter shot = fighterOf(Main.player);
        assertNotNull(shot);
        MicroEmuHarness.waitFor("fragile tile broken", 5_000, () -> Main.terrainAt(8, 2) == Main.RUBBLE);
        // It stops at the terrain: no longer flying.
        MicroEmuHarness.waitFor("stopped", 5_000, () -> shot.stopped || !shot.linked);
        Unit patrol = unit(4);
        MicroEmuHarness.inGame(() -> {
            // The patrol sits three columns along +x from the player, who faces 2 (+x), so the
            // second shot crosses that row until the patrol is unlinked.
            Main.moveTo(patrol, Main.toFixed(6), Main.toFixed(4), false);
            Main.moveTo(Main.player, Main.toFixed(3), Main.toFixed(4), false);
            Main.player.setFacing(2);
            assertTrue(Main.pressButton(5));
        });
        MicroEmuHarness.waitFor("armed unit hit", 5_000, () -> !patrol.linked);
    }

    @Test
    public void aGuardsShotHitsAPartyUnitOnceAndStopsAtAHeldOne() throws Exception {
        MicroEmuHarness.playLevel(0);
        MicroEmuHarness.inGame(() -> {
            Unit.passiveMode = true;
            Unit hunter = unit(3);
            // Builds the shot directly and asks blocksOther about the player in three states in
            // turn; each setState replaces the previous case, so the order of the checks matters.
            Fighter shot = Fighter.create(hunter, hunter.getTargetPoint(), Main.angleOfFacing(hunter.facing2), 28672, false, false);
            Unit player = Main.player;
            // Already hit: the shot passes, and the hit is not counted again.
            player.setState((byte) 16);
            // hitTick set to -1 marks that no hit has been recorded, so an unchanged -1 shows the
            // pass in state 16 counted nothing.
            player.hitTick = -1;
            assertFalse(shot.blocksOther(player));
            assertEquals(-1, player.hitTick);
            // Held: the shot stops there without a hit.
            player.setState((byte) 17);
            assertTrue(shot.blocksOther(player));
            assertEquals(17, player.state);
            // Walking in: hit.
            player.setState((byte) 14);
            assertTrue(shot.blocksOther(player));
            assertEquals(16, player.state);
        });
    }

    @Test
    public void theLastFreeObjectSlotIsFound() throws Exception {
        MicroEmuHarness.playLevel(0);
        // The world fills up to all 128 slots, then empties again.
        Thread fill = new Thread(() -> MicroEmuHarness.inGame(() -> {
            java.util.List<GameCanvas2> placed = new java.util.ArrayList<>();
            // Spawns kind 2 objects at the player's position until objectCount reaches 128, then
            // removes every one it placed.
            while (Main.objectCount < 128)
                placed.add(GameCanvas2.spawn((byte) 2, Main.player.pos, Main.player.level));
            for (GameCanvas2 o : placed)
                o.removeFromWorld();
        }));
        fill.setDaemon(true);
        fill.start();
        fill.join(5_000);
        assertFalse("the slot probe hangs", fill.isAlive());
    }

    @Test
    public void kindTenTriggersRunWhenTheyExpire() throws Exception {
        MicroEmuHarness.playLevel(0);
        // Before any ticks, (3, 5) is water and (7, 10) holds terrain 39.
        assertTrue(Main.isWaterTile(Main.terrainAt(3, 5)));
        assertEquals(39, Main.terrainAt(7, 10));
        MicroEmuHarness.ticks(60);
        // The bridge trigger builds across the water, one tile a lifetime, and ends the bridge.
        for (int x = 3; x <= 5; x++)
            assertTrue("bridge at " + x, Main.isBridgeTile(Main.terrainAt(x, 5)));
        // tiles is row-major, index x + y * mapWidth, so this reads (5, 5), the last bridge tile,
        // which must hold raw value 62.
        assertEquals(62, Main.tiles[5 + 5 * Main.mapWidth]);
        // The gate trigger opens its gate; the item trigger drops an item.
        assertTrue(Main.isRoad(Main.terrainAt(7, 10)));
        assertNotNull(Main.itemAt(8, 12));
        // A bridge removed at the map's edge ends its chain there.
        MicroEmuHarness.inGame(() -> {
            int edge = Main.mapWidth - 1;
            // Turns the rightmost tile of row 5 to 7, then spawns and removes a kind 12 object
            // facing 2 there; afterwards that edge tile must read as water.
            Main.setTile(edge, 5, (byte) 7, true);
            GameCanvas2 remove = GameCanvas2.spawn((byte) 12, Main.tileCenter(edge, 5), 0);
            remove.facing = 2;
            remove.removeFromWorld();
            assertTrue(Main.isWaterTile(Main.terrainAt(edge, 5)));
        });
    }

    @Test
    public void theAlarmEndsAfterItsQuietTicks() throws Exception {
        MicroEmuHarness.playLevel(0);
        MicroEmuHarness.inGame(() -> {
            Unit.passiveMode = true;
            Main.onPlayerHit();
            // Moves the last alarm tick 395 ticks into the past so the quiet period nearly
            // elapses: after 2 more ticks the alarm still reads 1, after 10 in all it reads 0.
            Main.lastAlarmTick -= 395;
        });
        MicroEmuHarness.ticks(2);
        assertEquals(1, Main.alarmActive);
        MicroEmuHarness.ticks(8);
        assertEquals(0, Main.alarmActive);
    }

    @Test
    public void aGateLiftsForTheUnitThatWalksInAndShutsBehindIt() throws Exception {
        MicroEmuHarness.playLevel(1);
        MicroEmuHarness.inGame(() -> {
            Unit.passiveMode = true;
            Main.moveTo(Main.player, Main.toFixed(4), Main.toFixed(6), false);
            Main.player.setFacing(1);
        });
        // Level 1 has terrain 40 at (4, 5), one row toward -y from the player at (4, 6) facing 1.
        assertEquals(40, Main.terrainAt(4, 5));
        MicroEmuHarness.press(MicroEmuHarness.UP);
        try {
            MicroEmuHarness.waitFor("gate open", 5_000, () -> Main.isRoad(Main.terrainAt(4, 5)));
            // Once the gate reads as road, an object must be found there with the arguments 9 and
            // 7; after the player passes it must be gone.
            assertNotNull(Main.findObject(4, 5, 9, 7, -1, null, -1));
            MicroEmuHarness.waitFor("walked through", 5_000, () -> Main.player.tileY < 5);
        } finally {
            MicroEmuHarness.release(MicroEmuHarness.UP);
        }
        // Behind it the gate shuts and its gate unit leaves; the gate lifts again for the way back.
        MicroEmuHarness.waitFor("gate shut", 5_000, () -> Main.terrainAt(4, 5) == 40
                && Main.findObject(4, 5, 9, 7, -1, null, -1) == null);
        // Facing 4 and DOWN lead back toward +y, through (4, 5) to a row past 5.
        MicroEmuHarness.inGame(() -> Main.player.setFacing(4));
        MicroEmuHarness.press(MicroEmuHarness.DOWN);
        try {
            MicroEmuHarness.waitFor("gate open again", 5_000, () -> Main.isRoad(Main.terrainAt(4, 5)));
            MicroEmuHarness.waitFor("walked back", 5_000, () -> Main.player.tileY > 5);
        } finally {
            MicroEmuHarness.release(MicroEmuHarness.DOWN);
        }
    }

    @Test
    public void aUnitAlertedTwiceByGatesGoesBackToWhatItDid() throws Exception {
        MicroEmuHarness.playLevel(1);
        Unit friend = unit(2);
        // alertNearby is private, so it is reached by reflection; null is the receiver because it
        // is invoked as a static method.
        java.lang.reflect.Method alert = Unit.class.getDeclaredMethod("alertNearby", int.class, int.class, int.class);
        alert.setAccessible(true);
        MicroEmuHarness.inGame(() -> {
            try {
                alert.invoke(null, friend.tileX, friend.tileY, friend.level);
                // Called twice at the unit's own tile; right after, its state must be 55, and
                // later it must return to state 1.
                alert.invoke(null, friend.tileX, friend.tileY, friend.level);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            assertEquals(55, friend.state);
        });
        MicroEmuHarness.waitFor("back to its state", 5_000, () -> friend.state == 1);
    }

    @Test
    public void pathsGoAroundWallsAndEndNearestTheGoalWhenItCannotBeReached() throws Exception {
        MicroEmuHarness.playLevel(0);
        MicroEmuHarness.inGame(() -> {
            Unit.passiveMode = true;
            Unit hunter = unit(3);
            Main.moveTo(hunter, Main.toFixed(6), Main.toFixed(4), false);
            hunter.refreshLevel();
            // tryStepInto returns 1 for the reachable goal (6, 1), and each path entry packs x <<
            // 8 | y, so path[0] is 6 << 8 | 1 = 1537.
            assertEquals(1, Main.tryStepInto(hunter, 6, 1));
            assertEquals((6 << 8) | 1, hunter.path[0]);
            int x = 6, y = 4;
            // Walks the path from pathIndex down to 0 starting at (6, 4): each entry is one tile
            // away by Manhattan distance from the one before, and moveUnitCheck reports false for
            // it.
            for (int i = hunter.pathIndex; i >= 0; i--) {
                int px = hunter.path[i] >> 8, py = hunter.path[i] & 0xff;
                assertEquals(1, Math.abs(px - x) + Math.abs(py - y));
                long c = Main.tileCenter(px, py);
                assertFalse(Main.moveUnitCheck(hunter, px, py, (int) (c >> 32), (int) c, 0, true, false));
                x = px;
                y = py;
            }
            // A wall tile as the goal: the path ends beside it.
            assertEquals(2, Main.tryStepInto(hunter, 5, 2));
            short end = hunter.path[0];
            assertEquals(1, Math.abs((end >> 8) - 5) + Math.abs((end & 0xff) - 2));
        });
    }

    @Test
    public void groundRulesWaterHeightsStairsAndMarkedUnits() throws Exception {
        MicroEmuHarness.playLevel(0);
        MicroEmuHarness.inGame(() -> {
            Unit.passiveMode = true;
            Unit u = unit(4);
            long water = Main.tileCenter(4, 6);
            // moveUnitCheck is true for the water tile (4, 6), and for the block at (8, 6) true at
            // height 0 but false at height 4096.
            assertTrue(Main.moveUnitCheck(u, 4, 6, (int) (water >> 32), (int) water, 0, true, false));
            // A block one step high stops a unit on the ground; on the stairs the level rises toward -y.
            long block = Main.tileCenter(8, 6);
            assertTrue(Main.moveUnitCheck(u, 8, 6, (int) (block >> 32), (int) block, 0, true, false));
            assertFalse(Main.moveUnitCheck(u, 8, 6, (int) (block >> 32), (int) block, 4096, true, false));
            // On the stairs at (3, 9) the height is 0 at sub-position 65535 (0 after the shift by
            // 4) and 2048 at 32768, rising toward -y.
            assertEquals(0, Main.heightAt(3, 9, Main.terrainAt(3, 9), 65535) >> 4);
            assertEquals(2048, Main.heightAt(3, 9, Main.terrainAt(3, 9), 32768));
            // An unmarked unit does not move, and kill leaves it in the world.
            Unit idle = Unit.create((byte) 4, 2, 12, 2, 12);
            assertFalse(idle.marked);
            long before = idle.pos;
            assertFalse(idle.rotateAndMove(2, false));
            assertEquals(before, idle.pos);
            idle.kill(false);
            assertTrue(idle.linked);
            idle.marked = true;
            assertTrue(idle.rotateAndMove(2, false));
            idle.kill(false);
            assertFalse(idle.linked);
        });
    }

    @Test
    public void tileBucketsChainTheirObjectsAndEndInTheTerrain() throws Exception {
        MicroEmuHarness.playLevel(0);
        MicroEmuHarness.inGame(() -> {
            Unit.passiveMode = true;
            Unit a = Unit.create((byte) 1, 2, 12, 2, 12);
            Unit b = Unit.create((byte) 2, 2, 12, 2, 12);
            // The later unit heads the bucket at (2, 12) and has the earlier one as owner; both
            // report side 1 until the tile becomes 5, when b's side reads as stairs.
            assertSame(b, Main.objectsAt(2, 12));
            assertSame(a, b.getOwner());
            assertEquals(1, a.getSide());
            assertEquals(1, b.getSide());
            Main.setTile(2, 12, (byte) 5, true);
            assertTrue(Main.isStairs(b.getSide()));
            a.removeFromWorld();
            // Removing a leaves b without an owner, and findObject then finds a match with 2 but
            // none with 1.
            assertNull(b.getOwner());
            assertNotNull(Main.findObject(2, 12, 9, 2, -1, null, -1));
            assertNull(Main.findObject(2, 12, 9, 1, -1, null, -1));
        });
    }

    @Test
    public void anglesAndFacings() {
        // sine takes degrees and an amplitude: 90 gives 100 and 210 gives -50.
        assertEquals(100, Main.sine(90, 100));
        assertEquals(-50, Main.sine(210, 100));
        // Positions pack x in the high 32 bits and y in the low, so 1L is (0, 1) at 90 degrees and
        // -1L << 32 is (-1, 0) at 180.
        assertEquals(90, Main.angleOf(1L));
        assertEquals(180, Main.angleOf(-1L << 32));
        assertEquals(270, Main.angleOfFacing(1));
        assertEquals(1, Main.directionOf(3, -5));
        assertEquals(8, Main.directionOf(-5, 3));
        assertEquals(8, Main.rotateLeftDir(1));
        assertEquals(2, Main.rotateRightDir(1));
        assertEquals(3, Main.directionFrame(8));
        // (3, 0) lies within 4 of the origin, but (3, 4), at distance exactly 5, does not count as
        // within 5.
        assertTrue(Main.isInRange(0L, 3L << 32, 4));
        assertFalse(Main.isInRange(0L, 3L << 32 | 4L, 5));
    }
}
