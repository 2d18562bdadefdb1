/*
 * Serves two roles: a full-screen Canvas that decrypts a bundled payload, shows its splash image
 * while run counts 32 shown frames of 64 ms, then calls Main.startGame; and the base type for
 * world objects (kind 10 effects here, Fighter and Unit subclasses) that Main keeps in a 128-entry
 * slot array, per-tile buckets and a doubly linked list ordered by sortKey. placeAt, moveTo and
 * removeFromWorld keep those three structures in step, and removal fires act. Nearly every method
 * first compares a static check value with hashString of a strings entry minus elapsedMs and
 * returns a neutral default on mismatch, so results depend on paint having decoded strings.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet constructor builds the loader screen; the kind/subKind constructor builds a world
 * object, and the world-object methods do not touch loader fields such as splash, sbox or the
 * digest state.
 */
public class GameCanvas2 extends Canvas implements Runnable {
	/**
	 * True only between placeAt and removeFromWorld; findPrev and findNext skip nodes where it is
	 * false, and collidesAt ignores such objects.
	 */
	public boolean linked;
	public boolean marked;
	/**
	 * Raw list neighbours that can still point at removed objects (removeFromWorld clears prev but
	 * leaves next), so walk the list with findPrev/findNext rather than these fields.
	 */
	private GameCanvas2 prev;
	private GameCanvas2 next;
	/**
	 * Frame number at which placeAt linked the object.
	 */
	public int tick;
	/**
	 * Packed position: high 32 bits are x, low 32 bits are y, each 16.16 fixed point in tiles, so
	 * 0x38000 in the high half is x = 3.5 tiles; the low half alone is the list sort key.
	 */
	public long pos;
	/**
	 * Holds -(index+1) of the object's entry in Main.objectSlots, so slot 0 is -1 and slot 127 is
	 * -128, which still fits a byte.
	 */
	public byte slot;
	/**
	 * Non-negative values are the side itself; a negative value -(k+1) means side and owner come
	 * from Main.objectSlots[k] (see getSide and getOwner).
	 */
	public byte side;
	/**
	 * Incremented by placeAt and decremented by removeFromWorld.
	 */
	private static int activeCount;
	public boolean onScreen;
	/**
	 * Height in units where 4096 is one tile; updateScreenPos shifts it left 4 before subtracting
	 * it from y, so level 4096 lifts the sprite 24 px.
	 */
	public int level;
	public int tileX;
	public int tileY;
	public int screenX;
	public int screenY;
	/**
	 * Random value set in the constructor; drawSelf adds it to frameCounter to phase the bob of
	 * subKind 5 units.
	 */
	public int serial;
	public byte kind;
	public byte subKind;
	/**
	 * Frame counter at construction; ages in expireIfOld and drawSelf are frameCounter minus this.
	 */
	public int spawnTick;
	public int frame;
	public int lastTick;
	public int facing;
	public int stage;
	/**
	 * Filled by loadResources with 20 decimal integer strings, then rewritten in place by
	 * decodeString, one entry per paint call; the guard checks hash these decoded entries.
	 */
	static String[] strings = new String[20];
	/**
	 * 519-byte encrypted blob set up in the static block; loadResources replaces it with the
	 * decrypted body and then clears it.
	 */
	private static byte[] payload = new byte[519];
	/**
	 * Next index of strings that paint will decode; stops at 20.
	 */
	private int decodedCount = 0;
	/**
	 * Milliseconds per loader frame; run also adds exactly this much to elapsedMs per shown frame.
	 */
	private int frameDelay;
	/**
	 * run exits once elapsedMs reaches this, which is after 2048 / 64 = 32 shown frames.
	 */
	private long runLimit;
	/**
	 * Loader time counter; the guard checks subtract it, so their outcome shifts while run
	 * advances it.
	 */
	static long elapsedMs;
	private static MIDlet midlet;
	private Image splash;
	private byte version = 2;
	/**
	 * RC4 permutation set by initKey and advanced by crypt, with streamI and streamJ as its two
	 * indices.
	 */
	private final byte[] sbox = new byte[256];
	private int streamI;
	private int streamJ;
	/**
	 * SHA-1 chaining words A to E, set by resetDigest and updated by processBlock.
	 */
	private int hashA;
	private int hashB;
	private int hashC;
	private int hashD;
	private int hashE;
	/**
	 * Message length in bits already compressed; processBlock adds 512 per 64-byte block.
	 */
	private long byteCount;
	/**
	 * Bytes waiting in block that do not yet make a full 64-byte block.
	 */
	private int bufferLen;
	private byte[] block;
	private int[] schedule;
	/**
	 * 0 while loading; run raises it to 1 when the splash time ends, which stops paint's loader
	 * drawing and enables nowMillis.
	 */
	private static int loadState;
	/**
	 * Constants set in the static block; each guard compares one of these with
	 * hashString(strings[n]) - elapsedMs.
	 */
	private static int checkY;
	private static int checkZ;
	private static long checkG;
	private static int checkA;
	private static long checkH;
	private static int checkB;
	private static long checkI;
	private static long checkJ;
	private static int checkC;
	private static long checkK;
	static long checkE;
	private static int checkD;
	private static long checkL;
	private static int checkM;
	private static long checkO;
	private static int checkN;
	static long checkP;

	/**
	 * Returns the nearest earlier neighbour whose linked flag is set, recursing past removed
	 * nodes; null at the head of the list or when the guard fails.
	 */
	private GameCanvas2 findPrev() {
		if (checkK != hashString(strings[11]) - elapsedMs)
			return null;
		if (this.prev == null)
			return null;
		if (this.prev.linked)
			return this.prev;
		return ((GameCanvas2) this.prev).findPrev();
	}

	/**
	 * Mirror of findPrev over next pointers; placeAt and moveTo use it to walk forward from
	 * Main.firstObject or a neighbour.
	 */
	public final GameCanvas2 findNext() {
		if (checkO != hashString(strings[17]) - elapsedMs)
			return null;
		if (this.next == null)
			return null;

		if (((GameCanvas2) this.next).linked)
			return this.next;

		return ((GameCanvas2) this.next).findNext();
	}

	/**
	 * Inserts the object into the world: sets pos, may evict one effect when 128 objects exist,
	 * claims a slot, adds it to its tile bucket and links it before the first object whose sortKey
	 * is not smaller. Expects an object that is not yet placed.
	 */
	public final void placeAt(long position) {
		if (checkB != hashString(strings[6]) - elapsedMs)
			return;
		// Runs while linked is still false, so moveTo only stores pos and screen coordinates and
		// skips list and tile updates.
		moveTo(position);
		// At 128 objects the first kind-10 object in list order with subKind 0, 3, 4, 9, 10, 15,
		// 18 or 19 is removed to free a slot; at most one is removed, and if none matches nothing
		// is freed.
		if (Main.objectCount >= 128) {
			for (GameCanvas2 n = Main.firstObject; n != null; n = n.findNext()) {
				if ((n.kind == 10 ? ((n.subKind == 0) || (n.subKind == 3) || (n.subKind == 4)
						|| (n.subKind == 9) || (n.subKind == 10) || (n.subKind == 15) || (n.subKind == 18)
						|| (n.subKind == 19) ? 1 : 0) : 0) != 0) {
					n.removeFromWorld();
					break;
				}
			}
		}
		// Probes for a free slot. The index wraps to 0 on reaching 128.
		while (Main.objectSlots[Main.nextSlot] != null) {
			Main.nextSlot += 1;
			if (Main.nextSlot == 128)
				Main.nextSlot = 0;
		}
		// The free index stays in nextSlot, so the next search starts from here; e.g. 127 occupied
		// moves to 128 and wraps to 0.
		Main.objectSlots[Main.nextSlot] = this;
		// Encodes index 0 as -1 and 127 as -128; removeFromWorld reverses this with -(slot + 1).
		this.slot = (byte) (-(Main.nextSlot + 1));
		Main.objectCount += 1;
		Main.addToTile(this);
		GameCanvas2 cur = Main.firstObject;
		GameCanvas2 prv = null;
		// Computed once; both walks compare other objects against this key.
		int mk = this.sortKey();
		// The forward walk stops at the first object whose key is at least mk, so the new object
		// goes before any objects with an equal key.
		while ((cur != null) && (cur.sortKey() < mk)) {
			prv = cur;
			cur = cur.findNext();
		}
		// Walks back while the predecessor's key is larger; after the forward walk prv's key is
		// below mk, so this only moves when keys along the list are out of order.
		while ((prv != null) && (prv.sortKey() > mk)) {
			cur = prv;
			prv = prv.findPrev();
		}
		link(prv, this);
		link(this, cur);
		// A null predecessor means the object is now first in the list.
		if (prv == null)
			Main.firstObject = this;
		this.linked = true;
		this.tick = Main.frameCounter;
		// Subclass hook, empty here; it runs after linking, so the object is already in the list,
		// its slot and its tile.
		onPlaced();
		updateVisibility();
		activeCount += 1;
	}

