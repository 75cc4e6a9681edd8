/*
 * Holds each car's state and behaviour in a lane-based driving game: track id, segment position
 * (trackPos), sideways position (posX), speed and a timed spin script, while static fields hold
 * shared timers, sprites and tables. Each frame while moving, updateTurning picks an exit near the
 * end of a segment and then calls steerTowardTarget. That method chooses the nearest vehicle worth
 * reacting to and scans for obstacles with findObstacleAt, then nudges posX. updateScript steps
 * animState through the spin phases until reset ends it. The static score and bonus helpers read
 * bit flags in GameScreen and clear each bit once they apply it, so every bonus counts only once.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

final class Vehicle implements GameConstants{
	static int idleTicks;
	static int flashTimer;
	static int comboTimer;
	static boolean respawning;
	static boolean wallHitLatch;
	private static int lastHitStamp;
	private static int rightHoldFrames;
	private static int slideVelocity;
	private static int slideMinLimit;
	private static int slideMidLimit;
	private static int slideMaxLimit;
	private static int maxSteer;
	private int columnIndex;
	private static int bobOffset;
	private static int maxHp;
	private static int effectType;
	private static int effectId;
	private static int effectOffsetX;
	private static int moveTimer;
	private static int leftHoldFrames;
	private static boolean forceRedraw;
	static Vehicle currentVehicle;
	private static int idleTime = 0;
	static SpriteRenderer primarySprite = null;
	static SpriteRenderer secondarySprite = null;
	static SpriteRenderer overlaySprite = null;
	static SpriteRenderer effectSprite = null;
	private static int[] cooldownTable = new int[] {
		0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 2, 3
	};
	/**
	 * Rows 11 to 15 are null, so any lookup must guard against them; rows 4 to 6 carry two more
	 * entries than the rest.
	 */
	private static int[][] frameTable = new int[][] {
		{
			13, 13, 12, 8, 2, 2, 32, 32, 16
		}, {
			13, 13, 12, 8, 2, 2, 32, 32, 16
		}, {
			5, 5, 4, 0, 2, 2, 32, 32, 16
		}, {
			5, 5, 4, 0, 2, 2, 32, 32, 16
		}, {
			5, 5, 4, 0, 2, 2, 32, 32, 16, 128, 192
		}, {
			77, 13, 0, 0, 2, 2, 32, 32, 16, 128, 192
		}, {
			69, 69, 0, 4, 2, 2, 32, 32, 16, 128, 192
		}, {
			69, 69, 0, 4, 2, 2, 32, 32, 16
		}, {
			69, 69, 0, 4, 2, 2, 32, 32, 16
		}, {
			77, 77, 8, 12, 2, 2, 32, 32, 16
		}, {
			77, 77, 8, 12, 2, 2, 32, 32, 16
		}, null, null, null, null, null, {
			13, 0, 12, 0, 2, 2, 32, 32, 16
		}, {
			13, 0, 12, 0, 2, 2, 32, 32, 16
		}, {
			0, 77, 0, 12, 2, 2, 32, 32, 16
		}, {
			0, 77, 0, 12, 2, 2, 32, 32, 16
		}
	};
	private static int spawnIndex = 0;
	private static byte[] borderSteps = new byte[] {
		6, 4, 2
	};
	static int bonusCount = 0;
	public static boolean comboActive = false;
	static boolean hornPlayed = false;
	private static int[] counters = new int[5];
	private static int[] lifeTable = new int[5];
	private static int[] pathIds = new int[5];
	private static int[] pathTimes = new int[5];
	private static int counterA = 0;
	private static int counterB = 0;
	private static boolean[] blockedDirs = new boolean[4];
	int carId;
	int laneVelocity;
	boolean blocked;
	int baseSpeed;
	int acceleration;
	int lowSpeed;
	int[] gamePars;
	short[] laneLengths;
	int lapCount;
	int attackPower;
	int laneOffset;
	int cameraLag;
	int speed;
	int[] lapTimes;
	int actionState;
	boolean bonusReady;
	int frameStep;
	int moveState;
	int[] waypoints;
	int altSprite;
	int baseRow;
	int depth;
	int baseY;
	int moveDirection;
	int lapIndex;
	int flags;
	int friction;
	int par;
	int gameMode;
	int posY;
	public int coinTotal;
	int pixelY;
	int bonusRange;
	int targetX;
	int currentTile;
	int distanceLeft;
	public int finishPlace;
	int displaySpeed;
	public int[] inputQueue;
	boolean mirrored;
	boolean isSlowed;
	int facing;
	int lastDamage;
	int animStep;
	int fallSpeed;
	int drift;
	int heading;
	int lean;
	int trackPos;
	int lastHitType;
	int invulnTimer;
	int posX;
	int frameCounter;
	int gridColumn;
	boolean ghost;
	boolean frontHit;
	boolean rearHit;
	boolean isOnRoad;
	boolean boostActive;
	private int slopeFactor;
	private int aiState;
	private int oldFacing;
	private int hitCount;
	private int pendingCmd;
	private int resetTimer;
	private int slideState;
	private int slideDirection;
	private int lateralVel;
	private int steerSpeed;
	private int baseSubPos;
	private int waitTimer;
	private int targetX2;
	public byte deathPhase;
	boolean hasMagnet;
	private boolean respawnPending;
	private boolean savedBoost;
	private int headingY;
	private int flashTimer2;
	private int money;
	private int animDeadline;
	private int targetDistance;
	private int slideTimer;
	private int animOffsetX;
	private int animOffsetY;
	private int animId;
	private int animFrame2;
	private int animSpeed;
	private int animPriority;
	private int animState;
	private int animFlags;
	private int scriptDeadline;
	private int animDirection;
	private int goalTrack;
	private int goalPos;
	private int goalCx;
	private int goalCz;
	private boolean hasLoot;
	private boolean finishFlag;
	private boolean collectFlag;
	private boolean hasSpeedBonus;
	private boolean flagA;
	private boolean flagB;
	private boolean frozen;
	private boolean animHasOffset;
	private boolean animLoop;
	private boolean dead;
	private boolean boostFlag;
	private boolean fromBehind;
	int trackId;
	int spawnLane;
	int direction;
	int exitLane;
	int animFrame = 0;
	int animFlag = 0;
	int altSprite2 = 0;
	int pendingEvent = 0;
	private int defaultMode = Clock.defaultMode;
	private int lastTurn = 0;
	private Vehicle target = null;
	private int moveDir = -1;
	int frameDelay = 1;
	int frameCount = 1;
	boolean blocked2 = false;
	public boolean isActive = true;
	private int cmdIndex = 0;
	private int blinkCounter = 0;
	private int queueLength = 0;
	private int[] pathBuffer = new int[100];
	int vehicleType;

	/**
	 * The byte cast truncates the type to -128..127 before it is widened back, so a type of 200
	 * would be stored as -56.
	 */
	Vehicle(int type) {
		this.vehicleType = (byte) type;
	}

	// true when the target direction is one quarter turn to the right of the current one
	static boolean isRightTurn(int current, int wanted) {
		boolean result = false;
		// Directions are 0..3 modulo 4, so this accepts wanted == current - 1 with wraparound:
		// current 2 and wanted 1 gives 1, current 0 and wanted 3 gives -3. The same or the
		// opposite direction (a difference of 0 or ±2) gives false.
		if(current - wanted == 1 || current - wanted == -3) {
			result = true;
		}

		return result;
	}

	// true when the target direction is one quarter turn to the left of the current one
	private static boolean isLeftTurn(int current, int wanted) {
		boolean result = false;
		// Mirror of isRightTurn: wanted == current + 1 with wraparound, e.g. current 3 and wanted
		// 0 gives a difference of 3.
		if(current - wanted == -1 || current - wanted == 3) {
			result = true;
		}

		return result;
	}

	/**
	 * Moves posX sideways for one frame. skill works as a percentage: it gates whether the car
	 * steers at all, and it sets the base step size. updateTurning calls it with 100.
	 */
	private void steerTowardTarget(int skill) {
		// A random roll in -99..99 is folded through absValue and compared with skill; when it
		// exceeds skill the whole frame is skipped, so lower skill means steering on fewer frames.
		boolean skipTurn = GameLoop.absValue(GameLoop.nextRandom() % 100) > skill;

		// Type 1 cars in actionState 3 or 4, and type 2 cars in actionState 2, 3 or 4, never steer
		// here.
		if((this.vehicleType != 1 || this.actionState != 3 && this.actionState != 4) && (this.vehicleType != 2 || this.actionState != 3 && this.actionState != 4 && this.actionState != 2) && !skipTurn) {
			int obstacleDir = -1;
			int nextDir = -1;
			int afterNextDir = -1;
			// The default step is half of skill. It becomes the full skill while dodging and 75
			// when an obstacle is one segment away, and gameMode 4 then divides it by 3.
			int step = skill * 50 / 100;
			// moveDir is rebuilt from scratch each call. -1 means no sideways move, 0 and 1 are
			// the two dodge sides, 2 means centre in a lane, and 3 means hold position.
			this.moveDir = -1;
			int dodgeDir = -1;
			Vehicle player = GameScreen.player;
			// The player is considered only on the same track with the same orientation, and only
			// when this car is behind: a lower trackPos, or the same segment with a smaller
			// gridColumn.
			if(this.trackId == player.trackId && this.mirrored == player.mirrored && (this.trackPos < player.trackPos || this.trackPos == player.trackPos && this.gridColumn < player.gridColumn)) {
				// facing + 6 and 6 - facing index the left and right half widths in laneLengths,
				// so facing must keep both indexes in range.
				short leftWidth = this.laneLengths[this.facing + 6];
				short rightWidth = this.laneLengths[6 - this.facing];
				short playerLeft = player.laneLengths[player.facing + 6];
				short playerRight = player.laneLengths[6 - player.facing];
				// Tests whether the car's span [posX - left, posX + right] overlaps the player's
				// span; if it does, the car dodges to side 1 when the player is at or left of
				// centre, otherwise to side 0.
				if(this.posX - leftWidth <= playerRight + player.posX && this.posX + rightWidth >= player.posX - playerLeft) {
					if(player.posX <= 0) {
						dodgeDir = 1;
					} else {
						dodgeDir = 0;
					}
				}
			}

			int distance;
			// The player counts as the target only when a dodge side was set. Otherwise distance
			// starts at Integer.MAX_VALUE, so any later candidate with a valid rank replaces it.
			if(dodgeDir != -1 && (distance = GameLoop.absValue(this.distanceTo(GameScreen.player))) < Integer.MAX_VALUE) {
				this.target = GameScreen.player;
			} else {
				dodgeDir = -1;
				distance = Integer.MAX_VALUE;
			}

			// Type 3 cars ignore gameCore as a target.
			if(this.vehicleType != 3) {
				// compareRank returns -1 for a vehicle not worth reacting to; any other value is
				// taken as the dodge side when that vehicle is the nearest so far.
				int rank = this.compareRank(GameScreen.gameCore);
				if(rank != -1) {
					int gap = GameLoop.absValue(this.distanceTo(GameScreen.gameCore));
					if(gap < distance) {
						this.target = GameScreen.gameCore;
						distance = gap;
						dodgeDir = rank;
					}
				}
			}

			for(int index = 0; index < GameScreen.copsActive; ++index) {
				Vehicle other = GameScreen.actors2[index];
				// Entries sharing this car's frameStep are skipped.
				if(other != null && other.frameStep != this.frameStep) {
					int rank = this.compareRank(other);
					if(rank != -1) {
						int gap = GameLoop.absValue(this.distanceTo(other));
						if(gap < distance) {
							this.target = other;
							distance = gap;
							dodgeDir = rank;
						}
					}
				}
			}

			// Helper cars are scanned up to the current level's carCount; the car itself is
			// excluded by reference.
			for(int index = 0; index < GameScreen.carCount[GameScreen.levelIndex]; ++index) {
				Vehicle other = GameScreen.helperActors[index];
				if(other != null && other != this) {
					int rank = this.compareRank(other);
					if(rank != -1) {
						int gap = GameLoop.absValue(this.distanceTo(other));
						if(gap < distance) {
							this.target = other;
							distance = gap;
							dodgeDir = rank;
						}
					}
				}
			}

			// A non-player target closer than 100 turns the dodge into lane centring (2), which
			// the lateral code below handles in its last branch.
			if(distance < 100 && this.target != GameScreen.player) {
				dodgeDir = 2;
			}

			// A chosen dodge records the current segment in lastTurn, so later frames keep
			// steering until the car passes it.
			if(dodgeDir != -1) {
				this.moveDir = dodgeDir;
				this.lastTurn = this.trackPos;
				step = skill * 100 / 100;
			} else if(this.target != null) {
				// With no dodge, a target still ahead, or on the same segment within 100 columns,
				// makes the car hold position (3) and clears lastTurn. A target that has been
				// passed is dropped.
				if(this.trackPos <= this.target.trackPos && (this.trackPos != this.target.trackPos || this.gridColumn <= this.target.gridColumn + 100)) {
					dodgeDir = 3;
					this.moveDir = 3;
					this.lastTurn = -1;
				} else {
					this.target = null;
				}
			}

			// The current segment is scanned only when it lies strictly inside the track.
			if(this.trackPos > 0 && this.trackPos < GameScreen.segmentLengths[this.trackId]) {
				obstacleDir = this.findObstacleAt(this.trackPos);
			}

			boolean sameSide = true;
			// sameSide stays true only when a target exists with the same orientation and this car
			// is not type 1. When it is false, the look-ahead branch below runs.
			if(this.target == null || this.target.mirrored != this.mirrored || this.vehicleType == 1) {
				sameSide = false;
			}

			// Before reaching a planned turn, with nothing on the current segment and no dodge,
			// the car re-checks the planned segment. It steers harder (75) when that segment is
			// next, and holds position when the obstacle has gone.
			if(this.trackPos < this.lastTurn && obstacleDir == -1 && dodgeDir == -1) {
				this.moveDir = this.findObstacleAt(this.lastTurn);
				if(this.lastTurn == this.trackPos + 1) {
					step = 75;
				}

				if(this.moveDir == -1) {
					this.moveDir = 3;
				}
			} else if(this.trackPos > this.lastTurn || this.trackPos == 0 && dodgeDir == -1 || !sameSide) {
				if(this.trackPos + 1 > 0 && this.trackPos < GameScreen.segmentLengths[this.trackId]) {
					nextDir = this.findObstacleAt(this.trackPos + 1);
				}

				if(this.trackPos + 2 > 0 && this.trackPos + 2 < GameScreen.segmentLengths[this.trackId]) {
					afterNextDir = this.findObstacleAt(this.trackPos + 2);
				}

				if(obstacleDir != -1) {
					this.moveDir = obstacleDir;
					this.lastTurn = this.trackPos;
				} else if(nextDir != -1) {
					this.moveDir = nextDir;
					this.lastTurn = this.trackPos + 1;
					step = 75;
				} else if(afterNextDir != -1) {
					this.moveDir = afterNextDir;
					this.lastTurn = this.trackPos + 2;
				} else {
					this.moveDir = -1;
				}
			}

			// e.g. a step of 75 becomes 25 in gameMode 4.
			if(GameScreen.gameMode == 4) {
				step /= 3;
			}

			// Side 0 lowers posX when this car shares the player's orientation and raises it
			// otherwise, so the sides stay consistent from the player's point of view.
			if(this.moveDir == 0) {
				if(this.mirrored == GameScreen.player.mirrored) {
					this.posX -= step;
				} else {
					this.posX = step + this.posX;
				}

				// Assuming chaseLevel is negative, posX is held in [chaseLevel + gridUnit/10,
				// -chaseLevel - gridUnit/10]; with chaseLevel -300 and gridUnit 100 that range is
				// -290..290.
				if(this.posX < GameScreen.chaseLevel + GameScreen.gridUnit / 10) {
					this.posX = GameScreen.chaseLevel + GameScreen.gridUnit / 10;
				} else if(this.posX > -GameScreen.chaseLevel - GameScreen.gridUnit / 10) {
					this.posX = -GameScreen.chaseLevel - GameScreen.gridUnit / 10;
				}
			} else if(this.moveDir == 1) {
				if(this.mirrored == GameScreen.player.mirrored) {
					this.posX = step + this.posX;
				} else {
					this.posX -= step;
				}

				if(this.posX < GameScreen.chaseLevel + GameScreen.gridUnit / 10) {
					this.posX = GameScreen.chaseLevel + GameScreen.gridUnit / 10;
				} else if(this.posX > -GameScreen.chaseLevel - GameScreen.gridUnit / 10) {
					this.posX = -GameScreen.chaseLevel - GameScreen.gridUnit / 10;
				}
			} else if(this.moveDir != 3 && this.trackPos >= 0 && this.trackPos < GameScreen.segmentLengths[this.trackId]) {
				// Cars with the opposite orientation pass ~carOffset (that is, -carOffset - 1)
				// instead of carOffset.
				int laneIndex = this.pickLane(this.mirrored != GameScreen.player.mirrored?~GameScreen.carOffset:GameScreen.carOffset, this.frameCount, this.trackPos);
				if(this.posX < GameScreen.chaseLevel + -GameScreen.chaseLevel / 2 * laneIndex + GameScreen.gridUnit / 4 + GameScreen.gridUnit / 8 * (laneIndex % 2)) {
					this.posX += 10;
				} else {
					int current = this.posX;
					int upperBound = GameScreen.chaseLevel + -GameScreen.chaseLevel / 2 * laneIndex + GameScreen.gridUnit / 3;
					int halfCell = GameScreen.gridUnit / 8;
					if(current > laneIndex % 2 * halfCell + upperBound) {
						this.posX -= 10;
					}
				}
			}

			// Clearing lastTurn when nothing was chosen stops a stale plan from steering the next
			// frame.
			if(this.moveDir == -1) {
				this.lastTurn = -1;
			}
		}

	}

	private void clearFlags() {
		// Both reverse flags are cleared together; only a type 0 vehicle also bumps stat 7.
		if(GameScreen.reversed || GameScreen.reversePending) {
			GameScreen.reversed = false;
			GameScreen.reversePending = false;
			if(this.vehicleType == 0) {
				GameScreen.adjustStat(7, 1);
			}
		}

	}

	// returns the side (0 or 1) to dodge an obstacle on the given segment, or -1 if none
	private int findObstacleAt(int segment) {
		// Mirrored cars count segments from the far end of the track.
		if(this.mirrored) {
			segment = GameScreen.segmentLengths[this.trackId] - segment;
		}

		short leftWidth = this.laneLengths[this.facing + 6];
		short rightWidth = this.laneLengths[6 - this.facing];
		int left = this.posX - leftWidth;
		int right = rightWidth + this.posX;
		int result;
		// cellIndices is shifted by 10, so segments -10..length+9 can be looked up; anything
		// outside returns -1.
		if(segment < GameScreen.segmentLengths[this.trackId] + 10 && segment >= -10) {
			short cell = GameScreen.cellIndices[this.trackId][segment + 10];
			// Only cells whose top four bits equal 0x3000 qualify, except the exact values 0x3000
			// and 0x3800. The low 11 bits pick the region, and bit 0x800 flips its spans.
			if((0xf000 & cell) == 12288 && cell != 12288 && cell != 14336) {
				int region = cell & 0x7ff;
				// pointCoords holds start/end pairs that are offset by the segment's cellOffsetsA
				// entry. A null region means no obstacle.
				short[] points = GameScreen.pointCoords[region];
				if(points == null) {
					return -1;
				}

				int flipped = cell & 0x800;
				int length = points.length;
				short[] offsets = GameScreen.cellOffsetsA[this.trackId];
				segment += 10;
				short base = offsets[segment];

				for(int index = 0; index < length; index += 2) {
					int start = points[index] + base;
					int end = points[index + 1] + base;
					boolean wide;
					boolean medium;
					// Spans wider than 2.5 grid units always send the car to side 1; spans wider
					// than 1.5 units send it to side 0; narrower spans are decided by overlap.
					if(GameLoop.absValue(end - start) > GameScreen.gridUnit * 5 / 2) {
						wide = true;
						medium = false;
					} else if(GameLoop.absValue(end - start) > GameScreen.gridUnit * 3 / 2) {
						medium = true;
						wide = false;
					} else {
						wide = false;
						medium = false;
					}

					int from;
					// A flip mirrors the span around zero and swaps its ends: [start, end] becomes
					// [-end, -start].
					if(flipped != 0) {
						from = -end;
						end = -start;
					} else {
						from = start;
					}

					// Both overlaps must be positive for the spans to intersect, and only while
					// baseY is 0. The first intersecting span decides the result.
					int overlapLeft = end - left;
					int overlapRight = right - from;
					if(overlapLeft > 0 && overlapRight > 0 && this.baseY == 0) {
						// When region flag bit 0 is set (bit 1 for mirrored cars) and the car is
						// moving forward, the obstacle is passable and -1 is returned. For narrow
						// spans: with the car at -50..50 and a span at -20..80, overlapLeft is 130
						// and overlapRight is 70, giving side 0 when the car shares the player's
						// orientation.
						int regionFlags = GameScreen.regionIds[region];
						return ((this.mirrored ? regionFlags >> 1 : regionFlags) & 1) == 1 && this.speed > 0 ? -1
								: wide ? 1
								: medium ? 0 : overlapLeft > overlapRight && this.mirrored == GameScreen.player.mirrored || overlapLeft < overlapRight && this.mirrored != GameScreen.player.mirrored ? 0 : 1;
					}
				}
			}

			result = -1;
		} else {
			result = -1;
		}

		return result;
	}

	/**
	 * Clamps to [getMinPosition() + margin, getFloorY() - margin]. If the range is empty, the
	 * lower bound wins because it is checked first.
	 */
	private int clampPosition(int value) {
		short margin = this.laneLengths[6];
		int min = this.getMinPosition() + margin;
		int max = this.getFloorY() - margin;
		int result;
		if(value < min) {
			result = min;
		} else if(value > max) {
			result = max;
		} else {
			result = value;
		}

		return result;
	}

	/**
	 * Adds to pickupC over time and for one-shot bonuses, capped at the player's bonusRange.
	 */
	static void updateScore() {
		long now = GameLoop.totalFrameTime;
		if(GameScreen.reversed || GameScreen.reversePending) {
			// Time bonuses add 3 per elapsed interval (20 for boost), using integer division. 2500
			// ms against a 1000 ms interval adds 7. The stamp then jumps to now, so the leftover
			// fraction is lost.
			if(now - GameScreen.elapsedTimeA >= Clock.reverseScoreInterval) {
				GameScreen.pickupC += GameLoop.toFixed((int)((now - GameScreen.elapsedTimeA) * 3L / Clock.reverseScoreInterval));
				GameScreen.elapsedTimeA = now;
			}
		}

		if(GameScreen.crashed && now - GameScreen.elapsedTimeB >= Clock.crashScoreInterval) {
			GameScreen.pickupC += GameLoop.toFixed((int)(3L * (now - GameScreen.elapsedTimeB) / Clock.crashScoreInterval));
			GameScreen.elapsedTimeB = now;
		}

		if(GameScreen.player.boostFlag && now - GameScreen.frameCountB >= Clock.boostScoreInterval) {
			GameScreen.pickupC += GameLoop.toFixed((int)(20L * (now - GameScreen.frameCountB) / Clock.boostScoreInterval));
			GameScreen.frameCountB = now;
		}

		// Each bit is cleared by ANDing with its complement (-9 is ~8), so the bonus is applied
		// exactly once.
		if((GameScreen.bonusFlags & 8) != 0) {
			GameScreen.pickupC += GameLoop.toFixed(50);
			GameScreen.bonusFlags &= -9;
		}

		if((GameScreen.bonusFlags & 16) != 0) {
			GameScreen.pickupC += GameLoop.toFixed(75);
			GameScreen.bonusFlags &= -17;
		}

		if((GameScreen.bonusFlags & 32) != 0) {
			GameScreen.pickupC += GameLoop.toFixed(10);
			GameScreen.bonusFlags &= -33;
		}

		if((GameScreen.bonusFlags & 64) != 0) {
			GameScreen.pickupC += GameLoop.toFixed(100);
			GameScreen.bonusFlags &= -65;
		}

		// Bit 1 fills pickupC to the cap; bits 2 and 4 may add on top, and the final clamp brings
		// the total back to bonusRange.
		if((GameScreen.bonusFlags & 1) != 0) {
			GameScreen.pickupC = GameScreen.player.bonusRange;
			GameScreen.bonusFlags &= -2;
		}

		if((GameScreen.bonusFlags & 2) != 0) {
			GameScreen.pickupC += GameLoop.toFixed(50);
			GameScreen.bonusFlags &= -3;
		}

		if((GameScreen.bonusFlags & 4) != 0) {
			GameScreen.pickupC += GameLoop.toFixed(25);
			GameScreen.bonusFlags &= -5;
		}

		if(GameScreen.pickupC > GameScreen.player.bonusRange) {
			GameScreen.pickupC = GameScreen.player.bonusRange;
		}

	}

	/**
	 * Each of bits 2, 4, 8 and 16 triggers skipBytes with its own amount and is then cleared;
	 * other bits are left alone.
	 */
	static void applyPendingBonuses() {
		if((GameScreen.pendingIndex & 2) != 0) {
			GameScreen.skipBytes(25);
			GameScreen.pendingIndex &= -3;
		}

		if((GameScreen.pendingIndex & 4) != 0) {
			GameScreen.skipBytes(35);
			GameScreen.pendingIndex &= -5;
		}

		if((GameScreen.pendingIndex & 8) != 0) {
			GameScreen.skipBytes(10);
			GameScreen.pendingIndex &= -9;
		}

		if((GameScreen.pendingIndex & 16) != 0) {
			GameScreen.skipBytes(50);
			GameScreen.pendingIndex &= -17;
		}

	}

	/**
	 * Reverses the car in place: opposite direction, flipped orientation, and the mirrored segment
	 * index and grid column.
	 */
	private void turnAround() {
		this.direction = (this.direction + 2) % 4;
		this.mirrored = !this.mirrored;
		// exitLane depends on orientation, so it must be set after mirrored flips.
		this.exitLane = this.mirrored?(int)GameScreen.segmentCounts[this.trackId]:(int)GameScreen.altStartTypes[this.trackId];
		this.trackPos = GameScreen.mirrorIndex(this.trackId, this.trackPos);
		this.gridColumn = GameScreen.complementAngle(this.gridColumn);
		// heading moves by 1024 toward the other sign: 300 becomes -724 and -300 becomes 724.
		if(this.heading < 0) {
			this.heading += 1024;
		} else {
			this.heading -= 1024;
		}

	}

	// advances the scripted spin sequence; returns true once it has finished
	private boolean updateScript(int elapsed) {
		if(this.animState > 0) {
			// posX may leave the road by up to 300 units during the script.
			if(this.posX > this.getFloorY() + 300) {
				this.posX = this.getFloorY() + 300;
			} else if(this.posX < this.getMinPosition() - 300) {
				this.posX = this.getMinPosition() - 300;
			}

			switch(this.animState) {
			case 1: {
				// First phase: speed is matched to the player. Within -512..1024 of the player the
				// car runs slightly faster; beyond 2048 it runs slower and its displaySpeed is
				// zeroed; otherwise it copies the player's speed.
				int distance = GameScreen.player.distanceTo(this);
				new StringBuffer().append("dist ").append(distance).append(" GAME_SEGMENT_LENGTH ").append(2048);
				if(distance > -512 && distance < 1024) {
					this.speed = GameScreen.player.speed + GameLoop.toFixed(10) * 10 / 36;
					this.displaySpeed = GameScreen.player.speed;
				} else if(distance > 2048) {
					this.speed = GameScreen.player.speed - GameLoop.toFixed(50) * 10 / 36;
					this.displaySpeed = 0;
					this.acceleration = GameLoop.toFixed(20) * 10 / 36;
				} else {
					this.speed = GameScreen.player.speed;
					this.displaySpeed = this.speed;
				}

				if(this.vehicleType != 1 && this.mirrored != GameScreen.player.mirrored) {
					this.turnAround();
				}

				// Phase 1 turns heading by -256 × direction and drift and lean by -128. Phases 2
				// and 3 add back +256 each to heading and +128 to drift and lean, so the net
				// result is +256 of heading with drift and lean restored.
				this.heading += this.animDirection * -256;
				this.drift += this.animDirection * -128;
				this.lean += this.animDirection * -128;
				this.queueAnimationWithOffset(5, GameConstants.SPIN_ANIMATION, true, 2, 2, 0);
				// Each deadline is measured against animFlags, which counts down by elapsed. If
				// neither hasSpeedBonus nor flagA is set, animState stays 1 and this phase runs
				// again next call.
				if(this.hasSpeedBonus) {
					this.animState = 2;
					this.scriptDeadline = this.animFlags - GameConstants.SPIN_PHASE1_TIME;
					break;
				}

				if(this.flagA) {
					this.animState = 5;
					this.frozen = true;
					this.scriptDeadline = this.animFlags - GameConstants.STOP_TIME;
				}
				break;
			}
			case 2:
				if(this.animFlags < this.scriptDeadline) {
					this.scriptDeadline -= GameConstants.SPIN_PHASE2_TIME;
					this.animState = 3;
					this.heading += this.animDirection * 256;
				}
				break;
			case 3:
				if(this.animFlags < this.scriptDeadline) {
					this.scriptDeadline -= GameConstants.SPIN_PHASE3_TIME;
					this.animState = 4;
					this.heading += this.animDirection * 256;
					this.drift += this.animDirection * 128;
					this.lean += this.animDirection * 128;
				}
				break;
			case 4:
				// When phase 4 ends, flagA leads to a frozen stop (5), flagB to the effect phase
				// (6), and otherwise the script finishes.
				if(this.animFlags < this.scriptDeadline) {
					if(this.flagA) {
						this.scriptDeadline -= GameConstants.STOP_TIME;
						this.animState = 5;
						this.frozen = true;
						break;
					}

					if(this.flagB) {
						this.drawEffects(GameConstants.EFFECT_TIME);
						this.scriptDeadline -= GameConstants.EFFECT_TIME;
						this.animState = 6;
						break;
					}

					this.reset();
					return true;
				}
				break;
			case 5:
				if(this.animFlags < this.scriptDeadline) {
					// The stop phase marks the car dead, unfreezes it and lets it roll down at the
					// given acceleration.
					this.dead = true;
					this.frozen = false;
					this.displaySpeed = 0;
					this.acceleration = GameLoop.toFixed(40) * 10 / 36;
					if(this.flagB) {
						this.scriptDeadline -= GameConstants.EFFECT_TIME;
						this.animState = 6;
						this.drawEffects(GameConstants.EFFECT_TIME);
						break;
					}

					this.reset();
					return true;
				}
				break;
			case 6:
				if(this.animFlags < this.scriptDeadline) {
					this.reset();
					return true;
				}
				break;
			default:
				break;
			}

			// The countdown comes after the switch, so each deadline check sees the previous
			// frame's value.
			this.animFlags -= elapsed;
		}

		return false;
	}

	static void applyRoundBonuses() {
		if(GameScreen.gameMode == 17) {
			if((GameScreen.pendingIndex & 2) != 0) {
				GameScreen.skipBytes(25);
				GameScreen.pendingIndex &= -3;
			}

			if((GameScreen.pendingIndex & 4) != 0) {
				GameScreen.skipBytes(35);
				GameScreen.pendingIndex &= -5;
			}

			if((GameScreen.pendingIndex & 8) != 0) {
				GameScreen.skipBytes(10);
				GameScreen.pendingIndex &= -9;
			}

			if((GameScreen.pendingIndex & 16) != 0) {
				GameScreen.skipBytes(50);
				GameScreen.pendingIndex &= -17;
			}

			if((GameScreen.pendingIndex & 32) != 0) {
				GameScreen.skipBytes(25);
				GameScreen.pendingIndex &= -33;
			}
		}

	}

	private void updateTurning() {
		if(this.displaySpeed != 0) {
			int track = this.trackId;
			int segment = this.trackPos;
			// The exit decision is made on the last two slots of a segment. hasLoot latches it so
			// it is taken once, and it is cleared when trackPos turns negative.
			if(segment == GameScreen.segmentLengths[track] + 10 || segment == GameScreen.segmentLengths[track] + 10 - 1) {
				if(!this.hasLoot) {
					// Type 1 cars follow inputQueue; entries below 5 are direction commands, and 4
					// rewinds to the start of the queue.
					if(this.vehicleType == 1 && this.inputQueue != null && this.inputQueue[this.cmdIndex] < 5) {
						this.pendingCmd = this.inputQueue[this.cmdIndex];
						if(this.pendingCmd == 4) {
							this.cmdIndex = 0;
							this.pendingCmd = this.inputQueue[this.cmdIndex];
						}

						++this.cmdIndex;
					} else if(this.vehicleType == 3 && this.actionState != 1) {
						if(GameScreen.decodeBitTree(this.exitLane, this.direction) == GameScreen.player.trackId) {
							this.pendingCmd = (this.direction + 3) % 4;
						} else if(GameScreen.decodeDistance(this.exitLane, this.direction) == GameScreen.player.trackId) {
							this.pendingCmd = (this.direction + 1) % 4;
						} else {
							if(GameScreen.decodeDirect(this.exitLane, this.direction) != GameScreen.player.trackId) {
								return;
							}

							this.pendingCmd = this.direction;
						}
					} else {
						// Other cars take findFreeExit, and turn around when it finds none.
						this.pendingCmd = this.findFreeExit(this.exitLane, this.trackId);
						if(this.pendingCmd == -1) {
							this.turnAround();
							return;
						}
					}

					// columnIndex is (posX + gridUnit) / gridUnit clamped to 1..2; with gridUnit
					// 100, posX 150 gives 2 and posX -50 gives 1. Each vehicle keeps its own.
					if((columnIndex = (this.posX + GameScreen.gridUnit) / GameScreen.gridUnit) < 1) {
						columnIndex = 1;
					} else if(columnIndex > 2) {
						columnIndex = 2;
					}

					this.hasLoot = true;
				}

				// steerSpeed ramps through interpolateOffset until it reaches ±512 and is pinned
				// there. Right turns use a span of 3 or 4 grid units depending on columnIndex;
				// left turns use one.
				if(isLeftTurn(this.direction, this.pendingCmd)) {
					if(this.steerSpeed > -512) {
						this.interpolateOffset(-512, GameScreen.gridUnit);
					} else {
						this.steerSpeed = -512;
					}

					if(this.steerSpeed < -512) {}
				} else if(isRightTurn(this.direction, this.pendingCmd)) {
					if(this.steerSpeed < 512) {
						this.interpolateOffset(512, GameScreen.gridUnit * (5 - columnIndex));
					} else {
						this.steerSpeed = 512;
					}

					if(this.steerSpeed > 512) {}
				}
			} else if(this.trackPos < 0) {
				this.hasLoot = false;
				this.drift = 0;
				this.lean = 0;
			}

			// Steering runs on every moving frame, whether or not a turn is under way.
			this.steerTowardTarget(100);
		}

	}

	private int getMinPosition() {
		int segment = this.trackPos;
		// trackPos is clamped to 0..length-1 before the flag lookup.
		int clamped = this.trackPos < 0 ? 0 : segment;
		int index = this.trackPos > GameScreen.segmentLengths[this.trackId] - 1 ? GameScreen.segmentLengths[this.trackId] - 1 : clamped;
		// Bits 2 and 3 of the segment flag give a lane count of 0..3. With halfWidth 200, gridUnit
		// 100 and lane 2, the minimum is 0.
		int lane = GameScreen.segmentFlags[index + GameScreen.segmentOffsets[this.trackId]] >> 2 & 3;
		int leftEdge = -GameScreen.halfWidth;
		return lane * GameScreen.gridUnit + leftEdge;
	}

	/**
	 * Ends the script and stops the car; the chase flags are cleared only when leadActive is
	 * false.
	 */
	private void reset() {
		this.animState = 0;
		this.animFlags = -1;
		if(GameScreen.dirtyFlag && !GameScreen.leadActive) {
			GameScreen.dirtyFlag = false;
			GameScreen.chaseActive = false;
		}

		this.speed = 0;
		this.displaySpeed = 0;
		this.acceleration = GameLoop.toFixed(40) * 10 / 36;
		this.resetInput();
	}

	private void updateTimer(int elapsed) {
		// Runs only while animId is non-negative.
		if(this.animId >= 0) {
			this.animFrame2 += elapsed;
			if(this.animFrame2 > this.animSpeed) {
				// Looping keeps the remainder: with animSpeed 100, 95 + 20 = 115 becomes 15. A
				// non-looping animation calls resetInput and finishStep(7) instead.
				if(this.animLoop) {
					this.animFrame2 -= this.animSpeed;
				} else {
					this.resetInput();
					GameScreen.finishStep(7);
				}
			}
		}

	}
}
