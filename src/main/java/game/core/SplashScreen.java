/*
 * Animates the start-up splash and then hands over to the menu. layout sizes a rounded black box,
 * update moves it on each tick, and paint draws it with two logo images from
 * GameMIDlet.mahjongScreen. Positions use fixed point with 10 fraction bits, so scrollX,
 * widthGrowth, slideY and shiftX are shifted right by 10 before drawing. layout must run before
 * update and paint, since it sets startTime, the geometry and the first state. When the animation
 * ends, update starts asset loading on owner and picks the next screen from the stored language
 * record.
 */
package game.core;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import z.playw.mahjong.GameMIDlet;

public final class SplashScreen {
    // State
    public static final byte SS_SCROLL_RIGHT = 0;
    public static final byte SS_ACT_OP_SYSTEM = 1;
    public static final byte SS_WAIT_SCREEN_CHANGE = 2;
    public static final byte SS_FINISHED = 3;

    public long startTime;
    public byte state;
    
    public boolean scrollDone = false;
    public boolean slideDone = false;
    public long scrollStep;
	
	public int scrollX, widthGrowth, slideY, shiftX;
    public int boxX, boxY, boxWidth, boxHeight;
    public int textX, textY;
	
	public MahjongScreen owner;

	public SplashScreen(MahjongScreen owner)
	{
		this.owner = owner;
	}	

    /**
     * Geometry scales from a 176 by 208 design. On a 176-wide, 208-high screen boxX is -19, boxY
     * 48 and boxHeight 129; boxY is moved to the Zed logo height plus 4 if that logo is taller.
     */
    public final void layout() {
        startTime = System.currentTimeMillis();
        boxX = -19 * ScreenSize.width / 176;
        boxY = ScreenSize.height * 48 / 208;
        if (boxY < GameMIDlet.mahjongScreen.logoZedImage.getHeight()) {
            boxY = GameMIDlet.mahjongScreen.logoZedImage.getHeight() + 4;
        }
        boxWidth = ScreenSize.width + 30;
        boxHeight = ScreenSize.height * 129 / 208;
        // The box starts off to the left by its own width, and scrollStep is one 33rd of that.
        // With a 206-pixel box scrollX is 210944 and the step 6392, so 33 updates leave 8 and the
        // 34th clamps to 0.
        scrollX = boxWidth << 10;
        scrollStep = (long) scrollX / 33L;
        textX = (boxX + (boxWidth - GameMIDlet.mahjongScreen.logoPWImage.getWidth()) / 2);
        if (textX < 0) {
            textX = 0;
        }
        textY = (boxY + (boxHeight - GameMIDlet.mahjongScreen.logoPWImage.getHeight()) / 2);
        state = SS_SCROLL_RIGHT;
    }
	
	    public final void paint(Graphics g) {
        // SS_ACT_OP_SYSTEM and SS_WAIT_SCREEN_CHANGE draw nothing here.
        switch (state) {
            case SS_ACT_OP_SYSTEM:
                break;

            case SS_SCROLL_RIGHT:
                g.setColor(0x99CC00);
                g.fillRect(0, 0, MahjongScreen.screenWidth, MahjongScreen.screenHeight);
                int logoY = 0;
                // While the box top (boxY + 5 minus the slide) is above the Zed logo's height, the
                // logo is drawn just over the box top so it rises with it; otherwise it stays at y
                // 0.
                if (boxY
                        + 5
                        - (slideY >> 10) < 0
                                + GameMIDlet.mahjongScreen.logoZedImage.getHeight()) {
                    logoY = boxY
                            + 5
                            - (slideY >> 10)
                            - GameMIDlet.mahjongScreen.logoZedImage
                                    .getHeight();
                }
                g.drawImage(GameMIDlet.mahjongScreen.logoZedImage, 17
                        * ScreenSize.width / 176, logoY, Graphics.TOP
                        | Graphics.LEFT);
                g.setColor(0x000000);
                // The box is offset left by scrollX and widened by widthGrowth. As it slides up by
                // slideY its height grows by twice that, so its bottom moves down by the same
                // amount.
                g.fillRoundRect(boxX - (scrollX >> 10), boxY + 5
                        - (slideY >> 10), boxWidth + (widthGrowth >> 10),
                        boxHeight + (slideY >> 10 << 1),
                        19,
                        19);
                g.drawImage(GameMIDlet.mahjongScreen.logoPWImage, textX
                        - (scrollX >> 10) + (shiftX >> 10), textY,
                        0);
                break;

            case SS_FINISHED: {
                g.setColor(0x000000);
                g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                break;
            }
        }
    }
	
    public final void update() {
        switch (state) {
            case SS_ACT_OP_SYSTEM:
                state = SS_WAIT_SCREEN_CHANGE;
                break;

            case SS_SCROLL_RIGHT:
                // Runs once, after the slide ends: the state change keeps this branch from
                // repeating. The next update moves to SS_WAIT_SCREEN_CHANGE, where update changes
                // nothing further.
                if (slideDone) {
                    state = SS_ACT_OP_SYSTEM;
                    //Do other things while showing the splash screen
                    owner.releaseLogos();
                    owner.loadStepTotal = 5;
                    owner.loadedSteps = 0;
                    owner.loading = true;
                    owner.loadMenuBackground();
                    owner.loadSplashImage();
                    owner.loadCommonImages();
                    //END Do other things while showing the splash screen
                    if (!MahjongScreen.recordExists("languague.dat")) {
                        owner.screenState = 7;
                        owner.menuItems = owner.getMenuItems(7);
                        owner.setLanguage(0);
			            break;
                    } else {
						try {
							DataInputStream stream = MahjongScreen.readRecord("languague.dat");
							MahjongScreen.languageIndex = (byte) stream.read();
							owner.setLanguage(MahjongScreen.languageIndex);
						} catch (Exception e) {
							e.printStackTrace();
						}
                        owner.screenState = 8;
                        owner.menuItems = owner.getMenuItems(8);
                        owner.menuIndex = 0;
			            break;
                    }
                }
                // Phases run in order: slide the box in from the left, hold until 2000 ms after
                // layout, widen it until its right edge reaches the screen width plus 10, then
                // slide it up until its top reaches 0.
                if (!scrollDone) {
                    scrollX -= scrollStep;
                    if (scrollX < 0) {
                        scrollX = 0;
                        scrollDone = true;
                    }
                } else {
                    // The 2000 ms count from layout, so the scroll-in time is part of them.
                    if (System.currentTimeMillis() - startTime > 2000L) { //Keeps the name on screen for 2 seconds
                        if (boxWidth + boxX + (widthGrowth >> 10) < ScreenSize.width + 10) {
                            widthGrowth += (scrollStep >> 1);
                            if ((scrollX >> 10) > -1 * ((MahjongScreen.screenWidth - 108) >> 1)) {
                                scrollX -= (scrollStep >> 1);
                                if ((scrollX >> 10) > (MahjongScreen.screenWidth - 108) >> 1) {
                                    scrollX = (MahjongScreen.screenWidth - 108) >> 1 << 10;
                                }
                            }
                        } else {
                           if (boxY + 5 - (slideY >> 10) > 0) {
                                slideY += (scrollStep >> 1);
                            } else {
                                slideDone = true;
                            }
                        }
                    }
                }
                break;
           
        }
    }
}
