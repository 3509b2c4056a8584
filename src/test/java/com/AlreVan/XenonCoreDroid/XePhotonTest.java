/*
 * Exercises XePhoton directly on a bare game: a texture from a null bitmap, vertex and index
 * arrays with their updates, and how one DrawCall's state is recorded by RecordingGpu. flush runs
 * an empty job on the display's GL thread so queued array uploads are done before buffers are
 * read, and read returns a buffer to position 0 so a later read or draw sees all of it.
 */
package com.AlreVan.XenonCoreDroid;

import android.opengl.GLES20;

import com.AlreVan.XenonCoreDroid.Framework.Graphics.Effect;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Image;
import com.AlreVan.XenonCoreDroid.XePhoton.DrawCall;
import com.AlreVan.XenonCoreDroid.example.R;
import com.AlreVan.XenonCoreDroid.stubs.RecordingGpu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class XePhotonTest {
	private GameRun _run;
	private XePhoton _photon;

	@Before
	public void start() throws Exception {
		_run = GameRun.bare();
		_photon = _run.game.getPhoton();
	}

	@After
	public void end() {
		_run.end();
	}

	private void flush() {
		_run.display.onGlThread(new Runnable() {
			public void run() {
			}
		});
	}

	private static float[] read(FloatBuffer buffer) {
		// Sized by capacity, not remaining, so the whole buffer is read whatever its position.
		float[] values = new float[buffer.capacity()];
		buffer.get(values);
		buffer.position(0);
		return values;
	}

	@Test
	public void aNullBitmapGivesNoTexture() {
		assertNull(_photon.createTexture(null));
	}

	@Test
	public void vertexDataIsCopiedInWholeVerticesAndUpdatedAtAVertexOffset() {
		// Three floats are not a whole number of 2-float vertices, and this buffer stays all zero,
		// as asserted below.
		XePhoton.VertexArray partial = _photon.createVertexArray(2, 2, new float[]{1f, 2f, 3f});
		XePhoton.VertexArray whole = _photon.createVertexArray(2, 3, new float[]{1f, 2f, 3f, 4f});
		// The offset counts vertices: offset 2 of 2-float vertices is float 4, so 7 and 8 fill the
		// third vertex, giving 1, 2, 3, 4, 7, 8; the single float 9 at offset 0 is less than a
		// vertex and changes nothing.
		whole.update(new float[]{7f, 8f}, 2);
		whole.update(new float[]{9f}, 0);
		XePhoton.IndexArray indices = _photon.createIndexArray(4, new short[]{0, 1, 2});
		// Index updates count single indices: 5 and 6 replace the 2 and the trailing zero of the
		// four slots, giving 0, 1, 5, 6.
		indices.update(new short[]{5, 6}, 2);
		flush();
		assertArrayEquals(new float[4], read(partial.getBuffer()), 0f);
		assertArrayEquals(new float[]{1f, 2f, 3f, 4f, 7f, 8f}, read(whole.getBuffer()), 0f);
		ShortBuffer buffer = indices.getBuffer();
		assertArrayEquals(new short[]{0, 1, 5, 6}, new short[]{buffer.get(0), buffer.get(1), buffer.get(2), buffer.get(3)});
		// The absolute gets above leave the position alone, so this shows the updates left it at
		// 0.
		assertEquals(0, buffer.position());
	}

	@Test
	public void aDrawCallHandsItsSamplersUniformsBlendingAndModeToTheGpu() {
		XePhoton.Shader shader = ((Effect)_run.assets().get(R.raw.effect_sprite, Effect.class)).getShader();
		XePhoton.Texture texture = ((Image)_run.assets().get(R.raw.image_tiles, Image.class)).getTexture();
		float[] color = new float[]{0.1f, 0.2f, 0.3f, 0.4f};
		// The sampler array starts with a null slot, the uniform holds four floats as a VEC4, the
		// destination blend factor is null and the mode is LINES; the assertions below show how
		// each is recorded.
		DrawCall call = new DrawCall(0, 3, shader,
				new DrawCall.VertexAttribute[]{new DrawCall.VertexAttribute("vPosition", _photon.createVertexArray(2, 3, null))},
				null,
				new DrawCall.Uniform[]{new DrawCall.Uniform("uMatModel", color, DrawCall.Uniform.Layout.VEC4)},
				new DrawCall.Sampler[]{null, new DrawCall.Sampler("uTexture", texture, XePhoton.Filtering.LINEAR,
						XePhoton.Filtering.NEAREST, XePhoton.Wrapping.REPEAT, XePhoton.Wrapping.CLAMP)},
				true, XePhoton.Blending.SRC_ALPHA, null, XePhoton.DrawMode.LINES, null);
		// The calls are recorded when the display draws its next frame.
		_photon.sendDrawCalls(new DrawCall[]{call});
		RecordingGpu.Draw draw = _run.frame().draws.get(0);
		assertEquals(shader.getProgramId(), draw.program);
		assertEquals(GLES20.GL_LINES, draw.mode);
		assertEquals(3, draw.count);
		assertEquals("a null slot still takes its unit", Integer.valueOf(texture.getTextureId()), draw.textures.get(1));
		assertEquals("horizontal CLAMP", Integer.valueOf(GLES20.GL_CLAMP_TO_EDGE), draw.parameters.get(GLES20.GL_TEXTURE_WRAP_S));
		assertEquals("vertical REPEAT", Integer.valueOf(GLES20.GL_REPEAT), draw.parameters.get(GLES20.GL_TEXTURE_WRAP_T));
		assertArrayEquals(color, draw.uniforms.get(shader.getUniformLocation("uMatModel")), 0f);
		assertTrue(draw.blending);
		assertEquals(GLES20.GL_SRC_ALPHA, draw.blendSrc);
		assertEquals("null blends as ZERO", GLES20.GL_ZERO, draw.blendDst);
	}
}
