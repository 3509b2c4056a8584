/*
 * Starts an activity through Robolectric's full lifecycle after Device.up, attaches an 800x480
 * Display to the game's XePhoton, and draws frames until the game reports it is ready. Tests then
 * read frames through frame or until and must call end, which pauses, stops and destroys the
 * activity.
 */
package com.AlreVan.XenonCoreDroid;

import com.AlreVan.XenonCoreDroid.Framework.Graphics.Graphics;
import com.AlreVan.XenonCoreDroid.Framework.Utils.Utils;
import com.AlreVan.XenonCoreDroid.example.ExampleActivity;
import com.AlreVan.XenonCoreDroid.example.ExampleGame;
import com.AlreVan.XenonCoreDroid.stubs.Device;
import com.AlreVan.XenonCoreDroid.stubs.Display;
import com.AlreVan.XenonCoreDroid.stubs.RecordingGpu;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * A game started as Android starts it, with the device, display and GPU stand-ins: the example
 * game, or a bare game that only registers the modules, so a test can drive the engine itself.
 */
public class GameRun {
	public static class BareActivity extends XeActivity {
		/**
		 * Volatile so the polling in start sees the write made by onInit even if onInit runs on
		 * another thread.
		 */
		public volatile boolean initialized = false;

		@Override
		protected XeApplication onCreateApplicationCore() {
			return new XeApplication(this) {
				@Override
				protected void onInit() {
					Graphics.initModule(getAssets(), getPhoton());
					Utils.initModule(getAssets());
					initialized = true;
				}
			};
		}
	}

	public ActivityController<? extends XeActivity> controller;
	public XeActivity activity;
	public XeApplication game;
	public Display display;

	public static GameRun example() throws Exception {
		return start(ExampleActivity.class);
	}

	public static GameRun bare() throws Exception {
		return start(BareActivity.class);
	}

	private static GameRun start(Class<? extends XeActivity> activityClass) throws Exception {
		// Must come before setup, as Device asks to be called before the activity is created.
		Device.up();
		final GameRun run = new GameRun();
		run.controller = Robolectric.buildActivity(activityClass).setup();
		run.activity = run.controller.get();
		run.game = run.activity.getApplicationCore();
		// Made after setup because it needs the XePhoton that the application core created.
		run.display = new Display(run.game.getPhoton());
		run.display.surface(800, 480);
		run.until(new Callable<Boolean>() {
			public Boolean call() {
				// The activity class picks the condition: isLoaded for the example game, the
				// onInit flag for the bare one.
				return run.activity instanceof ExampleActivity
						? ((ExampleGame)run.game).isLoaded()
						: ((BareActivity)run.activity).initialized;
			}
		});
		return run;
	}

	public XeAssets assets() {
		return game.getAssets();
	}

	public RecordingGpu.Frame frame() {
		return display.frame();
	}

	/**
	 * Draws frames until the condition holds; fails after ten seconds.
	 */
	public void until(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each frame, so one that already holds costs no frame;
		// otherwise one frame is drawn and 10 ms slept per pass.
		long end = System.currentTimeMillis() + 10000;
		while(!condition.call()) {
			if(System.currentTimeMillis() > end)
				throw new AssertionError("the game did not get there in time");
			frame();
			Thread.sleep(10);
		}
	}

	public void end() {
		controller.pause().stop().destroy();
	}
}
