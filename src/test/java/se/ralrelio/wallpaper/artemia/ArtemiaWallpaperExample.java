/*
 * Plays one whole Artemia session and only prints, asserting nothing. It sets the device state
 * first, then runs the engine's lifecycle up to visible. Accelerometer readings, a touch, a tap,
 * an offset change and an operation follow, then teardown. Last, it prints the shadow's record of
 * what reached the native side. Every step runs on the main looper, which idle() moves on, so
 * timed work fires in simulated time.
 */
package se.ralrelio.wallpaper.artemia;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import se.ralrelio.android.wallpaper.ShadowEngine;
import se.ralrelio.android.wallpaper.WallpaperService;

/**
 * The start: plays the Android system's part for Artemia under Robolectric, from the wallpaper
 * list's service to its engine's teardown, and prints what the lwfa-1 stand-in received.
 * Run it with: mvn -B test -Dtest=ArtemiaWallpaperExample
 */
@RunWith(RobolectricTestRunner.class)
public class ArtemiaWallpaperExample {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The device: an accelerometer and a battery at 80 of 100, charging.
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // The broadcast is sticky, so the battery state is still there for a receiver that the
        // engine registers later, once it is visible.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));

        ArtemiaWallpaper service = Robolectric.setupService(ArtemiaWallpaper.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        ShadowEngine lwfa = Shadow.extract(engine);
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 1080, 1920);
        engine.onVisibilityChanged(true);
        // Three seconds of simulated time let posted frames and timers run before any input.
        idle(3000);

        for (int i = 0; i < 4; i++) {
            // Four readings go in 150 ms apart: x 0, 1.5, 3, 4.5 and y 9, 8, 7, 6. The timestamp
            // comes from SystemClock, which idle() moves on.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer)
                    .setTimestamp(SystemClock.elapsedRealtimeNanos())
                    .setValues(new float[] { 1.5f * i, 9.0f - i, 0.5f })
                    .build());
            idle(150);
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300f, 700f, 0);
        engine.onTouchEvent(down);
        down.recycle();
        engine.onCommand(WallpaperManager.COMMAND_TAP, 300, 700, 0, null, false);
        // The offset is halfway across with a step of 0.25, so -540 pixels is half of the 1080
        // width.
        engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, -540, 0);
        // JellyFish1 is a critter ID the engine knows; an unknown ID is only logged.
        engine.operation(new String[] { "JellyFish1" });
        idle(1000);

        // EngineTest, in the engine's package, reads this field directly; from this package
        // reflection is needed.
        java.lang.reflect.Field config = WallpaperService.Engine.class.getDeclaredField("mEglConfig");
        config.setAccessible(true);
        System.out.println("EGL config chosen: " + config.get(engine));

        // Teardown runs in the system's order before printing, so the last frame and the destroyed
        // flag are in the record.
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();

        System.out.println("resource directory: " + lwfa.resourceDir);
        for (Map.Entry<String, Integer> p : lwfa.intProperties.entrySet()) {
            // property() gives the float form, not the 16.16 integer kept in intProperties.
            System.out.println("property " + p.getKey() + " = " + lwfa.property(p.getKey()));
        }
        for (String[] event : lwfa.events) {
            System.out.println("event " + event[0] + ": " + event[1]);
        }
        for (long[] pointer : lwfa.pointerEvents) {
            // Each pointer record is {type, x, y, time}.
            System.out.println("pointer type " + pointer[0] + " at " + pointer[1] + "," + pointer[2] + " time " + pointer[3]);
        }
        System.out.println("frames rendered: " + lwfa.frames.size() + ", render method " + lwfa.renderMethod
                + ", clock frozen " + lwfa.frozen + ", render engine " + lwfa.hasRenderEngine + ", destroyed " + lwfa.destroyed);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
