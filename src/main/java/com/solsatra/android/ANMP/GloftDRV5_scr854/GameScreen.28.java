package com.solsatra.android.ANMP.GloftDRV5_scr854;

public final class GameScreen extends GameLoop implements Updatable, PlaybackControl {
    static boolean dirtyFlag;
    static boolean inputLocked;
    static int screenId;           // current screen state ID

    private static int lastKeyCode;
    private static boolean[] cursorMoved;
    private static int focusIndex;
    private static int drawY;
    private static int dragState;
    private static int lastKey;
    private static int previousState;
    private static int[] cursorPositions;
    private static int nextSceneId;
    private static boolean exitRequested;
    static boolean hasBonus;
    private static byte[][] tileData;
    static Racer boss;
    private static int dialogResult;
    private static Racer[] itemList;
    public static int resultValue;
    private static boolean wasHeld;
    private static int listOffset;
    public static EffectLayer renderer;
    private static int currentLayer;
    private static boolean inMenu;
    private static boolean pendingExit2;
    // Input-consumed flag — true means no new key events are accepted
    private static boolean inputBusy;
    private static int bonusCount;
    static boolean isFinished2;
    private static boolean dirty;
    private static boolean awaitingAction;
    private static boolean hasInputB;
    private static int itemIndex;
    // Drag vector — raw pixel distance the user dragged
    private static int deltaX;
    private static int deltaY;
    private static int dragCount;
    private static int menuCursor4;
    private static boolean hasBanner;
    private static int pressCount;
    private static int lastFocusValue;
    private static boolean focusTracked;
    private static boolean inTransition;

    private int lastY = 0;
    private int lastX = 0;

    @Override
    protected final void pause() {
        super.pause();
        // Every focus slot is marked as moved. The null check covers a pause before the array
        // exists.
        if (GameScreen.cursorMoved != null) {
            for (int i = 0; i < GameScreen.cursorMoved.length; ++i) {
                GameScreen.cursorMoved[i] = true;
            }
        }
    }

    @Override
    protected final void resume() {
        GameLoop.collectGarbage();
        GameScreen.dirtyFlag = true;
        // On these screens a resume remembers the current screen and switches to 45. Held keys are
        // reset so no key carries over.
        if (GameScreen.screenId == 65 ||
                GameScreen.screenId == 72 ||
                GameScreen.screenId == 73 ||
                GameScreen.screenId == 56 ||
                GameScreen.screenId == 68 ||
                GameScreen.screenId == 71 ||
                GameScreen.screenId == 84 ||
                GameScreen.screenId == 88 ||
                GameScreen.screenId == 84 ||
                GameScreen.screenId == 65 ||
                GameScreen.screenId == 69) {
            GameScreen.previousState = GameScreen.screenId;
            setLastByte(45);
            GameLoop.resetKeys();
        }
        super.resume();
    }

    @Override
    public final void setResultFromArray(final ActionListener s, final PointerEventListener[] array, final boolean b) {
        final int[] a = array[0].getValues();
        // Takes the last value of the first listener. An empty array or empty value list throws.
        GameScreen.resultValue = a[a.length - 1];
    }

    @Override
    public final int getFrame() {
        return GameScreen.screenId;
    }

    @Override
    public final int getLength() {
        // The focused cursor position is reported only while the banner is shown, and 0 otherwise.
        if (GameScreen.hasBanner) {
            return GameScreen.cursorPositions[GameScreen.focusIndex];
        }
        return 0;
    }

