/*
 * Checks what Artemia's engine sends to the native side from the device: filtered tilt, shake
 * strength, battery level and charging, time of day, critter positions, touch, and operations on
 * critters. Inputs go in through the shadow SensorManager, broadcasts and the engine's own
 * methods, and results are read back as properties and events from the ShadowEngine. setUp creates
 * the engine without calling onCreate, and show() then plays the system's calls up to a visible
 * surface.
 */
package se.ralrelio.wallpaper.artemia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import se.ralrelio.android.wallpaper.ShadowEngine;
import se.ralrelio.android.wallpaper.WallpaperService;

@RunWith(RobolectricTestRunner.class)
public class ArtemiaWallpaperTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private ArtemiaWallpaper.ArtemiaEngine engine;
    private ShadowEngine lwfa;

    @Before
    public void setUp() {
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // onCreate is left to show(), so a test can still call init on a fresh Config first.
        engine = (ArtemiaWallpaper.ArtemiaEngine) Robolectric.setupService(ArtemiaWallpaper.class).onCreateEngine();
        lwfa = Shadow.extract(engine);
    }

    /** The system's calls up to a visible engine with a surface. */
    private void show() {
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 480, 800);
        engine.onVisibilityChanged(true);
        // Runs the work already due once the engine is visible, so the first properties are there
        // when show() returns.
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void tilt(long nanos, float x, float y, float z) {
        // Timestamps are passed in nanoseconds, so the filter and the shake timing see exact gaps.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(nanos).setValues(new float[] { x, y, z }).build());
    }

    private Intent battery() {
        return new Intent(Intent.ACTION_BATTERY_CHANGED);
    }

    private float property(String name) {
        return lwfa.property(name);
    }

    @Test
    public void wallpaperListFindsArtemiaAndItsEngineIsConfigured() throws Exception {
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent(android.service.wallpaper.WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        // There is exactly one wallpaper service in the manifest. Building WallpaperInfo parses
        // its metadata, which can throw, hence the throws clause.
        assertEquals(1, found.size());
        WallpaperInfo info = new WallpaperInfo(app, found.get(0));
        assertEquals(ArtemiaWallpaper.class.getName(), info.getServiceName());

        // Config is an inner class, so it needs the engine as its enclosing instance.
        WallpaperService.Engine.Config config = engine.new Config();
        engine.init(config);
        assertEquals(WallpaperService.Engine.GL2, config.renderMethod);
        assertEquals(1000, config.minDelay);
        assertEquals(0, config.verbosity);
        show();
        // attr2. holds the critters' positions, and six of them are sent once the engine is
        // visible.
        assertEquals(6, lwfa.intProperties.keySet().stream().filter(name -> name.startsWith("attr2.")).count());
    }

    @Test
    public void tiltIsPassedFirstThenKalmanFiltered() {
        show();
        tilt(1_000_000_000L, 0f, 3f, 0f);
        // The first reading passes unfiltered: y 3 gives attr0.b 0.03, a hundredth of it.
        assertEquals(0f, property("attr0.a"), 1e-4f);
        assertEquals(0.03f, property("attr0.b"), 1e-4f);
        // The gain starts at 0.022 / 0.639 and grows as the error estimate does: 3.4%, then 6.5%.
        tilt(1_010_000_000L, -1000f, 3f, 0f);
        // attr0.a is the filtered x divided by -100: 0 + 0.0344 × (-1000 - 0) = -34.43, which
        // gives 0.3443.
        assertEquals(0.34429f, property("attr0.a"), 1e-4f);
        tilt(1_020_000_000L, -1000f, 3f, 0f);
        // The next step is -34.43 + 0.0655 × (-1000 + 34.43) = -97.67, which gives 0.9767. y stays
        // 3, so attr0.b is unchanged.
        assertEquals(0.97670f, property("attr0.a"), 1e-4f);
        assertEquals(0.03f, property("attr0.b"), 1e-4f);
    }

    @Test
    public void shakeIsSentAtMostOncePerInterval() {
        show();
        tilt(1_000_000_000L, 1f, 0f, 0f);
        // The first reading is sent at once, and attr3.c carries its x, 1.
        assertEquals(50f, property("attr3.a"), 0.01f);
        assertEquals(1f, property("attr3.c"), 0f);
        tilt(1_050_000_000L, 4f, 0f, 0f);
        // This reading comes only 50 ms later, so it is not sent and attr3.c keeps 1.
        assertEquals(1f, property("attr3.c"), 0f);
        tilt(1_200_000_000L, 3f, 0f, 0f);
        // (3 - 1)^2 / 0.2 s * 50
        assertEquals(1000f, property("attr3.a"), 0.1f);
        // The skipped 4 does not count: the change is measured from the last reading sent, x 1,
        // over the 0.2 s since then.
        assertEquals(3f, property("attr3.c"), 0f);
    }

    @Test
    public void batteryLevelAndChargingReachTheScene() {
        app.sendStickyBroadcast(battery().putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        show();
        // Sent before show as a sticky broadcast, the battery state is read when the receiver is
        // registered: 50 of 200 gives 0.25.
        assertEquals(0.25f, property("attr1.b"), 0f);
        assertEquals("PowerCharging", lwfa.events.get(lwfa.events.size() - 1)[1]);

        // A scale of 0 gives -1 instead of dividing by zero, and a missing status counts as not
        // charging.
        app.sendBroadcast(battery().putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 0));
        // A plain broadcast is delivered through the main looper, so idle(0) has to run before the
        // check.
        idle(0);
        assertEquals(-1f, property("attr1.b"), 0f);
        assertEquals("PowerNotCharging", lwfa.events.get(lwfa.events.size() - 1)[1]);
        app.sendBroadcast(battery());
        idle(0);
        assertEquals(-1f, property("attr1.b"), 0f);
        // With no extras at all the level stays -1, and the last event comes from Artemia.
        assertEquals("Artemia", lwfa.events.get(lwfa.events.size() - 1)[0]);
    }

    @Test
    public void timeOfDayIsSentAndRenewedEveryMinute() {
        show();
        Calendar now = Calendar.getInstance();
        // Hours plus minutes as a fraction of a day: 18:30 gives 18.5 / 24 = 0.771. The tolerance
        // of 1.5 minutes' worth covers a minute turning over between the two readings.
        float expected = (now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60f) / 24f;
        assertEquals(expected, property("attr1.a"), 1.5f / 1440f);
        lwfa.intProperties.remove("attr1.a");
        // Nothing is resent 59 s after show; the renewal comes at 60 s.
        idle(59_000);
        assertFalse(lwfa.intProperties.containsKey("attr1.a"));
        idle(1_000);
        assertTrue(lwfa.intProperties.containsKey("attr1.a"));
    }

    @Test
    public void crittersAdvanceEveryTickAndWrapAtTheirPeriod() {
        show();
        float ameba = property("attr2.x");
        int frames = lwfa.frames.size();
        idle(33);
        // One 33 ms tick moves the ameba by 0.033, one unit per second of ticks.
        assertEquals(ameba + 0.033f, property("attr2.x"), 1e-4f);
        assertTrue(lwfa.frames.size() > frames);
        // Shrimp2 starts at 60 of its 80: it wraps after about 606 ticks.
        assertTrue(property("attr2.z") > 60f);
        // 20.1 s more carries Shrimp2 from about 60 past 80, so it has wrapped to near 0.
        idle(20_100);
        assertTrue(property("attr2.z") < 1f);
    }

    @Test
    public void operationSpeedsUpAKnownCritterOnly() {
        show();
        float jellyFish = property("attr2.a");
        float ameba = property("attr2.x");
        assertNull(engine.operation(new String[] { "JellyFish1" }));
        engine.operation(new String[] { "Nobody" });
        idle(33);
        // JellyFish1 moves more than 0.5 in one tick against the usual 0.033. The unknown ID only
        // logs an error, and the ameba still moves 0.033.
        assertTrue(property("attr2.a") - jellyFish > 0.5f);
        assertEquals(ameba + 0.033f, property("attr2.x"), 1e-4f);
        assertTrue(ShadowLog.getLogsForTag("Artemia").stream()
                .anyMatch(item -> item.type == android.util.Log.ERROR && item.msg.equals("Unknown critter ID in operation")));
    }

    @Test
    public void touchPositionReachesTheScene() {
        show();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12.5f, 34f, 0);
        engine.onTouchEvent(down);
        // The raw coordinates arrive with 12.5 kept as is, unlike the whole numbers in pointer
        // events.
        assertEquals(12.5f, property("attr3.x"), 0f);
        assertEquals(34f, property("attr3.y"), 0f);
    }

    @Test
    public void invisibleEngineLeavesNoListenerReceiverOrTimer() {
        show();
        // The engine itself is the sensor listener; both it and the battery receiver exist only
        // while the engine is visible.
        assertTrue(sensors.hasListener(engine));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(battery()));
        engine.onVisibilityChanged(false);
        assertFalse(sensors.hasListener(engine));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(battery()));
        lwfa.intProperties.clear();
        // 61 s hidden covers a full minute with no time-of-day property sent.
        idle(61_000);
        assertTrue(lwfa.intProperties.isEmpty());
        engine.onVisibilityChanged(true);
        // Becoming visible again registers the listener again.
        assertTrue(sensors.hasListener(engine));
    }
}
