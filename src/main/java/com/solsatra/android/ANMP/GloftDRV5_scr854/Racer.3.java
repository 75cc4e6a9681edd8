package com.solsatra.android.ANMP.GloftDRV5_scr854;

// One racer on the track: speed and lateral movement, jumps, the race end
// checks and the lane path leading towards another racer.
final class Racer implements GameConstants {
	private static int stuckTime = 0;
	private static int[] effectTimers = new int[5];
	private static int popupTimer = 0;
	private static int popupIndex = 0;

	private void startMode(boolean drift, boolean boost, boolean reset) {
		boolean bonusAwarded = false;
		if(this.bonusTimer > 0) {
			if(this.kind2 == 1) {
				Game.bonus |= 0x10;
				Game.controlFlags |= 4;
			} else if(this.kind2 == 3) {
				Game.bonus |= 0x40;
				Game.controlFlags |= 16;
			} else if(this.kind2 != 2) {
				Game.bonus |= 8;
				Game.controlFlags |= 2;
			} else {
				Game.controlFlags |= 2;
			}
		}

		// Only kind2 1 with a running bonus timer queues the action, and it counts as distance in
		// mode 4.
		if(this.bonusTimer > 0 && this.kind2 == 1) {
			bonusAwarded = true;
			Game.queueAction(115);
			if(Game.mode == 4) {
				Game.distanceDriven++;
			}
		}

		this.jumping = drift;
		this.bonusPending = true;
		this.bonusDone = reset;
		this.flagSum = 0;
		if(this.jumping) {
			this.flagSum += GameConstants.totalCooldown;
		}

		// bonusPending was just set to true, so jumpDelay is always part of flagSum.
		if(this.bonusPending) {
			this.flagSum += GameConstants.jumpDelay;
		}

		if(this.bonusDone) {
			this.flagSum += GameConstants.respawnInterval;
		}

		if(Game.cameraOffset == 115 || bonusAwarded && !Game.boostFlag) {
			Game.inTunnel = true;
			Game.cameraOffset2 = 0;
			Game.loadDone = true;
			// The banner is twice flagSum.
			Game.banner = this.flagSum << 1;
		}

		if(this.posX < Game.player.posX) {
			this.sideDirection = -1;
		} else {
			this.sideDirection = 1;
		}

		this.dirState = 1;
		this.drifting = true;
	}

	private static boolean drawScaled(SpriteSheetRenderer sprite, int animIndex, int x, int y, int progress, int total) {
		int frameCount = sprite.getAnimFlag(animIndex);
		// With progress running up to total, the frame index runs 0..frameCount-1. It returns true
		// once progress has reached the end. total must not be zero.
		int frameIndex = (progress * frameCount) / total;
		boolean clamped = false;
		if(frameIndex > frameCount - 1) {
			frameIndex = frameCount - 1;
			clamped = true;
		}

		sprite.drawFrameAlpha(GameLoop.graphics, animIndex, frameIndex, x, y, 0);
		return clamped;
	}

	private boolean isAtTarget() {
		return Game.activeSlot2 == this.trackIndex && this.cellY == Game.clipX2;
	}

