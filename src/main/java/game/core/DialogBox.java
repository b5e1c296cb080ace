package game.core;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Modal dialogs run on the game thread while MahjongScreen.paint draws them
public final class DialogBox {
	private static final int panelX = 10;
	private static final int panelWidth = ScreenSize.width - 20;

	private Vector lines = new Vector();
	private BitmapFont font;
	private int color;
	// -1 no buttons, 0 OK, 1 OK and back
	private int buttons;
	private Image image;
	private byte[] buttonA, buttonB;
	private Image shadow;
	private int firstLine = 0;
	private int visibleLines;
	private StringBuffer input;
	private int maxInput;

	private DialogBox(String text, boolean shade, BitmapFont font, int color,
			int buttons, Image image, byte[] buttonA, byte[] buttonB) {
		this.font = font;
		this.color = color;
		this.buttons = buttons;
		this.image = image;
		this.buttonA = buttonA;
		this.buttonB = buttonB;
		if (shade) {
			shadow = ResourceLoader.getInstance().loadImage("transparencia.png");
			ResourceLoader.getInstance().release("transparencia.png");
		}
		LineReader reader = new LineReader(text, '\n');
		for (int i = 0; i < reader.lineCount; i++)
			wrap(reader.readLine());
		visibleLines = Math.min(lines.size(), (ScreenSize.height - 96) / (font.height + 2));
	}

	private void wrap(String paragraph) {
		StringBuffer line = new StringBuffer();
		int start = 0;
		while (start <= paragraph.length()) {
			int end = paragraph.indexOf(' ', start);
			if (end == -1)
				end = paragraph.length();
			String word = paragraph.substring(start, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			if (font.stringWidth(joined) <= panelWidth - 16 || line.length() == 0) {
				line = new StringBuffer(joined);
			} else {
				lines.addElement(line.toString());
				line = new StringBuffer(word);
			}
			start = end + 1;
		}
		lines.addElement(line.toString());
	}

	private void showFrame(MahjongScreen owner) {
		owner.dialog = this;
		owner.refresh();
		GameScreen.canvas.serviceRepaints();
		try {
			Thread.sleep(40L);
		} catch (InterruptedException e) {
		}
	}

	private void scroll(char key) {
		if (key == '\u0005' && firstLine > 0)
			firstLine--;
		else if (key == '\u0006' && firstLine + visibleLines < lines.size())
			firstLine++;
	}

	// returns 1 for OK (left soft or fire), 2 for back (right soft) where buttons is 1
	public static int show(String text, boolean shade, BitmapFont font, int color, int buttons,
			Image image, byte[] buttonA, byte[] buttonB, MahjongScreen owner) {
		DialogBox box = new DialogBox(text, shade, font, color, buttons, image, buttonA, buttonB);
		KeypadHelper keypad = MahjongScreen.keypad;
		int result = 0;
		while (result == 0) {
			while (result == 0 && keypad.hasPending) {
				char key = keypad.nextChar();
				if (keypad.state != 0)
					continue;
				if (key == '\0' || key == '\u0002')
					result = 1;
				else if (key == '\u0001' && buttons == 1)
					result = 2;
				else
					box.scroll(key);
			}
			box.showFrame(owner);
		}
		owner.dialog = null;
		return result;
	}

	// shows the text until the thread has ended
	public static void show(String text, boolean shade, BitmapFont font, int color, Thread thread,
			MahjongScreen owner) {
		DialogBox box = new DialogBox(text, shade, font, color, -1, null, null, null);
		while (thread.isAlive()) {
			while (MahjongScreen.keypad.hasPending)
				MahjongScreen.keypad.nextChar();
			box.showFrame(owner);
		}
		owner.dialog = null;
	}

	// multi-tap text entry: OK accepts min to max characters, back deletes or, when empty, cancels with ""
	public static String input(String prompt, BitmapFont font, int color, Image image, byte[] buttonA,
			byte[] buttonB, MahjongScreen owner, int min, int max) {
		DialogBox box = new DialogBox(prompt, true, font, color, 1, image, buttonA, buttonB);
		box.input = new StringBuffer();
		box.maxInput = max;
		StringBuffer text = box.input;
		KeypadHelper keypad = MahjongScreen.keypad;
		char lastKey = 0;
		long lastTime = 0L;
		int tap = 0;
		String result = null;
		while (result == null) {
			while (result == null && keypad.hasPending) {
				char key = keypad.nextChar();
				if (keypad.state != 0)
					continue;
				long now = System.currentTimeMillis();
				if (key >= '0' && key <= '9') {
					String letters = keypad.keyLetters[key - '0'];
					if (key == lastKey && now - lastTime < 1000L) {
						tap = (tap + 1) % letters.length();
						text.setCharAt(text.length() - 1, letters.charAt(tap));
					} else if (text.length() < max) {
						tap = 0;
						text.append(letters.charAt(0));
					} else {
						continue;
					}
					lastKey = key;
					lastTime = now;
				} else if (key == '\0' || key == '\u0002') {
					if (text.length() >= min)
						result = text.toString();
				} else if (key == '\u0001') {
					lastKey = 0;
					if (text.length() == 0)
						result = "";
					else
						text.deleteCharAt(text.length() - 1);
				}
			}
			box.showFrame(owner);
		}
		owner.dialog = null;
		return result;
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		if (shadow != null) {
			for (int y = 0; y < ScreenSize.height; y += shadow.getHeight())
				for (int x = 0; x < ScreenSize.width; x += shadow.getWidth())
					g.drawImage(shadow, x, y, Graphics.TOP | Graphics.LEFT);
			shadow = null;
		}
		int lineHeight = font.height + 2;
		int textLines = visibleLines + (input != null ? 1 : 0);
		int panelHeight = textLines * lineHeight + 16 + (buttons >= 0 ? 16 : 0);
		int panelY = (ScreenSize.height - panelHeight) >> 1;
		g.setColor(0);
		g.fillRoundRect(panelX, panelY, panelWidth, panelHeight, 12, 12);
		g.setColor(color);
		g.drawRoundRect(panelX, panelY, panelWidth, panelHeight, 12, 12);
		int y = panelY + 8;
		for (int i = firstLine; i < firstLine + visibleLines; i++, y += lineHeight)
			font.drawText(g, (String) lines.elementAt(i), ScreenSize.width >> 1, y,
					Graphics.TOP | Graphics.HCENTER);
		if (input != null)
			font.drawText(g, input.length() < maxInput ? input + "_" : input.toString(),
					ScreenSize.width >> 1, y, Graphics.TOP | Graphics.HCENTER);
		if (buttons >= 0)
			g.drawRegion(image, buttonA[0], buttonA[1], buttonA[2], buttonA[3], 0,
					panelX + 6, panelY + panelHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
		if (buttons == 1)
			g.drawRegion(image, buttonB[0], buttonB[1], buttonB[2], buttonB[3], 0,
					panelX + panelWidth - 6, panelY + panelHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
