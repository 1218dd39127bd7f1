/*
 * A SurfaceView that shows a map held as an int ARGB array in Application.bufferB_ARGB8888 by
 * copying that array onto the surface canvas. BeginPaint grows the array to the surface area and
 * passes it to NNG; onPaintCallback records the buffer size and calls fullRedraw, which locks the
 * canvas and runs doDraw. doDraw adjusts the canvas matrix per Config.canvas_matrix_hack and
 * rotates when canvas and buffer orientations differ, or draws black while rotating. It then saves
 * the matrix used for touch mapping and draws the array. Input, detach and surface callbacks are
 * forwarded to CommonMapView, and the OpenGL methods only log and return false.
 */
package com.cyvotor.igo.javaclient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;

/**
 * @brief Class that represents an instance of the map drawing surface.
 *
 * The rendered map is kept in Application.bufferB_ARGB8888 and is copied to the
 * surface canvas on every onPaintCallback.
 */
public class MapView extends SurfaceView implements SurfaceHolder.Callback, IMapView
{
	/**
	 * Tag passed to every DebugLogger call in this class.
	 */
	private static final String logname = "MapView";
	
	/*
	 * Helper object holding the shared map view behaviour
	 */
	private CommonMapView mCommon;
	
    /*
     * rotation detection 
     */
    
    private boolean renderBlack = false;
    /**
     * Time from SystemClock.elapsedRealtime when the black rotation stage began, compared against
     * Config.orientationchange_timeout.
     */
    private long    renderBlack_started_at;
    /**
     * Set once the black stage outlasts the timeout, and cleared when the stage begins or ends.
     */
    private boolean renderBlack_had_timed_out = false;
    
	/**
	 * Display rotation recorded on the last frame whose canvas and buffer orientations matched; -1
	 * matches no Surface.ROTATION_* value, so the reversed branches in doDraw cannot be chosen
	 * before such a frame.
	 */
	private int lastOrientation = -1;
	/**
	 * Set by doDraw whenever a rotation transform is needed and cleared by onPaintCallback;
	 * volatile so a write on one thread is seen on another.
	 */
	private volatile boolean onDrawDetectedRotation = false;
	
	/*
	 * Matrix support
	 */
	
    volatile Matrix matrix888 = new Matrix();

	/**
	 * Filled in doDraw only when Config.mouse_matrix_hack is MOUSE_MATRIX_HACK_INVERT, and read by
	 * mapMousePoints.
	 */
	volatile Matrix mMouseMatrix = new Matrix();        // inverse of the canvas matrix, used to map touch points
	
    /*
     * Constructors delegate to SurfaceView.
     */

