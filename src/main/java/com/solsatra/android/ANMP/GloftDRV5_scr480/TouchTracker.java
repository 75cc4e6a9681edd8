/*
 * Turns pointer input into press, drag, release, hold and cancel callbacks on a TouchCallback
 * host. Drawing code registers areas each frame through addRectTouch or drawCell, which store
 * padded rectangles as four-corner records in one int array. setPointer records the pointer
 * position and a press code, and update hit-tests the records from the last stored backwards and
 * fires the callbacks. update clears all records when the host's sequence or layer value changes.
 * A press code of 2 on an area with a positive hold count starts a countdown, during which update
 * ignores input and drawCell blinks that area.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr480;

public class TouchTracker
{
    protected int pointerX;
    protected int pointerY;
    /**
     * Press code set by setPointer and consumed by update: 1 fires onPress and becomes 3; 3 fires
     * onPress or onDrag; 2 starts a hold or fires onCancel, then becomes 0.
     */
    protected int pressState;
    protected int padLeft;
    protected int padRight;
    protected int padTop;
    protected int padBottom;
    /**
     * Set by setPadding and zeroed by resetPadding; it is copied into slot 13 of each new area,
     * where update reads it as the hold frame count.
     */
    private int groupId;
    private int defaultFlag;
    private int touchCount;
    private boolean initialized;
    private int[] boundsBuffer;

    protected static int touchSeq = 0;
    /**
     * Flat storage of 15 ints per area (100 areas, plus one spare record that a keep-on-top area
     * passes through while it moves). Slots 0-7 hold four corners, 8-10 hold group/order/layer, 12
     * holds the last press state, 13 the hold frames and 14 the keep-on-top flag.
     */
    private int[] touchInfos = new int[5 * 300 + 15];
    protected boolean active = false;
    private TouchCallback host;

    protected int lastSelected = -1;
    protected int lastHover = -1;
    protected int unusedCount = 0;
    /**
     * Frames left in a hold. While it is positive, update only counts down, and drawCell blinks
     * the held cell and registers no areas.
     */
    protected int holdTimer = 0;
    protected int[] holdInfo = new int[7];
    /**
     * Group, order and layer of the area last pressed or dragged; nothing clears it, so drawCell
     * also checks pressState.
     */
    protected int[] selectedInfo = new int[3];
    protected int reserved1;
    protected int reserved2;
    /**
     * Host touch sequence last seen by update; upsertTouch ignores areas until it matches, and a
     * change clears all areas.
     */
    private int lastStateA;
    private int lastStateB;

    /**
     * Areas match on group, order and layer. A match only has its corners refreshed; otherwise a
     * new record is appended at touchCount while fewer than 100 are stored.
     */
    public void upsertTouch(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4,
            final int group, final int order, final int layer, final int extra, final boolean keepOnTop) {
        // Only update copies the host value here, so every area registered before the first update
        // after a sequence change is dropped.
        if (lastStateA == host.getTouchSequence()) {
            boolean found = false;
            int index;
            int end = touchCount;
            for (index = 0; index < end; ++index) {
                // The loop does not stop at a match, so duplicate records with the same ids all
                // receive the new corners.
                if (touchInfos[index * 15 + 8] == group && touchInfos[index * 15 + 9] == order && touchInfos[index * 15 + 10] == layer) {
                    touchInfos[index * 15 + 0] = x1;
                    touchInfos[index * 15 + 1] = y1;
                    touchInfos[index * 15 + 2] = x2;
                    touchInfos[index * 15 + 3] = y2;
                    touchInfos[index * 15 + 4] = x3;
                    touchInfos[index * 15 + 5] = y3;
                    touchInfos[index * 15 + 6] = x4;
                    touchInfos[index * 15 + 7] = y4;
                    found = true;
                }
                // A keep-on-top record is copied to the spare slot at touchCount, and then records
                // index..touchCount-1 shift down one, which puts it last. With A kept on top at
                // slot 0 and B and C after it, A goes to slot 3 and the shift gives B, C, A.
                // update scans from the end, so the moved area wins hit tests.
                if (touchInfos[index * 15 + 14] == 1) {
                    touchInfos[touchCount * 15 + 0] = touchInfos[index * 15 + 0];
                    touchInfos[touchCount * 15 + 1] = touchInfos[index * 15 + 1];
                    touchInfos[touchCount * 15 + 2] = touchInfos[index * 15 + 2];
                    touchInfos[touchCount * 15 + 3] = touchInfos[index * 15 + 3];
                    touchInfos[touchCount * 15 + 4] = touchInfos[index * 15 + 4];
                    touchInfos[touchCount * 15 + 5] = touchInfos[index * 15 + 5];
                    touchInfos[touchCount * 15 + 6] = touchInfos[index * 15 + 6];
                    touchInfos[touchCount * 15 + 7] = touchInfos[index * 15 + 7];
                    touchInfos[touchCount * 15 + 8] = touchInfos[index * 15 + 8];
                    touchInfos[touchCount * 15 + 9] = touchInfos[index * 15 + 9];
                    touchInfos[touchCount * 15 + 10] = touchInfos[index * 15 + 10];
                    touchInfos[touchCount * 15 + 12] = touchInfos[index * 15 + 12];
                    touchInfos[touchCount * 15 + 13] = touchInfos[index * 15 + 13];
                    touchInfos[touchCount * 15 + 14] = touchInfos[index * 15 + 14];
                    // The final pass reads the spare record that was just written, so the spare
                    // never needs clearing.
                    for (int i = index; i < touchCount; ++i) {
                        touchInfos[i * 15 + 0] = touchInfos[(i + 1) * 15 + 0];
                        touchInfos[i * 15 + 1] = touchInfos[(i + 1) * 15 + 1];
                        touchInfos[i * 15 + 2] = touchInfos[(i + 1) * 15 + 2];
                        touchInfos[i * 15 + 3] = touchInfos[(i + 1) * 15 + 3];
                        touchInfos[i * 15 + 4] = touchInfos[(i + 1) * 15 + 4];
                        touchInfos[i * 15 + 5] = touchInfos[(i + 1) * 15 + 5];
                        touchInfos[i * 15 + 6] = touchInfos[(i + 1) * 15 + 6];
                        touchInfos[i * 15 + 7] = touchInfos[(i + 1) * 15 + 7];
                        touchInfos[i * 15 + 8] = touchInfos[(i + 1) * 15 + 8];
                        touchInfos[i * 15 + 9] = touchInfos[(i + 1) * 15 + 9];
                        touchInfos[i * 15 + 10] = touchInfos[(i + 1) * 15 + 10];
                        touchInfos[i * 15 + 12] = touchInfos[(i + 1) * 15 + 12];
                        touchInfos[i * 15 + 13] = touchInfos[(i + 1) * 15 + 13];
                        touchInfos[i * 15 + 14] = touchInfos[(i + 1) * 15 + 14];
                    }
                    // Lowering end keeps the moved record from being visited again, and lowering
                    // index re-examines the record that slid into this slot.
                    --end;
                    --index;
                }
            }
            // Appending happens after the keep-on-top moves, so a new plain area sits above those
            // areas until a later accepted call moves them again.
            index = touchCount;
            // When 100 records are stored, an unmatched area is silently dropped.
            if (!found && index < 100) {
                touchInfos[index * 15 + 0] = x1;
                touchInfos[index * 15 + 1] = y1;
                touchInfos[index * 15 + 2] = x2;
                touchInfos[index * 15 + 3] = y2;
                touchInfos[index * 15 + 4] = x3;
                touchInfos[index * 15 + 5] = y3;
                touchInfos[index * 15 + 6] = x4;
                touchInfos[index * 15 + 7] = y4;
                touchInfos[index * 15 + 8] = group;
                touchInfos[index * 15 + 9] = order;
                touchInfos[index * 15 + 10] = layer;
                touchInfos[index * 15 + 12] = 0;
                // The hold count is fixed when the area is first registered; refreshing a matched
                // area does not change it.
                touchInfos[index * 15 + 13] = groupId;
                if (keepOnTop) {
                    touchInfos[index * 15 + 14] = 1;
                }
                else {
                    touchInfos[index * 15 + 14] = defaultFlag;
                }
                ++touchCount;
            }
        }
    }
    
    /**
     * lastStateA starts at -1, so areas are accepted only after update has read the host sequence,
     * unless the host itself returns -1.
     */
    public TouchTracker(final TouchCallback host) {
        this.defaultFlag = -1;
        this.boundsBuffer = new int[4];
        this.host = host;
        touchCount = 0;
        initialized = true;
        lastStateA = -1;
        lastStateB = -1;
        resetPadding();
        clearTouches();
    }
    
    /**
     * Grows the box by the current padding and passes its corners as (left,top), (left,bottom),
     * (right,bottom), (right,top); with x 10, y 20, width 30, height 40 and padding 2 on every
     * side, they are (8,18), (8,62), (42,62), (42,18).
     */
    public void addRectTouch(final int x, final int y, final int width, final int height, final int group, final int order, final int layer, final int extra, final boolean keepOnTop) {
        final int left = x - padLeft;
        final int top = y - padTop;
        upsertTouch(left, top, left, top + (height + padTop + padBottom), left + (width + padLeft + padRight), top + (height + padTop + padBottom), left + (width + padLeft + padRight), top, group, order, layer, extra, keepOnTop);
    }
    
    public void addRectTouchDefault(final int x, final int y, final int width, final int height, final int group, final int order, final int layer, final boolean keepOnTop) {
        addRectTouch(x, y, width, height, group, order, layer, -1, keepOnTop);
    }
    
    public void paint(final Graphics graphics) {
    }
    
    /**
     * Treats bounds[2] and bounds[3] as the far edges of the frame rectangle. The selection test
     * uses selectedInfo from the previous update and the padding in force now.
     */
    public void drawCell(final Graphics graphics, final Sprite sprite, final int frame, final int pressedFrame, final int flags, final int x, final int y, final int group, final int order, final int layer, final int extra, final boolean keepOnTop) {
        final int[] bounds = new int[4];
        sprite.getFrameRect(bounds, frame, x, y, flags);
        final boolean touchSelected = isTouchSelected(pointerX, pointerY, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], group, order, layer);
        if (holdTimer > 0) {
            // the held cell blinks while the hold timer runs
            boolean normalFrame = true;
            if (holdInfo[0] == group && holdInfo[1] == order && holdInfo[2] == layer) {
                // Even counts show the normal frame and odd counts the pressed frame, so the held
                // cell alternates on each update.
                normalFrame = holdTimer % 2 == 0;
            }
            if (normalFrame) {
                sprite.paintFrame(graphics, frame, x, y, flags);
            }
            else {
                sprite.paintFrame(graphics, pressedFrame, x, y, flags);
            }
        }
        else {
            // selectedInfo outlives the press, so pressState must also be nonzero before the
            // pressed frame is shown.
            if (touchSelected && pressState != 0) {
                sprite.paintFrame(graphics, pressedFrame, x, y, flags);
            }
            else {
                sprite.paintFrame(graphics, frame, x, y, flags);
            }
            addRectTouchDefault(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], group, order, layer, keepOnTop);
        }
    }
    
    public void drawCellAt(final Graphics graphics, final Sprite sprite, final int frame, final int pressedFrame, final int x, final int y, final int group, final int order, final int layer, final int extra, final boolean keepOnTop) {
        drawCell(graphics, sprite, frame, pressedFrame, 0, x, y, group, order, layer, extra, keepOnTop);
    }
    
    /**
     * A point is inside, or on an edge, exactly when the three sub-triangles through it add up to
     * the whole area. For A(0,0), B(4,0), C(0,4) and P(1,1), the whole is 8 and the parts are 2 +
     * 4 + 2 = 8; a point outside makes the parts exceed the whole.
     */
    public boolean isInTriangle(final int px, final int py, final int ax, final int ay, final int bx, final int by, final int cx, final int cy) {
        return Math.abs(signedArea(ax, ay, bx, by, cx, cy)) == Math.abs(signedArea(ax, ay, bx, by, px, py)) + Math.abs(signedArea(bx, by, cx, cy, px, py)) + Math.abs(signedArea(cx, cy, ax, ay, px, py));
    }
    
    /**
     * Triangles 1-2-3 and 1-3-4 split a convex quad given in corner order along one diagonal, and
     * 1-4-2 then lies inside them. Edges count as inside.
     */
    public boolean isInQuad(final int px, final int py, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4) {
        return isInTriangle(px, py, x1, y1, x2, y2, x3, y3) || isInTriangle(px, py, x1, y1, x3, y3, x4, y4) || isInTriangle(px, py, x1, y1, x4, y4, x2, y2);
    }
    
    public void addRectNoFlag(final int x, final int y, final int width, final int height, final int group, final int order, final int layer) {
        addRectTouchDefault(x, y, width, height, group, order, layer, false);
    }
    
    /**
     * Padding is read at call time, so the box agrees with the stored area only while the padding
     * matches the padding used at registration.
     */
    public boolean isTouchSelected(final int px, final int py, final int x, final int y, final int width, final int height, final int group, final int order, final int layer) {
        return containsPoint(px, py, x, y, width, height) && selectedInfo[0] == group && selectedInfo[1] == order && selectedInfo[2] == layer;
    }
    
    public void resetPadding() {
        padTop = (padLeft = (padRight = (padBottom = (groupId = 0))));
    }
    
    public void update() {
        // A hold of 3 frames gives onHold at 2 and 1 and onCancel at 0. pressState is zeroed on
        // each frame, so any input during a hold is lost.
        if (holdTimer > 0) {
            --holdTimer;
            if (holdTimer <= 0) {
                host.onCancel(holdInfo[0], holdInfo[1], holdInfo[2], holdInfo[3], holdInfo[4]);
            }
            else {
                host.onHold(holdInfo[0], holdInfo[1], holdInfo[2], holdInfo[3], holdInfo[4]);
            }
            pressState = 0;
        }
        else {
            boolean handled = false;
            // Scanning from the last record finds the most recently added or moved area first, and
            // handled limits the events to that first hit.
            for (int i = touchCount - 1; i >= 0; --i) {
                if (!handled && isInQuad(pointerX, pointerY, touchInfos[i * 15 + 0], touchInfos[i * 15 + 1], touchInfos[i * 15 + 2], touchInfos[i * 15 + 3], touchInfos[i * 15 + 4], touchInfos[i * 15 + 5], touchInfos[i * 15 + 6], touchInfos[i * 15 + 7])) {
                    // Any other area still marked pressed is released before this one takes the
                    // event.
                    for (int j = 0; j < touchCount; ++j) {
                        if (i != j && touchInfos[j * 15 + 12] != 0) {
                            host.onRelease(touchInfos[j * 15 + 8], touchInfos[j * 15 + 9], touchInfos[j * 15 + 10], pointerX, pointerY);
                            touchInfos[j * 15 + 12] = 0;
                        }
                    }
                    if (pressState == 1) {
                        new StringBuffer().append("m_iTouchInfos[kInfoIndex_Total * i + kInfoIndex_Param1]").append(touchInfos[i * 15 + 9]).toString();
                        host.onPress(touchInfos[i * 15 + 8], touchInfos[i * 15 + 9], touchInfos[i * 15 + 10], pointerX, pointerY);
                        selectedInfo[0] = touchInfos[i * 15 + 8];
                        selectedInfo[1] = touchInfos[i * 15 + 9];
                        selectedInfo[2] = touchInfos[i * 15 + 10];
                        pressState = 3;
                    }
                    else if (pressState == 3) {
                        // onPress fires when the pointer slides in while already down; onDrag
                        // fires when this area was pressed on the previous update.
                        if (touchInfos[i * 15 + 12] != 3) {
                            host.onPress(touchInfos[i * 15 + 8], touchInfos[i * 15 + 9], touchInfos[i * 15 + 10], pointerX, pointerY);
                        }
                        else {
                            host.onDrag(touchInfos[i * 15 + 8], touchInfos[i * 15 + 9], touchInfos[i * 15 + 10], pointerX, pointerY);
                        }
                        selectedInfo[0] = touchInfos[i * 15 + 8];
                        selectedInfo[1] = touchInfos[i * 15 + 9];
                        selectedInfo[2] = touchInfos[i * 15 + 10];
                    }
                    else if (pressState == 2) {
                        // The hold count stored at registration decides: a positive count starts a
                        // countdown whose events arrive in later updates, and zero or less fires
                        // onCancel now.
                        holdTimer = touchInfos[i * 15 + 13];
                        if (holdTimer > 0) {
                            holdInfo[0] = touchInfos[i * 15 + 8];
                            holdInfo[1] = touchInfos[i * 15 + 9];
                            holdInfo[2] = touchInfos[i * 15 + 10];
                            holdInfo[3] = pointerX;
                            holdInfo[4] = pointerY;
                        }
                        else {
                            host.onCancel(touchInfos[i * 15 + 8], touchInfos[i * 15 + 9], touchInfos[i * 15 + 10], pointerX, pointerY);
                        }
                        pressState = 0;
                    }
                    // The code is stored after handling, so the next update can tell a drag from a
                    // fresh press.
                    touchInfos[i * 15 + 12] = pressState;
                    handled = true;
                }
                else if (touchInfos[i * 15 + 12] != 0) {
                    host.onRelease(touchInfos[i * 15 + 8], touchInfos[i * 15 + 9], touchInfos[i * 15 + 10], pointerX, pointerY);
                    touchInfos[i * 15 + 12] = 0;
                }
            }
            // A code of 2 that hit no area is dropped here. A code of 1 with no hit stays and can
            // still press an area on a later update.
            if (pressState == 2) {
                pressState = 0;
            }
            // The clear runs after event handling, so this frame's events use the old areas, which
            // must then be registered again.
            if (lastStateA != host.getTouchSequence()) {
                lastStateA = host.getTouchSequence();
                clearTouches();
            }
            if (lastStateB != host.getTouchLayer()) {
                lastStateB = host.getTouchLayer();
                clearTouches();
            }
        }
    }
    
    /**
     * Zeroes the 100 records but not the spare one.
     */
    public void clearTouches() {
        for (int i = 0; i < 5 * 300; ++i) {
            touchInfos[i] = 0;
        }
        touchCount = 0;
        initialized = true;
        TouchTracker.touchSeq = 0;
    }
    
    /**
     * The values apply to every later area and containsPoint test until resetPadding or another
     * call replaces them.
     */
    public void setPadding(final int groupId, final int padLeft, final int padTop, final int padRight, final int padBottom, final int extra) {
        this.groupId = groupId;
        this.padLeft = padLeft;
        this.padTop = padTop;
        this.padRight = padRight;
        this.padBottom = padBottom;
    }
    
    /**
     * Half the cross product. Its sign follows the winding of the points, which is why callers
     * take the absolute value; (0,0), (4,0), (1,1) give -2.
     */
    public double signedArea(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        return ((x3 - x1) * (y2 - y1) - (x2 - x1) * (y3 - y1)) / 2.0;
    }
    
    /**
     * The same padded box that addRectTouch registers.
     */
    public boolean containsPoint(final int px, final int py, final int x, final int y, final int width, final int height) {
        // All four edges are inclusive.
        return (px >= x - padLeft && px <= x + width + padRight) && py >= y - padTop && py <= y + height + padBottom;
    }
    
    /**
     * Only stores the values and logs; nothing reacts until the next update reads them.
     */
    public void setPointer(final int x, final int y, final int pressState) {
        MathUtil.log(new StringBuffer().append("x ").append(x).append(", y ").append(y).toString());
        this.pointerX = x;
        this.pointerY = y;
        this.pressState = pressState;
    }
}
