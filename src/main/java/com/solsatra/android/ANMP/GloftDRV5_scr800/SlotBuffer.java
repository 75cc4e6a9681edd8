/*
 * Each frame, render draws an item and queues its measured bounds through queueSlotFlagged and
 * queueSlotAt, which widen them by the padding and pass four corners to storeSlot. setPointer
 * records the pointer position and a state code, and update then hit-tests the stored quads and
 * calls the listener. The slot array, slotCount, state and delay are shared across these calls.
 * storeSlot drops every call until update has copied listener.getCurrent() into lastCurrent.
 * update clears all slots when the listener's current or total changes, so items must be queued
 * again after such a change.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

/**
 * Holds the hit regions registered each frame, one per drawn item, and turns pointer input into
 * start, resume, pause and stop calls on the listener. Each call carries a slot's three-int
 * target. At 15 ints per slot, the array holds 100 slots and one spare record that a moved slot
 * passes through; a 101st slot is not stored.
 */
public final class SlotBuffer {
    // Each slot takes 15 ints: 0-7 the four corners, 8-10 the target,
    // 12 the touch state, 13 the release delay, 14 the ordering flag.
    private int[] slots = new int[1500 + 15];
    /**
     * Copied into each newly stored slot as its release delay; reset and setPadding set it to 0.
     */
    private int phase;
    private int slotCount;
    /**
     * Frames left before the deferred onPause fires; while it is positive, update only counts down
     * and render blinks the pending item instead of queueing slots.
     */
    private int delay;
    private SoundCallback listener;
    /**
     * Ordering flag for slots stored without the flag set; -1 never equals 1, so storeSlot does
     * not move such slots.
     */
    private int defaultFlag;
    /**
     * Padding added to every rectangle queued through queueSlotAt, set by setPadding and zeroed by
     * reset.
     */
    private int padLeft;
    private int padRight;
    private int padTop;
    private int padBottom;
    /**
     * Holds the target of the deferred pause in entries 0-2 and the pointer position in 3-4, both
     * taken when state 2 was handled.
     */
    private int[] pendingTarget;
    protected int pointerX;
    protected int pointerY;
    /**
     * Last listener total and current seen by update; both start at -1, so a first update that
     * sees other values clears the slots and records them.
     */
    private int lastTotal;
    private int lastCurrent;
    /**
     * Target that last received onStart or onResume; render draws an item as selected only when
     * its target matches.
     */
    private int[] lastTarget;
    protected boolean enabled;
    /**
     * State code from setPointer; update turns 1 into 3 on a hit and 2 into 0 once handled.
     */
    private int state;

    public SlotBuffer(SoundCallback listener) {
        enabled = false;
        defaultFlag = -1;
        delay = 0;
        pendingTarget = new int[7];
        lastTarget = new int[3];

        this.listener = listener;
        slotCount = 0;
        lastCurrent = -1;
        lastTotal = -1;
        reset();
        clearSlots();
    }

    /**
     * Half the cross product of the edges from the first point, signed by winding; for (0,0),
     * (0,2), (2,0) it gives (2*2 - 0*0) / 2 = 2.
     */
    private static double triangleArea(int x1, int y1, int x2, int y2, int x3, int y3) {
        return ((x3 - x1) * (y2 - y1) - (x2 - x1) * (y3 - y1)) / 2.0;
    }

    // The point lies inside when the three sub-triangles add up to the whole.
    private boolean isInTriangle(int px, int py, int x1, int y1, int x2, int y2,
            int x3, int y3) {
        // Integer coordinates make every area a multiple of 0.5, which a double holds exactly, so
        // the equality test also holds for points on an edge. For triangle (0,0), (0,2), (2,0),
        // point (1,1) gives 1 + 0 + 1 = 2 and is inside, while (2,2) gives 2 + 2 + 2 = 6 and is
        // outside.
        double d = Math.abs(triangleArea(x1, y1, x2, y2, x3, y3));
        double d1 = Math.abs(triangleArea(x1, y1, x2, y2, px, py))
                + Math.abs(triangleArea(x2, y2, x3, y3, px, py));
        double d2 = Math.abs(triangleArea(x3, y3, x1, y1, px, py));
        return d == d1 + d2;
    }

    public final void reset() {
        phase = 0;
        padLeft = 0;
        padTop = 0;
        padRight = 0;
        padBottom = 0;
    }

