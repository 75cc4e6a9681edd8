/*
 * Holds the game's screen-wide state in static fields and runs static routines over it. The
 * routines cover wrapped-label setup, a byte cursor over ioData, a timer reset, HUD and menu-panel
 * drawing with touch regions, per-frame objective checks, stat counters, and intro and fade
 * transitions. Loading reads per-scene layout tables from pack "/2" and shape tables from pack
 * "/1". Most routines draw through GameCanvas.graphics onto a 400x240 area and share results
 * through the statics rather than return values. Order matters: loadMapTables fills the per-scene
 * arrays that drawPanel reads, and startFade creates the snapshot that updateFade draws and then
 * drops.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

import java.lang.reflect.Array;
import java.util.Vector;

public final class GameScreen extends GameCanvas implements GameListener, GameCallback {
   static int screenId;
   static int subState;
   static int pendingState;
   static int stepIndex;
   static int selectedOption;
   static int optionCount;
   static boolean autoPlay;
   static int selectedUnit;
   static boolean pauseFlag;
   static boolean soundFlag;
   static int frameDelta;
   static boolean hintFlag;
   static boolean menuFlag;
   static boolean dialogFlag;
   static boolean tutorialFlag;
   static int scrollOffset;
   static int touchX;
   static int touchY;
   static int touchStartX;
   static int touchStartY;
   static Sprite[] sprites;
   static Sprite[] extraSprites;
   static int[][] spriteParams;
   static int[] spriteFlags;
   static int spriteCount;
   static short[] spriteOffsets;
   static byte[] spriteStates;
   static int fontCount;
   static Sprite[] uiSprites;
   static int bonusPoints;
   static int bonusTarget;
   static short rewardId;
   static int eventCounter;
   static int eventTimer;
   static byte[] eventData;
   static int[] eventValues;
   static byte eventType;
   static int eventX;
   static int eventY;
   static int lapCount;
   static int cameraTilt;
   static int fadeAlpha;
   static boolean cameraLocked;
   static int cameraX;
   static int cameraY;
   static int camY;
   static int camZ;
   static int depthBias;
   private static Animation effectAnimation;
   static int durationTicks;
   static int[] flagValues;
   static int[] targetSpeeds;
   static int[] costTable;
   static int[] trackNameIds;
   static byte[] trackTypes;
   static byte[] trackFlags;
   static short[][] speedLimits;
   static int distance;
   static int stageIndex;
   static GameImage circuitImage;
   static int introFrames;
   static Vehicle player;
   static Vehicle[] actors;
   public static boolean dataInvalid;
   static int[] menuLabelIds;
   static int[] menuSuffixIds;
   static int[][][] shapeData;
   static int fadeAlpha2;
   static int introPhase;
   static boolean whiteFadeActive;
   static int whiteFadeTimer;
   static int messageVariant;
   private static int[] palette;
   public static int elapsedSec;
   public static long startTime2;
   static int lastAlertId;
   static int alertTimer;
   private static String fontName;
   private static short[] glyphData;
   private static int labelWidth;
   private static int charCount;
   private static int labelHeight;
   private static int labelStart;
   private static int charCursor;
   private static int nextBreak;
   private static int fontId;
   private static int fontStyle;
   public static byte[] ioData;
   public static int ioOffset;
   public static int comboCount;
   public static int scoreTotal;
   public static TrailTracker canvas;
   public static Animation mainBar;
   public static Animation activeMenu;
   static int curScene;
   static int selectedIdx;
   static int[] loadedResIds;
   static boolean[] loadedResFlags;
   static int loadedResCount;
   static final int[] baseIds = {44, 43, 44, 52, 42};
   static final int[] altIds = {42, 191, 76, 46, 77};
   /**
    * Rows are picked by stageIndex; drawWhiteFade uses column 0 of a row as the row index into
    * vehicleInfo.
    */
   static final int[][] stageLayout = {{1, 1}, {0, 1}, {2, 1}, {3, 1}, {0, 2}, {1, 2}, {2, 2}, {4, 1}, {4, 2}};
   static final int[] fullMenuIds = {203, 80, 81, 79, 183, 9, 83};
   static final int[] shortMenuIds = {203, 80, 81, 79, 183, 9};
   /**
    * Fixed to the row count of resourceTable; loadShapeData sizes shapeData and its bank loop with
    * it.
    */
   static final int bankCount = GameScreen.resourceTable.length;
   static final int[][] eventTable = {{14, -1, 0, 2, 10, 11, 4, 7}, {35}, {34}, {0}, {20, 2, 0}, {22, 2, -1}, {23, 2, -1},
         {15, -1, 0, -1, 3}, {19, 2, -1}, {4}, {18, 2, 0}, {16, 2, 0}, {33}, {97}, {21, 2, -1}};
   static byte[][] levelData;
   static boolean autoFire;
   static int[] recordTimes;
   static int recordCount;
   static int[] lapTimes;
   static int[] splitTimes;
   static int[] bestLaps;
   static int[] bestSplits;
   static boolean[] unlockedCars;
   static boolean[] unlockedTracks;
   static int trackIndex;
   static int layoutMode;
   static int activeUnitIndex;
   static int hudSubMode;
   static long raceTime;
   static int coinCount2;
   static boolean isFinalStage;
   static boolean confirmShown;
   static boolean statDirty;
   static boolean focusActive;
   static boolean retainStats;
   static int listOffset;
   public static boolean languageChosen;
   /**
    * The three masks below hold one bit per menu slot, tested as 1 << slot. clearPendingBit moves
    * a bit from pendingBits to clearedBits, and drawPanel folds clearedBits into doneBits once the
    * mainBar animation ends.
    */
   static byte pendingBits;
   static byte clearedBits;
   static byte doneBits;
   static byte[] bankData;
   static final int fadeSpeedA;
   static final int fadeSpeedB;
   private static int paletteIndex2;
   private static int[] paletteIndices;
   /**
    * Distance between entries in the glyphData array from wrapText; prepareText reads index
    * (labelWidth - 1) * textStride + 1.
    */
   private static final int textStride;
   /**
    * readShort shifts byte i left by shiftTable[i] before OR-ing it in.
    */
   private static final byte[] shiftTable;
   private static GameImage fadeSnapshot;
   /**
    * Blend level for updateFade, raised by 16 each call from the 0 set in startFade.
    */
   private static int fadeCounter;
   /**
    * clearKeys resets the first 16 entries, so the array needs at least 16 slots.
    */
   static boolean[] keyStates;
   static boolean keyHeld;
   public static boolean[] hasBackground;
   public static int[] backgroundIds;
   public static boolean[] hasTopBar;
   public static boolean[] hasSegments;
   public static short[] segX;
   public static short[] segY;
   public static boolean[] hasAnim;
   public static short[] animX;
   public static short[] animY;
   public static short[] animFrames;
   public static byte[] panelIconA;
   public static byte[] panelIconB;
   public static short[][][] frameTable2;
   public static short[][][] frameSprites;
   public static short[][] frameOffsets;
   static boolean hasMore;
   static int[] stats;
   static int[] statDeltas;

   /**
    * Resets the cursor fields, fetches the string whose id sits at palette[paletteIndex2 + 2], and
    * wraps it with uiSprites[1] in the current font id and style. glyphData[0] gives the count
    * kept in charCount. nextBreak is -1 when that count fits within labelWidth. Otherwise it is
    * read from the entry for position labelWidth - 1. For example, labelWidth 3 with textStride 2
    * reads glyphData[5].
    */
   private static void prepareText() {
      paletteIndices[4] = 1;
      labelHeight = 0;
      labelStart = 0;
      charCursor = 0;
      fontName = GameCanvas.getString(palette[paletteIndex2 + 2]);
      uiSprites[1].setPalette(0);
      glyphData = uiSprites[1].wrapText(fontName, fontId, fontStyle);
      charCount = glyphData[0];
      nextBreak = charCount <= labelWidth ? -1 : (int) glyphData[(labelWidth - 1) * textStride + 1];
   }

   /**
    * Offset of the next byte that readByte or readShort will consume.
    */
   public static int getReadPos() {
      return ioOffset;
   }

   /**
    * Drops the buffer; reads need a new ioData after this.
    */
   public static void clearSaveBuffer() {
      ioData = (byte[])null;
   }

   /**
    * Checks that one byte remains, then masks it so the result is 0..255 rather than a signed
    * byte; a stored -1 returns 255.
    */
   public static int readByte() {
      ensureAvailable(1);
      return ioData[ioOffset++] & 255;
   }

   /**
    * Reads two bytes, advancing the cursor by two. Each byte is masked to 0..255 before shifting,
    * so no sign bits spread into the result.
    */
   public static int readShort() {
      ensureAvailable(2);
      int value = 0;

      for(int i = 0; i < 2; ++i) {
         value |= (ioData[ioOffset++] & 255) << shiftTable[i];
      }

      return value;
   }

   /**
    * Starts a fresh run: score and combo go to zero, elapsedSec to 6000 and startTime2 to the
    * current clock. The player's mode and tint are both set to 1.
    */
   public static void resetTimer() {
      long now = System.currentTimeMillis();
      scoreTotal = 0;
      elapsedSec = 6000;
      startTime2 = now;
      comboCount = 0;
      player.gameMode = 1;
      player.colorTint = 1;
   }

   /**
    * The animation index is 2 while a combo runs or on the final stage, otherwise 0. Each looping
    * animation shows frame (frameCounter / 2) mod its frame count, so every frame holds for two
    * ticks. The bar width scales scoreTotal by 66/100: a score of 50 gives 33 pixels and 100 gives
    * 66.
    */
   public static void drawHud() {
      int anim;
      if(comboCount > 0) {
         int comboFrame = GameCanvas.frameCounter / 2 % sprites[43].getFrameCount(3);
         sprites[43].paintAnimFrame(GameCanvas.graphics, 3, comboFrame, 200, 130, 0);
         int boostFrame = GameCanvas.frameCounter / 2 % sprites[43].getFrameCount(4);
         sprites[43].paintAnimFrame(GameCanvas.graphics, 4, boostFrame, 200, 70, 0);
         // The touch rectangle exists only while the combo graphics are shown.
         canvas.addTouchRect(170, 110, 60, 40, 0, 55, 0, 0, true);
         anim = 2;
      } else if(isFinalStage) {
         anim = 2;
      } else {
         anim = 0;
      }

      sprites[43].paintFrame(GameCanvas.graphics, 9, 200, 70, 0);
      sprites[43].paintFrame(GameCanvas.graphics, 13, 200, 70, 0);
      drawRectOffset(167, 70, scoreTotal * 66 / 100, 12);
      sprites[43].paintFrame(GameCanvas.graphics, 10, 200, 70, 0);
      drawRectOffset(0, 0, 400, 240);
      int frame = GameCanvas.frameCounter / 2 % sprites[43].getFrameCount(anim);
      sprites[43].paintAnimFrame(GameCanvas.graphics, anim, frame, 200, 70, 0);
   }

   /**
    * Renders the current scene once into an offscreen 400x240 image so updateFade can blend over a
    * still picture.
    */
   public static void startFade() {
      circuitImage = null;
      fadeCounter = 0;
      fadeSnapshot = GameCanvas.createImage(400, 240);
      GraphicsContext previous = GameCanvas.graphics;
      // render the current scene into the snapshot image
      GameCanvas.graphics = GameCanvas.getGraphics(fadeSnapshot);
      renderScene();
      cameraLocked = true;
      fadeAlpha = 30;
      // Restores the caller's context; without it, later drawing would keep landing in the
      // snapshot.
      GameCanvas.graphics = previous;
   }

   /**
    * Each call redraws the snapshot and raises the counter by 16, blending white over it while the
    * counter is below 255. For example, the 15th call reaches 240 and still blends. The 16th
    * reaches 256, fills the screen solid white, releases the snapshot and returns true.
    */
   public static boolean updateFade() {
      boolean finished = false;
      GameCanvas.drawImage(GameCanvas.graphics, fadeSnapshot, 0, 0, 20);
      GameCanvas.setClip(GameCanvas.graphics, 0, 0, 400, 240);
      fadeCounter += 16;
      if(fadeCounter < 255) {
         drawSegment(0, 0, 400, 240, fadeCounter, 16777215);
      } else {
         GameCanvas.graphics.setColor(16777215);
         GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 400, 240);
         fadeSnapshot = null;
         finished = true;
      }

      return finished;
   }

   /**
    * Resets the alert countdown and every key flag so no earlier press carries into the next
    * screen.
    */
   static final void clearKeys() {
      alertTimer = 0;

      for(int i = 0; i < 16; ++i) {
         keyStates[i] = false;
      }

      keyHeld = false;
   }

   /**
    * Runs only on screen 84 while no confirm box is shown and layoutMode is not 1; keyHeld is
    * cleared on every call regardless. Layout 21 always shows string 372. Other layouts show the
    * last alert while alertTimer stays positive, counting it down by the frame time.
    */
   static final void updateAlert() {
      keyHeld = false;
      if(screenId == 84 && !confirmShown && layoutMode != 1) {
         if(layoutMode == 21) {
            uiSprites[0].setPalette(1);
            drawText(GameCanvas.graphics, GameCanvas.getString(372), 0, Layout.offsetX + 200, 92, 400, 240, 17);
         } else if(alertTimer > 0) {
            alertTimer -= GameCanvas.frameTime;
            // blink the alert text
            if(GameCanvas.frameCounter % 4 < 2) {
               uiSprites[0].setPalette(1);
               drawText(GameCanvas.graphics, GameCanvas.getString(lastAlertId), 0, Layout.offsetX + 200,
                     Layout.offsetY + 110, Layout.extraWidth + 400, 240, 3);
            }
         }
      }
   }

   /**
    * Per-frame objective checks for screen 84, under the same guard as updateAlert; each
    * layoutMode tests its own condition and passes the result to setSelection, unlockSlot or the
    * cue calls.
    */
   static final void updateHud() {
      if(screenId == 84 && !confirmShown && layoutMode != 1) {
         boolean flaggedTrack = trackFlags[trackIndex] == 1;
         boolean hasFlagValue;
         // A unit's flag value counts only when it is neither 0 nor 65535.
         if(flagValues[activeUnitIndex] != 0 && flagValues[activeUnitIndex] != 65535) {
            hasFlagValue = true;
         } else {
            hasFlagValue = false;
         }

         if(hasFlagValue) {
            // Slot 0 is passed true only when the race time is under 20000.
            unlockSlot(0, raceTime < 20000L);
         }

         switch(layoutMode) {
         case 6:
            playCue(1);
            break;
         case 21: {
            short limit = speedLimits[2][activeUnitIndex];
            // The speed goes through abs, so moving backwards at the same rate gives the same
            // result as moving forwards.
            setSelection(1, GameCanvas.abs(toPixelUnits(player.speed)) < limit);
            break;
         }
         case 22:
            setSelection(1, GameCanvas.abs(toPixelUnits(player.speed)) < targetSpeeds[activeUnitIndex]);
            break;
         default:
            break;
         }

         if(layoutMode == 16) {
            setSelection(2, distance > 70);
         }

         switch(layoutMode) {
         case 10:
         case 17:
         case 19:
         case 23:
            if(layoutMode != 19) {
               playCue(3);
            }

            // The cue is reset only when keyHeld is set, and never for layout 17 on a track whose
            // trackFlags entry is 1.
            if(flaggedTrack && layoutMode == 17 || !keyHeld) {
               break;
            }

            resetCue(3);
            break;
         default:
            break;
         }

         if(layoutMode == 9) {
            playCue(4);
            if(keyHeld) {
               resetCue(4);
            }
         }

         if(layoutMode == 5) {
            playCue(5);
         }

         if(layoutMode == 4) {
            playCue(6);
         }

         if(layoutMode == 7) {
            // The sound plays on every frame spent outside the 21..70 distance band, matching
            // selections 7 and 8 below.
            if(distance <= 20 || distance > 70) {
               SoundManager.play(15, 1, 1);
            }

            setSelection(7, distance <= 20);
            setSelection(8, distance > 70);
         }

         if(layoutMode == 20) {
            playCue(9);
         }

         if(hasFlagValue) {
            switch(layoutMode) {
            case 2:
            case 17:
            case 19:
            case 23: {
               int tileDistance = distanceFromTile(getTileOf(player));
               // Two thresholds on the same distance: 300 passes true to slot 10 and false to slot
               // 11, while 150 passes true to both.
               unlockSlot(10, tileDistance <= 500);
               unlockSlot(11, tileDistance <= 200);
               break;
            }
            default:
               break;
            }
         }

         if(layoutMode == 23) {
            setSelection(13, comboCount > 0);
         }

         if(layoutMode == 3) {
            // Needs coins strictly above the unit's cost; equal is not enough.
            setSelection(15, coinCount2 > costTable[activeUnitIndex]);
         }

         if(layoutMode == 19) {
            playCue(14);
         }
      }
   }

   /**
    * Reads entries 0..15 of pack "/2", one per scene, into the per-scene arrays. Each record is a
    * field-count byte followed by that many shorts. fields[0] selects what the record sets. The
    * fields buffer is reused, so a short record leaves later positions holding earlier values.
    */
   public static void loadMapTables() {
      GameCanvas.openPack("/2");
      short[] fields = new short[27];
      Vector<short[]> points = new Vector<>();

      for(int scene = 0; scene < 16; ++scene) {
         byte[] data = GameCanvas.readPackEntry(scene);
         // Only hasBackground and the two panel icons are reset per scene; the other arrays keep
         // any earlier value unless a record sets them.
         hasBackground[scene] = false;
         panelIconA[scene] = -1;
         panelIconB[scene] = -1;
         int pos = 0;
         int pointCount = 0;

         // each record is a field count followed by that many little-endian shorts
         while(pos < data.length) {
            byte fieldCount = data[pos];
            pos++;
            int field = 0;

            while(field < fieldCount) {
               int next = pos + 1;
               // The low byte is masked but the high byte is not, so its sign carries into the
               // value: bytes 0x10, 0xFF give 16 - 256 = -240.
               fields[field] = (short)((data[pos] & 255) + (data[next] << 8));
               field++;
               pos = next + 1;
            }

            switch(fields[0]) {
            case 0:
               hasBackground[scene] = fields[3] == 1;
               // Packs four fields into one int at byte positions 24, 16, 8 and 0; fields 0, 0, 1,
               // 2 give 258.
               backgroundIds[scene] = (fields[4] << 24) + (fields[5] << 16) + (fields[6] << 8) + fields[7];
               break;
            case 1:
               hasTopBar[scene] = fields[3] == 1;
               break;
            case 2:
               hasSegments[scene] = fields[3] == 1;
               segX[scene] = fields[1];
               segY[scene] = fields[2];
               break;
            case 3:
               hasAnim[scene] = fields[3] == 1;
               animX[scene] = fields[1];
               animY[scene] = (short)(fields[2] + fields[5]);
               animFrames[scene] = fields[4];
               break;
            case 4:
               // Type-4 records collect a point per record, in file order, for this scene's list.
               points.addElement(new short[]{fields[1], fields[2]});
               ++pointCount;
               break;
            case 5:
               panelIconA[scene] = (byte)fields[4];
               break;
            case 6:
               panelIconB[scene] = (byte)fields[4];
               break;
            case 7:
               // Types 7 and 8 share one four-slot array created on first use: 7 fills slots 0..1
               // and 8 fills slots 2..3.
               if(frameOffsets[scene] == null) {
                  frameOffsets[scene] = new short[4];
               }

               frameOffsets[scene][0] = fields[1];
               frameOffsets[scene][1] = fields[2];
               break;
            case 8:
               if(frameOffsets[scene] == null) {
                  frameOffsets[scene] = new short[4];
               }

               frameOffsets[scene][2] = fields[1];
               frameOffsets[scene][3] = fields[2];
               break;
            default:
               break;
            }
         }

         // A scene with no type-4 records keeps whatever frameSprites held before.
         if(!points.isEmpty()) {
            int size = points.size();
            frameSprites[scene] = new short[size][];

            for(int i = 0; i < size; ++i) {
               frameSprites[scene][i] = points.elementAt(i);
            }
         }

         // The vector is emptied so the next scene's points do not include this one's.
         points.removeAllElements();
      }

      copyShortGrids(frameSprites, frameTable2);
      GameCanvas.closePack();
   }

   /**
    * Draws one menu row per point loaded for curScene. Entry i maps to slot listOffset + i, and
    * drawing stops once the slot reaches menuLabelIds.length. For example, listOffset 2 with three
    * points and four labels draws only slots 2 and 3. Each row registers a touch quad. The
    * selected row draws a highlight and its label. Scene 10 adds markers for done and cleared
    * slots.
    */
   public static void drawPanel() {
      short[][] entries = frameSprites[curScene];
      if(entries != null) {
         int length = entries.length;
         if(length > 0) {
            int slot = listOffset;
            uiSprites[2].setPalette(1);

            for(int i = 0; i < length && slot < menuLabelIds.length; i++, slot++) {
               short[] entry = entries[i];
               short x = entry[0];
               short y = entry[1];
               // Scenes 12 and 2 use a wider quad and, below, sprite frames 6-7 instead of 2-3.
               if(curScene != 12 && curScene != 2) {
                  canvas.addTouchQuad(x - x, y + 9, x - x, y + 50 - 7, x + 200 - 29, y + 20 - 5, x + 200 - 29,
                        y - 30 + 9, 1, slot, curScene, 0, false);
               } else {
                  canvas.addTouchQuad(x - x, y + 9, x - x, y + 50 - 7, x + 200 + 20, y + 20 - 14, x + 200 + 20,
                        y - 30 + 2, 1, slot, curScene, 0, false);
               }

               if(slot == selectedIdx && focusActive) {
                  if(autoPlay && !isHighlightVisible()) {
                     // Skips the rest of this entry's drawing; i and slot still advance through
                     // the loop update.
                     continue;
                  }

                  int labelId = menuLabelIds[slot];
                  if(curScene == 10 && ((clearedBits & 1 << slot) != 0 || isCleared(slot))) {
                     labelId = 190;
                  }

                  if(curScene != 12 && curScene != 2) {
                     // Under autoPlay the highlight holds one frame; otherwise frameCounter / 3 %
                     // 2 alternates between the two frames every three ticks.
                     sprites[37].paintFrame(GameCanvas.graphics, autoPlay ? 2 : GameCanvas.frameCounter / 3 % 2 + 2, x, y, 0);
                  } else {
                     sprites[37].paintFrame(GameCanvas.graphics, autoPlay ? 6 : GameCanvas.frameCounter / 3 % 2 + 6, x, y, 0);
                  }

                  // Only scenes 12 and 2, and only for a non-negative suffix id, draw the label
                  // joined with its suffix string.
                  if(curScene != 12 && curScene != 2 || menuSuffixIds[slot] < 0) {
                     drawNumber(labelId, 2, x, Layout.labelOffsetY + y, 20);
                  } else {
                     drawStringAt(new StringBuffer().append(GameCanvas.getString(labelId))
                           .append(GameCanvas.getString(menuSuffixIds[slot])).toString(), 2, x, Layout.labelOffsetY + y, 20);
                  }
               }

               if(curScene == 10) {
                  if(!isCleared(slot) && (doneBits & 1 << slot) != 0) {
                     // One Animation is shared by every marker row. It is created on first need
                     // and rebuilt whenever languageChosen is set, which is then cleared.
                     if(activeMenu == null || languageChosen) {
                        languageChosen = false;
                        activeMenu = new Animation();
                        activeMenu.setSprite(sprites[37]);
                        activeMenu.setAnim(4, -1);
                     }

                     activeMenu.setPosition(x + 230, y - 25);
                     activeMenu.render();
                  }

                  if(isCleared(slot)) {
                     sprites[37].paintFrame(GameCanvas.graphics, 11, x, y + Layout.iconOffsetY, 0);
                  }

                  if((clearedBits & 1 << slot) != 0) {
                     mainBar.setPosition(x, y);
                     mainBar.render();
                  }
               }

               if(menuLabelIds[slot] == 43 && autoFire) {
                  if(activeMenu == null || languageChosen) {
                     languageChosen = false;
                     activeMenu = new Animation();
                     activeMenu.setSprite(sprites[37]);
                     activeMenu.setAnim(4, -1);
                  }

                  activeMenu.setPosition(x + 230, y - 25);
                  activeMenu.render();
                  activeMenu.update(frameDelta);
               }
            }

            if(curScene == 10) {
               if(activeMenu != null) {
                  activeMenu.update(frameDelta);
               }

               if(mainBar != null) {
                  // When the bar animation ends, every cleared bit becomes done and the cleared
                  // mask empties. The result is saved and updateFlag(1) is called. Until then the
                  // bar advances only while stepIndex is 2.
                  if(mainBar.isFinished()) {
                     mainBar = null;
                     doneBits |= clearedBits;
                     clearedBits = 0;
                     saveGame(false);
                     updateFlag(1);
                  } else if(stepIndex == 2) {
                     mainBar.update(frameDelta);
                  }
               }
            }

            if(hasMore) {
               // Needs frameOffsets set for this scene by record types 7 and 8 whenever hasMore is
               // true.
               short[] offsets = frameOffsets[curScene];
               int blinkOffset = GameCanvas.frameCounter / 3 % 2 * 2;
               canvas.beginGroup(0, Layout.padding, Layout.padding, Layout.padding, Layout.padding, 0);
               canvas.drawButton(GameCanvas.graphics, sprites[40], 22, 23, offsets[0], offsets[1], 0, -1, 0, 0, false);
               canvas.drawButton(GameCanvas.graphics, sprites[40], 20, 21, offsets[2], offsets[3], 0, -2, 0, 0, false);
               canvas.endGroup();
            }

            if(curScene == 14 && screenId != 20) {
               // Right-aligns both buttons by subtracting the frame width from 400; the lower one
               // also subtracts its height from 240.
               canvas.drawButton(GameCanvas.graphics, sprites[40], 6, 7, 400 - sprites[40].getFrameWidth(7), Layout.topMargin, 4, 1, 0, 0, false);
               canvas.drawButton(GameCanvas.graphics, sprites[40], 4, 5, 400 - sprites[40].getFrameWidth(5), 240 - sprites[40].getFrameHeight(5), 4, 0, 0, 0, false);
               canvas.addTouchRect(0, 0, 50, 50, 10, 0, 0, 0, false);
            }

            if(curScene == 7) {
               canvas.addTouchRect(0, 0, 50, 50, 10, 0, 0, 0, false);
            }

            // The panel message is skipped for the listed scenes, and also when dataInvalid is set
            // while subState is 2.
            if(curScene != 0 && curScene != 6 && curScene != 9 && curScene != 3 && curScene != 13 && (!dataInvalid || subState != 2)) {
               drawMessage(panelIconA[curScene], true);
            }
         }
      }
   }

   /**
    * Reads stats[9] before any reset, because clearing all ten entries would lose it. Without
    * retainStats the counters are zeroed. A pending statDirty then stores the wrapped successor of
    * the old value, for example wrap(4, 8) from 3. If statDirty is false and retainStats is off,
    * stats[9] stays 0.
    */
   static void updateStats() {
      int nextValue = stats[9];
      if(!retainStats) {
         for(int i = 0; i < 10; ++i) {
            stats[i] = 0;
         }
      }

      if(statDirty) {
         statDirty = false;
         nextValue++;
         stats[9] = GameCanvas.wrap(nextValue, 8);
      }
   }

   static void clearStatDeltas() {
      for(int i = 0; i < 10; ++i) {
         statDeltas[i] = 0;
      }
   }

   /**
    * Adds each of the ten deltas into the matching stat; clearStatDeltas zeroes them for the next
    * round.
    */
   static void applyStatDeltas() {
      for(int i = 0; i < 10; ++i) {
         stats[i] += statDeltas[i];
      }
   }

   static void onSceneEnter() {
   }

   static void onSceneExit() {
   }

   /**
    * Clears the sprite slot named in column 1 of resourceTable for each resource marked loaded,
    * then forgets the tracking arrays. A later call needs loadedResIds set again.
    */
   static void releaseSprites() {
      for(int i = 0; i < loadedResIds.length; ++i) {
         if(loadedResFlags[i]) {
            clearSlot(resourceTable[loadedResIds[i]][1]);
         }
      }

      loadedResIds = null;
      loadedResFlags = null;
      loadedResCount = 0;
      sprites[30] = null;
   }

   static void showMessageC() {
      drawResultPanel(3, 442, 443);
   }

   static void showMessageA() {
      drawResultPanel(0, 426, 427);
   }

   static void showMessageB() {
      drawResultPanel(1, 428, 429);
   }

   static void showMessageD() {
      // The second string id follows messageVariant: 2 gives 431 and 3 gives 432.
      drawResultPanel(2, 430, messageVariant + 431 - 2);
   }

   /**
    * Moves the selected unit's bit from pending to cleared only once isCleared reports it;
    * selectedUnit 2 uses mask 4. The change is saved at once.
    */
   static void clearPendingBit() {
      if(isCleared(selectedUnit)) {
         pendingBits &= ~(1 << selectedUnit);
         clearedBits |= 1 << selectedUnit;
         saveGame(false);
      }
   }

   /**
    * Reads entry 2 of pack "/1". For each bank it reads a count byte, then count rows of nine
    * little-endian signed shorts. A bank takes 1 + count * 18 bytes, so a count of 2 takes 37
    * bytes. A count of 0 consumes one byte and leaves shapeData[bank] null.
    */
   static void loadShapeData() {
      GameCanvas.openPack("/1");
      byte[] data = GameCanvas.readPackEntry(2);
      GameCanvas.closePack();
      shapeData = new int[bankCount][][];
      int pos = 0;

      for(int bank = 0; bank < bankCount; ++bank) {
         int next = pos + 1;
         int count = data[pos] & 255;
         if(count > 0) {
            int[] dimensions = {count, 9};
            shapeData[bank] = (int[][])Array.newInstance(int.class, dimensions);

            for(int shape = 0; shape < count; ++shape) {
               int value = 0;

               // little-endian signed shorts
               while(value < 9) {
                  int[] row = shapeData[bank][shape];
                  int high = next + 1;
                  // Both bytes are masked and the cast to short restores the sign: 0x34, 0x12
                  // gives 4660.
                  row[value] = (short)(data[next] & 255 | (data[high] & 255) << 8);
                  value++;
                  next = high + 1;
               }
            }
         }

         pos = next;
      }
   }

   static void clearResetFlags() {
      for(int i = 0; i < bankData.length; ++i) {
         bankData[i] = 0;
      }
   }

   /**
    * Phase 0 aims the camera at actor hudSubMode - 1, so hudSubMode must be at least 1. In phases
    * 1 and 2 camZ drops by fadeSpeedA each call. Phase 2 is entered near the player's position and
    * darkens the screen. The call returns true on the skip key or once fadeAlpha2 passes the
    * limit.
    */
   static boolean updateIntro2() {
      boolean finished = false;
      if(introPhase == 0) {
         if(1 == 1) {
            initCamera(actors[hudSubMode - 1], 0);
         }

         cameraTilt = 0;
         fadeAlpha = 60;
         ++introPhase;
      } else if((introPhase == 1 || introPhase == 2) && 1 == 1) {
         camZ -= fadeSpeedA;
      }

      renderScene();
      // Keeps camZ within 0..2047 by carrying one unit into or out of camY.
      if(camZ >= 2048) {
         ++camY;
         camZ -= 2048;
      }

      if(camZ < 0) {
         --camY;
         camZ += 2048;
      }

      if((introPhase == 1 || introPhase == 2) && 1 == 1) {
         // When bumpY is below 640 the target moves one unit back and the offset wraps by 2048.
         // bumpY 600 gives targetY = position - 1 and targetZ = 2008, while bumpY 700 gives
         // position and 60.
         int targetY = player.position + (player.bumpY - 640 < 0 ? -1 : 0);
         int offset = player.bumpY - 640 + (player.bumpY - 640 < 0 ? 2048 : 0);
         // absolute value of offset
         int targetZ = (offset >> 31 ^ offset) - (offset >> 31);
         if(camY <= targetY + 2 && camZ < targetZ) {
            introPhase = 2;
            // Within two units the darkening starts; on reaching the target the depth snaps to it
            // rather than passing it.
            if(camY <= targetY && camZ < targetZ) {
               camZ = targetZ;
            }
         }
      }

      if(introPhase == 2) {
         fadeAlpha2 += fadeSpeedB;
         int alpha;
         // fadeAlpha2 keeps growing, but the overlay alpha is capped at 255.
         if(fadeAlpha2 > 255) {
            alpha = 255;
         } else {
            alpha = fadeAlpha2;
         }

         drawSegment(0, 0, 400, 240, alpha, 0);
         GameCanvas.log(new StringBuffer().append("transparency_alpha").append(alpha).toString());
      }

      ++introFrames;
      canvas.drawButton(GameCanvas.graphics, sprites[40], 26, 27, 380, 220, 0, -6, 0, 0, true);
      if(GameCanvas.isKeyPressed(DisplayConstants.ID ? 19 : 18)) {
         SoundManager.play(12, 1, 1);
         fadeAlpha = 0;
         finished = true;
      } else {
         int limit;
         if(layoutMode == 4) {
            limit = -200;
         } else {
            limit = 0;
         }

         int alpha = fadeAlpha2;
         // The intro ends once fadeAlpha2 exceeds 240, or 40 in layout 4.
         limit += 240;
         if(alpha > limit) {
            fadeAlpha = 0;
            finished = true;
         }
      }

      return finished;
   }

   /**
    * The white fade has two thresholds, 30 ticks and 75 ticks; each check requires
    * whiteFadeActive.
    */
   static final boolean isWhiteFadeHalf() {
      return whiteFadeActive && whiteFadeTimer >= 30;
   }

   static final boolean isWhiteFadeFull() {
      return whiteFadeActive && whiteFadeTimer >= 75;
   }

   /**
    * Draws first, then advances the timer up to 75. The call after it reaches 75 clears
    * whiteFadeActive, so tick 75 is still drawn once.
    */
   static final void tickWhiteFade() {
      drawWhiteFade();
      if(whiteFadeActive && whiteFadeTimer < 75) {
         ++whiteFadeTimer;
      } else if(whiteFadeActive) {
         whiteFadeActive = false;
      }
   }

   /**
    * Below 30 ticks the overlay alpha ramps as timer * 255 / 30, so tick 15 gives 127. From 30 to
    * 74 the area is filled with colour 0. After tick 30 it also shows the 1-based stage number,
    * the quoted track name and a number taken from column 6 of the stage's vehicle row in
    * vehicleInfo.
    */
   static final void drawWhiteFade() {
      boolean showPrompt = false;
      if(whiteFadeActive && whiteFadeTimer > 0) {
         if(!isWhiteFadeHalf()) {
            int alpha;
            if(whiteFadeTimer >= 30) {
               alpha = 255;
            } else {
               alpha = whiteFadeTimer * 255 / 30;
            }

            drawRectOffset(0, 0, 400, 240);
            drawSegment(0, 0, 400, 240, alpha, 0);
            GameCanvas.log(new StringBuffer().append("Fading white screen :: transparency_alpha = ").append(alpha).toString());
         } else if(!isWhiteFadeFull()) {
            drawRectOffset(0, 0, 400, 240);
            GameCanvas.setFillColor(0);
            GameCanvas.fillArea(0, 0, 400, 240);
            if(whiteFadeTimer > 30) {
               String prefix = new StringBuffer().append(GameCanvas.getString(184)).append(" ").toString();
               String title = new StringBuffer().append(prefix).append(stageIndex + 1).toString();
               uiSprites[0].setPalette(0);
               drawStringAt(title, 0, 200, 80, 17);
            }

            if(whiteFadeTimer > 30) {
               String trackName = new StringBuffer().append("\"").append(GameCanvas.getString(trackNameIds[trackIndex])).append("\"").toString();
               uiSprites[0].setPalette(0);
               drawText(GameCanvas.graphics, trackName, 0, 200, 115, 387, 90, 17);
               int vehicle = stageLayout[stageIndex][0];
               drawNumber(vehicleInfo[vehicle][6], 0, 200, 195, 17);
            }
         }

         // drawMessage runs for every active tick above zero, including tick 75, when neither
         // branch draws.
         drawMessage(5, !DisplayConstants.ID ? true : showPrompt);
      }
   }
}