	/**
	 * Sets pos and screen coordinates; when linked it also restores list order around the new key
	 * and moves the object between tile buckets if its tile changed. An unchanged position returns
	 * at once.
	 */
	public final void moveTo(long newPos) {
		if (checkZ != hashString(strings[2]) - elapsedMs)
			return;
		if (this.pos == newPos)
			return;
		long oldPos = this.pos;
		this.pos = newPos;
		updateScreenPos();
		// Unplaced objects stop here, leaving list and tile bookkeeping to placeAt.
		if (!(this.linked))
			return;
		GameCanvas2 prv = findPrev();
		GameCanvas2 nxt = this.findNext();
		int mk = this.sortKey();
		// Re-sorts only when the new key is out of order with a live neighbour; a move that keeps
		// the key between both neighbours leaves the node in place.
		if (((nxt) != null && (nxt.sortKey() < mk)) || ((prv) != null && (prv.sortKey() > mk))) {
			// The head pointer must move before unlinking, or Main.firstObject would still
			// reference this node while it is being relinked further on.
			if (this == Main.firstObject)
				Main.firstObject = this.findNext();
			// Unlinks by joining the live neighbours; this.prev and this.next keep their old
			// values until relinked below.
			link(this.findPrev(), this.findNext());
			// re-insert starting from the old neighbours
			while ((nxt != null) && (nxt.sortKey() < mk)) {
				prv = nxt;
				nxt = nxt.findNext();
			}
			while ((prv != null) && (prv.sortKey() > mk)) {
				nxt = prv;
				prv = prv.findPrev();
			}
			link(prv, this);
			link(this, nxt);
			if (prv == null)
				Main.firstObject = this;
		}
		// Tile index by shifting off the 16 fraction bits; e.g. x = 0x28000 (2.5 tiles) gives tile
		// 2. Negative coordinates first drop a further 65536, so x = -1 gives -65537 >> 16 = -2.
		int ox = (int) (oldPos >> 32);
		int tx = (ox < 0 ? ox - 65536 : ox) >> 16;
		int nx = (int) (this.pos >> 32);
		int tnx = (nx < 0 ? nx - 65536 : nx) >> 16;
		int oy = (int) oldPos;
		int ty = (oy < 0 ? oy - 65536 : oy) >> 16;
		int ny = (int) this.pos;
		int tny = (ny < 0 ? ny - 65536 : ny) >> 16;
		// The bucket changes only when the tile changes; the old tile is derived from oldPos
		// rather than from tileX/tileY.
		if ((tnx != tx) || (tny != ty)) {
			Main.removeFromTile(this, tx, ty);
			Main.addToTile(this);
		}
	}

	/**
	 * Converts pos to pixels at 24 px per tile after lifting y by level << 4. Example: x = 0x30000
	 * gives 3 * 65536 * 24 >> 16 = 72. px * 24 exceeds int range once x passes about 1365 tiles.
	 */
	public final void updateScreenPos() {
		if (checkC != hashString(strings[10]) - elapsedMs)
			return;
		int px = (int) (this.pos >> 32);
		int py = (int) this.pos - (this.level << 4);
		this.screenX = (px * 24 >> 16);
		this.screenY = (py * 24 >> 16);
	}

	/**
	 * Follows owner links through Main.objectSlots, recursing until an object with a non-negative
	 * side is found; an empty slot along the chain raises NullPointerException.
	 */
	public final byte getSide() {
		if (checkO != hashString(strings[17]) - elapsedMs)
			return 0;
		if (this.side < 0)
			return Main.objectSlots[-(this.side + 1)].getSide();
		return this.side;
	}

	/**
	 * Returns the object in the slot encoded by a negative side, or null when side is a plain
	 * value; collidesAt uses it to step along chains.
	 */
	public final GameCanvas2 getOwner() {
		if (checkB != hashString(strings[6]) - elapsedMs)
			return null;
		if (this.side >= 0) {
			return null;
		}
		return Main.objectSlots[-(this.side + 1)];
	}

	/**
	 * Undoes placeAt: tile bucket, slot, count, head pointer and list links, then calls act, so
	 * kind-10 triggers fire on removal after the object has left the list. It does not check
	 * linked, so it must only run for a placed object.
	 */
	public final void removeFromWorld() {
		if (checkA != hashString(strings[4]) - elapsedMs)
			return;
		Main.removeFromTile(this, this.tileX, this.tileY);
		// Decodes the slot index from -(slot + 1); an object never placed has slot 0, which would
		// index -1.
		Main.objectSlots[-(this.slot + 1)] = null;
		Main.objectCount -= 1;
		if (this == Main.firstObject)
			Main.firstObject = this.findNext();
		link(this.findPrev(), this.findNext());
		this.linked = false;
		// prev is cleared but next is kept, so findNext from a removed node still reaches later
		// live nodes.
		this.prev = null;
		this.act();
		activeCount -= 1;
	}

	/**
	 * Makes the pair neighbours, accepting null on either side so callers can link to the ends of
	 * the list.
	 */
	private static void link(GameCanvas2 before, GameCanvas2 after) {
		if (checkG != hashString(strings[3]) - elapsedMs)
			return;
		if (before != null)
			before.next = after;
		if (after != null)
			after.prev = before;
	}

	/**
	 * Marks the object on screen when its box overlaps the view: x spans from x - 1 tile for 2
	 * tiles, y from y - (level << 4) - 2 tiles for 3.5 tiles, against a viewWidth by viewHeight
	 * area centred on cameraX/cameraY and compared directly in the same units. Example: cameraX
	 * 0x50000, viewWidth 0x80000, x 0x8000 gives left edge 0x10000 and box -0x8000 to 0x18000, so
	 * x overlaps.
	 */
	public final void updateVisibility() {
		if (checkA != hashString(strings[4]) - elapsedMs)
			return;
		long p = this.pos;
		int h = this.level;
		boolean vis;
		// extent of the object in 16.16 fixed point
		int wpx = 131072;
		int hpx = 229376;
		int ex = (int) (p >> 32) - 65536;
		int sw = Main.cameraX - (Main.viewWidth >> 1);
		if (ex + wpx < sw) {
			vis = false;
		} else if (ex > sw + Main.viewWidth) {
			vis = false;
		} else {
			// (long) h * 65536 >> 12 equals h << 4 but cannot overflow in the multiply.
			int ey = (int) p - (int) ((long) h * 65536 >> 12) - 131072;
			int sh = Main.cameraY - (Main.viewHeight >> 1);
			if (ey > sh + Main.viewHeight)
				vis = false;
			else
				vis = ey + hpx >= sh;
		}
		this.onScreen = vis;
	}