    /**
     * Either counts down a deferred pause or runs one hit-test pass; the countdown branch clears
     * the state, so input that arrives while the delay runs is dropped.
     */
    public final void update() {
        if (delay > 0) {
            delay--;
            if (delay <= 0) {
                listener.onPause(pendingTarget[0], pendingTarget[1],
                        pendingTarget[2]);
            }
            state = 0;
            return;
        }
        boolean flag = false;
        // Walks from the last stored slot down, so a slot stored later wins where regions overlap.
        // Each quad is tested as three triangles sharing corner 0, which together cover it when
        // the corners go around in order, as queueSlotAt stores them.
        for (int i = slotCount - 1; i >= 0; i--) {
            // Only the topmost slot under the pointer is hit; the rest are released.
            boolean inside = !flag
                    && ((isInTriangle(pointerX, pointerY,
                            slots[i * 15], slots[i * 15 + 1],
                            slots[i * 15 + 2], slots[i * 15 + 3],
                            slots[i * 15 + 4], slots[i * 15 + 5]))
                    || (isInTriangle(pointerX,
                            pointerY, slots[i * 15],
                            slots[i * 15 + 1],
                            slots[i * 15 + 4], slots[i * 15 + 5],
                            slots[i * 15 + 6], slots[i * 15 + 7]))
                    || (isInTriangle(pointerX,
                            pointerY, slots[i * 15],
                            slots[i * 15 + 1],
                            slots[i * 15 + 6], slots[i * 15 + 7],
                            slots[i * 15 + 2], slots[i * 15 + 3])));
            if (inside) {
                flag = true;
                // Any other slot still holding a non-zero touch state gets onStop and is reset, so
                // at most one slot stays active.
                for (int j = 0; j < slotCount; j++) {
                    if ((i != j) && (slots[j * 15 + 12] != 0)) {
                        listener.onStop(slots[j * 15 + 8],
                                slots[j * 15 + 9],
                                slots[j * 15 + 10]);
                        slots[j * 15 + 12] = 0;
                    }
                }
                // State 1 starts the hit slot and becomes 3. If no new setPointer call comes, the
                // next update sees state 3 with this slot's stored 3 and calls onResume. If the
                // pointer slides onto another slot, whose stored state is not 3, onStart is called
                // there.
                if (state == 1) {
                    listener.onStart(slots[i * 15 + 8],
                            slots[i * 15 + 9],
                            slots[i * 15 + 10]);
                    lastTarget[0] = slots[i * 15 + 8];
                    lastTarget[1] = slots[i * 15 + 9];
                    lastTarget[2] = slots[i * 15 + 10];
                    state = 3;
                } else if (state == 3) {
                    if (slots[i * 15 + 12] != 3) {
                        listener.onStart(slots[i * 15 + 8],
                                slots[i * 15 + 9],
                                slots[i * 15 + 10]);
                    } else {
                        listener.onResume(slots[i * 15 + 8],
                                slots[i * 15 + 9],
                                slots[i * 15 + 10]);
                    }
                    lastTarget[0] = slots[i * 15 + 8];
                    lastTarget[1] = slots[i * 15 + 9];
                    lastTarget[2] = slots[i * 15 + 10];
                } else if (state == 2) {
                    // State 2 takes the slot's release delay. A positive delay defers onPause to
                    // the countdown above, with target and pointer kept in pendingTarget; a delay
                    // of 0 pauses at once.
                    delay = slots[i * 15 + 13];
                    if (delay > 0) {
                        pendingTarget[0] = slots[i * 15 + 8];
                        pendingTarget[1] = slots[i * 15 + 9];
                        pendingTarget[2] = slots[i * 15 + 10];
                        pendingTarget[3] = pointerX;
                        pendingTarget[4] = pointerY;
                    } else {
                        listener.onPause(slots[i * 15 + 8],
                                slots[i * 15 + 9],
                                slots[i * 15 + 10]);
                    }
                    state = 0;
                }
                // Records 3 after a start or resume and 0 after a pause; the release loop and the
                // next pass read this value.
                slots[i * 15 + 12] = state;
            } else if (slots[i * 15 + 12] != 0) {
                listener.onStop(slots[i * 15 + 8],
                        slots[i * 15 + 9],
                        slots[i * 15 + 10]);
                slots[i * 15 + 12] = 0;
            }
        }
        // A state 2 that hit no slot is discarded, so it cannot trigger a pause on a later pass.
        if (state == 2) {
            state = 0;
        }
        // A change in the listener's current or total drops all slots without onStop calls, and
        // storeSlot accepts new slots only after lastCurrent has caught up here.
        if (lastCurrent != listener.getCurrent()) {
            lastCurrent = listener.getCurrent();
            clearSlots();
        }
        if (lastTotal != listener.getTotal()) {
            lastTotal = listener.getTotal();
            clearSlots();
        }
    }

