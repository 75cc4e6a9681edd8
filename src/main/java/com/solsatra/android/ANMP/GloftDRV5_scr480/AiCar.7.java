/*
 * Per-car driving logic for cars on a network of segmented tracks joined at junctions, reading and
 * writing the shared GameScreen track tables. A car's place is a trackId, a segment index trackPos
 * with a sub-segment position comboTimer (2048 units per segment where the two are packed), a
 * lateral lanePos, a direction from 0 to 3, and a flipped flag for travel against the stored
 * segment order. The methods derive a steering lean, scan the segments crossed since lastDistance
 * for objects to hit or collect, pick the nearest car ahead, test the road edges, and at a track
 * end choose an exit and move onto the next track, swapping the axes of the position. Only kind 0
 * cars trigger the sounds, hints and score effects. Static fields such as lateralSpeed, the steer
 * thresholds, the effect fields and the sample buffer are shared by every instance.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

final class AiCar implements SpeedConstants
{
	// Static fields
	static int counter;
	/**
	 * Static, so one value is shared by every car; updateSteer mirrors only a local copy of it
	 * when speed is negative.
	 */
	static int lateralSpeed;
	static int steerThresholdLow;
	static int steerThresholdHigh;
	static int maxLateralSpeed;
	/**
	 * Set in clampSpeed to 1 or 2 from lanePos when a turn is chosen, and used to scale the
	 * clockwise drift.
	 */
	int nSegmentStep;
	static boolean isLive;
	static int effectDuration;
	static int effectTimer;
	static int effectValue;
	static int effectOffset;
	static boolean musicOn = false;
	static int[] samples = new int[5];
	static int sampleIndex = 0;
	static int sampleCount = 0;
	
	// Instance fields
	int moveState;
	int speed;
	int targetSpeed;
	/**
	 * Steering lean, kept in -4..4 by updateSteer; it indexes bonuses as [lane2 + 6] and [6 -
	 * lane2], so bonuses needs indices 2..10, and index 13 is read as a height range.
	 */
	int lane2;
	int trackId;
	int direction2;
	int nextDirection;
	boolean flipped;
	boolean turnPending;
	int baseSpeed;
	int mode;
	int virtualCarId;
	int health;
	short[] bonuses;
	int airHeight;
	int blinkRate;
	int cooldown;
	int delayTimer;
	public int[] pathNodes;
	int animStep;
	int brakeForce;
	int offsetB;
	int lateralOffset;
	int world3dX;
	int world3dY;
	int world3dZ;
	int trackPos;
	int lastDistance;
	int lanePos;
	int comboTimer;
	int multiplier;
	int displaySegment;
	int checkpoint;
	int displayMultiplier;
	int displayLastDistance;
	int altitude;
	public byte forcedTurn;
	int boostAmount;
	boolean boosted;
	public int coinsB;
	public int accelForce;
	boolean atLineBlock;
	AiCar leader = null;
	public int minDistance = 0;
	int kind;
	
	// Mirrors the segment data of the current track so it can be driven the other way round
	void flipDirection()
	{
		// Every segment table is copied first, because the write loop reads entry l - i - 1 while
		// overwriting entry i of the same arrays.
		short l = GameScreen.tileRowCount[trackId];
		short[] u = new short[l];
		short[] h = new short[l];
		short[] s = new short[l];
		short[][] r = new short[l][];
		short[][] l2 = new short[l][];
		short[] is = new short[l];
		GameScreen.blockLocked[trackId] = !GameScreen.blockLocked[trackId];
		for (int i = 0; i < l; i++)
		{
			u[i] = (short)GameScreen.segmentHeightDelta[GameScreen.blockOffsets[trackId] + i];
			h[i] = (short)GameScreen.heightData[GameScreen.blockOffsets[trackId] + i];
			s[i] = (short)GameScreen.segmentSprite[GameScreen.blockOffsets[trackId] + i];
			r[i] = new short[GameScreen.rightSpriteSets[trackId][i].length];
			System.arraycopy(GameScreen.rightSpriteSets[trackId][i], 0, r[i], 0, r[i].length);
			l2[i] = new short[GameScreen.leftSpriteSets[trackId][i].length];
			System.arraycopy(GameScreen.leftSpriteSets[trackId][i], 0, l2[i], 0, l2[i].length);
			is[i] = GameScreen.blockIndexTable[trackId][i];
		}
		// Link entries are stored with an offset of 10, so segments 0..l-1 sit at indices 10..l+9;
		// only the mirror bit 2048 is toggled here and the order is kept, since checkTrackObjects
		// mirrors its own index when flipped.
		for (int i = 10; i < GameScreen.tileRowCount[trackId] + 10; i++)
		{
			GameScreen.blockLinks[trackId][i] ^= 2048;
		}
		for (int i = 0; i < l; i++)
		{
			GameScreen.segmentHeightDelta[GameScreen.blockOffsets[trackId] + i] = (byte)(-u[l - i - 1]);
			GameScreen.heightData[GameScreen.blockOffsets[trackId] + i] = (byte)(-h[l - i - 1]);
			short sprite = s[l - i - 1];
			// Swap the left and right side bits
			int sides = sprite & 3;
			if (sides == 1)
			    sides = 2;
			else if (sides == 2)
			    sides = 1;
			// Bits 2-3 (left narrowing, read by getLeftEdge) and bits 4-5 (right narrowing, read
			// by getMaxLateral) trade places, and side values 1 and 2 swap while 0 and 3 stay.
			// Example: sprite 22 (binary 010110) gives 16 | 4 | 1 = 21.
			GameScreen.segmentSprite[GameScreen.blockOffsets[trackId] + i] = (byte)((sprite & 0xc) << 2 | (sprite & 0x30) >> 2 | sides);
			GameScreen.rightSpriteSets[trackId][i] = new short[r[l - i - 1].length];
			for (int j = 0; j < r[l - i - 1].length; j++)
			{
				// Toggling bit 2048 marks each object as mirrored, which checkTrackObjects reads
				// as an order to negate its lateral span.
				GameScreen.rightSpriteSets[trackId][i][j] = (short)(r[l - i - 1][j] ^ 2048);
			}
			GameScreen.leftSpriteSets[trackId][i] = new short[l2[l - i - 1].length];
			for (int j = 0; j < l2[l - i - 1].length; j++)
			{
				GameScreen.leftSpriteSets[trackId][i][j] = (short)(l2[l - i - 1][j] ^ 2048);
			}
			short flags = is[l - i - 1];
			flags = (short)((flags & 0xfc) << 0 | (flags & 1) << 1 | (flags & 2) >> 1);
			GameScreen.blockIndexTable[trackId][i] = (byte)flags;
			flags = is[l - i - 1];
			GameScreen.blockIndexTable[trackId][i] = (byte)flags;
		}
	}

	void updateSteer()
	{
		// A dead player or a hidden HUD forces the full lean -4; with the HUD hidden, sound 24
		// plays only once, guarded by the static musicOn flag.
		if (GameScreen.playerDead)
		    lane2 = -4;
		else
		{
			if (GameScreen.hudHidden)
			{
				if (GameScreen.endFlag && GameScreen.scaleValue(speed) < 10)
				    return;
				if (!musicOn)
				{
					musicOn = true;
					SoundManager.playSoundEffect(24, 1, 1);
				}
				lane2 = -4;
				return;
			}
			int i = 0;
			// forcedTurn values 1..6 override the computed lean: 1..3 give themselves, while 4, 5
			// and 6 give 2, 1 and 0.
			if (forcedTurn <= 0 || forcedTurn >= 7)
			{
				// A nonzero animStep with a nonzero offsetB starts the lean at -brakeForce before
				// the slide thresholds add to it.
				if (animStep != 0)
				    i = -(offsetB == 0 ? 0 : brakeForce) * 1;
				// Moving backward mirrors a local copy; the shared static lateralSpeed keeps its sign.
				int slide = speed < 0 ? -lateralSpeed : lateralSpeed;
				// Example: with speed positive and lateralSpeed at or past -steerThresholdHigh,
				// the lean gains +2; between the low and high thresholds it gains +1.
				if (slide <= -steerThresholdHigh)
				    i += 2;
				else if (slide <= -steerThresholdLow)
				    i++;
				else if (slide >= steerThresholdHigh)
				    i -= 2;
				else if (slide >= steerThresholdLow)
				    i--;
				// Change by at most one step per frame
				if (i < lane2)
				    i = lane2 - 1;
				else if (i > lane2)
				    i = lane2 + 1;
			}
			else
			{
				if (forcedTurn > 3)
				    i = 6 - forcedTurn;
				else
				    i = forcedTurn;
			}
			if (i != 0)
			{
				// The limit is 4, or 3 when isLive is set, or 2 when isLive is set and moveState
				// is 3 or more; camera mode 2 at the maximum lateral speed bypasses the limit and
				// snaps to ±4.
				int limit = 4;
				if (GameScreen.cameraMode2 == 2 && MathUtil.normalize(lateralSpeed) == maxLateralSpeed)
				    lane2 = i > 0 ? 4 : -4;
				else
				{
					if (isLive)
					{
						limit--;
						if (moveState >= 3)
						    limit--;
					}
					if (i >= limit)
					    i = limit;
					else if (i <= -limit)
					    i = -limit;
					lane2 = i;
				}
			}
			else
			{
				if (moveState == 1)
				    {}
				lane2 = i;
			}
			// -999 marks counter as inactive. Otherwise counter moves one step per call toward the
			// computed lean and stands in for lane2 until they meet, when it turns inactive; under
			// autoPlay or canSelect, counter is copied straight into lane2.
			if (counter != -999)
			{
				if (GameScreen.autoPlay || GameScreen.canSelect)
				    lane2 = counter;
				else if (counter == lane2)
				    counter = -999;
				else
				{
					if (counter > lane2)
					    counter--;
					else
					    counter++;
					lane2 = counter;
				}
			}
		}
	}

	/**
	 * Clears the five-slot buffer shared by all cars, with its write index and fill count.
	 */
	void resetSamples()
	{
		for (int i = 0; i < 5; i++)
		    samples[i] = 0;
		sampleIndex = 0;
		sampleCount = 0;
	}

	int getLeftEdge()
	{
		// Segment index is clamped into 0..count-1; for example trackPos -5 reads segment 0 and
		// trackPos count+3 reads the last segment.
		int segment = trackPos < 0 ? 0 : trackPos;
		segment = trackPos > GameScreen.tileRowCount[trackId] - 1 ? GameScreen.tileRowCount[trackId] - 1 : segment;
		int s = GameScreen.segmentSprite[segment + GameScreen.blockOffsets[trackId]] >> 2 & 3;
		// Each unit of the 2-bit value moves the left edge inward by segmentStep; a value of 2
		// gives -roadHalfWidth + 2 * segmentStep.
		return -GameScreen.roadHalfWidth + s * GameScreen.segmentStep;
	}

	int getMaxLateral()
	{
		int segment = trackPos < 0 ? 0 : trackPos;
		segment = trackPos > GameScreen.tileRowCount[trackId] - 1 ? GameScreen.tileRowCount[trackId] - 1 : segment;
		int s = GameScreen.segmentSprite[segment + GameScreen.blockOffsets[trackId]] >> 4 & 3;
		// Mirror of getLeftEdge using bits 4-5, so the right edge moves inward by one segmentStep
		// per unit.
		return GameScreen.roadHalfWidth - s * GameScreen.segmentStep;
	}

	// Walks the segments passed since the last frame and handles the objects the car touched there
	void checkTrackObjects()
	{
		short leftWidth = bonuses[lane2 + 6];
		short rightWidth = bonuses[6 - lane2];
		// Car extent across the road; the two half-widths come from bonuses and depend on the
		// current lean.
		int left = lanePos - leftWidth;
		int right = lanePos + rightWidth;
		int current = lastDistance;
		int target = trackPos;
		if (kind == 0 && current >= 0 && current < GameScreen.tileRowCount[trackId])
		{
			for (int j = 0; j < GameScreen.leftSpriteSets[trackId][current].length; j++)
			{
				drawTrackSegments(current, GameScreen.leftSpriteSets[trackId][current][j]);
			}
		}
		if (flipped)
		{
			// The link tables keep the stored order, so when flipped both ends of the scan are
			// mirrored into stored indices.
			current = GameScreen.tileRowCount[trackId] - current - 1;
			target = GameScreen.tileRowCount[trackId] - trackPos - 1;
		}
		boolean scanning = true;
		// Steps current one segment at a time toward target, so every segment crossed gets a
		// visit; when the two are already equal the segment is still processed once, with moved
		// false.
		while (scanning)
		{
			boolean moved;
			if (current < target)
			{
				current++;
				moved = true;
			}
			else if (current > target)
			{
				current--;
				moved = true;
			}
			else
				moved = false;
			if (current == target)
				scanning = false;
			if (current < GameScreen.tileRowCount[trackId] + 10)
			{
				// Only indices -10..count+9 exist in the offset link tables, so positions outside
				// that range are skipped.
				if (current < -10)
					continue;
				short link = GameScreen.blockLinks[trackId][current + 10];
				// A collidable object has 0x3 in the top nibble (12288 is 0x3000); the bare values
				// 12288 and 14336 (with the mirror bit) are excluded, and the low 11 bits select
				// the object.
				if ((0xf000 & link) == 12288 && link != 12288 && link != 14336)
				{
					int objectId = link & 2047;
					short[] bounds = GameScreen.segmentShortsB[objectId];
					if (bounds == null)
						continue;
					int mirrored = link & 2048;
					int length = bounds.length;
					short offset = GameScreen.blockWorkA[trackId][current + 10];
					short height = GameScreen.blockWorkB[trackId][current + 10];
					// bounds holds start/end pairs along the lateral axis, shifted by the segment
					// offset in blockWorkA.
					for (int j = 0; j < length; j += 2)
					{
						int start = bounds[j] + offset;
						int end = bounds[j + 1] + offset;
						int from;
						// Mirrored objects, and objects off the stored range while flipped, have
						// their span negated: start 100 and end 300 become -300..-100.
						if (mirrored == 0 && (current >= 0 && current < GameScreen.tileRowCount[trackId] || !flipped))
						    from = start;
						else
						{
							from = -end;
							end = -start;
						}
						// Overlap test on open intervals: with lanePos 0 and half-widths 300, the
						// span 200..500 hits, while 300..500 misses.
						if (end - left > 0 && right - from > 0)
						{
							boolean hit = false;
							int flags = GameScreen.segmentBaseA[objectId];
							// The flag tested is bit 0 of segmentBaseA, or bit 1 when flipped, so
							// a ramp can act in only one travel direction.
							if (flipped)
							    flags >>= 1;
							if ((flags & 1) == 1 && speed > 0 && GameScreen.cameraMode2 < 0 && moved)
							{
								hit = true;
								// Cars other than kind 0 use a fixed launch speed in place of
								// their own speed.
								int rampSpeed = MathUtil.toUnits(140) * 10 / 36;
								if (kind == 0)
								    rampSpeed = speed;
								int rampPower = GameScreen.segmentBaseA[objectId] / 10;
								// Below the reference speed, blinkRate scales with speed /
								// reference speed, with a floor at the 105 speed for cars of kinds
								// other than 0 and 3; above it, those kinds get 1.5 times the ramp
								// power.
								if (rampSpeed < SpeedConstants.RAMP_REFERENCE_SPEED)
								{
									if (kind != 0 && kind != 3 && rampSpeed < MathUtil.toUnits(105) * 10 / 36)
									    blinkRate = MathUtil.toUnits(MathUtil.toUnits(105) * 10 / 36 * rampPower
													/ SpeedConstants.RAMP_REFERENCE_SPEED);
									else
									    blinkRate = MathUtil.toUnits(rampSpeed * rampPower / SpeedConstants.RAMP_REFERENCE_SPEED);
								}
								else if (kind != 0 && kind != 3)
								    blinkRate = MathUtil.toUnits(rampPower) * 3 / 2;
								else
								    blinkRate = MathUtil.toUnits(rampPower);
								// altitude 1 marks the car as airborne; the vertical overlap test
								// below compares objects against it.
								altitude = 1;
								if (kind == 0)
								{
									if (GameScreen.isReady(GameScreen.currentCharType))
									{
										boosted = true;
										boostAmount = SpeedConstants.BOOST_DURATION;
									}
									SoundManager.playSoundEffect(28, 1, 1);
									GameScreen.bonusCount = MathUtil
											.scaleRatio(speed, blinkRate / 1100) / (MathUtil.unitScale * 10 / 2048);
									if (GameScreen.bonusCount > 5000)
									    GameScreen.flipY = true;
									if (GameScreen.bonusCount != 0)
									    GameScreen.gameOver = true;
									GameScreen.frameReady = true;
									// Packs the segment and its sub-position at 2048 per segment:
									// trackPos 3 with comboTimer 100 gives 6244.
									GameScreen.pickupPos = (trackPos << 11) + comboTimer;
									GameScreen.lockedPosition = -1;
									if (GameScreen.difficulty == 20 && kind == 0)
									    GameScreen.maxCollected++;
								}
							}
							else if (GameScreen.segmentBaseA[objectId] / 10 + height >= altitude
									&& height <= altitude + bonuses[13])
							{
								// Each special id comes in a pair, plain and with mirror bit 2048.
								// Pickups are taken only by kind 0 cars, which zero the link so
								// they vanish; every other object is a hit only when the car
								// actually moved.
								if (link != 12294 && link != 14342)
								{
									if (link != 12295 && link != 14343)
									{
										if (link != 12296 && link != 14344)
										{
											if (link != 12300 && link != 14348)
											{
												if (link != 12301 && link != 14349)
												{
													if (moved)
													{
														hit = true;
														if (kind == 2)
														    drawRoute(0, speed);
													}
												}
												else if (kind == 0)
												{
													GameScreen.clearMarker(0);
													GameScreen.blockLinks[trackId][current + 10] = 0;
													SoundManager.playSoundEffect(28, 1, 1);
													GameScreen.showHint(124);
												}
											}
											else if (kind == 0 && (moved || comboTimer <= 200))
											{
												hit = true;
												SoundManager.playSoundEffect(23, 1, 1);
												drawRoute(9, speed);
											}
										}
										else if (kind == 0)
										{
											setHealth(100);
											GameScreen.blockLinks[trackId][current + 10] = 0;
											SoundManager.playSoundEffect(28, 1, 1);
											GameScreen.showHint(123);
										}
									}
									else if (kind == 0)
									{
										GameScreen.addResource(4, 1);
										GameScreen.blockLinks[trackId][current + 10] = 0;
										SoundManager.playSoundEffect(28, 1, 1);
										GameScreen.showHint(122);
									}
								}
								else if (kind == 0)
								{
									GameScreen.eventFlags |= 1 << 1;
									GameScreen.blockLinks[trackId][current + 10] = 0;
									SoundManager.playSoundEffect(28, 1, 1);
									GameScreen.showHint(121);
								}
							}
							if (hit)
							{
								// A segmentBaseB of 255 keeps the object on the track after a hit;
								// any other value removes it, and for kind 0 it starts the effect
								// using that value.
								if (GameScreen.segmentBaseB[objectId] != 255)
								{
									GameScreen.blockLinks[trackId][current + 10] = 0;
									if (kind == 0)
									{
										effectTimer = 26;
										effectValue = GameScreen.segmentBaseB[objectId];
										effectDuration = SpeedConstants.EFFECT_DURATION;
										// Lateral distance from the car to the middle of the
										// object, scaled by perspectiveDistance / 960 for display.
										effectOffset = ((end + from) / 2 - lanePos) * GameScreen.perspectiveDistance / 960;
										GameScreen.eventFlags |= 1 << 5;
										GameScreen.hudFlags |= 1 << 3;
									}
								}
								if (kind == 0 && (GameScreen.difficulty == 5 || GameScreen.difficulty == 19))
								{
									GameScreen.collectedGoal++;
									GameScreen.flashTimer = 2000;
									if (GameScreen.difficulty == 5)
									    ;
									// In mode 19 the stage ends once the count exceeds the goal
									// for the current index.
									if (GameScreen.difficulty == 19 && GameScreen.collectedGoal > GameScreen.goalTotals[GameScreen.currentIndex])
									{
										GameScreen.endFlag = true;
										GameScreen.hudHidden = true;
									}
								}
							}
						}
						else if (GameScreen.difficulty == 6 && kind == 0 && (link == 12297 || link == 14345))
						{
							int flags = GameScreen.segmentBaseA[objectId];
							if (flipped)
							    flags >>= 1;
							if ((flags & 1) == 1 && speed > 0 && GameScreen.cameraMode2 < 0 && moved)
							{
								GameScreen.hudHidden = true;
								GameScreen.endFlag = checkExitCondition();
								GameScreen.liveCount = 0;
							}
						}
					}
				}
			}
		}
		// Cars other than kind 0 that are still on the track are pushed back inside the narrowed
		// edges, with performAction told the side: 2 for right, 1 for left.
		if (kind != 0 && trackPos < GameScreen.tileRowCount[trackId] + 9)
		{
			if (lanePos > getMaxLateral() - rightWidth)
			{
				lanePos = getMaxLateral() - rightWidth;
				performAction(2, speed, false);
			}
			else if (lanePos < getLeftEdge() + leftWidth)
			{
				lanePos = leftWidth + getLeftEdge();
				performAction(1, speed, false);
			}
		}
	}

	/**
	 * Returns the draw order result for the nearest car that checkCollisionWithPlayer or
	 * compareDrawOrder reports, or -1; it also stores that car in leader, which keeps its previous
	 * value when nothing is found.
	 */
	int findTarget()
	{
		int best = Integer.MAX_VALUE;
		int result = checkCollisionWithPlayer();
		int distance;
		if (result != -1)
		{
			distance = MathUtil.normalize(distanceTo(GameScreen.player));
			if (distance < Integer.MAX_VALUE)
			{
				leader = GameScreen.player;
				best = distance;
			}
			else
			    result = -1;
		}
		if (kind != 3)
		{
			int order = compareDrawOrder(GameScreen.bonusCar);
			if (order != -1)
			{
				distance = MathUtil.normalize(distanceTo(GameScreen.bonusCar));
				if (distance < best)
				{
					leader = GameScreen.bonusCar;
					result = order;
					best = distance;
				}
			}
		}
		// Enemies sharing this car's virtualCarId are skipped, just as this car itself is skipped
		// in the cars list.
		for (int i = 0; i < GameScreen.enemyCount; i++)
		{
			AiCar car;
			if ((car = GameScreen.actorList[i]) != null && (car.virtualCarId != virtualCarId))
			{
				int order = compareDrawOrder(car);
				if (order != -1)
				{
					distance = MathUtil.normalize(distanceTo(car));
					if (distance < best)
					{
						leader = car;
						result = order;
						best = distance;
					}
				}
			}
		}
		for (int i = 0; i < GameScreen.carCounts[GameScreen.currentIndex]; i++)
		{
			AiCar car;
			if ((car = GameScreen.cars[i]) != null && car != this)
			{
				int order = compareDrawOrder(car);
				if (order != -1)
				{
					distance = MathUtil.normalize(distanceTo(car));
					if (distance < best)
					{
						leader = car;
						result = order;
						best = distance;
					}
				}
			}
		}
		// A car other than the player closer than 100 normalized units overrides the result with
		// 2.
		if (best < 100)
		{
			if (leader != GameScreen.player)
			    result = 2;
		}
		return result;
	}

	void checkEdges()
	{
		// delayTimer names the side that is crossed (1 left, 2 right) and cooldown how far (1
		// partly, 2 fully outside); if both sides are crossed, the right side's values win because
		// they are written last.
		cooldown = 0;
		delayTimer = 0;
		int left = lanePos - bonuses[lane2 + 6];
		int right = lanePos + bonuses[6 - lane2];
		int leftEdge = getLeftEdge();
		if (left < leftEdge)
		{
			delayTimer = 1;
			if (right < leftEdge)
			    cooldown = 2;
			else
			    cooldown = 1;
		}
		int rightEdge = getMaxLateral();
		if (right > rightEdge)
		{
			delayTimer = 2;
			if (left > rightEdge)
			    cooldown = 2;
			else
			    cooldown = 1;
		}
	}

	void reverseDirection()
	{
		// Turns the car half-way round, for example direction 3 becomes 1, and maps the position
		// into the other travel order.
		direction2 = (direction2 + 2) % 4;
		flipped = !flipped;
		baseSpeed = flipped ? (int)GameScreen.blockFlagsC[trackId] : (int)GameScreen.blockFlagsB[trackId];
		trackPos = GameScreen.mirrorX(trackId, trackPos);
		comboTimer = GameScreen.invertAngle(comboTimer);
		// Shifts by 1024 toward the other sign: -200 becomes 824 and 300 becomes -724.
		if (world3dY < 0)
		    world3dY += 1024;
		else
		    world3dY -= 1024;
	}

	int getHealth()
	{
		if (kind == 1)
		{
			// A kind 1 car reports 100 in mode 3, whatever its stored health.
			if (GameScreen.difficulty == 3)
			    return 100;
			return health;
		}
		return health;
	}

	// Moves the car onto the next track once it has left the end of the current one
	void advanceOnTrack()
	{
		// Positions past the last segment run up to count+10, the end of the offset link table.
		int trackEnd = GameScreen.tileRowCount[trackId] + 10;
		if (trackPos >= GameScreen.tileRowCount[trackId] && turnPending)
		{
			boolean bool = false;
			if (trackPos > trackEnd && nextDirection == direction2)
			{
				comboTimer %= 2048;
				if (nextDirection != GameScreen.player.direction2 && nextDirection != (GameScreen.player.direction2 + 2) % 4)
				    lanePos = -lanePos;
				bool = true;
			}
			if (nextDirection == (direction2 + 3) % 4)
			{
				// A turn starts only once the car has swung more than one segment length (2048) to
				// that side, with the side judged relative to the player's direction.
				if ((lanePos < -2048 && direction2 == GameScreen.player.direction2) || lanePos > 2048 && direction2 != GameScreen.player.direction2)
				{
					world3dX -= 512;
					world3dZ -= 512;
					// The axes swap: the overshoot past trackEnd becomes the new lateral position,
					// and the lateral offset becomes distance along the new track. Example:
					// trackPos trackEnd+1, comboTimer 500 and lanePos -3000 give lanePos 2548,
					// trackPos trackEnd+1, and comboTimer from normalize(952).
					int newLanePos = (trackPos - trackEnd) * 2048 + comboTimer;
					int distance = -lanePos;
					trackPos = distance / 2048 + trackEnd;
					comboTimer = MathUtil.normalize(distance % 2048);
					lanePos = newLanePos;
					if (nextDirection == (GameScreen.player.direction2 + 2) % 4)
					    lanePos = -lanePos;
					bool = true;
				}
			}
			if (nextDirection == (direction2 + 1) % 4)
			{
				if ((lanePos > 2048 && direction2 == GameScreen.player.direction2) || (lanePos < -2048 && direction2 != GameScreen.player.direction2))
				{
					world3dX += 512;
					world3dZ += 512;
					int newLanePos = -((trackPos - trackEnd) * 2048 + comboTimer);
					int distance = lanePos;
					trackPos = trackEnd + distance / 2048;
					comboTimer = MathUtil.normalize(distance % 2048);
					lanePos = newLanePos;
					if (nextDirection == (GameScreen.player.direction2 + 2) % 4)
					    lanePos = -lanePos;
					bool = true;
				}
			}

			// 255 in circuitLanes means there is no track in that direction, so the car stays
			// where it is with turnPending still set.
			if (bool && ((int)GameScreen.circuitLanes[baseSpeed][nextDirection] != 255))
			{
				direction2 = nextDirection;
				// Directions 1 and 2 run in the stored segment order, and 0 and 3 run flipped.
				if (direction2 == 1 || direction2 == 2)
				    flipped = false;
				else
				    flipped = true;
				int previousTrack = trackId;
				trackId = GameScreen.circuitLanes[baseSpeed][nextDirection];
				turnPending = false;
				if (kind != 1)
				    setLaneOffset(direction2);
				// Entry starts at segment -9 with lastDistance -10, so the next scan in
				// checkTrackObjects begins at link index 0.
				trackPos = -9;
				lastDistance = trackPos - 1;
			}
			else if (((int)GameScreen.circuitLanes[baseSpeed][nextDirection] == 255))
			{
			}
		}
		else if (trackPos == 0)
		{
			baseSpeed = flipped ? (int)GameScreen.blockFlagsC[trackId] : (int)GameScreen.blockFlagsB[trackId];
		}
		// The display fields hold positions in stored segment order, so for a flipped car they are
		// mirrored back.
		if (flipped)
		{
			displaySegment = GameScreen.invertAngle(comboTimer);
			checkpoint = GameScreen.mirrorX(trackId, trackPos);
			displayMultiplier = GameScreen.invertAngle(multiplier);
			displayLastDistance = GameScreen.mirrorX(trackId, lastDistance);
		}
		else
		{
			displaySegment = comboTimer;
			checkpoint = trackPos;
			displayMultiplier = multiplier;
			displayLastDistance = lastDistance;
		}
	}

	void clampSpeed()
	{
		// Only a car with a nonzero target speed chooses an exit or drifts into a turn.
		if (targetSpeed != 0)
		{
			if (atLineBlock)
			{
				nextDirection = direction2;
				turnPending = true;
			}
			else if (isAtSegmentEnd(baseSpeed, trackId, trackPos))
			{
				// turnPending makes the exit choice happen once per junction; advanceOnTrack
				// clears it after the switch, and it is cleared again while trackPos is negative.
				if (!turnPending)
				{
					// pathNodes is read with minDistance as a cursor, so a kind 1 car follows the
					// listed directions in order.
					if (kind == 1 && pathNodes != null && pathNodes[minDistance] < 5)
					{
						nextDirection = pathNodes[minDistance];
						// 4 marks the end of the path, which restarts from the beginning
						if (nextDirection == 4)
						{
							minDistance = 0;
							nextDirection = pathNodes[minDistance];
						}
						minDistance++;
					}
					else if (kind == 3 && mode != 1)
					{
						// Heads for whichever neighbour is the player's track; if none is, nothing
						// is set and the choice is retried on a later call.
						if (GameScreen.neighborStraight(baseSpeed, direction2) == GameScreen.player.trackId)
						    nextDirection = (direction2 + 3) % 4;
						else if (GameScreen.neighborLeft(baseSpeed, direction2) == GameScreen.player.trackId)
						    nextDirection = (direction2 + 1) % 4;
						else if (GameScreen.neighborRight(baseSpeed, direction2) == GameScreen.player.trackId)
						    nextDirection = direction2;
						else
						    return;
					}
					else
					{
						// -1 means no usable exit, so the car turns round instead.
						nextDirection = findFreeExit(baseSpeed, trackId);
						if (nextDirection == -1)
						{
							reverseDirection();
							return;
						}
					}
					// Example: lanePos 0 gives 1 and lanePos of one segmentStep gives 2, while
					// negative values are raised to 1; a clockwise drift then spans 4 or 3 steps.
					nSegmentStep = (lanePos + GameScreen.segmentStep) / GameScreen.segmentStep;
					if (nSegmentStep < 1)
					    nSegmentStep = 1;
					else if (nSegmentStep > 2)
					    nSegmentStep = 2;
					turnPending = true;
				}
				if (isCounterClockwise(direction2, nextDirection))
				{
					// lateralOffset eases toward -512 for a counter-clockwise turn and toward +512
					// for a clockwise one, and is held at that bound once reached.
					if (lateralOffset > -512)
					    applyDrift(-512, GameScreen.segmentStep);
					else
					    lateralOffset = -512;
					if (lateralOffset < -512)
					    ;
				}
				else if (isClockwise(direction2, nextDirection))
				{
					if (lateralOffset < 512)
					    applyDrift(512, GameScreen.segmentStep * (5 - nSegmentStep));
					else
					    lateralOffset = 512;
					if (lateralOffset > 512)
					    ;
				}
			}
			else if (trackPos < 0)
			{
				// On the entry area of a track the ±512 corner offsets that advanceOnTrack added
				// to world3dX and world3dZ are cleared.
				turnPending = false;
				world3dX = 0;
				world3dZ = 0;
			}
			if (!atLineBlock)
			    steerTowardRoute(100);
		}
	}

	void completeStage()
	{
		coinsB = 0;
		accelForce = -1;
		// flipX is cleared along with cursorActive unless cancelled is set.
		if (GameScreen.flipX && !GameScreen.cancelled)
		{
			GameScreen.flipX = false;
			GameScreen.cursorActive = false;
		}
		// Speed and target speed are zeroed before resetSteer is called, so the car is stopped
		// when the lean is reset.
		speed = 0;
		targetSpeed = 0;
		airHeight = MathUtil.toUnits(40) * 10 / 36;
		resetSteer();
	}

}
