/*
 * Stand-in for the GPU, which this machine does not have: a Robolectric shadow of
 * android.opengl.GLES20. Like Robolectric's own shadow it hands out object ids and reports every
 * shader compiled and every program linked; it also hands out a location for each name a program
 * is asked for, and records for each frame what it drew, so a run can print it and a test can
 * check it. It renders no pixel. Every GL call that it does not name does nothing and returns 0.
 */
package com.AlreVan.XenonCoreDroid.stubs;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Implements(GLES20.class)
public class RecordingGpu {
	/**
	 * One glDrawElements or glDrawArrays: the program, the GL mode, how many indices or vertices,
	 * the frame buffer bound (0 is the screen), the texture on each unit, the texture parameters
	 * last set, and the blending.
	 */
	public static class Draw {
		public int program;
		public int mode;
		public int count;
		public int framebuffer;
		public HashMap<Integer, Integer> textures;
		public HashMap<Integer, Integer> parameters;
		public boolean blending;
		public int blendSrc;
		public int blendDst;
		public HashMap<Integer, float[]> uniforms;

		@Override
		public String toString() {
			return "draw program " + program + " mode " + mode + " count " + count + " into "
					+ (framebuffer == 0 ? "screen" : "frame buffer " + framebuffer) + " textures " + textures
					+ (blending ? " blend " + blendSrc + "," + blendDst : "");
		}
	}

	/**
	 * One glClear of the frame buffer bound (0 is the screen), with the clear colour.
	 */
	public static class Clear {
		public int framebuffer;
		public float[] color;

		@Override
		public String toString() {
			return "clear " + (framebuffer == 0 ? "screen" : "frame buffer " + framebuffer) + " to "
					+ color[0] + "," + color[1] + "," + color[2] + "," + color[3];
		}
	}

	public static class Frame {
		public List<Draw> draws = new ArrayList<Draw>();
		public List<Clear> clears = new ArrayList<Clear>();

		@Override
		public String toString() {
			StringBuilder str = new StringBuilder();
			for(Clear clear : clears)
				str.append("\n  ").append(clear);
			for(Draw draw : draws)
				str.append("\n  ").append(draw);
			return str.toString();
		}
	}

	private static int _lastId;
	private static HashMap<String, Integer> _locations = new HashMap<String, Integer>();
	private static HashMap<Integer, Integer> _colorAttachments = new HashMap<Integer, Integer>();
	private static HashMap<Integer, Integer> _textures = new HashMap<Integer, Integer>();
	private static HashMap<Integer, Integer> _parameters = new HashMap<Integer, Integer>();
	private static HashMap<Integer, float[]> _uniforms = new HashMap<Integer, float[]>();
	private static int _program;
	private static int _framebuffer;
	private static int _unit;
	private static boolean _blending;
	private static int _blendSrc;
	private static int _blendDst;
	private static float[] _clearColor = new float[4];
	private static Frame _frame;

	@Resetter
	public static synchronized void reset() {
		_lastId = 0;
		_locations.clear();
		_colorAttachments.clear();
		_textures.clear();
		_parameters.clear();
		_uniforms.clear();
		_program = _framebuffer = _unit = 0;
		_blending = false;
		_clearColor = new float[4];
		_frame = null;
	}

	/**
	 * What is drawn from now on goes into a new frame, which is returned. The display calls this
	 * before each onDrawFrame.
	 */
	public static synchronized Frame beginFrame() {
		_frame = new Frame();
		return _frame;
	}

	private static synchronized void generate(int n, int[] ids, int offset) {
		for(int i = 0; i < n; i++)
			ids[offset + i] = ++_lastId;
	}

	@Implementation
	protected static void glGenTextures(int n, int[] textures, int offset) {
		generate(n, textures, offset);
	}

