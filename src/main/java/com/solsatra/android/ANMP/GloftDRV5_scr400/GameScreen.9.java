/*
 * Runs the game's menu screens and computes the racing camera from shared static state. updateMenu
 * handles one step of the menu whose id is in menuState; most menus move through subState 0 (build
 * the item list), 1 (animate in) and 2 (handle input), and redraw only when menuDirty marks them.
 * updateCamera turns the player's position and the current and target angles into projected
 * origins and camera coordinates, and getQuadrant reads the rotation it stores. The key buffers
 * must be allocated before clearKeySlots runs, and setLocaleFromSystem picks the language suffix
 * from the device locale.
 */
package com.solsatra.android.ANMP.GloftDRV5_scr400;

public final class GameScreen extends GameCanvas implements GameListener, TrackerCallback
{

    static int menuCounter;
    static int menuState;
    static int previousState;
    static int returnState;
    static int subState;
    static String statusText;
    static int[] menuSelection;
    static int menuAnimFrame;
    static int confirmTextId;
    static boolean helpClosed;
    static boolean showSoftkeys;
    static boolean touchActive;
    static int menuCount;
    static boolean[] menuDirty;
    static int menuIndex;
    static int menuOffset;
    static String infoText;
    static int infoValue;
    static boolean saveExists;
    static boolean savePending;
    static int selectedCar;
    static int menuTop;
    static boolean backgroundPass;
    static boolean carSelectFromMenu;
    static boolean ingameMenu;
    static boolean menuOpen;
    static boolean introShown;
    static boolean confirmShown;
    static boolean resumeRequested;
    static long lastTime;
    static int bonusCount;
    static int bonusIndex;
    static int[][] layoutTable;
    static Sprite[] buttonSprites;
    static int dragStep;
    static int bankIndex;
    static int animSpeed;
    static int bannerFrame;
    static boolean hasBadge;
    static boolean hasBonus;
    static boolean vibrateOn;
    static byte cheatMode;
    static int currentCar;
    static int cameraBaseY;
    static int cameraMode;
    static int cameraStart;
    static int cameraLag;
    static boolean cameraLocked;
    static int lockedAngle;
    static int dragStartX;
    static int dragX;
    static int dragMin;
    static int cameraOffsetY;
    static int bonusX;
    static int angleA;
    static int angleB;
    static int targetAngle;
    static int currentAngle;
    static int rotation;
    static int cameraX2;
    static int cameraY2;
    static short[] rowCounts;
    static int angleOffset;
    static boolean moveLocked;
    private static Animation menuView;
    static int tickCount;
    static int sinCache;
    static int cosCache;
    static int originX;
    static int originY2;
    static int projX1;
    static int projY1;
    static int projX2;
    static int projY2;
    static int camX2;
    static int camY2;
    static int camZ2;
    static boolean flipView;
    static boolean frenchLayout;
    static boolean altLayout;
    static int[] routePath;
    static int activeSprite;
    static int touchY;
    static Vehicle player;
    static Vehicle boss;
    static boolean[] keyDown;
    static int[] keyTimeA;
    static int[] keyTimeB;
    static int[] keyCodeA;
    static int[] keyCodeB;
    static int[] keyRepeatA;
    static int[] keyRepeatB;
    static boolean[] keyPressed;
    static int[] keyValue;
    static boolean isOvertaking;
    static int keySlots;
    static int[] slotA;
    static int[] slotB;
    static int[] slotC;
    static int[] slotD;
    static int[] slotE;
    static int[] slotF;
    static int[] slotG;
    static int[] slotH;
    static int[] slotKey;
    static int dialogResult;
    static int[] menuItems;
    static int transitionStep;
    static int pendingAction;
    static int savedProgress;
    public static boolean cheatsEnabled;
    public static ScreenManager screenManager;
    static final int[] hudOffsets = { 44, 43, 44, 52, 42 };
    static final int[] iconOffsets = { 69, 191, 76, 46, 77 };
    /**
     * Indexed by languageIndex, so the order must match setLocaleFromSystem: 0 EN, 1 FR, 2 DE, 3
     * SP, 4 IT, 5 BR.
     */
    static final String[] languageSuffixes = { "/EN", "/FR", "/DE", "/SP", "/IT", "/BR" };
    static int[] cache = null;
    static final int[] soundIds = { 203, 80, 81, 79, 183, 9, 83 };
    // menu item lists, chosen by save state and play mode
    static final int[] iconIds = { 1, 6, 3, 137, 7, 14 };
    /**
     * Used instead of iconIds when frenchLayout is set and there is no saved progress outside play
     * mode 1; it lacks item 6.
     */
    static final int[] healMenuIcons = { 1, 3, 137, 7, 14 };
    static final int[] animationIds = { 1, 11, 6, 3, 137, 7, 14 };
    static final int[] itemsV = { 1, 3, 137, 7, 14 };
    static final int[] chainStatesA = { 1, 179, 3, 137, 7 };
    /**
     * Play mode 1 with a save and no altLayout; it adds item 319, which goes through the
     * confirmation dialog and restarts the trial, and item 116, which switches screen.
     */
    static final int[] chainStatesB = { 1, 319, 116, 3, 137, 7, 14 };
    /**
     * Play mode 1 when there is no save or altLayout is set.
     */
    static final int[] altScreenIds = { 1, 116, 3, 137, 7, 14 };
    // options menu items
    static final int[] bonusIds = { 448, 4, 5, 9, 189 };
    // help pages
    static final int[] itemIds = { 138, 139, 140, 141, 142, 143, 144, 452 };
    static boolean exitPending = false;
    public static boolean inputBlocked = false;
    public static boolean tutorialCompleted = false;
    static int elapsedMs = 0;
    /**
     * Default matches languageSuffixes[0] until setLocaleFromSystem runs.
     */
    static String languageSuffix = "/EN";
    static int languageIndex = 0;
    static boolean pendingReset = false;
    static boolean drawDirty = false;
    static int cameraMode2;
    static int selectedColor;
    static int playMode;
    static boolean menuReturned;
    static int[][] cellPositions;
    static boolean menuReset;
    static boolean menuLoaded;
    public static boolean backPressed;
    static int menuScroll;
    static int dialogKey;
    static int textTop;
    static int savedSelection;
    public static int pageIndex;
    public static boolean dialogOpen;

