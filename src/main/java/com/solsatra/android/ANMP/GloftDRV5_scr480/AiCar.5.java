/*
 * Per-car state and per-frame logic for the road cars, with kind telling car types apart: kind 0
 * feeds statistics and damage display, and kinds 1 to 4 change a few rules. updateCar is the
 * per-frame entry for an active car. It places the car, turns a pending drifting flag into mode 3
 * or 2, runs the mode switch (1 slows at a block end, 2 steers off the road, 3 and 4 run the
 * scripted runStage sequence, 5 waits for blinkRate to reach zero), then checks despawn distance,
 * collisions and the player's slipstream boost. moveAlongTrack turns speed into whole segments of
 * 2048 sub-units, swaps blocks and tracks through GameScreen.edgeTable at block ends, and
 * recomputes raceRank. Most shared state lives in static GameScreen fields, so call order against
 * GameScreen matters.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

final class AiCar implements SpeedConstants
{
	/**
	 * Static, so one wander direction and timer are shared by every AiCar; tickSpawn updates them.
	 */
	static int wanderDirection;
	static int wanderTimer;
	/**
	 * Static scratch array, refilled on each moveAlongTrack pass before it is handed to
	 * checkAutoTurn; its contents are only valid right after that fill.
	 */
	public static boolean[] exitOpen = new boolean[4];
	int[] gearSpeeds;
	int[] gearTimes;
	int moveState;
	int speed;
	int targetSpeed;
	int lane2;
	public int actionState;
	int trackId;
	int[] edgeList;
	int direction;
	boolean hasInput;
	int direction2;
	boolean flipped;
	int baseSpeed;
	boolean active;
	int mode;
	int health;
	short[] sizes;
	int baseGreen;
	int blinkRate;
	boolean drifting;
	int collisionTimer;
	boolean blocked;
	int steerOffset;
	int lateralOffset;
	int forwardSpeed;
	int drawX;
	int drawY;
	int drawZ;
	int trackPos;
	int lastDistance;
	int raceRank;
	int lanePos;
	int comboTimer;
	int airHeight;
	public boolean autoFire;
	public boolean crashed;
	public byte invulnerability;
	int maxHealth2;
	int airTimer;
	int boostAmount;
	boolean boosted;
	int bonus;
	public int coinsB;
	public int accelForce;
	public int gemsB;
	public int keysA;
	public boolean canAdvance;
	public boolean canBrake;
	public boolean canFinish;
	boolean boost;
	boolean atLineBlock;
	boolean forceEnd = false;
	int kind;

	/**
	 * stageProgress[i] is a 1-based level where 0 means no bonus, so level 2 reads row
	 * iconGrid[i][1]. Column 6 is a percentage, e.g. baseGreen 1000 with a value of 20 gives
	 * 1000*120/100 = 1200.
	 */
	public void applyTrackBonus(int i) {
		if (GameScreen.stageProgress[i] > 0) {
			int j = GameScreen.stageProgress[i]-1;
 			maxHealth2 += MathUtil.toFixed( GameScreen.iconGrid[i][j][3]);
			bonus += GameScreen.iconGrid[i][j][8];
			baseGreen = (baseGreen * (GameScreen.iconGrid[i][j][6] + 100)) / 100;
			applyColorBoost( GameScreen.iconGrid[i][j][4]);
			applyArmorBonus( GameScreen.iconGrid[i][j][5]);
			applyBonusScale( GameScreen.iconGrid[i][j][7]);
		}
	}

	/**
	 * Timed script driven by coinsB, where 0 means off. accelForce counts down by i on every call
	 * while coinsB is above 0. gemsB is the threshold: a stage moves on once accelForce falls
	 * below it, then gemsB drops by the next stage's length. Returns true only when completeStage
	 * has run.
	 */
	boolean runStage(int i) {
	
		if(coinsB>0) {
		// Lets the car leave the road by at most 300 units on either side during the script.
		if (lanePos > getMaxLateral() + 300)
			lanePos = getMaxLateral() + 300;
		else if (lanePos < getLeftEdge() - 300)
			lanePos = getLeftEdge() - 300;

	switch (coinsB) {
		case 1:{
			int distToPlayer = GameScreen.player.distanceTo(this);
    		 MathUtil.debugLog("dist "+distToPlayer+" GAME_SEGMENT_LENGTH "+2048);
			// Near the player it runs 10 units faster than the player. Far away it drops 50 below
			// with a zero target. The *10/36 factor divides a km/h figure by 3.6.
			if (distToPlayer > -512 && distToPlayer < 1024) {
				speed = GameScreen.player.speed + MathUtil.toFixed(10) * 10 / 36;
				targetSpeed = GameScreen.player.speed;

			} else if (distToPlayer > 2048) {
				speed = GameScreen.player.speed - MathUtil.toFixed(50) * 10 / 36;
				targetSpeed = 0;
				baseGreen =  MathUtil.toFixed(20) * 10 / 36;
			} else {
				speed = GameScreen.player.speed;
				targetSpeed = speed;
			}
			// Kind 1 cars keep their heading; others turn to match the player's flipped state.
			if(kind!=1 && flipped != GameScreen.player.flipped)
				reverseDirection();
			// Runs on every call while coinsB is 1, so the offset keeps building until the stage
			// changes.
			drawY += keysA * -256;
			drawX += keysA * -128;
			drawZ += keysA * -128;
			setExitRamp(5, SpeedConstants.rampTime, true, 2, 2,0 );
			// canAdvance wins over canBrake; with neither set the car stays in stage 1.
			if (canAdvance) {
				coinsB = 2;
				// Threshold relative to the current countdown, e.g. accelForce 5000 and
				// advanceTime 800 give gemsB 4200, so stage 2 starts once accelForce is under
				// 4200.
				gemsB = accelForce - SpeedConstants.advanceTime;
			} else if (canBrake) {
				coinsB = 5;
				autoFire = true;
				gemsB = accelForce - SpeedConstants.brakeTime;
			}
			break;
			}

		case 2:
			if (accelForce < gemsB) {
				gemsB -= SpeedConstants.secondStepTime;
				coinsB = 3;
				drawY += (keysA << 8);
			}
			break;

		case 3:
			if (accelForce < gemsB) {
				gemsB -= SpeedConstants.thirdStepTime;
				coinsB = 4;
				drawY += (keysA << 8);
				drawX += (keysA << 7);
				drawZ += (keysA << 7);
			}
			break;

		case 4:
			// From stage 4: brake goes to 5, else finish goes to 6, else the script ends at once.
			if (accelForce < gemsB) {
				if (canBrake) {
					gemsB -= SpeedConstants.brakeTime;
					coinsB = 5;
					autoFire = true;
					
				} else if (canFinish) {
					spawnEffects(SpeedConstants.finishTime);
					gemsB -= SpeedConstants.finishTime;
					coinsB = 6;
				} else {
					completeStage();
					return true;
				}
			}
			break;

		case 5:
			if (accelForce < gemsB) {
				// Stage 5 marks the car crashed and drops its target speed to zero before
				// finishing or ending.
				crashed = true;
				autoFire = false;
				targetSpeed = 0;
				baseGreen =  MathUtil.toFixed(40) * 10 / 36;
 				if (canFinish) {
					gemsB -= SpeedConstants.finishTime;
					coinsB = 6;
					spawnEffects(SpeedConstants.finishTime);
				} else {
					completeStage();
					return true;
				}
			}
			break;

		case 6:
			if (accelForce < gemsB) {
				completeStage();
				return true;
			}
			break;
		}

		// The countdown only advances inside the coinsB > 0 branch.
		accelForce -= i;
		}
		return false;
	}