	private static boolean updateRaceStatus() {
		// Returns false, with nothing changed, only when there is no cell limit, the start delay
		// is still running, or the mode is 18. Every other path reports true even if no result was
		// set.
		if(Game.cellData[Game.levelIndex] <= 0 || Game.startTime > 0L) {
			return false;
		}

		if(Game.mode == 18) {
			return false;
		}

		if(Game.mode == 2) {
			// In mode 2 the time limits are stored in thousands of hitCounter units, and a lower
			// time gives a better eventCode (1 best, 3 lowest pass). Modes 4 and 5 instead need
			// values at or above each threshold.
			if(Game.unlockFlags[Game.slot] == 0 && Game.isFinished2 && Game.hitCounter <= Game.checkpointTimes[2][Game.levelIndex] * 1000) {
				Game.eventCode = 3;
				if(Game.hitCounter < Game.checkpointTimes[0][Game.levelIndex] * 1000) {
					Game.eventCode = 1;
				} else if(Game.hitCounter < Game.checkpointTimes[1][Game.levelIndex] * 1000) {
					Game.eventCode = 2;
				}

				Game.endFlag = false;
				Game.isFinished2 = true;
				Game.altLevelValue = Game.eventCode;
			} else if(Game.hitCounter > Game.cellData[Game.levelIndex] * 1000) {
				Game.endFlag = true;
				Game.isFinished2 = true;
				Game.eventCode = 4;
				Game.altLevelValue = Game.eventCode;
				Game.isPausedFlag = true;
			}
		} else if(Game.mode == 4 && Game.distanceDriven >= Game.checkpointTimes[2][Game.levelIndex]) {
			Game.eventCode = 3;
			if(Game.distanceDriven >= Game.checkpointTimes[0][Game.levelIndex]) {
				Game.eventCode = 1;
			} else if(Game.distanceDriven >= Game.checkpointTimes[1][Game.levelIndex]) {
				Game.eventCode = 2;
			}

			Game.endFlag = false;
			Game.isFinished2 = true;
			Game.altLevelValue = Game.eventCode;
		} else if(Game.mode == 5 && Game.coinCount >= Game.checkpointTimes[2][Game.levelIndex]) {
			Game.eventCode = 3;
			if(Game.coinCount >= Game.checkpointTimes[0][Game.levelIndex]) {
				Game.eventCode = 1;
			} else if(Game.coinCount >= Game.checkpointTimes[1][Game.levelIndex]) {
				Game.eventCode = 2;
			}

			Game.endFlag = false;
			Game.isFinished2 = true;
			Game.altLevelValue = Game.eventCode;
		} else if(Game.mode == 19) {
			Game.endFlag = true;
			Game.isFinished2 = true;
			Game.altLevelValue = Game.eventCode;
			Game.isPausedFlag = true;
		} else if(Game.mode == 20) {
			if(Game.rankValue >= Game.carTimerLimit[Game.levelIndex]) {
				Game.endFlag = false;
				Game.isFinished2 = true;
				Game.eventCode = 1;
				Game.altLevelValue = Game.eventCode;
			}
		} else {
			Game.altLevelValue = Game.eventCode;
			Game.eventCode = 4;
		}

		return true;
	}

