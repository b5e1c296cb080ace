/*
 * Checks the game's rules by driving the running game's board and methods directly. boot starts
 * the game and a level once; each test then lays out tiles with board, selects or removes them or
 * calls a game method by name, and inspects the fields it leaves. Tiles are given as {layer, row,
 * column, face}, and a layer's cell is row * 14 + column; a zero cell is empty. play resets the
 * selection and state before the tests that select tiles.
 */
package game.core;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/* The rules the jobs rest on, on the running game's own board and methods. */
public class RulesTest extends HostedGame {
	@BeforeClass
	public static void boot() throws Exception {
		start(freePort());
		newGame(1);
	}

	static void play() {
		// -1 in all three means nothing is selected; screenState 0 with subState 1 is the state in
		// which the tests below select tiles.
		game.selectedX = game.selectedY = game.selectedLayer = -1;
		game.screenState = 0;
		game.subState = 1;
	}

	@Test
	public void onlyTilesOpenOnOneSideWithNothingOnTopCanBeSelected() {
		play();
		// Row 2 holds three face-7 tiles two columns apart, so the middle one is closed on both
		// sides; at row 6, a face-9 tile on layer 1 covers the one below it.
		board(new int[] { 0, 2, 2, 7 }, new int[] { 0, 2, 4, 7 }, new int[] { 0, 2, 6, 7 },
				new int[] { 0, 6, 8, 9 }, new int[] { 1, 6, 8, 9 });
		select(new int[] { 0, 2, 4 });
		assertEquals(-1, game.selectedX);
		select(new int[] { 0, 6, 8 });
		assertEquals(-1, game.selectedX);
		select(new int[] { 1, 6, 8 });
		assertEquals(1, game.selectedLayer);
		// Its face differs from the selected layer-1 tile's, so the selection moves here instead
		// of forming a pair.
		select(new int[] { 0, 2, 2 });
		assertEquals(2, game.selectedX);
		assertEquals(0, game.screenState);
		select(new int[] { 0, 2, 6 });
		// Matching face 7 at the left and right ends starts removal (state 1); back in state 0,
		// cell 2 * 14 + 6 = 34 is empty.
		assertEquals(1, game.screenState);
		waitFor(() -> game.screenState == 0);
		assertEquals(0, game.board[0][2 * 14 + 6]);
	}

	@Test
	public void theSeasonsAndTheFlowersMatchAmongThemselves() {
		// Each row holds two faces and 1 if they must pair: 24 with 27 and 38 with 41 pair across
		// different faces, and 5 pairs with itself, while 23/24, 27/28 and 37/38 do not pair.
		int[][] pairs = { { 24, 27, 1 }, { 38, 41, 1 }, { 5, 5, 1 }, { 23, 24, 0 }, { 27, 28, 0 }, { 37, 38, 0 } };
		for (int[] p : pairs) {
			// Rows 0 and 4 keep the two tiles apart, so both are free and only their faces decide.
			board(new int[] { 0, 0, 0, p[0] }, new int[] { 0, 4, 6, p[1] });
			assertEquals(p[0] + "/" + p[1], p[2] == 1, call("hasFreePair"));
		}
		play();
		board(new int[] { 0, 0, 0, 38 }, new int[] { 0, 4, 6, 41 });
		removePair(new int[][] { { 0, 0, 0 }, { 0, 4, 6 } });
		assertEquals(0, game.board[0][4 * 14 + 6]);
	}

	@Test
	public void aDeadEndIsFoundWhenNoTwoFreeTilesMatch() {
		// The same face stacked: only the top tile is free, so there is no pair.
		board(new int[] { 0, 0, 0, 3 }, new int[] { 1, 0, 0, 3 });
		assertFalse((Boolean) call("hasFreePair"));
		// The face-3 tile at column 4 is closed in by columns 2 and 6, so it can't meet the free
		// face 3 at column 12.
		board(new int[] { 0, 4, 2, 1 }, new int[] { 0, 4, 4, 3 }, new int[] { 0, 4, 6, 2 }, new int[] { 0, 0, 12, 3 });
		assertFalse((Boolean) call("hasFreePair"));
		// With column 2 gone, column 4 opens on its left and the pair appears.
		board(new int[] { 0, 4, 4, 3 }, new int[] { 0, 4, 6, 2 }, new int[] { 0, 0, 12, 3 });
		assertTrue((Boolean) call("hasFreePair"));
	}

