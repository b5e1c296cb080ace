/*
 * Picks menu entry 4 and accepts the prompt, then checks that the host receives a more-games URL
 * on the test port with 48 hex digits of data and that the game stops.
 */
package game.core;

import static org.junit.Assert.*;

import org.junit.Test;

public class MoreGamesTest extends HostedGame {
	@Test
	public void moreGamesHandsTheEncryptedUrlToTheHostAndCloses() throws Exception {
		int port = freePort();
		start(port);
		choose(4);
		assertTrue(dialogText().startsWith("OPEN THE MORE GAMES PAGE"));
		answer(1);
		waitFor(() -> hostMessage != null);
		assertTrue(hostMessage, hostMessage.matches(".*URL: http://localhost:" + port + "/pg/gw\\?dat=[0-9A-F]{48}"));
		assertFalse(MahjongScreen.running);
	}
}
