/*
 * A vehicle actor that drives along track segments and through junctions. A scripted phase
 * sequence can move it past the player, routing picks an exit at each junction and steers toward
 * it, the transition step carries it onto the next segment, and checkpoint tracking counts its
 * laps. Its place on the track is the segment lane2, a cell index in position, a sub-cell offset
 * in bumpY and a lateral offset in collisionTimer, while direction and flipped tell which way it
 * runs. Static fields hold steering and input state shared by every vehicle, and most methods read
 * or write global track and race state on Game.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

final class Vehicle implements Actor2
{
	/**
	 * Steering frame being restored after a tap; -999 means none, and updateSteer moves it one
	 * frame per call toward shapeIndex.
	 */
	static int cycleIndex;
	static int rightHoldTicks;
	static int leftHoldTicks;
	/**
	 * Signed turn rate compared against the cornerIndex and steerHigh thresholds in updateSteer;
	 * a local copy is negated there while speed is negative.
	 */
	static int spinSpeed;
	static int cornerIndex;
	static int steerHigh;
	static int maxSpinSpeed;
	int gearIndex;
	static boolean hitWall;
	static boolean isNightMode = false;
	/**
	 * Five slots cleared together with laneIndex and laneMax by resetCoins.
	 */
	static int[] laneSpeeds = new int[5];
	static int laneIndex = 0;
	static int laneMax = 0;
	/**
	 * Per-frame half-widths: the left extent is read at shapeIndex + 6 and the right at 6 -
	 * shapeIndex, so a shapeIndex of -4..4 reads indexes 2..10.
	 */
	short[] frameData;
	int brakeRate;
	int mode;
	int speed;
	int targetSpeed;
	int shapeIndex;
	boolean racing;
	int state;
	int hits;
	int bumpY;
	int heading;
	int cellX;
	int cellY;
	int cellX2;
	int cellY2;
	int airTime;
	int edgeOverlap;
	int edgeSide;
	/**
	 * Segment the car is on; selects its entries in Game.segmentLength, segmentStart and the other
	 * per-segment arrays.
	 */
	int lane2;
	int direction;
	int orientationTarget;
	boolean flipped;
	boolean frozen;
	int axisIndex;
	int checkpointTime;
	int checkpointDelta;
	int checkpointFlag;
	int gapAhead;
	int offsetX;
	int distance;
	int moveDist;
	/**
	 * Cell along lane2; negative while entering a segment (set to -9 after a junction), and length
	 * up to length + 10 covers the junction past its end.
	 */
	int position;
	int blockTimer;
	/**
	 * Holds the lateral offset: it is clamped against leftEdge and rightEdge and swapped with the
	 * forward offset when a turn completes.
	 */
	int collisionTimer;
	/**
	 * Current phase of the sequence run by advancePhase: 0 is idle, 1 starts it and 2 to 6 follow.
	 */
	public int displayY;
	/**
	 * Time left in the sequence; advancePhase subtracts elapsed each call and compares it with
	 * nextPhaseTime, and resetState sets it to -1.
	 */
	public int inputFlags;
	public int nextPhaseTime;
	public int sideSign;
	public boolean hasSmoke;
	public boolean hasSpark;
	public boolean hasGlow;
	public boolean finished2;
	public boolean crashed;
	public byte colorTint;
	/**
	 * Exit directions used in order at junctions; 0..3 are directions, 4 wraps to the start of the
	 * list, and 5 or more leaves the choice to chooseExit.
	 */
	public int[] waypoints;
	public int gameMode;
	/**
	 * Spot that approachTarget drives toward.
	 */
	private int targetLane;
	private int targetPosition;
	private int targetOffset;
	private int targetBump;
	private boolean targetFlipped;
	int slowTimer;
	boolean isBraking;
	int lapIndex = 0;
	int loopCount = 0;
	/**
	 * Index of the next entry in waypoints.
	 */
	public int reserved = 0;
	int kind;

	/**
	 * Steps the scripted phase sequence by the elapsed time.
	 *
	 * @return boolean True once the sequence has ended
	 */
	boolean advancePhase(int elapsed) {
		// With displayY at 0 nothing changes and false is returned.
		if (displayY > 0) {
			// Keep the car within reach of the road edges
			if (collisionTimer > rightEdge() + 300) {
				collisionTimer = rightEdge() + 300;
			} else if (collisionTimer < leftEdge() - 300) {
				collisionTimer = leftEdge() - 300;
			}
			switch (displayY) {
				case 1:
					{
						// Phase 1 sets speed from the gap to the player: a dist of 0 lies in
						// (-512, 1024), so the car starts Util.toFixed(10) * 10 / 36 faster and
						// settles to the player's speed; beyond 2048 it starts slower and brakes
						// toward 0.
						int dist = Game.player.distanceTo(this);
						Util.log(new StringBuffer().append("dist ").append(dist).append(" GAME_SEGMENT_LENGTH ").append(2048)
								.toString());
						if (dist > -512 && dist < 1024) {
							speed = Game.player.speed + Util.toFixed(10) * 10 / 36;
							targetSpeed = Game.player.speed;
						} else if (dist > 2048) {
							speed = Game.player.speed - Util.toFixed(50) * 10 / 36;
							targetSpeed = 0;
							brakeRate = Util.toFixed(20) * 10 / 36;
						} else {
							speed = Game.player.speed;
							targetSpeed = speed;
						}
						// A car facing the other way from the player is turned round, except kind
						// 1.
						if (kind != 1 && flipped != Game.player.flipped) {
							reverseDirection();
						}
						// Net sideways shift over phases 1 to 3: distance moves -256, +256, +256
						// times sideSign, ending at +256, while offsetX and moveDist return to
						// where they began.
						distance += sideSign * -256;
						offsetX += sideSign * -128;
						moveDist += sideSign * -128;
						setAnimation(5, Actor2.INTRO_FRAME, true, 2, 2, 0);
						// Smoke leads to phase 2 and otherwise spark to phase 5; with neither flag
						// displayY stays 1 and this case runs again on the next call.
						if (hasSmoke) {
							displayY = 2;
							// nextPhaseTime is a deadline on the falling inputFlags; each later
							// deadline is subtracted from the previous one, so phase lengths add
							// up.
							nextPhaseTime = inputFlags - Actor2.CRUISE_TIME;
							break;
						}
						if (hasSpark) {
							displayY = 5;
							finished2 = true;
							nextPhaseTime = inputFlags - Actor2.JUMP_TIME;
						}
						break;
					}
				case 2:
					if (inputFlags < nextPhaseTime) {
						nextPhaseTime -= Actor2.STAGE_TWO_TIME;
						displayY = 3;
						distance += sideSign * 256;
					}
					break;
				case 3:
					if (inputFlags < nextPhaseTime) {
						nextPhaseTime -= Actor2.STAGE_THREE_TIME;
						displayY = 4;
						distance += sideSign * 256;
						offsetX += sideSign * 128;
						moveDist += sideSign * 128;
					}
					break;
				case 4:
					if (inputFlags < nextPhaseTime) {
						// After phase 4, spark leads to phase 5, glow to the fade in phase 6, and
						// with neither the sequence ends.
						if (hasSpark) {
							nextPhaseTime -= Actor2.JUMP_TIME;
							displayY = 5;
							finished2 = true;
							break;
						}
						if (hasGlow) {
							beginFade(Actor2.OUTRO_TIME);
							nextPhaseTime -= Actor2.OUTRO_TIME;
							displayY = 6;
							break;
						}
						resetState();
						return true;
					}
					break;
				case 5:
					if (inputFlags < nextPhaseTime) {
						// Phase 5 leaves the car marked crashed and braking to a stop at the
						// toFixed(40) rate.
						crashed = true;
						finished2 = false;
						targetSpeed = 0;
						brakeRate = Util.toFixed(40) * 10 / 36;
						if (hasGlow) {
							nextPhaseTime -= Actor2.OUTRO_TIME;
							displayY = 6;
							beginFade(Actor2.OUTRO_TIME);
							break;
						}
						resetState();
						return true;
					}
					break;
				case 6:
					if (inputFlags < nextPhaseTime) {
						resetState();
						return true;
					}
					break;
				default:
					break;
			}
			// Time is taken off after the phase checks, so a switch seen on this call used the
			// count from before this step.
			inputFlags -= elapsed;
		}
		return false;
	}

	/**
	 * Moves the car towards the stored target spot.
	 *
	 * @return boolean True once the target has been reached
	 */
	public boolean approachTarget(int elapsed) {
		// Halve the lateral distance to the target each call
		if (collisionTimer != targetOffset) {
			// The arithmetic shift halves the gap each call, e.g. 0 toward 1000 gives 500, 750,
			// 875; the snap on arrival below closes what is left.
			collisionTimer += targetOffset - collisionTimer >> 1;
		}
		if (lane2 == targetLane) {
			// On the target cell the offsets snap to the target; the car stops only if its facing
			// also matches, otherwise the target becomes its mirrored position and Game is put
			// into autoDrive.
			if (position == targetPosition) {
				collisionTimer = targetOffset;
				bumpY = targetBump;
				if (flipped == targetFlipped && Game.raceStage < 0) {
					targetSpeed = 0;
					speed = 0;
					return true;
				}
				if (Game.raceStage < 0) {
					Game.arrived = true;
					Game.autoDrive = true;
					targetPosition = Game.mirrorPosition(targetLane, targetPosition);
				}
			} else if (position > targetPosition && Game.raceStage < 0) {
				position = targetPosition;
			}
		} else if (position == Game.segmentLength[lane2] + 10 - 1) {
			int turn = directionTo(axisIndex, targetLane);
			if (turn == (direction + 3) % 4) {
				Game.cameraTurn = 257;
			} else if (turn == (direction + 1) % 4) {
				Game.cameraTurn = -257;
			}
		}
		return false;
	}

	void loadBaseSpeed() {
		hits = Game.baseSpeed[Game.trackIndex];
	}

	void updateScriptedTurn() {
		// Slow down before a waypoint turn
		if (position >= Game.segmentLength[lane2] + 10 - 4 && waypoints[reserved] < 5 && waypoints[reserved] != direction && !frozen && Game.raceType != 16) {
			mode = 1;
			targetSpeed = Util.toFixed(130) * 10 / 36;
			slowTimer = 0;
		}
		if (position >= Game.segmentLength[lane2] + 10 - 3 && position <= Game.segmentLength[lane2] + 10) {
			// The exit is chosen once per junction; frozen blocks another choice until position
			// goes negative on the next segment.
			if (!frozen) {
				if (waypoints[reserved] < 5) {
					orientationTarget = waypoints[reserved];
					// 4 marks the end of the list, start over
					if (orientationTarget == 4) {
						reserved = 0;
						orientationTarget = waypoints[reserved];
					}
					reserved++;
					int next = Game.junctionExits[axisIndex][orientationTarget];
					if (next != 255 && lane2 == next) {}
				} else {
					orientationTarget = chooseExit(axisIndex, lane2);
					if (orientationTarget == -1) {
						reverseDirection();
						return;
					}
				}
				// With laneWidth W, a lateral offset of 0 gives 1 and an offset of W gives 2;
				// clamped to 1..2.
				gearIndex = (collisionTimer + Game.laneWidth) / Game.laneWidth;
				if (gearIndex < 1) {
					gearIndex = 1;
				} else if (gearIndex > 2) {
					gearIndex = 2;
				}
				frozen = true;
			}
			if (isLeftTurn(direction, orientationTarget)) {
				// gapAhead is steered toward -512 for a left turn or +512 for a right one and held
				// there once it gets past.
				if (gapAhead > -512) {
					steerToward(-512, 8192);
				} else {
					gapAhead = -512;
				}
			} else if (isRightTurn(direction, orientationTarget)) {
				if (gapAhead < 512) {
					steerToward(512, 8192);
				} else {
					gapAhead = 512;
				}
			}
		} else if (position < 0) {
			// On entering the next segment offsetX is steered back to zero; within 16 of it the
			// rest is folded into distance and mode becomes 2.
			if (offsetX < 0) {
				if (offsetX < -16) {
					steerToward(512, 6144);
				} else {
					distance -= offsetX;
					offsetX = 0;
					moveDist = 0;
					mode = 2;
				}
			}
			if (offsetX > 0) {
				if (offsetX > 16) {
					steerToward(-512, 6144);
				} else {
					distance -= offsetX;
					offsetX = 0;
					moveDist = 0;
					mode = 2;
				}
			}
			frozen = false;
		}
	}

	void updateCheckpoints() {
		if (!Game.raceFinished) {
			int length = Game.checkpointSegment[Game.trackIndex].length;
			// Runs only while the player still has checkpoints ahead; a car past all of its own
			// slows to 100 and stops outright below speed 300, except in race types 9 and 18.
			if (Game.player.lapIndex < length) {
				if (lapIndex >= length) {
					if (Game.raceType != 9 && Game.raceType != 18) {
						mode = 1;
						targetSpeed = 100;
						slowTimer = 0;
						if (speed < 300) {
							targetSpeed = 0;
						}
					}
				} else if (lane2 == Game.checkpointSegment[Game.trackIndex][lapIndex] && cellY == Game.checkpointPosition[Game.trackIndex][lapIndex]) {
					lapIndex++;
					// lapIndex wraps to 0 while laps remain; otherwise it stays at the list length
					// and the branch above takes over.
					if (lapIndex >= Game.checkpointPosition[Game.trackIndex].length && loopCount < Game.lapCount[Game.trackIndex] && Game.lapCount[Game.trackIndex] > 1) {
						lapIndex = 0;
						loopCount++;
						// In race type 8 each completed loop counts toward stageCounter; reaching
						// stageLimit + 1 stops this car racing and lowers the limit.
						if (Game.raceType == 8) {
							Game.stageCounter++;
							if (Game.stageCounter == Game.stageLimit + 1 && !Game.raceFinished) {
								racing = false;
								Game.stageLimit--;
								Game.stageCounter = 0;
							}
						}
					}
				}
			}
		}
	}

	public void clearTapFlags() {
		// Both tap flags are cleared together; only kind 0 also sends key state 7, 1 to Game.
		if (Game.tapLeft || Game.tapRight) {
			Game.tapLeft = false;
			Game.tapRight = false;
			if (kind == 0) {
				Game.setKeyState(7, 1);
			}
		}
	}

	public boolean wallOnLeft() {
		// True when faster than 80 km/h, on the ground, inside the segment body and on a curve
		// above 17; the position checks keep the curve index inside the segment.
		return speed > Game.speedFromKmh(80) && airTime == 0 && position >= 0 && position < Game.segmentLength[lane2] && (Game.segmentCurve[Game.segmentStart[lane2] + position] > 16 + 1);
	}

	public boolean wallOnRight() {
		// Same test as wallOnLeft for a curve below -17.
		return speed > Game.speedFromKmh(80) && airTime == 0 && position >= 0 && position < Game.segmentLength[lane2] && (Game.segmentCurve[Game.segmentStart[lane2] + position] < -16 - 1);
	}

	/**
	 *
	 * Check if the car should take evasive measures
	 *
	 * @return boolean True if evasive action should be taken
	 *
	 */
	public final boolean isInDanger() {

		// Hard steering while off the segment, outside the race or out of control
		if ((shapeIndex <= -3 || shapeIndex >= 3) && (position <= -7 || position >= Game.segmentLength[lane2] + 7 || Game.raceStage >= 0 || colorTint != 0 && colorTint != 0)) {
			return true;
		}

		// Off the segment body a hold of 3 ticks is enough; inside it the hold must reach 8.
		int n = 2;

		// Within the segment a longer hold is needed
		if (position >= 0 && position < Game.segmentLength[lane2]) {
			n = 7;
		}

		// A right hold is weighed against a wall or closed exit on the left, and a left hold
		// against the right.
		if (rightHoldTicks > n && (wallOnLeft() || hasLeftGap())) {
			return true;
		}

		if (leftHoldTicks > n && (wallOnRight() || hasRightGap())) {
			return true;
		}

		if (Game.tapLeft || Game.tapRight) {
			return true;
		}

		return false;
	}

	/**
	 *
	 * Tell whether the car is fast, near the junction and the player's left exit is closed
	 *
	 */
	public boolean hasLeftGap() {
		// Uses the player's node and direction but this car's speed and position, so it holds only
		// from position length + 7 onwards.
		return speed > Game.speedFromKmh(70) && airTime == 0 && !Game.hasExit(Game.player.axisIndex, (Game.player.direction + 3) % 4) && position > Game.segmentLength[lane2] + 10 - 4;
	}

	/**
	 *
	 * Tell whether the car is fast, near the junction and the player's right exit is closed
	 *
	 */
	public boolean hasRightGap() {
		return speed > Game.speedFromKmh(70) && airTime == 0 && !Game.hasExit(Game.player.axisIndex, (Game.player.direction + 1) % 4) && position > Game.segmentLength[lane2] + 10 - 4;
	}

	/**
	 * Mirror (swap left and right-hand side) the track segment the car is on
	 *
	 */
	void mirrorSegment() {

		// Every cell is copied out first because the reversal writes cell si while reading cell n
		// - 1 - si; in place, the second half would read values already reversed.
		int numTransferItems = Game.segmentLength[lane2];

		short[] curve = new short[numTransferItems];
		short[] slope = new short[numTransferItems];
		short[] edges = new short[numTransferItems];
		short[][] leftProps = new short[numTransferItems][];
		short[][] rightProps = new short[numTransferItems][];
		short[] kerbs = new short[numTransferItems];

		Game.segmentMirrored[lane2] = !Game.segmentMirrored[lane2];

		// Copy existing data out into new arrays

		for (int si = 0; si < numTransferItems; si++) {

			curve[si] = (short) Game.segmentCurve[Game.segmentStart[lane2] + si];
			slope[si] = (short) Game.segmentSlope[Game.segmentStart[lane2] + si];
			edges[si] = (short) Game.segmentEdges[Game.segmentStart[lane2] + si];

			leftProps[si] = new short[Game.segmentLeftProps[lane2][si].length];
			System.arraycopy(Game.segmentLeftProps[lane2][si], 0, leftProps[si], 0, leftProps[si].length);

			rightProps[si] = new short[Game.segmentRightProps[lane2][si].length];
			System.arraycopy(Game.segmentRightProps[lane2][si], 0, rightProps[si], 0, rightProps[si].length);

			kerbs[si] = (short) Game.segmentKerbs[lane2][si];
		}

		// Path entries sit 10 past the segment's cells, so indexes 10 to n + 9 get bit 0x800
		// flipped.
		for (int i = 10; i < numTransferItems + 10; i++) {
			Game.segmentPaths[lane2][i] = (short) (Game.segmentPaths[lane2][i] ^ 0x800);
		}

		// Swap out new arrays for old ones, reversing things as we go
		for (int si = 0; si < numTransferItems; si++) {

			// Each cell takes the negated value of its mirror cell, e.g. a curve of +5 on the
			// first cell becomes -5 on the last.
			Game.segmentCurve[Game.segmentStart[lane2] + si] = (byte) -curve[numTransferItems - si - 1];

			Game.segmentSlope[Game.segmentStart[lane2] + si] = (byte) -slope[numTransferItems - si - 1];

			short tval = edges[numTransferItems - si - 1];

				// Swap the low two bits 1 and 2
				int first = tval & 3;

				// Example: an edge byte of 0x06 has low bits 2, which become 1, and its bits 2-3
				// move to bits 4-5, giving 0x11, so leftEdge and rightEdge trade fields.
				if (first == 1) {
					first = 2;
				} else if (first == 2) {
					first = 1;
				}

				// Swap the two edge fields
				Game.segmentEdges[Game.segmentStart[lane2] + si] = (byte) ((tval & 0x0C) << 2 | (tval & 0x30) >> 2 | first);

			// Each prop list is taken from the mirror cell with bit 0x800 flipped in every entry.
			Game.segmentLeftProps[lane2][si] = new short[leftProps[numTransferItems - si - 1].length];
			for (int roof = 0; roof < leftProps[numTransferItems - si - 1].length; roof++) {
				Game.segmentLeftProps[lane2][si][roof] = (short) (leftProps[numTransferItems - si - 1][roof] ^ 0x800);
			}

			Game.segmentRightProps[lane2][si] = new short[rightProps[numTransferItems - si - 1].length];
			for (int roof = 0; roof < rightProps[numTransferItems - si - 1].length; roof++) {
				Game.segmentRightProps[lane2][si][roof] =	(short) (rightProps[numTransferItems - si - 1][roof] ^ 0x800);
			}

			tval = kerbs[numTransferItems - si - 1];

			// Swap bits 0 and 1
			tval = (short) ((tval & 0xfc) | ((tval & 1) << 1) | ((tval & 2) >> 1));

			Game.segmentKerbs[lane2][si] = (byte) tval;

			Game.segmentKerbs[lane2][si] = (byte) kerbs[numTransferItems - si - 1];
		}
	}

	/**
	 * Calculate the steering frame of the car
	 *
	 */
	void updateSteer() {

		// The menu forces frame -4; after the finish the frame is -4 unless coasting below 10
		// km/h, and sound 18 plays only on the first such call while isNightMode stays set.
		if (Game.inMenu) {
			shapeIndex = -4;

		} else if (Game.raceFinished) {
			if (!Game.coastAfterFinish || Game.speedToKmh(speed) >= 10) {
				if (!isNightMode) {
					isNightMode = true;
					Sound.play(18, 1, 1);
				}
				shapeIndex = -4;
			}

		} else {
			int tempSteering = 0;

			// Out of control car behavior
			if (colorTint > 0 && colorTint < 7) {
				if (colorTint > 3) {
					tempSteering = 6 - colorTint;
				} else {
					tempSteering = colorTint;
				}
			} else {
				// While checkpointTime is set, the frame is biased by -checkpointDelta if
				// checkpointFlag is set.
				if (checkpointTime != 0) {
					tempSteering = -(checkpointFlag == 0 ? 0 : checkpointDelta) * 1;
				}

				int spin = speed < 0 ? -spinSpeed : spinSpeed;

				// A spin past steerHigh moves the goal two frames, one past cornerIndex; negative
				// spin steers toward positive frames.
				if (spin <= -steerHigh) {
					tempSteering += 2;
				} else if (spin <= -cornerIndex) {
					tempSteering++;
				} else if (spin >= steerHigh) {
					tempSteering -= 2;
				} else if (spin >= cornerIndex) {
					tempSteering--;
				}

				// Step towards it gradually
				if (tempSteering < shapeIndex) {
					// shapeIndex moves at most one frame per call, e.g. from 0 to a goal of 3
					// takes three calls.
					tempSteering = shapeIndex - 1;

				} else if (tempSteering > shapeIndex) {
					tempSteering = shapeIndex + 1;
				}
			}

			if (tempSteering == 0) {
				if (mode == 1) {
				}

				shapeIndex = tempSteering;
			} else {
				// The angle limit is 4, 3 after a wall hit, and 2 if mode is also 3 or more, e.g.
				// a goal of 4 becomes 2.
				int temp = 4;

				// In race stage 2 at full spin the frame jumps to ±4, ignoring the wall limit.
				if (Game.raceStage == 2 && Util.abs(spinSpeed) == maxSpinSpeed) {
					shapeIndex = tempSteering > 0 ? 4 : -4;
				} else {
					// Limit the angle
					if (hitWall) {
						temp--;

						if (mode >= 3) {
							temp--;
						}
					}

					if (tempSteering >= temp) {
						tempSteering = temp;

					} else if (tempSteering <= -temp) {
						tempSteering = -temp;
					}

					shapeIndex = tempSteering;
				}
			}

			// -999 means no frame is being restored
			if (cycleIndex != -999) {
				// While a tap is held the saved frame wins; afterwards it walks back, e.g.
				// cycleIndex 3 toward frame 0 gives 2, 1, 0 and then -999.
				if (Game.tapLeft || Game.tapRight) {
					shapeIndex = cycleIndex;

				} else {
					// Gradually step back to the current frame
					if (cycleIndex == shapeIndex) {
						cycleIndex = -999;
					} else {
						if (cycleIndex > shapeIndex) {
							cycleIndex--;
						} else {
							cycleIndex++;
						}

						shapeIndex = cycleIndex;
					}
				}
			}
		}
	}

	void resetCoins() {
		for (int i = 0; i < 5; i++) {
			laneSpeeds[i] = 0;
		}

		laneIndex = 0;
		laneMax = 0;
	}

	int leftEdge() {
		// position is clamped to 0..length - 1 so the edge byte is read from the segment even
		// while entering or in the junction; each unit of bits 2-3 moves the edge one laneWidth
		// inward from -roadHalfWidth.
		int e1 = position < 0 ? 0 : position;
		int e2 = position > Game.segmentLength[lane2] - 1 ? Game.segmentLength[lane2] - 1 : e1;
		return ((Game.segmentEdges[e2 + Game.segmentStart[lane2]] >> 2) & 0x03) * Game.laneWidth + -Game.roadHalfWidth;
	}

	int rightEdge() {
		int e1 = position < 0 ? 0 : position;
		int e2 = position > Game.segmentLength[lane2] - 1 ? Game.segmentLength[lane2] - 1 : e1;
		// Same as leftEdge, using bits 4-5 measured in from +roadHalfWidth.
		return Game.roadHalfWidth - ((Game.segmentEdges[e2 + Game.segmentStart[lane2]] >> 4) & 0x03) * Game.laneWidth;
	}

	void updateLateralState() {
		// 0 = inside, 1 = partly over an edge, 2 = fully over it
		edgeOverlap = 0;
		// Edge crossed: 1 = left, 2 = right
		edgeSide = 0;

		// The car's side extents come from frameData for the current frame; when both edges are
		// crossed the right check runs last, so edgeSide ends at 2.
		int left = collisionTimer - frameData[shapeIndex + 6];

		int right = collisionTimer + frameData[6 - shapeIndex];

		if (left < leftEdge()) {
			edgeSide = 1;

			if (right < leftEdge()) {
				edgeOverlap = 2;
			} else {
				edgeOverlap = 1;
			}
		}

		if (right > rightEdge()) {
			edgeSide = 2;

			if (left > rightEdge()) {
				edgeOverlap = 2;
			} else {
				edgeOverlap = 1;
			}
		}
	}

	/** Turns the vehicle around on its segment. */
	void reverseDirection() {
		// direction turns by two steps in 0..3, the node switches to the other end of lane2, and
		// distance crosses zero by 1024, e.g. -300 gives 724 and 300 gives -724.
		direction = (direction + 2) % 4;
		flipped = !flipped;
		axisIndex = flipped ? Game.segmentEndNode[lane2] : Game.segmentStartNode[lane2];
		position = Game.mirrorPosition(lane2, position);
		bumpY = Game.mirrorOffset(bumpY);
		if (distance < 0) {
			distance += 1024;
		} else {
			distance -= 1024;
		}
	}

	int getSpeed() {
		// kind 1 in race type 3 always gets 100; otherwise hits, set by loadBaseSpeed.
		return kind == 1 ? (Game.raceType == 3 ? 100 : hits) : hits;
	}

	void updateTrackTransition() {
		int length = Game.segmentLength[lane2];

		// Last cell of the junction that follows the segment.
		int endEdge = length + 10;

		boolean doTransition = false;

		// Past the end of the segment with a turn planned
		if (position >= length && frozen) {
			// Going straight on
			if (position > endEdge && orientationTarget == direction) {
				// Going straight keeps bumpY within one cell of 2048; the lateral offset is
				// negated unless the new direction runs parallel to the player's.
				bumpY = bumpY % 2048;

				if (!(orientationTarget == Game.player.direction || orientationTarget == (Game.player.direction + 2) % 4)) {
					collisionTimer = -collisionTimer;
				}

				doTransition = true;
			}

			// Turning left
			if (orientationTarget == (direction + 3) % 4) {
				// A left turn waits until the lateral offset passes 2048 on the turn side, whose
				// sign depends on whether the car runs the player's way; e.g. position endEdge +
				// 1, bumpY 500, offset -3000 gives position endEdge + 1, bumpY 952, offset 2548.
				if (collisionTimer < -2048 && direction == Game.player.direction || collisionTimer > 2048 && direction != Game.player.direction) {
					offsetX -= 512;
					moveDist -= 512;

					// Swap the lateral and the forward offsets
					int tempa = (position - endEdge) * 2048 + bumpY;
					int temp = -collisionTimer;
					position = temp / 2048 + endEdge;
					bumpY = Util.abs(temp % 2048);

					collisionTimer = tempa;

					if (orientationTarget == (Game.player.direction + 2) % 4) {
						collisionTimer = -collisionTimer;
					}

					doTransition = true;
				}
			}

			// Turning right
			if (orientationTarget == (direction + 1) % 4) {
				if (collisionTimer > 2048 && direction == Game.player.direction || collisionTimer < -2048 && direction != Game.player.direction) {
					offsetX += 512;
					moveDist += 512;
					// Swap the lateral and the forward offsets
					int temp = -((position - endEdge) * 2048 + bumpY);
					int tempa = collisionTimer;
					position = endEdge + tempa / 2048;
					bumpY = Util.abs(tempa % 2048);

					collisionTimer = temp;

					if (orientationTarget == (Game.player.direction + 2) % 4) {
						collisionTimer = -collisionTimer;
					}

					doTransition = true;
				}
			}

			// 255 marks a missing exit
			if (doTransition && Game.junctionExits[axisIndex][orientationTarget] != 255) {
				direction = orientationTarget;

				// Directions 1 and 2 run unflipped, 0 and 3 flipped.
				if (direction == 1 || direction == 2) {
					flipped = false;
				} else {
					flipped = true;
				}

				int oldLane = lane2;
				lane2 = Game.junctionExits[axisIndex][orientationTarget];
				frozen = false;

				if (kind != 1) {
					onSegmentChange(direction);
				}

				// The new segment is entered 9 cells before its first cell, with blockTimer one
				// cell behind.
				position = -9;
				blockTimer = position - 1;
			} else if (Game.junctionExits[axisIndex][orientationTarget] == 255) {
			}
		} else {
			if (position == 0) {
				axisIndex = flipped ? Game.segmentEndNode[lane2] : Game.segmentStartNode[lane2];
			}
		}

		// Cell coordinates are kept in the track's own orientation, so a flipped car stores
		// mirrored values.
		if (flipped) {
			cellX = Game.mirrorOffset(bumpY);
			cellY = Game.mirrorPosition(lane2, position);
			cellX2 = Game.mirrorOffset(heading);
			cellY2 = Game.mirrorPosition(lane2, blockTimer);
		} else {
			cellX = bumpY;
			cellY = position;
			cellX2 = heading;
			cellY2 = blockTimer;
		}
	}

	void updateRouting() {
		// Routing runs only while a target speed is set; a braking car just keeps straight on.
		if (targetSpeed != 0) {
			if (isBraking) {
				orientationTarget = direction;

				frozen = true;
			} else {
				if (nearJunction(axisIndex, lane2, position)) {
					// Do not do this repeatedly during a turn
					if (!frozen) {
						// kind 1 follows waypoints; kind 3 outside state 1 chases the player's
						// segment and returns without steering or accelerating if no exit leads
						// there; others use chooseExit, and -1 turns the car round.
						if (kind == 1 && waypoints != null && waypoints[reserved] < 5) {
							orientationTarget = waypoints[reserved];

							// 4 marks the end of the list, start over
							if (orientationTarget == 4) {
								orientationTarget = waypoints[reserved = 0];
							}

							reserved++;
						} else if (kind == 3 && state != 1) {

							// Follow the player's segment
							if (Game.leftExit(axisIndex, direction) == Game.player.lane2) {
								orientationTarget = (direction + 3) % 4;
							}
							else if (Game.rightExit(axisIndex, direction) == Game.player.lane2) {
								orientationTarget = (direction + 1) % 4;
							} else {
								if (Game.straightExit(axisIndex, direction) == Game.player.lane2) {
									orientationTarget = direction;
								} else {
									return;
								}
							}
						} else {
							orientationTarget = chooseExit(axisIndex, lane2);

							if (orientationTarget == -1) {
								reverseDirection();
								return;
							}
						}

						// Clamped to 1..2, e.g. an offset of -2 laneWidths gives -1, which becomes
						// 1.
						gearIndex = (collisionTimer + Game.laneWidth) / Game.laneWidth;

						if (gearIndex < 1) {
							gearIndex = 1;
						} else if (gearIndex > 2) {
							gearIndex = 2;
						}

						// Do not do this repeatedly during a turn
						frozen = true;
					}

					// Target direction is left
					if (isLeftTurn(direction, orientationTarget)) {
						if (gapAhead > -512) {
							steerToward(-512, Game.laneWidth);
						} else {
							gapAhead = -512;
						}

						if (gapAhead < -512) {
						}
					} else if (isRightTurn(direction, orientationTarget)) {
						if (gapAhead < 512) {
							// A right turn is spread over more room in the inside lane: gear 1
							// uses 4 lane widths and gear 2 uses 3.
							steerToward(+512, Game.laneWidth * (5 - gearIndex));
						} else {
							gapAhead = +512;
						}

						if (gapAhead > +512) {
						}
					}
				} else {
					// Clearing frozen on entering the next segment lets the next junction choose
					// again.
					if (position < 0) {
						frozen = false;
						offsetX = 0;
						moveDist = 0;
					}
				}

				if (!isBraking) {
					accelerate(100);
				}
			}
		}
	}

	void resetState() {
		// Ends the sequence, hands control back from a pending intro unless it is locked, and
		// stops the car before resetChase.
		displayY = 0;
		inputFlags = -1;

		if (Game.introPending && !Game.introLocked) {
			Game.introPending = false;
			Game.autoDrive = false;
		}

		speed = 0;
		targetSpeed = 0;
		brakeRate = Util.toFixed(40) * 10 / 36;

		resetChase();
	}

	public final void resetBonus() {
		gameMode = 0;
	}
}