    // runs the current menu state
    static void updateMenu()
    {
	// Only states 40, 42, 45, 46, 47, 49 and 50 do work here; any other state value passes through
	// untouched.
	switch (menuState)
	{
	// Clears every stored selection, then goes to the in-game menu 45 or back to returnState;
	// input is cleared before the next state reads it.
	case 40:
	    for (int i = 0; i < menuSelection.length; i++)
	    {
		menuSelection[i] = 0;
	    }
	    menuReset = true;
	    if (ingameMenu)
	    {
		setMenuState(45);
		GameCanvas.clearInput();
		break;
	    }
	    setMenuState(returnState);
	    GameCanvas.clearInput();
	    break;
	case 42:
	    menuOpen = false;
	    updateCarPreview();
	    drawCarSelect();
	    drawConfirmKeys();
	    // The key code is 19 when Config.ID is set and 18 otherwise; the same choice is used by
	    // every menu below. With a dialog open the key is ignored.
	    if (GameCanvas.isKeyPressed(Config.ID ? 19 : 18) && !dialogOpen)
	    {
		// A set exitPending absorbs one press without committing the car.
		if (exitPending)
		{
		    exitPending = false;
		}
		else
		{
		    SoundManager.play(10, 1, 1);
		    if (currentCar != selectedCar)
		    {
			// The car changes only when the selection differs, loading the model, textures and
			// colour in that order, then undoing a flipped player.
			currentCar = selectedCar;
			loadCarModel(carData[selectedCar][0]);
			loadCarTextures(selectedCar);
			applyCarColor(selectedCar, selectedColor);
			if (player.flipped)
			{
			    player.resetFlip();
			}
		    }
		    menuCounter = 0;
		    setMenuState(40);
		}
	    }
	    // Result 7 closes the dialog and asks the screen manager to refresh.
	    if (dialogResult == 7)
	    {
		dialogOpen = false;
		screenManager.refresh();
	    }
	    break;
	case 45:
	    if (subState == 0)
	    {
		// Picks the item list: with no saved progress outside play mode 1 it is iconIds or
		// healMenuIcons; in play mode 1 it is chainStatesB or altScreenIds; otherwise animationIds
		// or itemsV. Example: play mode 1, saveExists true, altLayout false gives chainStatesB.
		// The same choice is repeated at each sub-step.
		if (savedProgress == 0 && playMode != 1)
		{
		    menuItems = frenchLayout ? healMenuIcons : iconIds;
		}
		else if (playMode == 1)
		{
		    if (saveExists && !altLayout)
		    {
			menuItems = chainStatesB;
		    }
		    else
		    {
			menuItems = altScreenIds;
		    }
		}
		else
		{
		    menuItems = frenchLayout ? itemsV : animationIds;
		}
		// Building ends the call, so the slide-in starts on the next call.
		subState++;
		initMenu(13);
		loadMenuItems(menuItems);
		menuDirty[0] = true;
		break;
	    }
	    if (subState == 1)
	    {
		// Marked dirty before the animation step so the block below rebuilds and redraws the menu
		// during the slide-in.
		menuDirty[0] = true;
		if (animateMenuIn(13))
		{
		    subState++;
		}
		if (menuDirty[0] || transitionStep < 6)
		{
		    menuDirty[0] = false;
		    if (savedProgress == 0 && playMode != 1)
		    {
			menuItems = frenchLayout ? healMenuIcons : iconIds;
		    }
		    else if (playMode == 1)
		    {
			if (saveExists && !altLayout)
			{
			    menuItems = chainStatesB;
			}
			else
			{
			    menuItems = altScreenIds;
			}
		    }
		    else
		    {
			menuItems = frenchLayout ? itemsV : animationIds;
		    }
		    loadMenuItems(menuItems);
		    drawBackground();
		    backgroundPass = true;
		    // The scene behind the menu is skipped when the previous state is 88; backgroundPass
		    // is held true only while drawScene runs.
		    if (88 != previousState)
		    {
			drawScene();
		    }
		    backgroundPass = false;
		    // Restores the full 400 by 240 clip after the scene may have narrowed it.
		    setClip(0, 0, 400, 240);
		    drawMenu(13, menuSelection[1]);
		}
		drawMenuKeys();
		break;
	    }
	    if (subState == 2)
	    {
		// The in-game menu resets to sub-step 0, so the list is rebuilt on the next call.
		if (ingameMenu)
		{
		    touchActive = false;
		    GameCanvas.clearInput();
		    subState = 0;
		    break;
		}
		if (savedProgress == 0 && playMode != 1)
		{
		    menuItems = frenchLayout ? healMenuIcons : iconIds;
		}
		else if (playMode == 1)
		{
		    if (saveExists && !altLayout)
		    {
			menuItems = chainStatesB;
		    }
		    else
		    {
			menuItems = altScreenIds;
		    }
		}
		else
		{
		    menuItems = frenchLayout ? itemsV : animationIds;
		}
		menuReset = false;
		// Only when arriving from state 84 may input move the selection here.
		if (previousState == 84)
		{
		    updateMenuInput(menuIndex);
		}
		else
		{
		    // keep the selection while input is processed
		    int selection = menuSelection[menuIndex];
		    updateMenuInput(menuIndex);
		    menuSelection[menuIndex] = selection;
		}
		if (menuDirty[menuIndex])
		{
		    loadMenuItems(menuItems);
		    drawBackground();
		    backgroundPass = true;
		    if (88 != previousState)
		    {
			drawScene();
		    }
		    backgroundPass = false;
		    setClip(0, 0, 400, 240);
		    drawMenu(13, menuSelection[menuIndex]);
		}
		drawMenuKeys();
		showSoftkeys = true;
		if (touchActive)
		{
		    menuDirty[0] = true;
		    // A touch acts only on the selected row, adjusted by menuScroll; e.g. selection 5 with
		    // menuScroll 3 checks visible row 2.
		    if (isSelectPressed() && isItemTouched(13, menuSelection[menuIndex] - menuScroll))
		    {
			// Items 6, 7, 11, 14 and 319 go through the confirmation dialog with their own text
			// id; item 3 stores the selection so the options menu can restore it on return.
			switch (menuItems[menuSelection[menuIndex]])
			{
			case 1:
			    showSoftkeys = true;
			    setMenuState(40);
			    break;
			case 3:
			    savedSelection = menuSelection[menuIndex];
			    setMenuState(47);
			    break;
			case 6:
			    confirmTextId = 22;
			    setMenuState(46);
			    break;
			case 7:
			    confirmTextId = 23;
			    setMenuState(46);
			    break;
			case 10:
			    carSelectFromMenu = true;
			    currentCar = selectedCar;
			    setMenuState(50);
			    initCarSelect();
			    break;
			case 11:
			    confirmTextId = 21;
			    setMenuState(46);
			    break;
			case 12:
			    setMenuState(48);
			    break;
			case 14:
			    confirmTextId = 24;
			    setMenuState(46);
			    break;
			case 116:
			    switchScreen(74, 76);
			    pendingAction = 1;
			    break;
			case 137:
			    setMenuState(49);
			    menuSelection[2] = 0;
			    break;
			case 179:
			    saveProgress();
			    // The state is chosen after saveProgress has run, so it reflects the save's
			    // result.
			    if (saveExists)
			    {
				setMenuState(34);
				break;
			    }
			    setMenuState(35);
			    break;
			case 319:
			    confirmTextId = 187;
			    setMenuState(46);
			    break;
			default:
			    break;
			}
		    }
		    // In touch mode key navigation is skipped entirely.
		    break;
		}
		if (handleMenuInput(menuIndex, menuItems.length, 1, 8, 2, 14, true))
		{
		    goBack();
		}
	    }
	    break;
	case 46:
	    // confirmation dialog
	    if (subState == 0)
	    {
		subState++;
		menuDirty[menuIndex] = true;
		break;
	    }
	    if (subState == 1)
	    {
		// A set backgroundPass repaints background and scene before the dirty check.
		if (backgroundPass)
		{
		    drawBackground();
		    drawScene();
		}
		if (menuDirty[menuIndex])
		{
		    drawBackground();
		    backgroundPass = true;
		    drawScene();
		    backgroundPass = false;
		    setClip(0, 0, 400, 240);
		    drawConfirmDialog(6, confirmTextId, menuSelection[menuIndex], false);
		}
		drawConfirmKeys();
		showSoftkeys = true;
		showSoftkeys = true;
		// Result 7 cancels: text 445 returns to state 40, every other text back to menu 45.
		if (dialogResult == 7)
		{
		    inputBlocked = false;
		    if (confirmTextId == 445)
		    {
			setMenuState(40);
		    }
		    else
		    {
			setMenuState(45);
		    }
		    SoundManager.play(10, 1, 1);
		    break;
		}
		// The action runs only when either dialogResult or dialogKey is 6.
		if (dialogResult != 6 && dialogKey != 6)
		{
		    break;
		}
		new StringBuffer().append("bbbbbbbbbbbbbbbbbbbbbb  ").append(menuItems[menuSelection[menuIndex]]).toString();
		// Timing, movement lock, the boss's auto-drive and the ghost are reset before any
		// confirmed action.
		elapsedMs = 0;
		moveLocked = false;
		boss.autoDrive = false;
		Vehicle.ghostEnabled = false;
		if (confirmTextId == 445)
		{
		    // Text 445 sets returnState 84 and starts a screen switch with pending action 2.
		    returnState = 84;
		    switchScreen(74, 76);
		    pendingAction = 2;
		}
		else
		{
		    // Item 319 restarts the trial and then still meets the checks below: with inputBlocked
		    // clear nothing more happens, but with inputBlocked set it takes the save-and-switch
		    // branch like item 7.
		    if (menuItems[menuSelection[menuIndex]] == 319)
		    {
			restartTrial();
		    }
		    if (menuItems[menuSelection[menuIndex]] == 11)
		    {
			setMenuState(41);
		    }
		    else if (menuItems[menuSelection[menuIndex]] != 7 && !inputBlocked)
		    {
			if (menuItems[menuSelection[menuIndex]] == 14)
			{
			    // The argument to saveSettings is true except in play mode 1.
			    saveSettings(playMode != 1);
			    setMenuState(0);
			}
			else if (menuItems[menuSelection[menuIndex]] == 6)
			{
			    // Item 6 resets the selection and page index and sets the loaded and returned
			    // flags around the switch to state 51.
			    menuReset = true;
			    menuSelection[menuIndex] = 0;
			    pageIndex = 0;
			    menuLoaded = true;
			    setMenuState(51);
			    menuReturned = true;
			}
		    }
		    else
		    {
			inputBlocked = false;
			saveSettings(playMode != 1);
			saveProgress();
			menuReset = true;
			switchScreen(8, 14);
		    }
		}
		// Every confirmed branch ends by closing the menu and refreshing the screen manager.
		closeMenu();
		screenManager.refresh();
	    }
	    break;
	case 47:
	    // options menu
	    menuDirty[menuIndex] = true;
	    if (subState == 0)
	    {
		menuSelection[menuIndex] = 0;
		subState++;
		initMenu(2);
		initMenuItems(bonusIds, bonusIds.length);
	    }
	    else if (subState == 1)
	    {
		if (animateMenuIn(2))
		{
		    subState++;
		}
	    }
	    else if (subState == 2)
	    {
		menuReset = false;
		// Here input may move the selection only when arriving from menu 45.
		if (previousState == 45)
		{
		    updateMenuInput(menuIndex);
		}
		else
		{
		    int selection = menuSelection[menuIndex];
		    updateMenuInput(menuIndex);
		    menuSelection[menuIndex] = selection;
		}
		showSoftkeys = menuSelection[1] != 0;
		showSoftkeys = menuSelection[2] != 0;
		if (touchActive)
		{
		    // In touch mode any select opens the help pages at page 0.
		    if (isSelectPressed())
		    {
			setMenuState(49);
			menuSelection[2] = 0;
		    }
		}
		else
		{
		    if (handleMenuInput(menuIndex, bonusIds.length, 1, 8, 2, 14, true))
		    {
			switch (bonusIds[menuSelection[menuIndex]])
			{
			case 4:
			    vibrateOn = !vibrateOn;
			    if (vibrateOn)
			    {
				SoundManager.play(12, 0, 1);
			    }
			    showSoftkeys = true;
			    break;
			case 5:
			    hasBadge = !hasBadge;
			    SoundManager.play(12, 1, 1);
			    showSoftkeys = true;
			    break;
			case 9:
			    SoundManager.play(12, 1, 1);
			    hasBonus = !hasBonus;
			    break;
			case 137:
			    SoundManager.play(12, 1, 1);
			    goBack();
			    break;
			case 189:
			    SoundManager.play(12, 1, 1);
			    cheatsEnabled = !cheatsEnabled;
			    break;
			case 448:
			{
			    // toggles both settings together
			    boolean allOn = vibrateOn && hasBadge;
			    // If both are on, both turn off; otherwise both turn on. Example: vibrateOn true
			    // and hasBadge false gives both true.
			    vibrateOn = !allOn;
			    hasBadge = !allOn;
			    SoundManager.play(12, 1, 1);
			    if (vibrateOn)
			    {
			    }
			    // Sound channel 0 is stopped whenever the toggle leaves vibrateOn off.
			    if (!vibrateOn)
			    {
				SoundManager.stop(0);
			    }
			    break;
			}
			default:
			    break;
			}
			// Any handled item persists the settings and forces a redraw.
			menuDirty[menuIndex] = true;
			saveSettings(true);
		    }
		    // The first press only sets backPressed and plays a sound; leaving waits for later
		    // calls.
		    if (!backPressed && GameCanvas.isKeyPressed(Config.ID ? 19 : 18))
		    {
			showSoftkeys = true;
			SoundManager.play(10, 1, 1);
			backPressed = true;
			break;
		    }
		    if (backPressed)
		    {
			menuDirty[menuIndex] = true;
			// The row is (menuSelection[1] - menuScroll) doubled, since the shift binds after the
			// subtraction; e.g. selection 3 and scroll 1 test row 4.
			if (isItemTouched(2, menuSelection[1] - menuScroll << 1))
			{
			    setMenuState(45);
			    // The selection stored by item 3 is restored once and then cleared to -1.
			    if (savedSelection != -1)
			    {
				menuSelection[menuIndex] = savedSelection;
				savedSelection = -1;
			    }
			    backPressed = false;
			}
		    }
		}
	    }
	    if (menuDirty[menuIndex])
	    {
		for (int i = 0; i < bonusIds.length; i++)
		{
		    // Items 4, 5, 448 and 189 show on/off icons 19 or 15, item 9 shows 62 or 63; any other
		    // id would get -1.
		    int icon = -1;
		    if (bonusIds[i] == 4)
		    {
			icon = vibrateOn ? 19 : 15;
		    }
		    else if (bonusIds[i] == 5)
		    {
			icon = hasBadge ? 19 : 15;
		    }
		    else if (bonusIds[i] == 448)
		    {
			icon = hasBadge && vibrateOn ? 19 : 15;
		    }
		    else if (bonusIds[i] == 9)
		    {
			icon = hasBonus ? 62 : 63;
		    }
		    else if (bonusIds[i] == 189)
		    {
			icon = cheatsEnabled ? 19 : 15;
		    }
		    setItemIcon(i, icon);
		}
		drawBackground();
		drawScene();
		setClip(0, 0, 400, 240);
		drawMenu(2, menuSelection[menuIndex]);
	    }
	    drawMenuKeys();
	    break;
	case 49:
	{
	    // help pages
	    updateMenuInput(menuIndex);
	    drawBackground();
	    drawScene();
	    setClip(0, 0, 400, 240);
	    drawOverlay(0, 0, 400, 240, 220, 0);
	    drawHeader(2, Config.ID);
	    buttonSprites[1].setPalette(0);
	    drawWrappedText(GameCanvas.graphics, GameCanvas.getText(itemIds[menuSelection[2]]), 1, 200, textTop, Layout.screenOffset + 370, 240, 3);
	    // The counter is one-based; page index 0 of 8 pages shows "1/8".
	    drawText(new StringBuffer().append("").append(menuSelection[2] + 1).append("/").append(itemIds.length).toString(), 1, 200,
		    210, 17);
	    menuDirty[menuIndex] = false;
	    drawArrow(45, textTop, 1);
	    drawArrow(352, textTop, 0);
	    handleMenuInput(2, itemIds.length, 3, 10, 4, 12, true);
	    // The key closes help, records helpClosed and returns to menu 45.
	    if (GameCanvas.isKeyPressed(Config.ID ? 19 : 18))
	    {
		SoundManager.play(10, 1, 1);
		helpClosed = true;
		setMenuState(45);
	    }
	    break;
	}
	case 50:
	    // Same car commit as state 42, but without the dialog check, and it returns to menu 45.
	    updateCarPreview();
	    drawCarSelect();
	    if (GameCanvas.isKeyPressed(Config.ID ? 19 : 18))
	    {
		if (exitPending)
		{
		    exitPending = false;
		    break;
		}
		SoundManager.play(10, 1, 1);
		if (currentCar != selectedCar)
		{
		    currentCar = selectedCar;
		    loadCarModel(carData[selectedCar][0]);
		    loadCarTextures(selectedCar);
		    applyCarColor(selectedCar, selectedColor);
		    if (player.flipped)
		    {
			player.resetFlip();
		    }
		}
		menuCounter = 0;
		setMenuState(45);
	    }
	    break;
	default:
	    break;
	}
    }

