/*
 * Checks how scenes, canvases, sprites and tile sets reach the GPU on a bare game, so only the
 * test's own scene is drawn. Each test gets a fresh GameRun, the material_tiles material and a
 * Scene with a Camera2D, builds objects, calls update, and reads what the next drawn frame
 * recorded.
 */
package com.AlreVan.XenonCoreDroid;

import com.AlreVan.XenonCoreDroid.Framework.Graphics.Camera2D;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Canvas;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Material;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Scene;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Sprite;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.TileSet;
import com.AlreVan.XenonCoreDroid.example.R;
import com.AlreVan.XenonCoreDroid.stubs.RecordingGpu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RenderingTest {
	private GameRun _run;
	private Material _material;
	private Scene _scene;

	@Before
	public void start() throws Exception {
		_run = GameRun.bare();
		_material = (Material)_run.assets().get(R.raw.material_tiles, Material.class);
		_scene = new Scene();
		_scene.setCamera(new Camera2D());
	}

	@After
	public void end() {
		_run.end();
	}

	@Test
	public void aSceneDrawsItsVisibleSprites() {
		for(int i = 0; i < 3; i++) {
			Sprite sprite = new Sprite(_material);
			// The middle sprite, i = 1, is hidden, so two of the three draw.
			sprite.setVisible(i != 1);
			_scene.attach(sprite);
		}
		_scene.update(0);
		RecordingGpu.Frame frame = _run.frame();
		assertEquals(2, frame.draws.size());
		for(RecordingGpu.Draw draw : frame.draws) {
			assertEquals(_material.getEffect().getShader().getProgramId(), draw.program);
			assertEquals(6, draw.count);
			// Frame buffer 0 is the default one, so without a canvas every sprite draws to the
			// screen.
			assertEquals(0, draw.framebuffer);
		}
	}

	@Test
	public void aSceneWithACanvasDrawsIntoItsFrameBuffer() {
		// No depth texture is made here, as the last assertion shows.
		Canvas canvas = new Canvas(64, 32, false);
		canvas.setCamera(_scene.getCamera());
		canvas.getFrameBuffer().setClearBackground(true, 0.25f, 0.5f, 0.75f, 1f);
		_scene.setCanvas(canvas);
		_scene.attach(new Sprite(_material));
		_scene.update(0);
		int id = canvas.getFrameBuffer().getFrameBufferId();
		RecordingGpu.Frame frame = _run.frame();
		assertEquals(id, frame.draws.get(0).framebuffer);
		// Two clears are recorded, the second being the canvas's own with its colour, and the
		// sprite draws into the canvas's frame buffer instead of 0.
		assertEquals(2, frame.clears.size());
		assertEquals(id, frame.clears.get(1).framebuffer);
		assertArrayEquals(new float[]{0.25f, 0.5f, 0.75f, 1f}, frame.clears.get(1).color, 0f);
		assertTrue(canvas.getFrameBuffer().isValid());
		assertNull(canvas.getFrameBuffer().getDepthTexture());
	}

	@Test
	public void aSpriteLandsAtItsOffsetScaleAndPosition() {
		Sprite sprite = new Sprite(_material);
		sprite.setSize(2f, 1f);
		sprite.setOffsetFromSize(0.5f, 0.5f);
		sprite.setScale(2f, 3f);
		sprite.setPosition(10f, 20f);
		// The model matrix maps a unit corner as (corner * size - offset) * scale + position, with
		// offset (1, 0.5) from half of size 2x1: (0,0) gives (-1, -0.5) * (2, 3) + (10, 20) = (8,
		// 18.5) and (1,1) gives (1, 0.5) * (2, 3) + (10, 20) = (12, 21.5).
		float[] topLeft = sprite.getModelMatrix().multiplyVec4(new float[]{0f, 0f, 0f, 1f});
		float[] bottomRight = sprite.getModelMatrix().multiplyVec4(new float[]{1f, 1f, 0f, 1f});
		assertArrayEquals(new float[]{8f, 18.5f, 0f, 1f}, topLeft, 1e-5f);
		assertArrayEquals(new float[]{12f, 21.5f, 0f, 1f}, bottomRight, 1e-5f);
	}

	@Test
	public void tileSetApplyLeavesTheTileInTheTexCoords() {
		TileSet tiles = (TileSet)_run.assets().get(R.raw.tileset, TileSet.class);
		Sprite sprite = new Sprite(null);
		int[] cell = tiles.getTile("green");
		tiles.apply(sprite, cell[0], cell[1], cell[0], cell[1]);
		// An empty job through the display's GL thread lets the texture-coordinate update apply
		// queued land before the buffer is read.
		_run.display.onGlThread(new Runnable() {
			public void run() {
			}
		});
		// The corners come out as u from 0.5 to 1 and v from 0 to 0.5, one quarter of the texture;
		// position is reset afterwards so later reads start at 0.
		FloatBuffer coords = sprite.getVertexArray("vTexCoord").getBuffer();
		float[] values = new float[8];
		coords.get(values);
		coords.position(0);
		assertArrayEquals(new float[]{0.5f, 0f, 1f, 0f, 1f, 0.5f, 0.5f, 0.5f}, values, 0f);
		// apply also gives the sprite the tile set's material, which the null passed to Sprite
		// left unset.
		assertSame(tiles.getMaterial(), sprite.getMaterial());
	}
}