	private static boolean checkRaceEnd() {
		if(Game.endFlag) {
			return true;
		}

		if(Game.mode == 4) {
			if(Game.distanceDriven < Game.checkpointTimes[2][Game.levelIndex]) {
				Game.altLevelValue = 4;
				Game.eventCode = 4;
				return true;
			}

			Game.eventCode = 3;
			if(Game.distanceDriven >= Game.checkpointTimes[0][Game.levelIndex]) {
				Game.eventCode = 1;
			} else if(Game.distanceDriven >= Game.checkpointTimes[1][Game.levelIndex]) {
				Game.eventCode = 2;
			}

			Game.altLevelValue = Game.eventCode;
		} else if(Game.mode == 5) {
			if(Game.coinCount < Game.checkpointTimes[2][Game.levelIndex]) {
				Game.altLevelValue = Game.eventCode;
				Game.isFinished2 = true;
				Game.endFlag = true;
				return true;
			}
		} else if(Game.mode == 2) {
			if(Game.cellData[Game.levelIndex] > 0) {
				if(Game.unlockFlags[Game.slot] == 0 && Game.isFinished2 && Game.hitCounter <= Game.checkpointTimes[2][Game.levelIndex] * 1000) {
					Game.eventCode = 3;
					if(Game.hitCounter < Game.checkpointTimes[0][Game.levelIndex] * 1000) {
						Game.eventCode = 1;
					} else if(Game.hitCounter < Game.checkpointTimes[1][Game.levelIndex] * 1000) {
						Game.eventCode = 2;
					}

					Game.endFlag = false;
					Game.altLevelValue = Game.eventCode;
				} else if(Game.hitCounter > Game.cellData[Game.levelIndex] * 1000) {
					Game.endFlag = true;
					Game.isFinished2 = true;
					Game.eventCode = 4;
					Game.altLevelValue = Game.eventCode;
					Game.isPausedFlag = true;
					return true;
				}
			}
		} else {
			if(Game.mode == 18) {
				if(Game.actors[0].state != 2) {
					Game.altLevelValue = Game.eventCode;
					Game.eventCode = 4;
					return true;
				}

				return false;
			}

			if(Game.mode == 7) {
				if(Game.startTimeMs >= Timings.crossfadeMs) {
					Game.endFlag = true;
					Game.isFinished2 = true;
					Game.altLevelValue = Game.eventCode;
					Game.eventCode = 4;
					return true;
				}
			} else if(Game.mode == 16) {
				if(Game.startTimeMs >= Timings.fadeOutMs) {
					Game.endFlag = true;
					Game.isFinished2 = true;
					Game.altLevelValue = Game.eventCode;
					Game.eventCode = 4;
					return true;
				}
			} else if(Game.mode == 17) {
				if(Game.hitCounter > Game.cellData[Game.levelIndex] * 1000) {
					Game.endFlag = true;
					Game.isFinished2 = true;
					Game.eventCode = 4;
					Game.altLevelValue = Game.eventCode;
					Game.isPausedFlag = true;
					return true;
				}

				if(Game.fillLevel == 100) {
					Game.endFlag = true;
					Game.isFinished2 = true;
					Game.eventCode = 4;
					Game.altLevelValue = Game.eventCode;
					return true;
				}
			} else if(Game.mode == 6) {
				// Mode 6 ends the race both below the level's limit and at exactly zero.
				if(Game.cameraY2 < Game.carTimerLimit[Game.levelIndex]) {
					return true;
				}

				if(Game.cameraY2 == 0) {
					return true;
				}
			} else if(Game.mode == 20) {
				if(Game.rankValue < Game.carTimerLimit[Game.levelIndex] || !Game.isFinished2) {
					return true;
				}

				Game.endFlag = false;
			} else if(Game.mode == 21) {
				return true;
			}
		}

		// Any mode that reaches this point fails when its eventCode exceeds the level limit, and
		// the code reached is kept in altLevelValue.
		if(Game.eventCode > Game.limits[Game.levelIndex]) {
			Game.altLevelValue = Game.eventCode;
			Game.eventCode = 4;
			return true;
		} else {
			return false;
		}
	}

