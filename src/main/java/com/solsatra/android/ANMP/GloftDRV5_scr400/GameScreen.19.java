/*
 * Draws the race HUD, minimap markers and result panels, loads saved settings, and builds circuit
 * routes, all on static state that the methods share. loadSettings fills many of these fields from
 * a stored record, either decoding it or falling back to defaults. loadCircuitImages decodes a
 * minimap mask into mapPixels and allocates the per-entity route arrays. traceMinimapRoute then
 * walks that mask pixel by pixel, filling pathX/pathY. advanceLoadStep is meant to be called
 * repeatedly, once per step, until it returns true. The edge helpers read edgeTable and the blend
 * tables for the unit chosen by activeUnitIndex.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public final class GameScreen extends GameCanvas implements GameListener, TrackerCallback {
	static int screenId;
	static int stepIndex;
	static int[] focusValues;
	static int frameCounter;
	static String cachedText;
	static int difficulty;
	static boolean isIntro;
	static boolean canPlay;
	static boolean confirmRequested;
	static int activeSprite;
	static Sprite[] sprites;
	static Sprite[] buttons;
	static Sprite[] buttonSprites;
	static int dragStep;
	static int bgmId;
	static short bonusScore;
	static int animSpeed;
	static byte[] levelData;
	static boolean hasBadge;
	static boolean hasBonus;
	static boolean vibrateOn;
	static int[] menuOrder;
	static byte autoSaveSlot;
	static byte cheatMode;
	/**
	 * Carried between steps of traceMinimapRoute: once a pixel matching the finish value is
	 * entered, the next step probes straight ahead only and then clears this flag.
	 */
	static boolean isFinishing;
	static int cameraBaseY;
	static int cameraMode;
	static int dragX;
	static int dragStartX;
	static int counterA;
	static int delayTicks;
	static int cameraY;
	static short[] musicData;
	static int subState2;
	static int entityCount;
	static byte[] cornerTypesA;
	static byte[] cornerTypesB;
	static short[] rowCounts;
	static int counterD;
	static int edgeBufferSize;
	/**
	 * Rows are indexed by corner type, with one entry per side (0 to 3); the value 255 is passed
	 * through unchanged by the getters and makes hasEdgeFlag return true.
	 */
	static int[][] edgeTable;
	static int rowOffset;
	static int[] levelCounts;
	static int[] ownerIds;
	static byte[] animationModeB;
	static boolean altLayout;
	static byte[] paletteIndex;
	static byte[] blendModes;
	static byte[][] blendDataA;
	static byte[] blendModeB;
	static byte[][] blendDataB;
	static int[] routePath;
	static int actionSprite;
	static int hitX;
	static int hitY;
	static int modeIndex;
	static int[][] extraIndexA;
	static byte[] instrumentKinds;
	static byte[][] noteTableBytes;
	static GameImage circuitImage;
	static int mapWidth;
	static int mapHeight;
	/**
	 * Holds the mask pixels only while loadCircuitImages runs; it is set to null right after the
	 * start-pixel scan, so tracing reads it only during that window.
	 */
	static int[] mapPixels;
	static short[] exitX;
	static short[] exitY;
	static short[][] pathX;
	static short[][] pathY;
	static short[] nodeWidths;
	static byte[] terrainTypes;
	static byte[] routeDone;
	static byte[] routeSeen;
	static int offsetX;
	static int offsetY;
	static Vehicle player;
	public static boolean dataInvalid;
	static int clipLeft;
	static int clipDelay;
	static int clipTop;
	static int clipRight;
	static int clipActive;
	static int clipBottom;
	public static byte avgFrameTime;
	static Vehicle[] bufferA;
	static int gameStarted;
	static int hudSubMode;
	static short[][] cellFlags2;
	static short[][] cellParams;
	public static boolean cheatsEnabled;
	static int messageType;
	static int alertTimer;
	public static Animation activeMenu;
	static int[] buttonOrder;
	static int buttonIndex;
	static final int[] hudOffsets = {44, 43, 44, 52, 42};
	static final int[] altMenuIds = {42, 191, 76, 46, 77};
	static final int[] soundIds = {203, 80, 81, 79, 183, 9, 83};
	static final int[] colorCodesShort = {203, 80, 81, 79, 183, 9};
	static final int[] bonusIds = {448, 4, 5, 9, 189};
	/**
	 * One bank byte per slotTable row; loadSettings copies this many bytes from the record,
	 * starting at byte 13.
	 */
	static final int bankCount = GameScreen.slotTable.length;
	static final String[] labels = new String[8];
	static long lastTick = -10L;
	static long lastTickB = -10L;
	static int lastAction = 0;
	/**
	 * loadSettings maps language index 0 to 5 onto a suffix; any other index leaves the suffix it
	 * had before.
	 */
	static String languageSuffix = "/EN";
	static int languageIndex = 0;
	static byte[][] dataChunks;
	static boolean autoFire;
	static int activeIndex;
	static int currentEntry;
	static int activeUnitIndex;
	static int[] attackSprites;
	/**
	 * Both grids hold 20 entries per boardFlags row: scores take four bytes each in the record and
	 * states take one.
	 */
	static byte[][] cellStates;
	static int[][] cellScores;
	static int iconOffsetX;
	static int iconOffsetY;
	static int randomCode;
	static final int headerOffsetA;
	static final int headerOffsetB;
	static final int headerOffsetC;
	static final int bonusOffset;
	static final int headerOffsetE;
	static final int headerOffsetF;
	static final int cellScoreOffset;
	static final int cellStateOffset;
	static final int cursorXOffset;
	static final int cursorYOffset;
	static final int dragOffset;
	static final int flagsOffset;
	static final int headerOffsetM;
	static final int headerOffsetN;
	static final int headerOffsetO;
	static final int headerOffsetP;
	static final int headerOffsetQ;
	static final int cheatOffset;
	static final int headerOffsetS;
	static final int headerOffsetT;
	static final int headerOffsetU;
	static final int headerOffsetV;
	/**
	 * Shortest record loadSettings accepts; anything shorter is treated as missing.
	 */
	static final int headerLength;
	static int[] defaultSlots;
	static int[] savedSlots;
	static final int[][] rankTable;
	static byte clearedBits;
	static byte flagsB;
	static byte doneBits;
	static short bestScore;
	static byte extraLives;
	static byte flagsE;
	static byte[] cellFlags;
	static byte[] bankData;
	static boolean[] keyStates;

	static void drawSpeedGauge(int speed, int frame) {
		int barWidth;
		if (speed > 0) {
			int frameWidth = sprites[40].getFrameWidth(frame);
			int frameHeight = sprites[40].getFrameHeight(frame);

			// Scales the speed-to-capacity ratio to the gauge frame width, e.g. frame width 60,
			// speed 30, capacity 120 gives 60*30/120 = 15 pixels.
			int scaled = (frameWidth * fromFixed(speed)) / fromFixed(player.fuelCapacity);
			// A speed that rounds down to zero width still draws a 1-pixel bar, so any positive
			// speed stays visible.
			if (scaled == 0) {
				barWidth = 1;
			} else {
				barWidth = scaled;
			}
			drawRectOffset(343, frameWidth + 165 - barWidth + Layout.gaugeShiftX - 1, frameHeight, frameWidth);
			// The gauge frame itself is skipped on screens 45 to 50; only the bar is drawn there.
			if (screenId < 45 || screenId > 50) {
				sprites[40].paintFrame(graphics, frame, 330, 165, 0);
			}
		}
	}

	public static void drawCircuitMarker(int circuit, int x, int y) {
		int slot = com.solsatra.android.ANMP.GloftDRV5_scr400.GameScreen.slotTable[circuit][1];
		// The palette is chosen by the first matching case: bit set, special, slot 15, then a
		// default of two below the palette count.
		if (isBitSet(circuit)) {
			int idx = bufferA[circuit].speedFactor << 1;
			try {
				// The palette comes from rankTable at speedFactor*2+1; an out-of-range lookup is
				// caught and the sprite keeps its previous palette.
				sprites[slot].setPalette(com.solsatra.android.ANMP.GloftDRV5_scr400.GameScreen.rankTable[circuit][idx + 1]);
			} catch (Exception e) {
			}
		} else if (isSpecial(circuit)) {
			sprites[slot].setPalette(sprites[slot].getPaletteCount() - 1);
		} else if (slot == 15) {
			// Slot-15 circuits count from four below the palette count, e.g. 10 palettes and
			// circuit 9 give 10-4+1 = 7.
			sprites[slot].setPalette((sprites[slot].getPaletteCount() - 4) + (circuit - 8));
		} else {
			sprites[slot].setPalette(sprites[slot].getPaletteCount() - 2);
		}
		sprites[slot].paintFrame(graphics, 12, x, y, 0);
		// Special circuits whose bit is not yet set get an extra badge 50 pixels above the marker.
		if (isSpecial(circuit) && !isBitSet(circuit)) {
			sprites[38].paintFrame(graphics, 4, x, y - 50, 17);
		}
	}

	static final void drawMinimapMarker(int entity, int point, int frame, int altFrame) {
		// A negative frame draws nothing; after selectEntityPoint, the point is read from
		// hitX/hitY.
		if (frame >= 0) {
			selectEntityPoint(entity, point);
			// The minimap centre sits at (36, 37) on screen, with offsetX/offsetY as the world
			// point shown there, e.g. offset (100,100) and hit (110,90) give (46,27), which is
			// inside the 10..63 by 11..64 window.
			int dx = ((36 - offsetX) + hitX);
			int dy = ((37 - offsetY) + hitY);
			if (dx >= 10 && dy >= 11 && dx <= 63 && dy <= 64) {
				Vehicle.carSprite.paintFrame(graphics, frame, dx, dy, 0);
			} else if (altFrame > 0) {
				// Off the minimap: draw the arrow on the edge, pointing towards the target
				int angle = (SoundManager.angleTo(hitX - offsetX, hitY - offsetY) << 3) - 512;
				if (angle > 1024) {
					angle -= 1024 + 1024;
				}
				// Places the arrow on a circle of radius 33 around the minimap centre.
				dx = -fromFixed(sinFixed(angle) * 33);
				dy = fromFixed(cosFixed(angle) * 33);
				Vehicle.carSprite.paintFrame(graphics, altFrame, dx + 36, dy + 37, 0);
			}
		}
	}

	static final void drawMessage(int index, boolean p5) {
		// An index of -1 means no message and draws nothing.
		if (index != -1) {
			drawTitle(labels[index], p5);
		}
	}

	// Reads settings and progress from the "Drv5" record; falls back to defaults if it is missing or invalid.
	private static void loadSettings() {
		byte[] data = GameCanvas.loadRecord("Drv5");
		// The record is rejected when absent, shorter than headerLength, or when byte 33 is
		// non-zero; defaults are then set and refresh() is called.
		if (data == null || data.length < headerLength || data[33] != 0) {
			dataInvalid = true;
			vibrateOn = true;
			hasBadge = true;
			refresh();
		} else {
			languageIndex = data[1];
			switch(languageIndex) {
				case 0:
					languageSuffix = "/EN";
					break;
				case 1:
					languageSuffix = "/FR";
					break;
				case 2:
					languageSuffix = "/DE";
					break;
				case 3:
					languageSuffix = "/SP";
					break;
				case 4:
					languageSuffix = "/IT";
					break;
				case 5:
					languageSuffix = "/BR";
					break;
			}
			vibrateOn = data[2] == 1;
			hasBadge = data[3] == 1;
			hasBonus = data[4] == 1;
			cheatsEnabled = data[cheatOffset] == 1;
			// Unlike the neighbouring toggles, autoFire is true when the stored byte is 0.
			autoFire = data[9] == 0;
			isIntro = data[7] == 1;
			canPlay = data[8] == 1;
			difficulty = data[10];
			bgmId = data[11];
			animSpeed = data[12];
			for (int i = 0; i < bankCount; i++) {
				bankData[i] = data[i + 13];
			}
			// Multi-byte values are big-endian, e.g. bytes 0x01, 0x2C give a bestScore of 300.
			bestScore = (short) (((data[headerOffsetA] & 0xff) << 8) | ((data[headerOffsetA + 1] & 0xff) << 0));
			extraLives = data[headerOffsetB];
			flagsE = data[headerOffsetC];
			bonusScore = (short) (((data[bonusOffset] & 0xff) << 8) | ((data[bonusOffset + 1] & 0xff) << 0));
			iconOffsetX = ((data[headerOffsetE] & 0xff) << 24) | ((data[headerOffsetE + 1] & 0xff) << 16) | ((data[headerOffsetE + 2] & 0xff) << 8) | ((data[headerOffsetE + 3] & 0xff) << 0);
			iconOffsetY = ((data[headerOffsetF] & 0xff) << 24) | ((data[headerOffsetF + 1] & 0xff) << 16) | ((data[headerOffsetF + 2] & 0xff) << 8) | ((data[headerOffsetF + 3] & 0xff) << 0);
			for (int i = 0; i < boardFlags.length; i++) {
				for (int j = 0; j < 20; j++) {
					// Each board row takes 80 bytes (20 ints of 4 bytes), e.g. row 1, entry 2
					// starts at cellScoreOffset + 88.
					cellScores[i][j] = ((data[cellScoreOffset + i * 4 * 20 + j * 4] & 0xff) << 24) | ((data[cellScoreOffset + i * 4 * 20 + j * 4 + 1] & 0xff) << 16) | ((data[cellScoreOffset + i * 4 * 20 + j * 4 + 2] & 0xff) << 8) | ((data[cellScoreOffset + i * 4 * 20 + j * 4 + 3] & 0xff) << 0);
				}
			}
			for (int i = 0; i < boardFlags.length; i++) {
				for (int j = 0; j < 20; j++) {
					cellStates[i][j] = data[cellStateOffset + i * 20 + j];
				}
			}
			altLayout = data[dragOffset] == 1;
			modeIndex = data[cursorXOffset];
			currentEntry = data[cursorYOffset];
			if (currentEntry == 255) {
				currentEntry = -1;
			}
			for (int i = 0; i < boardFlags.length; i++) {
				cellFlags[i] = data[flagsOffset + i];
			}
			autoSaveSlot = data[headerOffsetM];
			cheatMode = data[headerOffsetN];
			gameStarted = data[headerOffsetO];
			hudSubMode = data[headerOffsetP];
			clearedBits = data[headerOffsetQ];
			flagsB = data[headerOffsetS];
			lastAction = data[headerOffsetT];
			doneBits = data[headerOffsetU];
			avgFrameTime = data[headerOffsetV];
		}
	}

	static void clearSlot(int index) {
		sprites[index] = null;
	}

	static void drawResultPanel(int frame, int firstText, int secondText) {
		drawRectOffset(0, 0, 400, 240);
		GameCanvas.setColor(0);
		GameCanvas.fillRect(0, 0, 400, 50);
		drawSegment(0, 50, 400, 190, 89, 0);
		drawMessage(1, !DisplayConstants.soundEnabled);
		setClip(graphics, 0, 0, 400, 240);
		sprites[37].paintFrame(graphics, 8, 0, Layout.bannerY + 5, 0);
		buttonSprites[2].setPalette(0);
		drawStringAt(getString(191), 2, 77, 16, 20);
		buttonSprites[0].setPalette(2);
		drawIconAt(animationModeB[activeIndex] == 1 ? 391 : 390, 0, Layout.titleShiftX + 200, 38, 6);
		// Screen 96 also shows the car picked by buttonOrder[buttonIndex] and places the texts at
		// fixed heights; other screens use Layout offsets.
		if (screenId == 96) {
			if (com.solsatra.android.ANMP.GloftDRV5_scr400.GameScreen.slotTable[buttonOrder[buttonIndex]][1] == 15) {
				// Slot 15 counts from five below the palette count, offset by the entry minus 8;
				// other slots use three below the count.
				sprites[15].setPalette((sprites[15].getPaletteCount() - 5) + (buttonOrder[buttonIndex] - 8));
				sprites[15].paintFrame(graphics, 12, 200, Layout.carIconY + 160, 0);
			} else {
				sprites[com.solsatra.android.ANMP.GloftDRV5_scr400.GameScreen.slotTable[buttonOrder[buttonIndex]][1]].setPalette(sprites[com.solsatra.android.ANMP.GloftDRV5_scr400.GameScreen.slotTable[buttonOrder[buttonIndex]][1]].getPaletteCount() - 3);
				sprites[com.solsatra.android.ANMP.GloftDRV5_scr400.GameScreen.slotTable[buttonOrder[buttonIndex]][1]].paintFrame(graphics, 12, 200, Layout.iconY + 150, 0);
			}
			sprites[30].paintFrame(graphics, frame, 170, 125, 0);
			buttonSprites[0].setPalette(1);
			drawText(graphics, getString(firstText), 0, 200, 70, 200, 240, 33);
			buttonSprites[0].setPalette(0);
			drawText(graphics, getString(secondText), 0, 200, 190, 200, 240, 17);
		} else {
			sprites[30].paintFrame(graphics, frame, 200, Layout.iconY + 120, 0);
			buttonSprites[0].setPalette(1);
			drawText(graphics, getString(firstText), 0, 200, Layout.captionY + 85, 200, 240, 33);
			buttonSprites[0].setPalette(0);
			drawText(graphics, getString(secondText), 0, 200, 180, 200, 240, 17);
		}
	}

	// Follows the circuit line on the minimap image pixel by pixel, recording the route points.
	static final void traceMinimapRoute(int circuit, int x, int y, int terrain) {
		// Each circuit is traced at most once, since routeDone is marked before any work.
		if (routeDone[circuit] != 1) {
			routeDone[circuit] = 1;
			terrainTypes[circuit] = (byte) terrain;
			short[] xPath = new short[600];
			short[] yPath = new short[600];
			int lastDx = 0;
			int dy = 0;
			int dx = 0;
			int lastDy = 0;
			// Directions run 0 to 7 clockwise from left (0 left, 2 up, 4 right, 6 down), so
			// terrain 0..3 starts facing left, up, right or down.
			int dir = terrain * 2;

			// At most 600 points are recorded, the size of the scratch arrays.
			for (int step = 0; step < 600; step++) {
				int probeDir = dir - 2;
				int probes;

				// The first step probes three directions centred on the heading; later steps probe
				// five (heading -2 to +2), which lets the line bend by up to 90 degrees per pixel.
				if (step == 0) {
					probeDir = dir - 1;
					probes = 3;
				} else {
					probes = 5;
				}
				if (isFinishing) {
					probes = 1;
					isFinishing = false;
					probeDir = dir;
				}

				int probe = 0;
				int validDir = -2;
				while (true) {
					if (probe >= probes) {
						probeDir = validDir;
						break;
					}
					// Wraps the probe direction into 0..7, e.g. heading 0 probed from -2 becomes
					// 6.
					if (probeDir < 0) {
						probeDir += 8;
					} else if (probeDir > 7) {
						probeDir -= 8;
					}

					switch (probeDir) {
						case 0:
							lastDx = -1;
							lastDy = 0;
							break;
						case 1:
							lastDx = -1;
							lastDy = -1;
							break;
						case 2:
							lastDx = 0;
							lastDy = -1;
							break;
						case 3:
							lastDx = 1;
							lastDy = -1;
							break;
						case 4:
							lastDx = 1;
							lastDy = 0;
							break;
						case 5:
							lastDx = 1;
							lastDy = 1;
							break;
						case 6:
							lastDx = 0;
							lastDy = 1;
							break;
						case 7:
							lastDx = -1;
							lastDy = 1;
							break;
					}

					// Neighbours are indexed as mapWidth*y+x with no bounds check, so the traced
					// line must stay at least one pixel from the image border.
					int pixelIdx = (mapWidth * (y + lastDy)) + (x + lastDx);
					// A pixel with zero low 16 bits is a candidate; later probes overwrite earlier
					// ones, so the last matching direction in probe order wins.
					if ((mapPixels[pixelIdx] & 0xffff) == 0) {
						// A pixel equal to this exact value is taken at once and switches the next
						// step to straight-ahead probing.
						if (mapPixels[pixelIdx] == -16777216) {
							isFinishing = true;
							dy = lastDy;
							dx = lastDx;
							break;
						}
						validDir = probeDir;
						dy = lastDy;
						dx = lastDx;
					} else if (((mapPixels[pixelIdx] & 16711935) == 0) || ((mapPixels[pixelIdx] & 16776960) == 0)) {
						probeDir = -1;
						dy = lastDy;
						dx = lastDx;
						break;
					}
					probeDir++;
					probe++;
				}

				// With no candidate found, probeDir stays -2: the step is logged and skipped
				// without moving, so a gap wastes steps until 600 runs out.
				if (probeDir == -2) {
					GameCanvas.debugLog(new StringBuffer().append("*** Error processing minimap on circuit ").append(circuit).append(" at ").append(x + lastDx).append(", ").append(y + lastDy).append(", make sure your lines join up. ***").toString());
				} else {
					if (probeDir == -1) {
						// Same corner-type rule as buildRouteData: directions 0 and 3 use
						// cornerTypesB, the others cornerTypesA.
						byte corner = (terrain == 0 || terrain == 3) ? cornerTypesB[circuit] : cornerTypesA[circuit];
						// Copies only the recorded points into exactly sized arrays; the end pixel
						// is passed to markPoint rather than stored.
						pathX[circuit] = new short[nodeWidths[circuit]];
						pathY[circuit] = new short[nodeWidths[circuit]];
						for (int i = 0; i < nodeWidths[circuit]; i++) {
							pathX[circuit][i] = xPath[i];
							pathY[circuit][i] = yPath[i];
						}
						markPoint(corner, x + dx, y + dy);
						return;
					}
					xPath[step] = (short) (x + dx);
					yPath[step] = (short) (y + dy);
					nodeWidths[circuit]++;
					y += dy;
					x += dx;
					dir = probeDir;
				}
			}
		}
	}

	static final void unlockSlot(int index, boolean flag) {
		// Presses the key only when requested and not already down, so repeated calls do not press
		// it again.
		if (flag && !keyStates[index]) {
			pressKey(index);
		}
	}

	public static final boolean hasFlagA(int circuit, int index) {
		// Indexes outside 0..rowCounts-1 return false; otherwise the low 4 bits of the note byte
		// select an instrumentKinds entry, whose bit 0 is tested.
		if (index >= 0 && index < rowCounts[circuit]) {
			int kind = noteTableBytes[circuit][index] & 15;
			if ((instrumentKinds[kind] & 1) != 0) {
				return true;
			}
		}
		return false;
	}

	public static int findPiece(int level, int row, int col) {
		int flags = cellFlags2[level][row] & 2047;
		short param = cellParams[level][row];
		return -1;
	}

	static int drawCenteredList(int rows, int unused, int firstId, int secondId) {
		// Centres a list of 20-pixel rows plus 2 pixels in the 240-pixel height, e.g. 5 rows give
		// (240-102)>>1 = 69.
		int top = (240 - (rows * 20 + 2)) >> 1;
		drawSegment(0, 0, 400, 240, 200, 0);
		drawMessage(secondId, DisplayConstants.soundEnabled);
		drawMessage(firstId, !DisplayConstants.soundEnabled);
		return top;
	}

	static final void loadTileTable() {
		musicData = (short[]) loadObject(0);
	}

	static final void stopSprite(int index) {
		sprites[index].unload();
	}

	static final void setSelection(int index, boolean p5) {
		if (p5) {
			// Starts the message with Integer.MAX_VALUE unless the same message is already
			// running; clearing only affects the message that is currently shown.
			if (messageType != index || alertTimer <= 0) {
				setRaceMessage(2147483647, index);
			}
		} else if (messageType == index) {
			alertTimer = 0;
		}
	}

	static boolean hasEdgeFlag(int edge, int side) {
		boolean result = true;
		if (edgeTable[edge][side] != 255) {
			result = false;
			int found = -1;
			// blendDataA holds triples (edge, side, side) up to blendModes entries; a later
			// matching triple overrides an earlier one.
			for (int i = 0; i < blendModes[activeUnitIndex]; i += 3) {
				if (blendDataA[activeUnitIndex][i] == edge) {
					found = i;
				}
			}
			if (found != -1) {
				if (blendDataA[activeUnitIndex][found + 1] == side || blendDataA[activeUnitIndex][found + 2] == side) {
					result = true;
				}
			}
		}
		return result;
	}

	private static int clampStep(int step, int limit, int direction) {
		int next = step + direction;
		// Clamps the step at the limit in the direction of travel, e.g. step 5, limit 7, direction
		// 3 gives 7; direction 0 returns the step unchanged.
		return (direction > 0 && next > limit) || (direction < 0 && next < limit) ? limit : next;
	}

	static void clearAltSlot(int index) {
		buttons[index] = null;
	}

	static final boolean advanceLoadStep() {
		// Steps 0, 1 and 3 have no work and only advance; the pack opened at step 4 stays open
		// through steps 5 to 7.
		switch (subState2) {
			case 2:
				setMode(1, 0);
				break;
			case 4:
				GameCanvas.openPack("/12");
				break;
			case 5:
				createButton(36, true);
				break;
			case 6:
				createButton(38, true);
				createButton(37, true);
				createButton(40, true);
				if (activeMenu == null) {
					// The existing Animation is reused across load runs and only created on first
					// use.
					activeMenu = new Animation();
				}
				activeMenu.setSprite(sprites[37]);
				activeMenu.setAnim(4, -1);
				// no break: continues into step 7
			case 7:
				try {
					Animation.playSound("/14", 12);
				} catch (Exception e) {
				}
				break;
			case 8:
				GameCanvas.closePack();
				// Step 8 returns true without advancing, so subState2 stays at 8.
				return true;
		}
		++subState2;
		return false;
	}

	static boolean hasGateFlag(int edge, int side) {
		boolean result = true;
		// True when hasEdgeFlag already holds; otherwise the same last-match triple search runs on
		// blendDataB.
		if (!hasEdgeFlag(edge, side)) {
			result = false;
			int found = -1;
			for (int i = 0; i < blendModeB[activeUnitIndex]; i += 3) {
				if (blendDataB[activeUnitIndex][i] == edge) {
					found = i;
				}
			}
			if (found != -1) {
				if (blendDataB[activeUnitIndex][found + 1] == side || blendDataB[activeUnitIndex][found + 2] == side) {
					result = true;
				}
			}
		}
		return result;
	}

	static boolean easeToTarget(int index, int x, int y, int anchor) {
		// Moves the shown value toward the target by at most 300 per call, e.g. 1000 to 2000 shows
		// 1300, 1600, 1900, then 2000, returning true only on the last call.
		if (savedSlots[index] < defaultSlots[index]) {
			savedSlots[index] = min(defaultSlots[index], savedSlots[index] + 300);
		} else if (savedSlots[index] > defaultSlots[index]) {
			savedSlots[index] = max(defaultSlots[index], savedSlots[index] - 300);
		}
		drawStringAt(formatMoney(savedSlots[index]), x, y, anchor, 24);
		return savedSlots[index] == defaultSlots[index];
	}

	static int getEdgeValue(int corner, int index) {
		// Reads the previous side cyclically (side 0 wraps to 3); values above 128 mirror to
		// 254-value, e.g. 200 gives 54, while 255 passes through.
		int prev = (index == 0) ? 3 : index - 1;
		int value = edgeTable[corner][prev];
		return (edgeTable[corner][prev] == 255 || value <= 128) ? value : 254 - value;
	}

	static void pickRandomCode(int index) {
		try {
			int oldCode = randomCode;
			// Draws again until the code differs from the last one, so the same sound never plays
			// twice in a row; playback errors are ignored.
			do {
				randomCode = randomInt(0, 6) + 3;
			} while (oldCode == randomCode);

			Animation.playSound("/14", randomCode);
		} catch (Exception e) {
		}
	}

	static void setPendingDrag(int x, int startX, int delay, int y) {
		// A request is accepted only when its y is not greater than the current cameraY and the
		// player has no colour tint; accepting it lowers cameraY, so later requests must match or
		// beat it.
		if (y <= cameraY && player.colorTint == 0) {
			dragX = x;
			dragStartX = startX;
			counterA = startX;
			delayTicks = delay;
			cameraY = y;
			dragStep = 0;
		}
	}

	static int getNextEdgeValue(int corner, int index) {
		int next = (index + 1) % 4;
		int value = edgeTable[corner][next];
		return (value == 255 || value <= 128) ? value : 254 - value;
	}

	static void updateShake(int elapsed) {
		if (clipDelay > 0) {
			// The magnitude scales with the remaining clipDelay over clipLeft, so the shake fades
			// as the delay runs down.
			int angle = toFixed(clipDelay * clipBottom) / clipLeft;
			int sx = fromFixed(clipTop * angle) * clipActive;
			int sy = fromFixed(angle * clipRight) * clipActive;
			cameraBaseY = sx << 3;
			cameraMode = sy << 3;
			// Flipping the sign each call makes the offset alternate sides frame by frame; both
			// offsets return to 0 once the delay is used up.
			clipActive = -clipActive;
			clipDelay -= elapsed;
			if (clipDelay <= 0) {
				cameraBaseY = 0;
				cameraMode = 0;
			}
		}
	}

	static void buildRouteData(int index, int p2, int p3, int p4) {
		if (extraIndexA[index] != null) {
			int[] extras = extraIndexA[index];
			int extraCount = extraIndexA[index].length;
			int owner = ownerIds[index];
			byte prevType = -1;
			int pos = 0;
			// Fills attackSprites with the palette index, the owner, one corner per extra step
			// reached by walking edgeTable from the previous corner type, and a final entry,
			// giving extraCount+2 entries.
			while (pos < 2 + extraCount) {
				if (pos == 0) {
					attackSprites[pos] = paletteIndex[index];
				} else if (pos == 1) {
					attackSprites[pos] = ownerIds[index];
					prevType = (paletteIndex[index] == 0 || paletteIndex[index] == 3) ? cornerTypesB[attackSprites[pos]] : cornerTypesA[attackSprites[pos]];
				} else if (pos == 1 + extraCount) {
					attackSprites[pos] = extras[extraCount - 2];
				} else {
					attackSprites[pos] = edgeTable[prevType][extras[pos - 2]];
					prevType = (extras[pos - 2] == 0 || extras[pos - 2] == 3) ? cornerTypesB[attackSprites[pos]] : cornerTypesA[attackSprites[pos]];
				}
				pos++;
			}
			actionSprite = pos;
			int count = actionSprite - 2;
			if (count > 0) {
				// Later levels skip the first node, which they share with the previous level, e.g.
				// 3 nodes over 2 levels give 3 + 2*1 = 5 entries.
				routePath = new int[(levelCounts[index] > 1) ? (count + (actionSprite - 2 - 1) * (levelCounts[index] - 1)) : count];
				int outIdx = 0;
				for (int lvl = 0; lvl < levelCounts[index]; lvl++) {
					for (int p = 1; p < actionSprite - 1; p++) {
						if (lvl <= 0 || p != 1) {
							routePath[outIdx] = attackSprites[p];
							outIdx++;
						}
					}
				}
			}
		}
	}

	static int getEdgeValueAt(int corner, int index) {
		int value = edgeTable[corner][index];
		return (value == 255 || value <= 128) ? value : 254 - value;
	}

	static void resetGameData() {
		// Stops sound before releasing resources, then drops the cached level data, text and menu
		// order.
		SoundManager.stopAll(0);
		for (int i = 0; i < focusValues.length; i++)
			focusValues[i] = 0;
		levelData = null;
		releaseResources();
		cachedText = null;
		menuOrder = null;
	}

	static final void loadCircuitImages(int circuit) {
		try {
			// Cleared first, so circuitImage stays null if anything below throws; exceptions end
			// loading silently.
			circuitImage = null;
			openPack("/13");
			// Entry [2] of the circuit's boardFlags row is the mask that is traced; entry [1] is
			// the image that is displayed.
			byte[] maskData = readPackEntry(boardFlags[circuit][2]);
			GameImage mask = GameImage.createImage(maskData, 0, maskData.length);
			closePack();
			mapWidth = mask.getWidth();
			mapHeight = mask.getHeight();
			mapPixels = new int[mapWidth * mapHeight];
			mask.getRGB(mapPixels, 0, mapWidth, 0, 0, mapWidth, mapHeight);
			exitX = new short[edgeBufferSize];
			exitY = new short[edgeBufferSize];
			pathX = new short[entityCount][];
			pathY = new short[entityCount][];
			nodeWidths = new short[entityCount];
			routeDone = new byte[entityCount];
			routeSeen = new byte[entityCount];
			terrainTypes = new byte[entityCount];
			// A pure blue pixel marks where the route tracing starts
			for (int loc = 0; loc < mapPixels.length; loc++) {
				// Only the first pixel with this value is used, scanning row by row from the top
				// left.
				if (mapPixels[loc] == -16776961) {
					markPoint(0, loc % mapWidth, loc / mapWidth);
					break;
				}
			}
			// Frees the mask and the per-route bookkeeping once the start pixel has been handled;
			// pathX/pathY and nodeWidths stay allocated.
			mapPixels = null;
			routeDone = null;
			routeSeen = null;
			openPack("/13");
			byte[] imageData = readPackEntry(boardFlags[circuit][1]);
			circuitImage = GameImage.createImage(imageData, 0, imageData.length);
			closePack();
		} catch (Exception e) {
		}
	}
}