    /**
     * Zeroes only the 100 regular records and sets slotCount back to 0; the spare record after
     * them is left as it is.
     */
    public final void clearSlots() {
        for (int i = 0; i < 1500; i++) {
            slots[i] = 0;
        }
        slotCount = 0;
    }

    /**
     * New padding applies to rectangles queued after this call; slots already stored keep their
     * corners.
     */
    public final void setPadding(int mode, int paddingLeft, int paddingTop,
            int paddingRight, int paddingBottom) {
        phase = 0;
        padLeft = paddingLeft;
        padTop = paddingTop;
        padRight = paddingRight;
        padBottom = paddingBottom;
    }

    /**
     * Passes index on as the middle target value, with the first fixed at 5, the last at 0 and the
     * ordering flag off.
     */
    public final void queueSlot(int x, int y, int width, int height,
            int group, int index, int flag) {
        queueSlotFlagged(x, y, width, height, 5, index, 0, false);
    }

    /**
     * Refreshes the corners of every stored slot whose three target values match, keeping its
     * touch state. It appends a new slot only when none matched and fewer than 100 are stored.
     */
    public final void storeSlot(int x1, int y1, int x2, int y2, int x3, int y3,
            int x4, int y4, int targetA, int targetB, int targetC, boolean flag) {
        if (lastCurrent != listener.getCurrent()) {
            return;
        }
        int idx;
        boolean merged = false;
        int end = slotCount;
        for (idx = 0; idx < end; idx++) {
            if ((slots[idx * 15 + 8] == targetA) && (slots[idx * 15 + 9] == targetB)
                    && (slots[idx * 15 + 10] == targetC)) {
                slots[idx * 15] = x1;
                slots[idx * 15 + 1] = y1;
                slots[idx * 15 + 2] = x2;
                slots[idx * 15 + 3] = y2;
                slots[idx * 15 + 4] = x3;
                slots[idx * 15 + 5] = y3;
                slots[idx * 15 + 6] = x4;
                slots[idx * 15 + 7] = y4;
                merged = true;
            }
            // A slot with ordering flag 1 is moved to the end, and the slots after it shift down
            // one place; the slot shifted into idx is tested next.
            if (slots[idx * 15 + 14] != 1) {
                continue;
            }
            // Take slots [A, B, C] with slotCount 3 and B flagged at idx 1. B is copied to record
            // 3, and C and B shift down to give [A, C, B]. Record 3's touch state is then zeroed,
            // and end drops to 2 and idx to 0, so C is tested next. With 100 slots the copy lands
            // in the spare record.
            slots[slotCount * 15] = slots[idx * 15];
            slots[slotCount * 15 + 1] = slots[idx * 15 + 1];
            slots[slotCount * 15 + 2] = slots[idx * 15 + 2];
            slots[slotCount * 15 + 3] = slots[idx * 15 + 3];
            slots[slotCount * 15 + 4] = slots[idx * 15 + 4];
            slots[slotCount * 15 + 5] = slots[idx * 15 + 5];
            slots[slotCount * 15 + 6] = slots[idx * 15 + 6];
            slots[slotCount * 15 + 7] = slots[idx * 15 + 7];
            slots[slotCount * 15 + 8] = slots[idx * 15 + 8];
            slots[slotCount * 15 + 9] = slots[idx * 15 + 9];
            slots[slotCount * 15 + 10] = slots[idx * 15 + 10];
            slots[slotCount * 15 + 12] = slots[idx * 15 + 12];
            slots[slotCount * 15 + 13] = slots[idx * 15 + 13];
            slots[slotCount * 15 + 14] = slots[idx * 15 + 14];
            for (int pos = idx; pos < slotCount; pos++) {
                slots[pos * 15] = slots[(pos + 1) * 15];
                slots[pos * 15 + 1] = slots[(pos + 1) * 15 + 1];
                slots[pos * 15 + 2] = slots[(pos + 1) * 15 + 2];
                slots[pos * 15 + 3] = slots[(pos + 1) * 15 + 3];
                slots[pos * 15 + 4] = slots[(pos + 1) * 15 + 4];
                slots[pos * 15 + 5] = slots[(pos + 1) * 15 + 5];
                slots[pos * 15 + 6] = slots[(pos + 1) * 15 + 6];
                slots[pos * 15 + 7] = slots[(pos + 1) * 15 + 7];
                slots[pos * 15 + 8] = slots[(pos + 1) * 15 + 8];
                slots[pos * 15 + 9] = slots[(pos + 1) * 15 + 9];
                slots[pos * 15 + 10] = slots[(pos + 1) * 15 + 10];
                slots[pos * 15 + 12] = slots[(pos + 1) * 15 + 12];
                slots[pos * 15 + 13] = slots[(pos + 1) * 15 + 13];
                slots[pos * 15 + 14] = slots[(pos + 1) * 15 + 14];
            }
            slots[slotCount * 15 + 12] = 0;
            // Shrinking end keeps the moved slot from being tested again in this call; it keeps
            // flag 1, so each later call moves it to the end again.
            end--;
            idx--;
        }
        idx = slotCount;
        if (!merged && idx < 100) {
            slots[idx * 15] = x1;
            slots[idx * 15 + 1] = y1;
            slots[idx * 15 + 2] = x2;
            slots[idx * 15 + 3] = y2;
            slots[idx * 15 + 4] = x3;
            slots[idx * 15 + 5] = y3;
            slots[idx * 15 + 6] = x4;
            slots[idx * 15 + 7] = y4;
            slots[idx * 15 + 8] = targetA;
            slots[idx * 15 + 9] = targetB;
            slots[idx * 15 + 10] = targetC;
            // The new slot takes phase as its release delay and flag 1 or defaultFlag; its touch
            // state field is not written here.
            slots[idx * 15 + 13] = phase;
            if (flag) {
                slots[idx * 15 + 14] = 1;
            } else {
                slots[idx * 15 + 14] = defaultFlag;
            }
            slotCount = idx + 1;
        }
    }

