package com.solsatra.android.ANMP.GloftDRV5_scr854;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * The J2ME Canvas: it keeps a back buffer and maps the events of its View, {@link #root}, to
 * our inputs methods. Game designers must extend this class and subclass
 * {@link #paint(Graphics) paint} to paint its artwork.
 */
abstract public class CanvasBase {

	/**
	 * Enables the touch screen debug overlay.
	 */
	public static boolean debugOverlay = false;

	// ####
	// #### PRIVATE MEMBERS
	// ####
	/**
	 * The back buffer.
	 */
	private static GameImage backBuffer = null;

	/**
	 * Defines if the Buffering is enabled or disabled.
	 */
	public static boolean useBackBuffer = true;

	/**
	 * Touch coordinates.
	 */
	private static float touchX = -1;
	private static float touchY = -1;

	/**
	 * Current action for the touch screen.
	 */
	private static int action = -1;

	private static float scaleX = 1, scaleY = 1;
	private static boolean needScale = false;

	private static int pointerState = -1;

	private static Paint paint;

	/**
	 * The Android View that shows the back buffer and passes on the touches.
	 */
	public GameView root;

	/**
	 * Key codes that KeyHandler hands on: back as itself, other keys as their Android codes.
	 */
	static int backKeyCode = KeyEvent.KEYCODE_BACK;
	static boolean forwardKeys = true;

	private KeyHandler keyHandler = new KeyHandler(this);

	public static int FOCUS_ACTIVE             = 0;
	public static int FOCUS_INTERRUPTED        = 1;
	public static int FOCUS_SUSPENDED          = 2;
	// ####
	// #### CONSTRUCTOR
	// ####
	/**
	 * Initializes a new instance of CanvasBase.
	 */
	public CanvasBase() {
		root = new GameView(AppConfig.getContext(), this);
		
		detectScreenSize();

		focusStatus = FOCUS_ACTIVE;
		paint = new Paint();
		paint.setColor(Color.BLACK);
	
	}

	private int deviceWidth = -1, deviceHeight = -1;

	private void detectScreenSize()
	{
		// Try to get real screen size
		Context ctx = AppConfig.getContext();
		if (ctx != null) {
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			if (wm != null) {
				Display display = wm.getDefaultDisplay();
				if (display != null) {
					deviceWidth = display.getWidth();
					deviceHeight = display.getHeight();
				}
			}
		}

		// Just create a big buffer with real screen size.
		if (useBackBuffer) {
			if (backBuffer==null || !(deviceWidth==backBuffer.getWidth() && deviceHeight==backBuffer.getHeight())){
				if (deviceWidth > 0 && deviceHeight > 0) {
					backBuffer = GameImage.createImage(deviceWidth, deviceHeight);
					// The design area is centred: the game draws with the offsets added.
					backBuffer.getGraphics().canvas.translate(AppConfig.offsetX, AppConfig.offsetY);
				} else {
					if (backBuffer == null) {
						useBackBuffer = false;
					}
				}
			}
		}
	}
	
	// ####
	// #### PRIVATE METHODS
	// ####
	/**
	 * Draw a small circle on the screen indicating the touches.
	 * 
	 * @param c
	 *            The graphics context to use.
	 */
	private void drawDebugOverlay(Graphics c)
	{
		int x = (int) touchX;
		int y = (int) touchY;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			c.setColor(0x0000FF);
			break;
		case MotionEvent.ACTION_UP:
			c.setColor(0xFF0000);
			break;
		case MotionEvent.ACTION_MOVE:
			c.setColor(0x00FF00);
			break;
		}

		int cx = c.getClipX();
		int cy = c.getClipY();
		int cw = c.getClipWidth();
		int ch = c.getClipHeight();

		c.setClip(x - 11, y - 11, 22, 22);
		c.drawArc(x - 10, y - 10, 20, 20, 0, 360);
		c.setColor(0x000000);
		c.fillRect(x - 1, y - 1, 2, 2);

		c.setClip(0, 0, 101, 31);
		for (int i = 0; i < 30; i += 2) {
			c.drawLine(0, i, 100, i);
		}

		c.setColor(0xFFFFFF);
		c.drawString("TSX: " + touchX, 1, 1, 0);
		c.drawString("TSY: " + touchY, 1, 15, 0);

		c.setClip(cx, cy, cw, ch);
	}


	public static void setScale(float sx, float sy)
	{
		scaleX = sx;
		scaleY = sy;
		needScale = scaleX!=1 || scaleY!=1;
		if (needScale && useBackBuffer && backBuffer != null) {
			float bw = backBuffer.getWidth();
			float bh = backBuffer.getHeight();
			int nw = (int)(scaleX<1 ? (bw/scaleX + 1) : bw);
			int nh = (int)(scaleY<1 ? (bh/scaleY + 1) : bh);
			backBuffer = GameImage.createImage(nw, nh);
			if (AppConfig.isOffsetApplied())
				backBuffer.getGraphics().canvas.translate(AppConfig.offsetX, AppConfig.offsetY);
		}
	}
	
	// ####
	// #### PROTECTED METHODS
	// ####
	protected void onPointerPressed(int x, int y) {
	}

	protected void onPointerReleased(int x, int y) {
	}

	protected void onPointerDragged(int x, int y) {
	}

    public void onSizeChanged(int w, int h)
    {
		// Compute real width and height
		int rw = w, rh = h;
		if (rw <= rh) {
			rw = rh;
		}
		if (rw <= rh) {
			rh = rw;
		}
		// Just create a big buffer with real screen size.
		backBuffer = GameImage.createImage(rw, rh);
		if(AppConfig.isOffsetApplied() )
		{
			AppConfig.applyScreenSize(AppConfig.designWidth, AppConfig.designHeight);
			backBuffer.getGraphics().canvas.translate(AppConfig.offsetX, AppConfig.offsetY);
		}
    }

	/**
	 * @param keyCode
	 */
	protected void onKeyReleased(int keyCode) {
	}

    public boolean handleTouch(float x, float y){
        return false;
    }


	/**
	 * @param keyCode
	 */
	protected void onKeyPressed(int keyCode) {
	}
	/**
	 * Render your graphics on the Graphics context.
	 * 
	 * @param g
	 *            the graphics context.
	 */
	abstract public void paint(Graphics g);

	/**
	 * A command of the J2ME Canvas; the game handles none here.
	 */
	public void handleEvent(ViewEvent event) {
	}

	/**
	 * The window and its title bar are set by AppInfo, so this changes nothing.
	 */
	public void setFullScreenMode(boolean mode) {
	}
	// ####
	// #### EVENT DISPATCHER
	// ####
	/**
	 * Calls {@link #onKeyPressed(int) onKeyPressed}.
	 * 
	 * @param keyCode
	 *            The key code of the pressed key.
	 */
	public void keyPressed(int keyCode) {
		onKeyPressed(toGameKey(keyCode));
	}

	/**
	 * Calls {@link #onKeyReleased(int) onKeyReleased}.
	 * 
	 * @param keyCode
	 *            The key code of the released key.
	 */
	public void keyReleased(int keyCode) {
		onKeyReleased(toGameKey(keyCode));
	}

	/**
	 * Android's d-pad and phone keys as the J2ME codes that GameLoop maps: the d-pad to -1..-5,
	 * 0-9, * and # to their characters, the soft keys to the codes of the soft keys the game
	 * draws under them (its select, -6, at the right; -7 at the left). Other codes, menu and back
	 * among them, stay as they are.
	 */
	static int toGameKey(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_SOFT_LEFT || keyCode == KeyEvent.KEYCODE_SOFT_RIGHT)
			return keyCode == KeyEvent.KEYCODE_SOFT_LEFT ? -7 : -6;
		if (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER)
			return KeyEvent.KEYCODE_DPAD_UP - 1 - keyCode;
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_POUND)
			return "0123456789*#".charAt(keyCode - KeyEvent.KEYCODE_0);
		return keyCode;
	}

	public void onHide(){}
	public void onShow(){}
  
	/**
	 * Handle a request to draw itself: paints into the back buffer on the calling thread (the
	 * game's loop), then asks the View to show it.
	 */
	final public void repaint() {
		synchronized (CanvasBase.class) {
			paint(backBuffer.getGraphics());
		}
		// Ask the parent for painting
		root.postInvalidate();
	}

	/**
	 * repaint has already painted, so no request is left pending.
	 */
	final public void serviceRepaints() {
	}

	/**
	 * Hands a key event of the View to KeyHandler.
	 */
	public boolean onKeyEvent(KeyEvent event) {
		return keyHandler.onKeyEvent(event);
	}

	/**
	 * Make the main loop to sleep for one frame.
	 */
	final public void sleepFrame() {
		try {
			Thread.sleep(15);
		} catch (Exception e) {
		}
	}
	
	public void onVisibilityChanged(boolean visible) {
	}
	
	/**
	 * Called by the View's onDraw: shows the back buffer that repaint painted.
	 */
	public void onDraw(Canvas canvas)
	{
		if (GameHost.finished) {
			return;
		}
		
		if(AppConfig.isOffsetApplied()) {
			synchronized (CanvasBase.class) {
				backBuffer.getGraphics().setColor(0);

				int offset_x = AppConfig.offsetX;
				int offset_y = AppConfig.offsetY;
				
				backBuffer.getGraphics().fillRect(0 - offset_x, 0 - offset_y, AppConfig.viewWidth, offset_y);
				backBuffer.getGraphics().fillRect(0 - offset_x, AppConfig.viewHeight - (offset_y << 1), AppConfig.viewWidth, offset_y);
			
				backBuffer.getGraphics().fillRect(0 - offset_x, 0 - offset_y, offset_x, AppConfig.viewHeight);
				backBuffer.getGraphics().fillRect( AppConfig.viewWidth - (offset_x << 1), 0 - offset_y, offset_x, AppConfig.viewHeight);
				
			}
		}
      
		if (needScale) {
			canvas.save();
			canvas.scale(scaleX, scaleY);
		}
		if (debugOverlay) {
			drawDebugOverlay(backBuffer.getGraphics());
		}
		canvas.drawBitmap(backBuffer.bitmap, 0, 0, null);		
		if (needScale) canvas.restore();
	}

	/**
	 * Called by the View's onTouchEvent.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		float x, y;
		int offset_x = 0, offset_y = 0;
		if(AppConfig.isOffsetApplied())
		{
			offset_x = AppConfig.offsetX;
			offset_y = AppConfig.offsetY;
		}
		x = event.getX() - offset_x;
		y = event.getY() - offset_y;
		x = x * (1 / scaleX);
		y = y * (1 / scaleY);

		action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			onPointerPressed((int) x, (int) y);
			touchX = x;
			touchY = y;
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			onPointerReleased((int) touchX, (int) touchY);
			break;

		case MotionEvent.ACTION_MOVE:
			touchX = x;
			touchY = y;
			onPointerDragged((int) x, (int) y);
			break;
		}

		return true;
	}
	
	
	public int focusStatus;
	
	boolean pendingRedraw = false;
	/**
	 * Called by the View's onWindowFocusChanged.
	 */
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		if (hasWindowFocus)
		{
			if (focusStatus == FOCUS_INTERRUPTED) {
				onShow();
				GameHost.wasInterrupted = false;
				focusStatus = FOCUS_ACTIVE;					
				root.postInvalidate();
			}
		
		} else {
			
			if (focusStatus == FOCUS_ACTIVE) {
				GameHost.wasInterrupted = true;
				focusStatus = FOCUS_INTERRUPTED;
				onHide();
			}
		
		}
	}
}
