/*
 * Moves, draws and ranks one car along a track made of lanes, each split into integer steps.
 * advance turns speed into 2048 sub-units per step, clamps the car at dead ends and hands it to a
 * linked lane at either end through GameCanvas.circuitLinks. For the player (aiMode 0) it also
 * keeps shared GameCanvas counters, angles and group loading in step with the car. render draws
 * from drawX/drawY/drawZ along a path chosen by aiMode. checkTarget and advanceRoute drive
 * movement toward targets and level checkpoints, compareDistance orders two actors along the
 * track, and findOpenBit picks a sub-lane.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

final class Actor2 implements GameConstants2 {
	static int bonusTimer;
	static int bonusLimit;
	private static int cameraPitch;
	private static int cameraShake;
	private static int cameraOffset;
	private static int cameraTarget;
	private static int crashTimer2;
	private static int rightHoldCount;
	static Actor2 player;
	/**
	 * Sprite sheet for the overlay and destroy-sequence frames in render; it stays null until
	 * something assigns it.
	 */
	static SpriteSheetRenderer iconSheet = null;
	public static boolean isRespawning = false;
	/**
	 * Scratch array that every advance call rewrites, shared by all actors. Entry s is true when
	 * side s of the current junction group matches GameCanvas.matchesSecondary.
	 */
	private static boolean[] blockedSides = new boolean[4];

	int carType;
	int savedCarType;
	int aiState;
	int damage;
	int energy;
	/**
	 * heading3 as drawn, mirrored through reflectAngle when flipped; offsetX is the matching
	 * mirrored step.
	 */
	int animCol;
	int offsetX;
	int homeX;
	int crashTimer;
	int drawX;
	int drawY;
	int drawZ;
	int destroyTimer;
	int cooldown2;
	int heading;
	int jumpTimer;
	int fallCount;
	int laneIndex;
	int moveState;
	int speed;
	int targetSpeed;
	int lean;
	int forwardSpeed;
	int frameOffset;
	int cooldown;
	/**
	 * Step index in the current lane. Values below 0 and from columnCount upward are the 10-step
	 * junction zones at either end; advance keeps it within about -11 to columnCount+11.
	 */
	int posOnTrack;
	/**
	 * The step held before the latest move. advance compares it with posOnTrack to detect that the
	 * car entered a new step.
	 */
	int boundsX;
	/**
	 * Remaining route distance in steps, rebuilt at the end of advance from laneOffsets.
	 */
	int lapProgress2;
	/**
	 * Sideways offset in the same 2048-per-step units. At a turn it swaps roles with the forward
	 * distance.
	 */
	int lateralPos;
	int baseSpeedIndex;
	/**
	 * Progress within the current step, kept in [0, 2048) by advance apart from the clamps at 512
	 * and 1536.
	 */
	int heading3;
	boolean aiSteering;
	/**
	 * Lanes of the planned route in order; pathStep indexes the lane currently driven.
	 */
	int[] laneOffsets;
	boolean flipped;
	boolean isFinal;
	short[] segmentLengths;
	private int baseAngle;
	private int baseHeading;
	private int drawXAlt;
	private int overlayFrame;
	private int overlayProgress;
	private int overlayDuration;
	private int nextExit;
	/**
	 * Target lane, target step, target lateral offset and target sub-step used by checkTarget.
	 */
	private int contactTimerA;
	private int contactTimerB;
	private int contactTimerC;
	private int contactTimerD;
	public byte colorIndex;
	private boolean segmentChanged;
	private boolean exitPending;
	private boolean junctionPending;
	private boolean hidden;
	private boolean targetFlipped;
	int lane;
	int pathStep;
	int direction;
	int direction2;
	int checkpointIndex = 0;
	int initFlag = 0;
	int colorVariant = 0;
	boolean isGrounded = false;
	int aiMode;

	/**
	 * n scales the distance covered in this call; a negative delta moves the car backward.
	 */
	final void advance(int n) {
		if (GameCanvas.activeIndex >= 0)
			return;
		int delta;
		// On a real step the step's depthDelta is added to -forwardSpeed before taking the sine;
		// in junction zones only -forwardSpeed is used.
		if (posOnTrack >= 0 && posOnTrack < GameCanvas.columnCount[this.lane] && GameCanvas.activeIndex < 0)
			delta = GameCanvas.toPixel(GameCanvas
					.getSine(-forwardSpeed + GameCanvas.depthDelta[GameCanvas.columnOffsets[this.lane] + posOnTrack]) * n);
		else
			delta = GameCanvas.toPixel(GameCanvas.getSine(-forwardSpeed) * n);
		// At step -10 or lower, a backward move that would leave the current step is dropped
		// entirely.
		if (heading3 + delta < 0 && posOnTrack - 1 < -10)
			return;
		heading3 += delta;
		if (aiMode == 0) GameCanvas.addToCounter(6, GameCanvas.absValue(delta));
		// Each 2048 overflow moves one step forward. For the player, the step being left adds its
		// depthDelta and dataBytes to the shared totals first. Example: heading3 1900 plus delta
		// 300 gives 2200, which becomes 152 on the next step.
		while (heading3 >= 2048) {
			if (aiMode == 0 && posOnTrack >= 0 && posOnTrack < GameCanvas.columnCount[this.lane]) {
				if (GameCanvas.activeIndex < 0)
					GameCanvas.accumulatedLength += GameCanvas.depthDelta[GameCanvas.columnOffsets[this.lane] + posOnTrack];
				GameCanvas.trackIndex += GameCanvas.dataBytes[GameCanvas.columnOffsets[this.lane] + posOnTrack];
			}
			heading3 -= 2048;
			posOnTrack++;
		}
		// Mirror of the forward loop: the step is entered first and its values are then
		// subtracted, so the totals return to what they were before the matching forward move.
		while (heading3 < 0) {
			if (posOnTrack - 1 < -10)
				return;
			heading3 += 2048;
			posOnTrack--;
			if (aiMode == 0 && posOnTrack >= 0 && posOnTrack < GameCanvas.columnCount[this.lane]) {
				if (GameCanvas.activeIndex < 0)
					GameCanvas.accumulatedLength -= GameCanvas.depthDelta[GameCanvas.columnOffsets[this.lane] + posOnTrack];
				GameCanvas.trackIndex -= GameCanvas.dataBytes[GameCanvas.columnOffsets[this.lane] + posOnTrack];
			}
		}
		isGrounded = false;
		// Junction side from getOrientationExit, turned to the opposite side when the car is past
		// the lane start.
		int k = (getOrientationExit(direction2, lane) + (posOnTrack >= 0 ? 2 : 0)) % 4;
		int angle;
		if (aiMode == 0) {
			if (GameCanvas.activeIndex >= 0)
				angle = (k - 1) * -512;
			else
				angle = GameCanvas.screenAngle;
		} else
			angle = 512 - (direction << 9);
		boolean[] ats = blockedSides;
		for (int i2 = 0; i2 < 4; i2++) {
			ats[i2] = false;
			if (GameCanvas.matchesSecondary(direction2, i2))
				ats[i2] = true;
		}
		// Sides turned counterclockwise and clockwise from direction, used as escape routes at a
		// dead end.
		int i3 = (direction + 3) % 4;
		int i4 = (direction + 1) % 4;
		// Forward dead end. The car is at step columnCount+10 or later, and the side the angle
		// faces has no link (255) or is blocked. Quadrants: (256,768] faces side 0, (-256,256]
		// side 1, (-768,-256] side 2, and the rest side 3.
		if (speed >= 0
				&& posOnTrack > GameCanvas.columnCount[this.lane] + 10 - 1
				&& ((GameCanvas.circuitLinks[direction2][0] == 255 || ats[0]) && angle > 256 && angle <= 768
						|| (GameCanvas.circuitLinks[direction2][1] == 255 || ats[1]) && angle > -256 && angle <= 256
						|| (GameCanvas.circuitLinks[direction2][2] == 255 || ats[2]) && angle > -768 && angle <= -256 || (GameCanvas.circuitLinks[direction2][3] == 255 || ats[3])
						&& (angle > -1280 && angle <= -768 || angle > 768 && angle <= 1280))) {
			if (posOnTrack > GameCanvas.columnCount[this.lane] + 10) {
				heading3 = 1536;
				// Same as setting posOnTrack to columnCount+10.
				posOnTrack -= posOnTrack - (GameCanvas.columnCount[this.lane] + 10);
				boundsX = posOnTrack;
				// When the player is already steering between 60 and 270 toward an open
				// neighbouring side, the car is turned by 270 instead of stopped. Otherwise it is
				// grounded and its speed zeroed.
				if (aiMode == 0 && GameCanvas.circuitLinks[direction2][i3] != 255 && !ats[i3] && GameCanvas.angleOffset > 60 && GameCanvas.angleOffset < 270) {
					frameOffset += 270;
					cooldown += 270;
					GameCanvas.angleOffset += 270;
				} else if (aiMode == 0 && GameCanvas.circuitLinks[direction2][i4] != 255 && !ats[i4] && GameCanvas.angleOffset < -60 && GameCanvas.angleOffset > -270) {
					frameOffset -= 270;
					cooldown -= 270;
					GameCanvas.angleOffset -= 270;
				} else {
					isGrounded = true;
					speed = 0;
				}
			} else if (heading3 > 1536) {
				heading3 = 1536;
				// Non-player actors waiting to exit step back one so they do not run past the exit
				// point.
				if (exitPending && aiMode != 0) {
					posOnTrack--;
					boundsX = posOnTrack;
				}
				if (aiMode == 0 && GameCanvas.circuitLinks[direction2][i3] != 255 && !ats[i3] && GameCanvas.angleOffset > 60 && GameCanvas.angleOffset < 270) {
					frameOffset += 270;
					cooldown += 270;
					GameCanvas.angleOffset += 270;
				} else if (aiMode == 0 && GameCanvas.circuitLinks[direction2][i4] != 255 && !ats[i4] && GameCanvas.angleOffset < -60 && GameCanvas.angleOffset > -270) {
					frameOffset -= 270;
					cooldown -= 270;
					GameCanvas.angleOffset -= 270;
				} else {
					isGrounded = true;
					speed = 0;
				}
			}
		}
		// Reverse dead end, tested against the links of the loaded group bonusCounter, with every
		// quadrant mapped to the opposite side.
		if (speed < 0
				&& (posOnTrack < -10 || posOnTrack == GameCanvas.columnCount[this.lane] + 10 - 1 || posOnTrack == GameCanvas.columnCount[this.lane] + 10 - 2)
				&& (angle > 256 && angle <= 768 && (GameCanvas.circuitLinks[GameCanvas.bonusCounter][2] == 255 || ats[2]) || angle > -256 && angle <= 256
						&& (GameCanvas.circuitLinks[GameCanvas.bonusCounter][3] == 255 || ats[3]) || angle > -768 && angle <= -256
						&& (GameCanvas.circuitLinks[GameCanvas.bonusCounter][0] == 255 || ats[0]) || (angle > -1280 && angle <= -768 || angle > 768 && angle <= 1280)
						&& (GameCanvas.circuitLinks[GameCanvas.bonusCounter][1] == 255 || ats[1]))) {
			// Reversing past -11 is clamped to step -11 at sub-step 512.
			if (posOnTrack < -11) {
				posOnTrack -= posOnTrack - -11;
				boundsX = posOnTrack;
				heading3 = 512;
				speed = 0;
			} else if (posOnTrack == GameCanvas.columnCount[this.lane] + 10 - 2) {
				posOnTrack++;
				boundsX = posOnTrack;
				heading3 = 512;
				speed = 0;
			} else if (heading3 < 512) {
				heading3 = 512;
				speed = 0;
			}
		}
		if (aiMode == 0 && GameCanvas.activeIndex < 0) {
			// segmentChanged is cleared once the car reaches a new step within 6 steps of the real
			// lane.
			if (segmentChanged && boundsX != posOnTrack && posOnTrack >= -6 && posOnTrack < GameCanvas.columnCount[this.lane] + 6) {
				segmentChanged = false;
			}
			// Runs once per pass through the lane's middle step, for example step 10 when
			// columnCount is 20.
			if (boundsX != posOnTrack && posOnTrack == GameCanvas.columnCount[this.lane] >> 1)
				GameCanvas.computePath();
			if (posOnTrack >= 0 && posOnTrack < GameCanvas.columnCount[this.lane]) {
				if (posOnTrack >= 1) {
					// Set when the player entered this lane from a junction. Once one full step
					// in, the group at the far end is loaded if it differs. Shared angles are
					// rebased by accumulatedLength, which is then zeroed.
					if (GameCanvas.junctionPending) {
						byte b0;
						if (flipped)
							b0 = GameCanvas.groupAux[lane];
						else
							b0 = GameCanvas.groupFlags[lane];
						if (GameCanvas.bonusCounter != b0) {
							GameCanvas.resetTable();
							GameCanvas.setLoading(b0, true);
							GameCanvas.angleBase = GameCanvas.normalizeAngle(GameCanvas.angleBase - GameCanvas.accumulatedLength);
							GameCanvas.angleTarget = GameCanvas.normalizeAngle(GameCanvas.angleTarget - GameCanvas.accumulatedLength);
							frameOffset = GameCanvas.normalizeAngle(frameOffset - GameCanvas.accumulatedLength);
							cooldown = GameCanvas.normalizeAngle(cooldown - GameCanvas.accumulatedLength);
							GameCanvas.accumulatedLength = 0;
							GameCanvas.isRespawning = false;
							GameCanvas.junctionPending = false;
						}
					}
				}
			} else {
				// k is the first step past the far junction zone; from here on the player is
				// inside a junction zone.
				k = GameCanvas.columnCount[this.lane] + 10;
				int l;
				if (!GameCanvas.isRespawning) {
					int i1;
					// Turning sharply off the track end swaps the remaining and lateral distances
					if (GameCanvas.angleOffset > 256) {
						frameOffset -= 512;
						cooldown -= 512;
						GameCanvas.angleBase -= 512;
						// Forward distance already covered in the zone, in sub-units. Example: one
						// step past k with heading3 100 gives 2148. It becomes the new lateral
						// offset while the old lateral offset becomes forward progress.
						i1 = (posOnTrack - (posOnTrack < 0 ? -10 : k) << 11) + heading3;
						l = -lateralPos;
						posOnTrack = (posOnTrack < 0 ? -10 : k) + l / 2048;
						heading3 = l % 2048;
						// Division truncates toward zero and % may be negative, so this borrows
						// whole steps. Example: l -3000 gives step base-1 and sub-step -952, which
						// becomes base-2 and 1096.
						while (heading3 < 0) {
							heading3 += 2048;
							posOnTrack--;
						}
						boundsX = posOnTrack;
						lateralPos = i1;
						// Stops a second swap in the same zone until the flag is cleared at the
						// next junction load.
						GameCanvas.isRespawning = true;
						segmentChanged = true;
						clearKeyFlags();
						GameCanvas.renderFlags &= ~0x800;
						GameCanvas.bufferCount = 0;
					} else if (GameCanvas.angleOffset < -256) {
						frameOffset += 512;
						cooldown += 512;
						GameCanvas.angleBase += 512;
						i1 = -((posOnTrack - (posOnTrack < 0 ? -10 : k) << 11) + heading3);
						l = lateralPos;
						posOnTrack = (posOnTrack < 0 ? -10 : k) + l / 2048;
						heading3 = l % 2048;
						while (heading3 < 0) {
							heading3 += 2048;
							posOnTrack--;
						}
						boundsX = posOnTrack;
						lateralPos = i1;
						GameCanvas.isRespawning = true;
						segmentChanged = true;
						clearKeyFlags();
						GameCanvas.renderFlags &= ~0x800;
						GameCanvas.bufferCount = 0;
					}
				}
				// Running past columnCount+11 wraps the car to step -8 on the same lane, with
				// boundsX one behind it.
				if (posOnTrack > GameCanvas.columnCount[this.lane] + 11) {
					posOnTrack = -8;
					boundsX = -9;
					l = 0;
				} else if (posOnTrack <= -11) {
					if (GameCanvas.screenAngle > 256 && GameCanvas.screenAngle <= 768) {
						flipped = true;
						l = 2;
					} else if (GameCanvas.screenAngle > -256 && GameCanvas.screenAngle <= 256) {
						l = 3;
						flipped = false;
					} else if (GameCanvas.screenAngle > -768 && GameCanvas.screenAngle <= -256) {
						flipped = false;
						l = 0;
					} else if (GameCanvas.screenAngle > -1280 && GameCanvas.screenAngle <= -768 || GameCanvas.screenAngle > 768 && GameCanvas.screenAngle <= 1280) {
						flipped = true;
						l = 1;
					} else {
						l = 0;
					}
					if (GameCanvas.circuitLinks[GameCanvas.bonusCounter][l] != 255) {
						direction = (l + 2) % 4;
						int next = GameCanvas.circuitLinks[GameCanvas.bonusCounter][l];
						if (next != lane) {
							lane = next;
							segmentChanged = true;
							clearKeyFlags();
							if (posOnTrack < 0) {
								// Maps the negative step onto the new lane's far zone. Example:
								// step -11 on a lane of 30 steps gives 39, which is columnCount+9.
								// boundsX is placed one step behind in travel direction, so the
								// step counts as newly entered.
								posOnTrack = GameCanvas.columnCount[lane] + 20 + posOnTrack;
								if (speed > 0)
									boundsX = posOnTrack - 1;
								else
									boundsX = posOnTrack + 1;
							}
							GameCanvas.resetTable();
							GameCanvas.setLoading(GameCanvas.bonusCounter, false);
						}
					}
				} else {
					l = 0;
				}
				if (posOnTrack < 0) {
					// Reversing into the start zone loads the group at that end when it is not
					// already loaded.
					if (speed < 0) {
						byte b1;
						if (flipped)
							b1 = GameCanvas.groupFlags[lane];
						else
							b1 = GameCanvas.groupAux[lane];
						if (b1 != GameCanvas.bonusCounter) {
							GameCanvas.cameraZ = 0;
							GameCanvas.resetTable();
							GameCanvas.setLoading(b1, false);
						}
					}
					if (GameCanvas.screenAngle > 256 && GameCanvas.screenAngle <= 768) {
						flipped = true;
						l = 0;
					} else if (GameCanvas.screenAngle > -256 && GameCanvas.screenAngle <= 256) {
						flipped = false;
						l = 1;
					} else if (GameCanvas.screenAngle > -768 && GameCanvas.screenAngle <= -256) {
						flipped = false;
						l = 2;
					} else if (GameCanvas.screenAngle > -1280 && GameCanvas.screenAngle <= -768 || GameCanvas.screenAngle > 768 && GameCanvas.screenAngle <= 1280) {
						l = 3;
						flipped = true;
					}
					if (GameCanvas.circuitLinks[GameCanvas.bonusCounter][l] != 255) {
						GameCanvas.junctionPending = true;
						direction = l;
						int next = GameCanvas.circuitLinks[GameCanvas.bonusCounter][l];
						if (next != lane) {
							lane = next;
							segmentChanged = true;
							clearKeyFlags();
							if (flipped != GameCanvas.laneFlipped[this.lane])
								resetMoveCounter();
							GameCanvas.buildPrefixSums(this.lane);
							GameCanvas.resetTable();
							GameCanvas.setLoading(GameCanvas.bonusCounter, false);
						}
					}
				}
			}
		}
		k = GameCanvas.columnCount[this.lane] + 10;
		// Scripted exit for actors with exitPending once they reach the far end. j1 records that
		// an exit was taken.
		if (posOnTrack >= GameCanvas.columnCount[this.lane] && exitPending) {
			int j1;
			// Going straight on: heading3 is kept in range, and the lateral sign flips when the
			// exit is not parallel to the player's direction.
			if (posOnTrack > k && nextExit == direction) {
				heading3 %= 2048;
				if (nextExit != GameCanvas.player.direction && nextExit != (GameCanvas.player.direction + 2) % 4) {
					lateralPos = -lateralPos;
				}
				j1 = 1;
			} else {
				j1 = 0;
			}
			// A turn to the counterclockwise side once the car is more than one step sideways,
			// which side depending on whether it runs along or against the player. Forward and
			// lateral distances are swapped as in the player's turn.
			if (nextExit == (direction + 3) % 4
					&& (lateralPos < -2048 && direction == GameCanvas.player.direction || lateralPos > 2048 && direction != GameCanvas.player.direction)) {
				frameOffset -= 512;
				cooldown -= 512;
				int i2 = (posOnTrack - k << 11) + heading3;
				int k2 = -lateralPos;
				posOnTrack = k2 / 2048 + k;
				heading3 = GameCanvas.absValue(k2 % 2048);
				lateralPos = i2;
				if (nextExit == (GameCanvas.player.direction + 2) % 4)
					lateralPos = -lateralPos;
				j1 = 1;
			}
			if (nextExit == (direction + 1) % 4
					&& (lateralPos > 2048 && direction == GameCanvas.player.direction || lateralPos < -2048 && direction != GameCanvas.player.direction)) {
				frameOffset += 512;
				cooldown += 512;
				int j2 = -((posOnTrack - k << 11) + heading3);
				int l2 = lateralPos;
				posOnTrack = k + l2 / 2048;
				heading3 = GameCanvas.absValue(l2 % 2048);
				lateralPos = j2;
				if (nextExit == (GameCanvas.player.direction + 2) % 4)
					lateralPos = -lateralPos;
				j1 = 1;
			}
			// The exit is committed only when that side has a link. The car restarts at step -9 of
			// the new lane, with flipped true for directions 0 and 3.
			if (j1 != 0 && GameCanvas.circuitLinks[direction2][nextExit] != 255) {
				direction = nextExit;
				if (direction == 1 || direction == 2)
					flipped = false;
				else
					flipped = true;
				lane = GameCanvas.circuitLinks[direction2][nextExit];
				exitPending = false;
				if (aiMode != 1)
					setFacing(direction);
				posOnTrack = -9;
				boundsX = posOnTrack - 1;
			}
		} else if (posOnTrack == 0) {
			// On the first real step, direction2 becomes the group at the end the car entered
			// from.
			direction2 = flipped ? (int) GameCanvas.groupAux[lane] : (int) GameCanvas.groupFlags[lane];
		}
		if (flipped) {
			animCol = GameCanvas.reflectAngle(heading3);
			offsetX = GameCanvas.getTileValue(lane, posOnTrack);
			baseHeading = GameCanvas.reflectAngle(baseAngle);
			homeX = GameCanvas.getTileValue(lane, boundsX);
		} else {
			animCol = heading3;
			offsetX = posOnTrack;
			baseHeading = baseAngle;
			homeX = boundsX;
		}
		if (laneOffsets != null && laneOffsets.length > 0) {
			// Moves to the next route lane once the car is on it. The loop then adds the remaining
			// steps of this lane and columnCount+20 for each later lane, counting both of its
			// junction zones. Example: step 5 of 30, then a 40-step lane, gives 35 + 60 = 95.
			if (lane != laneOffsets[pathStep] && pathStep < laneOffsets.length - 1 && lane == laneOffsets[pathStep + 1])
				pathStep++;
			for (int k1 = pathStep; k1 < laneOffsets.length; k1++) {
				int j3 = laneOffsets[k1];
				if (k1 == pathStep)
					lapProgress2 = GameCanvas.columnCount[j3] + 10 - posOnTrack;
				else
					lapProgress2 = GameCanvas.columnCount[j3] + 20 + lapProgress2;
			}
		}
	}

	/**
	 * Every path draws at drawX, drawY and drawZ, which render reads but never sets.
	 */
	final void render() {
		int i1;
		int j1;
		int k1;
		int l1;
		switch (aiMode) {
		case 0:
			if (GameCanvas.hasFocus) {
				int i = drawX;
				int j = drawY;
				int k = drawZ;
				// startTime brackets the player's drawing and holds the elapsed milliseconds
				// afterward.
				GameCanvas.startTime = System.currentTimeMillis();
				if (bonusLimit > 0)
					drawTileRectSafe(GameCanvas.sprites[cameraShake], cameraOffset, cameraTarget + i, j, GameConstants2.distanceF - bonusLimit,
							GameConstants2.distanceF);
				j += cameraPitch;
				// Destroy sequence: destroyTimer thresholds and the sign of lateralPos choose the
				// frame and drawXAlt, and j1 0 selects a partial draw from iconSheet.
				if (isFinal) {
					l1 = GameCanvas.FIXED_ONE;
					if (destroyTimer > GameConstants2.lengthLarge) {
						if (lateralPos < 0) {
							drawXAlt = 2;
							i1 = 1;
							j1 = 1;
						} else {
							i1 = 9;
							drawXAlt = 10;
							j1 = 1;
						}
					} else if (destroyTimer > GameConstants2.lengthSmall) {
						if (lateralPos < 0) {
							i1 = 0;
							if (GameCanvas.angleTable[carType][5] == 1)
								i1 = 17;
							drawXAlt = 2;
						} else {
							i1 = 2;
							if (GameCanvas.angleTable[carType][5] == 1)
								i1 = 18;
							drawXAlt = 10;
						}
						j1 = 0;
					} else {
						if (lateralPos < 0) {
							drawXAlt = 12;
							i1 = 17;
							j1 = 1;
						} else {
							i1 = 16;
							drawXAlt = 13;
							j1 = 1;
						}
					}
					if (j1 == 0)
						drawTileRectSafe(iconSheet, i1, i, j, GameConstants2.lengthLarge - destroyTimer, GameConstants2.lengthLarge - GameConstants2.lengthSmall);
					else {
						if (aiMode == 0) {
							drawCar(i, j, i1, l1);
						} else if (aiMode == 3)
							drawBody(i, j, l1);
						else {
							int j2 = 0;
							if (i1 == 17 || i1 == 16)
								j2 |= 2;
							if (i1 == 17 || i1 == 9)
								j2 |= 1;
							k1 = GameCanvas.angleTable[carType][1];
							GameCanvas.drawSprite(GameCanvas.sprites[k1], 5, l1, i, j, j2, colorVariant);
						}
					}
				} else {
					// The car frame follows lean, offset by 5.
					i1 = lean + 5;
					l1 = 0;
					// A speed above 20 after toPixel, in any of these states, adds the extra
					// shadow layer 8.
					if ((GameCanvas.activeIndex >= 0 || colorIndex == 3 || moveState == 1 || GameCanvas.active || GameCanvas.specialMode) && GameCanvas.toPixel(speed) > 20)
						l1 = 1;
					if (crashTimer == 0 && l1 != 0)
						drawShadow(8, i1);
					drawCar(i, j, i1, k);
					if (moveState == 1 || moveState == 0) {
						if (GameCanvas.barHeight == 0)
							drawShadow(32, i1);
					}
					int k2 = 0;
					if (crashTimer == 0) {
						// The hold threshold drops from 7 to 2 in junction zones, so turns there
						// react sooner.
						int limit = 7;
						if (posOnTrack < 0 || posOnTrack >= GameCanvas.columnCount[this.lane])
							limit = 2;
						if ((crashTimer2 > limit && (canClimb() || canOvertakeLeft()) || rightHoldCount > limit
								&& (checkRightHit() || canOvertakeRight())
								|| (lean <= -3 || lean >= 3)
								&& (posOnTrack <= -7 || posOnTrack >= GameCanvas.columnCount[this.lane] + 7 || GameCanvas.activeIndex >= 0 || colorIndex != 0 && colorIndex != 0)
								|| GameCanvas.active
								|| GameCanvas.specialMode)
								&& !GameCanvas.isReplay) {
							k2 = 4;
							drawPart(GameCanvas.animTick, GameConstants2.distanceJ, 1, lean != 0 || bonusTimer > GameConstants2.distanceG - GameConstants2.distanceH);
						}
					}
					// Flags for the final shadow pass: 4 when the effect part was drawn and 2 for
					// moveState above 2. 0x80 is always set.
					l1 = k2;
					if (moveState > 2)
						l1 |= 2;
					drawShadow(l1 | 0x80, i1);
				}
				i1 = i - lean * 17;
				// Overlay frame 15 is drawn only while crashTimer is above 50; any negative
				// overlayFrame draws nothing.
				if ((overlayFrame != 15 || crashTimer <= 50) && overlayFrame >= 0 && !hidden) {
					drawTileRectSafe(iconSheet, overlayFrame, i1, j, overlayProgress, overlayDuration);
				}
				GameCanvas.startTime = System.currentTimeMillis() - GameCanvas.startTime;
			}
			GameCanvas.clearBuffer();
			break;
		case 1:
			drawNameTag(drawX, drawY, drawZ);
			break;
		case 2:
			drawBody(drawX, drawY, drawZ);
			break;
		case 3:
			if (GameCanvas.gameMode == 9 || GameCanvas.gameMode == 18) {
				// Draw with the lead actor's car and colours, then restore our own
				aiMode = 1;
				// savedCarType is overwritten on every such draw, so it holds only this temporary
				// copy.
				savedCarType = carType;
				j1 = colorVariant;
				carType = GameCanvas.actors[0].carType;
				colorVariant = GameCanvas.actors[0].colorVariant;
				drawNameTag(drawX, drawY, drawZ);
				colorVariant = j1;
				carType = savedCarType;
				aiMode = 3;
			} else {
				j1 = drawX;
				k1 = drawY;
				l1 = drawZ;
				drawBody(j1, k1, l1);
				if (aiState != 7) {
					// Seconds as a percentage of a minute; 30 seconds gives 50.
					i1 = getElapsedSeconds() * 100 / 60;
					drawHealthBar(j1, k1, i1, l1, true);
				}
			}
			break;
		default:
			break;
		}
	}

	public final boolean checkTarget() {
		// Each call closes half the gap to the target lateral offset. Example: from 0 toward 100
		// it gives 50, then 75.
		if (lateralPos != contactTimerC)
			lateralPos += contactTimerC - lateralPos >> 1;
		if (lane == contactTimerA) {
			if (posOnTrack == contactTimerB) {
				lateralPos = contactTimerC;
				heading3 = contactTimerD;
				// Stops the car and reports arrival only when it faces the target's orientation.
				// Otherwise arrival is flagged and the target step is mirrored into the other
				// orientation.
				if (flipped == targetFlipped && GameCanvas.activeIndex < 0) {
					targetSpeed = 0;
					speed = 0;
					return true;
				}
				if (GameCanvas.activeIndex < 0) {
					GameCanvas.arrivalPending = true;
					GameCanvas.uiDirty = true;
					contactTimerB = GameCanvas.getTileValue(contactTimerA, contactTimerB);
				}
			} else if (posOnTrack > contactTimerB && GameCanvas.activeIndex < 0)
				posOnTrack = contactTimerB;
		} else if (posOnTrack == GameCanvas.columnCount[lane] + 10 - 1) {
			int exitDir = getOrientationExit(direction2, contactTimerA);
			if (exitDir == (direction + 3) % 4)
				GameCanvas.angleOffset = 257;
			else if (exitDir == (direction + 1) % 4)
				GameCanvas.angleOffset = -257;
		}
		return false;
	}

	final void setEnergy(int energy) {
		// Ignored while colorIndex is positive. aiMode 4 actors report nothing and keep their
		// energy.
		if (colorIndex <= 0 && GameCanvas.activeIndex < 0) {
			if (aiMode == 0) {
				final int j = this.energy * 100 / 100;
				int k = energy * 100 / 100;
				// Only losses reach counter 8, as a negative amount; for example 80 falling to 60
				// adds -20.
				if (k < j)
					GameCanvas.addToCounter(8, k - j);
				GameCanvas.setViewScale(100 - k, energy < this.energy);
			}
			if (aiMode != 4)
				this.energy = energy;
		}
	}

	final void resetState() {
		// Refills energy from the current level's table.
		energy = GameCanvas.animTable[GameCanvas.currentLevel];
	}

	final void restoreEnergyMax() {
		energy = GameCanvas.linkD[GameCanvas.currentLevel];
	}

	final void advanceRoute() {
		// Checkpoints are matched by lane from keyFrames and by step from keyFrameAlts, both in
		// order. Nothing advances once the player has passed every checkpoint.
		if (GameCanvas.isReplay)
			return;
		int i = GameCanvas.keyFrames[GameCanvas.currentLevel].length;
		if (GameCanvas.player.checkpointIndex >= i)
			return;
		if (checkpointIndex >= i) {
			if (GameCanvas.gameMode == 9 || GameCanvas.gameMode == 18) {
				return;
			}
			// With every checkpoint passed outside modes 9 and 18, the actor coasts: targetSpeed
			// is 100, or 0 when speed is already below 300.
			moveState = 1;
			targetSpeed = 100;
			cooldown2 = 0;
			if (speed < 300)
				targetSpeed = 0;
			return;
		}
		// The match must be exact, so an actor that skips the checkpoint step never advances.
		if (lane != GameCanvas.keyFrames[GameCanvas.currentLevel][checkpointIndex] || offsetX != GameCanvas.keyFrameAlts[GameCanvas.currentLevel][checkpointIndex])
			return;
		// Wrapping to the first checkpoint counts a lap in initFlag while fewer laps than eatCount
		// have been done.
		if (++checkpointIndex >= GameCanvas.keyFrameAlts[GameCanvas.currentLevel].length && initFlag < GameCanvas.eatCount[GameCanvas.currentLevel]
				&& GameCanvas.eatCount[GameCanvas.currentLevel] > 1) {
			checkpointIndex = 0;
			initFlag++;
			// In mode 8, once bonusA reaches altBonusId+1, aiSteering turns off and the counter
			// restarts against a lower altBonusId.
			if (GameCanvas.gameMode == 8 && ++GameCanvas.bonusA == GameCanvas.altBonusId + 1 && !GameCanvas.isReplay) {
				aiSteering = false;
				GameCanvas.altBonusId--;
				GameCanvas.bonusA = 0;
			}
		}
	}

	final int compareDistance(Actor2 other) {
		int result;
		if (lane == other.lane) {
			// Same lane: the signed sub-unit distance, negated and then sign-flipped again when
			// flipped.
			int p = distanceBetween(offsetX, animCol, other.offsetX, other.animCol);
			result = -(flipped ? -p : p);
		} else {
			byte i;
			// Different lanes: the two lanes must share an end group; with none in common the
			// result is Integer.MAX_VALUE.
			if (GameCanvas.groupAux[other.lane] == GameCanvas.groupAux[lane] || GameCanvas.groupAux[other.lane] == GameCanvas.groupFlags[lane])
				i = GameCanvas.groupAux[other.lane];
			else if (GameCanvas.groupFlags[other.lane] == GameCanvas.groupFlags[lane] || GameCanvas.groupFlags[other.lane] == GameCanvas.groupAux[lane])
				i = GameCanvas.groupFlags[other.lane];
			else
				i = -1;
			if (i == -1)
				result = Integer.MAX_VALUE;
			else {
				// j and k are each actor's distance to the shared group: from -10 when it is the
				// lane's groupAux end, or to columnCount+10 when it is the groupFlags end.
				int j = 0;
				if (i == GameCanvas.groupAux[lane])
					j = distanceBetween(-10, 0, offsetX, animCol);
				else if (i == GameCanvas.groupFlags[lane])
					j = distanceBetween(offsetX, animCol, GameCanvas.columnCount[lane] + 10, 0);
				int k = 0;
				if (i == GameCanvas.groupAux[other.lane])
					k = distanceBetween(-10, 0, other.offsetX, other.animCol);
				else if (i == GameCanvas.groupFlags[other.lane])
					k = distanceBetween(other.offsetX, other.animCol, GameCanvas.columnCount[other.lane] + 10, 0);
				// When the shared group's link opposite our direction is our own lane, the
				// distances add, or subtract at steps -11 and -12; otherwise the negated sum is
				// returned.
				result = GameCanvas.circuitLinks[i][(direction + 2) % 4] == lane ? offsetX != -11 && offsetX != -12 ? GameCanvas.absValue(j) + GameCanvas.absValue(k) : GameCanvas
						.absValue(k)
						- GameCanvas.absValue(j) : -GameCanvas.absValue(j) - GameCanvas.absValue(k);
			}
		}
		return result;
	}

	/**
	 * i is a sub-lane mask read from its highest of laneCount bits, j how many set bits to pass
	 * and k the step.
	 */
	final int findOpenBit(int i, int j, int k) {
		int l = k;
		if (k < 0)
			l = 0;
		if (k > GameCanvas.columnCount[lane] - 1)
			l = GameCanvas.columnCount[lane] - 1;
		// Bits 2-3 and 4-5 of the step's flags give how many sub-lanes are closed on each side, so
		// usable indices run from i1 to count-j1-1.
		int i1 = GameCanvas.segmentFlags[GameCanvas.columnOffsets[lane] + l] >> 2 & 3;
		int j1 = GameCanvas.segmentFlags[l + GameCanvas.columnOffsets[lane]] >> 4 & 3;
		int k1;
		if (i1 > j1) {
			k1 = i1;
		} else {
			k1 = j1;
		}
		if (k >= 0 && k < GameCanvas.columnCount[lane]) {
			byte count = GameCanvas.laneCount;
			for (int i3 = 0; i3 < count; i3++) {
				// Returns the first usable index at which j set bits have been counted. Example:
				// count 4, i 0101, j 1 and nothing closed gives index 1.
				if ((i >> count - i3 - 1 & 1) == 1)
					j--;
				if (j <= 0 && i3 > i1 - 1 && i3 < count - j1)
					return i3;
			}

			// Otherwise the first usable set bit is returned, or -1 when there is none.
			for (int j3 = 0; j3 < GameCanvas.laneCount; j3++)
				if ((i >> count - j3 - 1 & 1) == 1 && j3 > i1 - 1 && j3 < count - j1)
					return j3;

			return -1;
		}
		// Off the real lane, a random sub-lane is picked, and the range depends on whether the
		// actor shares the player's lane and direction.
		if (lane == GameCanvas.player.lane && direction == GameCanvas.player.direction) {
			i1 = GameCanvas.randomInRange(2, 4 - k1);
		} else {
			i1 = GameCanvas.randomInRange(k1 + 0, 2);
		}
		return i1;
	}
}
