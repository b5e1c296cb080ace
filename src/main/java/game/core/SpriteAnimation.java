package game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The .aej format: short animation count; for each animation a byte frame
 * count and per frame seven shorts: x, y, width, height of the frame in the
 * sheet, x and y offset where it is drawn, and its time in ms; then the PNG
 * of the sheet.
 */
public final class SpriteAnimation {
	private short[][] frames;
	private Image sheet;
	private int frame = 0;

	// the flags and the size the game passes are not read: the sheet is in the data
	public SpriteAnimation(byte[] data, Image image, boolean flag, int size, boolean flag2) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			frames = new short[dis.readShort()][];
			// Counts the bytes read so the PNG offset is known: 2, plus 1 and 14 per frame for
			// each animation. One animation of 3 frames puts the PNG at byte 45.
			int read = 2;
			for (int i = 0; i < frames.length; i++) {
				// Frames are flattened, seven shorts each, with the time at offset 6.
				frames[i] = new short[dis.readUnsignedByte() * 7];
				for (int j = 0; j < frames[i].length; j++)
					frames[i][j] = dis.readShort();
				read += 1 + frames[i].length * 2;
			}
			// A given image takes the place of the PNG in the data.
			sheet = image != null ? image : Image.createImage(data, read, data.length - read);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	public void draw(Graphics g, int animation, int x, int y, byte transform) {
		// A frame number beyond this animation's frames shows frame 0.
		drawFrame(g, animation, frame < frames[animation].length / 7 ? frame : 0, x, y, transform);
	}

	// draws the frame that the time falls on and returns it, -1 past a not looped end
	public int drawAnimated(Graphics g, int animation, long time, int x, int y, byte transform, boolean loop) {
		short[] animationFrames = frames[animation];
		long total = 0;
		for (int i = 6; i < animationFrames.length; i += 7)
			total += animationFrames[i];
		if (time < 0L)
			time = 0L;
		// Looping wraps the time: a total of 300 at time 750 gives 150.
		if (loop && total > 0L)
			time %= total;
		else if (time >= total)
			return -1;
		int current = 0;
		// Frames of 100, 100 and 100 ms at time 150 skip frame 0 and draw frame 1. Since time is
		// below the total here, the loop never runs past the last frame.
		while (time >= animationFrames[current * 7 + 6]) {
			time -= animationFrames[current * 7 + 6];
			current++;
		}
		drawFrame(g, animation, current, x, y, transform);
		return current;
	}

	private void drawFrame(Graphics g, int animation, int index, int x, int y, byte transform) {
		short[] f = frames[animation];
		int i = index * 7;
		g.drawRegion(sheet, f[i], f[i + 1], f[i + 2], f[i + 3], transform,
				x + f[i + 4], y + f[i + 5], Graphics.TOP | Graphics.LEFT);
	}
}
