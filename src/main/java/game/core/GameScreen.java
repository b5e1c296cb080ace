/*
 * Canvas base that hands the platform's key events to abstract handlers. The static canvas holds
 * the active screen for repaints and key-action lookups.
 */
package game.core;

import javax.microedition.lcdui.Canvas;

public abstract class GameScreen extends Canvas {
	public static Canvas canvas;

	public abstract void startApp();

	public abstract void pauseAudio();

	public abstract void onKeyPressed(int key);

	public abstract void onKeyReleased(int key);

	public abstract void runLoop();

	protected void keyPressed(int key) {
		onKeyPressed(key);
	}

	protected void keyReleased(int key) {
		onKeyReleased(key);
	}

	public final void refresh() {
		repaint();
	}
}
