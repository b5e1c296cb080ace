package game.core;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

// Key events queued on the UI thread and read on the game thread
public final class KeypadHelper {
	public volatile boolean hasPending = false;
	// 0 pressed, 1 released: the state of the last event read
	public int state = 0;
	// letters of keys 0..9 for multi-tap text entry
	public String[] keyLetters = new String[10];
	private Vector events = new Vector();

	public KeypadHelper(String letterMap) {
		LineReader reader = new LineReader(letterMap, '^');
		for (int i = 0; i < keyLetters.length && i < reader.lineCount; i++)
			keyLetters[i] = reader.readLine();
	}

	public void press(int keyCode) {
		queue(keyCode, 0);
	}

	public void release(int keyCode) {
		queue(keyCode, 1);
	}

	private synchronized void queue(int keyCode, int keyState) {
		char key;
		if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#')
			key = (char) keyCode;
		else if (keyCode == -6)
			key = '\0';
		else if (keyCode == -7)
			key = '\u0001';
		else {
			int action = 0;
			try {
				action = GameScreen.canvas.getGameAction(keyCode);
			} catch (Exception e) {
			}
			if (action == Canvas.FIRE)
				key = '\u0002';
			else if (action == Canvas.LEFT)
				key = '\u0003';
			else if (action == Canvas.RIGHT)
				key = '\u0004';
			else if (action == Canvas.UP)
				key = '\u0005';
			else if (action == Canvas.DOWN)
				key = '\u0006';
			else
				return;
		}
		events.addElement(new int[] { key, keyState });
		hasPending = true;
	}

	public synchronized char nextChar() {
		if (events.isEmpty()) {
			state = 1;
			return '\0';
		}
		int[] event = (int[]) events.elementAt(0);
		events.removeElementAt(0);
		hasPending = !events.isEmpty();
		state = event[1];
		return (char) event[0];
	}
}
