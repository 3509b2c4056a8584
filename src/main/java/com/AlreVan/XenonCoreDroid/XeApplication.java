/*
 * Runs the game on its own logic thread: start launches run, which loops until end clears
 * _running. Each pass drains the renderer's commands, calls onInit once after the SurfaceCreated
 * command has arrived, and from then on runs the queued touch and sensor callbacks before
 * onUpdate. queueInput and queueSensor may be called from any thread, but the callbacks they queue
 * only run on the logic thread after onInit, in order with the updates.
 */
package com.AlreVan.XenonCoreDroid;

import android.view.MotionEvent;

/**
 * The game's core. It owns the renderer, the assets and the sensors, and runs the game on a logic
 * thread of its own, because asset loads wait for the GL thread. Each step drains the renderer's
 * commands and the queued input and sensor events, then updates the game.
 */
public abstract class XeApplication implements XeUtils.CommandQueue.Delegate, Runnable {
	/**
	 * One touch event: for each pointer its id, its position in view pixels and its state.
	 */
	public static class Touches {
		public enum State {
			DOWN,
			MOVE,
			UP,
		}

		public int[] ids;
		public float[] x;
		public float[] y;
		public State[] states;

		/**
		 * Only the pointer that the action is about goes down or up; the others moved.
		 */
		public Touches(MotionEvent event) {
			int count = event.getPointerCount();
			int action = event.getActionMasked();
			int index = event.getActionIndex();
			State state = State.MOVE;
			// ACTION_POINTER_DOWN is an extra finger going down while others are already on the
			// screen.
			if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
				state = State.DOWN;
			} else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
					|| action == MotionEvent.ACTION_CANCEL) {
				state = State.UP;
			}
			ids = new int[count];
			x = new float[count];
			y = new float[count];
			states = new State[count];
			for(int i = 0; i < count; i++) {
				ids[i] = event.getPointerId(i);
				x[i] = event.getX(i);
				y[i] = event.getY(i);
				// Example: a second finger goes down, so there are 2 pointers and the action index
				// is 1, giving states MOVE, DOWN.
				states[i] = i == index ? state : State.MOVE;
			}
		}

		public int getCount() {
			return ids.length;
		}
	}

	/**
	 * The logic thread's step in milliseconds, so the loop does not spin.
	 */
	public static final long FIXED_STEP = 16;

	private XeActivity _activity;
	private XePhoton _photon;
	private XeAssets _assets;
	private XeSense _sense;
	private XeUtils.CommandQueue _commands = new XeUtils.CommandQueue();
	private XeUtils.RunnableQueue _events = new XeUtils.RunnableQueue();
	private XeUtils.Timer _timer = new XeUtils.Timer();
	private Thread _thread;
	private volatile boolean _running = false;
	/**
	 * Set by onCommand and read by the loop in run.
	 */
	private volatile boolean _surfaceCreated = false;
	/**
	 * Read and written only inside run, on the logic thread.
	 */
	private boolean _initialized = false;

	/**
	 * getPhoton() returns null where the device has no OpenGL ES 2.0.
	 */
	public XeApplication(XeActivity activity) {
		_activity = activity;
		_photon = XePhoton.create(activity);
		_assets = new XeAssets(activity);
		_sense = new XeSense(this);
		_commands.setDelegate(this);
		if(_photon != null) {
			// The renderer's commands, SurfaceCreated among them, go into _commands, which run
			// drains on the logic thread.
			_photon.getRenderer().setCommandReceiver(_commands);
		}
	}

	public XeActivity getActivity() {
		return _activity;
	}

	public XePhoton getPhoton() {
		return _photon;
	}

	public XeAssets getAssets() {
		return _assets;
	}

	public XeSense getSense() {
		return _sense;
	}

	/**
	 * Runs once on the logic thread after the renderer has its surface. Register modules and load
	 * assets here.
	 */
	protected void onInit() {
	}

	protected void onUpdate(float deltaTime) {
	}

	protected void onInput(Touches touches) {
	}

	protected void onSensor(XeSense.EventData data) {
	}

	/**
	 * Runs inside the command queue's lock, which the GL thread needs to queue a command, so the
	 * work that waits for the GL thread is done after the queue is drained.
	 */
	@Override
	public void onCommand(Object sender, String command, Object data) {
		if("SurfaceCreated".equals(command)) {
			_surfaceCreated = true;
		}
	}

	public void queueInput(final Touches touches) {
		_events.queueEvent(new Runnable() {
			public void run() {
				onInput(touches);
			}
		});
	}

	public void queueSensor(final XeSense.EventData data) {
		_events.queueEvent(new Runnable() {
			public void run() {
				onSensor(data);
			}
		});
	}

	@Override
	public void run() {
		_timer.reset();
		_timer.setFixedStep(FIXED_STEP);
		while(_running) {
			_timer.updatePre();
			_commands.run();
			// onInit runs at most once, on the first pass after the surface exists. Until then
			// input and sensor events stay queued and onUpdate is not called.
			if(!_initialized && _surfaceCreated) {
				onInit();
				_initialized = true;
			}
			if(_initialized) {
				_events.run();
				// The timer counts milliseconds, so a 16 ms step gives onUpdate 0.016 seconds.
				onUpdate(_timer.getDeltaTime() / 1000.0f);
			}
			_timer.updatePost();
		}
	}

	public void start() {
		_running = true;
		_thread = new Thread(this, "XeApplication");
		_thread.start();
	}

	public void onResume() {
		_photon.onResume();
		_sense.onResume();
	}

	public void onPause() {
		_photon.onPause();
		_sense.onPause();
	}

	/**
	 * Stops the logic thread, then frees the assets and the renderer.
	 */
	public void end() {
		// The loop sees this at its next check, and join waits for the pass in progress, onInit
		// included, to finish.
		_running = false;
		if(_thread != null) {
			try {
				_thread.join();
			} catch(InterruptedException e) {
			}
			_thread = null;
		}
		_sense.onPause();
		// Assets are freed before the renderer, in this order.
		_assets.release();
		_photon.release();
	}
}
