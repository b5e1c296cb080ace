package game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import z.playw.mahjong.GameMIDlet;

public final class MahjongScreen extends GameScreen {
	public final void startApp() {
		MahjongScreen.loadMusic();
		menu = new SplashScreen(this);
		loadLogos();
		menu.layout();
	}

	public final void pauseAudio() {
		GameMIDlet.pause();
	}

	public static class ScoreEntry {
		public int index;
		public String code;
		public String name;
		public int score;
	}

	public static final String[] languageKeys = { "LANGUAGE", "LANGUE",
			"SPRACHE", "LINGUA", "IDIOMA" };
	public static boolean musicEnabled;
	public static byte languageIndex;

	public static final int screenWidth = ScreenSize.width;
	public static final int screenHeight = ScreenSize.height;
	public static final int previewX = screenWidth - 29 - 1;
	public static final int panelCenterX = ((screenWidth - 29) >> 1) - 1;
	public static final int halfPanel = (screenWidth - 29) >> 1;

	public static int boardOffsetX = ((screenWidth - 6 - 194) >> 1) + 3 + 12
			- 1;
	public static final int boardOffsetY = ((screenHeight - 64 - 173) >> 1) + 32;
	public static final int menuWidth = screenWidth - (screenWidth / 10);
	public static final int gap = screenWidth / 20;
	public static boolean keyLeftHeld, keyRightHeld, keyDownHeld, keyUpHeld;
	public static boolean running = false;

	public static long frameTimer, levelTimeBase, lastTime, cascadeStartTime,
			lastSecondTick, elapsedTime, lastTickStep, inputTime;

	public int savedPage = -1;
	public int savedIndex = -1;

	public static byte difficulty = -1;
	public long seconds = 0, minutes = 0;
	public int scrollOffset = 0;
	public long startTime = 0;
	public ScoreEntry[] scores;
	public int currentScoreRank;

	public static KeypadHelper keypad = new KeypadHelper(
			"0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");
	public int cheatIndex = 0;
	public char[] cheatCode = { '3', '1', '4', '1', '6' };
	public static boolean cheatUnlocked = false;

	public int initialTileCount = 0, countedPairs = 0, pairsRemoved = 0,
			tilesLeft, level = -1, undoCount = 0, totalScore = 0,
			levelScore = 0;
	public static String[] strings;
	public static String[] highScoreLabels;
	public int[] scoreBreakdown;

	public static final int selectionWidth = menuWidth - 30;
	public static final int sideMargin = (menuWidth - selectionWidth) >> 1;
	public static final int dialogY = screenHeight - 167 - screenHeight / 20;
	public static final int progressBarY = screenHeight - (screenHeight >> 5) - 8;
	public static final int progressBarWidth = screenWidth
			- (screenWidth >> 2) - 4;
	public static final int progressBarX = (screenWidth - progressBarWidth) >> 1;
	public static final int progressBarInner = progressBarWidth - 6;

	public static final int rightPanelX = 10 + panelCenterX;
	public static final int scoreX = (screenWidth >> 1) + (screenWidth >> 2);
	public static final int labelX = (screenWidth >> 2);
	public static final int timeX = screenWidth >> 1;
	public static final int timeY = screenHeight - 16 - 1;
	public static final int bannerY = screenHeight - (screenHeight >> 2)
			+ (screenHeight >> 3);

	public static final byte[] BUTTON_RED = { 14, 0, 15, 11 };
	public static final byte[] BUTTON_BLUE = { 38, 0, 11, 10 };

	public int loadStepTotal;
	public int loadedSteps;
	public int scoreCounter = 0;
	public int scoreRow = 0;

	public static final int menuBottomY = screenHeight - 5 - 102 - 5 - 5
			- 22;
	public static final int boardInnerWidth = screenWidth - 5 - 5;
	public static final int menuPanelWidth = screenWidth;
	public static final int menuTopY = screenHeight - 22 - 60;

	public int cursorX = 0, cursorY = 0, prevCursorX = 0, prevCursorY = 0,
			targetX = 0, targetY = 0;
	public int cursorLayer = 0;
	public byte idleCounter = 0;
	public int cascadeIndex = 0;
	public int menuIndex = 0;
	public int selectedX = -1, selectedY = -1, selectedLayer = -1;
	public Vector tileDeck;
	public boolean loading;

	public SpriteAnimation tileSprites, particles, characterSprite;

	public BitmapFont font;
	public SplashScreen menu;
	public byte[][] board = new byte[5][140];
	public short[] moveSource = new short[4];// col, row, layer, tile
	public short[] moveTarget = new short[4];// col, row, layer, tile
	public String[] menuItems;
	public static final int[] scoreMultipliers = { 100, 125, 150, 175, 200 };
	public int menuScroll = 0;
	public int visibleItems;
	public DialogBox dialog;
	public int screenState = 6;
	public int menuMode = -1;
	public int pendingState = -1;
	public boolean deferState;
	public int subState = 0;
	public static final int slideStep = screenWidth / 30;
	public static int animationState;
	public int slideWidth = 0;
	public int slideOffsetX = screenWidth;
	public int blinkPhase = 0;

	public Image cursorImage;
	public Image ornamentImage;
	public static Image buttonsImage;
	public Image frontImage, backgroundImage, transparentImage, splashImage;
	public Image frameImage, doorImage, logoPWImage, logoZedImage,
			blueDarkImage, blueLightImage, bluePlayImage;

	public static int currentTrack = -1;
	public static long musicTime;
	public static int[] musicIds = { -1, -1, -1 };
	public static GameMIDlet midlet;
	public int requestType;
	public static int[] xteaKey = { 0x00000000, 0x00000000, 0x00000000,
			0x00000000 };
	public String pendingText;
	public Random random = new Random();

	public MahjongScreen(GameMIDlet gameMidlet) {
		random = new Random(System.currentTimeMillis());
		midlet = gameMidlet;
	}

	private static String replaceAll(String source, String oldStr,
			String newStr) {
		if (source.length() == 0)
			return source;

		int oldLen = oldStr.length(), newPos;
		if (oldLen == 0)
			return source;
		StringBuffer buffer = new StringBuffer();

		while ((newPos = source.indexOf(oldStr)) != -1) {
			if (newPos != 0)
				buffer.append(source.substring(0, newPos) + newStr);
			else
				buffer.append(newStr);

			source = source.substring(newPos + oldLen);
		}
		buffer.append(source);
		return buffer.toString();
	}

	private static String[] loadStrings(final String file) {
		String data = new String(ResourceLoader.getInstance().loadBytes(file));
		LineReader reader = new LineReader(data, '\n');

		String[] result = new String[reader.lineCount];
		for (int i = 0; i < result.length; i++) {
			result[i] = reader.readLine();
			result[i] = replaceAll(result[i], "\u00ac", "\n");
			if (result[i].endsWith("\r"))
				result[i] = result[i].substring(0,
						result[i].length() - 1);
		}
		return result;
	}

	public final void setLanguage(int language) {
		switch (language) {
		case 0:
			if (loading) {
				this.loadedSteps++;
				refresh();
				serviceRepaints();
			}
			strings = loadStrings("langen.dat");
			if (loading) {
				this.loadedSteps++;
				refresh();
				serviceRepaints();
			}
			highScoreLabels = loadStrings("HighScoresen.dat");
			if (loading) {
				this.loadedSteps++;
				refresh();
				serviceRepaints();
			}
			return;
		case 1:
			if (loading) {
				this.loadedSteps++;
				refresh();
				serviceRepaints();
			}
			strings = loadStrings("langfr.dat");
			if (loading) {
				this.loadedSteps++;
				refresh();
				serviceRepaints();
			}
			highScoreLabels = loadStrings("HighScoresfr.dat");
			if (loading) {
				this.loadedSteps++;
				refresh();
				serviceRepaints();
			}
			return;
		case 2:
			if (loading) {
				this.loadedSteps++;
				refresh();
				serviceRepaints();
			}
			strings = loadStrings("langde.dat");
			if (loading) {
				this.loadedSteps++;
				refresh();
				serviceRepaints();
			}
			highScoreLabels = loadStrings("HighScoresde.dat");
			if (loading) {
				this.loadedSteps++;
				refresh();
				serviceRepaints();
			}
			return;
		case 3:
			if (loading) {
				this.loadedSteps++;
				refresh();
				serviceRepaints();
			}
			strings = loadStrings("langit.dat");
			if (loading) {
				this.loadedSteps++;
				refresh();
				serviceRepaints();
			}
			highScoreLabels = loadStrings("HighScoresit.dat");
			if (loading) {
				this.loadedSteps++;
				refresh();
				serviceRepaints();
			}
			return;
		case 4:
			if (loading) {
				this.loadedSteps++;
				refresh();
				serviceRepaints();
			}
			strings = loadStrings("langes.dat");
			if (loading) {
				this.loadedSteps++;
				refresh();
				serviceRepaints();
			}
			highScoreLabels = loadStrings("HighScoreses.dat");
			if (loading) {
				this.loadedSteps++;
				refresh();
				serviceRepaints();
			}
			return;
		default:
			return;
		}
	}

	public final String[] getMenuItems(final int state) {
		if (state == 4) {
			menuScroll = 0;
			visibleItems = 4;
			if (HttpRequestTask.primaryFlag && HttpRequestTask.secondaryFlag) {
				return new String[] { strings[1], strings[2], strings[3],
						strings[4], strings[5], strings[6], strings[7] };
			}
			if (HttpRequestTask.primaryFlag || HttpRequestTask.secondaryFlag) {
				if (HttpRequestTask.primaryFlag) {
					return new String[] { strings[1], strings[2],
							strings[3], strings[5], strings[6], strings[7] };
				}
				return new String[] { strings[1], strings[2], strings[4],
						strings[5], strings[6], strings[7] };
			}
			return new String[] { strings[1], strings[2], strings[5],
					strings[6], strings[7] };
		}
		if (state == 3) {
			if (moveSource[0] == -1) {
				menuScroll = 0;
				visibleItems = 3;
				return new String[] { strings[15], strings[10],
						strings[13] };
			}
			menuScroll = 0;
			visibleItems = 3;
			return new String[] { strings[15], strings[9], strings[10],
					strings[13] };
		}
		if (state == 7) {
			menuScroll = 0;
			visibleItems = 3;
			return new String[] { "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH",
					"ITALIANO", "ESPA\u00d1OL" };
		}
		if (state == 8) {
			menuScroll = 0;
			visibleItems = 2;
			return new String[] { strings[11], strings[12] };
		}
		if (state == 10) {
			menuScroll = 0;
			visibleItems = 2;
			return new String[] { strings[15], strings[14] };
		}
		if (state == 12) {
			menuScroll = 0;
			visibleItems = 3;
			return new String[] { strings[17], strings[18], strings[19],
					strings[20] };
		}
		if (state == 13) {
			menuScroll = 0;
			visibleItems = 2;
			return new String[] { strings[10], languageKeys[languageIndex] };
		}
		if (state == 14) {
			menuScroll = 0;
			visibleItems = 2;
			return new String[] { strings[21], strings[22] };
		}
		if (state == 18) {
			menuScroll = 0;
			visibleItems = 0;
			return new String[] {
					new StringBuffer().append(
							strings[17 + difficulty - 1]).append(":")
							.toString(),
					new StringBuffer().append(strings[37])
							.append(" (").append(level).append("):")
							.toString(),
					new StringBuffer().append(strings[38])
							.append(" (").append(pairsRemoved)
							.append("):").toString(),
					new StringBuffer().append(strings[39])
							.append(" (").append(minutes).append(":")
							.append(seconds).append("):").toString(),
					new StringBuffer().append(strings[9]).append(" (")
							.append(undoCount).append("):")
							.toString(),
					new StringBuffer().append(strings[40]).append(":")
							.toString(),
					new StringBuffer().append(strings[41]).append(":")
							.toString() };
		}
		if (state == 19) {
			menuScroll = 0;
			visibleItems = 2;
			return new String[] { strings[43], strings[42] };
		}
		return null;
	}

	private void drawLoadingBar(final Graphics g) {
		g.setColor(0);
		g.fillRect(progressBarX, progressBarY, progressBarWidth, 8);
		g.setColor(13423158);
		g.drawRect(progressBarX + 1, progressBarY + 1,
				progressBarWidth - 3, 5);
		g.fillRect(progressBarX + 3, progressBarY + 3, this.loadedSteps
				* (MahjongScreen.progressBarInner / this.loadStepTotal),
				2);
	}

	public final void drawSplash(final Graphics g) {
		g.drawImage(backgroundImage, 0, 0, 20);
		g.drawImage(splashImage, ScreenSize.width / 2, 5, 17);
	}

	private void drawMenuPanel(final Graphics g, final int posX,
			final int posY, final int width, final boolean drawBackground,
			final boolean leftButton, final boolean rightButton, final String title) {
		if (posY != 0 && drawBackground) {
			g.drawImage(backgroundImage, 0, 0, 20);
			g.drawImage(splashImage, ScreenSize.width / 2, 5, 17);
		}
		int panelHeight = 31 * visibleItems + 11 + 32;
		int panelY = ((screenHeight - 102 - 12 - panelHeight) >> 1) + 102;
		drawPanel(g, (byte) 0, posX, panelY, width, 32);
		drawFramedPanel(g, (byte) 1, posX, panelY + 32 - 1, width,
				31 * visibleItems + 11);
		drawCornerButtons(g, leftButton, false, rightButton);
		drawSelectionFrame(g, posX, panelY, width);
		font.drawText(g, title, posX + (width >> 1), panelY + 16, 3);
		for (int i = 0; i < visibleItems
				&& i < this.menuItems.length; i++) {
			font.drawText(g, this.menuItems[this.menuScroll + i], posX
					+ (width >> 1), panelY + 7 + 44 + i * 31, 3);
		}
	}

