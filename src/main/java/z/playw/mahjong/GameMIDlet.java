/*
 * Runs the game's lifecycle. startApp reads the JAD properties, builds the single MahjongScreen,
 * shows it and starts the thread that runs its loop. The static pause stops the music and, in
 * active play, opens the in-game menu. savePlayerName stores the player's name in a record.
 */
package z.playw.mahjong;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import game.core.GameScreen;
import game.core.HttpRequestTask;
import game.core.MahjongScreen;
import game.core.MusicPlayer;

public class GameMIDlet extends MIDlet implements Runnable {
	public static MahjongScreen mahjongScreen;
	public static StringBuffer playerName = new StringBuffer();
	public static String shareUrl;
	public boolean browserPending;

	protected void startApp() {
		// startApp is called again after a pause, and this guard stops it from building a second
		// screen.
		if (mahjongScreen != null)
			return;
		HttpRequestTask.loadAppProperties(this);
		HttpRequestTask.serverUrl = HttpRequestTask.buildUrl(0);
		shareUrl = getAppProperty("MIDlet-Info-URL");
		mahjongScreen = new MahjongScreen(this);
		// This is set before the screen starts because key mapping goes through GameScreen.canvas.
		GameScreen.canvas = mahjongScreen;
		mahjongScreen.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(mahjongScreen);
		mahjongScreen.startApp();
		new Thread(this).start();
	}

	public void run() {
		mahjongScreen.runLoop();
		// Once runLoop returns, the MIDlet ends itself.
		notifyDestroyed();
	}

	protected void pauseApp() {
		mahjongScreen.pauseAudio();
	}

	protected void destroyApp(boolean unconditional) {
		MahjongScreen.running = false;
	}

	public static void pause() {
		MusicPlayer.getInstance().stop();
		MahjongScreen.musicTime = 0L;
		// A pause switches to the in-game menu (state 3, first item selected) only in active play,
		// which is state 0 with substate 1.
		if (mahjongScreen.screenState == 0 && mahjongScreen.subState == 1) {
			mahjongScreen.screenState = 3;
			mahjongScreen.menuItems = mahjongScreen.getMenuItems(3);
			mahjongScreen.menuIndex = 0;
		}
	}

	// the player's name has changed: keep it for the next start
	public static void savePlayerName() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(playerName.toString());
			MahjongScreen.writeRecord("Alias", baos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
