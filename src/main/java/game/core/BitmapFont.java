/*
 * Draws text with a proportional bitmap font whose glyphs sit side by side in one image strip.
 * load reads the header and the glyph widths, and turns the widths into running left edges.
 * stringWidth and drawText map each character to a glyph index the same way, and characters
 * outside the font's range fall back to glyph 0.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The .nfont format: byte height, byte ascent, char first, short count,
 * count glyph widths (bytes), then the PNG strip of the glyphs side by side.
 */
public final class BitmapFont {
	public int height;
	public int ascent;
	private char first;
	private int[] glyphX;
	private byte[] glyphWidth;
	private Image glyphs;

	public static BitmapFont load(byte[] data) {
		BitmapFont font = new BitmapFont();
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			font.height = dis.readUnsignedByte();
			font.ascent = dis.readUnsignedByte();
			font.first = dis.readChar();
			int count = dis.readShort();
			font.glyphWidth = new byte[count];
			font.glyphX = new int[count];
			dis.readFully(font.glyphWidth);
			// glyphX[0] stays 0, so widths {3,5,4} give left edges {0,3,8}.
			for (int i = 1; i < count; i++)
				font.glyphX[i] = font.glyphX[i - 1] + font.glyphWidth[i - 1];
			// The header takes 6 bytes (two bytes, a char and a short), and count width bytes
			// follow it, so the PNG strip starts at this offset.
			int offset = 6 + count;
			font.glyphs = Image.createImage(data, offset, data.length - offset);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return font;
	}

	private int glyphIndex(char c) {
		int index = c - first;
		return index >= 0 && index < glyphWidth.length ? index : 0;
	}

	// glyphs are one pixel apart
	public int stringWidth(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++)
			width += glyphWidth[glyphIndex(text.charAt(i))] + 1;
		return width;
	}

	public void drawText(Graphics g, String text, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0)
			x -= stringWidth(text) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= stringWidth(text);
		if ((anchor & Graphics.VCENTER) != 0)
			y -= height >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= height;
		int clipX = g.getClipX(), clipY = g.getClipY();
		int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		for (int i = 0; i < text.length(); i++) {
			int index = glyphIndex(text.charAt(i));
			// The caller's clip is restored before each narrowing because clipRect only
			// intersects; without the reset the clip would shrink from glyph to glyph.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			g.clipRect(x, y, glyphWidth[index], height);
			// Shifting the strip left by glyphX puts the wanted glyph at x, and the clip hides its
			// neighbours.
			g.drawImage(glyphs, x - glyphX[index], y, Graphics.TOP | Graphics.LEFT);
			x += glyphWidth[index] + 1;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
