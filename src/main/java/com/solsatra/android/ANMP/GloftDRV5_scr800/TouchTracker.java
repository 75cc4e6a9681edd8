/*
 * Turns Android MotionEvents into the pointerPressed, pointerDragged and pointerReleased calls of
 * a BaseScreen. Coordinates are scaled by BaseScreen.touchScaleX and touchScaleY. Each pointer's
 * position and state are kept in arrays sized BaseScreen.maxPointers. Before each such call,
 * notifyPointer invokes the handler Method on the view with the pointer id, so the view knows
 * which pointer the next call concerns. The arrays are created lazily on the first event. draw
 * renders a debug overlay for pointer 0 from the same stored state.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr800;

import android.view.MotionEvent;

import java.lang.reflect.Method;

class TouchTracker implements TouchListener {
    /**
     * Last scaled x per pointer id, -1 until touched; the array stays null until the first
     * onTouchEvent, and draw skips all drawing while it is null.
     */
    private float[] xPositions;
    private float[] yPositions;
    // per pointer: 0 = pressed, 1 = released, 2 = dragged
    private int[] pointerStates;
    final BaseScreen view;
    /**
     * Called reflectively on view with the pointer id boxed as an Integer, so it must take a
     * single int or Integer parameter.
     */
    Method handler;

    public TouchTracker(BaseScreen view, Method handler) {
        this.view = view;
        this.handler = handler;
    }

    // Debug overlay showing the first pointer's position and state
    @Override
    public void draw(Graphics g) {
        if (xPositions != null) {
            // The circle colour follows pointer 0's state; a state outside 0 to 2 keeps whatever
            // colour was already set.
            switch (pointerStates[0]) {
                case 0:
                    g.setColor(255);
                    break;
                case 1:
                    g.setColor(16711680);
                    break;
                case 2:
                    g.setColor(65280);
            }

            // The caller's clip is saved here and restored at the end so the overlay leaves later
            // drawing unaffected.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // The clip is a 22-pixel square centred on pointer 0, one pixel wider on each side
            // than the 20-pixel circle.
            g.setClip((int)xPositions[0] - 11, (int)yPositions[0] - 11, 22, 22);
            g.drawArc((int)xPositions[0] - 10, (int)yPositions[0] - 10, 20, 20, 0, 360);
            g.setColor(0);
            g.fillRect((int)xPositions[0] - 1, (int)yPositions[0] - 1, 2, 2);
            // Readout box at the top-left corner; the loop below stripes it with a line every 2
            // pixels (y 0 to 28) in colour 0.
            g.setClip(0, 0, 101, 31);

            for(int lineY = 0; lineY < 30; lineY += 2) {
                g.drawLine(0, lineY, 100, lineY);
            }

            g.setColor(16777215);
            g.drawString("TSX: " + xPositions[0], 1, 1, 0);
            g.drawString("TSY: " + yPositions[0], 1, 15, 0);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public void notifyPointer(int pointerIndex) {
        try {
            // Exceptions from the reflective call, including a null handler, are swallowed so
            // touch processing carries on.
            handler.invoke(view, new Integer(pointerIndex));
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lazy setup: every pointer starts released (state 1) at -1,-1, so a release before any
        // press reports -1,-1.
        if (xPositions == null) {
            xPositions = new float[BaseScreen.maxPointers];
            yPositions = new float[BaseScreen.maxPointers];
            pointerStates = new int[BaseScreen.maxPointers];

            for(int index = 0; index < BaseScreen.maxPointers; ++index) {
                xPositions[index] = -1.0F;
                yPositions[index] = -1.0F;
                pointerStates[index] = 1;
            }
        }

        // The masked action drops the pointer-index bits, so ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP compare as 5 and 6.
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);
        int pointerCount = event.getPointerCount();
        // Position of the pointer that caused this action, scaled to screen space; for example, a
        // raw x of 400 with touchScaleX 0.5 gives 200.
        float x = event.getX(actionIndex) * BaseScreen.touchScaleX;
        float y = event.getY(actionIndex) * BaseScreen.touchScaleY;
        int i;
        switch(action) {
            // ACTION_DOWN: a pointer id at or above maxPointers gets no callback for the acting
            // pointer.
            case 0:
                if (pointerId < BaseScreen.maxPointers) {
                    notifyPointer(pointerId);
                    view.pointerPressed((int)x, (int)y);
                    xPositions[pointerId] = x;
                    yPositions[pointerId] = y;
                    pointerStates[pointerId] = 0;
                }

                // Any other pointers already present in the event are also reported as pressed.
                if (pointerCount > 1) {
                    for(i = 0; i < pointerCount; ++i) {
                        if (i != actionIndex) {
                            pointerId = event.getPointerId(i);
                            x = event.getX(i) * BaseScreen.touchScaleX;
                            y = event.getY(i) * BaseScreen.touchScaleY;
                            notifyPointer(pointerId);
                            view.pointerPressed((int)x, (int)y);
                            xPositions[pointerId] = x;
                            yPositions[pointerId] = y;
                            pointerStates[pointerId] = 0;
                        }
                    }
                }
                break;
            // ACTION_UP and ACTION_CANCEL are handled alike.
            case 1:
            case 3:
                if (pointerId < BaseScreen.maxPointers) {
                    notifyPointer(pointerId);
                    // The release is reported at the last stored position, not at the event's
                    // coordinates.
                    view.pointerReleased((int)xPositions[pointerId], (int)yPositions[pointerId]);
                    pointerStates[pointerId] = 1;
                }

                if (pointerCount > 1) {
                    // Every other tracked pointer not already released is released as well, so no
                    // pointer is left pressed when the gesture ends.
                    for(i = 0; i < BaseScreen.maxPointers; ++i) {
                        if (i != pointerId && pointerStates[i] != 1) {
                            notifyPointer(i);
                            view.pointerReleased((int)xPositions[i], (int)yPositions[i]);
                            pointerStates[i] = 1;
                        }
                    }
                }
                break;
            // ACTION_MOVE: the acting pointer and every other in-range pointer in the event are
            // reported as dragged to their current positions.
            case 2:
                if (pointerId < BaseScreen.maxPointers) {
                    notifyPointer(pointerId);
                    view.pointerDragged((int)x, (int)y);
                    xPositions[pointerId] = x;
                    yPositions[pointerId] = y;
                    pointerStates[pointerId] = 2;
                }

                if (pointerCount > 1) {
                    for(i = 0; i < pointerCount; ++i) {
                        if (i != actionIndex && event.getPointerId(i) < BaseScreen.maxPointers) {
                            pointerId = event.getPointerId(i);
                            x = event.getX(i) * BaseScreen.touchScaleX;
                            y = event.getY(i) * BaseScreen.touchScaleY;
                            notifyPointer(pointerId);
                            view.pointerDragged((int)x, (int)y);
                            xPositions[pointerId] = x;
                            yPositions[pointerId] = y;
                            pointerStates[pointerId] = 2;
                        }
                    }
                }
                break;
            // ACTION_POINTER_DOWN: the new pointer is pressed, and the pointers already down are
            // re-reported as dragged so the view sees their current positions.
            case 5:
                if (pointerId < BaseScreen.maxPointers) {
                    notifyPointer(pointerId);
                    view.pointerPressed((int)x, (int)y);
                    xPositions[pointerId] = x;
                    yPositions[pointerId] = y;
                    pointerStates[pointerId] = 0;
                }

                for(i = 0; i < pointerCount; ++i) {
                    if (i != actionIndex && event.getPointerId(i) < BaseScreen.maxPointers) {
                        pointerId = event.getPointerId(i);
                        x = event.getX(i) * BaseScreen.touchScaleX;
                        y = event.getY(i) * BaseScreen.touchScaleY;
                        notifyPointer(pointerId);
                        view.pointerDragged((int)x, (int)y);
                        xPositions[pointerId] = x;
                        yPositions[pointerId] = y;
                        pointerStates[pointerId] = 2;
                    }
                }
                break;
            // ACTION_POINTER_UP: the lifted pointer is released at its stored position, and the
            // remaining pointers are re-reported as dragged.
            case 6:
                if (pointerId < BaseScreen.maxPointers) {
                    notifyPointer(pointerId);
                    view.pointerReleased((int)xPositions[pointerId], (int)yPositions[pointerId]);
                    pointerStates[pointerId] = 1;
                }

                for(i = 0; i < pointerCount; ++i) {
                    if (i != actionIndex && event.getPointerId(i) < BaseScreen.maxPointers) {
                        pointerId = event.getPointerId(i);
                        x = event.getX(i) * BaseScreen.touchScaleX;
                        y = event.getY(i) * BaseScreen.touchScaleY;
                        notifyPointer(pointerId);
                        view.pointerDragged((int)x, (int)y);
                        xPositions[pointerId] = x;
                        yPositions[pointerId] = y;
                        pointerStates[pointerId] = 2;
                    }
                }
        }

        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }
}
