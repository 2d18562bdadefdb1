import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It starts the loader (GameCanvas2), then builds the game: the state table run, the
 * screens that GameCanvas draws, the world (map, objects, units, fighters), resources and texts.
 */
public final class Main extends MIDlet implements Runnable {
	public static Main instance;
	public static final Object lock = new Object();
	/** The main stopwatch: every screen time and key time is read from its elapsed. */
	public static final Stopwatch timer = new Stopwatch(null);
	public static GameCanvas canvas;
	/** Milliseconds per frame of the game loop; the world advances one tick per frame. */
	public static int tickLength = 50;
	private static Thread loop;
	private static boolean quit;

	public int language = 0;
	public int languageCount = 6;
	/** The /$check list, read once at start; null when the build carries none. */
	public byte[] checkTable;

	// ------------------------------------------------------------------ lifecycle

	public Main() {
		instance = this;
	}

	protected void startApp() {
		// After pauseApp the paused screen waits for the left soft key, as after hideNotify.
		if (loop != null)
			return;
		GameCanvas2 loader = new GameCanvas2(this);
		loop = new Thread(loader);
		// The loader's frames run only while it is shown, so its thread starts once the display
		// has made it current.
		Display.getDisplay(this).callSerially(new Runnable() {
			public void run() {
				loop.start();
			}
		});
	}

	protected void pauseApp() {
		synchronized (lock) {
			pauseGame();
		}
	}

	protected void destroyApp(boolean unconditional) {
		quit = true;
	}

	/** Called by the loader once its 32 frames have run. */
	public void startGame() {
		synchronized (lock) {
			timer.resume();
			checkTable = readResource("/$check");
			loadTables();
			loadTexts();
			canvas = new GameCanvas();
			loadSet(0);
			gotoState(0);
		}
		Display.getDisplay(this).setCurrent(canvas);
		run();
	}

	/** The game loop: one repaint each tickLength ms. */
	public void run() {
		while (!quit) {
			long start = System.currentTimeMillis();
			canvas.repaint();
			canvas.serviceRepaints();
			long spent = System.currentTimeMillis() - start;
			if (spent < tickLength) {
				try {
					Thread.sleep(tickLength - spent);
				} catch (InterruptedException e) {
				}
			}
		}
		notifyDestroyed();
	}

	// ------------------------------------------------------------------ data files

	public static byte[] readResource(String name) {
		try {
			InputStream in = Main.class.getResourceAsStream(name);
			if (in == null)
				return null;
			byte[] buf = new byte[1024];
			int len = 0;
			int n;
			while ((n = in.read(buf, len, buf.length - len)) > 0) {
				len += n;
				if (len == buf.length) {
					byte[] bigger = new byte[len * 2];
					System.arraycopy(buf, 0, bigger, 0, len);
					buf = bigger;
				}
			}
			in.close();
			byte[] out = new byte[len];
			System.arraycopy(buf, 0, out, 0, len);
			return out;
		} catch (Exception e) {
			return null;
		}
	}

	/** Lines of a UTF-8 text resource, without blank lines and '#' comments. */
	static Vector readLines(String name) {
		Vector lines = new Vector();
		byte[] data = readResource(name);
		if (data == null)
			return lines;
		String all;
		try {
			all = new String(data, "UTF-8");
		} catch (Exception e) {
			all = new String(data);
		}
		int start = 0;
		while (start < all.length()) {
			int end = all.indexOf('\n', start);
			if (end < 0)
				end = all.length();
			String line = all.substring(start, end).trim();
			if (line.length() > 0 && line.charAt(0) != '#')
				lines.addElement(line);
			start = end + 1;
		}
		return lines;
	}

	/** Whitespace separated integers of a line, after its first word when skipFirst. */
	static int[] parseInts(String line, boolean skipFirst) {
		Vector parts = new Vector();
		int i = 0;
		while (i < line.length()) {
			while (i < line.length() && line.charAt(i) <= ' ')
				i++;
			int j = i;
			while (j < line.length() && line.charAt(j) > ' ')
				j++;
			if (j > i)
				parts.addElement(line.substring(i, j));
			i = j;
		}
		int first = skipFirst ? 1 : 0;
		int[] out = new int[parts.size() - first];
		for (int n = 0; n < out.length; n++)
			out[n] = Integer.parseInt((String) parts.elementAt(n + first));
		return out;
	}

	/**
	 * /tables holds the state table (table 0: one row per state; table 1: transitions; table 2:
	 * menu items), the type table (per kind) and the terrain classes, each row "name v v v".
	 */
	static void loadTables() {
		Vector lines = readLines("/tables");
		Vector[] states = { new Vector(), new Vector(), new Vector() };
		Vector kind9 = new Vector();
		Vector kind10 = new Vector();
		Vector images = new Vector();
		terrainFlags = new int[128];
		terrainHeights = new int[128];
		for (int n = 0; n < lines.size(); n++) {
			String line = (String) lines.elementAt(n);
			int[] v = parseInts(line, true);
			if (line.startsWith("state "))
				states[0].addElement(v);
			else if (line.startsWith("on "))
				states[1].addElement(v);
			else if (line.startsWith("item "))
				states[2].addElement(v);
			else if (line.startsWith("unit "))
				kind9.addElement(v);
			else if (line.startsWith("effect "))
				kind10.addElement(v);
			else if (line.startsWith("terrain ")) {
				// terrain firstId lastId height flags
				for (int t = v[0]; t <= v[1]; t++) {
					terrainHeights[t] = v[2];
					terrainFlags[t] = v[3];
				}
			} else if (line.startsWith("goals ")) {
				levelGoals = v;
			} else if (line.startsWith("image ")) {
				images.addElement(v);
			}
		}
		imageTable = new int[images.size() * 2];
		for (int r = 0; r < images.size(); r++)
			System.arraycopy((int[]) images.elementAt(r), 0, imageTable, r * 2, 2);
		stateTable = new int[3][];
		stateColumns = new int[3];
		for (int t = 0; t < 3; t++) {
			// Table 0 is indexed by state: row r sits at r * columns whatever order the file has.
			int cols = ((int[]) states[t].elementAt(0)).length - (t == 0 ? 1 : 0);
			stateColumns[t] = cols;
			int rows = states[t].size();
			if (t == 0) {
				rows = 0;
				for (int r = 0; r < states[0].size(); r++)
					rows = Math.max(rows, ((int[]) states[0].elementAt(r))[0] + 1);
			}
			stateTable[t] = new int[rows * cols];
			for (int r = 0; r < states[t].size(); r++) {
				int[] row = (int[]) states[t].elementAt(r);
				if (t == 0)
					System.arraycopy(row, 1, stateTable[0], row[0] * cols, cols);
				else
					System.arraycopy(row, 0, stateTable[t], r * cols, cols);
			}
		}
		selection = new int[stateTable[0].length / stateColumns[0]];
		typeTable = new int[11][];
		typeStride = new int[11];
		Vector[] kinds = { kind9, kind10 };
		for (int k = 0; k < 2; k++) {
			int stride = ((int[]) kinds[k].elementAt(0)).length - 1;
			int[] rows = new int[kinds[k].size() * stride];
			for (int r = 0; r < kinds[k].size(); r++) {
				int[] row = (int[]) kinds[k].elementAt(r);
				System.arraycopy(row, 1, rows, row[0] * stride, stride);
			}
			typeTable[9 + k] = rows;
			typeStride[9 + k] = stride;
		}
	}

	// ------------------------------------------------------------------ texts

	private static String[] baseTexts = new String[0];
	private static String[][] languageTexts;

	/** /texts: "id text" for every language, "id@lang text" where a language has its own. */
	static void loadTexts() {
		Vector lines = readLines("/texts");
		int max = 0;
		for (int n = 0; n < lines.size(); n++) {
			String line = (String) lines.elementAt(n);
			int id = Integer.parseInt(line.substring(0, textIdEnd(line)));
			max = Math.max(max, id + 1);
		}
		baseTexts = new String[max];
		languageTexts = new String[instance.languageCount][max];
		for (int n = 0; n < lines.size(); n++) {
			String line = (String) lines.elementAt(n);
			int end = textIdEnd(line);
			int id = Integer.parseInt(line.substring(0, end));
			int space = line.indexOf(' ');
			String text = space < 0 ? "" : line.substring(space + 1);
			// "\n" in the file stands for a line break, as texts are one line each.
			int br;
			while ((br = text.indexOf("\\n")) >= 0)
				text = text.substring(0, br) + "\n" + text.substring(br + 2);
			if (line.charAt(end) == '@')
				languageTexts[Integer.parseInt(line.substring(end + 1, space))][id] = text;
			else
				baseTexts[id] = text;
		}
	}

	private static int textIdEnd(String line) {
		int end = 0;
		while (end < line.length() && line.charAt(end) >= '0' && line.charAt(end) <= '9')
			end++;
		return end;
	}

	/** The text of an id in the chosen language; null for an id with no text. */
	public static String getText(int id) {
		if (id < 0 || id >= baseTexts.length)
			return null;
		String own = languageTexts[instance.language][id];
		return own != null ? own : baseTexts[id];
	}

	/** Item index of a list separated by sep; the whole list when it has fewer items. */
	public static String splitItem(String list, int index, char sep) {
		int start = 0;
		for (int i = 0; i < index; i++) {
			int next = list.indexOf(sep, start);
			if (next < 0)
				return list;
			start = next + 1;
		}
		int end = list.indexOf(sep, start);
		return list.substring(start, end < 0 ? list.length() : end);
	}

	// ------------------------------------------------------------------ the state table

	/** Table 0: one row per state; table 1: transitions; table 2: menu items. */
	public static int[][] stateTable;
	public static int[] stateColumns;
	public static int state;
	public static int nextState = -1;
	public static int stateStart;
	public static int stateEnd;
	public static boolean stateDrawn;
	public static boolean enterActionDone;
	public static boolean displayModeSet;
	public static boolean screenChangePending;
	public static int runState;
	public static int lastPaintTime;
	public static boolean forceRedraw;
	public static boolean fullRedraw;
	public static boolean fullRedrawPending;
	public static int[] selection;
	public static int navigationMode;
	public static PagedText animation;

