/*
 * Hosts an OpenGL ES 2 map surface whose EGL display, window surface and context are created and
 * driven by hand, while GLSurfaceView's renderer callbacks are all empty. The expected order is
 * OpenGL_CreateBuffers (createContext → tryInitGL → initGL), then for each frame BeginPaint to
 * make the context current and EndPaint to swap buffers, and finally OpenGL_DeleteBuffers to tear
 * everything down. Painting and context creation check CommonMapView's paintTaskActive flag and
 * whether the holder's surface is valid. Key, touch and surface-lifecycle events are forwarded to
 * CommonMapView, and EndPaint records the drawn height that mapMousePoints uses to shift touch
 * coordinates.
 */
package com.cyvotor.igo.javaclient.view;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.DebugLogger;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GLMapView extends GLSurfaceView implements IMapView 
{
	private final static String	logname = "GLMapView";
	/**
	 * Inner renderer that owns all EGL state; it is null only until init runs, and the public
	 * paint and buffer methods check for that.
	 */
	private Renderer mRenderer;
	private CommonMapView mCommon;
	private final static boolean bDrawTest = false;
	private int height565;	// height of the drawn area, used to correct the touch y coordinate
	
	public GLMapView(Context context) {
		super(context);
		init();
	}
	public GLMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Runs from both constructors. The client version is set before setRenderer, as GLSurfaceView
	 * requires. In WHEN_DIRTY mode the renderer thread draws only on request, and onDrawFrame is
	 * empty, so visible frames come only from BeginPaint/EndPaint.
	 */
	synchronized private void init()
	{
		setEGLContextClientVersion(2);
		mCommon=new CommonMapView(this);
		mCommon.init();
		mRenderer = new Renderer();
		setRenderer(mRenderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
	
	/**
	 * True only when a renderer exists, the holder's surface is valid and CommonMapView reports an
	 * active paint task; createContext refuses to build EGL state otherwise.
	 */
	private boolean isSurfaceValid() 
	{
		boolean valid = false;
		if (mRenderer != null)
		{
			SurfaceHolder holder = getHolder();
			if (holder != null)
			{
				Surface surface = holder.getSurface();
				if (surface != null && surface.isValid() && mCommon.paintTaskActive)
					valid = true;
			}
		}
		return valid;
	}	

	/**
	 * Returns false when there is no renderer, GL is not initialised, the surface is invalid or
	 * the call is interrupted; the interrupt is swallowed, so callers see only false.
	 */
	public boolean BeginPaint() 
	{
		boolean rv = false;
		if (mRenderer == null)
			DebugLogger.D2(logname, "No renderer present");
		else 
		{	
			try 
			{
				rv = mRenderer.my_beginPaint(getHolder());
			} catch (InterruptedException e) 
			{
			} 
		}
		return rv;
	}
	
	/**
	 * The height is stored before the renderer check, so touch mapping follows the last reported
	 * drawn height even if no swap happens; any exception from the swap is swallowed.
	 */
	public void EndPaint(int width,int height) 
	{
		try 
		{
			height565=height;
			if (mRenderer == null)
				DebugLogger.D2(logname, "No renderer present");
			else
			{
				mRenderer.my_endPaint(getHolder());
			}
		} catch(Exception e)
		{
		}
	}	
	
	/**
	 * Parallel to attribsToQueryNames: both arrays keep the same length and order, because initGL
	 * logs each queried value under the name at the same index.
	 */
	private static final int[] attribsToQuery =
		{
		     EGL10.EGL_RENDER_BUFFER,
		     EGL10.EGL_LEVEL,
		     EGL10.EGL_SURFACE_TYPE,
		     EGL10.EGL_RED_SIZE,
		     EGL10.EGL_GREEN_SIZE,
		     EGL10.EGL_BLUE_SIZE,
		     EGL10.EGL_ALPHA_SIZE,
		     EGL10.EGL_BUFFER_SIZE,
		     EGL10.EGL_CONFIG_CAVEAT,
		     EGL10.EGL_CONFIG_ID,
		     EGL10.EGL_DEPTH_SIZE,
		     EGL10.EGL_NATIVE_RENDERABLE,
		     EGL10.EGL_NATIVE_VISUAL_TYPE,
		     EGL10.EGL_SAMPLE_BUFFERS,
		     EGL10.EGL_SAMPLES,
		     EGL10.EGL_STENCIL_SIZE,
		     EGL10.EGL_RENDERABLE_TYPE,
		     EGL10.EGL_TRANSPARENT_TYPE,
		     EGL10.EGL_TRANSPARENT_RED_VALUE,
		     EGL10.EGL_TRANSPARENT_GREEN_VALUE,
		     EGL10.EGL_TRANSPARENT_BLUE_VALUE
		
		} ;
	
	private static final String[] attribsToQueryNames =
	{
		     "EGL_RENDER_BUFFER",
		     "EGL_LEVEL",
		     "EGL_SURFACE_TYPE",
		     "EGL_RED_SIZE",
		     "EGL_GREEN_SIZE",
		     "EGL_BLUE_SIZE",
		     "EGL_ALPHA_SIZE",
		     "EGL_BUFFER_SIZE",
		     "EGL_CONFIG_CAVEAT",
		     "EGL_CONFIG_ID",
		     "EGL_DEPTH_SIZE",
		     "EGL_NATIVE_RENDERABLE",
		     "EGL_NATIVE_VISUAL_TYPE",
		     "EGL_SAMPLE_BUFFERS",
		     "EGL_SAMPLES",
		     "EGL_STENCIL_SIZE",
		     "EGL_RENDERABLE_TYPE",
		     "EGL_TRANSPARENT_TYPE",
		     "EGL_TRANSPARENT_RED_VALUE",
		     "EGL_TRANSPARENT_GREEN_VALUE",
		     "EGL_TRANSPARENT_BLUE_VALUE"
	} ;
	
	/**
	 * Its EGL fields are filled by initGL, reused by makeCurrentGL and my_endPaint, and all reset
	 * to null by deinitGL; inited blocks double initialisation and painting before setup.
	 */
	class Renderer implements GLSurfaceView.Renderer
	{
		private final static  String	logname = "GLMapView.Renderer";
		private EGL10 egl;
		private EGLDisplay eglDisplay;
		private EGLConfig eglConfig;
		private EGLSurface eglSurface;
		private EGLContext eglContext;
		private javax.microedition.khronos.opengles.GL10 gl;
		
		private boolean inited = false;
		private boolean mTestInited = false;
		private int mRotation = 0;
		
		/**
		 * Attribute key passed with the value 2 to eglCreateContext to request an OpenGL ES 2
		 * context, matching setEGLContextClientVersion(2) in init.
		 */
		private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		
		// Vertex Buffer
		private ShortBuffer mVertexArray;
		private ByteBuffer mColorArray;

		/**
		 * Reads and clears the pending EGL error and logs any non-success code by name, or by
		 * number when it is not listed; it neither throws nor returns the code.
		 */
		private void EGL_Error()
		{
			int errorcode = egl.eglGetError();
			switch(errorcode)
			{
				case EGL10.EGL_SUCCESS:
					break;
				case EGL10.EGL_NOT_INITIALIZED :
					DebugLogger.D2(logname,"EGL_NOT_INITIALIZED:");
						break;
				case EGL10.EGL_BAD_ACCESS:
					DebugLogger.D2(logname,"EGL_BAD_ACCESS:");
					break;
				case EGL10.EGL_BAD_ALLOC:
					DebugLogger.D2(logname,"EGL_BAD_ALLOC:");
					break;
				case EGL10.EGL_BAD_ATTRIBUTE:
					DebugLogger.D2(logname,"EGL_BAD_ATTRIBUTE:");
					break;
				case EGL10.EGL_BAD_CONFIG:
					DebugLogger.D2(logname,"EGL_BAD_CONFIG:");
					break;
				case EGL10.EGL_BAD_CONTEXT:
					DebugLogger.D2(logname,"EGL_BAD_CONTEXT:");
					break;
				case EGL10.EGL_BAD_CURRENT_SURFACE:
					DebugLogger.D2(logname,"EGL_BAD_CURRENT_SURFACE:");
					break;
				case EGL10.EGL_BAD_DISPLAY:
					DebugLogger.D2(logname,"EGL_BAD_DISPLAY:");
					break;
				case EGL10.EGL_BAD_MATCH:
					DebugLogger.D2(logname,"EGL_BAD_MATCH:");
					break;
				case EGL10.EGL_BAD_NATIVE_PIXMAP:
					DebugLogger.D2(logname,"EGL_BAD_NATIVE_PIXMAP:");
					break;
				case EGL10.EGL_BAD_NATIVE_WINDOW:
					DebugLogger.D2(logname,"EGL_BAD_NATIVE_WINDOW:");
					break;
				case EGL10.EGL_BAD_PARAMETER:
					DebugLogger.D2(logname,"EGL_BAD_PARAMETER:");
					break;
				case EGL10.EGL_BAD_SURFACE:
					DebugLogger.D2(logname,"EGL_BAD_SURFACE:");
					break;
				default:
					DebugLogger.D2(logname,"unknown EGL error:"+errorcode);
					break;		
			}
		}
		
		/**
		 * Same pattern for the GL error flag: GL_NO_ERROR is silent, other codes are only logged.
		 */
		private void GL_Error()
		{
			int errorcode = gl.glGetError();
					
			switch(errorcode)
			{
				case GL10.GL_NO_ERROR:
					break;
				case GL10.GL_INVALID_ENUM :
					DebugLogger.D2(logname,"GL_INVALID_ENUM");
						break;
				case GL10.GL_INVALID_VALUE:
					DebugLogger.D2(logname,"GL_INVALID_VALUE");
					break;
				case GL10.GL_INVALID_OPERATION:
					DebugLogger.D2(logname,"GL_INVALID_OPERATION");
					break;
				default:
					DebugLogger.D2(logname,"GL error code"+errorcode);
			}
		}
		
		/**
		 * Converts to 16.16 fixed point, e.g. 3 becomes 196608; only values from -32768 to 32767
		 * fit, larger ones overflow the int.
		 */
		private int FixedFromInt(int value)
		{
			return (value << 16);
		} 
		
		/**
		 * Builds EGL state only when isSurfaceValid holds; initGL attaches the window surface to
		 * the view's own holder. Returns true only after tryInitGL succeeded.
		 */
		public boolean createContext(SurfaceHolder holder)	throws InterruptedException 
		{
			boolean bret=false;
			DebugLogger.D3(logname, "createContext BEGIN");
			if (!isSurfaceValid())
			{
				DebugLogger.D2(logname, "createContext failed - there is no valid surface");
			}
			else
			{
				if (egl== null)
					egl = (EGL10) EGLContext.getEGL();
				
				if (tryInitGL())
				{
					 initTest(gl);
					 bret=true;
				}
			} //surface valid
			return bret;
		}
		
		/**
		 * Unbinds context and surface from the calling thread but destroys nothing, so
		 * makeCurrentGL can bind them again later.
		 */
		public void releaseContext()
		{
			if (eglDisplay != null)
				egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		}

		/**
		 * All three renderer callbacks are empty; drawing happens through
		 * my_beginPaint/my_endPaint on whichever thread calls BeginPaint.
		 */
		public void onSurfaceCreated(GL10 gl, EGLConfig config) 
		{
		}
		
		public void onSurfaceChanged(GL10 gl, int width, int height) 
		{
		}
		
		public void onDrawFrame(GL10 gl)
		{
		}		
		
		private void drawTest(GL10 gl)
		{
		}
		
		public void testPaint()
		{
			drawTest(gl);
		}
		
		public void stepTest()
		{
		}
		
		private void deinitTest()
		{
			if (!mTestInited)
				return;
		}
		
		
		/**
		 * Sets the flag once; deinitTest reads it during deinitGL.
		 */
		private void initTest(GL10 gl)
		{
			if (!mTestInited)
			{
				mTestInited=true;
			}
		}
		
		/**
		 * Asks EGL for up to configs.length matching configs; the count lands in eglConfigNum[0],
		 * and success needs both the call to succeed and at least one match.
		 */
		private boolean tryGetEGLConfig(int[] configSpec,EGLConfig[] configs,int[] eglConfigNum)
		{
			boolean bOK=false;
			if (egl.eglChooseConfig(eglDisplay, configSpec, configs, configs.length, eglConfigNum)==false)
			{
				DebugLogger.D2(logname,"initGL: No config present.");
			} else {
				DebugLogger.D3(logname,"initGL:" +eglConfigNum[0]+" config(s) present.");
				if (eglConfigNum[0] > 0)
					bOK=true;
			}
			return bOK;
		}
		
		private boolean initGL()
		{
			DebugLogger.D3(logname,"initGL");
			boolean bOK=false;
			// Once inited is set, repeated calls return true without touching EGL.
			if (inited)
				return true;
			else
			{
				egl = (EGL10) EGLContext.getEGL();
				eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				if ( eglDisplay.equals(EGL10.EGL_NO_DISPLAY))
					DebugLogger.D2(logname,"initGL: eglGetDisplay returned EGL_NO_DISPLAY!");
				else
				{
				    int versions[] = new int[2];
				    egl.eglInitialize(eglDisplay, versions);
				    	
				    DebugLogger.D3(logname, "EGL: ver = " + versions[0] + "." + versions[1]);

			    
					// With the defaults 0 and 8, sample buffers and samples are 0 and each colour
					// channel has 8 bits; a sub_sample_size of 4 requests one sample buffer with 4
					// samples.
					int int_sub_sample_size = Config.getInt("android.opengl","sub_sample_size",0);
					int int_colorsize = Config.getInt("android.opengl","color_size",8);
					// Each row is an attribute list tried in order until one yields a config; the
					// list holds one row.
					int[][] configsToTry = new int[][]
							{
							    new int[] {
							     EGL10.EGL_DEPTH_SIZE, 16,
							     EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
							     EGL10.EGL_SAMPLE_BUFFERS, int_sub_sample_size > 0 ? 1 : 0,
							     EGL10.EGL_SAMPLES, int_sub_sample_size,
							     EGL10.EGL_RED_SIZE, int_colorsize,
							     EGL10.EGL_GREEN_SIZE, int_colorsize,
							     EGL10.EGL_BLUE_SIZE, int_colorsize,
							     EGL10.EGL_RENDERABLE_TYPE, 4,	// EGL_OPENGL_ES2_BIT
							     EGL10.EGL_NONE
							    },
							};
					
					boolean bFound=false;
					// At most 100 configs are returned; eglConfigNum[0] tells how many were
					// filled.
					EGLConfig[] configs= new EGLConfig[100];	//maxconfigs
					int[] eglConfigNum = new int[1];
					for (int tryIndex=0; !bFound && tryIndex<configsToTry.length; tryIndex++)
					{
						if (tryGetEGLConfig(configsToTry[tryIndex],configs,eglConfigNum))
							bFound=true;
						else
							DebugLogger.D2(logname,"No proper EGL config present! (ConfigSet "+tryIndex+")");
					}
					if (bFound)
					{
						// use the first config for which a window surface can be created
						for (int i=0;i<eglConfigNum[0];i++)
						{	
							// Configs are tried in the order EGL returned them; the first one that
							// yields a window surface on this view's holder stays in eglConfig,
							// and the context is created for that same config.
							eglConfig=configs[i];
						    eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, getHolder(), null);
						    EGL_Error();
						    if (eglSurface.equals(EGL10.EGL_NO_SURFACE)==false)
						    	break;
						}
					    if ( eglSurface.equals(EGL10.EGL_NO_SURFACE))
								DebugLogger.D3(logname,"initGL: eglCreateWindowSurface returned EGL_NO_SURFACE for all configs!");
						else 
						{
							//Letrehozzunk egy contextet.
							eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT,new int[]{EGL_CONTEXT_CLIENT_VERSION, 2,EGL10.EGL_NONE});
							if (eglContext.equals(EGL10.EGL_NO_CONTEXT)) 
	                            DebugLogger.D2(logname,"initGL: eglCreateContext returned EGL_NO_CONTEXT!");
							else 
							{
								// The GL interface is taken before making current; makeCurrentGL
								// fetches it again on each paint.
								gl = (GL10) eglContext.getGL();
					            if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) 
					            	DebugLogger.D2(logname, "initGL: eglMakeCurrent failed: " + egl.eglGetError());
					            else
					            {
					            	// A true return from eglMakeCurrent is checked again by asking
					            	// for the current context.
					            	if (egl.eglGetCurrentContext().equals(EGL10.EGL_NO_CONTEXT))
					            		DebugLogger.D2(logname,"initGL: eglMakeCurrent failed!");
					            	else
					            	{

					            		DebugLogger.D3(logname, "initGl D " + eglDisplay + " S " + eglSurface + " C " + eglContext);
					            		DebugLogger.D3(logname,"initGL: VENDOR = " + gl.glGetString(GL10.GL_VENDOR));
					            		DebugLogger.D3(logname,"initGL: RENDERER = " + gl.glGetString(GL10.GL_RENDERER));
					            		DebugLogger.D3(logname,"initGL: VERSION = " + gl.glGetString(GL10.GL_VERSION));
					            		DebugLogger.D3(logname,"initGL: EXTENSIONS = " + gl.glGetString(GL10.GL_EXTENSIONS));
					            		IntBuffer i32 = IntBuffer.allocate(1);
					            		gl.glGetIntegerv(GL10.GL_RED_BITS, i32);
					            		DebugLogger.D3(logname,"initGL: RED_BITS = " + i32.get(0));
					            		gl.glGetIntegerv(GL10.GL_GREEN_BITS, i32);
					            		DebugLogger.D3(logname,"initGL: GREEN_BITS = " + i32.get(0));
					            		gl.glGetIntegerv(GL10.GL_BLUE_BITS, i32);
					            		DebugLogger.D3(logname,"initGL: BLUE_BITS = " + i32.get(0));
					            		gl.glGetIntegerv(GL10.GL_ALPHA_BITS, i32);
					            		DebugLogger.D3(logname,"initGL: ALPHA_BITS = " + i32.get(0));
					            		gl.glGetIntegerv(GL10.GL_DEPTH_BITS, i32);
					            		DebugLogger.D3(logname,"initGL: DEPTH_BITS = " + i32.get(0));
					            		gl.glGetIntegerv(GL10.GL_STENCIL_BITS, i32);
					            		DebugLogger.D3(logname,"initGL: STENCIL_BITS = " + i32.get(0));
					            		
					            		// Walks the attribute table from last to first;
					            		// unavailable attributes are logged as N/A and do not fail
					            		// initialisation.
					            		for (int j = attribsToQuery.length; j-- > 0;) 
					            		{
					            		    int[] value = new int[1];
					            		    if (egl.eglGetConfigAttrib(eglDisplay, eglConfig, attribsToQuery[j], value)) 
					            		    	DebugLogger.D3(logname,"initGL: " + attribsToQueryNames[j]+ " = " + value[0]);
					            		    else 
					            		    	DebugLogger.D3(logname,"initGL: " + attribsToQueryNames[j]+ " N/A ");
					            		}
					            		// The viewport covers the view's current size; inited and
					            		// bOK are set only at the end of this fully successful
					            		// path.
					            		gl.glViewport(0, 0, getWidth(), getHeight());
					            		inited=true;
					            		bOK=true;
					            	}
					            }
							}
						}
					} else
						DebugLogger.D2(logname,"No proper EGL config present!");
				}
			}
			return bOK;
		}
		
		/**
		 * Any failure or exception in initGL leads to deinitGL, so a partly created display,
		 * surface or context is released and the next attempt starts from scratch.
		 */
		private boolean tryInitGL() 
		{
			DebugLogger.D3(logname,"tryInitGL:");
			try {
				if (initGL()) 
				{
					DebugLogger.D2(logname,"tryInitGL succeed.");
					return true;
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
			DebugLogger.D2(logname,"tryInitGL failed.");
			deinitGL();
			return false;
		}
		
		/**
		 * Unbinds first, then destroys context and surface and terminates the display, skipping
		 * handles that were never created. Nulling every field makes my_beginPaint and my_endPaint
		 * refuse to paint until initGL runs again.
		 */
		public void deinitGL() 
		{
			DebugLogger.D3(logname,"deinitGL");
			deinitTest();
			inited = false;
			if (eglDisplay != null && eglDisplay.equals(EGL10.EGL_NO_DISPLAY) == false) {
					egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
					if (eglContext != null && eglContext.equals(EGL10.EGL_NO_CONTEXT) == false)
						egl.eglDestroyContext(eglDisplay, eglContext);
					if (eglSurface != null && eglSurface.equals(EGL10.EGL_NO_SURFACE) == false)
						egl.eglDestroySurface(eglDisplay, eglSurface);
					egl.eglTerminate(eglDisplay);
			}
			gl = null;
			egl= null;
			eglDisplay = null;
			eglConfig= null;
			eglSurface = null;
			eglContext = null;
		}
		
		/**
		 * Binds the context to the calling thread and resets the viewport to the view's current
		 * size, so a resize takes effect on the next paint.
		 */
		private void makeCurrentGL()
		{
			if (!inited)
				DebugLogger.D2(logname, "makecurrent called without an initGL");
			else 
			{
		        egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
				EGL_Error();
		        gl = (GL10)eglContext.getGL();
		        gl.glViewport(0, 0, GLMapView.this.getWidth(), GLMapView.this.getHeight()); 
			    
			}
		}
		
		/**
		 * Returns true only when the paint task is active, the surface is valid and initGL has
		 * completed, i.e. when the context is now current.
		 */
		public boolean my_beginPaint(SurfaceHolder sh) throws InterruptedException
		{
			boolean bret = false ;
			if (GLMapView.this.mCommon.paintTaskActive && sh.getSurface()!=null && sh.getSurface().isValid())
			{
				if (inited && egl != null)
				{
					makeCurrentGL();
					bret=true;
				} else
					DebugLogger.D2(logname, "my_beginPaint GL not inited");
			} else
				DebugLogger.D2(logname, "my_beginPaint inactive/invalid");
			return bret;
		}
		
		/**
		 * Swaps only under the same activity and surface checks; it tests egl rather than inited,
		 * so after deinitGL it only logs.
		 */
		public void my_endPaint(SurfaceHolder sh)
		{
			if (GLMapView.this.mCommon.paintTaskActive && sh.getSurface()!=null && sh.getSurface().isValid())
			{
				if ( egl != null)
				{
		            // When rendering is done, swap buffers!
					egl.eglSwapBuffers(eglDisplay, eglSurface);
					EGL_Error();
				} else
					DebugLogger.D2(logname, "my_endPaint GL not inited");
			} else
				DebugLogger.D2(logname, "my_endPaint inactive/invalid");
		}
	}
	
	/**
	 * GL rendering goes through BeginPaint/EndPaint, so this callback only logs.
	 */
	public void onPaintCallback(int buffer_width, int buffer_height, int invalid_x, int invalid_y,
			int invalid_width, int invalid_height) 
	{
		//Maga a torzs GLMapView-ban nem csinalunk semmit a raadasnal
		DebugLogger.D2(logname, "onPaintCallback: should not be called");
	}	
	
	/**
	 * Returns false if there is no renderer, no valid surface, initialisation fails or the thread
	 * is interrupted.
	 */
	public boolean OpenGL_CreateBuffers()
	{
		DebugLogger.D3(logname, "OpenGL_CreateBuffers");
		boolean bOK = false;
		if (mRenderer != null) 
		{	
			try 
			{
				bOK = mRenderer.createContext(getHolder());
			} catch (InterruptedException e) {}
		}
		return bOK;
	}
	/**
	 * Returns false only when there is no renderer; the teardown itself reports nothing.
	 */
	public boolean OpenGL_DeleteBuffers()
	{
		DebugLogger.D3(logname, "OpenGL_DeleteBuffers");
		boolean bOK = true;
		if (mRenderer == null)
			bOK = false;
		else 
		{	
			mRenderer.deinitGL();
		}
		return bOK;
	}
	
	/**
	 * The superclass runs first, then the common view is told.
	 */
	protected synchronized void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		mCommon.onDetachedFromWindow();
	}
	
	/**
	 * Key events go to CommonMapView; superonKeyDown/superonKeyUp let it reach GLSurfaceView's
	 * default handling without re-entering these overrides.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		return mCommon.onKeyDown(keyCode, msg);
	}
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		return mCommon.onKeyUp(keyCode, msg);
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		return mCommon.onTouchEvent(event);
	}
	
	/**
	 * Surface events are forwarded to CommonMapView only; GLSurfaceView's own surface handlers are
	 * not called from these overrides.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) 
	{
		mCommon.surfaceChanged(holder, format, width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCommon.surfaceCreated(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		mCommon.surfaceDestroyed(holder);
	}
	
	@Override
	public View asView() 
	{
		return this;
	}

	@Override
	public boolean superonKeyDown(int keyCode, KeyEvent msg) {
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public boolean superonKeyUp(int keyCode, KeyEvent msg) {
		return super.onKeyUp(keyCode, msg);
	}

	@Override
	public void onPause() {
		DebugLogger.D4(logname, "onPause");
		super.onPause();
	}
	@Override
	public void onResume() 
	{
		DebugLogger.D4(logname, "onResume");
		super.onResume();
	}
	
	@Override
	public int get_Height() 
	{
		return getHeight();
	}
	@Override
	public int get_Width() 
	{
		return getWidth();
	}
	
	
	// shift y by the part of the view above the drawn area
	@Override
	public PointF mapMousePoints(float x, float y)
	{
		// Example: a view height of 800 and a drawn height of 760 give h = 40, so a touch at y =
		// 100 maps to 60. Before any EndPaint height565 is 0, and h is the full view height.
		float h = getHeight()-height565;;
		return new PointF(x,y-h);
	}
}