	private void drawPlayerScores(final Graphics g, final int posX,
			final int posY, final int width) {
		int panelHeight = 31 * this.menuItems.length + 11 + 32;
		int panelY = (screenHeight - panelHeight) >> 1;
		if (subState == 2) {
			for (int i = 0; i < screenHeight / 8; i++)
				for (int j = 0; j < screenWidth / 8; j++)
					g.drawImage(transparentImage, j * 8, i * 8, 20);
			drawPanel(g, (byte) 0, posX, panelY, width, 32);
			font.drawText(g, strings[36], posX + (width >> 1), panelY + 16, 3);
			subState = 0;
		}
		drawFramedPanel(g, (byte) 1, posX, panelY + 32 - 1, width,
				31 * this.menuItems.length + 11);

		for (int i = 0; i < this.menuItems.length; i++)
			font.drawText(g, this.menuItems[i], posX + 0 + 9, panelY + 7
					+ 44 + i * 31, 6);

		for (int i = 0; i < this.menuItems.length - 2
				&& i < visibleItems && i < scoreRow; i++)
			font.drawText(g, String.valueOf(scoreBreakdown[i]), posX - 0
					+ width - 9, panelY + 7 + 44 + i * 31, 10);
		if (subState == 0 && visibleItems == 7) {
			subState = 1;
			scoreRow = 5;
			return;
		}
		if (scoreRow < 5) {
			font.drawText(g, String.valueOf(scoreCounter), posX - 0 + width - 9,
					panelY + 7 + 44 + scoreRow * 31, 10);
			if (scoreCounter >= scoreBreakdown[scoreRow]) {
				visibleItems++;
				scoreCounter = 0;
				scoreRow++;
			}

		} else if (visibleItems == 5 && scoreCounter >= levelScore) {
			visibleItems++;
			scoreCounter = 0;
		} else if (visibleItems == 6 && scoreCounter >= totalScore) {
			visibleItems++;
			subState = 1;
			scoreCounter = 0;
		}

		if (visibleItems == 5)
			font.drawText(g, String.valueOf(scoreCounter), posX - 0 + width - 9,
					panelY + 7 + 44 + (this.menuItems.length - 2) * 31,
					10);
		if (visibleItems == 6)
			font.drawText(g, String.valueOf(scoreCounter), posX - 0 + width - 9,
					panelY + 7 + 44 + (this.menuItems.length - 1) * 31,
					10);
		if (visibleItems >= 6)
			font.drawText(g, String.valueOf(levelScore), posX - 0 + width - 9,
					panelY + 7 + 44 + (this.menuItems.length - 2) * 31,
					10);

		if (visibleItems == 7)
			font.drawText(g, String.valueOf(totalScore), posX - 0 + width - 9,
					panelY + 7 + 44 + (this.menuItems.length - 1) * 31,
					10);

		g.setColor(15721099);
		g.drawLine(posX + 9, 7 + panelY + 7 + 44
				+ (this.menuItems.length - 2) * 31 + 2, posX + width - 9,
				7 + panelY + 7 + 44 + (this.menuItems.length - 2) * 31 + 2);
	}

	private void drawLanguageList(final Graphics g, final int posX,
			final int posY, final int width) {
		int panelY = posY;
		if (panelY == 0) {
			int panelHeight = 31 * visibleItems + 11 + 32;
			panelY = (screenHeight - panelHeight) >> 1;
		} else {
			g.drawImage(backgroundImage, 0, 0, 20);
			g.drawImage(splashImage, ScreenSize.width / 2, 5, 17);
		}
		drawPanel(g, (byte) 0, posX, panelY, width, 32);
		drawFramedPanel(g, (byte) 1, posX, panelY + 32 - 1, width,
				31 * visibleItems + 11);
		drawCornerButtons(g, true, false, false);
		drawSelectionFrame(g, posX, panelY, width);
		font.drawText(g, languageKeys[this.menuIndex], posX
				+ (width >> 1), panelY + 16, 3);
		for (int i = 0; i < visibleItems
				&& i < this.menuItems.length; i++) {
			font.drawText(g, this.menuItems[this.menuScroll + i], posX
					+ (width >> 1), panelY + 7 + 44 + i * 31, 3);
		}
	}

