/*
 * Tracks the sensors the game enables and registers the listener for them only while unpaused.
 * enable records a sensor and registers it at once if resumed, onResume registers every recorded
 * sensor, and onPause unregisters them all but keeps the record. Each reading is copied into an
 * EventData and queued to the game's logic thread.
 */
package com.AlreVan.XenonCoreDroid;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.HashMap;

/**
 * Listens to the sensors the game enables while the activity is resumed, and hands each event to
 * the game's onSensor on the logic thread.
 */
public class XeSense implements SensorEventListener {
	public static class EventData {
		public int type;
		public float[] values;
		public long timestamp;

		public EventData(int type, float[] values, long timestamp) {
			this.type = type;
			this.values = values;
			this.timestamp = timestamp;
		}
	}

	private XeApplication _application;
	private SensorManager _manager;
	private HashMap<Integer, Sensor> _sensors = new HashMap<Integer, Sensor>();
	/**
	 * Starts paused, so sensors enabled before the first onResume are registered only when it
	 * comes.
	 */
	private boolean _paused = true;

	public XeSense(XeApplication application) {
		_application = application;
		_manager = (SensorManager)application.getActivity().getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Returns false where the device has no sensor of that type.
	 */
	public synchronized boolean enable(int sensorType) {
		Sensor sensor = _manager.getDefaultSensor(sensorType);
		if(sensor == null) {
			return false;
		}
		// Enabling the same type again replaces its entry.
		_sensors.put(sensorType, sensor);
		if(!_paused) {
			_manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
		return true;
	}

	public synchronized void disable(int sensorType) {
		Sensor sensor = _sensors.remove(sensorType);
		if(sensor != null) {
			_manager.unregisterListener(this, sensor);
		}
	}

	public synchronized void onPause() {
		_paused = true;
		// Unregisters every sensor of this listener at once; _sensors is kept so that onResume can
		// register them again.
		_manager.unregisterListener(this);
	}

	public synchronized void onResume() {
		_paused = false;
		for(Sensor sensor : _sensors.values()) {
			_manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The values are copied, so the queued event keeps its readings even if the platform
		// reuses the event object.
		_application.queueSensor(new EventData(event.sensor.getType(), event.values.clone(), event.timestamp));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
