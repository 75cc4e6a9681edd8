/*
 * Runs the game's frame loop and supplies static services to the rest of the game: key state
 * tracking, frame timing, fixed-point math, drawing helpers and loading of packed resource
 * sections. Drawing helpers draw either to a Graphics object or, when
 * SpriteSheetRenderer.targetPixels is set, into that software pixel buffer. A thread started by
 * start2 keeps requesting repaints, and paint snapshots key state, computes the frame delta and
 * calls the subclass's update. Resources are read through one shared stream whose position is
 * tracked in readPos, so loadResource must run before loadSectionSize, readObjectAt, loadSection
 * or decodeSection, and sections flagged as compressed are LZMA-decoded into memory first. Draw
 * effects are chosen by bits in flagBits, with their settings in drawParams, which initState must
 * create before drawPixelsBlock or the effect setters are used.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

/**
 * Subclasses supply update(), which paint calls once per frame after setting graphics to that
 * frame's Graphics. Nearly all state is static and shared by every instance, and the constructor
 * stores the most recent one in instance.
 */
public abstract class GameLoop extends CanvasBase implements Runnable
{
  public GameLoop(Object hostObject, Object displayObject)
  {
    instance = this;
    // A runState of -1 lets start2 do its one-time setup. drawing stays true until run() begins,
    // so paint calls that arrive before the thread starts do nothing.
    runState = -1;
    drawing = true;
    host = (GameHost)hostObject;
    screenHolder = (DisplayHelper)displayObject;
    attachScreen();
    // findKeyIndex looks up a key code in keyCodeMap first and softKeyMap second. The mapped value
    // is an index into keyState and keyPending, which have keyCount (24) slots. The codes mapped
    // to 18 and 19 are at or above 18, so paint treats them as one-frame presses.
    softKeyMap = new Hashtable();
    keyCodeMap = new Hashtable();
    keyCodeMap.put(new Integer(48), new Integer(6));
    keyCodeMap.put(new Integer(49), new Integer(7));
    keyCodeMap.put(new Integer(50), new Integer(1));
    keyCodeMap.put(new Integer(51), new Integer(9));
    keyCodeMap.put(new Integer(52), new Integer(3));
    keyCodeMap.put(new Integer(53), new Integer(5));
    keyCodeMap.put(new Integer(54), new Integer(4));
    keyCodeMap.put(new Integer(55), new Integer(13));
    keyCodeMap.put(new Integer(56), new Integer(2));
    keyCodeMap.put(new Integer(57), new Integer(15));
    keyCodeMap.put(new Integer(35), new Integer(17));
    keyCodeMap.put(new Integer(42), new Integer(16));
    keyCodeMap.put(new Integer(-6), new Integer(18));
    keyCodeMap.put(new Integer(-7), new Integer(19));
    softKeyMap.put(new Integer(-5), new Integer(5));
    softKeyMap.put(new Integer(-1), new Integer(1));
    softKeyMap.put(new Integer(-2), new Integer(2));
    softKeyMap.put(new Integer(-3), new Integer(3));
    softKeyMap.put(new Integer(-4), new Integer(4));
    // Seeds both timestamps, so the first frame's delta and the first sleep in run() are measured
    // from construction.
    lastMillis = System.currentTimeMillis();
    lastTick = lastMillis;
  }

  // Range decoder: decodes one bit with the adaptive probability at the given index.
  private static int decodeBit(int index)
  {
    // Probabilities are 11-bit values from 0 to 2048, and bound splits the current range in
    // proportion to the chance of a 0. Example: a range of 2^32 - 1 and a probability of 1024 give
    // a bound of about half the range.
    long bound = (lzRange >> 11) * lzProbs[index];
    int bit;
    if (lzCode < bound)
    {
      lzRange = bound;
      // After a 0, the probability moves 1/32 of the way toward 2048, so 1024 becomes 1024 + (1024
      // >> 5) = 1056. The subtraction binds before the shift.
      lzProbs[index] += 2048 - lzProbs[index] >> 5;
      // Renormalization: once the range drops below 2^24, one more input byte is shifted into the
      // code, so the range keeps at least 24 significant bits.
      if (lzRange < 16777216L)
      {
        lzCode = (lzCode << 8 | 0xFF & lzInput[lzPos++]);
        lzRange <<= 8;
      }
      bit = 0;
    }
    else
    {
      lzRange -= bound;
      lzCode -= bound;
      // After a 1, the probability drops by 1/32 of itself, so 1024 becomes 992.
      lzProbs[index] -= lzProbs[index] >> 5;
      if (lzRange < 16777216L)
      {
        lzCode = (lzCode << 8 | 0xFF & lzInput[lzPos++]);
        lzRange <<= 8;
      }
      bit = 1;
    }
    return bit;
  }

  static final void setColor(int color)
  {
    graphics.setColor(color);
  }

  /**
   * Uses the String array built by buildStrings when it exists. Otherwise it decodes entry index
   * from stringData, between stringOffsets[index] and stringOffsets[index + 1]. An empty entry or
   * any exception gives null.
   */
  static String readString(int index)
  {
    String result;
    if (strings != null)
    {
      result = strings[index];
    }
    else
    {
      result = null;
      try
      {
        int length = stringOffsets[(index + 1)] - stringOffsets[index];
        if (length == 0) {
          result = null;
        } else if (!charsetName.equals("UTF-8")) {
          result = new String(stringData, stringOffsets[index], length, charsetName);
        } else {
          result = decodeUtf8(stringData, stringOffsets[index], length);
        }
      }
      catch (Exception e)
      {
      }
    }
    return result;
  }

  /**
   * Prepares fillImage, the 80 by 80 solid tile that drawClippedRect repeats, so it must run
   * before drawClippedRect. drawClippedRect draws whichever tile was built last.
   */
  public static void setFillColor(int color)
  {
    if ((color != fillColor) || (fillImage == null))
    {
      fillColor = color;
      // Reuses SpriteSheetRenderer.pixelBuffer when set, overwriting its first 6400 entries. The
      // 80x80 tile is rebuilt only on a new color or when none exists.
      fillPixels = SpriteSheetRenderer.pixelBuffer;
      if (fillPixels == null) {
        fillPixels = new int[6400];
      }
      for (int i = 6400; i > 0;) {
        fillPixels[(--i)] = color;
      }
      fillImage = createImage(fillPixels, 80, 80, true);
    }
  }

  /**
   * Resets one effect's parameter array to its starting values, so initState must have allocated
   * drawParams[effect] first. For effect 13, parameter 1 starts at 100, which getScaleX and
   * getScaleY read as "use the per-axis values 3 and 4", and those are also 100. Parameters 0 and
   * 2 start at -1, which leaves the caller's blend flag unchanged in resolveFlag and selects the
   * bottom-up path in drawPixelsBlock.
   */
  private static void setDefaults(int effect)
  {
    switch (effect)
    {
      case 10:
        drawParams[10][1] = 0;
        drawParams[10][2] = 40;
        drawParams[10][3] = 16777215;
        drawParams[10][4] = 0;
        drawParams[10][5] = 8;
        drawParams[10][0] = -1;
        break;
      case 13:
        drawParams[13][1] = 100;
        drawParams[13][2] = -1;
        drawParams[13][0] = -1;
        drawParams[13][3] = 100;
        drawParams[13][4] = 100;
        break;
      case 15:
        drawParams[15][0] = 0;
        drawParams[15][1] = -1;
        drawParams[15][2] = -1;
        drawParams[15][3] = -1;
        drawParams[15][4] = -1;
        drawParams[15][5] = -1;
        drawParams[15][6] = -1;
        break;
      default:
        break;
    }
  }

  // Enables the given effect bit.
  static final void setFlagBit(int bit)
  {
    flagBits |= 1 << bit;
    // Only bits 0 to 4 are mirrored in activeFlags; higher bits live only in flagBits, where
    // drawPixelsBlock tests them. Example: bit 2 sets 4 in both fields, while bit 13 sets 0x2000
    // in flagBits only.
    if (((1 << bit) & 0x1F) != 0) {
      activeFlags |= 1 << bit;
    }
  }

  static final void clearFlagBit(int bit)
  {
    flagBits &= ~(1 << bit);
    if (((1 << bit) & 0x1F) != 0) {
      activeFlags &= ~(1 << bit);
    }
  }

  static final boolean isFlagSet(int bit)
  {
    return (flagBits & 1 << bit) != 0;
  }

  /**
   * Called from the constructor, run() and resume(). It reselects this canvas only when another
   * displayable is current, so repeated calls leave the display unchanged.
   */
  private void attachScreen()
  {
    setFullScreenMode(true);
    if ((screenHolder != null) && (screenHolder.getCurrent() != this)) {
      screenHolder.setCurrent(this);
    }
  }

  /**
   * Sets a uniform scale percentage. Writing the same value to parameters 1, 3 and 4 of effect 13
   * means getScaleX and getScaleY return it whether or not it is 100. The scale is applied only
   * while flag bit 13 (0x2000) is set.
   */
  static final void setEffect(int percent)
  {
    setDrawParam(13, 1, percent);
    setDrawParam(13, 3, percent);
    setDrawParam(13, 4, percent);
  }

  /**
   * Clears both the per-frame snapshot and the pending counters, so a key held across this call
   * must produce a new press event to register again. resume() and the shakeTimer check in paint
   * use this to drop input.
   */
  public static void resetKeys()
  {
    int i;
    if ((keyState != null) && (keyPending != null))
    {
      i = 0;
      while (i < keyCount)
      {
        keyState[i] = 0;
        keyPending[i] = 0;
        i++;
      }
    }
  }

  static final int nextRandom()
  {
    return random.nextInt();
  }

