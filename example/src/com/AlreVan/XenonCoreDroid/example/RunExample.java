/*
 * Drives the example under Robolectric. It brings up the activity, attaches a Display with an 800
 * by 480 surface, renders frames until the game reports it is loaded, then sends two taps and a
 * tilt and renders a few more frames before tearing the activity down. frame and endRepeats share
 * _last, _lastFrame and _repeatFrom to fold runs of identical frames into one printed line.
 */
package com.AlreVan.XenonCoreDroid.example;

import android.view.MotionEvent;
import android.view.View;

import com.AlreVan.XenonCoreDroid.stubs.Device;
import com.AlreVan.XenonCoreDroid.stubs.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Android's and the player's part for the example game under Robolectric, with the device,
 * display and GPU stand-ins: `mvn -B -q test -Dtest=RunExample`. It prints the game's log and what
 * each frame drew.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
	private Display _display;
	private int _frames = 0;
	/**
	 * _last is the text of the last frame printed, and _lastFrame is its number; frames are
	 * numbered from 1.
	 */
	private String _last = "";
	private int _lastFrame = 0;
	/**
	 * 0 while no run of repeats is open, else the number of the first repeated frame.
	 */
	private int _repeatFrom = 0;

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Device.up();
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleGame game = (ExampleGame)controller.get().getApplicationCore();
		_display = new Display(game.getPhoton());
		_display.surface(800, 480);

		// While the game loads, frames follow each other without a pause, so the loading screen shows.
		while(!game.isLoaded() && _frames < 100000)
			frame(0);
		frames(3);
		// Closes any open run of repeats, so its line prints before the output the touches cause.
		endRepeats();

		View view = game.getPhoton().getView();
		touch(view, 600, 120);
		touch(view, 200, 360);
		Device.tilt(0f, 9.81f, 0f);
		frames(3);
		endRepeats();

		// Destroying the activity calls the core's end, which stops the logic thread and frees the
		// assets and the renderer.
		controller.pause().stop().destroy();
		System.out.println("activity ended after " + _frames + " frames");
	}

	private void frames(int count) throws InterruptedException {
		for(int i = 0; i < count; i++)
			frame(20);
	}

	/**
	 * A frame that drew what the one before drew is held back: the run of such frames is printed
	 * as one line when it ends.
	 */
	private void frame(long pause) throws InterruptedException {
		String frame = _display.frame().toString();
		// Example: frames 1, 2 and 3 draw the same and frame 4 differs. Frame 1 prints; frame 2
		// sets _repeatFrom to 2; frame 3 leaves it; frame 4 first prints "frames 2-3: as frame 1".
		if(frame.equals(_last)) {
			if(_repeatFrom == 0)
				_repeatFrom = _frames + 1;
		} else {
			endRepeats();
			System.out.println("frame " + (_frames + 1) + ":" + frame);
			_last = frame;
			_lastFrame = _frames + 1;
		}
		_frames++;
		// The pause gives the logic thread time to run its steps between frames.
		Thread.sleep(pause);
	}

	/**
	 * Prints the run of frames held back since the last frame printed, which all drew what it drew.
	 */
	private void endRepeats() {
		if(_repeatFrom == 0)
			return;
		// A run of one frame prints as "frame n", a longer one as a range.
		String frames = _repeatFrom == _frames ? "frame " + _frames : "frames " + _repeatFrom + "-" + _frames;
		System.out.println(frames + ": as frame " + _lastFrame);
		_repeatFrom = 0;
	}

	private static void touch(View view, float x, float y) {
		// A down followed 10 ms later by an up at the same point; only the DOWN moves the sprite.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}
}
