/*
 * Drives one non-player actor per frame relative to GameScreen.player. The tick method first gives
 * the player a boost flag when the player is close to this actor and inside its side extents. It
 * then rates proximity, picks a behaviour mode, runs tickTimer and GameScreen.updateActorState,
 * and moves a hysteresis index through curveX. A switch on mode sets speed, targetSpeed, lanePos
 * and moveState from the player's distance and speed; update(delta) then moves the actor, and a
 * second switch corrects values afterwards. Almost all inputs are shared statics in GameScreen, so
 * GameScreen.player must be non-null before any call.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

/**
 * Reads the Sprite2 constants reloadDelay, stunDelay, respawnDelay, runSpeed and walkSpeed as
 * timer lengths and fixed speeds.
 */
final class Actor implements Sprite2 {
	int comboTimer;
	int airHeight;
	/**
	 * Countdown in the same units as delta; when it runs out while positive, tick drops moveState
	 * back to 2.
	 */
	int airTimer;

	/**
	 * Set to 0, 1 or 2 each frame from distance to the player, with 2 meaning near; it decides
	 * whether modes 0 and 5 swap.
	 */
	int proximity = 0;

	int moveState;
	boolean active;
	int lane;

	boolean blocked;

	/**
	 * Side extents indexed as lane2 + 6 and 6 - lane2, so lane2 must keep both indices in bounds;
	 * the player's sizes[12] is the length unit for distance bands.
	 */
	short[] sizes;
	int speed;
	int targetSpeed;
	int baseSpeed2;
	/**
	 * Speed table walked by checkpointIndex2; its last entries also give the top target speeds in
	 * several modes.
	 */
	int[] curveX;
	/**
	 * Behaviour selector for both switches in tick; blocked or zero health sends it 3, then 4,
	 * then 2 (recovery), then back to 0, 5, 9 or 11.
	 */
	int mode;
	int checkpointIndex = 0;
	/**
	 * Index into curveX moved up and down with hysteresis; the downward loop never takes it below
	 * 1.
	 */
	int checkpointIndex2;
	int drawX;
	int displaySegment;
	int trackId;
	int trackPos;
	int lane2;
	int lanePos;
	/**
	 * Recovery countdown used only in mode 2, reduced by GameScreen.cameraShift and refilled with
	 * TimingConstants.recoverTime when it expires.
	 */
	int defaultMode = TimingConstants.recoverTime;
	public int delay;
	int lapCount2 = 1;
	/**
	 * Decremented by delta each frame while checkpointIndex has not reached the end of the current
	 * frameParts list.
	 */
	int holdCount = 0;
	/**
	 * Elapsed-time counter for modes 15 and 16, compared with TimingConstants.fadeLimit and zeroed
	 * whenever the mode changes.
	 */
	int offsetY;
	/**
	 * Lane position that mode 15 steers toward; it is captured from the player's lanePos when mode
	 * 16 ends.
	 */
	int pivotX;
	int laneOffsetA;
	boolean flipped;
	boolean isElite;
	boolean boost;
	public boolean autoFire;
	boolean chasing;
	public boolean crashed;
	int direction2;
	int cooldown2;
	boolean drifting;
	/**
	 * Static, so every Actor shares it; in difficulty 9 it counts walking frames and is never
	 * reset in this method.
	 */
	static int pursuitTicks = 0;

	public int cooldown3;

