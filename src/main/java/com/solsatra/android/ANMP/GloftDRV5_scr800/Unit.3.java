/*
 * Holds the state of one unit on a lane of a track, and runs three jobs over it: testing two units
 * for contact and reacting to it, counting cooldowns down each tick, and reversing a lane's track
 * tables in place. collide reads the shared GameCanvas tables, the flags there and the static
 * player reference, then writes back to both units through drawBlock, advance and flagCollision.
 * update2 only acts once GameCanvas.countdown is negative. resetMoveCounter rewrites the
 * GameCanvas arrays for this unit's lane, so every reader of that lane sees the reversed data at
 * once.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

final class Unit implements GameConstants2 {

	/**
	 * Frame budget drained by update2 by the frame delta. Reaching zero clears active2.
	 */
	int cooldown;
	int initFlag = 0;
	public int controlMode;
	int speed;
	private int baseHeading;
	int crashTimer;
	/**
	 * Indexed 0..12 by collide: [12] is the overall length, [6+frameOffset] and [6-frameOffset]
	 * the front and rear extents, and [1] scales the impact strength. frameOffset must stay within
	 * -6..6 to keep both indexes in range.
	 */
	short[] segmentLengths;
	boolean active2;
	int lane;
	boolean active;
	int aiMode;
	private boolean crashed2;
	private boolean isCrashed;
	private boolean endFlag;
	private int driftState;
	private boolean isTouching;
	boolean busy;
	int groupId;
	boolean flipped;
	int offsetX;
	int posOnTrack;
	int lateralPos;
	int laneIndex;
	int frameOffset;
	int direction;
	int direction2;
	/**
	 * Set by collide when a mode-1 unit touches a mode-0 unit.
	 */
	static Unit player;
	int drawZ;
	int homeX;
	int heading3;

	// Checks this unit against another one; when force is false, also applies the collision reaction.
	final boolean collide(Unit other, boolean force) {
		if (crashed2 || other.crashed2) return false;
		if (!other.active && other.aiMode != 0) return false;
		isTouching = false;
		other.isTouching = false;
		if (other.aiMode == 0) isTouching = true;
		// A mode-1 unit touching a mode-0 unit becomes the static player. If it already is, and
		// GameCanvas.player still has cooldown, the whole pair is ignored until the cooldown ends.
		if (aiMode == 1 && isTouching) {
			if (this == player && GameCanvas.player.cooldown > 0) return false;
			player = this;
		}
		int ownMode1;
		int ownMode2;
		int ownMode3;
		int otherMode2;
		int otherMode3;
		int touchForced;
		if (aiMode == 1) ownMode1 = 1;
		else ownMode1 = 0;
		if (aiMode == 2) ownMode2 = 1;
		else ownMode2 = 0;
		if (aiMode == 3) ownMode3 = 1;
		else ownMode3 = 0;
		boolean selfForced;
		// selfForced and otherForced go as the third argument to each unit's drawBlock. Modes 2
		// and 3 always force, and mode 1 forces only while touching.
		if (ownMode2 != 0 || ownMode3 != 0 || ownMode1 != 0 && isTouching) selfForced = true;
		else selfForced = false;
		if (other.aiMode == 2) otherMode2 = 1;
		else otherMode2 = 0;
		if (other.aiMode == 3) otherMode3 = 1;
		else otherMode3 = 0;
		// touchForced is set while touching when this unit is mode 3 or barHeight is 9, 18 or 1.
		if (isTouching && (ownMode3 != 0 || GameCanvas.barHeight == 9 || GameCanvas.barHeight == 18)) touchForced = 1;
		else touchForced = 0;
		if (isTouching && GameCanvas.barHeight == 1) touchForced = 1;
		boolean otherForced;
		if (otherMode2 != 0 || otherMode3 != 0 || touchForced != 0) otherForced = true;
		else otherForced = false;
		// Units whose crashTimer values differ by more than 100 never touch. For example, 30 and
		// 150 differ by 120, so the pair is skipped.
		if (GameCanvas.absValue(crashTimer - other.crashTimer) > 100) return false;
		// Cross-lane path, taken when the lanes differ and force is false. Both units need the
		// same direction2 and must be at least 8 past their lane's columnCount.
		if (other.lane != lane && !force) {
			if (direction2 != other.direction2 || posOnTrack < GameCanvas.columnCount[lane] + 8 || other.posOnTrack < GameCanvas.columnCount[other.lane] + 8)
				return false;
			short ownFront = segmentLengths[frameOffset + 6];
			short ownRear = segmentLengths[6 - frameOffset];
			short ownLength = segmentLengths[12];
			int ownX;
			int ownSpan;
			int ownY;
			// Each unit is projected into coordinates relative to the player's lane. Distance past
			// the lane end, (columnCount+10-posOnTrack), is scaled by 2048 per column and shifted
			// by heading3. With columnCount 20 and posOnTrack 25 that gives 5*2048 = 10240.
			if (lane == GameCanvas.player.lane) {
				int steerZone = GameCanvas.getSteerZone();
				if (aiMode == 0 && direction != steerZone) {
					// A steer zone one step round from direction, (direction+1)%4, mirrors the
					// unit one way, and three steps round mirrors it the other way. For example,
					// direction 3 and zone 0 match the first case. A zone two steps round keeps
					// the zeros from the else branch.
					if (steerZone == (direction + 1) % 4) {
						ownX = (GameCanvas.columnCount[lane] + 10 - posOnTrack) * 2048 + heading3;
						ownY = -lateralPos - segmentLengths[6 - frameOffset];
						ownFront = 0;
						ownRear = segmentLengths[12];
						ownSpan = segmentLengths[frameOffset + 6] + segmentLengths[6 - frameOffset];
					} else {
						ownX = 0;
						ownSpan = ownLength;
						ownY = 0;
					}
					if (steerZone == (direction + 3) % 4) {
						ownX = (GameCanvas.columnCount[lane] + 10 - posOnTrack) * -2048 - heading3;
						ownY = lateralPos - segmentLengths[frameOffset + 6];
						ownFront = segmentLengths[12];
						ownSpan = segmentLengths[frameOffset + 6] + segmentLengths[6 - frameOffset];
						ownRear = 0;
					}
				} else {
					ownX = lateralPos;
					ownY = (GameCanvas.columnCount[lane] + 10 - posOnTrack) * -2048 + heading3;
					ownSpan = ownLength;
				}
			} else {
				ownX = 0;
				ownSpan = ownLength;
				ownY = 0;
			}
			// The left, right and opposite lanes of the player override the earlier choice. The
			// opposite case replaces only X and Y and keeps the span, front and rear already
			// chosen.
			if (GameCanvas.leftLaneOf(GameCanvas.player.direction2, GameCanvas.player.direction) == lane) {
				ownX = (GameCanvas.columnCount[lane] + 10 - posOnTrack) * -2048 + heading3;
				ownY = lateralPos - segmentLengths[6 - frameOffset];
				ownFront = 0;
				ownRear = segmentLengths[12];
				ownSpan = segmentLengths[frameOffset + 6] + segmentLengths[6 - frameOffset];
			}
			if (GameCanvas.rightLaneOf(GameCanvas.player.direction2, GameCanvas.player.direction) == lane) {
				ownX = (GameCanvas.columnCount[lane] + 10 - posOnTrack) * 2048 - heading3;
				ownY = -lateralPos - segmentLengths[frameOffset + 6];
				ownFront = segmentLengths[12];
				ownSpan = segmentLengths[frameOffset + 6] + segmentLengths[6 - frameOffset];
				ownRear = 0;
			}
			if (GameCanvas.oppositeLaneOf(GameCanvas.player.direction2, GameCanvas.player.direction) == lane) {
				ownX = lateralPos;
				ownY = (GameCanvas.columnCount[lane] + 10 - posOnTrack) * 2048 - heading3;
			}
			// Same projection for the other unit, so both positions share one frame.
			short otherFront = other.segmentLengths[other.frameOffset + 6];
			short otherRear = other.segmentLengths[6 - other.frameOffset];
			short otherLength = other.segmentLengths[12];
			int otherX;
			int otherSpan;
			int otherY;
			if (other.lane == GameCanvas.player.lane) {
				int steerZone = GameCanvas.getSteerZone();
				if (other.aiMode == 0 && other.direction != steerZone) {
					if (steerZone == (other.direction + 1) % 4) {
						otherX = (GameCanvas.columnCount[other.lane] + 10 - other.posOnTrack) * 2048 + other.heading3;
						otherY = -other.lateralPos - other.segmentLengths[6 - other.frameOffset];
						otherFront = 0;
						otherRear = other.segmentLengths[12];
						otherSpan = other.segmentLengths[other.frameOffset + 6] + other.segmentLengths[6 - other.frameOffset];
					} else {
						otherX = 0;
						otherSpan = otherLength;
						otherY = 0;
					}
					if (steerZone == (other.direction + 3) % 4) {
						otherX = (GameCanvas.columnCount[other.lane] + 10 - other.posOnTrack) * -2048 - other.heading3;
						otherY = other.lateralPos - other.segmentLengths[other.frameOffset + 6];
						otherFront = other.segmentLengths[12];
						otherSpan = other.segmentLengths[other.frameOffset + 6] + other.segmentLengths[6 - other.frameOffset];
						otherRear = 0;
					}
				} else {
					otherX = other.lateralPos;
					otherY = (GameCanvas.columnCount[other.lane] + 10 - other.posOnTrack) * -2048 + other.heading3;
					otherSpan = otherLength;
				}
			} else {
				otherX = 0;
				otherSpan = otherLength;
				otherY = 0;
			}
			if (GameCanvas.leftLaneOf(GameCanvas.player.direction2, GameCanvas.player.direction) == other.lane) {
				otherX = (GameCanvas.columnCount[other.lane] + 10 - other.posOnTrack) * -2048 + other.heading3;
				otherY = other.lateralPos - other.segmentLengths[6 - other.frameOffset];
				otherFront = 0;
				otherRear = other.segmentLengths[12];
				otherSpan = other.segmentLengths[other.frameOffset + 6] + other.segmentLengths[6 - other.frameOffset];
			}
			if (GameCanvas.rightLaneOf(GameCanvas.player.direction2, GameCanvas.player.direction) == other.lane) {
				otherX = (GameCanvas.columnCount[other.lane] + 10 - other.posOnTrack) * 2048 - other.heading3;
				otherY = -other.lateralPos - other.segmentLengths[other.frameOffset + 6];
				otherFront = other.segmentLengths[12];
				otherSpan = other.segmentLengths[other.frameOffset + 6] + other.segmentLengths[6 - other.frameOffset];
				otherRear = 0;
			}
			if (GameCanvas.oppositeLaneOf(GameCanvas.player.direction2, GameCanvas.player.direction) == other.lane) {
				otherX = other.lateralPos;
				otherY = (GameCanvas.columnCount[other.lane] + 10 - other.posOnTrack) * 2048 - other.heading3;
			}
			// Y spans overlap when one start lies inside the other span. For example, ownY 100,
			// otherY 50 and otherSpan 80 give 100-80 = 20 < 50, so they overlap.
			if (ownY >= otherY && ownY - otherSpan < otherY || ownY < otherY && ownSpan + ownY > otherY) {
				// Both units get code 6, always forced, scaled by this unit's segmentLengths[1] as
				// a percentage of the summed speeds. For example, speeds 300+200 with factor 40
				// give 200.
				int speedSum = other.speed + speed;
				// X overlap is checked from whichever side this unit lies on.
				if (ownX <= otherX && ownRear + ownX > otherX - otherFront) {
					other.drawBlock(6, segmentLengths[1] * speedSum / 100, true);
					drawBlock(6, speedSum * segmentLengths[1] / 100, true);
					return true;
				}
				if (ownX > otherX && otherX + otherRear > ownX - ownFront) {
					other.drawBlock(6, segmentLengths[1] * speedSum / 100, true);
					drawBlock(6, speedSum * segmentLengths[1] / 100, true);
					return true;
				}
			}
			return false;
		}
		// Same-lane path: the lanes must match, and homeX values may differ by at most 1 unless
		// forced.
		if (other.lane != lane || !force && GameCanvas.absValue(homeX - other.homeX) > 1) return false;
		short ownLength = segmentLengths[12];
		short otherLength = other.segmentLengths[12];
		int gap = other.compareDistance(this);
		int offset = distanceBetween(other.offsetX, other.baseHeading, offsetX, baseHeading);
		if (other.flipped) offset = -offset;
		// The net effect negates distanceBetween's result unless other is flipped.
		offset = -offset;
		// When forced, same-direction pairs need gap in [-6144, 0] and opposite pairs need gap in
		// [0, 6144]. Anything else is no contact.
		if (force && ((gap > 0 || gap < -6144) && direction == other.direction || (gap < 0 || gap > 6144) && direction != other.direction))
				return false;
		// Shifts a forced gap by one 6144 step toward zero. For example, -2000 becomes 4144.
		if (force && (gap < 0 && direction == other.direction || gap > 0 && direction != other.direction))
			if (gap < 0) gap += 6144;
			else gap -= 6144;
		int speedDiff = GameCanvas.absValue(other.speed - speed);
		// Side contact: offset lies within the other's length and so does gap. laneIndex order
		// decides which unit gets code 1 and which gets code 2.
		if (offset >= 0 && offset - otherLength < 0 && gap - otherLength < 0) {
			if (isAheadOf(other)) {
				// With force set, contact is only reported and neither unit reacts.
				if (force) return true;
				if (laneIndex < other.laneIndex) {
					other.drawBlock(1, segmentLengths[1] * speedDiff / 100, otherForced);
					drawBlock(2, other.segmentLengths[1] * speedDiff / 100, selfForced);
				} else {
					other.drawBlock(2, segmentLengths[1] * speedDiff / 100, otherForced);
					drawBlock(1, other.segmentLengths[1] * speedDiff / 100, selfForced);
				}
				flagCollision(this, other);
				// Only the first such touch by a mode-1 unit when barHeight is 7 acts here,
				// because flagLB blocks repeats. cachedScore is saved to altScore before being set
				// to 4.
				if (GameCanvas.barHeight == 7 && !GameCanvas.flagLB && isTouching && ownMode1 != 0) {
					GameCanvas.flagLA = true;
					GameCanvas.flagLB = true;
					GameCanvas.altScore = GameCanvas.cachedScore;
					GameCanvas.cachedScore = 4;
				}
				return true;
			}
		} else if (offset >= 0 && gap - otherLength < 0 && isAheadOf(other)) {
			if (force) return true;
			// Opposite directions count as head-on, using summed speeds and code 8. Otherwise the
			// rear impact uses the speed difference with codes 6 and 3.
			if (direction == (other.direction + 2) % 4) {
				int speedSum = other.speed + speed;
				// Pushes this unit out by the overlap. For example, otherLength 300 and gap 100
				// advance by 200.
				advance(otherLength - gap);
				other.drawBlock(8, segmentLengths[1] * speedSum / 100, otherForced);
				drawBlock(8, speedSum * other.segmentLengths[1] / 100, selfForced);
				flagCollision(this, other);
				return true;
			}
			advance(otherLength - gap);
			other.drawBlock(6, segmentLengths[1] * speedDiff / 100, otherForced);
			drawBlock(3, other.segmentLengths[1] * speedDiff / 100, selfForced);
			flagCollision(this, other);
			if (GameCanvas.barHeight == 7 && !GameCanvas.flagLB && isTouching && ownMode1 != 0) {
				GameCanvas.flagLA = true;
				GameCanvas.flagLB = true;
				GameCanvas.altScore = GameCanvas.cachedScore;
				GameCanvas.cachedScore = 4;
			}
			return true;
		}
		// Mirror of the cases above for negative offsets, bounded by this unit's own length.
		if (offset <= 0 && offset > -ownLength && gap > -ownLength) {
			if (isAheadOf(other)) {
				if (force) return true;
				if (laneIndex < other.laneIndex) {
					other.drawBlock(1, segmentLengths[1] * speedDiff / 100, otherForced);
					drawBlock(2, other.segmentLengths[1] * speedDiff / 100, selfForced);
				} else {
					other.drawBlock(2, segmentLengths[1] * speedDiff / 100, otherForced);
					drawBlock(1, other.segmentLengths[1] * speedDiff / 100, selfForced);
				}
				flagCollision(this, other);
				if (GameCanvas.barHeight == 7 && !GameCanvas.flagLB && isTouching && ownMode1 != 0) {
					GameCanvas.flagLA = true;
					GameCanvas.flagLB = true;
					GameCanvas.altScore = GameCanvas.cachedScore;
					GameCanvas.cachedScore = 4;
				}
				return true;
			}
		} else if (offset <= 0 && gap > -ownLength && isAheadOf(other)) {
			if (force) return true;
			// For example, gap -100 and ownLength 300 advance by -200.
			advance(-gap - ownLength);
			other.drawBlock(3, segmentLengths[1] * speedDiff / 100, otherForced);
			drawBlock(6, other.segmentLengths[1] * speedDiff / 100, selfForced);
			flagCollision(this, other);
			if (GameCanvas.barHeight == 7 && !GameCanvas.flagLB && isTouching && ownMode1 != 0) {
				GameCanvas.flagLA = true;
				GameCanvas.flagLB = true;
				GameCanvas.altScore = GameCanvas.cachedScore;
				GameCanvas.cachedScore = 4;
			}
			return true;
		}
		// No branch matched, so the touch mark set earlier is cleared.
		isTouching = false;
		return false;
	}

	/**
	 * Drops the segment table. Any later collide on this unit would index a null array.
	 */
	final void release() {
		segmentLengths = null;
		GameCanvas.collectGarbage();
	}

	final void update2(int delta) {
		// Nothing runs until the countdown has gone below zero.
		if (GameCanvas.countdown < 0)
			if (busy) {
				if (cooldown > delta) cooldown -= delta;
				else {
					cooldown = 0;
					active2 = false;
				}
				if (aiMode == 0) {
					// Speed decays toward zero by a blend of delta*3>>1, clamped to 0..FIXED_ONE.
					// For example, delta 20 gives 30.
					speed += GameCanvas.toPixel(GameCanvas.minOf(GameCanvas.maxOf(delta * 3 >> 1, 0), GameCanvas.FIXED_ONE) * (0 - speed));
					// Once a mode-0 unit is slow, uncrashed, off cooldown and no event or flagLB
					// is active, the music switch fires.
					if (!GameCanvas.eventActive && speed < 11377 && crashTimer == 0 && cooldown == 0 && !GameCanvas.flagLB) {
						GameCanvas.lastBallType = GameConfig.lastBallType;
						GameCanvas.setMusic(83, 84);
					}
				}
				// When the player's compareDistance to this unit drops below -2048, the unit
				// leaves the busy state for good.
				if (GameCanvas.player.compareDistance(this) < -2048) {
					active2 = false;
					busy = false;
				}
			} else if (cooldown > 0) {
				cooldown -= delta;
				if (cooldown <= 0) {
					active2 = false;
					if (aiMode != 0) driftState = 0;
				}
			}
	}

	// Reverses the track data of this unit's lane in place.
	final void resetMoveCounter() {
		// Every table is copied before writing, because column i is filled from column count-i-1
		// and an in-place write would overwrite data still to be read.
		short count = GameCanvas.columnCount[lane];
		short[] oldDepth = new short[count];
		short[] oldData = new short[count];
		short[] oldCollision = new short[count];
		short[][] oldFill = new short[count][];
		short[][] oldEnd = new short[count][];
		short[] oldTiles = new short[count];
		// Toggled on each call, so two calls restore the flag, and the XOR and negation below
		// likewise undo themselves.
		GameCanvas.groupFlagged[lane] = !GameCanvas.groupFlagged[lane];
		for (int i = 0; i < count; i++) {
			oldDepth[i] = (short) GameCanvas.depthDelta[GameCanvas.columnOffsets[lane] + i];
			oldData[i] = (short) GameCanvas.dataBytes[GameCanvas.columnOffsets[lane] + i];
			oldCollision[i] = (short) GameCanvas.collisionMap[GameCanvas.columnOffsets[lane] + i];
			oldFill[i] = new short[GameCanvas.fillShapes[lane][i].length];
			System.arraycopy(GameCanvas.fillShapes[lane][i], 0, oldFill[i], 0, oldFill[i].length);
			oldEnd[i] = new short[GameCanvas.endFrames[lane][i].length];
			System.arraycopy(GameCanvas.endFrames[lane][i], 0, oldEnd[i], 0, oldEnd[i].length);
			oldTiles[i] = (short) GameCanvas.entityTiles[lane][i];
		}
		// collisionMap2 rows are offset by 10. XOR 0x800 flips that one bit.
		for (int i = 10; i < count + 10; i++)
			GameCanvas.collisionMap2[lane][i] = (short) (GameCanvas.collisionMap2[lane][i] ^ 0x800);
		for (int i = 0; i < count; i++) {
			// Reversed and negated. With count 3, i=0 takes old entry 2 with its sign flipped.
			GameCanvas.depthDelta[GameCanvas.columnOffsets[lane] + i] = (byte) -oldDepth[count - i - 1];
			GameCanvas.dataBytes[GameCanvas.columnOffsets[lane] + i] = (byte) -oldData[count - i - 1];
			short bits = oldCollision[count - i - 1];
			// Low bits 1 and 2 swap while 0 and 3 stay, and bits 2-3 trade places with bits 4-5.
			// For example, 0x06 becomes 0x11.
			int low = bits & 0x3;
			if (low == 1) low = 2;
			else if (low == 2) low = 1;
			GameCanvas.collisionMap[GameCanvas.columnOffsets[lane] + i] = (byte) ((bits & 0xc) << 2 | (bits & 0x30) >> 2 | low);
			// Fresh arrays, so the saved copies stay untouched while being read.
			GameCanvas.fillShapes[lane][i] = new short[oldFill[count - i - 1].length];
			for (int k = 0; k < oldFill[count - i - 1].length; k++)
				GameCanvas.fillShapes[lane][i][k] = (short) (oldFill[count - i - 1][k] ^ 0x800);
			GameCanvas.endFrames[lane][i] = new short[oldEnd[count - i - 1].length];
			for (int k = 0; k < oldEnd[count - i - 1].length; k++)
				GameCanvas.endFrames[lane][i][k] = (short) (oldEnd[count - i - 1][k] ^ 0x800);
			short tile = oldTiles[count - i - 1];
			GameCanvas.entityTiles[lane][i] = (byte) (tile & 0xfc | (tile & 0x1) << 1 | (tile & 0x2) >> 1);
			GameCanvas.entityTiles[lane][i] = (byte) tile;
		}
	}

	/**
	 * Clears controlMode and nothing else.
	 */
	public final void resetPendingEvent() {
		controlMode = 0;
	}
}
