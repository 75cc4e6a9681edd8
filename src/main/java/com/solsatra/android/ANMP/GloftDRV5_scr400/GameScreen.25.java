/*
 * Holds the game's screen state in static fields and turns hardware keys and touch-button
 * callbacks into key codes for the base canvas or into screen changes through changeState. The
 * touch callbacks switch on a button type: focus events record the pressed button per currentSlot,
 * and release events either act at once or push key codes into queue, which processQueue later
 * replays through onStep and empties. runLoadStep advances the shared loadStep counter by one case
 * per call, and its last case resets the counter and runs runUnloadStep to completion with it.
 * onPause and a release of -7 on screen 84 both store the current screen in menuIndex before
 * switching to state 45.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

import java.lang.reflect.Array;

// Main game screen: screen state, key and touch button callbacks, and staged resource loading.
public final class GameScreen extends GameCanvas implements GameListener, TrackerCallback
{
    static int screen;
    static int subScreen;
    static int menuIndex;
    static int[] buttonEvent;
    static int pendingMenu;
    static boolean spinnerDone;
    static boolean[] lastButtonState;
    static int[] menuItems;
    static int currentSlot;
    static int indicatorY;
    static boolean reloadPending;
    static boolean inputLocked;
    static boolean transitionActive;
    static int selectionIndex;
    static boolean pendingUpdate;
    static long startTime;
    static Sprite[] sprites;
    static int[][] layoutTable;
    static int baseSize;
    static short[] pageIndexes;
    static byte[] byteBuffer;
    static Sprite[] extraSprites;
    static int spriteCount;
    static int bonusCount;
    static int[] scoreSlots;
    static int flashTimer;
    static int cursorIndex;
    static int loadStep;
    static int displayDelay;
    static boolean demoActive;
    private static Animation menuView;
    static int drawOffset;
    static int durationTicks;
    static int screenTime;
    static Vehicle playerVehicle;
    static int nextMode;
    static int menuOffset;
    public static long totalFrameTime;
    public static byte avgFrameTime;
    public static int frameSamples;
    static Vehicle[] vehicles;
    private static UrlEntry[] urls;
    static boolean optionFirstSelected;
    static int opponentSpeed;
    public static TrailTracker canvas;
    static int countdownTimer;
    static final int[] MENU_SEQUENCE = {44, 43, 44, 52, 42};
    static final int[] PAUSE_SEQUENCE = {42, 191, 76, 46, 77};
    static final int[] PAUSE_SEQUENCE_ALT = {69, 191, 76, 46, 77};
    static final int[] OPTION_SEQUENCE = {203, 80, 81, 79, 183, 9, 83};
    static final int[] INTRO_SEQUENCE = {1, 3, 137, 7, 14};
    static boolean toggleOn = false;
    public static long lastTouchTime = 0L;
    public static boolean mainMenuKeyWait = false;
    public static boolean keyHandled = false;
    public static long lastKeyTime = 0L;
    static int pauseTicks = 0;
    static String languageSuffix = "/EN";
    static int buttonCount;
    static boolean buttonEnabled;
    static boolean menuState;
    static boolean flag;
    static boolean mTime;
    static int activePanel;
    static int dragDeltaX;
    static int listDelta;
    static int countdownIndex;
    static int overlayId;
    private static Engine pageEngine;
    static boolean touchEnabled;
    public static int clickCount;
    public static boolean multiTapReady;
    public static int queueSize;
    public static int focusId;
    public static boolean focusTracking;
    public static boolean toneInit;
    Animation leftSprite;
    Animation panelRight;
    protected int[] queue = new int[10];
    public int dragsMax = 0;
    public int indicatorX = 0;

    /**
     * Adds this frame's duration to a running total and count; the average is only written once
     * more than 100 samples exist, e.g. 3030 ms over 101 frames gives 30, and it is then
     * recomputed on every later frame.
     */
    public void recordFrameTime(){
        GameScreen.totalFrameTime += (long) GameCanvas.frameMs;
        GameScreen.frameSamples++;
        if(GameScreen.frameSamples > 100){
            GameScreen.avgFrameTime = (byte) (GameScreen.totalFrameTime / GameScreen.frameSamples);
        }
    }

    public void openPage(int index) {
        // Indexes past the last url entry do nothing.
        if (index <= GameScreen.urls.length - 1) {
            String url = GameScreen.urls[index].getUrl();
            try {
				// If opening throws, the assignment never happens, so pageEngine keeps whatever
				// value it had and attach below is not reached.
				GameScreen.pageEngine = (Engine) ConnectionFactory.open(url);
            } catch (SecurityException e) {
                return;
            } catch (Exception e) {
                return;
            }
            // Reached only when the connection opened without an exception.
            GameScreen.pageEngine.attach(this, 10);
        }
    }

    public void enqueueCommand(int command) {
        // queue holds ten entries and is emptied only by processQueue; a call while queueSize is
        // already 10 throws ArrayIndexOutOfBoundsException.
        this.queue[GameScreen.queueSize++] = command;
    }

    @Override
    protected void onPause() {
        // On any of the listed screens the current screen is saved in menuIndex and the game moves
        // to state 45; wasHidden is set whatever the screen.
        if (screen == 65 || screen == 72 || screen == 73 || screen == 56 || screen == 65 || screen == 68 || screen == 69
                || screen == 71 || screen == 84 || screen == 72 || screen == 73 || screen == 88 || screen == 84) {
            menuIndex = screen;
            this.changeState(45);
            GameCanvas.resetState();
        }
        GameCanvas.wasHidden = true;
        super.onPause();
    }

    @Override
    protected void onKeyPressed(int keyCode) {
        new StringBuffer().append("keyCodekeyCodekeyCodekeyCodekeyCodeCCCCCCCCCCCCCCCCCCCCCCCC:").append(keyCode).toString();
        // Key -1 on screen 84 goes straight to the base handler, skipping the delay, lock and key
        // 82 or 4 handling below; other keys on screen 84 also wait until screenTime reaches 1600.
        if (keyCode == -1 && screen == 84) {
            super.onKeyPressed(keyCode);
        } else if (System.currentTimeMillis() - lastKeyTime >= 700L && (screen != 84 || screenTime >= 1600)) {
            // Keys are ignored for 700 ms after the last handled key
            new StringBuffer().append("s_game_state:").append(screen).toString();
            // keyHandled is set after key 82 or 4, so later keys are dropped until something
            // clears it again.
            if (!keyHandled && !inputLocked && !transitionActive) {
                lastTouchTime = System.currentTimeMillis();
                // Key 82 becomes -7 on the listed screens, moves state 45 to 40 with sound 10, and
                // is otherwise passed through unchanged.
                if (82 == keyCode) {
                    if (screen != 84 && screen != 71 && screen != 68 && screen != 56 && screen != 65 && screen != 69
                            && screen != 72 && screen != 73 && screen != 88) {
                        if (screen == 45) {
                            this.changeState(40);
                            SoundManager.play(10, 1, 1);
                        }
                    } else {
                        keyCode = -7;
                    }
                    keyHandled = true;
                }
                if (4 == keyCode) {
                    // Because && binds tighter than ||, subScreen is checked only for screen 21;
                    // screens 2 and 10 to 14 exit on any subScreen.
                    if (screen == 2 || screen == 2 || screen == 10 || screen == 11 || screen == 12 || screen == 13
                            || screen == 14 || screen == 21 && subScreen == 2) {
                        keyHandled = false;
                        // keyHandled was cleared just above, so the exit path does not block later
                        // keys.
                        GameMain.instance.exitGame();
                        return;
                    }
                    if (screen != 84 && screen != 71 && screen != 68 && screen != 56 && screen != 65 && screen != 69
                            && screen != 72 && screen != 73 && screen != 88) {
                        if (screen == 45) {
                            // From state 45, key 4 records menu 23 as pending and moves to state
                            // 46.
                            mainMenuKeyWait = true;
                            pendingMenu = 23;
                            this.changeState(46);
                        } else if (screen != 46 && screen != 27 && screen != 90 && screen != 15 && screen != 54
                                && (screen != 78 || overlayId == -1) && (screen != 77 || overlayId == -1) && screen != 62) {
                            // Screens outside both exclusion lists receive key 4 as -6.
                            keyCode = -6;
                        } else {
                            // Leaving screens 46 or 54 clears the pause and demo flags on the
                            // player, all vehicles and the screen.
                            if (screen == 46 || screen == 54) {
                                pauseTicks = 0;
                                demoActive = false;
                                playerVehicle.paused = false;
                                Vehicle.allPaused = false;
                            }
                            // Simulates releasing a type 0 button with id -7, which calls
                            // onKeyPressed(-7) and queues -7; keyHandled is still false here, so
                            // that nested call can get through, and the original key code 4 is
                            // still passed to the base handler afterwards.
                            this.onButtonReleased(0, -7, 0, 293, 216);
                        }
                    } else {
                        keyCode = -7;
                    }
                    keyHandled = true;
                }
                // keyCode may have been rewritten to -6 or -7 by the branches above.
                super.onKeyPressed(keyCode);
                // Stamps the time used by the 700 ms check for the next key.
                lastKeyTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public int getScreen() {
        return screen;
    }

    @Override
    public int getSelectedButton() {
        // Returns 0 whenever touch is disabled, otherwise the id stored for the current slot by
        // the last type 1 focus.
        return touchEnabled ? buttonEvent[currentSlot] : 0;
    }

    public void processQueue() {
        // Commands run in the order they were queued.
        for (int i = 0; i < queueSize; i++) {
            this.onStep(this.queue[i]);
        }
        // The count is reset after the loop, so all queued commands are discarded once replayed.
        queueSize = 0;
    }

    @Override
    public void onButtonFocus(int type, int id, int mode, int x, int y) {
       new StringBuffer().append("public void OnButtonFocus(int ").append(type).append(" , int ").append(id).append(" , int ").append(mode).append(")").toString();
        // Focus on type 1 stores the button id so a later release can be matched; type 5 previews
        // a speed value that lost focus restores and release commits.
        switch (type) {
            case 0: {
                GameScreen.lastButtonState[GameScreen.currentSlot] = true;
                break;
            }
            case 1: {
                GameScreen.lastButtonState[GameScreen.currentSlot] = true;
                GameScreen.buttonEvent[GameScreen.currentSlot] = id;
                GameScreen.menuState = true;
                break;
            }
            case 5: {
                GameScreen.opponentSpeed = id;
                break;
            }
            case 2: {
                // When focus moves from one type 2 button to a different one, the previous
                // button's step fires first.
                if (GameScreen.focusTracking && GameScreen.focusId != id) {
                    this.onStep(GameScreen.focusId);
                }
                // Mode 1 buttons send their key on release instead of on focus.
                if (mode != 1) {
                    this.onKeyPressed(id);
                }
                GameScreen.focusTracking = true;
                GameScreen.focusId = id;
                break;
            }
            case 8: {
                GameScreen.flashTimer = id;
                break;
            }
            case 9: {
                GameScreen.menuState = true;
                // Only id 0 marks the first option as selected; any other id clears it.
                if (id == 0) {
                    GameScreen.optionFirstSelected = true;
                    break;
                }
                GameScreen.optionFirstSelected = false;
                break;
            }
        }
    }

    @Override
    public void onButtonLostFocus(int type, int id, int mode, int x, int y) {
       new StringBuffer().append("public void OnButtonLostFocus(int ").append(type).append(" , int ").append(id).append(" , int ").append(mode).append(")").toString();
        // Type 2 has no case here; its tracking flag is cleared on release instead.
        switch (type) {
            case 0: {
                GameScreen.lastButtonState[GameScreen.currentSlot] = true;
                break;
            }
            case 1: {
                GameScreen.lastButtonState[GameScreen.currentSlot] = true;
                GameScreen.menuState = false;
                break;
            }
            case 5: {
                // Discards the previewed speed by reloading the active vehicle's current
                // speedFactor.
                GameScreen.opponentSpeed = GameScreen.vehicles[GameScreen.activePanel].speedFactor;
                break;
            }
            case 8: {
                GameScreen.flashTimer = -1;
                // Only loss of focus clears toneInit; a release of type 8 sets it.
                GameScreen.toneInit = false;
                break;
            }
            case 9: {
                GameScreen.menuState = false;
                break;
            }
        }
    }

    @Override
    public void onButtonReleased(int type, int id, int mode, int x, int y) {
       new StringBuffer().append("public void OnButtonReleased(int ").append(type).append(" , int ").append(id).append(" , int ").append(mode).append(")").toString();
        switch (type) {
            // Type 0 both handles the id as a key now and queues it for processQueue.
            case 0: {
                this.onKeyPressed(id);
                this.enqueueCommand(id);
                // A release of -6 on screen 45 while countdownTimer is 13 ends the spinner and
                // moves to state 40.
                if (id == -6 && GameScreen.countdownTimer == 13 && GameScreen.screen == 45) {
                    GameScreen.spinnerDone = true;
                    this.changeState(40);
                } else if (GameScreen.flag && GameScreen.mTime && !GameScreen.buttonEnabled && GameScreen.screen == 84 && id == -7) {
                    SoundManager.stopAll();
                    SoundManager.play(27, 1, 1);
                    GameScreen.menuIndex = GameScreen.screen;
                    this.changeState(45);
                    GameCanvas.resetState();
                    break;
                }
                break;
            }
            case 1: {
                // The release counts as a select key (-5) only if it matches the id stored when
                // this slot gained focus.
                if (GameScreen.buttonEvent[GameScreen.currentSlot] == id) {
                    this.onKeyPressed(-5);
                    this.enqueueCommand(-5);
                    break;
                }
                break;
            }
            case 9: {
                // Id 0 chooses mode 6; any other id chooses mode 7.
                if (id == 0) {
                    GameScreen.nextMode = 6;
                    break;
                }
                GameScreen.nextMode = 7;
                break;
            }
            case 4: {
                // Id 0 opens state 15; any other id opens state 22 and clears the stored event for
                // slot 2.
                if (id == 0) {
                    this.changeState(15);
                    break;
                }
                this.changeState(22);
                GameScreen.buttonEvent[2] = 0;
                break;
            }
            case 5: {
                // Commits the speed previewed on focus to the active vehicle and redraws.
                GameScreen.vehicles[GameScreen.activePanel].speedFactor = id;
                GameScreen.canvas.refresh();
                break;
            }
            case 10: {
                ++GameScreen.clickCount;
                // The fifth release sets multiTapReady, which is not cleared here; the count is
                // held at a maximum of 10.
                if (GameScreen.clickCount == 5) {
                    GameScreen.multiTapReady = true;
                }
                if (GameScreen.clickCount > 10) {
                    GameScreen.clickCount = 10;
                    break;
                }
                break;
            }
            case 6: {
                // Acts like a -7 key, both at once and through the queue.
                this.onKeyPressed(-7);
                this.enqueueCommand(-7);
                GameScreen.lastButtonState[GameScreen.currentSlot] = true;
                break;
            }
            case 11: {
                GameScreen.canvas.refresh();
                if (id == 1) {
                    GameScreen.toggleOn = true;
                } else {
                    GameScreen.toggleOn = false;
                }
                // Any toggle change restarts countdownIndex at 0.
                GameScreen.countdownIndex = 0;
                break;
            }
            case 2: {
                // Mode 1 buttons skipped the key on focus, so the key is sent and queued now;
                // other modes were already pressed on focus and only run their step.
                if (mode == 1) {
                    this.onKeyPressed(id);
                    this.enqueueCommand(id);
                } else {
                    this.onStep(id);
                }
                GameScreen.focusTracking = false;
                break;
            }
            case 8: {
                GameScreen.flashTimer = id;
                // toneInit is set only for ids other than -1.
                if (GameScreen.flashTimer != -1) {
                    GameScreen.toneInit = true;
                    break;
                }
                break;
            }
        }
    }

    @Override
    public void onButtonDragged(int type, int id, int mode, int x, int y) {
       new StringBuffer().append("public void OnButtonDragged(int ").append(type).append(" , int ").append(id).append(" , int ").append(mode).append(")").toString();
        switch (type) {
            case 3: {
                // dragsMax holds the last vertical position; each drag event at or below it moves
                // indicatorY up by 3.
                if (this.dragsMax <= GameScreen.canvas.posY) {
                    GameScreen.indicatorY -= 3;
                }
                this.dragsMax = GameScreen.canvas.posY;
                break;
            }
            case 7: {
                // Only drags of more than 10 pixels count as movement
                if (GameCanvas.absValue(GameScreen.canvas.posX - this.indicatorX) > 10) {
                    GameScreen.canvas.moved = true;
                    // With indicatorX at 100, posX 115 gives dragDeltaX 15 and a new anchor of
                    // 115, while posX 108 leaves both unchanged.
                    GameScreen.dragDeltaX = GameScreen.canvas.posX - this.indicatorX;
                    this.indicatorX = GameScreen.canvas.posX;
                }
                // Vertical movement uses dragsMax as its anchor, the same field type 3 drags
                // update.
                if (GameCanvas.absValue(GameScreen.canvas.posY - this.dragsMax) > 10) {
                    GameScreen.canvas.moved = true;
                    GameScreen.listDelta = GameScreen.canvas.posY - this.dragsMax;
                    this.dragsMax = GameScreen.canvas.posY;
                }
                GameScreen.canvas.refresh();
                break;
            }
        }
    }

    @Override
    public void onButtonHeld(int type, int id, int mode, int x, int y) {
    }

    // Runs one loading step per call; returns true once all steps are done.
    final boolean runLoadStep() throws GameException {
        // There is no case 5, so step 5 only advances the counter.
        switch (GameScreen.loadStep) {
            case 0: {
                this.loadShapeData();
                GameCanvas.loadText("/12");
                this.createButton(1, true);
                this.createButton(2, true);
                this.leftSprite = new Animation(sprites[1], 200, 0);
                // The left animation starts on a set frame while the right one keeps its default.
                this.leftSprite.setFrame(0, 1);
                this.panelRight = new Animation(sprites[2], 200, 0);
                this.createButton(44, true);
                break;
            }
            case 1: {
                this.createButton(9, false);
                Vehicle.lightSprite = sprites[9];
				this.addCost(sprites[9], 10);
				this.addCost(sprites[9], 11);
				this.addCost(sprites[9], 12);
				this.addCost(sprites[9], 13);
				this.addCost(sprites[9], 14);
				this.addCost(sprites[9], 16);
                // Builds an int table of baseSize + 27 rows with two columns each, the same shape
                // as new int[baseSize + 27][2].
                final int[] dims = new int[2];
                dims[0] = GameScreen.baseSize + 27;
                dims[1] = 2;
                GameScreen.layoutTable = (int[][])Array.newInstance(Integer.TYPE, dims);
				GameScreen.pageIndexes = new short[6];
				GameScreen.byteBuffer = new byte[6];
				break;
            }
            case 2: {
				this.setSlot(5, 9, 0, new int[]{
                    0
				}, false);
				// Slots 0 to 5 use the same frame numbers of sprite 9 that were registered with
				// addCost in step 1.
				this.setSlotAt(0, 9, 10, 0);
				this.setSlotAt(1, 9, 11, 0);
				this.setSlotAt(2, 9, 12, 0);
				this.setSlotAt(3, 9, 13, 0);
				this.setSlotAt(4, 9, 14, 0);
				this.setSlotAt(5, 9, 16, 0);
				sprites[9].setClip(0, 0, -1, -1);
				this.createButton(11, false);
				Vehicle.flagSprite = sprites[11];
                // Slots 21 to 25 each cycle through every frame of sprite 11, differing only in
                // the third argument.
                for(int i = 0; i < 5; i++) {
                    final int[] seq = new int[sprites[11].frameCount];
                    for(int j = 0; j < seq.length; j++) {
                        seq[j] = j;
                    }
                    this.setSlot(i + 21, 11, i + 0, seq, false);
                }
                this.createButton(46, false);
                // Slot 6 cycles through every frame of sprite 46, which is then stopped.
                final int[] seq = new int[sprites[46].frameCount];
                for(int j = 0; j < seq.length; j++) {
                    seq[j] = j;
                }
                this.setSlot(6, 46, 0, seq, false);
                this.stopSprite(46);
                this.createButton(10, true);
                GameCanvas.flushBuffers();
				break;
            }
            case 3: {
                this.createButton(47, false);
                this.setSlot(0, 47, 2, new int[]{0}, false);
                this.setSlot(1, 47, 1, new int[]{0}, false);
                this.setSlot(2, 47, 0, new int[]{0}, false);
                this.createButton(12, false);
                this.setSlot(3, 12, 0, new int[]{0}, false);
                this.stopSprite(12);
                this.createButton(13, false);
                this.setSlot(4, 13, 0, new int[]{0, 1, 2}, false);
                this.stopSprite(13);
                break;
            }
            case 4: {
                this.createButton(27, true);
                Vehicle.carSprite = sprites[27];
                
                this.createButton(28, true);
                Vehicle.shadowSprite = sprites[28];
                menuOffset = Vehicle.shadowSprite.getFrameIndex(0, 0);
                break;
            }
            case 6: {
                GameCanvas.loadText("/12");
                this.createButton(26, true);
                break;
            }
            case 7: {
                // Loads entries 1, 2, 9 to 11 and 13 to 28, skipping 3 to 8 and 12; each failure
                // is ignored so the remaining entries still load.
                for(int i = 1; i < 29; i++) {
                    if(i < 3 || i > 8) {
                        if(i != 12) {
                            try {
                                Animation.load("/14", i);
                            }
                            catch (Exception e) {
                            }
                        }
                    }
                }
                break;
            }
            case 8: {
                GameCanvas.clearCache();
                break;
            }
            case 9: {
                // Resets the shared counter and runs every unload step in this one call;
                // afterwards loadStep stays at 8, because the final unload step returns without
                // advancing it.
                GameScreen.loadStep = 0;
                while(!this.runUnloadStep()) {
                }
                return true;
            }
        }
        ++GameScreen.loadStep;
        return false;
    }

    final boolean runUnloadStep() throws GameException {
        // Shares loadStep with runLoadStep; step 1 has no case and only advances the counter.
        switch (GameScreen.loadStep)
        {
            case 0:
            {
                try
                {
                    // A failed language data load is ignored and the sequence continues.
                    GameCanvas.loadData(GameScreen.languageSuffix, 1);
                }
                catch (Exception ex) {}
                break;
            }

            case 2:
            {
                // Clears the stored focus id for every slot, so no earlier type 1 release can
                // match.
                for (int i = 0; i < GameScreen.buttonEvent.length; i++)
                {
                    GameScreen.buttonEvent[i] = 0;
                }
                break;
            }

            case 3:
            {
                saveGame( false );
                break;
            }

            case 4:
            {
                // Replaces the score slots with seven zeros.
                GameScreen.scoreSlots = new int[7];
                break;
            }

            case 5:
            {
                Animation.load("/14", 0);
                break;
            }

            case 6:
            {
                GameCanvas.flushBuffers();
                GameCanvas.clearCache();
                break;
            }

            case 7:
            {
                // Clears the reload flag only after all earlier steps have run.
                GameScreen.reloadPending = false;
                break;
            }
            case 8:
            {
                // Returns without advancing, so loadStep is left at 8.
                return true;
            }
        }
        ++GameScreen.loadStep;
        return false;
    }
}