  /**
   * Reads the current block's offset table: count + 1 little-endian 32-bit offsets, one per
   * section plus an end offset, so each section's size is the difference between neighbours. The
   * last block's section count comes from blockEnd. Example: blockOffsets {0, 50} and blockEnd 80
   * give block 1 thirty sections and 31 offsets.
   */
  private static void readBlockTable()
  {
    int count;
    if (currentBlock == blockCount - 1) {
      count = blockEnd - blockOffsets[currentBlock];
    } else {
      count = blockOffsets[(currentBlock + 1)] - blockOffsets[currentBlock];
    }
    softBuffer = new int[count + 1];
    int i = 0;
    while (i < count + 1)
    {
      softBuffer[i] = ((readByte() & 0xFF) | ((readByte() & 0xFF) << 8) | ((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 24));
      i++;
    }
  }

  /**
   * Closes the current stream and resets readPos to 0. When loadMode is 3, the cached byte array
   * is released too, so it must be set again before that mode reads.
   */
  static final void closeStream()
  {
    closeDataStream();
    if (loadMode == 3) {
      cachedData = null;
    }
    System.gc();
  }

  private static final void closeDataStream()
  {
    if (dataStream != null)
    {
      try
      {
        dataStream.close();
      }
      catch (Exception e) {}
      dataStream = null;
    }
    readPos = 0;
  }

  /**
   * Returns -1 at end of stream and 0 if the read throws, but counts every call in readPos. This
   * keeps the position that loadSectionSize seeks from in step with the number of calls made.
   */
  static int readByte()
  {
    int value = 0;
    try
    {
      value = dataStream.read();
    }
    catch (Exception e) {}
    readPos += 1;
    return value;
  }

  /**
   * Reads a little-endian unsigned 16-bit value; bytes 0x34 then 0x12 give 0x1234.
   */
  private static int readShort()
  {
    return readByte() & 0xFF | (readByte() & 0xFF) << 8;
  }

  static final int getScreenWidth()
  {
    return screenWidth;
  }

  static final int getScreenHeight()
  {
    return screenHeight;
  }

  static final void collectGarbage()
  {
    System.gc();
  }

  static final int getCurrentClipX()
  {
    return getClipX(graphics);
  }

  static final int getCurrentClipY()
  {
    return getClipY(graphics);
  }

  static final int getCurrentClipWidth()
  {
    return getClipWidth(graphics);
  }

  static final int getCurrentClipHeight()
  {
    return getClipHeight(graphics);
  }

  /**
   * Must run while stringOffsets and stringData are filled and strings is null, because readString
   * decodes raw data only when no array exists. Afterwards the raw buffers are dropped and every
   * lookup uses the array.
   */
  private static void buildStrings()
  {
    String[] table = new String[stringCount];
    int i = 0;
    while (i < stringCount)
    {
      table[i] = readString(i);
      i += 1;
    }
    strings = table;
    stringOffsets = null;
    stringData = null;
    System.gc();
  }

  /**
   * Clears both the decoded array and the raw table. loadSection calls this first, so the next
   * buildStrings decodes the newly read section.
   */
  static void releaseStrings()
  {
    int i;
    if (strings != null)
    {
      i = 0;
      while (i < stringCount)
      {
        strings[i] = null;
        i++;
      }
      strings = null;
    }
    stringOffsets = null;
    stringData = null;
    stringCount = 0;
  }

  private static void closePacked()
  {
    if (packedFile != null)
    {
      try
      {
        if (false) {
          throw (GameException)null;
        }
        packedFile.close();
      }
      catch (GameException e) {}
      packedFile = null;
    }
  }

  /**
   * Loops until length bytes have arrived and stops on an exception. It returns length and adds
   * length to bytesRead whether or not every byte was read. readPos is not advanced here, so
   * decodeSection adds the size itself.
   */
  private static int readFully(InputStream in, byte[] buffer, int offset, int length)
  {
    int read = 0;
    int pos = 0;
    int remaining = length;
    while (remaining > 0) {
      try
      {
        read = in.read(buffer, pos, remaining);
        remaining -= read;
        pos += read;
      }
      catch (Exception e) {
        break;
      }
    }
    bytesRead += length;
    return length;
  }

  // Fills the columns startX..endX of a block with texture columns stretched between the top and bottom edges.
  private static int drawPixelsSetup(int[] target, int[] source, int stride, int rows, int srcWidth, int srcHeight, int srcXFixed, int startX, int endX, int minY, int maxY, int topFixed, int bottomFixed, int srcXStep, int topStep, int bottomStep)
  {
    // Fixed-point values here use 12 fractional bits. target is a row-major block stride entries
    // wide and rows tall, covering screen rows minY to maxY; column x - startX starts at that
    // offset, and each step down adds stride.
    int srcIndex = srcXFixed >> 12;
    int top = roundFixed(topFixed);
    int bottom = roundFixed(bottomFixed);
    int x = startX;
    while (x < endX)
    {
      if ((bottom >= minY) && (top < maxY))
      {
        int pos = x - startX;
        // Rows between minY and the column's top edge are set to 0, so the block stays transparent
        // above the texture. The second loop does the same upward from the bottom row.
        int k = top - minY - 1;
        while (k >= 0)
        {
          target[pos] = 0;
          pos += stride;
          k--;
        }
        pos = (rows - 1) * stride + x - startX;
        k = maxY - bottom - 1;
        while (k >= 0)
        {
          target[pos] = 0;
          pos -= stride;
          k--;
        }
        if (top < bottom)
        {
          pos = x - startX;
          // vStep is source rows per screen row in 20.12 fixed point. Example: a 64-row texture
          // stretched over 128 pixels gives (64 << 12) / 128 = 2048, half a texel per pixel.
          int vStep = (srcHeight << 12) / (bottom - top);
          int v;
          // When the top edge is above the block, sampling starts as far down the texture as the
          // skipped rows would have reached.
          if (top < minY)
          {
            v = vStep * (minY - top) + 0;
            top = minY;
          }
          else
          {
            pos += (top - minY) * stride;
            v = 0;
          }
          if (bottom > maxY) {
            bottom = maxY;
          }
          int color = source[srcIndex];
          int row = 0;
          for (;top < bottom; top++)
          {
            int newRow = v >> 12;
            // srcIndex moves down the current source column by whole rows, so only the change in
            // row is added instead of recomputing from the column start.
            if (row != newRow)
            {
              srcIndex += (newRow - row) * srcWidth;
              color = source[srcIndex];
              row = newRow;
            }
            target[pos] = color;
            pos += stride;
            v += vStep;
          }
        }
        topFixed += topStep;
        bottomFixed += bottomStep;
        srcXFixed += srcXStep;
        top = topFixed >> 12;
        bottom = bottomFixed >> 12;
        srcIndex = srcXFixed >> 12;
        // The source column is clamped to the texture, so rounding in srcXStep cannot read outside
        // it.
        if (srcIndex < 0)
        {
          srcIndex = 0;
          srcXFixed = 0;
        }
        else if (srcIndex >= srcWidth)
        {
          srcIndex = srcWidth - 1;
          srcXFixed = srcIndex << 12;
        }
      }
      x++;
    }
    // The position is returned so the next block continues sampling where this one stopped.
    return srcXFixed;
  }

  public static final Graphics createGraphics(GameImage image)
  {
    return image.getGraphics();
  }

  static final GameImage createImage(int[] rgb, int width, int height, boolean alpha)
  {
    return GameImage.createRGBImage(rgb, width, height, alpha);
  }

  public static final InputStream openResource(Class cls, String name)
  {
    return AppConfig.getResourceAsStream(name);
  }

  // Header byte: bits 4-7 element format, bit 3 wide count, bits 0-2 array type.
  private static Object readObject(InputStream in)
  {
    Object result = null;
    try
    {
      int header = readUnsignedByte(in);
      int format = header >> 4;
      int type = header & 0x7;
      // The count is one byte, or two little-endian bytes when bit 3 is set, so an array holds at
      // most 255 or 65535 elements. Example: header 0x2A means format 2, a wide count and type 2,
      // which gives an int[] with four bytes per element.
      int count = (header & 0x8) != 0 ? readUnsignedShort(in) : readUnsignedByte(in);
      switch (type)
      {
        case 0:
          byte[] bytes = new byte[count];
          result = bytes;
          for (int i = 0; i < count; i++) {
            bytes[i] = ((byte)readUnsignedByte(in));
          }
          break;
        case 1:
          short[] shorts = new short[count];
          result = shorts;
          // Narrow formats are sign-extended, so format 0 stores each short as one signed byte.
          if (format == 0)
            for (int i = 0; i < count; i++)
              shorts[i] = ((byte)readUnsignedByte(in));
          else
            for (int i = 0; i < count; i++)
              shorts[i] = ((short)readUnsignedShort(in));
          break;
        case 2:
          int[] ints = new int[count];
          result = ints;
          if (format == 0)
            for (int i = 0; i < count; i++)
              ints[i] = ((byte)readUnsignedByte(in));
          else if (format == 1)
            for (int i = 0; i < count; i++)
              ints[i] = ((short)readUnsignedShort(in));
          else
            for (int i = 0; i < count; i++)
              ints[i] = readInt(in);
          break;
        // Types 3 to 7 are nested arrays. The low two bits pick byte, short or int elements,
        // format 2 gives a two-dimensional array and any other format a three-dimensional one.
        // Each element is read recursively with its own header.
        default:
          Object[] array;
          switch (type & 0x3)
          {
            case 0:
              array = format == 2 ? new byte[count][] : new byte[count][][];
              result = array;
              break;
            case 1:
              array = format == 2 ? new short[count][] : new short[count][][];
              result = array;
              break;
            default:
              array = format == 2 ? new int[count][] : new int[count][][];
              result = array;
          }
          for (int i = 0; i < count; i++) {
            array[i] = readObject(in);
          }
      }
    }
    catch (Exception e)
    {
      // Any exception makes the whole result null. This includes an ArrayStoreException when a
      // nested element's type does not match the array.
      result = null;
    }
    return result;
  }

  static final void setClip(int x, int y, int width, int height)
  {
    setClipRect(graphics, x, y, width, height);
  }

  static final void drawRegion(int x1, int y1, int x2, int y2, int x3, int y3)
  {
    fillRegionOutline(graphics, x1, y1, x2, y2, x3, y3);
  }

  private static void setRgbColor(Graphics g, int red, int green, int blue)
  {
    g.setColor(red << 16 | green << 8 | blue);
  }

  /**
   * In software mode the clip is stored as x, y, width and height. Converting width and height to
   * right and bottom edges first lets the intersection take the maximum of the left and top edges
   * and the minimum of the right and bottom edges. Example: a clip of 0,0,100,100 intersected with
   * 50,20,100,30 gives 50,20,50,30.
   */
  static final void intersectClip(Graphics g, int x, int y, int width, int height)
  {
    if (SpriteSheetRenderer.targetPixels != null)
    {
      SpriteSheetRenderer.clipWidth += SpriteSheetRenderer.clipX;
      SpriteSheetRenderer.clipHeight += SpriteSheetRenderer.clipY;
      int right = width + x;
      int bottom = height + y;
      SpriteSheetRenderer.clipX = (SpriteSheetRenderer.clipX > x ? SpriteSheetRenderer.clipX : x);
      SpriteSheetRenderer.clipY = (SpriteSheetRenderer.clipY > y ? SpriteSheetRenderer.clipY : y);
      SpriteSheetRenderer.clipWidth = (SpriteSheetRenderer.clipWidth < right ? SpriteSheetRenderer.clipWidth : right);
      SpriteSheetRenderer.clipHeight = (SpriteSheetRenderer.clipHeight < bottom ? SpriteSheetRenderer.clipHeight : bottom);
      SpriteSheetRenderer.clipWidth -= SpriteSheetRenderer.clipX;
      SpriteSheetRenderer.clipHeight -= SpriteSheetRenderer.clipY;
    }
    else
    {
      g.clipRect(x, y, width, height);
    }
  }

  static final void drawRoundRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight)
  {
    g.drawRoundRect(x, y, width, height, 5, 5);
  }

