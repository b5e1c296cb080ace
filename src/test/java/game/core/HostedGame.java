package game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import z.playw.mahjong.GameMIDlet;

/* Starts the real GameMIDlet in MicroEmulator's Headless host, in this JVM, and drives it with key codes. */
public abstract class HostedGame {
	/**
	 * MIDP key codes: -6 and -7 are the soft keys KeypadHelper maps, and the rest go through
	 * getGameAction.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static MahjongScreen game;
	static boolean languageListShown;
	static volatile String hostMessage;

	static int freePort() throws Exception {
		// Port 0 makes the system pick a free port. The socket is closed before the port is
		// returned, so nothing listens on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/* First start with pg_url pointed at the given port: language list (English), sound off, main menu. */
	static void start(int pgPort) throws Exception {
		// pg_url is pointed at that port, so the game's HTTP requests reach no server.
		String jad = new String(Files.readAllBytes(new File("target/Game.jad").toPath()), StandardCharsets.ISO_8859_1)
				.replace("pg_url: localhost:8080", "pg_url: localhost:" + pgPort);
		File jadFile = File.createTempFile("Game", ".jad");
		jadFile.deleteOnExit();
		Files.write(jadFile.toPath(), jad.getBytes(StandardCharsets.ISO_8859_1));
		Message.addListener((level, title, text, error) -> hostMessage = text);
		// The system class loader lets the tests share the game's static fields in this JVM.
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
				"--propertiesjad", jadFile.getPath(), "z.playw.mahjong.GameMIDlet" });
		waitFor(() -> GameMIDlet.mahjongScreen != null);
		game = GameMIDlet.mahjongScreen;
		waitFor(() -> game.screenState == 7);
		languageListShown = true;
		key(FIRE);
		waitFor(() -> game.screenState == 8);
		key(DOWN);
		key(FIRE);
		waitFor(() -> game.screenState == 9);
		key('0');
		waitFor(() -> game.screenState == 4);
	}

	static void waitFor(BooleanSupplier condition) {
		waitFor(condition, 20000);
	}

	static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// On timeout, the failure names the state and the open dialog's lines.
			if (System.currentTimeMillis() > end)
				fail("timed out in state " + game.screenState + "/" + game.subState
						+ (game.dialog != null ? ", dialog " + field(game.dialog, "lines") : ""));
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void key(int code) {
		// Both events are queued. The wait lasts until the game thread has read them, then 150 ms
		// more for the state to follow.
		game.onKeyPressed(code);
		game.onKeyReleased(code);
		waitFor(() -> !MahjongScreen.keypad.hasPending);
		sleep(150);
	}

	static void keys(String digits) {
		for (char c : digits.toCharArray())
			key(c);
	}

	/* Answers the dialog that opens next: 1 OK, 2 back. */
	static void answer(int button) {
		waitFor(() -> game.dialog != null);
		key(button == 1 ? LEFT_SOFT : RIGHT_SOFT);
	}

	static void home() {
		// A dialog loop runs on the game thread, so the menu is reset only once no dialog is open.
		waitFor(() -> game.dialog == null);
		game.menuScroll = 0;
		game.menuIndex = 0;
		game.menuItems = game.getMenuItems(4);
		game.loadSplashImage();
		game.loadMenuBackground();
		game.screenState = 4;
		sleep(100);
	}

	/* Main menu item by its string index */
	static void choose(int stringIndex) {
		String item = MahjongScreen.strings[stringIndex];
		while (!game.menuItems[game.menuIndex].equals(item))
			key(DOWN);
		key(FIRE);
	}

	/* PLAY, a new game of the given difficulty (1..4), through the doors and the cascade into play. */
	static void newGame(int difficulty) {
		play(difficulty);
		openTheDoors();
		answer(1);
		throughTheCascade();
	}

	/* PLAY from the main menu, deleting a saved game, and the difficulty (1..4) */
	static void play(int difficulty) {
		home();
		key(FIRE);
		// State 10 means a saved game exists: the second entry, then OK, deletes it.
		if (game.screenState == 10) {
			key(DOWN);
			key(FIRE);
			answer(1);
		}
		waitFor(() -> game.screenState == 12);
		for (int i = 1; i < difficulty; i++)
			key(DOWN);
		key(FIRE);
	}

	/* skips the door intro up to its dialog */
	static void openTheDoors() {
		waitFor(() -> game.screenState == 5 && game.subState >= 1);
		key(FIRE);
		waitFor(() -> game.dialog != null);
	}

	static void throughTheCascade() {
		waitFor(() -> game.screenState == 0);
		key(FIRE);
		waitFor(() -> game.subState == 10);
		key(FIRE);
		waitFor(() -> game.screenState == 0 && game.subState == 1);
	}

	/* a new game whose last free pair leaves two tiles of other kinds: NO MORE MOVES */
	static void playIntoADeadEnd() {
		newGame(1);
		board(new int[] { 0, 0, 0, 0 }, new int[] { 0, 0, 4, 0 }, new int[] { 0, 0, 8, 1 }, new int[] { 0, 4, 0, 2 });
		removePair(new int[][] { { 0, 0, 0 }, { 0, 0, 4 } });
		waitFor(() -> game.subState == 9, 10000);
	}

	/* from LEVEL CLEARED or NO MORE MOVES: the score breakdown, then the doors of what comes next */
	static void throughTheScore() {
		key(FIRE);
		assertEquals(18, game.screenState);
		key(FIRE);
		waitFor(() -> game.subState == 1);
		key(FIRE);
		openTheDoors();
	}

	static Object call(String name, Object... args) {
		try {
			for (Method m : MahjongScreen.class.getDeclaredMethods())
				if (m.getName().equals(name)) {
					m.setAccessible(true);
					return m.invoke(game, args);
				}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		throw new IllegalArgumentException(name);
	}

	/* free by the game's own rules: open on one long side and nothing on top */
	static boolean free(int layer, int row, int col) {
		// In the board, 3 and up is a face at a tile's top-left cell, 2 marks its other cells, and
		// 0 is empty.
		return game.board[layer][row * 14 + col] >= 3 && (Boolean) call("isSideFree", layer, row, col)
				&& !(Boolean) call("isCovered", layer, row, col);
	}

	static int kind(int layer, int row, int col) {
		return (Integer) call("normalizeTileType", game.board[layer][row * 14 + col] - 3);
	}

	/* {layer, row, col} of two free tiles of one kind, or null */
	static int[][] freePair() {
		// Five layers of 140 cells (10 rows of 14). A tile covers 2x2 cells, so its top-left cell
		// is below row 9 and column 13.
		for (int a = 0; a < 5 * 140; a++)
			for (int b = a + 1; b < 5 * 140; b++) {
				int la = a / 140, ra = a % 140 / 14, ca = a % 14, lb = b / 140, rb = b % 140 / 14, cb = b % 14;
				if (ra < 9 && rb < 9 && ca < 13 && cb < 13 && free(la, ra, ca) && free(lb, rb, cb)
						&& kind(la, ra, ca) == kind(lb, rb, cb))
					return new int[][] { { la, ra, ca }, { lb, rb, cb } };
			}
		return null;
	}

	/* an empty board, then tiles of the given faces at {layer, row, col, face} */
	static void board(int[]... tiles) {
		for (byte[] layer : game.board)
			java.util.Arrays.fill(layer, (byte) 0);
		for (int[] t : tiles) {
			int cell = t[1] * 14 + t[2];
			game.board[t[0]][cell] = (byte) (t[3] + 3);
			// The tile's right, lower and lower-right cells.
			game.board[t[0]][cell + 1] = game.board[t[0]][cell + 14] = game.board[t[0]][cell + 15] = 2;
		}
		// tilesLeft is matched to the board so the game sees the level end.
		game.tilesLeft = tiles.length;
	}

	static Object field(Object owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/* the text the open dialog shows, its lines joined by spaces */
	static String dialogText() {
		waitFor(() -> game.dialog != null);
		// The field is a raw Vector holding the wrapped lines.
		return String.join(" ", (java.util.Vector<String>) field(game.dialog, "lines"));
	}

	/* puts the cursor on the tile and presses 5 */
	static void select(int[] tile) {
		game.cursorLayer = tile[0];
		game.cursorY = tile[1];
		game.cursorX = tile[2];
		key('5');
	}

	static void removePair(int[][] pair) {
		select(pair[0]);
		select(pair[1]);
		// Waits until the first tile is gone or the game has left play, for example for a level
		// end.
		waitFor(() -> game.screenState == 0 && game.subState != 1 || game.board[pair[0][0]][pair[0][1] * 14 + pair[0][2]] == 0);
		waitFor(() -> game.screenState == 0);
	}
}
