/*
 * Fixed screen size in pixels that all layout is computed against.
 */
package game.core;

public final class ScreenSize {
	public static final int width = 240;
	public static final int height = 320;
}
