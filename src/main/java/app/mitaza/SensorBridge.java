/*
 * Turns the phone's rotation-vector and step-counter sensors into a compass heading and a step
 * count, kept in static fields that start, stop and json share. start registers one listener for
 * whichever of the two sensors exist, the listener rewrites the fields on each event, and json
 * copies them into a JSON string. stop unregisters the listener and resets the readings. While the
 * rotation sensor is registered, a repeated start only returns the current snapshot.
 */
package app.mitaza;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Компас и шагомер телефона.
 * Heading берётся из TYPE_ROTATION_VECTOR, шаги из TYPE_STEP_COUNTER.
 */
public final class SensorBridge {

    private static SensorManager manager;
    private static Sensor rotation;
    private static Sensor stepCounter;

    /**
     * Scratch arrays reused by every rotation event; only the listener writes them.
     */
    private static final float[] matrix = new float[9];
    private static final float[] angles = new float[3];

    /**
     * Negative means no heading has arrived yet, and stop sets it back so json reports valid as
     * false.
     */
    private static volatile float heading = -1f;
    private static volatile int accuracy = 0;
    private static volatile long headingMs = 0;
    /**
     * Counter value at the first step event after start, or -1 until that event arrives.
     */
    private static volatile int baseSteps = -1;
    private static volatile int steps = 0;
    private static volatile long startedMs = 0;

    private static final int MAX_ACCURACY = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;

    private static final SensorEventListener listener = new SensorEventListener() {
        @Override public void onSensorChanged(SensorEvent e) {
            if (e.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                SensorManager.getRotationMatrixFromVector(matrix, e.values);
                SensorManager.getOrientation(matrix, angles);
                float deg = (float) Math.toDegrees(angles[0]);
                // The azimuth from getOrientation lies in -180..180 degrees; adding 360 and taking
                // the remainder maps it to 0..360, so -90 becomes 270.
                heading = (float) ((deg + 360.0) % 360.0);
                headingMs = SystemClock.elapsedRealtime();
                // Принимаем только известные значения статуса точности.
                if (e.accuracy >= 0 && e.accuracy <= MAX_ACCURACY) {
                    accuracy = e.accuracy;
                }
            } else if (e.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                int total = (int) e.values[0];
                // The counter reports a running total, so the first reading becomes the baseline:
                // a first total of 5000 and a later one of 5030 give 30 steps.
                if (baseSteps < 0) baseSteps = total;
                steps = Math.max(0, total - baseSteps);
            }
        }
        @Override public void onAccuracyChanged(Sensor s, int a) {
            if (s.getType() == Sensor.TYPE_ROTATION_VECTOR) accuracy = a;
        }
    };

    private SensorBridge() {}

    public static String start(Context ctx) {
        if (manager == null) {
            manager = (SensorManager) ctx.getApplicationContext()
                    .getSystemService(Context.SENSOR_SERVICE);
        }
        // A null manager means the service is missing; a non-null rotation means start already
        // ran.
        if (manager == null || rotation != null) return json();

        rotation = manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        stepCounter = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (rotation != null) {
            manager.registerListener(listener, rotation, SensorManager.SENSOR_DELAY_GAME);
        }
        if (stepCounter != null) {
            manager.registerListener(listener, stepCounter, SensorManager.SENSOR_DELAY_UI);
        }
        // stop does not clear this, so since_ms keeps counting from the last start.
        startedMs = SystemClock.elapsedRealtime();
        return json();
    }

    public static String stop() {
        if (manager != null) manager.unregisterListener(listener);
        rotation = null;
        stepCounter = null;
        heading = -1f;
        baseSteps = -1;
        steps = 0;
        return json();
    }

    public static String json() {
        JSONObject o = new JSONObject();
        try {
            o.put("supported", rotation != null);
            // Rounded to one decimal: 123.46 becomes 1234.6, rounds to 1235, then 123.5. A missing
            // heading is sent as 0, and valid tells it apart from a real north.
            o.put("heading", heading < 0 ? 0 : Math.round(heading * 10f) / 10f);
            // Valid only when a heading was read within the last 3000 ms.
            o.put("valid", heading >= 0
                    && SystemClock.elapsedRealtime() - headingMs < 3000);
            o.put("accuracy", accuracy);
            o.put("steps", steps);
            o.put("since_ms", startedMs == 0
                    ? 0 : SystemClock.elapsedRealtime() - startedMs);
            o.put("sdk", Build.VERSION.SDK_INT);
        } catch (JSONException ignored) {}
        return o.toString();
    }
}