	// columns of a state row besides those GameCanvas reads (0 enter action, 1 display mode, 3
	// redraw, 6 action each frame)
	static final int COL_DURATION = 2, COL_LEFT = 4, COL_RIGHT = 5, COL_TEXT = 7;
	// events besides 33 (timeout), 34 (any key) and -gameKey: 100 + soft key command
	static final int EVENT_SOFTKEY = 100;
	// actions
	static final int ACT_START_LEVEL = 1, ACT_WORLD_TICK = 2, ACT_QUIT = 3, ACT_LANGUAGE_UP = 4,
			ACT_LANGUAGE_DOWN = 5, ACT_SOUND = 6, ACT_NEXT_LEVEL = 7, ACT_MENU_SET = 8,
			ACT_BONUS = 9, ACT_SCROLL = 10;

	static int stateValue(int col) {
		return stateTable[0][stateColumns[0] * state + col];
	}

	public static void gotoState(int s) {
		state = s;
		nextState = -1;
		screenChangePending = false;
		stateStart = timer.elapsed;
		int duration = stateValue(COL_DURATION);
		stateEnd = duration > 0 ? stateStart + duration : Integer.MAX_VALUE;
		stateDrawn = false;
		enterActionDone = false;
		displayModeSet = false;
		animation = null;
		navigationMode = menuItemCount(s) > 0 ? 1 : 0;
		if (selection[s] >= menuItemCount(s))
			selection[s] = 0;
		requestRepaint(true);
	}

	/** Runs the transition of the current state for an event; false when it has none. */
	public static boolean dispatchEvent(int event) {
		int[] t = stateTable[1];
		int cols = stateColumns[1];
		for (int r = 0; r < t.length; r += cols) {
			if (t[r] == state && t[r + 1] == event) {
				follow(t[r + 3], t[r + 2]);
				return true;
			}
		}
		return false;
	}

	/** Runs an action, then goes to the target (-1: none) unless the action changed the state. */
	static void follow(int action, int target) {
		int from = state;
		runAction(action);
		if (target >= 0 && state == from && nextState < 0)
			gotoState(target);
	}

	/**
	 * Soft key commands: 0 the left soft key, 1 the right; 5 (left, when the state has no left
	 * key) chooses the selected menu item; 3 (right, when the state has none) is back (event 103).
	 */
	public static boolean handleSoftKey(int key) {
		// "More": the left soft key shows the text box's next page.
		if (key == 0 && moreToShow()) {
			animation.advancePage();
			return true;
		}
		if (key == 5) {
			if (menuItemCount(state) == 0)
				return false;
			chooseMenuItem();
			return true;
		}
		return dispatchEvent(EVENT_SOFTKEY + key);
	}

	public static void runAction(int action) {
		switch (action) {
		case ACT_START_LEVEL:
			loadLevel(currentLevel);
			break;
		case ACT_WORLD_TICK:
			worldTick();
			break;
		case ACT_QUIT:
			quit = true;
			break;
		case ACT_LANGUAGE_UP:
			instance.language = (instance.language + instance.languageCount - 1) % instance.languageCount;
			requestRepaint(true);
			break;
		case ACT_LANGUAGE_DOWN:
			instance.language = (instance.language + 1) % instance.languageCount;
			requestRepaint(true);
			break;
		case ACT_SOUND:
			soundOff = !soundOff;
			requestRepaint(true);
			break;
		case ACT_NEXT_LEVEL:
			// After the last level the game's result follows.
			currentLevel++;
			if (currentLevel >= levelGoals.length) {
				currentLevel = 0;
				nextState = 18;
			}
			break;
		case ACT_MENU_SET:
			if (resourceSet != 0)
				loadSet(0);
			break;
		case ACT_BONUS:
			showBonus = totalScore > 0;
			break;
		case ACT_SCROLL:
			// Scenes pan slowly and shake a little around their scroll position.
			scrollX = (timer.elapsed - stateStart) / 40;
			scrollY = (timer.elapsed - stateStart) / 80;
			scrollOffset[0] = sine(timer.elapsed / 4, 2);
			scrollOffset[1] = sine(timer.elapsed / 3, 2);
			break;
		default:
			break;
		}
	}

	/**
	 * Display modes 0..3 pick the text box of the state: 0 pages split at "{p}" (PagedText), 1
	 * line by line, auto-scrolling when the text is prefixed with "{s}" (LineKeyHandler), 2 page
	 * by page with a held key repeating (PageKeyHandler), 3 a page revealed letter by letter
	 * (LineScroller). markerStyle is the style of the "more" marker.
	 */
	public static void setDisplayMode(int mode, int markerStyle) {
		int id = stateValue(COL_TEXT);
		// The result text (18) is followed by one per result.
		String text = getText(id == 18 ? id + resultIndex : id);
		if (text == null)
			return;
		PagedText box = mode == 1 ? new LineKeyHandler()
				: mode == 2 ? new PageKeyHandler() : mode == 3 ? (PagedText) new LineScroller() : new PagedText();
		if (text.startsWith("{s}")) {
			box.prefixed = mode == 1;
			text = text.substring(3);
		}
		box.configure((long) TEXT_W << 16 | TEXT_H, 0, 1, markerStyle);
		animation = box;
		box.setText(text);
		requestRepaint(true);
	}

	public static void onAnimationStep() {
		// The help's first page has the header; later pages name their page.
		helpSelection = PagedText.pageIndex > 0 ? PagedText.pageIndex : -1;
		// A reveal or scroll in progress keeps the screen redrawn.
		if (animation.autoScroll || animation instanceof LineScroller)
			requestRepaint(false);
	}

	public static void requestRepaint(boolean full) {
		forceRedraw = true;
		if (full)
			fullRedrawPending = true;
	}

	/** Soft key labels follow the text box: "more" while text follows. */
	public static void updateButtons() {
		requestRepaint(true);
	}

	/** The text box shows its "more" marker: text follows that the left soft key shows. */
	static boolean moreToShow() {
		return animation != null && animation.getMarkerStyle() != -128;
	}

	public static String leftSoftkeyLabel() {
		if (moreToShow())
			return getText(T_MORE);
		String s = getText(stateValue(COL_LEFT));
		return s == null ? "" : s;
	}

	public static String rightSoftkeyLabel() {
		String s = getText(stateValue(COL_RIGHT));
		return s == null ? "" : s;
	}

	// ------------------------------------------------------------------ menus

	static int menuItemCount(int s) {
		int[] t = stateTable[2];
		int count = 0;
		for (int r = 0; r < t.length; r += stateColumns[2])
			if (t[r] == s)
				count++;
		return count;
	}

	/** Row offset in table 2 of item i of the current state. */
	static int menuItem(int i) {
		int[] t = stateTable[2];
		for (int r = 0; r < t.length; r += stateColumns[2])
			if (t[r] == state && i-- == 0)
				return r;
		return -1;
	}

	static void chooseMenuItem() {
		int r = menuItem(selection[state]);
		if (r < 0)
			return;
		follow(stateTable[2][r + 3], stateTable[2][r + 2]);
	}

	/** Facing bits of the direction game keys held: 1 up, 2 right, 4 down, 8 left. */
	public static int directionKeys() {
		int keys = 0;
		if ((gameKeysDown & 1L << Canvas.UP) != 0)
			keys |= 1;
		if ((gameKeysDown & 1L << Canvas.RIGHT) != 0)
			keys |= 2;
		if ((gameKeysDown & 1L << Canvas.DOWN) != 0)
			keys |= 4;
		if ((gameKeysDown & 1L << Canvas.LEFT) != 0)
			keys |= 8;
		return keys;
	}

	/** The selection moved by delta; it wraps around when wrap is set, else it stops at the ends. */
	public static int moveSelection(int current, int mode, boolean wrap, int delta) {
		int count = menuItemCount(state);
		if (count == 0 || mode == 0)
			return current;
		int next = current + delta;
		if (wrap)
			return (next % count + count) % count;
		return next < 0 ? 0 : next >= count ? count - 1 : next;
	}

	public static void select(int index) {
		selection[state] = index;
		playSound(1);
		requestRepaint(true);
	}

	// ------------------------------------------------------------------ keys

	public static long keysDown, keysReleased, specialKeysDown, specialKeysReleased;
	public static long gameKeysDown, gameKeysReleased;
	private static long handledGameKeys;
	public static int keyPressTick;
	public static int lastKeyPressTime;
	public static int lastKeyReleaseTime;
	public static long lastPressTime;
	private static int pendingKey;
	public static int typedCode = -1;

