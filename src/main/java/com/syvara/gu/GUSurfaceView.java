package com.syvara.gu;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.EGL14;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Class representing a surface to which OpenGL commands can be
 * issued. When the surface is created, a single shared GL thread is
 * started (if not already running) and the surface is handed to it
 * asynchronously through its event queue.
 *
 * A GL thread is started by the first GUSurfaceView created by an
 * app and is then reused by every following instance.
 *
 * At the moment, the GUGLThread class is an inner class of
 * GUSurfaceView.
 */
public class GUSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	static
	{
		System.loadLibrary("glndkwrapper");
	}

	public static native int nGLSetupForSurfaceSize(AssetManager asset,int w,int h,float pixelScale);
	public static native int nGLRender(int w,int h,float pixelScale);
	public static native int newTexture(int texID,int w,int h);
	public static native int nNeedsRender();

	/**
	 * Helper functions passing android input events to the native
	 * side.
	 */

	public static native int passTouchDown(int x, int y,int finger);
	public static native int passTouchUp(int x, int y,int finger);
	public static native int passTouchMove(int x, int y,int finger);
	public static native int passTouchCancel();
	public static native int passKeyboardVisibility(int onOff);
	public static native int passKeyPress(int keyCode,int charCode);

	public final static int RENDERMODE_WHEN_DIRTY = 0;
	public final static int RENDERMODE_CONTINUOUSLY = 1;

	public static GUGLThread theThread = null;

	// Class holding the resource id fields looked up by name when
	// loading resources; the app needs to set it before resources
	// are requested.
	public static Class resourcesClass;

	public static Vector<touchEvent> touchEvents;
	public static Vector<keyEvent> keyEvents;

	public class touchEvent
	{
		int type;
		float x;
		float y;
		int pointerID;
	};

	public class keyEvent
	{
		public int keyboardVisibilityChange;
		public int keyCode;
		public int charCode;
	};

	public GUSurfaceView(Context context)
	{
		super(context);
		touchEvents=new Vector<touchEvent>();
		keyEvents=new Vector<keyEvent>();
		getHolder().addCallback(this);
	}

	public static void notifyGLThread()
	{
		// Notifies the thread so that it checks for pending commands.
		if (theThread!=null)
			synchronized(theThread)
			{
				theThread.notifyAll();
			}
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.d("glsupport","surfaceCreated");

		if (theThread==null)
		{
			theThread = new GUGLThread();
			theThread.start();
		}

		touchEvents=new Vector<touchEvent>();
		keyEvents=new Vector<keyEvent>();

		class TheRunnable implements Runnable
		{
			public GUSurfaceView theSurfaceView;
			@Override
			public void run() {
				theThread.startUsingSurfaceView(theSurfaceView);
			}
		}
		TheRunnable theCreator=new TheRunnable();
		theCreator.theSurfaceView=this;
		theThread.queueEvent(theCreator);
	}

	public void surfaceChanged(SurfaceHolder holder, int format,int w, int h)
	{
		if (theThread!=null)
		{
			class TheRunnable implements Runnable
			{
				public int w,h;
				@Override
				public void run() {
					theThread.surfaceChanged(w,h);
				}
			}
			TheRunnable theCreator=new TheRunnable();
			theCreator.w=w;
			theCreator.h=h;
			theThread.queueEvent(theCreator);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if (theThread!=null)
			theThread.queueEvent(new Runnable(){
				public void run()
				{
					theThread.surfaceDestroyed();
				}
			});
	}

	public void setRenderMode(int newRenderMode)
	{
		if (theThread!=null)
			synchronized (theThread)
			{
				theThread.mRenderMode=newRenderMode;
				if (newRenderMode==RENDERMODE_CONTINUOUSLY)
					theThread.notifyAll();
			}
	}

	/**
	 * Retrieve the bytes in an input stream.
	 */
	public static byte[] getBytesFromInputStream(InputStream is)
	{
		byte[] bytes = null;
		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[0xFFFF];

			for (int len; (len = is.read(buffer)) != -1;)
				os.write(buffer, 0, len);

			os.flush();

			bytes = os.toByteArray();
		} catch (IOException e)
		{}
		return bytes;
	}

	public static byte[] dataForResource(String resName)
	{
		byte[] bytes = null;
		try
		{
			if (resourcesClass==null)
			{
				Log.d("glsupport","resourcesClass not set up");
				bytes = new byte[0];
			}
			else
			{
				if (resName.endsWith(".png"))
					resName=resName.substring(0,resName.length()-4);
				Field f = resourcesClass.getField(resName);

				int resID = f.getInt(null);

				{
					Context ctx=theThread.mGUSurfaceView.getContext();

		    	    InputStream is = ctx.getResources().openRawResource(resID);
		    	    bytes=getBytesFromInputStream(is);

				}
			}
		} catch (Exception e)
		{
			Log.d("glsupport","couldn't open resource "+resName+" --- "+e.getLocalizedMessage());
			bytes= new byte[0];
		}

		return bytes;
	}

	public static int texForResImage(String imgToDraw)
	{
		Bitmap bm;

		if (theThread==null)
		{
			Log.d("gl","attempting creating textures when openGL thread not yet set up");
			return 0;
		}

		int texID=0;
		if (imgToDraw.charAt(0)!='/')
		{

			try
			{
				if (imgToDraw.endsWith(".png"))
					imgToDraw=imgToDraw.substring(0,imgToDraw.length()-4);

				if (resourcesClass==null)
				{
					Log.d("glsupport","resourcesClass not set up");
					return -1;
				}

				Field f = resourcesClass.getField(imgToDraw);

				int resID = f.getInt(null);

				{
					Context ctx=AppInfo.mainActivity;


		    	    InputStream is = ctx.getResources().openRawResource(resID);
		    	    bm = BitmapFactory.decodeStream(is);
				}
			} catch (Exception e)
			{
				Log.d("glsupport","couldn't open resource "+imgToDraw+" --- "+e.getLocalizedMessage());
				return -1;
			}

		}
		else
		{
			Log.d("glsupport","opening file "+imgToDraw);
			try{
				InputStream in = new FileInputStream(imgToDraw);
				OutputStream out = new FileOutputStream("/storage/sdcard0/"+imgToDraw.substring(imgToDraw.length()-10));

			    //transfer bytes from in to out
			    byte[] buf = new byte[1024];

			    int len;
			    while ((len = in.read(buf)) > 0){
			        out.write(buf, 0, len);
			    }
			    in.close();
			    out.close();
				}
				catch (Exception e)
				{}

			bm=BitmapFactory.decodeFile(imgToDraw);
			if (bm==null)
			{
				Log.d("glsupport","couldn't open file "+imgToDraw);
				return -1;
			}

		}

		GL10 activeGL=theThread.mGl;
		int[] textures = new int[1];
	    activeGL.glGenTextures(1, textures, 0);
	    texID=textures[0];
	    activeGL.glBindTexture(GL10.GL_TEXTURE_2D, texID);
	    activeGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
	    activeGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
	    activeGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,    GL10.GL_CLAMP_TO_EDGE);
	    activeGL.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,    GL10.GL_CLAMP_TO_EDGE);


	    int texWidth=bm.getWidth();
	    int texHeight=bm.getHeight();
	    if (texWidth%2==1) texWidth+=1;
	    if (texHeight%2==1) texHeight+=1;

	    int[] pixels=new int[texWidth*texHeight];
	    bm.getPixels(pixels,0,texWidth, 0,0, bm.getWidth(),bm.getHeight());
	    // swap the red and blue channels (ARGB -> ABGR)
	    for (int i=0;i<texWidth*texHeight;i++)
	    {
	    	int a=pixels[i];
	    	int c=(a&0xff00ff00)|((a&0x00ff0000)>>16)|((a&0x000000ff)<<16);
	    	pixels[i]=c;
	    }
	    IntBuffer pixelBuffer=IntBuffer.wrap(pixels);

	    int internalFormat=GL10.GL_RGBA;
	    activeGL.glTexImage2D(GL10.GL_TEXTURE_2D, 0, internalFormat, texWidth, texHeight, 0, internalFormat, GL10.GL_UNSIGNED_BYTE, pixelBuffer);

	    newTexture(texID,texWidth,texHeight);

		return texID;
	}

	/**
	 * Drawing thread shared by all GUSurfaceView instances.
	 *
	 * The class should never be instantiated multiple times, the
	 * static theThread is used. It is set in surfaceCreated(), when
	 * the first GUSurfaceView is created. The thread draws to the
	 * window surface of the current SurfaceView and uses an offscreen
	 * pbuffer when no surface is present. The thread is run by
	 * calling guardedRun() until interrupted.
	 */
	static class GUGLThread extends Thread
	{
		private GUSurfaceView mGUSurfaceView=null;

		GL10 mGl=null;
		EGL10 mEgl=null;
		EGLDisplay mEglDisplay=null;
		EGLContext mEglContext=null;
		EGLSurface mEglSurface=null;
		EGLSurface mEglBGSurface=null;
		EGLConfig mEglConfig=null;
		boolean mGLValid=false;

		int mWidth=0;
		int mHeight=0;
		float mPixelScale=0;

		/**
		 * Set when a redraw is explicitly requested; cleared by the
		 * run loop each time it checks for drawing.
		 */
		boolean mNeedsRender=false;
		/**
		 * When RENDERMODE_CONTINUOUSLY the thread draws continuously; otherwise it draws
		 * only when a redraw is needed.
		 */
		public int mRenderMode=RENDERMODE_CONTINUOUSLY;

		/**
		 * Tasks queued to run on this thread. Tasks in
		 * mGLEventQueue are run only while the GL context is valid.
		 */
		private ArrayList<Runnable> mEventQueue=new ArrayList<Runnable>();
		private ArrayList<Runnable> mGLEventQueue=new ArrayList<Runnable>();

		/**
		 * Main loop of the thread. Each iteration waits until one of
		 * the following is available, then handles it:
		 *  a) a queued event to run,
		 *  b) pending touch or key events,
		 *  c) a needed draw (engine request through nNeedsRender(),
		 *     explicit request, size change or continuous mode).
		 */
		private void guardedRun() throws InterruptedException
		{
			setName("GLThread "+getId());
			int prevH=-1;
			while (true)
			{
				boolean doDraw=false;
				boolean hasInputsEvents=false;
				Runnable r=null;
				synchronized (this)
				{
					while (true)
					{
						// check if events queued for execution on the surface thread
						if (!mEventQueue.isEmpty())
						{
							r=mEventQueue.remove(0);
							break;
						}
						if (mGLValid)
							if (!mGLEventQueue.isEmpty())
							{
								r=mGLEventQueue.remove(0);
								break;
							}

						// whether there are pending events
						hasInputsEvents=hasInputEventsToHandle();

						// the drawing part. we issue a draw if any of the following is true
						// a) engine returned the operation is needed
						// b) an explicit request asks for redraw
						// c) the size of the frame changed since last draw
						// d) continuous render mode
						if (mEglSurface!=null)
						{
							if (GUSurfaceView.nNeedsRender()==1 || prevH!=mHeight || mNeedsRender || mRenderMode==RENDERMODE_CONTINUOUSLY)
							{
								mNeedsRender=false;
								doDraw=true;
								break;
							}
							else
								mNeedsRender=false;
						}

						if (hasInputsEvents) break;
						wait();
					}
				}

				if (r!=null)
					r.run();
				if (hasInputsEvents)
					handleInputsEvents();
				if (doDraw && mWidth>0 && mHeight>0)
				{
					// the surface to draw to is missing; set it up again
					if (mEglSurface==null)
						startUsingSurfaceView(mGUSurfaceView);

					GUNativeViews.updateSurfaces();
					GUSurfaceView.nGLRender(mWidth,mHeight,mPixelScale);
					swap();
					prevH=mHeight;

				}
			}
		}

		public boolean hasInputEventsToHandle()
		{
			if (touchEvents!=null && keyEvents!=null)
				if (touchEvents.size()!=0 || keyEvents.size()!=0)
					return true;

			return false;
		}

		public void handleInputsEvents()
		{

			// handle touch events
			if (touchEvents!=null && keyEvents!=null)
				if (touchEvents.size()!=0 || keyEvents.size()!=0)
				{
					Set<Integer> movedPointers=new TreeSet<Integer>();
					Map<Integer,Integer> pointerMovedToX=new TreeMap<Integer,Integer>();
					Map<Integer,Integer> pointerMovedToY=new TreeMap<Integer,Integer>();

					while (touchEvents.size()>0)
					{
						touchEvent t=touchEvents.get(0);
						touchEvents.remove(0);

						if (t.type==MotionEvent.ACTION_DOWN || t.type==MotionEvent.ACTION_POINTER_DOWN)
						{
							GUSurfaceView.passTouchDown((int)(t.x/mPixelScale),(int)(t.y/mPixelScale),t.pointerID);
						}
						if (t.type==MotionEvent.ACTION_UP || t.type==MotionEvent.ACTION_POINTER_UP)
						{
							if (movedPointers.contains(t.pointerID))
							{
								GUSurfaceView.passTouchMove((int)(t.x/mPixelScale),(int)(t.y/mPixelScale),t.pointerID);
								movedPointers.remove(t.pointerID);
							}
							GUSurfaceView.passTouchUp((int)(t.x/mPixelScale),(int)(t.y/mPixelScale),t.pointerID);
						}
						if (t.type==MotionEvent.ACTION_CANCEL)
						{
							GUSurfaceView.passTouchCancel();
						}
						if (t.type==MotionEvent.ACTION_MOVE)
						{
							// moves are coalesced: only the last position per pointer is passed
							movedPointers.add(t.pointerID);
							pointerMovedToX.put(t.pointerID,(int)(t.x/mPixelScale));
							pointerMovedToY.put(t.pointerID,(int)(t.y/mPixelScale));
						}

					}
					Iterator<Integer> it=movedPointers.iterator();
					while (it.hasNext())
					{
						int ptid=it.next();
						GUSurfaceView.passTouchMove(
								pointerMovedToX.get(ptid),
								pointerMovedToY.get(ptid),ptid);
					}

					while (keyEvents.size()>0)
					{
						keyEvent k=keyEvents.get(0);
						keyEvents.remove(0);

						if (k.keyboardVisibilityChange!=-1)
						{
							GUSurfaceView.passKeyboardVisibility(k.keyboardVisibilityChange);
						}
						else
							GUSurfaceView.passKeyPress(k.keyCode,k.charCode);
					}
				}
		}

		void startUsingSurfaceView(GUSurfaceView surface)
		{
			Log.d("glsupport", "startUsingsurface on thread "+Long.toString(Thread.currentThread().getId()));
			if (mGUSurfaceView!=null)
			{
				Log.d("glsupport","mGUSurfaceview non-empty");
				if (mGUSurfaceView!=surface)
					Log.d("gl","mGUSurfaceview differs from current");
			}

			mGUSurfaceView=surface;
			if ( mEgl==null)
			{
		        mEgl = (EGL10) EGLContext.getEGL();
		        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		        if (mEglDisplay == EGL10.EGL_NO_DISPLAY)
		            throw new RuntimeException("eglGetDisplay failed");

		        int[] version = new int[2];
		        if(!mEgl.eglInitialize(mEglDisplay, version))
		            throw new RuntimeException("eglInitialize failed");
		        GUGLHelper.SimpleEGLConfigChooser chooser = new GUGLHelper.SimpleEGLConfigChooser(true);
		        mEglConfig = chooser.chooseConfig(mEgl, mEglDisplay);
			}

	        /* Create EGL context */
	        if (mEglContext==null)
	        {
	        	int[] contextAttrs={
		            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
		            EGL14.EGL_NONE };
	        	mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
		        if (mEglContext == null || mEglContext == EGL10.EGL_NO_CONTEXT) {
		            mEglContext = null;
		            Log.d("gl","createContext failed!");
		            throw new RuntimeException("createContext");
		         }
	        }
	        EGLSurface eglSurface=null;
            try
            {
            	eglSurface=mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, mGUSurfaceView.getHolder(), null);
            }
            catch (IllegalArgumentException e)
            {
                Log.d("gl","eglSurface is null with error: "+e.getLocalizedMessage());
                if (mGUSurfaceView.getHolder()==null)
                	Log.d("gl","surfaceholder is null");
                eglSurface=null;
            }

            mEglSurface=eglSurface;

            if (mEglDisplay==null) Log.d("gl","mEglDisplay == null");
            if (mEglSurface==null) Log.d("gl","mEglSurface == null");
            if (mEglContext==null) Log.d("gl","mEglContext == null");

            mGLValid=false;

	        if (mEglSurface!=null)
	        {
	        	if (mEglBGSurface!=null)
	        	{
	        		mEgl.eglDestroySurface(mEglDisplay,mEglBGSurface);
	        		mEglBGSurface=null;
	        	}

		        mGLValid=mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
		        if (!mGLValid)
		        	Log.d("gl","eglMakeCurrent failed");

		        mGl=(GL10)(mEglContext.getGL());
		        mGl.glClearColor(1,1,1,1);
		        mGl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		        swap();
		        mNeedsRender=true;
	        }
		}

        public int swap() {
            if (! mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)) {
                return mEgl.eglGetError();
            }
            return EGL10.EGL_SUCCESS;
        }

		public void surfaceDestroyed()
		{
			Log.d("glsupport", "glthread surfaceDestroyed");

			boolean usePBuff=true;
			if (usePBuff)
			{
				if (mEglSurface!=null)
					mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
				mEglBGSurface = mEgl.eglCreatePbufferSurface(mEglDisplay, mEglConfig, new int[]{
		            EGL10.EGL_WIDTH, 128,
		            EGL10.EGL_HEIGHT, 128,
		            EGL10.EGL_NONE });
				mEgl.eglMakeCurrent(mEglDisplay, mEglBGSurface, mEglBGSurface, mEglContext);
			}
			else
			{
				mEglBGSurface=mEglSurface;
				mEglSurface=null;
			}
			mGUSurfaceView=null;
			mEglSurface=null;
			mWidth=0;
			mHeight=0;
		}

		public void surfaceChanged(int w,int h)
		{
			Log.d("glsupport", "glthread surfaceChanged "+Integer.toString(w)+" "+Integer.toString(h));
			mWidth=w;
			mHeight=h;

			DisplayMetrics metrics=new DisplayMetrics();
			Activity act=(Activity) mGUSurfaceView.getContext();
			act.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			mPixelScale=metrics.density;

			nGLSetupForSurfaceSize(act.getResources().getAssets(),w,h,mPixelScale);
			if (mEglSurface==null)
				startUsingSurfaceView(mGUSurfaceView);

			{
				if (mEglSurface!=null)
				{
					mGLValid=mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
			        if (!mGLValid)
			        	Log.d("gl","eglMakeCurrent failed");
			        setNeedsRender();
				}
			}
		}

		public void setNeedsRender()
		{
			synchronized (this)
			{
				mNeedsRender=true;
				notifyAll();
			}
		}

	    public void queueEvent(Runnable r) {
	        synchronized(this) {
	            mEventQueue.add(r);
	            notifyAll();
	        }
	    }

	    public void queueGLEvent(Runnable r) {
		    synchronized(this) {
	            mGLEventQueue.add(r);
	            notifyAll();
	        }
		}

		@Override
		public void run()
		{
			setName("GLThread "+getId());
			try {
	                guardedRun();
	            } catch (InterruptedException e) {
	                // fall thru and exit normally
	            }
		}

	};

};
