/*
 * Tracks how fast the accelerometer reading changes between consecutive samples. The owner must
 * call onResume and onPause to register and unregister the listener. Samples arrive on the
 * listener, which keeps the previous reading and timestamp and writes a three-axis rate into
 * accelChange. getAccelerationChange copies that array out under the same lock, so readers on
 * other threads see consistent values.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class SensorHelper {

	private static final Logger LOGGER = Logger.getLogger(SensorHelper.class);

	private SensorManager sensorManager;
	private Sensor accelerometer;

	/**
	 * Last reading and its event timestamp; a timestamp of zero means no earlier sample exists
	 * yet.
	 */
	private final float[] previousAccel = new float[3];
	/**
	 * Shared with readers and guarded by synchronizing on the array itself.
	 */
	private final float[] accelChange = new float[3];
	private long previousTimestamp;

	private SensorEventListener listener = new AccelerometerListener();

	public SensorHelper(Context context) {
		// remember sensor manager and sensors
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// The default accelerometer may be absent; every later method checks for null and then
		// does nothing.
		this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (this.accelerometer == null) {
			LOGGER.i("no accelerometer sensor found");
		} else {
			LOGGER.i("accelerometer sensor found: " + this.accelerometer.getName());
		}

		// Only logs the device's sensors for diagnostics and has no other effect.
		logAllDeviceSensors();
	}

	private void logAllDeviceSensors() {
		List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
		StringBuilder sensorListMessage = new StringBuilder();
		for (Sensor sensor : deviceSensors) {
			sensorListMessage.append("\n");
			sensorListMessage.append(sensor.getName());
			sensorListMessage.append(", type=");
			sensorListMessage.append(sensor.getType());
		}
		LOGGER.i("supported sensors: " + sensorListMessage.toString());
	}

	public void onResume() {
		// The previous timestamp is reset first, so the first sample after resuming only stores a
		// baseline instead of comparing against a reading from before the pause.
		if (this.accelerometer != null) {
			// register listener
			previousTimestamp = 0;
			sensorManager.registerListener(listener, this.accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void onPause() {
		if (this.accelerometer != null) {
			// un-register listener
			sensorManager.unregisterListener(listener);
		}
	}

	/**
	 * result must have room for at least three floats. Before the second sample arrives, it
	 * receives zeros.
	 */
	public void getAccelerationChange(float[] result) {
		synchronized (accelChange) {
			System.arraycopy(accelChange, 0, result, 0, 3);
		}
	}

	private class AccelerometerListener implements SensorEventListener {

		public AccelerometerListener() {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

				// remember current event
				float[] currentAccel = event.values;
				long currentTimestamp = event.timestamp;

				// create deltas
				if (previousTimestamp != 0) {
					float timeDelta = (previousTimestamp - currentTimestamp) / 1000.0f;
					// The update happens under this lock so that a reader never sees some axes
					// from one sample and others from the next.
					synchronized (accelChange) {
						for (int i = 0; i < 3; i++) {
							accelChange[i] = (currentAccel[i] - previousAccel[i]) / timeDelta;
						}
					}
				}

				// store values for next run
				previousTimestamp = currentTimestamp;
				// The values are copied into the helper's own array rather than keeping a
				// reference to the event's array.
				System.arraycopy(currentAccel, 0, previousAccel, 0, 3);
			}

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

	}

}
