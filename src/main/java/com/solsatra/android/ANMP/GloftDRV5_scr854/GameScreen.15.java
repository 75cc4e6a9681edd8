package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class GameScreen extends GameLoop implements Drawable, PlaybackControl
{

	private static void drawItems()
	{
		short[][] frames = pageFrames[currentLayer];
		if (frames != null) {
			int count;
			if ((count = frames.length) > 0) {
				int index = actionCount;
				fonts[2].setPalette(1);

				// Item indices start at actionCount, so the loop stops at whichever runs out
				// first: page frames or entries in itemIds.
				for (int i = 0; i < count && index < itemIds.length; i++, index++) {
					short[] frame = frames[i];
					short x = frame[0];
					short y = frame[1];
					renderer.addQuadZone(x - x, y + 18, x - x, y + 50 + 45, x + 200 + 185, y + 20, x + 200 + 185, y - 30 - 24, 1,
							index, currentLayer, false);
					if (index == currentItem && dirty) {
						// the highlighted item is skipped entirely during the off half of the blink
						if (blinkOn && comboCount % 4 >= 2) {
							continue;
						}
						int textId = itemIds[index];

						// Bit n of flagsB and flagsC belongs to item index n.
						if (currentLayer == 10
								&& ((flagsB & 1 << index) != 0 || isFlagSet2(index))) {
							textId = 190;
						}

						if (currentLayer != 12 && currentLayer != 2) {
							// While not blinking, the frame alternates every 3 ticks, e.g.
							// frameCount 0-2 gives frame 2 and 3-5 gives frame 3.
							sprites[37].drawFrame(GameLoop.graphics,
									blinkOn ? 2 : 2 + GameLoop.frameCount / 3 % 2, x,
									y, 0);
						} else {
							sprites[37].drawFrame(GameLoop.graphics,
									blinkOn ? 26 : 26 + GameLoop.frameCount / 3 % 2, x,
									y, 0);
						}

						// Layers 12 and 2 add the item count after the label, but only when the
						// count is not negative.
						if (currentLayer != 12 && currentLayer != 2 || itemCounts[index] < 0) {
							drawTextId(textId, 2, x, GameLayout.labelOffsetX + y, 20);
						} else {
							drawLabel(new StringBuffer()
									.append(GameLoop.readString(textId)).append(
											GameLoop.readString(itemCounts[index]))
									.toString(), 2, x, GameLayout.labelOffsetX + y, 20);
						}
					}

					if (currentLayer == 10) {
						if (!isFlagSet2(index) && (flagsC & 1 << index) != 0) {
							// The shared player is built on first use and rebuilt whenever
							// panelDirty is set.
							if (dialog2 == null || panelDirty) {
								panelDirty = false;
								dialog2 = new MusicPlayer();
								dialog2.setSong(sprites[37]);
								dialog2.setTrack(2, -1);
							}

							dialog2.setPlayback(x, y);
							dialog2.playCurrent();
						}

						if (isFlagSet2(index))
							sprites[37].drawFrame(GameLoop.graphics, 7, x, y, 0);

						if ((flagsB & 1 << index) != 0) {
							pauseMenu.setPlayback(x, y);
							pauseMenu.playCurrent();
						}
					}

					if (itemIds[index] == 43 && hasKeyItem) {
						if (dialog2 == null || panelDirty) {
							panelDirty = false;
							dialog2 = new MusicPlayer();
							dialog2.setSong(sprites[37]);
							dialog2.setTrack(2, -1);
						}

						dialog2.setPlayback(x, y);
						dialog2.playCurrent();
						dialog2.advance(frameStep);
					}
				}

				if (currentLayer == 10) {
					if (dialog2 != null) {
						dialog2.advance(frameStep);
					}

					if (pauseMenu != null) {
						if (pauseMenu.isDone()) {
							pauseMenu = null;
							// Pending flags are moved into flagsC and cleared before saveGame, so
							// the save holds the merged set.
							flagsC |= flagsB;
							flagsB = 0;
							saveGame();
							updateSelection(1);
						} else if (phase == 2) {
							pauseMenu.advance(frameStep);
						}
					}
				}

				if (hasBanner) {
					short[] box = hitBoxes[currentLayer];
					renderer.setMargins(0, GameLayout.bounceOffsetX, GameLayout.bounceOffsetX, GameLayout.bounceOffsetX, GameLayout.bounceOffsetX);
					renderer.addSpriteButton(GameLoop.graphics, sprites[40], 22, 23, box[0] , box[1], 0, -1, 0 , 0 , false);
					renderer.addSpriteButton(GameLoop.graphics, sprites[40], 20, 21, box[2], box[3], 0, -2, 0 , 0 , false);
					renderer.commit();
				}

				if (currentLayer == 14) {
					if (gameMode != 20) {
						// Buttons are right-aligned against an 854x480 screen using each sprite's
						// frame size.
						renderer.addSpriteButton(GameLoop.graphics, sprites[40], 6, 7, 854 - sprites[40].getRectX(7), 0, 4, 1, 0 , 0 , false);
						renderer.addSpriteButton(GameLoop.graphics, sprites[40], 4, 5, 854 - sprites[40].getRectX(5), 480 - sprites[40].getRectY(5), 4, 0, 0 , 0 , false);
						renderer.addRectZone(0, 0, 50, 50, 10, 0, 0 , 0 , false);
					}
				}

				if (currentLayer == 7) {
					renderer.addRectZone(0, 0, 50, 50, 10, 0, 0 , 0 , false);
				}

				// The backdrop is skipped on layers 0, 3, 6, 9 and 13, and also when loading
				// failed and lastKey is 2.
				if (currentLayer != 0 && currentLayer != 6 && currentLayer != 9 && currentLayer != 3 && currentLayer != 13 && (!loadFailed || lastKey != 2)) {
					drawFrame2(alphaTable[currentLayer], true);
				}

			}
		}
	}

	/**
	 * Both arrays must hold at least 10 entries.
	 */
	private static void advanceScroll()
	{
		for (int i = 0; i < 10; i++) {
			basePositions[i] += offsets2[i];
		}

	}

	/**
	 * Only sprites this screen marked as owned are cleared. Clearing the tracking arrays means
	 * loadedSlots must be set again before the next call.
	 */
	private static void releaseSprites() {
		int track = 0;
		while (track < loadedSlots.length) {
			if (slotOwned[track]) {
				sprites[sprtable[loadedSlots[track]][1]] = null;
			}
			track++;
		}
		loadedSlots = null;
		slotOwned = null;
		activeCount = 0;
		sprites[30] = null;
	}

	private static void resetStage() {
		resetFlag = false;
		pathMin = player.facing;
		pathMax = player.cellY;
		lastChoice = player.trackIndex;
		// Keeps pathMax in 1..length-1, e.g. with length 5, a cellY of 7 becomes 4 and 0 becomes
		// 1.
		if (pathMax <= 0) {
			pathMax = 1;
		} else if (pathMax >= circuitLength[player.trackIndex]) {
			pathMax = circuitLength[player.trackIndex] - 1;
		}
		setLastByte(84);
		levelIndex = 0;
		slot = 0;
		phase = 0;
		comboCount2 = 0;
		loadLevel2(levelIndex);
		saveGame();
	}

	private static void enterStage() {
		baseMode = eventTable[eventIndex][1];
		// A negative nextStage falls back to stage 1 and clears hasSpecial.
		if (nextStage < 0) {
			nextStage = 1;
			hasSpecial = 0;
		}
		comboCount2 = nextStage;
		// The same faction reuses the loaded data. A different faction unloads it and queues the
		// new one as pendingStage.
		if (currentFaction == eventTable[eventIndex][0]) {
			slot = backupBuffer[comboCount2];
			levelIndex = byteTableB[slot][0];
			mode = itemCosts[levelIndex];
			lastChoice = -1;
			resetFlag = false;
			setLastByte(51);
		} else {
			unloadLevel();
			currentFaction = eventTable[eventIndex][0];
			pendingStage = currentFaction;
			setLastByte(38);
		}
	}

	static int gameMode;
	static int frameStep;
	static short[] circuitLength;
	static int angleMax;
	static int particleScale;
	static int[] itemCosts;
	private static byte[] backupBuffer;
	static int activeChannelCount;
	private static int currentFaction;
	private static int pendingStage;
	private static int lastKey;
	private static int phase;
	private static boolean blinkOn;
	private static int comboCount;
	static Sprite[] sprites;
	private static Sprite[] fonts;
	private static byte[][] byteTableB;
	private static int eventIndex;
	static Racer player;
	private static boolean loadFailed;
	private static int[] itemIds;
	private static int[] itemCounts;
	private static int hasSpecial;
	private static int activeCount;
	public static EffectLayer renderer;
	private static MusicPlayer pauseMenu;
	private static MusicPlayer dialog2;
	private static int currentLayer;
	private static int currentItem;
	private static int[] loadedSlots;
	private static boolean[] slotOwned;
	private static int[][] eventTable;
	static final int[][] sprtable;
	private static int dataCount;
	private static String languageCode;
	private static boolean hasKeyItem;
	static int slot;
	private static int nextStage;
	private static int baseMode;
	private static int comboCount2;
	static int mode;
	static int levelIndex;
	private static int pathMin;
	private static int pathMax;
	private static int lastChoice;
	private static boolean dirty;
	private static boolean resetFlag;
	private static int actionCount;
	private static boolean panelDirty;
	private static byte flagsB;
	private static byte flagsC;
	private static byte[] alphaTable;
	private static short[][][] pageFrames;
	private static short[][] hitBoxes;
	private static boolean hasBanner;
	private static int[] basePositions;
	private static int[] offsets2;
}