    /**
     * dragMin starts at 32767, the largest short value, so any real sample is smaller.
     */
    static void resetDrag()
    {
	dragX = 0;
	dragStep = 0;
	dragMin = 32767;
	dragStartX = -1;
    }

    static int getBaseIndex()
    {
	return bankIndex;
    }

    static void updateCamera()
    {
	// Both angles are taken relative to cameraStart.
	angleA = targetAngle - cameraStart;
	angleB = currentAngle - cameraStart;

	// lockedAngle is latched once, while it is -1, using the same 2048-per-row scale as y_0; e.g.
	// position 3 and bumpY 100 give 6244.
	if (cameraLocked && player.airTime <= 1 && lockedAngle == -1)
	    lockedAngle = (player.position << 11) + player.bumpY;

	// Cached for use elsewhere; the camera terms below call sin and cos again.
	sinCache = GameCanvas.sin(currentAngle - angleOffset);
	cosCache = GameCanvas.cos(currentAngle - angleOffset);
	final int x_0 = player.collisionTimer + cameraBaseY;
	// Rows ahead of the lane's count, less 10, scaled by 2048; e.g. position 20 with a row count
	// of 5 gives 10240 plus bumpY.
	final int y_0 = (player.position - rowCounts[player.lane2] - 10) * 2048 + player.bumpY;
	rotation = normalizeAngle(angleB);

	// The radius bonusX + 640 is multiplied by a fixed-point sine or cosine, then scaled back by
	// fixedToInt.
	if (player.flipped && cameraMode2 < 0)
	{
	    projX1 = -x_0 - GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.sin(angleA));
	    projY1 = -y_0 + GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.cos(angleA));
	}
	else
	{
	    projX1 = GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.sin(angleA)) + x_0;
	    projY1 = y_0 - GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.cos(angleA));
	}
	// With cameraMode2 0 or above the stored cameraX2 is kept, and isOvertaking switches to
	// angleA-based formulas.
	if (cameraMode2 >= 0)
	{
	    if (cameraX2 == 1)
	    {
		projX2 = GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.sin(angleB)) + x_0;
		projY2 = y_0 - GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.cos(angleB));
	    }
	    else if (cameraX2 == 0)
	    {
		if (isOvertaking)
		{
		    projX2 = x_0 - GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.sin(-angleA));
		    projY2 = y_0 - GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.cos(-angleA));
		}
		else
		{
		    projX2 = -y_0 + GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.sin(angleB));
		    projY2 = x_0 - GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.cos(angleB));
		}
	    }
	    else if (cameraX2 == 2)
	    {
		if (isOvertaking)
		{
		    projX2 = GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.sin(angleA)) + x_0;
		    projY2 = y_0 - GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.cos(angleA));
		}
		else
		{
		    projX2 = GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.sin(angleB)) + y_0;
		    projY2 = -x_0 - GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.cos(angleB));
		}
	    }
	    else if (cameraX2 == 3)
	    {
		if (isOvertaking)
		{
		    projX2 = x_0 - GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.sin(angleB));
		    projY2 = GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.cos(angleB)) + y_0;
		}
		else
		{
		    projX2 = -x_0 + GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.sin(angleB));
		    projY2 = -y_0 - GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.cos(angleB));
		}
	    }
	}
	else if (rotation >= -256 && rotation < 256)
	{
	    cameraX2 = 1;
	    projX2 = GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.sin(angleB)) + x_0;
	    projY2 = y_0 - GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.cos(angleB));
	}
	else if (rotation >= 256 && rotation < 768)
	{
	    cameraX2 = 0;
	    projX2 = -y_0 + GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.sin(angleB));
	    projY2 = x_0 - GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.cos(angleB));
	}
	else if (rotation >= -768 && rotation < -256)
	{
	    cameraX2 = 2;
	    projX2 = GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.sin(angleB)) + y_0;
	    projY2 = -x_0 - GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.cos(angleB));
	}
	else if (rotation > -1280 && rotation <= -768 || rotation > 768 && rotation <= 1280)
	{
	    cameraX2 = 3;
	    projX2 = -x_0 + GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.sin(angleB));
	    projY2 = -y_0 - GameCanvas.fixedToInt((bonusX + 640) * GameCanvas.cos(angleB));
	}

	// flipView is updated only in free mode.
	if (cameraMode2 < 0)
	    flipView = cameraX2 == 1 || cameraX2 == 3;

	// camZ2 is set only on this fixed-mode overtaking path.
	if (cameraMode2 >= 0 && isOvertaking)
	{
	    camX2 = GameCanvas.fixedToInt(GameCanvas.sin(angleA) * y_0 + GameCanvas.cos(angleA) * x_0);
	    camY2 = GameCanvas.fixedToInt(y_0 * GameCanvas.cos(angleA) - x_0 * GameCanvas.sin(angleA)) - (bonusX + 640);
	    camZ2 = cameraOffsetY + cameraMode + cameraY2;
	}
	else if (player.position < rowCounts[player.lane2] && cameraMode2 < 0)
	{
	    if (cameraX2 == 0)
	    {
		camX2 = x_0 + GameCanvas.fixedToInt(-GameCanvas.cos(currentAngle - angleOffset) * y_0);
		camY2 = y_0 - (bonusX + 640);
	    }
	    else if (cameraX2 == 1)
	    {
		camX2 = x_0 + GameCanvas.fixedToInt(GameCanvas.sin(currentAngle - angleOffset) * y_0);
		camY2 = y_0 - (bonusX + 640);
	    }
	    else if (cameraX2 == 2)
	    {
		camX2 = x_0 + GameCanvas.fixedToInt(GameCanvas.cos(currentAngle - angleOffset) * y_0);
		camY2 = y_0 - (bonusX + 640);
	    }
	    else if (cameraX2 == 3)
	    {
		camX2 = x_0 + GameCanvas.fixedToInt(-GameCanvas.sin(currentAngle - angleOffset) * y_0);
		camY2 = y_0 - (bonusX + 640);
	    }
	}
	else
	{
	    camX2 = GameCanvas.fixedToInt(GameCanvas.sin(angleA) * y_0 + GameCanvas.cos(angleA) * x_0);
	    camY2 = GameCanvas.fixedToInt(y_0 * GameCanvas.cos(angleA) - x_0 * GameCanvas.sin(angleA)) - (bonusX + 640);
	}

	// The first projection is the origin only in fixed mode while the position lies in 0 up to the
	// lane's row count; otherwise the second is used.
	if (cameraMode2 >= 0 && player.position >= 0 && player.position < rowCounts[player.lane2])
	{
	    originX = projX1;
	    originY2 = projY1;
	}
	else
	{
	    originX = projX2;
	    originY2 = projY2;
	}
    }

    /**
     * Reads the rotation stored by updateCamera, so it must run after it. The bands include their
     * upper edge instead: rotation 256 gives 1 here, while updateCamera sets cameraX2 to 0.
     * Returns -1 outside all bands.
     */
    static final int getQuadrant()
    {
	int idx = -1;
	if (rotation > 256 && rotation <= 768)
	    idx = 0;
	else if (rotation > -256 && rotation <= 256)
	    idx = 1;
	else if (rotation > -768 && rotation <= -256)
	    idx = 2;
	else if (rotation > -1280 && rotation <= -768 || rotation > 768 && rotation <= 1280)
	    idx = 3;

	return idx;
    }

    /**
     * Returns false whatever cheatMode holds.
     */
    static boolean hasPendingInput()
    {
	if (cheatMode == 1)
	{
	}
	return false;
    }

    static boolean setLocaleFromSystem()
    {
	final String locale = getSystemLocale();
	// too short a locale falls back to English
	String locCode = locale.length() >= 2 ? locale.substring(0, 2).toUpperCase() : "";

	new StringBuffer().append("locale ============================================================  ").append(locCode).toString();
	// Both "ES" and "SP" map to index 3; e.g. "es-ES" becomes "ES" and the suffix "/SP".
	if (locCode.compareTo("EN") == 0)
	    languageIndex = 0;
	else if (locCode.compareTo("FR") == 0)
	    languageIndex = 1;
	else if (locCode.compareTo("DE") == 0)
	    languageIndex = 2;
	else if ((locCode.compareTo("ES") == 0) || (locCode.compareTo("SP") == 0))
	    languageIndex = 3;
	else if (locCode.compareTo("IT") == 0)
	    languageIndex = 4;
	else if (locCode.compareTo("BR") == 0)
	    languageIndex = 5;
	else
	{
	    // An unknown code sets English and returns false; a recognised one returns true.
	    languageIndex = 0;
	    languageSuffix = languageSuffixes[languageIndex];
	    return false;
	}
	languageSuffix = languageSuffixes[languageIndex];
	return true;
    }

    static String getSystemLocale()
    {
	String locale = null;
	try
	{
	    // The MIDP locale property; a thrown exception such as SecurityException is swallowed.
	    locale = System.getProperty("microedition.locale");
	}
	catch (final Exception e)
	{
	}
	// Null becomes empty so the caller's length check covers it.
	if (locale == null)
	    locale = "";
	return locale;
    }

    /**
     * Requires allocateKeyBuffers to have run; after releaseKeyBuffers slotKey is null and this
     * throws NullPointerException.
     */
    static void clearKeySlots()
    {
	for (int i = 0; i < 16; i++)
	    slotKey[i] = -1;
    }

    /**
     * Sixteen slots, each spread across these parallel arrays; keySlots restarts at zero.
     */
    static void allocateKeyBuffers()
    {
	keySlots = 0;
	slotA = new int[16];
	slotB = new int[16];
	slotC = new int[16];
	slotD = new int[16];
	slotE = new int[16];
	slotF = new int[16];
	slotG = new int[16];
	slotH = new int[16];
	slotKey = new int[16];
	keyDown = new boolean[16];

	keyTimeA = new int[16];
	keyTimeB = new int[16];
	keyCodeA = new int[16];
	keyCodeB = new int[16];

	keyRepeatA = new int[16];
	keyRepeatB = new int[16];
	keyPressed = new boolean[16];
	keyValue = new int[16];
	// New int arrays hold 0, so every key slot is explicitly marked -1.
	clearKeySlots();
    }

    /**
     * Drops every buffer but leaves keySlots unchanged; using a slot again needs
     * allocateKeyBuffers first.
     */
    static void releaseKeyBuffers()
    {
	slotA = null;
	slotB = null;
	slotC = null;
	slotD = null;
	slotE = null;
	slotF = null;
	slotG = null;
	slotH = null;
	slotKey = null;
	keyDown = null;
	keyTimeA = null;
	keyTimeB = null;
	keyCodeA = null;
	keyCodeB = null;

	keyRepeatA = null;
	keyRepeatB = null;
	keyPressed = null;
	keyValue = null;
    }

    /**
     * cellPositions needs at least 5 rows of 2 columns: a horizontal value up to spreadWidth and a
     * vertical one up to 50.
     */
    static final void resetRandomTable()
    {
	for (int i = 0; i < 5; i++)
	{
	    cellPositions[i][0] = GameCanvas.random(0, GameCanvas.spreadWidth);
	    cellPositions[i][1] = GameCanvas.random(0, 50);
	}
    }

    static void resetTouchState()
    {
	activeSprite = 0;
	touchY = 0;
	// routePath is dropped to null, so a reader must check before use.
	routePath = null;
    }

}