	private void updatePhysics(int dt) {
		if(this.kind2 != 0 && this.speed > 0 && this.targetSpeed != 0) {
			// The lane shift moves angleA two units toward zero. If that crosses zero, the
			// overshoot is taken back out of angle and both side angles are zeroed. The second
			// branch then sees angleA == 0 and does nothing.
			if(this.angleA != 0 && !this.atJunction) {
				if(this.angleA > 0) {
					this.shiftLane(-2);
					if(this.angleA < 0) {
						this.angle -= this.angleA;
						this.angleA = 0;
						this.angleB = 0;
					}
				}

				if(this.angleA < 0) {
					this.shiftLane(2);
					if(this.angleA > 0) {
						this.angle -= this.angleA;
						this.angleA = 0;
						this.angleB = 0;
					}
				}
			}
		}

		this.pendingTurn = this.posX;
		this.baseY2 = this.posY;
		this.currentRow = this.trackPos;
		if(this.actionPhase == 1) {
			if(this.speed > this.targetSpeed) {
				this.speed -= GameLoop.roundFixed(this.accelRate * dt);
			}

			if(this.kind2 != 0 && this.speed < 0) {
				this.speed = 0;
			}

			if(this.speed < this.targetSpeed) {
				// The blend factor is clamped to [0, FIXED_ONE], so each step closes at most the
				// whole remaining gap and never overshoots the target.
				this.speed += GameLoop.roundFixed(GameLoop.minInt(GameLoop.maxInt(GameLoop.scaleLong(dt, this.lastLaneDelta), 0), GameLoop.FIXED_ONE) * (this.targetSpeed - this.speed));
			}
		} else if(!this.hitThisFrame || this.targetSpeed < this.speed) {
			int smoothing = this.lastLaneDelta;
			if(this.targetSpeed >= this.speed && this.speed >= 0 && this.kind2 != 2 && this.kind2 != 3) {
				if(this.bandIndex > 0) {
					int bandStart = this.attackStats[this.bandIndex - 1];
					int bandMiddle = (this.targetSpeed - bandStart) / 2 + bandStart;
					int margin;
					if(this.bandIndex == 0) {
						margin = GameLoop.toFixed(1);
					} else {
						margin = this.attackStats[this.bandIndex];
						if(this.bandIndex == 1) {
							margin -= this.attackStats[this.bandIndex - 1];
						} else {
							margin -= this.attackStats[this.bandIndex - 1] - (this.attackStats[this.bandIndex - 1] - this.attackStats[this.bandIndex - 2]) / 2;
						}

						// The margin is 10% of the band width. For example, bands at 200 and 300
						// with bandIndex 1 give (300 - 200) * 10 / 100 = 10.
						margin = margin * 10 / 100;
					}

					if(this.speed >= this.targetSpeed - margin) {
						this.speed += GameLoop.roundFixed(GameLoop.minInt(GameLoop.maxInt(GameLoop.scaleLong(dt, smoothing), 0), GameLoop.FIXED_ONE) * (this.targetSpeed - this.speed));
					} else {
						int deceleration = this.laneLimits[this.bandIndex];
						if(this.kind2 == 0 && this.trackPos >= 0 && this.trackPos < Game.circuitLength[this.trackIndex] && Game.floorData[Game.circuitStart[this.trackIndex] + this.trackPos] < 0) {
							// Removing a quarter of the divisor makes the speed change a third
							// faster. For example, 400 becomes 300.
							deceleration -= deceleration >> 2;
						}

						if(this.kind2 != 0 || Game.mode != 23 || !Game.endFlag && Game.bonusTimer == -1) {
							this.speed += (this.targetSpeed - bandStart - GameLoop.absInt(this.speed - bandMiddle)) * dt / deceleration;
						}
					}
				}
			} else {
				this.speed += GameLoop.roundFixed(GameLoop.minInt(GameLoop.maxInt(GameLoop.scaleLong(dt, smoothing), 0), GameLoop.FIXED_ONE) * (this.targetSpeed - this.speed));
			}
		}

		// Distance moved this step is speed times dt, scaled down. The next line removes (d / 5) *
		// 2, so 3/5 is kept: 100 becomes 60, and 7 becomes 5 because of integer division.
		this.savedDir = GameLoop.scaleLong(this.speed, dt) / (10 * GameLoop.FIXED_ONE / 2048);
		this.savedDir -= this.savedDir / 5 << 1;
		if(this.trackPos < Game.circuitLength[this.trackIndex] && this.trackPos >= 0) {
			if(Game.cameraMode < 0) {
				if(this.kind2 != 0 || this.actionCooldown <= 0) {
					if(this.kind2 == 0 && this.age == 0 && (Game.mirrored || Game.reversedFlag)) {
						this.posX += GameLoop.roundFixed(this.savedDir * GameLoop.sinFixed(-this.accel)) << 1;
					} else if(this.age == 0) {
						this.posX += GameLoop.roundFixed(this.savedDir * GameLoop.sinFixed(-this.accel + Game.dataBytes[Game.circuitStart[this.trackIndex] + this.trackPos]));
					} else {
						this.posX += GameLoop.roundFixed((this.savedDir >> 1) * GameLoop.sinFixed(-this.accel + Game.dataBytes[Game.circuitStart[this.trackIndex] + this.trackPos]));
					}
				}
			} else if(this.age == 0) {
				this.posX += GameLoop.roundFixed(this.savedDir * GameLoop.sinFixed(-this.accel));
			} else {
				this.posX += GameLoop.roundFixed((this.savedDir >> 1) * GameLoop.sinFixed(-this.accel));
			}

			if(this.age >= 0) {
				this.advance2(this.savedDir);
			}
		} else {
			if(this.kind2 != 0 || this.actionCooldown <= 0) {
				if(this.facing != Game.player.facing && (this.trackPos >= 0 || this.trackIndex == Game.player.trackIndex)) {
					if(this.age == 0) {
						this.posX += GameLoop.roundFixed(this.savedDir * GameLoop.sinFixed(this.accel));
					} else {
						this.posX += GameLoop.roundFixed((this.savedDir >> 1) * GameLoop.sinFixed(this.accel));
					}
				} else if(this.kind2 != 0 || !this.finished) {
					if(this.age == 0) {
						this.posX += GameLoop.roundFixed(this.savedDir * GameLoop.sinFixed(-this.accel));
					} else {
						this.posX += GameLoop.roundFixed((this.savedDir >> 1) * GameLoop.sinFixed(-this.accel));
					}
				}
			}

			this.advance2(this.savedDir);
		}

		this.fell = false;
		// While the racer is below ground over a passable cell, only the player keeps falling, and
		// the fade starts once age drops under -2000.
		if(this.age <= 0) {
			if(Game.isPassable2(this.trackIndex, this.trackPos) && this.kind2 == 0) {
				this.age += GameLoop.roundFixed(GameLoop.roundFixed(this.gravity) * dt);
				this.gravity -= dt * 2200;
				if(this.age < -2000) {
					Game.fadeAlpha = Timings.delayC;
					Game.setFocus(83, 84);
				}
			}
		} else {
			this.age += GameLoop.roundFixed(GameLoop.roundFixed(this.gravity) * dt);
			if(this.age > this.peakSpeed) {
				this.peakSpeed = this.age;
			}

			this.gravity -= dt * 2200;
			if(this.age <= 0 && (this.kind2 != 0 || !Game.isPassable2(this.trackIndex, this.trackPos))) {
				// landed: bounce back up when falling fast enough
				this.fell = true;
				// A drifting racer keeps a quarter of the upward speed and any other racer keeps a
				// third. For example, -1200 * FIXED_ONE becomes 300 * FIXED_ONE while drifting and
				// 400 * FIXED_ONE otherwise. At or above -900 * FIXED_ONE the racer stops on the
				// ground.
				if(this.drifting && this.speed > 0 && this.gravity < -900 * GameLoop.FIXED_ONE) {
					this.gravity = -this.gravity >> 2;
					this.age = 1;
				} else if(this.gravity < -900 * GameLoop.FIXED_ONE) {
					this.gravity = -(this.gravity / 3);
					this.age = 1;
				} else {
					this.gravity = 0;
					this.age = 0;
				}
			}
		}

		this.stunTimer = 0;
		this.contactSide = 0;
		// An edge that is partly past the track border gives stunTimer 1 and a wholly past edge
		// gives 2. The right side is checked last, so it wins when both sides are out.
		int leftEdge = this.posX - this.segmentLengths[this.frameIndex + 6];
		int rightEdge = this.posX + this.segmentLengths[6 - this.frameIndex];
		int trackLeft = this.getTrackX();
		if(leftEdge < trackLeft) {
			this.contactSide = 1;
			if(rightEdge < trackLeft) {
				this.stunTimer = 2;
			} else {
				this.stunTimer = 1;
			}
		}

		int trackRight = this.surfaceY();
		if(rightEdge > trackRight) {
			this.contactSide = 2;
			if(leftEdge > trackRight) {
				this.stunTimer = 2;
			} else {
				this.stunTimer = 1;
			}
		}

		if(this.kind2 == 0) {
			this.hitTimer = this.angleA - Game.baseAngle;
			this.accel = this.angleB - Game.baseAngle;
		} else {
			this.hitTimer = this.angleA;
			this.accel = this.angleB;
		}

		if(this.kind2 == 0) {
			Game.updateProjection();
			if(this.facingBack) {
				this.cellX = Game.flipCoord(this.posY);
				this.cellY = Game.segmentRemaining(this.trackIndex, this.trackPos);
				this.homeY = Game.flipCoord(this.baseY2);
				this.lastColumn = Game.segmentRemaining(this.trackIndex, this.currentRow);
			} else {
				this.cellX = this.posY;
				this.cellY = this.trackPos;
				this.homeY = this.baseY2;
				this.lastColumn = this.currentRow;
			}
		}

		// Because of short-circuiting, stuckTime only grows while the rounded speed equals the
		// target in the top band. Any difference, or passing the threshold, resets it to zero.
		if(this.kind2 == 0 && (GameLoop.roundFixed(this.speed) != GameLoop.roundFixed(this.targetSpeed) || this.bandIndex != this.attackStats.length - 1 || (stuckTime += dt) > GameLoop.toFixed(3000) / 1000)) {
			stuckTime = 0;
		}

	}