	private void drawPauseMenu(final Graphics g, final int posX,
			final int posY, final int width) {
		for (int i = 0; i <= screenHeight / 24; i++)
			for (int j = 0; j <= screenWidth / 24; j++)
				g.drawImage(transparentImage, j * 24, i * 24, 20);
		int panelHeight = 31 * visibleItems + 11 + 32;
		int panelY = (screenHeight - panelHeight) >> 1;
		drawPanel(g, (byte) 0, posX, panelY, width, 32);
		drawFramedPanel(g, (byte) 1, posX, panelY + 32 - 1, width,
				31 * visibleItems + 11);
		g.setClip(screenWidth - 14 - 16, screenHeight - 6 - 16, 14, 12);
		g.drawImage(buttonsImage, screenWidth - 14 - 16 - 0,
				screenHeight - 6 - 16 - 0, 20);
		g.setClip(16, screenHeight - 5 - 16, 15, 11);
		g.drawImage(buttonsImage, 2, screenHeight - 5 - 16, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
		font.drawText(g, strings[8], posX + (width >> 1), panelY + 16,
				3);
		drawSelectionFrame(g, posX, panelY, width);
		for (int i = 0; i < visibleItems
				&& i < this.menuItems.length; i++)
			font.drawText(g, this.menuItems[this.menuScroll + i], posX
					+ (width >> 1), panelY + 7 + 44 + i * 31, 3);
	}

	private void drawScoreList(final Graphics g, final int posY,
			final boolean drawBackground, final String title) {
		int width = MahjongScreen.boardInnerWidth;
		int height = menuBottomY - 31;
		int posX = (MahjongScreen.screenWidth - width) >> 1;
		int listX = posX + 8 + 2;
		int labelWidth = width - 16 - 4;
		int listHeight = height - 16 - 4;
		int listWidth = labelWidth - 7;
		int barX = listX + listWidth;
		if (posY != 0 && drawBackground) {
			g.drawImage(backgroundImage, 0, 0, 20);
			g.drawImage(splashImage, ScreenSize.width / 2, 5, 17);
		}
		drawPanel(g, (byte) 0, posX, 112, width, 32);
		drawFramedPanel(g, (byte) 1, posX, 143, width, height);
		drawCornerButtons(g, true, false, false);
		g.setColor(0);
		int sliderHeight = listHeight - 6 - 2;
		g.fillRect(barX + 1, 157, 5, sliderHeight);
		g.setColor(13423158);
		g.fillRect(barX + 1 + 1, 158, 3, sliderHeight - 2);

		int thumbSize = this.scores.length > 0 ? (sliderHeight - 4)
				* listHeight
				/ (this.scores.length * 2 * (this.font.height + this.font.ascent))
				: sliderHeight - 4;
		g.setColor(9277234);
		int thumbSize2 = thumbSize > sliderHeight - 4
				? sliderHeight - 4
				: thumbSize;
		// number of text rows the scroll offset is spread over
		int rows;
		if (scores.length - 1 == 0) {
			if (scores.length == 0) {
				rows = 1;
			} else {
				rows = scores.length * 2;
			}
		} else {
			rows = (scores.length - 1) * 2;
		}
		g.fillRect(barX + 1 + 2, scrollOffset
				* (sliderHeight - 4 - thumbSize2)
				/ (rows * (this.font.height + this.font.ascent))
				+ 153 + 3 + 1 + 2, 1, thumbSize2);

		g.setColor(-16777216);
		for (int i = 0; i < 3; i++) {
			int lineX = barX + 1 + (3 - i - 1);
			g.drawLine(lineX, 153 + i, lineX + 5 - ((3 - i - 1) << 1) - 1,
					153 + i);
		}

		g.setColor(-16777216);
		for (int i = 0; i < 3; i++) {
			int lineX = barX + 1 + i;
			g.drawLine(lineX, 153 + listHeight - (3 - i), lineX + 5
					- (i << 1) - 1, 153 + listHeight - (3 - i));
		}

		font.drawText(g, title, posX + (width >> 1), 127, 3);
		if (this.scores.length > 0) {
			int clipY;
			if ((clipY = 153 - scrollOffset + currentScoreRank * 2 * 31) < 153 + listHeight) {
				int clipH = 45;
				if (clipY < 153) {
					clipH = clipY + 45 - 153;
					clipY = 153;
				}
				if (clipY + clipH > 153 + listHeight)
					clipH = 153 + listHeight - clipY;

				if (clipH > 0) {
					g.setClip(listX, clipY + 3, listWidth, clipH);
					g.setColor(7376803);
					if (currentScoreRank >= 0) {
						g.fillRect(0, 0, screenWidth, screenHeight);
					}
				}
			}
			g.setClip(listX, 153, listWidth, listHeight);

			for (int i = 0; i < this.scores.length; i++) {
				font.drawText(g, new StringBuffer().append(
						this.scores[i].index).append(".").toString(),
						listX, 153 - scrollOffset + i * 2 * 31, 20);
				font.drawText(g, String.valueOf(this.scores[i].name), listWidth,
						153 - scrollOffset + i * 2 * 31, 24);
				font.drawText(g, String.valueOf(this.scores[i].code), listX,
						153 - scrollOffset + (i * 2 + 1) * 31, 20);
				font.drawText(g, String.valueOf(this.scores[i].score), listWidth,
						153 - scrollOffset + (i * 2 + 1) * 31, 24);
			}
		}
	}

	public final void drawFramedPanel(final Graphics g, final byte type,
			final int startX, final int startY, final int width,
			final int height) {
		drawPanel(g, type, startX, startY, width, height);
	}

	private void drawSelectionFrame(final Graphics g, final int posX,
			final int posY, final int width) {
		int listX = posX + sideMargin;
		int listY = posY + 39 + (menuIndex - menuScroll) * 31;
		int listWidth = MahjongScreen.selectionWidth;
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		for (int j = 0; j < listWidth / 4; j++) {
			g.setClip(listX + j * 4, listY, 4, 4);
			g.drawImage(ornamentImage,
					listX + j * 4 - (10 << 2), listY - 0, 20);
			g.setClip(listX + j * 4, listY + 26 - 4, 4, 4);
			g.drawImage(ornamentImage, listX + j * 4 - (10 << 2),
					listY + 26 - 4 - 0, 20);
		}

		for (int j = 0; j < 2; j++) {
			g.setClip(listX, listY + j * 12, 8, 12);
			g.drawImage(ornamentImage, listX - (7 << 2), listY + j
					* 12 - 9, 20);
			g.setClip(listX + listWidth - 8, listY + j * 12, 8, 12);
			g.drawImage(ornamentImage, listX + listWidth - 8
					- (7 << 2), listY + j * (4 << 2) - 9, 20);
		}

		g.setClip(listX, listY, 16, 16);
		g.drawImage(ornamentImage, listX - (7 << 2), listY - 0, 20);
		g.setClip(listX + listWidth - 16, listY, 16, 16);
		g.drawImage(ornamentImage, listX + listWidth - (10 << 2)
				- 16, listY - 0, 20);
		g.setClip(listX, listY + 26 - 16, 16, 16);
		g.drawImage(ornamentImage, listX - (7 << 2), listY + 26 - 12
				- 16, 20);
		g.setClip(listX + listWidth - 16, listY + 26 - 16, 16, 16);
		g.drawImage(ornamentImage, listX + listWidth - (10 << 2)
				- 16, listY + 26 - 12 - 16, 20);
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
	}

	public static void drawFooter(final Graphics g) {
		g.setColor(0);
		g.drawLine(0, screenHeight - 22, screenWidth, screenHeight
				- 22);
		g.setColor(13423158);
		g.drawLine(0, screenHeight - 22 + 1, screenWidth,
				screenHeight - 22 + 1);
		g.setColor(0);
		g.drawLine(0, screenHeight - 22 + 2, screenWidth,
				screenHeight - 22 + 2);
		g.setColor(6127501);
		g.fillRect(0, screenHeight - 22 + 3, screenWidth, 19);
	}

	private static void drawCornerButtons(final Graphics g,
			final boolean leftButton,
			final boolean centerButton, final boolean rightButton) {
		if (leftButton) {
			g.setClip(2, screenHeight - 11 - 2, 15, 11);
			g.drawImage(buttonsImage, -12, screenHeight - 11 - 0
					- 2, 20);
		}

		if (rightButton) {
			g.setClip(ScreenSize.width - 14 - 2, ScreenSize.height - 12 - 2,
					14, 12);
			g.drawImage(buttonsImage, ScreenSize.width - 14 - 0 - 2,
					ScreenSize.height - 12 - 0 - 2, 20);
		} else if (centerButton) {
			g.setClip(ScreenSize.width - 11 - 2,
					ScreenSize.height - 7 - 3, 11, 7);
			g.drawImage(buttonsImage, ScreenSize.width - 11 - 2 - 28,
					ScreenSize.height - 7 - 3 - 0, 20);
		}
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
	}

	private void drawTopCorners(final Graphics g) {
		g.setClip(10, 12, 14, 9);
		g.drawImage(frontImage, 10, 12, 20);
		g.setClip(rightPanelX, 12, 14, 9);
		g.drawImage(frontImage, rightPanelX - 14, 12, 20);
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
	}

	public static void drawLeftButton(final Graphics target) {
		target.setClip(3, screenHeight - 11 - 1, 15, 11);
		target.drawImage(buttonsImage, -11, screenHeight - 11 - 1
				- 0, 20);
	}

	public static void drawRightButton(final Graphics target) {
		target.setClip(screenWidth - 14 - 3, screenHeight - 12 - 1, 14,
				12);
		target.drawImage(buttonsImage, screenWidth - 14 - 3 - 0,
				screenHeight - 12 - 1 - 0, 20);
	}

	public static void drawBackButton(final Graphics g) {
		g.setClip(screenWidth - 11 - 2, screenHeight - 10 - 1, 11, 10);
		g.drawImage(buttonsImage, screenWidth - 11 - 2 - 38,
				screenHeight - 10 - 1 - 0, 20);
	}

	private void drawPanel(final Graphics g, final byte type,
			final int startX, final int startY, final int width,
			final int height) {
		int cols = width / 16;

		Image tileset = null;
		if (type == 0)
			tileset = blueLightImage;
		else if (type == 1)
			tileset = blueDarkImage;
		else if (type == 2)
			tileset = bluePlayImage;
		for (int i = 0; i < cols; i++) {
			g.setClip(startX + i * 16, startY, 16, 16);
			g.drawImage(tileset, startX + i * 16 - (3 << 4), startY,
					20);
			g.setClip(startX + i * 16, startY + height - 16, 16, 16);
			g.drawImage(tileset, startX + i * 16 - 32, startY
					+ height - 16 - 16, 20);
		}
		int rows = height / 16;
		for (int i = 0; i < rows; i++) {
			g.setClip(startX, startY + i * 16, 16, 16);
			g.drawImage(tileset, startX - 32, startY + i
					* 16, 20);
			g.setClip(startX + width - 16, startY + i * 16, 16, 16);
			g.drawImage(tileset, startX + width - 16
					- (3 << 4), startY + i * 16 - 16, 20);
		}
		g.setClip(startX, startY, 16, 16);
		g.drawImage(tileset, startX, startY, 20);
		g.setClip(startX + width - 16, startY, 16, 16);
		g.drawImage(tileset, startX + width - 16 - 16, startY, 20);
		g.setClip(startX, startY + height - 16, 16, 16);
		g.drawImage(tileset, startX, startY + height - 16 - 16, 20);
		g.setClip(startX + width - 16, startY + height - 16, 16, 16);
		g.drawImage(tileset, startX + width - 16 - 16, startY + height
				- 16 - 16, 20);
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		if (type == 0)
			g.setColor(32488);
		else if (type == 1)
			g.setColor(6127501);
		else if (type == 2)
			g.setColor(6061451);
		g.fillRect(startX + 16, startY + 16, width - 32, height - 32);
	}

	private void drawTilePreview(final Graphics g) {
		g.setColor(0);
		g.fillRect(previewX, 0, 30, 38);
		g.setColor(32488);
		g.fillRect(previewX, 0, 30, 38);
		g.setColor(13423158);
		g.drawLine(previewX, 1, previewX, 37);
		g.drawLine(previewX + 1, 37, screenWidth - 2, 37);
		g.setClip(screenWidth - 29 + 1, 1, 27, 35);
		if (board[cursorLayer][cursorY * 14 + cursorX] - 3 >= 0) {
			tileSprites.draw(g, board[cursorLayer][cursorY * 14 + cursorX] - 3,
					screenWidth - 29 + 1, 1, (byte) 0);
		}
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
	}

	private void drawBoardTiles(final Graphics g) {
		int elevationHeight = -3, elevationWidth = -3;
		for (int i = 0; i < 5; i++) {
			elevationWidth += 3;
			elevationHeight += 3;
			for (int k = 0; k < 23; k++) {
				int columnFirstTile = k >= 10 ? k - 10 + 1 : 0;
				for (int j = columnFirstTile; k - j >= 0 && j < 13; j++) {
					if (board[i][(k - j) * 14 + j] >= 3
							&& !isTileBlocked(i, k - j, j)) {
						int tileX = j * (13) - elevationWidth
								+ boardOffsetX;
						int tileY = (k - j) * (17) - elevationHeight
								+ boardOffsetY;
						if (selectedX == j && selectedY == k - j
								&& i == selectedLayer) {
							this.tileSprites.setFrame(0);
						} else if (cursorX == j && cursorY == k - j
								&& i == cursorLayer) {
							this.tileSprites.setFrame(isSideFree(i,
									k - j, j)
									&& !isCovered(i, k - j, j)
											? 1
											: 2);
						}
						this.tileSprites.draw(g, (board[i][(k - j)
								* 14 + j] - 3),
								tileX, tileY, (byte) 0);
						if (cursorX == j && cursorY == k - j
								&& i == cursorLayer
								|| (selectedX == j
										&& selectedY == k - j && i == selectedLayer))
							this.tileSprites.setFrame(3);
					}
				}
			}
		}
	}

	private void drawCascade(final Graphics g) {
		int elevationHeight = -3, elevationWidth = -3;
		int tileIndex = 0;
		for (int i = 0; i < 5; i++) {
			elevationWidth += 3;
			elevationHeight += 3;
			for (int k = 0; k < 23; k++) {
				int columnFirstTile = k >= 10 ? k - 10 + 1 : 0;
				for (int j = columnFirstTile; k - j >= 0 && j < 13; j++) {
					if (board[i][(k - j) * 14 + j] >= 3
							&& tileIndex <= cascadeIndex) {
						int tileX = j * (13) - elevationWidth
								+ boardOffsetX;
						int tileY = (k - j) * (17) - elevationHeight
								+ boardOffsetY;
						tileSprites.setFrame(2);
						tileSprites.draw(g, (board[i][(k - j)
								* 14 + j] - 3),
								tileX, tileY, (byte) 0);
						tileIndex++;
					}
				}
			}
		}
		if (elapsedTime - cascadeStartTime > 100L) {
			cascadeStartTime = elapsedTime;
			cascadeIndex++;
		}
		if (cascadeIndex > initialTileCount + 2) {
			subState = 10;
			idleCounter = 0;
		}
	}

	private void drawIntroAnimation(final Graphics target) {
		target.setClip(0, 0, screenWidth, screenHeight);
		target.drawImage(backgroundImage, 0, 0, 20);
		characterSprite.drawAnimated(target,
				animationState,
				System.currentTimeMillis(),
				slideOffsetX + 7,
				screenHeight - 256 + blinkPhase
						+ 96, (byte) 0, true);
	}

	private void drawGame(final Graphics g) {
		if (subState == 10) {
			drawPanel(g, (byte) 1, screenWidth >> 3,
					(screenHeight - 32) >> 1, MahjongScreen.screenWidth
							- (MahjongScreen.screenWidth >> 3 << 1),
					32);
			font.drawText(g, new StringBuffer().append(strings[37])
					.append(" ").append(level).toString(),
					screenWidth >> 1, ((MahjongScreen.screenHeight - 32)
							>> 1)
							+ 16, 3);
			return;
		}
		drawPanel(g, (byte) 0, 0, 0, MahjongScreen.halfPanel, 32);
		drawPanel(g, (byte) 0, MahjongScreen.halfPanel, 0,
				MahjongScreen.panelCenterX, 32);
		drawPanel(g, (byte) 2, 0, 32,
				MahjongScreen.screenWidth, screenHeight
						- (32 << 1));
		drawPanel(g, (byte) 0, 0,
				MahjongScreen.screenHeight - 32,
				MahjongScreen.screenWidth, 32);

		g.setClip(screenWidth - 11 - (1 << 4), MahjongScreen.screenHeight
				- 3 - (1 << 4), 11, 7);
		g.drawImage(buttonsImage, screenWidth - 11 - (1 << 4) - 28,
				MahjongScreen.screenHeight - 3 - (1 << 4) - 0, 20);
		drawTopCorners(g);
		drawTilePreview(g);

		if (!(subState == 1 || subState == 7 || subState == 8
				|| subState == 2 || subState == 3)) {
			if (subState == 0)
				drawCascade(g);
		} else {
			drawBoardTiles(g);

			if (hasTileAt(cursorLayer, cursorY, cursorX)) {
				g.setColor(isSideFree(cursorLayer, cursorY, cursorX)
						&& !isCovered(cursorLayer, cursorY,
								cursorX) ? 65280 : 16711680);
				g.drawRect(cursorX * (13) - cursorLayer * 3
						+ boardOffsetX, cursorY * (17) - cursorLayer
						* 3 + boardOffsetY,
						(13) * 2, 34);
			} else {
				int screenX = prevCursorX == cursorX ? prevCursorX : targetX;
				int screenY = prevCursorY == cursorY ? prevCursorY : targetY;
				int cursorPixelX = screenX * (13) - cursorLayer * 3
						+ boardOffsetX;
				int cursorPixelY = screenY * (17) - cursorLayer * 3
						+ boardOffsetY;
				int borderInset = 3;
				int cornerSize = 3;
				g.setColor(11975858);
				g.drawRect(cursorPixelX, cursorPixelY, (13) * 2,
						34);
				g.drawLine(cursorPixelX + borderInset, cursorPixelY + 35
						- 1 + borderInset, cursorPixelX + borderInset
						+ 27 - 1, cursorPixelY + 35 - 1 + borderInset);
				g.drawLine(cursorPixelX + 27 - 1 + borderInset, cursorPixelY
						+ borderInset, cursorPixelX + 27 - 1 + borderInset,
						cursorPixelY + 35 - 1 + borderInset);

				g.drawLine(cursorPixelX + 27 - 1, cursorPixelY,
						cursorPixelX + 27 - 1 + cornerSize, cursorPixelY
								+ borderInset);
				g.drawLine(cursorPixelX, cursorPixelY + 35 - 1,
						cursorPixelX + borderInset, cursorPixelY + 35 - 1
								+ borderInset);
				g.drawLine(cursorPixelX + 27 - 1, cursorPixelY + 35 - 1,
						cursorPixelX + 27 - 1 + cornerSize, cursorPixelY
								+ 35 - 1 + borderInset);
			}

			int pointerX = targetX * 13 - cursorLayer * 3
					+ boardOffsetX + 6;
			int pointerY = targetY * 17 - cursorLayer * 3
					+ boardOffsetY + 8;
			g.drawImage(cursorImage, pointerX, pointerY, 20);
		}

		drawTimerAndScore(g);
	}

	private void drawTimerAndScore(final Graphics g) {
		font.drawText(g, String.valueOf(tilesLeft), labelX, 16, 3);
		font.drawText(g, String.valueOf(pairsRemoved), scoreX, 16, 3);

		if (minutes < 10) {
			if (seconds < 10)
				font.drawText(g, new StringBuffer().append("0").append(
						minutes)
						.append(":0").append(seconds).toString(), timeX,
						timeY, 3);
			else
				font.drawText(g, new StringBuffer().append("0").append(
						minutes)
						.append(":").append(seconds).toString(), timeX,
						timeY, 3);

		} else if (seconds < 10)
			font.drawText(g, new StringBuffer().append(minutes)
					.append(":0").append(seconds).toString(), timeX,
					timeY, 3);
		else
			font.drawText(g, new StringBuffer().append(minutes)
					.append(":").append(seconds).toString(), timeX,
					timeY, 3);
	}

	private void drawSlideshow(final Graphics graphics,
			final int posX, final int posY, final int panelX,
			final boolean drawBackground, final boolean drawCharacter) {
		if (drawBackground)
			graphics.drawImage(backgroundImage, 0, 0, 20);
		if (drawCharacter)
			characterSprite.drawAnimated(graphics, 1, 0L, slideOffsetX
					+ 7, screenHeight - 256 + blinkPhase
					+ 96, (byte) 0, true);
		for (int m = 0; m < MahjongScreen.screenHeight / 27 + 1; m++) {
			for (int q = 0; q < 2; q++) {
				graphics.drawImage(doorImage, 2 + q * 57 + 3 - panelX,
						5 + m * 27, 20);
				graphics.drawImage(doorImage, 2 + q * 57 + 3 + 117
						+ panelX, 5 + m * 27, 20);
			}
		}
		graphics.setColor(8480561);
		graphics.drawLine(2 - panelX + 1, 5, 2 - panelX + 1, screenHeight);
		graphics.setColor(7229457);
		graphics.drawLine(2 - panelX + 2, 5, 2 - panelX + 2, screenHeight);
		graphics.setColor(4995084);
		graphics.drawLine(2 - panelX + 3, 5, 2 - panelX + 3, screenHeight);
		graphics.setColor(8480561);
		graphics.drawLine(2 + panelX + 1 + 117, 5, 2 + panelX + 1 + 117,
				screenHeight);
		graphics.setColor(7229457);
		graphics.drawLine(2 + panelX + 2 + 117, 5, 2 + panelX + 2 + 117,
				screenHeight);
		graphics.setColor(4995084);
		graphics.drawLine(2 + panelX + 3 + 117, 5, 2 + panelX + 3 + 117,
				screenHeight);
		graphics.setColor(8480561);
		graphics.drawLine(2 - panelX + 1 + 114, 5, 2 - panelX + 1 + 114,
				screenHeight);
		graphics.setColor(7229457);
		graphics.drawLine(2 - panelX + 2 + 114, 5, 2 - panelX + 2 + 114,
				screenHeight);
		graphics.setColor(4995084);
		graphics.drawLine(2 - panelX + 3 + 114, 5, 2 - panelX + 3 + 114,
				screenHeight);
		graphics.setColor(8480561);
		graphics.drawLine(2 + panelX + 1 + 117 + 114, 5, 2 + panelX + 1
				+ 117 + 114, screenHeight);
		graphics.setColor(7229457);
		graphics.drawLine(2 + panelX + 2 + 117 + 114, 5, 2 + panelX + 2
				+ 117 + 114, screenHeight);
		graphics.setColor(4995084);
		graphics.drawLine(2 + panelX + 3 + 117 + 114, 5, 2 + panelX + 3
				+ 117 + 114, screenHeight);
		graphics.setColor(7229457);
		graphics.drawLine(5 - panelX, 4, 5 - panelX + 114, 4);
		graphics.setColor(9797456);
		graphics.drawLine(5 - panelX, 3, 5 - panelX + 114, 3);
		graphics.setColor(7229457);
		graphics.drawLine(122 + panelX, 4, 119 + panelX + 3 + 114, 4);
		graphics.setColor(9797456);
		graphics.drawLine(122 + panelX, 3, 119 + panelX + 3 + 114, 3);
		graphics.setClip(120 + panelX, 3, 3, 3);
		graphics.drawImage(frameImage, 120 + panelX, 3, 20);
		graphics.setClip(234 + panelX, 3, 3, 3);
		graphics.drawImage(frameImage, 230 + panelX, 3, 20);
		graphics.setClip(3 - panelX, 3, 3, 3);
		graphics.drawImage(frameImage, 3 - panelX, 3, 20);
		graphics.setClip(117 - panelX, 3, 3, 3);
		graphics.drawImage(frameImage, 113 - panelX, 3, 20);
		graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		graphics.setColor(9797456);
		graphics.drawLine(0, 0, screenWidth, 0);
		graphics.setColor(7229457);
		graphics.drawLine(0, 1, screenWidth, 1);
		graphics.setColor(4995084);
		graphics.drawLine(0, 2, screenWidth, 2);
		graphics.setColor(8480561);
		graphics.drawLine(0, 0, 0, MahjongScreen.screenHeight);
		graphics.setColor(7229457);
		graphics.drawLine(1, 0, 1, MahjongScreen.screenHeight);
		graphics.setColor(4995084);
		graphics.drawLine(2, 0, 2, MahjongScreen.screenHeight);
		graphics.setColor(4995084);
		graphics.drawLine(screenWidth - 1, 0, screenWidth - 1,
				MahjongScreen.screenHeight);
		graphics.setColor(7229457);
		graphics.drawLine(screenWidth - 2, 0, screenWidth - 2,
				MahjongScreen.screenHeight);
		graphics.setColor(8480561);
		graphics.drawLine(screenWidth - 3, 0, screenWidth - 3,
				MahjongScreen.screenHeight);
		graphics.setClip(0, 0, 3, 3);
		graphics.drawImage(frameImage, 0, 0, 20);
		graphics.setClip(125, 0, 3, 3);
		graphics.drawImage(frameImage, 121, 0, 20);
		graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
	}

	private void resetGameState() {
		// resetear movimientos
		this.moveSource[0] = -1;
		this.moveSource[1] = -1;
		this.moveSource[2] = -1;
		this.moveSource[3] = -1;
		this.moveTarget[0] = -1;
		this.moveTarget[1] = -1;
		this.moveTarget[2] = -1;
		this.moveTarget[3] = -1;
		this.selectedX = -1;
		this.selectedY = -1;
		this.selectedLayer = -1;

		this.minutes = 0;
		this.seconds = 0;

		this.pairsRemoved = 0;
		this.tilesLeft = 0;

		this.cursorX = -1;
		this.cursorY = -1;
		this.cursorLayer = -1;

		this.initialTileCount = 0;
		this.cascadeIndex = 0;
	}

	private void startLevel(final int difficulty) {
		loading = true;
		loadStepTotal = 7;
		loadedSteps = 0;

		screenState = 5;
		subState = 0;

		resetGameState();

		switch (difficulty) {
		case 1:
			setupLevel("brisa.dat");
			break;
		case 2:
			setupLevel("roca.dat");
			break;
		case 3:
			setupLevel("marea.dat");
			break;
		case 4:
			setupLevel("llama.dat");
			break;
		default:
			break;
		}

		findStartTile();
		computeBoardOffset();

		cursorLayer = 0;
		cursorX = 0;
		targetX = 0;
		cursorY = 0;
		targetY = 0;

		releaseSplashImage();
		releaseBackground();
		loadBackground();
		loadCharacterImages();
		menuIndex = 0;
		this.loadedSteps++;
		refresh();
		serviceRepaints();
	}

	private void computeBoardOffset() {
		int maxLayerHeight = -1;
		for (int r = 0; r < 10 && maxLayerHeight != 4; r++)
			for (int c = 4; c >= 0 && c > maxLayerHeight; c--)
				if (board[c][r * 14] >= 3)
					maxLayerHeight = c;

		boardOffsetX = ((MahjongScreen.screenWidth
				- 6 - (182 + 3 * maxLayerHeight)) >> 1)
				+ 3 + 3 * maxLayerHeight - 1;
	}

	private static void loadMusic() {
		musicIds[0] = MusicPlayer.getInstance().load("menu.mid");
		musicIds[1] = MusicPlayer.getInstance().load("game.mid");
	}

	private static void playMusicTrack(int trackIndex) {

		if (musicTime > 60000L) {
			MahjongScreen.currentTrack = -1;
		}

		if (!musicEnabled) {
			MusicPlayer.getInstance().stop();
			musicTime = 0L;
			return;
		}

		if (MahjongScreen.currentTrack != trackIndex
				|| (musicTime == 0L && musicEnabled)) {
			MusicPlayer.getInstance().stop();
			MusicPlayer.getInstance().play(musicIds[trackIndex], false);
			musicTime = 0L;
			MahjongScreen.currentTrack = trackIndex;
			System.out.println("New play !!!!!!!!!!!!!!!!!!!!!!!!!!!!1played!"
					+ trackIndex);
		}
		if (musicEnabled)
			musicTime = musicTime + 80L;
	}

	private void countLevelPairs() {
		int tileCount = 0;
		for (int layer = 0; layer < 5; layer++)
			for (int row = 0; row < 9; row++)
				for (int col = 0; col < 13; col++)
					if (board[layer][row * 14 + col] == 1
							|| board[layer][row * 14 + col] >= 3) {
						tileCount++;

						board[layer][(row + 1) * 14 + col] = 2;
						board[layer][(row + 1) * 14 + col + 1] = 2;
						board[layer][row * 14 + col + 1] = 2;
					}
		if (initialTileCount == 0) {
			initialTileCount = tileCount;
			countedPairs = tileCount / 4;
		}
	}

	private boolean hasTileAt(final int layer, final int row, final int col) {
		if (row >= 0 && row <= 9 && col >= 0 && col <= 13) {
			if (board[layer][row * 14 + col] >= 3) {
				return true;
			}
			return false;
		}
		return false;
	}

	private boolean isTileBlocked(final int layer, final int row, final int col) {
		boolean blocked = false;
		if (layer < 4 && col > 0 && col < 14 && row > 0 && row < 10) {
			blocked = hasTileAt(layer + 1, row - 1, col - 1)
					&& hasTileAt(layer + 1, row + 1, col - 1)
					&& hasTileAt(layer + 1, row - 1, col + 1)
					&& hasTileAt(layer + 1, row + 1, col + 1);
		}
		return blocked;
	}

	private void randomizeBoard() {
		buildTileDeck();
		for (int layer = 4; layer >= 0; layer--) {
			for (int diagonalIndex = 0; diagonalIndex < 23; diagonalIndex++) {
				for (int col = diagonalIndex > 10
						? diagonalIndex - 10
						: 0; diagonalIndex - col >= 0 && col < 13; col++) {
					if (diagonalIndex - col >= 0 && col >= 0
							&& diagonalIndex - col < 9 && col < 14
							&& board[layer][(diagonalIndex - col) * 14 + col] == 1) {
						board[layer][(diagonalIndex - col) * 14 + col] = (byte) (takeNextTile() + 3);
					}
				}
			}
		}
	}

	private short takeNextTile() {
		int randomIndex = random.nextInt() % tileDeck.size();
		randomIndex = randomIndex < 0 ? randomIndex * -1 : randomIndex;
		short tileData = ((Short) tileDeck.elementAt(randomIndex)).shortValue();

		// low 3 bits: copies left, upper bits: tile type
		int count = (tileData & 7);
		short tile = (short) ((tileData >> 3) != 24
				&& (tileData >> 3) != 38
						? (tileData >> 3)
						: ((tileData >> 3) + (count - 1)));
		count--;
		if (count > 0) {
			tileDeck.setElementAt(
					new Short((short) (tileData - 1)), randomIndex);
		} else {
			tileDeck.removeElementAt(randomIndex);
		}

		return tile;
	}

	private void buildTileDeck() {
		int selectedType = 0;
		boolean[] excludedTiles = new boolean[42];

		for (int i = 0; i < countedPairs; i++) {
			int randomType = random.nextInt() % 42;
			randomType = randomType < 0 ? randomType * -1 : randomType;
			for (int j = randomType; true; j = (j + 1) % 42) {
				if (excludedTiles[j] == false) {
					selectedType = j;
					break;
				}
			}
			excludedTiles[selectedType] = true;

			if (24 <= selectedType && selectedType <= 27)
				for (int j = 24; j <= 27; j++)
					excludedTiles[j] = true;

			if (38 <= selectedType && selectedType <= 41)
				for (int j = 38; j <= 41; j++) {
					excludedTiles[j] = true;
				}

		}

		tileDeck = new Vector(countedPairs);
		for (int i = 0; i < countedPairs; i++) {
			int randomType = random.nextInt() % 42;
			randomType = randomType < 0 ? randomType * -1 : randomType;
			for (int j = randomType; true; j = (j + 1) % 42) {
				if (excludedTiles[j] == true) {
					selectedType = j;
					break;
				}
			}

			if (24 <= selectedType && selectedType <= 27) {
				selectedType = 24;
				for (int j = 24; j <= 27; j++)
					excludedTiles[j] = false;
			} else if (38 <= selectedType
					&& selectedType <= 41) {
				selectedType = 38;
				for (int j = 38; j <= 41; j++)
					excludedTiles[j] = false;
			} else {
				excludedTiles[selectedType] = false;
			}

			tileDeck.addElement(new Short((short) ((selectedType << 3) + 4)));
		}
		tilesLeft = countedPairs * 4;
	}

	private boolean hasFreePair() {
		boolean[] seenTypes = new boolean[42];
		boolean pairFound = false;

		for (int layer = 4; layer >= 0 && !pairFound; layer--) {
			for (int row = 0; row < 9 && !pairFound; row++) {
				for (int col = 0; col < 13 && !pairFound; col++) {
					int topIdx = (row * 14) + col;
					int bottomIdx = ((row + 1) * 14) + col;
					// a free tile: nothing on top and one long side open
					if (board[layer][topIdx] >= 3
							&& (layer == 4 || board[layer + 1][topIdx] == 0
									&& board[layer + 1][topIdx + 1] == 0
									&& board[layer + 1][bottomIdx] == 0
									&& board[layer + 1][bottomIdx + 1] == 0)
							&& (col < 2 || col >= 12
									|| board[layer][topIdx + 2] == 0
									&& board[layer][bottomIdx + 2] == 0
									|| board[layer][topIdx - 1] == 0
									&& board[layer][bottomIdx - 1] == 0)) {
						int adjustedType = normalizeTileType(board[layer][topIdx] - 3);
						if (!seenTypes[adjustedType]) {
							seenTypes[adjustedType] = true;
						} else {
							pairFound = true;
						}
					}
				}
			}
		}
		return pairFound;
	}

	private void processKeys() {
		while (keypad.hasPending) {
			char key = keypad.nextChar();
			inputTime = frameTimer;
			lastTickStep = 0L;

			if (keypad.state == 0) {
				handleCheatKey(key);
			}

			// numeric keypad keys act as directions and select
			if (key == '2') {
				key = (char) 5;
			} else if (key == '8') {
				key = (char) 6;
			} else if (key == '4') {
				key = (char) 3;
			} else if (key == '6') {
				key = (char) 4;
			} else if (key == '5') {
				key = (char) 2;
			}

			if (keypad.state == 1) {
				switch (key) {
				case '\u0003':
					keyLeftHeld = false;
					continue;
				case '\u0004':
					keyRightHeld = false;
					continue;
				case '\u0005':
					keyUpHeld = false;
					continue;
				case '\u0006':
					keyDownHeld = false;
					continue;
				default:
					continue;
				}
			}

			if (keypad.state != 0)
				continue;

			if (screenState == 18) {
				if (subState == 0) {
					visibleItems = 7;
					idleCounter = 0;
					continue;
				}
				advanceLevel();
				continue;
			}

			if (screenState == 0 && subState == 4) {
				computeWinScore();
				continue;
			}

			if (screenState == 0 && subState == 9) {
				computeLoseScore();
				continue;
			}

			if (screenState == 0 && subState == 10) {
				screenState = 0;
				subState = 1;
				continue;
			}

			if (screenState == 0 && subState == 0) {
				cascadeIndex = initialTileCount + 2;
				continue;
			}

			if (screenState == 9) {
				screenState = 4;
				subState = 1;
				menuItems = getMenuItems(4);
				continue;
			}

			switch (key) {
			case '\0':
			case '\u0002':
				switch (screenState) {
				case 0:
					if (subState == 1) {
						selectTile();
					}
					continue;
				case 3:
					if (menuItems[menuIndex].startsWith(strings[13])) {
						saveStatus();
						screenState = 4;
						menuItems = getMenuItems(4);
						loading = true;
						loadedSteps = 0;
						loadStepTotal = 8;
						releaseGameImages();
						loadSplashImage();
						loadMenuBackground();
						menuIndex = 0;
						continue;
					}
					if (menuItems[menuIndex].startsWith(strings[9])) {
						screenState = 0;
						subState = 2;
						continue;
					}
					if (menuItems[menuIndex].startsWith(strings[15])) {
						screenState = 0;
						subState = 1;
						continue;
					}
					if (menuItems[menuIndex].startsWith(strings[10])) {
						screenState = 15;
						menuItems = getMenuItems(8);
						menuMode = 0;
						menuIndex = (musicEnabled ? 0 : 1);
					}
					continue;
				case 4:
					if (menuItems[menuIndex].startsWith(strings[1])) {
						if (recordExists("status.dat")) {
							screenState = 10;
							menuItems = getMenuItems(10);
							menuIndex = 0;
							continue;
						}
						screenState = 12;
						menuItems = getMenuItems(12);
						menuIndex = 0;
						continue;
					}
					if (menuItems[menuIndex].startsWith(strings[2])) {
						screenState = 13;
						menuItems = getMenuItems(13);
						menuIndex = 0;
						continue;
					}
					if (menuItems[menuIndex]
							.startsWith(languageKeys[languageIndex]))
						continue;
					if (menuItems[menuIndex].startsWith(strings[5])) {
						savedPage = menuScroll;
						savedIndex = menuIndex;
						screenState = 14;
						menuItems = getMenuItems(14);
						menuIndex = 0;
						continue;
					}
					if (menuItems[menuIndex].startsWith(strings[3])) {
						screenState = 19;
						subState = 0;
						menuItems = getMenuItems(19);
						menuIndex = 0;
						continue;
					}
					if (menuItems[menuIndex].startsWith(strings[6])) {
						DialogBox.show(strings[26] + GameMIDlet.shareUrl
								+ strings[27], true, font, 16777215, 0,
								buttonsImage, BUTTON_RED, BUTTON_RED, this);
						screenState = 4;
						continue;
					}
					if (menuItems[menuIndex].startsWith(strings[7])) {
						MahjongScreen.running = false;
						midlet.browserPending = false;
						continue;
					}
					if (menuItems[menuIndex].startsWith(strings[4])) {
						if (DialogBox.show(highScoreLabels[16], true, font,
								-9408400, 1, ornamentImage, BUTTON_RED,
								BUTTON_BLUE, GameMIDlet.mahjongScreen) == 1) {
							try {
								launchBrowserRequest();
								MahjongScreen.running = false;
							} catch (Exception e) {
								e.printStackTrace();
							}
							continue;
						}
						screenState = 4;
						menuItems = getMenuItems(4);
						menuScroll = menuIndex - 1;
					}
					continue;
				case 5:
					if (subState != 1 && subState != 2 && subState != 3) {
						continue;
					}
					subState = 3;
					slideWidth = MahjongScreen.screenWidth + 1;
					slideOffsetX = MahjongScreen.screenWidth >> 1;
					refresh();
					serviceRepaints();
					continue;
				case 7:
					loading = true;
					loadedSteps = 0;
					loadStepTotal = 4;
					if (loading) {
						this.loadedSteps++;
						refresh();
						serviceRepaints();
					}
					saveLanguage(menuIndex);
					languageIndex = (byte) menuIndex;
					setLanguage(menuIndex);
					menuItems = getMenuItems(8);
					screenState = 8;
					menuIndex = 0;
					continue;
				case 8:
					musicEnabled = (menuIndex == 0);
					playMusicTrack(0);
					screenState = 9;
					menuIndex = 0;
					continue;
				case 10:
					if (menuItems[menuIndex].startsWith(strings[14])) {
						if (2 == DialogBox.show(strings[35], true, font,
								16777215, 1, buttonsImage, BUTTON_RED,
								BUTTON_BLUE, this)) {
							continue;
						}
						clearRecords("status.dat");
						screenState = 12;
						menuItems = getMenuItems(12);
						menuIndex = 0;
						continue;
					}
					if (menuItems[menuIndex].startsWith(strings[15])) {
						resetGameState();

						loadStatus();
						countLevelPairs();
						findStartTile();

						screenState = 0;
						subState = 1;
						loading = true;
						loadStepTotal = 8;
						loadedSteps = 0;

						releaseSplashImage();
						releaseBackground();
						loadGameImages();

						menuIndex = 0;
					}
					continue;
				case 12:
					level = 1;
					if (menuItems[menuIndex].startsWith(strings[17])) {
						difficulty = 1;
						startLevel(difficulty);
						continue;
					}
					if (menuItems[menuIndex].startsWith(strings[18])) {
						difficulty = 2;
						startLevel(difficulty);
						continue;
					}
					if (menuItems[menuIndex].startsWith(strings[19])) {
						difficulty = 3;
						startLevel(difficulty);
						continue;
					}
					if (menuItems[menuIndex].startsWith(strings[20])) {
						difficulty = 4;
						startLevel(difficulty);
					}
					continue;
				case 13:
					if (menuItems[menuIndex].startsWith(strings[10])) {
						screenState = 15;
						menuItems = getMenuItems(8);
						menuIndex = (musicEnabled ? 0 : 1);
						continue;
					}
					if (menuItems[menuIndex].startsWith(languageKeys[languageIndex])) {
						screenState = 16;
						menuItems = getMenuItems(7);
						menuIndex = languageIndex;
						if (menuIndex > 0) {
							if (menuIndex == 4) {
								menuScroll = menuIndex - 2;
								continue;
							}
							menuScroll = menuIndex - 1;
							continue;
						}
						menuScroll = 0;
					}
					continue;
				case 14:
					if (menuItems[menuIndex].startsWith(strings[21])) {
						DialogBox.show(strings[23], true, font, 16777215,
								0, buttonsImage, BUTTON_RED, BUTTON_RED, this);
						menuIndex = 0;
						continue;
					}
					if (menuItems[menuIndex].startsWith(strings[22])) {
						DialogBox.show(strings[24], true, font, 16777215,
								0, buttonsImage, BUTTON_RED, BUTTON_RED, this);
						menuIndex = 1;
					}
					continue;
				case 15:
					musicEnabled = (menuIndex == 0);
					if (menuMode == 0) {
						screenState = 3;
						menuMode = -1;
						menuItems = getMenuItems(3);
						menuIndex = 0;
						playMusicTrack(1);
						continue;
					}
					screenState = 13;
					menuItems = getMenuItems(13);
					menuIndex = 0;
					playMusicTrack(0);
					continue;
				case 16:
					loading = true;
					loadedSteps = 0;
					loadStepTotal = 4;
					saveLanguage(menuIndex);
					languageIndex = (byte) menuIndex;
					if (loading) {
						this.loadedSteps++;
						refresh();
						serviceRepaints();
					}
					setLanguage(menuIndex);
					screenState = 13;
					menuItems = getMenuItems(13);
					menuIndex = 1;
					continue;
				case 19:
					switch (subState) {
					case 0:
						deferState = false;
						pendingState = 0;
						subState = 1;
						switch (menuIndex) {
						case 0:
							enterPlayerName(GameMIDlet.playerName, highScoreLabels, font,
									16777215, BUTTON_RED, BUTTON_BLUE,
									ornamentImage);
							if (subState != pendingState) {
								requestType = 1;
								fetchHighScores(GameMIDlet.playerName, highScoreLabels,
										font, 16777215, BUTTON_RED,
										BUTTON_BLUE, ornamentImage);
								if (subState != pendingState) {
									subState = 1;
									screenState = 19;
									continue;
								}
								screenState = 19;
								subState = 0;
							}
							continue;
						case 1:
							enterPlayerName(GameMIDlet.playerName, highScoreLabels, font,
									16777215, BUTTON_RED, BUTTON_BLUE,
									ornamentImage);
							if (subState != pendingState) {
								requestType = 2;
								fetchHighScores(GameMIDlet.playerName, highScoreLabels,
										font, 16777215, BUTTON_RED,
										BUTTON_BLUE, ornamentImage);
								if (subState != pendingState) {
									subState = 1;
									screenState = 19;
									continue;
								}
								screenState = 19;
								subState = 0;
							}
							continue;
						default:
							continue;
						}
					case 1:
						if (menuMode == 5) {
							totalScore = 0;
							menuMode = -1;
							loading = true;
							screenState = 4;
							menuItems = getMenuItems(4);
							loadStepTotal = 7;
							loadedSteps = 0;
							releaseSlideshowImages();
							loadSplashImage();
							loadMenuBackground();
						} else {
							screenState = 4;
							menuItems = getMenuItems(4);
						}
						scrollOffset = 0;
						continue;
					default:
						continue;
					}
				default:
					continue;
				}
			case '\u0001':
				switch (screenState) {
				case 0:
					if (subState == 1) {
						screenState = 3;
						menuItems = getMenuItems(3);
						menuIndex = 0;
					}
					continue;
				case 3:
					screenState = 0;
					menuIndex = 0;
					continue;
				case 10:
					screenState = 4;
					menuItems = getMenuItems(4);
					menuIndex = 0;
					continue;
				case 12:
					screenState = 4;
					menuItems = getMenuItems(4);
					menuIndex = 0;
					continue;
				case 13:
					screenState = 4;
					menuItems = getMenuItems(4);
					menuIndex = 1;
					continue;
				case 14:
					screenState = 4;
					menuItems = getMenuItems(4);
					menuScroll = savedPage;
					menuIndex = savedIndex;
					continue;
				case 15:
				case 16:
					menuIndex = screenState == 16 ? 1 : 0;
					if (menuMode == 0) {
						screenState = 3;
						menuMode = -1;
						menuItems = getMenuItems(3);
						continue;
					}
					screenState = 13;
					menuItems = getMenuItems(13);
					continue;
				case 19:
					if (subState == 0) {
						screenState = 4;
						menuItems = getMenuItems(4);
						menuIndex = 2;
					}
					continue;
				default:
					continue;
				}
			case '\u0003':
				if (screenState == 0 && subState == 1) {
					moveCursorLeft(false);
					keyLeftHeld = true;
				}
				continue;
			case '\u0004':
				if (screenState == 0 && subState == 1) {
					moveCursorRight(false);
					keyRightHeld = true;
				}
				continue;
			case '\u0005':
				switch (screenState) {
				case 0:
					if (subState == 1) {
						moveCursorUp(false);
						keyUpHeld = true;
					}
					continue;
				case 3:
				case 4:
				case 7:
				case 8:
				case 10:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
					menuIndex--;
					menuIndex = menuIndex == -1 ? 0 : menuIndex;
					if (menuIndex <= menuItems.length - 1
							- (visibleItems - 1)
							&& menuScroll > 0
							&& menuIndex - menuScroll == 0) {
						menuScroll--;
					}
					continue;
				case 19:
					switch (subState) {
					case 0:
						menuIndex--;
						menuIndex = menuIndex == -1 ? 0 : menuIndex;
						if (menuIndex >= visibleItems - 1
								&& menuScroll < menuItems.length - 1
										- (visibleItems - 1)
								&& menuIndex - menuScroll == visibleItems
										- 1) {
							menuScroll--;
						}
						continue;
					case 1:
						scrollOffset -= 5;
						if (scrollOffset < 0) {
							scrollOffset = 0;
						}
						continue;
					default:
						continue;
					}
				default:
					continue;
				}
			case '\u0006':
				switch (screenState) {
				case 0:
					if (subState == 1) {
						moveCursorDown(false);
						keyDownHeld = true;
					}
					continue;
				case 3:
				case 4:
				case 7:
				case 8:
				case 10:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
					menuIndex++;
					menuIndex = menuIndex == menuItems.length
							? menuItems.length - 1
							: menuIndex;
					if (menuIndex >= visibleItems - 1
							&& menuScroll < menuItems.length - 1
									- (visibleItems - 1)
							&& menuIndex - menuScroll == visibleItems
									- 1) {
						menuScroll++;
					}
					continue;
				case 19:
					switch (subState) {
					case 0:
						menuIndex++;
						menuIndex = menuIndex == menuItems.length
								? menuItems.length - 1
								: menuIndex;
						if (menuIndex >= visibleItems - 1
								&& menuScroll < menuItems.length - 1
										- (visibleItems - 1)
								&& menuIndex - menuScroll == visibleItems
										- 1) {
							menuScroll++;
						}
						continue;
					case 1:
						scrollOffset += 5;
						if (scrollOffset >= (scores.length - 1) * 2
								* (font.height + font.ascent)) {
							scrollOffset = (scores.length - 1) * 2
									* (font.height + font.ascent);
						}
						continue;
					default:
						continue;
					}
				default:
					continue;
				}
			case '*':
				if (screenState == 0 && moveSource[0] != -1) {
					subState = 2;
				}
				continue;
			case '1':
				if (screenState == 0 && MahjongScreen.cheatUnlocked) {
					subState = 7;
				}
				continue;
			case '3':
				if (screenState == 0 && MahjongScreen.cheatUnlocked) {
					subState = 5;
				}
				continue;
			default:
				continue;
			}
		}
	}

	private static void launchBrowserRequest() throws Exception {
		try {
			int majorVersion = Integer.parseInt(HttpRequestTask.zedId.substring(
					0, 3));
			byte[] idBytes = hexToBytes(HttpRequestTask.zedId.substring(3));

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			dataStream.writeShort(majorVersion);
			dataStream.write(idBytes);
			dataStream.write(6);
			dataStream.write(1);
			dataStream.writeInt(1001);

			byte[] encrypted = encryptData(byteStream.toByteArray());
			String encoded = bytesToHex(encrypted, false);
			String url = HttpRequestTask.buildUrl(1) + "?dat=" + encoded;

			midlet.platformRequest(url);
			MahjongScreen.running = false;
			midlet.browserPending = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static byte[] hexToBytes(final String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int byteValue = Integer.parseInt(
					hex.substring(i * 2, i * 2 + 2), 16);
			result[i] = (byte) byteValue;
		}
		return result;
	}

	private void computeWinScore() {
		menuMode = 4;
		int[] breakdown = new int[5];
		breakdown[0] = scoreMultipliers[difficulty];
		breakdown[1] = scoreMultipliers[difficulty]
				* (level > 5 ? 5 : level);
		breakdown[2] = pairsRemoved * 10;
		breakdown[3] = (int) (minutes < 2L ? (2L - minutes) * 100L : minutes * -25L);
		breakdown[4] = undoCount * -25;
		scoreBreakdown = breakdown;
		levelScore = 0;
		for (int i = 0; i < 5; i++) {
			levelScore += scoreBreakdown[i];
		}

		totalScore += levelScore;

		if (totalScore > 99999) {
			totalScore = 99999;
		}
		scoreRow = 0;
		screenState = 18;
		subState = 2;
		menuItems = getMenuItems(18);
	}

	private void computeLoseScore() {
		menuMode = 9;
		scoreBreakdown = new int[] { 0, 0, pairsRemoved * 10,
				(int) (minutes < 2L ? 0L : minutes * -25L), undoCount * -25 };
		levelScore = 0;
		for (int i = 0; i < 5; i++) {
			levelScore += scoreBreakdown[i];
		}
		if (levelScore < 0) {
			levelScore = 0;
		}

		totalScore += levelScore;

		if (totalScore > 99999) {
			totalScore = 99999;
		}
		scoreRow = 0;
		screenState = 18;
		subState = 2;
		menuItems = getMenuItems(18);
	}

	private static byte[] encryptData(final byte[] data) {
		int blocks = data.length / 8;
		int remainder = data.length % 8;
		if (remainder > 0)
			blocks++;

		byte[] padded = new byte[blocks * 8];
		byte[] result = new byte[padded.length];
		System.arraycopy(data, 0, padded, 0, data.length);
		for (int i = 0; i < blocks; i++) {
			byte[] encrypted = xteaBlock(padded, i * 8, false);
			System.arraycopy(encrypted, 0, result, i * 8, 8);
		}
		return result;
	}

	private static byte[] xteaBlock(final byte[] data, final int offset,
			final boolean decrypt) {
		int sum = 0;
		int index = offset;
		int v0 = (data[index++] & 0xff) | ((data[index++] & 0xff) << 8)
				| ((data[index++] & 0xff) << 16) | (data[index++] << 24);

		int v1 = (data[index++] & 0xff) | ((data[index++] & 0xff) << 8)
				| ((data[index++] & 0xff) << 16) | (data[index] << 24);
		int rounds = 0x20;
		if (!decrypt) {
			while (rounds-- > 0) {
				v0 += (((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum + xteaKey[sum & 3]);
				sum -= 0x61C88647;
				v1 += (((v0 << 4) ^ (v0 >> 5)) + v0)
						^ (sum + xteaKey[(sum >> 11) & 3]);
			}
		} else {
			sum = 0xC6EF3720;
			while (rounds-- > 0) {
				v1 -= (((v0 << 4) ^ (v0 >> 5)) + v0)
						^ (sum + xteaKey[(sum >> 11) & 3]);
				sum += 0x61C88647;
				v0 -= (((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum + xteaKey[sum & 3]);
			}
		}
		byte[] result = new byte[8];
		result[0] = (byte) v0;
		result[1] = (byte) (v0 >>> 8);
		result[2] = (byte) (v0 >>> 16);
		result[3] = (byte) (v0 >>> 24);
		result[4] = (byte) v1;
		result[5] = (byte) (v1 >>> 8);
		result[6] = (byte) (v1 >>> 16);
		result[7] = (byte) (v1 >>> 24);
		return result;
	}

	private static String bytesToHex(final byte[] data,
			final boolean spaced) {
		StringBuffer buffer = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			int value = data[i] & 0xff;
			if (value < 16)
				buffer.append('0');
			buffer.append(Integer.toHexString(value));
			if (spaced)
				buffer.append(' ');
		}
		return buffer.toString().toUpperCase();
	}

	private void advanceLevel() {
		if (menuMode != 4 && menuMode != 9) {
			return;
		}
		level++;
		screenState = 5;
		subState = 0;
		loadStepTotal = 10;
		loadedSteps = 0;
		loading = true;

		releaseGameImages();

		loadBackground();

		loadCharacterImages();
	}

	private void loadLogos() {
		loadStepTotal = 3;
		loadedSteps = 0;
		loading = true;
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
		logoPWImage = ResourceLoader.getInstance().loadImage("logoPW.png");
		ResourceLoader.getInstance().release("logoPW.png");
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
		logoZedImage = ResourceLoader.getInstance().loadImage("logozed.png");
		ResourceLoader.getInstance().release("logozed.png");
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
	}

	public final void releaseLogos() {
		logoPWImage = null;
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
		logoZedImage = null;
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
	}

	public final void loadSplashImage() {
		if (splashImage == null) {
			splashImage = ResourceLoader.getInstance().loadImage("splash_1.png");
			ResourceLoader.getInstance().release("splash_1.png");
		}
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
	}

	public final void loadMenuBackground() {
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
		if (backgroundImage == null) {
			backgroundImage = ResourceLoader.getInstance().loadImage("menu-background.png");
			ResourceLoader.getInstance().release("menu-background.png");
		}
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
	}

	private void loadBackground() {
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
		if (backgroundImage == null) {
			backgroundImage = ResourceLoader.getInstance().loadImage("background.png");
			ResourceLoader.getInstance().release("background.png");
		}
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
	}

	private void releaseBackground() {
		backgroundImage = null;
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
	}

	private void releaseSplashImage() {
		splashImage = null;
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
	}

	public final void loadCommonImages() {
		if (font == null) {
			font = BitmapFont.load(ResourceLoader.getInstance().loadBytes("fuente.nfont"));
			ResourceLoader.getInstance().release("fuente.nfont");
		}
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
		if (ornamentImage == null) {
			ornamentImage = ResourceLoader.getInstance().loadImage("adornos.png");
			ResourceLoader.getInstance().release("adornos.png");
		}
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
		if (buttonsImage == null) {
			buttonsImage = ResourceLoader.getInstance().loadImage("botones.png");
			ResourceLoader.getInstance().release("botones.png");
		}
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
		if (blueDarkImage == null) {
			blueDarkImage = ResourceLoader.getInstance().loadImage("blue_dark.png");
			ResourceLoader.getInstance().release("blue_dark.png");
			blueLightImage = ResourceLoader.getInstance().loadImage("blue_light.png");
			ResourceLoader.getInstance().release("blue_light.png");
			bluePlayImage = ResourceLoader.getInstance().loadImage("blue_play.png");
			ResourceLoader.getInstance().release("blue_play.png");
		}
	}

	private void loadGameImages() {
		if (loading) {
			this.loadedSteps++;
		}
		if (transparentImage == null) {
			transparentImage = ResourceLoader.getInstance().loadImage("transparencia.png");
			ResourceLoader.getInstance().release("transparencia.png");
		}
		if (loading) {
			this.loadedSteps++;
		}
		if (tileSprites == null) {
			tileSprites = new SpriteAnimation(ResourceLoader.getInstance().loadBytes("fichas.aej"), null, false, 14280, false);
		}
		if (loading) {
			this.loadedSteps++;
		}
		if (particles == null) {
			particles = new SpriteAnimation(ResourceLoader.getInstance().loadBytes("Particulas.aej"), null, false, 680, false);
		}
		if (loading) {
			this.loadedSteps++;
		}
		if (cursorImage == null) {
			cursorImage = ResourceLoader.getInstance().loadImage("cursor.png");
			ResourceLoader.getInstance().release("cursor.png");
		}
		if (loading) {
			this.loadedSteps++;
		}
		if (frontImage == null) {
			frontImage = ResourceLoader.getInstance().loadImage("image-front.png");
			ResourceLoader.getInstance().release("image-front.png");
		}
		if (loading) {
			this.loadedSteps++;
		}
	}

	private void releaseGameImages() {
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
		transparentImage = null;
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
		tileSprites = null;
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
		particles = null;
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
		cursorImage = null;
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
	}

	private void loadCharacterImages() {
		if (frameImage == null) {
			frameImage = ResourceLoader.getInstance().loadImage("framedoor.png");
			ResourceLoader.getInstance().release("framedoor.png");
		}
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
		if (doorImage == null) {
			doorImage = ResourceLoader.getInstance().loadImage("door.png");
			ResourceLoader.getInstance().release("door.png");
		}
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
		if (characterSprite == null) {
			characterSprite = new SpriteAnimation(ResourceLoader.getInstance().loadBytes("character.aej"), null, false, 14280, false);
		}
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
	}

	private void releaseSlideshowImages() {
		backgroundImage = null;
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
		frameImage = null;
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
		doorImage = null;
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
		if (loading) {
			this.loadedSteps++;
			refresh();
			serviceRepaints();
		}
	}

	private void findStartTile() {
		if (cursorY == -1)
			cursorY = 0;
		if (cursorX == -1)
			cursorX = 0;
		boolean foundStart = false;
		// search rings of growing radius around the cursor for a free tile
		for (int radius = 0; radius < 14 && foundStart == false; radius++) {
			for (int i = 0; i < 2 + (radius * 2) && foundStart == false; i++) {
				for (int layer = 0; layer < 5; layer++) {
					if (!hasTileAt(layer, cursorY - radius, cursorX
							- radius + i)
							|| isTileBlocked(layer, cursorY - radius,
									cursorX - radius + i)
							|| isCovered(layer, cursorY - radius,
									cursorX - radius + i))
						continue;
					cursorLayer = layer;
					cursorX = cursorX - radius + i;
					cursorY = cursorY - radius;
					targetX = cursorX;
					targetY = cursorY;
					foundStart = true;
					break;
				}
			}
			if (foundStart)
				return;
			for (int i = 0; i < 2 + (radius * 2) && foundStart == false; i++) {
				for (int layer = 0; layer < 5; layer++) {
					if (hasTileAt(layer, cursorY - radius + i, cursorX
							+ 2 + radius * 2)
							&& !isTileBlocked(layer, cursorY - radius + i,
									cursorX + 2 + radius * 2)
							&& !isCovered(layer, cursorY - radius + i,
									cursorX + 2 + radius * 2)) {
						cursorLayer = layer;
						cursorX = cursorX + 2 + radius * 2;
						cursorY = cursorY - radius + i;
						targetX = cursorX;
						targetY = cursorY;
						foundStart = true;
					}
				}
			}
			if (foundStart)
				return;
			for (int i = 0; i < 2 + (radius * 2) && foundStart == false; i++) {
				for (int layer = 0; layer < 5; layer++) {
					if (hasTileAt(layer, cursorY + (2 + radius * 2), cursorX
							+ (2 + radius * 2) - i)
							&& !isTileBlocked(layer, cursorY + (2 + radius
									* 2), cursorX + (2 + radius * 2) - i)
							&& !isCovered(layer, cursorY + (2 + radius
									* 2), cursorX + (2 + radius * 2) - i)) {
						cursorLayer = layer;
						cursorX = cursorX + (2 + radius * 2) - i;
						cursorY = cursorY + (2 + radius * 2);
						targetX = cursorX;
						targetY = cursorY;
						foundStart = true;
					}
				}
			}
			if (foundStart)
				return;
			for (int i = 0; i < 2 + (radius * 2) && foundStart == false; i++) {
				for (int layer = 0; layer < 5; layer++) {
					if (hasTileAt(layer, cursorY + (2 + radius * 2)
							- i, cursorX - radius)
							&& !isTileBlocked(layer, cursorY + (2 + radius
									* 2) - i, cursorX - radius)
							&& !isCovered(layer, cursorY + (2 + radius
									* 2) - i, cursorX - radius)) {
						cursorLayer = layer;
						cursorX = cursorX - radius;
						cursorY = cursorY + (2 + radius * 2) - i;
						targetX = cursorX;
						targetY = cursorY;
						foundStart = true;
					}
				}
			}
			if (foundStart)
				return;
		}
	}

	private boolean isCovered(final int layer, final int row, final int col) {
		if (col < 13 && row < 9 && layer < 4) {
			int topIdx = row * 14 + col;
			int bottomIdx = ((row + 1) * 14) + col;
			if (board[layer + 1][topIdx] == 0
					&& board[layer + 1][topIdx + 1] == 0
					&& board[layer + 1][bottomIdx] == 0
					&& board[layer + 1][bottomIdx + 1] == 0) {
				return false;
			}
			return true;
		}
		return false;
	}

	private boolean isSideFree(final int layer, final int row, final int col) {
		if (col >= 2 && col < 12 && row < 9) {
			if ((board[layer][(row * 14) + col + 2] == 0 && board[layer][((row + 1) * 14)
					+ col + 2] == 0)
					|| (board[layer][(row * 14) + col - 1] == 0 && board[layer][((row + 1) * 14)
							+ col - 1] == 0))
				return true;
			return false;
		}
		return true;
	}

	private void clearTile(final int layer, final int row, final int col) {
		board[layer][(row * 14) + col] = 0;
		board[layer][(row * 14) + col + 1] = 0;
		board[layer][((row + 1) * 14) + col] = 0;
		board[layer][((row + 1) * 14) + col + 1] = 0;
	}

	private void removePair() {
		if (selectedY != -1
				&& board[selectedLayer][selectedY * 14 + selectedX] != 0) {
			moveSource[0] = (short) cursorX;
			moveSource[1] = (short) cursorY;
			moveSource[2] = (short) cursorLayer;
			moveSource[3] = (board[cursorLayer][cursorY * 14 + cursorX]);
			moveTarget[0] = (short) selectedX;
			moveTarget[1] = (short) selectedY;
			moveTarget[2] = (short) selectedLayer;
			moveTarget[3] = (board[selectedLayer][selectedY * 14 + selectedX]);
			clearTile(cursorLayer, cursorY, cursorX);
			clearTile(selectedLayer, selectedY, selectedX);
			pairsRemoved++;
			tilesLeft = tilesLeft - 2;
		}
	}

	private void restorePair() {
		if (board[moveSource[2]][moveSource[1] * 14 + moveSource[0]] == 0
				&& moveSource[0] != -1) {
			board[moveSource[2]][moveSource[1] * 14 + moveSource[0]] = (byte) moveSource[3];
			board[moveSource[2]][moveSource[1] * 14 + moveSource[0] + 1] = 2;
			board[moveSource[2]][(moveSource[1] + 1) * 14 + moveSource[0]] = 2;
			board[moveSource[2]][(moveSource[1] + 1) * 14 + moveSource[0]
					+ 1] = 2;

			board[moveTarget[2]][moveTarget[1] * 14 + moveTarget[0]] = (byte) moveTarget[3];
			board[moveTarget[2]][moveTarget[1] * 14 + moveTarget[0]
					+ 1] = 2;
			board[moveTarget[2]][(moveTarget[1] + 1) * 14 + moveTarget[0]] = 2;
			board[moveTarget[2]][(moveTarget[1] + 1) * 14 + moveTarget[0]
					+ 1] = 2;

			pairsRemoved--;
			tilesLeft = tilesLeft + 2;
			undoCount++;
		}
	}

	private void selectTile() {
		if (!isSideFree(cursorLayer, cursorY, cursorX)
				|| isCovered(cursorLayer, cursorY, cursorX)) {
			selectedX = -1;
			selectedY = -1;
			selectedLayer = -1;
		} else {
			if (selectedX != -1) {
				if (normalizeTileType(board[cursorLayer][cursorY * 14
						+ cursorX]
						- 3) == normalizeTileType(board[selectedLayer][selectedY
						* 14 + selectedX]
						- 3)) {
					if (cursorX != selectedX || cursorY != selectedY
							|| cursorLayer != selectedLayer) {
						screenState = 1;
						subState = 0;
						cascadeStartTime = 0L;
					} else {
						selectedX = -1;
						selectedY = -1;
						selectedLayer = -1;
					}
				} else {
					selectedX = cursorX;
					selectedY = cursorY;
					selectedLayer = cursorLayer;
				}

			} else if (board[cursorLayer][cursorY * 14 + cursorX] < 3)
				return;
			else {
				selectedX = cursorX;
				selectedY = cursorY;
				selectedLayer = cursorLayer;
			}
		}

	}

	private static int normalizeTileType(final int tileType) {
		if (24 <= tileType && tileType <= 27)
			return 24;
		if (38 <= tileType && tileType <= 41)
			return 38;
		return tileType;
	}

	public static DataInputStream readRecord(final String recordName) {
		DataInputStream dis = null;
		try {
			RecordStore store = RecordStore.openRecordStore(recordName,
					false);
			RecordEnumeration enumRecords = store.enumerateRecords(null,
					null, false);
			byte[] payload = enumRecords.nextRecord();
			ByteArrayInputStream bais = new ByteArrayInputStream(payload);
			dis = new DataInputStream(bais);
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return dis;
	}

	public static DataInputStream openRecordStream(final String recordName) {
		try {
			RecordStore store = RecordStore.openRecordStore(recordName,
					false);
			RecordEnumeration enumRecords = store.enumerateRecords(null,
					null, false);
			ByteArrayInputStream bais = new ByteArrayInputStream(enumRecords.nextRecord());
			DataInputStream dis = new DataInputStream(bais);
			store.closeRecordStore();
			return dis;

		} catch (Exception e) {
			return null;
		}
	}

	private void loadStatus() {
		try {
			int layer;
			int row;
			int col;
			int val;
			DataInputStream dis = MahjongScreen.openRecordStream("status.dat");
			minutes = dis.read();
			seconds = dis.read();
			countedPairs = dis.read();
			initialTileCount = dis.read();
			tilesLeft = dis.read();
			pairsRemoved = dis.read();
			difficulty = (byte) dis.read();
			level = dis.read();
			totalScore = dis.readInt();
			byte numberOfElements = (byte) dis.read();

			for (int i = 0; i < numberOfElements; i++) {
				layer = dis.read();
				row = dis.read();
				col = dis.read();
				val = dis.read();

				board[layer][row * 7 * 2 + col] = (byte) val;

			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	public static boolean recordExists(final String recordName) {
		boolean exists = false;
		try {
			RecordStore store = RecordStore.openRecordStore(recordName, true);
			RecordEnumeration enumRecords = store.enumerateRecords(null, null,
					false);
			exists = enumRecords.hasNextElement();
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exists;

	}

	private static void clearRecords(final String recordName) {
		try {
			RecordStore store = RecordStore.openRecordStore(recordName, true);
			RecordEnumeration enumRecords = store.enumerateRecords(null, null,
					false);
			while (enumRecords.hasNextElement()) {
				int id = enumRecords.nextRecordId();
				store.deleteRecord(id);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void writeRecord(String recordName, ByteArrayOutputStream baos) {
		try {
			RecordStore store = RecordStore.openRecordStore(recordName, true);
			RecordEnumeration enumRecords = store.enumerateRecords(null, null,
					false);
			while (enumRecords.hasNextElement()) {
				int id = enumRecords.nextRecordId();
				store.deleteRecord(id);
			}

			byte[] payload = baos.toByteArray();
			store.addRecord(payload, 0, payload.length);
			store.closeRecordStore();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveStatus() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.write((byte) minutes);
			dos.write((byte) seconds);
			dos.write((byte) countedPairs);
			dos.write((byte) initialTileCount);
			dos.write((byte) tilesLeft);
			dos.write((byte) pairsRemoved);
			dos.write(difficulty);
			dos.write((byte) level);
			dos.writeInt(totalScore);

			byte numberOfElements = 0;
			for (int layer = 0; layer < 5; layer++) {
				for (int row = 0; row < 10; row++) {
					for (int col = 0; col < 14; col++) {
						if (board[layer][row * 7 * 2 + col] >= 3)
							numberOfElements++;
					}
				}
			}

			dos.write(numberOfElements);
			for (int layer = 0; layer < 5; layer++) {
				for (int row = 0; row < 10; row++) {
					for (int col = 0; col < 14; col++) {
						if (board[layer][row * 7 * 2 + col] >= 3) {
							dos.write((byte) layer);
							dos.write((byte) row);
							dos.write((byte) col);
							dos.write(board[layer][row * 7 * 2 + col]);
						}
					}
				}
			}

			writeRecord("status.dat", baos);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void saveLanguage(final int languageIndex) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.write((byte) languageIndex);

			writeRecord("languague.dat", baos);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void loadLevel(final String filename) {
		byte[] data = ResourceLoader.getInstance().loadBytes(filename);
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(is);

		try {
			// each row is a bit mask of 14 cells; rows 10 and 11 are unused
			for (int i = 0; i < 5; i++) {
				for (int t = 0; t < 12; t++) {
					short item = dis.readShort();
					if (t < 10)
						for (int s = 0; s < 14; s++)
							board[i][t * 14 + s] = (byte) ((item >> s) & 1);
				}

			}
			countLevelPairs();
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void setupLevel(final String filename) {
		loadLevel(filename);
		randomizeBoard();
	}

	private boolean tryMoveCursorTo(final int layer, final int row, final int col) {
		if (hasTileAt(layer, row, col - 1)) {
			if (row != cursorY || col - 1 != cursorX) {
				cursorY = row;
				cursorX = col - 1;
				cursorLayer = layer;
				return true;
			}
		} else if (hasTileAt(layer, row - 1, col)) {
			if (cursorY != row - 1 || cursorX != col) {
				cursorY = row - 1;
				cursorX = col;
				cursorLayer = layer;
				return true;
			}
		} else if (hasTileAt(layer, row - 1, col - 1)
				&& (cursorY != row - 1 || cursorX != col - 1)) {
			cursorY = row - 1;
			cursorX = col - 1;
			cursorLayer = layer;
			return true;
		}
		return false;
	}

	private void moveCursorDown(final boolean recursive) {
		if (!recursive) {
			prevCursorX = cursorX;
			prevCursorY = cursorY;
		}
		targetY = targetY < 9 ? targetY + 1 : 0;

		if (findTileAtCursor()) {
			return;
		}

		if (!recursive) {
			moveCursorDown(true);
			if (board[cursorLayer][targetY * 14 + targetX] == 0) {
				cursorX = targetX;
				cursorY = targetY;
			}
		} else if (board[cursorLayer][targetY * 14 + targetX] == 0) {
			cursorLayer = 0;
		}
	}

	private void moveCursorUp(final boolean recursive) {
		if (!recursive) {
			prevCursorX = cursorX;
			prevCursorY = cursorY;
		}
		targetY = targetY > 0 ? targetY - 1 : 9;

		if (findTileAtCursor()) {
			return;
		}

		if (!recursive) {
			moveCursorUp(true);
			if (board[cursorLayer][targetY * 14 + targetX] == 0) {
				cursorX = targetX;
				cursorY = targetY;
			}
		} else if (board[cursorLayer][targetY * 14 + targetX] == 0) {
			cursorLayer = 0;
		}
	}

	private void moveCursorRight(final boolean recursive) {
		if (!recursive) {
			prevCursorX = cursorX;
			prevCursorY = cursorY;
		}
		targetX = targetX < 13 ? targetX + 1 : 0;

		if (findTileAtCursor()) {
			return;
		}
		if (!recursive) {
			moveCursorRight(true);
			if (board[cursorLayer][targetY * 14 + targetX] == 0) {
				cursorX = targetX;
				cursorY = targetY;
			}
		} else if (board[cursorLayer][targetY * 14 + targetX] == 0) {
			cursorLayer = 0;
		}
	}

	private void moveCursorLeft(final boolean recursive) {
		if (!recursive) {
			prevCursorX = cursorX;
			prevCursorY = cursorY;
		}
		targetX = targetX > 0 ? targetX - 1 : 13;

		if (findTileAtCursor()) {
			return;
		}
		if (!recursive) {
			moveCursorLeft(true);
			if (board[cursorLayer][targetY * 14 + targetX] == 0) {
				cursorX = targetX;
				cursorY = targetY;
			}
		} else if (board[cursorLayer][targetY * 14 + targetX] == 0) {
			cursorLayer = 0;
		}
	}

	private boolean findTileAtCursor() {
		for (int layer = 4; layer >= 0; layer--) {
			if (board[layer][targetY * 14 + targetX] == 2) {
				if (tryMoveCursorTo(layer, targetY, targetX))
					return true;
				break;
			}
			if (board[layer][targetY * 14 + targetX] < 3) {
				continue;
			}
			if (cursorY != targetY || cursorX != targetX || cursorLayer != layer) {
				cursorY = targetY;
				cursorX = targetX;
				cursorLayer = layer;
				return true;
			}
			break;
		}
		return false;
	}

	public final void paint(final Graphics g) {
		if (dialog != null) {
			if (screenState == 5) {
				drawIntroAnimation(g);
			}
			dialog.paint(g);
			return;
		}
		if (loading) {
			drawLoadingBar(g);
			if (loadedSteps < loadStepTotal) {
				return;
			}
			loading = false;
		}
		switch (screenState) {
		case 0:
			if (subState == 4) {
				drawPanel(g, (byte) 1, screenWidth >> 3, (screenHeight >> 1) - 32,
						screenWidth - (screenWidth >> 3 << 1), 32);
				font.drawText(g, strings[28], screenWidth >> 1,
						(screenHeight >> 1) - 32 + 14, 3);
				return;
			}
			if (subState == 9) {
				drawPanel(g, (byte) 1, screenWidth >> 3, (screenHeight >> 1) - 32,
						screenWidth - (screenWidth >> 3 << 1), 32);
				font.drawText(g, strings[29], screenWidth >> 1,
						(screenHeight >> 1) - 32 + 14, 3);
				return;
			}
			drawGame(g);
			return;
		case 1: {
			if (cascadeStartTime == 0L) {
				cascadeStartTime = System.currentTimeMillis() - startTime;
			}
			int firstX = cursorX * 13 - cursorLayer * 3 + boardOffsetX;
			int firstY = cursorY * 17 - cursorLayer * 3 + boardOffsetY;
			long time = System.currentTimeMillis() - startTime - cascadeStartTime;
			particles.drawAnimated(g, 0, time, firstX, firstY, (byte) 0, false);
			int secondX = selectedX * 13 - selectedLayer * 3 + boardOffsetX;
			int secondY = selectedY * 17 - selectedLayer * 3 + boardOffsetY;
			int frame = particles.drawAnimated(g, 0, time, secondX, secondY, (byte) 0, false);
			if (frame >= 3) {
				removePair();
			}
			if (frame == -1) {
				subState = 1;
				return;
			}
			break;
		}
		case 2: {
			if (cascadeStartTime == 0L) {
				cascadeStartTime = System.currentTimeMillis() - startTime;
			}
			int firstX = moveSource[0] * 13 - moveSource[2] * 3 + boardOffsetX - (moveSource[0] >> 1);
			int firstY = moveSource[1] * 17 - moveSource[2] * 3 + boardOffsetY - (moveSource[1] >> 1);
			long time = System.currentTimeMillis() - startTime - cascadeStartTime;
			particles.drawAnimated(g, 1, time, firstX, firstY, (byte) 0, false);
			int secondX = moveTarget[0] * 13 - moveTarget[2] * 3 + boardOffsetX - (moveTarget[0] >> 1);
			int secondY = moveTarget[1] * 17 - moveTarget[2] * 3 + boardOffsetY - (moveTarget[1] >> 1);
			int frame = particles.drawAnimated(g, 1, time, secondX, secondY, (byte) 0, false);
			if (frame >= 3) {
				restorePair();
			}
			if (frame == -1) {
				cascadeStartTime = 0L;
				screenState = 0;
				subState = 1;
				cursorX = moveTarget[0];
				cursorY = moveTarget[1];
				targetX = cursorX;
				targetY = cursorY;
				cursorLayer = moveTarget[2];
				selectedX = -1;
				selectedY = -1;
				selectedLayer = -1;
				moveSource[0] = -1;
				moveSource[1] = -1;
				moveSource[2] = -1;
				moveSource[3] = -1;
				moveTarget[0] = -1;
				moveTarget[1] = -1;
				moveTarget[2] = -1;
				moveTarget[3] = -1;
				return;
			}
			break;
		}
		case 3:
			drawPauseMenu(g, gap, dialogY, menuWidth);
			return;
		case 4:
			drawMenuPanel(g, gap, 1, menuWidth, true, true, false, strings[0]);
			return;
		case 5:
			switch (subState) {
			case 1:
				drawSlideshow(g, 0, 0, slideWidth, false, false);
				return;
			case 2:
				drawSlideshow(g, 0, 0, slideWidth, true, false);
				return;
			case 3:
				drawSlideshow(g, 0, 0, slideWidth, true, true);
				return;
			default:
				return;
			}
		case 6:
			menu.paint(g);
			return;
		case 7:
			g.setColor(-16777216);
			g.fillRect(0, 0, screenWidth, ScreenSize.height);
			drawLanguageList(g, gap, 0, menuWidth);
			return;
		case 8:
			g.setColor(-16777216);
			g.fillRect(0, 0, screenWidth, ScreenSize.height);
			drawMenuPanel(g, gap, 0, menuWidth, false, true, false, strings[10]);
			return;
		case 9:
			g.setColor(5073268);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(backgroundImage, 0, 0, 20);
			g.drawImage(splashImage, screenWidth / 2, 5, 17);
			g.setColor(5073268);
			g.fillRect(0, bannerY, screenWidth, font.height + 2);
			g.setClip(0, 0, screenWidth, screenHeight);
			font.drawText(g, strings[44], screenWidth >> 1,
					bannerY + ((font.height + 2) >> 1), 3);
			return;
		case 10:
			drawMenuPanel(g, gap, 1, menuWidth, true, true, true, strings[1]);
			return;
		case 12:
			drawMenuPanel(g, gap, 1, menuWidth, true, true, true, strings[16]);
			return;
		case 13:
			drawMenuPanel(g, gap, 1, menuWidth, true, true, true, strings[2]);
			return;
		case 14:
			drawMenuPanel(g, gap, 1, menuWidth, true, true, true, strings[5]);
			return;
		case 15:
			if (menuMode == 0) {
				drawMenuPanel(g, gap, 1, menuWidth, false, false, false, strings[10]);
				return;
			}
			drawMenuPanel(g, gap, 1, menuWidth, false, true, true, strings[10]);
			return;
		case 16:
			drawMenuPanel(g, gap, 1, menuWidth, true, true, true, languageKeys[menuIndex]);
			return;
		case 18:
			drawPlayerScores(g, gap, 1, menuWidth);
			return;
		case 19:
			switch (subState) {
			case 0:
				drawMenuPanel(g, gap, 1, menuWidth, true, true, true, strings[3]);
				return;
			case 1:
				if (menuMode == 5) {
					drawScoreList(g, dialogY, false, strings[3]);
				} else {
					drawScoreList(g, dialogY, true, strings[3]);
				}
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	private void update() {
		processKeys();
		MahjongScreen.playMusicTrack(currentTrack);
		switch (screenState) {
		case 0:
			switch (subState) {
			case 1:
				if (lastSecondTick != (System.currentTimeMillis()) / 1000L) {
					lastSecondTick = (System.currentTimeMillis()) / 1000L;
					seconds++;
					if (seconds == 60L) {
						seconds = 0L;
						minutes++;
					}
				}
				// held direction keys repeat every 500 ms
				if (lastTickStep != ((frameTimer - inputTime) / 500L)) {
					lastTickStep = ((frameTimer - inputTime) / 500L);
					if (keyUpHeld) {
						moveCursorUp(false);
						return;
					}
					if (keyDownHeld) {
						moveCursorDown(false);
						return;
					}
					if (keyLeftHeld) {
						moveCursorLeft(false);
						return;
					}
					if (keyRightHeld) {
						moveCursorRight(false);
						return;
					}
				}
				return;
			case 2:
				subState = 3;
				return;
			case 3:
				screenState = 2;
				return;
			case 4:
				if (lastSecondTick != (System.currentTimeMillis()) / 1000L) {
					lastSecondTick = (System.currentTimeMillis()) / 1000L;
					idleCounter++;
					if (idleCounter >= 5) {
						computeWinScore();
					}
				}
				return;
			case 5:
				subState = 6;
				return;
			case 6:
				idleCounter = 0;
				subState = 4;
				return;
			case 7:
				subState = 8;
				idleCounter = 0;
				return;
			case 8:
				if (lastSecondTick != (System.currentTimeMillis()) / 1000L) {
					lastSecondTick = (System.currentTimeMillis()) / 1000L;
					idleCounter++;
					if (idleCounter >= 5) {
						idleCounter = 0;
						subState = 9;
					}
				}
				return;
			case 9:
				if (lastSecondTick != (System.currentTimeMillis()) / 1000L) {
					lastSecondTick = (System.currentTimeMillis()) / 1000L;
					idleCounter++;
					if (idleCounter >= 5) {
						idleCounter = 0;
						computeLoseScore();
					}
				}
				return;
			case 10:
				if (lastSecondTick != (System.currentTimeMillis()) / 1000L) {
					lastSecondTick = (System.currentTimeMillis()) / 1000L;
					idleCounter++;
					if (idleCounter >= 5) {
						subState = 1;
					}
				}
				return;
			default:
				return;
			}
		case 1:
			if (subState == 1) {
				selectedX = -1;
				selectedY = -1;
				selectedLayer = -1;
				cascadeStartTime = 0L;
				screenState = 0;
				if (tilesLeft == 0) {
					subState = 5;
					return;
				}
				if (hasFreePair()) {
					findStartTile();
					subState = 1;
					return;
				}
				subState = 7;
				return;
			}
			break;
		case 4:
			return;
		case 5:
			switch (subState) {
			case 0:
				blinkPhase = 0;
				slideWidth = MahjongScreen.screenWidth >> 1;
				subState = 1;
				break;
			case 1:
				slideWidth -= MahjongScreen.slideStep;
				if (slideWidth <= 0) {
					slideWidth = 0;
					subState = 2;
				}
				break;
			case 2:
				slideWidth += slideStep;
				if (slideWidth > (MahjongScreen.screenWidth >> 1)) {
					subState = 3;
				}
				break;
			case 3:
				slideOffsetX -= 2;

				if (slideOffsetX % 4 == 0) {
					blinkPhase = blinkPhase == 0 ? 1 : 0;
				}

				if (slideOffsetX < MahjongScreen.screenWidth >> 1) {
					if (menuMode == -1) {
						loading = false;
						loadStepTotal = 10;
						loadedSteps = 0;
						animationState = 0;

						if (!cheatUnlocked)
							DialogBox.show(strings[30], false, font,
									16777215, 0, buttonsImage, BUTTON_RED,
									BUTTON_RED, this);
						else {
							String s2 = strings[30] + "\n\n"
									+ strings[31] + "\n\n"
									+ strings[32] + "\n\n"
									+ strings[33] + "\n\n"
									+ strings[34] + "\n\n";
							DialogBox.show(s2, false, font, 16777215,
									0, buttonsImage, BUTTON_RED,
									BUTTON_RED, this);
						}
						slideOffsetX = screenWidth;
						screenState = 0;
						subState = 0;
						releaseSlideshowImages();
						loadGameImages();
						frameTimer = System.currentTimeMillis()
								- startTime;
					} else if (menuMode == 4) {
						int i = random.nextInt() % 2;
						i = i < 0 ? i * -1 : i;
						animationState = 0;
						DialogBox.show(strings[31 + i], false, font,
								16777215, 0, buttonsImage, BUTTON_RED,
								BUTTON_RED, this);
						slideOffsetX = screenWidth;
						menuMode = -1;
						cascadeIndex = 0;
						startLevel(difficulty);
						screenState = 0;
						subState = 0;

						loading = true;
						loadStepTotal = 10;
						loadedSteps = 0;
						releaseSlideshowImages();
						loadGameImages();
						frameTimer = System.currentTimeMillis()
								- startTime;
					} else if (menuMode == 9) {
						int i = random.nextInt() % 2;
						i = i < 0 ? i * -1 : i;
						animationState = 2;
						DialogBox.show(strings[33 + i], false, font,
								16777215, 0, buttonsImage, BUTTON_RED,
								BUTTON_RED, this);
						deferState = true;
						pendingState = 4;
						scrollOffset = 0;

						if (HttpRequestTask.primaryFlag) {
							if (DialogBox.show(highScoreLabels[0], true, font,
									-9408400, 1, ornamentImage, BUTTON_RED,
									BUTTON_BLUE, GameMIDlet.mahjongScreen) == 1) {
								enterPlayerName(GameMIDlet.playerName, highScoreLabels,
										font, -9408400, BUTTON_RED, BUTTON_BLUE,
										ornamentImage);
								if (screenState != 4) {
									sendScore(GameMIDlet.playerName,
											highScoreLabels, font,
											-9408400, BUTTON_RED,
											BUTTON_BLUE, ornamentImage);
									if (screenState != 4) {
										requestType = 1;
										fetchHighScores(GameMIDlet.playerName,
												highScoreLabels, font,
												16777215, BUTTON_RED,
												BUTTON_BLUE, ornamentImage);
										if (screenState != pendingState) {
											menuMode = 5;
											subState = 1;
											screenState = 19;
										} else {
											screenState = 4;
										}
									}
								}
							} else
								screenState = 4;
						} else
							screenState = 4;

						if (screenState == 4) {
							if (recordExists("status.dat"))
								clearRecords("status.dat");

							slideOffsetX = screenWidth;
							totalScore = 0;
							menuMode = -1;
							loading = true;
							menuItems = getMenuItems(4);
							loadStepTotal = 7;
							loadedSteps = 0;
							releaseSlideshowImages();
							loadSplashImage();
							loadMenuBackground();
						}
					}
					MahjongScreen.playMusicTrack(1);
				}
				break;
			default:
				break;
			}
			return;
		case 6:
			menu.update();
			return;
		case 9:
			if (lastSecondTick != (System.currentTimeMillis()) / 1000L) {
				lastSecondTick = (System.currentTimeMillis()) / 1000L;
				idleCounter++;
				if (idleCounter >= 5) {
					screenState = 4;
					subState = 1;
					menuItems = getMenuItems(4);
					return;
				}
			}
			break;
		case 18:
			switch (subState) {
			case 0:
				if (visibleItems < 8) {
					if (scoreRow < 5) {
						scoreCounter += scoreBreakdown[scoreRow] / 10;
						return;
					}
					if (visibleItems == 5) {
						scoreCounter += levelScore / 10;
						return;
					}
					if (visibleItems == 6) {
						scoreCounter += totalScore / 10;
						return;
					}
				}
				break;
			case 1:
				if (lastSecondTick != (System.currentTimeMillis()) / 1000L) {
					lastSecondTick = (System.currentTimeMillis()) / 1000L;
					idleCounter++;
					System.out.println(idleCounter);
					if (idleCounter >= 5) {
						advanceLevel();
						idleCounter = 0;
					}
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	public final void onKeyPressed(final int key) {
		keypad.press(key);
	}

	public final void onKeyReleased(final int key) {
		keypad.release(key);
	}

	public final void runLoop() {
		MahjongScreen.running = true;
		elapsedTime = System.currentTimeMillis() - startTime;
		lastSecondTick = elapsedTime / 1000L;
		while (MahjongScreen.running) {
			long now = System.currentTimeMillis() - startTime;

			if (screenState != 3) {
				if (screenState == 0 && subState == 1
						&& now - frameTimer >= 2000L) {
					GameMIDlet.pause();
				}

				// drop lag above one frame instead of catching up
				if (now - frameTimer > 80L) {
					startTime += now - frameTimer - 80L;
					now -= now - frameTimer - 80L;
				}

				elapsedTime = now;
				while (frameTimer < now && MahjongScreen.running) {
					frameTimer += 80L;
					this.update();
				}
			} else {
				this.processKeys();
				frameTimer = now;
			}
			refresh();
			serviceRepaints();
			try {
				Thread.sleep(10L);
			} catch (InterruptedException ignored) {
			}
		}
		refresh();
		serviceRepaints();
	}

	private void handleCheatKey(char key) {
		if (key == cheatCode[cheatIndex]) {
			cheatIndex++;
			if (cheatIndex != cheatCode.length) {
				return;
			}
			MahjongScreen.cheatUnlocked = true;
		}
		cheatIndex = 0;
	}

	private void askPlayerName(StringBuffer text, String[] strings,
			BitmapFont font, int textColor, byte[] buttonA, byte[] buttonB,
			Image buttonsImage) {
		pendingText = DialogBox.input(strings[5], font, textColor,
				buttonsImage, buttonA, buttonB, this, 3, 8);
		if (!pendingText.equals("")) {
			registerName(text, strings, font, textColor, buttonA, buttonB,
					buttonsImage);
			return;
		}
		restoreState();
	}

	private void enterPlayerName(StringBuffer text, String[] strings,
			BitmapFont font, int textColor, byte[] buttonA, byte[] buttonB,
			Image buttonsImage) {
		DataInputStream dis = readRecord("Alias");
		if (dis != null) {
			try {
				String alias = dis.readUTF();
				GameMIDlet.playerName = new StringBuffer(alias);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (GameMIDlet.playerName.toString().equals("")) {
			int option = DialogBox.show(highScoreLabels[2], true,
					font, 16777215, 1, MahjongScreen.buttonsImage, buttonA, buttonB,
					GameMIDlet.mahjongScreen);

			if (option == 2) {
				restoreState();
				return;
			}

			try {
				boolean done = false;
				while (!done) {
					HttpRequestTask task = new HttpRequestTask(HttpRequestTask.EXTRA,
							new ByteArrayOutputStream());
					Thread thread = new Thread(task);
					thread.start();
					DialogBox.show(strings[8], true, font,
							textColor, thread,
							GameMIDlet.mahjongScreen);
					if (task.status == HttpRequestTask.SERVER_OK) {
						done = true;

						text.delete(0, text.length());

						if (task.responseStream != null)
							task.responseStream.close();
						if (task.connection != null)
							task.connection.close();
						System.gc();

						askPlayerName(GameMIDlet.playerName, highScoreLabels,
								font, 16777215, buttonA, buttonB,
								ornamentImage);
						continue;
					}
					done = handleNetworkError(text, task, strings,
							font, textColor, buttonA, buttonB,
							buttonsImage);
					if (task.responseStream != null)
						task.responseStream.close();
					if (task.connection != null)
						task.connection.close();
					System.gc();
				}

			} catch (Exception e) {
				DialogBox.show(
						"-6: " + strings[7],
						true, font, textColor, 0, buttonsImage, buttonA,
						buttonB, GameMIDlet.mahjongScreen);
			}
		}
	}

	private void registerName(StringBuffer text, String[] strings,
			BitmapFont font, int textColor, byte[] buttonA, byte[] buttonB,
			Image buttonsImage) {
		try {
			boolean done = false;
			while (!done) {
				HttpRequestTask task = new HttpRequestTask(HttpRequestTask.STATUS,
						new ByteArrayOutputStream());

				Thread thread = new Thread(task);

				task.requestBody.write(pendingText.getBytes());
				thread.start();
				DialogBox.show(strings[6], true, font, textColor,
						thread, GameMIDlet.mahjongScreen);

				if (task.status == HttpRequestTask.SERVER_OK) {
					text.delete(0, text.length());
					text.insert(0, pendingText);
					savePlayerName();
					done = true;
				} else {
					done = handleNetworkError(text, task, strings, font,
							textColor, buttonA, buttonB,
							buttonsImage);
				}

				if (task.responseStream != null)
					task.responseStream.close();
				if (task.connection != null)
					task.connection.close();
				System.gc();
			}

		} catch (Exception e) {
			DialogBox.show("-6: "
					+ strings[7], true, font,
					textColor, 0, buttonsImage,
					buttonA, buttonB, GameMIDlet.mahjongScreen);
		}
	}

	private void sendScore(StringBuffer text, String[] strings,
			BitmapFont font, int textColor, byte[] buttonA, byte[] buttonB,
			Image buttonsImage) {
		try {
			boolean done = false;
			while (!done) {
				HttpRequestTask task = new HttpRequestTask(HttpRequestTask.MESSAGE,
						new ByteArrayOutputStream());

				Thread thread = new Thread(task);
				DataOutputStream dos = new DataOutputStream(task.requestBody);
				writeScore(dos);
				thread.start();
				DialogBox.show(strings[6], true, font, textColor,
						thread, GameMIDlet.mahjongScreen);
				dos.close();

				if (task.status == HttpRequestTask.SERVER_OK) {
					readScoreTable(new DataInputStream(task.responseStream),
							task);
					done = true;
				} else {
					done = handleNetworkError(text, task, strings, font,
							textColor, buttonA, buttonB,
							buttonsImage);
				}

				if (task.responseStream != null)
					task.responseStream.close();
				if (task.connection != null)
					task.connection.close();
				System.gc();
			}

		} catch (Exception e) {
			DialogBox.show("-6: "
					+ strings[7], true, font,
					textColor, 0, buttonsImage,
					buttonA, buttonB, GameMIDlet.mahjongScreen);
			restoreState();
		}
	}

	private void fetchHighScores(StringBuffer text, String[] strings,
			BitmapFont font, int textColor, byte[] buttonA, byte[] buttonB,
			Image buttonsImage) {
		try {
			boolean done = false;

			while (!done) {
				HttpRequestTask task = new HttpRequestTask(HttpRequestTask.LANGUAGE,
						new ByteArrayOutputStream());

				Thread thread = new Thread(task);

				DataOutputStream dos = new DataOutputStream(task.requestBody);
				writeRequestType(dos);
				thread.start();

				DialogBox.show(strings[6], true, font, textColor,
						thread, GameMIDlet.mahjongScreen);
				dos.close();

				if (task.status == HttpRequestTask.SERVER_OK) {
					DataInputStream dis = new DataInputStream(
							task.responseStream);
					if (task.status == HttpRequestTask.SERVER_OK)
						readScoreTable(dis, task);
					else
						handleNetworkError(text, task, strings, font,
								textColor, buttonA, buttonB,
								buttonsImage);
					done = true;
				} else {
					done = handleNetworkError(text, task, strings, font,
							textColor, buttonA, buttonB,
							buttonsImage);
				}

				if (task.responseStream != null)
					task.responseStream.close();
				if (task.connection != null)
					task.connection.close();
				System.gc();
			}

		} catch (Exception e) {
			DialogBox.show("-6: "
					+ strings[7], true, font,
					textColor, 0, buttonsImage,
					buttonA, buttonB, GameMIDlet.mahjongScreen);
			restoreState();
		}
	}

	private boolean handleNetworkError(StringBuffer text, HttpRequestTask task,
			String[] strings, BitmapFont font, int textColor, byte[] buttonA,
			byte[] buttonB, Image buttonsImage) throws Exception {
		switch (task.status) {
		case 1: {
			DialogBox.show(strings[9], true, font, textColor, 0,
					buttonsImage, buttonA, buttonB, GameMIDlet.mahjongScreen);
			restoreState();
			return true;
		}
		case 2: {
			DialogBox.show(strings[10], true, font, textColor, 0,
					buttonsImage, buttonA, buttonB, GameMIDlet.mahjongScreen);
			askPlayerName(text, strings, font, textColor, buttonA,
					buttonB, buttonsImage);
			return true;
		}
		case 3: {
			String name = HttpRequestTask
					.readString(task.responseStream).toUpperCase();
			int option = DialogBox.show(strings[11] + " " + name,
					true, font, textColor, 1, buttonsImage,
					buttonA, buttonB, GameMIDlet.mahjongScreen);
			if (option == 2) {
				askPlayerName(text, strings, font, textColor, buttonA,
						buttonB, buttonsImage);
				return true;
			}
			pendingText = name;
			break;
		}
		case 4: {
			String name = HttpRequestTask
					.readString(task.responseStream).toUpperCase();
			DialogBox.show(strings[13] + " " + name, true,
					font, textColor, 0, buttonsImage,
					buttonA, buttonB, GameMIDlet.mahjongScreen);
			text.delete(0, text.length());
			text.insert(0, name);
			savePlayerName();
			return true;
		}
		case 5: {
			DialogBox.show(strings[12], true, font, textColor,
					0, buttonsImage, buttonA,
					buttonB, GameMIDlet.mahjongScreen);
			pendingText = "";
			restoreState();
			return true;
		}
		case 6: {
			int option = DialogBox.show(String.valueOf((byte) task.responseStream.read())
					+ ": " + strings[7] + ". " + strings[14], true, font,
					textColor, 1, buttonsImage, buttonA, buttonB,
					GameMIDlet.mahjongScreen);
			if (option == 2) {
				pendingText = "";
				restoreState();
				return true;
			}
			break;
		}
		case 7: {
			int option = DialogBox.show(strings[1], true, font,
					textColor, 1, buttonsImage, buttonA,
					buttonB, GameMIDlet.mahjongScreen);
			if (option == 1) {
				text.delete(0, text.length());
				savePlayerName();
				askPlayerName(text, strings, font, textColor, buttonA,
						buttonB, buttonsImage);
			} else {
				pendingText = "";
				text.delete(0, text.length());
				savePlayerName();
				restoreState();
			}
			return true;
		}
		default: {
			int option = DialogBox.show(strings[7]
					+ ". " + strings[14], true, font,
					textColor, 1, buttonsImage, buttonA,
					buttonB, GameMIDlet.mahjongScreen);
			if (option == 2) {
				pendingText = "";
				restoreState();
				return true;
			}
			break;
		}
		}
		return false;
	}

	private void restoreState() {
		if (deferState) {
			screenState = pendingState;
			return;
		}
		subState = pendingState;
	}

	private void writeScore(DataOutputStream dos) throws IOException {
		dos.writeByte(1);
		dos.writeInt(totalScore);
		dos.writeInt(level);
		long totalSeconds = minutes * 60L + seconds;
		if (totalSeconds > 999999L)
			totalSeconds = 999999L;
		dos.writeLong(totalSeconds);
		dos.writeByte(5);
	}

	private void readScoreTable(DataInputStream dis, HttpRequestTask task)
			throws IOException {
		int i;
		byte count = dis.readByte();
		if (count == 0) {
			scores = new ScoreEntry[0];
		}
		if (count < 0) {
			throw new IOException();
		}
		if (count != 0) {
			int newScoreRank = dis.readInt();
			ScoreEntry[] entries = new ScoreEntry[count];

			for (i = 0; i < entries.length; i++) {
				entries[i] = new ScoreEntry();
				entries[i].index = i + 1;
				entries[i].name = HttpRequestTask.readString(task.responseStream);
				byte[] codeBytes = new byte[3];
				dis.readFully(codeBytes);
				entries[i].code = new String(codeBytes);
				entries[i].score = dis.readInt();
				dis.readInt();
			}
			scores = entries;
			currentScoreRank = newScoreRank - 1;
			// the player's own rank is shown in the last row when outside the list
			if (newScoreRank > count) {
				scores[count - 1].index = newScoreRank;
				currentScoreRank = count - 1;
			}
		}
	}

	private void writeRequestType(DataOutputStream dos) throws IOException {
		if (requestType != 1 && requestType != 2) {
			System.out.println("NO PUEDES HACER ESTE TIPO DE PETICI\u00d3N EN ESTE JUEGO");
		}
		dos.writeByte(requestType);
		dos.writeByte(5);
	}

	private static void savePlayerName() {
		GameMIDlet.savePlayerName();
	}
}
