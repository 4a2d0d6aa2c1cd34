/*
 * Runs a live wallpaper whose drawing, clock and input handling live in a native library, with
 * Java managing the surface, EGL and frame timing. Each Engine creates its native instance in
 * onCreate() from a Config filled by the subclass's init(). It builds a render engine once a
 * surface exists, on Canvas for SW or on an EGL context and window surface for GL. Visibility and
 * surface callbacks start and stop a loop on the Handler where each renderFrame() reposts itself.
 * Offsets, taps, drops and touches are forwarded to the native side as fixed-point properties,
 * events and pointer events.
 */
package se.ralrelio.android.wallpaper;

import android.app.WallpaperManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public abstract class WallpaperService extends android.service.wallpaper.WallpaperService {

	private final static String LOG_TAG = "LWFA/Java:WallpaperService";

	/**
	 * Loads the native library when the service is constructed, so it is in place before any
	 * Engine native method can be called.
	 */
	public WallpaperService() {
		System.loadLibrary("lwfa-1");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(LOG_TAG, this + ".onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}

	public abstract class Engine extends android.service.wallpaper.WallpaperService.Engine {

		private final static String LOG_TAG = "LWFA/Java:Engine";

		public final static int SW = 0;
		public final static int GL1 = 1;
		public final static int GL2 = 2;

		/**
		 * Handle to the native instance: 0 until nCreate() runs in onCreate() and again after
		 * onDestroy(). The postEvent() and setProperty() methods drop their input while it is 0.
		 */
		private long mNative = 0L;

		public final Handler mHandler = new Handler();
		/**
		 * A single shared Runnable lets removeCallbacks(mRender) cancel any pending frame before a
		 * new one is posted, so at most one frame stays queued.
		 */
		public final Runnable mRender = new Runnable() { public void run() { renderFrame(); } };

		/**
		 * Framerate bookkeeping used only when logFramerate is set: time is the current uptime,
		 * btime the start of the window, frames the count in it.
		 */
		long time = 0L;
		long btime = 0L;
		long frames = 0L;

		int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		int EGL_OPENGL_ES2_BIT = 0x0004;

		/**
		 * One-element scratch buffer reused by getConfigAttrib() to receive each EGL attribute
		 * value.
		 */
		int[] mValue = new int[1];
		EGL10 mEgl;
		EGLDisplay mEglDisplay;
		EGLSurface mEglSurface;
		EGLConfig mEglConfig;
		EGLContext mEglContext;

		/**
		 * Replaced in onCreate() by Config.renderMethod; values above SW select the EGL path in
		 * createRenderEngine(), destroyRenderEngine() and renderFrame().
		 */
		int mRenderMethod = GL1;
		private boolean mVisible;
		private boolean mHasSurface;
		GL10 mGL;
		private int mWidth;
		private int mHeight;
		/**
		 * Target channel sizes that getClosestEGLConfig() scores against. Depth and stencil act as
		 * minimums, and onCreate() raises mDepthSize to 16 when a depth buffer is requested.
		 */
		int mRedSize = 5;
		int mGreenSize = 6;
		int mBlueSize = 5;
		int mAlphaSize = 0;
		int mDepthSize = 0;
		int mStencilSize = 0;
		int mBpp = 0;
		/**
		 * True only after createGL() has made the context current and set the viewport.
		 * renderFrame() needs it on the GL path, and destroyGL() does nothing without it.
		 */
		boolean mHasGL = false;
		private boolean mHasRenderEngine;

		private native long nCreate(long ptr, String res);
		private native void nDestroy(long ptr);
		private native void nFreeze(long ptr);
		private native void nUnfreeze(long ptr);
		private native void nCreateRenderEngine(long ptr, int renderMethod);
		private native void nDestroyRenderEngine(long ptr);
		private native void nSetPropertyInt(long ptr, String name, int value);
		private native void nSetPropertyString(long ptr, String name, String value);
		private native int nRender(long ptr, Canvas c, int width, int height);
		private native void nPostPointerEvent(long ptr, int type, int x, int y, long time);
		private native void nPostEvent(long ptr, String strName, String strValue);

		/**
		 * Created and handed to init() in onCreate(), which checks renderMethod and depthBuffer
		 * and sets verbosity and directory. freezeClock, minDelay and logFramerate are read later
		 * through mConfig.
		 */
		public final class Config {

			/*
			 * The rendering method to be used:
			 * (SW - software rendering, GL2 - OpenGL ES 2.0 using EGL).
			 * This parameter must be set and it must be set to one of
			 * the SW or GL2 constants.
			 */
			public int renderMethod = GL2;

			/*
			 * Iff true sets up a z-buffer when renderMethod GL2 is used.
			 */
			public boolean depthBuffer = false;

			/*
			 * The minimum number of milliseconds between two rendered frames.
			 */
			public int minDelay = 25;

			/*
			 * Iff true logs the framerate (once per second) to the log.
			 */
			public boolean logFramerate = false;

			/*
			 * The verbosity level used.  This is a convinience mechanism making it easy
			 * to debug the implementation.  The verbosity level is set to
			 * (ERROR | WARNING | INFO) by default.
			 */
			public int verbosity = Log.ERROR | Log.WARNING | Log.INFO;

			/*
			 * The directory within the APK assets containing the resources required to run this
			 * implementation.
			 */
			public String directory = "";

			/*
			 * If true the internal clock is stopped when the engine is invisible and
			 * started again when the engine becomes visible.
			 */
			public boolean freezeClock = true;

		}

		/**
		 * Returns 0 when the query fails, so a missing attribute scores as size 0 in
		 * getClosestEGLConfig().
		 */
		private final int getConfigAttrib(EGLConfig config, int attrib) {
			if (mEgl.eglGetConfigAttrib(mEglDisplay, config, attrib, mValue)) {
				return mValue[0];
			}
			return 0;
		}

		/**
		 * Configs with less depth or stencil than required are skipped, and the rest are scored by
		 * the summed absolute RGBA difference from the targets. Against 5/6/5/0, an 8/8/8/8 config
		 * scores 3+2+3+8 = 16 and a 5/6/5/0 config scores 0. Ties keep the earlier config. The
		 * result is null if every config is skipped.
		 */
		private final EGLConfig getClosestEGLConfig(EGLConfig[] configs) {
			// Try to find the best matching configuration.
			int bestScoreSoFar = 1000;
			EGLConfig bestConfigSoFar = null;
			EGLConfig current = null;
			int currentScore = 0;
			int diffRedSize;
			int diffGreenSize;
			int diffBlueSize;
			int diffAlphaSize;
			int xRedSize;
			int xGreenSize;
			int xBlueSize;
			int xAlphaSize;
			int xDepthSize;
			int xStencilSize;
			for (int i = 0; i < configs.length; i++) {
				current = configs[i];
				xDepthSize = getConfigAttrib(current, EGL10.EGL_DEPTH_SIZE);
				xStencilSize = getConfigAttrib(current, EGL10.EGL_STENCIL_SIZE);
				if ((xDepthSize >= mDepthSize) && (xStencilSize >= mStencilSize)) {
					xRedSize = getConfigAttrib(current, EGL10.EGL_RED_SIZE);
					xGreenSize = getConfigAttrib(current, EGL10.EGL_GREEN_SIZE);
					xBlueSize = getConfigAttrib(current, EGL10.EGL_BLUE_SIZE);
					xAlphaSize = getConfigAttrib(current, EGL10.EGL_ALPHA_SIZE);
					diffRedSize = Math.abs(xRedSize - mRedSize);
					diffGreenSize = Math.abs(xGreenSize - mGreenSize);
					diffBlueSize = Math.abs(xBlueSize - mBlueSize);
					diffAlphaSize = Math.abs(xAlphaSize - mAlphaSize);

					currentScore = diffRedSize + diffGreenSize + diffBlueSize + diffAlphaSize;

					if (currentScore < bestScoreSoFar) {
						bestScoreSoFar = currentScore;
						bestConfigSoFar = current;
						Log.d(LOG_TAG, "getClosestEGLConfig() - Using RGBA_" + xRedSize + xGreenSize + xBlueSize + xAlphaSize + " D" + xDepthSize + " S" + xStencilSize);
					}
				}
			}

			return bestConfigSoFar;
		}

		/**
		 * Does nothing once mHasGL is true. Early returns on context or surface errors leave
		 * mHasGL false, which createRenderEngine() checks.
		 */
		final void createGL() {
			Log.d(LOG_TAG, this + ".createGL()");
			if (!mHasGL) {
				int[] configAttribs = {
						EGL10.EGL_RED_SIZE, 4,
						EGL10.EGL_GREEN_SIZE, 4,
						EGL10.EGL_BLUE_SIZE, 4,
						EGL10.EGL_NONE
				};

				// For GL2 the colour minimums are replaced by a single ES2 renderable-type
				// requirement, and the rest of the array becomes terminators.
				if (this.mRenderMethod == GL2) {
					configAttribs[0] = EGL10.EGL_RENDERABLE_TYPE;
					configAttribs[1] = EGL_OPENGL_ES2_BIT;
					configAttribs[2] = EGL10.EGL_NONE;
					configAttribs[3] = EGL10.EGL_NONE;
					configAttribs[4] = EGL10.EGL_NONE;
					configAttribs[5] = EGL10.EGL_NONE;
				}

				mEgl = (EGL10) EGLContext.getEGL();

				// Get Display
				if (mEglDisplay == null) mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

				// We can now initialize EGL for that display
				int[] version = new int[2];
				mEgl.eglInitialize(mEglDisplay, version);

				int[] num_config = new int[1];
				// The first call passes a null array to learn only the count, and the second call
				// fills an array of that size.
				mEgl.eglChooseConfig(mEglDisplay, configAttribs, null, 0, num_config);
				int numConfigs = num_config[0];

				// Having no config at all is fatal and is thrown rather than returned.
				if (numConfigs < 1) {
					Log.e(LOG_TAG, "No valid EGL-configurations returned by eglChooseConfig().");
					throw new RuntimeException();
				}

				EGLConfig[] configs = new EGLConfig[numConfigs];
				mEgl.eglChooseConfig(mEglDisplay, configAttribs, configs, numConfigs, num_config);
				this.mEglConfig = getClosestEGLConfig(configs);

				if (mEglConfig == null) {
					Log.e(LOG_TAG, "No matching EGL-configuration returned by eglChooseConfig().");
					throw new RuntimeException();
				}

				// An existing context is kept, so only the window surface is rebuilt on a repeated
				// call.
				if (mEglContext == null || mEglContext == EGL10.EGL_NO_CONTEXT) {
					if (mRenderMethod == GL2) {
						int[] contextAttribs = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
						mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs);
					}
					else {
						mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, null);
					}

					int e = mEgl.eglGetError();

					if (mEglContext == null || e != EGL10.EGL_SUCCESS) {
						Log.e(LOG_TAG, "eglCreateContext() failed: " + Integer.toHexString(e));
						return;
					}
				}

				// Re-create surface
				if (mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE) {
					mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
				}

				this.mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, this.getSurfaceHolder(), null);
				int e = mEgl.eglGetError();

				if (mEglSurface == null || e != EGL10.EGL_SUCCESS) {
					Log.e(LOG_TAG, "eglCreateWindowSurface() failed: " + Integer.toHexString(e));
					return;
				}

				// Bind EGL context to the created surface
				if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
					Log.e(LOG_TAG, "eglMakeCurrent() failed: " + Integer.toHexString(mEgl.eglGetError()));
				}
				else {
					this.mGL = (GL10) mEglContext.getGL();
					if ((e = mEgl.eglGetError()) != EGL10.EGL_SUCCESS) {
						Log.e(LOG_TAG, "getGL() failed: " + Integer.toHexString(e));
					}
					else {
						// The viewport uses the size saved by onSurfaceChanged(), so that callback
						// must run first.
						this.mGL.glViewport(0, 0, this.mWidth, this.mHeight);
						this.mHasGL = true;
				    }
				}
			}
		}

		/**
		 * Unbinds the context before destroying the surface, then the context, then terminates the
		 * display. It clears each field so a later createGL() starts from scratch.
		 */
		private final void destroyGL() {
			Log.d(LOG_TAG, this + ".destroyGL()");
			if (this.mHasGL) {
				if (this.mEglSurface != null && this.mEglSurface != EGL10.EGL_NO_SURFACE) {
					mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
					mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
					this.mEglSurface = null;
				}

				if (mEglContext != null) {
					mEgl.eglDestroyContext(mEglDisplay, mEglContext);
					this.mEglContext = null;
				}

				if (mEglDisplay != null) {
					mEgl.eglTerminate(mEglDisplay);
					this.mEglDisplay = null;
				}

				this.mHasGL = false;
			}
		}

		/**
		 * Values above SW (GL1 or GL2) need EGL first. The native render engine is created at most
		 * once until destroyRenderEngine() clears mHasRenderEngine.
		 */
		private final void createRenderEngine() {
			Log.d(LOG_TAG, this + ".createRenderEngine()");
			if (this.mRenderMethod > SW) {
				this.createGL();
				if (!this.mHasGL) {
					// createGL() failed; release whatever it managed to set up.
					this.mHasGL = true;
					this.destroyGL();
				}
			}

			if (!this.mHasRenderEngine) {
				Log.d(LOG_TAG, this + ".createRenderEngine()" + " - nCreateRenderEngine()");
				nCreateRenderEngine(mNative, this.mRenderMethod);
				this.mHasRenderEngine = true;
			}

		}

		/**
		 * Draws one last frame while the surface still exists, then cancels any frame that frame
		 * queued, before tearing down native and EGL state.
		 */
		private final void destroyRenderEngine() {
			Log.d(LOG_TAG, this + ".destroyRenderEngine()");
			if (this.mHasRenderEngine) {
				this.renderFrame();
				mHandler.removeCallbacks(this.mRender);
				nDestroyRenderEngine(mNative);
				this.mHasRenderEngine = false;
			}
			if (this.mRenderMethod > SW) {
				this.destroyGL();
			}
		}

		public Engine() {
			super();
		}

		@Override
		public final void onCreate(SurfaceHolder surfaceHolder) {
			Log.d(LOG_TAG, this + ".onCreate()");

			super.onCreate(surfaceHolder);

			// Runs on the outer service; the engine keeps the service reference implicitly as an
			// inner class.
			WallpaperService.this.startForeground(0, null);

			Config config = new Config();
			this.mConfig = config;
			init(config);

			if (config.logFramerate) {
				// FPS lines are written through Log.i(), so INFO is forced on whenever framerate
				// logging is requested.
				config.verbosity |= Log.INFO;
			}

			Log.setVerbosity(config.verbosity);

			String dir = "apk://assets/" + config.directory;

			// Point the resource directory into the assets of the APK file,
			// dropping the "apk://" scheme.
			try
			{
				ApplicationInfo appInfo = WallpaperService.this.getPackageManager().getApplicationInfo(WallpaperService.this.getPackageName(), PackageManager.GET_META_DATA);
				config.directory = appInfo.sourceDir + ":" + dir.substring(6);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Log.e(LOG_TAG, "PackageManager.NameNotFoundException, can't set the resource dir");
				throw new RuntimeException("Can't set resource directory");
			}

			setTouchEventsEnabled(true);

			surfaceHolder.setSizeFromLayout();

			// Only SW and GL2 are accepted here; GL1 and any other value throw.
			switch(config.renderMethod) {
			case SW:
			case GL2:
				if (config.depthBuffer) {
					mDepthSize = 16;
				}
				this.mRenderMethod = mConfig.renderMethod;
				// nCreate() receives the current handle, still 0 here, and the resolved resource
				// path.
				mNative = nCreate(mNative, config.directory);
				break;
			default:
				Log.e(LOG_TAG, "renderMethod is not valid. Must be set to 0 (SW) or 2 (GL2) in init()");
				throw new RuntimeException("renderMethod is not initialized properly");
			}
		}

		@Override
		public final void onDestroy() {
			Log.d(LOG_TAG, this + ".onDestroy()");
			// Pending frames are cancelled first, so none runs after the native instance is
			// destroyed and mNative reset to 0.
			mHandler.removeCallbacks(mRender);
			this.destroyRenderEngine();
			nDestroy(mNative);
			mNative = 0L;

			WallpaperService.this.stopForeground(false);

			super.onDestroy();
		}

		@Override
		public final void onVisibilityChanged(boolean visible) {
			Log.d(LOG_TAG, this + ".onVisibilityChanged(" + visible + ")");
			this.mVisible = visible;
			// The native clock is unfrozen before the first frame. The render engine is only built
			// when a surface already exists; otherwise onSurfaceChanged() builds it.
			if (mVisible) {
				start();
				if (mConfig.freezeClock) nUnfreeze(mNative);
				if (this.mHasSurface) {
					createRenderEngine();
					mHandler.removeCallbacks(mRender);
					// The first frame is posted 5 ms out, and each frame schedules the next.
					mHandler.postDelayed(mRender, 5);
				}
			} else {
				// No frame is removed here; the loop ends because renderFrame() reposts only while
				// mVisible is true.
				if (mConfig.freezeClock) nFreeze(mNative);
				this.stop();
			}
		}

		@Override
		public final void onSurfaceChanged(SurfaceHolder surfaceHolder,
				int format, int width, int height) {
			Log.d(LOG_TAG, this + ".onSurfaceChanged(" + surfaceHolder + ", " + format + ", " + width + ", " + height + ")");
			super.onSurfaceChanged(surfaceHolder, format, width, height);

			this.mWidth = width;
			this.mHeight = height;

			// Sizes reach the native side as 16.16 fixed point through setProperty(String, int).
			setProperty("display.width", this.mWidth);
			setProperty("display.height", this.mHeight);

			createRenderEngine();
			if (mVisible) {
				mHandler.removeCallbacks(mRender);
				mHandler.postDelayed(mRender, 5);
			}
			// Set last; renderFrame() checks it, so the frames posted above only draw once it is
			// true.
			this.mHasSurface = true;
		}

		@Override
		public final void onSurfaceCreated(SurfaceHolder surfaceHolder) {
			Log.d(LOG_TAG, this + ".onSurfaceCreated(" + surfaceHolder + ")");
			super.onSurfaceCreated(surfaceHolder);
			// Blocks this callback, polling every millisecond, until the holder reports a non-null
			// Surface.
			while (surfaceHolder.getSurface() == null) {
				SystemClock.sleep(1);
			}
		}

		@Override
		public final void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
			Log.d(LOG_TAG, this + ".onSurfaceDestroyed(" + surfaceHolder + ")");
			// Cleared before destroyRenderEngine() so the final frame it draws does not reschedule
			// itself.
			this.mVisible = false;
			mHandler.removeCallbacks(mRender);
			this.destroyRenderEngine();
			// Cleared after the last frame, so a later onVisibilityChanged(true) waits for
			// onSurfaceChanged() before it renders again.
			this.mHasSurface = false;
			super.onSurfaceDestroyed(surfaceHolder);
		}

		/**
		 * Draws only with a surface, and on the GL path only once EGL is ready. The native
		 * renderer returns the wanted delay in milliseconds until the next frame.
		 */
		final void renderFrame() {
			if (this.mHasSurface && (this.mRenderMethod <= SW || this.mHasGL)) {
				if (mConfig.logFramerate) {
					time = SystemClock.uptimeMillis();
					// Frames are counted over windows longer than a second. For example, 50 frames
					// in 1250 ms logs 50 / 1.25 = 40.
					if (time - btime > 1000) {
						Log.i(LOG_TAG, "FPS - " + ((float) frames) / (((float)(time - btime)) / 1000.0));
						btime = time;
						frames = 0;
					}
					frames++;
				}
				int delay = 0;
				this.preRun();
				if (this.mRenderMethod == SW) {
					SurfaceHolder sh = this.getSurfaceHolder();
					Canvas c = null;
					try {
						// lockCanvas() can return null, in which case nothing is drawn and delay
						// stays 0; the canvas is posted back only if it was locked.
						c = sh.lockCanvas();
					    if (c != null)
					    	delay = nRender(mNative, c, this.mWidth, this.mHeight);
					} finally {
						if (c != null) sh.unlockCanvasAndPost(c);
						c = null;
					}
				}
				else {
					// The context is made current on every frame before native drawing, and
					// buffers are swapped after it.
					mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
					delay = nRender(mNative, null, this.mWidth, this.mHeight);
					mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
					if (this.mDepthSize > 0) {
						// Clears depth after the swap so the next frame starts with an empty
						// z-buffer.
						mGL.glClear(GL10.GL_DEPTH_BUFFER_BIT);
					}
				}
				// Enforces the frame spacing: with a native delay of 10 and minDelay 25, the next
				// frame comes 25 ms later.
				if (delay < this.mConfig.minDelay) delay = this.mConfig.minDelay;
				this.postRun();
				mHandler.removeCallbacks(mRender);
				if (mVisible) {
					mHandler.postDelayed(mRender, delay);
				}
			}
		}

		@Override
		public final void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			Log.d(LOG_TAG, this + ".onOffsetChanged(" + xOffset + " " + yOffset + " " + xOffsetStep + " " + yOffsetStep + " " + xPixelOffset + " " + yPixelOffset + ")");
			// The subclass hook runs before the native side gets the values. Float offsets become
			// fixed point, so 0.25 is sent as 16384.
			offsetsChanged(xOffset,yOffset,xOffsetStep,yOffsetStep,
					xPixelOffset,yPixelOffset);
			setProperty("offset.xOffset", xOffset);
			setProperty("offset.yOffset", yOffset);
			setProperty("offset.xStep", xOffsetStep);
			setProperty("offset.yStep", yOffsetStep);
			setProperty("offset.xPixels", xPixelOffset);
			setProperty("offset.yPixels", yPixelOffset);
		}

		@Override
		public final Bundle onCommand(String action, int x, int y, int z,
				Bundle extras, boolean resultRequested) {
			Log.d(LOG_TAG, this + ".onCommand(" + action + ", " + x + ", " + y + ", " + z + ", " + extras + ", " + resultRequested + ")");
			Bundle ret = null;
			// Coordinates are stored as properties before the event is posted, so the native
			// handler can read them. Tap and drop return null, and other commands go to the
			// framework.
			if (action.contentEquals(WallpaperManager.COMMAND_TAP)) {
				setProperty("tap.x", x);
				setProperty("tap.y", y);
				postEvent("WallpaperService", "TAP");
			} else if (action.contentEquals(WallpaperManager.COMMAND_DROP)) {
				setProperty("drop.x", x);
				setProperty("drop.y", y);
				postEvent("WallpaperService", "DROP");
			} else {
				ret = super.onCommand(action, x, y, z, extras, resultRequested);
			}

			return ret;
		}

		@Override
		public final void onTouchEvent(MotionEvent event) {
			Log.d(LOG_TAG, this + ".onTouchEvent(" + event + ")");
			super.onTouchEvent(event);
			touchEvent(event);
			// Type 1 marks a pressed pointer (down or move), and type 0 covers every other action.
			// Coordinates are truncated to whole pixels.
			if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
				nPostPointerEvent(mNative,1,(int)event.getX(),
						(int)event.getY(), event.getEventTime());
			} else {
				nPostPointerEvent(mNative,0,(int)event.getX(),
						(int)event.getY(), event.getEventTime());
			}
		}

		public final void postEvent(String strName, String strValue) {
			if (mNative != 0) {
				nPostEvent(mNative, strName, strValue);
			}
			else {
				Log.d(LOG_TAG, this + ".postEvent() - mNative is null. Event discarded.");
			}
		}

		public final void setProperty(String name, int value) {
			if (mNative != 0) {
				// Integers are sent as 16.16 fixed point: 480 becomes 480 << 16 = 31457280.
				nSetPropertyInt(mNative, name, value << 16);
			}
			else {
				Log.d(LOG_TAG, this + ".setProperty() - mNative is null. Property ignored.");
			}
		}

		public final void setProperty(String name, float value) {
			if (mNative != 0) {
				// Floats are scaled by 65536 and truncated: 0.5 becomes 32768.
				nSetPropertyInt(mNative, name, (int) (value * (1 << 16)));
			}
			else {
				Log.d(LOG_TAG, this + ".setProperty() - mNative is null. Property ignored.");
			}
		}

		public final void setProperty(String name, String value) {
			if (mNative != 0) {
				nSetPropertyString(mNative, name, value);
			}
			else {
				Log.d(LOG_TAG, this + ".setProperty() - mNative is null. Property ignored.");
			}
		}

		/**
		 * Replaces any pending delayed frame with one at the front of the queue. It does nothing
		 * while invisible.
		 */
		public final void requestRenderFrame() {
			if (mVisible) {
				mHandler.removeCallbacks(mRender);
				mHandler.post(mRender);
			}
		}

		/**
		 * Returns the current surface width.
		 */
		public final int getWidth() { return this.mWidth; }

		/**
		 * Returns the current surface height.
		 */
		public final int getHeight() { return this.mHeight; }

		/**
		 * Returns a handle to the underlying native core.
		 */
		public final long getCsCore() { return nGetCore(mNative); }

		private native long nGetCore(long ptr);

		/**
		 * Called once from onCreate() before the Config is read; the subclass sets render method,
		 * directory and options here.
		 */
		public void init(Config config) { }

		/**
		 * Called on each change to visible, before the clock is unfrozen.
		 */
		public void start() { }

		/**
		 * Called on each change to invisible, after the clock is frozen.
		 */
		public void stop() { }

		/**
		 * Called with each touch before the native pointer event is posted.
		 */
		public void touchEvent(MotionEvent event) { }

		/**
		 * Called before the offsets are forwarded as properties.
		 */
		public void offsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) { }

		/**
		 * Called before each frame is drawn, and postRun() after the delay is clamped.
		 */
		public void preRun() { }

		public void postRun() { }

		public String operation(String[] arg) { return null; }

		/**
		 * Set in onCreate(); the visibility and frame methods read it.
		 */
		private Config mConfig;
	}
}
