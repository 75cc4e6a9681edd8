/*
 * Tracks up to 100 touch regions per frame, each a four-corner area tied to a channel, track and
 * slot, and turns pointer input into calls on a PlaybackControl. Drawing code registers regions
 * through drawWithHit, queueRect, queueBox or storeEntry, and setPosition records the pointer and
 * a mode. update then hit-tests the pointer and calls playChannel, setChannelLoop, setChannelPan
 * or setChannelLevel. A region's delay postpones setChannelPan by that many updates while
 * drawWithHit blinks its sprite. The list is emptied when the control's frame or length changes.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class EffectLayer
{
    /**
     * Supplies the frame and length that update and storeEntry check.
     */
    private PlaybackControl control;
    /**
     * Control frame recorded by the last update; storeEntry accepts regions only while the control
     * still reports this frame.
     */
    private int lastFrame;
    // Each entry takes 15 ints: corners at 0-7, channel args at 8-10, state at 12, delay at 13, sticky flag at 14
    private int[] entries;
    private int entryCount;
    protected int posX;
    protected int posY;
    /**
     * Set by setPosition: update acts on 1, 2 and 3, turns 1 into 3 on a hit, and returns 2 to 0
     * after one update.
     */
    private int mode;
    protected boolean active;
    private int lastLength;
    /**
     * Set by setOffsets and copied into each new entry as its delay, counted in updates.
     */
    private int tagBase;
    /**
     * offsetX and offsetY widen boxes to the left and top, and extraWidth and extraHeight widen
     * them to the right and bottom.
     */
    private int offsetX;
    private int offsetY;
    private int extraWidth;
    private int extraHeight;
    private int defaultFlag;
    /**
     * Updates left before the deferred setChannelPan runs; while this is positive, update does no
     * hit testing.
     */
    private int delayTicks;
    /**
     * Slots 0 to 2 hold the deferred channel, track and slot; slots 3 and 4 hold the pointer
     * position when the delay began.
     */
    private int[] pendingArgs;
    /**
     * Channel, track and slot that update last played or continued; only that region's sprite can
     * show its pressed frame.
     */
    private int[] lastArgs;
    
    public EffectLayer(final PlaybackControl control) 
    {
        // 1500 ints give room for 100 entries of 15 ints each, plus one spare entry used while a
        // sticky entry is moved.
        this.entries = new int[1515];
        this.active = false;
        this.defaultFlag = -1;
        this.delayTicks = 0;
        this.pendingArgs = new int[7];
        this.lastArgs = new int[3];
        this.control = control;
        this.entryCount = 0;
        this.lastFrame = -1;
        this.lastLength = -1;
        this.resetOffsets();
        this.clearEntries();
    }
    
    /**
     * Compares areas: the three triangles formed with the point sum to the whole area only when
     * the point lies inside or on an edge, and halves of integers compare exactly as doubles.
     * Triangle (0,0),(0,10),(10,10) has area 50, and the point (2,5) gives 10+25+15 = 50, so it is
     * inside.
     */
    private boolean pointInTriangle(final int px, final int py, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) 
    {
        final double area = Math.abs(sign(x1, y1, x2, y2, x3, y3));
        return area == Math.abs(sign(x1, y1, x2, y2, px, py)) + Math.abs(sign(x2, y2, x3, y3, px, py)) + Math.abs(sign(x3, y3, x1, y1, px, py));
    }
    
    /**
     * Half the signed cross product; callers take its absolute value, so corner order does not
     * matter.
     */
    private static double sign(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) 
    {
        return ((x3 - x1) * (y2 - y1) - (x2 - x1) * (y3 - y1)) / 2.0;
    }
    
    public final void resetOffsets() 
    {
        this.tagBase = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.extraWidth = 0;
        this.extraHeight = 0;
    }
    
    public final void update() 
    {
        // While either flag is set, the list is emptied on each update and a pending delay does
        // not count down.
        if (GameScreen.paused4 || GameScreen.moved) 
        {
            this.clearEntries();
            return;
        }
        
        // With delayTicks 3, the third following update calls setChannelPan; until then no hit
        // testing runs and mode is forced to 0.
        if (this.delayTicks > 0) 
        {
            --this.delayTicks;
            if (this.delayTicks <= 0) 
            {
                this.control.setChannelPan(this.pendingArgs[0], this.pendingArgs[1], this.pendingArgs[2]);
            }
            this.mode = 0;
            return;
        }
        
        boolean found = false;
        // Walking from the last entry back, the latest stored region wins where regions overlap;
        // after a hit, the remaining entries are only reset.
        int i = this.entryCount - 1;
        while (i >= 0) 
        {
           boolean hit = false;
            if (!found) 
            {
                final int posX = this.posX;
                final int posY = this.posY;
                final int x1 = this.entries[i * 15];
                final int y1 = this.entries[i * 15 + 1];
                final int x2 = this.entries[i * 15 + 2];
                final int y2 = this.entries[i * 15 + 3];
                final int x3 = this.entries[i * 15 + 4];
                final int y3 = this.entries[i * 15 + 5];
                final int x4 = this.entries[i * 15 + 6];
                final int y4 = this.entries[i * 15 + 7];
                // Tests the triangles of corners 1-2-3, 1-3-4 and 1-4-2; for a rectangle built by
                // queueBox, the first two triangles already cover it.
                if (this.pointInTriangle(posX, posY, x1, y1, x2, y2, x3, y3)) 
                 {
                     hit = true;
                 } 
                 else if (this.pointInTriangle(posX, posY, x1, y1, x3, y3, x4, y4)) 
                 {
                     hit = true;
                 } 
                 else if (this.pointInTriangle(posX, posY, x1, y1, x4, y4, x2, y2)) 
                 {
                     hit = true;
                 }
            }
            if (hit) 
            {
                found = true;
                // Resets every other active entry with setChannelLevel, so at most one entry keeps
                // a nonzero state.
                for (int j = 0; j < this.entryCount; ++j) 
                {
                    if (i != j && this.entries[j * 15 + 12] != 0) 
                    {
                        this.control.setChannelLevel(this.entries[j * 15 + 8], this.entries[j * 15 + 9], this.entries[j * 15 + 10]);
                        this.entries[j * 15 + 12] = 0;
                    }
                }
                if (this.mode == 1) 
                {
                    this.control.playChannel(this.entries[i * 15 + 8], this.entries[i * 15 + 9], this.entries[i * 15 + 10]);
                    this.lastArgs[0] = this.entries[i * 15 + 8];
                    this.lastArgs[1] = this.entries[i * 15 + 9];
                    this.lastArgs[2] = this.entries[i * 15 + 10];
                    this.mode = 3;
                }
                else if (this.mode == 3) 
                {
                    // State 3 means the pointer stayed on this entry since the last update, so the
                    // entry continues with setChannelLoop; moving onto another entry restarts it
                    // with playChannel.
                    if (this.entries[i * 15 + 12] != 3) 
                    {
                        this.control.playChannel(this.entries[i * 15 + 8], this.entries[i * 15 + 9], this.entries[i * 15 + 10]);
                    }
                    else 
                    {
                        this.control.setChannelLoop(this.entries[i * 15 + 8], this.entries[i * 15 + 9], this.entries[i * 15 + 10]);
                    }
                    this.lastArgs[0] = this.entries[i * 15 + 8];
                    this.lastArgs[1] = this.entries[i * 15 + 9];
                    this.lastArgs[2] = this.entries[i * 15 + 10];
                }
                else if (this.mode == 2) 
                {
                    // A delay of zero or less pans at once; a positive delay defers setChannelPan
                    // to the countdown at the top of update.
                    this.delayTicks = this.entries[i * 15 + 13];
                    if (this.delayTicks > 0) 
                    {
                        this.pendingArgs[0] = this.entries[i * 15 + 8];
                        this.pendingArgs[1] = this.entries[i * 15 + 9];
                        this.pendingArgs[2] = this.entries[i * 15 + 10];
                        this.pendingArgs[3] = this.posX;
                        this.pendingArgs[4] = this.posY;
                    }
                    else 
                    {
                        this.control.setChannelPan(this.entries[i * 15 + 8], this.entries[i * 15 + 9], this.entries[i * 15 + 10]);
                    }
                    this.mode = 0;
                }
                this.entries[i * 15 + 12] = this.mode;
            }
            else if (this.entries[i * 15 + 12] != 0) 
            {
                this.control.setChannelLevel(this.entries[i * 15 + 8], this.entries[i * 15 + 9], this.entries[i * 15 + 10]);
                this.entries[i * 15 + 12] = 0;
            }
            --i;
        }
        if (this.mode == 2) 
        {
            this.mode = 0;
        }
        // A new frame or length discards every region, so regions must be queued again each frame.
        if (this.lastFrame != this.control.getFrame()) 
        {
            this.lastFrame = this.control.getFrame();
            this.clearEntries();
        }
        if (this.lastLength != this.control.getLength()) 
        {
            this.lastLength = this.control.getLength();
            this.clearEntries();
        }
    }
    
    /**
     * Zeroes the 100 regular entries; the spare entry is left untouched.
     */
    public final void clearEntries() 
    {
        for (int i = 0; i < 1500; ++i) 
        {
            this.entries[i] = 0;
        }
        this.entryCount = 0;
    }
    
    /**
     * The id becomes the delay of regions stored later; the margins apply to queueBox and to
     * drawWithHit until resetOffsets is called.
     */
    public final void setOffsets(final int id, final int offsetX, final int offsetY, final int extraWidth, final int extraHeight) 
    {
        this.tagBase = id;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.extraWidth = extraWidth;
        this.extraHeight = extraHeight;
    }
    
    /**
     * Queues a non-sticky rectangle with channel 5 and slot 0, using the position, size and track
     * given.
     */
    public final void queueDefault(final int x, final int y, final int width, final int height, final int channel, final int track, final int slot) {
        this.queueRect(x, y, width, height, 5, track, 0, false);
    }
    
    public final void queueRect(final int x, final int y, final int width, final int height, final int channel, final int track, final int slot, final boolean sticky) 
    {
        this.queueBox(x, y, width, height, channel, track, slot, -1, sticky);
    }
    
    /**
     * Corners run left-top, left-bottom, right-bottom, right-top after the margins are added: x
     * 100, width 50, offsetX 10 and extraWidth 5 give left 90 and right 155.
     */
    public final void queueBox(final int x, final int y, final int width, final int height, final int channel, final int track, final int slot, final int extra, final boolean sticky) 
    {
        final int left = x - this.offsetX;
        final int top = y - this.offsetY;
        final int boxWidth = this.offsetX + width + this.extraWidth;
        final int boxHeight = this.offsetY + height + this.extraHeight;
        this.storeEntry(left, top, left, top + boxHeight, left + boxWidth, top + boxHeight, left + boxWidth, top, channel, track, slot, sticky);
    }
    
    public final void storeEntry(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4, final int channel, final int track, final int slot, final boolean sticky) 
    {
        // Calls made after the control has moved past the frame seen by update are dropped.
        if (this.lastFrame == this.control.getFrame()) 
        {
            boolean found = false;
            int i;
            int end = this.entryCount;
            for (i = 0; i < this.entryCount; ++i) 
            {
                // A region with the same channel, track and slot gets the new corners and keeps
                // its state, delay and flag.
                if (this.entries[i * 15 + 8] == channel && this.entries[i * 15 + 9] == track && this.entries[i * 15 + 10] == slot) 
                {
                    this.entries[i * 15] = x1;
                    this.entries[i * 15 + 1] = y1;
                    this.entries[i * 15 + 2] = x2;
                    this.entries[i * 15 + 3] = y2;
                    this.entries[i * 15 + 4] = x3;
                    this.entries[i * 15 + 5] = y3;
                    this.entries[i * 15 + 6] = x4;
                    this.entries[i * 15 + 7] = y4;
                    found = true;
                }
                // A sticky entry that is not last moves to the spare slot, later entries shift
                // down by one, and i and end step back so the shifted-in entry is checked again;
                // end keeps entries already moved to the tail from moving again.
                if (this.entries[i * 15 + 14] == 1 && i < end - 1) 
                {
                    this.entries[this.entryCount * 15] = this.entries[i * 15];
                    this.entries[this.entryCount * 15 + 1] = this.entries[i * 15 + 1];
                    this.entries[this.entryCount * 15 + 2] = this.entries[i * 15 + 2];
                    this.entries[this.entryCount * 15 + 3] = this.entries[i * 15 + 3];
                    this.entries[this.entryCount * 15 + 4] = this.entries[i * 15 + 4];
                    this.entries[this.entryCount * 15 + 5] = this.entries[i * 15 + 5];
                    this.entries[this.entryCount * 15 + 6] = this.entries[i * 15 + 6];
                    this.entries[this.entryCount * 15 + 7] = this.entries[i * 15 + 7];
                    this.entries[this.entryCount * 15 + 8] = this.entries[i * 15 + 8];
                    this.entries[this.entryCount * 15 + 9] = this.entries[i * 15 + 9];
                    this.entries[this.entryCount * 15 + 10] = this.entries[i * 15 + 10];
                    this.entries[this.entryCount * 15 + 12] = this.entries[i * 15 + 12];
                    this.entries[this.entryCount * 15 + 13] = this.entries[i * 15 + 13];
                    this.entries[this.entryCount * 15 + 14] = this.entries[i * 15 + 14];
                    for (int j = i; j < this.entryCount; ++j) 
                    {
                        this.entries[j * 15] = this.entries[(j + 1) * 15];
                        this.entries[j * 15 + 1] = this.entries[(j + 1) * 15 + 1];
                        this.entries[j * 15 + 2] = this.entries[(j + 1) * 15 + 2];
                        this.entries[j * 15 + 3] = this.entries[(j + 1) * 15 + 3];
                        this.entries[j * 15 + 4] = this.entries[(j + 1) * 15 + 4];
                        this.entries[j * 15 + 5] = this.entries[(j + 1) * 15 + 5];
                        this.entries[j * 15 + 6] = this.entries[(j + 1) * 15 + 6];
                        this.entries[j * 15 + 7] = this.entries[(j + 1) * 15 + 7];
                        this.entries[j * 15 + 8] = this.entries[(j + 1) * 15 + 8];
                        this.entries[j * 15 + 9] = this.entries[(j + 1) * 15 + 9];
                        this.entries[j * 15 + 10] = this.entries[(j + 1) * 15 + 10];
                        this.entries[j * 15 + 12] = this.entries[(j + 1) * 15 + 12];
                        this.entries[j * 15 + 13] = this.entries[(j + 1) * 15 + 13];
                        this.entries[j * 15 + 14] = this.entries[(j + 1) * 15 + 14];
                    }
                    --end;
                    --i;
                }
            }
            // After the loop i equals entryCount, so a new region is appended there, or dropped
            // when 100 entries already exist.
            if (!found && i < 100) 
            {
                this.entries[i * 15] = x1;
                this.entries[i * 15 + 1] = y1;
                this.entries[i * 15 + 2] = x2;
                this.entries[i * 15 + 3] = y2;
                this.entries[i * 15 + 4] = x3;
                this.entries[i * 15 + 5] = y3;
                this.entries[i * 15 + 6] = x4;
                this.entries[i * 15 + 7] = y4;
                this.entries[i * 15 + 8] = channel;
                this.entries[i * 15 + 9] = track;
                this.entries[i * 15 + 10] = slot;
                this.entries[i * 15 + 12] = 0;
                this.entries[i * 15 + 13] = this.tagBase;
                // Only flag 1 marks an entry as sticky; other entries get defaultFlag, which the
                // constructor sets to -1.
                if (sticky) 
                {
                    this.entries[i * 15 + 14] = 1;
                }
                else 
                {
                    this.entries[i * 15 + 14] = this.defaultFlag;
                }
                this.entryCount = i + 1;
            }
        }
    }
    
    /**
     * Draws a button sprite and queues its touch area. The pointer is over the sprite when it lies
     * inside the bounds widened by the margins, edges included. The pressed frame also requires
     * this region to be the one update last played, and a nonzero mode.
     */
    public final void drawWithHit(final Graphics graphics, final SpriteSheetRenderer sprite, final int frame, final int pressedFrame, final int x, final int y, final int channel, final int track, final int slot, final int extra, final boolean sticky) 
    {
        final int[] bounds = new int[4];
        sprite.measureBounds(bounds, frame, x, y, 0);
        final int posX = this.posX;
        final int posY = this.posY;
        final int left = bounds[0];
        final int top = bounds[1];
        final int width = bounds[2] - bounds[0];
        final int height = bounds[3] - bounds[1];
        boolean hit = false;
        if (posX >= left - this.offsetX && posX <= left + width + this.extraWidth && posY >= top - this.offsetY && posY <= top + height + this.extraHeight) {
            hit = true;
        }
        hit = hit && this.lastArgs[0] == channel && this.lastArgs[1] == track && this.lastArgs[2] == slot;
        if (this.delayTicks > 0) 
        {
            boolean showNormal = true;
            // During a delay the pending region blinks, showing the pressed frame on odd counts
            // and the normal frame on even ones; no area is queued then.
            if (this.pendingArgs[0] == channel && this.pendingArgs[1] == track && this.pendingArgs[2] == slot) {
                showNormal = this.delayTicks % 2 == 0;
            }
            if (showNormal) 
            {
                sprite.drawFrame(graphics, frame, x, y, 0);
            }
            else 
            {
                sprite.drawFrame(graphics, pressedFrame, x, y, 0);
            }
        }
        else 
        {
            if (hit && this.mode != 0) 
            {
                sprite.drawFrame(graphics, pressedFrame, x, y, 0);
            }
            else 
            {
                sprite.drawFrame(graphics, frame, x, y, 0);
            }
            // queueBox adds the same margins again, so the queued area matches the test above.
            this.queueRect(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], channel, track, slot, sticky);
        }
    }
    
    public final void setPosition(final int x, final int y, final int mode) 
    {
        this.posX = x;
        this.posY = y;
        this.mode = mode;
    }
}