    public MapView(Context context) {
        super(context);
        // Every constructor runs init so the helper and the holder callback exist however the view
        // is created.
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Surface size from the last surfaceChanged; BeginPaint sizes the buffer from their product,
     * which stays zero until the first surfaceChanged.
     */
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;

    /**
     * Draws one frame only while the paint task is active and the view is shown; NNG.javaPainting
     * guards against entering twice, and the canvas is posted even if doDraw fails.
     */
    private void fullRedraw() {
        if (mCommon.paintTaskActive && isShown()) {
            if (NNG.javaPainting) {
            	DebugLogger.D3(logname, "Skipping fullRedraw because we are already doing a fullRedraw");
            	return;
            }
            // Set before locking and reset in the finally block, so the flag clears even when
            // lockCanvas or doDraw throws.
            NNG.javaPainting = true;
			
        	SurfaceHolder holder = getHolder();
    		Canvas canvas = null;
    		try {
    			canvas = holder.lockCanvas();
    			if (canvas != null) {
    	    		synchronized(holder) {
    					doDraw(canvas);
    	    		}
    			}
    			else {
    				DebugLogger.D2(logname, "Returned Canvas object null!!!!!"); 
    				// A null canvas means nothing can be drawn or posted this time, so the
    				// activity is asked to refresh the surface instead.
    				Application.getIgoActivity().refreshDrawableSurface();
    			}
    		}
    		finally {
    			// Only a canvas that was actually locked may be unlocked and posted.
    			if (canvas != null) {
    				holder.unlockCanvasAndPost(canvas);
    			}
    			NNG.javaPainting = false;
    		}
        }
    }
    
    /**
     * Frame counters for Config.log_fps: the counter counts doDraw calls and the _logged fields
     * snapshot the count and time at the last log line.
     */
    public long log_fps_counter = 0;
    public long log_fps_counter_logged = 0;
    public long log_fps_tick_start = 0;
    public long log_fps_tick = 0;
    /**
     * Starts at construction time, so the first FPS interval is measured from object creation.
     */
    public long log_fps_tick_logged = SystemClock.elapsedRealtime();
    
    protected void doDraw (Canvas canvas)
    {
        /* log_fps_java */
        if (Config.log_fps > 0)
        {
        	long tick = SystemClock.elapsedRealtime();
        	log_fps_counter++;
        	// Example: with Config.log_fps = 1000 and 30 frames in 1000 ms the log shows
        	// 30*1000.0/1000 = 30; the elapsed time is at least log_fps, so the divisor is
        	// positive.
        	if (tick - log_fps_tick_logged >= Config.log_fps)
        	{ 
        		DebugLogger.D3(logname, 
        				       String.format ("log_fps: Java   FPS =%5g",
        				    		   (log_fps_counter - log_fps_counter_logged) * 1000.0
        				    		   / (tick - log_fps_tick_logged)));
        		log_fps_counter_logged = log_fps_counter;
        		log_fps_tick_logged = tick;
        	}
        }
    	
        // Saved before any hack changes the canvas; mapMousePoints and the exception log read it.
        matrix888 = canvas.getMatrix();
        
    	try
    	{
            /*
             * The bitmap is drawn from the canvas position of the matrix-mapped origin,
             * with size (width565, height565).
             */
            
            int translate_x = 0;
            int translate_y = 0;
            float[] s1 = new float[2];
            s1[0] = 0;
            s1[1] = 0;
            // Mapping the origin yields the matrix translation; adding 0.5 and truncating rounds
            // it, e.g. 24.6 becomes 25, while -24.6 becomes -24 because the cast truncates toward
            // zero.
            matrix888.mapPoints(s1);
            translate_x = (int) (s1[0] + 0.5);
            translate_y = (int) (s1[1] + 0.5);
            // The NULL and IDENTITY cases reset the canvas to identity so the bitmap lands at the
            // rounded translation in device pixels.
            switch (Config.canvas_matrix_hack)
            {
            case Config.CANVAS_MATRIX_HACK_NULL:
                canvas.setMatrix (null);
                break;
            case Config.CANVAS_MATRIX_HACK_IDENTITY:
            	canvas.setMatrix (new Matrix());
            	break;
            case Config.CANVAS_MATRIX_HACK_INVERT:
            case Config.CANVAS_MATRIX_HACK_INVERT_NEGOFFSET:
            case Config.CANVAS_MATRIX_HACK_INVERT_ZEROOFFSET:
            	/*
            	 *  Apply the inverted matrix, so that the canvas will have an identity matrix
            	 *  at this point.
            	 */
            	Matrix m2 = new Matrix();
            	// A singular matrix cannot be inverted; then the canvas matrix is left as it was
            	// and the translation offsets still apply.
            	if (matrix888.invert(m2)) {
                	// In Android's 3x3 value layout, indices 2 and 5 hold the X and Y translation.
                	float a[] = new float[9];
                	m2.getValues (a);

                	switch (Config.canvas_matrix_hack) {
                	// For a pure translation by (tx, ty) the inverse holds (-tx, -ty), so this
                	// case leaves the canvas translated by (tx, ty).
                	case Config.CANVAS_MATRIX_HACK_INVERT_NEGOFFSET: // negate the translation
             	    	a[2] = -a[2];
                    	a[5] = -a[5];
                    	break;
                	// Keeps only the inverse's scale and rotation; for a pure translation the
                	// canvas becomes identity.
                	case Config.CANVAS_MATRIX_HACK_INVERT_ZEROOFFSET: // clear the translation
                		a[2] = 0;
                        a[5] = 0;
                        break;
                	}
                	
                	m2.setValues (a);
            	    canvas.setMatrix(m2);
            	}
            	else {
            		DebugLogger.D2(logname, "onDraw: invert failed");
            	}
            	break;
            // Any other value keeps the canvas matrix unchanged and draws the bitmap at the canvas
            // origin.
            default:
                translate_x = 0;
                translate_y = 0;
                break;
            }
            
            /*
             * canvas matrix hack ends here.
             */
            synchronized (this)
            {
                /*
                 * The buffer reference is copied once below and Application.bufferB_ARGB8888
                 * is never reassigned inside this block.
                 * When the buffer is missing, a black screen is drawn.
                 */
            	           	
            	int canvas_width = this.getWidth();
            	int canvas_height = this.getHeight();
            	// A square size counts as portrait. Example: a 480x800 canvas with an 800x480
            	// buffer takes the first branch.
            	boolean canvas_portrait = canvas_width <= canvas_height;
            	boolean buffer_portrait = this.width565 <= this.height565;
            	// The rotation is applied as translate(pre), rotate(angle), translate(post).
            	int angle = 0;
            	int preTransX = 0;
            	int preTransY = 0;
            	int canvas_width_postTransX = 0;
            	int canvas_width_postTransY = 0;
            	boolean drawBlack = false;
            	/*
            	 * Rotate the canvas when the canvas and the buffer orientations differ.
            	 */
                int rotation = ((WindowManager) Application.getIgoActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            	// Traced with zero offsets, 480x800 canvas and 800x480 buffer: angle 90, pre
            	// (0,800), post (-800,-480) send buffer point (x, y) to (480-y, x), so the buffer
            	// fills the canvas.
            	if (canvas_portrait && !buffer_portrait) { // the buffer is landscape
            		// The reversed case is taken only on four-way devices when the rotation moved
            		// from 270 to 0 or from 90 to 180 since the last matching frame.
            		if (Config.fourway_orientable_device && ((lastOrientation == Surface.ROTATION_270 && rotation == Surface.ROTATION_0) || (lastOrientation == Surface.ROTATION_90 && rotation == Surface.ROTATION_180))) {
                    	// - reverse landscape
                    	angle = -90;
                    	preTransX = canvas_width;
                    	preTransY = canvas_height;
                    	canvas_width_postTransX = 0;
                    	canvas_width_postTransY = -this.height565;
                    	DebugLogger.D5(logname, "landscape -> portrait transition: reversed");

                    }
                    else {
                    	// - normal landscape
                    	angle = 90;
                    	preTransX = 0;
                    	preTransY = canvas_height;
                    	canvas_width_postTransX = -this.width565;
                    	canvas_width_postTransY = -this.height565;
                        DebugLogger.D5(logname, "landscape -> portrait transition");

                    }
            		DebugLogger.D5(logname, "angle=" + angle + " w=" + canvas_width + " h=" + canvas_height);
            	}
            	else if (!canvas_portrait && buffer_portrait) { // the buffer is portrait
                	// Traced for an 800x480 canvas and 480x800 buffer in the normal case: angle
                	// -90, pre (800,480), post (0,-800) send (x, y) to (y, 480-x), filling the
                	// canvas.
                	if (Config.fourway_orientable_device && ((lastOrientation == Surface.ROTATION_0 && rotation == Surface.ROTATION_270) || (lastOrientation == Surface.ROTATION_180 && rotation == Surface.ROTATION_90))) {
                    	// - reverse portrait
                    	angle = 90;
                    	preTransX = 0;
                    	preTransY = canvas_height;
                    	canvas_width_postTransX = -this.width565;
                    	canvas_width_postTransY = -this.height565;
                    	DebugLogger.D5(logname, "portrait -> landscape transition: reversed");

                    }                	
                	else {
                    	//  normal portrait 
                    	angle = -90;
                    	preTransX = canvas_width;
                		preTransY = canvas_height;
                	    canvas_width_postTransX = 0;
            	    	canvas_width_postTransY = -this.height565;
                    	DebugLogger.D5(logname, "portrait -> landscape transition");

                	}
                	DebugLogger.D5(logname, "angle=" + angle + " w=" + canvas_width + " h=" + canvas_height);
            	}
            	else {
            		// Updated only while orientations agree, so during a mismatch it keeps the
            		// pre-rotation value the reversed tests compare against.
            		lastOrientation = rotation;
            	}
            	
            	
                /* reorientation detection
                 */           
            	if (angle != 0) 
            	{
                	onDrawDetectedRotation = true;
                	// With upside_down_bug no rotation transform is applied: black frames are
                	// drawn until the timeout, after which the buffer is drawn unrotated.
                	if (Config.upside_down_bug) {
                		long now = SystemClock.elapsedRealtime();
                		
                		// while rotating, a black screen is drawn
                		if (!renderBlack) {
                			// enter the rotation stage
                        	DebugLogger.D5(logname, "onDraw: renderBlack BEGIN");
                			
                        	renderBlack = true;
                			renderBlack_started_at = now;
                			renderBlack_had_timed_out = false;
                			drawBlack = true;
                		}
                		else if (now > renderBlack_started_at + Config.orientationchange_timeout) {
                			DebugLogger.D5(logname, "onDraw: renderBlack TIMEOUT");
                			if (!renderBlack_had_timed_out) {
                				renderBlack_had_timed_out = true;
                			}
                		}
                		else {
                			DebugLogger.D5(logname, "onDraw: renderBlack BLACK");
                			// we are still rotating
                			drawBlack = true;
                		}
                	}
                	else {
                		// Canvas operations pre-concatenate, so buffer points get the post
                		// translation first, then the rotation, then the pre translation.
                		canvas.translate (preTransX, preTransY);
	                    canvas.rotate(angle, 0, 0);
	                    canvas.translate (canvas_width_postTransX, canvas_width_postTransY);
            		}
                }
                else if (renderBlack) {
                	// rotation has finished, end the rotation stage
                	DebugLogger.D5(logname, "onDraw: renderBlack END");
                	// The first frame whose orientations match again ends the black stage.
                	renderBlack = false;
        			renderBlack_had_timed_out = false;
                	// and don't return, but draw the bitmap there
                	canvas.drawColor(0);
                }
                /*
				 * Matrix support
				 */
                
            	switch (Config.mouse_matrix_hack) {
                case Config.MOUSE_MATRIX_HACK_INVERT:
                	// Taken after the hack and any rotation, so touch mapping inverts the same
                	// transform the bitmap is drawn with.
                	canvas.getMatrix().invert(mMouseMatrix);
                	break;
            	}
            	
                int[] bufferB_ARGB8888 = Application.bufferB_ARGB8888;
                
            	if (drawBlack || bufferB_ARGB8888 == null)
            	{
            		 canvas.drawColor(Color.BLACK);
            	}
            	else {
                    // Stride and width are both width565, so rows are packed; an array shorter
                    // than width565*height565 makes drawBitmap throw, which the catch below logs.
                    canvas.drawBitmap(
                    		bufferB_ARGB8888, 
                    		0, /* offset */
                    		this.width565, /* width of buffer */
                    		translate_x, /* translated */
                    		translate_y, /* drawn to canvas */
                    		this.width565, /* width of buffer */
                    		this.height565, /* height of buffer */
                    		false, /* hasAlpha */
                    		null /* paint override settings */);
                    }

            	}
            }
    		catch (Exception e) {
        		// The exception is logged and whatever was drawn so far is still posted by
        		// fullRedraw.
        		DebugLogger.D1(logname, "onDraw: unexpected exception: ", e);
           		DebugLogger.D5(logname, "onDraw: was:  matrix888 = " + matrix888);
    		}
    }

    /**
     * This view paints with a software canvas, so the OpenGL entry points only log and report
     * failure.
     */
    public boolean OpenGL_PrepareBuffers () {
    	DebugLogger.D2(logname, "OpenGL_PrepareBuffers: should not be called");
    	return false;
    }
    public void OpenGL_SwapBuffers (int canvas_width, int canvas_height) {
    	DebugLogger.D2(logname, "OpenGL_SwapBuffers: should not be called");
    }
    
    @Override
    public View asView () {
    	return this;
    }
    
    public int get_Height () {
    	return getHeight();
    }
    
    public int get_Width () {
    	return getWidth();
    }
	
    /**
     * Buffer size from the last onPaintCallback; starting at 1 keeps the stride positive before
     * the first callback.
     */
    private volatile int width565  = 1;
    private volatile int height565 = 1;

	/**
	 * The invalid rectangle is ignored; each callback redraws the whole surface.
	 */
	@Override
	public void onPaintCallback (int buffer_width, int buffer_height, int invalid_x, int invalid_y, int invalid_width, int invalid_height)
	{
		this.width565 = buffer_width;
		this.height565 = buffer_height;

		if (onDrawDetectedRotation) {
			onDrawDetectedRotation = false;
		}

		this.fullRedraw();
	}

    @Override
    public boolean BeginPaint() 
    { 
    	boolean PixelsLocked = false;
    	SurfaceHolder holder = this.getHolder();
        if (mCommon.paintTaskActive && holder.getSurface() != null && holder.getSurface().isValid()) {
            int mapSize = mSurfaceWidth * mSurfaceHeight;
            // The buffer only grows: a 480x800 surface needs 384000 ints, and a smaller later
            // surface reuses the larger array. With mapSize zero nothing is allocated, yet true is
            // still returned.
            if (mapSize > 0 && (Application.bufferB_ARGB8888 == null || mapSize > Application.bufferB_ARGB8888.length)) {
                DebugLogger.D5(logname, "Reallocating buffer");
                Application.bufferB_ARGB8888 = new int[mapSize];
                // NNG receives each new array so that it and the view share one buffer.
                NNG.setBuffer888(Application.bufferB_ARGB8888);
            }
        	PixelsLocked = true;
        }

        return PixelsLocked;
    }

    @Override
    public boolean OpenGL_CreateBuffers() {
        DebugLogger.D2(logname, "OpenGL_CreateBuffers: should not be called");
        return false;
    }

    @Override
    public boolean OpenGL_DeleteBuffers() {
        DebugLogger.D2(logname, "OpenGL_DeleteBuffers: should not be called");
        return false;
    }

    /**
     * Nothing to release here; the frame is shown by onPaintCallback.
     */
    @Override
    public void EndPaint (int x, int y)
    {
    }

	@Override
	protected synchronized void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mCommon.onDetachedFromWindow();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mCommon.onKeyDown(keyCode, event);
	}

    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	return mCommon.onKeyUp(keyCode, event);
    }