    @Override
    protected final void onKeyPressed(int n) {
        new StringBuffer().append("s_game_state:").append(GameScreen.screenId).toString();
        new StringBuffer().append("keyCode:").append(n).toString();
        if (!GameScreen.inputBusy) {
            if (82 == n) {
                GameScreen.lastKeyCode = n;
                if (GameScreen.screenId != 69 &&
                        GameScreen.screenId != 65 &&
                        GameScreen.screenId != 56 &&
                        GameScreen.screenId != 68 &&
                        GameScreen.screenId != 71 &&
                        GameScreen.screenId != 84 &&
                        GameScreen.screenId != 73 &&
                        GameScreen.screenId != 72 &&
                        GameScreen.screenId != 88) {
                    if (GameScreen.screenId == 45) {
                        setLastByte(40);
                    }
                } else {
                    // On screens 69, 65, 56, 68, 71, 84, 73, 72 and 88 the menu key is passed on
                    // as -6, so the back-key block below does not run for it.
                    n = -6;
                }
                // Further presses are ignored until onKeyReleased clears this flag, so holding the
                // key yields one press.
                GameScreen.inputBusy = true;
            }
            if (4 == n) {
                // Screen 21 only hands the back key to the activity when lastKey is 2.
                if (GameScreen.screenId == 2 ||
                        GameScreen.screenId == 2 ||
                        GameScreen.screenId == 10 ||
                        GameScreen.screenId == 11 ||
                        GameScreen.screenId == 12 ||
                        GameScreen.screenId == 13 ||
                        GameScreen.screenId == 14 ||
                        (GameScreen.screenId == 21 && GameScreen.lastKey == 2)) {
                    // This path returns before super.onKeyPressed, so the busy flag is cleared
                    // here or the next key would be ignored.
                    GameScreen.inputBusy = false;
                    GameActivity.instance.onBackKey();
                    return;
                }
                if (GameScreen.screenId != 69 &&
                        GameScreen.screenId != 65 &&
                        GameScreen.screenId != 56 &&
                        GameScreen.screenId != 68 &&
                        GameScreen.screenId != 71 &&
                        GameScreen.screenId != 84 &&
                        GameScreen.screenId != 73 &&
                        GameScreen.screenId != 72 &&
                        GameScreen.screenId != 88) {
                    if (GameScreen.screenId == 45) {
                        GameScreen.pendingExit2 = true;
                        GameScreen.nextSceneId = 23;
                        // From screen 45, back goes to 46 and remembers 23 as the next scene.
                        setLastByte(46);
                    } else if (GameScreen.screenId != 46 && GameScreen.screenId != 27 && GameScreen.screenId != 15 && ((GameScreen.screenId != 78 || GameScreen.menuCursor4 == -1) && (GameScreen.screenId != 77 || GameScreen.menuCursor4 == -1) && GameScreen.screenId != 54 && GameScreen.screenId != 90 && GameScreen.screenId != 62)) {
                        // On all other screens the back key is passed on as -7.
                        n = -7;
                    } else {
                        if (GameScreen.screenId == 46 || GameScreen.screenId == 54) {
                            // Leaving screens 46 or 54 this way drops the bonus count, the boss
                            // and the eaten flag.
                            GameScreen.bonusCount = 0;
                            GameScreen.hasBonus = false;
                            GameScreen.boss.active = false;
                            Racer.wasEaten = false;
                        }
                        // This runs before inputBusy is set, so the nested onKeyPressed(-6) is
                        // still handled. Then 4 itself reaches super.
                        setChannelPan(0, -6, 0);
                    }
                } else {
                    n = -6;
                }
                GameScreen.inputBusy = true;
            }
            super.onKeyPressed(n);
        }
    }

    @Override
    public final void onKeyReleased(final int n) {
        GameScreen.inputBusy = false;
        super.onKeyReleased(n);
    }

    @Override
    public final void onPointerPressed(final int n, final int n2) {
        // This point is the drag origin used by setChannelLoop. The renderer gets action 1 here, 2
        // on drag and 3 on release.
        this.lastX = n;
        this.lastY = n2;
        GameScreen.renderer.onPointer(n, n2, 1);
        Sprite2.pointerPressed(n, n2);
    }

    @Override
    public final void playChannel(final int n, final int n2, final int n3) {
        new StringBuffer().append("public void OnButtonFocus(int ").append(n).append(" , int ").append(n2).append(" , int ").append(n3).append(")");
        switch (n) {
            case 0: {
                GameScreen.cursorMoved[GameScreen.focusIndex] = true;
                break;
            }
            case 1: {
                GameScreen.cursorMoved[GameScreen.focusIndex] = true;
                GameScreen.cursorPositions[GameScreen.focusIndex] = n2;
                GameScreen.dirty = true;
                break;
            }
            case 2: {
                // When focus moves to a different value, the previous key is released first, so at
                // most one focus-driven key is down.
                if (GameScreen.focusTracked && GameScreen.lastFocusValue != n2) {
                    this.onKeyReleased(GameScreen.lastFocusValue);
                }
                // A value of 1 in n3 records focus without pressing the key.
                if (n3 != 1) {
                    this.onKeyPressed(n2);
                }
                GameScreen.focusTracked = true;
                GameScreen.lastFocusValue = n2;
                break;
            }
            case 5: {
                GameScreen.listOffset = n2;
                break;
            }
            case 8: {
                GameScreen.dragState = n2;
                break;
            }
            case 9: {
                GameScreen.dirty = true;
                if (n2 == 0) {
                    GameScreen.wasHeld = true;
                    break;
                }
                GameScreen.wasHeld = false;
                break;
            }
        }
    }

    @Override
    public final void onPointerDragged(final int n, final int n2) {
        GameScreen.renderer.onPointer(n, n2, 2);
        Sprite2.pointerDragged(n, n2);
    }

    @Override
    public final void onPointerReleased(final int n, final int n2) {
        GameScreen.renderer.onPointer(n, n2, 3);
        Sprite2.pointerReleased(n, n2);
    }

    @Override
    public final void setChannelLevel(final int n, final int n2, final int n3) {
        new StringBuffer().append("public void OnButtonLostFocus(int ").append(n).append(" , int ").append(n2).append(" , int ").append(n3).append(")");
        switch (n) {
            case 0: {
                GameScreen.cursorMoved[GameScreen.focusIndex] = true;
                break;
            }
            // There is no break, so this case also runs case 9 and clears dirty.
            case 1: {
                GameScreen.cursorMoved[GameScreen.focusIndex] = true;
            }
            case 9: {
                GameScreen.dirty = false;
                break;
            }
            case 5: {
                // Restores the list offset from the selected item's deathCount. Case 5 of
                // setChannelPan writes that field.
                GameScreen.listOffset = GameScreen.itemList[GameScreen.itemIndex].deathCount;
                break;
            }
            case 8: {
                GameScreen.dragState = -1;
                GameScreen.inTransition = false;
                break;
            }
        }
    }