	// Advances this actor's AI by one frame of the given duration.
	void tick(int delta) {
		// Inactive actors skip all AI; in difficulty 9, or 18 for an elite actor, the else branch
		// at the end handles respawning instead.
		if(active == true) {
			// The two extents mirror around index 6; for example lane2 = 2 reads sizes[8] for the
			// left edge and sizes[4] for the right.
			short leftSize = sizes[lane2 + 6];
			short rightSize = sizes[6 - lane2];
			int leftEdge = lanePos - leftSize;
			int rightEdge = rightSize + lanePos;
			int dist = GameScreen.player.distanceTo(this);
			// Captured before the flag is set so frameCounter changes only on the frame the boost
			// first turns on, not every frame it stays on.
			boolean previouslyBoosting = GameScreen.player.boost;
			// The player must be 0 to 6144 along the track by player.distanceTo(this), between the
			// actor's edges, and faster than 2 km/h; the recurring scale(n) * 10 / 36 matches the
			// km/h to m/s factor 1000 / 3600.
			if(dist >= 0 && dist <= 6144
					&& GameScreen.player.lanePos >= leftEdge
					&& GameScreen.player.lanePos <= rightEdge
					&& GameScreen.player.speed > MathUtil.scale(2) * 10 / 36) {
				GameScreen.player.boost = true;
				if(previouslyBoosting == false) {
					GameScreen.frameCounter = MathUtil.ALERT_STATE;
				}
			}

			if(isAtTarget() == true
					&& GameScreen.player.trackId == trackId
					&& GameScreen.player.trackPos > -8) {
				GameScreen.onCommandDone(9);
			}

			// A stopped actor (mode 1) keeps its old proximity and mode.
			if(mode != 1) {
				if(trackId == GameScreen.player.trackId) {
					int playerPos = packDelta(GameScreen.player.trackPos, GameScreen.player.comboTimer, GameScreen.frameIdsC[GameScreen.currentIndex], GameScreen.frameIdsD[GameScreen.currentIndex]);
					int actorPos = packDelta(trackPos, comboTimer, GameScreen.frameIdsC[GameScreen.currentIndex], GameScreen.frameIdsD[GameScreen.currentIndex]);
					// On a shared track only the near case is set; when the gap is 2048 or more
					// proximity keeps its value from earlier frames.
					if(actorPos - playerPos < 2048) {
						proximity = 2;
					}
				} else {
					// Off the player's track: more than 4096 one way gives 1, within 4096 either
					// way gives 2, otherwise 0.
					int delta2 = GameScreen.player.distanceTo(this);
					if(delta2 < -4096) {
						proximity = 1;
					} else {
						if(MathUtil.abs(delta2) <= 4096) {
							proximity = 2;
						} else {
							proximity = 0;
						}
					}
				}
				if(trackId == GameScreen.hintCircuit) {
					proximity = 0;
				}
				// Only modes 0 and 5 are re-chosen here; a near actor goes to 5, others go to 6 in
				// difficulty 4, 19 in difficulty 18 when chasing, else 0.
				if(mode == 0 || mode == 5) {
					if(proximity != 0 && proximity != 1) {
						mode = 5;
					} else {
						if(GameScreen.difficulty == 4) {
							mode = 6;
						} else if(GameScreen.difficulty == 18
								&& chasing == true) {
							mode = 19;
						} else {
							mode = 0;
						}
					}
				}
			}
			// Timer and shared state updates run before airTimer and the mode checks so those
			// checks see this frame's values.
			tickTimer(delta);
			GameScreen.updateActorState(this);

			if(airTimer > 0) {
				airTimer -= delta;
				if(airTimer <= 0) {
					moveState = 2;
				}
			}
			// Crash and recovery modes 2, 3 and 4 are left alone; difficulty 7 forces mode 12 each
			// frame, which the blocked or health checks below can still replace with 3 in the same
			// frame.
			if(mode != 3 && mode != 4 && mode != 2) {
				if(GameScreen.difficulty == 7) {
					mode = 12;
				}
				if(checkpointIndex != GameScreen.frameParts[GameScreen.currentIndex].length) {
					if(holdCount > 0) {
						holdCount -= delta;
					}
					if(blocked == true) {
						mode = 3;
					}
					if(getHealth() <= 0) {
						mode = 3;
					}
				}
			}

			// Moves up while speed is within a margin below the current entry: scale(1) at index
			// 0, else 10 percent of the distance from the midpoint below. With curveX
			// {100,200,300,400}, index 2 has midpoint 150 and margin 15, so a speed above 285
			// moves to index 3, the last.
			while(checkpointIndex2 < curveX.length - 1
					&& speed > curveX[checkpointIndex2] - (checkpointIndex2 == 0 ? MathUtil.scale(1) : (curveX[checkpointIndex2] - (checkpointIndex2 == 1 ? curveX[checkpointIndex2 - 1] : curveX[checkpointIndex2 - 1] - (curveX[checkpointIndex2 - 1] - curveX[checkpointIndex2 - 2]) / 2)) * 10 / 100)) {
				checkpointIndex2++;
			}
			// Moves down only once speed drops under the midpoint below; with the same table index
			// 3 falls back at speed under 250, so 250 to 285 keeps the index steady.
			while(checkpointIndex2 > 1
					&& speed < curveX[checkpointIndex2 - 1] - (curveX[checkpointIndex2 - 1] - curveX[checkpointIndex2 - 2]) / 2) {
				checkpointIndex2--;
			}
			// Only driving states (moveState 2 or more) outside crash modes get a curve target;
			// while airHeight is non-zero the current speed is held.
			if(mode != 2 && mode != 3 && mode != 4 && moveState >= 2) {
				if(airHeight != 0) {
					targetSpeed = speed;
				} else {
					targetSpeed = curveX[checkpointIndex2];
					if(moveState == 3) {
						// States 3 and 4 add one and a half baseSpeed2 minus the top curve value;
						// with entry 300, baseSpeed2 200 and top 400 the target is 300 + 200 + 100
						// - 400 = 200.
						targetSpeed = targetSpeed + baseSpeed2 + (baseSpeed2 >> 1) - curveX[curveX.length - 1];
						if(mode == 5) {
							targetSpeed = targetSpeed + baseSpeed2 - curveX[curveX.length - 1];
						}
					} else if(moveState == 4) {
						targetSpeed = targetSpeed + baseSpeed2 + (baseSpeed2 >> 1) - curveX[curveX.length - 1];
						if(mode == 5) {
							targetSpeed = targetSpeed + laneOffsetA - curveX[curveX.length - 1];
						}
					}
				}
			}
			// These per-frame lane steps are used only by modes 16 (accel) and 15 (decel).
			int accel = MathUtil.lerp(GameScreen.kmhToMps(5), delta);
			int decel = MathUtil.lerp(GameScreen.kmhToMps(1), delta);
			accel /= MathUtil.UNIT * 10 / 2048;
			decel /= MathUtil.UNIT * 10 / 2048;
			switch(mode) {
			case 11:
			{
				Actor player = GameScreen.player;
				int dist2 = distanceTo(player);
				int playerHalf = player.sizes[12];
				int playerDoubleWidth = player.sizes[12] * 4;
				int oneEighthPlayer = player.sizes[12] >> 1;
				// At or beyond four player lengths on the negative side the actor leaves boost
				// states and loses 1 km/h per frame; closer in it aims half a player speed above
				// the player's target.
				if(dist2 <= -playerDoubleWidth) {
					if(moveState > 2) {
						moveState = 2;
						airTimer = 0;
					}
					speed -= GameScreen.kmhToMps(1);
					targetSpeed = speed;
				} else if(dist2 > -playerHalf) {
					targetSpeed = player.targetSpeed + (player.speed >> 1);
				} else {
					if(speed <= player.speed) {
						speed = player.speed + (player.speed >> 2);
					}
					targetSpeed = player.targetSpeed + (player.speed >> 1);
				}
				// Whatever the distance, a player under 80 km/h pins this actor to exactly 80
				// km/h.
				if(player.speed < GameScreen.kmhToMps(80)) {
					targetSpeed = speed = GameScreen.kmhToMps(80);
				}
				updateTurning();
				steerTowardRoute(100);
			} break;
			case 1:
			{
				speed = 0;
				targetSpeed = 0;
				moveState = 1;
			} break;
			case 2:
			{
				// In difficulties 9, 4 and 18 a recovering actor is removed and the return skips
				// update and the post-move switch.
				if(GameScreen.difficulty == 9
						|| GameScreen.difficulty == 4
						|| GameScreen.difficulty == 18) {
					active = false;
					return;
				}
				defaultMode -= GameScreen.cameraShift;
				if(defaultMode <= 0) {
					defaultMode = TimingConstants.recoverTime;
					drifting = false;
					cooldown2 = 0;
					blocked = false;
					autoFire = false;
					crashed = false;
					// Clamps trackPos into -7 to tileWidths + 7; with a width of 50, a position of
					// 59 becomes 57.
					if(trackPos > GameScreen.tileWidths[trackId] + 10 - 2) {
						trackPos = GameScreen.tileWidths[trackId] + 10 - 3;
					} else if(trackPos < -8) {
						trackPos = -7;
					}
					setOrientation(direction2);
					// Recovery picks the next mode: 11 for difficulty 16, 9 for difficulty 8
					// (lifted to player speed), else 5 or 0 by proximity.
					if(GameScreen.difficulty == 16) {
						mode = 11;
					} else if(GameScreen.difficulty == 8) {
						mode = 9;
						if(speed < GameScreen.player.speed) {
							speed = GameScreen.player.speed;
						}
					} else if(proximity != 0 && proximity != 1) {
						mode = 5;
					} else {
						mode = 0;
					}
					startCountdown();
					moveState = 2;
					cooldown3 = 120;
					delay = 60;
					holdCount = 0;
				}
				// lanePos is zeroed on every recovery frame, not only when recovery ends.
				lanePos = 0;
			} break;
			case 3:
			{
				if(speed == 0) {
					setControls(false, true, true);
				} else {
					// A moving actor passes whether its flip matches the player's; a stationary
					// one always passes false.
					setControls(flipped == GameScreen.player.flipped, true, true);
				}
				// No break follows, so the crash setup falls into mode 4 and runStage runs in the
				// same frame.
				mode = 4;
			}
			case 4:
			{
				// runStage returning true ends the crash sequence and starts the mode 2 recovery
				// countdown.
				if(runStage(delta) == true) {
					mode = 2;
					if(GameScreen.difficulty == 9
							|| GameScreen.difficulty == 4
							|| GameScreen.difficulty == 18) {
						active = false;
						return;
					}
				}
			} break;
			case 5:
			{
				// Off the player's track and more than 8192 away, the actor enters moveState 3 for
				// reloadDelay when it is not stopped, its timer has run out, and its packed
				// position is less than 2048 past the player's.
				if(trackId != GameScreen.player.trackId
						&& MathUtil.abs(GameScreen.player.distanceTo(this)) > 8192) {
					int playerPos = packDelta(GameScreen.player.trackPos, GameScreen.player.comboTimer, GameScreen.frameIdsC[GameScreen.currentIndex], GameScreen.frameIdsD[GameScreen.currentIndex]);
					int actorPos = packDelta(trackPos, comboTimer, GameScreen.frameIdsC[GameScreen.currentIndex], GameScreen.frameIdsD[GameScreen.currentIndex]);
					if(moveState != 1 && airTimer <= 0 && actorPos - playerPos < 2048) {
						moveState = 3;
						airTimer = Sprite2.reloadDelay;
					}
				} else if(trackId == GameScreen.player.trackId) {
					int delta2 = GameScreen.player.distanceTo(this);
					// Same direction and up to 4096 on the positive side: the actor shifts 20
					// units toward the player's lane, but only while drawX is 0.
					if(direction2 == GameScreen.player.direction2
							&& delta2 > 0
							&& delta2 < 4096) {
						int playerLane = GameScreen.player.lanePos;
						if(lanePos > playerLane && drawX == 0) {
							lanePos -= 20;
						} else if(lanePos < playerLane && drawX == 0) {
							lanePos += 20;
						}
					}
					if(direction2 == GameScreen.player.direction2
							&& delta2 < 0
							&& delta2 > -4096) {
						int playerLane = GameScreen.player.lanePos;
						// On the negative side it shifts 20 units away while overlapping the
						// player's extent, and may start a half-length moveState 3.
						if(lanePos > playerLane && lanePos - playerLane < GameScreen.player.sizes[GameScreen.player.lane2 + 6]) {
							lanePos += 20;
						} else if(lanePos < playerLane && playerLane - lanePos < GameScreen.player.sizes[GameScreen.player.lane2 + 6]) {
							lanePos -= 20;
						}
						if(moveState != 1 && airTimer <= 0 && delta2 < 2048) {
							moveState = 3;
							airTimer = Sprite2.reloadDelay >> 1;
						}
					}
				}
				updateTurning();
				steerTowardRoute(100);
			} break;
			case 6:
			{
				Actor player = GameScreen.player;
				if(player.moveState >= 3) {
				}
				int dist2 = distanceTo(player);
				int halfWidth = player.sizes[12] >> 1;
				// Beside the player in the same direction, the actor edges 3 units away when its
				// extent clears the player's by more than 50.
				if(direction2 == player.direction2
						&& dist2 < 0
						&& dist2 > -halfWidth * 2) {
					if(lanePos - sizes[6] > GameScreen.player.lanePos + GameScreen.player.sizes[6 - GameScreen.player.lane2] + 50 && drawX == 0) {
						lanePos -= 3;
					}
					if(lanePos + sizes[6] < GameScreen.player.lanePos - GameScreen.player.sizes[GameScreen.player.lane2 + 6] - 50 && drawX == 0) {
						lanePos += 3;
					}
				}

				// Speed bands apply only when moving, on the player's track and at 20 km/h or
				// more; with sizes[12] = 100 the edges fall at -400, -200, 0 and 200.
				if(moveState != 1
						&& trackId == player.trackId
						&& speed >= MathUtil.scale(20) * 10 / 36) {
					int nearDist = -player.sizes[12] * 2;
					if(dist2 <= -player.sizes[12] * 4) {
						speed = player.speed - (player.speed >> 2);
						targetSpeed = player.speed - (player.speed >> 1);
					} else if(dist2 < nearDist) {
						targetSpeed = player.speed + MathUtil.randRange(-(MathUtil.scale(8) * 10 / 36), MathUtil.scale(2) * 10 / 36);
					} else if(dist2 < 0) {
						if(speed < player.speed) {
							targetSpeed = player.speed + MathUtil.randRange(-(MathUtil.scale(1) * 10 / 36), MathUtil.scale(10) * 10 / 36);
						}
					} else if(dist2 < -nearDist) {
						// Copies the player's moveState one step higher, capped at 5; a player in
						// state 4 gives 5, and in state 5 also 5.
						moveState = GameScreen.player.moveState;
						if(moveState < 5) {
							moveState++;
						}
						airTimer = Sprite2.stunDelay;
						targetSpeed = player.speed + MathUtil.randRange(-(MathUtil.scale(5) * 10 / 36), MathUtil.scale(5) * 10 / 36);
					} else {
						moveState = GameScreen.player.moveState;
						if(moveState < 5) {
							moveState++;
						}
						airTimer = Sprite2.respawnDelay;
						if(speed < player.speed) {
							speed = player.speed + (player.speed >> 2);
						}
						targetSpeed = player.speed + (player.speed >> 1);
					}
				}
				// More than 6144 ahead overrides the bands on any track; in difficulty 18 while
				// chasing the second distance check must also pass.
				if(dist2 > 6144) {
					moveState = GameScreen.player.moveState;
					if(moveState < 5) {
						moveState++;
					}
					airTimer = Sprite2.respawnDelay;
					if(GameScreen.difficulty == 18
							&& chasing == true) {
						if(distanceTo(GameScreen.player) > 6144) {
							targetSpeed = player.speed + (player.speed >> 1);
						}
					} else {
						targetSpeed = player.speed + (player.speed >> 1);
					}
				}
				updateTurning();
				steerTowardRoute(100);
			} break;
			case 9:
			{
				Actor player = GameScreen.player;
				int dist2 = distanceTo(player);
				int halfWidth = player.sizes[12] >> 1;
				if(moveState != 1
						&& trackId == player.trackId
						&& speed >= MathUtil.scale(50) * 10 / 36) {
					// Compares whole track positions first; ahead aims at 90 percent of player
					// speed, behind bumps speed state and ends in moveState 3 aiming at 125
					// percent.
					if(trackPos > player.trackPos) {
						if(player.speed > 0) {
							targetSpeed = (player.speed * 9 / 10);
						}
					} else if(trackPos < player.trackPos) {
						if(player.speed > 0) {
							moveState = GameScreen.player.moveState;
							if(moveState < 5) {
								moveState++;
							}
							airTimer = Sprite2.respawnDelay;
							targetSpeed = player.speed + (player.speed >> 2);
							moveState = 3;
						}
					} else {
						// On the same segment speed drifts 1 km/h per frame to keep dist2 between
						// minus the player's length and half of it, and snaps to the player's
						// speed at exactly 0.
						if(dist2 >= halfWidth) {
							speed -= MathUtil.scale(1) * 10 / 36;
						} else if(dist2 < -(halfWidth << 1)) {
							speed += MathUtil.scale(1) * 10 / 36;
						} else if(dist2 == 0) {
							speed = player.speed;
						}
					}
				}
				if(dist2 > 6144) {
					moveState = GameScreen.player.moveState;
					if(moveState < 5) {
						moveState++;
					}
					airTimer = Sprite2.respawnDelay;
					// Far ahead the target becomes twice the top curve value, and speed is raised
					// to at least the player's.
					targetSpeed = curveX[curveX.length - 1] << 1;
					if(speed < player.speed) {
						speed = player.speed;
					}
				}
				if(GameScreen.player.speed < GameScreen.kmhToMps(60) && speed < GameScreen.kmhToMps(80)) {
					targetSpeed = speed = GameScreen.kmhToMps(80);
				}
				updateTurning();
				steerTowardRoute(100);
			} break;
			case 10:
			{
				// Mode 10 ends once the HUD is hidden or the player is dead, and the return skips
				// update for that frame.
				if(GameScreen.hudHidden == true || GameScreen.playerDead == true) {
					active = false;
					return;
				}
				int dist2 = distanceTo(GameScreen.player);
				// Far ahead it steers lanePos toward the player's lane in 30-unit steps with a
				// 30-unit dead zone; more than 2048 behind deactivates it.
				if(dist2 > 6144) {
					if(lanePos > GameScreen.player.lanePos + 30) {
						lanePos -= 30;
					}
					if(lanePos < GameScreen.player.lanePos - 30) {
						lanePos += 30;
					}
				} else if(dist2 < -2048) {
					active = false;
				}
				updateTurning();
			} break;
			case 13:
			{
				Actor player = GameScreen.player;
				int dist2 = distanceTo(player);
				int playerWidth = player.sizes[12] * 2;
				int playerDoubleWidth = player.sizes[12] * 4;
				if(MathUtil.abs(player.lanePos - lanePos) < player.sizes[6] * 4) {
				}
				// Same four speed bands as mode 6 but without moveState changes; the far-ahead
				// band begins at four player lengths.
				if(dist2 <= -playerDoubleWidth) {
					speed = player.speed - (player.speed >> 2);
					targetSpeed = player.speed - (player.speed >> 1);
				} else if(dist2 < -playerWidth) {
					targetSpeed = player.speed + MathUtil.randRange(-(MathUtil.scale(8) * 10 / 36), MathUtil.scale(2) * 10 / 36);
				} else if(dist2 < 0) {
					if(speed < player.speed) {
						targetSpeed = player.speed + MathUtil.randRange(-(MathUtil.scale(1) * 10 / 36), MathUtil.scale(10) * 10 / 36);
					}
				} else if(dist2 > playerDoubleWidth) {
					if(speed < player.speed) {
						speed = player.speed + (player.speed >> 2);
					}
					targetSpeed = player.speed + (player.speed >> 1);
				}
				// A player under 60 km/h fixes this actor at exactly 60 km/h.
				if(player.speed < MathUtil.scale(60) * 10 / 36) {
					speed = MathUtil.scale(60) * 10 / 36;
					targetSpeed = MathUtil.scale(60) * 10 / 36;
				}
				updateTurning();
				steerTowardRoute(100);
			} break;
			case 14:
			{
				int dist2 = distanceTo(GameScreen.player);
				// While not stopped and off cooldown, any positive distance starts a half-length
				// moveState 3.
				if(moveState != 1) {
					if(airTimer <= 0) {
						if(dist2 > 0) {
							moveState = 3;
							airTimer = Sprite2.reloadDelay >> 1;
						}
					}
				}

				// Falling four player lengths behind hands the actor to mode 11.
				if(dist2 < -GameScreen.player.sizes[12] * 4) {
					mode = 11;
				}
				updateTurning();
				steerTowardRoute(100);
			} break;
			case 15:
			{
				// Steps lanePos toward pivotX by decel and clamps so it never passes pivotX.
				if(lanePos > pivotX) {
					lanePos -= decel;
					if(lanePos < pivotX) {
						lanePos = pivotX;
					}
				} else if(lanePos < pivotX) {
					lanePos += decel;
					if(lanePos > pivotX) {
						lanePos = pivotX;
					}
				}
				if(offsetY < TimingConstants.fadeLimit) {
					offsetY += delta;
				}
				// While cooldown2 is 0 or less and the timer is under fadeLimit, the actor matches
				// the player's speed and steers.
				if(cooldown2 <= 0
						&& offsetY < TimingConstants.fadeLimit) {
					speed = GameScreen.player.speed;
					targetSpeed = speed;
					updateTurning();
					steerTowardRoute(100);
					break;
				}
				// Otherwise the timer resets and the mode switches to 14; returning skips update
				// and the post-move switch.
				offsetY = 0;
				mode = 14;
				return;
			}
			case 16:
			{
				// Once the timer passes fadeLimit the player's current lane becomes pivotX and
				// mode 15 starts, again skipping update this frame.
				if(offsetY > TimingConstants.fadeLimit) {
					pivotX = GameScreen.player.lanePos;
					mode = 15;
					offsetY = 0;
					return;
				}
				offsetY += delta;
				int playerLane = GameScreen.player.lanePos;
				// Targets 75 units on the actor's side of the player; with the player at 100 and
				// the actor at 150 the target is 175, run through clampPosX.
				int newPos = playerLane;
				if(lanePos > playerLane) {
					newPos += 75;
				} else {
					newPos -= 75;
				}
				newPos = clampPosX(newPos);
				if(lanePos > newPos) {
					lanePos -= accel;
					if(lanePos < newPos) {
						lanePos = newPos;
					}
				} else if(lanePos < newPos) {
					lanePos += accel;
					if(lanePos > newPos) {
						lanePos = newPos;
					}
				}
				speed = GameScreen.player.speed;
				targetSpeed = speed;
			} break;
			case 17:
			{
				Actor player = GameScreen.player;
				if(player.moveState >= 3) {
				}
				int dist2 = distanceTo(player);
				int halfWidth = player.sizes[12] >> 1;
				if(moveState != 1
						&& trackId == player.trackId
						&& speed >= MathUtil.scale(20) * 10 / 36) {
					int nearDist = -player.sizes[12] * 2;
					// Bands match mode 6 except the slow-down band starts at 14 player lengths,
					// and nearer bands push speed to 3 times and targets to 2 or 4 times the
					// player's.
					if(dist2 <= -player.sizes[12] * 14) {
						speed = player.speed - (player.speed >> 2);
						targetSpeed = player.speed - (player.speed >> 1);
					} else if(dist2 < nearDist) {
						targetSpeed = player.speed + MathUtil.randRange(-(MathUtil.scale(8) * 10 / 36), MathUtil.scale(5) * 10 / 36);
					} else if(dist2 < 0) {
						targetSpeed = player.speed + MathUtil.randRange(MathUtil.scale(10) * 10 / 36, MathUtil.scale(20) * 10 / 36);
					} else if(dist2 < -nearDist){
						speed = player.speed + (player.speed << 1);
						targetSpeed = player.speed << 1;
					} else {
						if(speed < player.speed) {
							speed = player.speed << 1;
						}
						targetSpeed = player.speed << 2;
					}
				}
				if(GameScreen.player.speed < GameScreen.kmhToMps(60) && speed < GameScreen.kmhToMps(80)) {
					targetSpeed = speed = GameScreen.kmhToMps(80);
				}
				updateTurning();
				steerTowardRoute(100);
			} break;
			case 18:
			{
				updateTurning();
				steerTowardRoute(100);
			} break;
			case 19:
			{
				Actor player = GameScreen.player;
				if(player.moveState >= 3) {
				}
				int dist2 = distanceTo(player);
				int halfWidth = player.sizes[12] >> 1;
				if(direction2 == player.direction2
						&& dist2 < 0
						&& dist2 > -halfWidth * 2) {
					if(lanePos - sizes[6] > GameScreen.player.lanePos + GameScreen.player.sizes[6 - GameScreen.player.lane2] + 50 && drawX == 0) {
						lanePos -= 3;
					}
					if(lanePos + sizes[6] < GameScreen.player.lanePos - GameScreen.player.sizes[GameScreen.player.lane2 + 6] - 50 && drawX == 0) {
						lanePos += 3;
					}
				}

				// Lane nudging as in mode 6, then bands that apply on any track, with the three
				// nearer bands raising moveState and picking targets by whether the player's
				// moveState is 3 or more.
				int nearDist = -player.sizes[12] * 2;
				if(dist2 <= -player.sizes[12] * 14) {
					speed = player.speed - (player.speed >> 2);
					targetSpeed = player.speed - (player.speed >> 1);
				} else if(dist2 < nearDist) {
					targetSpeed = player.speed + MathUtil.randRange(-(MathUtil.scale(1) * 10 / 36), MathUtil.scale(3) * 10 / 36);
				} else if(dist2 < 0) {
					moveState = GameScreen.player.moveState;
					if(moveState < 5) {
						moveState++;
					}
					airTimer = Sprite2.reloadDelay;
					if(speed < player.speed) {
						targetSpeed = player.speed + MathUtil.randRange(0, MathUtil.scale(5) * 10 / 36);
					}
				} else if(dist2 < -nearDist){
					moveState = GameScreen.player.moveState;
					if(moveState < 5) {
						moveState++;
					}
					airTimer = Sprite2.stunDelay;
					if(GameScreen.player.moveState >= 3) {
						targetSpeed = curveX[curveX.length - 1];
						if(speed < player.speed) {
							speed = player.speed + MathUtil.randRange(MathUtil.scale(2) * 10 / 36, MathUtil.scale(5) * 10 / 36);
						}
					} else {
						targetSpeed = baseSpeed2;
						if(speed < player.speed) {
							speed = player.speed + MathUtil.randRange(MathUtil.scale(1) * 10 / 36, MathUtil.scale(4) * 10 / 36);
						}
					}
				} else {
					moveState = GameScreen.player.moveState;
					if(moveState < 5) {
						moveState++;
					}
					airTimer = Sprite2.respawnDelay;
					if(GameScreen.player.moveState >= 3) {
						targetSpeed = curveX[curveX.length - 3] + curveX[curveX.length - 2];
						if(speed < player.speed) {
							speed = player.speed + MathUtil.randRange(MathUtil.scale(10) * 10 / 36, MathUtil.scale(20) * 10 / 36);
						}
					} else {
						targetSpeed = curveX[curveX.length - 2] << 1;
						if(speed < player.speed) {
							speed = player.speed + MathUtil.randRange(MathUtil.scale(10) * 10 / 36, MathUtil.scale(20) * 10 / 36);
						}
					}
				}
				if(GameScreen.player.speed < GameScreen.kmhToMps(60) && speed < GameScreen.kmhToMps(80)) {
					targetSpeed = speed = GameScreen.kmhToMps(80);
				}
				updateTurning();
				steerTowardRoute(100);
			} break;
			default:
			{
				int verticalOffset;
				verticalOffset = 100;
				// Because && binds tighter than ||, delay is subtracted either on the final
				// checkpoint with lapCount2 below menuScroll, or whenever proximity is 0.
				if(checkpointIndex == GameScreen.frameParts[GameScreen.currentIndex].length - 1 && lapCount2 < GameScreen.menuScroll || proximity == 0) {
					verticalOffset -= delay;
				}
				Actor player = GameScreen.player;
				int dist2 = distanceTo(player);
				// In difficulty 4, a far-ahead driving actor aims at twice the top curve value,
				// though the bands below can overwrite it.
				if(GameScreen.difficulty == 4
						&& distanceTo(GameScreen.player) > 2048
						&& moveState >= 2) {
					targetSpeed = curveX[curveX.length - 1] << 1;
				}
				int nearDist = -player.sizes[12] * 2;
				if(dist2 <= -player.sizes[12] * 14) {
					speed = player.speed - (player.speed >> 2);
					targetSpeed = player.speed - (player.speed >> 1);
				} else if(dist2 < nearDist) {
					targetSpeed = player.speed + MathUtil.randRange(-(MathUtil.scale(5) * 10 / 36), MathUtil.scale(5) * 10 / 36);
				} else if(dist2 < 0) {
					moveState = GameScreen.player.moveState;
					if(moveState < 5) {
						moveState++;
					}
					airTimer = Sprite2.reloadDelay;
					if(speed < player.speed) {
						targetSpeed = player.speed + MathUtil.randRange(MathUtil.scale(8) * 10 / 36, MathUtil.scale(20) * 10 / 36);
					}
				} else if(dist2 < -nearDist){
					moveState = GameScreen.player.moveState;
					if(moveState < 5) {
						moveState++;
					}
					airTimer = Sprite2.stunDelay;
					if(GameScreen.player.speed >= curveX[curveX.length - 1]) {
						targetSpeed = baseSpeed2;
					} else {
						targetSpeed = curveX[curveX.length - 1];
					}
				} else {
					moveState = GameScreen.player.moveState;
					if(moveState < 5) {
						moveState++;
					}
					airTimer = Sprite2.respawnDelay;
					if(GameScreen.player.speed >= curveX[curveX.length - 1]) {
						targetSpeed = curveX[curveX.length - 1] + curveX[curveX.length - 2];
					} else {
						targetSpeed = curveX[curveX.length - 1] << 1;
					}
				}
				// On the hint circuit, an actor a lap down aims 35 to 60 km/h below the player's
				// speed.
				if(trackId == GameScreen.hintCircuit
						&& lapCount2 < GameScreen.player.lapCount2) {
					targetSpeed = GameScreen.player.speed - MathUtil.randRange(MathUtil.scale(35) * 10 / 36, MathUtil.scale(60) * 10 / 36);
				}
				if(GameScreen.player.speed < GameScreen.kmhToMps(60) && speed < GameScreen.kmhToMps(80)) {
					targetSpeed = speed = GameScreen.kmhToMps(80);
				}
				updateTurning();
				// Only the default mode passes a possibly reduced value instead of 100.
				steerTowardRoute(verticalOffset);
			} break;
			}
			distanceTo(GameScreen.player);
			if(GameScreen.difficulty == 9
					&& GameScreen.hudHidden == false
					&& GameScreen.playerDead == false) {
				// In difficulty 9 the actor runs unless the game is in state 71 or 73 on screen
				// 84; then it walks for 31 shared frames (pursuitTicks 0 to 30) before running.
				if(((GameScreen.previousState != 71 && GameScreen.previousState != 73) || GameScreen.screenId != 84 || pursuitTicks > 30)) {
					speed = Sprite2.runSpeed;
				} else {
					pursuitTicks++;
					speed = Sprite2.walkSpeed;
				}
			} else if(GameScreen.difficulty == 18
					&& isElite
					&& GameScreen.hudHidden == false
					&& GameScreen.playerDead == false) {
				speed = Sprite2.runSpeed + LayoutConstants.layoutConst116;
			}
			// With the HUD hidden and on the player's exact segment, the actor jumps 40 units
			// sideways away when within half its own extent of the player's lane.
			if(GameScreen.hudHidden == true
					&& trackId == GameScreen.player.trackId
					&& trackPos == GameScreen.player.trackPos
					&& speed > 0) {
				int ownLane = lanePos;
				int playerLane = GameScreen.player.lanePos;
				if(ownLane >= playerLane && ownLane - playerLane <= sizes[lane2 + 6] >> 1) {
					lanePos = ownLane + 40;
				} else if(ownLane < playerLane && playerLane - ownLane <= sizes[lane2 + 6] >> 1) {
					lanePos = ownLane - 40;
				}
			}
			// Movement is skipped for stopped actors and for any actor deactivated earlier this
			// frame.
			if(active == false || mode == 1) {
			} else {
				update(delta);
			}

			switch(mode) {
			case 15:
			case 16:
			{
				// After moving, modes 15 and 16 copy the player's track position, comboTimer and
				// lane, so these actors stay locked to the player.
				trackPos = GameScreen.player.trackPos;
				comboTimer = GameScreen.player.comboTimer;
				lane = GameScreen.player.lane;
			} break;
			case 11:
			{
				Actor player = GameScreen.player;
				int dist2 = distanceTo(player);
				int playerHalf = player.sizes[12];
				int playerDoubleWidth = player.sizes[12] * 4;
				int oneEighthPlayer = player.sizes[12] >> 1;
				// Re-checks after movement with a closer catch-up edge of half a player length, so
				// catch-up can trigger in the same frame the actor moves into range.
				if(dist2 <= -playerDoubleWidth) {
					if(moveState > 2) {
						moveState = 2;
						airTimer = 0;
					}
					speed -= GameScreen.kmhToMps(1);
					targetSpeed = speed;
				} else if(dist2 >= -oneEighthPlayer) {
					if(speed <= player.speed) {
						speed = player.speed + (player.speed >> 2);
					}
					targetSpeed = player.targetSpeed + (player.speed >> 1);
				}
				if(player.speed < GameScreen.kmhToMps(80)) {
					targetSpeed = speed = GameScreen.kmhToMps(80);
				}
			} break;
			case 12:
			{
				// When frameCounter4 is 1 the actor stops; above 100 it takes speed from the
				// player's curveX, indexed by this actor's curveX length.
				if(GameScreen.frameCounter4 == 1) {
					speed = 0;
					targetSpeed = 0;
				} else if(GameScreen.frameCounter4 > 100) {
					targetSpeed = speed = GameScreen.player.curveX[curveX.length - 2];
					// Segments inside the track with positive height or a height step larger than
					// 17 use the third-from-last entry instead.
					if(trackPos >= 0
							&& trackPos < GameScreen.tileWidths[trackId]
							&& (GameScreen.heightData[GameScreen.blockOffsets[trackId] + trackPos] > 0 || MathUtil.abs(GameScreen.segmentHeightDelta[GameScreen.blockOffsets[trackId] + trackPos]) > 17)) {
						targetSpeed = speed = GameScreen.player.curveX[curveX.length - 3];
					}
				}
			} break;
			default:
				break;
			}
		} else if(GameScreen.difficulty == 9
				&& GameScreen.hudHidden == false
				&& GameScreen.playerDead == false
				|| GameScreen.difficulty == 18
				&& isElite
				&& GameScreen.hudHidden == false
				&& GameScreen.playerDead == false) {
			// The inactive branch runs for difficulty 9, or 18 with an elite actor, with the HUD
			// shown and the player alive; jumpTimer is shared in GameScreen.
			GameScreen.jumpTimer -= delta;
			// Nothing spawns once the player is past the track's last tile.
			if(GameScreen.player.trackPos > GameScreen.tileWidths[GameScreen.player.trackId] - 1) {
			} else {
				if(GameScreen.jumpTimer > 0) {
				} else {
					// Refills the timer with layerFlagsB of the current index times 1000 before
					// spawning.
					GameScreen.jumpTimer = GameScreen.layerFlagsB[GameScreen.currentIndex] * 1000;
					// Turns the player's lanePos into a lane number counted from the middle; with
					// segmentStep 100, laneCount 6 and lanePos 150 the lane is (300 + 150) / 100 =
					// 4.
					int newLane = (GameScreen.segmentStep * (GameScreen.laneCount >> 1) + GameScreen.player.lanePos) / GameScreen.segmentStep;
					int clampedPos = GameScreen.player.trackPos;
					// Negative player positions are clamped to 0 so the segmentSprite lookup stays
					// at or after the track's block offset.
					if(clampedPos < 0) {
						clampedPos = 0;
					}
					int packed = GameScreen.segmentSprite[GameScreen.blockOffsets[GameScreen.player.trackId] + clampedPos];
					int tempA = (packed >> 2) & 3;
					clampedPos = GameScreen.player.trackPos;
					if(clampedPos < 0) {
						clampedPos = 0;
					}
					packed = GameScreen.segmentSprite[clampedPos + GameScreen.blockOffsets[GameScreen.player.trackId]];
					int tempB = (packed >> 4) & 3;
					// Bits 2 to 3 and 4 to 5 of the segment entry set the lane limits; with tempA
					// 1 a lane of 1 becomes 2, and a lane at or above laneCount - tempB is set to
					// that value.
					if(newLane <= tempA) {
						newLane = tempA + 1;
					} else {
						if(newLane >= GameScreen.laneCount - tempB) {
							newLane = GameScreen.laneCount - tempB;
						}
					}
					flipped = !GameScreen.player.flipped;
					// The spawned actor faces opposite the player: direction 3 gives (2 + 3) % 4 =
					// 1, and its flip is the reverse of the player's.
					direction2 = 2 + GameScreen.player.direction2;
					direction2 %= 4;
					trackId = GameScreen.player.trackId;
					// Spawns four positions ahead of the player, wrapped by wrapTrackPos onto the
					// same track.
					int newTrackPos = GameScreen.player.trackPos + 4;
					newTrackPos = GameScreen.wrapTrackPos(trackId, newTrackPos);
					int enemyIndex;
					// Slot 1 of actorList is used for elite actors in difficulty 18 and slot 0
					// otherwise, which need not be this actor.
					if(GameScreen.difficulty == 18
							&& isElite) {
						enemyIndex = 1;
					} else {
						enemyIndex = 0;
					}
					GameScreen.actorList[enemyIndex].placeAt(trackId, newTrackPos, GameScreen.player.displaySegment, newLane, direction2);
					GameScreen.actorList[enemyIndex].spawn(trackId, newTrackPos, newLane, GameScreen.player.displaySegment, direction2);
				}
			}
		}
	}
}
