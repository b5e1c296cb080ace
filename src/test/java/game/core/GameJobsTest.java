/*
 * Checks each game feature through the MIDlet running in MicroEmulator, using HostedGame's key
 * helpers. All the tests share one running game, its board and its records, so each test begins
 * from home() or newGame. The state numbers asserted here are the ones the screen reports: 4 is
 * the main menu, 0 is play and 3 is the in-game menu.
 */
package game.core;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import z.playw.mahjong.GameMIDlet;

/* One test a job, through the MIDlet running in MicroEmulator. */
public class GameJobsTest extends HostedGame {
	/**
	 * The game starts once for the whole class and walks the first-start path of language, sound
	 * and main menu.
	 */
	@BeforeClass
	public static void boot() throws Exception {
		start(freePort());
	}

	@Test
	public void startShowsTheLanguageListOnlyTheFirstTime() {
		assertTrue(languageListShown);
		assertTrue(MahjongScreen.recordExists("languague.dat"));
		home();
		game.startApp();
		// Setting state 6 replays the start path. Because the language record already exists, the
		// game goes straight to state 8 and skips the language list.
		game.screenState = 6;
		waitFor(() -> game.screenState != 6);
		assertEquals(8, game.screenState);
		key(DOWN);
		key(FIRE);
		assertEquals(9, game.screenState);
		key('0');
		assertEquals(4, game.screenState);
	}

	@Test
	public void musicFollowsTheSoundSetting() {
		home();
		choose(2);
		key(FIRE);
		key(UP);
		key(FIRE);
		assertTrue(MahjongScreen.musicEnabled);
		waitFor(() -> MahjongScreen.currentTrack == 0 && MahjongScreen.musicTime > 0);
		newGame(1);
		waitFor(() -> MahjongScreen.currentTrack == 1);
		home();
		choose(2);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		assertFalse(MahjongScreen.musicEnabled);
		sleep(300);
		assertEquals(0, MahjongScreen.musicTime);
	}

	@Test
	public void theMainMenuOffersTheOnlineEntryWhoseFlagIsSet() {
		String[] s = MahjongScreen.strings;
		try {
			HttpRequestTask.secondaryFlag = false;
			// The main menu shows string 3 or string 4 depending on which online flag is set. The
			// finally block puts both flags back to true so later tests see the default menu.
			assertArrayEquals(new String[] { s[1], s[2], s[3], s[5], s[6], s[7] }, game.getMenuItems(4));
			HttpRequestTask.primaryFlag = false;
			HttpRequestTask.secondaryFlag = true;
			assertArrayEquals(new String[] { s[1], s[2], s[4], s[5], s[6], s[7] }, game.getMenuItems(4));
		} finally {
			HttpRequestTask.primaryFlag = HttpRequestTask.secondaryFlag = true;
		}
	}

	@Test
	public void eachDifficultyDealsItsOwnLayout() {
		// The tile counts dealt at difficulties 1 to 4, in order.
		int[] tiles = { 36, 56, 84, 120 };
		for (int difficulty = 1; difficulty <= 4; difficulty++) {
			newGame(difficulty);
			assertEquals(difficulty, MahjongScreen.difficulty);
			assertEquals(1, game.level);
			assertEquals(tiles[difficulty - 1], game.initialTileCount);
			assertEquals(tiles[difficulty - 1], game.tilesLeft);
		}
	}

	@Test
	public void aFreePairOfOneKindIsRemoved() {
		newGame(1);
		for (int i = 0; i < 5; i++)
			key(DOWN);
		int column = game.targetX;
		key(RIGHT);
		assertNotEquals(column, game.targetX);
		// Row 9 is the bottom row. Firing on an empty cell there leaves nothing selected.
		assertEquals(9, game.cursorY);
		key(FIRE); // on an empty cell of the bottom row
		assertEquals(-1, game.selectedX);
		int[][] pair = freePair();
		removePair(pair);
		assertEquals(0, game.board[pair[0][0]][pair[0][1] * 14 + pair[0][2]]);
		assertEquals(0, game.board[pair[1][0]][pair[1][1] * 14 + pair[1][2]]);
		assertEquals(1, game.pairsRemoved);
		// The first layout has 36 tiles, so removing one pair leaves 34.
		assertEquals(34, game.tilesLeft);
	}

	@Test
	public void undoPutsTheLastPairBack() {
		newGame(1);
		// The first pass undoes with the '*' key and the second with the in-game menu's undo item.
		// undoCount counts both.
		for (int way = 0; way < 2; way++) {
			int[][] pair = freePair();
			byte face = game.board[pair[0][0]][pair[0][1] * 14 + pair[0][2]];
			removePair(pair);
			if (way == 0) {
				key('*');
			} else {
				key(RIGHT_SOFT);
				assertEquals(MahjongScreen.strings[9], game.menuItems[1]);
				key(DOWN);
				key(FIRE);
			}
			waitFor(() -> game.screenState == 0 && game.subState == 1 && game.moveSource[0] == -1);
			assertEquals(face, game.board[pair[0][0]][pair[0][1] * 14 + pair[0][2]]);
			assertEquals(0, game.pairsRemoved);
			assertEquals(way + 1, game.undoCount);
		}
	}

	@Test
	public void aClearedLevelShowsItsScoreAndDealsTheNext() {
		newGame(1);
		// Two tiles of face 5 make the whole board, so removing them clears the level.
		board(new int[] { 0, 0, 0, 5 }, new int[] { 0, 0, 4, 5 });
		removePair(new int[][] { { 0, 0, 0 }, { 0, 0, 4 } });
		waitFor(() -> game.subState == 4);
		throughTheScore();
		answer(1);
		waitFor(() -> game.screenState == 0);
		assertEquals(2, game.level);
		assertEquals(1, MahjongScreen.difficulty);
		assertEquals(36, game.initialTileCount);
	}

