/*
 * Runs a two-stage start-up screen and a scrolling text screen, with all progress kept in static
 * fields that each call advances. runStateTick dispatches on screenId: state 1 spends two ticks
 * initialising and then switches to state 2. State 2 paints a logo every tick while subState2 runs
 * one loading step per call, then waits for cameraIndex to pass outroEnd before picking the next
 * state. drawMenu scrolls strings 115 to 164 upward from lastMode and leaves through changeState
 * when every line has scrolled out or a soft key is pressed.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public final class GameScreen extends GameCanvas implements GameListener, TrackerCallback
{
	static int gameCount;
	static int screenId;
	static int stepIndex;
	static int cameraIndex;
	static String currentLabel;
	static int[] focusValues;
	static int animFrame;
	static int pendingEvent;
	static int currentSlot;
	static String cachedText;
	
	static int lastMode;
	static boolean needsRedraw;
	static boolean hintShown;
	static int frameDelta;
	static int activeSprite;
	static Sprite[] sprites;
	static Sprite[] buttons;
	static int[][] layoutTable;
	static Sprite[] buttonSprites;
	static int animSpeed;
	static byte bannerMode;
	static int bannerFrame;
	static int counterA;
	static int subState2;
	static boolean flagA;
	static int counterB;
	static int counterC;
	static int counterD;
	static int counterE;
	static int counterF;
	static int counterG;
	static boolean altLayout;
	static byte[] animationExtraA;
	public static boolean dataInvalid;
	public static TrailTracker canvas;
	
	static final int[] hudOffsets = { 44, 43, 44, 52, 42 };
	static final int[] altIds  = { 69, 191, 76, 46, 77 };
	
	static int[] cache = null;
	
	static final int[] soundIds = { 203, 80, 81, 79, 183, 9, 83 };
	static final int[] colorCodesShort = { 203, 80, 81, 79, 183, 9 };
	
	static final int[] healMenuIcons = { 1, 3, 137, 7, 14 };
	
	static final String[] labels     = new String[8];
	static String keyText;
	static String[] extraStrings;
	
	static String languageSuffix = "/EN";
	
	static byte[][] dataChunks;
	static int[] cellTimes;
	
	static boolean inMenu;
	
	static final int headerLength;
	
	static final int introEnd;
	static final int outroEnd;

	void runStateTick() {
		switch (screenId) {
			case 1:
                GameCanvas.setClearColor(16777215);
                GameCanvas.fillScreenRect(0, 0, 400, 240);
                // Step 0 calls initGame and step 1 zeroes subState2 and cameraIndex, so state 2
                // starts its loading sequence and timer from the beginning.
                if (stepIndex == 0) {
                    initGame();
                } else if (stepIndex == 1) {
                    subState2 = 0;
                    cameraIndex = 0;
                    changeState(2);
                }
                stepIndex++;
                return;
			case 2:
				// The button is built only on the first state-2 tick, inside a pack that is opened
				// and closed around it.
				if (subState2 == 0) {
					GameCanvas.openPack("/12");
					createButton(0, true);
					GameCanvas.closePack();
				}

				// cameraIndex sums frameDelta, so both the logo switch at introEnd and the exit at
				// outroEnd follow accumulated delta rather than the number of ticks.
				cameraIndex += frameDelta;
				drawRectOffset(0, 0, 400, 240);
				GameCanvas.graphics.setColor(-16777216);
				fillRect(0, 0, 400, 240);
				if (cameraIndex < introEnd) {
					sprites[0].paintFrame(GameCanvas.graphics, 0, Layout.introLogoOffsetX + (GameCanvas.getScreenWidth() >> 1), GameCanvas.getScreenHeight() >> 1, 0);
				} else {
					sprites[0].paintFrame(GameCanvas.graphics, 1, Layout.titleLogoOffsetX + (GameCanvas.getScreenWidth() >> 1), Layout.titleLogoOffsetY + (GameCanvas.getScreenHeight() >> 1), 0);
					buttonSprites[1].setPalette(0);
					drawText(GameCanvas.graphics, GameCanvas.getString(64), 1, 200, Layout.pressKeyOffsetY + 163, 398, 240, 3);
				}

				// one loading step per frame
				switch (subState2) {
				case 1:
					byte[] tempData = GameCanvas.readRecord("Drv5");
					// The record counts as invalid when it is missing, shorter than headerLength,
					// or has a nonzero byte at index 33; this code only ever sets dataInvalid to
					// true.
					boolean loadLanguage = (tempData == null || tempData.length < headerLength || tempData[33] != 0);
					if (loadLanguage) {
						dataInvalid = true;
					}
					if (dataInvalid) {
						boolean isSystemLangSet = setLocaleFromSystem();
						if (isSystemLangSet)
							loadSettings();
						else
							loadSettings();
					} else {
						loadSettings();
					}
					break;
				case 2:
					GameCanvas.openPack(languageSuffix);
					try
					{
						GameCanvas.loadTextPack(languageSuffix, 0);
					}
					catch (Exception e)
					{
					}
					break;
				case 3:
					GameCanvas.openPack("/3");
					loadTileTable();
					break;
				case 4:
					setPhase(2, 1);
					break;
				case 41:

					// This step needs the text pack loaded in step 2, and extraStrings must
					// already be allocated, since its length bounds the copy from string 55
					// onward.
					for(int i=0; i< 8; i++) {
						labels[i] = GameCanvas.getString(i + 0);
					}
					keyText = GameCanvas.getString(33);

					for(int i=0; i<extraStrings.length; i++) {
						extraStrings[i] = GameCanvas.getString(i + 55);
					}
					break;
				case 42:
					loadMapTables();
					break;
				case 43:
					GameCanvas.loadPackEntries("/1", 0, 1);
					break;
				case 44:
					GameCanvas.openPack("/3");
					break;
				case 45:
					setPhase(3, 2);
					break;
				case 48:
					GameCanvas.openPack("/12");
					break;
				case 49:
					createButton(39, true);
					GameCanvas.closePack();
					break;
				case 50:
					GameCanvas.loadSoundPack("/0");
					SoundManager.loadSounds();
					GameCanvas.openPack("/3");
					setPhase(2, 1);
					break;
				default:
					break;
				}
				// Step numbers with no case are idle ticks. After case 50 runs, subState2 becomes
				// 51, so from then on each tick only tests cameraIndex against outroEnd.
				if (subState2 <= 50) {
					subState2++;
					break;
				}
				if (cameraIndex > outroEnd) {
					cameraIndex = 0;
					flagA = false;
					currentLabel = GameCanvas.getString(33);
					subState2 = 0;
					while (!advanceLoadStep());
					// State 21 is chosen only when the data was invalid and setLocaleFromSystem
					// returns false; every other case goes to 11.
					if (dataInvalid && !setLocaleFromSystem()) {
						changeState(21);
					} else {
						changeState(11);
					}
					GameCanvas.finishLoading();
					clearSlot(0);
				}
				break;
			default:
				break;
		}
	}

	void drawMenu() {
		// On the first call the full-screen dimmed backdrop and banner are painted once. When
		// hintShown is set, scrolling restarts at 239 and the version string is cached, with
		// "0.0.0" used when the property is missing or empty.
		if (needsRedraw)
		{
			drawRectOffset(0, 0, 400, 240);
			drawSoftKeys(false, false);
			GameCanvas.setAlphaColor(-805306368);
			GameCanvas.fillAlphaRect(GameCanvas.graphics, 0, 0, 400, 240);
			drawBannerText (49);

			needsRedraw = false;
			if (hintShown)
			{
				lastMode = 239;
				String tempVersion = GameMidlet.instance.readAppProperty("MIDlet-Version");
				if (tempVersion == null || tempVersion.length() == 0) {
					GameCanvas.log("null midlet version");
					tempVersion = "0.0.0";
				}
				cachedText = tempVersion ;
			}
		}

		drawRectOffset(0, 50, 400, 190);
		drawSoftKeys(false, false);
		GameCanvas.setAlphaColor(-805306368);
		GameCanvas.fillAlphaRect(GameCanvas.graphics, 0, 0, 400, 240);

		drawRectOffset(0, 50, 400, 150);

		// scrolling text lines; flag stays set once every line has scrolled out
		boolean flag = true;
		// Each line's height is (font height + line spacing) times its wrapped line count, so a
		// font of 12 with spacing 2 over 3 lines takes 42 pixels. Only lines overlapping the band
		// from 50 to 240 are drawn.
		int sy = lastMode;
		for (int lbl = 115; lbl <= 164; lbl++)
		{
			String s = GameCanvas.getString(lbl);
			if (s == null)
				continue;

			short num = 0;
			try
			{
				short[] array = buttonSprites[1].wrapText(s, 390, 240);
				num = array[0];
			}
			catch (Exception e)
			{
			}

			int size = (buttonSprites[1].getFontHeight() + buttonSprites[1].getLineSpacing()) * num;
			if (sy + size > 50 && sy < 240)
			{
				if (lbl == 116)
				{
					// String 116 is drawn with the cached version appended.
					s = s + cachedText;
				}
				drawText(GameCanvas.graphics, s, 1, 200, sy, Layout.creditsWidthPadding + 390, size, 17);
				flag = false;
			}

			sy += size;
			if (sy >= 240)
				break;
		}

		// When no line fell inside the band, scrolling restarts at 239.
		if (flag)
		{
			lastMode = 239;
			flag = false;
		}

		canvas.update(0, 60, 800, 430, 3, 0, 0, true);

		// Holding key 14 or key 2 scrolls 6 pixels per frame instead of 2.
		if (GameCanvas.isKeyDown(14) || GameCanvas.isKeyDown(2))
		{
			lastMode -=  6;
		}
		else
		{
			lastMode -=  2;
		}

		// Keys 18 and 19 swap roles with Settings.soundEnabled, and the inMenu and altLayout
		// combination inverts the flag passed to drawMessage to match.
		if (inMenu && altLayout)
			drawMessage(2, !Settings.soundEnabled);
		else
			drawMessage(2, Settings.soundEnabled);

		// Both exits clear cachedText and the wrap cache so the next visit re-wraps its text. This
		// path also clears inMenu and goes to state 24 when Display2 is active.
		if (inMenu && altLayout && (flag || GameCanvas.isKeyPressed(Settings.soundEnabled ? 18 : 19)))
		{
			if (GameCanvas.isKeyPressed(Settings.soundEnabled ? 18 : 19))
			{
				SoundManager.play(12, 1, 1);
			}
			inMenu = false;
			cachedText = null;
			if (Display2.isActive())
				changeState(24);
			else
				changeState(14);

			buttonSprites[1].resetWrapCache();
		}
		else if (!inMenu && (flag || GameCanvas.isKeyPressed(Settings.soundEnabled ? 19 : 18)))
		{
			if (GameCanvas.isKeyPressed(Settings.soundEnabled ? 19 : 18))
				SoundManager.play(10, 1, 1);
			cachedText = null;
			changeState(14);
			buttonSprites[1].resetWrapCache();
		}
	}

	@Override
	public void onCallback()
	{
	}

}
