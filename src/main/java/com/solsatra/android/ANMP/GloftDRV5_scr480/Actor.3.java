/*
 * Holds per-car state for a racer on a tile-based track network, and the geometry used to place,
 * compare and draw it. placeAt resets nearly all motion state and puts the actor on a track at a
 * checkpoint, lane and direction. spawn and cycleTurn position it the same way, and cycleTurn
 * takes the new placement from Game.enemyCar. A position is a track id plus a checkpoint and a
 * displaySegment, which packDelta folds into one signed value; distanceTo, compareSortKey and
 * collideWith all compare positions through that packing. The sizes array must be allocated before
 * any of these methods run, because they index it for body extents and for an impact percentage.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

final class Actor implements SpeedConstants
{
    /**
     * Static, so shared by every actor; placeAt sets it to -999.
     */
    static int frameCounter;
    /**
     * Static and shared; only placeAt for a kind 0 actor resets it, along with minSpeed.
     */
    static int baseX;
    static int minSpeed;
    static Sprite cachedSprite = null;
    static Sprite cachedBackground = null;
    /**
     * Indexed by the frame number in drawSprite to get the flip value passed to Game.drawSprite,
     * so that frame must stay in 0..17.
     */
    static final int[] attackFrameTable = {0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 2, 3};
    int   carIndex;
    int   moveState;
    int   speed;
    int   targetSpeed;
    int   lane;
    int   lane2;
    int   friction2;
    boolean hasTarget;
    public int actionState;
    int   trackId;
    boolean hasInput;
    int   direction2;
    boolean flipped;
    boolean stalled;
    int   baseSpeed;
    boolean active;
    int   mode;
    int   health;
    /**
     * Slots lane2+6 and 6-lane2 hold the front and back extents for the current lane2, slot 12
     * holds the width, and slot 1 holds a percentage that scales collision impacts.
     */
    short[] sizes;
    int   totalTime;
    int   baseGreen;
    int   flashY;
    int   frameSlot;
    int   glowRadius;
    int   lateralOffset;
    int   forwardSpeed;
    int   advanceCounter;
    int   cooldown;
    boolean drifting;
    int   cooldown2;
    boolean blocked;
    int   drawZ;
    int   lapCount3;
    int   flashCount;
    int   blinkRate;
    int   trackPos;
    int   lastDistance;
    int   lanePos;
    int   comboCount;
    int   comboTimer;
    int   multiplier;
    int   displaySegment;
    int   checkpoint;
    int   prevDisplaySegment;
    int   ghostAlpha;
    int   airHeight;
    int   accuracy;
    public boolean autoFire;
    public boolean crashed;
    boolean boosting;
    int   checkpointIndex2;
    public boolean effectVisible;
    public int  bestTime, bestScore, bestLap, bestCombo, bestRank;
    boolean boost;
    boolean isBoosted;
    boolean isElite;
    boolean chasing;
    public int hitStreak;
    int   contrast = 0;
    int   lapCount = 0;
    int   dragCount = 0;
    int   holdCount = 0;
    /**
     * Copied from Settings.defaultMode on construction and copied again on each spawn.
     */
    int   defaultMode = Settings.defaultMode;
    int   lastEvent = 0;
    int   lapCount2 = 1;
    int   laneSide = 1;
    boolean isActive = true;
    public int turnPending = 0;
    int   proximity = 0;
    int   kind;

    public final void clearHitStreak()
	{
		hitStreak = 0;
	}

    /**
     * True when the two actors share a lanePos, or when their lateral spans overlap, or when their
     * comboCount order is the reverse of their lanePos order. Example: lanePos 100 against 80,
     * with ourHead 15 and theirTail 10, gives 85 < 90, so the result is true.
     */
    boolean isAheadOf(Actor actor)
	{
		int ourHead    = sizes[lane2 + 6];
		int ourTail    = sizes[6 - lane2];
		int theirHead = actor.sizes[actor.lane2 + 6];
		int theirTail = actor.sizes[6 - actor.lane2];
		return (lanePos == actor.lanePos) ||
				(lanePos > actor.lanePos && (comboCount < actor.comboCount || lanePos - ourHead < actor.lanePos + theirTail)) ||
				(lanePos < actor.lanePos && (comboCount > actor.comboCount || lanePos + ourTail > actor.lanePos - theirHead));
	}

    /**
     * Every method that indexes sizes fails after this until sizes is assigned again.
     */
    void free() 
	{
		sizes = null;
		Util.collectGarbage();
	}

    /**
     * Repositions this actor relative to Game.enemyCar, and does nothing on special tracks. With
     * flag set, it faces the opposite way ((d+2)%4) and draws its lane from the other lane range.
     */
    void cycleTurn(boolean flag)
	{
		if(!Game.isSpecialTrack(Game.enemyCar.trackId))
		{
			int bank = Game.bankCount[carIndex][1];
			// Picks a random palette inside the bank's paletteCount. If the lookup throws, the
			// exception is swallowed and dragCount keeps its old value.
			try
			{
				if(bank == 15)
					dragCount = Util.randomRange(2, Game.sprites[15].paletteCount - 5);
				else if(bank == 16)
				{
					dragCount = Util.randomRange(1, Game.sprites[bank].paletteCount - 3);
				} else
					dragCount = Util.randomRange(0, Game.sprites[bank].paletteCount - 3);
			}
			catch(Exception exception) { }
			trackId = Game.enemyCar.trackId;
			if(!flag)
				direction2 = Game.enemyCar.direction2;
			else
				direction2 = (Game.enemyCar.direction2 + 2) % 4;
			// Starts 6 checkpoints ahead of or behind the enemy car, depending on which way the
			// enemy is flipped.
			checkpoint = Game.enemyCar.checkpoint;
			if(Game.enemyCar.flipped)
				checkpoint -= 6;
			else
				checkpoint += 6;
			displaySegment = Game.enemyCar.displaySegment;
			// Handles the enemy car being near the end of its tile. With tileWidths 50, the window
			// is 43..61; at 57 or more the method returns, so only 43..56 move to a neighbouring
			// tile.
			if(Game.enemyCar.trackPos >= Game.tileWidths[Game.enemyCar.trackId] - 10 + 3 && Game.enemyCar.trackPos <= Game.tileWidths[Game.enemyCar.trackId] + 10 + 1)
			{
				if(Game.enemyCar.trackPos >= Game.tileWidths[Game.enemyCar.trackId] + 7)
					return;
				int edge = Util.randomRange(0, 4);
				// Tries at most 4 edges, starting from a random one. An edge is skipped if it is
				// the enemy's own track, closed, or 255; hitting 255 ends the method without
				// placing the actor.
				for(int tries = 0; tries < 4; tries++)
				{
					trackId = Game.edgeTable[Game.enemyCar.baseSpeed][edge];
					if(trackId == Game.enemyCar.trackId || trackId == 255 || Game.isEdgeClosed(Game.enemyCar.baseSpeed, edge))
					{
						edge++;
						edge %= 4;
						if(trackId == 255)
							return;
					} else
						break;
				}
				// Enters the neighbour at checkpoint -5 when that tile starts at the enemy's node,
				// and otherwise at tileWidths+5 from its far end.
				if(Game.tileData[trackId] == Game.enemyCar.baseSpeed)
					checkpoint = -10 + 5;
				else
					checkpoint = Game.tileWidths[trackId] + 10 - 5;
				// Adding 2 turns the found edge to the opposite heading.
				edge += 2;
				setOrientation(edge % 4);
			}
			placeAt(trackId, checkpoint, displaySegment, 2, direction2);
			int laneMask;
			int range;
			if(flag)
			{
				range = Game.leftTiles - Game.tileOffsets;
				laneMask = 0xffffffff ^ Game.flagMask;
			} else
			{
				range = Game.tileOffsets;
				laneMask = Game.flagMask;
			}
			// The range must be positive because it divides. Example: crawlSpeed 100, slowSpeed
			// 40, range 4, roll 2 gives 100 - 60*2/4 = 70, and roll equal to range gives exactly
			// slowSpeed.
			int roll = Util.randomRange(1, range + 1);
			speed = SpeedConstants.crawlSpeed - (((SpeedConstants.crawlSpeed - SpeedConstants.slowSpeed) * roll) / range);
			targetSpeed = speed;
			int slot = laneSide = findHitSlot(laneMask, roll, trackPos);
			lastEvent = -1;
			// Uses the same lane-to-position formula as placeAt and spawn.
			lanePos = Game.glyphWidths + slot * Game.rightTiles;
			comboCount = lanePos;
			mode = 1;
			sizes[1] = 100;
			active = true;
			health = 40;
		}
	}

    /**
     * Checks collision only for actors on the same node and past tileWidths+8 on their tiles. Each
     * actor is first projected into an along/across frame that depends on how its track relates to
     * the enemy car's view and neighbours.
     */
    boolean collideWith(Actor actor)
	{
		if(baseSpeed != actor.baseSpeed)
			return false;
		if(trackPos < Game.tileWidths[trackId] + 8)
			return false;
		if(actor.trackPos < Game.tileWidths[actor.trackId] + 8)
			return false;
		short head = sizes[lane2 + 6];
		short tail = sizes[6 - lane2];
		short width = sizes[12];
		int along;
		int extent;
		int across;
		// Track distances are scaled by 2048 and comboTimer is added, which matches the 11-bit
		// offset packing of packDelta.
		if(trackId == Game.enemyCar.trackId)
		{
			int view = Game.getViewDirection();
			if(kind == 0 && direction2 != view)
			{
				if(view == (direction2 + 1) % 4)
				{
					along = (Game.tileWidths[trackId] + 10 - trackPos) * 2048 + comboTimer;
					across = -lanePos - sizes[6 - lane2];
					head = 0;
					tail = sizes[12];
					extent = sizes[lane2 + 6] + sizes[6 - lane2];
				} else
				{
					along = 0;
					extent = width;
					across = 0;
				}
				if(view == (direction2 + 3) % 4)
				{
					along = (Game.tileWidths[trackId] + 10 - trackPos) * -2048 - comboTimer;
					across = lanePos - sizes[lane2 + 6];
					head = sizes[12];
					extent = sizes[lane2 + 6] + sizes[6 - lane2];
					tail = 0;
				}
			} else
			{
				along = lanePos;
				across = (Game.tileWidths[trackId] + 10 - trackPos) * -2048 + comboTimer;
				extent = width;
			}
		} else
		{
			along = 0;
			extent = width;
			across = 0;
		}
		// The neighbour checks run after the view-based case and override it, so a track that is a
		// left, right or front neighbour always uses the neighbour projection.
		if(Game.leftNeighbour(Game.enemyCar.baseSpeed, Game.enemyCar.direction2) == trackId)
		{
			along = (Game.tileWidths[trackId] + 10 - trackPos) * -2048 + comboTimer;
			across = lanePos - sizes[6 - lane2];
			head = 0;
			tail = sizes[12];
			extent = sizes[lane2 + 6] + sizes[6 - lane2];
		}
		if(Game.rightNeighbour(Game.enemyCar.baseSpeed, Game.enemyCar.direction2) == trackId)
		{
			along = (Game.tileWidths[trackId] + 10 - trackPos) * 2048 - comboTimer;
			across = -lanePos - sizes[lane2 + 6];
			head = sizes[12];
			extent = sizes[lane2 + 6] + sizes[6 - lane2];
			tail = 0;
		}
		if(Game.frontNeighbour(Game.enemyCar.baseSpeed, Game.enemyCar.direction2) == trackId)
		{
			along = lanePos;
			across = (Game.tileWidths[trackId] + 10 - trackPos) * 2048 - comboTimer;
		}
		// Repeats the same projection for the other actor, reading its own sizes, lane2 and
		// comboTimer.
		short otherHead = actor.sizes[actor.lane2 + 6];
		short otherTail = actor.sizes[6 - actor.lane2];
		short otherWidth = actor.sizes[12];
		int otherAlong;
		int otherExtent;
		int otherAcross;
		if(actor.trackId == Game.enemyCar.trackId)
		{
			int view = Game.getViewDirection();
			if(actor.kind == 0 && actor.direction2 != view)
			{
				if(view == (actor.direction2 + 1) % 4)
				{
					otherAlong = (Game.tileWidths[actor.trackId] + 10 - actor.trackPos) * 2048 + actor.comboTimer;
					otherAcross = -actor.lanePos - actor.sizes[6 - actor.lane2];
					otherHead = 0;
					otherTail = actor.sizes[12];
					otherExtent = actor.sizes[actor.lane2 + 6] + actor.sizes[6 - actor.lane2];
				} else
				{
					otherAlong = 0;
					otherExtent = otherWidth;
					otherAcross = 0;
				}
				if(view == (actor.direction2 + 3) % 4)
				{
					otherAlong = (Game.tileWidths[actor.trackId] + 10 - actor.trackPos) * -2048 - actor.comboTimer;
					otherAcross = actor.lanePos - actor.sizes[actor.lane2 + 6];
					otherHead = actor.sizes[12];
					otherExtent = actor.sizes[actor.lane2 + 6] + actor.sizes[6 - actor.lane2];
					otherTail = 0;
				}
			} else
			{
				otherAlong = actor.lanePos;
				otherAcross = (Game.tileWidths[actor.trackId] + 10 - actor.trackPos) * -2048 + actor.comboTimer;
				otherExtent = otherWidth;
			}
		} else
		{
			otherAlong = 0;
			otherExtent = otherWidth;
			otherAcross = 0;
		}
		if(Game.leftNeighbour(Game.enemyCar.baseSpeed, Game.enemyCar.direction2) == actor.trackId)
		{
			otherAlong = (Game.tileWidths[actor.trackId] + 10 - actor.trackPos) * -2048 + actor.comboTimer;
			otherAcross = actor.lanePos - actor.sizes[6 - actor.lane2];
			otherHead = 0;
			otherTail = actor.sizes[12];
			otherExtent = actor.sizes[actor.lane2 + 6] + actor.sizes[6 - actor.lane2];
		}
		if(Game.rightNeighbour(Game.enemyCar.baseSpeed, Game.enemyCar.direction2) == actor.trackId)
		{
			otherAlong = (Game.tileWidths[actor.trackId] + 10 - actor.trackPos) * 2048 - actor.comboTimer;
			otherAcross = -actor.lanePos - actor.sizes[actor.lane2 + 6];
			otherHead = actor.sizes[12];
			otherExtent = actor.sizes[actor.lane2 + 6] + actor.sizes[6 - actor.lane2];
			otherTail = 0;
		}
		if(Game.frontNeighbour(Game.enemyCar.baseSpeed, Game.enemyCar.direction2) == actor.trackId)
		{
			otherAlong = actor.lanePos;
			otherAcross = (Game.tileWidths[actor.trackId] + 10 - actor.trackPos) * 2048 - actor.comboTimer;
		}
		// First tests for overlap on the across axis, then for contact along the track using the
		// head and tail extents.
		if(across >= otherAcross && across - otherExtent < otherAcross || across < otherAcross && extent + across > otherAcross)
		{
			// Both actors receive the same impact, scaled by this actor's sizes[1]. Example:
			// speeds 30 and 50 with sizes[1] = 100 give 80.
			int impact = actor.speed + speed;
			if(along <= otherAlong && tail + along > otherAlong - otherHead)
			{
				actor.drawRoute(6, (sizes[1] * impact) / 100);
				drawRoute(6, (impact * sizes[1]) / 100);
				return true;
			}
			if(along > otherAlong && otherAlong + otherTail > along - head)
			{
				actor.drawRoute(6, (sizes[1] * impact) / 100);
				drawRoute(6, (impact * sizes[1]) / 100);
				return true;
			}
		}
		return false;
    }

    int compareDrawOrder(Actor actor)
	{
		// Returns -1 when resolveHit reports no hit. Otherwise it returns 1 or 0 from the lanePos
		// order, and the result is swapped when this actor's flipped differs from the enemy car's.
		if(resolveHit(actor, true))
			if(lanePos > actor.lanePos)
				return ((flipped == Game.enemyCar.flipped)) ? 1 : 0;
			else
				return ((flipped == Game.enemyCar.flipped)) ? 0 : 1;
		else
			return -1;
	}

    int compareSortKey(Actor actor)
	{
		// Compares the checkpoint and segment snapshot that placeAt stored in ghostAlpha and
		// prevDisplaySegment, and negates it unless the actor is flipped.
		int d_prev = packDelta(ghostAlpha, prevDisplaySegment, actor.ghostAlpha, actor.prevDisplaySegment);
		return -(flipped ? -d_prev : d_prev);
	}

    void spawn(int track, int checkpoint, int laneIndex, int offset, int flags)
	{
		contrast = 0;
		trackId = track;
		// A negative track only clears contrast and stores the id; no other state changes.
		if (track >= 0)
		{
			int segment = offset + 1024;
			this.checkpoint = checkpoint;
			displaySegment = segment;
			// When the actor is flipped, both coordinates are mirrored so that trackPos and
			// comboTimer run in the actor's own direction.
			if (flipped)
			{
				comboTimer = Game.invertAngle(segment);
				trackPos = Game.mirrorX(trackId, checkpoint);
			}
			else
			{
				trackPos = checkpoint;
				comboTimer = segment;
			}
			airHeight = 0;
			lastDistance = trackPos;
			multiplier = comboTimer;
			proximity = 0;
			if( Game.pieceClass == 4 )
			{
				mode = 6;
			}
			else
			if( Game.pieceClass == 9 )
			{
				mode = 10;
			}
			else
			if( Game.pieceClass == 16 )
			{
				mode = 11;
			}
			else
			if( Game.pieceClass == 18 )
			{
				if(isElite)
				{
					mode = 10;
				}
				else
				if(chasing)
				{
					mode = 11;
				}
			}
			else if (proximity != 0 && proximity != 1)
			{
				mode = 5;
			}
			else
			{
				mode = 0;
			}
			lanePos = Game.glyphWidths + Game.rightTiles * laneIndex;
			active = true;
			speed = 0;
			targetSpeed = 0;
			checkpointIndex2 = 0;
			startCountdown();
			sizes[1] = 100;
			defaultMode = Settings.defaultMode;
		}
	}

    int computeGap(Actor actor)
	{
		// Calls buildRoute before computeDistance.
		buildRoute(this, actor);
		return computeDistance(this, actor);
	}

    void placeAt(int track, int checkpoint, int displaySegment, int lateralOffset, int direction)
	{
		boost = false;
		lanePos = Game.glyphWidths + Game.rightTiles * lateralOffset;
		this.lateralOffset = lateralOffset;
		comboCount = lanePos;
		trackId = track;
		// A kind 1 actor keeps its lapCount; every other kind restarts it at 1.
		if (kind != 1)
		{
			lapCount = 1;
		}
		// flipped is read after this call, so trackPos is mirrored according to the orientation
		// this call leaves behind.
		setOrientation(direction);
		hasInput = false;
		isBoosted = false;
		this.checkpoint = checkpoint;
		this.displaySegment = displaySegment;
		// Stores the placement in ghostAlpha and prevDisplaySegment so that compareSortKey can
		// compare against it later.
		prevDisplaySegment = this.displaySegment;
		ghostAlpha = this.checkpoint;
		if (flipped)
		{
			trackPos = Game.mirrorX(trackId, this.checkpoint);
			comboTimer = this.displaySegment;
		}
		else
		{
			trackPos = checkpoint;
			comboTimer = this.displaySegment;
		}
		multiplier = comboTimer;
		lastDistance = trackPos;
		hasTarget = false;
		drawZ = 0;
		lapCount3 = 0;
		flashCount = 0;
		blinkRate = 0;
		airHeight = 0;
		advanceCounter = 0;
		forwardSpeed = 0;
		speed = 0;
		lane = 0;
		moveState = 2;
		targetSpeed = 0;
		drifting = false;
		cooldown2 = 0;
		blocked = false;
		lane2 = 0;
		friction2 = lane2;
		// Only a kind 0 actor resets the static baseX and minSpeed, which changes them for every
		// actor.
		if (kind == 0)
		{
			baseX = 0;
			minSpeed = SpeedConstants.LandDelay;
			checkpointIndex2 = 0;
			active = true;
		}
		else if (kind == 2)
		{
			baseGreen = Util.randomBelow(35);
			totalTime = SoundManager.scaleFixedPoint(80, 8);
		}
		mode = -1;
		cooldown = 0;
		stalled = false;
		turnPending = 0;
		autoFire = false;
		crashed = false;
		actionState = 0;
		resetSteer();
		isActive = true;
		glowRadius = 0;
		frameCounter = -999;
		holdCount = 0;
	}

    /**
     * On the same track, the result is the packed difference, with its sign set by flipped.
     * Otherwise the method measures both actors to the node their tracks share and returns
     * Integer.MAX_VALUE when there is none.
     */
    int distanceTo(Actor actor)
	{
		if( trackId == actor.trackId )
		{
			int d = packDelta(
					checkpoint,
					displaySegment,
					actor.checkpoint,
					actor.displaySegment);
			return -(flipped ? -d : d);
		}
		int commonTrackId = getSharedNode(actor.trackId, trackId);
		if( commonTrackId == -1 )
			return Integer.MAX_VALUE;
		int d1;
		// d1 is the distance from this actor to the shared node: measured from checkpoint -10 when
		// the node is the tile's start, or to tileWidths+10 when it is the far end. Example:
		// checkpoint 3 at the start gives packDelta(-10,0,3,0) = -26624.
		if( commonTrackId == Game.tileData[trackId] )
			d1 = packDelta(-10, 0, checkpoint, displaySegment);
		else
		if( commonTrackId == Game.blockFlagsB[trackId] )
			d1 = packDelta(checkpoint,
						   displaySegment,
						   Game.tileWidths[trackId] + 10,
						   0);
		else
			d1 = 0;

		int d2;
		if( commonTrackId == Game.tileData[actor.trackId] )
			d2 = packDelta(-10, 0, actor.checkpoint, actor.displaySegment);
		else
		if( commonTrackId == Game.blockFlagsB[actor.trackId] )
			d2 = packDelta(actor.checkpoint,
						   actor.displaySegment,
						   Game.tileWidths[actor.trackId] + 10,
						   0);
		else
			d2 = 0;

		// When the tile behind the actor's heading at the shared node is its own track, the two
		// distances are added. Checkpoints -11 and -12 instead subtract d1.
		if(Game.edgeTable[commonTrackId][(direction2 + 2) % 4] == trackId)
		{
			if( checkpoint != -10 - 1 && checkpoint != -10 - 2 )
				return Util.abs(d1) + Util.abs(d2);
			else
				return Util.abs(d2) - Util.abs(d1);
		}
		else
		{
			return -Util.abs(d1) - Util.abs(d2);
		}
	}

    void drawBar(int fX, int fY, int cm)
	{
		drawCar(fX, fY, cm);

		if(mode != 7)
		{
			// Draws the health bar as a percentage of 60 unless mode is 7. Example: health 30
			// gives 50.
			addEffect( fX, fY, getHealth() * 100 / 60, cm, true);
		}
	}

    void drawSprite(int fX, int fY, int k, int cm)
	{
		// Draws using the enemy car's sprite bank and the enemy car's dragCount palette, not this
		// actor's.
		int bank = Game.bankCount[Game.enemyCar.carIndex][1];
		Sprite spr = Game.sprites[bank];
		if (!Game.isHiddenAt(trackId, trackPos))
			drawFlash(accuracy, flashY + Layout.spriteOffsetY, cm);
		int wave = Game.waveCounter & 1;
		if (speed == 0)
		{
		}
		if (Game.hasExtraFlag && !Game.isReady( Game.currentCharType ) && Game.screenId != 72 )
		{
			int frame = Game.getLevelIndex() * 10 + (lane2 + 4);
		}
		spr.setPalette(Game.enemyCar.dragCount);
		if (Game.screenId != 72)
		{
		}
		// Screen 72 always forces frame 5.
		if (Game.screenId == 72)
			k = 5;
		int flip = attackFrameTable[k];
		Game.drawSprite(spr, k, cm, fX, fY + Layout.spriteOffsetY, flip, Game.enemyCar.dragCount);
		if (Game.screenId == 84 && Game.touchDirection == -1)
		{
			if (Game.vibrating && Game.comboCount <= 0)
			{
				Game.renderer.setup(0, 5, 5, 5, 2, 0);
				Game.renderer.drawTip(Util.graphics, Game.sprites[40], 28, 29, 120, Layout.tipTopY + 300, 0, 48, 0, 0, true);
				Game.renderer.flush();
			}
			if (Game.comboCount <= 0 && Game.overlay == null)
			{
				Game.renderer.setup(0, 15, 0, 0, 0, 0);
				Game.renderer.drawTip(Util.graphics, Game.sprites[40], 30, 31, 45, Layout.tipBottomY + 290, 2, 6, 0, 0, true);
				Game.renderer.flush();
			}
		}
		
		// When missCount is 0, the popup is anchored 20 left of and 40 above the sprite's
		// position; it is only drawn while the counter is below 4000.
		if (Game.missCount < 4000)
		{
			if (Game.missCount == 0)
			{
				Game.reloadTimer = fX - 20;
				Game.maxTime = fY - 40;
			}
			Game.drawPopup();
		}
		// The pickup text follows the same rule: it is anchored only while victory is 0 and drawn
		// only while menuCursor is below 4000.
		if (Game.menuCursor < 4000)
		{
			if (Game.victory == 0)
			{
				Game.gameOver = fX - 20;
				Game.victory = fY - 40;
			}
			Game.drawPickupText();
		}
	}

    // Segment difference in the upper bits, offset difference in the lower 11 bits
    int packDelta(int dy1, int dx1, int dy2, int dx2)
	{
		// Example: packDelta(5, 300, 3, 100) = (2 << 11) + 200 = 4296.
		return ((dy1 - dy2) << 11) + dx1 - dx2;
	}

    void drawFlash(int fX, int fY, int cm)
	{
		// Drawn only for kind 0 and level index below 127. A blocked actor uses the frameSlot last
		// chosen by drawActionFrame.
		if (kind == 0 && Game.getLevelIndex() < 127)
		{
			int k = lane2 + 6;
			if (blocked)
				k = frameSlot;
			Game.sprites[10].paintFrame(Util.graphics, k, fX, fY, 0);
		}
	}

    void drawEffect(int fX, int fY, int cm)
	{
		// bestTime must be nonzero here because it divides the vertical offset.
		if (bestLap < 0 || !effectVisible)
			return;

		Game.drawEffectSprite(bestLap, bestTime * cm, fX , fY + (bestScore * cm)
				/ (Util.depthScale * bestTime), 0, bestCombo,
				bestRank);
	}

    /**
     * Chooses frameSlot and an attack frame from cooldown2 compared with the trackNear and
     * trackFar thresholds, the sign of lanePos, and whether the current character type is ready.
     */
    void drawActionFrame(int fX, int fY, int cm)
	{
		boolean invert = false;
		int attack = 0;
		if (cooldown2 > SpeedConstants.trackNear)
		{
			if (lanePos < 0)
			{
				frameSlot = 2;
				attack = 1;
				invert = true;
			}
			else
			{
				frameSlot = 10;
				attack = 9;
				invert = true;
			}
		}
		else if (cooldown2 > SpeedConstants.trackFar)
		{
			if (Game.isReady( Game.currentCharType ))
			{
				if (lanePos < 0)
				{
					frameSlot = 2;
					attack = 16;
					invert = true;
				}
				else
				{
					frameSlot = 10;
					attack = 17;
					invert = true;
				}
			}
			else
			{
				if (lanePos < 0)
				{
					attack = 0;
					if (Game.bankCount[carIndex][5] == 1)
					{
						attack = 17;
					}
					frameSlot = 2;
				}
				else
				{
					attack = 2;
					if (Game.bankCount[carIndex][5] == 1)
					{
						attack = 18;
					}
					frameSlot = 10;
				}
				invert = false;
			}
		}
		else
		{
			if (Game.isReady( Game.currentCharType ))
			{
				if (lanePos < 0)
				{
					frameSlot = 13;
					attack = 16;
					invert = true;
				}
				else
				{
					frameSlot = 12;
					attack = 17;
					invert = true;
				}
			}
			else
			{
				if (lanePos < 0)
				{
					frameSlot = 12;
					attack = 17;
					invert = true;
				}
				else
				{
					frameSlot = 13;
					attack = 16;
					invert = true;
				}
			}
		}
		// Frames 16 and 17 set flip bit 2, and frames 17 and 9 set flip bit 1. Kinds other than 0
		// and 3 always draw frame 5 of their own bank.
		if (invert)
		{
			if (kind == 0)
			{
				drawSprite(fX, fY, attack, cm);
			}
			else if (kind == 3)
			{
				drawCar(fX, fY, cm);
			}
			else
			{
				int flip = 0;
				if (attack == 17 || attack == 16)
				{
					flip |= 2;
				}
				if (attack == 17 || attack == 9)
				{
					flip |= 1;
				}
				int bank = Game.bankCount[carIndex][1];
				Game.drawSprite(Game.sprites[bank], 5, cm, fX, fY, flip, dragCount);
			}
		}
		else
		{
			// Only the middle cooldown band, when the character type is not ready, reaches this
			// branch. The fraction drawn is trackNear - cooldown2 out of trackNear - trackFar; for
			// example, 100, 60 and 80 give 20 of 40.
			drawClipped(cachedBackground, attack, fX, fY, 0, SpeedConstants.trackNear - cooldown2, SpeedConstants.trackNear - SpeedConstants.trackFar);
		}
	}

    void drawLabel(int fX, int fY, int cm)
	{
		drawCar(fX, fY, cm);

		// The car is always drawn, but no overlay is drawn in modes 2 or 4, after the stage
		// starts, or for piece class 2.
		if (mode == 2 ||
				mode == 4 || 
				Game.stageStarted ||
				Game.pieceClass == 2)
				return;
		if (Game.pieceClass == 4 || (Game.pieceClass == 18 && chasing))
		{
			int total = Game.statsO[Game.lastTickTime2];
			// The health bar is scaled against the stats total for the current tick index rather
			// than a fixed 60.
			addEffect( Layout.barOffsetX + fX, fY - cm / 100 + Layout.barOffsetY, getHealth() * 100 / total, cm, true );
			if (boosting)
			{
				cachedSprite.paintFrame(Util.graphics, 39, fX - 1, fY - 15 -  cm / 100, 0);
			}
		}
		else
		if (boosting)
		{
			cachedSprite.paintFrame(Util.graphics, 39, fX - 1, fY - 10 -  cm / 100, 0);
		}
		else
		if (Game.pieceClass == 9 || (Game.pieceClass == 18 && isElite))
		{
			cachedSprite.paintFrame(Util.graphics, 41, fX - 1, fY - 10 -  cm / 100, 0);
		}
		else
		if( Game.pieceClass == 7 || Game.pieceClass == 16 || Game.screenId == 88 )
		{
			cachedSprite.paintFrame(Util.graphics, 38, fX - 1, fY - 10 -  cm / 100, 0);
		}
		else
		{
			// The position icon is shown only while contrast is below the route length. Frames
			// start at 77 when the enemy car is more than 4096 packed units away (two segments)
			// and at 32 otherwise, each offset by lapCount2 - 1.
			int length = Game.routeTiles[Game.lastTickTime2].length;
			if (contrast < length)
			{
				int k;
				if (Util.abs(Game.enemyCar.distanceTo(this)) > 4096)
				{
					k = 77;
				}
				else
				{
					k = 32;
				}

				cachedSprite.paintFrame(Util.graphics, k + lapCount2 - 1, fX - 1, fY - 10 -  cm / 100, 0);
			}
		}
	}
}