	/** The game action of a key; the clear key (-8) stays -8. */
	public static int toGameKey(int keyCode) {
		if (keyCode == -8)
			return -8;
		try {
			return canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	/**
	 * Polled on every paint and on each key press (true consumes the key): a pending screen
	 * change, the text box's up and down keys and, on the playfield, the player's walk.
	 */
	public static boolean processInput() {
		if (nextState >= 0)
			gotoState(nextState);
		long fresh = gameKeysDown & ~handledGameKeys;
		handledGameKeys = gameKeysDown;
		if (animation != null && (fresh & (1L << Canvas.UP | 1L << Canvas.DOWN)) != 0) {
			pendingKey = (fresh & 1L << Canvas.UP) != 0 ? 1 : 4;
			lastPressTime = 0;
			return true;
		}
		if (state == 8 && runState != 2 && player != null && player.state == 1 && player.marked) {
			int keys = directionKeys();
			// One axis at a time: the last direction pressed wins over one still held.
			int dir = (keys & player.facing2) != 0 ? player.facing2
					: (keys & 1) != 0 ? 1 : (keys & 4) != 0 ? 4 : (keys & 8) != 0 ? 8 : (keys & 2) != 0 ? 2 : 0;
			if (dir != 0) {
				if (!player.tryRotate(dir, true, true))
					player.moving = false;
				return (fresh & 0x66L) != 0;
			}
			player.moving = false;
		}
		return false;
	}

	/** The pending up (1) or down (4) key once; a key held 800 ms repeats until lastPressTime is reset. */
	public static int pollKey() {
		int now = timer.elapsed;
		int key = pendingKey;
		pendingKey = 0;
		if (key == 0 && lastPressTime != 0 && now - lastPressTime >= 800) {
			key = (gameKeysDown & 1L << Canvas.UP) != 0 ? 1 : (gameKeysDown & 1L << Canvas.DOWN) != 0 ? 4 : 0;
		}
		if (key != 0)
			lastPressTime = now;
		return key;
	}

	/** Button 5 (fire) shoots on the playfield or chooses a menu item; 4 (clear) goes back. */
	public static boolean pressButton(int button) {
		if (button == 5) {
			if (state == 8 && player != null && player.state == 1 && runState != 2) {
				// The shot is the player's pending command for a few ticks.
				if (Fighter.create(player, player.getTargetPoint(), angleOfFacing(player.facing2), 28672, false, true) != null) {
					pendingCommand = button;
					lastEventTick = frameCounter;
				}
				return true;
			}
			return handleSoftKey(5);
		}
		return handleSoftKey(1);
	}

	/** Codes typed as '*', digits, '#': a level's number picks that level in the level menu. */
	public void enterCode(int code) {
		if (state == 34 && code >= 1 && code <= levelGoals.length) {
			currentLevel = code - 1;
			requestRepaint(true);
		}
	}

	public static void pauseGame() {
		if (runState == 2 || canvas == null)
			return;
		savedRunState = runState;
		runState = 2;
		menuState = 1;
		timer.pause();
		requestRepaint(true);
	}

	public static void resumeGame() {
		if (runState != 2)
			return;
		runState = savedRunState;
		menuState = 0;
		timer.resume();
		requestRepaint(true);
	}

	private static int savedRunState;

	// ------------------------------------------------------------------ layout and screens

	// text ids
	static final int T_MORE = 30, T_HEADER = 31, T_LEVEL_NAME = 35, T_SCORE = 40, T_GOAL = 41,
			T_TOTAL = 42, T_SOUND = 43, T_RESOURCE = 100;
	static final int TEXT_X = 10, TEXT_Y = 44, TEXT_W = 220, TEXT_H = 230;

	public static Graphics screen;
	public static int clipDepth;
	public static int[] clipStack = new int[64];
	public static int clipX, clipY, clipWidth, clipHeight;
	/** Colours: 0 backdrop, 1 light, 2 text, 3 highlight, 4 panel, 5 frame. */
	public static int[] palette = { 0x222233, 0x66ccff, 0xffffff, 0xffcc00, 0x334455, 0x556699 };
	private static Font font = fontOf(0);
	public static int[] flickerCells = new int[40];
	public static int lastFlickerTime;
	public static int scrollX, scrollY;
	public static int[] scrollOffset = new int[2];
	public static int helpSelection = -1;
	public static Image[] splashImages = new Image[2];
	public static int splashIndex;
	public static int splashStart;
	public static boolean introSoundPlayed;
	public static boolean showBonus;

	public static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	/** Pushes the current box and makes the packed box x<<48|y<<32|w<<16|h, moved by dx, dy, current. */
	public static void beginLayout(long box, int dx, int dy) {
		clipStack[clipDepth++] = clipX;
		clipStack[clipDepth++] = clipY;
		clipStack[clipDepth++] = clipWidth;
		clipStack[clipDepth++] = clipHeight;
		clipX = (int) (box >> 48 & 0xffff) + dx;
		clipY = (int) (box >> 32 & 0xffff) + dy;
		clipWidth = (int) (box >> 16 & 0xffff);
		clipHeight = (int) (box & 0xffff);
		screen.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static void endLayout() {
		clipHeight = clipStack[--clipDepth];
		clipWidth = clipStack[--clipDepth];
		clipY = clipStack[--clipDepth];
		clipX = clipStack[--clipDepth];
		screen.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/** Style 0 is the small plain font, 1 bold. */
	public static void setTextStyle(int style) {
		font = fontOf(style);
	}

	static Font fontOf(int style) {
		return Font.getFont(Font.FACE_SYSTEM, style == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
				style == 1 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
	}

	/** Text in the layout box at a MIDP anchor (VCENTER is placed by hand); colour 0 text, 1 highlight. */
	public static void drawLayoutText(int colour, String text, int anchor) {
		if (text == null)
			return;
		if ((anchor & Graphics.VCENTER) != 0 && (anchor & (Graphics.LEFT | Graphics.RIGHT)) != 0) {
			// A soft key label clears its box, as it may be drawn over the last frame.
			screen.setColor(0);
			screen.fillRect(clipX, clipY, clipWidth, clipHeight);
		}
		screen.setFont(font);
		screen.setColor(palette[colour == 1 ? 3 : 2]);
		int x = (anchor & Graphics.LEFT) != 0 ? clipX + 2
				: (anchor & Graphics.RIGHT) != 0 ? clipX + clipWidth - 2 : clipX + clipWidth / 2;
		int y = (anchor & Graphics.VCENTER) != 0 ? clipY + (clipHeight - font.getHeight()) / 2 : clipY;
		screen.drawString(text, x, y, (anchor & ~Graphics.VCENTER) | Graphics.TOP);
	}

	/** The "more" marker: a small arrow pointing down in the packed box. */
	public static void drawLayoutElement(int style, long box) {
		int x = (int) (box >> 48 & 0xffff), y = (int) (box >> 32 & 0xffff);
		int w = (int) (box >> 16 & 0xffff), h = (int) (box & 0xffff);
		screen.setClip(0, 0, 240, 320);
		screen.setColor(palette[style == 0 ? 3 : 1]);
		screen.fillTriangle(x, y, x + w, y, x + w / 2, y + h);
	}

	public static void clearScreen() {
		screen.setClip(0, 0, 240, 320);
		screen.setColor(0);
		screen.fillRect(0, 0, 240, 320);
	}

	public static void drawBackdrop(long box, int style) {
		int x = (int) (box >> 48 & 0xffff), y = (int) (box >> 32 & 0xffff);
		screen.setClip(x, y, (int) (box >> 16 & 0xffff), (int) (box & 0xffff));
		screen.setColor(palette[style == 0 ? 0 : 4]);
		screen.fillRect(x, y, (int) (box >> 16 & 0xffff), (int) (box & 0xffff));
		if (effectImages[IMG_BACKDROP] != null)
			screen.drawImage(effectImages[IMG_BACKDROP], x, y, Graphics.TOP | Graphics.LEFT);
		screen.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/** Header n: a title bar at the top of the screen with text T_HEADER + n. */
	public static void drawHeader(int n) {
		screen.setClip(0, 0, 240, 320);
		screen.setColor(palette[4]);
		screen.fillRect(0, 10, 240, 26);
		setTextStyle(1);
		screen.setFont(font);
		screen.setColor(palette[3]);
		String title = getText(T_HEADER + n);
		if (title != null)
			screen.drawString(title, 120, 12, Graphics.TOP | Graphics.HCENTER);
		setTextStyle(0);
		screen.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/** A part of the title's logo over its row of 20 flickering cells (part 64: cells 0..19, 65: 20..39). */
	public static void drawLogoPart(Graphics g, int image, int x, int y) {
		int first = image == 64 ? 0 : 20;
		for (int i = 0; i < 20; i++) {
			int level = flickerCells[first + i] * 8;
			g.setColor(level << 16 | level << 8 | level + 64);
			g.fillRect(x - 100 + i * 10, y + 20, 9, 4);
		}
		if (effectImages[image] != null)
			g.drawImage(effectImages[image], x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	static void drawSoftKeys() {
		beginLayout(1690086818316320L, 0, 0);
		drawLayoutText(0, leftSoftkeyLabel(), 6);
		endLayout();
		beginLayout(33778234163331104L, 0, 0);
		drawLayoutText(0, rightSoftkeyLabel(), 10);
		endLayout();
	}

	/**
	 * A menu of the current state's items. The header bar slides in over appearTime ms; the items
	 * slide out to the right over vanishTime ms (-1: no slide).
	 */
	public static void drawMenu(String title, boolean backdrop, boolean compact, boolean header, boolean softKeys,
			boolean frame, boolean items, int appearTime, int vanishTime, boolean bold) {
		if (backdrop)
			drawBackdrop(15728960L, 0);
		int t = timer.elapsed - stateStart;
		if (header) {
			int drop = appearTime > 0 && t < appearTime ? 36 - 36 * t / appearTime : 0;
			beginLayout((long) 10 << 32 | (long) 240 << 16 | 26, 0, -drop);
			screen.setColor(palette[4]);
			screen.fillRect(0, 10 - drop, 240, 26);
			setTextStyle(1);
			drawLayoutText(1, title != null ? title : getText(T_HEADER), 3);
			setTextStyle(0);
			endLayout();
		}
		int count = menuItemCount(state);
		int step = compact ? 20 : 28;
		int top = 160 - count * step / 2;
		int shift = vanishTime > 0 ? 240 * (t < vanishTime ? t : vanishTime) / vanishTime : 0;
		if (frame && count > 0) {
			screen.setClip(0, 0, 240, 320);
			drawFrame(30 + shift, top - 6, 180, count * step + 12, 0, palette[5]);
		}
		if (items) {
			setTextStyle(bold ? 1 : 0);
			for (int i = 0; i < count; i++) {
				int r = menuItem(i);
				String label = getText(stateTable[2][r + 1]);
				if (stateTable[2][r + 3] == ACT_SOUND)
					label = label + ": " + splitItem(getText(T_SOUND), soundOff ? 1 : 0, ',');
				beginLayout((long) (30 + shift) << 48 | (long) (top + i * step) << 32 | (long) 180 << 16 | step, 0, 0);
				if (i == selection[state]) {
					screen.setColor(palette[5]);
					screen.fillRect(clipX, clipY + 2, clipWidth, clipHeight - 4);
				}
				drawLayoutText(i == selection[state] ? 1 : 0, label, 3);
				endLayout();
			}
			setTextStyle(0);
		}
		if (softKeys)
			drawSoftKeys();
	}

	/** The lines of the shown text box at x, y: pages, scroll offset and letter by letter reveal. */
	static void drawTextBox(int x, int y) {
		PagedText box = animation;
		if (box == null)
			return;
		screen.setClip(x, y, TEXT_W, TEXT_H);
		int lineY = y + PagedText.lineIndex + 1 + (box.prefixed ? PagedText.skipCount : 0);
		int offset = PagedText.textOffset;
		int style = -1;
		for (int i = 0; i < PagedText.linesOnPage; i++) {
			int line = PagedText.pageIndex + i;
			int len = PagedText.lineLengths[line];
			if (len < 0)
				break;
			style = lineStyle(style, PagedText.text, offset, box.headingStyle, box.textStyle);
			int shown = len;
			if (box instanceof LineScroller)
				shown = line < PagedText.revealLine ? len : line == PagedText.revealLine ? PagedText.charProgress : 0;
			String s = lineText(PagedText.text, offset, shown);
			setTextStyle(style);
			screen.setFont(font);
			screen.setColor(palette[style == 1 ? 3 : 2]);
			screen.drawString(s, x, lineY, Graphics.TOP | Graphics.LEFT);
			lineY += lineHeight(style);
			offset += len;
		}
		setTextStyle(0);
		screen.setClip(clipX, clipY, clipWidth, clipHeight);
		if (box.getMarkerStyle() != -128)
			drawLayoutElement(box.getMarkerStyle(), 30681936399040518L);
	}

	/** A line's characters without its style marker, page marker and line break. */
	static String lineText(String text, int offset, int len) {
		String s = text.substring(offset, Math.min(text.length(), offset + len));
		if (s.startsWith("{h}"))
			s = s.substring(3);
		int p = s.indexOf("{p}");
		if (p >= 0)
			s = s.substring(0, p) + s.substring(p + 3);
		return s.replace('\n', ' ');
	}

	/** The style of the line at offset: headingStyle for a "{h}" heading line, else textStyle. */
	public static int lineStyle(int previous, String text, int offset, int headingStyle, int textStyle) {
		return text.startsWith("{h}", offset) ? headingStyle : textStyle;
	}

	/** The height of a line of the style. */
	public static int lineHeight(int style) {
		return fontOf(style).getHeight() + 2;
	}

	/**
	 * How many characters of the line at offset fit the width: it ends after a line break or a
	 * "{p}" marker, else after the last whole word that fits.
	 */
	public static int lineLength(int style, int width, String text, int offset) {
		Font f = fontOf(style);
		int start = text.startsWith("{h}", offset) ? offset + 3 : offset;
		int lastBreak = -1;
		int w = 0;
		for (int i = start; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n')
				return i + 1 - offset;
			if (text.startsWith("{p}", i))
				return i + 3 - offset;
			w += f.charWidth(c);
			if (c == ' ')
				lastBreak = i + 1;
			if (w > width)
				return (lastBreak > start ? lastBreak : Math.max(i, start + 1)) - offset;
		}
		return text.length() - offset;
	}

	public static void drawTextScreen(String text) {
		drawBackdrop(15728960L, 0);
		drawHeader(0);
		if (animation != null)
			drawTextBox(TEXT_X, TEXT_Y);
		else if (text != null)
			drawWrapped(text, TEXT_Y);
		drawSoftKeys();
	}

	/** Plain word-wrapped text, for screens that show a text without a text box. */
	static void drawWrapped(String text, int y) {
		screen.setClip(0, 0, 240, 320);
		screen.setFont(font);
		screen.setColor(palette[2]);
		int offset = 0;
		while (offset < text.length() && y < 280) {
			int len = lineLength(0, TEXT_W, text, offset);
			screen.drawString(lineText(text, offset, len), 120, y, Graphics.TOP | Graphics.HCENTER);
			y += lineHeight(0);
			offset += len;
		}
	}

	public static void drawDialog(String text, boolean question) {
		drawBackdrop(15728960L, 0);
		screen.setColor(palette[4]);
		screen.fillRect(10, 100, 220, 120);
		drawFrame(10, 100, 220, 120, 0, question ? palette[3] : palette[5]);
		if (text != null)
			drawWrapped(text, 120);
		drawSoftKeys();
	}

	/** A level's result: the score counts up over countTime ms. */
	public static void drawResult(int countTime, boolean levelResult, boolean caught, boolean shake,
			boolean goalReached, String title) {
		int t = timer.elapsed - stateStart;
		int dx = shake && t < 500 ? sine(t, 3) : 0;
		drawBackdrop(15728960L, caught ? 1 : 0);
		setTextStyle(1);
		screen.setFont(font);
		screen.setColor(palette[3]);
		if (title != null)
			screen.drawString(title, 120 + dx, 60, Graphics.TOP | Graphics.HCENTER);
		setTextStyle(0);
		screen.setFont(font);
		screen.setColor(palette[2]);
		int score = levelResult ? levelScore : totalScore;
		int shown = countTime > 0 && t < countTime ? score * t / countTime : score;
		screen.drawString(getText(levelResult ? T_SCORE : T_TOTAL) + " " + shown, 120 + dx, 140,
				Graphics.TOP | Graphics.HCENTER);
		if (levelResult && levelGoals[currentLevel] > 0)
			screen.drawString(getText(T_GOAL) + " " + levelGoals[currentLevel], 120 + dx, 160, Graphics.TOP | Graphics.HCENTER);
		if (goalReached)
			drawLayoutElement(0, 54606678059253766L);
		drawSoftKeys();
	}

	/** A scene: background image scrolled to x, y (repeated across and down), its text and soft keys. */
	public static void drawScene(int image, int across, int down, int x, int y, boolean softKeys) {
		clearScreen();
		Image img = effectImages[image];
		if (img != null) {
			for (int i = 0; i < across; i++)
				for (int j = 0; j < down; j++)
					screen.drawImage(img, i * img.getWidth() - x, j * img.getHeight() - y, Graphics.TOP | Graphics.LEFT);
		}
		if (animation != null)
			drawTextBox(TEXT_X, TEXT_Y);
		if (softKeys)
			drawSoftKeys();
	}

	public static void drawHelpBackground() {
		drawBackdrop(15728960L, 0);
		drawFrame(5, 40, 230, 244, 0, palette[5]);
	}

	/** The help text box; the first page also has the header. */
	public static void drawHelpPage(boolean withHeader) {
		if (withHeader)
			drawHeader(1);
		drawTextBox(TEXT_X, TEXT_Y);
		drawSoftKeys();
	}

	public static void drawInfoPage(int titleId) {
		drawBackdrop(15728960L, 0);
		screen.setClip(0, 0, 240, 320);
		setTextStyle(1);
		screen.setFont(font);
		screen.setColor(palette[3]);
		String title = getText(titleId);
		if (title != null)
			screen.drawString(title, 120, 14, Graphics.TOP | Graphics.HCENTER);
		setTextStyle(0);
		drawTextBox(TEXT_X, TEXT_Y);
		drawSoftKeys();
	}

	public static void drawCredits(boolean withHeader) {
		drawBackdrop(15728960L, 0);
		if (withHeader)
			drawHeader(2);
		drawTextBox(TEXT_X, TEXT_Y);
		drawSoftKeys();
	}

	/** A panel drawn in 25 steps of horizontal blinds; steps 25 is the whole panel. */
	public static void drawPanelSteps(long box, int height, int steps) {
		int x = (int) (box >> 48 & 0xffff), y = (int) (box >> 32 & 0xffff), w = (int) (box >> 16 & 0xffff);
		screen.setClip(0, 0, 240, 320);
		screen.setColor(palette[4]);
		int band = (height + 24) / 25;
		for (int i = 0; i < 25; i++)
			screen.fillRect(x, y + i * band, w, band * steps / 25);
	}

	public static void drawPanel(long box, int height) {
		drawPanelSteps(box, height, 25);
	}

	public static void drawFrame(int x, int y, int w, int h, int style, int colour) {
		screen.setColor(colour);
		screen.drawRect(x, y, w - 1, h - 1);
		if (style == 0)
			screen.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	public static void drawBar(int x, int y, int w, int h, int style, int colour) {
		screen.setClip(0, 0, 240, 320);
		screen.setColor(colour);
		screen.fillRect(x, y, w, h);
		if (style != 0)
			drawFrame(x, y, w, h, 1, palette[2]);
	}

	/** Screens shorter than 320 lay the loading bar out lower and smaller. */
	public static boolean isCompact() {
		return canvas.getHeight() < 320;
	}

	public static int barHeight() {
		return isCompact() ? 20 : 100;
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public static String getLevelName(int level) {
		return getText(T_LEVEL_NAME + level);
	}

	// ------------------------------------------------------------------ the map

	// terrain classes
	static final int F_STAIRS = 1, F_WATER = 2, F_BRIDGE = 4, F_ROAD = 8, F_WALL = 16, F_BREAKABLE = 32,
			F_FRAGILE = 64, F_LARGE = 128, F_BLOCK = 256, F_OPEN = 512, F_BUILDABLE = 1024,
			F_HORIZONTAL = 2048, F_LINKED = 4096, F_PLAYER_SIDE = 8192;
	static int[] terrainFlags;
	static int[] terrainHeights;
	public static int mapWidth, mapHeight;
	static byte[] terrain;
	static byte[] baseTerrain;
	/** The overlay byte per tile; a negative value -i names the packed cell cellData[i]. */
	public static byte[] tiles;
	/** Packed cells: x<<48 | y<<40 | terrain<<24 | tile id<<16 | (overlay+127)<<8. */
	public static long[] cellData;
	static GameCanvas2[] tileHeads;

	static boolean flag(byte t, int f) {
		return t >= 0 && (terrainFlags[t] & f) != 0;
	}

	public static boolean isStairs(byte t) { return flag(t, F_STAIRS); }
	public static boolean isWaterTile(byte t) { return flag(t, F_WATER); }
	public static boolean isBridgeTile(byte t) { return flag(t, F_BRIDGE); }
	public static boolean isRoad(byte t) { return flag(t, F_ROAD); }
	public static boolean isBreakableWall(byte t) { return flag(t, F_BREAKABLE); }
	public static boolean isFragile(byte t) { return flag(t, F_FRAGILE); }
	public static boolean isLargeBlock(byte t) { return flag(t, F_LARGE); }
	public static boolean isBlockTile(byte t) { return flag(t, F_BLOCK); }
	public static boolean isOpenTile(byte t) { return flag(t, F_OPEN); }
	public static boolean isBuildable(byte t) { return flag(t, F_BUILDABLE); }
	public static boolean isHorizontal(byte t) { return flag(t, F_HORIZONTAL); }
	public static boolean isLinkedCell(byte t) { return flag(t, F_LINKED); }
	public static boolean isPlayerSide(byte t) { return flag(t, F_PLAYER_SIDE); }

	// overlay classes
	/** Patrol markers 13..17: an armed unit turns there (17: a random free way). */
	public static boolean isWallTile(byte o) { return o >= 13 && o <= 17; }
	public static boolean isPickup(byte o) { return o >= 3 && o <= 5; }
	public static boolean isHazard(byte o) { return o == 7; }

	public static boolean isOnMap(int x, int y) {
		return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight;
	}

	public static boolean isInsideMap(int x, int y) {
		return x >= 0 && y >= 0 && x < mapWidth << 16 && y < mapHeight << 16;
	}

	public static boolean isInsideMap(long pos) {
		return isInsideMap((int) (pos >> 32), (int) pos);
	}

	/** Terrain id of a tile; 0 (nothing to stand on) off the map. */
	public static byte terrainAt(int x, int y) {
		return isOnMap(x, y) ? terrain[x + y * mapWidth] : 0;
	}

	public static byte baseTileAt(int x, int y) {
		return isOnMap(x, y) ? baseTerrain[x + y * mapWidth] : 0;
	}

	/** Height of a terrain in steps; the upper end for stairs when upper is set. */
	public static int tileHeight(byte t, boolean upper) {
		if (t < 0)
			return 0;
		return terrainHeights[t] + (upper && isStairs(t) ? 1 : 0);
	}

	/** Level at a point of a tile (frac: the y fraction); stairs rise by one step towards -y. */
	public static int heightAt(int x, int y, byte t, int frac) {
		if (isLinkedCell(t) && isOnMap(x, y) && tiles[x + y * mapWidth] < 0)
			t = (byte) ((cellData[-tiles[x + y * mapWidth]] & 0xff0000L) >> 16);
		int base = tileHeight(t, false) << 12;
		return isStairs(t) ? base + ((65536 - (frac & 0xffff)) >> 4) : base;
	}

	public static void setTile(int x, int y, byte t, boolean refresh) {
		if (!isOnMap(x, y))
			return;
		terrain[x + y * mapWidth] = t;
		// The last object of the tile's bucket carries the terrain id.
		GameCanvas2 o = tileHeads[x + y * mapWidth];
		while (o != null && o.side < 0)
			o = o.getOwner();
		if (o != null)
			o.side = t;
		if (refresh)
			refreshTile(x, y);
	}

	/** The units of a changed tile take its new height. */
	public static void refreshTile(int x, int y) {
		for (GameCanvas2 o = objectsAt(x, y); o != null; o = o.getOwner())
			if (o instanceof Unit)
				o.refreshLevel();
		requestRepaint(false);
	}

	public static void updateNeighbors(int x, int y, boolean refresh) {
		if (!refresh)
			return;
		refreshTile(x - 1, y);
		refreshTile(x + 1, y);
		refreshTile(x, y - 1);
		refreshTile(x, y + 1);
	}

	public static void writeCell(long[] cells, int index, int x, int y, byte t, byte tileId, byte overlay, long extra) {
		cells[index] = extra | (long) (x & 0xff) << 48 | (long) (y & 0xff) << 40 | (long) (t & 0xff) << 24
				| (long) (tileId & 0xff) << 16 | (long) (overlay + 127 & 0xff) << 8;
		refreshTile(x, y);
	}

	/** A broken fragile tile becomes rubble at ground level, and what stood on it drops. */
	public static void destroyTile(int x, int y, boolean refresh) {
		setTile(x, y, RUBBLE, refresh);
		settleObjectsAt(x, y, 0);
	}

	static final byte RUBBLE = 11;

	public static void settleObjectsAt(int x, int y, int level) {
		for (GameCanvas2 o = objectsAt(x, y); o != null; o = o.getOwner()) {
			if (o.level > level) {
				o.level = level;
				o.updateScreenPos();
			}
		}
	}

	/** A block falls from its tile: the tile turns back to what the level had, with a burst. */
	public static void dropBlock(int cell, int x, int y, byte t, long pos, int depth) {
		if (cell > 0)
			cellData[cell] = 0;
		setTile(x, y, baseTileAt(x, y), true);
		GameCanvas2.spawn((byte) 0, pos, depth);
	}

	/** A trigger opens (road) or closes a gate tile. */
	public static void setGate(int x, int y, boolean open) {
		byte t = terrainAt(x, y);
		if (t >= 39 && t <= 46 && isRoad(t) != open)
			setTile(x, y, (byte) (t + (open ? 2 : -2)), true);
	}

	/**
	 * Down asked while the tile is a road (state 11: its unit has passed): the gate shuts and the gate
	 * unit leaves, so the next unit that walks in gets its own. A gate whose tile is a road when up is
	 * asked (or closed when down is) moves 3 steps and changes its tile.
	 */
	public static void setGateTile(boolean up, Unit gate, byte t) {
		if (!up && isRoad(t)) {
			setGate(gate.tileX, gate.tileY, false);
			gate.removeFromWorld();
		} else if (up == isRoad(t) && gate.targetStep == gate.currentStep) {
			gate.targetStep = 3;
			gate.upgrading = true;
		}
	}

	// items
	public static int collectedItem;

	/** The item lying on a tile (its overlay value), or null. */
	public static Integer itemAt(int x, int y) {
		return isOnMap(x, y) && isPickup(tiles[x + y * mapWidth]) ? new Integer(tiles[x + y * mapWidth]) : null;
	}

	/** An item is dropped onto the tile, thrown in with an arc. */
	public static void spawnItem(int x, int y) {
		tiles[x + y * mapWidth] = 3;
		GameCanvas2.spawn((byte) 19, tileCenter(x, y), tileHeight(terrainAt(x, y), false) << 12);
		refreshTile(x, y);
	}

	/** The item of the tile the player stands on is taken: it counts for the level's score. */
	public static void clearSlot(int x, int y, int level) {
		levelScore++;
		totalScore++;
		clearTileItem(x, y);
	}

	public static void clearTileItem(int x, int y) {
		GameCanvas2 toss;
		while ((toss = findObject(x, y, 10, 19, -1, null, -1)) != null)
			toss.removeFromWorld();
		if (collectedItem > 0) {
			showMessage(collectedItem);
			collectedItem = 0;
		}
		refreshTile(x, y);
	}

	/** A message shows on the playfield for 60 ticks from now. */
	public static void showMessage(int id) {
		messageId = id;
		messageTick = frameCounter;
	}

	// ------------------------------------------------------------------ objects

	public static GameCanvas2[] objectSlots = new GameCanvas2[128];
	public static int nextSlot;
	public static int objectCount;
	public static GameCanvas2 firstObject;
	/** Type table rows per kind: kind 9 width, height, speed, start state, animation interval; kind 10 lifetime. */
	public static int[][] typeTable;
	public static int[] typeStride;
	public static boolean triggersDisabled;
	public static boolean triggersPaused;

	/** An object enters the bucket of the tile under it. */
	public static void addToTile(GameCanvas2 o) {
		int x = (int) (o.pos >> 32), y = (int) o.pos;
		int tx = (x < 0 ? x - 65536 : x) >> 16, ty = (y < 0 ? y - 65536 : y) >> 16;
		o.tileX = tx;
		o.tileY = ty;
		if (!isOnMap(tx, ty)) {
			o.side = 0;
			return;
		}
		GameCanvas2 head = tileHeads[tx + ty * mapWidth];
		o.side = head != null ? head.slot : terrain[tx + ty * mapWidth];
		tileHeads[tx + ty * mapWidth] = o;
		o.onPointerDown(tx, ty);
	}

	public static void removeFromTile(GameCanvas2 o, int tx, int ty) {
		if (!isOnMap(tx, ty))
			return;
		int i = tx + ty * mapWidth;
		if (tileHeads[i] == o) {
			tileHeads[i] = o.getOwner();
		} else {
			GameCanvas2 p = tileHeads[i];
			while (p != null && p.getOwner() != o)
				p = p.getOwner();
			if (p == null)
				return;
			p.side = o.side;
		}
		o.onPointerUp(tx, ty);
	}

	public static GameCanvas2 objectsAt(int x, int y) {
		return isOnMap(x, y) ? tileHeads[x + y * mapWidth] : null;
	}

	/**
	 * The first object on a tile of the kind, subKind and stage (-1: any) other than except, and
	 * within half a step of level (-1: any level).
	 */
	public static GameCanvas2 findObject(int x, int y, int kind, int subKind, int stage, GameCanvas2 except, int level) {
		for (GameCanvas2 o = objectsAt(x, y); o != null; o = o.getOwner()) {
			if (o != except && o.linked && (kind == -1 || o.kind == kind) && (subKind == -1 || o.subKind == subKind)
					&& (stage == -1 || o.stage == stage) && (level == -1 || Math.abs(o.level - level) < 2048))
				return o;
		}
		return null;
	}

	/** A unit of the subKind and state (-1: any) on the tile or one of its eight neighbours. */
	public static Unit findNearbyUnit(int x, int y, int subKind, int state, Unit except) {
		for (int ny = y - 1; ny <= y + 1; ny++)
			for (int nx = x - 1; nx <= x + 1; nx++) {
				GameCanvas2 o = findObject(nx, ny, 9, subKind, -1, except, -1);
				if (o != null && (state == -1 || ((Unit) o).state == state))
					return (Unit) o;
			}
		return null;
	}

	public static boolean canSpawnAt(long pos) {
		return isInsideMap(pos);
	}

	/** Moves an object to x, y; visible tracks whether it is on screen now. */
	public static void moveTo(GameCanvas2 o, int x, int y, boolean visible) {
		o.moveTo((long) x << 32 | y & 0xffffffffL);
		if (visible)
			o.updateVisibility();
	}

	/**
	 * True when a unit at level cannot stand at point px, py of tile x, y: off the map, water
	 * (when water blocks), or more than half a step above or below the level (a low step can be
	 * climbed when climb is set).
	 */
	public static boolean moveUnitCheck(Unit u, int x, int y, int px, int py, int level, boolean waterBlocks,
			boolean climb) {
		if (!isOnMap(x, y))
			return true;
		byte t = terrain[x + y * mapWidth];
		if (waterBlocks && isWaterTile(t))
			return true;
		if (t == 0)
			return true;
		int h = heightAt(x, y, t, py & 0xffff);
		int diff = h - level;
		return diff > (climb ? 4096 : 2048) || diff < -2048;
	}

	/** A fighter at level meets the terrain of the tile when the ground there stands above it. */
	public static boolean hitsTerrain(byte t, int x, int y, int py, int level) {
		if (!isOnMap(x, y) || t == 0)
			return true;
		return heightAt(x, y, t, py & 0xffff) > level;
	}

	// ------------------------------------------------------------------ geometry

	/** r * sin(a), a in degrees. */
	public static int sine(int a, int r) {
		return (int) Math.floor(r * Math.sin(Math.toRadians(a)) + 0.5);
	}

	/** Angle in degrees 0..359 of a packed delta (x high, y low); 0 is +x, 90 is +y. */
	public static int angleOf(long delta) {
		int a = (int) Math.floor(Math.toDegrees(Math.atan2((int) delta, (int) (delta >> 32))) + 0.5);
		return (a + 360) % 360;
	}

	public static int angleOfFacing(int facing) {
		int dx = ((facing & 2) != 0 ? 1 : 0) + ((facing & 8) != 0 ? -1 : 0);
		int dy = ((facing & 4) != 0 ? 1 : 0) + ((facing & 1) != 0 ? -1 : 0);
		return angleOf((long) dx << 32 | dy & 0xffffffffL);
	}

	/** The facing bit of the larger axis of a delta: 1 -y, 2 +x, 4 +y, 8 -x; 0 for none. */
	public static int directionOf(int dx, int dy) {
		if (dx == 0 && dy == 0)
			return 0;
		if (Math.abs(dx) >= Math.abs(dy))
			return dx > 0 ? 2 : 8;
		return dy > 0 ? 4 : 1;
	}

	/** Facing bit to frame row: 1 -> 0, 2 -> 1, 4 -> 2, 8 -> 3. */
	public static int directionFrame(int facing) {
		return (facing & 1) != 0 ? 0 : (facing & 2) != 0 ? 1 : (facing & 4) != 0 ? 2 : (facing & 8) != 0 ? 3 : 0;
	}

	/** One facing bit of a facing set. */
	public static int toDirection(int facing) {
		return (facing & 1) != 0 ? 1 : (facing & 2) != 0 ? 2 : (facing & 4) != 0 ? 4 : (facing & 8) != 0 ? 8 : 0;
	}

	/** A quarter turn to the left on screen: up, left, down, right. */
	public static int rotateLeftDir(int d) {
		return d == 1 ? 8 : d == 8 ? 4 : d == 4 ? 2 : d == 2 ? 1 : d;
	}

	public static int rotateRightDir(int d) {
		return d == 1 ? 2 : d == 2 ? 4 : d == 4 ? 8 : d == 8 ? 1 : d;
	}

	public static long tileCenter(int x, int y) {
		return (long) ((x << 16) + 32768) << 32 | ((y << 16) + 32768) & 0xffffffffL;
	}

	/** The middle of a tile index as a 16.16 coordinate. */
	public static int toFixed(int i) {
		return (i << 16) + 32768;
	}

	public static boolean isInRange(long a, long b, int range) {
		long dx = (int) (a >> 32) - (int) (b >> 32);
		long dy = (int) a - (int) b;
		return dx * dx + dy * dy < (long) range * range;
	}

	// ------------------------------------------------------------------ sight and paths

	/** No wall between two points at most range apart: tiles are sampled every quarter tile. */
	public static boolean isLineClear(int x0, int y0, int x1, int y1, int range) {
		long a = (long) x0 << 32 | y0 & 0xffffffffL, b = (long) x1 << 32 | y1 & 0xffffffffL;
		if (!isInRange(a, b, range))
			return false;
		int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 16384 + 1;
		for (int i = 0; i <= steps; i++) {
			int x = x0 + (int) ((long) (x1 - x0) * i / steps), y = y0 + (int) ((long) (y1 - y0) * i / steps);
			byte t = terrainAt((x < 0 ? x - 65536 : x) >> 16, (y < 0 ? y - 65536 : y) >> 16);
			if (t == 0 || flag(t, F_WALL))
				return false;
		}
		return true;
	}

	/** 1 when the unit sees the middle of the tile, else 0. */
	public static int sightTo(Unit u, int x, int y) {
		return Unit.isPathClear(u, tileCenter(x, y), 491520) ? 1 : 0;
	}

	/**
	 * A path for the unit to the tile: Unit.path holds tiles (x<<8|y) from the goal at 0 to the
	 * first step at pathIndex. 1: the path reaches the goal; 2: it ends at the reachable tile
	 * nearest the goal; 0: no step can be made.
	 */
	public static int tryStepInto(Unit u, int gx, int gy) {
		if (u.path == null || !isOnMap(gx, gy))
			return 0;
		int n = mapWidth * mapHeight;
		int[] from = new int[n];
		int[] levels = new int[n];
		int[] queue = new int[n];
		for (int i = 0; i < n; i++)
			from[i] = -2;
		int start = u.tileX + u.tileY * mapWidth;
		if (!isOnMap(u.tileX, u.tileY))
			return 0;
		from[start] = -1;
		levels[start] = u.level;
		queue[0] = start;
		int head = 0, tail = 1;
		int goal = gx + gy * mapWidth;
		int best = start;
		int bestDist = Math.abs(u.tileX - gx) + Math.abs(u.tileY - gy);
		while (head < tail && from[goal] == -2) {
			int c = queue[head++];
			int cx = c % mapWidth, cy = c / mapWidth;
			for (int d = 1; d <= 8; d <<= 1) {
				int nx = cx + ((d & 2) != 0 ? 1 : (d & 8) != 0 ? -1 : 0);
				int ny = cy + ((d & 4) != 0 ? 1 : (d & 1) != 0 ? -1 : 0);
				if (!isOnMap(nx, ny) || from[nx + ny * mapWidth] != -2)
					continue;
				long centre = tileCenter(nx, ny);
				if (moveUnitCheck(u, nx, ny, (int) (centre >> 32), (int) centre, levels[c], true, false))
					continue;
				int ni = nx + ny * mapWidth;
				from[ni] = c;
				levels[ni] = heightAt(nx, ny, terrain[ni], 32768);
				queue[tail++] = ni;
				int dist = Math.abs(nx - gx) + Math.abs(ny - gy);
				if (dist < bestDist) {
					bestDist = dist;
					best = ni;
				}
			}
		}
		int end = from[goal] != -2 ? goal : best;
		if (end == start)
			return 0;
		int count = 0;
		for (int i = end; i != start && count < u.path.length; i = from[i])
			u.path[count++] = (short) ((i % mapWidth) << 8 | i / mapWidth);
		u.pathIndex = count - 1;
		return end == goal ? 1 : 2;
	}

	public static boolean isActive(Unit u) {
		return u.active;
	}

	// ------------------------------------------------------------------ the party and the alarm

	/** The controlled unit; the party (player included) is held in guards by subKind. */
	public static Unit player;
	public static Unit[] guards = new Unit[3];
	public static int alarmActive;
	public static int lastAlarmTick = -1;
	public static boolean allClear;
	public static boolean hasTarget;
	public static int messageId = -1;
	static int messageTick;
	public static int lastEventTick;
	public static int facingDx, facingDy = 1;
	static int spawnX, spawnY;
	static boolean day;

	public static boolean isDay() {
		return day;
	}

	public static boolean isSelected(Unit u) {
		return u == player;
	}

	/** An armed unit that hunts: it is after a target or on its way to one. */
	public static boolean isAlerted(Unit u) {
		return u.state >= 45 && u.state <= 47 || u.state == 52 || u.state == 53;
	}

	/** A party member was hit: the alarm sounds. */
	public static void onPlayerHit() {
		alarmActive = 1;
		lastAlarmTick = frameCounter;
		pendingTarget = player != null ? player.pos : Long.MIN_VALUE;
		playSound(3);
	}

	/** An armed unit fell: it counts for the total score, and its post will be taken by the next wave. */
	public static void onUnitMoved(int x, int y) {
		totalScore++;
		spawnX = x;
		spawnY = y;
	}

	/** A hidden spot was left: the units that look for the party forget it. */
	public static void onTileRevealed() {
		for (GameCanvas2 o = firstObject; o != null; o = o.findNext())
			if (o instanceof Unit && ((Unit) o).isArmed() && ((Unit) o).target == player)
				((Unit) o).target = null;
	}

	/** Something changed on the map that all units must look at again. */
	public static void refreshMap() {
		for (GameCanvas2 o = firstObject; o != null; o = o.findNext())
			if (o instanceof Unit)
				o.refreshLevel();
		requestRepaint(true);
	}

	/** A new armed unit comes in at the wave's spawn tile and patrols from there. */
	public static void spawnWave() {
		if (findObject(spawnX, spawnY, 9, -1, -1, null, -1) != null)
			return;
		Unit u = Unit.create((byte) 4, spawnX, spawnY, spawnX, spawnY);
		u.marked = true;
		u.setState((byte) 41);
	}

	/** While the alarm is on a wave comes every 100 ticks; after 400 quiet ticks it ends. */
	public static void updateWave() {
		if (alarmActive == 0)
			return;
		if (frameCounter - lastAlarmTick > 400) {
			alarmActive = 0;
			pendingTarget = Long.MIN_VALUE;
		} else if ((frameCounter - lastAlarmTick) % 100 == 99) {
			spawnWave();
		}
	}

	// ------------------------------------------------------------------ the world tick and the level

	/** The world tick: counts every frame while the world runs. */
	public static int frameCounter;
	public static int levelScore;
	public static int totalScore;
	public static int[] levelGoals = { 0 };
	public static int currentLevel;
	public static int resultIndex;
	public static int pendingCommand = -1;
	public static long pendingTarget = Long.MIN_VALUE;
	public static int menuState;
	public static int hintStartTime = -1, hintIndex, hintCount;
	static final int T_HINT = 50;

	/** One tick: each linked object's state machine, then its flight, lifetime and visibility. */
	public static void worldTick() {
		if (screenChangePending || player == null)
			return;
		frameCounter++;
		GameCanvas2[] now = new GameCanvas2[objectCount + 1];
		int n = 0;
		for (GameCanvas2 o = firstObject; o != null && n < now.length; o = o.findNext())
			now[n++] = o;
		for (int i = 0; i < n; i++) {
			if (now[i].linked)
				now[i].onExpire();
			if (now[i].linked)
				now[i].expireIfOld();
		}
		updateWave();
		// The camera looks half a tile ahead along the last x and y the player faced.
		cameraX = (int) (player.pos >> 32) + facingDx * 32768;
		cameraY = (int) player.pos - (player.level << 4) + facingDy * 32768;
		if (pendingCommand != -1 && frameCounter - lastEventTick > 10)
			pendingCommand = -1;
		if (hintStartTime != -1 && (frameCounter - hintStartTime) / 60 != hintIndex) {
			hintIndex = (frameCounter - hintStartTime) / 60;
			if (hintIndex >= hintCount)
				hintStartTime = -1;
		}
		if (state == 8 && hasTarget) {
			// The goal is reached: the result follows.
			resultIndex = 0;
			triggersPaused = true;
			nextState = 16;
		} else if (state == 8 && allClear) {
			// The whole party is held: caught.
			resultIndex = 1;
			triggersPaused = true;
			nextState = 15;
		}
	}

	/**
	 * /level<n>: "size w h", "day 0|1", "spawn x y", one "t" row of terrain ids and one "o" row of
	 * overlay values per map row, "cell i x y tile overlay" packed cells, "unit subKind x y facing"
	 * and "fx subKind x y facing" kind 10 triggers.
	 */
	public static void loadLevel(int n) {
		Vector lines = readLines("/level" + n);
		for (int i = 0; i < objectSlots.length; i++)
			objectSlots[i] = null;
		firstObject = null;
		objectCount = 0;
		nextSlot = 0;
		Fighter.activeCount = 0;
		player = null;
		guards = new Unit[3];
		alarmActive = 0;
		lastAlarmTick = -1;
		allClear = false;
		hasTarget = false;
		levelScore = 0;
		messageId = -1;
		pendingCommand = -1;
		pendingTarget = Long.MIN_VALUE;
		collectedItem = 0;
		int row = 0, orow = 0, cells = 0;
		Vector units = new Vector();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int[] v = parseInts(line, true);
			if (line.startsWith("size ")) {
				mapWidth = v[0];
				mapHeight = v[1];
				terrain = new byte[mapWidth * mapHeight];
				tiles = new byte[mapWidth * mapHeight];
				tileHeads = new GameCanvas2[mapWidth * mapHeight];
			} else if (line.startsWith("day ")) {
				day = v[0] != 0;
			} else if (line.startsWith("spawn ")) {
				spawnX = v[0];
				spawnY = v[1];
			} else if (line.startsWith("t ")) {
				for (int x = 0; x < mapWidth; x++)
					terrain[x + row * mapWidth] = (byte) v[x];
				row++;
			} else if (line.startsWith("o ")) {
				for (int x = 0; x < mapWidth; x++)
					tiles[x + orow * mapWidth] = (byte) v[x];
				orow++;
			} else if (line.startsWith("cell ")) {
				cells = Math.max(cells, v[0] + 1);
				units.addElement(line);
			} else if (line.startsWith("unit ") || line.startsWith("fx ")) {
				units.addElement(line);
			}
		}
		baseTerrain = new byte[terrain.length];
		System.arraycopy(terrain, 0, baseTerrain, 0, terrain.length);
		cellData = new long[cells];
		triggersDisabled = true;
		for (int i = 0; i < units.size(); i++) {
			String line = (String) units.elementAt(i);
			int[] v = parseInts(line, true);
			if (line.startsWith("cell ")) {
				writeCell(cellData, v[0], v[1], v[2], terrain[v[1] + v[2] * mapWidth], (byte) v[3], (byte) v[4], 0L);
				tiles[v[1] + v[2] * mapWidth] = (byte) -v[0];
				continue;
			}
			if (line.startsWith("fx ")) {
				// A trigger of kind 10 that acts when its lifetime ends.
				GameCanvas2.spawn((byte) v[0], tileCenter(v[1], v[2]), tileHeight(terrainAt(v[1], v[2]), false) << 12).facing = v[3];
				continue;
			}
			Unit u = Unit.create((byte) v[0], v[1], v[2], v[1], v[2]);
			u.marked = true;
			u.setFacing(v[3]);
			if (v[0] == 0 && player == null)
				player = u;
		}
		triggersDisabled = false;
		triggersPaused = false;
		if (player != null) {
			guards[0] = player;
			player.setFacing(1);
			cameraX = (int) (player.pos >> 32);
			cameraY = (int) player.pos;
		}
		hintStartTime = frameCounter;
		hintIndex = 0;
		hintCount = 0;
		while (getText(T_HINT + hintCount) != null)
			hintCount++;
		loadSet(1);
	}

	// ------------------------------------------------------------------ the playfield

	public static int cameraX, cameraY;
	/** The view in 16.16 map units: 240 x 320 pixels at 24 pixels a tile. */
	public static int viewWidth = 240 * 65536 / 24, viewHeight = 320 * 65536 / 24;
	public static GameCanvas2 activeFighter;
	public static int frameDivisor = 2;
	public static Image[] effectImages = new Image[100];
	static final int IMG_BACKDROP = 70;

	/** The terrain, then every object in list (y) order, around the camera. */
	public static void drawPlayfield() {
		Graphics g = screen;
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		int ox = (cameraX - (viewWidth >> 1)) * 24 >> 16;
		int oy = (cameraY - (viewHeight >> 1)) * 24 >> 16;
		g.translate(-ox, -oy);
		for (int ty = Math.max(0, oy / 24); ty <= Math.min(mapHeight - 1, (oy + 320) / 24); ty++) {
			for (int tx = Math.max(0, ox / 24); tx <= Math.min(mapWidth - 1, (ox + 240) / 24); tx++) {
				byte t = terrain[tx + ty * mapWidth];
				g.setColor(terrainColour(t));
				g.fillRect(tx * 24, ty * 24, 24, 24);
				byte o = tiles[tx + ty * mapWidth];
				if (isPickup(o) || o == 9 || o == 10 || o == 33 || o == 34 || o == 35) {
					g.setColor(isPickup(o) ? 0xffcc00 : o <= 10 ? 0x00ff66 : 0x8866ff);
					g.fillRect(tx * 24 + 8, ty * 24 + 8, 8, 8);
				}
			}
		}
		for (GameCanvas2 o = firstObject; o != null; o = o.findNext()) {
			if (!o.onScreen)
				continue;
			if (o instanceof Fighter)
				activeFighter = o;
			o.drawSelf();
		}
		g.translate(ox, oy);
		g.setClip(0, 0, 240, 320);
		if (messageId >= 0 && frameCounter - messageTick < 60 && getText(messageId) != null)
			drawBanner(getText(messageId));
		else if (hintStartTime != -1 && getText(T_HINT + hintIndex) != null)
			drawBanner(getText(T_HINT + hintIndex));
		g.setColor(palette[2]);
		g.setFont(font);
		g.drawString(getText(T_SCORE) + " " + levelScore + "/" + levelGoals[currentLevel], 236, 2, Graphics.TOP | Graphics.RIGHT);
		if (alarmActive != 0 && frameCounter % 10 < 5) {
			g.setColor(0xff0000);
			g.fillRect(0, 0, 240, 3);
		}
		drawSoftKeys();
	}

	static void drawBanner(String text) {
		screen.setColor(palette[4]);
		screen.fillRect(0, 250, 240, 30);
		screen.setColor(palette[2]);
		screen.setFont(font);
		screen.drawString(text, 120, 258, Graphics.TOP | Graphics.HCENTER);
	}

	/** Terrain without art: a colour by class, lighter with height. */
	static int terrainColour(byte t) {
		if (t == 0)
			return 0;
		if (isWaterTile(t))
			return 0x2255aa;
		if (isBridgeTile(t))
			return 0x886633;
		if (flag(t, F_WALL) || isBreakableWall(t))
			return 0x666677 + 0x111111 * tileHeight(t, false);
		if (isFragile(t))
			return 0x998866;
		if (isRoad(t))
			return 0x777766;
		if (isStairs(t))
			return 0x559955;
		return 0x336633 + 0x112211 * tileHeight(t, false);
	}

	/** Frame of a sprite sheet whose frames are square; nothing while the art is a blank placeholder. */
	public static void drawSprite(Graphics g, int sprite, int x, int y, int frame) {
		Image img = effectImages[sprite];
		if (img == null)
			return;
		int size = img.getHeight();
		int frames = Math.max(1, img.getWidth() / size);
		g.drawRegion(img, (frame % frames + frames) % frames * size, 0, size, size, 0, x, y,
				Graphics.BOTTOM | Graphics.HCENTER);
	}

	/** A unit: its box, coloured by side, and its sprite frame for the facing and walk. */
	public static void drawUnit(Unit u) {
		Graphics g = screen;
		int w = u.getHalfWidth() * 24 >> 16, h = u.getHalfHeight() * 24 >> 16;
		int x = u.screenX + u.getExtraOffset() - 3 - w / 2, y = u.screenY - h - u.getDrawOffset() / 8;
		g.setColor(u == player ? 0x00ff00 : u.isArmed() ? (u.subKind == 3 ? 0xcc2222 : 0xff6644)
				: u.state == 17 ? 0x888888 : 0x66ccff);
		g.fillRect(x, y, w, h + h / 2);
		drawSprite(g, 40 + u.subKind, u.screenX, u.screenY, u.getFrameIndex(16, 4, directionFrame(u.facing2)));
		int dx = ((u.facing2 & 2) != 0 ? 1 : 0) + ((u.facing2 & 8) != 0 ? -1 : 0);
		int dy = ((u.facing2 & 4) != 0 ? 1 : 0) + ((u.facing2 & 1) != 0 ? -1 : 0);

		g.setColor(0);
		g.fillRect(x + w / 2 + dx * w / 3 - 1, y + h / 2 + dy * h / 3, 3, 3);
	}

	/** An expanding burst of rays over the lifetime; filled draws a disc. */
	public static void drawBurst(int x, int y, int life, int age, int rays, int radius, int seed, boolean filled) {
		if (life <= 0 || age > life)
			return;
		Graphics g = screen;
		int r = radius * age / life;
		g.setColor(filled ? 0xffee88 : 0xffffff);
		if (filled)
			g.fillArc(x - r / 2, y - r / 2, r, r, 0, 360);
		for (int i = 0; i < rays; i++) {
			int a = seed * 37 + i * 360 / rays;
			g.drawLine(x + sine(a + 90, r / 2), y + sine(a, r / 2), x + sine(a + 90, r), y + sine(a, r));
		}
	}

	public static void drawRing(int x, int y, int life, int age, boolean grow) {
		if (life <= 0)
			return;
		int r = grow ? 30 * age / life : 30 - 30 * age / life;
		screen.setColor(palette[1]);
		screen.drawArc(x - r, y - r / 2, r * 2, r, 0, 360);
	}

	/** A beam of w x h rising from x, y, fading with age; blink alternates its two colours. */
	public static void drawBeam(int x, int y, int w, int h, int life, int age, int colour, int second, boolean blink,
			boolean wide) {
		if (life <= 0)
			return;
		int shown = h - h * age / life;
		screen.setColor(blink && second != -1 && age % 2 == 1 ? second : colour);
		screen.fillRect(x - (wide ? w / 2 : w / 4), y - shown, wide ? w : w / 2, shown);
	}

	public static void drawWave(int x, int y, int life, int age, boolean up) {
		if (life <= 0)
			return;
		int r = 24 * age / life;
		screen.setColor(palette[1]);
		screen.drawArc(x - r, y - (up ? r : 0), r * 2, r, up ? 0 : 180, 180);
	}

	/** A puff rising over the tile's unit in the colour its effect holds (in facing); by day as it is, at night darker. */
	public static void drawArrow(int x, int y, int life, int age, int colour, boolean byDay) {
		if (life <= 0)
			return;
		int d = 24 * age / life;
		screen.setColor(byDay ? colour : colour >> 1 & 0x7f7f7f);
		screen.fillRect(x - 4, y - 44 - d, 8, 8);
	}

	/** A marker over a tile: a build marker (square) or an item marker (diamond). */
	public static void drawMarker(GameCanvas2 o, int x, int y, int life, int age, boolean build) {
		screen.setColor(build ? palette[3] : palette[1]);
		int s = 4 + (frameCounter + o.serial) % 4;
		if (build)
			screen.drawRect(x - s, y - s - 12, s * 2, s * 2);
		else
			screen.fillTriangle(x, y - 12 - s, x - s, y - 12, x + s, y - 12);
	}

	public static void drawSparkle(int x, int y) {
		screen.setColor(0xffffff);
		int s = 2 + frameCounter % 3;
		screen.drawLine(x - s, y - 12, x + s, y - 12);
		screen.drawLine(x, y - 12 - s, x, y - 12 + s);
	}

	/** A sprite drawn for a tile object: frame of sprite sheet at x, y, w x h; side picks the frame row. */
	public static void drawTileSprite(int x, int y, int tx, int ty, byte side, int sprite, int frame, int w, int h) {
		if (effectImages[sprite] == null) {
			screen.setColor(palette[3]);
			screen.fillRect(x - w / 4, y - w / 2, w / 2, w / 2);
			return;
		}
		drawSprite(screen, sprite, x, y, frame + (isPlayerSide(side) ? 1 : 0));
	}

	/** The region sx, sy, w x h of an image drawn centred on x with its bottom at y; clipped to the image. */
	public static void drawImageRegion(int x, int y, int image, int transform, int sx, int sy, int w, int h,
			int ax, int ay) {
		Image img = effectImages[image];
		int px = ax == -1 ? x - w / 2 : ax, py = ay == -1 ? y - h + 12 : ay;
		if (img == null) {
			screen.setColor(0x888899);
			screen.fillRect(px + 2, py + h - 24, w - 4, 22);
			return;
		}
		if (sy < 0) {
			py -= sy;
			h += sy;
			sy = 0;
		}
		w = Math.min(w, img.getWidth() - sx);
		h = Math.min(h, img.getHeight() - sy);
		if (w > 0 && h > 0 && sx >= 0)
			screen.drawRegion(img, sx, sy, w, h, transform, px, py, Graphics.TOP | Graphics.LEFT);
	}

	/** The base of a gate: a tall one on the player's side. */
	public static void drawBase(Graphics g, boolean tall, int x, int y) {
		g.setColor(0x555566);
		g.fillRect(x, y - (tall ? 24 : 0), 24, tall ? 48 : 24);
	}

	private static int overlayClipX, overlayClipY, overlayClipW, overlayClipH;

	public static void beginOverlay(Graphics g) {
		overlayClipX = g.getClipX();
		overlayClipY = g.getClipY();
		overlayClipW = g.getClipWidth();
		overlayClipH = g.getClipHeight();
	}

	public static void clipRect(Graphics g, int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	public static void endOverlay(Graphics g) {
		g.setClip(overlayClipX, overlayClipY, overlayClipW, overlayClipH);
	}

	// ------------------------------------------------------------------ sound

	public static boolean soundOff;

	public static void playSound(int id) {
		if (soundOff)
			return;
		try {
			javax.microedition.media.Manager.playTone(60 + id % 24, 80, 60);
		} catch (Throwable e) {
		}
	}

	/** The sound of a party member's fall, by its subKind. */
	public static void playStateSound(int subKind) {
		playSound(20 + subKind);
	}

	// ------------------------------------------------------------------ resources and the check

	/** The set to load: 0 the menus, 1 the playfield, -1 all. */
	public static int resourceSet;
	private static int loadIndex;
	/** Per check mode: [0] 1 when a missing resource fails, [1] 0 byte sum or 1 length. */
	public static int[][] checkModes = { { 1, 0 }, { 0, 1 } };
	public static String checkReport;

	/** Drops the images held and loads the whole of a set. */
	static void loadSet(int set) {
		resourceSet = set;
		releaseResources();
		startLoading();
		while (!loadNext()) {
		}
	}

	public static void startLoading() {
		loadIndex = 0;
	}

	/** Loads the next image of the set (/tables "image id set"); true once the set is loaded. */
	public static boolean loadNext() {
		int[] t = imageTable;
		while (loadIndex < t.length) {
			int id = t[loadIndex], set = t[loadIndex + 1];
			loadIndex += 2;
			if (resourceSet == -1 || set == resourceSet) {
				Image img = null;
				try {
					img = Image.createImage(getText(T_RESOURCE + id));
				} catch (Exception e) {
				}
				if (id >= 90 && id < 92)
					splashImages[id - 90] = img;
				else
					effectImages[id] = img;
				return false;
			}
		}
		return true;
	}

	static int[] imageTable = new int[0];

	public static void releaseResources() {
		for (int i = 0; i < effectImages.length; i++)
			effectImages[i] = null;
		System.gc();
	}

	public static boolean isMissing(String name, int mode) {
		return readResource(name) == null;
	}

	public static int computeChecksum(int mode, String name) {
		byte[] data = readResource(name);
		if (data == null)
			return 0x10000;
		if (checkModes[mode][1] == 1)
			return Math.min(data.length, 0xffff);
		int sum = 0;
		for (int i = 0; i < data.length; i++)
			sum += data[i] & 0xff;
		return sum & 0xffff;
	}

	public static boolean verifyChecksum(String name, int checksum, int mode) {
		return computeChecksum(mode, name) == checksum;
	}
}