	private void shiftLane(int delta) {
		this.angleA += delta;
		this.angle += delta;
		this.angleB += delta;
	}

	private int surfaceY() {
		int pos = this.trackPos;
		if(this.trackPos < 0) {
			pos = 0;
		}

		if(this.trackPos > Game.circuitLength[this.trackIndex] - 1) {
			pos = Game.circuitLength[this.trackIndex] - 1;
		}

		// Bits 4 and 5 of the column byte give a level from 0 to 3, and each level lowers the edge
		// by beatTicks. The clamp above keeps positions before or past the circuit on its first or
		// last cell.
		int level = (Game.columnData[pos + Game.circuitStart[this.trackIndex]] >> 4) & 3;
		return Game.baseX - level * Game.beatTicks;
	}

	private int effectiveBaseSpeed() {
		// Only kind2 1 in mode 3 uses a fixed 100. Every other case uses baseSpeed.
		return this.kind2 == 1 ? Game.mode == 3 ? 100 : this.baseSpeed : this.baseSpeed;
	}

	private boolean onRightSlope() {
		return this.speed > Game.getDisplayDistance(80) && this.age == 0 && this.trackPos >= 0 && this.trackPos < Game.circuitLength[this.trackIndex] && Game.dataBytes[Game.circuitStart[this.trackIndex] + this.trackPos] > 17;
	}

