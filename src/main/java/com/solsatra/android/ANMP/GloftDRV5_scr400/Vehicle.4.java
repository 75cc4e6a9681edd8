/*
 * Runs the per-frame behaviour of one computer-driven vehicle against GameScene.player, which is
 * also a Vehicle. For an active vehicle, advance(dt) sorts it into a proximity class (frameSkip)
 * and a behaviour state, then derives a gear index from speedSteps. A state-specific block then
 * sets speed, targetSpeed, mode and the lateral coordinate collisionTimer before update(dt)
 * applies them, and a second switch adjusts a few states afterwards. Most inputs are static
 * GameScene fields read in place. When inactive, the same method instead counts down
 * GameScene.bonusPoints and, on expiry, places a pooled oncoming vehicle ahead of the player.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

final class Vehicle implements Actor2 {
   /**
    * Static, so one counter is shared by every Vehicle instance; this file only increments it, in
    * the hint-speed branch, and only while it is 30 or less.
    */
   static int blinkIndex = 0;
   /**
    * Shape table: entries 6 + shapeIndex and 6 - shapeIndex are read as front and back extents,
    * and entry 12 of the player's table is the length unit for the rank bands.
    */
   short[] frameData;
   int gapSize;
   int altGapSize;
   /**
    * Treated as increasing speed thresholds by the gear loops, with animFrame as the index; the
    * last, second-last and third-last entries also serve as targets, so some states need at least
    * three entries.
    */
   int[] speedSteps;
   /**
    * Behaviour level: 1 blocks every mode raise below, and 2 or more enables the gear-based
    * target. Raises copy the player's mode plus one, capped at 5, and fall back to 2 when
    * accumulator runs out.
    */
   int mode;
   int speed;
   int targetSpeed;
   int downforce;
   int shapeIndex;
   boolean active;
   int state;
   /**
    * Sum of dt spent in state 16 and then state 15, compared against GameState2.stepLimitB to
    * leave each state.
    */
   int modeTimer;
   /**
    * Lateral goal stored when state 16 hands over to state 15; state 15 moves collisionTimer
    * toward it.
    */
   int stateTimer;
   int bumpY;
   int cellY;
   int airTime;
   boolean blocked;
   int blockCount;
   boolean altFrame;
   int lane2;
   int direction;
   boolean flipped;
   int offsetX;
   int position;
   /**
    * Lateral coordinate: it is compared against frameData extents and stepped toward or away from
    * the player's value by several states.
    */
   int collisionTimer;
   public boolean finished2;
   public boolean crashed;
   public int aiLevel;
   public int aiSkill;
   int animFrame;
   /**
    * Countdown in dt units that keeps a raised mode alive; advance() drops mode to 2 on the frame
    * it reaches zero or below.
    */
   int accumulator;
   boolean airborne;
   boolean inSpecialRace;
   boolean ahead;
   int lapIndex = 0;
   int hitTimer = 0;
   /**
    * Recovery countdown for state 2; GameScene.fallSpeed is subtracted from it each frame, and it
    * is restored to the same start value when it expires.
    */
   int countdown = GameState2.pauseSecH;
   int lap = 1;
   /**
    * Proximity class, rebuilt each frame: 2 means near the player, 1 means a rank below -4096 in
    * another lane, and 0 means far or in lane GameScene.currentA. Class 2 selects state 5 and the
    * others state 0.
    */
   int frameSkip = 0;

   /**
    * All timers subtract dt and the lateral steps scale with it, so every countdown here shares
    * dt's unit.
    */
   void advance(int dt) {
      if (this.active) {
         // The two extents give a lateral window from collisionTimer - front to collisionTimer +
         // back; a shapeIndex above 6 would index below zero.
         short frontExtent = this.frameData[this.shapeIndex + 6];
         short backExtent = this.frameData[6 - this.shapeIndex];
         int minZ = this.collisionTimer - frontExtent;
         int maxZ = backExtent + this.collisionTimer;
         int rank = GameScene.player.rankAgainst(this);
         boolean wasAirborne = GameScene.player.airborne;
         // The player is marked airborne only when its rank against this vehicle lies in 0..6144,
         // its lateral coordinate is inside the window, and its speed exceeds toFixed(2) divided
         // by 3.6. The bonus timer is set only on the false-to-true change, so it is not restarted
         // on later frames.
         if (rank >= 0 && rank <= 6144 && GameScene.player.collisionTimer >= minZ && GameScene.player.collisionTimer <= maxZ && GameScene.player.speed > Battler.toFixed(2) * 10 / 36) {
            GameScene.player.airborne = true;
            if (!wasAirborne) {
               GameScene.bonusTimerMs = Battler.bonusTimeMs;
            }
         }

         // Fires on every frame the condition holds, not once, as long as the player shares lane2
         // and its position is above -8.
         if (this.isAtCheckpoint() && GameScene.player.lane2 == this.lane2 && GameScene.player.position > -8) {
            GameScene.triggerEvent(9);
         }

         // The stopped state 1 keeps its frameSkip and state untouched.
         if (this.state != 1) {
            if (this.lane2 == GameScene.player.lane2) {
               int playerPos = this.packPosition(GameScene.player.position, GameScene.player.bumpY, GameScene.cacheN[GameScene.animDelay], GameScene.lapTotals[GameScene.animDelay]);
               // Both positions are packed with the same cache and lap tables, so their difference
               // is comparable. Any difference below 2048 counts as near, including negative ones;
               // a difference of 2048 or more leaves last frame's frameSkip in place.
               if (this.packPosition(this.position, this.bumpY, GameScene.cacheN[GameScene.animDelay], GameScene.lapTotals[GameScene.animDelay]) - playerPos < 2048) {
                  this.frameSkip = 2;
               }
            } else {
               int rank2 = GameScene.player.rankAgainst(this);
               // In another lane the rank decides. For example, -5000 gives 1, 5000 gives 0, and
               // anything from -4096 to 4096 gives 2.
               if (rank2 < -4096) {
                  this.frameSkip = 1;
               } else if (Battler.abs(rank2) > 4096) {
                  this.frameSkip = 0;
               } else {
                  this.frameSkip = 2;
               }
            }

            // Lane currentA always ends as class 0, whatever the rank gave.
            if (this.lane2 == GameScene.currentA) {
               this.frameSkip = 0;
            }

            // Only the default states 0 and 5 are re-picked here; every other state stays until
            // its own block or a scene condition changes it.
            if (this.state == 0 || this.state == 5) {
               if (this.frameSkip != 0 && this.frameSkip != 1) {
                  this.state = 5;
               } else {
                  if (GameScene.animFrame2 == 4) {
                     this.state = 6;
                  } else if (GameScene.animFrame2 == 18 && this.ahead) {
                     this.state = 19;
                  } else {
                     this.state = 0;
                  }
               }
            }
         }

         this.updateAnimation(dt);
         GameScene.trackVehicle(this);
         // Only a positive accumulator counts down, so mode is reset to 2 once per expiry rather
         // than every frame.
         if (this.accumulator > 0) {
            this.accumulator -= dt;
            if (this.accumulator <= 0) {
               this.mode = 2;
            }
         }

         // States 2, 3 and 4 form the crash and recovery sequence and are excluded so they are not
         // restarted. Scene frame 7 forces state 12 from any other state.
         if (this.state != 3 && this.state != 4 && this.state != 2) {
            if (GameScene.animFrame2 == 7) {
               this.state = 12;
            }

            // While lapIndex has not reached the end of the current route table, a set altFrame or
            // a non-positive getSpeed() starts the crash sequence at state 3.
            if (this.lapIndex != GameScene.nextTable[GameScene.animDelay].length) {
               if (this.hitTimer > 0) {
                  this.hitTimer -= dt;
               }

               if (this.altFrame) {
                  this.state = 3;
               }

               if (this.getSpeed() <= 0) {
                  this.state = 3;
               }
            }
         }

         // Gear up with an early margin: step 0 uses toFixed(1), step 1 uses 10% of (step1 -
         // step0), and later steps use 10% of (step k minus the midpoint of steps k-2 and k-1).
         // For steps {0,100,200,300}, animFrame 1 and speed 195: the threshold 90 raises it to 2,
         // the threshold 200 - 15 = 185 raises it to 3, and the loop stops at the last index.
         while(this.animFrame < this.speedSteps.length - 1 && this.speed > this.speedSteps[this.animFrame] - (this.animFrame == 0 ? Battler.toFixed(1) : (this.speedSteps[this.animFrame] - (this.animFrame == 1 ? this.speedSteps[this.animFrame - 1] : this.speedSteps[this.animFrame - 1] - (this.speedSteps[this.animFrame - 1] - this.speedSteps[this.animFrame - 2]) / 2)) * 10 / 100)) {
            ++this.animFrame;
         }

         // Gear down only below the midpoint of the two steps under the current one, which gives
         // hysteresis. With the same steps at gear 3, speed must drop under 150 before the gear
         // falls to 2.
         while(this.animFrame > 1 && this.speed < this.speedSteps[this.animFrame - 1] - (this.speedSteps[this.animFrame - 1] - this.speedSteps[this.animFrame - 2]) / 2) {
            --this.animFrame;
         }

         // The gear-based target applies only outside the crash states and from mode 2 up; a
         // nonzero airTime holds the current speed instead.
         if (this.state != 2 && this.state != 3 && this.state != 4 && this.mode >= 2) {
            if (this.airTime != 0) {
               this.targetSpeed = this.speed;
            } else {
               this.targetSpeed = this.speedSteps[this.animFrame];
               if (this.mode == 3) {
                  // Mode 3 adds 1.5 * gapSize minus the top step, for example 240 + 120 - 300 = 60
                  // with top step 300. State 5 adds gapSize minus the top step again; mode 4 uses
                  // altGapSize for that second addition.
                  this.targetSpeed = this.targetSpeed + this.gapSize + (this.gapSize >> 1) - this.speedSteps[this.speedSteps.length - 1];
                  if (this.state == 5) {
                     this.targetSpeed = this.targetSpeed + this.gapSize - this.speedSteps[this.speedSteps.length - 1];
                  }
               } else if (this.mode == 4) {
                  this.targetSpeed = this.targetSpeed + this.gapSize + (this.gapSize >> 1) - this.speedSteps[this.speedSteps.length - 1];
                  if (this.state == 5) {
                     this.targetSpeed = this.targetSpeed + this.altGapSize - this.speedSteps[this.speedSteps.length - 1];
                  }
               }
            }
         }

         // Lateral step sizes per frame for states 16 (fast) and 15 (slow), both proportional to
         // dt. The divisor timeUnit * 10 / 2048 is integer arithmetic and must be nonzero.
         int zStepFast = Battler.fixedMul(GameScene.paused(5), dt) / (Battler.timeUnit * 10 / 2048);
         int zStepSlow = Battler.fixedMul(GameScene.paused(1), dt) / (Battler.timeUnit * 10 / 2048);
         // Several cases return at once, which skips update(dt) and the post-update switch for
         // that frame.
         switch(this.state) {
         case 1:
            this.speed = 0;
            this.targetSpeed = 0;
            this.mode = 1;
            break;
         case 2:
            // In scene frames 9, 4 and 18 a recovering vehicle is removed instead of rejoining.
            if (GameScene.animFrame2 == 9 || GameScene.animFrame2 == 4 || GameScene.animFrame2 == 18) {
               this.active = false;
               return;
            }

            this.countdown -= GameScene.fallSpeed;
            if (this.countdown <= 0) {
               this.countdown = GameState2.pauseSecH;
               this.blocked = false;
               this.blockCount = 0;
               this.altFrame = false;
               this.finished2 = false;
               this.crashed = false;
               // Clamps position back into lane range: above W + 8 becomes W + 7 and below -8
               // becomes -7, where W is glyphWidths[lane2]. With W = 20, position 30 becomes 27.
               if (this.position > GameScene.glyphWidths[this.lane2] + 10 - 2) {
                  this.position = GameScene.glyphWidths[this.lane2] + 10 - 3;
               } else if (this.position < -8) {
                  this.position = -7;
               }

               this.setOrientation(this.direction);
               // The re-entry state comes from the scene frame first (16 gives 11, 8 gives 9 and
               // at least the player's speed), and only otherwise from frameSkip, as in the
               // default selection.
               if (GameScene.animFrame2 == 16) {
                  this.state = 11;
               } else if (GameScene.animFrame2 == 8) {
                  this.state = 9;
                  if (this.speed < GameScene.player.speed) {
                     this.speed = GameScene.player.speed;
                  }
               } else if (this.frameSkip != 0 && this.frameSkip != 1) {
                  this.state = 5;
               } else {
                  this.state = 0;
               }

               this.resetTimer();
               this.mode = 2;
               this.aiLevel = 120;
               this.aiSkill = 60;
               this.hitTimer = 0;
            }

            // The lateral coordinate is zeroed on every frame spent in state 2, not only on the
            // frame recovery ends.
            this.collisionTimer = 0;
            break;
         case 3:
            if (this.speed == 0) {
               // Input is chosen once, on entry. A stopped vehicle passes false; a moving one
               // passes whether its flip matches the player's. The case then falls through into
               // state 4 on the same frame.
               this.setInput(false, true, true);
            } else {
               this.setInput(this.flipped == GameScene.player.flipped, true, true);
            }

            this.state = 4;
         case 4:
            // state 2 begins when advancePhase reports completion, and the scene-frame removal
            // check is repeated here so a finished crash in those frames never enters recovery.
            if (this.advancePhase(dt)) {
               this.state = 2;
               if (GameScene.animFrame2 == 9 || GameScene.animFrame2 == 4 || GameScene.animFrame2 == 18) {
                  this.active = false;
                  return;
               }
            }
            break;
         case 5:
            // In another lane and beyond a rank of 8192 in magnitude, mode 3 is requested for
            // hintDelay5 when the packed gap is below 2048, the vehicle is not pinned, and no
            // raise is running.
            if (this.lane2 != GameScene.player.lane2 && Battler.abs(GameScene.player.rankAgainst(this)) > 8192) {
               int playerPos = this.packPosition(GameScene.player.position, GameScene.player.bumpY, GameScene.cacheN[GameScene.animDelay], GameScene.lapTotals[GameScene.animDelay]);
               int ownPos = this.packPosition(this.position, this.bumpY, GameScene.cacheN[GameScene.animDelay], GameScene.lapTotals[GameScene.animDelay]);
               if (this.mode != 1 && this.accumulator <= 0 && ownPos - playerPos < 2048) {
                  this.mode = 3;
                  this.accumulator = Actor2.hintDelay5;
               }
            } else if (this.lane2 == GameScene.player.lane2) {
               int rank2 = GameScene.player.rankAgainst(this);
               // In the same lane and direction, with a rank between 0 and 4096, the vehicle
               // drifts 20 units a frame toward the player's lateral coordinate, but only while
               // offsetX is 0.
               if (this.direction == GameScene.player.direction && rank2 > 0 && rank2 < 4096) {
                  int playerZ = GameScene.player.collisionTimer;
                  if (this.collisionTimer > playerZ && this.offsetX == 0) {
                     this.collisionTimer -= 20;
                  } else if (this.collisionTimer < playerZ && this.offsetX == 0) {
                     this.collisionTimer += 20;
                  }
               }

               // With a rank between -4096 and 0, it steps 20 units away when it sits within the
               // player's front extent, then requests mode 3 for half of hintDelay5.
               if (this.direction == GameScene.player.direction && rank2 < 0 && rank2 > -4096) {
                  int playerZ = GameScene.player.collisionTimer;
                  if (this.collisionTimer > playerZ && this.collisionTimer - playerZ < GameScene.player.frameData[GameScene.player.shapeIndex + 6]) {
                     this.collisionTimer += 20;
                  } else if (this.collisionTimer < playerZ && playerZ - this.collisionTimer < GameScene.player.frameData[GameScene.player.shapeIndex + 6]) {
                     this.collisionTimer -= 20;
                  }

                  if (this.mode != 1 && this.accumulator <= 0 && rank2 < 2048) {
                     this.mode = 3;
                     this.accumulator = Actor2.hintDelay5 >> 1;
                  }
               }
            }

            // Every steering state ends with updateTurnPlan() followed by decideMove(); 100 is the
            // weight used everywhere except the default case.
            this.updateTurnPlan();
            this.decideMove(100);
            break;
         case 6: {
            Vehicle player = GameScene.player;
            if (player.mode >= 3) {
            }

            int rank2 = this.rankAgainst(player);
            int halfWidth = player.frameData[12] >> 1;
            // Lateral nudge of 3 units toward the player, only when this vehicle is just behind in
            // rank and the gap exceeds both extents plus 50, so it closes up without overlapping.
            if (this.direction == player.direction && rank2 < 0 && rank2 > -halfWidth * 2) {
               if (this.collisionTimer - this.frameData[6] > GameScene.player.collisionTimer + GameScene.player.frameData[6 - GameScene.player.shapeIndex] + 50 && this.offsetX == 0) {
                  this.collisionTimer -= 3;
               }

               if (this.collisionTimer + this.frameData[6] < GameScene.player.collisionTimer - GameScene.player.frameData[GameScene.player.shapeIndex + 6] - 50 && this.offsetX == 0) {
                  this.collisionTimer += 3;
               }
            }

            // Speed bands in units of W = player.frameData[12], used only when the vehicle is not
            // pinned, shares the lane and exceeds toFixed(20) divided by 3.6. At -4W or below,
            // speed becomes 3/4 and target 1/2 of the player's; player speed 400 gives 300 and
            // 200.
            if (this.mode != 1 && this.lane2 == player.lane2 && this.speed >= Battler.toFixed(20) * 10 / 36) {
               int nearLimit = -player.frameData[12] * 2;
               if (rank2 <= -player.frameData[12] * 4) {
                  this.speed = player.speed - (player.speed >> 2);
                  this.targetSpeed = player.speed - (player.speed >> 1);
               } else if (rank2 < nearLimit) {
                  // The random ranges come from Battler.randomRange with bounds divided by 3.6,
                  // here -8 to +2 around the player's speed.
                  this.targetSpeed = player.speed + Battler.randomRange(-(Battler.toFixed(8) * 10 / 36), Battler.toFixed(2) * 10 / 36);
               } else if (rank2 < 0) {
                  if (this.speed < player.speed) {
                     this.targetSpeed = player.speed + Battler.randomRange(-(Battler.toFixed(1) * 10 / 36), Battler.toFixed(10) * 10 / 36);
                  }
               } else if (rank2 < -nearLimit) {
                  // Within 2W ahead the mode becomes the player's plus one (capped at 5) for
                  // hintDelay6; beyond that it uses hintDelay7 and at least 1.25x speed. Player
                  // speed 400 gives speed 500 and target 600.
                  this.mode = GameScene.player.mode;
                  if (this.mode < 5) {
                     ++this.mode;
                  }

                  this.accumulator = Actor2.hintDelay6;
                  this.targetSpeed = player.speed + Battler.randomRange(-(Battler.toFixed(5) * 10 / 36), Battler.toFixed(5) * 10 / 36);
               } else {
                  this.mode = GameScene.player.mode;
                  if (this.mode < 5) {
                     ++this.mode;
                  }

                  this.accumulator = Actor2.hintDelay7;
                  if (this.speed < player.speed) {
                     this.speed = player.speed + (player.speed >> 2);
                  }

                  this.targetSpeed = player.speed + (player.speed >> 1);
               }
            }

            // Beyond a rank of 6144 the vehicle is pushed to 1.5x the player's speed regardless of
            // lane. In scene frame 18 with ahead set, this also needs the player's rank against
            // this vehicle above 6144.
            if (rank2 > 6144) {
               this.mode = GameScene.player.mode;
               if (this.mode < 5) {
                  ++this.mode;
               }

               this.accumulator = Actor2.hintDelay7;
               if (GameScene.animFrame2 == 18 && this.ahead) {
                  if (this.rankAgainst(GameScene.player) > 6144) {
                     int playerSpeed = player.speed;
                     this.targetSpeed = playerSpeed + (player.speed >> 1);
                  }
               } else {
                  int playerSpeed = player.speed;
                  this.targetSpeed = playerSpeed + (player.speed >> 1);
               }
            }

            this.updateTurnPlan();
            this.decideMove(100);
            break;
         }
         case 9: {
            Vehicle player = GameScene.player;
            int rank2 = this.rankAgainst(player);
            int halfWidth = player.frameData[12] >> 1;
            // State 9 applies only at or above toFixed(50) divided by 3.6. Ahead in position it
            // targets 90% of the player's speed, for example 450 for 500; behind, it always ends
            // in mode 3 with hintDelay7 and a target of 1.25x.
            if (this.mode != 1 && this.lane2 == player.lane2 && this.speed >= Battler.toFixed(50) * 10 / 36) {
               if (this.position > player.position) {
                  if (player.speed > 0) {
                     this.targetSpeed = player.speed * 9 / 10;
                  }
               } else if (this.position < player.position) {
                  if (player.speed > 0) {
                     this.mode = GameScene.player.mode;
                     if (this.mode < 5) {
                        ++this.mode;
                     }

                     this.accumulator = Actor2.hintDelay7;
                     this.targetSpeed = player.speed + (player.speed >> 2);
                     this.mode = 3;
                  }
               } else if (rank2 >= halfWidth) {
                  this.speed -= Battler.toFixed(1) * 10 / 36;
               } else if (rank2 < -(halfWidth << 1)) {
                  this.speed += Battler.toFixed(1) * 10 / 36;
               } else if (rank2 == 0) {
                  this.speed = player.speed;
               }
            }

            if (rank2 > 6144) {
               this.mode = GameScene.player.mode;
               if (this.mode < 5) {
                  ++this.mode;
               }

               this.accumulator = Actor2.hintDelay7;
               // Far ahead in rank, the target becomes twice the top step and speed is raised to
               // at least the player's.
               this.targetSpeed = this.speedSteps[this.speedSteps.length - 1] << 1;
               if (this.speed < player.speed) {
                  this.speed = player.speed;
               }
            }

            // Speed floor: when the player is below paused(60) and this vehicle below paused(80),
            // both speed and target snap to paused(80).
            if (GameScene.player.speed < GameScene.paused(60) && this.speed < GameScene.paused(80)) {
               this.speed = GameScene.paused(80);
               this.targetSpeed = this.speed;
            }

            this.updateTurnPlan();
            this.decideMove(100);
            break;
         }
         case 10: {
            // Removed at once on game over or bonus; otherwise it eases laterally toward the
            // player's coordinate in steps of 30 and is removed once the rank drops below -2048.
            // It never calls decideMove.
            if (GameScene.gameOver || GameScene.hasBonus) {
               this.active = false;
               return;
            }

            int rank2 = this.rankAgainst(GameScene.player);
            if (rank2 > 6144) {
               if (this.collisionTimer > GameScene.player.collisionTimer + 30) {
                  this.collisionTimer -= 30;
               }

               if (this.collisionTimer < GameScene.player.collisionTimer - 30) {
                  this.collisionTimer += 30;
               }
            } else if (rank2 < -2048) {
               // active is cleared without returning, so this frame still runs the checks below,
               // but update(dt) is skipped.
               this.active = false;
            }

            this.updateTurnPlan();
            break;
         }
         case 11: {
            Vehicle player = GameScene.player;
            int rank2 = this.rankAgainst(player);
            int frontGap = -player.frameData[12];
            int farLimit = -player.frameData[12] * 4;
            int nearGap = player.frameData[12] >> 1;
            // At -4W or below, any raised mode drops to 2 and speed bleeds off by paused(1) per
            // frame. Above -W the target tracks the player's target plus half its speed; in
            // between, speed is first pushed above the player's to 1.25x.
            if (rank2 <= farLimit) {
               if (this.mode > 2) {
                  this.mode = 2;
                  this.accumulator = 0;
               }

               this.speed -= GameScene.paused(1);
               this.targetSpeed = this.speed;
            } else if (rank2 > frontGap) {
               this.targetSpeed = player.targetSpeed + (player.speed >> 1);
            } else {
               if (this.speed <= player.speed) {
                  this.speed = player.speed + (player.speed >> 2);
               }

               this.targetSpeed = player.targetSpeed + (player.speed >> 1);
            }

            // Unlike the other floors, this fires whenever the player is below paused(80),
            // whatever this vehicle's own speed.
            if (player.speed < GameScene.paused(80)) {
               this.speed = GameScene.paused(80);
               this.targetSpeed = this.speed;
            }

            this.updateTurnPlan();
            this.decideMove(100);
            break;
         }
         case 13: {
            Vehicle player = GameScene.player;
            int rank2 = this.rankAgainst(player);
            int nearLimit = -player.frameData[12] * 2;
            int farLimit = -player.frameData[12] * 4;
            if (Battler.abs(player.collisionTimer - this.collisionTimer) < player.frameData[6] * 4) {
            }

            // Same bands as state 6, but the positive side acts only beyond 4W ahead; ranks from 0
            // to 4W leave speed alone.
            if (rank2 <= farLimit) {
               this.speed = player.speed - (player.speed >> 2);
               this.targetSpeed = player.speed - (player.speed >> 1);
            } else if (rank2 < nearLimit) {
               this.targetSpeed = player.speed + Battler.randomRange(-(Battler.toFixed(8) * 10 / 36), Battler.toFixed(2) * 10 / 36);
            } else if (rank2 < 0) {
               if (this.speed < player.speed) {
                  this.targetSpeed = player.speed + Battler.randomRange(-(Battler.toFixed(1) * 10 / 36), Battler.toFixed(10) * 10 / 36);
               }
            } else if (rank2 > -farLimit) {
               if (this.speed < player.speed) {
                  this.speed = player.speed + (player.speed >> 2);
               }

               this.targetSpeed = player.speed + (player.speed >> 1);
            }

            // Floor at toFixed(60) divided by 3.6 whenever the player is slower than that.
            if (player.speed < Battler.toFixed(60) * 10 / 36) {
               this.speed = Battler.toFixed(60) * 10 / 36;
               this.targetSpeed = Battler.toFixed(60) * 10 / 36;
            }

            this.updateTurnPlan();
            this.decideMove(100);
            break;
         }
         case 14: {
            int rank2 = this.rankAgainst(GameScene.player);
            // A positive rank requests mode 3 for half of hintDelay5; falling 4W behind hands the
            // vehicle to state 11.
            if (this.mode != 1 && this.accumulator <= 0 && rank2 > 0) {
               this.mode = 3;
               this.accumulator = Actor2.hintDelay5 >> 1;
            }

            if (rank2 < -GameScene.player.frameData[12] * 4) {
               this.state = 11;
            }

            this.updateTurnPlan();
            this.decideMove(100);
            break;
         }
         case 15:
            // Moves toward stateTimer by zStepSlow and clamps at it, so the step never overshoots.
            if (this.collisionTimer > this.stateTimer) {
               this.collisionTimer -= zStepSlow;
               if (this.collisionTimer < this.stateTimer) {
                  this.collisionTimer = this.stateTimer;
               }
            } else if (this.collisionTimer < this.stateTimer) {
               this.collisionTimer += zStepSlow;
               if (this.collisionTimer > this.stateTimer) {
                  this.collisionTimer = this.stateTimer;
               }
            }

            if (this.modeTimer < GameState2.stepLimitB) {
               this.modeTimer += dt;
            }

            // Leaves for state 14 on a block or when the timer reaches stepLimitB, resetting
            // modeTimer so the next timed state starts from zero.
            if (this.blockCount > 0 || this.modeTimer >= GameState2.stepLimitB) {
               this.modeTimer = 0;
               this.state = 14;
               return;
            }

            this.speed = GameScene.player.speed;
            this.targetSpeed = this.speed;
            this.updateTurnPlan();
            this.decideMove(100);
            break;
         case 16: {
            // Once the timer passes stepLimitB, the player's lateral coordinate is frozen into
            // stateTimer as state 15's goal.
            if (this.modeTimer > GameState2.stepLimitB) {
               this.stateTimer = GameScene.player.collisionTimer;
               this.state = 15;
               this.modeTimer = 0;
               return;
            }

            this.modeTimer += dt;
            // Aims 75 units to whichever side of the player the vehicle is already on, clamped by
            // clampPosX, and approaches by zStepFast without overshoot. Player at 100 and vehicle
            // at 300 give a goal of 175 before clamping.
            int targetZ = this.clampPosX(this.collisionTimer > GameScene.player.collisionTimer ? GameScene.player.collisionTimer + 75 : GameScene.player.collisionTimer - 75);
            if (this.collisionTimer > targetZ) {
               this.collisionTimer -= zStepFast;
               if (this.collisionTimer < targetZ) {
                  this.collisionTimer = targetZ;
               }
            } else if (this.collisionTimer < targetZ) {
               this.collisionTimer += zStepFast;
               if (this.collisionTimer > targetZ) {
                  this.collisionTimer = targetZ;
               }
            }

            this.speed = GameScene.player.speed;
            this.targetSpeed = this.speed;
            break;
         }
         case 17: {
            Vehicle player = GameScene.player;
            if (player.mode >= 3) {
            }

            int rank2 = this.rankAgainst(player);
            int halfWidth = player.frameData[12] >> 1;
            if (this.mode != 1 && this.lane2 == player.lane2 && this.speed >= Battler.toFixed(20) * 10 / 36) {
               int nearLimit = -player.frameData[12] * 2;
               // State 17 widens the slow-down band to 14W behind and uses larger targets ahead
               // than state 6.
               if (rank2 <= -player.frameData[12] * 14) {
                  this.speed = player.speed - (player.speed >> 2);
                  this.targetSpeed = player.speed - (player.speed >> 1);
               } else if (rank2 < nearLimit) {
                  this.targetSpeed = player.speed + Battler.randomRange(-(Battler.toFixed(8) * 10 / 36), Battler.toFixed(5) * 10 / 36);
               } else if (rank2 < 0) {
                  this.targetSpeed = player.speed + Battler.randomRange(Battler.toFixed(10) * 10 / 36, Battler.toFixed(20) * 10 / 36);
               } else if (rank2 < -nearLimit) {
                  this.speed = player.speed + (player.speed << 1);
                  this.targetSpeed = player.speed << 1;
               } else {
                  if (this.speed < player.speed) {
                     this.speed = player.speed << 1;
                  }

                  this.targetSpeed = player.speed << 2;
               }
            }

            if (GameScene.player.speed < GameScene.paused(60) && this.speed < GameScene.paused(80)) {
               this.speed = GameScene.paused(80);
               this.targetSpeed = this.speed;
            }

            this.updateTurnPlan();
            this.decideMove(100);
            break;
         }
         // State 18 only steers and keeps whatever speed and target it already has.
         case 18:
            this.updateTurnPlan();
            this.decideMove(100);
            break;
         case 19: {
            Vehicle player = GameScene.player;
            if (player.mode >= 3) {
            }

            int rank2 = this.rankAgainst(player);
            int halfWidth = player.frameData[12] >> 1;
            // Same lateral nudge as state 6, with the slow-down band at 14W.
            if (this.direction == player.direction && rank2 < 0 && rank2 > -halfWidth * 2) {
               if (this.collisionTimer - this.frameData[6] > GameScene.player.collisionTimer + GameScene.player.frameData[6 - GameScene.player.shapeIndex] + 50 && this.offsetX == 0) {
                  this.collisionTimer -= 3;
               }

               if (this.collisionTimer + this.frameData[6] < GameScene.player.collisionTimer - GameScene.player.frameData[GameScene.player.shapeIndex + 6] - 50 && this.offsetX == 0) {
                  this.collisionTimer += 3;
               }
            }

            int nearLimit = -player.frameData[12] * 2;
            if (rank2 <= -player.frameData[12] * 14) {
               this.speed = player.speed - (player.speed >> 2);
               this.targetSpeed = player.speed - (player.speed >> 1);
            } else if (rank2 < nearLimit) {
               this.targetSpeed = player.speed + Battler.randomRange(-(Battler.toFixed(1) * 10 / 36), Battler.toFixed(3) * 10 / 36);
            } else if (rank2 < 0) {
               this.mode = GameScene.player.mode;
               if (this.mode < 5) {
                  ++this.mode;
               }

               this.accumulator = Actor2.hintDelay5;
               if (this.speed < player.speed) {
                  this.targetSpeed = player.speed + Battler.randomRange(0, Battler.toFixed(5) * 10 / 36);
               }
            } else if (rank2 < -nearLimit) {
               this.mode = GameScene.player.mode;
               if (this.mode < 5) {
                  ++this.mode;
               }

               this.accumulator = Actor2.hintDelay6;
               // Ahead, the target depends on whether the player's mode is 3 or more. Within 2W it
               // is the top step or gapSize; further ahead it is the sum of the second- and
               // third-highest steps, or twice the second-highest.
               if (GameScene.player.mode >= 3) {
                  this.targetSpeed = this.speedSteps[this.speedSteps.length - 1];
                  if (this.speed < player.speed) {
                     this.speed = player.speed + Battler.randomRange(Battler.toFixed(2) * 10 / 36, Battler.toFixed(5) * 10 / 36);
                  }
               } else {
                  this.targetSpeed = this.gapSize;
                  if (this.speed < player.speed) {
                     this.speed = player.speed + Battler.randomRange(Battler.toFixed(1) * 10 / 36, Battler.toFixed(4) * 10 / 36);
                  }
               }
            } else {
               this.mode = GameScene.player.mode;
               if (this.mode < 5) {
                  ++this.mode;
               }

               this.accumulator = Actor2.hintDelay7;
               if (GameScene.player.mode >= 3) {
                  this.targetSpeed = this.speedSteps[this.speedSteps.length - 3] + this.speedSteps[this.speedSteps.length - 2];
                  if (this.speed < player.speed) {
                     this.speed = player.speed + Battler.randomRange(Battler.toFixed(10) * 10 / 36, Battler.toFixed(20) * 10 / 36);
                  }
               } else {
                  this.targetSpeed = this.speedSteps[this.speedSteps.length - 2] << 1;
                  if (this.speed < player.speed) {
                     this.speed = player.speed + Battler.randomRange(Battler.toFixed(10) * 10 / 36, Battler.toFixed(20) * 10 / 36);
                  }
               }
            }

            if (GameScene.player.speed < GameScene.paused(60) && this.speed < GameScene.paused(80)) {
               this.speed = GameScene.paused(80);
               this.targetSpeed = this.speed;
            }

            this.updateTurnPlan();
            this.decideMove(100);
            break;
         }
         default: {
            int moveWeight = 100;
            // By Java precedence this reads (last route entry and lap < speedLevel) or frameSkip
            // == 0; either lowers the move weight by aiSkill, for example 100 - 60 = 40 after
            // recovery.
            if (this.lapIndex == GameScene.nextTable[GameScene.animDelay].length - 1 && this.lap < GameScene.speedLevel || this.frameSkip == 0) {
               moveWeight = 100 - this.aiSkill;
            }

            Vehicle player = GameScene.player;
            int rank2 = this.rankAgainst(player);
            // In scene frame 4, being more than 2048 ahead sets a target of twice the top step,
            // but the bands below can overwrite it on the same frame.
            if (GameScene.animFrame2 == 4 && this.rankAgainst(GameScene.player) > 2048 && this.mode >= 2) {
               this.targetSpeed = this.speedSteps[this.speedSteps.length - 1] << 1;
            }

            int nearLimit = -player.frameData[12] * 2;
            if (rank2 <= -player.frameData[12] * 14) {
               this.speed = player.speed - (player.speed >> 2);
               this.targetSpeed = player.speed - (player.speed >> 1);
            } else if (rank2 < nearLimit) {
               this.targetSpeed = player.speed + Battler.randomRange(-(Battler.toFixed(5) * 10 / 36), Battler.toFixed(5) * 10 / 36);
            } else if (rank2 < 0) {
               this.mode = GameScene.player.mode;
               if (this.mode < 5) {
                  ++this.mode;
               }

               this.accumulator = Actor2.hintDelay5;
               if (this.speed < player.speed) {
                  this.targetSpeed = player.speed + Battler.randomRange(Battler.toFixed(8) * 10 / 36, Battler.toFixed(20) * 10 / 36);
               }
            } else if (rank2 < -nearLimit) {
               this.mode = GameScene.player.mode;
               if (this.mode < 5) {
                  ++this.mode;
               }

               this.accumulator = Actor2.hintDelay6;
               // Ahead within 2W, the target is gapSize when the player is at or above the top
               // step, and the top step otherwise.
               if (GameScene.player.speed >= this.speedSteps[this.speedSteps.length - 1]) {
                  this.targetSpeed = this.gapSize;
               } else {
                  this.targetSpeed = this.speedSteps[this.speedSteps.length - 1];
               }
            } else {
               this.mode = GameScene.player.mode;
               if (this.mode < 5) {
                  ++this.mode;
               }

               this.accumulator = Actor2.hintDelay7;
               if (GameScene.player.speed >= this.speedSteps[this.speedSteps.length - 1]) {
                  this.targetSpeed = this.speedSteps[this.speedSteps.length - 1] + this.speedSteps[this.speedSteps.length - 2];
               } else {
                  this.targetSpeed = this.speedSteps[this.speedSteps.length - 1] << 1;
               }
            }

            // In lane currentA a vehicle a lap behind the player targets 35 to 60 below the
            // player's speed (both divided by 3.6).
            if (this.lane2 == GameScene.currentA && this.lap < GameScene.player.lap) {
               this.targetSpeed = GameScene.player.speed - Battler.randomRange(Battler.toFixed(35) * 10 / 36, Battler.toFixed(60) * 10 / 36);
            }

            if (GameScene.player.speed < GameScene.paused(60) && this.speed < GameScene.paused(80)) {
               this.speed = GameScene.paused(80);
               this.targetSpeed = this.speed;
            }

            this.updateTurnPlan();
            this.decideMove(moveWeight);
            break;
         }
         }

         this.rankAgainst(GameScene.player);
         // Scene frame 9 overrides speed after the state logic. The alternate hint speed is used
         // only for the listed animFrame and gameState values while the shared blinkIndex is 30 or
         // less, so across all vehicles it applies at most 31 times.
         if (GameScene.animFrame2 == 9 && !GameScene.gameOver && !GameScene.hasBonus) {
            if (GameScene.animFrame != 71 && GameScene.animFrame != 73 || GameScene.gameState != 84 || blinkIndex > 30) {
               this.speed = Actor2.hintSpeedKmh1;
            } else {
               ++blinkIndex;
               this.speed = Actor2.hintSpeedKmh2;
            }
         } else if (GameScene.animFrame2 == 18 && this.inSpecialRace && !GameScene.gameOver && !GameScene.hasBonus) {
            this.speed = Actor2.hintSpeedKmh1;
         }

         if (GameScene.gameOver && this.lane2 == GameScene.player.lane2 && this.position == GameScene.player.position && this.speed > 0) {
            int ownZ = this.collisionTimer;
            int otherZ = GameScene.player.collisionTimer;
            if (ownZ >= otherZ && ownZ - otherZ <= this.frameData[this.shapeIndex + 6] >> 1) {
               ownZ += 40;
            } else if (ownZ < otherZ && otherZ - ownZ <= this.frameData[this.shapeIndex + 6] >> 1) {
               ownZ -= 40;
            }

            this.collisionTimer = ownZ;
         }

         // Skipped when a case above cleared active or when the vehicle is pinned in state 1.
         if (this.active && this.state != 1) {
            this.update(dt);
         }

         // Runs after update(dt), so these adjustments see the speeds and ranks it produced.
         switch(this.state) {
         case 11: {
            Vehicle player = GameScene.player;
            int rank2 = this.rankAgainst(player);
            int frontGap = -player.frameData[12];
            int farLimit = -player.frameData[12] * 4;
            int nearGap = player.frameData[12] >> 1;
            // Re-checks state 11 after movement. Here the push above the player's speed applies
            // from -W/2 upward, a narrower band than the pre-update check.
            if (rank2 <= farLimit) {
               if (this.mode > 2) {
                  this.mode = 2;
                  this.accumulator = 0;
               }

               this.speed -= GameScene.paused(1);
               this.targetSpeed = this.speed;
            } else if (rank2 >= -nearGap) {
               if (this.speed <= player.speed) {
                  this.speed = player.speed + (player.speed >> 2);
               }

               this.targetSpeed = player.targetSpeed + (player.speed >> 1);
            }

            if (player.speed < GameScene.paused(80)) {
               this.speed = GameScene.paused(80);
               this.targetSpeed = this.speed;
            }
            break;
         }
         case 12:
            // Scene blink ticks drive state 12: at tick 1 the vehicle halts, and past 100 it
            // restarts with the player's second-highest step, or the third-highest when its tile
            // has an obstacle or a curve magnitude above 17.
            if (GameScene.blinkTick == 1) {
               this.speed = 0;
               this.targetSpeed = 0;
            } else if (GameScene.blinkTick > 100) {
               this.speed = GameScene.player.speedSteps[this.speedSteps.length - 2];
               this.targetSpeed = this.speed;
               // The position bound check keeps the tile lookup inside the lane's row; outside it
               // the second-highest step is kept.
               if (this.position >= 0 && this.position < GameScene.glyphWidths[this.lane2] && (GameScene.tileObstacles[GameScene.tileOffsets[this.lane2] + this.position] > 0 || Battler.abs(GameScene.tileCurves[GameScene.tileOffsets[this.lane2] + this.position]) > 17)) {
                  this.speed = GameScene.player.speedSteps[this.speedSteps.length - 3];
                  this.targetSpeed = this.speed;
               }
            }
            break;
         case 15:
         case 16:
            // States 15 and 16 copy the player's track position, bumpY and downforce, so only the
            // lateral coordinate differs.
            this.position = GameScene.player.position;
            this.bumpY = GameScene.player.bumpY;
            this.downforce = GameScene.player.downforce;
            break;
         default:
            break;
         }
      } else if (GameScene.animFrame2 == 9 && !GameScene.gameOver && !GameScene.hasBonus || GameScene.animFrame2 == 18 && this.inSpecialRace && !GameScene.gameOver && !GameScene.hasBonus) {
         GameScene.bonusPoints -= dt;
         // The countdown keeps running below zero until the player is on the lane's last segment
         // or earlier, so a spawn happens on the first eligible frame.
         if (GameScene.player.position <= GameScene.glyphWidths[GameScene.player.lane2] - 1 && GameScene.bonusPoints <= 0) {
            GameScene.bonusPoints = GameScene.speedFactors[GameScene.animDelay] * 1000;
            // Integer form of shadowOffset / 2 plus the player's lateral coordinate in tiles. With
            // tileWidth 64, shadowOffset 6 and player coordinate 100: (192 + 100) / 64 = 4.
            int spawnZ = (GameScene.tileWidth * (GameScene.shadowOffset >> 1) + GameScene.player.collisionTimer) / GameScene.tileWidth;
            int pos = GameScene.player.position;
            // Both edge margins are 2-bit fields (bits 2-3 and 4-5) of the tile at the player's
            // position; a negative position reads tile 0.
            int leftEdge = GameScene.tileData[GameScene.tileOffsets[GameScene.player.lane2] + (pos < 0 ? 0 : pos)] >> 2 & 3;
            int rightEdge = GameScene.tileData[(pos < 0 ? 0 : pos) + GameScene.tileOffsets[GameScene.player.lane2]] >> 4 & 3;
            // Clamps the spawn column between the edges: it is pushed to leftEdge + 1 when at or
            // below the left margin, and may equal shadowOffset - rightEdge at the right.
            if (spawnZ <= leftEdge) {
               spawnZ = leftEdge + 1;
            } else if (spawnZ >= GameScene.shadowOffset - rightEdge) {
               spawnZ = GameScene.shadowOffset - rightEdge;
            }

            // spawn an oncoming vehicle a few segments ahead of the player
            this.flipped = !GameScene.player.flipped;
            // Adding 2 modulo 4 reverses the player's direction, so the spawned vehicle faces it.
            this.direction = (GameScene.player.direction + 2) % 4;
            this.lane2 = GameScene.player.lane2;
            int spawnPos = GameScene.player.position + 5;
            int slot = GameScene.segmentAt(this.lane2, spawnPos);
            int slotIndex;
            // Pool slot 1 serves the special race and slot 0 every other case; initState runs
            // before place with the same lane, segment, column and direction.
            if (GameScene.animFrame2 == 18 && this.inSpecialRace) {
               slotIndex = 1;
            } else {
               slotIndex = 0;
            }

            GameScene.ballPool[slotIndex].initState(this.lane2, slot, GameScene.player.cellY, spawnZ, this.direction);
            GameScene.ballPool[slotIndex].place(this.lane2, slot, spawnZ, GameScene.player.cellY, this.direction);
         }
      }

   }
}
