/*
 * Stand-in for the device: through Robolectric's shadows it reports OpenGL ES 2.0, which
 * Robolectric reports as missing, and has an accelerometer that a test or the launcher tilts.
 */
package com.AlreVan.XenonCoreDroid.stubs;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.robolectric.Shadows.shadowOf;

public class Device {
	/**
	 * Call before the activity is created.
	 */
	public static void up() {
		Context app = RuntimeEnvironment.getApplication();
		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	public static void tilt(float x, float y, float z) {
		Sensor sensor = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(new float[]{x, y, z}).setTimestamp(System.nanoTime()).build());
	}

	private static SensorManager sensors() {
		return (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}
}
