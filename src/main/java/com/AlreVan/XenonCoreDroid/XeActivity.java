/*
 * Connects the Android lifecycle to the XeApplication. onCreate makes the core, installs the
 * renderer's view with a touch listener that queues each event as Touches, and starts the logic
 * thread. Resume, pause and destroy reach the core only if that start happened, so on a device
 * without OpenGL ES 2.0 only the alert is shown.
 */
package com.AlreVan.XenonCoreDroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * The game's activity extends this and makes its XeApplication. The renderer's view is the
 * content, and its touches reach the game's onInput.
 */
public abstract class XeActivity extends Activity {
	private XeApplication _applicationCore;
	private boolean _started = false;

	protected abstract XeApplication onCreateApplicationCore();

	public XeApplication getApplicationCore() {
		return _applicationCore;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the core is made, so that code run while the core is being built already has
		// a default activity.
		XeUtils.Message.setDefaultActivity(this);
		_applicationCore = onCreateApplicationCore();
		// Without OpenGL ES 2.0 there is no renderer, so no loop is started.
		if(_applicationCore.getPhoton() == null) {
			XeUtils.Message.alert(this, "Error", "This device does not support OpenGL ES 2.0!", "ok", null);
			return;
		}
		View view = _applicationCore.getPhoton().getView();
		setContentView(view);
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				_applicationCore.queueInput(new XeApplication.Touches(event));
				// Returning true consumes the DOWN, which Android needs before it sends the same
				// view the rest of the gesture.
				return true;
			}
		});
		_applicationCore.start();
		_started = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(_started) {
			_applicationCore.onResume();
		}
	}

	@Override
	protected void onPause() {
		if(_started) {
			_applicationCore.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if(_started) {
			// end joins the logic thread before freeing the assets and renderer; _started is
			// cleared so this runs only once.
			_applicationCore.end();
			_started = false;
		}
		super.onDestroy();
	}
}
