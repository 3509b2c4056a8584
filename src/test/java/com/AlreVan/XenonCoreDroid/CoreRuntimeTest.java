/*
 * Boots the example game or a bare game through GameRun and draws frames until the engine shows an
 * expected effect: four scene draws, assets loaded, cached and released, a touch moving the first
 * sprite, and a tilt logged by the game. A started GameRun is kept in _run so the @After method
 * ends its activity even when an assertion fails. Two tests need no GameRun: one builds the
 * example activity without the device setup to check the missing OpenGL ES 2.0 path, and one times
 * XeUtils.Timer directly.
 */
package com.AlreVan.XenonCoreDroid;

import android.os.Looper;
import android.view.MotionEvent;

import com.AlreVan.XenonCoreDroid.Framework.Graphics.Canvas;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Image;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Sprite;
import com.AlreVan.XenonCoreDroid.Framework.Utils.StringContent;
import com.AlreVan.XenonCoreDroid.example.ExampleActivity;
import com.AlreVan.XenonCoreDroid.example.ExampleGame;
import com.AlreVan.XenonCoreDroid.example.R;
import com.AlreVan.XenonCoreDroid.stubs.Device;
import com.AlreVan.XenonCoreDroid.stubs.RecordingGpu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreRuntimeTest {
	private GameRun _run;

	@After
	public void end() {
		// Null in the tests that never start a GameRun.
		if(_run != null)
			_run.end();
	}

	@Test
	public void theGameInitsThenUpdatesItsScene() throws Exception {
		_run = GameRun.example();
		final ExampleGame game = (ExampleGame)_run.game;
		assertEquals(4, game.getScene().getShapes().size());
		// Only onUpdate sends the scene's four sprites to the renderer.
		final int program = game.getScene().getShapes().get(0).getMaterial().getEffect().getShader().getProgramId();
		// Each frame is judged on its own, so a frame with more or fewer than four draws does not
		// count, and only the fourth draw's program is compared.
		_run.until(new Callable<Boolean>() {
			public Boolean call() {
				RecordingGpu.Frame frame = _run.frame();
				return frame.draws.size() == 4 && frame.draws.get(3).program == program;
			}
		});
	}

	@Test
	public void assetsLoadOnceAndFailWithoutCaching() throws Exception {
		_run = GameRun.bare();
		XeAssets assets = new XeAssets(_run.activity);
		// Before registerClass the type is unknown to XeAssets, and get gives null rather than
		// throwing.
		assertNull("unregistered", assets.get(R.raw.text, StringContent.class));
		assets.registerClass(StringContent.class);
		assets.registerClass(Canvas.class);
		assets.registerClass(Image.class);
		// getId gives 0 for a name with no resource, and get on that id gives null.
		assertNull("missing name", assets.get(XeUtils.Resource.getId(_run.activity, "raw/missing"), StringContent.class));
		// The text resource cannot load as a Canvas; since the failure is not cached, the same id
		// still loads as StringContent below.
		assertNull("failed load", assets.get(R.raw.text, Canvas.class));

		StringContent text = (StringContent)assets.get(R.raw.text, StringContent.class);
		assertEquals("Hello from the example game!\n", text.getContent());
		assertSame(text, assets.get(R.raw.text, StringContent.class));

		Image image = (Image)assets.get(R.raw.image_tiles, Image.class);
		assertEquals(2, image.getTexture().getWidth());
		// release frees the image's texture and empties the cache, so the next get builds a new
		// StringContent.
		assets.release();
		assertNull(image.getTexture());
		assertNotSame(text, assets.get(R.raw.text, StringContent.class));
	}

	@Test
	public void aTouchReachesOnInputAtItsPosition() throws Exception {
		_run = GameRun.example();
		final Sprite first = (Sprite)((ExampleGame)_run.game).getScene().getShapes().get(0);
		// Both offsets from the centre are divided by the 480-pixel height: x = (600 - 400) / 480
		// = 0.41667 and y = (120 - 240) / 480 = -0.25, so y grows downward as in pixels.
		_run.game.getPhoton().getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, 120, 0));
		// The view's centre is the camera's position; 800x480 gives a view 1.667 wide, 1 tall.
		_run.until(new Callable<Boolean>() {
			public Boolean call() {
				return Math.abs(first.getPositionX() - 0.41667f) < 1e-3f && Math.abs(first.getPositionY() + 0.25f) < 1e-3f;
			}
		});
	}

	@Test
	public void aSensorEventReachesOnSensorWithItsValues() throws Exception {
		_run = GameRun.example();
		Device.tilt(1f, 2f, 3f);
		_run.until(new Callable<Boolean>() {
			public Boolean call() {
				for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleGame.TAG))
					if(item.msg.equals("sensor 1: 1.0, 2.0, 3.0"))
						return true;
				return false;
			}
		});
	}

	@Test
	public void withoutGlEs2TheActivityAlertsAndRunsNoLoop() {
		// Built without Device.up, so no OpenGL ES 2.0 is reported.
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		// Idling the main looper runs posted work, such as showing the alert, before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(controller.get().getApplicationCore().getPhoton());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		for(Thread thread : Thread.getAllStackTraces().keySet())
			assertNotEquals("XeApplication", thread.getName());
		// Torn down here because _run stays null and the @After method skips it.
		controller.pause().stop().destroy();
	}

	@Test
	public void theFixedStepCountsTheWorkDone() throws Exception {
		XeUtils.Timer timer = new XeUtils.Timer();
		timer.reset();
		// With a 100 ms step, updatePost waits out what the 60 ms of work left, about 40 ms; the
		// bound of 150 allows for scheduler delay.
		timer.setFixedStep(100);
		long start = System.currentTimeMillis();
		timer.updatePre();
		Thread.sleep(60);
		timer.updatePost();
		long step = System.currentTimeMillis() - start;
		assertTrue("step took " + step, step >= 95 && step < 150);
	}
}
