/*
 * Splits text at a separator character. lineCount is the number of separators plus one for a last
 * line without one, so "a^b" and "a^b^" both give 2. readLine returns the pieces in order.
 */
package game.core;

public final class LineReader {
	public int lineCount;
	private String text;
	private char separator;
	private int position = 0;

	public LineReader(String text, char separator) {
		this.text = text;
		this.separator = separator;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == separator)
				lineCount++;
		}
		// a last line without a separator after it
		if (text.length() > 0 && text.charAt(text.length() - 1) != separator)
			lineCount++;
	}

	public String readLine() {
		int end = text.indexOf(separator, position);
		if (end == -1)
			end = text.length();
		String line = text.substring(position, end);
		position = end + 1;
		return line;
	}
}
