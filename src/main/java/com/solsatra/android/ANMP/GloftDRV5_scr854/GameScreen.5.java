package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class GameScreen extends GameLoop implements Updatable, PlaybackControl
{
    static int screenId;
    static int lineSpacing;
    static boolean dirtyFlag;
    private static byte[] segmentAttributes;
    static int levelIndex;
    private static byte[] segmentTypes;
    private static byte[] segmentDirections;
    static int[] bonusAmounts;
    private static short[] pointX;
    private static short[] pointY;
    private static short[] segmentLengths;
    private static SpriteSheetRenderer currentDisplay;
    private static int phase;
    static SpriteSheetRenderer[] sprites;
    private static SpriteSheetRenderer[] fonts;
    private static int lastSegmentX;
    private static int maxSegments;
    private static int maxPoints;
    private static byte[][] byteTables;
    private static int menuCursor;
    private static int imageWidth2;
    private static int imageHeight2;
    private static int[] pixels;
    private static short[][] segmentPointsX;
    private static short[][] segmentPointsY;
    private static int actorCount;
    private static int[] particleOriginX;
    private static int pauseTimer;
    private static boolean pauseFlag2;
    private static int[] particleYs;
    private static int[] attributes2;
    private static int[] angle;
    private static int[] particleTypes;
    private static int[] particleRandoms;
    private static int[] particleColorIndices;
    private static int[] particleTimers;
    private static int[] lifeTime;
    private static boolean[] particleStarted;
    private static int[] particleParamA;
    private static int[] particleParamB;
    private static int[] particleParamC;
    private static int[] particleMarkers;
    private static int[] particleMaxFrames;
    private static int[] particleStartFrames;
    private static boolean[] particleBounceFlags;
    private static int[] particleLayers;
    private static int[] itemIds;
    private static int[] itemCounts;
    private static boolean hasSubItems;
    private static int menuIndex;
    public static EffectLayer renderer;
    private static int currentLayer;
    private static int currentItem;
    static int viewWidth;
    static final int[][] spriteTable;
    private static int[][] levelResources;
    private static int[] menuCodes;
    private static int[] mapCells;
    static int bonusIndex;
    private static boolean transitioning;
    static int titleValue;
    static int titleOffset;
    static int titleX;
    static int titleY;
    static int bonusX;
    static int bonusY;
    static int bonusOffset;
    private static boolean dirty;
    private static int firstVisibleItem;
    private static byte flagsB;
    private static boolean[] hasBackdrop;
    private static int[] backdropColors;
    private static boolean[] hasSoundFlag;
    private static boolean[] hasSprite37;
    private static short[] spriteX;
    private static short[] spriteY;
    private static boolean[] hasWidth;
    private static short[] frameX;
    private static short[] frameWidth;
    private static short[] frameHeight;
    private static byte[] colorTable;
    private static short[][][] pageFrames;
    private static short[][] hitBoxes;
    private static boolean hasBanner;

    static void drawTitleValue() {
        // On screen 84 each call moves the value 2 pixels up and advances titleOffset by one line.
        if (screenId == 84) {
            titleY -= 2;
        }
        fonts[0].setPalette(0);
        drawLabel(getNumberString(titleValue), 0, titleX, titleY, 20);
        if (screenId == 84) {
            titleOffset += lineSpacing;
        }
    }

    private static void releaseSprite(int slot) {
        sprites[slot] = null;
    }

    private static void tickSprite(int slot) {
        sprites[slot].frameValue();
    }

    static void drawBonus() {
        // Nothing is drawn, and the offset does not advance, for zero or negative amounts. A
        // failure while building or drawing the label is ignored, and the offset still advances.
        if (bonusAmounts[bonusIndex] > 0) {
            bonusY -= 2;
            fonts[0].setPalette(0);
            try {
                drawLabel(new StringBuffer().append("+").append(bonusAmounts[bonusIndex]).append(" ").append(GameLoop.readString(56)).toString(), 0, bonusX, bonusY, 20);
            } catch (Exception ex) {
            }
            bonusOffset += lineSpacing;
        }
    }

    //========================================================================
    // Level loading helpers
    //========================================================================

    private static void loadLevel(int slot) {
        try {
            GameLoop.openArchive("/21");
            byte[] levelDesc = GameLoop.decodeSectionBytes(levelResources[slot][2]);
            GameImage buffState = GameImage.createImage(levelDesc, 0, levelDesc.length);
            GameLoop.closeArchive();
            imageWidth2 = buffState.getWidth();
            imageHeight2 = buffState.getHeight();
            pixels = new int[imageWidth2 * imageHeight2];
            buffState.getRGB(pixels, 0, imageWidth2, 0, 0, imageWidth2, imageHeight2);
            pointX = new short[maxPoints];
            pointY = new short[maxPoints];
            segmentPointsX = new short[maxSegments][];
            segmentPointsY = new short[maxSegments][];
            segmentLengths = new short[maxSegments];
            segmentTypes = new byte[maxSegments];
            segmentDirections = new byte[maxSegments];
            segmentAttributes = new byte[maxSegments];
            // The first opaque blue pixel (0xFF0000FF) marks where the circuit trace starts.
            for (int startIdx = 0; startIdx < pixels.length; startIdx++) {
                if (pixels[startIdx] == -16776961) {
                    // The pixel index splits into x and y: with width 100, index 250 is (50, 2).
                    // Only the first match is traced; with no match, no circuit is traced.
                    traceCircuit(0, startIdx % imageWidth2, startIdx / imageWidth2);
                    break;
                }
            }
            // The pixel buffer and the per-segment types and directions are needed only while
            // tracing. Points, lengths and attributes are kept.
            pixels = null;
            segmentTypes = null;
            segmentDirections = null;
            GameLoop.openArchive("/21");
            // Mask 1 builds the cache for palette 0 only. If anything above throws, currentDisplay
            // keeps its earlier value.
            currentDisplay = loadSprite(levelResources[slot][1], 1, true, true);
            GameLoop.closeArchive();
        } catch (Exception e) {
        }
    }

    /**
     * Fields are read in file order, not index order (index 29 comes second, 28 later), so reads
     * must not be reordered. If a read throws, the fields read so far stay set, and -1 is returned
     * when the first byte was never read.
     */
    private static int readSpriteData(int slot, Racer lastAnimTag) {
        // Only the low 7 bits select the section, so slots 128 apart load the same car data.
        int carId = slot & 0x7f;
        int eventId = -1;
        try {
            GameLoop.openArchive("/18");
            GameLoop.openSection(carId);
            lastAnimTag.laneWidthPx = new short[30];
            eventId = GameUtils.readByte();
            lastAnimTag.laneWidthPx[29] = (short) GameUtils.readByte();
            lastAnimTag.bonusHealth = GameLoop.scaleValue(GameUtils.readByte());
            lastAnimTag.shockRise = GameUtils.readByte();
            lastAnimTag.accelRate = GameLoop.scaleValue(GameUtils.readShort());
            lastAnimTag.lastLaneDelta = GameUtils.toFixed(GameUtils.readShort(), 8);
            // Integer arithmetic: the value is multiplied by 10 before the division by 36, so 360
            // becomes 100 and 35 becomes 9.
            lastAnimTag.offsetX = GameLoop.scaleValue(-GameUtils.readShort()) * 10/36;
            lastAnimTag.baseSpeed2 = GameLoop.scaleValue(GameUtils.readShort()) * 10/36;
            lastAnimTag.boostSpeed = GameLoop.scaleValue(GameUtils.readShort()) * 10/36;
            // Computed from the speeds before the 125% scaling below, then scaled itself. For
            // example, base 80 and boost 100 give 120, which becomes 150.
            lastAnimTag.lanePosB = lastAnimTag.boostSpeed + lastAnimTag.boostSpeed - lastAnimTag.baseSpeed2;
            lastAnimTag.baseSpeed2 = lastAnimTag.baseSpeed2 * 125/100;
            lastAnimTag.boostSpeed = lastAnimTag.boostSpeed * 125/100;
            lastAnimTag.lanePosB = lastAnimTag.lanePosB * 125/100;
            int attackCount = GameUtils.readByte();
            lastAnimTag.attackStats = new int[attackCount+1];
            // Index 0 is fixed at 0, so each table holds count + 1 entries and index k holds the
            // k-th value read.
            lastAnimTag.attackStats[0] = 0;
            for(int loopNum = 0; loopNum < attackCount; loopNum++) {
                lastAnimTag.attackStats[loopNum+1] = GameLoop.scaleValue(GameUtils.readShort()) * 10/36;
            }
            int limitCount = GameUtils.readByte();
            lastAnimTag.laneLimits = new int[limitCount+1];
            lastAnimTag.laneLimits[0] = 0;
            for(int loopNum = 0; loopNum < limitCount; loopNum++) {
                int per = GameUtils.readShort();
                // The raw value is halved before scaling and then divided by 1000 in integer
                // arithmetic.
                lastAnimTag.laneLimits[loopNum+1] = GameLoop.scaleValue(per>>1) / 1000;
            }
            lastAnimTag.laneWidthPx[0] = (short)(GameUtils.readByte() * 100);
            lastAnimTag.laneWidthPx[1] = (short) GameUtils.readByte();
            lastAnimTag.laneWidthPx[28] = (short) GameUtils.readByte();
            lastAnimTag.laneWidthPx[2] = (short)(GameUtils.readByte() * Config.statScale/100);
            // Index 3 is read twice; the first value is overwritten.
            lastAnimTag.laneWidthPx[3] = (short)(GameUtils.readByte() * Config.statScale/100);
            lastAnimTag.laneWidthPx[3] = (short)(GameUtils.readByte() * Config.statScale/100);
            lastAnimTag.laneWidthPx[4] = (short)(GameUtils.readByte() * Config.statScale/100);
            lastAnimTag.laneWidthPx[5] = (short)(GameUtils.readByte() * Config.statScale/100);
            lastAnimTag.laneWidthPx[6] = (short)(GameUtils.readByte() * Config.statScale/100);
            lastAnimTag.laneWidthPx[7] = (short)(GameUtils.readByte() * Config.statScale/100);
            lastAnimTag.laneWidthPx[8] = (short)(GameUtils.readByte() * Config.statScale/100);
            lastAnimTag.laneWidthPx[9] = (short)(GameUtils.readByte() * Config.statScale/100);
            lastAnimTag.laneWidthPx[10] = (short)(GameUtils.readByte() * Config.statScale/100);
            lastAnimTag.laneWidthPx[11] = (short)(GameUtils.readByte() * Config.statScale/100);
            int steering = GameUtils.readByte() * Config.statScale/100;
            lastAnimTag.laneWidthPx[12] = (short)((steering * 10));
            int length = GameUtils.readByte();
            lastAnimTag.laneWidthPx[13] = (short)(length * 10);
            lastAnimTag.laneWidthPx[14] = (short)(GameUtils.readShort() * 10);
            // The product is cast to short, so raw values above 327 wrap around.
            lastAnimTag.laneWidthPx[15] = (short)(GameUtils.readShort() * 100);
            lastAnimTag.laneWidthPx[16] = (short)(GameUtils.readShort() * 10);
            lastAnimTag.laneWidthPx[17] = (short) GameUtils.readShort();
            lastAnimTag.laneWidthPx[18] = (short) GameUtils.readShort();
            lastAnimTag.laneWidthPx[19] = (short) GameUtils.readShort();
            lastAnimTag.laneWidthPx[20] = (short) GameUtils.readShort();
            lastAnimTag.laneWidthPx[21] = (short) GameUtils.readShort();
            lastAnimTag.laneWidthPx[22] = (short) GameUtils.readShort();
            lastAnimTag.laneWidthPx[23] = (short) GameUtils.readShort();
            lastAnimTag.laneWidthPx[24] = (short) GameUtils.readShort();
            lastAnimTag.laneWidthPx[25] = (short) GameUtils.readShort();
            lastAnimTag.laneWidthPx[26] = (short) GameUtils.readShort();
            lastAnimTag.laneWidthPx[27] = (short) GameUtils.readShort();
            if (lastAnimTag.kind2 == 0) {
                // If carId is not in spriteTable, -1 is passed on as the lane.
                int LANE = -1;
                for (int i = 0; i < spriteTable.length; i++) {
                    if (spriteTable[i][0] == carId) {
                        LANE = i;
                        break;
                    }
                }
                lastAnimTag.setLane(LANE);
            }
        } catch (Exception ex) {
        }
        return eventId;
    }

    private static int updateTransition(int pauseBGIndex,int[] animationData) {
        int slot = animationData[menuIndex];
        // phase is also the panel height in pixels. From 25 to 49 only a 20-pixel strip is drawn;
        // from 50 on the box is phase pixels high, with border lines at its top and bottom.
        if(phase >= 25){
            if(phase < 50) {
                setColor(16777215);
                fillRectangle(0,  76,  854, 20);
            } else {
                setFillColor(-1002423225);
                drawClippedRect(graphics,  0,  76,  854, phase);
                setColor(16560708);
                drawRectangle(0,  phase+76,  854, phase+76);
                drawRectangle(0,  76,  854, 76);
            }
        }
              if(phase >= 50) {
                  fonts[0].setPalette(0);
                  if(pauseBGIndex >= 0){
                    drawTextId(pauseBGIndex, 0, 19, 86, 6);
                  }
                  // Page text appears only when the panel is fully open at 150. A negative entry
                  // in animationData means the page has no text.
                  if(phase >= 150) {
                  if(slot >= 0)
                    drawScrollingText(graphics, GameLoop.readString(slot), 1, 24, 98, 806, 130, 20);
                  }
              }

        /* The panel opens in steps of 25 up to 150; once open, a key press shows the
           next page, or after the last page starts closing it. */
        if(phase == 150) {
          drawFrame2(1,Flags.enabled);
          if(isKeyPressed(Flags.enabled ? 18 : 19)) {
            if(menuIndex < animationData.length - 1) menuIndex++;
            else {
              GameUtils.playSound(12,1,1);
              transitioning = true;
              // Dropping to 125 ends the phase == 150 state, so the closing branch below runs from
              // the next call on. The last page stays in menuIndex until the panel has fully
              // closed.
              phase -= 25;
            }
          }
        } else {
          if(!transitioning) {
            if (phase >= 50) phase += 25;
            phase += 25;
            if(phase > 150) phase = 150;
          } else {
            if(phase>=50) phase -= 25;
            phase -= 25;
          }
        }
        // Once the panel is fully closed, the page index, the closing flag and the cursor are
        // reset so the next opening starts again at page 0.
        if(phase <= 0 && transitioning) {menuIndex = 0;transitioning = false;menuCursor = 0;}
        return phase;
    }

    //========================================================================
    // Text & measurement
    //========================================================================

    private static int findNextIndex(int visibleIndex, int[] userItemText,int itemCount) {
        // Starts at 1 and stops before the last index so that i + 1 stays within itemCount. A
        // match on the first or last entry is never found.
        for (int i = 1; i < itemCount - 1; i++) {
            if (visibleIndex == userItemText[i]) {
                return userItemText[i + 1];
            }
        }
        return -1;
    }

    //========================================================================
    // Sprite pool
    //========================================================================

      private static SpriteSheetRenderer loadSprite(int section, int emualaidsMode,boolean load8bit, boolean releaseData) {
   SpriteSheetRenderer renderer = new SpriteSheetRenderer();
   byte[] data = decodeSectionBytes(section);
   renderer.loadImage(data,0);
   int k=0;
   // Stops at the highest set bit of the mask or at paletteCount, whichever comes first. A cache
   // is built only for palettes whose bit is set, and only in 8-bit mode.
   while (((emualaidsMode >> k) != 0) && (k < renderer.paletteCount))
   {
     if (((emualaidsMode >> k) & 1) != 0)
     {
       if (load8bit)
       {
         renderer.buildCache(k, 0, -1, -1);
       }
     }
     k++;
   }
   if (!load8bit)
   {
     renderer.setIndexedMode(true);
   }
   // Buffers are released only after caches were built; indexed mode keeps them.
   if (load8bit && releaseData)
   {
     renderer.releaseBuffers();
   }
   return renderer;
 }

    private static SpriteSheetRenderer loadSpriteLogged(int section,boolean flag){
        new SpriteSheetRenderer();
        new StringBuffer().append("<== LoadSprite(").append(section).append(")");
        // The mask has bits 0 to 23 set, so every palette up to paletteCount is cached.
        return loadSprite(section, 16777215,flag,true);
    }

    private static void drawTextId(int textId,int palette,int x,int y,int anchor) {
        drawLabel(GameLoop.readString(textId),palette,x,y,anchor);
    }

    /**
     * Each entry takes 11 consecutive ints, so entry 2 fills mapCells[22..32]. At most 4096
     * entries are kept and later ones are dropped, so mapCells needs at least 45056 ints.
     */
    private static void queueDraw(int slot,int x,int y,int c,int w,int h,int staticRm,int pass,int level,int transform,int scale) {
    if (lastSegmentX < 4096) {
      int v = 11 * (int) lastSegmentX;
      mapCells[v] = slot;
      ++v;
      mapCells[v] = x;
      ++v;
      mapCells[v] = y;
      ++v;
      mapCells[v] = c;
      ++v;
      mapCells[v] = w;
      ++v;
      mapCells[v] = h;
      ++v;
      mapCells[v] = staticRm;
      ++v;
      mapCells[v] = pass;
      ++v;
      mapCells[v] = level;
      ++v;
      mapCells[v] = transform;
      ++v;
      mapCells[v] = scale;
      ++lastSegmentX;
    }

}

    static void pushAnimatedParticle(int originX,int y,int attribute,int angleValue,int type,int random,int colorIndex,int timer,int life,int paramA,int paramB,int paramC,int maxFrames,int startFrame,boolean bounce){

        new StringBuffer().append("PushAnimatedParticle scaleAnimIndex ").append(paramA);
        // paramB is always passed as 0. These particles start active on layer 0.
        spawnParticle(originX,y,attribute,angleValue,type,random,colorIndex,timer,life,paramA,0,paramC,maxFrames,startFrame,bounce,true,0);
    }

    static void pushParticleDefaults(int originX,int y,int attribute,int angleValue,int type,int random,int colorIndex,int timer,int life,int paramA,int paramB,int paramC,int maxFrames,int startFrame,boolean bounce,int layer){
        // Only originX, y, attribute, angleValue, type, life, paramA and paramC are passed
        // through. The other arguments, layer included, are replaced by fixed values.
        spawnParticle(originX,y,attribute,angleValue,type,0,0,17066,life,paramA,0,paramC,5688,1,false,false,3);
    }

    //========================================================================
    // Particle slot allocator (pushAnimatedParticle / pushParticleDefaults).
    // Slots are reused in a ring of 16.
    //========================================================================
    private static void spawnParticle(int originX,int y,int attribute,int angleValue,int type,int random,int colorIndex,int timer,int life,int paramA,int paramB,int paramC,int maxFrames,int startFrame,boolean bounce,boolean started,int layer)
    {
        // Incrementing before writing means slot 0 is written only after 15 has been used. The
        // 17th spawn overwrites the oldest slot.
        if(++actorCount >= 16) actorCount = 0;
        particleOriginX[actorCount] = originX;
        particleYs[actorCount] = y;
        attributes2[actorCount] = attribute;
        angle[actorCount] = angleValue;
        particleTypes[actorCount] = type;
        particleRandoms[actorCount] = random;
        particleColorIndices[actorCount] = colorIndex;
        particleTimers[actorCount] = timer;
        lifeTime[actorCount] = life;
        particleParamA[actorCount] = paramA;
        particleParamB[actorCount] = paramB;
        particleParamC[actorCount] = paramC;
        particleMarkers[actorCount] = -123456;
        particleMaxFrames[actorCount] = maxFrames;
        particleStartFrames[actorCount] = startFrame;
        particleBounceFlags[actorCount] = bounce;
        particleLayers[actorCount] = layer;
        particleStarted[actorCount] = started;
        // Runs last because it works on the slot whose fields have all just been filled.
        normalizeAngle2(actorCount);

    }

    //========================================================================
    // Multi-page menu drawing
    //========================================================================

    // Draws a label that scrolls back and forth when it is wider than the clip area.
    private static void drawPanel(int titleTableCellW, int childWidth, int menuOffsetY, int itemPixelCount, int showDetails, int[] translation) {
        int old_x = graphics.getClipX();
        int old_y = graphics.getClipY();
        int old_width = graphics.getClipWidth();
        int old_height = graphics.getClipHeight();
        int cw;
        if (translation != null) {
            setClipRect(graphics, translation[0], translation[1], translation[2], translation[3]);
            cw = translation[2];
        } else {
            cw = old_width;
        }
        drawTextId(titleTableCellW, 0, menuOffsetY + pauseTimer, itemPixelCount, showDetails);
        // The 10-pixel margin lets the scroll go slightly past the text end. For example, 300
        // pixels of text in a 200-pixel clip gives 110, so the offset runs from -110 to 0, or from
        // -55 to 55 when anchor bit 1 is set.
        int sub = (SpriteSheetRenderer.getLastTextWidth() - cw) + 10;

        int min = -sub;
        int max = 0;
        if ((showDetails & 1) != 0) {
            min = -(sub >> 1);
            max = (sub >> 1);
        }
        if (sub > 0) {
            pauseTimer += pauseFlag2 ? -1 : 1;
            // The direction flips only after the offset has moved one step beyond a bound.
            if (pauseTimer < min || pauseTimer > max) {
                pauseFlag2 = !pauseFlag2;
            }
        } else {
            pauseTimer = 0;
        }
        // Restores the caller's clip, which the translation rectangle replaced.
        setClipRect(graphics, old_x, old_y, old_width, old_height);
    }

    private static void drawItem(int index,int textValue,int ypos,boolean clearColour) {
        String localizedText = null;
        if (screenId == 21) {
            // Screen 21 always uses string 9 as the heading. Without a width entry, the heading
            // stays null.
            if (hasWidth[index]) {
                localizedText = GameLoop.readString(9);
            }
        } else {
            if (hasWidth[index]) {
                localizedText = GameLoop.readString(textValue);
            }
        }
        drawPage(index,localizedText,ypos,clearColour);
    }

    private static void drawItemState(int index,int ypos,boolean clearColour) {
        // -1 is passed only when hasWidth is false, and then drawItem never reads it.
        drawItem(index,hasWidth[index] ? menuCodes[frameHeight[index]] : -1,ypos,clearColour);
    }

    private static void drawPage(int index,String heading,int selectIndex,boolean selected) {
        currentLayer = index;
        // The third argument becomes currentItem, which decides the item skipped when dirty.
        currentItem = selectIndex;
        if (hasSoundFlag[index]) {
          sprites[39].drawFrame(graphics,0,427,427,0);
        }
        if (hasBackdrop[index]) {
          setFillColor(backdropColors[index]);
          drawClippedRect(graphics,0,0,854,480);
        }
        if (hasSprite37[index]) {
          sprites[37].drawFrame(graphics,4,spriteX[index],spriteY[index],0);
        }
        if (hasWidth[index]) {
          short y = frameWidth[index];
          fonts[2].setPalette(2);
          if (selected) {
            drawLabel(heading,2,frameX[index],y,20);
          } else {
            drawScrollingText(graphics,heading,2,427,y+10,814,480,17);
          }
        }
        if (currentLayer == 0 || currentLayer == 6 || currentLayer == 9 || currentLayer == 3) {
          renderer.setRegion(0,0,10,10,0);
          renderer.drawLayer(graphics,sprites[40],0,1,40,445,0,-7,0,0,true);
          renderer.flush();
        }
        if (currentLayer == 1) {
          drawFrame2(colorTable[index],true);
        } else if (currentLayer != 12 && screenId != 47 && screenId != 45) {
          drawFrame2(colorTable[index],false);
        }
        if (currentLayer == 5) {
          drawFrame2(colorTable[index],true);
        }
        short[][] table = pageFrames[index];
        if (table != null) {
          int count = table.length;
          if(hitBoxes[currentLayer] != null){
            // A banner is needed when there are more items than frame slots on the page.
            if(!hasSubItems) hasBanner = itemIds.length > count;
            else {
              // Items with a suffix count twice.
              int count2 = 0;
              for(int i2=0;i2<itemIds.length;i2++){
                if(itemCounts[i2] >= 0) count2++;
                count2++;
              }
              // For example, three items, two of them with a suffix, count as 5, so a page with 4
              // slots gets a banner.
              hasBanner = count2 > count;
            }
        } else hasBanner = false;

          // Drawing starts at firstVisibleItem and stops at whichever runs out first, the page
          // slots or the items.
          for(int i = 0, pt = firstVisibleItem;i < count && pt < itemIds.length;i++, ++pt) {
            short[] point = table[i];
            short x = point[0];
            short y = point[1];
            if (!dirty) {
              if ( currentLayer != 12 && currentLayer != 2) {
                sprites[37].drawFrame(graphics,0,x,y,0);
              } else {
                sprites[37].drawFrame(graphics,24,x,y,0);
              }
              int s = itemIds[pt];
              fonts[2].setPalette(0);
              if (currentLayer == 10 && ((flagsB & (1<<pt)) != 0 || isItemDisabled(pt))) {
                s = 190;
              }
              if ((currentLayer != 12 && currentLayer != 2) || itemCounts[pt] < 0) {
                fonts[2].setPalette(0);
                drawTextId(s,2,x,Config.labelOffsetY + y,20);
              } else {
                  String result=new StringBuffer().append(GameLoop.readString(s)).append(GameLoop.readString(itemCounts[pt])).toString();
                  fonts[2].setPalette(0);
                  drawLabel(result,2,x,Config.labelOffsetY + y,20);
              }
            } else if (pt != currentItem) {
                if ( currentLayer != 12 && currentLayer != 2) {
                    sprites[37].drawFrame(graphics,0,x,y,0);
                } else {
                    sprites[37].drawFrame(graphics,24,x,y,0);
                }
                int s = itemIds[pt];
                fonts[2].setPalette(0);
                if (currentLayer == 10 && ((flagsB & (1<<pt)) != 0 || isItemDisabled(pt))) {
                    s = 190;
                } else if ((currentLayer == 12 || currentLayer == 2) && itemCounts[pt] >= 0) {
                  drawLabel(new StringBuffer().append(GameLoop.readString(s)).append(GameLoop.readString(itemCounts[pt])).toString(),2,x,Config.labelOffsetY + y,20);
                }
                drawTextId(s,2,x,Config.labelOffsetY + y,20);
            }
          }
        }
  }
}
