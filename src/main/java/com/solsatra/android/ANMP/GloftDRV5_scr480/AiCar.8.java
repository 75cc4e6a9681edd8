/*
 * AiCar holds one car's driving state and draws it: speed and gears, track segment and distance,
 * lateral position, angles, altitude and jump physics. update is the per-frame step: it
 * straightens a steering AI car, moves speed toward targetSpeed, turns speed into a movement step
 * that advances distance and calls moveBy, integrates altitude, then refreshes angles and, for
 * type 0, the camera and display coordinates. render draws the car through drawBody, and drawCar
 * picks a sprite frame from the car's angle to the view; both place particles at sprite frame
 * markers filtered by effectMarkers flag bits. The static flash, shake, puff and topSpeedTimer
 * fields are shared by every instance.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

final class AiCar implements SpeedConstants {
	/**
	 * Static, so one value is shared by all cars; render adds bodyOffsetY to y for the body and
	 * passes it to drawEffects.
	 */
	static int bodyOffsetY;
	static int shakeOffset;
	/**
	 * While flashTimer is positive, render draws flash frame flashFrame of sprite flashSpriteIndex
	 * at x + flashOffsetX, with progress FLASH_LENGTH - flashTimer out of FLASH_LENGTH.
	 */
	static int flashTimer;
	static int flashSpriteIndex;
	static int flashFrame;
	static int flashOffsetX;
	/**
	 * Grows by delta in update while the type-0 car holds its target speed in its last gear, and
	 * returns to 0 once it passes toFixed(3000) / 1000.
	 */
	static int topSpeedTimer = 0;
	// extra draw flags for each car sprite frame
	static final int[] frameFlags = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 2, 3};
	/**
	 * Five puff slots shared by all cars; a slot is live while its timer is positive, and
	 * drawEffects turns elapsed / duration into a fixed-point progress for its zoom and rise.
	 */
	static int[] puffTimers = new int[5];
	static int[] puffDurations = new int[5];
	static int[] puffX = new int[5];
	static int[] puffY = new int[5];
	int carIndex;
	/**
	 * gearSpeeds[gear] is the top of the current gear and gearSpeeds[gear - 1] its start;
	 * gearAccelerations[gear] divides the gear-curve speed gain, so a larger value accelerates
	 * more slowly.
	 */
	int[] gearSpeeds;
	int[] gearAccelerations;
	/**
	 * Values 0 to 5 are tested: 1 brakes or eases toward targetSpeed, 1 and 3 spawn marker
	 * particles in drawCar, and 4 or 5 pick particle palette 1 or 2.
	 */
	int driveState;
	int speed;
	int targetSpeed;
	int moveStep;
	int steerOffset;
	int trackId;
	int orientation;
	boolean flipped;
	boolean steeringLocked;
	int entrySegment;
	int accelFactor;
	int brakeRate;
	int effectScale;
	int currentSlope;
	int verticalSpeed;
	boolean justLanded;
	boolean holdSpeed;
	int waitTimer;
	boolean wrecked;
	int relativeSteerAngle;
	int relativeHeadingAngle;
	int steerAngle;
	int baseAngle;
	int headingAngle;
	int segmentIndex;
	int previousSegment;
	int distance;
	int previousDistance;
	int lateralPos;
	int previousLateralPos;
	int displayLateral;
	int displaySegment;
	int displayPrevLateral;
	int displayPrevSegment;
	/**
	 * 0 on the ground, positive in the air, negative only while the type-0 car falls into a hole.
	 */
	int altitude;
	int maxAltitude;
	int screenX;
	int screenY;
	public boolean showWreck;
	public boolean flipSprite;
	public byte rideState;
	int boostCounter;
	boolean boosted;
	int gear;
	int spriteAlpha = 0;
	boolean holdPosition = false;
	/**
	 * 0 is the only type that moves the camera, sets GameScene.playerEntrySegment and can fall
	 * into holes; types 2 and 3 skip the gear curve, and type 3 skips marker particles in drawCar.
	 */
	int type;

	void render(int x, int y, int frame) {
		boolean noShake = false;
		// renderTime first holds the start time and is replaced at the end with the milliseconds
		// this call took.
		GameScene.renderTime = System.currentTimeMillis();
		if (flashTimer > 0) {
			drawFlash(GameScene.sprites[flashSpriteIndex], flashFrame, flashOffsetX + x, y, 0,
					SpeedConstants.FLASH_LENGTH - flashTimer, SpeedConstants.FLASH_LENGTH);
		}
		int bodyY = bodyOffsetY + y;
		if (wrecked) {
			drawWreck(x, bodyY, MathUtil.ONE);
		} else {
			// Neutral steering gives animation 5, and each steerOffset step moves one frame, so -1
			// gives 4 and +1 gives 6.
			int animation = steerOffset + 5;
			// Boost frame 17 shows only while driving straight with boostCounter above 0; any
			// steering clears the boost.
			if (GameScene.isFeatureEnabled(GameScene.currentMode) && boosted) {
				if (animation == 5) {
					if (boostCounter > 0) {
						animation = 17;
					}
				} else {
					boostCounter = 0;
					boosted = false;
				}
			}
			// smoking is 1 when the speed is above 20 whole units and at least one holds:
			// touchDirection is not negative, rideState is 3, driveState is 1, or a drift is
			// active; it enables the bit-8 trail triangles.
			int smoking = (GameScene.touchDirection < 0 && rideState != 3 && driveState != 1 && !GameScene.driftLeft && !GameScene.driftRight ? 0 : 1)
					& (MathUtil.fromFixed(speed) > 20 ? 1 : 0);
			if (altitude == 0 && smoking != 0) {
				drawEffects(8, 0, animation);
			}
			drawBody(x, bodyY, animation, frame);
			// Mask 32 lets markers flagged 0x20 emit particle type 6 in drawEffects.
			if ((driveState == 1 || driveState == 0) && GameScene.laneOffset == 0) {
				drawEffects(32, bodyOffsetY, animation);
			}
			int effectMask;
			// Bit 4 enables the puff particles; performAction gets a shake flag that is true while
			// steering or when shakeOffset is within SHAKE_MARGIN of SHAKE_LIMIT.
			if (altitude == 0 && isEnPersecution() && !GameScene.actionsDisabled) {
				effectMask = 0 | 4;
				performAction(GameScene.actionId, SpeedConstants.ACTION_DURATION, 1,
						steerOffset != 0 || shakeOffset > SpeedConstants.SHAKE_LIMIT - SpeedConstants.SHAKE_MARGIN ? true : noShake);
				if (GameScene.screenId == 84) {}
			} else {
				effectMask = 0;
			}
			// driveState above 2 adds bit 2, so markers flagged 2 emit the cycling particles 21 to
			// 25.
			drawEffects((driveState > 2 ? effectMask | 2 : effectMask) | 0x80, bodyOffsetY, animation);
		}
		// Extras move 17 pixels against each steerOffset step.
		drawExtras(x - steerOffset * 17, bodyY);
		GameScene.renderTime = System.currentTimeMillis() - GameScene.renderTime;
	}

	/**
	 * Orientations are quarter turns 0 to 3, so (o + 2) % 4 is the reverse direction. Example:
	 * start 0, end 1, request 2: no end matches, 0 + 1 is odd, and 2 reverses 0, so orientation
	 * becomes 1. With start 1, end 3 and request 0, the even sum returns at once with nothing
	 * changed.
	 */
	void setOrientation(int orientation) {
		int startOrientation = segmentOrientation(GameScene.trackStartSegments[trackId], trackId);
		int endOrientation = segmentOrientation(GameScene.trackEndSegments[trackId], trackId);
		if (orientation == startOrientation) {
			this.orientation = orientation;
		} else if (orientation == endOrientation) {
			this.orientation = orientation;
		} else if ((endOrientation + startOrientation) % 2 == 0) {
			return;
		}
		// facing the opposite way of one track end means heading towards the other one
		if ((orientation + 2) % 4 == startOrientation) {
			this.orientation = endOrientation;
		} else if ((orientation + 2) % 4 == endOrientation) {
			this.orientation = startOrientation;
		}
		// Orientations 0 and 3 mark the car flipped, so it enters at the track's end segment
		// instead of its start.
		if (this.orientation != 0 && this.orientation != 3) {
			flipped = false;
		} else {
			flipped = true;
		}
		if (flipped) {
			entrySegment = GameScene.trackEndSegments[trackId];
		} else {
			entrySegment = GameScene.trackStartSegments[trackId];
		}
		if (type == 0) {
			GameScene.playerEntrySegment = entrySegment;
		}
		applyOrientation(this.orientation);
		// Steering and heading restart at 0 after applyOrientation sets the new direction.
		steerAngle = 0;
		headingAngle = 0;
	}

	void drawEffects(int mask, int offsetY, int animation) {
		// Marker positions come from this car's sprite, and effectMarkers[animation] supplies one
		// flag byte per marker.
		int spriteIndex = GameScene.carDefinitions[carIndex][1];
		GameSprite sprite = GameScene.sprites[spriteIndex];
		if (animation < effectMarkers.length && effectMarkers[animation] != null) {
			int[] markers = sprite.getFrameMarkers(animation);
			// Screens 45, 46, 47 and 49 show no marker effects.
			if (markers != null && GameScene.screenId != 45 && GameScene.screenId != 46 && GameScene.screenId != 47 && GameScene.screenId != 49) {
				for (int marker = 0; marker < effectMarkers[animation].length; marker++) {
					// Markers are stored as x,y pairs, so marker i uses entries 2i and 2i + 1.
					int markerX = markers[marker << 1];
					int markerY = markers[(marker << 1) + 1];
					int flags = effectMarkers[animation][marker];
					int mirrored;
					if ((flags & 0x40) != 0) {
						mirrored = 1;
					} else {
						mirrored = 0;
					}
					// A marker fires only the effects both flagged on it and requested in mask.
					int active = flags & mask;
					if ((active & 4) != 0) {
						for (int puff = 0; puff < 5; puff++) {
							if (puffTimers[puff] > 0) {
								// progress runs in fixed point from 0 at spawn to ONE at expiry;
								// zoom grows with it and with 1 + 3|cos| of the steer angle
								// against the camera, then is divided by 4.
								int progress = MathUtil.toFixed(puffDurations[puff] - puffTimers[puff]) / puffDurations[puff];
								int shiftX = 0;
								int zoom = (SpeedConstants.ZOOM_MIN + MathUtil.fromFixed((SpeedConstants.ZOOM_MAX - SpeedConstants.ZOOM_MIN) * progress
										* MathUtil.fromFixed(MathUtil.ONE + Math.abs(MathUtil.cos(relativeSteerAngle - GameScene.cameraAngle)) * 3)))
										/ 4;
								new StringBuffer().append("zoom").append(zoom).toString();
								int riseOffset = SpeedConstants.PUFF_RISE_OFFSET;
								int riseScale = SpeedConstants.PUFF_RISE_SCALE;
								// rise follows progress * (progress - riseOffset), a parabola in
								// progress scaled by riseScale.
								int rise = -MathUtil.fromFixed(MathUtil.mul(MathUtil.div(MathUtil.mul(progress, progress - riseOffset), MathUtil.ONE), riseScale) * -1);
								// When touchDirection is negative the puff also slides sideways by
								// rise * cos / sin of the camera angle.
								if (GameScene.touchDirection < 0) {
									shiftX = MathUtil.cos(GameScene.cameraAngle) * rise / MathUtil.sin(GameScene.cameraAngle);
								}
								GameScene.addParticle(3, zoom, shiftX + (puffX[puff] + markerX), rise + (puffY[puff] + markerY) + 8, 0, 0);
							}
						}
					}
					if ((active & 2) != 0) {
						// Particle types 21 to 25 cycle with the frame counter; palette is 1 for
						// driveState 4, 2 for 5, otherwise 0.
						int palette = driveState == 4 ? 1 : driveState == 5 ? 2 : 0;
						GameScene.addParticle(GameScene.frameCounter % 5 + 21, effectScale, screenX + markerX,
								screenY + markerY + LayoutConstants.effectOffsetY, 0, palette);
					}
					// Trails are dark triangles from the marker down to y 320, drawn only at 50 or
					// more displayed speed units.
					if ((active & 8) != 0 && GameScene.displaySpeed(speed) >= 50) {
						int slant;
						if (steerOffset != 0) {
							// Steering slants a trail by (8 * markerX + 2 * viewShift) >> 6, e.g.
							// markerX 16 with viewShift 0 gives 2; driving straight slants it 8
							// pixels outward on the marker's side.
							slant = (markerX << 3) + (GameScene.viewShift << 1) >> 6;
						} else {
							slant = markerX > 0 ? 8 : -8;
						}
						MathUtil.graphics.setColor(3092266);
						int baseX = screenX + markerX;
						int baseY = screenY + markerY;
						MathUtil.fillTriangle(MathUtil.graphics, baseX - 3, baseY, baseX + 3, baseY, baseX - 5 + slant, 320);
						MathUtil.fillTriangle(MathUtil.graphics, baseX - 5 + slant, 320, baseX + 3, baseY, baseX + 5 + slant, 320);
					}
					if ((active & 0x20) != 0) {
						// Particle 6 takes mirroring from marker bit 0x40, and its last argument
						// is 1 only in driveState 0.
						if (driveState == 0) {
							GameScene.addParticle(6, MathUtil.toFixed(1), screenX + markerX, screenY + markerY + LayoutConstants.effectOffsetY,
									mirrored != 0 ? 1 : 0, 1);
						} else {
							GameScene.addParticle(6, MathUtil.toFixed(1), screenX + markerX, screenY + markerY + LayoutConstants.effectOffsetY,
									mirrored != 0 ? 1 : 0, 0);
						}
					}
				}
			}
		}
	}

	/**
	 * Lane bits are read most significant first, so lane 0 is bit laneCount - 1. The first loop
	 * counts down count on set bits and returns the first open lane once count reaches 0, which
	 * need not be a set lane; e.g. 4 lanes, mask 0b0101, count 1 returns lane 1. It then returns
	 * the first set open lane, or -1.
	 */
	int pickLane(int laneMask, int count, int segment) {
		int index;
		// The segment is clamped to the track only for the flag lookup; an off-track segment still
		// takes the random branch below.
		if (segment < 0) {
			index = 0;
		} else {
			index = segment;
		}
		if (segment > GameScene.trackLengths[trackId] - 1) {
			index = GameScene.trackLengths[trackId] - 1;
		}
		// lanes closed on each side of this segment
		int leftBlocked = GameScene.segmentFlags[GameScene.trackOffsets[trackId] + index] >> 2 & 3;
		int rightBlocked = GameScene.segmentFlags[index + GameScene.trackOffsets[trackId]] >> 4 & 3;
		int blocked;
		if (leftBlocked > rightBlocked) {
			blocked = leftBlocked;
		} else {
			blocked = rightBlocked;
		}
		int lane;
		if (segment >= 0 && segment < GameScene.trackLengths[trackId]) {
			byte laneCount = GameScene.laneCount;
			for (lane = 0; lane < laneCount; lane++) {
				if ((laneMask >> laneCount - lane - 1 & 1) == 1) {
					count--;
				}
				if (count <= 0 && lane > leftBlocked - 1 && lane < laneCount - rightBlocked) {
					return lane;
				}
			}
			for (lane = 0; lane < GameScene.laneCount; lane++) {
				if ((laneMask >> laneCount - lane - 1 & 1) == 1 && lane > leftBlocked - 1 && lane < laneCount - rightBlocked) {
					return lane;
				}
			}
			return -1;
		}
		// Off the track, a car on the type-0 car's track and orientation gets a lane from
		// randomRange(2, 4 - blocked), otherwise from randomRange(blocked, 2).
		lane = trackId == GameScene.playerCar.trackId && orientation == GameScene.playerCar.orientation
				? MathUtil.randomRange(2, 4 - blocked) : MathUtil.randomRange(blocked + 0, 2);
		return lane;
	}

	void update(int delta) {
		// A moving type-1+ car with a target and unlocked steering straightens by 2 each frame; if
		// that crosses zero, the leftover goes into baseAngle and steering and heading reset.
		if (type != 0 && this.speed > 0 && this.targetSpeed != 0 && steerAngle != 0 && !steeringLocked) {
			if (steerAngle > 0) {
				steer(-2);
				if (steerAngle < 0) {
					baseAngle -= steerAngle;
					steerAngle = 0;
					headingAngle = 0;
				}
			}
			if (steerAngle < 0) {
				steer(2);
				if (steerAngle > 0) {
					baseAngle -= steerAngle;
					steerAngle = 0;
					headingAngle = 0;
				}
			}
		}
		// The old position is saved before moving so the type-0 display fields can hold both the
		// previous and the current frame.
		previousDistance = distance;
		previousLateralPos = lateralPos;
		previousSegment = segmentIndex;
		if (driveState == 1) {
			// Above target, speed drops by brakeRate * delta; below target it closes a fraction of
			// the gap, delta * accelFactor clamped to 0..ONE.
			if (this.speed > this.targetSpeed) {
				this.speed -= MathUtil.fromFixed(brakeRate * delta);
			}
			if (type != 0 && this.speed < 0) {
				this.speed = 0;
			}
			if (this.speed < this.targetSpeed) {
				int accelFactor = this.accelFactor;
				int speed = this.speed;
				this.speed = MathUtil.fromFixed(MathUtil.min(MathUtil.max(MathUtil.mul(delta, accelFactor), 0), MathUtil.ONE) * (this.targetSpeed - this.speed)) + speed;
			}
		} else if (!holdSpeed || this.targetSpeed < this.speed) {
			int accelFactor = this.accelFactor;
			// Gear curves apply only when accelerating from a non-negative speed for types 0 and
			// 1; with gear 0 this path leaves speed unchanged.
			if (this.targetSpeed >= this.speed && this.speed >= 0 && type != 2 && type != 3) {
				if (gear > 0) {
					int gearStart = gearSpeeds[gear - 1];
					int targetSpeed = this.targetSpeed;
					int gearMiddle = (targetSpeed - gearStart) / 2 + gearStart;
					// Within 10% of the gear span below target, speed eases like braking. Span is
					// gearSpeeds[1] - gearSpeeds[0] in gear 1, else gearSpeeds[g] minus the
					// midpoint of the previous gear; gears {100, 200, 300} in gear 2 give 300 -
					// 150 = 150, so easing starts 15 below target.
					if (this.speed >= this.targetSpeed - (gear == 0 ? MathUtil.toFixed(1)
							: (gearSpeeds[gear] - (gear == 1 ? gearSpeeds[gear - 1] : gearSpeeds[gear - 1] - (gearSpeeds[gear - 1] - gearSpeeds[gear - 2]) / 2)) * 10 / 100)) {
						int speed = this.speed;
						this.speed = MathUtil.fromFixed(MathUtil.min(MathUtil.max(MathUtil.mul(delta, accelFactor), 0), MathUtil.ONE) * (this.targetSpeed - this.speed)) + speed;
					} else {
						int accelDivisor = gearAccelerations[gear];
						// accelerate faster downhill
						if (type == 0 && segmentIndex >= 0 && segmentIndex < GameScene.trackLengths[trackId]
								&& GameScene.segmentSlopes[GameScene.trackOffsets[trackId] + segmentIndex] < 0) {
							// On a downhill slope the type-0 divisor drops by a quarter, e.g. 400
							// to 300, raising acceleration by a third.
							accelDivisor -= accelDivisor >> 2;
						}
						// On level 23 the type-0 car accelerates only when no script is running
						// and scriptStep is -1.
						if (type != 0 || GameScene.levelId != 23 || !GameScene.scriptRunning && GameScene.scriptStep == -1) {
							int speed = this.speed;
							this.speed = (targetSpeed - gearStart - MathUtil.sqrt(this.speed - gearMiddle)) * delta / accelDivisor + speed;
						}
					}
				}
			} else {
				int speed = this.speed;
				this.speed = MathUtil.fromFixed(MathUtil.min(MathUtil.max(MathUtil.mul(delta, accelFactor), 0), MathUtil.ONE) * (this.targetSpeed - this.speed)) + speed;
			}
		}
		// The fixed-point speed times delta becomes a step in track units, then loses two fifths
		// in integer steps, e.g. 100 becomes 60.
		moveStep = MathUtil.mul(this.speed, delta) / (MathUtil.ONE * 10 / 2048);
		moveStep -= moveStep / 5 * 2;
		if (segmentIndex < GameScene.trackLengths[trackId] && segmentIndex >= 0) {
			if (GameScene.touchDirection < 0) {
				// The type-0 car does not advance distance while waitTimer is positive; drifting
				// on the ground doubles the step and ignores the segment curve, and any airborne
				// step is halved.
				if (type != 0 || waitTimer <= 0) {
					if (type == 0 && altitude == 0 && (GameScene.driftLeft || GameScene.driftRight)) {
						distance += MathUtil.fromFixed(moveStep * MathUtil.cos(-relativeHeadingAngle)) * 2;
					} else if (altitude == 0) {
						distance += MathUtil.fromFixed(moveStep * MathUtil.cos(-relativeHeadingAngle + GameScene.segmentCurves[GameScene.trackOffsets[trackId] + segmentIndex]));
					} else {
						distance += MathUtil.fromFixed((moveStep >> 1) * MathUtil.cos(-relativeHeadingAngle + GameScene.segmentCurves[GameScene.trackOffsets[trackId] + segmentIndex]));
					}
				}
			} else if (altitude == 0) {
				distance += MathUtil.fromFixed(moveStep * MathUtil.cos(-relativeHeadingAngle));
			} else {
				distance += MathUtil.fromFixed((moveStep >> 1) * MathUtil.cos(-relativeHeadingAngle));
			}
			byte slope = GameScene.segmentSlopes[GameScene.trackOffsets[trackId] + segmentIndex];
			// A car falling into a hole (negative altitude) stops moving along the track.
			if (altitude >= 0) {
				moveBy(moveStep);
			}
		} else {
			if (type != 0 || waitTimer <= 0) {
				// Off the track, a car facing another way than the type-0 car advances by the
				// cosine of its positive heading, other cars by the negated heading; the type-0
				// car with holdPosition set does not advance.
				if (orientation != GameScene.playerCar.orientation && (segmentIndex >= 0 || trackId == GameScene.playerCar.trackId)) {
					if (altitude == 0) {
						distance += MathUtil.fromFixed(moveStep * MathUtil.cos(relativeHeadingAngle));
					} else {
						distance += MathUtil.fromFixed((moveStep >> 1) * MathUtil.cos(relativeHeadingAngle));
					}
				} else if (type != 0 || !holdPosition) {
					if (altitude == 0) {
						distance += MathUtil.fromFixed(moveStep * MathUtil.cos(-relativeHeadingAngle));
					} else {
						distance += MathUtil.fromFixed((moveStep >> 1) * MathUtil.cos(-relativeHeadingAngle));
					}
				}
			}
			moveBy(moveStep);
		}
		if (segmentIndex < GameScene.trackLengths[trackId] && segmentIndex >= 0) {
			currentSlope = GameScene.segmentSlopes[GameScene.trackOffsets[trackId] + segmentIndex];
		} else {
			currentSlope = 0;
		}
		justLanded = false;
		// Only the type-0 car over a hole keeps falling from the ground; gravity takes 2200 *
		// delta from verticalSpeed each frame, and below -2000 altitude the fall message and state
		// 83/84 are set.
		if (altitude <= 0) {
			if (GameScene.isHole(trackId, segmentIndex) && type == 0) {
				altitude += MathUtil.fromFixed(MathUtil.fromFixed(verticalSpeed) * delta);
				verticalSpeed -= delta * 2200;
				if (altitude < -2000) {
					GameScene.pendingMessage = GameText.fallMessage;
					GameScene.setState(83, 84);
				}
			}
		} else {
			altitude += MathUtil.fromFixed(MathUtil.fromFixed(verticalSpeed) * delta);
			if (altitude > maxAltitude) {
				maxAltitude = altitude;
			}
			verticalSpeed -= delta * 2200;
			// A landing on a hole does not count for the type-0 car, which keeps falling.
			if (altitude <= 0 && (type != 0 || !GameScene.isHole(trackId, segmentIndex))) {
				justLanded = true;
				// bounce on hard landings
				if (wrecked && this.speed > 0 && verticalSpeed < -MathUtil.ONE * 900) {
					verticalSpeed = -verticalSpeed >> 2;
					altitude = 1;
				} else if (verticalSpeed < -MathUtil.ONE * 900) {
					verticalSpeed = -(verticalSpeed / 3);
					altitude = 1;
				} else {
					verticalSpeed = 0;
					altitude = 0;
				}
				if (type == 0 && GameScene.isFeatureEnabled(GameScene.currentMode)) {
					boosted = false;
					boostCounter = 0;
				}
			}
		}
		updateHeading();
		// The type-0 car's angles are taken relative to the camera heading; other cars keep their
		// raw angles.
		if (type == 0) {
			relativeSteerAngle = steerAngle - GameScene.cameraHeading;
			relativeHeadingAngle = headingAngle - GameScene.cameraHeading;
		} else {
			relativeSteerAngle = steerAngle;
			relativeHeadingAngle = headingAngle;
		}
		if (type == 0) {
			GameScene.updateCamera();
			// A flipped car's display values pass through GameScene's mirror functions; otherwise
			// they copy the raw position.
			if (flipped) {
				displayLateral = GameScene.mirrorLateral(lateralPos);
				displaySegment = GameScene.mirrorSegment(trackId, segmentIndex);
				displayPrevLateral = GameScene.mirrorLateral(previousLateralPos);
				displayPrevSegment = GameScene.mirrorSegment(trackId, previousSegment);
			} else {
				displayLateral = lateralPos;
				displaySegment = segmentIndex;
				displayPrevLateral = previousLateralPos;
				displayPrevSegment = previousSegment;
			}
		}
		if (type == 0) {
			if (MathUtil.fromFixed(this.speed) == MathUtil.fromFixed(this.targetSpeed) && gear == gearSpeeds.length - 1) {
				topSpeedTimer += delta;
				if (topSpeedTimer > MathUtil.toFixed(3000) / 1000) {
					topSpeedTimer = 0;
				}
			} else {
				topSpeedTimer = 0;
			}
		}
	}

	/**
	 * The frame follows the car's angle to the view. On the type-0 car's axis, gap / dist (fixed
	 * point) turns the angle: 90 when its size is above 722, 260 at 15286 or more, subtracted when
	 * the type-0 car is ahead.
	 */
	void drawCar(int x, int y, int scaleOffset) {
		int spriteIndex = GameScene.carDefinitions[carIndex][1];
		int scale = LayoutConstants.baseScale + scaleOffset;
		int angle = GameScene.normalizeAngle(baseAngle - GameScene.viewAngle);
		if (orientation == GameScene.playerCar.orientation || orientation == (GameScene.playerCar.orientation + 2) % 4) {
			int gap = GameScene.playerCar.distance - distance;
			int dist = MathUtil.sqrt(GameScene.playerCar.distanceTo(this));
			if (dist > 1) {
				int ratio = MathUtil.toFixed(gap) / dist;
				if (ratio > 722 && ratio < 15286) {
					angle -= 90;
				}
				if (ratio >= 15286) {
					angle -= 260;
				}
				if (ratio < -722 && ratio > -15286) {
					angle += 90;
				}
				if (ratio <= -15286) {
					angle += 260;
				}
			}
			angle = GameScene.normalizeAngle(angle);
		}
		int frame;
		int markerAnimation;
		// markerAnimation -1 disables marker particles for that frame. Example: angle 100 gives
		// frame 2 with markers from animation 4, and angle 500 gives frame 1 only when both cars
		// face the same way, otherwise frame 0.
		if (angle >= -95 && angle < 95) {
			markerAnimation = 5;
			frame = 5;
		} else if (angle >= 95 && angle < 255) {
			markerAnimation = 4;
			frame = 2;
		} else if (orientation == GameScene.playerCar.orientation && angle >= 255 && angle < 595 || angle >= 255 && angle < 425) {
			markerAnimation = 1;
			frame = 1;
		} else if (angle >= 425 && angle < 595) {
			frame = 0;
			markerAnimation = -1;
		} else if (angle >= 595 && angle < 760) {
			frame = 11;
			markerAnimation = -1;
		} else if (angle >= 760 && angle < 850) {
			frame = 12;
			markerAnimation = -1;
		} else if (angle >= 850 && angle <= 1180 || angle >= -1180 && angle <= -850) {
			frame = 13;
			markerAnimation = -1;
		} else if (angle > -255 && angle < -95) {
			markerAnimation = 6;
			frame = 8;
		} else if (angle > -425 && angle <= -255) {
			markerAnimation = 9;
			frame = 9;
		} else if (angle > -595 && angle <= -425) {
			frame = 10;
			markerAnimation = -1;
		} else if (angle > -760 && angle <= -595) {
			frame = 15;
			markerAnimation = -1;
		} else if (angle > -850 && angle <= -760) {
			frame = 14;
			markerAnimation = -1;
		} else {
			frame = 5;
			markerAnimation = -1;
		}
		// Type 1 on screen 88 over segment type 45 is always drawn with frame 13 and no markers.
		if (type == 1 && GameScene.screenId == 88 && GameScene.segmentType == 45) {
			frame = 13;
			markerAnimation = -1;
		}
		int spriteAlpha = this.spriteAlpha;
		int drawFlags;
		// flipSprite draws with flag 2; showWreck swaps to sprite 9 frame 0 and adds flag 1 when
		// angle is below -100.
		if (flipSprite) {
			drawFlags = 0 | 2;
		} else if (showWreck) {
			spriteIndex = 9;
			frame = 0;
			spriteAlpha = 0;
			if (angle < -100) {
				spriteAlpha = 0;
				drawFlags = 0 | 1;
				spriteIndex = 9;
			} else {
				drawFlags = 0;
			}
		} else {
			drawFlags = 0;
		}
		if (GameScene.shadowsEnabled && altitude == 0 && !showWreck && !flipSprite && frame > 1 && frame < 9) {}
		// Per-frame flags from frameFlags apply only when the car's own sprite is drawn.
		int finalFlags = spriteIndex == GameScene.carDefinitions[carIndex][1] ? drawFlags | frameFlags[frame] : drawFlags;
		try {
			GameScene.drawSprite(GameScene.sprites[spriteIndex], frame, scale, x, y, finalFlags, spriteAlpha);
		} catch (Exception ignored) {}
		if (type == 3 && !showWreck && !flipSprite) {}
		if (GameScene.shadowsEnabled && altitude == 0 && !showWreck && !flipSprite && frame != 0 && frame >= 10 && frame <= 15) {}
		// Marker positions come from the type-0 car's sprite and are scaled by scale in fixed
		// point; driveState 3 emits bit-2 sparks, driveState 1 emits bit-0x20 particle 6.
		if (type != 3 && (driveState == 3 || driveState == 1) && markerAnimation != -1 && markerAnimation >= 0
				&& markerAnimation < effectMarkers.length && effectMarkers[markerAnimation] != null) {
			for (int marker = 0; marker < effectMarkers[markerAnimation].length; marker++) {
				int flags = effectMarkers[markerAnimation][marker];
				int playerSpriteIndex = GameScene.carDefinitions[GameScene.playerCar.carIndex][1];
				int[] markers = GameScene.sprites[playerSpriteIndex].getFrameMarkers(markerAnimation);
				if (markers != null) {
					int markerX = markers[marker << 1];
					int markerY = markers[(marker << 1) + 1];
					int palette = driveState == 4 ? 1 : driveState == 5 ? 2 : 0;
					if (driveState == 3 && (flags & 2) != 0) {
						GameScene.addParticle(GameScene.frameCounter % 5 + 21, scale, MathUtil.fromFixed(markerX * scale) + x,
								MathUtil.fromFixed(markerY * scale) + y, 0, palette);
					}
					if (driveState == 1 && (flags & 0x20) != 0) {
						GameScene.addParticle(6, scale, MathUtil.fromFixed(markerX * scale) + x, MathUtil.fromFixed(markerY * scale) + y, 0, 0);
					}
				}
			}
		}
		drawActionFrame(x, y, scale);
	}

	/**
	 * Forwards its three arguments unchanged to drawCar.
	 */
	void drawCarDefault(int camX, int camY, int camZ) {
		drawCar(camX, camY, camZ);
	}

	boolean isAtSegmentEnd(int stepsMoved, int trackId, int position) {
		// True only when position is the track length plus 9 or 10, e.g. 59 or 60 for a 50-segment
		// track.
		return position == GameScene.trackLengths[trackId] + 10 || position == GameScene.trackLengths[trackId] + 10 - 1;
	}
}
