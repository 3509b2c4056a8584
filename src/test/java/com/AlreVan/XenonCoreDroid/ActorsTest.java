/*
 * Checks the ActorsManager rules with an actor that records each callback: attach and detach are
 * held until the next onUpdate, a repeated attach has no effect, an actor attached and detached in
 * one frame gets both callbacks, an actor may attach another from onAttach, cleanup detaches
 * everyone at once, and a detached ActorSprite leaves its scene.
 */
package com.AlreVan.XenonCoreDroid;

import android.view.MotionEvent;

import com.AlreVan.XenonCoreDroid.Framework.Actors.ActorSprite;
import com.AlreVan.XenonCoreDroid.Framework.Actors.ActorsManager;
import com.AlreVan.XenonCoreDroid.Framework.Actors.IActor;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Material;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Scene;
import com.AlreVan.XenonCoreDroid.example.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ActorsTest {
	/**
	 * Writes down each callback it gets.
	 */
	private static class Actor implements IActor {
		List<String> calls = new ArrayList<String>();
		ActorsManager manager;

		public void onAttach(ActorsManager m) { calls.add("attach"); manager = m; }
		public void onDetach(ActorsManager m) { calls.add("detach"); manager = null; }
		public void onUpdate(float deltaTime) { calls.add("update " + deltaTime); }
		/**
		 * Records only the first pointer's x.
		 */
		public void onInput(XeApplication.Touches touches) { calls.add("input " + touches.x[0]); }
		public void onSensor(XeSense.EventData data) { calls.add("sensor " + data.values[0]); }
		public ActorsManager getManager() { return manager; }
	}

	@Test
	public void attachAndDetachWaitForTheNextUpdate() {
		ActorsManager actors = new ActorsManager();
		Actor a = new Actor(), b = new Actor();
		actors.attach(a);
		actors.attach(a);
		// The attach is still pending, so the actor list stays empty until onUpdate.
		assertTrue(actors.getActors().isEmpty());
		actors.onUpdate(0.5f);
		// Two attach calls in one frame produce one onAttach, followed by the update.
		assertEquals(Arrays.asList("attach", "update 0.5"), a.calls);

		actors.attach(a);
		actors.attach(b);
		actors.detach(b);
		// Input and sensor events reach attached actors at once, before the next update.
		actors.onInput(new XeApplication.Touches(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 7f, 8f, 0)));
		actors.onSensor(new XeSense.EventData(1, new float[]{2f}, 0));
		actors.onUpdate(1f);
		assertEquals("no second attach", Arrays.asList("attach", "update 0.5", "input 7.0", "sensor 2.0", "update 1.0"), a.calls);
		// b is attached and detached within one frame, yet it still receives both callbacks at the
		// update.
		assertEquals("attached and detached in one frame", Arrays.asList("attach", "detach"), b.calls);
		assertEquals(Arrays.asList((IActor)a), actors.getActors());

		actors.detachAll();
		// Detaching b a second time adds no callback.
		actors.detach(b);
		actors.onUpdate(0f);
		assertEquals("detach", a.calls.get(a.calls.size() - 1));
		assertEquals(2, b.calls.size());
		assertTrue(actors.getActors().isEmpty());
	}

	@Test
	public void anActorMayAttachAChildWhenAttachedAndCleanupDetachesEveryone() {
		ActorsManager actors = new ActorsManager();
		final Actor child = new Actor();
		Actor parent = new Actor() {
			// The child attached here is processed in the same update, after its parent.
			public void onAttach(ActorsManager m) { super.onAttach(m); m.attach(child); }
		};
		actors.attach(parent);
		actors.onUpdate(0f);
		assertEquals(Arrays.asList((IActor)parent, child), actors.getActors());

		// cleanup takes effect without an onUpdate and clears the child's manager too.
		actors.cleanup();
		assertEquals("detach", parent.calls.get(parent.calls.size() - 1));
		assertNull(child.getManager());
		assertTrue(actors.getActors().isEmpty());
	}

	@Test
	public void aDetachedActorSpriteLeavesItsScene() throws Exception {
		// A bare run supplies the renderer that a Material and a sprite need.
		GameRun run = GameRun.bare();
		ActorSprite sprite = new ActorSprite((Material)run.assets().get(R.raw.material_tiles, Material.class));
		Scene scene = new Scene();
		scene.attach(sprite);
		ActorsManager actors = new ActorsManager();
		actors.attach(sprite);
		actors.onUpdate(0f);
		assertSame(actors, sprite.getManager());
		actors.detach(sprite);
		actors.onUpdate(0f);
		assertNull(sprite.getManager());
		assertNull(sprite.getScene());
		assertTrue(scene.getShapes().isEmpty());
		run.end();
	}
}