	private boolean onLeftSlope() {
		return this.speed > Game.getDisplayDistance(80) && this.age == 0 && this.trackPos >= 0 && this.trackPos < Game.circuitLength[this.trackIndex] && Game.dataBytes[Game.circuitStart[this.trackIndex] + this.trackPos] < -17;
	}

	private boolean canTurnRight() {
		// These turns are only allowed past the end of the segment, because trackPos must exceed
		// circuit length plus 6, and only when the player's heading has no connection in that
		// neighbouring direction.
		return this.speed > Game.getDisplayDistance(70) && this.age == 0 && !Game.hasConnection(Game.player.heading, (Game.player.facing + 3) % 4) && this.trackPos > Game.circuitLength[this.trackIndex] + 10 - 4;
	}

	private boolean canTurnLeft() {
		return this.speed > Game.getDisplayDistance(70) && this.age == 0 && !Game.hasConnection(Game.player.heading, (Game.player.facing + 1) % 4) && this.trackPos > Game.circuitLength[this.trackIndex] + 10 - 4;
	}

	private static void linkPaths(Racer racer, Racer target) {
		if(target.trackIndex != 255 && target.trackIndex >= 0) {
			int fromTrack = racer.trackIndex;
			int fromPos = racer.cellY;
			int fromLength = Game.circuitLength[fromTrack] + 20;
			int toTrack = target.trackIndex;
			int toPos = target.cellY;
			int toLength = Game.circuitLength[toTrack] + 20;
			// On the same track the path is exit, track, exit. The exit is chosen by whether the
			// racer's position, measured in its own direction, lies before the target's.
			if(fromTrack == toTrack) {
				int ownPos;
				if(racer.facingBack) {
					ownPos = Game.circuitLength[fromTrack] - 1 - fromPos;
				} else {
					ownPos = fromPos;
				}
				if(ownPos < toPos) {
					racer.pathLanes[0] = getOrientationExit(Game.edgeIdsA[fromTrack], fromTrack);
				} else {
					racer.pathLanes[0] = getOrientationExit(Game.backTiles[fromTrack], fromTrack);
				}

				racer.pathLanes[1] = fromTrack;
				racer.pathLanes[2] = racer.pathLanes[0];
				racer.pathLength = 3;
			} else {
				byte fromEdgeA = Game.edgeIdsA[fromTrack];
				byte fromEdgeB = Game.backTiles[fromTrack];
				byte toEdgeA = Game.edgeIdsA[toTrack];
				byte toEdgeB = Game.backTiles[toTrack];
				int exitA = (getOrientationExit(fromEdgeA, fromTrack) + 2) % 4;
				int exitB = (getOrientationExit(fromEdgeB, fromTrack) + 2) % 4;
				int entryA = getOrientationExit(toEdgeA, toTrack);
				int entryB = getOrientationExit(toEdgeB, toTrack);
				int[] pathAA = Game.getPath(fromEdgeA, toEdgeA);
				int[] pathAB = Game.getPath(fromEdgeA, toEdgeB);
				int[] pathBA = Game.getPath(fromEdgeB, toEdgeA);
				int[] pathBB = Game.getPath(fromEdgeB, toEdgeB);
				// The 10 cell offset matches fromLength and toLength, which are both circuit
				// length plus 20, so fromRest and toRest count the cells still ahead on each
				// track.
				fromPos += 10;
				int fromRest = fromLength - 1 - fromPos;
				toPos += 10;
				int toRest = toLength - 1 - toPos;
				int costAA = Game.sumWeights(pathAA) + fromPos + toPos;
				int costAB = fromPos + Game.sumWeights(pathAB) + toRest;
				int costBA = toPos + (Game.sumWeights(pathBA) + fromRest);
				int costBB = fromRest + Game.sumWeights(pathBB) + toRest;
				// keep the cheapest of the four edge pairings; the choice ends up
				// in pathBB, exitB and entryA
				boolean reverse = fromEdgeA > toEdgeA;
				int bestEntry;
				if(costAA > costAB) {
					reverse = fromEdgeA > toEdgeB;
					bestEntry = entryB;
				} else {
					pathAB = pathAA;
					bestEntry = entryA;
					costAB = costAA;
				}

				if(costAB > costBA) {
					exitA = exitB;
					reverse = fromEdgeB > toEdgeA;
				} else {
					costBA = costAB;
					entryA = bestEntry;
					pathBA = pathAB;
				}

				if(costBA > costBB) {
					reverse = fromEdgeB > toEdgeB;
					entryA = entryB;
				} else {
					pathBB = pathBA;
					exitB = exitA;
				}

				racer.pathLanes[0] = exitB;
				racer.pathLanes[1] = fromTrack;
				int count = 2;
				if(pathBB != null) {
					// The reverse flag comes from comparing the ids of the chosen edges and
					// decides which way the path array is walked. Consecutive duplicates are
					// skipped, so a lane equal to the one before it is written only once.
					if(reverse) {
						for(int index = pathBB.length - 1; index >= 0; index--) {
							if(racer.pathLanes[count - 1] != pathBB[index]) {
								racer.pathLanes[count] = pathBB[index];
								count++;
							}
						}
					} else {
						for(int index = 0; index < pathBB.length; index++) {
							if(racer.pathLanes[count - 1] != pathBB[index]) {
								racer.pathLanes[count] = pathBB[index];
								count++;
							}
						}
					}
				}

				// The result is exit, start track, deduplicated path, target track, entry.
				// pathLength counts all of them. pathLanes holds 100 entries, so a longer path
				// would overrun it.
				racer.pathLanes[count] = toTrack;
				racer.pathLanes[count + 1] = entryA;
				racer.pathLength = count + 2;
			}
		}
	}

