/*
 * Hit-tests a pointer against areas registered while drawing and reports the results to a
 * TrackerCallback host. drawSprite, addBox or trackEntry store a quad and a three-int id per
 * target in a flat table, and setPosition records the pointer and a pending action code. update
 * then checks the records from last to first, firing hover, drag, leave and action callbacks or
 * running a hold countdown. The table empties whenever the host's screen state or focus value
 * changes.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public class TrailTracker {

    /**
     * Room for 100 entries of 15 ints each, plus one spare record used while moving an entry.
     */
    private int[] entries = new int[(100 + 1) * 15];
    /**
     * Live records occupy entries[0, entryCount * 15). In each record, ints 0-7 hold corners A to
     * D, 8-10 the target ids, 12 the last state, 13 the hold length and 14 the active flag (1, or
     * idleFlag).
     */
    private int entryCount;
    private boolean needsReset;
    private TrackerCallback host;
    /**
     * Last values read from the host, starting at -1; a difference from the host's current value
     * clears the table in update.
     */
    private int lastScreenState;
    private int lastFocusValue;
    /**
     * Hold length copied into slot 13 of each record created afterwards; existing records keep
     * theirs.
     */
    private int holdTicks;
    protected boolean active = false;
    private int idleFlag = -1;
    private int[] scratch = new int[4];

    protected int marginLeft;
    protected int marginTop;
    protected int marginRight;
    protected int marginBottom;

    protected int posX;
    protected int posY;
    /**
     * Action code from setPosition: 1 reports hover and becomes 3; 3 reports hover on entering a
     * target and drag while staying on it; 2 fires or starts a hold on the target and is then
     * cleared.
     */
    protected int pendingAction;
    protected int spareA;
    protected int spareB;
    protected int spareD = -1;
    protected int spareE = -1;
    protected int spareN = 0;

    /**
     * While above zero, update counts it down instead of hit-testing, and drawSprite makes the
     * held target blink.
     */
    protected int holdTimer = 0;
    protected int[] holdParams = new int[7];
    protected static int clearCount = 0;
    protected int[] lastTarget;

    /**
     * lastScreenState starts at -1, so trackEntry ignores registrations until update has
     * synchronised it with the host.
     */
    public TrailTracker(TrackerCallback host) {
        this.lastTarget = new int[3];
        this.host = host;
        this.entryCount = 0;
        this.needsReset = true;
        this.lastScreenState = -1;
        this.lastFocusValue = -1;
        resetLayout();
        clearEntries();
    }

    public void clearEntries() {
        for (int i = 0; i < 100 * 15; i++) {
            this.entries[i] = 0;
        }
        this.entryCount = 0;
        this.needsReset = true;
        clearCount = 0;
    }

    /**
     * The new hold length reaches only records created after this call; the new margins affect
     * boxes added later and every isInside test.
     */
    public void setLayout(int holdTicks, int left, int top, int right, int bottom, int extra) {
        this.holdTicks = holdTicks;
        this.marginLeft = left;
        this.marginTop = top;
        this.marginRight = right;
        this.marginBottom = bottom;
    }

    public void resetLayout() {
        this.holdTicks = 0;
        this.marginLeft = 0;
        this.marginTop = 0;
        this.marginRight = 0;
        this.marginBottom = 0;
    }

    /**
     * While a hold runs, only counts down. Otherwise gives the first hit the pending action and
     * sends onLeave to every other record whose state is non-zero.
     */
    public void update() {
        // Example: a hold length of 3 set by an action gives onHoldTick at 2 and at 1, then
        // onAction at 0; any action code set during the hold is discarded.
        if (this.holdTimer > 0) {
            this.holdTimer--;
            if (this.holdTimer <= 0) {
                this.host.onAction(this.holdParams[0], this.holdParams[1], this.holdParams[2], this.holdParams[3], this.holdParams[4]);
            } else {
                this.host.onHoldTick(this.holdParams[0], this.holdParams[1], this.holdParams[2], this.holdParams[3], this.holdParams[4]);
            }
            this.pendingAction = 0;
        } else {
            boolean matched = false;
            for (int i = this.entryCount - 1; i >= 0; i--) {
                // Only the first hit counts, so where records overlap, the one later in the table
                // wins.
                if (!matched && pointInQuad(this.posX, this.posY,
                        this.entries[i * 15 + 0], this.entries[i * 15 + 1],
                        this.entries[i * 15 + 2], this.entries[i * 15 + 3],
                        this.entries[i * 15 + 4], this.entries[i * 15 + 5],
                        this.entries[i * 15 + 6], this.entries[i * 15 + 7])) {

                    // leave all other entries
                    for (int j = 0; j < this.entryCount; j++) {
                        if (i != j && this.entries[j * 15 + 12] != 0) {
                            this.host.onLeave(this.entries[j * 15 + 8], this.entries[j * 15 + 9], this.entries[j * 15 + 10], this.posX, this.posY);
                            this.entries[j * 15 + 12] = 0;
                        }
                    }

                    // A fresh code 1 reports hover and is promoted to 3, so following updates see
                    // a continuing contact.
                    if (this.pendingAction == 1) {
                        this.host.onHover(this.entries[i * 15 + 8], this.entries[i * 15 + 9], this.entries[i * 15 + 10], this.posX, this.posY);
                        this.lastTarget[0] = this.entries[i * 15 + 8];
                        this.lastTarget[1] = this.entries[i * 15 + 9];
                        this.lastTarget[2] = this.entries[i * 15 + 10];
                        this.pendingAction = 3;
                    } else if (this.pendingAction == 3) {
                        // State 3 means the pointer was already on this record last time. Example:
                        // moving with code 3 from A to B gives onLeave for A and onHover for B,
                        // then onDrag for B on the next update.
                        if (this.entries[i * 15 + 12] != 3) {
                            this.host.onHover(this.entries[i * 15 + 8], this.entries[i * 15 + 9], this.entries[i * 15 + 10], this.posX, this.posY);
                        } else {
                            this.host.onDrag(this.entries[i * 15 + 8], this.entries[i * 15 + 9], this.entries[i * 15 + 10], this.posX, this.posY);
                        }
                        this.lastTarget[0] = this.entries[i * 15 + 8];
                        this.lastTarget[1] = this.entries[i * 15 + 9];
                        this.lastTarget[2] = this.entries[i * 15 + 10];
                    } else if (this.pendingAction == 2) {
                        // A hold length above 0 starts the countdown with this record's ids and
                        // the current position; a length of 0 fires onAction at once.
                        this.holdTimer = this.entries[i * 15 + 13];
                        if (this.holdTimer > 0) {
                            this.holdParams[0] = this.entries[i * 15 + 8];
                            this.holdParams[1] = this.entries[i * 15 + 9];
                            this.holdParams[2] = this.entries[i * 15 + 10];
                            this.holdParams[3] = this.posX;
                            this.holdParams[4] = this.posY;
                        } else {
                            this.host.onAction(this.entries[i * 15 + 8], this.entries[i * 15 + 9], this.entries[i * 15 + 10], this.posX, this.posY);
                        }
                        this.pendingAction = 0;
                    }
                    // Stores the code left after handling, which is 3 or 0 for codes 0 to 3, as
                    // this record's state.
                    this.entries[i * 15 + 12] = this.pendingAction;
                    matched = true;

                } else if (this.entries[i * 15 + 12] != 0) {
                    this.host.onLeave(this.entries[i * 15 + 8], this.entries[i * 15 + 9], this.entries[i * 15 + 10], this.posX, this.posY);
                    this.entries[i * 15 + 12] = 0;
                }
            }

            // A code 2 that hit nothing is dropped, so it cannot fire on a later update.
            if (this.pendingAction == 2) {
                this.pendingAction = 0;
            }

            // The table empties here, and later registrations rebuild it; synchronising
            // lastScreenState here is what lets trackEntry accept them.
            if (this.lastScreenState != this.host.getScreenState()) {
                this.lastScreenState = this.host.getScreenState();
                clearEntries();
            }
            if (this.lastFocusValue != this.host.getFocusValue()) {
                this.lastFocusValue = this.host.getFocusValue();
                clearEntries();
            }
        }
    }

    // quad: corners A=(ax,ay), B=(bx,by), C=(cx,cy), D=(dx,dy)
    public void trackEntry(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy,
                           int val1, int val2, int val3, int extra, boolean active) {

        // Registrations made between a screen change and the update that notices it are dropped,
        // as are all registrations before the first update.
        if (this.lastScreenState != this.host.getScreenState()) return;

        // Records matching all three ids get the new corners but keep their state, hold length and
        // active flag, so active only matters when a record is created.
        int found = 0;
        int destroyCount = 0;
        int moved = 0;
        // Example: with entryCount 3 and record 0 active, record 0 is copied to index 3 and the
        // rest shift down. Indexes 0 and 1 are then checked and the loop stops at 2 + 1 = 3,
        // giving the order 1, 2, 0.
        for (destroyCount = 0; destroyCount + moved < this.entryCount; destroyCount++) {
            if (this.entries[destroyCount * 15 + 8] == val1
                    && this.entries[destroyCount * 15 + 9] == val2
                    && this.entries[destroyCount * 15 + 10] == val3) {

                this.entries[destroyCount * 15 + 0] = ax;
                this.entries[destroyCount * 15 + 1] = ay;
                this.entries[destroyCount * 15 + 2] = bx;
                this.entries[destroyCount * 15 + 3] = by;
                this.entries[destroyCount * 15 + 4] = cx;
                this.entries[destroyCount * 15 + 5] = cy;
                this.entries[destroyCount * 15 + 6] = dx;
                this.entries[destroyCount * 15 + 7] = dy;
                found = 1;
            }

            // An active entry is copied past the end and everything after it shifts down, so it
            // ends up last and is tested first in update. Slot 12 (state) moves with it.
            if (this.entries[destroyCount * 15 + 14] == 1) {
                this.entries[this.entryCount * 15 + 0] = this.entries[destroyCount * 15 + 0];
                this.entries[this.entryCount * 15 + 1] = this.entries[destroyCount * 15 + 1];
                this.entries[this.entryCount * 15 + 2] = this.entries[destroyCount * 15 + 2];
                this.entries[this.entryCount * 15 + 3] = this.entries[destroyCount * 15 + 3];
                this.entries[this.entryCount * 15 + 4] = this.entries[destroyCount * 15 + 4];
                this.entries[this.entryCount * 15 + 5] = this.entries[destroyCount * 15 + 5];
                this.entries[this.entryCount * 15 + 6] = this.entries[destroyCount * 15 + 6];
                this.entries[this.entryCount * 15 + 7] = this.entries[destroyCount * 15 + 7];
                this.entries[this.entryCount * 15 + 8] = this.entries[destroyCount * 15 + 8];
                this.entries[this.entryCount * 15 + 9] = this.entries[destroyCount * 15 + 9];
                this.entries[this.entryCount * 15 + 10] = this.entries[destroyCount * 15 + 10];
                this.entries[this.entryCount * 15 + 12] = this.entries[destroyCount * 15 + 12];
                this.entries[this.entryCount * 15 + 13] = this.entries[destroyCount * 15 + 13];
                this.entries[this.entryCount * 15 + 14] = this.entries[destroyCount * 15 + 14];

                for (int k = destroyCount; k < this.entryCount; k++) {
                    this.entries[k * 15 + 0] = this.entries[(k + 1) * 15 + 0];
                    this.entries[k * 15 + 1] = this.entries[(k + 1) * 15 + 1];
                    this.entries[k * 15 + 2] = this.entries[(k + 1) * 15 + 2];
                    this.entries[k * 15 + 3] = this.entries[(k + 1) * 15 + 3];
                    this.entries[k * 15 + 4] = this.entries[(k + 1) * 15 + 4];
                    this.entries[k * 15 + 5] = this.entries[(k + 1) * 15 + 5];
                    this.entries[k * 15 + 6] = this.entries[(k + 1) * 15 + 6];
                    this.entries[k * 15 + 7] = this.entries[(k + 1) * 15 + 7];
                    this.entries[k * 15 + 8] = this.entries[(k + 1) * 15 + 8];
                    this.entries[k * 15 + 9] = this.entries[(k + 1) * 15 + 9];
                    this.entries[k * 15 + 10] = this.entries[(k + 1) * 15 + 10];
                    this.entries[k * 15 + 12] = this.entries[(k + 1) * 15 + 12];
                    this.entries[k * 15 + 13] = this.entries[(k + 1) * 15 + 13];
                    this.entries[k * 15 + 14] = this.entries[(k + 1) * 15 + 14];
                }
                // Decrementing destroyCount re-examines the index the shift just filled, and the
                // bound destroyCount + moved < entryCount keeps rotated records from being visited
                // again.
                moved++;
                destroyCount--;
            }
        }
        destroyCount += moved;

        // Once the loop ends, destroyCount equals entryCount, so a new entry is appended while there is room.
        if (found == 0 && destroyCount < 100) {
            this.entries[destroyCount * 15 + 0] = ax;
            this.entries[destroyCount * 15 + 1] = ay;
            this.entries[destroyCount * 15 + 2] = bx;
            this.entries[destroyCount * 15 + 3] = by;
            this.entries[destroyCount * 15 + 4] = cx;
            this.entries[destroyCount * 15 + 5] = cy;
            this.entries[destroyCount * 15 + 6] = dx;
            this.entries[destroyCount * 15 + 7] = dy;
            this.entries[destroyCount * 15 + 8] = val1;
            this.entries[destroyCount * 15 + 9] = val2;
            this.entries[destroyCount * 15 + 10] = val3;
            // A new record starts with state 0 and the current holdTicks; once 100 records exist,
            // new targets are not stored.
            this.entries[destroyCount * 15 + 12] = 0;
            this.entries[destroyCount * 15 + 13] = this.holdTicks;
            if (active) {
                this.entries[destroyCount * 15 + 14] = 1;
            } else {
                this.entries[destroyCount * 15 + 14] = this.idleFlag;
            }
            this.entryCount = destroyCount + 1;
        }
    }

    // rectangle grown by the margins, stored as a quad
    public void addBox(int x, int y, int w, int h, int val1, int val2, int val3, int extra, boolean active) {
        // Example: margins left 2, top 1, right 4 and bottom 3 turn box (10, 20, 30, 5) into
        // corners (8, 19), (8, 28), (44, 28), (44, 19).
        int adjW = this.marginLeft + w + this.marginRight;
        int adjH = this.marginTop + h + this.marginBottom;
        int adjX = x - this.marginLeft;
        int adjY = y - this.marginTop;
        trackEntry(adjX, adjY, adjX, adjY + adjH, adjX + adjW, adjY + adjH, adjX + adjW, adjY, val1, val2, val3, extra, active);
    }

    public void addBox(int x, int y, int w, int h, int val1, int val2, int val3, boolean active) {
        addBox(x, y, w, h, val1, val2, val3, -1, active);
    }

    public void addBox(int x, int y, int w, int h, int val1, int val2, int val3) {
        addBox(x, y, w, h, val1, val2, val3, false);
    }

    /**
     * Paints one of two frames and registers the frame's rectangle, read as corners rect[0..1] and
     * rect[2..3], as a target with the given ids and track as its active flag. The active frame
     * shows while the pointer is over the last hovered target with these ids and an action is
     * pending.
     */
    public void drawSprite(GraphicsContext g, Sprite2 sprite, int normalFrame, int activeFrame,
                           int flags, int x, int y, int val1, int val2, int val3, int extra, boolean track) {
        int[] rect = new int[4];
        sprite.getFrameRect(rect, normalFrame, x, y, flags);

        // check bounding area
        boolean inBounds = hitsLastTarget(this.posX, this.posY,
                rect[0], rect[1],
                rect[2] - rect[0],
                rect[3] - rect[1],
                val1, val2, val3);

        // During a hold nothing is registered and only the held target blinks: odd holdTimer
        // values show activeFrame, even ones show normalFrame.
        if (this.holdTimer > 0) {
            // blink while this entry is being held
            if (this.holdParams[0] != val1 || this.holdParams[1] != val2 || this.holdParams[2] != val3 || this.holdTimer % 2 == 0) {
                sprite.paintFrame(g, normalFrame, x, y, flags);
            } else {
                sprite.paintFrame(g, activeFrame, x, y, flags);
            }
        } else {
            if (inBounds && this.pendingAction != 0) {
                sprite.paintFrame(g, activeFrame, x, y, flags);
            } else {
                sprite.paintFrame(g, normalFrame, x, y, flags);
            }
            addBox(rect[0], rect[1],
                    rect[2] - rect[0],
                    rect[3] - rect[1],
                    val1, val2, val3, track);
        }
    }

    public void drawSprite(GraphicsContext g, Sprite2 sprite, int normalFrame, int activeFrame,
                           int x, int y, int val1, int val2, int val3, int extra, boolean track) {
        drawSprite(g, sprite, normalFrame, activeFrame, 0, x, y, val1, val2, val3, extra, track);
    }

    /**
     * Read by the next update and by drawSprite; an update during a hold clears the action.
     */
    public void setPosition(int x, int y, int action) {
        String msg = "x " + x + ", y " + y;
        this.posX = x;
        this.posY = y;
        this.pendingAction = action;
    }

    /**
     * True only when the point is inside the margin-grown box and the ids equal those of the last
     * hovered or dragged target.
     */
    public boolean hitsLastTarget(int x, int y, int boxX, int boxY, int boxW, int boxH, int val1, int val2, int val3) {
        return isInside(x, y, boxX, boxY, boxW, boxH)
            && this.lastTarget[0] == val1
            && this.lastTarget[1] == val2
            && this.lastTarget[2] == val3;
    }

    /**
     * Tests triangles ABC, ACD and ADB, fanned from corner A; a point in any of them counts as
     * inside.
     */
    public boolean pointInQuad(int px, int py, int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        return pointInTriangle(px, py, ax, ay, bx, by, cx, cy)
            || pointInTriangle(px, py, ax, ay, cx, cy, dx, dy)
            || pointInTriangle(px, py, ax, ay, dx, dy, bx, by);
    }

    /**
     * A point is inside or on an edge exactly when the three part areas sum to the whole. Example:
     * for (0,0), (4,0), (0,4) and point (1,1), the parts 2, 4 and 2 sum to the area 8.
     */
    public boolean pointInTriangle(int px, int py, int ax, int ay, int bx, int by, int cx, int cy) {
        double area = Math.abs(signedArea(ax, ay, bx, by, cx, cy));
        double partA = Math.abs(signedArea(ax, ay, bx, by, px, py));
        double partB = Math.abs(signedArea(bx, by, cx, cy, px, py));
        double partC = Math.abs(signedArea(cx, cy, ax, ay, px, py));
        return area == partA + partB + partC;
    }

    /**
     * Example: boxX 10, boxW 30, margins left 2 and right 4 accept x from 8 to 44.
     */
    public boolean isInside(int px, int py, int boxX, int boxY, int boxW, int boxH) {
        return px >= boxX - this.marginLeft
            && px <= boxX + boxW + this.marginRight
            && py >= boxY - this.marginTop
            && py <= boxY + boxH + this.marginBottom;
    }

    public void draw(GraphicsContext g) {}

    /**
     * Half the cross product of AB and AC, computed in int before conversion, so the product must
     * fit in an int.
     */
    public double signedArea(int ax, int ay, int bx, int by, int cx, int cy) {
        return (double)((cx - ax) * (by - ay) - (bx - ax) * (cy - ay)) / 2.0;
    }
}