	@Test
	public void theWinScoreCountsLevelPairsTimeAndUndos() {
		MahjongScreen.difficulty = 2;
		game.level = 7;
		game.pairsRemoved = 18;
		game.minutes = 1;
		game.undoCount = 2;
		game.totalScore = 1000;
		call("computeWinScore");
		// The five parts sum to the level score: 150 + 750 + 180 + 100 - 50 = 1130, which added to
		// 1000 gives 2130.
		assertArrayEquals(new int[] { 150, 750, 180, 100, -50 }, game.scoreBreakdown);
		assertEquals(1130, game.levelScore);
		assertEquals(2130, game.totalScore);
		game.minutes = 4;
		game.totalScore = 99500;
		// At four minutes the time part is -100, so the level gives 930, and 99500 + 930 = 100430
		// is cut to 99999.
		call("computeWinScore");
		assertEquals(-100, game.scoreBreakdown[3]);
		assertEquals(99999, game.totalScore);
		home();
	}

	@Test
	public void theLossScoreCountsPairsTimeAndUndosAndNeverGoesBelowNothing() {
		game.pairsRemoved = 3;
		game.minutes = 3;
		game.undoCount = 0;
		game.totalScore = 500;
		call("computeLoseScore");
		// The parts sum to 30 - 75 = -45, which the level score raises to 0, leaving the total at
		// 500.
		assertArrayEquals(new int[] { 0, 0, 30, -75, 0 }, game.scoreBreakdown);
		assertEquals(0, game.levelScore);
		assertEquals(500, game.totalScore);
		game.minutes = 1;
		call("computeLoseScore");
		// At one minute the level score is 30, the pair part alone.
		assertEquals(30, game.levelScore);
		home();
	}

	@Test
	public void aSavedBoardComesBackWithEveryFaceFaceZeroToo() {
		board(new int[] { 0, 0, 0, 0 }, new int[] { 0, 0, 4, 41 }, new int[] { 1, 0, 0, 0 }, new int[] { 4, 8, 12, 17 });
		byte[][] saved = new byte[5][];
		for (int i = 0; i < 5; i++)
			saved[i] = game.board[i].clone();
		game.minutes = 12;
		game.seconds = 34;
		// The board is then cleared and the clock zeroed, so the asserts can only pass if
		// loadStatus restores both.
		call("saveStatus");
		board();
		game.minutes = game.seconds = 0;
		call("loadStatus");
		call("countLevelPairs");
		assertArrayEquals(saved, game.board);
		assertEquals(12, game.minutes);
		assertEquals(34, game.seconds);
	}

	@Test
	public void theStringsFilesAreLatin1WithMarkedLineBreaks() {
		// Index 0 or 16 of each language holds an accented word; "ESPA" for language 0 is never
		// compared.
		String[] accented = { "ESPA", "DIFFICULTÉ", "HAUPTMENÜ", "DIFFICOLTÀ", "MENÚ PRINCIPAL" };
		int[] index = { 0, 16, 0, 16, 0 };
		for (int language = 0; language < 5; language++) {
			game.setLanguage(language);
			assertEquals(45, MahjongScreen.strings.length);
			assertEquals(17, MahjongScreen.highScoreLabels.length);
			// String 23 must hold a blank line and no ¬ mark, which shows the marks become line
			// breaks on loading.
			assertTrue(MahjongScreen.strings[23].contains("\n\n"));
			assertFalse(MahjongScreen.strings[23].contains("\u00ac"));
			if (language > 0)
				assertEquals(accented[language], MahjongScreen.strings[index[language]]);
		}
		// Back to language 0 for the tests run after this one.
		game.setLanguage(0);
	}
}
