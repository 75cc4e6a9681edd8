package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class GameScreen extends GameLoop
  implements Updatable, PlaybackControl
{
  static int fadeState;
  static int translateX;
  private static short actorCount;
  static short[] circuitLength;
  static int pendingEvent;
  private static short[] nodeBuffer;
  private static boolean metricUnits;
  private static int cameraAngle;
  private static int cachedSin;
  private static int cachedCos;
  private static int offsetX;
  private static int offsetY;
  private static int depthBase;
  static boolean followHidden;
  private static int heightOffset;
  private static byte[][] tileData;
  private static int[] baseIndex;
  private static int[] baseX2;
  private static int[] baseY2;
  private static int[] baseZ;
  private static int[] statTableO;
  private static int[] depthScales;
  private static int[] statTableQ;
  private static Racer[][] slotActors;
  private static Racer[] actorList;
  static Racer player;
  static MusicPlayer dialog;
  private static int markerFlag;
  private static int difficulty;
  private static int hasSpecial;
  private static byte[] streamData;
  private static int readPos;
  private static int readLimit;
  static int clipX2;
  static int horizonY;
  static int clipY2;
  private static boolean[] bonusFlags;
  static int cameraMode;
  static int circuitIndex;
  static int cameraOffset2;
  static int activeSlot;
  static int frameStep;
  static int translateY;
  private static final byte[] shiftTable;

  // Projects the racer into screen space and, if requested, inserts it into the depth-sorted draw lists.
  private static boolean projectSprite(Racer r, int dist, int yOffset, int scale, boolean addToList)
  {
    int y = r.age;

    if ((r.kind2 != 0) && (player.trackPos >= circuitLength[player.trackIndex]) && (cameraMode < 0))
    {
      int slot = cameraMode >= 0 ? 1 : 0;
      // Shift binds looser than + and -, so the whole sum is shifted: dist 2, base 5, length 6
      // gives (2+5-6)<<11 = 2048.
      int through = dist + baseIndex[slot] - circuitLength[player.trackIndex] << 11;
      through += -heightOffset;
      int orient = cameraAngle;
      int dir = 0;
      int dx = 0;

      // Any facing outside 0 to 3 leaves dir and dx at 0, so both rotated coordinates come out 0.
      switch (player.facing)
      {
      case 0:
        dir = sinFixed(orient - 512);
        dx = sinTableLookup(orient - 512);
        break;
      case 1:
        dir = cachedSin;
        dx = cachedCos;
        break;
      case 2:
        dir = sinFixed(orient + 512);
        dx = sinTableLookup(orient + 512);
        break;
      case 3:
        dir = sinFixed(orient + 1024);
        dx = sinTableLookup(orient + 1024);
        break;
      }

      through += scale;
      int n = roundFixed(through * dir + yOffset * dx);
      int t = roundFixed(through * dx - yOffset * dir);
      int d = n - offsetX;
      int h = t - offsetY;
      int u = y - depthBase;
      // A depth at or below zero is not drawn, which also keeps the divisions below from dividing
      // by zero.
      if (h <= 0) {
        return false;
      }
      r.screenX = (427 + d * translateX / h);
      r.screenY = (horizonY - u * translateX / h);
      r.stageIndex = toFixed(850) / h;
      r.baseY = r.screenY;
    } else {
      // The per-distance tables are only read for dist 0 to 8.
      if ((dist >= 9) || (dist < 0))
      {
        return false;
      }

      int s = baseY2[dist] + roundFixed(depthScales[dist] * scale);
      // Same guard as above: no projection when the depth is zero or negative.
      if (s <= 0) {
        return false;
      }
      int sx = roundFixed(statTableO[dist] * scale) + yOffset + baseX2[dist];
      int sy = roundFixed(statTableQ[dist] * scale) + baseZ[dist];
      r.screenX = (427 + sx * translateX / s);
      r.baseY = (horizonY - sy * translateX / s);
      r.screenY = (y == 0 ? r.baseY : horizonY - (y + sy) * translateX / s);
      r.stageIndex = (toFixed(850) / s);
    }

    if (addToList)
    {
      // The draw key is clamped so these actors never sort past 4608.
      if ((r.kind2 != 0) && (r.stageIndex > 4608))
      {
        r.stageIndex = 4608;
      }

      if ((dist >= 0) && (dist < nodeBuffer.length) && (r.kind2 != 0))
      {
        int n = nodeBuffer[dist];
        Racer[] curList = slotActors[dist];
        // When the slot list is full the racer is not listed, yet the method still returns true.
        if (n < curList.length)
        {
          int idx = 0;

          // Stopping only at a strictly larger key keeps the list ascending and places new equal
          // keys after older ones.
          while ((idx < n) && (curList[idx].stageIndex <= r.stageIndex)) {
            idx++;
          }

          for (int j = n; j > idx; j--) {
            curList[j] = curList[(j - 1)];
          }

          curList[idx] = r;
          nodeBuffer[dist] = (short)(nodeBuffer[dist] + 1);
        }
      }
      else
      {
        int idx = 0;

        while ((idx < actorCount) && (actorList[idx].stageIndex <= r.stageIndex)) {
          idx++;
        }

        // No capacity check here: actorList must have room at index actorCount.
        for (int j = actorCount; j > idx; j--) {
          actorList[j] = actorList[(j - 1)];
        }

        actorList[idx] = r;
        actorCount = (short)(actorCount + 1);
      }
    }

    return true;
  }

  private static int[] readIndexTable(byte[] data, int pos, boolean decrypt)
  {
    int len = data.length - pos;
    streamData = data;
    readPos = pos;
    readLimit = (len + pos);
    ensureAvailable(1);
    // The count is one unsigned byte, so a table holds 0 to 255 entries.
    int count = streamData[(readPos++)] & 0xFF;
    int[] table = new int[count];
    for (int i = 0; i < count; i++)
    {
      ensureAvailable(2);
      int value = 0;
      for (int j = 0; j < 2; j++)
      {
        value |= (streamData[(readPos++)] & 0xFF) << shiftTable[j];
      }
      table[i] = value;
    }
    if (1 != 0)
    {
      // Every third entry indexes bonusFlags and must be below its length.
      for (int i = 0; i < count; i += 3) {
        bonusFlags[table[i]] = true;
      }
    }
    streamData = null;
    return table;
  }

  private static void clearTask()
  {
    dialog = null;
  }

  private static boolean hasMarker(int levelIndex)
  {
    boolean returnValue = false;
    for (int i = 0; i < tileData[levelIndex].length; i++)
    {
      if (tileData[levelIndex][i] == 99)
      {
        markerFlag = (hasSpecial = 1);
        returnValue = true;

        break;
      }
    }

    return returnValue;
  }

  static final boolean isLoaded()
  {
    return (dialog == null) || (dialog.isDone());
  }

  private static boolean readLevelIndex(int levelIndex)
  {
    byte level = 0;
    for (int i = 0; i < tileData[levelIndex].length; i++)
    {
      // Bytes are signed, so negative values also qualify; the last one found wins.
      if (tileData[levelIndex][i] <= 5)
      {
        level = tileData[levelIndex][i];
      }
    }

    boolean returnValue;
    // A level of 0 returns false and leaves difficulty unchanged.
    if (level != 0)
    {
      difficulty = level;

      returnValue = true;
    }
    else {
      returnValue = false;
    }

    return returnValue;
  }

  // Converts metres to feet unless metric units are in use.
  private static int scaleCoord(int c)
  {
    // 3937/1200 is about 3.28 feet per metre: 100 gives 328. c above about 545000 overflows int.
    return metricUnits ? c : c * 3937 / 1200;
  }
}
