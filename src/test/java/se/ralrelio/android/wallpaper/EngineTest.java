/*
 * Drives the wallpaper Engine under Robolectric with either Artemia's service or LibraryWallpaper,
 * whose render settings each test picks through static fields. Each test makes the system's calls
 * itself: create() builds the engine and runs onCreate, show() gives it a sized surface and makes
 * it visible, and idle() moves the main looper's clock so that posted frames run. What reaches the
 * native side is read back from the ShadowEngine taken from the engine. The EGL objects are read
 * from the engine's fields and cast to EGLContext's Context and Surface classes to get their
 * counters.
 */
package se.ralrelio.android.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import se.ralrelio.wallpaper.artemia.ArtemiaWallpaper;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	/** A library caller's wallpaper, for the settings that Artemia doesn't use. */
	public static class LibraryWallpaper extends WallpaperService {
		/**
		 * These are static because Robolectric.setupService builds the service itself and takes no
		 * arguments for it; library() sets all three before each setup, so a value left by an
		 * earlier test is always overwritten.
		 */
		static int renderMethod;
		static boolean depthBuffer;
		static boolean logFramerate;

		@Override
		public Engine onCreateEngine() {
			return new Engine() {
				@Override
				public void init(Config config) {
					config.renderMethod = renderMethod;
					config.depthBuffer = depthBuffer;
					config.logFramerate = logFramerate;
					// renderLoopRepostsAfterMinDelayUntilInvisible depends on this value: the
					// frame count changes between 104 and 105 ms after show, when the frame
					// reposted with this 100 ms delay falls due.
					config.minDelay = 100;
					// logFramerateLogsFpsAtInfoEvenWithVerbosityNone needs NONE here, so its FPS
					// line has to get through regardless of verbosity.
					config.verbosity = Log.NONE;
				}
			};
		}
	}

	private WallpaperService.Engine engine;
	private ShadowEngine lwfa;
	private SurfaceHolder holder;

	private void create(WallpaperService service) {
		engine = (WallpaperService.Engine) service.onCreateEngine();
		// The shadow is taken before onCreate so a test can still read it when onCreate throws, as
		// renderMethodOtherThanSwOrGl2IsRefused does; otherwise lwfa would still be null there.
		lwfa = Shadow.extract(engine);
		holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
	}

	private void artemia() {
		Context app = RuntimeEnvironment.getApplication();
		// The accelerometer is registered before the service is set up, so one exists whenever
		// Artemia's engine asks the SensorManager for it.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		create(Robolectric.setupService(ArtemiaWallpaper.class));
	}

	private void library(int renderMethod, boolean depthBuffer, boolean logFramerate) {
		LibraryWallpaper.renderMethod = renderMethod;
		LibraryWallpaper.depthBuffer = depthBuffer;
		LibraryWallpaper.logFramerate = logFramerate;
		create(Robolectric.setupService(LibraryWallpaper.class));
	}

	private void show(int width, int height) {
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGB_565, width, height);
		engine.onVisibilityChanged(true);
	}

	private static void idle(long millis) {
		// Runs every main-looper task that falls due within the next millis of simulated time, so
		// frames and timers fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void touch(int action, float x, float y) {
		// downTime is 0 and eventTime is 40; the 40 comes back as the last element of each pointer
		// event. The event goes back to the pool once onTouchEvent returns.
		MotionEvent event = MotionEvent.obtain(0, 40, action, x, y, 0);
		engine.onTouchEvent(event);
		event.recycle();
	}

	@Test
	public void onCreatePointsNativeEngineIntoApkAssets() {
		// Verbosity is set to something else first, so the NONE asserted below can only come from
		// the engine's config being applied during creation.
		Log.setVerbosity(Log.ERROR);
		artemia();
		// resourceDir is the APK path from sourceDir with ":assets/" appended.
		assertEquals(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir + ":assets/", lwfa.resourceDir);
		assertTrue(lwfa.handle != 0);
		assertEquals(Log.NONE, Log.mVerbosity);
	}

	@Test
	public void renderMethodOtherThanSwOrGl2IsRefused() {
		try {
			// GL1 makes creation throw before the native engine gets a resource directory, so
			// resourceDir is still null.
			library(WallpaperService.Engine.GL1, false, false);
			fail();
		} catch (RuntimeException expected) {
			assertNull(lwfa.resourceDir);
		}
	}

	@Test
	public void surfaceChangedSendsSizeAndSetsUpGl() {
		artemia();
		show(720, 1280);
		assertEquals(720f, lwfa.property("display.width"), 0f);
		assertEquals(1280f, lwfa.property("display.height"), 0f);
		assertTrue(lwfa.hasRenderEngine);
		assertEquals(WallpaperService.Engine.GL2, lwfa.renderMethod);
		// The string gives the red, green, blue and alpha sizes, then depth and stencil. 5650 with
		// no depth is the only GL2-capable row of the table that has no depth buffer.
		assertEquals("RGBA_5650 D0 S0", engine.mEglConfig.toString());
		EGLContext.Context context = (EGLContext.Context) engine.mEglContext;
		assertEquals(2, context.clientVersion);
		assertArrayEquals(new int[] { 0, 0, 720, 1280 }, context.viewport);
	}

	@Test
	public void depthBufferAsksForDepthAndClearsItEachFrame() {
		library(WallpaperService.Engine.GL2, true, false);
		show(100, 100);
		idle(5);
		// With depthBuffer the config has 16 depth bits, not the 8 or 24 that other rows also
		// offer. The one frame drawn in 5 ms clears depth once.
		assertEquals("RGBA_5650 D16 S0", engine.mEglConfig.toString());
		assertEquals(1, ((EGLContext.Context) engine.mEglContext).depthClears);
	}

	@Test
	public void renderLoopRepostsAfterMinDelayUntilInvisible() {
		library(WallpaperService.Engine.GL2, false, false);
		show(100, 100);
		assertFalse(lwfa.frozen);
		idle(5);
		// A GL2 frame records false, while the software test below records true.
		assertEquals(List.of(false), lwfa.frames);
		idle(99);
		assertEquals(1, lwfa.frames.size());
		idle(1);
		assertEquals(2, lwfa.frames.size());
		// Each GL frame swaps the EGL surface once, and without depthBuffer nothing clears depth.
		assertEquals(2, ((EGLContext.Surface) engine.mEglSurface).swaps);
		assertEquals(0, ((EGLContext.Context) engine.mEglContext).depthClears);

		// requestRenderFrame runs a frame without waiting for the delay, and idle() with no time
		// given runs only what is already due.
		engine.requestRenderFrame();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, lwfa.frames.size());

		// The frame already pending still runs, and posts no other.
		engine.onVisibilityChanged(false);
		assertTrue(lwfa.frozen);
		// Even over 1000 ms, only the one pending frame runs, which makes four.
		idle(1000);
		assertEquals(4, lwfa.frames.size());
	}

	@Test
	public void softwareRenderingDrawsOnTheHoldersCanvas() {
		library(WallpaperService.Engine.SW, false, false);
		// The system allows drawing once it has laid the surface out.
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		show(100, 100);
		idle(5);
		assertEquals(List.of(true), lwfa.frames);
		// Software rendering creates no EGL context.
		assertNull(engine.mEglContext);
	}

	@Test
	public void logFramerateLogsFpsAtInfoEvenWithVerbosityNone() {
		library(WallpaperService.Engine.GL2, false, true);
		show(100, 100);
		// 1.5 s gives more than a second of frames to count before the FPS line is looked for.
		idle(1500);
		assertTrue(ShadowLog.getLogsForTag("LWFA/Java:Engine").stream()
				.anyMatch(item -> item.type == android.util.Log.INFO && item.msg.startsWith("FPS - ")));
	}

	@Test
	public void inputReachesNativeSideAsPointerEventsPropertiesAndEvents() {
		artemia();
		touch(MotionEvent.ACTION_DOWN, 10.7f, 20f);
		touch(MotionEvent.ACTION_MOVE, 11f, 21f);
		touch(MotionEvent.ACTION_UP, 12f, 22f);
		// Each pointer event is {type, x, y, time}. DOWN gives type 1, x 10.7 cut to 10, y 20 and
		// eventTime 40; MOVE is also type 1 and UP is type 0.
		assertArrayEquals(new long[] { 1, 10, 20, 40 }, lwfa.pointerEvents.get(0));
		assertEquals(1, lwfa.pointerEvents.get(1)[0]);
		assertEquals(0, lwfa.pointerEvents.get(2)[0]);

		engine.onOffsetsChanged(0.5f, 0.25f, 0.5f, 0.125f, -100, 3);
		assertEquals(0.5f, lwfa.property("offset.xOffset"), 0f);
		assertEquals(0.25f, lwfa.property("offset.yOffset"), 0f);
		assertEquals(0.5f, lwfa.property("offset.xStep"), 0f);
		assertEquals(0.125f, lwfa.property("offset.yStep"), 0f);
		assertEquals(-100f, lwfa.property("offset.xPixels"), 0f);
		assertEquals(3f, lwfa.property("offset.yPixels"), 0f);

		// TAP returns null. TAP and DROP store their x and y and post an event from
		// WallpaperService, while SECONDARY_TAP leaves no trace.
		assertNull(engine.onCommand(WallpaperManager.COMMAND_TAP, 5, 6, 0, null, false));
		engine.onCommand(WallpaperManager.COMMAND_DROP, 7, 8, 0, null, false);
		engine.onCommand(WallpaperManager.COMMAND_SECONDARY_TAP, 9, 9, 0, null, false);
		assertEquals(5f, lwfa.property("tap.x"), 0f);
		assertEquals(6f, lwfa.property("tap.y"), 0f);
		assertEquals(7f, lwfa.property("drop.x"), 0f);
		assertEquals(8f, lwfa.property("drop.y"), 0f);
		List<String> events = new ArrayList<>();
		lwfa.events.forEach(event -> events.add(event[0] + ":" + event[1]));
		assertEquals(List.of("WallpaperService:TAP", "WallpaperService:DROP"), events);
	}

	@Test
	public void propertiesAndEventsPassOnlyWhileNativeEngineExists() {
		// The service here is not set up by Robolectric and onCreate is not called, so there is no
		// native engine yet and both calls are dropped.
		engine = (WallpaperService.Engine) new ArtemiaWallpaper().onCreateEngine();
		lwfa = Shadow.extract(engine);
		engine.setProperty("early", 1);
		engine.postEvent("early", "x");
		assertTrue(lwfa.intProperties.isEmpty() && lwfa.events.isEmpty());

		// artemia() replaces engine and lwfa with a created pair, so the checks below read the new
		// shadow.
		artemia();
		engine.setProperty("int", 3);
		engine.setProperty("float", -0.5f);
		engine.setProperty("string", "s");
		engine.postEvent("name", "value");
		// Numbers are kept as 16.16 fixed point: 3 × 65536 = 196608 and -0.5 × 65536 = -32768.
		// Strings are kept as they are.
		assertEquals(196608, (int) lwfa.intProperties.get("int"));
		assertEquals(-32768, (int) lwfa.intProperties.get("float"));
		assertEquals("s", lwfa.stringProperties.get("string"));
		assertArrayEquals(new String[] { "name", "value" }, lwfa.events.get(0));

		// After onDestroy, all three setProperty forms and postEvent are dropped, so only the
		// earlier event remains.
		engine.onDestroy();
		engine.setProperty("late", 1);
		engine.setProperty("late", 1f);
		engine.setProperty("late", "s");
		engine.postEvent("late", "x");
		assertFalse(lwfa.intProperties.containsKey("late") || lwfa.stringProperties.containsKey("late"));
		assertEquals(1, lwfa.events.size());
	}

	@Test
	public void teardownDrawsLastFrameAndReleasesEverything() {
		artemia();
		show(100, 100);
		idle(5);
		int frames = lwfa.frames.size();
		EGLContext.Surface surface = (EGLContext.Surface) engine.mEglSurface;
		EGLContext.Context context = (EGLContext.Context) engine.mEglContext;
		// Hiding and then destroying the surface draws exactly one more frame. It then drops the
		// render engine and destroys the EGL surface and context.
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(holder);
		assertEquals(frames + 1, lwfa.frames.size());
		assertFalse(lwfa.hasRenderEngine);
		assertTrue(surface.destroyed && context.destroyed);
		// When the engine is visible again without a surface, no frame is drawn and no EGL surface
		// is made. The native engine lives until onDestroy.
		engine.onVisibilityChanged(true);
		idle(50);
		assertEquals(frames + 1, lwfa.frames.size());
		assertFalse(lwfa.hasRenderEngine);
		assertNull(engine.mEglSurface);
		assertFalse(lwfa.destroyed);
		engine.onDestroy();
		assertTrue(lwfa.destroyed);
	}

	@Test
	public void logPassesOnlyLevelsInTheMask() {
		// Verbosity is a bit mask, not a level threshold: w and v are dropped, while e, i and d,
		// each in the mask, pass.
		Log.setVerbosity(Log.ERROR | Log.INFO | Log.DEBUG);
		Log.e("T", "e");
		Log.w("T", "w");
		Log.i("T", "i");
		Log.v("T", "v");
		Log.d("T", "d");
		List<String> passed = new ArrayList<>();
		ShadowLog.getLogsForTag("T").forEach(item -> passed.add(item.msg));
		assertEquals(List.of("e", "i", "d"), passed);
	}
}
