/*
 * Turns device state into named float properties that a live wallpaper engine reads, via
 * setProperty. The inputs are accelerometer tilt smoothed by a scalar Kalman filter, shake
 * strength, touch position, battery level and charging state, the fraction of the day elapsed, and
 * per-critter animation positions. start() registers the accelerometer listener and the battery
 * receiver, then runs two handler tasks that reschedule themselves; stop() removes all of them.
 * The animation task steps every critter registered in init(), and operation() restarts a short
 * speed-up burst for one critter.
 */
package se.ralrelio.wallpaper.artemia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.util.Log;
import android.view.MotionEvent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import se.ralrelio.android.wallpaper.WallpaperService;

public class ArtemiaWallpaper extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new ArtemiaEngine();
    }

    public class ArtemiaEngine extends Engine implements SensorEventListener {
        public static final String TAG = "Artemia";
        /**
         * Per-critter animation clock: currentAnimPos loops from 0 to animTimeWrap and is
         * published under attribute, while animSpeedFactor scales how fast it advances.
         */
        private class CritterData {
            public CritterData(float startPos, String attr, float animTime) {
                currentAnimPos = startPos;
                attribute = attr;
                animTimeWrap = animTime;
            }

            /**
             * Starts true with speedUpAnimStartTime at 0, so the first tick sees a huge elapsed
             * time and sets animSpeedFactor from its default 0 to 1 without playing a burst.
             */
            public boolean playSpeedUpAnimation = true;
            public String attribute;
            public float currentAnimPos;
            public float animTimeWrap;

            public float animSpeedFactor;
            public long speedUpAnimStartTime;
        }

        private static final int ANIMATION_DELAY_MS = 33;
        private float mShakeLastX = 0.0f, mShakeLastY = 0.0f, mShakeLastZ = 0.0f;
        private long mShakeLastTimestamp = 0;
        private final int ShakeIntervalMS = 100;

        /**
         * Keyed by the critter IDs that operation() receives in args[0].
         */
        HashMap<String, CritterData> mCritterDataMap = new HashMap<String, CritterData>();

        BroadcastReceiver mBatteryLevelReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                float normalizedBatteryLevel = -1.0f;

                // Guard against missing or invalid extras.
                if (level >= 0 && scale > 0) {
                    // For example, level 45 and scale 100 give 0.45; missing extras leave -1.
                    normalizedBatteryLevel = (float) level / scale;
                }

                setProperty("attr1.b", normalizedBatteryLevel);

                int batteryStatus = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                if(batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING)
                    postEvent(TAG, "PowerCharging");
                else
                    postEvent(TAG, "PowerNotCharging");
            }
        };

        /**
         * Runs on mHandler every ANIMATION_DELAY_MS and requests a frame after each step.
         */
        private Runnable mAnimateTask = new Runnable() {
            @Override
            public void run() {
                // start() calls run() directly, so any pending post is cleared first to keep a
                // single chain of callbacks.
                mHandler.removeCallbacks(mAnimateTask);

                long now = System.currentTimeMillis();
                for(CritterData critterData : mCritterDataMap.values()) {
                    if(critterData.playSpeedUpAnimation) {
                        float speedUpAnimRate = 0.5f;
                        float elapsedSeconds = (now - critterData.speedUpAnimStartTime) * 0.001f;
                        // The factor reaches 1 after two seconds of elapsed time, so the speed-up
                        // lasts two seconds.
                        float speedUpAnimTimeFactor = elapsedSeconds * speedUpAnimRate;

                        if(speedUpAnimTimeFactor > 1.0f) {
                            critterData.playSpeedUpAnimation = false;
                            critterData.animSpeedFactor = 1.0f;
                        }
                        else {
                            // Bouncy!
                            float n = 1.0f - speedUpAnimTimeFactor;
                            float nSquare = n*n;
                            // Eases from 18x at the start of the burst down toward 1x: after one
                            // second n is 0.5, giving 0.25*17+1 = 5.25.
                            critterData.animSpeedFactor = nSquare*17.0f + 1.0f;
                        }
                    }

                    // At normal speed this adds 0.033 per tick, so the position advances about one
                    // unit per second when ticks arrive on schedule.
                    critterData.currentAnimPos += 0.001f * ANIMATION_DELAY_MS * critterData.animSpeedFactor;
                    // Each loop restarts exactly at 0, and any overshoot past the wrap value is
                    // dropped.
                    if(critterData.currentAnimPos > critterData.animTimeWrap)
                        critterData.currentAnimPos = 0.0f;

                    setProperty(critterData.attribute, critterData.currentAnimPos);
                }

                mHandler.postDelayed(mAnimateTask, ANIMATION_DELAY_MS);
                requestRenderFrame();
            }
        };

        private Runnable mTimeOfDayTask = new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacks(mTimeOfDayTask);
                Calendar c = Calendar.getInstance();
                int h = c.get(Calendar.HOUR_OF_DAY);
                int m = c.get(Calendar.MINUTE);

                // Maps clock time to the range 0 to 1: 13:30 gives 13.5/24 = 0.5625. The value is
                // refreshed once a minute.
                float tod = h + m / 60.0f;
                tod /= 24.0f;

                setProperty("attr1.a", tod);
                mHandler.postDelayed(mTimeOfDayTask, 60000);
            }
        };

        /**
         * Returns the squared change of the three axes since the last sampled reading, divided by
         * the seconds elapsed and scaled by 50. For example, x changing by 2 over 200 ms gives
         * 4/0.2*50 = 1000. It reads mShakeLastTimestamp but does not update it; the caller does
         * that afterwards.
         */
        private float calculateShakeForce(float x, float y, float z, long ts) {
            float force = 0;
            force += (x - mShakeLastX) * (x - mShakeLastX);
            force += (y - mShakeLastY) * (y - mShakeLastY);
            force += (z - mShakeLastZ) * (z - mShakeLastZ);
            long deltaTime = (ts - mShakeLastTimestamp);
            float deltaSeconds = deltaTime/1000.0f;
            float SHAKE_GAIN = 50.0f;
            force = force /deltaSeconds * SHAKE_GAIN;
            mShakeLastX = x; mShakeLastY = y; mShakeLastZ = z;
            return force;
        }


        SensorManager mSensorManager = null;

        public ArtemiaEngine() {
        }

        @Override
        public void touchEvent(MotionEvent e) {
            super.touchEvent(e);
            setProperty("attr3.x", e.getX());
            setProperty("attr3.y", e.getY());
        }

        @Override
        public void init(Config config) {
            // These config fields are read by the base Engine.
            config.renderMethod = GL2;
            config.minDelay = 1000;
            config.logFramerate = false;
            config.verbosity = se.ralrelio.android.wallpaper.Log.NONE;

            // Critters that share a loop length start at staggered positions, so they are out of
            // phase from the first frame.
            mCritterDataMap.put("JellyFish1", new CritterData(0.0f, "attr2.a", 60.0f));
            mCritterDataMap.put("JellyFish2", new CritterData(40.0f, "attr2.b", 60.0f));
            mCritterDataMap.put("JellyFish3", new CritterData(20.0f, "attr2.c", 60.0f));

            mCritterDataMap.put("Ameba", new CritterData(0.0f, "attr2.x", 80.0f));
            mCritterDataMap.put("Shrimp1", new CritterData(30.0f, "attr2.y", 80.0f));
            mCritterDataMap.put("Shrimp2", new CritterData(60.0f, "attr2.z", 80.0f));
        }

        @Override
        public void start() {
            // Registration happens only when no manager is held; stop() clears the field so the
            // next start() registers again.
            if(mSensorManager == null) {
                mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
                // A device without an accelerometer gets no tilt or shake.
                if (!sensors.isEmpty()) {
                    Sensor accelerometerSensor = sensors.get(0);
                    mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
                }
            }

            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(mBatteryLevelReceiver, batteryFilter);

            // Runs both tasks immediately, so the properties have values before the first delayed
            // repost.
            mTimeOfDayTask.run();
            mAnimateTask.run();
        }

        @Override
        public void stop() {
            if(mSensorManager != null) {
                mSensorManager.unregisterListener(this);
                mSensorManager = null;
            }

            mHandler.removeCallbacks(mTimeOfDayTask);
            mHandler.removeCallbacks(mAnimateTask);

            // Pairs with the registerReceiver call made on each start().
            unregisterReceiver(mBatteryLevelReceiver);
        }

        @Override
        public String operation(String[] args) {
            // Unknown IDs are only logged, and the method always returns null.
            CritterData critterData = mCritterDataMap.get(args[0]);
            if(critterData != null) {
                critterData.playSpeedUpAnimation = true;
                critterData.speedUpAnimStartTime = System.currentTimeMillis();
            }
            else {
                Log.e(TAG, "Unknown critter ID in operation");
            }

            return null;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        KalmanFilter filter0, filter1;

        long lastTimeStamp = 0;
        @Override
        public void onSensorChanged(SensorEvent event) {
            // x is negated before filtering and scaling; the shake check below uses the raw,
            // unnegated values.
            float x = -event.values[0];
            float y = event.values[1];

            // The first event only seeds both filters and is published unfiltered.
            if(filter0 == null || filter1 == null) {
                filter0 = new KalmanFilter(x, 0.022f, 0.617f);
                filter1 = new KalmanFilter(y, 0.022f, 0.617f);
            }
            else {
                x = filter0.filter(x);
                y = filter1.filter(y);
            }

            setProperty("attr0.a", x / 100.0f);
            setProperty("attr0.b", y / 100.0f);

            // Sensor timestamps are in nanoseconds; the shake interval and force use milliseconds.
            long timestampMs = event.timestamp / 1000000L;
            // Samples the shake force at most once per 100 ms, measured in event time rather than
            // wall time.
            if( (timestampMs - mShakeLastTimestamp) > ShakeIntervalMS) {
                float shakePower = calculateShakeForce(event.values[0], event.values[1], event.values[2], timestampMs);
                setProperty("attr3.a", shakePower);
                setProperty("attr3.c", event.values[0]);
                mShakeLastTimestamp = timestampMs;
            }
        }
    }

    /**
     * One-dimensional Kalman filter with a constant-state model: Q is the process noise added to
     * the error estimate each step, and R is the measurement noise.
     */
    public class KalmanFilter {

        float lastValue = 0;
        float Q = 0;
        float R = 0;

        float K = 0;
        float P = 0;
        float P_last = 0;

        KalmanFilter(float lastValue, float Q, float R)
        {
            this.lastValue = lastValue;
            this.Q = Q;
            this.R = R;
        }

        float filter(float newValue)
        {
            float x_mid = lastValue;
            float x_now;

            P_last = P + Q;
            // With the engine's values, the first gain is 0.022/(0.022+0.617), about 0.034, so a
            // jump from 0 to 10 moves the estimate only to about 0.34. The gain then settles as P
            // converges.
            K = P_last / (P_last + R);
            x_now = x_mid + K*(newValue - x_mid);

            // Shrinks the error estimate by the share of the measurement that was taken in.
            P = (1 - K)*P_last;
            P_last = P;

            lastValue = x_now;

            return x_now;
        }

    }


}
