/*
 * Draws the per-frame heads-up display over the driving view and runs the nested menu navigation,
 * with every piece of state kept in static fields shared by all methods. render() is the frame
 * entry point: it picks from screenId and layoutMode which timers, counters, gauges, arrows and
 * touch zones to draw, resetting the clip between groups. The menu side walks the menuTree table:
 * selectMenuOption reads the chosen row, pushMenu records the current menu on menuStack and moves
 * one level deeper, and the per-depth menuSelection and menuDirty arrays track the cursor and the
 * levels that need a repaint. addStat and getStatPoints feed score popups, and handleOptionToggle
 * flips the sound, music, vibration and cheat flags.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public final class GameScreen extends GameEngine implements GameListener, TrackerCallback
{
	static int selectedOption;
	static StringBuffer debugText;
	static int screenId;
	static int menuScroll;
	static int menuOffset;
	/**
	 * Cursor position per menu depth; pushMenu zeroes the entry for the new depth after
	 * incrementing menuDepth.
	 */
	static int[] menuSelection;
	static int menuAnimTimer;
	static int menuTouchedItem;
	static boolean menuHighlight;
	/**
	 * Per-depth repaint flags; initMenu clears the first ten entries, so the array needs at least
	 * ten slots.
	 */
	static boolean[] menuDirty;
	/**
	 * Holds the currentMenu of each shallower level, written by pushMenu at the depth being left.
	 */
	static int[] menuStack;
	static int menuDepth;
	static int currentMenu;
	static boolean needsRedraw;
	static boolean keepSelection;
	static boolean menuVisible;
	static int softKeyState;
	static Sprite[] hudSprites;
	static Sprite[] fontSprites;
	static short unlockFlags;
	static int selectedIndex;
	static boolean optionFlag;
	static boolean soundOn;
	static boolean vibrateOn;
	static boolean musicOn;
	static int gameFlags;
	/**
	 * Height in pixels of the black bars that render draws at the top and bottom edges while
	 * positive.
	 */
	static int fadeAlpha;
	static int menuScrollOffset;
	static int gripValue;
	static short[] segmentHeights;
	static int fillColor;
	static int[] flagValues;
	static int[] minSpeeds;
	static int[] stageTypes;
	static int[] levelCounts;
	static int arrowFlags;
	static boolean[] gridTable;
	static short[][] stageValues;
	static byte[] targetCounts;
	static int warningTimer;
	static int distance;
	static long startTime;
	static int altRoute;
	static int frameCounter3;
	static int progressPercent;
	static Vehicle player;
	static int blinkTimer;
	public static boolean cheatsEnabled;
	public static boolean gameOver;
	public static int challengeLevel;
	public static TouchLayer canvas;
	public static SpriteAnimator forwardAnimator;
	public static SpriteAnimator backwardAnimator;
	static final int[] hudOffsets = { 44, 43, 44, 52, 42 };
	static final int[] unlockItems = { 185, 186, 187, 188, 189 };
	/**
	 * handleOptionToggle indexes this and compares entries with 80, 81, 203, 79 and 183, so it has
	 * to be assigned before options are handled.
	 */
	static int[] optionItems = null;
	static final int[] soundIds = { 203, 80, 81, 79, 183, 9, 83 };
	static final int[] colorCodesShort = { 203, 80, 81, 79, 183, 9 };
	static final int[] animationIds = { 1, 11, 6, 3, 137, 7, 14 };
	static final int[] itemsV = { 1, 3, 137, 7, 14 };
	static final int[] altScreenIds = { 1, 116, 3, 137, 7, 14 };
	static final int[] itemIds = { 138, 139, 140, 141, 142, 143, 144, 452 };
	static final int bankCount = GameScreen.banks.length;
	static final String[] menuLabels = new String[8];
	// Each row: screen id, then from index 3 on the menu reached by each option (-1 leaves the menu)
	static final int[][] menuTree = { { 14, -1, 0, 2, 10, 11, 4, 7 }, { 35 }, { 34 }, { 0 }, { 20, 2, 0 }, { 22, 2, -1 }, { 23, 2, -1 },
			{ 15, -1, 0, -1, 3 }, { 19, 2, -1 }, { 4 }, { 18, 2, 0 }, { 16, 2, 0 }, { 33 }, { 97 }, { 21, 2, -1 } };
	static boolean menuLocked = false;
	static final int[] layoutI = { 50, 184, 40, 46, 47, 49, 0, 84, 191, 29, 116, 41, 187, 77, 77, 20, 120, 446, 9 };
	private static boolean initialized = false;
	public static long lastTime = 0L;
	public static boolean pendingSave = false;
	public static boolean pendingExit = false;
	public static final int[][] defaultChoices = { { 4 } };
	static boolean paused;
	static int[] digitOffsetsA;
	static int[] gearDigitOffsets;
	static int[] iconOffsetsB;
	static int[] iconOffsetsC;
	static int overlayTimer;
	static int trackState;
	static int layoutMode;
	static int activeUnitIndex;
	static int aiCount;
	static int collectedCount;
	/**
	 * Countdown in milliseconds; the value 65535 stops render from showing the countdown.
	 */
	static long timeLimit;
	static long trialTime;
	static int iconOffsetY;
	static int gearIndex;
	static int popupScore;
	static int popupTimer;
	static int targetProgress;
	static int collectedItems;
	static int coinCount2;
	static int introDuration;
	static boolean confirmShown;
	static int musicTrack;
	static boolean menuReset;
	static boolean confirmReadyA;
	static boolean canFlip;
	/**
	 * A negative value means the marker has no position yet, so the next draw snaps it to the
	 * target instead of easing toward it.
	 */
	static int barX;
	static boolean soundMuted;
	static boolean musicChanged;
	static byte newItemsCount;
	static byte newItemsFlags;
	/**
	 * addStat changes only statBonus; the clamp for stat 8 looks at statBase plus statBonus.
	 */
	static int[] statBase;
	static int[] statBonus;

	/**
	 * Draws nothing at all while confirmShown is set and the active unit's stage type is 1. The
	 * background and gameplay come first, then at most one mode-specific widget, then timers and
	 * gauges, and touch zones, popups, soft keys and the top layer last so they sit above
	 * everything else.
	 */
	static final void render()
	{
		if (screenId == 84 || screenId == 88)
		{
			// Runs before fadeAlpha is read below, so the bars reflect this frame's fade step.
			updateFade();
		}
		if (!confirmShown || stageTypes[activeUnitIndex] != 1)
		{
			if (fadeAlpha > 0)
			{
				setClip(0, 0, 400, 240);
				GameEngine.graphics.setColor(fillColor);
				fillArea(0, 0, 400, 0);
				GameEngine.graphics.setColor(0);
				GameEngine.fillRect(0, 0, 400, fadeAlpha);
				GameEngine.fillRect(0, 240 - fadeAlpha, 400, fadeAlpha);

				// Clearing this makes any later markItemDirty call a no-op until something sets it
				// again.
				needsRedraw = false;
				if (screenId != 89 && overlayTimer <= 0)
				{
					drawGameplay();
				}
				setClip(0, 0, 400, 240);
			}
			else
			{
				// A positive overlayTimer keeps the gameplay layer hidden, and screen 71 also
				// skips it even though the backdrop is still drawn.
				if (!confirmShown && canFlip)
				{
					drawBackdrop();
					if (overlayTimer <= 0 && screenId != 71)
					{
						drawGameplay();
					}
				}
				setClip(0, 0, 400, 240);
				if (layoutMode == 1)
				{
					fontSprites[0].setPalette(1);
					drawText(getMessage(iconOffsetY), 0, 396, 80, 24);
				}
				// Only the first matching branch draws; modes 23, 22 and 10 are handled on any
				// screen, the rest only on screen 84.
				if (screenId == 84 && layoutMode == 5)
				{
					drawTargetCounter();
				}
				else if (screenId == 84 && layoutMode == 19)
				{
					drawTimedTargetCounter();
				}
				else if (layoutMode == 23)
				{
					drawChallengeHud();
				}
				else if (screenId == 84 && layoutMode == 20)
				{
					drawCollectedCounter();
				}
				else if (screenId == 84 && layoutMode == 21)
				{
					drawCheckpointHud();
				}
				else if (screenId == 84 && layoutMode == 7)
				{
					drawDistanceMeter();
				}
				else if (screenId == 84 && layoutMode == 16)
				{
					if (stageTypes[activeUnitIndex] != 1 || !gameOver)
					{
						// 绘制进度条背景
						hudSprites[43].drawFrame(GameEngine.graphics, 33, 15, 120, 0);
						hudSprites[43].drawFrame(GameEngine.graphics, 34, Layout.barOffsetX + 73, Layout.barOffsetY + 100, 0);
						// The curve of distance/90 is scaled by 58 and subtracted from 72, then
						// floored at 16, so the marker never goes further left than x=16.
						int loadR2 = 72 - GameEngine.toInt(GameEngine.fixedCurve(GameEngine.fixedDiv(GameEngine.toFixed(distance), GameEngine.toFixed(90))) * 58);

						if (loadR2 < 16)
						{
							loadR2 = 16;
						}
						// The marker moves one pixel per frame toward the target; for example barX
						// 40 with a target of 44 arrives after four frames.
						if (barX < 0)
						{
							barX = loadR2;
						}
						else if (barX < loadR2)
						{
							barX++;
						}
						else if (barX > loadR2)
						{
							barX--;
						}
						// 绘制进度条本体
						hudSprites[43].drawFrame(GameEngine.graphics, 35, barX, 125, 0);
					}
				}
				else if (screenId == 84 && layoutMode == 4)
				{
					hudSprites[43].drawFrame(GameEngine.graphics, 32, 73, 38, 0);
					hudSprites[44].drawFrame(GameEngine.graphics, gearIndex + 0, gearDigitOffsets[0] + 73, gearDigitOffsets[1] + 38, 0);
					short stageValue = stageValues[0][activeUnitIndex];
					// Number frames start at 7, so a stage value of n uses frame n-1+7; the gear
					// digit uses gearIndex directly.
					hudSprites[44].drawFrame(GameEngine.graphics, stageValue - 1 + 7, gearDigitOffsets[2] + 73, gearDigitOffsets[3] + 38, 0);
				}
				else if (screenId == 84 && aiCount > 0 && layoutMode != 9 && layoutMode != 18 && layoutMode != 16 && layoutMode != 2)
				{
					hudSprites[44].drawFrame(GameEngine.graphics, 13, 151, 20, 0);
					fontSprites[0].setPalette(1);
					drawTextById(99, 0, 153, 20, 0);
					hudSprites[44].drawFrame(GameEngine.graphics, confirmShown ? introDuration : coinCount2, iconOffsetsB[0] + 151, iconOffsetsB[1] + 20, 0);
					int countFrame = aiCount;
					if (layoutMode == 8)
					{
						countFrame = altRoute;
					}
					hudSprites[44].drawFrame(GameEngine.graphics, countFrame + 7, iconOffsetsB[2] + 151 + Layout.hudOffsetX, iconOffsetsB[3] + 20, 0);
					if (levelCounts[activeUnitIndex] > 1)
					{
						hudSprites[44].drawFrame(GameEngine.graphics, 14, 151, 55, 0);
						fontSprites[0].setPalette(1);
						drawTextById(98, 0, 153, 55, 0);
						hudSprites[44].drawFrame(GameEngine.graphics, player.currentLap + 0, iconOffsetsC[0] + 151, iconOffsetsC[1] + 55, 0);
						hudSprites[44].drawFrame(GameEngine.graphics, levelCounts[activeUnitIndex] - 1 + 7, iconOffsetsC[2] + 151 + Layout.hudOffsetX, iconOffsetsC[3] + 55, 0);
					}
				}
				else if (layoutMode == 22)
				{
					drawTimeTrialTimer();
				}
				else if (layoutMode == 10)
				{
					drawCollectionGauge();
				}
				setClip(0, 0, 400, 240);
				// The countdown needs a running game, a limit other than 65535, a nonzero flag
				// value for the unit and one of the listed layout modes.
				if (!gameOver && timeLimit != 65535L && flagValues[activeUnitIndex] != 0 && (layoutMode == 19 || layoutMode == 20 || layoutMode == 4 || layoutMode == 5 || layoutMode == 2
						|| layoutMode == 17 || layoutMode == 22 || layoutMode == 10 || layoutMode == 23))
				{
					// Partial seconds are rounded up
					long remainingTime;
					// For example 65,400 ms becomes 66,400 and shows 01:06, while an exact 65,000
					// stays at 01:05.
					if (timeLimit % 1000L > 0L)
					{
						remainingTime = 1000L + timeLimit;
					}
					else
					{
						remainingTime = timeLimit;
					}
					int seconds = (int) (remainingTime % 60000L / 1000L);
					int minutes = (int) (remainingTime / 60000L);
					int labelFrame = layoutMode == 22 ? 0 : 1;
					hudSprites[43].drawFrame(GameEngine.graphics, labelFrame, 178, 12, 0);
					hudSprites[45].setPalette(0);
					// Under ten seconds the digits switch to palette 1 for four of every eight
					// frames.
					if (minutes == 0 && seconds < 10 && frameCounter3 % 8 < 4)
					{
						hudSprites[45].setPalette(1);
					}
					hudSprites[45].drawFrame(GameEngine.graphics, 0, 183, 27, 0);
					// Frame 0 is drawn first at the base position, and each digit d uses frame
					// d+1.
					hudSprites[45].drawFrame(GameEngine.graphics, minutes / 10 + 1, 183 + digitOffsetsA[0], 27 + digitOffsetsA[1], 0);
					hudSprites[45].drawFrame(GameEngine.graphics, minutes % 10 + 1, digitOffsetsA[2] + 183, digitOffsetsA[3] + 27, 0);
					hudSprites[45].drawFrame(GameEngine.graphics, seconds / 10 + 1, digitOffsetsA[4] + 183, digitOffsetsA[5] + 27, 0);
					hudSprites[45].drawFrame(GameEngine.graphics, seconds % 10 + 1, digitOffsetsA[6] + 183, digitOffsetsA[7] + 27, 0);
					fontSprites[0].setPalette(0);
				}
				// Elapsed time is measured against mediumWaitSec in mode 7 and longWaitSec in mode
				// 16, and a negative difference is shown as 00:00.
				if ((layoutMode == 7 || layoutMode == 16) && startTime > 0L)
				{
					long timeElapsed = GameClock.longWaitSec - startTime;
					if (layoutMode == 7)
					{
						timeElapsed = GameClock.mediumWaitSec - startTime;
					}
					if (timeElapsed < 0L)
					{
						timeElapsed = 0L;
					}
					int seconds = (int) (timeElapsed % 60000L / 1000L);
					int minutes = (int) (timeElapsed / 60000L);
					int offsetY = 0;
					hudSprites[43].drawFrame(GameEngine.graphics, 1, 178, 12 + offsetY, 0);
					hudSprites[45].setPalette(0);
					if (minutes == 0 && seconds < 10 && frameCounter3 % 8 < 4)
					{
						hudSprites[45].setPalette(1);
					}
					hudSprites[45].drawFrame(GameEngine.graphics, 0, 183, 27 + offsetY, 0);
					hudSprites[45].drawFrame(GameEngine.graphics, minutes / 10 + 1, 183 + digitOffsetsA[0], digitOffsetsA[1] + 27, 0);
					hudSprites[45].drawFrame(GameEngine.graphics, minutes % 10 + 1, digitOffsetsA[2] + 183, digitOffsetsA[3] + 27 + offsetY, 0);
					hudSprites[45].drawFrame(GameEngine.graphics, seconds / 10 + 1, digitOffsetsA[4] + 183, digitOffsetsA[5] + 27 + offsetY, 0);
					hudSprites[45].drawFrame(GameEngine.graphics, seconds % 10 + 1, digitOffsetsA[6] + 183, digitOffsetsA[7] + 27 + offsetY, 0);
					fontSprites[0].setPalette(0);
				}
				setClip(0, 0, 400, 240);
				if ((layoutMode != 9 && layoutMode != 18 && gridTable[activeUnitIndex] && progressPercent > 0) || layoutMode == 17)
				{
					drawBoostGauge();
				}
				if (!confirmShown)
				{
					drawHud(true);
				}
				drawDirectionArrows();
			}
			// Two invisible touch zones, each 200 pixels wide, split the screen into left and
			// right halves; turning cheats on removes them.
			if (screenId == 84 && !cheatsEnabled)
			{
				canvas.drawZone(0, 0, 400 / 2, 240, 2, -3, 0, 0, false);
				canvas.drawZone(400 / 2, 0, 400 / 2, 240, 2, -4, 0, 0, false);
			}

			if (screenId == 84 && layoutMode == 6)
			{
				drawResultPanel();
			}
			if (screenId == 84 && layoutMode != 6 && stageTypes[activeUnitIndex] != 1)
			{
				drawTouchControls();
			}

			drawPopups();
			// The overlay is drawn only on screen 84 once confirmReadyA and canFlip are both set
			// and no confirm is showing.
			if (confirmReadyA && canFlip && !confirmShown && screenId == 84)
			{
				drawOverlay();
			}
			drawSoftKeys();
			drawTopLayer();
		}
	}

	/**
	 * Acts at most once per needsRedraw: it marks the level dirty and returns the cursor to 0
	 * unless keepSelection is set.
	 */
	static void markItemDirty(int depth)
	{
		if (needsRedraw)
		{
			needsRedraw = false;
			if (!keepSelection)
			{
				menuSelection[depth] = 0;
			}
			menuDirty[depth] = true;
		}
	}

	public static void selectRoute(int routeId, int pivotX)
	{
		applyRoute(routeId, pivotX, true);
	}

	/**
	 * For example 5 collected of 12 gives 41%, which picks frame 6 and clips the fill to 41*66/100
	 * = 27 pixels from x=167. Thresholds 33, 66 and 100 pick frames 5 to 8. The clip is left
	 * narrowed, and render resets it right after this call.
	 */
	static final void drawCollectionGauge()
	{
		int percent = collectedCount * 100 / targetCounts[activeUnitIndex];
		if (percent > 100)
		{
			percent = 100;
		}
		int frame;
		if (percent >= 100)
		{
			frame = 8;
		}
		else if (percent >= 66)
		{
			frame = 7;
		}
		else if (percent >= 33)
		{
			frame = 6;
		}
		else
		{
			frame = 5;
		}
		int frameWidth = hudSprites[43].getFrameWidth(frame);
		// The offset is frameCount modulo the frame width, so the fill pattern scrolls and wraps
		// every frameWidth frames.
		hudSprites[43].drawFrameOffset(GameEngine.graphics, frame, GameEngine.frameCount % frameWidth, 200, 60, 0);
		hudSprites[43].drawFrame(GameEngine.graphics, 9, 200, 60, 0);
		setClip(167, 60, percent * 66 / 100, 12);
		hudSprites[43].drawFrame(GameEngine.graphics, 10, 200, 60, 0);
	}

	/**
	 * Resets depth and repaint flags but leaves menuSelection untouched.
	 */
	static void initMenu(int menu)
	{
		for (int i = 0; i < 10; i++)
		{
			menuDirty[i] = false;
		}
		menuDepth = 0;
		currentMenu = menu;
		menuHighlight = true;
	}

	static void addStat(int stat, int amount)
	{
		// Stat changes are ignored entirely in layout mode 1.
		if (layoutMode != 1)
		{
			// Stat 8 never drops below -200
			if (stat == 8)
			{
				int total = statBase[stat] + statBonus[stat];
				if (total + amount < -200)
				{
					// For example a total of -180 with amount -50 becomes -20, landing exactly on
					// -200; at a total of -200 or lower the computed amount is not negative and
					// the call returns without any change.
					amount = -200 - total;
					if (amount >= 0)
					{
						return;
					}
				}
			}
			statBonus[stat] += amount;
			// Points come from the clamped amount, and a nonzero result, negative ones included,
			// restarts the popup.
			int points = getStatPoints(stat, amount);
			if (points != 0)
			{
				popupScore = points;
				popupTimer = 0;
				if (stat == 0 || stat == 7)
				{
					SoundManager.play(23, 1, 1);
				}
			}
		}
	}

	/**
	 * For example an amount of 3 on stat 4 gives 750; stats 5 and 6 and any other id give 0, so
	 * addStat shows no popup for them.
	 */
	static int getStatPoints(int stat, int amount)
	{
		int points;
		switch (stat)
		{
			case 0:
				points = amount * 10;
				break;
			case 1:
				points = amount * 40;
				break;
			case 2:
				points = amount * 50;
				break;
			case 3:
				points = amount * 60;
				break;
			case 4:
				points = amount * 250;
				break;
			case 7:
				points = amount * 50;
				break;
			case 8:
				points = amount * 10;
				break;
			default:
				points = 0;
				break;
		}
		return points;
	}

	static final void drawTimeTrialTimer()
	{
		int speed = GameEngine.fixedRound(toDisplaySpeed(player.speed));
		// Below the unit's minimum speed the label alternates between frames 4 and 3, three frames
		// each.
		int labelFrame = !confirmShown && speed < minSpeeds[activeUnitIndex] && GameEngine.frameCount % 6 < 3 ? 4 : 3;
		hudSprites[43].drawFrame(GameEngine.graphics, labelFrame, 200, 30, 0);
		long remainingTime;
		// The rounding runs before the palette check, so 9,200 ms becomes 10,200, shows 00:10 and
		// still uses palette 0.
		if (trialTime % 1000L > 0L)
		{
			remainingTime = trialTime + 1000L;
		}
		else
		{
			remainingTime = trialTime;
		}
		int seconds = (int) (remainingTime % 60000L / 1000L);
		int minutes = (int) (remainingTime / 60000L);
		int palette;
		if (minutes == 0 && seconds < 10)
		{
			palette = 1;
		}
		else
		{
			palette = 0;
		}
		// Below the minimum speed the palette flips while blinking
		int blinkPalette = !confirmShown && speed < minSpeeds[activeUnitIndex] && frameCounter3 % 8 < 4 ? ~palette & 1 : palette;
		hudSprites[45].setPalette(blinkPalette);
		hudSprites[45].drawFrame(GameEngine.graphics, 0, 200, 30, 0);
		hudSprites[45].drawFrame(GameEngine.graphics, minutes / 10 + 1, 200 + digitOffsetsA[0], 30 + digitOffsetsA[1], 0);
		hudSprites[45].drawFrame(GameEngine.graphics, minutes % 10 + 1, digitOffsetsA[2] + 200, digitOffsetsA[3] + 30, 0);
		hudSprites[45].drawFrame(GameEngine.graphics, seconds / 10 + 1, digitOffsetsA[4] + 200, digitOffsetsA[5] + 30, 0);
		hudSprites[45].drawFrame(GameEngine.graphics, seconds % 10 + 1, digitOffsetsA[6] + 200, digitOffsetsA[7] + 30, 0);
	}

	static void selectMenuOption(int option)
	{
		// Options begin at column 3 of the row; from menu 0, option 0 reaches row 2 (screen 34)
		// and option 1 reaches row 10 (screen 18).
		int target = menuTree[currentMenu][option + 3];
		if (target == -1)
		{
			leaveMenu();
		}
		else
		{
			int screen = menuTree[target][0];
			// pushMenu runs before currentMenu changes so that it saves the menu being left, not
			// the new one.
			pushMenu(screen);
			currentMenu = target;
			if (screen != 34 && screen != 33)
			{
				if (screen == 16)
				{
					boolean hasNew = false;
					for (int i = 0; i < unlockItems.length; i++)
					{
						if (hasNewContent(i))
						{
							hasNew = true;
							break;
						}
					}
					// The low five bits all set (31) counts the same as no flags; with nothing new
					// both animators are dropped and nothing plays.
					if (!hasNew && newItemsCount == 0 && (newItemsFlags == 0 || (newItemsFlags & 0x1f) == 31))
					{
						backwardAnimator = null;
						forwardAnimator = null;
						return;
					}
					if (newItemsCount == 0)
					{
						forwardAnimator = null;
					}
					else
					{
						forwardAnimator = new SpriteAnimator();
						forwardAnimator.setSprite(hudSprites[37]);
						forwardAnimator.play(4, 1);
						SoundManager.play(22, 1, 1);
					}
					if (newItemsFlags == 0 || (newItemsFlags & 0x1f) == 31)
					{
						backwardAnimator = null;
						return;
					}
					if (backwardAnimator == null)
					{
						// An existing backward animator is reused and restarted rather than
						// replaced.
						backwardAnimator = new SpriteAnimator();
					}
					backwardAnimator.setSprite(hudSprites[37]);
					backwardAnimator.play(4, -1);
				}
			}
			else
			{
				menuScrollOffset = 0;
				menuReset = true;
			}
		}
	}

	/**
	 * The fill is clipped to progressPercent*57/100 pixels, so 50% shows 28 pixels; above 50% the
	 * frame alternates between 30 and 29 every three frames.
	 */
	static final void drawBoostGauge()
	{
		hudSprites[43].drawFrame(GameEngine.graphics, 48, 159, 40, 0);
		setClip(159, 40, progressPercent * 57 / 100, 18);
		hudSprites[43].drawFrame(GameEngine.graphics, 49, 159, 40, 0);
		setClip(0, 0, 400, 240);
		int frame = progressPercent > 50 && GameEngine.frameCount % 6 < 3 ? 30 : 29;
		hudSprites[42].drawFrame(GameEngine.graphics, frame, 159, 40, 0);
	}

	/**
	 * menuDepth has to stay below the lengths of menuStack and menuSelection, since this writes at
	 * menuDepth and then menuDepth+1.
	 */
	static void pushMenu(int screen)
	{
		menuStack[menuDepth] = currentMenu;
		setMenu(screen);
		menuDepth++;
		menuSelection[menuDepth] = 0;
		menuAnimTimer = 0;
		menuTouchedItem = -1;
	}

	static final void drawDirectionArrows()
	{
		if (!confirmShown)
		{
			// During a warning the icon shows for five of every ten frames, and on screen 84 the
			// sound is triggered on each of those frames.
			if (isWarningActive())
			{
				if (frameCounter3 % 10 < 5)
				{
					Vehicle.arrowSprite.drawFrame(GameEngine.graphics, 4, 200, frameCounter3 % 2 * 2 + 95, 0);
					if (screenId == 84)
					{
						SoundManager.play(15, 1, 1);
					}
				}
			}
			else
			{
				setClip(0, 0, 400, 240);
				// The arrows appear only once the player is at least two units past the segment
				// height, on screen 84, with trackState not negative and bit 0x800 of gameFlags
				// set.
				if ((layoutMode != 23 || challengeLevel <= 0) && player.distance >= segmentHeights[player.segment] + 10 - 8 && screenId == 84 && trackState >= 0 && (gameFlags & 0x800) != 0)
				{
					// Remaining distance is in 1/2048 units; for example distance = segment height
					// + 6 with zero fraction gives (4 << 11) + 2048 = 10240.
					int limit = (segmentHeights[player.segment] + 10 - player.distance << 11) + 2048 - player.distanceFraction;
					int grip = GameEngine.toFixed(255 - GameEngine.fixedRound(gripValue)) / 255;
					int reach = GameEngine.toInt(GameEngine.fixedMul(player.speed, grip) / (GameEngine.toFixed(10) >> 11) * GameEngine.fixedCos(-player.slope));
					// With limit 10240, a reach under 2048 picks palette 0, up to 10240 picks
					// palette 2, and beyond it picks palette 1.
					if (reach < limit - 8192)
					{
						Vehicle.arrowSprite.setPalette(0);
					}
					else if (reach <= limit)
					{
						Vehicle.arrowSprite.setPalette(2);
					}
					else
					{
						Vehicle.arrowSprite.setPalette(1);
					}
					if (layoutMode == 1)
					{
						Vehicle.arrowSprite.setPalette(0);
					}
					// Bit 1 draws the left arrow, bit 4 the right one and bit 2 the centre pair,
					// which is always drawn with palette 0.
					if ((arrowFlags & 1) != 0)
					{
						Vehicle.arrowSprite.drawFrame(GameEngine.graphics, 2, Layout.leftArrowOffsetX + 160 - frameCounter3 % 2 * 2, Layout.arrowOffsetY + 95, 0);
					}
					if ((arrowFlags & 4) != 0)
					{
						Vehicle.arrowSprite.drawFrame(GameEngine.graphics, 3, Layout.rightArrowOffsetX + 240 + frameCounter3 % 2 * 2, Layout.arrowOffsetY + 95, 0);
					}
					if ((arrowFlags & 2) != 0)
					{
						Vehicle.arrowSprite.setPalette(0);
						Vehicle.arrowSprite.drawFrame(GameEngine.graphics, 1, Layout.centerArrowShiftLeft + (Layout.leftArrowOffsetX + 200), Layout.arrowOffsetY + (frameCounter3 % 2 * 2 + 95), 0);
						Vehicle.arrowSprite.drawFrame(GameEngine.graphics, 1, Layout.centerArrowShiftRight + (Layout.rightArrowOffsetX + 200), Layout.arrowOffsetY + (frameCounter3 % 2 * 2 + 95), 0);
					}
					// The arrow sprite is shared, so its palette goes back to 0 for other users.
					Vehicle.arrowSprite.setPalette(0);
				}
			}
		}
	}

	/**
	 * Only screen 16 uses this. The item is highlighted only when no forward animation exists and
	 * the selected item has no new content, and the level is repainted only when that state
	 * changes.
	 */
	static void updateMenuHighlight(int depth)
	{
		if (screenId == 16)
		{
			boolean highlight;
			if (forwardAnimator == null && !hasNewContent(menuSelection[depth]))
			{
				highlight = true;
			}
			else
			{
				highlight = false;
			}
			if (highlight != menuHighlight)
			{
				menuHighlight = highlight;
				menuDirty[depth] = true;
			}
		}
	}

	static final void drawTargetCounter()
	{
		boolean blinking;
		if (blinkTimer > 0)
		{
			// blinkTimer counts down by the frame delta, and while it stays positive the frame and
			// text alternate every two frames.
			blinkTimer -= GameEngine.deltaTime;
			blinking = frameCounter3 % 4 < 2;
		}
		else
		{
			blinking = false;
		}
		hudSprites[43].drawFrame(GameEngine.graphics, !blinking ? 29 : 46, 186, 50, 0);
		byte target = targetCounts[activeUnitIndex];
		fontSprites[0].setPalette(!blinking ? 1 : 2);
		drawText("" + targetProgress + "/" + target, 0, 238, 53, 24);
	}

	// Toggles the option under the cursor when a select key is pressed
	static boolean handleOptionToggle(int index)
	{
		if (optionItems[index] == 80)
		{
			// The select keys are 5, 11, and either 18 or 19 depending on
			// DeviceConfig.useAltSelectKey.
			if (GameEngine.isKeyPressed(5) || GameEngine.isKeyPressed(11) || GameEngine.isKeyPressed(DeviceConfig.useAltSelectKey ? 18 : 19))
			{
				musicOn = !musicOn;
				if (!musicOn)
				{
					// Turning music off stops channel 0, and musicChanged records that a change
					// happened.
					SoundManager.stop(0);
				}
				musicChanged = true;
			}
		}
		else if (optionItems[index] == 81)
		{
			if (GameEngine.isKeyPressed(5) || GameEngine.isKeyPressed(11) || GameEngine.isKeyPressed(DeviceConfig.useAltSelectKey ? 18 : 19))
			{
				soundOn = !soundOn;
				soundMuted = !soundOn;
				SoundManager.play(12, 1, 1);
			}
		}
		else if (optionItems[index] == 203)
		{
			if (GameEngine.isKeyPressed(5) || GameEngine.isKeyPressed(11) || GameEngine.isKeyPressed(DeviceConfig.useAltSelectKey ? 18 : 19))
			{
				// If both are on, both go off; otherwise both go on, so music on with sound off
				// ends with both on.
				boolean allOn;
				if (musicOn && soundOn)
				{
					allOn = true;
				}
				else
				{
					allOn = false;
				}
				musicOn = !allOn;
				soundOn = !allOn;
				SoundManager.play(12, 1, 1);
				if (musicOn)
				{
					// A track outside 3 to 8 is replaced with 3 plus randomInt(0, 6) before
					// playback starts.
					if (musicTrack < 3 || musicTrack > 8)
					{
						musicTrack = GameEngine.randomInt(0, 6) + 3;
					}
					SoundManager.play(musicTrack, 0, 0);
				}
				if (!musicOn)
				{
					SoundManager.stop(0);
				}
			}
		}
		else if (optionItems[index] == 79)
		{
			if (GameEngine.isKeyPressed(5) || GameEngine.isKeyPressed(11) || GameEngine.isKeyPressed(DeviceConfig.useAltSelectKey ? 18 : 19))
			{
				vibrateOn = !vibrateOn;
			}
		}
		else if (optionItems[index] == 183 && (GameEngine.isKeyPressed(5) || GameEngine.isKeyPressed(11) || GameEngine.isKeyPressed(DeviceConfig.useAltSelectKey ? 18 : 19)))
		{
			SoundManager.play(12, 1, 1);
			// With cheats on, render stops drawing the two half-screen touch zones.
			cheatsEnabled = !cheatsEnabled;
		}
		// The result is true whatever the item and keys are.
		return true;
	}

	static final void drawTimedTargetCounter()
	{
		boolean blinking;
		if (blinkTimer > 0)
		{
			blinkTimer -= GameEngine.deltaTime;
			blinking = frameCounter3 % 4 < 2;
		}
		else
		{
			blinking = false;
		}
		hudSprites[43].drawFrame(GameEngine.graphics, !blinking ? 30 : 47, 186, 50, 0);
		// Below 2000 the text flashes every two frames even when blinkTimer has run out.
		boolean highlighted = warningTimer < 2000 ? frameCounter3 % 4 < 2 : blinking;
		byte target = targetCounts[activeUnitIndex];
		fontSprites[0].setPalette(!highlighted ? 1 : 2);
		drawText("" + targetProgress + "/" + target, 0, 238, 55, 24);
	}

	static final void showTextById(int textId)
	{
		showText(GameEngine.getText(textId));
	}

	static final void drawCollectedCounter()
	{
		hudSprites[42].drawFrame(GameEngine.graphics, 31, 160, 43, 0);
		byte target = targetCounts[activeUnitIndex];
		fontSprites[0].setPalette(1);
		// The shown count is capped at the target, so 7 collected of 5 reads 5/5.
		drawText("" + Math.min(collectedItems, target) + "/" + target, 0, 212, 57, 33);
	}

	public static final boolean isFlagSet(int bit)
	{
		// For example unlockFlags 0b0101 gives true for bits 0 and 2 and false for bit 1.
		return (unlockFlags >> bit & 1) == 1;
	}

	static final void drawDistanceMeter()
	{
		GameEngine.log("dist : " + distance);
		// The extra frame 5 appears only near either end of the range, at 20 or below and at 70 or
		// above.
		if (distance <= 20 || distance >= 70)
		{
			hudSprites[43].drawFrame(GameEngine.graphics, 5, 15, 120, 0);
		}
		hudSprites[43].drawFrame(GameEngine.graphics, 6, 15, 120, 0);
		hudSprites[43].drawFrame(GameEngine.graphics, 8, 15, 120, 0);

		int loadR2 = 57;
		int mapSize = 90;

		// For example distance 45 gives 57 - 45*58/90 = 57 - 29 = 28, then 43 after the +15 below.
		loadR2 -= (distance * 58 / mapSize);

		loadR2 += 15;

		// Past 90 the target is pinned at x=15.
		if (distance > mapSize)
		{
			loadR2 = 15;
		}
		if (barX < 0)
		{
			barX = loadR2;
		}
		else if (barX < loadR2)
		{
			barX++;
		}
		else if (barX > loadR2)
		{
			barX--;
		}
		hudSprites[43].drawFrame(GameEngine.graphics, 7, barX, 120, 0);
	}
}