	@Implementation
	protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
		generate(n, framebuffers, offset);
	}

	@Implementation
	protected static void glGenRenderbuffers(int n, int[] renderbuffers, int offset) {
		generate(n, renderbuffers, offset);
	}

	@Implementation
	protected static synchronized int glCreateShader(int type) {
		return ++_lastId;
	}

	@Implementation
	protected static synchronized int glCreateProgram() {
		return ++_lastId;
	}

	@Implementation
	protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
		// Every shader reports compiled, whatever its source, and any other pname gives 0, where
		// GL would report the real status and values such as the info log length.
		params[offset] = pname == GLES20.GL_COMPILE_STATUS ? GLES20.GL_TRUE : 0;
	}

	@Implementation
	protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
		// Likewise every program reports linked, whatever was attached.
		params[offset] = pname == GLES20.GL_LINK_STATUS ? GLES20.GL_TRUE : 0;
	}

	@Implementation
	protected static void glGetIntegerv(int pname, IntBuffer params) {
		// Only this pname is answered, with 8, the ES 2.0 minimum; for any other the buffer is
		// left as it was, unlike GL.
		if(pname == GLES20.GL_MAX_TEXTURE_IMAGE_UNITS)
			params.put(0, 8);
	}

	/**
	 * Any name, even one the program lacks, gets a location, where GL gives -1; attributes and
	 * uniforms share one count across all programs.
	 */
	private static synchronized int location(int program, String name) {
		String key = program + ":" + name;
		if(!_locations.containsKey(key))
			_locations.put(key, _locations.size());
		return _locations.get(key);
	}

	@Implementation
	protected static int glGetAttribLocation(int program, String name) {
		return location(program, name);
	}

	@Implementation
	protected static int glGetUniformLocation(int program, String name) {
		return location(program, name);
	}

	@Implementation
	protected static synchronized void glUseProgram(int program) {
		_program = program;
		// Uniforms set earlier are dropped from the record here, though GL keeps each program's
		// uniform values.
		_uniforms.clear();
	}

	@Implementation
	protected static synchronized void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
		// The offset and count are ignored, and the whole array is kept.
		_uniforms.put(location, value.clone());
	}

	@Implementation
	protected static synchronized void glUniform4fv(int location, int count, float[] value, int offset) {
		_uniforms.put(location, value.clone());
	}

	@Implementation
	protected static synchronized void glBindFramebuffer(int target, int framebuffer) {
		_framebuffer = framebuffer;
	}

	@Implementation
	protected static synchronized void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
		if(attachment == GLES20.GL_COLOR_ATTACHMENT0)
			_colorAttachments.put(_framebuffer, texture);
	}

	/**
	 * Complete where the bound frame buffer has a colour texture.
	 */
	@Implementation
	protected static synchronized int glCheckFramebufferStatus(int target) {
		// The screen, frame buffer 0, comes out incomplete unless a texture was attached while it
		// was bound, though GL reports the default frame buffer complete.
		Integer color = _colorAttachments.get(_framebuffer);
		return color != null && color > 0 ? GLES20.GL_FRAMEBUFFER_COMPLETE : GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT;
	}

	@Implementation
	protected static synchronized void glActiveTexture(int texture) {
		_unit = texture - GLES20.GL_TEXTURE0;
	}

	@Implementation
	protected static synchronized void glBindTexture(int target, int texture) {
		_textures.put(_unit, texture);
	}

	@Implementation
	protected static synchronized void glTexParameteri(int target, int pname, int param) {
		// Parameters are kept once for all textures, not per texture object as in GL.
		_parameters.put(pname, param);
	}

	@Implementation
	protected static synchronized void glEnable(int cap) {
		if(cap == GLES20.GL_BLEND)
			_blending = true;
	}

	@Implementation
	protected static synchronized void glDisable(int cap) {
		if(cap == GLES20.GL_BLEND)
			_blending = false;
	}

	@Implementation
	protected static synchronized void glBlendFunc(int sfactor, int dfactor) {
		_blendSrc = sfactor;
		_blendDst = dfactor;
	}

	@Implementation
	protected static synchronized void glClearColor(float red, float green, float blue, float alpha) {
		_clearColor = new float[]{red, green, blue, alpha};
	}

	@Implementation
	protected static synchronized void glClear(int mask) {
		if(_frame == null)
			return;
		Clear clear = new Clear();
		clear.framebuffer = _framebuffer;
		clear.color = _clearColor;
		_frame.clears.add(clear);
	}

	private static synchronized void draw(int mode, int count) {
		if(_frame == null)
			return;
		Draw draw = new Draw();
		draw.program = _program;
		draw.mode = mode;
		draw.count = count;
		draw.framebuffer = _framebuffer;
		draw.textures = new HashMap<Integer, Integer>(_textures);
		draw.parameters = new HashMap<Integer, Integer>(_parameters);
		draw.blending = _blending;
		draw.blendSrc = _blendSrc;
		draw.blendDst = _blendDst;
		draw.uniforms = new HashMap<Integer, float[]>(_uniforms);
		_frame.draws.add(draw);
	}

	@Implementation
	protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
		draw(mode, count);
	}

	@Implementation
	protected static void glDrawArrays(int mode, int first, int count) {
		draw(mode, count);
	}
}
