package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class GameScreen extends GameLoop
  implements Updatable, PlaybackControl
{
  static int screenId;
  static short[] circuitLength;
  static byte[] dataBytes;
  static byte[][] frameData;
  static byte[] floorData;
  static byte[] columnData;
  static int viewMode;
  static short[] circuitStart;
  static int horizonY;
  static int cellSize;
  static int angleMax;
  static int camOffset;
  static int baseX;
  static boolean reverseTrack;
  static int camHeight;
  private static byte[] backup;
  static int trackHeight;
  static int currentCell;
  static int trackPosition;
  private static byte[] activeSegments;
  private static int dragState;
  private static int cameraTrackFull;
  private static int farLayerX;
  private static int headerVersion;
  private static int screenLeft;
  private static int nearLayerX;
  private static int bossFrame;
  private static int headerFlagsA;
  private static int screenRight;
  private static int edi;
  private static int busyFlag;
  private static int dropFlag;
  private static int altStripeColor;
  private static int segmentDepth;
  static Sprite[] sprites;
  private static int cameraAngle;
  private static int cameraShiftX;
  private static int cameraLap;
  private static int cameraAngle2;
  private static int skipSetThreshold;
  static byte laneCount;
  static short[][][] framesA;
  static short[][][] backSprites;
  private static short[][][] gridD;
  private static short[][][] backSprites2;
  private static int heightOffset;
  private static int[] byteIndexList;
  private static int[] rankSlots;
  static int[][] checkpoints;
  private static int[] indexTableKA;
  private static int[] heightTable2;
  private static int[][] sideColors;
  private static int[][] busyFlag2;
  private static byte[][] segmentStyles;
  static Racer player;
  private static Racer[] racers;
  static int fieldWidth;
  private static int scroll;
  private static int readPos2;
  private static int readLimit;
  public static EffectLayer effectLayer;
  static int trackId;
  static int cameraDist;
  static int cameraFrame;
  static int cameraMode;
  static int trackOffset;
  private static int[] markers;
  static int slot;
  private static int unitCount;
  static int checkpointSet;
  static int activePlayer;
  static boolean rankingFrozen;
  private static int randomSeedA;
  private static boolean backLayerPass;
  private static int initialDelay;
  private static boolean[] keyPressed;
  private static int[] basePositions;
  private static int queuedCount;
  private int[] queuedIds = new int[10];

  //Draw the status panel and move the shown value one step toward its target
  private static void animateScroll()
  {
    setClip(0, 0, 854, 480);
    if ((screenId < 45) || (screenId > 50)) {
      effectLayer.draw(GameLoop.graphics, sprites[40], 32, 34, 722, 340, 2, -1, 1, 0, true);
    }
    if (scroll > fieldWidth)
    {
      drawStatusBar(fieldWidth, 33);
      if ((scroll -= randomSeedA) < fieldWidth) {
        scroll = fieldWidth;
      }
    }
    else if (scroll < fieldWidth)
    {
      drawStatusBar(scroll, 33);
      if ((scroll += randomSeedA) > fieldWidth) {
        scroll = fieldWidth;
      }
    }
    else
    {
      drawStatusBar(fieldWidth, 33);
    }
  }
  
  /**
   * Only checks the bounds; readPos2 is not advanced here, so the caller moves it after reading.
   */
  private static void ensureAvailable(int count)
  {
    if (readPos2 + count > readLimit) {
      throw new RuntimeException("EOF");
    }
  }
  
  private static void drawSplash()
  {
    effectLayer.setup(0, 10, 10, 10, 10);
    effectLayer.draw(GameLoop.graphics, sprites[40], 37, 38, 200, 0, 0, -6, 0, 0, true);
    effectLayer.flush();
  }

  private static void ensureLoaded(int index)
  {
    if (!keyPressed[index])
    {
      setRace(initialDelay, index);
    }
  }
  
  private static int computeStat(int stat)
  {
    switch (stat)
    {
      case 9: 
        return 100 * (-byteIndexList[slot] * basePositions[9]) / 1000;
    case 10: 
        int s = basePositions[5];
        // Guards the division below, so a zero or negative basePositions[5] yields 0.
        if (s <= 0) {
            return 0;
        }
        // The >> 11 drops 11 fraction bits. For example, basePositions[6] = 4096 gives 40960 >> 11
        // = 20, and 18000 * 20 / 1200 = 300 when basePositions[5] is 1200.
        return 3600 * 5 * (basePositions[6] * 10 >> 11) / s;
    }
    return rewardFor(stat, basePositions[stat]);
  }
  
  private static void resetBuffer()
  {
    // Assigns the same array rather than a copy, so later writes through activeSegments also
    // change backup. backup must be non-null.
    activeSegments = backup;
    unitCount = backup.length;
    dragState = -1;
  }
  
  private static int scanWall()
  {
    int pos;
    // When facing back the position is mirrored along the circuit. With length 50 and posX 10 the
    // cell is 39.
    if (player.facingBack) {
      pos = circuitLength[player.trackIndex] - player.posX - 1;
    } else {
      pos = player.posX;
    }
    setCellCoords(player.trackIndex, pos);
    // Checks the cell two steps ahead in the direction of travel.
    setCellCoords(player.trackIndex, pos + (player.facingBack ? -2 : 2));
    return 76;
  }
  
  private void pushValue(int  nValue)
  {
    // No bounds check, so callers must push at most 10 values before queuedCount is reset.
    queuedIds[queuedCount] = nValue;
    queuedCount += 1;
  }
  
  //Compute camera position and background layer offsets for the player's segment
  private static void castRays()
  {
    cameraDist = (270 - (cameraFrame + 1));
    
    cameraLap = player.posX;
    // A negative offset wraps by one segment (2048 in 11-bit fixed point) and steps cameraLap back
    // one segment. For example, posY 500 with angleMax 100 gives -450, which becomes 1598.
    cameraAngle2 = (player.posY - (angleMax + 850));
    // Per-segment tables are read only while the player is inside the circuit. Outside it the
    // camera uses a flat, straight track.
    if ((cameraLap >= 0) && (cameraLap < circuitLength[player.trackIndex]))
    {
      //Offset before the segment start: step back to the previous segment
      if (cameraAngle2 < 0)
      {
        cameraAngle2 += 2048;
        cameraLap -= 1;
        if (cameraMode < 0)
        {
          cameraShiftX = ((-dataBytes[circuitStart[player.trackIndex] + player.posX] >> 11) - camOffset);
          cameraTrackFull = (player.posZ - roundFixed(sinFixed(cameraShiftX) << 11));
          cameraTrackFull -= roundFixed(sinFixed(cameraShiftX + dataBytes[circuitStart[player.trackIndex] + player.posX]) * player.posY);
        }
        else
        {
          cameraShiftX = (0 - camOffset);
          cameraTrackFull = (player.posZ - roundFixed(sinFixed(cameraShiftX) << 11));
          cameraTrackFull -= roundFixed(sinFixed(cameraShiftX) * player.posY);
        }
      }
      else if (cameraMode < 0)
      {
        cameraShiftX = ((dataBytes[circuitStart[player.trackIndex] + player.posX] << 11 >> 11) - camOffset);
        cameraTrackFull = (player.posZ - roundFixed(sinFixed(cameraShiftX) * player.posY));
      }
      else
      {
        cameraShiftX = (0 - camOffset);
        cameraTrackFull = (player.posZ - roundFixed(sinFixed(cameraShiftX) * player.posY));
      }
      cameraTrackFull += cellSize;
      
      // The & mask assumes GameLoop.angleSteps is a power of two, and both divisors here must be
      // non-zero. The % keeps the far layer within the 854-pixel screen width.
      farLayerX = ((((cameraAngle << 5) / edi & GameLoop.angleSteps - 1) * 854 >> 11) + 0) % 854;
      nearLayerX = (((cameraAngle << 5) / busyFlag & GameLoop.angleSteps - 1) * bossFrame >> 11) % bossFrame;

      horizonY = roundFixed(sinFixed(camHeight + (floorData[circuitStart[player.trackIndex] + player.posX] * player.posY >> 11)) << 11);
      screenLeft = (roundFixed(headerVersion * Viewport.scale) - cameraFrame);
      screenRight = (roundFixed(headerFlagsA * Viewport.scale) - cameraFrame);
    }
    else
    {
      if (cameraAngle2 < 0)
      {
        cameraAngle2 += 2048;
        cameraLap -= 1;
        cameraShiftX = (0 - camOffset);
        cameraTrackFull = (player.posZ - roundFixed(sinFixed(cameraShiftX) << 11));
        cameraTrackFull -= roundFixed(sinFixed(cameraShiftX) * player.posY);
      }
      else
      {
        cameraShiftX = (0 - camOffset);
        cameraTrackFull = (player.posZ - roundFixed(sinFixed(cameraShiftX) * player.posY));
      }
      farLayerX = ((((cameraAngle << 5) / edi & GameLoop.angleSteps - 1) * 854 >> 11) + 0) % 854;
      nearLayerX = (((cameraAngle << 5) / busyFlag & GameLoop.angleSteps - 1) * bossFrame >> 11) % bossFrame;
      
      horizonY = roundFixed(sinFixed(camHeight) << 11);
      screenLeft = (roundFixed(headerVersion * Viewport.scale) - cameraFrame);
      screenRight = (roundFixed(headerFlagsA * Viewport.scale) - cameraFrame);
    } 
  }
  
  //Bubble-sort the racers into race order and store each one's position
  private static void sortEntities()
  {
    // Ranking needs at least two racers and is skipped entirely while rankingFrozen is set.
    if ((racers != null) && (racers.length >= 2) && (!rankingFrozen) && (rankSlots != null) && (rankSlots.length > 0))
    {
      int segmentLength = checkpoints[checkpointSet].length;
      if (player.exitIndex < segmentLength)
        for (int i = 0; i < racers.length; i++) {
          for (int j = 0; j < racers.length - i - 1; j++) {
            // A racer whose exitIndex has reached the checkpoint count is never moved back by a
            // swap.
            if ((!racers[j].onLap
                || racers[j + 1].onLap && racers[j].segmentIndex > racers[j + 1].segmentIndex
                || racers[j + 1].onLap && racers[j].segmentIndex == racers[j + 1].segmentIndex && racers[j].posY < racers[j + 1].posY)
                && racers[j].exitIndex < segmentLength)
            {
              Racer temp = racers[j];
              racers[j] = racers[(j + 1)];
              racers[(j + 1)] = temp;
            }
          }
          // Positions are 1-based, and activePlayer receives the player's position.
          racers[i].lapIndex = (i + 1);
          if (racers[i] == player) {
            activePlayer = racers[i].lapIndex;
          }
        }
    }
  }
  
  static void clearMarkers()
  {
    skipSetThreshold = 0;
    for (int i = 0; i < markers.length; i++) {
      // -1 marks a segment slot as not yet recorded.
      markers[i] = -1;
    }
  }
  
  //Render the track segments around the player with their side walls and decorations
  static void drawColumns()
  {
    // Draws from two segments behind the player to nine ahead, twelve in all.
    int startPos = player.posX - 2;
    int endPos = player.posX + 10;
    int worldZ = 0;
    
    // Lowers the start height by the slopes of the segments behind, so the first drawn segment
    // joins the player's elevation.
    for (int p = startPos; p < player.posX; p++) {
      if ((p >= 0) && (p < circuitLength[player.trackIndex])) {
        worldZ -= roundFixed(sinFixed(floorData[(circuitStart[player.trackIndex] + p)]) << 11);
      }
    }
    int cross = (viewMode != 1) && (viewMode != 3) ? 0 : 1;
    for (int p = startPos; p < endPos; p++)
    {
      int curMarker;
      int nextBuf;
      int curBuf;
      // Segments before the start or past the end take their style and sprites from the 20-entry
      // row currentCell. curBuf is shifted by 20 when cross is 0.
      if (p < 0)
      {
        curBuf = player.facingBack ? -p - 1 : p + 20;
        curMarker = p + 20 + circuitLength[player.trackIndex];
        nextBuf = 0;
      }
      else
      {
        if (player.facingBack) {
          curBuf = 20 - (p - circuitLength[player.trackIndex]) - 1;
        } else {
          curBuf = p - circuitLength[player.trackIndex];
        }
        if (p >= circuitLength[player.trackIndex]) {
          // Past the end, lane data is clamped to the last circuit segment, and before the start
          // it is taken from segment 0.
          nextBuf = circuitLength[player.trackIndex] - 1;
          curMarker = p;
        } else {
          curMarker = p;
          nextBuf = p;
        }
      }
      
      // Bits 2-3 and 4-5 hold the number of closed lanes on the left and right. With baseX 1024
      // and laneCount 4, one closed lane insets that edge by 512.
      int leftLanes = columnData[circuitStart[player.trackIndex] + nextBuf] >> 2 & 3;
      int rightLanes = columnData[nextBuf + circuitStart[player.trackIndex]] >> 4 & 3;
      
      int leftInset = leftLanes * ((baseX << 1) / laneCount);
      int rightInset = rightLanes * ((baseX << 1) / laneCount);
      
      int left = -baseX + leftInset;
      int right = baseX - rightInset;
      
      if (cross == 0) {curBuf += 20;}
      int c;
      // Stripe colour alternates by segment parity, with the parity flipped when facing back or
      // before the start.
      if ((!player.facingBack && p >= 0 ? p % 2 : (p + 1) % 2) == 0) {
        c = dropFlag;
      } else {
        c = altStripeColor;
      }
      int el;
      if ((p >= 0) && (p < circuitLength[player.trackIndex])) {
        el = frameData[player.trackIndex][p] & 0xF;
      } else {
        el = segmentStyles[currentCell][curBuf] & 0xF;
      }
      
      int level = (!player.facingBack && p >= 0) ? (p + 1) & 1 : p & 1;
      // Side colours and widths swap when facing back, because left and right are mirrored.
      int clr0  = player.facingBack ? busyFlag2[el][level] : sideColors[el][level];
      int clr1  = player.facingBack ? sideColors[el][level] : busyFlag2[el][level];
      
      int pws0 = player.facingBack ? heightTable2[el] : indexTableKA[el];
      int pws1 = player.facingBack ? indexTableKA[el] : heightTable2[el];
      
      // Each segment is drawn as two road triangles plus two for each side strip.
      int z0 = -heightOffset - (circuitLength[player.trackIndex] << 11) + (p << 11);
      int z1 = segmentDepth + z0;
      
      int y0;
      if ((p >= 0) && (p < circuitLength[player.trackIndex])) {
        y0 = roundFixed(sinFixed(floorData[circuitStart[player.trackIndex] + p]) << 11);
      } else {
        y0 = 0;
      }
      
      // Even marker slots record skipSetThreshold before the back sprites and odd slots record it
      // after them. markers needs room for index 2 * (p + 20 + length) + 1.
      markers[(curMarker << 1)] = skipSetThreshold;
      
      drawTriangle(left, z0, worldZ, right, z1, worldZ + y0, left, z1, worldZ + y0, c, 514);
      drawTriangle(left, z0, worldZ, right, z0, worldZ, right, z1, worldZ + y0, c, 514);
      drawTriangle(left - pws0, z0, worldZ, left, z1, worldZ + y0, left - pws0, z1, worldZ + y0, clr0, 514);
      drawTriangle(left - pws0, z0, worldZ, left, z0, worldZ, left, z1, worldZ + y0, clr0, 514);
      drawTriangle(right + pws1, z0, worldZ, right + pws1, z1, worldZ + y0, right, z1, worldZ + y0, clr1, 514);
      drawTriangle(right + pws1, z0, worldZ, right, z1, worldZ + y0, right, z0, worldZ, clr1, 514);
      
      if ((p >= 0) && (p < circuitLength[player.trackIndex]))
      {
        backLayerPass = true;
        for (int i = 0; i < backSprites[player.trackIndex][p].length; i++) {
          drawCarModel(false, backSprites[player.trackIndex][p][i], frameData[player.trackIndex][p], p, leftInset, rightInset, true, 256, 0, -heightOffset - (circuitLength[player.trackIndex] << 11), worldZ,
              floorData[circuitStart[player.trackIndex] + p], true, false);
        }
        backLayerPass = false;
        markers[(curMarker << 1) + 1] = skipSetThreshold;
        for (int i = 0; i < framesA[player.trackIndex][p].length; i++) {
          drawCarModel(true, framesA[player.trackIndex][p][i], frameData[player.trackIndex][p], p, leftInset, rightInset, true, 256, 0, -heightOffset - (circuitLength[player.trackIndex] << 11), worldZ,
              floorData[circuitStart[player.trackIndex] + p], true, false);
        }
        // Height accumulates only inside the circuit, so segments outside it stay flat.
        worldZ += y0;
      }
      else
      {
        backLayerPass = true;
        for (int i = 0; i < backSprites2[currentCell][curBuf].length; i++) {
          // Segments outside the circuit draw their back sprites at scale 128 instead of 256.
          drawCarModel(false, backSprites2[currentCell][curBuf][i], -1, p, leftInset, rightInset, true, 128, 0, -heightOffset - (circuitLength[player.trackIndex] << 11), worldZ, 0, true,
              player.facingBack);
        }
        backLayerPass = false;
        markers[(curMarker << 1) + 1] = skipSetThreshold;
        for (int i = 0; i < gridD[currentCell][curBuf].length; i++) {
          drawCarModel(true, gridD[currentCell][curBuf][i], -1, p, leftInset, rightInset, true, 256, 0, -heightOffset - (circuitLength[player.trackIndex] << 11), worldZ, 0, true, player.facingBack);
        }
      }
    }
  }
}