/**
 * Switches to a new move state. States 3, 4 and 5 spend a cost from the shared
 * GameScreen.speedLevel pool and scale airTimer by how much of that cost was available.
 */
void  applyItem(int newMoveState )	{
		// The 0x20 progress bit is set only for the player car at difficulty 17.
		if ((this==GameScreen.player) && (GameScreen.difficulty == 17))
			GameScreen.progressFlags |= 0x20;

		SoundManager.playSoundEffect(19, 1, 1);
		moveState=newMoveState;

		GameScreen.sceneIndex = TimingConstants.itemSceneTime;
		setExit(15, SpeedConstants.itemExitTime, false, 7);

		if(moveState==3)	{
			GameScreen.offsetY = 375;
			GameScreen.setAnimTarget(1000, 0, 1, 3);
			if( GameScreen.speedLevel>= SpeedConstants.maxAmmo) {
				airTimer = SpeedConstants.reloadDelay;
			} else {
				// Partial pool gives a proportional timer, e.g. half of maxAmmo available gives
				// half of reloadDelay; both sides are passed through fromFixed first.
				airTimer = SpeedConstants.reloadDelay * MathUtil.fromFixed( GameScreen.speedLevel) / 
					MathUtil.fromFixed(SpeedConstants.maxAmmo);
			}
			 // The pool can go below zero here; the clamp at the end of the method restores 0.
			 GameScreen.speedLevel -= SpeedConstants.maxAmmo;
			if(GameScreen.isReady(GameScreen.currentCharType)) {
				boostAmount=SpeedConstants.shieldDelay;
				boosted=true;
				}
		}	else
		if(moveState==4)	{
			GameScreen.offsetY = 225;
			GameScreen.setAnimTarget(1000, 0, 1, 4);
			if( GameScreen.speedLevel>= SpeedConstants.maxHealth) {
				airTimer= SpeedConstants.stunDelay;
			} else {
				airTimer = SpeedConstants.stunDelay * MathUtil.fromFixed( GameScreen.speedLevel) / 
					MathUtil.fromFixed(SpeedConstants.maxHealth);
			}
			 GameScreen.speedLevel -= SpeedConstants.maxHealth;
			if(GameScreen.isReady(GameScreen.currentCharType))	{
				boostAmount= SpeedConstants.shieldDelay;
				boosted=true;
			}
		}	else	if(moveState==5)	{
			GameScreen.offsetY = 225;
			GameScreen.setAnimTarget(1000, 0, 1, 4);
			if( GameScreen.speedLevel>= SpeedConstants.maxShield) {
				airTimer= SpeedConstants.respawnDelay;
			} else {
				airTimer = SpeedConstants.respawnDelay * MathUtil.fromFixed( GameScreen.speedLevel) / 
					MathUtil.fromFixed(SpeedConstants.maxShield);
			}
			 GameScreen.speedLevel -= SpeedConstants.maxShield;
			if(GameScreen.isReady(GameScreen.currentCharType))	{
				boostAmount=SpeedConstants.shieldDelay;
				boosted=true;
			}
		}

		if ( GameScreen.speedLevel<0)	 GameScreen.speedLevel=0;

	}

		 /**
		  * Counts the shared wander timer down and re-rolls wanderDirection when it expires. The
		  * refill delay depends on lane2: 0 uses landDelay, ±1 uses diveDelay, anything else
		  * climbDelay. Adding instead of assigning carries any overshoot into the next period.
		  */
		 void  tickSpawn( int i) 	{
		wanderTimer-=i;
		if (wanderTimer<=0) {	 
			wanderDirection= MathUtil.randomRange(-1,2);
			if(lane2==0){
				wanderTimer+=SpeedConstants.landDelay;
			}
			else if (MathUtil.abs(lane2) == 1) {
				wanderTimer+=SpeedConstants.diveDelay;
			}	   else{
				wanderTimer+=SpeedConstants.climbDelay;
			}
		}		
	}

		 void  fireWhenReady( int i)
		{
		 int 
		 healthPercent = getHealth()*100/100;
				
		// Smoke is emitted only at health 50 or below, one puff each time actionState counts down
		// to zero.
		if(	 healthPercent <= 50 ) {
			if(actionState>0)
				actionState-=i;
			if(actionState<=0) {

				int  itemID;  
				int distance = airHeight + 100;


				// Particle type 3 above health 30, type 4 at 30 or below.
				if(healthPercent > 30)
					itemID = 3;
				else
					itemID = 4;
 
				GameScreen.spawnParticleSimple(trackId, trackPos, lanePos - lateralOffset + MathUtil.randomRange(-20, (20 + 1)), 
					0 + (comboTimer + sizes[12] * 3 / 4), 
				
						distance, 0, 0, 17066, SpeedConstants.smokeLife, 
						itemID, 0, SpeedConstants.smokeLife,5688 , 1, false, 3);


				// Interval scales from pullDelay at health 0 to liftDelay at health 50, e.g.
				// health 25 gives pullDelay plus half of the difference.
				actionState=SpeedConstants.pullDelay+(SpeedConstants.liftDelay-SpeedConstants.pullDelay)*getHealth()*100/5000;

			}
		}
		}


	/**
	 * Picks a point 300 units past the road edge on the side away from the player. It then moves
	 * lanePos by the gap scaled by the frame time twice, so bigger gaps and longer frames move
	 * further.
	 */
	void  steerToward(int i) 	{
		int     target2= GameScreen.player.lanePos - lanePos < 0 ? getMaxLateral()+300: getLeftEdge()-300;

		int forceX =MathUtil.fromFixed(((target2-lanePos)-0) * MathUtil.fixedDiv( MathUtil.fixedOf(i<<2, 0 ),  MathUtil.TIME_SCALE))+  0;
		 lanePos +=MathUtil.fromFixed(forceX*i );  // F*dt
	}

  
	void  updateCar(int i)	{

	if (active)	{
		// place the car on the track
		GameScreen.placeCar(this); 

		// One-shot: a blocked car goes to mode 3 (scripted), otherwise to mode 2 (veer away); the
		// flag is then cleared.
		if(drifting){

			if(blocked) 
				mode=3;
			else
				mode=2;  
			drifting=false;	 

		}  

		tickTimer(i);   
 

		switch(mode)	{  

			case 1:
				// Active only 5 to 8 segments past the block end, e.g. tileWidths 40 gives
				// trackPos 45 to 48.
				if (!atLineBlock && trackPos >= GameScreen.tileWidths[trackId] + 5 && trackPos <= GameScreen.tileWidths[trackId] + 10 - 2) {

				// Cars on a conflicting heading brake to a stop. With parallelLanes that means the
				// player's direction or its opposite; without it, the two perpendicular
				// directions. Others are kept at least at crawlSpeed.
				if ((GameScreen.parallelLanes && (direction2 == GameScreen.player.direction2 % 4 || direction2 == (GameScreen.player.direction2 + 2) % 4)) || (! GameScreen.parallelLanes && (direction2 == (GameScreen.player.direction2 + 1) % 4 || direction2 == (GameScreen.player.direction2 + 3) % 4))) {
					speed -= SpeedConstants.backSpeed;
					// The last position of the window forces a full stop.
					if (speed <= SpeedConstants.backSpeed || trackPos == GameScreen.tileWidths[trackId] + 10 - 2) {
						speed = 0;
					}
					targetSpeed = speed;

				} else {
					if(targetSpeed < SpeedConstants.crawlSpeed  ) targetSpeed = SpeedConstants.crawlSpeed;  
				}
				// Keeps the car two half-widths inside the road edges.
				int margin2 = sizes[6] << 1;
				if(this.lanePos > getMaxLateral() - margin2) {
					this.lanePos = getMaxLateral() - margin2;
				}
				else if(this.lanePos < getLeftEdge() + margin2) {
					this.lanePos = this.getLeftEdge() + margin2;
				}
				}
				clampSpeed();
				break;

			case 2:
				if(speed>0) {
					steerToward(i);
					if(targetSpeed >= SpeedConstants.backSpeed)
						targetSpeed -= SpeedConstants.backSpeed;
					else 
						targetSpeed=0;
					clampSpeed();
				}
				break;


			// Mode 3 does its control setup once, then falls through so runStage starts in the
			// same frame.
			case 3:

				setControls(false,true,false);
				mode=4;
				// fall through

			case 4:
				if(runStage(i))
					mode = 5;
				break;

			case 5:  
				if (blinkRate  == 0) 
					active=false;
				break;

			default:
				break;
		}

		update(i);

		int  distToPlayer = GameScreen.player.distanceTo(this);
		// Kind 2 cars switch off once more than 23028 units from the player in either direction.
		if( (kind == 2) && ((distToPlayer < -23028) || (distToPlayer > 23028))) {
			active = false;  
		}

		// The bonus car is tested when its heading differs from the player's, or when it is on the
		// player's track at or past the player's position.
		if   (GameScreen.bonusCar!=null && GameScreen.bonusCar.active && (GameScreen.bonusCar.flipped != GameScreen.player.flipped || 
				(  GameScreen.bonusCar.trackId == GameScreen.player.trackId && GameScreen.bonusCar.trackPos >= GameScreen.player.trackPos )))
			resolveHit( GameScreen.bonusCar,false);

		// Other actors are only tested while this car's distanceTo value lies between the player's
		// sizes[12] and 22528.
		if( (distToPlayer >= GameScreen.player.sizes[12]) &&  (distToPlayer <= 22528)){
			 for (int  j = 0; j <  GameScreen.enemyCount; j++)
				if ( GameScreen.actorList[j] != null)
					resolveHit( GameScreen.actorList[j], false);
		}

		// the player gets a boost when driving close behind this car
		if (mode< 3)	{
			short hw = sizes[6];
		
			short hw2 =  sizes[6];
			
			int laneMin = lanePos - hw ;
			int laneMax = lanePos + hw2;
			int   boostDistMin=0;
			int   boostDistMax= 6144;
			distToPlayer = GameScreen.player.distanceTo(this);	
			boolean   aAboost=GameScreen.player.boost;

			// Slipstream window: 0 to 6144 units by distanceTo, within this car's lane span of
			// ±sizes[6], with the player above a small minimum speed. frameCounter resets only
			// when boost was not already on.
			if(distToPlayer  >= boostDistMin 	&& 
				distToPlayer <= boostDistMax &&	
				GameScreen.player.lanePos >= laneMin 	&& 
				GameScreen.player.lanePos <= laneMax &&
				GameScreen.player.speed > MathUtil.toFixed(2)* (36 - 26) / 36) {

				GameScreen.player.boost=true;
				if (!aAboost)
					GameScreen.frameCounter=  MathUtil.BOOST_TIME;
			}
		} 
	}else if (GameScreen.restarting) {
			GameScreen.fadeTimer3 -= i;
			if  (GameScreen.fadeTimer3 <= 0) {
				GameScreen.fadeTimer3 = TimingConstants.turnBlinkTime;
				boolean  b = GameScreen.turnToggle;
				GameScreen.turnToggle =!b;
				cycleTurn(b);
			}
		}	


	}

	void  moveAlongTrack(int i) 	{

		// All movement and block handling runs only while touchDirection is negative.
		if(GameScreen.touchDirection  < 0)
		{
		int  deltaLane;

		if(trackPos >= 0 && trackPos < GameScreen.tileWidths[trackId]
			   && GameScreen.touchDirection < 0) {
			// On the track, the per-segment delta at blockOffsets[trackId] + trackPos is added to
			// the negated forwardSpeed; off the track only forwardSpeed counts.
			deltaLane=-forwardSpeed +  GameScreen.segmentHeightDelta[ GameScreen.blockOffsets[trackId] + trackPos];
			deltaLane=MathUtil.fromFixed(MathUtil.scaleSpeed(deltaLane) *i );
		}else{
			deltaLane=-forwardSpeed;
			deltaLane=MathUtil.fromFixed(MathUtil.scaleSpeed(deltaLane) *i );
		}

		// comboTimer is the position inside a segment, 0 to 2047, and each 2048 carries into
		// trackPos.
		if(( comboTimer+deltaLane )>=0 || (trackPos-1)>=-10) { 
			comboTimer+=deltaLane; 
			if(kind==0) {
				GameScreen.addStat(6, MathUtil.abs(deltaLane));
			}

			// E.g. comboTimer 1900 plus a delta of 300 gives 2200, so trackPos rises by one and
			// comboTimer becomes 152.
			while (comboTimer >= 2048) {

				// For kind 0, baseOffset and baseHeight build up per segment crossed; the backward
				// loop subtracts the same entries, so moving back and forth cancels out.
				if (this.kind == 0 && trackPos >= 0 && trackPos <  GameScreen.tileWidths[trackId]) {

					if(GameScreen.touchDirection < 0)
						GameScreen.baseOffset +=  GameScreen.segmentHeightDelta[ GameScreen.blockOffsets[this.trackId] + trackPos];

					GameScreen.baseHeight +=  GameScreen.heightData[ GameScreen.blockOffsets[this.trackId] + trackPos];
				}


				comboTimer -=  2048;
				trackPos++;
	 
			}
			while (comboTimer < 0) {
				// Movement stops at -10; returning here also skips the exit logic and
				// advanceOnTrack for this call.
				if (trackPos - 1 < -10) {
					return;
				}
				comboTimer += 2048;
				trackPos--;

				if (this.kind == 0 && trackPos >= 0 && trackPos < GameScreen.tileWidths[trackId]) {
					if (GameScreen.touchDirection < 0) {
						GameScreen.baseOffset -= GameScreen.segmentHeightDelta[GameScreen.blockOffsets[trackId]
								+ trackPos];
					}
					GameScreen.baseHeight -= GameScreen.heightData[GameScreen.blockOffsets[trackId] + trackPos];
				}
			}
			forceEnd = false;


			// work out which exit we should take
			int orientCode = (entryOrientation(baseSpeed, trackId) + ((trackPos < 0)?0:2)) % 4;

			int rotation_y;
			if (this.kind == 0) {
				if (GameScreen.touchDirection >= 0)
					rotation_y = (orientCode - 1) * -512;
				else
					rotation_y = GameScreen.accelX;
			}
			else
				rotation_y = 512 - direction2 * 512;

			// j1 aliases the static exitOpen array, so every car overwrites the same four flags.
			boolean j1[]	=exitOpen;
			for(int  n=0;n<4;n++){
				j1[n]=false;
				if(GameScreen.hasExit(baseSpeed,n))
					j1[n]=true;
			}
 
			checkAutoTurn( orientCode,rotation_y, j1);

			if(kind == 0 && GameScreen.touchDirection < 0 )
			{
				// hasInput clears once the car reaches a new segment between -6 and tileWidths+6.
				if (hasInput && lastDistance != trackPos && trackPos >= -6 &&
						trackPos < (GameScreen.tileWidths[trackId] + 6)) {
					hasInput = false;
				}
				// Path rebuild happens once, when the car first reaches the track's midpoint.
				if(lastDistance != trackPos && trackPos == GameScreen.tileWidths[trackId]>>1){
					GameScreen.buildPath();
				}
				if(trackPos>= 0 && trackPos<GameScreen.tileWidths[trackId])
				{
					// lastSaveTime is set when the car enters a track from a junction. From
					// segment 1 on, the block ahead (blockFlagsC if flipped, else blockFlagsB) is
					// loaded. Scroll and draw angles are then rebased by baseOffset, which is
					// zeroed.
					if(trackPos >= 1 && GameScreen.lastSaveTime )
					{ 
						byte nextBlock;
						if(flipped)
							nextBlock=GameScreen.blockFlagsC[trackId];
						else
							nextBlock=GameScreen.blockFlagsB[trackId];
						if (GameScreen.currentCircuit != nextBlock)
						{
							GameScreen.clearSlotOwners();
							GameScreen.loadBlock(nextBlock, true);
							GameScreen.layerScrollX = GameScreen.normalizeAngle2(GameScreen.layerScrollX - GameScreen.baseOffset);
							GameScreen.layerScrollY = GameScreen.normalizeAngle2(GameScreen.layerScrollY - GameScreen.baseOffset);

							drawX = GameScreen.normalizeAngle2(drawX - GameScreen.baseOffset);
							drawZ = GameScreen.normalizeAngle2(drawZ - GameScreen.baseOffset);


							GameScreen.baseOffset = 0;
							GameScreen.canContinue = false;
							GameScreen.lastSaveTime = false;
						}
					}
				}else{ 	// off the track
					// onEnd is the last off-track slot, ten segments past the track's length.
					int onEnd = GameScreen.tileWidths[trackId] + 10;
					if(!GameScreen.canContinue)
					{
						// car has moved to a new, mirrored block

						if(GameScreen.cameraBase > 256)
						{
							drawX -= 512;
							drawZ -= 512;
							GameScreen.layerScrollX -= 512;
							int newLane = (trackPos - (trackPos < 0 ? -10 : onEnd)) * 2048 + comboTimer;
							int offset = -lanePos;
							trackPos = (trackPos < 0 ? -10 : onEnd) + (offset / 2048);
							comboTimer = offset % 2048;
							// Java's % keeps the sign, so a negative remainder borrows from
							// trackPos: offset -3000 gives onEnd-2 with comboTimer 1096.
							while (comboTimer < 0)
							{
								comboTimer += 2048;
								trackPos--;
							}
							lastDistance = trackPos;
							lanePos = newLane;
							GameScreen.canContinue = true;

							hasInput = true;
							checkPauseFlags();
							GameScreen.buttonMask &= ~0x800;
							GameScreen.exitMask = 0;
						}
						else if (GameScreen.cameraBase < -256)
						{
							drawX += 512;
							drawZ += 512;
							GameScreen.layerScrollX += 512;
							int newLane = -((trackPos - (trackPos < 0 ? -10 : onEnd)) * 2048 + comboTimer);
							int offset = lanePos;
							trackPos = (trackPos < 0 ? -10 : onEnd) + (offset / 2048);
							comboTimer = offset % 2048;
							while (comboTimer < 0)
							{
								comboTimer += 2048;
								trackPos--;
							}
							lastDistance = trackPos;
							lanePos = newLane;
							GameScreen.canContinue = true;

							hasInput = true;
							checkPauseFlags();
							GameScreen.buttonMask &= ~0x800;
							GameScreen.exitMask = 0;
						}
					}

					int exitIndex;
					// Running more than 11 past the end with no new track wraps to -8.
					if(trackPos > (GameScreen.tileWidths[trackId] + 11))
					{
						// gone past the end without finding a new track
						trackPos = -8;
						lastDistance = -9;
						exitIndex = 0;
					}
					else if(trackPos <= -11 )
					{
						// pick the exit from the car's heading
						if (GameScreen.accelX > 256 && GameScreen.accelX <= (256 * 3))
						{
							exitIndex = 2;
							flipped = true;
						}
						else if (GameScreen.accelX > -256 && GameScreen.accelX <= 256)
						{
							exitIndex = 3;
							flipped = false;
						}
						else if (GameScreen.accelX > -(256 * 3) && GameScreen.accelX <= -256)
						{
							flipped = false;
							exitIndex = 0;
						}
						else if( (GameScreen.accelX > -(256 * 5) && GameScreen.accelX <= -(256 * 3)) ||
								(GameScreen.accelX > (256 * 3) &&  GameScreen.accelX <= (256 * 5)))
						{
							flipped = true;
							exitIndex = 1;
						}
						else
						{
							exitIndex = 0;
						}

						// An edge value of 255 means that exit leads nowhere.
						if (GameScreen.edgeTable[ GameScreen.currentCircuit][exitIndex] != 255){
							direction2 = (exitIndex + 2) % 4;
							int nTrack = GameScreen.edgeTable[GameScreen.currentCircuit][exitIndex];
							if(nTrack != trackId)
							{
								int lastTrack = trackId;
								trackId = nTrack;
								hasInput =true;
								checkPauseFlags();
								if( trackPos < 0)
								{
									// Re-entry is counted from the new track's far end, e.g.
									// tileWidths 30 and trackPos -11 give 39. lastDistance sits
									// one step behind in the direction of travel.
									trackPos = GameScreen.tileWidths[trackId] + 20 + trackPos;
									if(speed > 0)
										lastDistance=trackPos - 1;
									else
										lastDistance=trackPos+ 1;
								}

								GameScreen.clearSlotOwners();
								GameScreen.loadBlock(GameScreen.currentCircuit, false);
							}

						}
					}
					else
					{
						exitIndex = 0;
					}

					// Behind the start, a reversing car loads the block behind. The exit mapping
					// here differs from the one above, and if accelX fits no sector, exitIndex
					// keeps its earlier value.
					if(trackPos < 0 )
					{
						if (speed < 0)
						{
							byte b;
							if (flipped)
							{
								b = GameScreen.blockFlagsB[trackId];
							}
							else
							{
								b = GameScreen.blockFlagsC[trackId];
							}
							if (b != GameScreen.currentCircuit)
							{
								GameScreen.pendingBlock = 0;
								GameScreen.clearSlotOwners();
								GameScreen.loadBlock(b, false);
							}
						}

						if(GameScreen.accelX > 256 && GameScreen.accelX <= (256 * 3))
						{
							flipped = true;
							exitIndex = 0;
						}
						else if(GameScreen.accelX > -256 && GameScreen.accelX <= 256)
						{
							flipped = false;
							exitIndex = 1;
						}
						else if (GameScreen.accelX > -(256 * 3) && GameScreen.accelX <= -256)
						{
							exitIndex = 2;
							flipped = false;
						}
						else if((GameScreen.accelX > -(256 * 5) && GameScreen.accelX <= -(256 * 3)) || (GameScreen.accelX > (256 * 3) && GameScreen.accelX <= (256 * 5)))
						{
							exitIndex = 3;
							flipped = true;
						}
						if (GameScreen.edgeTable[ GameScreen.currentCircuit][exitIndex] != 255)
						{
							// Tells the on-track branch to load the next block once the car
							// reaches segment 1.
							GameScreen.lastSaveTime=true;

							direction2 = exitIndex;
							int nTrack = GameScreen.edgeTable[ GameScreen.currentCircuit][exitIndex];
							if(nTrack !=trackId)
							{
								int lastTrack = trackId;
								trackId = nTrack;
								hasInput = true;
								checkPauseFlags();


								// Heading is flipped to match the new track's blockLocked value
								// before it is selected.
								if(flipped != GameScreen.blockLocked[trackId]) 
									flipDirection();

								GameScreen.selectTrack(trackId);

								GameScreen.clearSlotOwners();
								GameScreen.loadBlock(GameScreen.currentCircuit, false);

							}
						}
					}
				}
			}
			advanceOnTrack();
			if (edgeList != null && edgeList.length > 0)
			{
				// direction indexes edgeList and moves on only when the car reaches the next
				// listed track.
				if(trackId != edgeList[this.direction] &&  direction < edgeList.length -1 && trackId == edgeList[direction+1])
					direction++;

				// Recalculate how far from finish each car is
				for(int n = direction; n < edgeList.length; n++)
				{
					int track = edgeList[n];
					if(n == direction)
						raceRank = GameScreen.tileWidths[track] + 10 - trackPos;
					else
						raceRank = GameScreen.tileWidths[track] + 20 + raceRank;
				}
			}


		}
		}
	}

	void setHealth(int newHealth)
	{
		// Health changes only with no invulnerability and while touchDirection is negative.
		if (invulnerability <= 0 && GameScreen.touchDirection < 0)
		{
			if (getHealth() > 0 && newHealth <= 0 && kind == 3) {}
			// Kind 0 records lost health as a negative stat and updates the damage display; the
			// percent math leaves values unchanged.
			if (kind == 0)
			{
				int oldPercent = this.health * 100 / 100;
				int newPercent = newHealth * 100 / 100;
				if (newPercent < oldPercent)
					GameScreen.addStat(8, newPercent - oldPercent);
				GameScreen.showDamage(100 - newPercent, newHealth < this.health);
			}
			// Kind 4 cars never change health.
			if (kind != 4)
				this.health = newHealth;
		}
	}

	void takeDamage(int amount)
	{
		// && binds tighter than ||, so only kind 1 cars at difficulty 7 or 3 ignore damage.
		if (kind != 1 || GameScreen.difficulty != 7 && GameScreen.difficulty != 3)
			setHealth(getHealth() - amount);
	}

	void offsetDrawPosition(int amount)
	{
		drawX += amount;
		drawY += amount;
		drawZ += amount;
	}

	// time in ms to reach 100 km/h, with the gear times cut by the given percentage
	int computeAccelTime(int penalty)
	{
		// Sums each gear's time reduced by penalty percent, then adds the fraction of the gear
		// where speed crosses 100. E.g. gears 60 and 120 with times 2 and 3 give 2+3*40/60 = 4
		// seconds, returned as 4000 ms. If no gear reaches 100, all gear times are summed.
		int total = 0;
		for (int n = 0; n < gearSpeeds.length; n++)
		{
			if (gearSpeeds[n] >= MathUtil.toFixed(100) * 10 / 36)
			{
				total = gearTimes[n] * (100 - penalty) / 100 * (MathUtil.toFixed(100) * 10 / 36 - gearSpeeds[n - 1]) / (gearSpeeds[n] - gearSpeeds[n - 1]) + total;
				break;
			}
			total += gearTimes[n] * (100 - penalty) / 100;
		}
		return MathUtil.fromFixed(total * 1000);
	}

	void updateCollision(int i)
	{
		// Collision recovery runs only while touchDirection is negative.
		if (GameScreen.touchDirection < 0)
		{
			if (blocked)
			{
				// The timer is clamped at zero, and drifting clears when it runs out.
				if (collisionTimer > i)
					collisionTimer -= i;
				else
				{
					collisionTimer = 0;
					drifting = false;
				}
				if (kind == 0)
				{
					// Kind 0 speed decays toward zero by a share of about 1.5*i/TIME_SCALE per
					// call.
					speed += MathUtil.fromFixed(MathUtil.fixedDiv(MathUtil.fixedOf(i * 3 >> 1, 0), MathUtil.TIME_SCALE) * (0 - speed));
					// The crash hint appears once the car is nearly stopped on the ground with the
					// timer expired, unless it was already shown or is blocked.
					if (!GameScreen.crashHintShown && speed < (10 << 12) * 10 / 36 && airHeight == 0 && collisionTimer == 0 && !GameScreen.hintBlocked)
					{
						GameScreen.hintTimer = TimingConstants.hintTime;
						GameScreen.showHint(83, 84);
					}
				}
				// A blocked car is released once it falls more than 2048 units behind the player
				// by distanceTo.
				if (GameScreen.player.distanceTo(this) < -2048)
				{
					drifting = false;
					blocked = false;
				}
			}
			else if (collisionTimer > 0)
			{
				// Outside the blocked state the timer just counts down; when it expires, cars
				// other than kind 0 also lose their steer offset.
				collisionTimer -= i;
				if (collisionTimer <= 0)
				{
					drifting = false;
					if (kind != 0)
						steerOffset = 0;
				}
			}
		}
	}

}
