/*
 * Keeps a list of up to 100 touch zones, each a four-cornered polygon tagged with three keys, and
 * turns the current touch point into calls on a ChannelControl. Callers register zones each frame
 * through addRect, addBox, addQuad or addPolygon, or through drawEntry, which draws a sprite and
 * registers its bounds. setPosition records the touch point and phase. update then hit-tests from
 * the last zone back to the first, calls onStart, onResume, onPause or onStop, and wipes the list
 * whenever the control's duration or count changes.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr320;

public final class Renderer {
    /**
     * Last point passed to setPosition; update hit-tests it, and drawEntry uses it to pick the
     * pressed frame.
     */
    protected int posX;
    protected int posY;
    /**
     * Copied into slot 13 of each new entry as its blink count; reset and setMargins set it to 0.
     */
    private int stateFlags;
    /**
     * Touch phase from setPosition: update treats 1 as a new press, 3 as a held touch and 2 as a
     * release, and does nothing for 0.
     */
    private int mode;
    /**
     * The four margins widen every registered rectangle and the pressed test in drawEntry;
     * setMargins sets them and reset zeroes them.
     */
    private int marginLeft;
    private int marginRight;
    private int marginTop;
    private int marginBottom;
    // 15 ints per entry: four corners (0-7), key (8-10), touch state (12), blink frames (13), sticky flag (14)
    private int[] entries;
    protected boolean enabled = false;
    /**
     * Written to slot 14 of entries added without the sticky flag; any value other than 1 leaves
     * an entry where it is.
     */
    private int defaultSticky = -1;
    /**
     * While this is positive, update counts it down instead of hit-testing, and drawEntry makes
     * the released entry blink; onPause is sent when it reaches zero.
     */
    private int pauseFrames = 0;
    /**
     * Holds the keys of the entry released during a blink in slots 0 to 2 and the touch point at
     * release in slots 3 and 4.
     */
    private int[] savedState;
    /**
     * Keys of the entry last started or resumed; drawEntry shows the pressed frame only for this
     * key triple.
     */
    private int[] activeKey;
    private ChannelControl control;
    /**
     * Number of stored entries, from 0 to 100.
     */
    private int count;
    /**
     * lastDuration starts at -1, so addPolygon stores nothing until update has read the control's
     * duration, unless getDuration itself returns -1. A change in either value clears all entries.
     */
    private int lastDuration;
    private int lastCount;

    public Renderer(ChannelControl channelControl) {
        // 1500 ints hold at most 100 entries; the spare 15 ints take a sticky entry while it is
        // moved. A 101st entry is not stored.
        this.entries = new int[1515];
        this.savedState = new int[7];
        this.activeKey = new int[3];
        this.control = channelControl;
        this.count = 0;
        this.lastDuration = -1;
        this.lastCount = -1;
        this.reset();
        this.clearEntries();
    }

    // A point lies inside when the three sub-triangle areas add up to the whole area
    private boolean pointInTriangle(int px, int py, int ax, int ay, int bx, int by, int cx, int cy) {
        double area = Math.abs(Renderer.triangleArea(ax, ay, bx, by, cx, cy));
        double sum = Math.abs(Renderer.triangleArea(ax, ay, bx, by, px, py)) + Math.abs(Renderer.triangleArea(bx, by, cx, cy, px, py));
        double rest = Math.abs(Renderer.triangleArea(cx, cy, ax, ay, px, py));
        // Exact comparison works because every area is an integer or half-integer computed from
        // int products, which a double holds exactly. A point on an edge counts as inside.
        return area == sum + rest;
    }

    /**
     * Signed area from a cross product, positive or negative by winding order, so callers take the
     * absolute value. The products are int arithmetic, converted to double only for the halving.
     */
    private static double triangleArea(int x1, int y1, int x2, int y2, int x3, int y3) {
        return ((x3 - x1) * (y2 - y1) - (x2 - x1) * (y3 - y1)) / 2.0;
    }

    /**
     * Clears the blink count and margins but leaves the entries and touch state alone.
     */
    public final void reset() {
        this.stateFlags = 0;
        this.marginTop = 0;
        this.marginLeft = 0;
        this.marginBottom = 0;
        this.marginRight = 0;
    }

    public final void update() {
        // While either GameScreen flag is set, the list is emptied on every call and no callbacks
        // fire.
        if (GameScreen.running || GameScreen.stateInit) {
            this.clearEntries();
            return;
        }
        // During a blink the touch is ignored, because mode is forced to 0 on each call. onPause
        // goes out with the saved keys on the call that brings pauseFrames to zero.
        if (this.pauseFrames > 0) {
            --this.pauseFrames;
            if (this.pauseFrames <= 0) {
                this.control.onPause(this.savedState[0], this.savedState[1], this.savedState[2]);
            }
            this.mode = 0;
            return;
        }
        boolean found = false;
        // Walks from the last entry added back to the first, so a later entry covering the same
        // point wins. After the first hit, found stays true and the remaining entries fall through
        // to the release check below.
        for (int index = this.count - 1; index >= 0; --index) {
            if (!found) {
                int x = this.posX;
                int y = this.posY;
                int x1 = this.entries[index * 15];
                int y1 = this.entries[index * 15 + 1];
                int x2 = this.entries[index * 15 + 2];
                int y2 = this.entries[index * 15 + 3];
                int x3 = this.entries[index * 15 + 4];
                int y3 = this.entries[index * 15 + 5];
                int x4 = this.entries[index * 15 + 6];
                int y4 = this.entries[index * 15 + 7];
                // Tests the quad as three triangles fanning out from corner 1: (1,2,3), (1,3,4)
                // and (1,4,2). For a rectangle from addQuad, the first two already cover it, split
                // along the diagonal from corner 1 to corner 3.
                boolean hit = this.pointInTriangle(x, y, x1, y1, x2, y2, x3, y3) || this.pointInTriangle(x, y, x1, y1, x3, y3, x4, y4) || this.pointInTriangle(x, y, x1, y1, x4, y4, x2, y2);
                if (hit) {
                    found = true;
                    // Any other entry still marked as touched gets onStop and is cleared first, so
                    // at most one entry holds a nonzero state after a hit. Entries the outer loop
                    // visits later are then already zero and get no second onStop.
                    for (int other = 0; other < this.count; ++other) {
                        if (index == other || this.entries[other * 15 + 12] == 0) continue;
                        this.control.onStop(this.entries[other * 15 + 8], this.entries[other * 15 + 9], this.entries[other * 15 + 10]);
                        this.entries[other * 15 + 12] = 0;
                    }
                    // A new press starts the entry and turns the mode into 3, so the next update
                    // treats the same touch as held.
                    if (this.mode == 1) {
                        this.control.onStart(this.entries[index * 15 + 8], this.entries[index * 15 + 9], this.entries[index * 15 + 10]);
                        this.activeKey[0] = this.entries[index * 15 + 8];
                        this.activeKey[1] = this.entries[index * 15 + 9];
                        this.activeKey[2] = this.entries[index * 15 + 10];
                        this.mode = 3;
                    } else if (this.mode == 3) {
                        // A held touch resumes an entry it was already on (state 3) and starts one
                        // it has just slid onto.
                        if (this.entries[index * 15 + 12] != 3) {
                            this.control.onStart(this.entries[index * 15 + 8], this.entries[index * 15 + 9], this.entries[index * 15 + 10]);
                        } else {
                            this.control.onResume(this.entries[index * 15 + 8], this.entries[index * 15 + 9], this.entries[index * 15 + 10]);
                        }
                        this.activeKey[0] = this.entries[index * 15 + 8];
                        this.activeKey[1] = this.entries[index * 15 + 9];
                        this.activeKey[2] = this.entries[index * 15 + 10];
                    } else if (this.mode == 2) {
                        // On release, slot 13 chooses between a deferred onPause after that many
                        // blinking updates and an immediate onPause. Either way the mode drops to
                        // 0.
                        this.pauseFrames = this.entries[index * 15 + 13];
                        if (this.pauseFrames > 0) {
                            this.savedState[0] = this.entries[index * 15 + 8];
                            this.savedState[1] = this.entries[index * 15 + 9];
                            this.savedState[2] = this.entries[index * 15 + 10];
                            this.savedState[3] = this.posX;
                            this.savedState[4] = this.posY;
                        } else {
                            this.control.onPause(this.entries[index * 15 + 8], this.entries[index * 15 + 9], this.entries[index * 15 + 10]);
                        }
                        this.mode = 0;
                    }
                    // The entry's state becomes the mode after handling: 3 for a press or hold,
                    // and 0 for a release or when no touch is active.
                    this.entries[index * 15 + 12] = this.mode;
                    continue;
                }
            }
            // Entries not hit, or visited after the hit, are stopped once and reset to 0.
            if (this.entries[index * 15 + 12] != 0) {
                this.control.onStop(this.entries[index * 15 + 8], this.entries[index * 15 + 9], this.entries[index * 15 + 10]);
                this.entries[index * 15 + 12] = 0;
            }
        }
        // A release that hit nothing is dropped here, so the next call does not handle it again.
        if (this.mode == 2) {
            this.mode = 0;
        }
        // A change in the control's duration or count empties the list. Since addPolygon rejects
        // entries while lastDuration differs, this update is what reopens registration.
        if (this.lastDuration != this.control.getDuration()) {
            this.lastDuration = this.control.getDuration();
            this.clearEntries();
        }
        if (this.lastCount != this.control.getCount()) {
            this.lastCount = this.control.getCount();
            this.clearEntries();
        }
    }

    /**
     * Only the first 1500 ints are cleared; addPolygon always writes the spare 15 at the end
     * before reading them.
     */
    public final void clearEntries() {
        for (int i = 0; i < 1500; ++i) {
            this.entries[i] = 0;
        }
        this.count = 0;
    }

    /**
     * The first argument is ignored. Setting margins also zeroes the blink count given to entries
     * added afterwards.
     */
    public final void setMargins(int unused, int left, int top, int right, int bottom) {
        this.stateFlags = 0;
        this.marginLeft = left;
        this.marginTop = top;
        this.marginRight = right;
        this.marginBottom = bottom;
    }

    /**
     * Only key2 comes from the arguments: the entry is stored under keys 5, key2 and 0, is not
     * sticky, and key1 and key3 are ignored.
     */
    public final void addRect(int x, int y, int width, int height, int key1, int key2, int key3) {
        this.addBox(x, y, width, height, 5, key2, 0, false);
    }

    public final void addBox(int x, int y, int width, int height, int key1, int key2, int key3, boolean sticky) {
        this.addQuad(x, y, width, height, key1, key2, key3, -1, sticky);
    }

    /**
     * Widens the rectangle by the margins and passes the corners (x, y), (x, y+h), (x+w, y+h),
     * (x+w, y). With margins of 10 on every side, x 100, y 50, width 40, height 20 becomes x 90, y
     * 40, width 60, height 40.
     */
    public final void addQuad(int x, int y, int width, int height, int key1, int key2, int key3, int unused, boolean sticky) {
        x -= this.marginLeft;
        y -= this.marginTop;
        width += this.marginLeft + this.marginRight;
        height += this.marginTop + this.marginBottom;
        this.addPolygon(x, y, x, y + height, x + width, y + height, x + width, y, key1, key2, key3, sticky);
    }

    /**
     * An entry with the same three keys gets only new corners and keeps its blink frames and
     * sticky flag. Otherwise a new entry is appended at count while fewer than 100 are stored.
     */
    public final void addPolygon(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int key1, int key2, int key3, boolean sticky) {
        // Entries are refused until update has recorded the control's current duration.
        if (this.lastDuration != this.control.getDuration()) {
            return;
        }
        boolean found = false;
        int index;
        int end = this.count;
        for (index = 0; index < this.count; ++index) {
            // A match does not end the loop: it goes on to move sticky entries, and if several
            // entries share the keys, each one gets the new corners.
            if (this.entries[index * 15 + 8] == key1 && this.entries[index * 15 + 9] == key2 && this.entries[index * 15 + 10] == key3) {
                this.entries[index * 15] = x1;
                this.entries[index * 15 + 1] = y1;
                this.entries[index * 15 + 2] = x2;
                this.entries[index * 15 + 3] = y2;
                this.entries[index * 15 + 4] = x3;
                this.entries[index * 15 + 5] = y3;
                this.entries[index * 15 + 6] = x4;
                this.entries[index * 15 + 7] = y4;
                found = true;
            }
            // Sticky entries are moved to the end of the list
            if (this.entries[index * 15 + 14] == 1 && index < end - 1) {
                // The entry is copied to the free slot at count, then slots index+1 to count shift
                // down one, so it ends at count - 1 and count is unchanged. The touch state in
                // slot 12 moves with the entry.
                this.entries[this.count * 15] = this.entries[index * 15];
                this.entries[this.count * 15 + 1] = this.entries[index * 15 + 1];
                this.entries[this.count * 15 + 2] = this.entries[index * 15 + 2];
                this.entries[this.count * 15 + 3] = this.entries[index * 15 + 3];
                this.entries[this.count * 15 + 4] = this.entries[index * 15 + 4];
                this.entries[this.count * 15 + 5] = this.entries[index * 15 + 5];
                this.entries[this.count * 15 + 6] = this.entries[index * 15 + 6];
                this.entries[this.count * 15 + 7] = this.entries[index * 15 + 7];
                this.entries[this.count * 15 + 8] = this.entries[index * 15 + 8];
                this.entries[this.count * 15 + 9] = this.entries[index * 15 + 9];
                this.entries[this.count * 15 + 10] = this.entries[index * 15 + 10];
                this.entries[this.count * 15 + 12] = this.entries[index * 15 + 12];
                this.entries[this.count * 15 + 13] = this.entries[index * 15 + 13];
                this.entries[this.count * 15 + 14] = this.entries[index * 15 + 14];
                for (int i = index; i < this.count; ++i) {
                    this.entries[i * 15] = this.entries[(i + 1) * 15];
                    this.entries[i * 15 + 1] = this.entries[(i + 1) * 15 + 1];
                    this.entries[i * 15 + 2] = this.entries[(i + 1) * 15 + 2];
                    this.entries[i * 15 + 3] = this.entries[(i + 1) * 15 + 3];
                    this.entries[i * 15 + 4] = this.entries[(i + 1) * 15 + 4];
                    this.entries[i * 15 + 5] = this.entries[(i + 1) * 15 + 5];
                    this.entries[i * 15 + 6] = this.entries[(i + 1) * 15 + 6];
                    this.entries[i * 15 + 7] = this.entries[(i + 1) * 15 + 7];
                    this.entries[i * 15 + 8] = this.entries[(i + 1) * 15 + 8];
                    this.entries[i * 15 + 9] = this.entries[(i + 1) * 15 + 9];
                    this.entries[i * 15 + 10] = this.entries[(i + 1) * 15 + 10];
                    this.entries[i * 15 + 12] = this.entries[(i + 1) * 15 + 12];
                    this.entries[i * 15 + 13] = this.entries[(i + 1) * 15 + 13];
                    this.entries[i * 15 + 14] = this.entries[(i + 1) * 15 + 14];
                }
                // end shrinks so each sticky entry is moved at most once per call, and index steps
                // back so the entry shifted into this slot is checked too.
                --end;
                --index;
            }
        }
        // index equals count after the loop, so the new entry lands directly after the last one,
        // and count becomes index + 1.
        if (!found && index < 100) {
            this.entries[index * 15] = x1;
            this.entries[index * 15 + 1] = y1;
            this.entries[index * 15 + 2] = x2;
            this.entries[index * 15 + 3] = y2;
            this.entries[index * 15 + 4] = x3;
            this.entries[index * 15 + 5] = y3;
            this.entries[index * 15 + 6] = x4;
            this.entries[index * 15 + 7] = y4;
            this.entries[index * 15 + 8] = key1;
            this.entries[index * 15 + 9] = key2;
            this.entries[index * 15 + 10] = key3;
            this.entries[index * 15 + 12] = 0;
            this.entries[index * 15 + 13] = this.stateFlags;
            if (sticky) {
                this.entries[index * 15 + 14] = 1;
            } else {
                this.entries[index * 15 + 14] = this.defaultSticky;
            }
            this.count = index + 1;
        }
    }

    public final void drawEntry(GfxContext gfxContext, SpriteRenderer spriteRenderer, int frame, int pressedFrame, int x, int y, int key1, int key2, int key3, int unused, boolean sticky) {
        int[] bounds = new int[4];
        // measureRegion fills bounds, which the code reads as left, top, right, bottom.
        spriteRenderer.measureRegion(bounds, frame, x, y, 0);
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        // Pressed needs the touch point inside the sprite bounds widened by the margins, the same
        // zone addBox registers below, and the key triple to be the one last started or resumed.
        boolean pressed = this.posX >= left - this.marginLeft && this.posX <= left + width + this.marginRight
                && this.posY >= top - this.marginTop && this.posY <= top + height + this.marginBottom
                && this.activeKey[0] == key1 && this.activeKey[1] == key2 && this.activeKey[2] == key3;
        // Nothing is registered while a blink runs, so no zone from this call can be hit until the
        // countdown ends.
        if (this.pauseFrames > 0) {
            // Only the released entry alternates: pressedFrame on odd pauseFrames counts and frame
            // on even ones, so 5 shows pressed and 4 shows normal.
            boolean showNormal = this.savedState[0] != key1 || this.savedState[1] != key2 || this.savedState[2] != key3 || this.pauseFrames % 2 == 0;
            if (showNormal) {
                spriteRenderer.drawCell(gfxContext, frame, x, y, 0);
            } else {
                spriteRenderer.drawCell(gfxContext, pressedFrame, x, y, 0);
            }
        } else {
            // Mode 0, with no active touch, always shows the normal frame, even when activeKey
            // still matches.
            if (pressed && this.mode != 0) {
                spriteRenderer.drawCell(gfxContext, pressedFrame, x, y, 0);
            } else {
                spriteRenderer.drawCell(gfxContext, frame, x, y, 0);
            }
            // The zone is re-registered on each draw from the measured bounds. addQuad adds the
            // margins again, so the hit zone matches the pressed test above.
            this.addBox(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], key1, key2, key3, sticky);
        }
    }

    /**
     * The values take effect on the next update, which reads mode as 1 for press, 3 for hold and 2
     * for release.
     */
    public final void setPosition(int x, int y, int mode) {
        new StringBuffer().append("x ").append(x).append(", y ").append(y).toString();
        this.posX = x;
        this.posY = y;
        this.mode = mode;
    }
}