    public final void queueSlotFlagged(int x, int y, int width, int height,
            int targetA, int targetB, int targetC, boolean flag) {
        queueSlotAt(x, y, width, height, targetA,
                targetB, targetC, -1, flag);
    }

    /**
     * Grows the rectangle by the padding and stores its corners as top-left, bottom-left,
     * bottom-right, top-right. For example, x 10, y 20, width 30, height 40 with padding 2 on all
     * sides gives (8,18), (8,62), (42,62), (42,18).
     */
    public final void queueSlotAt(int x, int y, int width, int height, int targetA, int targetB,
            int targetC, int tag, boolean flag) {
        x -= padLeft;
        y -= padTop;
        width += padLeft + padRight;
        height += padTop + padBottom;
        storeSlot(x, y, x, y + height, x + width, y + height, x + width, y, targetA, targetB, targetC, flag);
    }

    public final void render(Graphics graphics,
            SpriteSheetRenderer gameObj, int focusedAnim, int selectedAnim,
            int xPos, int yPos, int targetA, int targetB, int targetC, int tag,
            boolean flag) {
        // measureText fills bounds, which is read as left, top, right and bottom; the inside test
        // widens it by the padding, as queueSlotAt does.
        int[] bounds = new int[4];
        gameObj.measureText(bounds, focusedAnim, xPos, yPos, 0);
        boolean isInside = (pointerX >= bounds[0] - padLeft) && (pointerX <= bounds[0]
                + (bounds[2] - bounds[0]) + padRight)
                && (pointerY >= bounds[1] - padTop) && (pointerY <= bounds[1]
                + (bounds[3] - bounds[1]) + padBottom);
        boolean visuallySelected = (isInside) && (lastTarget[0] == targetA)
                && (lastTarget[1] == targetB) && (lastTarget[2] == targetC);
        // During a deferred pause no slot is queued. The pending item alternates, drawing
        // selectedAnim on odd delay counts and focusedAnim on even ones, while every other item
        // draws focusedAnim.
        if (delay > 0) {
            boolean show = (pendingTarget[0] != targetA)
                    || (pendingTarget[1] != targetB)
                    || (pendingTarget[2] != targetC)
                    || (delay % 2 == 0);
            if (show) {
                gameObj.drawFrame(graphics, focusedAnim, xPos, yPos, 0);
            } else {
                gameObj.drawFrame(graphics, selectedAnim, xPos, yPos, 0);
            }
        } else {
            // An item is drawn selected only when the pointer is inside it, its target matches
            // lastTarget and the state is non-zero.
            if ((!visuallySelected) || (state == 0)) {
                gameObj.drawFrame(graphics, focusedAnim, xPos, yPos, 0);
            } else {
                gameObj.drawFrame(graphics, selectedAnim, xPos, yPos, 0);
            }
            queueSlotFlagged(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3]
                    - bounds[1], targetA, targetB, targetC, flag);
        }
    }

    public final void setPointer(int x, int y, int state) {
        StringBuffer _lexer = new StringBuffer();
        _lexer.append("x ");
        _lexer.append(x);
        _lexer.append(", y ");
        _lexer.append(y);

        // update reads these values on its next call; state keeps its value until update changes
        // it, so one setPointer call can drive several passes.
        pointerX = x;
        pointerY = y;
        this.state = state;
    }

}