    public boolean onTouchEvent(MotionEvent event) {
    	return mCommon.onTouchEvent(event);
    }
	
    @Override
    public synchronized void onPause() {
    	DebugLogger.D5(logname, "onPause");
    	// Hiding the view makes isShown false, so fullRedraw skips drawing while paused.
    	setVisibility(View.GONE);
    }
    
    @Override
    public synchronized void onResume() {
    	DebugLogger.D5(logname, "onResume");
    	setVisibility(View.VISIBLE);
    }
    
    private synchronized void init() {
        DebugLogger.D3(logname, "init()");
    	// The helper is created before the holder callback is registered, so forwarded surface
    	// callbacks find it set.
    	mCommon = new CommonMapView(this);
        getHolder().addCallback(this);
        mCommon.init();
    }

    /**
     * Expose SurfaceView's default key handling, bypassing the overrides above that forward to
     * mCommon.
     */
    public boolean superonKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public boolean superonKeyUp(int keyCode, KeyEvent event) {
    	return super.onKeyUp(keyCode, event);
    }
    
    // Maps a touch point through the mouse matrix and the canvas matrix
    public PointF mapMousePoints(float ex, float ey) {
        // The origin and the touch point are mapped together and subtracted, so translations
        // cancel and only scale and rotation act; with pure translations the result equals (ex,
        // ey).
        float[] inv = new float[4];
    	inv[0] = 0;
    	inv[1] = 0;
    	inv[2] = ex;
    	inv[3] = ey;
    	
		switch (Config.mouse_matrix_hack) {
        case Config.MOUSE_MATRIX_HACK_INVERT:
            // The point goes through the inverse canvas matrix first, then through the matrix
            // saved at the start of doDraw.
            mMouseMatrix.mapPoints(inv);
            matrix888.mapPoints(inv);
            break;
		}
		// For mouse_matrix_hack values other than MOUSE_MATRIX_HACK_INVERT, the touch point is returned unchanged.
		return new PointF(inv[2] - inv[0], inv[3] - inv[1]);	
	}
	
	// Interface method
	public void surfaceCreated(SurfaceHolder holder) {
    	mCommon.surfaceCreated(holder);
	}

	// Interface method
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Stored before forwarding, so BeginPaint sizes the buffer for the new surface.
        this.mSurfaceWidth = width;
        this.mSurfaceHeight = height;
    	
    	mCommon.surfaceChanged(holder, format, width, height);
	}

	// Interface method
	public void surfaceDestroyed(SurfaceHolder holder) {
    	mCommon.surfaceDestroyed(holder);
	}
}
