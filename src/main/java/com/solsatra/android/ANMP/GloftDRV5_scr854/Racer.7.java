package com.solsatra.android.ANMP.GloftDRV5_scr854;

final class Racer
  implements GameBase
{
  static Racer player;
  public static boolean spawnMirrored = false;
  int carModel;
  int actionPhase;
  int baseSpeed;
  short[] segmentLengths;
  int finishState;
  int speed;
  boolean poolActive;
  boolean drifting;
  int targetSpeed;
  boolean facingBack;
  boolean hitThisFrame;
  int sideOffset;
  int posX;
  int baseX;
  int posY;
  int cellX;
  int cellY;
  int worldX;
  int trackPos;
  int age;
  int raceMode;
  private int worldY;
  private int fadeTimer;
  private int toXPos;
  private int toYPos;
  private int fromXPos;
  private int cellY2;
  int lives;
  private boolean hitboxActive;
  private boolean ended;
  private boolean endHandled;
  int delay;
  private boolean braking;
  private boolean posAnim;
  private boolean keepFading;
  int trackIndex;
  int facing;
  int junction;
  int exitIndex = 0;
  int loopIndex = 0;
  int angle180 = 0;
  private int lastTile = 0;
  int startTile = 1;
  int kind2;
  
  /**
   * Contact test against other. It returns true on contact. With probeOnly it applies no actions
   * and ignores the cell-distance limit. It never reports contact while either racer is braking.
   */
  final boolean alerted(Racer other, boolean probeOnly)
  {
    boolean collided;
    if (!braking && !other.braking)
    {
      // An inactive other still collides when its kind2 is 0.
      if (!other.poolActive && other.kind2 != 0)
      {
        collided = false;
      }
      else
      {
        // hitboxActive is recomputed on every call. It is true only when other is kind2 0, and it
        // is cleared again if no contact is found.
        hitboxActive = false;
        other.hitboxActive = false;
        if (other.kind2 == 0) {
          hitboxActive = true;
        }
        if (kind2 == 1 && hitboxActive)
        {
          // While this is already the static player and GameLogic.player still has lives, a repeat
          // hit is ignored. Otherwise this racer becomes the static player.
          if (this == player && GameLogic.player.lives > 0) {
            return false;
          }
          player = this;
        }
        int isRammer;
        if (kind2 == 1) {
          isRammer = 1;
        } else {
          isRammer = 0;
        }
        int isKind2 = kind2 == 2 ? 1 : 0;
        int isKind3;
        if (kind2 == 3) {
          isKind3 = 1;
        } else {
          isKind3 = 0;
        }
        boolean selfKnocked;
        // This racer is knocked when it is kind2 2 or 3, or kind2 1 hitting a kind2 0 racer.
        if (isKind2 == 0 && isKind3 == 0 && (isRammer == 0 || !hitboxActive)) {
          selfKnocked = false;
        } else {
          selfKnocked = true;
        }
        int otherKind2 = other.kind2 == 2 ? 1 : 0;
        int otherKind3 = other.kind2 == 3 ? 1 : 0;
        int otherHeavy = otherKind2 == 0 && otherKind3 == 0 ? 0 : 1;
        // other is knocked when it is kind2 2 or 3, or when other is kind2 0 and this is kind2 3
        // or the mode is 1, 9 or 18.
        int modeForced = hitboxActive && (isKind3 != 0 || GameLogic.mode == 9 || GameLogic.mode == 18) ? 1 : 0;
        int forceOther = hitboxActive && GameLogic.mode == 1 ? 1 : modeForced;
        boolean otherKnocked;
        if (otherHeavy == 0 && forceOther == 0) {
          otherKnocked = false;
        } else {
          otherKnocked = true;
        }
        // Racers whose ages differ by more than 100 are never tested.
        if (GameLoop.absInt(age - other.age) > 100)
        {
          collided = false;
        }
        else if (other.trackIndex != trackIndex && !probeOnly)
        {
          // both racers leave the same junction on different tracks
          if (junction == other.junction && trackPos >= GameLogic.circuitLengths[trackIndex] + 8 && other.trackPos >= GameLogic.circuitLengths[other.trackIndex] + 8)
          {
            // sideOffset must keep both 6 + sideOffset and 6 - sideOffset inside segmentLengths.
            // Index 12 is also read, so the array needs at least 13 entries.
            short extentBefore = segmentLengths[sideOffset + 6];
            short extentAfter = segmentLengths[6 - sideOffset];
            short bodyLength = segmentLengths[12];
            int coordX;
            int extentY;
            int coordY;
            if (trackIndex == GameLogic.player.trackIndex)
            {
              int playerFacing = GameLogic.getSpeedBand();
              if (kind2 == 0 && facing != playerFacing)
              {
                // Facings are 0..3 taken mod 4. +1 and +3 are the two crossing directions, so X
                // and Y swap and the side widths become the Y extent.
                if (playerFacing == (facing + 1) % 4)
                {
                  coordX = (GameLogic.circuitLengths[trackIndex] + 10 - trackPos) * 2048 + posY;
                  coordY = -posX - segmentLengths[6 - sideOffset];
                  extentBefore = 0;
                  extentAfter = segmentLengths[12];
                  extentY = segmentLengths[sideOffset + 6] + segmentLengths[6 - sideOffset];
                }
                else
                {
                  coordX = 0;
                  extentY = bodyLength;
                  coordY = 0;
                }
                if (playerFacing == (facing + 3) % 4)
                {
                  coordX = (GameLogic.circuitLengths[trackIndex] + 10 - trackPos) * -2048 - posY;
                  coordY = posX - segmentLengths[sideOffset + 6];
                  extentBefore = segmentLengths[12];
                  extentY = segmentLengths[sideOffset + 6] + segmentLengths[6 - sideOffset];
                  extentAfter = 0;
                }
              }
              else
              {
                coordX = posX;
                coordY = (GameLogic.circuitLengths[trackIndex] + 10 - trackPos) * -2048 + posY;
                extentY = bodyLength;
              }
            }
            else
            {
              coordX = 0;
              extentY = bodyLength;
              coordY = 0;
            }
            // These three GameLogic lookups on the player's junction and facing override the
            // projection above whenever they return this track. Their order matters, because the
            // last match wins.
            if (GameLogic.decodeLzLength(GameLogic.player.junction, GameLogic.player.facing) == trackIndex)
            {
              coordX = (GameLogic.circuitLengths[trackIndex] + 10 - trackPos) * -2048 + posY;
              coordY = posX - segmentLengths[6 - sideOffset];
              extentBefore = 0;
              extentAfter = segmentLengths[12];
              extentY = segmentLengths[sideOffset + 6] + segmentLengths[6 - sideOffset];
            }
            if (GameLogic.decodeLzMatch(GameLogic.player.junction, GameLogic.player.facing) == trackIndex)
            {
              coordX = (GameLogic.circuitLengths[trackIndex] + 10 - trackPos) * 2048 - posY;
              coordY = -posX - segmentLengths[sideOffset + 6];
              extentBefore = segmentLengths[12];
              extentY = segmentLengths[sideOffset + 6] + segmentLengths[6 - sideOffset];
              extentAfter = 0;
            }
            if (GameLogic.decodeBits(GameLogic.player.junction, GameLogic.player.facing) == trackIndex)
            {
              coordX = posX;
              coordY = (GameLogic.circuitLengths[trackIndex] + 10 - trackPos) * 2048 - posY;
            }
            short otherExtentBefore = other.segmentLengths[other.sideOffset + 6];
            short otherExtentAfter = other.segmentLengths[6 - other.sideOffset];
            short otherBodyLength = other.segmentLengths[12];
            int otherCoordX;
            int otherExtentY;
            int otherCoordY;
            if (other.trackIndex == GameLogic.player.trackIndex)
            {
              int playerFacing = GameLogic.getSpeedBand();
              if (other.kind2 == 0 && other.facing != playerFacing)
              {
                if (playerFacing == (other.facing + 1) % 4)
                {
                  otherCoordX = (GameLogic.circuitLengths[other.trackIndex] + 10 - other.trackPos) * 2048 + other.posY;
                  otherCoordY = -other.posX - other.segmentLengths[6 - other.sideOffset];
                  otherExtentBefore = 0;
                  otherExtentAfter = other.segmentLengths[12];
                  otherExtentY = other.segmentLengths[other.sideOffset + 6] + other.segmentLengths[6 - other.sideOffset];
                }
                else
                {
                  otherCoordX = 0;
                  otherExtentY = otherBodyLength;
                  otherCoordY = 0;
                }
                if (playerFacing == (other.facing + 3) % 4)
                {
                  otherCoordX = (GameLogic.circuitLengths[other.trackIndex] + 10 - other.trackPos) * -2048 - other.posY;
                  otherCoordY = other.posX - other.segmentLengths[other.sideOffset + 6];
                  otherExtentBefore = other.segmentLengths[12];
                  otherExtentY = other.segmentLengths[other.sideOffset + 6] + other.segmentLengths[6 - other.sideOffset];
                  otherExtentAfter = 0;
                }
              }
              else
              {
                otherCoordX = other.posX;
                otherCoordY = (GameLogic.circuitLengths[other.trackIndex] + 10 - other.trackPos) * -2048 + other.posY;
                otherExtentY = otherBodyLength;
              }
            }
            else
            {
              otherCoordX = 0;
              otherExtentY = otherBodyLength;
              otherCoordY = 0;
            }
            if (GameLogic.decodeLzLength(GameLogic.player.junction, GameLogic.player.facing) == other.trackIndex)
            {
              otherCoordX = (GameLogic.circuitLengths[other.trackIndex] + 10 - other.trackPos) * -2048 + other.posY;
              otherCoordY = other.posX - other.segmentLengths[6 - other.sideOffset];
              otherExtentBefore = 0;
              otherExtentAfter = other.segmentLengths[12];
              otherExtentY = other.segmentLengths[other.sideOffset + 6] + other.segmentLengths[6 - other.sideOffset];
            }
            if (GameLogic.decodeLzMatch(GameLogic.player.junction, GameLogic.player.facing) == other.trackIndex)
            {
              otherCoordX = (GameLogic.circuitLengths[other.trackIndex] + 10 - other.trackPos) * 2048 - other.posY;
              otherCoordY = -other.posX - other.segmentLengths[other.sideOffset + 6];
              otherExtentBefore = other.segmentLengths[12];
              otherExtentY = other.segmentLengths[other.sideOffset + 6] + other.segmentLengths[6 - other.sideOffset];
              otherExtentAfter = 0;
            }
            if (GameLogic.decodeBits(GameLogic.player.junction, GameLogic.player.facing) == other.trackIndex)
            {
              otherCoordX = other.posX;
              otherCoordY = (GameLogic.circuitLengths[other.trackIndex] + 10 - other.trackPos) * 2048 - other.posY;
            }
            if (coordY >= otherCoordY && coordY - otherExtentY < otherCoordY || coordY < otherCoordY && extentY + coordY > otherCoordY)
            {
              int combinedSpeed = other.speed + speed;
              if (coordX <= otherCoordX && extentAfter + coordX > otherCoordX - otherExtentBefore)
              {
                // Both sides take action 6, scaled by this racer's segmentLengths[1]. With the
                // spawn value of 100 and speeds 300 + 200, the strength is 500.
                other.applyAction(6, segmentLengths[1] * combinedSpeed / 100, true);
                applyAction(6, combinedSpeed * segmentLengths[1] / 100, true);
                return true;
              }
              if (coordX > otherCoordX && otherCoordX + otherExtentAfter > coordX - extentBefore)
              {
                other.applyAction(6, segmentLengths[1] * combinedSpeed / 100, true);
                applyAction(6, combinedSpeed * segmentLengths[1] / 100, true);
                return true;
              }
            }
          }
          collided = false;
        }
        else if (other.trackIndex == trackIndex && (probeOnly || GameLoop.absInt(cellY - other.cellY) <= 1))
        {
          // both racers are on the same track
          short length = segmentLengths[12];
          short otherLength = other.segmentLengths[12];
          int gap = other.distanceTo(this);
          int lateral = relativeDistance(other.worldX, other.worldY, worldX, worldY);
          int offset = -(other.facingBack ? -lateral : lateral);
          // A probe only accepts a gap in [-6144, 0] for the same facing, or [0, 6144] for
          // opposite facings. Anything else cannot touch.
          if (probeOnly && ((gap > 0 || gap < -6144) && facing == other.facing || (gap < 0 || gap > 6144) && facing != other.facing))
          {
            collided = false;
          }
          else
          {
            // A probe looks one gap of 6144 further along, so the gap is shifted by that much. For
            // example, a same-facing gap of -1000 becomes 5144 before the overlap tests.
            if (probeOnly && (gap < 0 && facing == other.facing || gap > 0 && facing != other.facing))
            {
              if (gap < 0) {
                gap += 6144;
              } else {
                gap -= 6144;
              }
            }
            int speedDiff = GameLoop.absInt(other.speed - speed);
            if (offset >= 0 && offset - otherLength < 0 && gap - otherLength < 0)
            {
              if (comparePosition(other))
              {
                if (!probeOnly)
                {
                  if (baseX < other.baseX)
                  {
                    other.applyAction(1, segmentLengths[1] * speedDiff / 100, otherKnocked);
                    applyAction(2, other.segmentLengths[1] * speedDiff / 100, selfKnocked);
                  }
                  else
                  {
                    other.applyAction(2, segmentLengths[1] * speedDiff / 100, otherKnocked);
                    applyAction(1, other.segmentLengths[1] * speedDiff / 100, selfKnocked);
                  }
                  resolveContact(this, other);
                  // Mode 7 ends the race when a kind2 1 racer lands a hit on a kind2 0 one. The
                  // raceEnded check keeps a second hit from overwriting the saved
                  // StatusChangeIndex.
                  if (GameLogic.mode == 7 && !GameLogic.raceEnded && hitboxActive && isRammer != 0)
                  {
                    GameLogic.endPending = true;
                    GameLogic.raceEnded = true;
                    GameLogic.StatusChangeIndex = GameLogic.gameState;
                    GameLogic.gameState = 4;
                  }
                }
                return true;
              }
            }
            else if (offset >= 0 && gap - otherLength < 0 && comparePosition(other))
            {
              if (!probeOnly)
              {
                // head-on contact
                if (facing == (other.facing + 2) % 4)
                {
                  int combinedSpeed = other.speed + speed;
                  // The overlap depth is passed to setSpeed before the actions are applied.
                  setSpeed(otherLength - gap);
                  other.applyAction(8, segmentLengths[1] * combinedSpeed / 100, otherKnocked);
                  applyAction(8, combinedSpeed * other.segmentLengths[1] / 100, selfKnocked);
                  resolveContact(this, other);
                  return true;
                }
                setSpeed(otherLength - gap);
                other.applyAction(6, segmentLengths[1] * speedDiff / 100, otherKnocked);
                applyAction(3, other.segmentLengths[1] * speedDiff / 100, selfKnocked);
                resolveContact(this, other);
                if (GameLogic.mode == 7 && !GameLogic.raceEnded && hitboxActive && isRammer != 0)
                {
                  GameLogic.endPending = true;
                  GameLogic.raceEnded = true;
                  GameLogic.StatusChangeIndex = GameLogic.gameState;
                  GameLogic.gameState = 4;
                }
              }
              return true;
            }
            if (offset <= 0 && offset > -length && gap > -length)
            {
              if (comparePosition(other))
              {
                if (!probeOnly)
                {
                  if (baseX < other.baseX)
                  {
                    other.applyAction(1, segmentLengths[1] * speedDiff / 100, otherKnocked);
                    applyAction(2, other.segmentLengths[1] * speedDiff / 100, selfKnocked);
                  }
                  else
                  {
                    other.applyAction(2, segmentLengths[1] * speedDiff / 100, otherKnocked);
                    applyAction(1, other.segmentLengths[1] * speedDiff / 100, selfKnocked);
                  }
                  resolveContact(this, other);
                  if (GameLogic.mode == 7 && !GameLogic.raceEnded && hitboxActive && isRammer != 0)
                  {
                    GameLogic.endPending = true;
                    GameLogic.raceEnded = true;
                    GameLogic.StatusChangeIndex = GameLogic.gameState;
                    GameLogic.gameState = 4;
                  }
                }
                return true;
              }
            }
            else if (offset <= 0 && gap > -length && comparePosition(other))
            {
              if (!probeOnly)
              {
                setSpeed(-gap - length);
                other.applyAction(3, segmentLengths[1] * speedDiff / 100, otherKnocked);
                applyAction(6, other.segmentLengths[1] * speedDiff / 100, selfKnocked);
                resolveContact(this, other);
                if (GameLogic.mode == 7 && !GameLogic.raceEnded && hitboxActive && isRammer != 0)
                {
                  GameLogic.endPending = true;
                  GameLogic.raceEnded = true;
                  GameLogic.StatusChangeIndex = GameLogic.gameState;
                  GameLogic.gameState = 4;
                }
              }
              return true;
            }
            hitboxActive = false;
            collided = false;
          }
        }
        else
        {
          collided = false;
        }
      }
    }
    else
    {
      collided = false;
    }
    return collided;
  }
  
  public final boolean moveToTarget()
  {
    if (posX != toXPos) {
      // Halves the remaining distance each call. A gap of 101 steps 50, 25, 13 and so on. An
      // arithmetic shift leaves a gap of +1 at 1, so only the snap at arrival lands exactly.
      posX += toXPos - posX >> 1;
    }
    // This runs only on the target track. Arriving at cellY2 either stops the racer and returns
    // true, or, with cameraMode below 0, moves cellY2 on.
    if (trackIndex == fromXPos)
    {
      if (trackPos == cellY2)
      {
        posX = toXPos;
        posY = toYPos;
        if (facingBack == keepFading && GameLogic.cameraMode < 0)
        {
          targetSpeed = 0;
          speed = 0;
          return true;
        }
        if (GameLogic.cameraMode < 0)
        {
          GameLogic.cameraDirty = true;
          GameLogic.inTunnel = true;
          cellY2 = GameLogic.nextTargetPos(fromXPos, cellY2);
        }
      }
      else if (trackPos > cellY2 && GameLogic.cameraMode < 0)
      {
        // Keeps trackPos from running past the target cell.
        trackPos = cellY2;
      }
    }
    else if (trackPos == GameLogic.circuitLengths[trackIndex] + 10 - 1)
    {
      // about to leave the track: turn the camera towards the next one
      int turn = directionTo(junction, fromXPos);
      if (turn == (facing + 3) % 4) {
        GameLogic.cameraOffset = 257;
      } else if (turn == (facing + 1) % 4) {
        GameLogic.cameraOffset = -257;
      }
    }
    return false;
  }
  
  final void updateCheckpoint()
  {
    if (!GameLogic.raceEnded)
    {
      int count = GameLogic.checkpointTracks[GameLogic.levelIndex].length;
      // Nothing changes once the player has passed every checkpoint.
      if (GameLogic.player.exitIndex < count)
      {
        if (exitIndex >= count)
        {
          // This racer has finished: it coasts toward 100, or stops at once if already slower than
          // 300. Modes 9 and 18 are excluded.
          if (GameLogic.mode != 9 && GameLogic.mode != 18)
          {
            finishState = 1;
            targetSpeed = 100;
            delay = 0;
            if (speed < 300) {
              targetSpeed = 0;
            }
          }
        }
        else if (trackIndex == GameLogic.checkpointTracks[GameLogic.levelIndex][exitIndex] && cellY == GameLogic.checkpointCells[GameLogic.levelIndex][exitIndex])
        {
          exitIndex++;
          // loopIndex counts wraps. Once it reaches lapCounts, exitIndex stays at the end, and the
          // next call takes the finish branch.
          if (exitIndex >= GameLogic.checkpointCells[GameLogic.levelIndex].length && loopIndex < GameLogic.lapCounts[GameLogic.levelIndex] && GameLogic.lapCounts[GameLogic.levelIndex] > 1)
          {
            exitIndex = 0;
            loopIndex++;
            // In mode 8, every comboTarget + 1 wraps removes this racer and lowers comboTarget.
            // For example, with 2 it goes out on the third wrap.
            if (GameLogic.mode == 8 && ++GameLogic.comboCounter == GameLogic.comboTarget + 1 && !GameLogic.raceEnded)
            {
              poolActive = false;
              GameLogic.comboTarget--;
              GameLogic.comboCounter = 0;
            }
          }
        }
      }
    }
  }
  
  /**
   * Call only when the racer is out of play. tick and alerted both index segmentLengths.
   */
  final void release()
  {
    segmentLengths = null;
    GameLoop.collectGarbage();
  }
  
  final void tick(int delta)
  {
    if (poolActive)
    {
      GameLogic.updateActorPosition(this);
      // A hit from the last position update switches to phase 3 when drifting, otherwise to phase
      // 2.
      if (hitThisFrame)
      {
        if (drifting) {
          actionPhase = 3;
        } else {
          actionPhase = 2;
        }
        hitThisFrame = false;
      }
      updateAction(delta);
      switch (actionPhase)
      {
      case 1: 
        // The window runs from circuitLengths + 5 to circuitLengths + 8. A racer turning against
        // the hint rule slows by creepSpeed, and it is stopped by the last cell of that window.
        if (this.trackPos >= GameLogic.circuitLengths[trackIndex] + 5 && this.trackPos <= GameLogic.circuitLengths[trackIndex] + 10 - 2)
        {
          if (GameLogic.hintsOn && (facing == GameLogic.player.facing % 4 || facing == (GameLogic.player.facing + 2) % 4)
              || !GameLogic.hintsOn && (facing == (GameLogic.player.facing + 1) % 4 || facing == (GameLogic.player.facing + 3) % 4))
          {
            speed -= GameBase.creepSpeed;
            if (speed <= GameBase.creepSpeed || this.trackPos == GameLogic.circuitLengths[trackIndex] + 10 - 2) {
              speed = 0;
            }
            targetSpeed = speed;
          }
          else if (targetSpeed < GameBase.runSpeed)
          {
            targetSpeed = GameBase.runSpeed;
          }
          // Keeps the car two widths of segmentLengths[6] inside both road edges.
          int margin = segmentLengths[6] << 1;
          if (this.posX > getSurface() - margin) {
            this.posX = getSurface() - margin;
          } else if (this.posX < getTrackX() + margin) {
            this.posX = margin + getTrackX();
          }
        }
        resetKeys();
        break;
      case 2: 
        if (speed > 0)
        {
          // swerve away from the player's side
          int step = GameLoop.roundFixed(((GameLogic.player.posX - this.posX < 0 ? getSurface() + 300 : getTrackX() - 300) - this.posX)
              * GameLoop.minInt(GameLoop.maxInt(delta << 2, 0), GameLoop.FIXED_ONE)) + 0;
          int current = this.posX;
          this.posX = GameLoop.roundFixed(step * delta) + current;
          if (targetSpeed >= GameBase.creepSpeed) {
            targetSpeed -= GameBase.creepSpeed;
          } else {
            targetSpeed = 0;
          }
          resetKeys();
        }
        break;
      case 3: 
        // Falls through so the exit starts updating in the same tick.
        beginExit(false, true, false);
        actionPhase = 4;
        // falls through
      case 4: 
        if (updateExit(delta)) {
          actionPhase = 5;
        }
        break;
      case 5: 
        if (fadeTimer == 0) {
          poolActive = false;
        }
        break;
      default: 
        break;
      }
      updateMotion(delta);
      int gap = GameLogic.player.distanceTo(this);
      // Traffic of kind2 2 is dropped once it is more than 31220 from the player in either
      // direction.
      if (kind2 == 2 && (gap < -31220 || gap > 31220)) {
        poolActive = false;
      }
      if (GameLogic.boss != null && GameLogic.boss.poolActive && (GameLogic.boss.facingBack != GameLogic.player.facingBack || GameLogic.boss.trackIndex == GameLogic.player.trackIndex && GameLogic.boss.trackPos >= GameLogic.player.trackPos)) {
        alerted(GameLogic.boss, false);
      }
      // Other actors are checked only while the gap to the player is between the player's length
      // and 30720.
      if (gap >= GameLogic.player.segmentLengths[12] && gap <= 30720) {
        for (int n = 0; n < GameLogic.actorCount; n++) {
          if (GameLogic.actors[n] != null) {
            alerted(GameLogic.actors[n], false);
          }
        }
      }
      if (actionPhase < 3)
      {
        // player close behind within this car's width: slipstream
        short left = segmentLengths[6];
        short right = segmentLengths[6];
        int minX = this.posX - left;
        int maxX = right + this.posX;
        int behind = GameLogic.player.distanceTo(this);
        boolean wasDrafting = GameLogic.player.posAnim;
        // Slipstream needs the player within 6144 and inside this car's width on both sides,
        // faster than toFixed(2) * 10 / 36. lastHitMs is stamped only when drafting starts.
        if (behind >= 0 && behind <= 6144 && GameLogic.player.posX >= minX && GameLogic.player.posX <= maxX && GameLogic.player.speed > GameLoop.toFixed(2) * 10 / 36)
        {
          GameLogic.player.posAnim = true;
          if (!wasDrafting) {
            GameLogic.lastHitMs = GameLoop.elapsedMs;
          }
        }
      }
    }
    else if (GameLogic.trafficEnabled && (GameLogic.labelSpacing -= delta) <= 0)
    {
      // respawn this car as traffic near the player
      GameLogic.labelSpacing = GameConstants.labelInterval;
      boolean mirrored = GameLogic.needsRedraw;
      // Spawns alternate: every second one is mirrored to face against the player.
      GameLogic.needsRedraw = !GameLogic.needsRedraw;
      if (!GameLogic.isSolid(GameLogic.player.trackIndex))
      {
        int spriteId = GameLogic.spriteTable[carModel][1];
        try
        {
          if (spriteId == 15) {
            angle180 = GameLoop.randomInRange(2, GameLogic.sprites[spriteId].frameCount - 5);
          } else if (spriteId == 16) {
            angle180 = GameLoop.randomInRange(1, GameLogic.sprites[spriteId].frameCount - 3);
          } else {
            angle180 = GameLoop.randomInRange(0, GameLogic.sprites[spriteId].frameCount - 3);
          }
        }
        catch (Exception e) {}
        trackIndex = GameLogic.player.trackIndex;
        if (!mirrored) {
          facing = GameLogic.player.facing;
        } else {
          facing = (GameLogic.player.facing + 2) % 4;
        }
        cellY = GameLogic.player.cellY;
        // Places the car 10 cells from the player, on the side set by facingBack.
        if (GameLogic.player.facingBack) {
          cellY -= 10;
        } else {
          cellY += 10;
        }
        cellX = GameLogic.player.cellX;
        if (GameLogic.player.trackPos >= GameLogic.circuitLengths[GameLogic.player.trackIndex] - 10 + 3 && GameLogic.player.trackPos <= GameLogic.circuitLengths[GameLogic.player.trackIndex] + 10 + 1)
        {
          // Too close to the junction to spawn. The next attempt waits a full interval.
          if (GameLogic.player.trackPos >= GameLogic.circuitLengths[GameLogic.player.trackIndex] + 7) {
            return;
          }
          // player is near the end of the track: pick another track at the junction
          int dir = GameLoop.randomInRange(0, 4);
          // Up to 4 junction exits are tried from a random start. The chosen one must differ from
          // the player's track and must not be passable. A 255 exit abandons the spawn.
          for (int tries = 0; tries < 4; tries++)
          {
            trackIndex = GameLogic.junctionTracks[GameLogic.player.junction][dir];
            if (trackIndex != GameLogic.player.trackIndex && trackIndex != 255 && !GameLogic.isPassable(GameLogic.player.junction, dir)) {
              break;
            }
            dir++;
            dir %= 4;
            if (trackIndex == 255) {
              return;
            }
          }
          // Enters 5 cells in from whichever end of the new track touches the junction.
          if (GameLogic.trackStarts[trackIndex] == GameLogic.player.junction) {
            cellY = -5;
          } else {
            cellY = GameLogic.circuitLengths[trackIndex] + 10 - 5;
          }
          // The car faces opposite to the exit that was picked.
          dir += 2;
          setDirection(dir % 4);
        }
        placeOnTrack(trackIndex, cellY, cellX, 2, facing);
        int spread;
        int laneSeed;
        if (mirrored)
        {
          // spread must be positive, because it divides the speed. Mirrored spawns use the
          // complement of laneSeed.
          spread = GameLogic.numRacers - GameLogic.activeGates;
          laneSeed = ~GameLogic.laneSeed;
        }
        else
        {
          spread = GameLogic.activeGates;
          laneSeed = GameLogic.laneSeed;
        }
        int roll = GameLoop.randomInRange(1, spread + 1);
        // A roll of spread gives slowSpeed, and smaller rolls are faster. For example, runSpeed
        // 300, slowSpeed 100, spread 4 and roll 1 give 250.
        speed = GameBase.runSpeed - (GameBase.runSpeed - GameBase.slowSpeed) * roll / spread;
        targetSpeed = speed;
        int lane = startTile = chooseLane(laneSeed, roll, this.trackPos);
        lastTile = -1;
        int laneBase = GameLogic.baseY;
        this.posX = lane * GameLogic.number + laneBase;
        baseX = this.posX;
        actionPhase = 1;
        // 100 is the full multiplier used in collision strength.
        segmentLengths[1] = 100;
        poolActive = true;
        baseSpeed = 40;
      }
    }
  }
}
