/*
 * Models one vehicle on a track: its lane and track position, speed, size table, crash state and
 * timers. It detects and resolves contact with another actor, tests tile rows for blocking
 * segments, runs a mode-driven chaser that shadows GameScreen.player, counts down a looping timer,
 * and spawns crash particles. Every method reads shared GameScreen state such as player,
 * difficulty, actorList and the per-track tables. The statics activeVehicle, idleTimer and
 * playerCrashed are shared by all actors, so one actor's hit or idle time affects the others.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

final class Actor implements Sprite2
{

   /**
    * Set by checkCollision when a kind 1 actor touches a kind 0 actor. While the player's
    * cooldown2 is positive, that same actor's later contacts are skipped.
    */
   static Actor activeVehicle = null;
   boolean flipped;
   int mode;
   /**
    * Milliseconds an inactive chaser has waited under invincibility. It is reset to 0 after an
    * explode and on every active update.
    */
   static int idleTimer;
   /**
    * Cleared by updateChaser whenever the chaser is deactivated, crashes or is forced to brake.
    */
   static boolean playerCrashed;


   int trackId;
   /**
    * Size table indexed as used below: [1] scales impact strength, [6 + lane2] and [6 - lane2] are
    * the left and right half widths, and [12] is the length. lane2 must therefore stay within
    * -6..6.
    */
   short[] sizes;

   /**
    * True only while the current checkCollision pairs this actor with a kind 0 actor. It is
    * cleared again when no overlap is found.
    */
   boolean contactFlag;
   int cooldown2;
   int airHeight;
   public boolean crashed;
   int direction2;
   boolean active;
   boolean blocked;
   int speed;
   int targetSpeed;
   int lanePos;
   int trackPos;
   int carIndex;
   int blinkRate;
   public int bestLap;
   int comboCount;
   int lane;
   int checkpoint;
   public int bestCombo;
   boolean boost;
   public int bestRank;
   public boolean exitFlag;
   int baseSpeed2;
   int comboTimer;
   int lane2;
   int kind;
   /**
    * Counts down by dt in chaser mode 2 and is refilled with Sprite2.ATTACK_DELAY while cooldown2
    * is positive. It chooses between the 350 and 300 lateral offsets.
    */
   int attackTimer;




   // With probeOnly set, only reports whether the two actors touch; otherwise the hit is applied to both.
   boolean checkCollision(final Actor other, final boolean probeOnly) {
      // A crashed actor on either side, or an inactive other that is not kind 0, never collides.
      // Each of these guards falls through to a false return.
      if (!this.crashed) {
         if (!other.crashed) {
            if (other.active || other.kind == 0) {
               // Both flags are reset first so a flag left from an earlier pair cannot leak into
               // this test.
               this.contactFlag = false;
               other.contactFlag = false;
               if (other.kind == 0) {
                  this.contactFlag = true;
               }
               if (this.kind == 1 && this.contactFlag) {
                  // Skips repeated hits from the same contact while the player's cooldown2 is
                  // positive. A new actor replaces activeVehicle.
                  if (this == Actor.activeVehicle && GameScreen.player.cooldown2 > 0) {
                     return false;
                  }
                  Actor.activeVehicle = this;
               }
               boolean isKind1 = false;
               if (this.kind == 1) {
                  isKind1 = true;
               }
               boolean isKind2 = false;
               if (this.kind == 2) {
                  isKind2 = true;
               }
               boolean isKind3 = false;
               if (this.kind == 3) {
                  isKind3 = true;
               }
               boolean selfFlag = false;
               // selfFlag goes to this actor's performAction and is true for kinds 2 and 3, or for
               // kind 1 when touching kind 0.
               if (isKind2 || isKind3 || (isKind1 && this.contactFlag)) {
                  selfFlag = true;
               }
               boolean otherIsKind2 = false;
               if (other.kind == 2) {
                  otherIsKind2 = true;
               }
               boolean otherIsKind3 = false;
               if (other.kind == 3) {
                  otherIsKind3 = true;
               }
               boolean otherSpecial = false;
               if (otherIsKind2 || otherIsKind3) {
                  otherSpecial = true;
               }
               boolean selfForced = false;
               // Difficulties 9, 18 and 1, or a kind 3 self, force the flag for the other actor
               // whenever this actor touches kind 0.
               if (this.contactFlag && (isKind3 || GameScreen.difficulty == 9 || GameScreen.difficulty == 18)) {
                  selfForced = true;
               }
               if (this.contactFlag && GameScreen.difficulty == 1) {
                  selfForced = true;
               }
               boolean otherFlag = false;
               if (otherSpecial || selfForced) {
                  otherFlag = true;
               }
               // A height gap above 100 means one actor passes over the other, so no contact is
               // reported.
               if (MathUtil.abs(this.airHeight - other.airHeight) <= 100) {
                  // Actors on different tracks resolve through collideWith. A probe across tracks
                  // reaches the final else and returns false.
                  if (other.trackId != this.trackId && !probeOnly) {
                     return this.collideWith(other);
                  }
                  else if (other.trackId == this.trackId && (probeOnly || MathUtil.abs(this.checkpoint - other.checkpoint) <= 1)) {
                     // Same-track contact is only considered when checkpoints differ by at most 1,
                     // unless probing.
                     short selfLeft = this.sizes[this.lane2 + 6];
                     short selfRight = this.sizes[6 - this.lane2];
                     short selfLength = this.sizes[12];
                     short otherLeft = other.sizes[other.lane2 + 6];
                     short otherRight = other.sizes[6 - other.lane2];
                     short otherLength = other.sizes[12];
                     int selfLane = this.lanePos;
                     int otherLane = other.lanePos;
                     // distance is the along-track gap from other to this, and sortKey the
                     // ordering value; their signs pick one of four overlap cases below.
                     int distance = other.distanceTo(this);
                     int sortKey = other.compareSortKey(this);
                     // Probes accept gaps of 0..-6144 for same-direction pairs and 0..6144 for
                     // opposite ones, then shift them by 6144. For example, same direction at
                     // -1000 becomes 5144, and opposite at 1000 becomes -5144.
                     if (probeOnly) {
                        if ((distance > 0 || distance < -6144) && this.direction2 == other.direction2 || (distance < 0 || distance > 6144) && this.direction2 != other.direction2) {
                           return false;
                        }
                        if (distance < 0 && this.direction2 == other.direction2 || distance > 0 && this.direction2 != other.direction2) {
                           if (distance < 0) {
                              distance += 6144;
                           }
                           else {
                              distance -= 6144;
                           }
                        }
                     }

                     // Impact values are the partner's sizes[1] times relativeSpeed over 100. For
                     // example, sizes[1] 50 at a speed gap of 400 gives 200.
                     int relativeSpeed = MathUtil.abs(other.speed - this.speed);
                     // Overlap within the other's length from in front: a side hit. The actor with
                     // the smaller comboCount gets action 2 and the other gets action 1.
                     if (sortKey >= 0 && sortKey - otherLength < 0 && distance - otherLength < 0) {
                        if (this.isAheadOf(other)) {
                           if (!probeOnly) {
                              if (this.comboCount < other.comboCount) {
                                 other.performAction(1, this.sizes[1] * relativeSpeed / 100, otherFlag);
                                 this.performAction(2, other.sizes[1] * relativeSpeed / 100, selfFlag);
                              }
                              else {

                                 other.performAction(2, this.sizes[1] * relativeSpeed / 100, otherFlag);
                                 this.performAction(1, other.sizes[1] * relativeSpeed / 100, selfFlag);
                              }

                              this.applyPairFlags(this, other);
                              // In difficulty 7, a kind 1 actor touching kind 0 ends the run once:
                              // it sets endFlag, hides the HUD and saves colorA into colorB before
                              // setting colorA to 4. hudHidden keeps the block from repeating.
                              if (GameScreen.difficulty == 7 && !GameScreen.hudHidden && this.contactFlag && isKind1) {

                                 GameScreen.endFlag = true;
                                 GameScreen.hudHidden = true;
                                 GameScreen.colorB = GameScreen.colorA;
                                 GameScreen.colorA = 4;

                              }

                           }

                           // A probe reports contact here without changing either actor.
                           return true;
                        }
                     }
                     else if (sortKey >= 0 && distance - otherLength < 0 && this.isAheadOf(other)) {
                        // Past the side-hit window, this actor is pushed back by otherLength -
                        // distance so they stop overlapping. For example, length 400 and distance
                        // 150 move it 250.
                        if (!probeOnly) {
                           if (!this.isOppositeDirection(this.direction2, other.direction2)) {

                              this.moveAlongTrack(otherLength - distance);
                              other.performAction(6, this.sizes[1] * relativeSpeed / 100, otherFlag);
                              this.performAction(3, other.sizes[1] * relativeSpeed / 100, selfFlag);
                              this.applyPairFlags(this, other);
                              if (GameScreen.difficulty == 7 && !GameScreen.hudHidden && this.contactFlag && isKind1) {

                                 GameScreen.endFlag = true;
                                 GameScreen.hudHidden = true;
                                 GameScreen.colorB = GameScreen.colorA;
                                 GameScreen.colorA = 4;

                              }

                           }
                           else {

                              // A head-on hit uses the summed speeds, for example 300 + 200 = 500,
                              // and both actors get action 8.
                              relativeSpeed = other.speed + this.speed;
                              this.moveAlongTrack(otherLength - distance);
                              other.performAction(8, this.sizes[1] * relativeSpeed / 100, otherFlag);
                              this.performAction(8, other.sizes[1] * relativeSpeed / 100, selfFlag);
                              this.applyPairFlags(this, other);

                           }

                        }

                        return true;
                     }

                     // Mirror of the cases above for an actor behind, measured with this actor's
                     // own length.
                     if (sortKey <= 0 && sortKey > -selfLength && distance > -selfLength) {
                        if (this.isAheadOf(other)) {
                           if (!probeOnly) {
                              if (this.comboCount < other.comboCount) {
                                 other.performAction(1, this.sizes[1] * relativeSpeed / 100, otherFlag);
                                 this.performAction(2, other.sizes[1] * relativeSpeed / 100, selfFlag);
                              }
                              else {

                                 other.performAction(2, this.sizes[1] * relativeSpeed / 100, otherFlag);
                                 this.performAction(1, other.sizes[1] * relativeSpeed / 100, selfFlag);

                              }

                              this.applyPairFlags(this, other);
                              if (GameScreen.difficulty == 7 && !GameScreen.hudHidden && this.contactFlag && isKind1) {

                                 GameScreen.endFlag = true;
                                 GameScreen.hudHidden = true;
                                 GameScreen.colorB = GameScreen.colorA;
                                 GameScreen.colorA = 4;

                              }

                           }

                           return true;
                        }
                     }
                     else if (sortKey <= 0 && distance > -selfLength && this.isAheadOf(other)) {
                        if (!probeOnly) {
                           // Moves by -distance - selfLength. For example, distance -100 and
                           // length 400 give -300.
                           this.moveAlongTrack(-distance - selfLength);
                           other.performAction(3, this.sizes[1] * relativeSpeed / 100, otherFlag);
                           this.performAction(6, other.sizes[1] * relativeSpeed / 100, selfFlag);
                           this.applyPairFlags(this, other);
                           if (GameScreen.difficulty == 7 && !GameScreen.hudHidden && this.contactFlag && isKind1) {

                              GameScreen.endFlag = true;
                              GameScreen.hudHidden = true;
                              GameScreen.colorB = GameScreen.colorA;
                              GameScreen.colorA = 4;

                           }

                        }

                        return true;
                     }

                     // No case matched, so a kind 0 contact flag is not left set.
                     this.contactFlag = false;
                     return false;
                  }
                  else {
                     return false;
                  }
               }
               else {
                  return false;
               }
            }
            else {
               return false;
            }
         }
         else {
            return false;
         }
      }
      else {
         return false;
      }
   }

   // Returns -1 when nothing blocks this actor in the given row, otherwise 0 or 1 for the side to take.
   int obstacleSideAt(int row) {
      // Flipped actors read the row table from the opposite end.
      if (this.flipped) {
         row = GameScreen.tileRowCount[this.trackId] - row;
      }

      short leftHalf = this.sizes[this.lane2 + 6];
      short rightHalf = this.sizes[6 - this.lane2];
      int left = this.lanePos - leftHalf;
      int right = this.lanePos + rightHalf;
      // Rows -10..count+9 are valid, because blockLinks and blockWorkA are stored with a 10-row
      // offset.
      if (row < GameScreen.tileRowCount[this.trackId] + 10 && row >= -10) {
         short cell = GameScreen.blockLinks[this.trackId][row + 10];
         // Only cells whose masked high bits equal 12288, other than exactly 12288 and 14336,
         // carry a segment. Their low 11 bits index the span table, and bit 2048 mirrors the
         // spans.
         if ((cell & 61440) == 12288 && cell != 12288 && cell != 14336) {
            int segment = cell & 2047;
            short[] spans = GameScreen.segmentShortsB[segment];
            if (spans == null) {
               return -1;
            }
            else {
               int mirrored = cell & 2048;
               int length = spans.length;
               short offset = GameScreen.blockWorkA[this.trackId][row + 10];

               // Spans are start/end pairs shifted by this row's offset, and the first one that
               // overlaps the actor decides the result.
               for (int index = 0; index < length; index += 2) {
                  int start = spans[index] + offset;
                  int end = spans[index + 1] + offset;
                  boolean wide = false;
                  boolean medium = false;
                  // Widths are measured in segmentStep units. With a step of 100, a width of 300
                  // is wide (returns 1), 200 is medium (returns 0), and 120 is neither, so the
                  // side is chosen by overlap.
                  if (MathUtil.abs(end - start) > GameScreen.segmentStep * 5 / 2) {
                     wide = true;
                  }
                  else if (MathUtil.abs(end - start) > GameScreen.segmentStep * 3 / 2) {
                     medium = true;
                  }

                  int lower = 0;
                  int upper = 0;
                  // A mirrored segment is negated, and start and end swap so lower stays below
                  // upper.
                  if (mirrored != 0) {
                     lower = -end;
                     upper = -start;
                  }
                  else {
                     lower = start;
                     upper = end;
                  }

                  int overlapLeft = upper - left;
                  int overlapRight = right - lower;
                  // Both overlaps must be positive, and only grounded actors (airHeight 0) are
                  // blocked.
                  if (overlapLeft > 0 && overlapRight > 0 && this.airHeight == 0) {
                     // Bit 0 of the segment flags, or bit 1 when flipped, lets forward-moving
                     // actors pass.
                     int flags = GameScreen.segmentBaseA[segment];
                     if (this.flipped) {
                        flags >>= 1;
                     }

                     if ((flags & 1) == 1 && this.speed > 0) {
                        return -1;
                     }

                     if (wide) {
                        return 1;
                     }

                     if (medium) {
                        return 0;
                     }

                     // For narrow spans, the side comes from the larger overlap, inverted when
                     // this actor's orientation differs from the player's.
                     if (overlapLeft > overlapRight && this.flipped == GameScreen.player.flipped || overlapLeft < overlapRight && this.flipped != GameScreen.player.flipped) {
                        return 0;
                     }

                     return 1;
                  }
               }

               // No span in this row overlaps the actor.
               return -1;
            }
         }
         else {
            return -1;
         }
      }
      else {
         return -1;
      }
   }

   /**
    * Advances the chaser by dt milliseconds. Unless GameScreen.invincible is set, it is
    * deactivated at once, so the rest of the update only runs under invincibility.
    */
   void updateChaser(final int dt) {
      if (!GameScreen.invincible) {
         this.active = false;
         Actor.playerCrashed = false;
      }

      if (!this.active) {
         if (GameScreen.invincible) {
            if (GameScreen.gravity >= 100) {
               // Difficulties 9 and 18 take the wait from the current layer's flag in seconds; all
               // others use TimingConstants.fadeRate.
               int delay = (GameScreen.difficulty != 9 && GameScreen.difficulty != 18) ? TimingConstants.fadeRate : GameScreen.layerFlagsB[GameScreen.currentIndex] * 1000;
               if (Actor.idleTimer >= delay) {
                  // Near either track end the explode is postponed, and idleTimer is kept so it
                  // retries on the next update.
                  if (GameScreen.player.trackPos <= -9 || GameScreen.player.trackPos >= GameScreen.tileRowCount[GameScreen.player.trackId] + 10 - 1) {
                     return;
                  }

                  this.explode();
                  Actor.idleTimer = 0;
               }
               else {
                  Actor.idleTimer += dt;
               }
            }

            GameScreen.shakeCount = GameScreen.gravity;
         }
      }
      else {
         Actor player = GameScreen.player;
         int playerBaseSpeed = player.baseSpeed2;
         Actor.idleTimer = 0;

         for (int index = 0; index < GameScreen.actorList.length; ++index) {
            if (GameScreen.actorList[index] != null && GameScreen.actorList[index].kind == 1 && GameScreen.actorList[index].active && !GameScreen.actorList[index].blocked && Math.abs(GameScreen.actorList[index].distanceTo(player)) < 1000) {
               break;
            }
         }

         // A chaser on another track first copies the player's placement.
         if (this.trackId != GameScreen.player.trackId) {
            this.copyFromPlayer();
         }

         // Zero health starts the crash sequence once, since modes 5 to 7 are not re-entered.
         // Otherwise, gravity below 100 forces braking mode 3.
         if (this.getHealth() <= 0 && this.mode != 5 && this.mode != 6 && this.mode != 7) {
            Actor.playerCrashed = false;
            this.mode = 5;
         }
         else if (GameScreen.gravity < 100) {
            Actor.playerCrashed = false;
            this.mode = 3;
         }

         switch (this.mode) {
            case 2:
               int target;
               // Mode 2 holds a lateral offset from the player on the side the chaser is already
               // on: 350 while attackTimer runs, 300 after. For example, a chaser at 800 with the
               // player at 200 targets 550.
               if (this.attackTimer >= 0) {
                  this.attackTimer -= dt;
                  if (this.lanePos > player.lanePos) {
                     target = player.lanePos + 350;
                  }
                  else {
                     target = player.lanePos - 350;
                  }
               }
               else if (this.lanePos > player.lanePos) {
                  target = player.lanePos + 300;
               }
               else {
                  target = player.lanePos - 300;
               }

               // Drift one unit per update toward the clamped target position.
               if (this.cooldown2 <= 0) {
                  int clamped = this.clampPosX(target);
                  if (this.lanePos > clamped) {
                     --this.lanePos;
                     if (this.lanePos < clamped) {
                        this.lanePos = clamped;
                     }
                  }
                  else if (this.lanePos < clamped) {
                     ++this.lanePos;
                     if (this.lanePos > clamped) {
                        this.lanePos = clamped;
                     }
                  }
               }

               if (this.cooldown2 > 0) {
                  this.attackTimer = Sprite2.ATTACK_DELAY;
               }

               // The player's speed and track placement are copied after update so the chaser
               // stays level with the player.
               this.speed = player.speed;
               this.targetSpeed = this.speed;
               this.update(dt);
               this.trackPos = player.trackPos;
               this.comboTimer = player.comboTimer;
               this.lane = player.lane;
               break;
            case 3:
               // Mode 3 slows by 20 km/h, converted by kmhToMps, each update and deactivates once
               // the speed drops below zero.
               this.speed -= GameScreen.kmhToMps(20);
               this.update(dt);
               if (this.speed < 0) {
                  this.speed = 0;
                  this.active = false;
               }
               break;
            case 5:
               // Case 5 has no break, so the first crash stage runs in the same update.
               this.setControls(true, true, true);
               this.mode = 6;
            case 6:
               if (this.runStage(dt)) {
                  this.mode = 7;
                  Actor.playerCrashed = false;
                  this.active = false;
               }

               this.update(dt);
               break;
            case 7:
               // Mode 7 waits for blinking to stop before deactivating.
               if (this.blinkRate == 0) {
                  this.active = false;
               }
               break;
         }

         if (this.mode < 4) {
            // The boost window uses the centre half width on both sides.
            short leftHalf = this.sizes[6];
            short rightHalf = this.sizes[6];
            int left = this.lanePos - leftHalf;
            int right = this.lanePos + rightHalf;
            int distance = GameScreen.player.distanceTo(this);
            boolean hadBoost = GameScreen.player.boost;
            // The player gains boost when the chaser is 0..6144 ahead, within its width, and the
            // player is faster than 2 km/h (the factor 10/36 divides by 3.6). frameCounter is
            // stamped only when boost turns on.
            if (distance >= 0 && distance <= 6144 && GameScreen.player.lanePos >= left && GameScreen.player.lanePos <= right && GameScreen.player.speed > MathUtil.toFixed(2) * 10 / 36) {
               GameScreen.player.boost = true;
               if (!hadBoost) {
                  GameScreen.frameCounter = MathUtil.frameTime;
               }
            }
         }

      }
   }

   /**
    * Keeps x inside the lateral range shrunk by the half width on each side. For example, edges 0
    * and 1000 with half width 100 clamp to 100..900.
    */
   int clampPosX(int x) {
      short halfWidth = this.sizes[6];
      int min = this.getLeftEdge() + halfWidth;
      int max = this.getMaxLateral() - halfWidth;
      if (x < min) {
         x = min;
      }
      else if (x > max) {
         x = max;
      }

      return x;
   }

   void tickTimer(final int dt) {
      // A negative bestLap disables the timer. Once bestCombo passes bestRank, it either wraps or
      // ends the command. For example, 980 + 50 against 1000 wraps to 30 when exitFlag is set.
      if (this.bestLap >= 0) {
         this.bestCombo += dt;
         if (this.bestCombo > this.bestRank) {
            if (this.exitFlag) {
               this.bestCombo -= this.bestRank;
            }
            else {
               this.resetSteer();
               GameScreen.onCommandDone(7);
            }
         }

      }
   }

   void spawnEffects(final int duration) {
      int carSlot = this.carIndex;
      // Kind 3 actors in difficulties 9 and 18 borrow the first actor's car for the sprite bank.
      if (this.kind == 3 && (GameScreen.difficulty == 9 || GameScreen.difficulty == 18)) {
         carSlot = GameScreen.actorList[0].carIndex;
      }

      int bank = GameScreen.bankCount[carSlot][1];

      // Any exception from the sprite lookup is ignored, so the particles below are still spawned.
      try {
         this.setExitRamp(0, duration, false, 0, 3, -(GameScreen.sprites[bank].getFrameExtent(5) >> 1));
      }
      catch (Exception ignored) {
      }

      short length = this.sizes[12];
      int halfLength = length >> 1;
      short side = this.sizes[this.lane2 + 6];
      // Particle lifetime in fixed point: toFixed(3000) / 1000.
      int life = MathUtil.toFixed(3000) / 1000;
      int row = this.trackPos;
      int angle = this.comboTimer;
      int lane = this.lanePos;
      // Coordinates are mirrored into the player's orientation so the particles appear where the
      // actor is drawn.
      if (this.flipped != GameScreen.player.flipped) {
         row = GameScreen.mirrorX(this.trackId, this.trackPos);
         angle = GameScreen.invertAngle(this.comboTimer);
         lane = GameScreen.negate(this.lanePos);
      }

      // Five bursts leave the rear centre 150 above the actor: two sideways at ±35..55 km/h, two
      // angled back and one straight back, each converted by the factor 10/36.
      GameScreen.addAnimatedParticle(this.trackId, row, lane, angle + halfLength, this.airHeight + 150, MathUtil.toFixed(MathUtil.randomRange(35, 55)) * 10 / 36, this.speed, MathUtil.toFixed(MathUtil.randomRange(35, 55)) * 10 / 36, life, MathUtil.randomRange(1, 4), 0, MathUtil.toFixed(600) / 1000, MathUtil.toFixed(MathUtil.randomRange(35, 55)) * 10 / 36, 2, false);
      GameScreen.addAnimatedParticle(this.trackId, row, lane, angle + halfLength, this.airHeight + 150, -(MathUtil.toFixed(MathUtil.randomRange(35, 55)) * 10 / 36), this.speed, MathUtil.toFixed(MathUtil.randomRange(35, 55)) * 10 / 36, life, MathUtil.randomRange(1, 4), 0, MathUtil.toFixed(600) / 1000, MathUtil.toFixed(MathUtil.randomRange(35, 55)) * 10 / 36, 2, false);
      GameScreen.addAnimatedParticle(this.trackId, row, lane, angle + halfLength, this.airHeight + 150, MathUtil.toFixed(MathUtil.randomRange(20, 30)) * 10 / 36, this.speed - MathUtil.toFixed(MathUtil.randomRange(20, 30)) * 10 / 36, MathUtil.toFixed(MathUtil.randomRange(35, 55)) * 10 / 36, life, MathUtil.randomRange(1, 4), 0, MathUtil.toFixed(600) / 1000, MathUtil.toFixed(MathUtil.randomRange(35, 55)) * 10 / 36, 2, false);
      GameScreen.addAnimatedParticle(this.trackId, row, lane, angle + halfLength, this.airHeight + 150, -(MathUtil.toFixed(MathUtil.randomRange(20, 30)) * 10 / 36), this.speed - MathUtil.toFixed(MathUtil.randomRange(20, 30)) * 10 / 36, MathUtil.toFixed(MathUtil.randomRange(35, 55)) * 10 / 36, life, MathUtil.randomRange(1, 4), 0, MathUtil.toFixed(600) / 1000, MathUtil.toFixed(MathUtil.randomRange(35, 55)) * 10 / 36, 2, false);
      GameScreen.addAnimatedParticle(this.trackId, row, lane, angle + halfLength, this.airHeight + 150, 0, this.speed - MathUtil.toFixed(MathUtil.randomRange(35, 55)) * 10 / 36, MathUtil.toFixed(MathUtil.randomRange(35, 55)) * 10 / 36, life, MathUtil.randomRange(1, 4), 0, MathUtil.toFixed(600) / 1000, MathUtil.toFixed(MathUtil.randomRange(35, 55)) * 10 / 36, 2, false);
      // A sixth, longer-lived particle (4000 lifetime) starts at the left edge and rear, 50 up,
      // drifting slightly left at the actor's speed.
      GameScreen.addAnimatedParticle(this.trackId, row, lane - side, angle + length, this.airHeight + 50, -(MathUtil.toFixed(10) * 10 / 36), this.speed, MathUtil.toFixed(75) * 10 / 36, MathUtil.toFixed(4000) / 1000, 4, 0, MathUtil.toFixed(400) / 1000, MathUtil.toFixed(100) * 10 / 36, 1, true);
   }

}
