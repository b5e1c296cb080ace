package game.core;

import static org.junit.Assert.*;

import org.junit.Test;

/* Exit and More games close the MIDlet, so each starts its own. */
public class ExitTest extends HostedGame {
	@Test
	public void exitClosesTheGame() throws Exception {
		start(freePort());
		// String 7 is the exit entry of the main menu.
		choose(7);
		assertFalse(MahjongScreen.running);
	}
}