	private void clearBoostFlags() {
		if(Game.mirrored || Game.reversedFlag) {
			Game.mirrored = false;
			Game.reversedFlag = false;
			if(this.kind2 == 0) {
				Game.addDelta(7, 1);
			}
		}
	}

	private void resetAi() {
		this.trackKind = -1;
		this.aiPhase = 0;
		this.aiLimit = 100;
	}

	private void reverseDirection() {
		// (facing + 2) % 4 is the opposite of the four directions. Position and cell are remapped
		// so the racer keeps its place on the segment seen from the other end.
		this.facing = (this.facing + 2) % 4;
		this.facingBack = !this.facingBack;
		this.heading = this.facingBack ? Game.edgeIdsA[this.trackIndex] : Game.backTiles[this.trackIndex];
		this.trackPos = Game.segmentRemaining(this.trackIndex, this.trackPos);
		this.posY = Game.flipCoord(this.posY);
		// Negative angles go up by 1024 and others go down, so the angle stays near zero.
		if(this.angle < 0) {
			this.angle += 1024;
		} else {
			this.angle -= 1024;
		}

	}

	static void clearStats() {
		// The loop bound 5 matches the length of effectTimers.
		for(int i = 0; i < 5; ++i) {
			effectTimers[i] = 0;
		}

		popupTimer = 0;
		popupIndex = 0;
	}

