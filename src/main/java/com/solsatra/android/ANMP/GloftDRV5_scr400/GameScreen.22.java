/*
 * Drives a multi-step loading sequence over shared static state: update walks phase from 1 to 13,
 * building two Vehicle buffers per row of vehicleTable, matching a speed to its slot in rankTable
 * and creating buttons in slices, so each call does a bounded amount of work. A step only advances
 * once transitionDone is set, and phase 13 waits for key 5 or 11 before going back to 0. render
 * reuses the same phase counter but advances it on every call, copying the matched rank value onto
 * the player, clamping the checkpoint, dropping the buffers and switching state. render's steps 2
 * and 4 read and clear bufferA and bufferB, so update's steps 1 to 3 must have run first.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

final public class GameScreen extends GameCanvas implements GameListener, GameCallback
{

	static int screenId;
	static int menuIndex;
	static int stepIndex;
	static int selectedUnit;
	static boolean busy;
	static long lastTime;
	static Sprite[] buttonSprites;
	static int bankIndex;
	static int bgmId;
	static int animFrame2;
	static int animSpeed;
	static int bannerFrame;
	static boolean bonusEnabled;
	static int currentSide;
	static int phase;
	static int carSpacing;
	static short[] rowCounts;
	static int counterD;
	static int[] ownerIds;
	static int[] partSourceF;
	static byte[] paletteIndex;
	static int actionSprite;
	static Vehicle player;
	static Vehicle[] bufferA;
	static Vehicle[] bufferB;
	static int exitMode;
	static final int[] hudOffsets = {44, 43, 44, 52, 42};
	static final int[] soundIds = {203, 80, 81, 79, 183, 9, 83};
	static int languageIndex = 0;
	static String[] languageCodes = {"/EN", "/FR", "/DE", "/SP", "/IT", "/BR", "/PT", "/RU", "/PL", "/TR", "/SC", "/VI", "/TH"};
	static byte[][] dataChunks;
	static int activeIndex;
	static int activeUnitIndex;
	static int savedMode;
	static int checkpointPos;
	static int checkpointTrack;
	static final int[][] rankTable;
	static int activePanel;
	static int resultCode;
	public static boolean transitionDone;
	public static int transitionCounter;
	static final int[] colorCodesShort = {203, 80, 81, 79, 183, 9};
	static final int[] iconIds = {1, 6, 3, 137, 7, 14};

	// Advances one loading step per call once the previous step has finished.
	public void update()
	{

		if (phase == 0)
		{
			SoundManager.stop(0);
			GameCanvas.fillBackground(0);

			// 0x190 by 0xF0 is 400 by 240, the same region render repaints.
			GameCanvas.setClipRegion(0x00, 0x00, 0x190, 0xF0);

			GameCanvas.repaintRegion(0x00, 0x00, 0x190, 0xF0);

			//Canvas Vars
			busy = false;
			transitionDone = true;
		}

		// Phase 0 falls straight through to phase 1 in the same call because transitionDone was
		// just set; at 13 the counter stops, so only the key check below can move it back.
		if (phase < 13 && transitionDone)
		{
			phase++;
			transitionDone = false;
			transitionCounter = 0;
		}

		runPhase(phase, 12, true, (phase == 13));

		switch (phase)
		{
			case 1:
				bufferA = new Vehicle[vehicleTable.length];
				bufferB = new Vehicle[vehicleTable.length];

				transitionDone = true;
				break;

			case 2:
				// The rows are split across two calls; with 5 rows, 5 / 2 = 2, so this step fills
				// indices 0 and 1 and step 3 fills 2 to 4. Only the bufferA speeds start at zero
				// here.
				for (int i = 0; i < vehicleTable.length / 2; i++)
				{
					bufferA[i] = new Vehicle(0);
					bindRoute(vehicleTable[i][0], bufferA[i]);
					bufferA[i].speedFactor = 0x00;
					
					bufferB[i] = new Vehicle(1);
					bindRoute(vehicleTable[i][0], bufferB[i]);
				}

				transitionDone = true;
				break;

			case 3:
				for (int i = vehicleTable.length / 2; i < vehicleTable.length; i++)
				{
					bufferA[i] = new Vehicle(0);
					bindRoute(vehicleTable[i][0], bufferA[i]);
					bufferA[i].speedFactor = 0x00;
					
					bufferB[i] = new Vehicle(1);
					bindRoute(vehicleTable[i][0], bufferB[i]);
				}

				transitionDone = true;
				break;

			case 4:
				activePanel = bgmId;

				transitionDone = true;

				// Odd indices of the row hold rank values; the first one equal to animSpeed gives
				// the speed factor as i >> 1, so a match at i = 5 stores 2. With no match both
				// factors are left unchanged.
				for (int i = 1; i < rankTable[activePanel].length; i += 2)
				{
					if (rankTable[activePanel][i] == animSpeed && (i & 1) != 0x00)
					{
						bufferA[activePanel].speedFactor = i >> 1;
						bufferB[activePanel].speedFactor = i >> 1;
						break;
					}
				}
				break;

			case 5:
				GameCanvas.loadPack("/12");

				createButton(31, true);
				createButton(32, true);

				transitionDone = true;
				break;

			case 6:
				createButton(33, true);
				transitionDone = true;

				break;

			case 7:
				transitionDone = true;

				// Buttons are made in thirds over steps 7 to 9; with 7 rows, 7 / 3 = 2 and 14 / 3
				// = 4, giving indices 0 to 1, 2 to 3 and 4 to 6, so every row is covered once.
				for (int i = 0; i < vehicleTable.length / 3; i++)
				{
                    int unitId = vehicleTable[i][1];
                    prepareSlot(unitId);
                    createButton(unitId, false);
				}

				break;

			case 8:
				transitionDone = true;

				for (int i = vehicleTable.length / 3; i < vehicleTable.length * 2 / 3; i++)
				{
                    int unitId = vehicleTable[i][1];
                    prepareSlot(unitId);
                    createButton(unitId, false);
				}

				break;

			case 9:
				transitionDone = true;

				for (int i = vehicleTable.length * 2 / 3; i < vehicleTable.length; i++)
				{
                    int unitId = vehicleTable[i][1];
                    prepareSlot(unitId);
                    createButton(unitId, false);
				}

				break;

			case 10:
				
				GameCanvas.initResources();
				transitionDone = true;
				
				break;

			case 11:

				GameCanvas.freeMemory();
				transitionDone = true;
				break;

			case 12:

				GameCanvas.freeMemory();
				transitionDone = true;
				break;
				
			case 13:
				
				// Phase stays at 13 until key 5 or 11 is pressed; resetting it to 0 makes the next
				// call restart the whole sequence.
				if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11))
				{			
					resetToDefault();

					resultCode = 0;
					phase = 0;
				}
					
				transitionDone = true;
				break;
		}

	}

	public void render()
    {
		if (phase == 0)
		{
			SoundManager.stop(0);
			GameCanvas.fillBackground(0);

			GameCanvas.repaintRegion(0, 0, 400, 240);
		}

		// Unlike update, the counter advances on every call whether or not anything finished.
		phase++;

		setTiming(phase, currentSide != selectedUnit ? 30 : 6);

		switch (phase)
		{
			case 1:
				buttonSprites[1].setState(0);
				buttonSprites[0].setState(0);
				break;

			case 2:

				// These reads use activeUnitIndex before it is reset to 0 below, so the order
				// matters.
				savedMode = paletteIndex[activeUnitIndex];
				checkpointPos = partSourceF[activeUnitIndex];
				checkpointTrack = ownerIds[activeUnitIndex];

                // Keeps the position within 1 to rowCounts[checkpointTrack] - 1; with a row count
                // of 10, 0 becomes 1 and 12 becomes 9.
                if (checkpointPos <= 0)
                    checkpointPos = 1;
                else if (checkpointPos >= rowCounts[checkpointTrack])
                    checkpointPos = rowCounts[checkpointTrack] - 1;

                actionSprite = 0;
				activeUnitIndex = 0;
				activeIndex = 0;
				stepIndex = 0;

				// Inverts update step 4: a stored factor of 2 gives slot 5, the odd index whose
				// rank value produced that factor.
				int slot = (bufferA[activePanel].speedFactor << 1) + 1;
				player.speedFactor = rankTable[activePanel][slot];

				animSpeed = player.speedFactor;
				animFrame2 = animSpeed;

				break;

			case 3:
                prepareSlot(31);
                prepareSlot(32);
                prepareSlot(33);
				break;

			case 4:

				// Both buffers must have been built by update; once nulled, render step 2 cannot
				// run again until update's steps 1 to 3 rebuild them.
				for (int i = 0; i < vehicleTable.length; i++)
				{
					bufferA[i] = null;
					bufferB[i] = null;
				}
				bufferA = null;
				bufferB = null;
				break;

			case 5:
				
				// On a bank change the player's animState follows only if it pointed at the old
				// bank, and its route is rebound from the new row.
				if (bankIndex != activePanel)
				{
					if (player.animState == bankIndex)
					{
						player.animState = activePanel;
						Vehicle.flagPending = true;
					}
					bgmId = activePanel;

					bankIndex = bgmId;

					bindRoute(vehicleTable[bgmId][0], player);
				}

				loadPlanes();
                loadUnit(activeUnitIndex);
				saveGame(false);
				bonusEnabled = true;
				
				GameCanvas.freeMemory();
				break;
				
			case 6:
				
				if (exitMode == 1)
				{
					// menuIndex is saved and restored around changeState(45) so the value from
					// before the call survives.
					int t = menuIndex;
					changeState(45);
					menuIndex = t;
				}
				else
				{
					changeState(40);
				}
				
				exitMode = 0;
				phase = 0;
				
				break;
		}
	}
}
