package com.solsatra.android.ANMP.GloftDRV5_scr400;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * A {@link android.view.View View} that will manage, have a back buffer and map events to
 * our inputs methods. Game designers must extend this class and subclass
 * {@link #render(GraphicsContext) render} to paint its artwork.
 */
abstract public class BufferedGameView extends AppInfo {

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

	private static GraphicsContext debugGraphics = new GraphicsContext();

	public static int FOCUS_ACTIVE             = 0;
	public static int FOCUS_INTERRUPTED        = 1;
	public static int FOCUS_SUSPENDED          = 2;
	// ####
	// #### CONSTRUCTOR
	// ####
	/**
	 * Initializes a new instance of BufferedGameView.
	 */
	public BufferedGameView() {
		super();
		
		detectScreenSize();

		focusStatus = FOCUS_ACTIVE;
		paint = new Paint();
		paint.setColor(Color.BLACK);
	
	}

	private int deviceWidth = -1, deviceHeight = -1;

	private void detectScreenSize()
	{
		// Try to get real screen size
		Context ctx = DisplayHelper.getContext();
		String msg = "";
		if (ctx != null) {
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			if (wm != null) {
				Display display = wm.getDefaultDisplay();
				if (display != null) {
					deviceWidth = display.getWidth();
					deviceHeight = display.getHeight();
					msg += "orientation: " + display.getOrientation();
				} else {
					msg = "Can't detect screen size. display is null!!! Using default: " + deviceWidth + "x" + deviceHeight;
				}
			} else {
				msg = "Can't detect screen size. windowManager is null!!! Using default: " + deviceWidth + "x" + deviceHeight;
			}
		} else {
			msg = "Can't detect screen size. context is null!!! Using default: " + deviceWidth + "x" + deviceHeight;
		}		

		// Just create a big buffer with real screen size.
		if (useBackBuffer) {
			if (backBuffer==null || !(deviceWidth==backBuffer.getWidth() && deviceHeight==backBuffer.getHeight())){
				if (deviceWidth > 0 && deviceHeight > 0) {
					msg = "Creating buffer " + deviceWidth + ", " + deviceHeight;
					backBuffer = GameImage.createBuffer(deviceWidth, deviceHeight);
				} else {
					if (backBuffer == null) {
						msg = "Can not Creating buffer " + deviceWidth + ", " + deviceHeight + " ==> Not USE_BACKBUFFER";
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
	private void drawDebugOverlay(GraphicsContext c)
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
			backBuffer = GameImage.createBuffer(nw, nh);
			String msg = "Re-create backbuffer " + backBuffer.getWidth() + "-" + backBuffer.getHeight();
		}
		String msg = "setScale: " + sx + ", " + sy + " needScale " + needScale;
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

	@Override
	protected void onResized(int w, int h)
	{
	}

	@Override
    public void onSizeChanged(int w, int h)
    {
		String msg = "Canvas onSizeChange: " + w + ", " + h;
		
		msg = "SIZE CHANGED " + w + " x " + h;
		// Compute real width and height
		int rw = w, rh = h;
		if (rw <= rh) {
			rw = rh;
		}
		if (rw <= rh) {
			rh = rw;
		}
		msg = "SIZE CHANGED AFTER CORECTED " + rw + " x " + rh;
		// Just create a big buffer with real screen size.
		backBuffer = GameImage.createBuffer(rw, rh);
		if(DisplayHelper.hasOffset() )
		{
			GraphicsContext.sizeChanged = 0;
			DisplayHelper.setDesignSize(DisplayHelper.designWidth, DisplayHelper.designHeight);
		}
		onResized(rw, rh);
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
	abstract protected void render(GraphicsContext g);
	// ####
	// #### EVENT DISPATCHER
	// ####
	/**
	 * Calls {@link #onKeyPressed(int) onKeyPressed}.
	 * 
	 * @param keyCode
	 *            The key code of the pressed key.
	 */
	public void dispatchKeyPressed(int keyCode) {
		onKeyPressed(keyCode);
	}

	/**
	 * Calls {@link #onKeyReleased(int) onKeyReleased}.
	 * 
	 * @param keyCode
	 *            The key code of the released key.
	 */
	public void dispatchKeyReleased(int keyCode) {
		onKeyReleased(keyCode);
	}

	protected void onFocusLost(){}
	protected void onFocusGained(){}
  
	/**
	 * Handle a request to draw itself.
	 */
	final public void redraw() {
		// Ask the parent for painting
		this.postInvalidate();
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
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getHeight() {
		return (deviceHeight == -1) ? super.getHeight() : deviceHeight;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getWidth() {
		return (deviceWidth == -1) ? super.getWidth() : deviceWidth;
	}

	public void onVisibilityChanged(boolean visible) {
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (GameState.finished) {
			String msg = "onDraw return m_finish " + GameState.finished;
			return;
		}
		
		GraphicsContext g = backBuffer.getGraphics();
		render(g);
		
		if(DisplayHelper.hasOffset())
		{
			backBuffer.getGraphics().setColor(0);

			int offset_x = DisplayHelper.offsetX;
			int offset_y = DisplayHelper.offsetY;
				
			backBuffer.getGraphics().fillRect(0 - offset_x, 0 - offset_y, DisplayHelper.screenWidth, offset_y);
			backBuffer.getGraphics().fillRect(0 - offset_x, DisplayHelper.screenHeight - (offset_y << 1), DisplayHelper.screenWidth, offset_y);
			
			backBuffer.getGraphics().fillRect(0 - offset_x, 0 - offset_y, offset_x, DisplayHelper.screenHeight);
			backBuffer.getGraphics().fillRect( DisplayHelper.screenWidth - (offset_x << 1), 0 - offset_y, offset_x, DisplayHelper.screenHeight);
				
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

		if (!AdHandler.adShowing && AdHandler.adCallback != null) {
			AdHandler.adCallback.run();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x, y;
		int offset_x = 0, offset_y = 0;
		if(DisplayHelper.hasOffset())
		{
			offset_x = DisplayHelper.offsetX;
			offset_y = DisplayHelper.offsetY;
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
	 * {@inheritDoc}
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		String msg = "onWindowFocusChanged: hasWindowFocus " + hasWindowFocus + " m_FocusStatus " + focusStatus + " wasInterrupted " + GameState.wasInterrupted;

		if (hasWindowFocus)
		{
			if (focusStatus == FOCUS_INTERRUPTED) {
				onFocusGained();
				GameState.wasInterrupted = false;
				focusStatus = FOCUS_ACTIVE;					
				postInvalidate();
			}
		
		} else {
			
			if (focusStatus == FOCUS_ACTIVE) {
				GameState.wasInterrupted = true;
				focusStatus = FOCUS_INTERRUPTED;
				onFocusLost();
			}
		
		}
	}
}