	@Test
	public void aDeadEndShowsNoMoreMovesItsScoreAndTheMainMenu() {
		playIntoADeadEnd();
		throughTheScore();
		answer(1);
		// After the score, OK opens the high-score dialog. Back then returns to the main menu
		// without any saved game.
		assertTrue(dialogText().startsWith(MahjongScreen.highScoreLabels[0].split(" ")[0]));
		answer(2);
		waitFor(() -> game.screenState == 4);
		assertFalse(MahjongScreen.recordExists("status.dat"));
	}

	@Test
	public void theInGameMenuContinuesSetsSoundAndSaves() {
		newGame(1);
		key(RIGHT_SOFT);
		assertEquals(3, game.screenState);
		assertEquals(MahjongScreen.strings[15], game.menuItems[0]);
		key(FIRE);
		assertEquals(0, game.screenState);
		key(RIGHT_SOFT);
		key(DOWN);
		key(FIRE);
		// The in-game menu's second item opens the sound screen, state 15, and FIRE returns from
		// there to the menu.
		assertEquals(15, game.screenState);
		key(FIRE);
		assertEquals(3, game.screenState);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertEquals(4, game.screenState);
		// The third item saves the game to status.dat and goes to the main menu. The newGame that
		// follows goes through play's path for deleting a save.
		assertTrue(MahjongScreen.recordExists("status.dat"));
		newGame(1);
	}

	@Test
	public void aSavedGameContinuesOrIsDeletedOnAskingFirst() {
		newGame(2);
		removePair(freePair());
		byte[][] saved = new byte[5][];
		for (int i = 0; i < 5; i++)
			saved[i] = game.board[i].clone();
		long time = game.minutes * 60 + game.seconds;
		key(RIGHT_SOFT);
		choose(13);
		// The board is zeroed so that only the saved record can restore it.
		for (byte[] layer : game.board)
			java.util.Arrays.fill(layer, (byte) 0);
		home();
		key(FIRE);
		assertEquals(10, game.screenState);
		choose(15);
		waitFor(() -> game.screenState == 0 && game.subState == 1);
		assertArrayEquals(saved, game.board);
		assertEquals(2, MahjongScreen.difficulty);
		assertEquals(1, game.level);
		assertTrue(game.minutes * 60 + game.seconds >= time);
		key(RIGHT_SOFT);
		choose(13);
		home();
		key(FIRE);
		key(DOWN);
		key(FIRE);
		// Choosing a new game asks before deleting the save. Back keeps the record, and OK deletes
		// it and moves on to difficulty choice, state 12.
		answer(2);
		assertTrue(MahjongScreen.recordExists("status.dat"));
		key(FIRE);
		answer(1);
		assertEquals(12, game.screenState);
		assertFalse(MahjongScreen.recordExists("status.dat"));
	}

	@Test
	public void optionsChangeTheLanguage() throws Exception {
		home();
		choose(2);
		key(DOWN);
		key(FIRE);
		assertEquals(16, game.screenState);
		key(DOWN);
		// The second language is French, and its index, 1, is stored as the first byte of the
		// language record.
		key(FIRE);
		assertEquals("JOUER", MahjongScreen.strings[1]);
		assertEquals("ENVOI...", MahjongScreen.highScoreLabels[6]);
		DataInputStream record = MahjongScreen.readRecord("languague.dat");
		assertEquals(1, record.read());
		key(FIRE);
		key(UP);
		key(FIRE);
		assertEquals("PLAY", MahjongScreen.strings[1]);
	}

	@Test
	public void helpShowsHowToPlayAndAbout() {
		home();
		choose(5);
		key(FIRE);
		assertTrue(dialogText().startsWith("REMOVE ALL THE TILES"));
		answer(1);
		key(DOWN);
		key(FIRE);
		// Help offers two dialogs, how to play and about, and ends in state 14.
		assertTrue(dialogText().startsWith("MAHJONG"));
		answer(1);
		assertEquals(14, game.screenState);
	}

	@Test
	public void recommendShowsTheShareAddress() {
		home();
		choose(6);
		// The share address comes from the JAD's MIDlet-Info-URL property.
		assertEquals("http://localhost:8080/mahjong", GameMIDlet.shareUrl);
		assertTrue(dialogText().contains(GameMIDlet.shareUrl));
		answer(1);
		assertEquals(4, game.screenState);
	}

	@Test
	public void theKeyCodeLetsOneLoseOrClearAtOnce() {
		newGame(1);
		// Typing 31416 in play unlocks the key code. Key '1' then leads to a loss (substate 8),
		// and in a new game key '3' clears the level (substate 4).
		keys("31416");
		assertTrue(MahjongScreen.cheatUnlocked);
		key('1');
		waitFor(() -> game.subState == 8);
		play(1);
		openTheDoors();
		assertTrue(dialogText().contains(MahjongScreen.strings[33]));
		answer(1);
		throughTheCascade();
		key('3');
		waitFor(() -> game.subState == 4);
	}

	@Test
	public void aPauseOpensTheInGameMenu() {
		newGame(1);
		// The pause comes through the emulator's MIDlet bridge. It opens the in-game menu and
		// resets musicTime, and FIRE continues the game.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(3, game.screenState);
		assertEquals(0, MahjongScreen.musicTime);
		key(FIRE);
		assertEquals(0, game.screenState);
	}
}
