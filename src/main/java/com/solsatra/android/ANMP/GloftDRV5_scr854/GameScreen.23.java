package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class GameScreen extends GameLoop implements Updatable, PlaybackControl {
	static int steerAngle;
	static int angleMax;
	static int actionPoints;
	static int circuitIndex;
	static int camOffset;
	static int banner;
	static int hintIndex;
	static int cameraOffset;
	static int shakeTicks;
	static int angleRange;
	static short[] circuitLength;
	static int fadeAlpha;
	static int frameCount3;
	static byte[] columnData;
	static short[] circuitStart;
	static byte[] unlockFlags;
	static int frameStep;
	static int frameCounter4;
	static int screenId;
	static int raceTimer;
	static boolean dirtyFlag;
	static boolean paused;
	static int baseX;
	static boolean mirrored;
	static short[][] eventData;
	static byte[] eventCounts;
	private static byte[] carFlags;
	private static byte[] activeSegments;
	private static Sprite playerSprite;
	private static boolean flagF;
	private static int cursorY;
	static Sprite[] sprites;
	private static Sprite[] altSprites;
	static byte busyFlag;
	static short[][][] framesA;
	static short[][][] backSprites;
	private static int[] indexTableL;
	private static int[] indexTableM;
	private static byte[][] tileData;
	private static byte[][] byteTableB;
	private static boolean altFlag;
	private static int eventIndex;
	static int[][] cellYs;
	private static int[] baseIndex;
	private static int[] baseX2;
	private static int[] baseY2;
	private static int[] baseZ;
	private static int[] angleTable;
	private static int lastSprite;
	static Battler player;
	static int animTick;
	static short[][] elementTypes;
	static short[][] elementDelta;
	static short[][] elementOffset;
	static int lapCount;
	static int horizonY;
	private static int[][] eventTable;
	static final int[][] spriteTable;
	static int frameCounter2;
	private static int[] flagWords;
	private static int[] drawBuffer;
	static int slot;
	private static int unitCount;
	private static int nextStage;
	static int mode;
	static int levelIndex;
	private static short[] tempShorts;
	private static LevelSlot[] activeEffects;
	private static int[] cumulativeLengths;

	/**
	 * Draws everything in view cell zCellID. The frame list comes from framesA when actor刷 is
	 * true, otherwise from backSprites. Markers and the track element are added only for
	 * backSprites. zCellID + 1 is read too, so baseX2, baseY2 and baseZ need one entry past the
	 * last cell.
	 */
	private static void drawFrame(final int zCellID, final boolean actor刷)
	{
		final int fCellID = baseIndex[zCellID];
		int framesCount = actor刷
				? framesA[player.trackIndex][fCellID].length
				: backSprites[player.trackIndex][fCellID].length;
		// bit 1: frame list, 2: marker, 4: player mark, 8: player car, 0x10: track element
		int drawFlag = framesCount > 0 ? 1 : 0;

		final int workingCellID;
		if (player.facingBack)
		{
			// Facing back reverses the cell order, and element arrays are read 10 past the cell.
			// With length 100 and cell 5, the index is 94 + 10 = 104.
			workingCellID = (circuitLength[player.trackIndex] - 1 - fCellID) + 10;
		}
		else
		{
			workingCellID = fCellID + 10;
		}

		int itemCount;
		if (!actor刷)
		{
			// 2048 is 0x800, the mirror bit alone with no id, so it counts as an empty cell.
			if (elementTypes[player.trackIndex][workingCellID] != 0
					&& elementTypes[player.trackIndex][workingCellID] != 2048)
			{
				drawFlag |= 0x10;
				itemCount = framesCount + 1;
			}
			else
			{
				itemCount = framesCount;
			}

			if (mode == 1)
			{
				for (int i = 0; i < unitCount; i++)
				{

					final byte _s = activeSegments[i];
					final int segmentType2 = byteTableB[_s][0];
					if (unlockFlags[_s] == 1)
					{
						// Segments with flag 1 show only when cursorY matches the current event
						// row, i is nextStage, flagF is set and altFlag is clear. Flag 4 never
						// shows.
						if (!(cursorY == eventTable[eventIndex][1] && i == nextStage && flagF && !altFlag))
						{
							continue;
						}
					}
					if (unlockFlags[_s] == 4)
					{
						continue;
					}
					if (indexTableL[segmentType2] == player.trackIndex && fCellID == (player.facingBack
							? circuitLength[player.trackIndex] - 1 - indexTableM[segmentType2]
							: indexTableM[segmentType2]))
					{
						// Flag 3 adds the player-car item, and any other visible flag adds a
						// marker.
						if (unlockFlags[_s] == 3)
						{
							drawFlag |= 8;
						}
						else
						{
							drawFlag |= 2;
						}
						itemCount++;
					}
				}
			}

			if (isPlayerAtMark(fCellID))
			{
				drawFlag |= 4;
				itemCount++;
			}
			if (isRivalAtMark(fCellID))
			{
				drawFlag |= 2;
				itemCount++;
			}
		}
		else
		{
			itemCount = framesCount;
		}
		int loopCount = 0;
		// Items are taken in bit order: every frame-list entry first, then bits 2, 4, 8 and 0x10,
		// each cleared once used. Bit 2 can be counted more than once but is drawn once, and the
		// extra passes reach the final continue.
		for (int o = 0; o < itemCount; o++)
		{
			short sprite;
			short fromZ;
			short values;
			if ((drawFlag & 1) != 0)
			{
				final int x = loopCount;
				loopCount++;
				sprite = actor刷 ? framesA[player.trackIndex][fCellID][x]
						: backSprites[player.trackIndex][fCellID][x];
				fromZ = 0;
				values = 0;

				// Bit 1 is set only when the list is non-empty, and is cleared after its last
				// entry.
				if (loopCount >= framesCount)
				{
					drawFlag &= ~1;
				}
			}
			else if ((drawFlag & 2) != 0)
			{
				int i;
				// The marker is 0x3003 while exits remain. Otherwise it is 0x3000, or 0x300f in
				// modes 3 and 8 and in mode 2 when the slot's flag is 0.
				if (player.exitIndex < cellYs[levelIndex].length - 1)
				{
					i = 0x3003;
				}
				else
				{
					i = 0x3000;
					if (mode != 3 && mode != 8 && (mode != 2 || unlockFlags[slot] != 0))
					{
						if (unlockFlags[slot] == 1 && mode != 4)
						{
							i = 0x3000;
						}
					}
					else
					{
						i = 0x300f;
					}
				}
				fromZ = 0;
				values = 0;
				drawFlag &= ~2;
				sprite = (short) (i);

			}
			else if ((drawFlag & 4) != 0)
			{
				fromZ = 0;
				values = 0;
				drawFlag &= ~4;
				sprite = 0x300f;
			}
			else if ((drawFlag & 8) != 0)
			{
				fromZ = 0;
				values = 0;
				drawFlag &= ~8;
				sprite = 0x3005;
			}
			else if ((drawFlag & 0x10) != 0)
			{
				sprite = elementTypes[player.trackIndex][workingCellID];
				values = elementDelta[player.trackIndex][workingCellID];
				fromZ = elementOffset[player.trackIndex][workingCellID];
				drawFlag &= ~0x10;
			}
			else
			{
				continue;
			}

			if (sprite != 0)
			{
				// The top nibble picks the kind. 0x2000 and 0x3000 are drawn from event lists,
				// 0x1000 is a particle effect, and any other kind is skipped.
				if ((sprite & 0xf000) != 0x3000 && (sprite & 0xf000) != 0x2000)
				{
					// particle effect element
					if ((sprite & 0xf000) == 0x1000)
					{
						// a new effect is only started from the nearest cell
						if (zCellID == 9 && fCellID != lastSprite)
						{
							for (int i = 0; i < activeEffects.length; i++)
							{
								if (!activeEffects[i].active)
								{
									final LevelSlot effect = activeEffects[i];
									final Sprite effectSprite = sprites[53];
									effect.sprite = null;
									effect.params = null;
									effect.paramCount = 3;
									effect.age = 0;
									effect.setPosition(0, 0, 0, 0);
									effect.stopped = false;
									effect.setAngle(0, 360);
									effect.minVal = 0;
									effect.maxVal = 50;
									effect.setMotion(1, 1, 0, 0, 5000);
									effect.sprite = effectSprite;
									// Each particle holds [0] 1 when alive, [1] and [2]
									// fixed-point position, [3] and [4] velocity, [5] age in
									// frames, [6] lifetime (-1 for no limit), [7] launch angle in
									// degrees and [8] the step divisor.
									effect.params = new int[3][9];
									for (int j = 0; j < 3; j++)
									{
										effect.params[j][0] = 0;
										effect.params[j][1] = 0;
										effect.params[j][2] = 0;
										effect.params[j][3] = 0;
										effect.params[j][4] = 0;
										effect.params[j][5] = 0;
									}
									effect.spriteIndex = fCellID;
									effect.active = true;
									// These override the angle and motion set during the reset
									// above.
									activeEffects[i].setAngle(30, 150);
									activeEffects[i].setMotion(-200, 2000, 0, 0, 500);
									activeEffects[i].setPosition(-baseX + baseX2[zCellID], baseZ[zCellID] + 10, baseX << 1,
											1);
									lastSprite = fCellID;
									break;
								}
							}
							continue;
						}
						for (int i = 0; i < activeEffects.length; i++)
						{
							if (fCellID == activeEffects[i].spriteIndex)
							{
								final LevelSlot effect = activeEffects[i];
								final int deltaTime = GameLoop.frameDelta;
								// velX and velY act as acceleration. Each step is v*dt + a*dt²,
								// then v grows by a*dt. With dt 2, v 10 and a 3, the step is 20 +
								// 12 = 32 and v becomes 16.
								final int deltaTime2 = deltaTime * deltaTime;
								final int deltaTimeVelX2 = effect.velX * deltaTime2;
								final int deltaTimeVelY2 = deltaTime2 * effect.velY;
								final int deltaTimeVelX = effect.velX * deltaTime;
								final int deltaTimeVelY = effect.velY * deltaTime;
								for (int j = 0; j < effect.paramCount; j++)
								{
									final int effectMode = effect.params[j][0];
									if (effectMode != 1)
									{
										// spawn a new particle
										final int randomPosX = GameLoop.randomInRange(0, effect.rangeA);
										final int randomPosY = GameLoop.randomInRange(0, effect.rangeB);
										final int speed = GameLoop.randomInRange(effect.distMin, effect.distMax);
										final int randomAngleValue = GameLoop.randomInRange(effect.angleMin,
												effect.angleMax);
										effect.params[j][0] = 1;
										effect.params[j][1] = GameLoop.toFixed(randomPosX + effect.offX);
										effect.params[j][2] = GameLoop.toFixed(randomPosY + effect.offY);
										effect.params[j][3] = GameLoop.fixedCos(GameLoop.radiansOfDegree(randomAngleValue))
												* speed;
										effect.params[j][4] = speed
												* GameLoop.fixedSin(GameLoop.radiansOfDegree(randomAngleValue));
										effect.params[j][7] = randomAngleValue;
										effect.params[j][8] = effect.scale;
										if (effect.maxVal == -1)
										{
											effect.params[j][6] = -1;
											effect.params[j][5] = -1;
										}
										else
										{
											// Lifetime lies in [minVal, maxVal), and equal bounds
											// give minVal.
											effect.params[j][6] = effect.maxVal - effect.minVal == 0 ? effect.minVal
													: effect.minVal + GameLoop.rand()
															% (effect.maxVal - effect.minVal);
											effect.params[j][5] = 0;
										}
										continue;
									}
									int oldX = effect.params[j][3];
									int oldY = effect.params[j][4];

									if (effect.velX != 0)
									{
										oldX = oldX * deltaTime + deltaTimeVelX2;
										effect.params[j][3] += deltaTimeVelX;
									}
									else
									{
										oldX = oldX * deltaTime;
									}

									if (effect.velY != 0)
									{
										oldY = oldY * deltaTime + deltaTimeVelY2;
										effect.params[j][4] += deltaTimeVelY;
									}
									else
									{
										oldY = oldY * deltaTime;
									}
									// params[j][8] comes from effect.scale and divides the step,
									// so effect.scale must not be zero.
									effect.params[j][1] += oldX / effect.params[j][8];
									effect.params[j][2] += oldY / effect.params[j][8];
									effect.params[j][5]++;
								}
								effect.age++;
								// An effect ends once its cell reaches zCellID 1 or lower, and an
								// ended effect is not drawn.
								if (zCellID <= 1)
								{
									effect.active = false;
								}
								final LevelSlot effect3 = activeEffects[i];
								final GameGraphics gl = GameLoop.graphics;
								final int angle = angleTable[zCellID];
								final Sprite sprite2 = effect3.sprite;
								if (!effect3.active)
								{
									break;
								}
								for (int j = 0; j < effect3.paramCount; j++)
								{
									if (effect3.params[j][0] != 1)
									{
										continue;
									}
									final int x = GameLoop.roundFixed(effect3.params[j][1]);
									final int y = GameLoop.roundFixed(effect3.params[j][2]);
									// 427 is half the 854-pixel width, so x 0 lands at the centre.
									// Particles outside 854x480 are skipped.
									final int scale = GameLoop.roundFixed(angle * x) + 427;
									final int posY = horizonY - GameLoop.roundFixed(angle * y);
									// Width falls linearly from 100 at zCellID 0 to 20 at 7, so
									// zCellID 3 gives (60 + 400) / 7 = 65.
									final int destWidth = ((20 * zCellID) + (100 * (7 - zCellID))) / 7;
									if (scale < 0 || posY < 0 || scale >= 854 || posY >= 480)
									{
										continue;
									}
									int tmpFl = 1;
									// Launch angles under 70 use animation 0, those over 110 use
									// 2, and the rest use 1.
									if (effect3.params[j][7] < 70)
									{
										tmpFl = 0;
									}
									else if (effect3.params[j][7] > 110)
									{
										tmpFl = 2;
									}
									final int animCount = sprite2.getAnimFlag(tmpFl);
									final int spriteColor = sprite2.getFrameColor(tmpFl, GameLoop.frameCount % animCount);
									sprite2.drawRegionScaled(gl, spriteColor, scale, posY, 0, destWidth, destWidth,
											true, true);
									LevelSlot.drawCount++;
								}
								break;
							}
						}
					}
				}
				else
				{
					boolean dfMirror = (sprite & 0x800) != 0;
					final int spriteID = sprite & 0x7ff;
					// 0x2000 with id 0 draws nothing
					if ((sprite & 0xf000) != 0x2000 || spriteID != 0)
					{
						final short[] eventSubImage = tempShorts;
						int icon;

						// spriteID is at most 0x7ff, so OR-ing in 0x3000 matches ids 6, 7, 8 and
						// 12 under both the 0x2000 and 0x3000 kinds.
						if ((spriteID | 0x3000) == 0x3006 || (spriteID | 0x3000) == 0x3007 || (spriteID | 0x3000) == 0x3008
								|| (spriteID | 0x3000) == 0x300c)
						{
							icon = 1;
						}
						else
						{
							icon = 0;
						}
						// Bits 2-3 and 4-5 of the column byte give left and right insets in steps
						// of 2*baseX/busyFlag. baseX 100 and busyFlag 4 give steps of 50, so a
						// value of 2 insets 100. busyFlag must be nonzero.
						int curveLambda = columnData[circuitStart[player.trackIndex] + baseIndex[zCellID]] >> 2 & 3;
						int curveWeight = columnData[circuitStart[player.trackIndex] + baseIndex[zCellID]] >> 4 & 3;
						int leftInset = curveLambda * ((baseX << 1) / busyFlag);
						int rightInset = curveWeight * ((baseX << 1) / busyFlag);
						final int zcellNext;
						final int zcell;
						// For the actor lists on tracks with carFlags bit 0 set, depths are taken
						// relative to cumulativeLengths at this cell and the next.
						if (actor刷 && (carFlags[player.trackIndex] & 1) == 1)
						{
							zcell = baseZ[zCellID] - cumulativeLengths[baseIndex[zCellID]];
							zcellNext = baseZ[zCellID + 1] - cumulativeLengths[baseIndex[zCellID] + 1];
						}
						else
						{
							zcell = baseZ[zCellID];
							zcellNext = baseZ[zCellID + 1];
						}
						final int size = zcellNext - zcell;
						int hz = 0;
						for (int i = 0; i < eventCounts[spriteID]; i++)
						{
							// each event is 11 shorts
							arraycopy(eventData[spriteID], eventSubImage, i * 11, 0, 11);

							if (eventSubImage[0] == 0)
							{
								// This packs [2], [3] and [4] shifted by 16, 8 and 0. It starts at
								// 0 for each sprite and holds for the later type-2 events of that
								// sprite.
								hz = eventSubImage[4] + (eventSubImage[3] << 8) + (eventSubImage[2] << 16);
							}
							else if (eventSubImage[0] == 2)
							{
								if ((eventSubImage[1] & 0x400) != 0 && (eventSubImage[1] & 0x1000) == 0)
								{
									final short _zero = eventSubImage[2];
									final short _1 = eventSubImage[4];
									final short val = eventSubImage[5];
									// back-face culling
									if (((eventSubImage[7] - _1) * (eventSubImage[8] - _zero)
											- (val - _zero) * (eventSubImage[10] - _1))
											* (player.facingBack ? 1L : -1L) < 0L)
									{
										continue;
									}
								}
								if (player.facingBack)
								{
									// Facing back, the fraction along the cell is measured from
									// the other end, so 512 becomes 1536.
									eventSubImage[3] = (short) (2048 - eventSubImage[3]);
									eventSubImage[6] = (short) (2048 - eventSubImage[6]);
									eventSubImage[9] = (short) (2048 - eventSubImage[9]);
								}

								final int offset;
								// With flag 0x2000 the element sits at the cell's own offset
								// (values). Otherwise it sits at baseX less the inset, on the
								// opposite side when mirrored.
								if ((eventSubImage[1] & 0x2000) != 0)
								{
									offset = (dfMirror ? -values : values);
								}
								else
								{
									offset = (dfMirror ? (-baseX + leftInset) : (baseX - rightInset));
								}
								int x1 = (dfMirror ? -eventSubImage[2] : eventSubImage[2]);
								int x2 = (dfMirror ? -eventSubImage[5] : eventSubImage[5]);
								int x3 = (dfMirror ? -eventSubImage[8] : eventSubImage[8]);
								// This blends this cell's and the next cell's value with an 11-bit
								// fraction, where 2048 is the whole cell. Next 100, current 0 and
								// fraction 1024 give 50.
								x1 += (baseX2[zCellID + 1] * eventSubImage[3] >> 11) + (baseX2[zCellID] * (2048 - eventSubImage[3]) >> 11) + offset;
								x2 += (baseX2[zCellID + 1] * eventSubImage[6] >> 11) + (baseX2[zCellID] * (2048 - eventSubImage[6]) >> 11) + offset;
								x3 += (baseX2[zCellID + 1] * eventSubImage[9] >> 11) + (baseX2[zCellID] * (2048 - eventSubImage[9]) >> 11) + offset;
								int y1 = (baseY2[zCellID + 1] * eventSubImage[3] >> 11) + (baseY2[zCellID] * (2048 - eventSubImage[3]) >> 11);
								int y2 = (baseY2[zCellID + 1] * eventSubImage[6] >> 11) + (baseY2[zCellID] * (2048 - eventSubImage[6]) >> 11);
								int y3 = (baseY2[zCellID + 1] * eventSubImage[9] >> 11) + (baseY2[zCellID] * (2048 - eventSubImage[9]) >> 11);

								int z1 = eventSubImage[4];
								z1 += fromZ;
								z1 += zcell;
								z1 += (size) * eventSubImage[3] >> 11;
								int z2 = eventSubImage[7];
								z2 += fromZ;
								z2 += zcell;
								z2 += (size) * eventSubImage[6] >> 11;
								int z3 = eventSubImage[10];
								z3 += fromZ;
								z3 += zcell;
								z3 += (size) * eventSubImage[9] >> 11;
								short tile = eventSubImage[1];

								drawBuffer[0] = x1;
								drawBuffer[1] = y1;
								drawBuffer[2] = z1;
								drawBuffer[3] = x2;
								drawBuffer[4] = y2;
								drawBuffer[5] = z2;
								drawBuffer[6] = x3;
								drawBuffer[7] = y3;
								drawBuffer[8] = z3;
								flagWords[9] = hz;
								flagWords[10] = tile;
								projectQuad(drawBuffer, true);
							}
							else if (eventSubImage[0] == 4)
							{
								final int eventData1 = eventSubImage[8] & 0xff;
								int direction = 1;
								final int palette = eventSubImage[8] >> 8 & 0x7f;
								final short scaling = eventSubImage[9];
								int framex;
								if (-1 != -1)
								{
									final int animCount = altSprites[eventData1].getAnimFlag(-1);
									framex = altSprites[eventData1].getFrameColor(-1, animTick % animCount);
								}
								else if (scaling >> 15 == 0)
								{
									framex = scaling & 0x7fff;
								}
								else
								{
									// animated: pick the current frame of the animation
									final int aniFid = scaling & 0x7fff;
									final int animCount = altSprites[eventData1].getAnimFlag(aniFid);
									framex = altSprites[eventData1].getFrameColor(aniFid, animTick % animCount);
								}
								if (dfMirror)
								{
									direction = -1;
								}
								if (player.facingBack)
								{
									direction = -direction;
								}
								// Ids 6, 7, 8 and 12 keep their fraction along the cell when
								// facing back.
								if (player.facingBack && icon == 0)
								{
									eventSubImage[3] = (short) (2048 - eventSubImage[3]);
									eventSubImage[6] = (short) (2048 - eventSubImage[6]);
								}

								int currentDx;
								if ((eventSubImage[1] & 0x2000) != 0)
								{
									currentDx = (dfMirror ? -values : values);
								}
								else
								{
									currentDx = (dfMirror ? (-baseX + leftInset) : (baseX - rightInset));
								}
								int m;
								int n;
								if (dfMirror)
								{
									m = currentDx + (-eventSubImage[2] + (baseX2[zCellID + 1] * eventSubImage[3] / 2048 + baseX2[zCellID] * (2048 - eventSubImage[3]) / 2048));
									n = currentDx + (-eventSubImage[5] + (baseX2[zCellID + 1] * eventSubImage[6] / 2048 + baseX2[zCellID] * (2048 - eventSubImage[6]) / 2048));
								}
								else
								{
									m = currentDx + (eventSubImage[2] + (baseX2[zCellID + 1] * eventSubImage[3] / 2048 + baseX2[zCellID] * (2048 - eventSubImage[3]) / 2048));
									n = currentDx + (eventSubImage[5] + (baseX2[zCellID + 1] * eventSubImage[6] / 2048 + baseX2[zCellID] * (2048 - eventSubImage[6]) / 2048));
								}
								// The fixed-point depth check keeps the normScale divisor at least
								// 1. With flag 0x400 set, the element is drawn only when m comes
								// before n in the current direction.
								if (((eventSubImage[1] & 0x400) == 0 || m * direction < direction * n)
										&& GameLoop.toFixed(baseY2[zCellID] + eventSubImage[3]) >= 1)
								{
									final int baseHeight = eventSubImage[4] + fromZ;
									final int val = eventSubImage[3] * zcellNext / 2048
											+ (2048 - eventSubImage[3]) * zcell / 2048 + baseHeight;
									final int normScale = GameLoop.toFixed(angleRange)
											/ (baseY2[zCellID] + eventSubImage[3]);
									int x1 = GameLoop.roundFixed(m * normScale) + 427;
									final int right = GameLoop.roundFixed(n * normScale) + 427;
									int x2;
									// This keeps x1 as the left edge in either direction.
									if (x1 > right)
									{
										x2 = x1;
										x1 = right;
									}
									else
									{
										x2 = right;
									}
									final int y1 = horizonY - GameLoop.roundFixed(val * normScale);
									final int z1 = GameLoop.roundFixed(eventSubImage[10] * normScale);
									// Sizes are percentages of the frame rectangle, so the frame
									// must have nonzero width and height.
									final int x3 = (x2 - x1) * 100 / altSprites[eventData1].getRectX(framex);
									final int y3 = z1 * 100 / altSprites[eventData1].getRectY(framex);
									// stop once an element covers the whole screen
									if (x1 <= 0 && y1 <= 0 && x2 >= 854 && z1 + y1 >= 480)
									{
										break;
									}
									altSprites[eventData1].setPalette(palette);
									// Id 7 is never drawn mirrored, though the mirror bit still
									// chose its side above.
									if ((spriteID | 0x3000) == 0x3007)
									{
										dfMirror = false;
									}
									altSprites[eventData1].drawRegionScaled(GameLoop.graphics, framex, x1, y1,
											dfMirror ? 1 : 0, x3, y3, true, true);
								}
							}
						}
					}
				}
			}
		}

	}

}
