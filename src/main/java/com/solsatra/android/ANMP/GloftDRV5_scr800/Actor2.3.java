/*
 * Steers one computer-controlled racer each frame relative to the shared player actor in
 * Game.player. While active, it sorts the player's distance into a proximity class and picks a
 * speed band from laneBoundaries. It then runs a state machine on aiState, which sets speed,
 * targetSpeed, moveState and lateralPos before applyMovement and chooseTarget. Collision runs
 * next, then a second pass for a few states. When inactive in modes 9 or 18, it counts down
 * Game.scoreB and then spawns Game.actors[0] or [1] a few rows ahead of the player, heading the
 * opposite way. Game statics are read and written throughout, so the player's fields seen here are
 * whatever they hold when update is called.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

final class Actor2 implements Battler {

	static Actor2 player;

	/**
	 * Static, so it is shared by every instance; it grows by one on each mode-9 frame in which the
	 * key condition holds, and that branch stops once it passes 30.
	 */
	static int holdCount = 0;

	private static int[] hitOffsetsX = new int[5];

	private static int[] hitOffsetsY = new int[5];

	int spriteIndex;

	int spriteFrame;

	/**
	 * Selects the branch of the state machine in update. 1 halts the actor; 3 then 4 then 2 is the
	 * lane-change, delay and respawn sequence; 5 reacts to the player; the others are
	 * mode-specific follow behaviours.
	 */
	int aiState;

	int animTimer;

	int segmentX;

	int holdSpeed;

	int startLane;

	int raceMode;

	int trackIndex;

	/**
	 * Any positive value makes state 15 hand over to state 14 at once; it is cleared to 0 on
	 * respawn.
	 */
	int cooldown;

	public int elapsed;

	/**
	 * Kept between frames, so the band search in update resumes from last frame's band instead of
	 * rescanning from 0.
	 */
	int curveIndex;

	/**
	 * Counts down by dt; when it crosses zero from a positive value, moveState drops back to 2,
	 * ending a temporary boost mode set by the AI states.
	 */
	int cooldown2;

	int introTimer;

	int colorId;

	int anchorX;

	int anchorY;

	/**
	 * 1 marks a halted actor, and states 3 and 4 add an anchor-based bonus to targetSpeed. The AI
	 * copies the player's value plus one, capped at 5.
	 */
	int moveState;

	int speed;

	int targetSpeed;

	int frameOffset;

	int boostLevel;

	int facing;

	int posOnTrack;

	int lateralPos;

	int heading3;

	private int prevRenderX;

	private int prevRenderY;

	/**
	 * Speed thresholds walked by curveIndex; the last entries also serve as the top reference
	 * speeds for the catch-up targets.
	 */
	int[] laneBoundaries;

	boolean active;

	boolean flipped;

	boolean active2;

	boolean busy;

	/**
	 * Read around index 6 (shifted by frameOffset) for left and right collision extents, and at
	 * index 12 for the length used as the spacing unit in the follow states.
	 */
	short[] segmentLengths;

	boolean boosting;

	private int lastGear;

	public byte colorIndex;

	boolean crashed;

	private boolean finished;

	private boolean blocked;

	private boolean crashed2;

	private boolean brakeFlag;

	int lane;

	int direction;

	int depth;

	/**
	 * Compared against Game.keyFrames[Game.lastBlock].length: equal values stop the countdown and
	 * lane-change triggers, and one less than that length enables the reduced AI delay.
	 */
	int crashCount = 0;

	int countdown = 0;

	/**
	 * Used as a respawn countdown in state 2, decremented by Game.animTick and refilled from
	 * Config.respawnDelay.
	 */
	private int baseSpeed = Config.respawnDelay;

	int boostTimer = 1;

	/**
	 * Holds a proximity class of 0, 1 or 2, recomputed each frame from the player's distance.
	 * Class 2 puts states 0 and 5 into 5, and classes 0 and 1 put them into 0 or 19.
	 */
	private int flashTimer = 0;

	// Per-frame update: AI speed and lane behaviour while active, otherwise the timed respawn near the player.
	final void update(int dt) {
		if (active) {
			// frameOffset shifts both indices in opposite directions; for example, frameOffset 1
			// reads index 7 for the left extent and index 5 for the right, so [x1, x2] is this
			// actor's lateral span.
			int collisionLeft = segmentLengths[frameOffset + 6];
			int collisionRight = segmentLengths[6 - frameOffset];
			int x1 = lateralPos - collisionLeft;
			int x2 = collisionRight + lateralPos;

			int pDis = Game.player.compareDistance(this);
			boolean isFlicking = Game.player.brakeFlag;
			// Marks the player's brakeFlag when this actor is 0 to 6144 units away by the player's
			// compareDistance, overlaps the player's lane span, and the player exceeds the scaled
			// threshold.
			if (pDis >= 0 && pDis <= 6144 && Game.player.lateralPos >= x1
					&& Game.player.lateralPos <= x2
					&& Game.player.speed > Game.getScaledSpeed(2) * 10 / 36) {
				Game.player.brakeFlag = true;
				// isFlicking was read before the flag was set, so brakeStartTime is recorded only
				// on the frame the flag goes from false to true.
				if (!isFlicking) {
					Game.brakeStartTime = Game.currentTime;
				}
			}

			if (isAlongsidePlayer() && Game.player.lane == lane
					&& Game.player.posOnTrack > -8) {
				Game.advanceStep(9);
			}

			if (aiState != 1) {
				// In the same lane, both racers are measured to the end point of the last block.
				// This actor gets class 2 when it is under 2048 farther than the player; otherwise
				// it keeps last frame's class.
				if (lane == Game.player.lane) {
					int pdis2 = distanceBetween(Game.player.posOnTrack,
							Game.player.heading3, Game.lastPartPX[Game.lastBlock],
							Game.lastPartPY[Game.lastBlock]);
					int thisdis2 = distanceBetween(posOnTrack, heading3,
							Game.lastPartPX[Game.lastBlock], Game.lastPartPY[Game.lastBlock]);
					if (thisdis2 - pdis2 < 2048) {
						flashTimer = 2;
					}
				} else {
					// Other lanes use the signed compareDistance: below -4096 gives 1, within
					// ±4096 gives 2, and beyond +4096 gives 0.
					int pdis = Game.player.compareDistance(this);
					if (pdis < -4096) {
						flashTimer = 1;
					} else if (Game.absValue(pdis) <= 4096) {
						flashTimer = 2;
					} else {
						flashTimer = 0;
					}
				}
				if (lane == Game.modeA) {
					flashTimer = 0;
				}

				// Only states 0 and 5 are reassigned here; the halted, lane-change and
				// mode-specific states keep their value.
				if (aiState == 0 || aiState == 5) {
					if (flashTimer == 0 || flashTimer == 1) {
						if (Game.modeB == 4) {
							aiState = 6;
						} else if (Game.modeB == 18 && crashed) {
							aiState = 19;
						} else {
							aiState = 0;
						}
					} else {
						aiState = 5;
					}
				}
			}

			// Position is advanced before the state machine, so every compareDistance in the cases
			// below sees this frame's position.
			advanceTimer(dt);
			Game.updateActorPosition(this);

			if (cooldown2 > 0) {
				cooldown2 = (cooldown2 - dt);
				if (cooldown2 <= 0) {
					moveState = 2;
				}
			}

			// States 2 to 4 are already in the lane-change sequence and skip this. Otherwise, busy
			// or an expired elapsed time starts the sequence through state 3, unless crashCount
			// equals the key-frame count.
			if (aiState != 3 && aiState != 4 && aiState != 2) {
				if (Game.modeB == 7) {
					aiState = 12;
				}
				if (crashCount != Game.keyFrames[Game.lastBlock].length) {
					if (countdown > 0) {
						countdown = (countdown - dt);
					}
					if (busy) {
						aiState = 3;
					}
					if (getElapsedSeconds() <= 0) {
						aiState = 3;
					}
				}
			}

			// Moves curveIndex up while speed exceeds a threshold just under the next entry. Index
			// 0 subtracts getScaledSpeed(1); others subtract 10% of the gap to the previous
			// midpoint. With entries {100,200,300}, index 1 needs speed > 200 - 10 = 190, so 195
			// advances to 2.
			for (; curveIndex < laneBoundaries.length - 1; curveIndex = (curveIndex + 1)) {
				int aheadSpeed = laneBoundaries[curveIndex]
						- (curveIndex == 0 ? Game.getScaledSpeed(1)
								: (laneBoundaries[curveIndex]
										- (curveIndex == 1
												? laneBoundaries[curveIndex - 1]
												: laneBoundaries[curveIndex - 1]
														- (laneBoundaries[curveIndex - 1]
																- laneBoundaries[curveIndex
																		- 2])
																/ 2))
										* 10 / 100);
				if (speed <= aheadSpeed) {
					break;
				}
			}

			// Moves back down only when speed falls under the midpoint of the two lower entries,
			// and never below index 1. With {100,200,300} at index 2 the limit is 150, so the up
			// and down thresholds differ and a speed near a boundary does not flip bands every
			// frame.
			for (; curveIndex > 1; curveIndex = (curveIndex - 1)) {
				int behindSpeed = laneBoundaries[curveIndex - 1]
						- (laneBoundaries[curveIndex - 1]
								- laneBoundaries[curveIndex - 2]) / 2;
				if (speed >= behindSpeed) {
					break;
				}
			}

			// holdSpeed non-zero freezes targetSpeed at the current speed. Otherwise moveState 3
			// or 4 adds anchorX*1.5 minus the top entry; for example, anchorX 400 and top 300 add
			// 300. State 5 adds a further anchorX or anchorY minus the top.
			if (aiState != 2 && aiState != 3 && aiState != 4 && moveState >= 2) {
				if (holdSpeed == 0) {
					targetSpeed = laneBoundaries[curveIndex];
					if (moveState == 3) {
						targetSpeed += anchorX + (anchorX >> 1)
								- laneBoundaries[laneBoundaries.length - 1];
						if (aiState == 5) {
							targetSpeed += anchorX
									- laneBoundaries[laneBoundaries.length - 1];
						}
					} else if (moveState == 4) {
						targetSpeed += anchorX + (anchorX >> 1)
								- laneBoundaries[laneBoundaries.length - 1];
						if (aiState == 5) {
							targetSpeed += anchorY
									- laneBoundaries[laneBoundaries.length - 1];
						}
					}
				} else {
					targetSpeed = speed;
				}
			}

			// Lateral step sizes that scale with dt, used by the easing in states 16 and 15.
			int xvar = (Game.fixedMultiply(Game.toFixedDegrees(5), dt)
					/ (Game.unitScale * 10 / 2048));
			int yvar = (Game.fixedMultiply(Game.toFixedDegrees(1), dt)
					/ (Game.unitScale * 10 / 2048));
			int pLaneX1;
			switch (aiState) {

				case 1: // '\001'
					speed = 0;
					targetSpeed = 0;
					moveState = 1;
					break;

				case 3: // '\003'
					// There is no break after this, so the lane change starts and the delay check
					// in state 4 runs in the same frame.
					beginLaneChange(speed != 0 && flipped == Game.player.flipped, true,
							true);
					aiState = 4;
				case 4: // '\004'
					if (hasFinishedDelay(dt)) {
						aiState = 2;
						// In modes 9, 4 and 18 a finished delay deactivates the actor instead of
						// entering the respawn countdown.
						if (Game.modeB == 9 || Game.modeB == 4 || Game.modeB == 18) {
							active = false;
							return;
						}
					}
					break;

				case 2: // '\002'
					if (Game.modeB == 9 || Game.modeB == 4 || Game.modeB == 18) {
						active = false;
						return;
					}
					baseSpeed -= Game.animTick;
					if (baseSpeed <= 0) {
						baseSpeed = Config.respawnDelay;
						active2 = false;
						cooldown = 0;
						busy = false;
						blocked = false;
						crashed2 = false;
						// Clamps the track row into [-7, rowOffset[lane] + 7]; for example, with
						// rowOffset 50, a row above 58 becomes 57 and a row below -8 becomes -7.
						if (posOnTrack > Game.rowOffset[lane] + 10 - 2) {
							posOnTrack = Game.rowOffset[lane] + 10 - 3;
						} else if (posOnTrack < -8) {
							posOnTrack = -7;
						}
						resetPosition(direction);
						// The restart state depends on the mode: 16 gives 11, 8 gives 9 with speed
						// raised to at least the player's, and otherwise the proximity class
						// chooses 0 or 5.
						if (Game.modeB == 16) {
							aiState = 11;
						} else if (Game.modeB == 8) {
							aiState = 9;
							if (speed < Game.player.speed) {
								speed = Game.player.speed;
							}
						} else {
							if (flashTimer == 0 || flashTimer == 1) {
								aiState = 0;
							} else {
								aiState = 5;
							}
						}
						resetState();
						moveState = 2;
						elapsed = 60;
						countdown = 0;
					}
					// Held at 0 every frame while waiting in state 2, including the frame of
					// respawn.
					lateralPos = 0;
					break;

				case 5: // '\005'
					// In another lane and more than 8192 away, a boost (moveState 3 for
					// delayFourSeconds) starts if this actor is under 2048 farther from the block
					// end than the player and no boost is pending.
					if (lane != Game.player.lane
							&& Game.absValue(Game.player.compareDistance(this)) > 8192) {
						int dis = distanceBetween(Game.player.posOnTrack,
								Game.player.heading3, Game.lastPartPX[Game.lastBlock],
								Game.lastPartPY[Game.lastBlock]);
						int thisdis = distanceBetween(posOnTrack, heading3,
								Game.lastPartPX[Game.lastBlock], Game.lastPartPY[Game.lastBlock]);
						if (moveState != 1 && cooldown2 <= 0) {
							if (thisdis - dis < 2048) {
								moveState = 3;
								cooldown2 = Battler.delayFourSeconds;
							}
						}
					} else if (lane == Game.player.lane) {
						int sameLaneDis = Game.player.compareDistance(this);
						// Positive distance under 4096 in the same direction closes the lateral
						// gap to the player by 20 per frame, but only while facing is 0.
						if (direction == Game.player.direction && sameLaneDis > 0
								&& sameLaneDis < 4096) {
							pLaneX1 = Game.player.lateralPos;
							if (lateralPos > pLaneX1 && facing == 0) {
								lateralPos -= 20;
							} else if (lateralPos < pLaneX1 && facing == 0) {
								lateralPos += 20;
							}
						}
						// Negative distance under 4096 pushes the actor 20 away from the player
						// while the gap is under the player's left extent, then starts a
						// half-length boost once the distance is below 2048.
						if (direction == Game.player.direction && sameLaneDis < 0
								&& sameLaneDis > -4096) {
							pLaneX1 = Game.player.lateralPos;
							if (lateralPos > pLaneX1) {
								int newlane = lateralPos - pLaneX1;
								if (newlane < Game.player.segmentLengths[Game.player.frameOffset
										+ 6]) {
									lateralPos += 20;
								}
							} else if (lateralPos < pLaneX1) {
								int newlane = pLaneX1 - lateralPos;
								if (newlane < Game.player.segmentLengths[Game.player.frameOffset
										+ 6]) {
									lateralPos -= 20;
								}
							}
							if (moveState != 1 && cooldown2 <= 0) {
								if (sameLaneDis < 2048) {
									moveState = 3;
									cooldown2 = (Battler.delayFourSeconds >> 1);
								}
							}

						}
					}

					applyMovement();
					chooseTarget(100);
					break;

				case 11: { // '\013'
					// With L = lead.segmentLengths[12] (say 100), a distance of -400 or less makes
					// it slow by toFixedDegrees(1) per frame and cancel any boost. Between -400
					// and -100, when not faster than the lead, it jumps to 1.25 times the lead's
					// speed.
					Actor2 lead = Game.player;
					int tempPDis = compareDistance(lead);
					int springX2 = -lead.segmentLengths[12];
					if (tempPDis <= -lead.segmentLengths[12] << 2) {
						if (moveState > 2) {
							moveState = 2;
							cooldown2 = 0;
						}
						speed -= Game.toFixedDegrees(1);
						targetSpeed = speed;
					} else {
						if (tempPDis <= springX2 && speed <= lead.speed) {
							speed = lead.speed + (lead.speed >> 2);
						}
						targetSpeed = lead.targetSpeed + (lead.speed >> 1);
					}
					// Floor applied whenever the lead is slower than toFixedDegrees(80),
					// overriding the spring result above.
					if (lead.speed < Game.toFixedDegrees(80)) {
						speed = Game.toFixedDegrees(80);
						targetSpeed = speed;
					}
					applyMovement();
					chooseTarget(100);
					break;
				}

				case 6: { // '\006'
					Actor2 lead = Game.player;
					int tempPDis2 = compareDistance(lead);
					int springX1 = (lead.segmentLengths[12] >> 1);
					// When just behind in the same direction, the actor edges 3 per frame sideways
					// until its edge clears the player's far edge by 50.
					if (direction == lead.direction && tempPDis2 < 0
							&& tempPDis2 > (-springX1 << 1)) {
						int xtemp1 = lateralPos - segmentLengths[6];
						int xtemp2 = Game.player.lateralPos
								+ Game.player.segmentLengths[6 - Game.player.frameOffset]
								+ 50;
						if (xtemp1 > xtemp2 && facing == 0) {
							lateralPos -= 3;
						}
						xtemp1 = lateralPos + segmentLengths[6];
						xtemp2 = Game.player.lateralPos
								- Game.player.segmentLengths[Game.player.frameOffset + 6]
								- 50;
						if (xtemp1 < xtemp2 && facing == 0) {
							lateralPos += 3;
						}
					}
					if (moveState != 1 && lane == lead.lane
							&& speed >= Game.getScaledSpeed(20) * 10 / 36) {
						int springX2 = (-lead.segmentLengths[12] << 1);
						int springX5 = (-lead.segmentLengths[12] << 2);
						// Zones in units of L: at -4L or beyond it drops to 75% of the lead's
						// speed; before -2L it targets the lead's speed with random jitter; when
						// ahead up to 2L it copies the player's moveState plus one and targets
						// close to the lead.
						if (tempPDis2 <= springX5) {
							speed = lead.speed - (lead.speed >> 2);
							targetSpeed = lead.speed - (lead.speed >> 1);
						} else if (tempPDis2 < springX2) {
							targetSpeed = lead.speed + Game.randomInRange(
									-(Game.getScaledSpeed(8) * 10 / 36),
									Game.getScaledSpeed(2) * 10 / 36);

						} else if (tempPDis2 < 0) {
							if (speed < lead.speed) {
								targetSpeed = lead.speed + Game.randomInRange(
										-(Game.getScaledSpeed(1) * 10 / 36),
										Game.getScaledSpeed(10) * 10 / 36);
							}
						} else if (tempPDis2 < -springX2) {

							moveState = Game.player.moveState;
							if (moveState < 5) {
								moveState = (moveState + 1);
							}
							cooldown2 = (Battler.delayFiveSeconds);
							targetSpeed = lead.speed + Game.randomInRange(
									-(Game.getScaledSpeed(5) * 10 / 36),
									Game.getScaledSpeed(5) * 10 / 36);
						} else {
							moveState = Game.player.moveState;
							if (moveState < 5) {
								moveState = (moveState + 1);
							}
							cooldown2 = (Battler.delaySixSeconds);
							if (speed < lead.speed) {
								speed = lead.speed + (lead.speed >> 2);
							}
							targetSpeed = lead.speed + (lead.speed >> 1);
						}
					}
					// Far enough one way (over 6144), it always takes the boosted chase target,
					// except in mode 18 after a crash when the reverse distance is within 6144.
					if (tempPDis2 > 6144) {
						moveState = Game.player.moveState;
						if (moveState < 5) {
							moveState = (moveState + 1);
						}
						cooldown2 = (Battler.delaySixSeconds);
						if (!(Game.modeB == 18 && crashed && compareDistance(
								Game.player) <= 6144)) {
							targetSpeed = lead.speed + (lead.speed >> 1);
						}
					}
					applyMovement();
					chooseTarget(100);
					break;
				}

				case 9: { // '\t'
					Actor2 lead = Game.player;
					int tempPDis3 = compareDistance(lead);
					int testX1 = (lead.segmentLengths[12] >> 1);

					if (moveState != 1 && lane == lead.lane
							&& speed >= Game.getScaledSpeed(50) * 10 / 36) {
						// Row comparison decides the behaviour: ahead on track, it targets 90% of
						// the lead's speed; behind, it boosts at 125%; on the same row, speed is
						// nudged by the signed distance toward matching the lead.
						if (posOnTrack > lead.posOnTrack) {
							if (lead.speed > 0) {
								targetSpeed = lead.speed * 9 / 10;
							}
						} else if (posOnTrack < lead.posOnTrack) {
							if (lead.speed > 0) {
								moveState = Game.player.moveState;
								if (moveState < 5) {
									moveState = (moveState + 1);
								}
								cooldown2 = (Battler.delaySixSeconds);
								targetSpeed = lead.speed + (lead.speed >> 2);
								moveState = 3;
							}
						} else {
							if (tempPDis3 >= testX1) {
								speed -= Game.getScaledSpeed(1) * 10 / 36;
							} else if (tempPDis3 < -(testX1 << 1)) {
								speed += Game.getScaledSpeed(1) * 10 / 36;
							} else if (tempPDis3 == 0) {
								speed = lead.speed;
							}
						}
					}
					if (tempPDis3 > 6144) {
						moveState = Game.player.moveState;
						if (moveState < 5) {
							moveState = (moveState + 1);
						}
						cooldown2 = (Battler.delaySixSeconds);
						targetSpeed = (laneBoundaries[laneBoundaries.length
								- 1] << 1);
						if (speed < lead.speed) {
							speed = lead.speed;
						}
					}
					// Raises speed to toFixedDegrees(80) when the player drops below
					// toFixedDegrees(60), so this actor keeps moving while the player is slow.
					if (Game.player.speed < Game.toFixedDegrees(60) && speed < Game.toFixedDegrees(80)) {
						speed = Game.toFixedDegrees(80);
						targetSpeed = speed;
					}

					applyMovement();
					chooseTarget(100);
					break;
				}

				case 14: { // '\016'
					int tempPDis6 = compareDistance(Game.player);
					if (moveState != 1 && cooldown2 <= 0) {
						// A positive distance starts a short boost. Falling 4L or more behind
						// hands control to state 11's spring following.
						if (tempPDis6 > 0) {
							moveState = 3;
							cooldown2 = Battler.delayFourSeconds >> 1;
						}
					}
					if (tempPDis6 < -Game.player.segmentLengths[12] << 2) {
						aiState = 11;
					}
					applyMovement();
					chooseTarget(100);
					break;
				}

				case 17: { // '\021'
					Actor2 lead = Game.player;
					int tempPDis10 = compareDistance(lead);
					if (moveState != 1 && lane == lead.lane
							&& speed >= Game.getScaledSpeed(20) * 10 / 36) {
						int springX2 = (-lead.segmentLengths[12] << 1);
						// Same zone scheme as the default state, but the catch-up targets are
						// multiples of the lead's speed (2x or 4x) instead of band entries.
						if (tempPDis10 <= -lead.segmentLengths[12] * 14) {
							speed = lead.speed - (lead.speed >> 2);
							targetSpeed = lead.speed - (lead.speed >> 1);
						} else if (tempPDis10 < springX2) {
							targetSpeed = lead.speed + Game.randomInRange(
									-(Game.getScaledSpeed(8) * 10 / 36),
									Game.getScaledSpeed(5) * 10 / 36);
						} else if (tempPDis10 < 0) {
							targetSpeed = lead.speed + Game.randomInRange(
									Game.getScaledSpeed(10) * 10 / 36,
									Game.getScaledSpeed(20) * 10 / 36);
						} else if (tempPDis10 < -springX2) {
							speed = lead.speed + (lead.speed << 1);
							targetSpeed = lead.speed << 1;
						} else {
							if (speed < lead.speed) {
								speed = lead.speed << 1;
							}
							targetSpeed = lead.speed << 2;
						}
					}
					if (Game.player.speed < Game.toFixedDegrees(60) && speed < Game.toFixedDegrees(80)) {
						speed = Game.toFixedDegrees(80);
						targetSpeed = speed;
					}
					applyMovement();
					chooseTarget(100);
					break;
				}

				case 19: { // '\023'
					Actor2 lead = Game.player;
					int tempPDis11 = compareDistance(lead);
					int testX2 = (lead.segmentLengths[12] >> 1);
					if (direction == lead.direction && tempPDis11 < 0
							&& tempPDis11 > (-testX2 << 1)) {
						int xtemp1 = lateralPos - segmentLengths[6];
						int xtemp2 = Game.player.lateralPos
								+ Game.player.segmentLengths[6 - Game.player.frameOffset]
								+ 50;
						if (xtemp1 > xtemp2 && facing == 0) {
							lateralPos -= 3;
						}
						xtemp1 = lateralPos + segmentLengths[6];
						xtemp2 = Game.player.lateralPos
								- Game.player.segmentLengths[Game.player.frameOffset + 6]
								- 50;
						if (xtemp1 < xtemp2 && facing == 0) {
							lateralPos += 3;
						}
					}
					int springX6 = (-lead.segmentLengths[12] << 1);
					// Mode 18 crash follow. The far zones pick band-entry targets, scaled by
					// whether the player's moveState is 3 or more, and lift speed above the lead's
					// by a random scaled margin.
					if (tempPDis11 <= -lead.segmentLengths[12] * 14) {
						speed = lead.speed - (lead.speed >> 2);
						targetSpeed = lead.speed - (lead.speed >> 1);
					} else if (tempPDis11 < springX6) {
						targetSpeed = lead.speed + Game.randomInRange(
								-(Game.getScaledSpeed(1) * 10 / 36),
								Game.getScaledSpeed(3) * 10 / 36);
					} else if (tempPDis11 < 0) {
						moveState = Game.player.moveState;
						if (moveState < 5) {
							moveState = (moveState + 1);
						}
						cooldown2 = (Battler.delayFourSeconds);
						if (speed < lead.speed) {
							targetSpeed = lead.speed + Game.randomInRange(0,
									Game.getScaledSpeed(5) * 10 / 36);
						}
					} else if (tempPDis11 < -springX6) {
						moveState = Game.player.moveState;
						if (moveState < 5) {
							moveState = (moveState + 1);
						}
						cooldown2 = (Battler.delayFiveSeconds);
						if (Game.player.moveState >= 3) {
							targetSpeed = laneBoundaries[laneBoundaries.length
									- 1];
							if (speed < lead.speed) {
								speed = lead.speed + Game.randomInRange(
										Game.getScaledSpeed(2) * 10 / 36,
										Game.getScaledSpeed(5) * 10 / 36);
							}
						} else {
							targetSpeed = anchorX;
							if (speed < lead.speed) {
								speed = lead.speed + Game.randomInRange(
										Game.getScaledSpeed(1) * 10 / 36,
										Game.getScaledSpeed(4) * 10 / 36);
							}
						}
					} else {
						moveState = Game.player.moveState;
						if (moveState < 5) {
							moveState = (moveState + 1);
						}
						cooldown2 = (Battler.delaySixSeconds);
						if (Game.player.moveState >= 3) {
							targetSpeed = laneBoundaries[laneBoundaries.length
									- 3]
									+ laneBoundaries[laneBoundaries.length - 2];
							if (speed < lead.speed) {
								speed = lead.speed + Game.randomInRange(
										Game.getScaledSpeed(10) * 10 / 36,
										Game.getScaledSpeed(20) * 10 / 36);
							}
						} else {
							targetSpeed = (laneBoundaries[laneBoundaries.length
									- 2] << 1);
							if (speed < lead.speed) {
								speed = lead.speed + Game.randomInRange(
										Game.getScaledSpeed(10) * 10 / 36,
										Game.getScaledSpeed(20) * 10 / 36);
							}
						}
					}
					if (Game.player.speed < Game.toFixedDegrees(60) && speed < Game.toFixedDegrees(80)) {
						// min speed
						speed = Game.toFixedDegrees(80);
						targetSpeed = speed;
					}
					applyMovement();
					chooseTarget(100);
					break;
				}

				case 16: { // '\020'
					// Runs for Config.followDuration of accumulated dt. It then records the
					// player's lateral position as the easing target for state 15 and returns,
					// which skips collision and the post pass this frame.
					if (prevRenderX > Config.followDuration) {
						prevRenderY = Game.player.lateralPos;
						aiState = 15;
						prevRenderX = 0;
						return;
					}
					prevRenderX = (prevRenderX + dt);
					// Target is 75 units to the player's side on which this actor already is,
					// clamped by clampX; the step is xvar, and it snaps when it would overshoot.
					int targetx2 = clampX(lateralPos > Game.player.lateralPos
							? Game.player.lateralPos + 75
							: Game.player.lateralPos - 75);
					if (lateralPos > targetx2) {
						lateralPos -= xvar;
						if (lateralPos < targetx2) {
							lateralPos = targetx2;
						}
					} else if (lateralPos < targetx2) {
						lateralPos += xvar;
						if (lateralPos > targetx2) {
							lateralPos = targetx2;
						}
					}
					speed = Game.player.speed;
					targetSpeed = speed;
					break;
				}
				case 15: // '\017'
					// Eases toward the captured lateral target by yvar, snapping on overshoot,
					// while speed copies the player's.
					if (lateralPos > prevRenderY) {
						lateralPos -= yvar;
						if (lateralPos < prevRenderY) {
							lateralPos = prevRenderY;
						}
					} else if (lateralPos < prevRenderY) {
						lateralPos += yvar;
						if (lateralPos > prevRenderY) {
							lateralPos = prevRenderY;
						}
					}

					if (prevRenderX < Config.followDuration) {
						prevRenderX += dt;
					}
					if (cooldown <= 0
							&& prevRenderX < Config.followDuration) {
						speed = Game.player.speed;
						targetSpeed = speed;
						applyMovement();
						chooseTarget(100);
						break;
					}
					// Reached when the timer is full or cooldown is positive. It resets the timer
					// and returns in state 14, again skipping collision and the post pass.
					prevRenderX = 0;
					aiState = 14;
					return;

				case 10: { // '\n'
					if (Game.isCrashed) {
						active = false;
						return;
					}
					int tempPDis = compareDistance(Game.player);
					// Beyond 6144 it steps 30 toward the player's lateral position; more than 2048
					// the other way it deactivates, though it still moves this frame.
					if (tempPDis > 6144) {
						if (lateralPos > Game.player.lateralPos + 30) {
							lateralPos -= 30;
						}
						if (lateralPos < Game.player.lateralPos - 30) {
							lateralPos += 30;
						}
					} else if (tempPDis < -2048) {
						active = false;
					}
					applyMovement();
					break;
				}

				case 13: { // '\r'
					Actor2 lead = Game.player;
					int tempPDis8 = compareDistance(lead);
					int springX_1 = (-lead.segmentLengths[12] << 1);
					int springX_2 = (-lead.segmentLengths[12] << 2);
					if (tempPDis8 <= springX_2) {
						speed = lead.speed - (lead.speed >> 2);
						targetSpeed = lead.speed - (lead.speed >> 1);
					} else if (tempPDis8 < springX_1) {
						targetSpeed = lead.speed + Game.randomInRange(
								-(Game.getScaledSpeed(8) * 10 / 36),
								Game.getScaledSpeed(2) * 10 / 36);
					} else if (tempPDis8 < 0) {
						if (speed < lead.speed) {
							targetSpeed = lead.speed + Game.randomInRange(
									-(Game.getScaledSpeed(1) * 10 / 36),
									Game.getScaledSpeed(10) * 10 / 36);
						}
					} else {
						if (tempPDis8 > -springX_2) {
							if (speed < lead.speed) {
								speed = lead.speed + (lead.speed >> 2);
							}
							targetSpeed = lead.speed + (lead.speed >> 1);
						}
					}
					// Floor is the scaled 60 value when the lead is below it; unlike the other
					// states, this applies regardless of this actor's speed.
					if (lead.speed < (Game.getScaledSpeed(60) * 10) / 36) {
						// min speed
						speed = (Game.getScaledSpeed(60) * 10) / 36;
						targetSpeed = (Game.getScaledSpeed(60) * 10) / 36;
					}
					applyMovement();
					chooseTarget(100);
					break;
				}

				case 18: // '\022'
					applyMovement();
					chooseTarget(100);
					break;

				default: {
					int aiDelay = 100;
					// This reads as (crashCount is one less than the key-frame count AND
					// boostTimer is below cachedScore) OR class 0, in which case the choice delay
					// becomes 100 - elapsed, for example 40 right after respawn.
					if (crashCount == Game.keyFrames[Game.lastBlock].length - 1
							&& boostTimer < Game.cachedScore || flashTimer == 0) {
						aiDelay = 100 - elapsed;
					}
					Actor2 lead = Game.player;
					int tempPDis5 = compareDistance(lead);
					// In mode 4, once more than 2048 away with moveState 2 or more, it targets
					// twice the top band entry. The zone logic below can still overwrite this
					// target.
					if (Game.modeB == 4) {
						if (compareDistance(Game.player) > 2048
								&& moveState >= 2) {
							targetSpeed = (laneBoundaries[laneBoundaries.length
									- 1] << 1);
						}
					}

					int springX_3 = (-lead.segmentLengths[12] << 1);
					if (tempPDis5 <= -lead.segmentLengths[12] * 14) {
						speed = lead.speed - (lead.speed >> 2);
						targetSpeed = lead.speed - (lead.speed >> 1);
					} else if (tempPDis5 < springX_3) {
						targetSpeed = lead.speed + Game.randomInRange(
								-(Game.getScaledSpeed(5) * 10 / 36),
								Game.getScaledSpeed(5) * 10 / 36);
					} else if (tempPDis5 < 0) {
						moveState = Game.player.moveState;
						if (moveState < 5) {
							moveState = (moveState + 1);
						}
						cooldown2 = (Battler.delayFourSeconds);
						if (speed < lead.speed) {
							targetSpeed = lead.speed + Game.randomInRange(
									Game.getScaledSpeed(8) * 10 / 36,
									Game.getScaledSpeed(20) * 10 / 36);
						}
					} else if (tempPDis5 < -springX_3) {
						moveState = Game.player.moveState;
						if (moveState < 5) {
							moveState = (moveState + 1);
						}
						cooldown2 = (Battler.delayFiveSeconds);
						// Catch-up targets depend on whether the player already reaches the top
						// band entry: anchorX or the top entry in the near zone, and the sum of
						// the two top entries or twice the top entry in the far zone.
						if (Game.player.speed >= laneBoundaries[laneBoundaries.length
								- 1]) {
							targetSpeed = anchorX;
						} else {
							targetSpeed = laneBoundaries[laneBoundaries.length
									- 1];
						}

					} else {
						moveState = Game.player.moveState;
						if (moveState < 5) {
							moveState = (moveState + 1);
						}
						cooldown2 = (Battler.delaySixSeconds);
						if (Game.player.speed >= laneBoundaries[laneBoundaries.length
								- 1]) {
							targetSpeed = laneBoundaries[laneBoundaries.length
									- 1]
									+ laneBoundaries[laneBoundaries.length - 2];
						} else {
							targetSpeed = (laneBoundaries[laneBoundaries.length
									- 1] << 1);
						}
					}
					// In lane Game.modeA, an actor with a smaller boostTimer than the player
					// targets 35 to 60 scaled units below the player's speed.
					if (lane == Game.modeA) {
						if (boostTimer < Game.player.boostTimer) {
							targetSpeed = Game.player.speed - Game.randomInRange(
									(Game.getScaledSpeed(35) * 10) / 36,
									(Game.getScaledSpeed(60) * 10) / 36);
						}
					}
					if (Game.player.speed < Game.toFixedDegrees(60) && speed < Game.toFixedDegrees(80)) {
						// min speed
						speed = Game.toFixedDegrees(80);
						targetSpeed = speed;
					}
					applyMovement();
					chooseTarget(aiDelay);
					break;
				}
			}
			// This override runs after the state machine. In mode 9 the speed is forced slow
			// during the key condition, for up to 31 frames in total (holdCount 0 through 30), and
			// fast otherwise; in mode 18 while boosting it is forced fast unless crashed.
			if (Game.modeB == 9 && !Game.isCrashed) {
				if ((Game.lastKey == 71 || Game.lastKey == 73) && Game.prevKey == 84 && holdCount <= 30) {
					holdCount++;
					speed = Battler.speedSlow;
				} else {
					speed = Battler.speedFast;
				}
			} else if (Game.modeB == 18 && boosting) {
				if (!Game.isCrashed) {
					speed = Battler.speedFast;
				}
			}
			// Rechecks active because state 10 can clear it without returning.
			if (active && aiState != 1) {
				updateCollision(dt);
			}

			switch (aiState) {
				case 12: // '\f'
					// Scripted start for state 12: it is held at 0 on frame 1 and after frame 100
					// runs at the player's second-highest band. It drops to the third-highest band
					// when the tile at its row has a positive data byte or a tile value beyond
					// ±17.
					if (Game.frameCounter == 1) {
						speed = 0;
						targetSpeed = 0;
					} else if (Game.frameCounter > 100) {
						targetSpeed = speed = Game.player.laneBoundaries[laneBoundaries.length
								- 2];
						if (posOnTrack >= 0 && posOnTrack < Game.rowOffset[lane]) {
							if (Game.dataBytes[Game.rowStart[lane] + posOnTrack] > 0
									|| Game.absValue(Game.tileData[Game.rowStart[lane]
											+ posOnTrack]) > 17) {
								targetSpeed = speed = Game.player.laneBoundaries[laneBoundaries.length
										- 3];
							}
						}
					}
					break;
				case 15: // '\017'
				case 16: // '\020'
					// States 15 and 16 pin the track row, heading and gear to the player's, so
					// only lateralPos differs.
					posOnTrack = Game.player.posOnTrack;
					heading3 = Game.player.heading3;
					lastGear = Game.player.lastGear;
					break;

				case 11: { // '\013'
					Actor2 lead = Game.player;
					int tempPDis = compareDistance(lead);
					// Repeats the state-11 spring after collision, with a catch-up window from
					// -L/2 upward instead of from -L, so collision's speed changes are overridden.
					int springX3 = -lead.segmentLengths[12] << 2;
					int springX4 = lead.segmentLengths[12] >> 1;
					if (tempPDis <= springX3) {
						if (moveState > 2) {
							moveState = 2;
							cooldown2 = 0;
						}
						speed -= Game.toFixedDegrees(1);
						targetSpeed = speed;

					} else if (tempPDis >= -springX4) {
						if (speed <= lead.speed) {
							speed = lead.speed + (lead.speed >> 2);
						}
						targetSpeed = lead.targetSpeed + (lead.speed >> 1);
					}
					if (lead.speed < Game.toFixedDegrees(80)) {
						speed = Game.toFixedDegrees(80);
						targetSpeed = speed;
					}
					break;
				}

				default:
					break;
			}
		} else if (Game.modeB == 9 && !Game.isCrashed
				|| Game.modeB == 18 && boosting && !Game.isCrashed) {
			Game.scoreB -= dt;
			int targetx;
			int mod;
			int relY;
			// Nothing spawns while the timer is running or while the player is on or past the last
			// row of its lane.
			if (Game.player.posOnTrack > Game.rowOffset[Game.player.lane] - 1
					|| Game.scoreB > 0) {
				return;
			}
			// The timer is refilled from heightTable for the current block, multiplied by 1000.
			Game.scoreB = ((Game.heightTable[Game.lastBlock]) * (1000));
			// Converts the player's lateral position to a column with a half-bar offset; for
			// example, tileStep 100, beatsPerBar 4 and lateralPos -50 give (200 - 50) / 100 = 1.
			targetx = (Game.tileStep * (Game.beatsPerBar >> 1) + Game.player.lateralPos)
					/ Game.tileStep;
			mod = Game.player.posOnTrack < 0 ? 0 : Game.player.posOnTrack;
			int l_posOnTrack = Game.player.posOnTrack;
			if (l_posOnTrack < 0) {
				l_posOnTrack = 0;
			}
			// Bits 2-3 and 4-5 of the collision cell give the blocked columns on each side. The
			// target column is kept strictly above the left count and at most beatsPerBar minus
			// the right count; for example, a left count of 1 moves column 1 to 2.
			int leftLimit = Game.collisionMap[l_posOnTrack + Game.rowStart[Game.player.lane]];
			leftLimit = (leftLimit >> 2) & 3;

			int rightLimit = Game.collisionMap[mod + Game.rowStart[Game.player.lane]];
			rightLimit = (rightLimit >> 4) & 3;
			if (targetx <= leftLimit) {
				targetx = leftLimit + 1;
			} else if (targetx >= Game.beatsPerBar - rightLimit) {
				targetx = Game.beatsPerBar - rightLimit;
			}

			flipped = !Game.player.flipped;
			// Adding 2 modulo 4 reverses the direction; for example, 3 becomes 1.
			direction = (Game.player.direction + 2) % 4;
			lane = Game.player.lane;
			// The spawn is placed six rows ahead of the player's row, in the player's lane.
			relY = Game.player.posOnTrack + 6;
			int segment = Game.segmentAt(lane, relY);
			// The actor that is spawned is taken from Game.actors by mode, not necessarily this
			// one. It is placed with spawnOnLane and then spawnAt using the same lane, segment and
			// column.
			int index = Game.modeB == 18 && boosting ? 1 : 0;
			Game.actors[index].spawnOnLane(lane, segment,
					Game.player.segmentX, targetx, direction);
			Game.actors[index].spawnAt(lane, segment, targetx,
					Game.player.segmentX);
		}
	}

}