	/**
	 * Tests a candidate position p against objects in the 3 by 3 tiles around p's tile, walking
	 * each bucket entry and the objects reached through getOwner; itself and non-solid objects are
	 * skipped. A hit needs a linked object with |dx| below the mean of both half-widths and |dy|
	 * below the mean of both half-heights, and then blocksOther(other) must agree.
	 */
	public final boolean collidesAt(long p) {
		if (checkP != hashString(strings[19]) - elapsedMs)
			return false;
		int hx = (int) (p >> 32);
		int tx = (hx < 0 ? hx - 65536 : hx) >> 16;
		int lx = (int) p;
		int ty = (lx < 0 ? lx - 65536 : lx) >> 16;
		for (int ny = ty - 1; ny <= ty + 1; ny++) {
			for (int nx = tx - 1; nx <= tx + 1; nx++) {
				GameCanvas2 other = Main.objectsAt(nx, ny);
				while (other != null) {
					if (other == this)
						other = other.getOwner();
					else if (!(other.isSolid())) {
						other = other.getOwner();
					} else {
						boolean hit = false;
						if (other.linked) {
							long od = other.pos;
							long nd = p;
							int odx = (int) (od >> 32) - (int) (nd >> 32);
							if (odx < 0)
								odx = -odx;
							// Parsed as odx < ((a + b) >> 1); two Fighters give (19660 + 19660) >>
							// 1 = 19660, about 0.3 tile.
							if (odx < this.getHalfWidth() + other.getHalfWidth() >> 1) {
								int ody = (int) other.pos - (int) p;
								if (ody < 0)
									ody = -ody;
								hit = ody < this.getHalfHeight() + other.getHalfHeight() >> 1;
							}
						}
						if (hit)
							hit = blocksOther(other);
						if (hit)
							return true;
						// The walk continues along the owner chain after a miss.
						other = other.getOwner();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Half extent along x in 16.16 tiles: 19660 (about 0.3 tile) for a Fighter, the Unit's table
	 * entry shifted left 12 (entry 4 gives 16384, a quarter tile), otherwise 49152 (0.75 tile).
	 */
	public final int getHalfWidth() {
		if (checkY != hashString(strings[0]) - elapsedMs)
			return 0;
		if ((this instanceof Fighter))
			return 19660;
		if ((this instanceof Unit)) {
			Unit u = (Unit) this;
			// typeTable rows hold typeStride entries per subKind; this reads the first entry of
			// the block, getHalfHeight the next one.
			int w = Main.typeTable[u.kind][Main.typeStride[u.kind] * u.subKind];
			return w << 12;
		}
		return 49152;
	}

	/**
	 * Same rule as getHalfWidth, using the table entry after the one read there.
	 */
	public final int getHalfHeight() {
		if (checkD != hashString(strings[14]) - elapsedMs)
			return 0;
		if ((this instanceof Fighter))
			return 19660;
		if ((this instanceof Unit)) {
			Unit u = (Unit) this;
			int h = Main.typeTable[u.kind][Main.typeStride[u.kind] * u.subKind + 1];
			return h << 12;
		}
		return 49152;
	}

	/**
	 * Builds an unplaced object; it joins the world only through placeAt.
	 */
	public GameCanvas2(byte kind, byte subKind) {
		this.kind = kind;
		this.subKind = subKind;
		this.spawnTick = Main.frameCounter;
		// Negating Integer.MIN_VALUE leaves it negative, and MIN_VALUE % MAX_VALUE is -1, so
		// serial is -1 in that one case and otherwise 0 to MAX_VALUE - 1, with MAX_VALUE itself
		// mapping to 0.
		int r = Stopwatch.random.nextInt();
		if (r < 0)
			r = -r;
		this.serial = r % Integer.MAX_VALUE;
		Stopwatch.random.nextInt();
		this.frame = 0;
		this.lastTick = Main.frameCounter;
	}

	/**
	 * Creates and places a kind-10 object, or returns null when Main.canSpawnAt rejects the
	 * position.
	 */
	public static GameCanvas2 spawn(byte subKind, long pos, int level) {
		if (checkJ != hashString(strings[9]) - elapsedMs)
			return null;
		if (!Main.canSpawnAt(pos))
			return null;
		GameCanvas2 a = new GameCanvas2((byte) 10, subKind);
		// level is set before placeAt so the screen position and visibility computed during
		// placement include it.
		a.level = level;
		a.placeAt(pos);
		return a;
	}

	public void onPlaced() {
	}

	/**
	 * Trigger behaviour for kind 10, chosen by subKind and skipped while Main.triggersDisabled or
	 * triggersPaused is set; other kinds do nothing here. removeFromWorld calls it, so each
	 * trigger runs as its object leaves the world.
	 */
	public void act() {
		if (checkM != hashString(strings[16]) - elapsedMs)
			return;
		if (this.kind == 10) {
			boolean isBridge;
			if (Main.triggersDisabled)
				return;
			if (Main.triggersPaused)
				return;
			// Sub 5 sets and sub 6 clears the gate at the object's tile.
			if (this.subKind == 5) {
				Main.setGate(this.tileX, this.tileY, true);
				return;
			}
			if (this.subKind == 6) {
				Main.setGate(this.tileX, this.tileY, false);
				return;
			}
			// Sub 11/13 turns water into a bridge tile and spawns a sub-11 object one tile ahead
			// with the same facing, so the bridge grows one tile each time such an object is
			// removed.
			if ((this.subKind == 11) || (this.subKind == 13)) {
				int tx = this.tileX;
				int ty = this.tileY;
				int df = this.facing;
				// facing is a bit mask: 1 is -y, 2 is +x, 4 is +y, 8 is -x; facing 2 gives (1, 0)
				// and facing 6 gives (1, 1).
				int dx = (((df & 2) != 0 ? 1 : 0) + ((df & 8) != 0 ? -1 : 0));
				int dy = (((df & 4) != 0 ? 1 : 0) + ((df & 1) != 0 ? -1 : 0));
				byte terrain = Main.terrainAt(tx, ty);
				byte nterrain = Main.terrainAt(tx + dx, ty + dy);
				isBridge = Main.isBridgeTile(terrain) || Main.isWaterTile(terrain);
				if (isBridge) {
					if (Main.isWaterTile(terrain)) {
						// Bridge tile id is 63 plus whole tiles of level plus 3 for movement along
						// x; level 8192 with dx = 1 gives 63 + 2 + 3 = 68.
						byte bridge = (byte) (63 + (this.level >> 12) + (dx != 0 ? 3 : 0));
						Main.setTile(tx, ty, bridge, true);
						Main.refreshTile(tx, ty);
						Main.updateNeighbors(tx, ty, true);
						// When the next tile is not water, the cell is overwritten directly in
						// Main.tiles with 61 plus the direction frame, after setTile has already
						// run.
						isBridge = Main.isWaterTile(nterrain);
						if (!(isBridge)) {
							byte b = (byte) (61 + Main.directionFrame(Main.toDirection(this.facing)));
							Main.tiles[(tx + ty * Main.mapWidth)] = b;
						}
					}
					// Checked again even when this tile was already a bridge, so an existing
					// bridge still extends into water ahead.
					isBridge = Main.isWaterTile(nterrain);
					if (isBridge) {
						tx += dx;
						ty += dy;
						GameCanvas2 step = GameCanvas2.spawn((byte) 11, Main.tileCenter(tx, ty), this.level);
						if (step != null)
							step.facing = this.facing;
					}
				}
				return;
			}
			// Sub 12/14 takes bridge work apart: a cell holding 65 is left alone, and so is a
			// negative cell whose cellData entry decodes to 65; a block tile is dropped, a bridge
			// tile reverts to its base tile, and sub 12 is spawned one tile ahead whenever the
			// tile is bridge or water. The cell is then zeroed.
			if ((this.subKind == 12) || (this.subKind == 14)) {
				int tx = this.tileX;
				int ty = this.tileY;
				byte flag = Main.tiles[(tx + ty * Main.mapWidth)];
				isBridge = flag != 65;
				if (isBridge) {
					if (flag < 0) {
						int id = -flag;
						byte bid;
						if (id < 0)
							bid = -1;
						else
							bid = (byte) ((int) ((Main.cellData[id] & 0xff00L) >> 8) - 127);
						isBridge = bid == 65;
						if (isBridge)
							return;
					}
					byte terrain = Main.terrainAt(tx, ty);
					isBridge = Main.isBlockTile(terrain);
					if (isBridge) {
						int blockId = -flag;
						// Offset of (tileHeight - 2) << 12; a height of 3 gives 4096, one tile.
						int depth = Main.tileHeight(terrain, false) - 2 << 12;
						Main.dropBlock(blockId, tx, ty, terrain, Main.tileCenter(tx, ty), depth);
						// Re-read so the bridge test below sees the terrain after the drop.
						terrain = Main.terrainAt(tx, ty);
					}

					isBridge = Main.isBridgeTile(terrain) || Main.isWaterTile(terrain);
					if (isBridge) {
						if (Main.isBridgeTile(terrain)) {
							byte baseTile = Main.baseTileAt(tx, ty);
							Main.setTile(tx, ty, baseTile, true);
							Main.refreshTile(tx, ty);
							Main.updateNeighbors(tx, ty, true);
						}
						int nx = tx + (((this.facing & 2) != 0 ? 1 : 0) + ((this.facing & 8) != 0 ? -1 : 0));
						int ny = ty + (((this.facing & 4) != 0 ? 1 : 0) + ((this.facing & 1) != 0 ? -1 : 0));
						GameCanvas2 step = GameCanvas2.spawn((byte) 12, Main.tileCenter(nx, ny), this.level);
						if (step != null)
							step.facing = this.facing;
					}
					Main.tiles[(tx + ty * Main.mapWidth)] = 0;
				}
				return;
			}
			// Sub 1 requests screen state 76 with a full redraw.
			if (this.subKind == 1) {
				Main.nextState = 76;
				Main.screenChangePending = true;
				Main.fullRedraw = true;
				return;
			}
			// Sub 16 places terrain 23 + facing on buildable ground and, unless stage is 1,
			// creates a Unit of type 3 for a horizontal facing or 4 otherwise at that tile.
			if (this.subKind == 16) {
				if (Main.isBuildable(Main.terrainAt(this.tileX, this.tileY))) {
					byte nt = (byte) (23 + this.facing);
					Main.setTile(this.tileX, this.tileY, nt, true);
					if (this.stage != 1) {
						nt = Main.isHorizontal((byte) this.facing) ? (byte) 3 : (byte) 4;
						Unit.create(nt, this.tileX, this.tileY, this.tileX, this.tileY);
					}
				}
			} else if (this.subKind == 17) {
				// Sub 17 spawns an item only when the tile has none, so repeated triggers do not
				// stack items.
				if ((Main.itemAt(this.tileX, this.tileY)) == null)
					Main.spawnItem(this.tileX, this.tileY);
			} else if (this.subKind == 20) {
				int tx = this.tileX;
				int ty = this.tileY;
				if (checkY != hashString(strings[0]) - elapsedMs)
					return;
				// collectedItem is the cell value plus 41, so a cell holding 21 yields 62; the
				// cell and its item are then cleared.
				int item = Main.tiles[tx + ty * Main.mapWidth];
				Main.collectedItem = 62 + item - 21;
				Main.tiles[tx + ty * Main.mapWidth] = 0;
				Main.clearTileItem(tx, ty);
			}
		}
	}

	public void onExpire() {
	}

	/**
	 * Refreshes visibility, then removes the object once its age in frames exceeds the lifetime
	 * from its first typeTable entry; lifetime 0 means it never expires here. Example: lifetime 30
	 * and spawnTick 100 remove it on the first call with frameCounter 131 or later, which also
	 * fires act.
	 */
	public void expireIfOld() {
		if (checkL != hashString(strings[15]) - elapsedMs)
			return;
		updateVisibility();
		int lifetime = Main.typeTable[this.kind][Main.typeStride[this.kind] * this.subKind];
		if (this.subKind == 12)
			lifetime = lifetime * 60 / 60;
		if (lifetime == 0)
			return;
		if (Main.frameCounter - this.spawnTick > lifetime)
			removeFromWorld();
	}

	/**
	 * List order key is y (the low 32 bits of pos), so the list runs in increasing y; kind 10 sub
	 * 0 is pinned last, and kind 10 sub 18 and kind 9 sub 7 first.
	 */
	private int sortKey() {
		if (checkN != hashString(strings[18]) - elapsedMs)
			return 0;
		if (this.kind == 10) {
			if (this.subKind == 0)
				return Integer.MAX_VALUE;
			if (this.subKind == 18)
				return Integer.MIN_VALUE;
		} else if (this.kind == 9) {
			if (this.subKind == 7)
				return Integer.MIN_VALUE;
		}
		return (int) this.pos;
	}

	public void onPointerDown(int x, int y) {
	}

	public void onPointerUp(int x, int y) {
	}

	/**
	 * The base result is false whatever other is, so collidesAt never reports a hit for objects of
	 * this class.
	 */
	public boolean blocksOther(GameCanvas2 other) {
		if (checkI != hashString(strings[7]) - elapsedMs)
			return false;
		return false;
	}

	/**
	 * Only subKind 16 counts as solid for collidesAt.
	 */
	public boolean isSolid() {
		if (checkH != hashString(strings[5]) - elapsedMs)
			return false;
		if (this.subKind == 16)
			return true;
		return false;
	}

	public boolean isMovable() {
		if (checkD != hashString(strings[14]) - elapsedMs)
			return false;
		return false;
	}

	/**
	 * vfx is ignored here; the object is just removed, which also fires act.
	 */
	public void kill(boolean vfx) {
		if (checkB != hashString(strings[6]) - elapsedMs)
			return;
		removeFromWorld();
	}

	/**
	 * Kind 10 objects are targetable only with subKind 16 or 17; objects of any other kind are.
	 */
	public boolean isTargetable() {
		if (checkK != hashString(strings[11]) - elapsedMs)
			return false;
		if (this.kind == 10) {
			if ((this.subKind == 17) || (this.subKind == 16))
				return true;
			return false;
		}
		return true;
	}

	/**
	 * Recomputes level from Main.heightAt using y's position inside its tile (0 to 65535), then
	 * refreshes the screen position.
	 */
	public final void refreshLevel() {
		if (checkH != hashString(strings[5]) - elapsedMs)
			return;
		byte terrain = Main.terrainAt(this.tileX, this.tileY);
		int frac = (int) this.pos & 0xFFFF;
		this.level = Main.heightAt(this.tileX, this.tileY, terrain, frac);
		updateScreenPos();
	}

	public int getDrawOffset() {
		if (checkY != hashString(strings[0]) - elapsedMs)
			return 0;
		return 3 * 32;
	}

	public int getExtraOffset() {
		if (checkP != hashString(strings[19]) - elapsedMs)
			return 0;
		return 0;
	}

	/**
	 * Draws by type: Fighters as an impact effect or a line to the active fighter, Units by
	 * subKind plus player markers, and remaining objects by subKind using age = frameCounter -
	 * spawnTick and the lifetime from typeTable.
	 */
	public final void drawSelf() {
		if (checkK != hashString(strings[11]) - elapsedMs)
			return;
		if ((this instanceof Fighter)) {
			Fighter fA = (Fighter) this;
			int sx = fA.screenX;
			int sy = fA.screenY;
			// A stopped Fighter draws an impact: targetX picks the effect image (-1 for a plain
			// burst) and targetY an optional fixed frame (-1 to use frame).
			if (fA.stopped) {
				byte sub = fA.subKind;
				int effect = fA.targetX;
				int ti = fA.spawnTick;
				byte kindId = fA.kind;
				int w = Main.typeTable[kindId][Main.typeStride[kindId] * sub];
				int age = Main.frameCounter - ti;
				if (effect == -1) {
					Main.drawBurst(sx, sy, w, age << 1, 1, 9, ti, false);
					return;
				}
				int frameOverride = fA.targetY;
				// The effect image shows only during the first half of the lifetime w.
				if (Main.effectImages[effect] != null && age < w >> 1) {
					int fr = frameOverride == -1 ? fA.frame : frameOverride;
					Main.drawSprite(Main.screen, effect, sx, sy + 12, fr);
					Main.drawSparkle(sx, sy);
				}
				Main.drawBurst(sx, sy, w, age, 5, 30, 43, true);
				// A hop sprite follows during the first three quarters; with w = 40, ww = 30 and
				// age 15 the sine angle is 15 * 180 / 30 = 90.
				int ww = w * 3 >> 2;
				if (age < ww) {
					int fp = -Main.sine(age * 180 / ww, 48);
					Main.drawSprite(Main.screen, effect == 26 ? 27 : 29, sx, sy + fp, age & 0xf);
					return;
				}
			} else {
				// A moving Fighter draws a line from its screen position to the active fighter's
				// origin, white for that fighter's first 100 frames and then switching between two
				// reds each frame.
				Graphics g = Main.screen;
				Fighter fb = (Fighter) Main.activeFighter;
				int bx = fb.originX;
				int by = fb.originY;
				if (sx != bx || sy != by) {
					g.setColor(Main.frameCounter - fb.spawnTick < 100 ? 0xffffff
							: Main.frameCounter % 2 == 0 ? 0xffaaaa : 0xff0000);
					Main.beginOverlay(g);
					Main.clipRect(g, sx - 7, sy - 7, 15, 15);
					Main.drawLine(g, sx, sy, bx, by);
					// Heading between 45 and 135 exclusive (mod 180) thickens the line with
					// x-offset copies, otherwise with y-offset copies; heading 270 gives 90 and
					// takes the x branch.
					int hd = fb.heading % 180;
					if (hd > 45 && hd < 135) {
						Main.drawLine(g, sx + 1, sy, bx + 1, by);
						Main.drawLine(g, sx - 1, sy, bx - 1, by);
					} else {
						Main.drawLine(g, sx, sy + 1, bx, by + 1);
						Main.drawLine(g, sx, sy - 1, bx, by - 1);
					}
					Main.endOverlay(g);
				}
			}
			return;
		}
		if ((this instanceof Unit)) {
			Unit unit = (Unit) this;
			byte sub = unit.subKind;
			int t1 = unit.screenX;
			int t2 = unit.screenY;
			if (sub == 1) {
				Main.drawUnit(unit);
				if (unit.state == 23)
					Main.drawSprite(Main.screen, 17, t1, t2 - 36, 0);
			} else if (sub == 2) {
				Main.drawUnit(unit);
				if (unit.state == 23)
					Main.drawSprite(Main.screen, 17, t1, t2 - 36, 1);
			} else if (unit.isArmed()) {
				Main.drawUnit(unit);
				// Armed units show sprite 17 frame 1 when alerted, otherwise frame 0 in states 44,
				// 48, 50 or 23.
				if (Main.isAlerted(unit)) {
					Main.drawSprite(Main.screen, 17, t1, t2 - 36, 1);
				} else if ((unit.state == 44) || (unit.state == 48) || (unit.state == 50) || (unit.state == 23)) {
					Main.drawSprite(Main.screen, 17, t1, t2 - 36, 0);
				}
			} else if (sub == 0) {
				Main.drawSprite(Main.screen, 33, unit.screenX, unit.screenY,
						Main.directionFrame(unit.facing2));
				if (unit.state == 16)
					Main.drawSparkle(t1, t2);
			} else if (sub == 8) {
				Main.drawSprite(Main.screen, 34, unit.screenX, unit.screenY,
						unit.moving ? unit.frame : 1);
				if (unit.state == 0)
					Main.drawSprite(Main.screen, 17, t1, t2 - 36, 1);
				// Drawing advances the animation of a moving sub 8 unit, so its frame rate follows
				// draw calls.
				if (unit.moving)
					unit.nextAnimationFrame();
			} else if (sub == 6) {
				// Draws a 24 by 72 region of image 25 chosen by the spawn tile; spawn tile (2, 3)
				// reads from (48, 24).
				long sp = unit.spawnPosition;
				int spx = (int) (sp >> 32);
				int spy = (int) unit.spawnPosition;
				int gx = (spx < 0 ? spx - 65536 : spx) >> 16;
				int gy = (spy < 0 ? spy - 65536 : spy) >> 16;
				Main.drawImageRegion(unit.screenX, unit.screenY, 25, 0, gx * 24,
						gy * 24 - 48, 24, 72, -1, -1);
			} else if (sub == 7) {
				// Sub 7 draws only when currentStep is non-zero, clipped to a 24 by 48 box whose
				// top depends on the side; the caller's clip is saved and restored around it.
				if (unit.currentStep != 0) {
					Graphics g = Main.screen;
					int clipX = g.getClipX();
					int clipY = g.getClipY();
					int clipWidth = g.getClipWidth();
					int clipHeight = g.getClipHeight();
					boolean m = Main.isPlayerSide(unit.getSide());
					int cx = unit.screenX - 12;
					int cy = ((int) unit.spawnPosition * 24 >> 16) + 12 - (unit.initialLayer * 24 >> 12)
							- (m ? 48 : 24);
					Main.clipRect(g, cx, cy, 24, 48);
					Main.drawBase(g, m, unit.screenX - 12, unit.screenY - 12);
					Main.drawSprite(g, 24, unit.screenX, unit.screenY, 0);
					Main.drawSprite(g, 23, unit.screenX, unit.screenY + 24, 0);
					Main.setClip(g, clipX, clipY, clipWidth, clipHeight);
				}
			} else if (sub == 5) {
				GameCanvas2 u = unit;
				Graphics g = Main.screen;
				// hx bobs with frameCounter, phased by serial so units do not move in step; the
				// shadow ellipse widens and the sprite shifts with it.
				int hx = Main.sine((Main.frameCounter + u.serial) / 3, 5);
				int hfx = u.screenX;
				int hfy = u.screenY;
				g.setColor(0x222222);
				g.fillArc(hfx - 11 - (hx >> 1) + 1, hfy, 22 + hx - 3, 7 + (hx >> 1), 0, 360);
				Main.drawTileSprite(hfx, hfy + hx - 12, u.tileX, u.tileY, u.getSide(), 58, 0, 22, 0);
			}
			// Player markers: state 18 shows sprite 17; a pending command (sub 0, no menu open) or
			// a pending target (sub 1) blinks sprite 18, changing frame every 2 frames; otherwise
			// an active hint bounces sprite 0 above the unit, except on the first and last hints.
			if (Main.player == unit) {
				if (unit.state == 18) {
					Main.drawSprite(Main.screen, 17, t1, t2 - 36, 1);
					return;
				}
				if ((Main.pendingCommand != -1) && (sub == 0) && (Main.menuState == 0)) {
					Main.drawSprite(Main.screen, 18, t1, t2 - 40, Main.frameCounter / 2 % 2);
					return;
				}
				if ((sub == 1) && (Main.pendingTarget != Long.MIN_VALUE)) {
					Main.drawSprite(Main.screen, 18, t1, t2 - 40, Main.frameCounter / 2 % 2);
					return;
				}
				if (Main.hintStartTime != -1) {
					int elapsed = Main.frameCounter - Main.hintStartTime;
					Unit infoUnit = unit;
					if ((Main.hintIndex == 0) || (Main.hintIndex == Main.hintCount - 1))
						return;
					int shift = 0;
					if (infoUnit.subKind != 0) {
						byte dir = infoUnit.facing2;
						// Units with a non-zero subKind nudge the hint 1 px toward an x-facing.
						shift = ((dir & 2) != 0 ? 1 : 0) + ((dir & 8) != 0 ? -1 : 0);
					}
					int hintX = infoUnit.screenX + shift;
					int bounce = Main.sine(elapsed >> 1, 5);
					int offsetY = infoUnit.screenY - (bounce < 0 ? -bounce : bounce);
					offsetY -= 32;
					Main.drawSprite(Main.screen, 0, hintX, offsetY, 0);
				}
			}
			return;
		}
		// Remaining objects: t3 is the lifetime from typeTable and amt the age in frames; subKinds
		// 15 and 19 divide by t3, so they need a non-zero lifetime.
		byte sub = this.subKind;
		int span = this.spawnTick;
		int dir = this.facing;
		int t1 = this.screenX;
		int t2 = this.screenY;
		byte r = this.kind;
		int t3 = Main.typeTable[r][Main.typeStride[r] * sub];
		int amt = Main.frameCounter - span;
		if (sub == 0) {
			Main.drawBurst(t1, t2, t3, amt, 5, 30, 43, false);
			return;
		}
		if (sub == 18) {
			Main.drawRing(t1, t2, t3, amt, true);
			return;
		}
		if (sub == 4) {
			Main.drawBurst(t1, t2, t3, amt, 1, 9, span, false);
			return;
		}
		Graphics g;
		int sprite;
		int px;
		int py;
		int fc;
		// Sub 15 and 19 set up a single sprite drawn after the chain; every other handled subKind
		// returns early, and unknown subKinds draw nothing.
		if (sub == 15) {
			g = Main.screen;
			sprite = dir == 3 ? 27 : 29;
			px = t1;
			// The angle runs from 0 to 180 over the lifetime, arcing the sprite up and back;
			// sprite 27 when facing is 3, else 29.
			py = t2 - Main.sine(180 * amt / t3, 48);
			fc = amt;
		} else {
			if (sub == 1) {
				Main.drawBurst(t1, t2, t3, amt, 5, 40, 43, true);
				return;
			}
			if (sub == 5) {
				Main.drawBeam(t1, t2, 24, 48, t3, amt, 0xccff66, -1, false, false);
				return;
			}
			if (sub == 6) {
				Main.drawBeam(t1, t2, 24, 24, t3, amt, Main.palette[1], -1, false, false);
				return;
			}
			if (sub == 8) {
				Main.drawWave(t1, t2, t3, amt, true);
				return;
			}
			if (sub == 7) {
				Main.drawWave(t1, t2, t3, amt, false);
				return;
			}
			if (sub == 9) {
				Main.drawArrow(t1, t2, t3, amt, dir, true);
				return;
			}
			if (sub == 10) {
				Main.drawArrow(t1, t2, t3, amt, dir, false);
				return;
			}
			if (sub == 16) {
				Main.drawMarker(this, t1, t2, t3, amt, true);
				return;
			}
			if (sub == 17) {
				Main.drawMarker(this, t1, t2, t3, amt, false);
				return;
			}
			if (sub == 20) {
				Main.drawBeam(t1, t2, 24, 24, t3, amt, Main.frameCounter % 5 == 0 ? 0xffffff : 0x00ddff, 0x00aacc,
						true, true);
				return;
			}
			if (sub == 21) {
				Main.drawRing(t1, t2, t3, amt, false);
				return;
			}
			if (sub != 19)
				return;
			g = Main.screen;
			sprite = 19;
			// Sub 19 also drifts in x as its angle goes from 90 to 180.
			px = t1 + Main.sine(90 + 90 * amt / t3, 12);
			py = t2 - Main.sine(180 * amt / t3, 96);
			fc = Main.frameCounter;
		}
		// Frame index is the counter divided by Main.frameDivisor, which must be non-zero.
		Main.drawSprite(g, sprite, px, py, fc / Main.frameDivisor);
	}

	/**
	 * Loader paint: while loadState is 0 it decodes one strings entry per call until all 20 are
	 * done, clears the screen to black and centres the splash. From loadState 1 on it draws
	 * nothing.
	 */
	public void paint(Graphics g) {
		if (loadState < 1) {
			if (decodedCount < 20) {
				// Decoding here, spread over frames, turns the loaded numbers into the form the
				// guard checks hash; 20 entries take 20 of the 32 splash frames.
				strings[decodedCount] = decodeString(strings[decodedCount]);
				decodedCount++;
			}
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xFFFFFF);
			if (splash != null) {
				g.drawImage(splash, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			return;
		}
	}

	/**
	 * RC4 key schedule over sbox; bytes are signed, but & 0xFF keeps j in 0 to 255 with the same
	 * result as unsigned arithmetic. Resets both stream indices.
	 */
	private void initKey(byte[] key) {
		int i;
		for (i = 0; i < 256; i++) {
			sbox[i] = (byte) i;
		}
		int j = 0;
		for (i = 0; i < 256; i++) {
			j = (j + sbox[i] + key[i % key.length]) & 0xFF;
			byte tmp = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = tmp;
		}
		streamI = 0;
		streamJ = 0;
	}

	/**
	 * Hash of the string's default-encoding bytes, read from last to first: h = h * 147 ^ b
	 * starting at 0x93, with b sign-extended. Example: "A" gives 147 * 147 = 21609, then 21609 ^
	 * 65 = 21544. A null string throws before the try.
	 */
	static final int hashString(String s) {
		byte[] bytes = s.getBytes();
		int hash = 0x93;
		try {
			for (int i = bytes.length; i > 0; i--) {
				hash = hash * 147 ^ bytes[i - 1];
			}
		} catch (Exception e) {
		}
		return hash;
	}

	/**
	 * Wall-clock time only while loadState is exactly 1, after run has finished the splash; 0
	 * before that.
	 */
	public static long nowMillis() {
		if (loadState == 1) {
			return System.currentTimeMillis();
		}
		return 0;
	}

	/**
	 * Each char c at index i becomes (c - 1) ^ i, e.g. char 66 at index 2 becomes 65 ^ 2 = 67.
	 * Applying it twice does not restore the input, so paint must decode each entry exactly once.
	 */
	private static String decodeString(String s) {
		char[] buf = new char[s.length()];
		s.getChars(0, s.length(), buf, 0);
		int key = 0;
		for (int i = 0; i < buf.length; i++) {
			buf[i] = (char) ((buf[i] - 1) ^ key++);
		}
		return new String(buf);
	}

	/**
	 * RC4 keystream XOR from src to dst, continuing from streamI/streamJ so successive calls act
	 * as one stream; (sbox[i] + sbox[j]) & 0xFF gives the right index despite signed bytes.
	 */
	private void crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		int i = streamI;
		int j = streamJ;
		for (int n = 0; n < len; n++) {
			i = (i + 1) & 0xFF;
			j = (j + sbox[i]) & 0xFF;
			byte tmp = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = tmp;
			dst[dstOff + n] = (byte) (src[srcOff + n] ^ sbox[(sbox[i] + sbox[j]) & 0xFF]);
		}
		streamI = i;
		streamJ = j;
	}

	/**
	 * SHA-1 initial values; also allocates the 64-byte block and 80-word schedule that
	 * finishDigest drops, so it must run before each new digest.
	 */
	private final void resetDigest() {
		hashA = 0x67452301;
		hashB = 0xEFCDAB89;
		hashC = 0x98BADCFE;
		hashD = 0x10325476;
		hashE = 0xC3D2E1F0;
		byteCount = 0;
		bufferLen = 0;
		hashE = 0xC3D2E1F0;
		block = new byte[64];
		schedule = new int[80];
	}

	/**
	 * Big-endian store of value at off.
	 */
	private static void writeInt(byte[] dst, int off, int value) {
		dst[off] = (byte) (value >> 24);
		dst[off + 1] = (byte) (value >>> 16);
		dst[off + 2] = (byte) (value >>> 8);
		dst[off + 3] = (byte) value;
	}

	/**
	 * SHA-1 compression of one 64-byte block at srcOff: big-endian words, schedule expansion with
	 * a 1-bit rotate, four 20-round stages, then the results added into hashA to hashE.
	 */
	private void processBlock(byte[] src, int srcOff) {
		int sha1Round;
		int[] w = schedule;
		int i = 0;
		int off = srcOff;
		while (i < 16) {
			w[i] = (src[off] << 24) | ((src[off + 1] & 0xFF) << 16)
					| ((src[off + 2] & 0xFF) << 8) | (src[off + 3] & 0xFF);
			i++;
			off += 4;
		}
		for (i = 16; i < 80; i++) {
			sha1Round = w[(i - 3)] ^ w[(i - 8)] ^ w[(i - 14)] ^ w[(i - 16)];
			w[i] = (sha1Round << 1) | (sha1Round >>> 31);
		}
		int a = hashA;
		int b = hashB;
		int c = hashC;
		int d = hashD;
		int e = hashE;
		for (i = 0; i < 20; i++) {
			// b ^ 0xFFFFFFFF is ~b, giving the choose function of the first stage.
			sha1Round = ((a << 5) | (a >>> 27)) + ((b & c) | ((b ^ 0xFFFFFFFF) & d))
					+ e + w[i] + 0x5A827999;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = sha1Round;
		}
		for (i = 20; i < 40; i++) {
			sha1Round = ((a << 5) | (a >>> 27))
					+ (b ^ c ^ d) + e + w[i] + 0x6ED9EBA1;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = sha1Round;
		}
		for (i = 40; i < 60; i++) {
			sha1Round = ((a << 5) | (a >>> 27))
					+ ((b & c) | (b & d) | (c & d)) + e + w[i] + 0x8F1BBCDC;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = sha1Round;
		}
		for (i = 60; i < 80; i++) {
			sha1Round = ((a << 5) | (a >>> 27))
					+ (b ^ c ^ d) + e + w[i] + 0xCA62C1D6;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = sha1Round;
		}
		hashA += a;
		hashB += b;
		hashC += c;
		hashD += d;
		hashE += e;
		byteCount += 512;
	}

	/**
	 * Pads and finishes: 0x80 marker, zeros to byte 56, then the bit length as two big-endian
	 * ints. Example: 15 buffered bytes give v = 120 and one final block; 56 or more buffered bytes
	 * need an extra block. If the digest was already finished it returns the current words
	 * unpadded.
	 */
	private final byte[] finishDigest() {
		byte[] out;
		byte fileHash = 0;
		out = new byte[20];
		if (block != null) {
			long v = bufferLen;
			v = byteCount + (v << 3);
			int i = bufferLen;
			// (byte) (0 - 128) is 0x80, the padding marker.
			block[i++] = (byte) (fileHash - 128);
			if (i > 56) {
				while (i < 64) {
					block[i++] = 0;
				}
				processBlock(block, 0);
				i = 0;
			}
			while (i < 56) {
				block[i++] = 0;
			}
			writeInt(block, 56, (int) (v >> 32));
			writeInt(block, 60, (int) v);
			processBlock(block, 0);
			block = null;
			schedule = null;
		}
		writeInt(out, 0, hashA);
		writeInt(out, 4, hashB);
		writeInt(out, 8, hashC);
		writeInt(out, 12, hashD);
		writeInt(out, 16, hashE);
		return out;
	}

	/**
	 * Tops up a partly filled block first, compresses whole 64-byte blocks straight from buf, and
	 * keeps the remainder; e.g. bufferLen 7 plus 16 bytes leaves bufferLen 23.
	 */
	private void updateDigest(byte[] buf, int off, int len) {
		if (bufferLen > 0) {
			int space = 64 - bufferLen;
			if (len >= space) {
				System.arraycopy(buf, off, block, bufferLen, space);
				processBlock(block, 0);
				bufferLen = 0;
				off += space;
				len -= space;
			}
		}
		while (len >= 64) {
			processBlock(buf, off);
			off += 64;
			len -= 64;
		}
		System.arraycopy(buf, off, block, bufferLen, len);
		bufferLen += len;
	}

	/**
	 * Big-endian read of 4 bytes, each masked to 0 to 255.
	 */
	private static int readInt(byte[] buf, int off) {
		return ((buf[off] & 0xFF) << 24) | ((buf[(off + 1)] & 0xFF) << 16)
				| ((buf[(off + 2)] & 0xFF) << 8) | (buf[(off + 3)] & 0xFF);
	}

	// Decrypts the bundled payload and checks its SHA-1 digest.
	private byte[] loadPayload() {
		// Layout: byte 0 must equal version, bytes 1 to 7 are mixed into the key, and the rest is
		// encrypted. The RC4 key is the SHA-1 of bytes 1 to 7 followed by a 16-byte key built from
		// two decoded literals.
		try {
			byte[] key = new byte[16];
			System.arraycopy(decodeString("fah33e43").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("g6gca858").getBytes(), 0, key, 8, 8);
			byte[] data = payload;
			int n = data.length;
			if (n < 36 || data[0] != version) {
				throw new IllegalArgumentException();
			}
			resetDigest();
			updateDigest(data, 1, 7);
			updateDigest(key, 0, key.length);
			initKey(finishDigest());
			// For the 519-byte payload this gives 511 decrypted bytes, whose last 20 must equal
			// the SHA-1 of the 8 header bytes plus the first 491 decrypted ones.
			byte[] plain = new byte[n - 8];
			crypt(data, 8, plain, 0, n - 8);
			resetDigest();
			updateDigest(data, 0, 8);
			updateDigest(plain, 0, n - 20 - 8);
			byte[] expected = finishDigest();
			for (int i = 0; i < 20; i++) {
				if (expected[i] != plain[(n - 20 - 8 + i)]) {
					throw new IllegalArgumentException();
				}
			}
			// Decrypted body: a length int, a format int that must be -1, then data; 519 - 36 =
			// 483 bytes are copied into a len-byte array, so len below 483 throws. Any failure
			// ends in the catch and returns null.
			int len = readInt(plain, 0);
			int zf = readInt(plain, 4);
			data = new byte[len];
			if (zf == -1) {
				System.arraycopy(plain, 8, data, 0, n - 8 - 20 - 8);
				return data;
			}
			throw new IllegalArgumentException();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Reads the first 80 bytes of the body as 20 big-endian ints stored as decimal strings (bytes
	 * 00 00 01 00 give "256") and builds the splash from the remaining bytes; any failure,
	 * including a null payload, destroys the MIDlet.
	 */
	private void loadResources() {
		try {
			payload = loadPayload();
			int off = 0;
			for (int i = 0; i < strings.length; i++) {
				strings[i] = "" + (((payload[off] & 0xFF) << 24)
						| ((payload[(off + 1)] & 0xFF) << 16)
						| ((payload[(off + 2)] & 0xFF) << 8)
						| (payload[(off + 3)] & 0xFF));
				off += 4;
			}
			splash = Image.createImage(payload, 80, payload.length - 80);
			payload = null;
			if (splash == null) {
				midlet.notifyDestroyed();
			}
			return;
		} catch (Exception e) {
		}
		payload = null;
		midlet.notifyDestroyed();
	}

	/**
	 * Loader entry point: resources load before the canvas becomes current, so paint already has
	 * splash to draw; run is not started here.
	 */
	public GameCanvas2(MIDlet m) {
		frameDelay = 64;
		runLimit = 2048;
		elapsedMs = 0;
		midlet = m;
		loadResources();
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * Repaints each frame while shown and sleeps out the rest of frameDelay; elapsedMs grows by
	 * frameDelay per shown frame whether or not it slept, so the loop ends after 32 shown frames.
	 * It then sets loadState to 1 and calls Main.startGame, ignoring exceptions.
	 */
	public void run() {
		while (elapsedMs < runLimit) {
			if (isShown()) {
				long start = System.currentTimeMillis();
				repaint();
				serviceRepaints();
				int remain = (int) (System.currentTimeMillis() - start);
				if (remain < frameDelay) {
					try {
						Thread.sleep(frameDelay - remain);
					} catch (Exception e) {
					}
					elapsedMs += frameDelay;
				} else {
					elapsedMs += frameDelay;
				}
			}
		}
		loadState++;
		try {
			((Main) midlet).startGame();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the inverse of a guard: false when checkB matches hashString(strings[6]) -
	 * elapsedMs, true otherwise.
	 */
	public static boolean isRunning() {
		if (checkB == hashString(strings[6]) - elapsedMs)
			return false;
		return true;
	}

	/**
	 * Same inverse test using checkE and strings[13].
	 */
	public static boolean isEnabled() {
		if (checkE == hashString(strings[13]) - elapsedMs)
			return false;
		return true;
	}

	static {
		// Runs at class load, before any constructor, so the payload bytes are in place before
		// loadResources reads them.
		loadState = 0;
		// Byte 0 matches version 2; the layout of the remaining bytes is described in loadPayload.
		payload[0] = 2;
		payload[1] = 62;
		payload[2] = -69;
		payload[3] = 78;
		payload[4] = -41;
		payload[5] = -104;
		payload[6] = -55;
		payload[7] = 28;
		payload[8] = 17;
		payload[9] = 88;
		payload[10] = -71;
		payload[11] = 121;
		payload[12] = 48;
		payload[13] = 26;
		payload[14] = -74;
		payload[15] = -76;
		payload[16] = -45;
		payload[17] = -26;
		payload[18] = -90;
		payload[19] = -10;
		payload[20] = -89;
		payload[21] = 53;
		payload[22] = -79;
		payload[23] = 15;
		payload[24] = -79;
		payload[25] = -9;
		payload[26] = 18;
		payload[27] = -102;
		payload[28] = 91;
		payload[29] = 110;
		payload[30] = 48;
		payload[31] = 120;
		payload[32] = 88;
		payload[33] = 58;
		payload[34] = -109;
		payload[35] = -121;
		payload[36] = -82;
		payload[37] = 86;
		payload[38] = -96;
		payload[39] = 22;
		payload[40] = 19;
		payload[41] = 120;
		payload[42] = 115;
		payload[43] = -4;
		payload[44] = -72;
		payload[45] = 41;
		payload[46] = 19;
		payload[47] = -47;
		payload[48] = 2;
		payload[49] = 117;
		payload[50] = -46;
		payload[51] = 36;
		payload[52] = 94;
		payload[53] = -94;
		payload[54] = 119;
		payload[55] = -117;
		payload[56] = -31;
		payload[57] = 116;
		payload[58] = 84;
		payload[59] = 32;
		payload[60] = 100;
		payload[61] = 109;
		payload[62] = -111;
		payload[63] = -77;
		payload[64] = 55;
		payload[65] = -73;
		payload[66] = -105;
		payload[67] = -98;
		payload[68] = -51;
		payload[69] = 1;
		payload[70] = 125;
		payload[71] = -104;
		payload[72] = 32;
		payload[73] = 122;
		payload[74] = 55;
		payload[75] = 63;
		payload[76] = -22;
		payload[77] = 87;
		payload[78] = 3;
		payload[79] = -44;
		payload[80] = -94;
		payload[81] = 73;
		payload[82] = 112;
		payload[83] = -31;
		payload[84] = 14;
		payload[85] = 54;
		payload[86] = 34;
		payload[87] = 126;
		payload[88] = -35;
		payload[89] = 51;
		payload[90] = -99;
		payload[91] = -90;
		payload[92] = -101;
		payload[93] = 5;
		payload[94] = 67;
		payload[95] = 22;
		payload[96] = 46;
		payload[97] = 4;
		payload[98] = 38;
		payload[99] = 33;
		payload[100] = -61;
		payload[101] = -23;
		payload[102] = 115;
		payload[103] = 105;
		payload[104] = 61;
		payload[105] = 98;
		payload[106] = 48;
		payload[107] = 120;
		payload[108] = -108;
		payload[109] = -42;
		payload[110] = -98;
		payload[111] = -45;
		payload[112] = -25;
		payload[113] = -112;
		payload[114] = -88;
		payload[115] = 124;
		payload[116] = 14;
		payload[117] = 102;
		payload[118] = -110;
		payload[119] = 59;
		payload[120] = 26;
		payload[121] = 115;
		payload[122] = 38;
		payload[123] = -15;
		payload[124] = 3;
		payload[125] = -13;
		payload[126] = -19;
		payload[127] = -74;
		payload[128] = 119;
		payload[129] = -112;
		payload[130] = 83;
		payload[131] = -107;
		payload[132] = 48;
		payload[133] = -6;
		payload[134] = -31;
		payload[135] = -20;
		payload[136] = 41;
		payload[137] = -22;
		payload[138] = -96;
		payload[139] = -22;
		payload[140] = 15;
		payload[141] = 35;
		payload[142] = 8;
		payload[143] = 18;
		payload[144] = -28;
		payload[145] = -99;
		payload[146] = -116;
		payload[147] = 69;
		payload[148] = -112;
		payload[149] = -93;
		payload[150] = 102;
		payload[151] = 3;
		payload[152] = 67;
		payload[153] = 32;
		payload[154] = -28;
		payload[155] = -80;
		payload[156] = 71;
		payload[157] = -4;
		payload[158] = -35;
		payload[159] = 50;
		payload[160] = 19;
		payload[161] = 36;
		payload[162] = -58;
		payload[163] = 110;
		payload[164] = 104;
		payload[165] = -83;
		payload[166] = 48;
		payload[167] = -116;
		payload[168] = 85;
		payload[169] = 56;
		payload[170] = -12;
		payload[171] = -103;
		payload[172] = 54;
		payload[173] = -28;
		payload[174] = 111;
		payload[175] = -24;
		payload[176] = 71;
		payload[177] = -73;
		payload[178] = -19;
		payload[179] = -55;
		payload[180] = 104;
		payload[181] = -107;
		payload[182] = 34;
		payload[183] = 121;
		payload[184] = -23;
		payload[185] = -99;
		payload[186] = -77;
		payload[187] = -55;
		payload[188] = -120;
		payload[189] = -15;
		payload[190] = -63;
		payload[191] = 92;
		payload[192] = 16;
		payload[193] = 11;
		payload[194] = -50;
		payload[195] = 18;
		payload[196] = -82;
		payload[197] = -70;
		payload[198] = -3;
		payload[199] = 59;
		payload[200] = 89;
		payload[201] = 90;
		payload[202] = 87;
		payload[203] = -18;
		payload[204] = 9;
		payload[205] = 123;
		payload[206] = 115;
		payload[207] = -57;
		payload[208] = -79;
		payload[209] = 51;
		payload[210] = -26;
		payload[211] = -3;
		payload[212] = -26;
		payload[213] = 80;
		payload[214] = 112;
		payload[215] = 61;
		payload[216] = -20;
		payload[217] = -26;
		payload[218] = 126;
		payload[219] = -49;
		payload[220] = -91;
		payload[221] = 126;
		payload[222] = 64;
		payload[223] = -11;
		payload[224] = 84;
		payload[225] = 4;
		payload[226] = -22;
		payload[227] = -3;
		payload[228] = -23;
		payload[229] = 6;
		payload[230] = -101;
		payload[231] = 13;
		payload[232] = 32;
		payload[233] = 20;
		payload[234] = 79;
		payload[235] = 4;
		payload[236] = -33;
		payload[237] = -32;
		payload[238] = -97;
		payload[239] = -38;
		payload[240] = -73;
		payload[241] = -51;
		payload[242] = 77;
		payload[243] = -35;
		payload[244] = -2;
		payload[245] = -127;
		payload[246] = -84;
		payload[247] = 126;
		payload[248] = -41;
		payload[249] = 69;
		payload[250] = 44;
		payload[251] = 51;
		payload[252] = 8;
		payload[253] = -10;
		payload[254] = 78;
		payload[255] = 43;
		payload[256] = 10;
		payload[257] = 14;
		payload[258] = 62;
		payload[259] = 80;
		payload[260] = 29;
		payload[261] = 80;
		payload[262] = 74;
		payload[263] = 51;
		payload[264] = -86;
		payload[265] = -59;
		payload[266] = 124;
		payload[267] = -10;
		payload[268] = -53;
		payload[269] = 22;
		payload[270] = 64;
		payload[271] = -68;
		payload[272] = 110;
		payload[273] = 48;
		payload[274] = 61;
		payload[275] = 127;
		payload[276] = 7;
		payload[277] = 29;
		payload[278] = 26;
		payload[279] = 127;
		payload[280] = -65;
		payload[281] = 115;
		payload[282] = -16;
		payload[283] = 55;
		payload[284] = 76;
		payload[285] = -68;
		payload[286] = -86;
		payload[287] = 12;
		payload[288] = -95;
		payload[289] = -113;
		payload[290] = -91;
		payload[291] = -81;
		payload[292] = 46;
		payload[293] = -66;
		payload[294] = -41;
		payload[295] = -102;
		payload[296] = -14;
		payload[297] = -2;
		payload[298] = -58;
		payload[299] = 53;
		payload[300] = 59;
		payload[301] = 113;
		payload[302] = 125;
		payload[303] = 6;
		payload[304] = -116;
		payload[305] = -102;
		payload[306] = 102;
		payload[307] = -34;
		payload[308] = 74;
		payload[309] = -66;
		payload[310] = 20;
		payload[311] = 76;
		payload[312] = 34;
		payload[313] = 120;
		payload[314] = -42;
		payload[315] = 73;
		payload[316] = 54;
		payload[317] = -94;
		payload[318] = 105;
		payload[319] = 106;
		payload[320] = -43;
		payload[321] = -100;
		payload[322] = -118;
		payload[323] = -73;
		payload[324] = 74;
		payload[325] = 73;
		payload[326] = -105;
		payload[327] = 31;
		payload[328] = 29;
		payload[329] = -123;
		payload[330] = 64;
		payload[331] = -67;
		payload[332] = -101;
		payload[333] = -115;
		payload[334] = -53;
		payload[335] = 116;
		payload[336] = 32;
		payload[337] = 76;
		payload[338] = -101;
		payload[339] = 95;
		payload[340] = -94;
		payload[341] = 99;
		payload[342] = -120;
		payload[343] = -126;
		payload[344] = 15;
		payload[345] = -103;
		payload[346] = 54;
		payload[347] = -106;
		payload[348] = -40;
		payload[349] = 117;
		payload[350] = -29;
		payload[351] = 82;
		payload[352] = -79;
		payload[353] = 33;
		payload[354] = 113;
		payload[355] = -58;
		payload[356] = -42;
		payload[357] = -41;
		payload[358] = 88;
		payload[359] = 7;
		payload[360] = -9;
		payload[361] = 124;
		payload[362] = 25;
		payload[363] = -69;
		payload[364] = 48;
		payload[365] = 113;
		payload[366] = -14;
		payload[367] = -84;
		payload[368] = -31;
		payload[369] = 88;
		payload[370] = 83;
		payload[371] = -90;
		payload[372] = 58;
		payload[373] = -60;
		payload[374] = -99;
		payload[375] = 90;
		payload[376] = 60;
		payload[377] = 72;
		payload[378] = 76;
		payload[379] = 83;
		payload[380] = -101;
		payload[381] = 59;
		payload[382] = -11;
		payload[383] = -88;
		payload[384] = 90;
		payload[385] = 48;
		payload[386] = 46;
		payload[387] = 14;
		payload[388] = 75;
		payload[389] = 5;
		payload[390] = 73;
		payload[391] = -50;
		payload[392] = -7;
		payload[393] = -103;
		payload[394] = 88;
		payload[395] = -61;
		payload[396] = 8;
		payload[397] = -44;
		payload[398] = 112;
		payload[399] = -127;
		payload[400] = 91;
		payload[401] = 113;
		payload[402] = -39;
		payload[403] = -105;
		payload[404] = 40;
		payload[405] = 31;
		payload[406] = -86;
		payload[407] = -8;
		payload[408] = 16;
		payload[409] = -77;
		payload[410] = -22;
		payload[411] = -37;
		payload[412] = 126;
		payload[413] = 2;
		payload[414] = 44;
		payload[415] = -97;
		payload[416] = -67;
		payload[417] = 22;
		payload[418] = 117;
		payload[419] = -22;
		payload[420] = 115;
		payload[421] = 27;
		payload[422] = 2;
		payload[423] = -107;
		payload[424] = -19;
		payload[425] = 32;
		payload[426] = 99;
		payload[427] = 67;
		payload[428] = 11;
		payload[429] = 123;
		payload[430] = -100;
		payload[431] = 20;
		payload[432] = 31;
		payload[433] = -47;
		payload[434] = 96;
		payload[435] = -52;
		payload[436] = 122;
		payload[437] = -12;
		payload[438] = 6;
		payload[439] = 16;
		payload[440] = -57;
		payload[441] = 106;
		payload[442] = 101;
		payload[443] = 10;
		payload[444] = -49;
		payload[445] = 94;
		payload[446] = -100;
		payload[447] = -62;
		payload[448] = 13;
		payload[449] = 55;
		payload[450] = -83;
		payload[451] = -19;
		payload[452] = -70;
		payload[453] = -109;
		payload[454] = -16;
		payload[455] = -67;
		payload[456] = 119;
		payload[457] = -43;
		payload[458] = -76;
		payload[459] = 90;
		payload[460] = 60;
		payload[461] = 8;
		payload[462] = -91;
		payload[463] = 123;
		payload[464] = -63;
		payload[465] = 11;
		payload[466] = -78;
		payload[467] = 94;
		payload[468] = 62;
		payload[469] = 22;
		payload[470] = -95;
		payload[471] = 124;
		payload[472] = -17;
		payload[473] = 70;
		payload[474] = -66;
		payload[475] = -27;
		payload[476] = 52;
		payload[477] = 16;
		payload[478] = 115;
		payload[479] = -38;
		payload[480] = 118;
		payload[481] = 74;
		payload[482] = -66;
		payload[483] = 79;
		payload[484] = 127;
		payload[485] = 12;
		payload[486] = -36;
		payload[487] = -64;
		payload[488] = -7;
		payload[489] = 58;
		payload[490] = 36;
		payload[491] = -25;
		payload[492] = -9;
		payload[493] = 115;
		payload[494] = -104;
		payload[495] = -81;
		payload[496] = -127;
		payload[497] = -66;
		payload[498] = 39;
		payload[499] = -96;
		payload[500] = 29;
		payload[501] = 72;
		payload[502] = 32;
		payload[503] = 94;
		payload[504] = 83;
		payload[505] = -55;
		payload[506] = -63;
		payload[507] = -107;
		payload[508] = 42;
		payload[509] = 55;
		payload[510] = 25;
		payload[511] = 44;
		payload[512] = -96;
		payload[513] = -28;
		payload[514] = 104;
		payload[515] = -125;
		payload[516] = 53;
		payload[517] = -87;
		payload[518] = -85;
		// Guard constants, each paired with one strings index in the checks; checkA and checkD
		// hold the same value.
		checkY = -1867857405;
		checkZ = 3172692;
		checkG = 337966546;
		checkA = 1788025160;
		checkH = 1333439271;
		checkB = -72193853;
		checkI = 2041371898;
		checkJ = 163930757;
		checkC = -1620181059;
		checkK = -664336614;
		checkE = -1249893607;
		checkD = 1788025160;
		checkL = -1480140048;
		checkM = 408513641;
		checkO = 815846602;
		checkN = 19526;
		checkP = 456141970;
	}
}