    @Override
    public final void setChannelPan(final int n, final int n2, final int n3) {
        new StringBuffer().append("public void OnButtonReleased(int ").append(n).append(" , int ").append(n2).append(" , int ").append(n3).append(")");
        switch (n) {
            case 0: {
                this.onKeyPressed(n2);
                this.pushValue(n2);
                // Confirming with -7 on layer 13 of screen 45 sets exitRequested and moves to
                // screen 40.
                if (n2 == -7 && GameScreen.currentLayer == 13 && GameScreen.screenId == 45) {
                    GameScreen.exitRequested = true;
                    setLastByte(40);
                } else if (GameScreen.awaitingAction && GameScreen.hasInputB && !GameScreen.isFinished2 && GameScreen.screenId == 84 && n2 == -6) {
                    // On screen 84, -6 stops all sounds, plays 27, remembers the screen and opens
                    // 45.
                    SoundEffects.stopAll();
                    SoundEffects.play(27, 1, 1);
                    GameScreen.previousState = GameScreen.screenId;
                    setLastByte(45);
                    GameLoop.resetKeys();
                }
                break;
            }
            case 1: {
                // Releasing on the already focused cursor position counts as a select (-5).
                if (GameScreen.cursorPositions[GameScreen.focusIndex] == n2) {
                    this.onKeyPressed(-5);
                    this.pushValue(-5);
                    break;
                }
                break;
            }
            case 2: {
                // A value of 1 in n3 presses the key. Any other value releases it. Either way
                // focus tracking ends.
                if (n3 == 1) {
                    this.onKeyPressed(n2);
                    this.pushValue(n2);
                } else {
                    this.onKeyReleased(n2);
                }
                GameScreen.focusTracked = false;
                break;
            }
            case 4: {
                if (n2 == 0) {
                    setLastByte(15);
                    break;
                }
                // Any value other than 0 goes to screen 22 and resets the third cursor slot.
                setLastByte(22);
                GameScreen.cursorPositions[2] = 0;
                break;
            }
            case 5: {
                GameScreen.itemList[GameScreen.itemIndex].deathCount = n2;
                GameScreen.renderer.refresh();
                break;
            }
            case 6: {
                this.onKeyPressed(-6);
                this.pushValue(-6);
                GameScreen.cursorMoved[GameScreen.focusIndex] = true;
                break;
            }
            case 8: {
                GameScreen.dragState = n2;
                // Only a value other than -1 starts a transition. setChannelLevel case 8 resets
                // both fields.
                if (n2 != -1) {
                    GameScreen.inTransition = true;
                    break;
                }
                break;
            }
            case 9: {
                if (n2 == 0) {
                    GameScreen.dialogResult = 6;
                    break;
                }
                GameScreen.dialogResult = 7;
                break;
            }
            case 10: {
                // The count is capped at 10. From 10, the increment gives 11 and it is set back to
                // 10.
                if (++GameScreen.pressCount > 10) {
                    GameScreen.pressCount = 10;
                }
                break;
            }
            case 11: {
                GameScreen.renderer.refresh();
                if (n2 == 1) {
                    GameScreen.inMenu = true;
                } else {
                    GameScreen.inMenu = false;
                }
                GameScreen.dragCount = 0;
                break;
            }
        }
    }

    @Override
    public final void setChannelLoop(final int n, final int n2, final int n3) {
        new StringBuffer().append("public void OnButtonDragged(int ").append(n).append(" , int ").append(n2).append(" , int ").append(n3).append(")");
        switch (n) {
            case 3: {
                // Each drag event where the pointer did not move up lowers drawY by 3.
                if (this.lastY <= GameScreen.renderer.pointerY) {
                    GameScreen.drawY -= 3;
                }
                this.lastY = GameScreen.renderer.pointerY;
                break;
            }
            case 7: {
                // Only moves of more than 10 pixels count as a drag
                if (GameLoop.absInt(GameScreen.renderer.pointerX - this.lastX) > 10) {
                    GameScreen.renderer.dragging = true;
                    GameScreen.deltaX = GameScreen.renderer.pointerX - this.lastX;
                    // The origin moves only when the threshold is crossed, so small moves add up.
                    // From lastX 100, moves to 104, 108 and 112 give deltaX 12 at 112.
                    this.lastX = GameScreen.renderer.pointerX;
                }
                if (GameLoop.absInt(GameScreen.renderer.pointerY - this.lastY) > 10) {
                    GameScreen.renderer.dragging = true;
                    GameScreen.deltaY = GameScreen.renderer.pointerY - this.lastY;
                    this.lastY = GameScreen.renderer.pointerY;
                }
                GameScreen.renderer.refresh();
                break;
            }
        }
    }
}