  /**
   * Interpolates each channel in 16.16 fixed point and draws one line per column or row. Direction
   * 4 starts at the right edge and moves left, 8 goes left to right, 16 goes bottom to top and 32
   * goes top to bottom, with startColor on the first line drawn. Example: red going from 0 to 255
   * over 256 columns gives a step of (255 << 16) / 255 = 65536, one level per column.
   */
  public static void drawGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor, int direction)
  {
    int red = startColor >> 16 & 0xFF;
    int green = startColor >> 8 & 0xFF;
    int blue = startColor & 0xFF;
    int deltaRed = (endColor >> 16 & 0xFF) - red;
    int deltaGreen = (endColor >> 8 & 0xFF) - green;
    int deltaBlue = (endColor & 0xFF) - blue;
    int right = width + x - 1;
    int bottom = height + y - 1;
    int redFixed = red << 16;
    int greenFixed = green << 16;
    int blueFixed = blue << 16;
    if (direction == 4)
    {
      int steps = right - x;
      int stepRed = (deltaRed << 16) / steps;
      int stepGreen = (deltaGreen << 16) / steps;
      int stepBlue = (deltaBlue << 16) / steps;
      for (; right >= x; right--)
      {
        setRgbColor(g, redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
        // fillClipRect draws a line between two points, here a vertical line spanning the
        // rectangle's height.
        fillClipRect(g, right, y, right, bottom);
        redFixed += stepRed;
        greenFixed += stepGreen;
        blueFixed += stepBlue;
      }
    }
    else if (direction == 8)
    {
      int steps = right - x;
      int stepRed = (deltaRed << 16) / steps;
      int stepGreen = (deltaGreen << 16) / steps;
      int stepBlue = (deltaBlue << 16) / steps;
      for (; x <= right; x++)
      {
        setRgbColor(g, redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
        fillClipRect(g, x, y, x, bottom);
        redFixed += stepRed;
        greenFixed += stepGreen;
        blueFixed += stepBlue;
      }
    }
    else if (direction == 16)
    {
      int steps = bottom - y;
      int stepRed = (deltaRed << 16) / steps;
      int stepGreen = (deltaGreen << 16) / steps;
      int stepBlue = (deltaBlue << 16) / steps;
      for (; bottom >= y; bottom--)
      {
        setRgbColor(g, redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
        fillClipRect(g, x, bottom, right, bottom);
        redFixed += stepRed;
        greenFixed += stepGreen;
        blueFixed += stepBlue;
      }
    }
    else if (direction == 32)
    {
      int steps = bottom - y;
      int stepRed = (deltaRed << 16) / steps;
      int stepGreen = (deltaGreen << 16) / steps;
      int stepBlue = (deltaBlue << 16) / steps;
      for (; y <= bottom; y++)
      {
        setRgbColor(g, redFixed >> 16, greenFixed >> 16, blueFixed >> 16);
        fillClipRect(g, x, y, right, y);
        redFixed += stepRed;
        greenFixed += stepGreen;
        blueFixed += stepBlue;
      }
    }
  }

  // The image is always placed at its top-left corner.
  static final void drawImage(Graphics g, GameImage image, int x, int y, int anchor)
  {
    // In software mode the image is copied through the shared work buffer in horizontal strips as
    // tall as the buffer allows. Example: an 8192-entry buffer and a width of 100 give strips of
    // 81 rows. The loop ends when the strip height reaches 0, which happens after the last strip,
    // or at once if the buffer is narrower than the image.
    if (SpriteSheetRenderer.targetPixels != null)
    {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] buffer = SpriteSheetRenderer.getWorkBuffer(null);
      int rows = buffer.length / width;
      int row = 0;
      while (rows != 0)
      {
        // The last strip is cut down to the rows that remain.
        if (rows >= height - row) {
          rows = height - row;
        }
        drawImagePixels(image, buffer, 0, width, 0, row, width, rows);
        drawPixelsPlain(g, buffer, 0, width, x, y + row, width, rows, false);
        row += rows;
      }
    }
    else
    {
      try
      {
        g.drawImage(image, x, y, 20);
      }
      catch (Exception e)
      {
      }
    }
  }

  static final void drawPixelsPlain(Graphics g, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean alpha)
  {
    drawPixelsAt(g, pixels, offset, scanLength, x, y, width, height, alpha, true, 0);
  }

  static final void drawPixelsAt(Graphics g, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean alpha, boolean colorKey, int transform)
  {
    drawPixelsFull(g, pixels, offset, scanLength, x, y, width, height, alpha, colorKey, transform, -1, true);
  }

  /**
   * In software mode, blitTexture takes a blend mode: 3 with blendAlpha when blendAlpha is not
   * negative, otherwise 2 for alpha with a color key, 1 for alpha only and 0 for opaque. On a
   * Graphics target, a non-zero transform is first applied by transformPixels, and the result goes
   * to drawRGB.
   */
  static final void drawPixelsFull(Graphics g, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean alpha, boolean colorKey, int transform, int blendAlpha, boolean immediate)
  {
    if (SpriteSheetRenderer.targetPixels != null)
    {
      if (blendAlpha >= 0) {
        SpriteSheetRenderer.blitTexture(SpriteSheetRenderer.targetPixels, SpriteSheetRenderer.lastWidth, SpriteSheetRenderer.lastHeight, SpriteSheetRenderer.clipMode, x, y, pixels, width, height, 3, transform, blendAlpha);
      } else {
        SpriteSheetRenderer.blitTexture(SpriteSheetRenderer.targetPixels, SpriteSheetRenderer.lastWidth, SpriteSheetRenderer.lastHeight, SpriteSheetRenderer.clipMode, x, y, pixels, width, height, alpha ? colorKey ? 2 : 1 : 0, transform, -1);
      }
    }
    else
    {
      int drawHeight;
      int drawScan;
      int[] data;
      // The 0x4 bit of transform swaps the axes, so the drawn width becomes the original height
      // and the drawn height the original width. Without that bit the dimensions stay as given.
      // The locals are reused, so height ends up holding the drawn width.
      if (transform != 0)
      {
        if ((transform & 0x4) != 0)
        {
          drawScan = height;
          drawHeight = width;
        }
        else
        {
          drawScan = scanLength;
          drawHeight = 0;
          scanLength = height;
          height = width;
        }
        data = SpriteSheetRenderer.transformPixels(pixels, height, scanLength, transform);
        if ((transform & 0x4) == 0) {
          drawHeight = scanLength;
        }
      }
      else
      {
        drawHeight = height;
        height = width;
        drawScan = scanLength;
        data = pixels;
      }
      g.drawRGB(data, offset, drawScan, x, y, height, drawHeight, alpha);
    }
  }

  public static final void drawImagePixels(GameImage image, int[] buffer, int offset, int scanLength, int x, int y, int width, int height)
  {
    image.getRGB(buffer, offset, scanLength, x, y, width, height);
  }

  static void arrayCopy(Object src, int srcPos, Object dest, int destPos, int length)
  {
    System.arraycopy(src, srcPos, dest, destPos, length);
  }

  /**
   * Stores data as record 1 of the named store: an existing record 1 is overwritten, and an empty
   * store has the data appended. Errors are swallowed and the store is closed in every case.
   * readPacked reads the same record back.
   */
  static void writeEntry(String name, byte[] data)
  {
    int length = data.length;
    try
    {
      openPacked(name);
      if (packedFile.getSize() > 0) {
        packedFile.writeRecord(1, data, 0, length);
      } else {
        packedFile.appendRecord(data, 0, length);
      }
    }
    catch (GameException e) {
    }
    closePacked();
  }

  /**
   * Loads a string-table section. The resource is opened or reused and the section positioned, and
   * a compressed section is decoded to memory before readSection parses it; buildStrings then
   * turns it into Strings. releaseStrings must come first, so that buildStrings reads the new raw
   * data.
   */
  static void loadSection(String name, int index)
  {
    releaseStrings();
    loadResource(name);
    loadSectionSize(index);
    if (longLength)
    {
      byte[] data = decodeSection(index);
      readSection(new ByteArrayInputStream(data));
    }
    else
    {
      readSection(dataStream);
    }
    closeStream();
    buildStrings();
  }

  /**
   * Reads section 0 as the table used by sinTableLookup, then reads section 1 and drops the
   * result, which leaves the stream past it. This must run before any angle function is used.
   */
  static void loadBlock(String name, int unusedA, int unusedB)
  {
    loadResource(name);
    sineTable = ((int[])readObjectAt(0));
    readObjectAt(1);
    closeStream();
  }

  /**
   * Replaces any existing mapping for keyCode in keyCodeMap. findKeyIndex checks keyCodeMap first,
   * so a mapping here also overrides one for the same code in softKeyMap.
   */
  public static void setKeyMapping(boolean softKey, int keyCode, int action)
  {
    Integer key = new Integer(keyCode);
    Hashtable map = keyCodeMap;
    if ((Integer)map.get(key) != null) {
      map.remove(key);
    }
    map.put(key, new Integer(action));
  }

  /**
   * Lets an effect parameter override the caller's flag: mode 1 forces false, mode 2 forces true,
   * and any other value, such as the default -1, keeps the caller's value.
   */
  private static final boolean resolveFlag(boolean value, int mode)
  {
    if (mode == 1) {
      value = false;
    } else if (mode == 2) {
      value = true;
    }
    return value;
  }

  /**
   * Reads width by height pixels from the image's top-left corner into the shared work buffer,
   * then passes them to drawPixelsBlock. The buffer must hold width * height entries.
   */
  static final int[] drawPixels(Graphics g, GameImage image, int x, int y, int width, int height, int transform, boolean processAlpha, boolean blend)
  {
    int[] buffer = SpriteSheetRenderer.getWorkBuffer(null);
    drawImagePixels(image, buffer, 0, width, 0, 0, width, height);
    return drawPixelsBlock(g, buffer, x, y, width, height, transform, processAlpha, blend);
  }

  /**
   * Draws a pixel block with the effect that flagBits picks: bit 13 (0x2000) scales, bit 10
   * (0x400) adds applyShadow's highlight band, and bit 15 with drawParams[15][0] equal to 2 draws
   * a perspective quad. In every other case nothing is drawn. The method returns null except after
   * applyShadow, which returns the band pixels. transX and transY record the block size after any
   * axis swap.
   */
  static final int[] drawPixelsBlock(Graphics g, int[] pixels, int x, int y, int width, int height, int transform, boolean processAlpha, boolean blend)
  {
    lastFlip = processAlpha;
    transX = width;
    transY = height;
    int[] source;
    // When any of bits 9, 10, 12 or 14 is set, the pixels are transformed first, and the 0x4
    // transform bit swaps width and height.
    if ((flagBits & 0x5600) != 0)
    {
      if ((transform & 0x4) != 0)
      {
        transX = height;
        transY = width;
        width = transX;
        height = transY;
      }
      source = SpriteSheetRenderer.transformPixels(pixels, width, height, transform);
    }
    else
    {
      source = pixels;
    }
    int[] buffer = SpriteSheetRenderer.getWorkBuffer(source, width, height);
    if ((flagBits & 0x2000) != 0)
    {
      // scaled drawing
      boolean blended = resolveFlag(blend, drawParams[13][0]);
      // The scale factors are percentages from drawParams[13]. A negative alpha (parameter 2)
      // selects the bottom-up path, which passes the caller's processAlpha through. Values from 0
      // to 255 select the constant-alpha or blended-alpha paths.
      int scaleX = getScaleX();
      int scaleY = getScaleY();
      int alpha = drawParams[13][2];
      // A horizontal mirror (bit 0) on its own is handled by sampling columns backward instead of
      // transforming the pixels. When the 0x4 bit is set, the whole transform, mirror included, is
      // applied to the pixels.
      int noFlip = transform & 0xFFFFFFFE;
      int flip;
      if ((transform & 0x4) != 0)
      {
        flip = 0;
      }
      else
      {
        flip = transform;
        transform = noFlip;
      }
      if (transform != 0)
      {
        if ((transform & 0x4) != 0)
        {
          transX = height;
          transY = width;
          width = transX;
          height = transY;
        }
        source = SpriteSheetRenderer.transformPixels(source, width, height, transform);
        buffer = SpriteSheetRenderer.getWorkBuffer(source, width, height);
      }
      // The scaled size rounds up: width 30 at 150 percent gives 45, and width 33 at 50 percent
      // gives 16 plus 1 for the remainder, 17. stepX and stepY are source pixels per screen pixel
      // in 20.12 fixed point; going from 30 to 45 gives (30 << 12) / 45 = 2730, about 0.67.
      int scaledWidth = width * scaleX / 100 + (scaleX * width % 100 != 0 ? 1 : 0);
      int scaledHeight = height * scaleY / 100 + (scaleY * height % 100 != 0 ? 1 : 0);
      if ((scaledWidth > 0) && (scaledHeight > 0))
      {
        int stepX = (width << 12) / scaledWidth;
        int stepY = (height << 12) / scaledHeight;
        int screenW = SpriteSheetRenderer.screenWidth;
        int screenH = SpriteSheetRenderer.screenHeight;
        draw:
        {
          int skipX;
          int visibleWidth;
          // Clipping to the screen: skipX skips the columns left of 0, and skipY the rows above 0,
          // with scaledHeight reduced to the visible rows. endX is the column one past the last
          // one drawn, in scaled coordinates.
          if (x < 0)
          {
            visibleWidth = scaledWidth + x;
            if (visibleWidth <= 0) {
              break draw;
            }
            skipX = -x;
            x = 0;
          }
          else
          {
            visibleWidth = scaledWidth;
            skipX = 0;
          }
          int skipY;
          if (y < 0)
          {
            scaledHeight += y;
            if (scaledHeight <= 0) {
              break draw;
            }
            skipY = -y;
            y = 0;
          }
          else
          {
            skipY = 0;
          }
          int endX;
          if (x + visibleWidth > screenW)
          {
            visibleWidth = screenW - x;
            if (visibleWidth <= 0) {
              break draw;
            }
            endX = skipX + visibleWidth;
          }
          else
          {
            endX = scaledWidth;
          }
          // Either the block fits vertically, or scaledHeight is cut to the rows above the screen
          // bottom and drawing continues only if any remain.
          if ((y + scaledHeight <= screenH) || ((scaledHeight = screenH - y) > 0))
          {
            // rowsPerBlock is the number of visible rows that fit in the work buffer at once; each
            // full block is flushed with drawPixelRows.
            int rowsPerBlock = buffer.length / visibleWidth;
            if (rowsPerBlock > 0)
            {
              if (alpha < 0)
              {
                // rows are filled from the bottom up
                int blockSize = rowsPerBlock * visibleWidth;
                int startU;
                // The buffer is written backward. The normal case samples from the right end with
                // a negative step, and the flipped case samples forward from the mirrored
                // position, so both fill each row right to left.
                if ((flip & 0x1) != 0)
                {
                  startU = (scaledWidth - endX) * stepX;
                }
                else
                {
                  startU = (endX - 1) * stepX;
                  stepX = -stepX;
                }
                // The first block drawn is the bottom one and takes the leftover rows, so every
                // later block is full. Example: 100 rows at 30 per block draw 10 rows at y + 90,
                // then blocks of 30 moving up.
                int rows = scaledHeight - scaledHeight / rowsPerBlock * rowsPerBlock;
                if (rows == 0) {
                  rows = rowsPerBlock;
                }
                int pos = rows * visibleWidth;
                int blockY = y + scaledHeight - rows;
                int rowsLeft = rows;
                // v starts one row past the last visible source row and is decremented before each
                // use.
                int v = (skipY + scaledHeight) * stepY;
                while (--scaledHeight >= 0)
                {
                  v -= stepY;
                  int u = ((v >> 12) * width << 12) + startU;
                  int col = endX;
                  for (;;)
                  {
                    col--;
                    if (col < skipX) {
                      break;
                    }
                    pos--;
                    buffer[pos] = source[(u >> 12)];
                    u += stepX;
                  }
                  if (--rowsLeft == 0)
                  {
                    drawPixelRows(g, buffer, 0, visibleWidth, x, blockY, visibleWidth, rows, processAlpha);
                    rows = rowsPerBlock;
                    blockY -= rowsPerBlock;
                    pos = blockSize;
                    rowsLeft = rowsPerBlock;
                  }
                }
              }
              else
              {
                int startU;
                // When mirrored, sampling starts at the far end of the visible span and steps
                // backward.
                if ((flip & 0x1) != 0)
                {
                  startU = (scaledWidth - skipX - 1) * stepX;
                  stepX = -stepX;
                }
                else
                {
                  startU = skipX * stepX;
                }
                int rowsLeft;
                // Three variants follow. Without blending and without processAlpha, every pixel
                // gets the constant alpha. Without blending but with processAlpha, the magenta key
                // also becomes fully transparent. With blending, each pixel's own alpha is
                // multiplied by alpha / 256, e.g. 255 * 128 >> 8 = 127.
                if (!blended && !processAlpha)
                {
                  int alphaBits = (alpha & 0xFF) << 24;
                  int v = skipY * stepY;
                  int pos = 0;
                  rowsLeft = rowsPerBlock;
                  for (int row = 0; row < scaledHeight; row++)
                  {
                    int rowStart = (v >> 12) * width;
                    int col = 0;
                    int u = startU;
                    while (col < visibleWidth)
                    {
                      buffer[pos] = source[(u >> 12) + rowStart] & 0xFFFFFF | alphaBits;
                      col++;
                      u += stepX;
                      pos++;
                    }
                    if (--rowsLeft == 0)
                    {
                      drawPixelRows(g, buffer, 0, visibleWidth, x, y, visibleWidth, rowsPerBlock, true);
                      y += rowsPerBlock;
                      pos = 0;
                      rowsLeft = rowsPerBlock;
                    }
                    v += stepY;
                  }
                }
                else if (!blended && processAlpha)
                {
                  int alphaBits = (alpha & 0xFF) << 24;
                  int v = skipY * stepY;
                  int pos = 0;
                  rowsLeft = rowsPerBlock;
                  for (int row = 0; row < scaledHeight; row++)
                  {
                    int rowStart = (v >> 12) * width;
                    int col = 0;
                    int u = startU;
                    while (col < visibleWidth)
                    {
                      int color = source[(u >> 12) + rowStart] & 0xFFFFFF;
                      // magenta is the transparent color key
                      if (color != 16711935)
                      {
                        buffer[pos] = color | alphaBits;
                        pos++;
                      }
                      else
                      {
                        buffer[pos] = 0;
                        pos++;
                      }
                      col++;
                      u += stepX;
                    }
                    if (--rowsLeft == 0)
                    {
                      drawPixelRows(g, buffer, 0, visibleWidth, x, y, visibleWidth, rowsPerBlock, true);
                      y += rowsPerBlock;
                      pos = 0;
                      rowsLeft = rowsPerBlock;
                    }
                    v += stepY;
                  }
                }
                else
                {
                  int pos = 0;
                  int v = skipY * stepY;
                  rowsLeft = rowsPerBlock;
                  for (int row = 0; row < scaledHeight; row++)
                  {
                    int rowStart = (v >> 12) * width;
                    int col = 0;
                    int u = startU;
                    while (col < visibleWidth)
                    {
                      int index = (u >> 12) + rowStart;
                      int alphaBits = ((source[index] >>> 24) * alpha >> 8 & 0xFF) << 24;
                      buffer[pos] = source[index] & 0xFFFFFF | alphaBits;
                      col++;
                      u += stepX;
                      pos++;
                    }
                    if (--rowsLeft == 0)
                    {
                      drawPixelRows(g, buffer, 0, visibleWidth, x, y, visibleWidth, rowsPerBlock, true);
                      y += rowsPerBlock;
                      pos = 0;
                      rowsLeft = rowsPerBlock;
                    }
                    v += stepY;
                  }
                }
                // Flushes the rows of a final, partly filled block.
                if (rowsLeft != rowsPerBlock) {
                  drawPixelRows(g, buffer, 0, visibleWidth, x, y, visibleWidth, rowsPerBlock - rowsLeft, true);
                }
              }
            }
          }
        }
        return null;
      }
      return null;
    }
    if (((flagBits & 0x1000) == 0) && ((flagBits & 0x200) == 0))
    {
      if ((flagBits & 0x400) != 0) {
        return applyShadow(g, source, buffer, x, y, width, height, resolveFlag(blend, drawParams[10][0]));
      }
      // The perspective path needs bits 5 to 8 and bit 14 clear, bit 15 set, and drawParams[15][0]
      // equal to 2.
      if (((flagBits & 0x20) == 0) && ((flagBits & 0x40) == 0) && ((flagBits & 0x80) == 0) && ((flagBits & 0x100) == 0) && ((flagBits & 0x4000) == 0)
              && ((flagBits & 0x8000) != 0) && (drawParams[15][0] != 1) && (drawParams[15][0] == 2))
      {
        // perspective drawing between a left edge at x and a right edge at rightX
        int rightX = drawParams[15][1];
        // drawParams[15] holds the quad's right column rightX, the top and bottom of the quad at
        // that column, and the bottom at the left edge. The top-left corner is (x, y).
        int rightTop = drawParams[15][2];
        int rightBottom = drawParams[15][4];
        int leftBottom = drawParams[15][6];
        int screenW = SpriteSheetRenderer.screenWidth;
        int screenH = SpriteSheetRenderer.screenHeight;
        // Nothing is drawn unless the right edge lies right of x, the left bottom is not above y,
        // the right bottom is not above the right top, and the quad overlaps the screen
        // horizontally.
        if ((rightX > x) && (leftBottom >= y) && (rightBottom >= rightTop))
        {
          if ((rightX > 0) && (x < screenW))
          {
            int spanWidth = rightX - x;
            int srcWidthFixed = width << 12;
            // uStep is source columns per screen column in 20.12 fixed point, and a mirror (bit 0)
            // starts at the last column and walks back. topStep and bottomStep move the top and
            // bottom edges per column. xPerRow is screen columns per row of top-edge rise and is
            // used to trim parts below the screen.
            int uStep = srcWidthFixed / spanWidth;
            int u;
            if ((transform & 0x1) != 0)
            {
              u = srcWidthFixed - FIXED_ONE;
              uStep = -uStep;
            }
            else
            {
              u = 0;
            }
            int topStep = (rightTop - y << 12) / spanWidth;
            int bottomStep = (rightBottom - leftBottom << 12) / spanWidth;
            int xPerRow = 0;
            if (rightTop != y) {
              xPerRow = (spanWidth << 12) / Math.abs(rightTop - y);
            }
            int topFixed = y << 12;
            int bottomFixed = leftBottom << 12;
            // Columns left of 0 are skipped by advancing the texture column and both edges as
            // though those columns had been drawn.
            if (x < 0)
            {
              int skip = 0 - x;
              spanWidth -= skip;
              u += uStep * skip;
              if ((u < 0) || (u >= srcWidthFixed)) {
                return null;
              }
              bottomFixed = skip * bottomStep + bottomFixed;
              y = roundFixed(topStep * skip + topFixed);
              leftBottom = roundFixed(bottomFixed);
              x = 0;
            }
            int column = roundFixed(u);
            if ((column >= 0) && (column < width) && (spanWidth > 0))
            {
              // If the quad extends past the right of the screen, the right edge is pulled in and
              // its top and bottom recomputed. Otherwise screenW becomes the right end of the
              // drawing.
              if (rightX > screenW)
              {
                int cut = rightX - screenW;
                rightTop = roundFixed((rightTop << 12) - topStep * cut);
                rightBottom = roundFixed((rightBottom << 12) - cut * bottomStep);
                spanWidth -= cut;
              }
              else
              {
                screenW = rightX;
              }
              // When an edge's top is at or below the screen bottom, the span is shortened by the
              // columns the top edge needs to rise back onto the screen.
              if (y >= screenH)
              {
                int cut = roundFixed((y - screenH + 1) * xPerRow);
                spanWidth -= cut;
                x += cut;
                u += uStep * cut;
                if ((u < 0) || (u >= srcWidthFixed)) {
                  return null;
                }
                leftBottom = roundFixed(bottomFixed + cut * bottomStep);
                y = screenH - 1;
              }
              if (rightTop >= screenH)
              {
                int cut = roundFixed((rightTop - screenH + 1) * xPerRow);
                spanWidth -= cut;
                rightBottom = roundFixed((rightBottom << 12) - cut * bottomStep);
                rightTop = screenH - 1;
                screenW = x + spanWidth;
              }
              if (spanWidth > 0)
              {
                int minTop = Math.min(y, rightTop);
                int maxBottom = Math.max(rightBottom, leftBottom);
                int spanHeight = (maxBottom > screenH ? screenH : maxBottom) - minTop;
                if (spanHeight > 0)
                {
                  // The work buffer is used as a block columnsPerBlock wide and spanHeight tall.
                  // The quad is drawn in such column blocks, each covering only the rows between
                  // the highest top and the lowest bottom of its two ends.
                  int columnsPerBlock = buffer.length / spanHeight;
                  int blocks = (screenW - x) / columnsPerBlock;
                  int block = 0;
                  int prevBottom = leftBottom;
                  int prevTop = y;
                  while (block < blocks)
                  {
                    // The edge heights at the block's right end are interpolated over the full
                    // span in plain integers, not from the fixed-point steps.
                    int nextTop = y + (rightTop - y) * columnsPerBlock * (block + 1) / spanWidth;
                    int nextBottom = leftBottom + (rightBottom - leftBottom) * columnsPerBlock * (block + 1) / spanWidth;
                    int blockTop = Math.min(prevTop, nextTop);
                    int blockBottom = Math.max(nextBottom, prevBottom);
                    if (blockBottom > screenH) {
                      blockBottom = screenH;
                    }
                    int blockHeight = blockBottom - blockTop;
                    u = drawPixelsSetup(buffer, source, columnsPerBlock, blockHeight, width, height, u, x + columnsPerBlock * block, x + (block + 1) * columnsPerBlock, blockTop, blockBottom, prevTop << 12, prevBottom << 12, uStep, topStep, bottomStep);
                    drawPixelRows(g, buffer, 0, columnsPerBlock, x + columnsPerBlock * block, blockTop, columnsPerBlock, blockHeight, true);
                    block++;
                    prevBottom = nextBottom;
                    prevTop = nextTop;
                  }
                  // The leftover columns form a final, narrower block that ends at screenW.
                  int remaining = spanWidth - columnsPerBlock * blocks;
                  if (remaining > 0)
                  {
                    int blockTop = Math.min(prevTop, rightTop);
                    int blockBottom = Math.max(rightBottom, prevBottom);
                    if (blockBottom <= screenH) {
                      screenH = blockBottom;
                    }
                    int blockHeight = screenH - blockTop;
                    drawPixelsSetup(buffer, source, remaining, blockHeight, width, height, u, x + columnsPerBlock * blocks, screenW, blockTop, screenH, prevTop << 12, prevBottom << 12, uStep, topStep, bottomStep);
                    drawPixelRows(g, buffer, 0, remaining, x + columnsPerBlock * blocks, blockTop, remaining, blockHeight, true);
                  }
                }
              }
              return null;
            }
            return null;
          }
          return null;
        }
        return null;
      }
    }
    return null;
  }

  // Draws the image, then builds a highlight band over its opaque pixels into the target buffer.
  private static final int[] applyShadow(Graphics g, int[] source, int[] target, int x, int y, int width, int height, boolean blend)
  {
    // drawParams[10] supplies the band start, band width, color, a flag, and a shift that sets the
    // peak intensity to (1 << shift) - 1, which is 255 by default. With the flag set, bandStart is
    // read as the screen x of the band's center and converted to a column within the image.
    int bandStart = drawParams[10][1];
    int bandWidth = drawParams[10][2];
    int color = drawParams[10][3] & 0xFFFFFF;
    int shift = drawParams[10][5];
    int maxIntensity = (1 << shift) - 1;
    if (drawParams[10][4] != 0) {
      bandStart = bandStart - x - (bandWidth >> 1);
    }
    drawPixelRows(g, source, 0, width, x, y, width, height, true);
    if (!blend)
    {
      int pos = 0;
      for (int row = 0; row < height; row++) {
        for (int col = 0; col < width; col++)
        {
          int intensity = 0;
          // Intensity falls linearly from the peak at the band center to near 0 at its edges, and
          // only under source pixels that are not transparent. Example with width 40 and shift 8:
          // distance 0 gives 255, and distance 10 gives 255 - 2559 / 20 = 128.
          if ((col > bandStart) && (col < bandStart + bandWidth) && ((source[pos] & 0xFF000000) != 0))
          {
            int distance = Math.abs(col - ((bandWidth >> 1) + bandStart));
            intensity = maxIntensity - ((distance << shift) - 1) / (bandWidth >> 1);
          }
          target[pos] = ((intensity & 0xFF) << 24 | color);
          pos++;
        }
      }
    }
    else
    {
      int pos = 0;
      for (int row = 0; row < height; row++) {
        for (int col = 0; col < width; col++)
        {
          int intensity = 0;
          if ((col > bandStart) && (col < bandStart + bandWidth) && ((source[pos] & 0xFF000000) != 0))
          {
            int distance = Math.abs(col - ((bandWidth >> 1) + bandStart));
            intensity = maxIntensity - (distance << shift) / (bandWidth >> 1);
          }
          // In blend mode the band intensity is also scaled by the source pixel's own alpha, so
          // partly transparent pixels get a weaker band.
          target[pos] = ((intensity * (source[pos] >>> 24) >> 8 & 0xFF) << 24 | color);
          pos++;
        }
      }
    }
    // lastFlip is set to true, matching the band returned in target, which carries alpha.
    lastFlip = true;
    return target;
  }

  /**
   * Allocates drawParams with arrays only for effects 10, 13 and 15 and fills in their defaults;
   * every other index stays null. It also clears all flag bits and records the current screen size
   * in savedWidth and savedHeight.
   */
  static final void initState()
  {
    flagBits = 0;
    savedWidth = screenWidth;
    savedHeight = screenHeight;
    drawParams = new int[16][];
    drawParams[10] = new int[6];
    setDefaults(10);

    drawParams[13] = new int[5];
    setDefaults(13);

    drawParams[15] = new int[7];
    setDefaults(15);

    activeFlags = 0;
    initialized = true;
  }

  /**
   * The mask 0xF7E0 keeps bits 5 to 10 and 12 to 15, leaving out bits 0 to 4 and bit 11.
   * clearActiveFlags clears the same set.
   */
  static final int getActiveFlags()
  {
    return flagBits & 0xF7E0;
  }

  static final void clearActiveFlags()
  {
    flagBits &= ~0xF7E0;
  }

  /**
   * Parameter 1 is a uniform scale percentage. Only when it is exactly 100 does the per-axis value
   * apply: parameter 3 for x, or 4 for y in getScaleY.
   */
  static final int getScaleX()
  {
    int scale = getDrawParam(13, 1);
    if (scale == 100) {
      scale = getDrawParam(13, 3);
    }
    return scale;
  }

  static final int getScaleY()
  {
    int scale = getDrawParam(13, 1);
    if (scale == 100) {
      scale = getDrawParam(13, 4);
    }
    return scale;
  }

  /**
   * Counts in bytesRead only the bytes actually read. At end of stream it returns -1, which
   * readUnsignedShort and readInt mask to 0xFF.
   */
  private static int readUnsignedByte(InputStream in)
          throws IOException
  {
    int value = in.read();
    if (value >= 0) {
      bytesRead += 1;
    }
    return value;
  }

  /**
   * Uses the same loop as readFully, but on dataStream, and advances readPos by length, so
   * loadSectionSize's seek arithmetic assumes every requested byte arrived.
   */
  private static int readBytes(byte[] buffer, int offset, int length)
  {
    int read = 0;
    int pos = 0;
    int remaining = length;
    while (remaining > 0) {
      try
      {
        read = dataStream.read(buffer, pos, remaining);
        remaining -= read;
        pos += read;
      }
      catch (Exception e) {
        break;
      }
    }
    readPos += length;
    return length;
  }

  static final void setDrawParam(int effect, int index, int value)
  {
    drawParams[13][index] = value;
  }

  static final void drawRectangle(int x1, int y1, int x2, int y2)
  {
    fillClipRect(graphics, x1, y1, x2, y2);
  }

  /**
   * In software mode the clip is only recorded in SpriteSheetRenderer's fields, where getClipX to
   * getClipHeight and intersectClip read it back. Otherwise it goes to the Graphics.
   */
  static final void setClipRect(Graphics g, int x, int y, int width, int height)
  {
    if (SpriteSheetRenderer.targetPixels != null)
    {
      SpriteSheetRenderer.clipX = x;
      SpriteSheetRenderer.clipY = y;
      SpriteSheetRenderer.clipWidth = width;
      SpriteSheetRenderer.clipHeight = height;
    }
    else
    {
      g.setClip(x, y, width, height);
    }
  }

  static final void drawRegionBase(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    g.fillArc(x, y, width, height, startAngle, arcAngle);
  }

  private static final void drawPixelRows(Graphics g, int[] pixels, int offset, int scanLength, int x, int y, int width, int height, boolean alpha)
  {
    drawPixelsPlain(g, pixels, 0, scanLength, x, y, width, height, alpha);
  }

  private static int readUnsignedShort(InputStream in)
          throws IOException
  {
    return readUnsignedByte(in) & 0xFF | (readUnsignedByte(in) & 0xFF) << 8;
  }

  /**
   * Handles one-, two- and three-byte sequences, checking the continuation bytes and the end of
   * the range. Anything else, including a four-byte sequence, makes the whole result an empty
   * string. Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
   */
  private static String decodeUtf8(byte[] data, int offset, int length)
  {
    char[] chars = new char[length];
    int end = offset + length;
    int count = 0;
    while (offset < end) {
      if ((data[offset] & 0x80) == 0)
      {
        // Bytes below 0x80 stand alone as characters, so they are checked before the multi-byte
        // cases.
        chars[(count++)] = ((char)data[(offset++)]);
      }
      else if (((data[offset] & 0xE0) == 224) && (offset + 2 < end) && ((data[(offset + 1)] & 0xC0) == 128) && ((data[(offset + 2)] & 0xC0) == 128))
      {
        chars[(count++)] = ((char)((data[offset] & 0xF) << 12 | (data[(offset + 1)] & 0x3F) << 6 | data[(offset + 2)] & 0x3F));
        offset += 3;
      }
      else if (((data[offset] & 0xC0) == 192) && (offset + 1 < end) && ((data[(offset + 1)] & 0xC0) == 128))
      {
        chars[(count++)] = ((char)((data[offset] & 0x1F) << 6 | data[(offset + 1)] & 0x3F));
        offset += 2;
      }
      else
      {
        return "";
      }
    }
    return new String(chars, 0, count);
  }

  static final void fillRectangle(int x, int y, int width, int height)
  {
    fillClipRegion(graphics, x, y, width, height);
  }

  /**
   * null restores the current frame's Graphics, which paint stores in defaultGraphics.
   */
  static final void setGraphics(Graphics g)
  {
    if (g == null) {
      graphics = defaultGraphics;
    } else {
      graphics = g;
    }
  }

  /**
   * Draws a line from (x1, y1) to (x2, y2). In software mode the current color is made opaque, so
   * g is still read for its color.
   */
  static final void fillClipRect(Graphics g, int x1, int y1, int x2, int y2)
  {
    if (SpriteSheetRenderer.targetPixels != null) {
      SpriteSheetRenderer.drawLine(SpriteSheetRenderer.targetPixels, SpriteSheetRenderer.lastWidth, SpriteSheetRenderer.lastHeight, SpriteSheetRenderer.clipMode, x1, y1, x2, y2, 0xFF000000 | g.getColor());
    } else {
      g.drawLine(x1, y1, x2, y2);
    }
  }

  static final void drawRegionOutline(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle)
  {
    g.drawArc(x, y, width, height, startAngle, arcAngle);
  }

  static final int getClipX(Graphics g)
  {
    int value = 0;
    if (SpriteSheetRenderer.targetPixels != null) {
      value = SpriteSheetRenderer.clipX;
    } else {
      value = g.getClipX();
    }
    return value;
  }

  private static int readInt(InputStream in)
          throws IOException
  {
    return readUnsignedByte(in) & 0xFF | (readUnsignedByte(in) & 0xFF) << 8 | (readUnsignedByte(in) & 0xFF) << 16 | (readUnsignedByte(in) & 0xFF) << 24;
  }

  static final void fillRegion(int x, int y, int width, int height)
  {
    fillClipArea(graphics, x, y, width, height);
  }

  /**
   * Fills a rectangle. In software mode the current Graphics color is forced opaque, so g is still
   * read for its color.
   */
  static final void fillClipRegion(Graphics g, int x, int y, int width, int height)
  {
    if (SpriteSheetRenderer.targetPixels != null) {
      SpriteSheetRenderer.fillRectAlpha(SpriteSheetRenderer.targetPixels, SpriteSheetRenderer.lastWidth, SpriteSheetRenderer.lastHeight, SpriteSheetRenderer.clipMode, x, y, width, height, 0xFF000000 | g.getColor());
    } else {
      g.fillRect(x, y, width, height);
    }
  }

  static final void fillRegionOutline(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
  {
    g.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  // Reads the string table: count, end offsets, then the packed string bytes.
  private static int readSection(InputStream in)
  {
    try
    {
      // stringOffsets[0] stays 0, so entry i spans offsets[i] to offsets[i + 1], and the last
      // offset is the data length.
      stringOffsets = new int[(stringCount = readInt(in)) + 1];
      for (int i = 1; i < stringCount + 1; i++) {
        stringOffsets[i] = readInt(in);
      }
      stringData = new byte[stringOffsets[stringCount]];
      readFully(in, stringData, 0, stringData.length);
    }
    catch (Exception e) {
    }
    // Returns the number of bytes consumed: the data plus four bytes for the count and for each
    // offset. Example: 3 strings totalling 40 bytes give 40 + 16 = 56.
    return stringData.length + (stringCount + 1 << 2);
  }

  static final int getClipY(Graphics g)
  {
    int value = 0;
    if (SpriteSheetRenderer.targetPixels != null) {
      value = SpriteSheetRenderer.clipY;
    } else {
      value = g.getClipY();
    }
    return value;
  }

  /**
   * Draws the rectangle's outline, not a fill; fillRegion routes here.
   */
  static final void fillClipArea(Graphics g, int x, int y, int width, int height)
  {
    if (SpriteSheetRenderer.targetPixels != null) {
      SpriteSheetRenderer.drawRectOutline(SpriteSheetRenderer.targetPixels, SpriteSheetRenderer.lastWidth, SpriteSheetRenderer.lastHeight, SpriteSheetRenderer.clipMode, x, y, width, height, 0xFF000000 | g.getColor());
    } else {
      g.drawRect(x, y, width, height);
    }
  }

  static final int getClipWidth(Graphics g)
  {
    int value = 0;
    if (SpriteSheetRenderer.targetPixels != null) {
      value = SpriteSheetRenderer.clipWidth;
    } else {
      value = g.getClipWidth();
    }
    return value;
  }

  /**
   * Tiles fillImage, built by setFillColor, over the part of the rectangle inside the current
   * clip, 80 pixels at a time, then restores the previous clip. Example: a clip of 0,0,200,200 and
   * a rectangle of 150,150,100,100 give a 50 by 50 area covered by one tile cut to that clip.
   */
  public static void drawClippedRect(Graphics g, int x, int y, int width, int height)
  {
    int oldX = getClipX(g);
    int oldY = getClipY(g);
    int oldWidth = getClipWidth(g);
    int oldHeight = getClipHeight(g);
    int left = x > oldX ? x : oldX;
    int top = y > oldY ? y : oldY;
    int clippedWidth = (x + width < oldX + oldWidth ? x + width : oldX + oldWidth) - left;
    int clippedHeight = (y + height < oldY + oldHeight ? y + height : oldY + oldHeight) - top;
    if ((clippedWidth > 0) && (clippedHeight > 0))
    {
      setClipRect(g, left, top, clippedWidth, clippedHeight);
      int right = clippedWidth + left;
      int bottom = clippedHeight + top;
      for (; left < right; left += 80)
      {
        int row = top;
        while (row < bottom)
        {
          drawImage(g, fillImage, left, row, 20);
          row += 80;
        }
      }
      setClipRect(g, oldX, oldY, oldWidth, oldHeight);
    }
  }

  /**
   * Returns a value from min up to but not including max, using the absolute value of a random int
   * modulo the range; equal bounds return max. Example: min 5, max 10 and a draw of 123 give 123 %
   * 5 + 5 = 8.
   */
  static int randomInRange(int min, int max)
  {
    if (max != min)
    {
      int value = random.nextInt();
      if (value < 0) {
        value = -value;
      }
      max = value % (max - min) + min;
    }
    return max;
  }

  static final int getClipHeight(Graphics g)
  {
    int value = 0;
    if (SpriteSheetRenderer.targetPixels != null) {
      value = SpriteSheetRenderer.clipHeight;
    } else {
      value = g.getClipHeight();
    }
    return value;
  }

  /**
   * Unmapped key codes, and every code while keyCodeMap does not exist, map to index 0, so they
   * share one key slot.
   */
  private static byte findKeyIndex(int keyCode)
  {
    Integer key = new Integer(keyCode);
    byte index;
    if (keyCodeMap == null)
    {
      index = 0;
    }
    else
    {
      Integer mapped = (Integer)keyCodeMap.get(key);
      if (mapped != null) {
        index = mapped.byteValue();
      } else {
        Integer softMapped = (Integer)softKeyMap.get(key);
        index = softMapped != null ? softMapped.byteValue() : (byte)0;
      }
    }
    return index;
  }

  /**
   * Multiplies a value by a 20.12 factor with rounding, using a long so the product cannot
   * overflow before the shift. Example: 6.0 times 0.5 is (24576 * 2048 + 2048) >> 12 = 12288,
   * which is 3.0.
   */
  static final int scaleLong(int value, int factor)
  {
    long l = value;
    return (int)(l * factor + 2048L >> 12);
  }

  static final boolean hasGraphics(Graphics g)
  {
    boolean result = false;
    if (SpriteSheetRenderer.targetPixels != null) {
      result = true;
    } else {
      result = g != null;
    }
    return result;
  }

  /**
   * Divides two values and returns the quotient in 20.12 fixed point, rounded: the dividend is
   * scaled by 2^13, 1 is added and the result is halved. Example: 3 / 2 gives (24576 / 2 + 1) >> 1
   * = 6144, which is 1.5.
   */
  static final int divFixed(int dividend, int divisor)
  {
    return (int)(((long)dividend << 12 << 1) / divisor + 1L) >> 1;
  }

  public static void clearKeyState(int key)
  {
    keyState[key] = 0;
    keyPending[key] = 0;
  }

  /**
   * Opens path as the current resource unless it is already open, then reads its header: blockEnd
   * (one past the last section index), blockCount, the first section index of each block, and
   * block 0's offset table. loadSectionSize clears resourcePath before calling this, which forces
   * the same path to reopen.
   */
  static final void loadResource(String path)
  {
    loadMode = 1;
    if ((resourcePath == null) || (path == null) || (path.compareTo(resourcePath) != 0))
    {
      closeStream();
      resourcePath = path;
      cachedData = null;
      dataOffset = 0;
      dataStream = openStream(resourcePath);
      blockEnd = (short)readShort();
      blockCount = (short)readShort();
      blockOffsets = new short[blockCount];
      for (int i = 0; i < blockCount; i++) {
        blockOffsets[i] = ((short)readShort());
      }
      currentBlock = 0;
      readBlockTable();
    }
  }

  static final int maxInt(int a, int b)
  {
    return Math.max(a, b);
  }

  /**
   * loadMode 3 reads from the cached array starting at dataOffset, and loadMode 1 from the
   * application's resources; any other mode returns null.
   */
  private static InputStream openStream(String path)
  {
    InputStream stream = null;
    if (loadMode == 3) {
      stream = new ByteArrayInputStream(cachedData, dataOffset, cachedData.length - dataOffset);
    } else if ((loadMode != 2) && (loadMode == 1)) {
      stream = openResource("".getClass(), path);
    }
    return stream;
  }

  /**
   * keyState is the snapshot paint takes each frame. It is positive while a key is held, counting
   * frames up to 126 with 1 on the first frame, and negative on the frame after release.
   */
  public static boolean isKeyDown(int key)
  {
    return keyState[key] > 0;
  }

  static final int minInt(int a, int b)
  {
    return Math.min(a, b);
  }

  /**
   * Loads the table of UTF-8 byte strings that readStringAt reads, once only. It borrows
   * dataStream and then restores the previous stream and readPos, so an open section read is not
   * disturbed. Format: a one-byte count, then a one-byte length and the bytes for each entry, so
   * there are at most 255 entries of up to 255 bytes.
   */
  static void loadUtf8Table(String path)
  {
    if (utf8Strings == null)
    {
      InputStream previous = dataStream;
      int previousPos = readPos;
      dataStream = openStream(path);
      int count = readByte();
      utf8Strings = new byte[count][];
      int i = 0;
      while (i < count)
      {
        int length = readByte();
        utf8Strings[i] = new byte[length];
        readBytes(utf8Strings[i], 0, length);
        i++;
      }
      try
      {
        dataStream.close();
      }
      catch (Exception e) {
      }
      dataStream = previous;
      readPos = previousPos;
    }
  }

  /**
   * True only on the first frame a key is seen down.
   */
  public static boolean isKeyPressed(int key)
  {
    return keyState[key] == 1;
  }

  /**
   * Decodes a number bits wide through a binary tree of probabilities, most significant bit first.
   * symbol starts at 1 and gains one bit per step, and subtracting 1 << bits removes the leading
   * 1. Example: 3 bits decoding 1, 0, 1 take symbol through 1, 3, 6, 13 and return 5.
   */
  private static int decodeLzLength(int base, int bits)
  {
    int symbol = 1;
    for (int i = bits; i > 0; i--) {
      symbol = decodeBit(base + symbol) + (symbol << 1);
    }
    return symbol - (1 << bits);
  }

  static final void setCharset(String name)
  {
    charsetName = name;
  }

  public static boolean isKeyReleased(int key)
  {
    // True for the single frame after a release.
    return keyState[key] < 0;
  }

  static final int toFixed(int value)
  {
    return value << 12;
  }

  /**
   * LZMA length coder: a first choice bit selects lengths 0 to 7 from a 3-bit tree per posState, a
   * second choice selects 8 to 15 from another, and otherwise 16 to 271 come from a shared 8-bit
   * tree. The caller adds 2, giving match lengths from 2 to 273.
   */
  private static int decodeLzMatch(int base, int posState)
  {
    int length = 0;
    if (decodeBit(base) == 0) {
      length = decodeLzLength(base + 2 + (posState << 3), 3);
    }else{
      if (decodeBit(base + 1) == 0) {
        length = decodeLzLength(base + 130 + (posState << 3), 3) + 8;
      }else {
        length = decodeLzLength(base + 258, 8) + 16;
      }
    }
    return length;
  }

  private static void openPacked(String name)
  {
    packedFile = DisplayFactory.openStore(name, true);
  }

  /**
   * Rounds a 20.12 value to the nearest integer, with halves going up: 6143 gives 1, and 6144
   * (1.5) gives 2.
   */
  static final int roundFixed(int value)
  {
    return value + 2048 >> 12;
  }

  /**
   * Works like decodeLzLength but collects the bits least significant first, as LZMA needs for
   * distance extra bits and align bits; the tree index still grows from the top.
   */
  private static int decodeBits(int base, int bits)
  {
    int result = 0;
    int symbol = 1;
    for (int i = 0; i < bits; i++)
    {
      int bit = decodeBit(base + symbol);
      symbol = (symbol << 1) + bit;
      result |= bit << i;
    }
    return result;
  }

  static byte[] readPacked(String name)
  {
    return readPackedBytes(name);
  }

  /**
   * A full turn is 2048 units (HALF_FIXED), so 90 degrees is 512. The static initializer derives
   * angle90 to angle360 from this.
   */
  static final int degreesToAngle(int degrees)
  {
    return HALF_FIXED * degrees / 360;
  }

  public static final GameImage createBlankImage(int width, int height)
  {
    return GameImage.createImage(854, 480);
  }

  private static byte[] readPackedBytes(String name)
  {
    byte[] data = null;
    try
    {
      openPacked(name);
      if (packedFile.getSize() > 0) {
        data = packedFile.readRecord(1);
      } else {
        data = null;
      }
    }
    catch (GameException e) {
    }
    closePacked();
    return data;
  }

  /**
   * Shifts the angle by a quarter turn before the table lookup.
   */
  static final int sinFixed(int angle)
  {
    return sinTableLookup(angle90 - angle);
  }

  static final int getDrawParam(int effect, int index)
  {
    return drawParams[13][index];
  }

  /**
   * The result is even in the angle, because negatives fold to positive, and repeats every
   * angle360, because the mask works when angle360 is a power of two. Only entries 0 to angle90
   * are read, and the other three quadrants mirror them with the signs shown. Example: 600 units
   * lies in the second quadrant and returns -sineTable[424].
   */
  static int sinTableLookup(int angle)
  {
    int a = angle < 0 ? -angle : angle;
    a &= (angle360 - 1);
    int value;
    if (a <= angle90) {
      value = sineTable[a];
    } else if (a < angle180) {
      value = -sineTable[(angle180 - a)];
    } else if (a <= angle270) {
      value = -sineTable[(a - angle180)];
    } else {
      value = sineTable[(angle360 - a)];
    }
    return value;
  }

  /**
   * Shift-and-subtract square root on a 64-bit remainder, testing one result bit per step from
   * 2^30 down to 2^8. 0 and FIXED_ONE are returned unchanged.
   */
  static int sqrtFixed(int value)
  {
    if ((value != 0) && (value != FIXED_ONE))
    {
      long root = 0L;
      long rest = value;
      for (long bit = 1 << 30; bit >= 256L; bit >>= 1)
      {
        long trial = root + bit;
        if (rest >= trial)
        {
          rest -= trial;
          root = trial + bit;
        }
        rest <<= 1;
      }
      value = (int)(root >> 10);
    }
    return value;
  }

  static final int absInt(int value)
  {
    return Math.abs(value);
  }

  // Reads a section; compressed sections are LZMA-decoded.
  private static byte[] decodeSection(int index)
  {
    // Calls loadSectionSize itself, which repositions to the section start even if the caller
    // already did. Whether the section is compressed is known only after that call reads its
    // header byte.
    int size = loadSectionSize(index);
    byte[] result;
    if (longLength)
    {
      result = null;
      try
      {
        InputStream in = dataStream;
        byte[] input = new byte[size + 1];
        readFully(in, input, 0, size);
        int outSize = 0;
        // The header is the standard LZMA one: byte 0 packs the lc, lp and pb settings, bytes 1 to
        // 4 are the dictionary size (not read here), and bytes 5 to 12 are the output size, of
        // which only the low four bytes are read. Range-coder data starts at byte 13.
        for (int i = 0; i < 4; i++) {
          outSize += (input[(i + 5)] & 0xFF) << (i << 3);
        }
        // props = (pb * 5 + lp) * 9 + lc. Example: 93 gives pb 2, lp 0 and lc 3, so there are (768
        // << 3) + 1846 = 7990 probabilities, with the literal coders starting at index 1846.
        int props = input[0] & 0xFF;
        int pb = props / 45;
        int rest = props % 45;
        int lp = rest / 9;
        int lc = rest % 9;
        int probCount = (768 << lc + lp) + 1846;
        lzOutput = new byte[outSize];
        lzProbs = new short[probCount];
        int probsNeeded = (768 << lc + lp) + 1846;
        short[] probs = lzProbs;
        int posMask = (1 << pb) - 1;
        int literalPosMask = (1 << lp) - 1;
        if (probCount << 1 >= probsNeeded << 1)
        {
          // Every probability starts at 1024, even odds.
          for (int i = 0; i < probsNeeded; i++) {
            probs[i] = 1024;
          }
          int length = input.length;
          lzInput = input;
          lzLength = length;
          lzPos = 13;
          lzCode = 0L;
          lzRange = 4294967295L;
          input[(lzLength - 1)] = -1;
          // The range decoder is primed with five bytes of code.
          for (int i = 0; i < 5; i++) {
            lzCode = (lzCode << 8 | 0xFF & lzInput[(lzPos++)]);
          }
          // rep0 to rep3 are the last four match distances, 1-based. state records the kinds of
          // recent packets (literal, match, repeat) and selects probability sets. afterMatch marks
          // that the previous packet copied bytes, so the next literal is decoded against the byte
          // at distance rep0.
          int pos = 0;
          int rep3 = 1;
          int rep2 = 1;
          int rep1 = 1;
          int state = 0;
          int rep0 = 1;
          int prevByte = 0;
          int afterMatch = 0;
          while (pos < outSize)
          {
            int posState = pos & posMask;
            // The first bit of each packet chooses literal (0) or match (1), with a probability
            // for each state and position. For a literal, the 768-entry coder is picked by the
            // high lc bits of the previous byte and the low lp bits of the position.
            if (decodeBit((state << 4) + 0 + posState) == 0)
            {
              // literal
              int probBase = (((prevByte & 0xFF) >> 8 - lc) + ((pos & literalPosMask) << lc)) * 768 + 1846;
              // After a literal, state moves toward 0: below 4 it resets to 0, below 10 it drops
              // by 3, and otherwise it drops by 6.
              if (state < 4) {
                state = 0;
              } else if (state < 10) {
                state -= 3;
              } else {
                state -= 6;
              }
              if (afterMatch != 0)
              {
                // Matched literal: bits are decoded with the match byte's bits as extra context
                // until one differs, and the rest are decoded as a plain literal.
                byte matchByte = lzOutput[(pos - rep0)];
                int symbol = 1;
                do
                {
                  int matchBit = matchByte >> 7 & 0x1;
                  matchByte <<= 1;
                  int bit = decodeBit((matchBit + 1 << 8) + probBase + symbol);
                  symbol = symbol << 1 | bit;
                  if (matchBit != bit)
                  {
                    for (; symbol < 256; symbol = decodeBit(symbol + probBase) | symbol << 1) {}
                    break;
                  }
                }
                while (symbol < 256);
                prevByte = symbol & 0xFF;
                afterMatch = 0;
              }
              else
              {
                int symbol = 1;
                do
                {
                  int shifted = symbol << 1;
                  symbol = decodeBit(symbol + probBase) | shifted;
                }
                while (symbol < 256);
                prevByte = symbol & 0xFF;
              }
              lzOutput[pos] = ((byte)prevByte);
              pos++;
              continue;
            }
            int matchLength;
            // The bit at state + 192 separates a repeat of a stored distance (1) from a new match
            // (0).
            if (decodeBit(state + 192) == 1)
            {
              if (decodeBit(state + 204) == 0)
              {
                // A 0 here means a single byte copied from distance rep0.
                if (decodeBit((state << 4) + 240 + posState) == 0)
                {
                  // short repeat of a single byte
                  state = state < 7 ? 9 : 11;
                  prevByte = lzOutput[(pos - rep0)] & 0xFF;
                  lzOutput[pos] = ((byte)prevByte);
                  pos++;
                  afterMatch = 1;
                  continue;
                }
              }
              else
              {
                // Choosing rep1, rep2 or rep3 moves that distance to the front and shifts the ones
                // before it down.
                if (decodeBit(state + 216) != 0)
                {
                  if (decodeBit(state + 228) != 0)
                  {
                    int swap = rep2;
                    rep2 = rep3;
                    rep3 = swap;
                  }
                  int swap = rep1;
                  rep1 = rep2;
                  rep2 = swap;
                }
                int swap = rep0;
                rep0 = rep1;
                rep1 = swap;
              }
              // Repeats use the second length coder, and new matches the first.
              matchLength = decodeLzMatch(1332, posState);
              state = state < 7 ? 8 : 11;
            }
            else
            {
              state = state < 7 ? 7 : 10;
              matchLength = decodeLzMatch(818, posState);
              // The 6-bit distance slot uses a tree chosen by the match length, capped at 3. Slots
              // 0 to 3 are the distance itself. Higher slots take a base from their low bit and
              // (slot >> 1) - 1 extra bits. Example: slot 9 has 3 extra bits and base 3 << 3 = 24,
              // so the distance is 24 to 31.
              int distance = decodeLzLength(((matchLength < 4 ? matchLength : 3) << 6) + 432, 6);
              if (distance >= 4)
              {
                int directBits = (distance >> 1) - 1;
                int base = (distance & 0x1 | 2) << directBits;
                if (distance < 14)
                {
                  // Slots below 14 read their extra bits through probability trees, in reverse
                  // order.
                  distance = decodeBits(base + 688 - distance - 1, directBits) + base;
                }
                else
                {
                  // Larger slots read all but the last four extra bits directly, halving the range
                  // for each bit with no probabilities, then take four align bits from the tree at
                  // 802.
                  long range = lzRange;
                  long code = lzCode;
                  int bits = 0;
                  for (int i = directBits - 4; i > 0; i--)
                  {
                    range >>= 1;
                    bits <<= 1;
                    if (code >= range)
                    {
                      code -= range;
                      bits |= 1;
                    }
                    if (range < 16777216L)
                    {
                      range <<= 8;
                      code = code << 8 | 0xFF & lzInput[(lzPos++)];
                    }
                  }
                  lzRange = range;
                  lzCode = code;
                  distance = (bits << 4) + base + decodeBits(802, 4);
                }
              }
              // A stored distance is one more than the decoded value, so copying reads pos - rep0.
              distance++;
              rep3 = rep2;
              rep2 = rep1;
              rep1 = rep0;
              rep0 = distance;
            }
            // The copy goes byte by byte, so a distance shorter than the length repeats recent
            // output; e.g. rep0 of 1 repeats the last byte. The copy also stops at outSize.
            matchLength += 2;
            int next;
            while (true)
            {
              prevByte = lzOutput[(pos - rep0)] & 0xFF;
              next = pos + 1;
              lzOutput[pos] = ((byte)prevByte);
              matchLength--;
              if ((matchLength <= 0) || (next >= outSize)) {
                break;
              }
              pos = next;
            }
            pos = next;
            afterMatch = 1;
          }
        }
        lzProbs = null;
        lzInput = null;
        System.gc();
        // readFully does not move readPos, so the section size is added here to keep the seek
        // position right.
        readPos = size + readPos;
        result = lzOutput;
        lzOutput = null;
      }
      catch (Exception e)
      {
      }
    }
    else
    {
      // Uncompressed sections are read straight from the stream.
      result = new byte[size];
      readBytes(result, 0, result.length);
    }
    return result;
  }

  /**
   * Positions dataStream at section index and returns its payload size. It picks the last block
   * whose first index is not above index and switches streams when the block changes: block 0 is
   * the base path, and block n is the path plus ".n". It then seeks forward by skipping, or
   * backward by reopening and skipping from the start. Example: index 5 in a block starting at 3
   * with offsets {0, 10, 25, 40} is entry 2 at offset 25, size 15, returned as 14 after the header
   * byte.
   */
  static int loadSectionSize(int index)
  {
    int block;
    for (block = blockCount - 1; block >= 0; block--) {
      if (blockOffsets[block] <= index){
        break;
      }
    }
    if (currentBlock != block)
    {
      currentBlock = block;
      closeStream();
      if (currentBlock == 0)
      {
        String path = resourcePath;
        resourcePath = null;
        loadResource(path);
      }
      else
      {
        dataStream = openStream(new StringBuffer().append(resourcePath).append(".").append(currentBlock).toString());
        readBlockTable();
      }
    }
    else if (dataStream == null)
    {
      if (currentBlock == 0)
      {
        String path = resourcePath;
        resourcePath = null;
        loadResource(path);
      }
      else
      {
        dataStream = openStream(new StringBuffer().append(resourcePath).append(".").append(currentBlock).toString());
      }
    }
    int entry = index - blockOffsets[currentBlock];
    int offset = softBuffer[entry];
    int size = softBuffer[(entry + 1)] - softBuffer[entry];
    // readPos counts bytes from the start of the block stream, header included, which is why it
    // can be compared with the table offsets.
    if (readPos != offset){
      if (readPos > offset){
        closeDataStream();
        if (currentBlock == 0) {
          dataStream = openStream(resourcePath);
        } else {
          dataStream = openStream(new StringBuffer().append(resourcePath).append(".").append(currentBlock).toString());
        }
      }else {
        offset -= readPos;
      }
      skipBytes(offset);
    }
    longLength = false;
    if (size > 0)
    {
      setLastByte(readByte() & 0xFF);
      size--;
    }
    return size;
  }

  /**
   * A header byte of 127 or more marks a compressed section, and the excess is kept in lastByte;
   * e.g. 130 gives 3 and compressed. A byte below 127 is kept as it is.
   */
  private static void setLastByte(int value)
  {
    lastByte = value;
    if (value >= 127)
    {
      lastByte -= 127;
      longLength = true;
    }
  }

  static final byte[] decodeSectionBytes(int index)
  {
    return decodeSection(index);
  }

  /**
   * In cached mode, readPos is advanced up front and skip() is used. For resource streams, bytes
   * are read through a 256-byte scratch buffer, so readBytes advances readPos.
   */
  private static void skipBytes(int count)
  {
    if (count != 0) {
      if (loadMode == 3){
        readPos += count;
        while (count > 0)
        {
          long remaining = count;
          try
          {
            count = (int)(remaining - dataStream.skip(count));
          }
          catch (Exception e) {
            return;
          }
        }
      }else{
        if (skipBuffer == null) {
          skipBuffer = new byte[256];
        }
        while (count > 256)
        {
          readBytes(skipBuffer, 0, 256);
          count -= 256;
        }
        if (count > 0) {
          readBytes(skipBuffer, 0, count);
        }
      }
    }
  }

  /**
   * readObject reads the stream directly and counts into bytesRead, so bytesRead is zeroed first
   * and added to readPos afterwards to keep seeking right. Compressed sections are parsed from the
   * decoded bytes instead.
   */
  static final Object readObjectAt(int index)
  {
    loadSectionSize(index);
    bytesRead = 0;
    Object result = null;
    if (longLength)
    {
      byte[] data = decodeSection(index);
      result = readObject(new ByteArrayInputStream(data));
    }
    else
    {
      result = readObject(dataStream);
      readPos += bytesRead;
    }
    return result;
  }

  /**
   * Entries past the end of the table give an empty string. loadUtf8Table must have run first.
   */
  static String readStringAt(int index)
  {
    String str = "";
    if (index >= utf8Strings.length) {
      str = "";
    } else {
      try
      {
        str = new String(utf8Strings[index], "UTF-8");
      }
      catch (Exception e) {
      }
    }
    return str;
  }

  abstract void update()
          throws InterruptedException;

  /**
   * Acts on the first call only, while runState is below 0: it sets the 854 by 480 default size,
   * allocates keyCount key slots, seeds random from the clock and starts the frame thread. Later
   * calls do nothing while the loop runs.
   */
  protected final void start2()
  {
    if (runState < 0)
    {
      screenWidth = 854;
      screenHeight = 480;
      keyState = new byte[keyCount];
      keyPending = new byte[keyCount];
      long now = System.currentTimeMillis();
      if (random == null) {
        random = new Random(now);
      } else {
        random.setSeed(now);
      }
      runState = 0;
      new Thread(this).start();
    }
  }

  /**
   * Frames are skipped by both paint and run() while paused.
   */
  protected void pause()
  {
    if (!paused)
    {
      paused = true;
      MusicPlayer.updateSafe();
    }
  }

  /**
   * Resets all timestamps to now, so the next frameDelta does not include the paused time, and
   * clears keys so presses made while hidden are dropped. It requests a repaint only when no frame
   * is being drawn.
   */
  protected void resume()
  {
    if (paused)
    {
      long now = System.currentTimeMillis();
      frameStart = now;
      lastMillis = now;
      lastTick = now;
      paused = false;
      attachScreen();
      resumed = true;
      if (!drawing) {
        repaint();
      }
      resetKeys();
    }
  }

  @Override
  public void onSizeChanged(int width, int height)
  {
    screenWidth = width;
    screenHeight = height;
  }

  @Override
  public void handleEvent(ViewEvent event)
  {
    super.handleEvent(event);
  }

  /**
   * Starts a press only if the key is up or released: a negative (released) count is cleared
   * first, then set to 1. Positive counts are left for paint to advance, so repeated press events
   * while a key is held do not restart it.
   */
  @Override
  protected void onKeyPressed(int keyCode)
  {
    byte key = findKeyIndex(keyCode);
    if ((keyPending != null) && (keyPending[key] <= 0))
    {
      if (keyPending[key] < 0) {
        keyPending[key] = 0;
      }
      if (keyPending[key] < 126) {
        keyPending[key] = ((byte)(keyPending[key] + 1));
      }
    }
  }

  /**
   * Runs one frame unless paused or already drawing. The pending counts are copied into keyState
   * and then advanced: released keys go to 0 after being seen for one frame, held keys count up to
   * 126, and indices 18 and above turn negative at once, so those keys read as pressed for one
   * frame and released the next.
   */
  @Override
  public void paint(Graphics g)
  {
    currentGraphics = g;
    if ((!paused) && (!drawing))
    {
      drawing = true;
      int i;
      for (i = 0; i < keyCount; i++)
      {
        keyState[i] = keyPending[i];
        if (keyPending[i] != 0) {
          if (keyPending[i] < 0) {
            keyPending[i] = 0;
          } else if (keyPending[i] < 126) {
            keyPending[i] = ((byte)(keyPending[i] + 1));
            if (i >= 18) {
              keyPending[i] = ((byte)-keyPending[i]);
            }
          }
        }
      }
      // While shakeTimer is positive, input is cleared every frame. Integer.MAX_VALUE never counts
      // down, so it blocks input until it is changed.
      if (shakeTimer > 0)
      {
        if (shakeTimer != Integer.MAX_VALUE) {
          shakeTimer -= frameDelta;
        }
        resetKeys();
      }
      // frameDelta is the real time since the last frame, clamped to 0 to 1000 ms, so a clock jump
      // or a long stall cannot give a negative or very large step.
      frameStart = System.currentTimeMillis();
      frameDelta = (int)(frameStart - lastMillis);
      if (frameDelta < 0) {
        frameDelta = 0;
      }
      if (frameDelta > 1000) {
        frameDelta = 1000;
      }
      lastMillis = frameStart;
      elapsedMs += frameDelta;
      frameCount += 1;
      try
      {
        defaultGraphics = g;
        graphics = g;
        // An exception from update ends the game, because runState -1 stops run().
        update();
      }
      catch (Exception e)
      {
        runState = -1;
      }
      // Collects garbage when free memory drops below 50000 bytes.
      if (Runtime.getRuntime().freeMemory() < 50000) {
        System.gc();
      }
      drawing = false;
      currentGraphics = null;
    }
  }

  /**
   * A held count becomes negative, which paint shows in keyState for one frame; keys already
   * released are left alone.
   */
  @Override
  protected void onKeyReleased(int keyCode)
  {
    byte key = findKeyIndex(keyCode);
    if ((keyPending != null) && (keyPending[key] > 0)) {
      keyPending[key] = ((byte)-keyPending[key]);
    }
  }

  @Override
  protected void onPointerPressed(int x, int y) {}

  @Override
  protected void onPointerReleased(int x, int y) {}

  @Override
  protected void onPointerDragged(int x, int y) {}

  /**
   * Frame loop: it requests a frame, then sleeps for whatever is left of frameMillis (66 ms), at
   * least 1 ms. Example: a frame taking 20 ms sleeps 46 ms. Clamping lastTick to now keeps a clock
   * that moves backward from producing a longer sleep.
   */
  @Override
  public void run()
  {
    try
    {
      attachScreen();
      drawing = false;
      while (runState >= 0) {
        if (!paused)
        {
          repaint();
          serviceRepaints();
          resumed = false;
          long now = System.currentTimeMillis();
          lastTick = Math.min(lastTick, now);
          Thread.sleep(Math.max(1L, frameMillis - (now - lastTick)));
          lastTick = System.currentTimeMillis();
        }
        else
        {
          lastTick = Math.min(lastTick, System.currentTimeMillis());
          Thread.sleep(1L);
        }
      }
    }
    catch (Exception e)
    {
      runState = -1;
    }
    // After the loop ends, the key arrays and the UTF-8 table are dropped and the host is told to
    // exit.
    keyState = null;
    keyPending = null;
    utf8Strings = null;
    System.gc();
    host.exitApp();
  }

  @Override
  public void onShow()
  {
    resume();
  }

  @Override
  public void onHide()
  {
    pause();
  }

  /**
   * angle90 to angle360 are computed by degreesToAngle at class load, before sinTableLookup can
   * use them.
   */
  static
  {
    angle90 = degreesToAngle(90);
    angle180 = degreesToAngle(180);
    angle270 = degreesToAngle(270);
    angle360 = degreesToAngle(360);
    magicSeed = 12867;
    bytesRead = 0;
    charsetName = "UTF-8";
    altMode = false;
    initialized = false;
    flagBits = 0;
    drawParams = (int[][])null;
    spareImage = null;
    spareGraphics = null;
    maskImage = null;
    activeFlags = 0;
    pendingFlags = 0;
  }


  static GameLoop instance;
  static byte keyState[];
  /**
   * Counts updated by key events and advanced in paint; they are copied into keyState at the start
   * of each frame.
   */
  private static byte keyPending[];
  /**
   * -1 before start2 and after the loop stops; 0 while running.
   */
  static int runState;
  private static Hashtable keyCodeMap;
  private static Hashtable softKeyMap;
  public static Graphics graphics = null;
  private static Graphics defaultGraphics = null;
  private static Graphics currentGraphics = null;
  private static int screenWidth = 854;
  private static int screenHeight = 480;

  /**
   * Target frame length in milliseconds, used by run().
   */
  private static int frameMillis = 66;
  private static int sineTable[];
  /**
   * 20.12 fixed point, in which 4096 is 1.0.
   */
  static final int FIXED_ONE = 4096;
  static final int HALF_FIXED = 2048;
  private static int angle90;
  private static int angle180;
  private static int angle270;
  static int angle360;
  private static int clipX = -1;
  private static int clipY = -9999;
  private static Random random;
  static boolean paused;
  static boolean resumed;
  private static long frameStart;
  private static long lastMillis;
  /**
   * Time the last sleep ended. Unlike the other timers, this is an instance field.
   */
  private long lastTick;
  static int frameDelta;
  private static int dataOffset;
  private static int loadMode;
  static GameImage background = null;
  private static Graphics backBuffer = null;
  private static boolean defaultEnabled = true;
  private static int shakeTimer;
  private static DisplayHelper screenHolder;
  private static int keyCount = 24;
  /**
   * Stops paint from running twice at once, or before run() starts.
   */
  private static boolean drawing;
  static GameHost host;
  /**
   * The single open resource stream shared by all section reads; readPos tracks its position.
   */
  private static InputStream dataStream;
  private static byte cachedData[];
  private static String resourcePath;
  private static short blockCount;
  /**
   * Byte offsets of the current block's sections, plus an end offset.
   */
  private static int softBuffer[];
  static int lastByte;
  /**
   * Set by setLastByte when the current section is compressed.
   */
  private static boolean longLength;
  /**
   * The first section index of each block.
   */
  private static short blockOffsets[];
  private static int currentBlock;
  /**
   * Bytes consumed from the start of dataStream, compared with section offsets when seeking.
   */
  private static int readPos;
  private static short blockEnd;
  private static String charsetName;
  private static byte skipBuffer[];
  static int elapsedMs;
  static int frameCount;
  private static byte utf8Strings[][];
  private static byte lzInput[];
  private static int lzLength;
  private static long lzRange;
  private static long lzCode;
  private static short lzProbs[];
  private static byte lzOutput[];
  private static int lzPos;
  private static int stringOffsets[];
  private static String strings[];
  private static boolean initialized;
  private static byte stringData[];
  private static DisplayFactory packedFile;

  private static int magicSeed;

  private static int stringCount;
  /**
   * Bytes counted by readUnsignedByte and readFully, used by readObjectAt.
   */
  private static int bytesRead;
  private static boolean altMode;
  static final boolean useFastPath = true;
  /**
   * Effect bits tested by drawPixelsBlock.
   */
  private static int flagBits;
  private static GameImage spareImage;
  private static Graphics spareGraphics;
  private static GameImage maskImage;
  /**
   * Copy of bits 0 to 4 of flagBits.
   */
  private static int activeFlags;
  private static int pendingFlags;
  private static int savedWidth;
  private static int savedHeight;
  private static int fillColor;
  private static int fillPixels[];
  private static GameImage fillImage;
  /**
   * Per-effect parameters; initState allocates only 10, 13 and 15.
   */
  private static int[][] drawParams;
  /**
   * Width and height of the last block drawn by drawPixelsBlock, after any axis swap.
   */
  static int transX;
  static int transY;

  /**
   * Set to processAlpha by drawPixelsBlock and to true by applyShadow.
   */
  static boolean lastFlip;
}