	private static boolean shouldSlowDown() {
		// In full screen, the sign of resultValue acts as a press when the opposite keys are not
		// held.
		boolean pressed = GameLoop.isKeyDown(3) || GameLoop.isKeyDown(10);
		if(Game.fullScreen && !GameLoop.isKeyDown(4) && !GameLoop.isKeyDown(12) && Game.resultValue < 0) {
			pressed = true;
		}

		return pressed;
	}

	private void copyFromLeader() {
		// The copy only happens while the player is within -9 .. length + 9 of its track.
		// Otherwise the racer is left unchanged.
		if(Game.player.trackPos > -9 && Game.player.trackPos < Game.circuitLength[Game.player.trackIndex] + 10 - 1) {
			this.trackIndex = Game.player.trackIndex;
			this.facing = Game.player.facing;
			if(this.facing != 0 && this.facing != 3) {
				this.heading = Game.backTiles[this.trackIndex];
			} else {
				this.heading = Game.edgeIdsA[this.trackIndex];
			}

			this.posY = Game.player.posY;
			this.baseY2 = this.posY;
			this.posX = 0;
			this.pendingTurn = this.posX;
			this.speed = Game.player.speed;
			this.targetSpeed = this.speed;
			int startTrack = this.trackIndex;
			int startFacing = this.facing;
			this.savedDir = 0;
			this.age = 0;
			this.hitThisFrame = false;
			this.actionCooldown = 0;
			this.drifting = false;
			this.boosting2 = false;
			this.braking = false;
			this.atJunction = false;
			this.initFacing(startFacing);
			this.accelRate = GameLoop.toFixed(45);
			this.lastLaneDelta = SoundEffects.scaleBy16(90, 8);
			this.heading = this.facingBack ? Game.edgeIdsA[startTrack] : Game.backTiles[startTrack];
			// trackPos must be set before advance2 moves it by -1500, and currentRow is taken
			// afterwards so the previous row matches the new place.
			this.trackPos = Game.player.trackPos;
			this.advance2(-1500);
			this.currentRow = this.trackPos;
			this.state = 2;
		}

	}

	private static boolean shouldSpeedUp() {
		boolean pressed = GameLoop.isKeyDown(4) || GameLoop.isKeyDown(12);
		if(Game.fullScreen && !GameLoop.isKeyDown(3) && !GameLoop.isKeyDown(10) && Game.resultValue > 0) {
			pressed = true;
		}

		return pressed;
	}

	int kind, state, baseSpeed;
	int[] attackStats;
	int[] laneLimits;
	short[] segmentLengths;
	int actionPhase, speed, lastLaneDelta, accelRate;
	boolean active, drifting;
	int accel, angleA, angle, angleB, targetSpeed;
	boolean facingBack, hitThisFrame;
	int frameIndex, currentRow, posX, pendingTurn, posY, cellX, cellY, lastColumn, trackPos, age;
	private int savedDir;
	private int trackKind;
	private int aiPhase;
	private int aiLimit;
	private int dirState;
	private int flagSum;
	private int sideDirection;
	private int hitTimer;
	private int baseY2;
	private int homeY;
	private int peakSpeed;
	private int gravity;
	private int stunTimer;
	private boolean atJunction;
	int contactSide, actionCooldown;
	private boolean fell;
	private boolean bonusPending;
	private boolean bonusDone;
	private boolean boosting2;
	int bandIndex;
	private boolean jumping;
	private boolean braking;
	int trackIndex, facing, heading;
	int bonusTimer = 0;
	boolean finished = false;
	private int pathLength = 0;
	private int[] pathLanes = new int[100];
	int kind2;

}
