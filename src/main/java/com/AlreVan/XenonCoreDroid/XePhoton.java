/*
 * Wraps an OpenGL ES 2.0 GLSurfaceView and sends all GL work to its render thread through
 * queueEvent. Textures, shaders, vertex arrays, index arrays and frame buffers are built by a
 * queued Runnable, so each reports isReady only after the GL thread has run its __create. isValid
 * stays true until then and turns false afterwards only if creation failed. A DrawCall turns ready
 * resources into GL ids, locations and buffers when it is constructed; sendDrawCalls hands an
 * array of them to the GL thread. Each frame, Renderer.onDrawFrame clears the screen and frame
 * buffers, then runs every draw call's __draw.
 */
package com.AlreVan.XenonCoreDroid;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Owns the view, its renderer and the lists that keep created resources reachable; every resource
 * class is an inner class tied to an owner whose view queue runs its GL work.
 */
public class XePhoton
{
	/**
	 * DrawCall maps LINEAR to GL_LINEAR; any other value, null included, becomes GL_NEAREST.
	 */
	public enum Filtering
	{
		NEAREST,
		LINEAR,
	};
	/**
	 * DrawCall maps CLAMP to GL_CLAMP_TO_EDGE; any other value, null included, becomes GL_REPEAT.
	 */
	public enum Wrapping
	{
		REPEAT,
		CLAMP,
	};
	/**
	 * Anything other than LINES or POINTS, null included, is drawn as GL_TRIANGLES.
	 */
	public enum DrawMode
	{
		TRIANGLES,
		LINES,
		POINTS,
	};
	/**
	 * Translated one to one by getBlendingFactor; ZERO and null both give GL_ZERO.
	 */
	public enum Blending
	{
		ZERO,
		ONE,
		SRC_COLOR,
		ONE_MINUS_SRC_COLOR,
		DST_COLOR,
		ONE_MINUS_DST_COLOR,
		SRC_ALPHA,
		ONE_MINUS_SRC_ALPHA,
		DST_ALPHA,
		ONE_MINUS_DST_ALPHA,
		CONSTANT_COLOR,
		ONE_MINUS_CONSTANT_COLOR,
		CONSTANT_ALPHA,
		ONE_MINUS_CONSTANT_ALPHA,
		SRC_ALPHA_SATURATE,
	};
	
	/**
	 * Snapshot of one draw. The public nested classes describe inputs by name, and the constructor
	 * resolves them into the private __ classes that hold plain GL ids, locations and buffers for
	 * __draw.
	 */
	public static class DrawCall
	{
		/**
		 * The name is looked up in the shader's attribute map, so it has to be one of the names
		 * given to createShader, or the location becomes -1.
		 */
		public static class VertexAttribute
		{
			public String name = "";
			public VertexArray vertices;
			public VertexAttribute(String n, VertexArray va)
			{
				name = n;
				vertices = va;
			}
		};
		/**
		 * The value array should hold 1, 2, 3, 4 or 16 floats to match FLOAT, VEC2, VEC3, VEC4 or
		 * MAT4. The same array reference is kept and read on every __draw, so writing into it
		 * later changes what following frames upload.
		 */
		public static class Uniform
		{
			public enum Layout
			{
				FLOAT,
				VEC2,
				VEC3,
				VEC4,
				MAT4,
			};
			public String name = "";
			public float[] value;
			public Layout layout = Layout.FLOAT;
			public Uniform(String n, float[] v, Layout l)
			{
				name = n;
				value = v;
				layout = l;
			}
		};
		/**
		 * A sampler whose texture is null leaves its slot empty; __draw skips that slot, but its
		 * position still counts as a texture unit index.
		 */
		public static class Sampler
		{
			public String name = "";
			public Texture texture;
			public Filtering minFilter = Filtering.NEAREST;
			public Filtering magFilter = Filtering.NEAREST;
			public Wrapping wrapVert = Wrapping.CLAMP;
			public Wrapping wrapHor = Wrapping.CLAMP;
			public Sampler(String n, Texture t, Filtering min, Filtering mag, Wrapping v, Wrapping h)
			{
				name = n;
				texture = t;
				minFilter = min;
				magFilter = mag;
				wrapVert = v;
				wrapHor = h;
			}
		};
		
		/**
		 * Used only by glDrawArrays; with an index array, drawing always starts at the buffer's
		 * current position.
		 */
		private int _offset = 0;
		/**
		 * Number of vertices for glDrawArrays, or number of indices for glDrawElements.
		 */
		private int _count = 1;
		/**
		 * Program id; stays 0 when the constructor returns early.
		 */
		private int _shader = 0;
		private __VertexAttribute[] _vattribs;
		private ShortBuffer _indexes;
		private __UniformFloat[] _funiforms;
		private __Sampler[] _samplers;
		private boolean _blending = false;
		private int _blendSrcFactor = 0;
		private int _blendDstFactor = 0;
		private int _mode = 0;
		private FrameBuffer _target;
		
		public DrawCall(int offset, int count, Shader shader, VertexAttribute[] vertexAttributes, IndexArray indexArray,
						Uniform[] uniformVectors, Sampler[] samplers, boolean blending, Blending blendingSource,
						Blending blendingDestination, DrawMode mode, FrameBuffer target)
		{
			// With a null shader or attribute array every field keeps its default, and __draw
			// still runs with program 0 and no attributes.
			if(shader == null || vertexAttributes == null)
				return;

			_offset = offset;
			_count = count;
			while(!shader.isReady());
			_shader = shader.getProgramId();
			_vattribs = new __VertexAttribute[vertexAttributes.length];
			for(int i = 0; i < vertexAttributes.length; ++i)
			{
				while(!vertexAttributes[i].vertices.isReady());
				// Stores the FloatBuffer itself, so later VertexArray.update calls are seen by
				// this draw call without rebuilding it.
				_vattribs[i] = new __VertexAttribute(shader.getAttributeLocation(vertexAttributes[i].name),
													 vertexAttributes[i].vertices.getBuffer(),
													 vertexAttributes[i].vertices.getChannels());
			}
			// Without an index array __draw uses glDrawArrays from _offset; with one it uses
			// glDrawElements over _count unsigned shorts.
			if(indexArray != null)
			{
				while(!indexArray.isReady());
				_indexes = indexArray.getBuffer();
			}
			if(uniformVectors != null)
			{
				_funiforms = new __UniformFloat[uniformVectors.length];
				for(int i = 0; i < uniformVectors.length; ++i)
					_funiforms[i] = new __UniformFloat(shader.getUniformLocation(uniformVectors[i].name),
													   uniformVectors[i].value, uniformVectors[i].layout);
			}
			if(samplers != null)
			{
				_samplers = new __Sampler[samplers.length];
				for(int i = 0; i < samplers.length; ++i)
				{
					// A null entry leaves _samplers[i] null so that later samplers keep their unit
					// numbers.
					if(samplers[i] != null && samplers[i].texture != null)
					{
						while(!samplers[i].texture.isReady());
						// Enum choices become GL constants here, so __draw only passes ints.
						int min = GLES20.GL_NEAREST;
						if(samplers[i].minFilter == Filtering.LINEAR)
							min = GLES20.GL_LINEAR;
						int mag = GLES20.GL_NEAREST;
						if(samplers[i].magFilter == Filtering.LINEAR)
							mag = GLES20.GL_LINEAR;
						int wrapVert = GLES20.GL_REPEAT;
						if(samplers[i].wrapVert == Wrapping.CLAMP)
							wrapVert = GLES20.GL_CLAMP_TO_EDGE;
						int wrapHor = GLES20.GL_REPEAT;
						if(samplers[i].wrapHor == Wrapping.CLAMP)
							wrapHor = GLES20.GL_CLAMP_TO_EDGE;
						_samplers[i] = new __Sampler(shader.getUniformLocation(samplers[i].name),
													 samplers[i].texture.getTextureId(),
													 min, mag, wrapVert, wrapHor);
					}
				}
			}
			_blending = blending;
			_blendSrcFactor = getBlendingFactor(blendingSource);
			_blendDstFactor = getBlendingFactor(blendingDestination);
			// Example: DrawMode.LINES gives GL_LINES, so _count of 6 draws three separate
			// segments.
			_mode = GLES20.GL_TRIANGLES;
			if(mode == DrawMode.LINES)
				_mode = GLES20.GL_LINES;
			else if(mode == DrawMode.POINTS)
				_mode = GLES20.GL_POINTS;
			// With no target the call draws to the screen.
			if(target != null)
				while(!target.isReady());
			// Waits until the frame buffer's GL objects exist, so __draw can bind its id.
			_target = target;
		}
		
		/**
		 * Plain if-chain from enum to GL constant. Example: SRC_ALPHA and ONE_MINUS_SRC_ALPHA give
		 * GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA, the usual alpha blend.
		 */
		private int getBlendingFactor(Blending blend)
		{
			int factor = GLES20.GL_ZERO;
			if(blend == Blending.ONE)
				factor = GLES20.GL_ONE;
			else if(blend == Blending.SRC_COLOR)
				factor = GLES20.GL_SRC_COLOR;
			else if(blend == Blending.ONE_MINUS_SRC_COLOR)
				factor = GLES20.GL_ONE_MINUS_SRC_COLOR;
			else if(blend == Blending.DST_COLOR)
				factor = GLES20.GL_DST_COLOR;
			else if(blend == Blending.ONE_MINUS_DST_COLOR)
				factor = GLES20.GL_ONE_MINUS_DST_COLOR;
			else if(blend == Blending.SRC_ALPHA)
				factor = GLES20.GL_SRC_ALPHA;
			else if(blend == Blending.ONE_MINUS_SRC_ALPHA)
				factor = GLES20.GL_ONE_MINUS_SRC_ALPHA;
			else if(blend == Blending.DST_ALPHA)
				factor = GLES20.GL_DST_ALPHA;
			else if(blend == Blending.ONE_MINUS_DST_ALPHA)
				factor = GLES20.GL_ONE_MINUS_DST_ALPHA;
			else if(blend == Blending.CONSTANT_COLOR)
				factor = GLES20.GL_CONSTANT_COLOR;
			else if(blend == Blending.ONE_MINUS_CONSTANT_COLOR)
				factor = GLES20.GL_ONE_MINUS_CONSTANT_COLOR;
			else if(blend == Blending.CONSTANT_ALPHA)
				factor = GLES20.GL_CONSTANT_ALPHA;
			else if(blend == Blending.ONE_MINUS_CONSTANT_ALPHA)
				factor = GLES20.GL_ONE_MINUS_CONSTANT_ALPHA;
			else if(blend == Blending.SRC_ALPHA_SATURATE)
				factor = GLES20.GL_SRC_ALPHA_SATURATE;
			return factor;
		}

		/**
		 * Runs on the GL thread from onDrawFrame. Order matters: target and program first, because
		 * uniform and sampler calls act on the current program. Then attributes, samplers,
		 * uniforms and blending are set, the vertices are drawn, attributes are disabled and the
		 * program is unbound. With a target, the renderer's __bindScreen then restores framebuffer
		 * 0 and the screen viewport.
		 */
		public synchronized void __draw()
		{
			// setup target
			if(_target != null)
				_target.__bind();

			// setup shader
			GLES20.glUseProgram(_shader);
			
			// setup vertex attributes
			if(_vattribs != null)
			{
				for(__VertexAttribute attrib : _vattribs)
				{
					// Attributes read straight from client-side FloatBuffers. A stride of 0 means
					// tightly packed data, so with 3 channels vertex n starts at float 3n.
					GLES20.glEnableVertexAttribArray(attrib.id);
					GLES20.glVertexAttribPointer(attrib.id, attrib.channels, GLES20.GL_FLOAT, false, 0, attrib.buffer);
				}
			}
			
			// setup samplers
			if(_samplers != null)
			{
				// The array position doubles as the texture unit: a sampler at position 2 sets its
				// uniform to 2 and binds to GL_TEXTURE2. getTextureUnitsCount bounds the usable
				// positions.
				for(int i = 0; i < _samplers.length; ++i)
				{
					__Sampler samp = _samplers[i];
					if(samp != null)
					{
						// Requires the program bound above, because glUniform1i writes into the
						// current program.
						GLES20.glUniform1i(samp.id, i);
						GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
						GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, samp.texture);
						// Filter and wrap modes live on the texture object, so they are set again
						// on every draw; two draw calls sharing one texture each apply their own
						// settings.
						GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, samp.minFilter);
						GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, samp.magFilter);
						// Horizontal wrap goes to the S axis, vertical wrap to the T axis.
						GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, samp.wrapHor);
						GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, samp.wrapVert);
					}
				}
			}
			
			// setup uniforms
			if(_funiforms != null)
			{
				for(__UniformFloat funiform : _funiforms)
				{
					// The layout picks the glUniform variant with a count of 1, so MAT4 reads 16
					// floats, not transposed, from offset 0 of value.
					if(funiform.layout == Uniform.Layout.FLOAT)
						GLES20.glUniform1fv(funiform.id, 1, funiform.value, 0);
					else if(funiform.layout == Uniform.Layout.VEC2)
						GLES20.glUniform2fv(funiform.id, 1, funiform.value, 0);
					else if(funiform.layout == Uniform.Layout.VEC3)
						GLES20.glUniform3fv(funiform.id, 1, funiform.value, 0);
					else if(funiform.layout == Uniform.Layout.VEC4)
						GLES20.glUniform4fv(funiform.id, 1, funiform.value, 0);
					else if(funiform.layout == Uniform.Layout.MAT4)
						GLES20.glUniformMatrix4fv(funiform.id, 1, false, funiform.value, 0);
				}
			}
			
			// setup blending
			if(_blending)
				GLES20.glEnable(GLES20.GL_BLEND);
			else
				GLES20.glDisable(GLES20.GL_BLEND);
			// The factors are set even when blending is off; GL keeps them but ignores them until
			// GL_BLEND is enabled.
			GLES20.glBlendFunc(_blendSrcFactor, _blendDstFactor);

			// draw vertices
			if(_indexes == null)
				GLES20.glDrawArrays(_mode, _offset, _count);
			else
				GLES20.glDrawElements(_mode, _count, GLES20.GL_UNSIGNED_SHORT, _indexes);
			
			// flush vertex attributes
			if(_vattribs != null)
				for(__VertexAttribute attrib : _vattribs)
					GLES20.glDisableVertexAttribArray(attrib.id);
			
			// flush program
			GLES20.glUseProgram(0);

			// flush target, so the screen is bound again
			if(_target != null)
				_target.getOwner().getRenderer().__bindScreen();
		}
		
		/**
		 * Debug text built from resolved ids. Uniform entries print the float array's default Java
		 * identity, not its contents.
		 */
		public String toString()
		{
			String str = "offset: " + _offset + "\n";
			str += "count: " + _count + "\n";
			str += "shader: " + _shader;
			if(_vattribs != null)
				for(int i = 0; i < _vattribs.length; ++i)
					str += "\nvertex attrib #" + i + ": " + _vattribs[i];
			str += "\nindices: " + _indexes;
			if(_funiforms != null)
				for(int i = 0; i < _funiforms.length; ++i)
					str += "\nuniform #" + i + ": " + _funiforms[i];
			if(_samplers != null)
				for(int i = 0; i < _samplers.length; ++i)
					str += "\nsampler #" + i + ": " + _samplers[i];
			str += "\nblend mode: " + _blending + "\n";
			str += "blending source: " + _blendSrcFactor + "\n";
			str += "blending destination: " + _blendDstFactor;
			if(_target != null)
				str += "\ntarget: " + _target.getFrameBufferId();
			return str;
		}
		
		/**
		 * Resolved attribute: location from the shader, buffer and floats per vertex from the
		 * VertexArray.
		 */
		private class __VertexAttribute
		{
			public int id = 0;
			public FloatBuffer buffer;
			public int channels = 0;
			public __VertexAttribute(int i, FloatBuffer b, int c)
			{
				id = i;
				buffer = b;
				channels = c;
			}
			
			public String toString()
			{
				return "{id: " + id + "; channels: " + channels + "; buffer: " + buffer + "}";
			}
		};
		/**
		 * Resolved uniform: location, the caller's value array and its layout.
		 */
		private class __UniformFloat
		{
			public int id = 0;
			public float[] value;
			public Uniform.Layout layout = Uniform.Layout.FLOAT;
			public __UniformFloat(int i, float[] v, Uniform.Layout l)
			{
				id = i;
				value = v;
				layout = l;
			}
			
			public String toString()
			{
				return "{id: " + id + "; value: " + value + "; " + "layout: " + layout + "}";
			}
		};
		/**
		 * Resolved sampler holding GL constants: location, texture id, filters and wrap modes.
		 */
		private class __Sampler
		{
			public int id = 0;
			public int texture = 0;
			public int minFilter = 0;
			public int magFilter = 0;
			public int wrapVert = 0;
			public int wrapHor = 0;
			public __Sampler(int i, int t, int min, int mag, int v, int h)
			{
				id = i;
				texture = t;
				minFilter = min;
				magFilter = mag;
				wrapVert = v;
				wrapHor = h;
			}
			
			public String toString()
			{
				return "{id: " + id + "; texture: " + texture + "; min filter: " + minFilter + "; mag filter: " + magFilter + "; wrap vert: " + wrapVert + "; wrap hor: " + wrapHor + "}";
			}
		};
	};
	
	/**
	 * Set once in the constructor from the device configuration; false keeps the renderer from
	 * being created.
	 */
	private boolean _supportsEs2 = false;
	private Context _context;
	private GLSurfaceView _view;
	private Renderer _renderer;
	/**
	 * Replaced only by the GL-thread event from sendDrawCalls (and nulled by release); read by
	 * onDrawFrame each frame.
	 */
	private DrawCall[] _drawCalls;
	// Synchronized, because the clear methods empty these lists on the GL thread.
	private List<Texture> _textures = Collections.synchronizedList(new ArrayList<Texture>());
	private List<Shader> _shaders = Collections.synchronizedList(new ArrayList<Shader>());
	private List<VertexArray> _varrays = Collections.synchronizedList(new ArrayList<VertexArray>());
	private List<IndexArray> _iarrays = Collections.synchronizedList(new ArrayList<IndexArray>());
	/**
	 * Guarded by synchronized blocks on the list itself, because onDrawFrame iterates it on the GL
	 * thread.
	 */
	private ArrayList<FrameBuffer> _fbuffers = new ArrayList<FrameBuffer>();
	
	/**
	 * Returns null instead of an unusable instance whenever isValid fails, for example on a device
	 * below ES 2.0; release runs first to empty the lists.
	 */
	public static XePhoton create(Context context)
	{
		XePhoton photon = new XePhoton(context);
		if(photon == null || !photon.isValid())
		{
			photon.release();
			photon = null;
		}
		return photon;
	}
	
	/**
	 * The view is created whatever the device supports, but the renderer is attached only with ES
	 * 2.0, so isValid also depends on _renderer.
	 */
	protected XePhoton(Context context)
	{
		_context = context;
		_view = new GLSurfaceView(_context);
		ActivityManager am = (ActivityManager)_context.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 is ES 2.0.
		_supportsEs2 = info.reqGlEsVersion >= 0x20000;
		if(_supportsEs2)
		{
			_view.setEGLContextClientVersion(2);
			_renderer = new Renderer(this);
			_view.setRenderer(_renderer);
		}
	}
	
	/**
	 * Runs release when the object is collected.
	 */
	protected void finalize() throws Throwable
	{
		release();
		super.finalize();
	}
	
	/**
	 * Drops the view and context references and empties the lists. The resources themselves are
	 * not released here; only this object's references to them end. isValid is false afterwards.
	 */
	public void release()
	{
		_view = null;
		_context = null;
		_drawCalls = null;
		_textures.clear();
		_shaders.clear();
		_varrays.clear();
		_iarrays.clear();
		synchronized(_fbuffers)
		{
			_fbuffers.clear();
		}
	}
	
	public boolean isValid()
	{
		if(!_supportsEs2 || _view == null || _context == null || _renderer == null)
			return false;
		return true;
	}
	
	/**
	 * True once the first onSurfaceCreated has finished.
	 */
	public boolean isRendererReady()
	{
		if(_renderer == null || !_renderer.isReady())
			return false;
		return true;
	}
	
	public Context getContext()
	{
		return _context;
	}
	
	public GLSurfaceView getView()
	{
		return _view;
	}
	
	public Renderer getRenderer()
	{
		return _renderer;
	}
	
	/**
	 * GLSurfaceView needs the host's resume and pause forwarded to restart or stop its render
	 * thread.
	 */
	public void onResume()
	{
		_view.onResume();
	}
	
	public void onPause()
	{
		_view.onPause();
	}

	/**
	 * The array is swapped in on the GL thread, so the assignment never overlaps onDrawFrame
	 * reading it. null is ignored and the previous calls keep drawing; an empty array draws
	 * nothing.
	 */
	public void sendDrawCalls(final DrawCall[] dcs)
	{
		if(dcs == null)
			return;

		_view.queueEvent(new Runnable()
		{
			public void run()
			{
				_drawCalls = dcs;
			}
		});
	}

	/**
	 * The texture is built later on the GL thread, so isValid here fails only for a null bitmap,
	 * which leaves the owner unset. Upload failures show up only after isReady.
	 */
	public Texture createTexture(Bitmap bmp)
	{
		Texture texture = new Texture(this, bmp);
		if(!texture.isValid())
			texture = null;
		else
			_textures.add(texture);
		return texture;
	}
	
	/**
	 * Deletion is queued to the GL thread; the list removal happens at once.
	 */
	public boolean destroyTexture(Texture texture)
	{
		if(texture == null)
			return false;
		
		texture.release();
		_textures.remove(texture);
		return true;
	}
	
	/**
	 * Only empties the tracking list, on the GL thread; it does not delete any GL texture.
	 */
	public void clearTextures()
	{
		_view.queueEvent(new Runnable()
		{
			public void run()
			{
				_textures.clear();
			}
		});
	}
	
	/**
	 * Only the names in vertexAttributes and uniformVectors become findable through the shader's
	 * location lookups.
	 */
	public Shader createShader(String vertexCode, String fragmentCode, String[] vertexAttributes, String[] uniformVectors)
	{
		Shader shader = new Shader(this, vertexCode, fragmentCode, vertexAttributes, uniformVectors);
		if(!shader.isValid())
			shader = null;
		else
			_shaders.add(shader);
		return shader;
	}
	
	public boolean destroyShader(Shader shader)
	{
		if(shader == null)
			return false;
		
		shader.release();
		_shaders.remove(shader);
		return true;
	}
	
	public void clearShaders()
	{
		_view.queueEvent(new Runnable()
		{
			public void run()
			{
				_shaders.clear();
			}
		});
	}
	
	/**
	 * Channels and count below 1 are raised to 1 by the VertexArray constructor.
	 */
	public VertexArray createVertexArray(int channels, int count, float[] vertices)
	{
		VertexArray varray = new VertexArray(this, channels, count, vertices);
		if(!varray.isValid())
			varray = null;
		else
			_varrays.add(varray);
		return varray;
	}
	
	public boolean destroyVertexArray(VertexArray varray)
	{
		if(varray == null)
			return false;
		
		varray.release();
		_varrays.remove(varray);
		return true;
	}
	
	public void clearVertexArrays()
	{
		_view.queueEvent(new Runnable()
		{
			public void run()
			{
				_varrays.clear();
			}
		});
	}
	
	/**
	 * Count below 1 is raised to 1 by the IndexArray constructor.
	 */
	public IndexArray createIndexArray(int count, short[] indices)
	{
		IndexArray iarray = new IndexArray(this, count, indices);
		if(!iarray.isValid())
			iarray = null;
		else
			_iarrays.add(iarray);
		return iarray;
	}
	
	public boolean destroyIndexArray(IndexArray iarray)
	{
		if(iarray == null)
			return false;
		
		iarray.release();
		_iarrays.remove(iarray);
		return true;
	}
	
	public void clearIndexArrays()
	{
		_view.queueEvent(new Runnable()
		{
			public void run()
			{
				_iarrays.clear();
			}
		});
	}
	
	/**
	 * Returns null only when the owner is missing; incompleteness is detected later on the GL
	 * thread and makes isValid false.
	 */
	public FrameBuffer createFrameBuffer(int width, int height, boolean depthAsTexture)
	{
		FrameBuffer fbuffer = new FrameBuffer(this, width, height, depthAsTexture);
		if(!fbuffer.isValid())
			return null;
		// The renderer walks this list on the GL thread to clear each buffer.
		synchronized(_fbuffers)
		{
			_fbuffers.add(fbuffer);
		}
		return fbuffer;
	}
	
	/**
	 * Removing the buffer from the list stops onDrawFrame clearing it, even before the queued GL
	 * deletion runs.
	 */
	public boolean destroyFrameBuffer(FrameBuffer fbuffer)
	{
		if(fbuffer == null)
			return false;
		
		fbuffer.release();
		synchronized(_fbuffers)
		{
			_fbuffers.remove(fbuffer);
		}
		return true;
	}
	
	/**
	 * GLSurfaceView calls these callbacks on its GL thread. Fields read from other threads are
	 * volatile, and the command receiver is guarded by _lock.
	 */
	public class Renderer implements GLSurfaceView.Renderer
	{
		private XePhoton _owner;
		private volatile boolean _isReady = false;
		/**
		 * Defaults to clearing the screen to opaque mid grey each frame.
		 */
		private volatile boolean _clearBg = true;
		private volatile float _clearRed = 0.5f;
		private volatile float _clearGreen = 0.5f;
		private volatile float _clearBlue = 0.5f;
		private volatile float _clearAlpha = 1.0f;
		/**
		 * updatePre and updatePost bracket every onDrawFrame.
		 */
		private XeUtils.Timer _timer = new XeUtils.Timer();
		private XeUtils.CommandQueue _cmdReceiver;
		private volatile int _width = 1;
		private volatile int _height = 1;
		private volatile float _aspect = 1.0f;
		/**
		 * Filled in onSurfaceCreated from GL_MAX_TEXTURE_IMAGE_UNITS; 1 until then.
		 */
		private volatile int _maxTextureUnits = 1;
		private Object _lock = new Object();

		public Renderer(XePhoton owner)
		{
			_owner = owner;
		}

		public boolean isReady()
		{
			return _isReady;
		}

		/**
		 * Takes effect at the next onDrawFrame; components use GL's 0 to 1 range.
		 */
		public void setClearBackground(boolean active, float r, float g, float b, float a)
		{
			_clearBg = active;
			_clearRed = r;
			_clearGreen = g;
			_clearBlue = b;
			_clearAlpha = a;
		}
		
		public boolean isClearBackground()
		{
			return _clearBg;
		}

		public XePhoton getOwner()
		{
			return _owner;
		}

		public XeUtils.Timer getTimer()
		{
			return _timer;
		}
		
		public void setCommandReceiver(XeUtils.CommandQueue newReceiver)
		{
			synchronized(_lock)
			{
				_cmdReceiver = newReceiver;
			}
		}
		
		public XeUtils.CommandQueue getCommandReceiver()
		{
			synchronized(_lock)
			{
				return _cmdReceiver;
			}
		}
		
		public int getScreenWidth()
		{
			return _width;
		}
		
		public int getScreenHeight()
		{
			return _height;
		}
		
		public float getScreenAspect()
		{
			return _aspect;
		}
		
		public int getTextureUnitsCount()
		{
			return _maxTextureUnits;
		}

		/**
		 * Can run again when the GL context is recreated. The event carries true only the first
		 * time, because _isReady is set after queueing, so a later call sends false.
		 */
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			IntBuffer maxTextureUnits = IntBuffer.allocate(1);
			GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, maxTextureUnits);
			_maxTextureUnits = maxTextureUnits.get(0);
			_timer.reset();
			synchronized(_lock)
			{
				if(_cmdReceiver != null)
					_cmdReceiver.queueCommand(this, "SurfaceCreated", new Boolean(!_isReady));
			}
			_isReady = true;
		}

		/**
		 * Example: 1080 by 1920 gives an aspect of 0.5625; a height of 0 yields an infinite or NaN
		 * float rather than an exception.
		 */
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			GLES20.glViewport(0, 0, width, height);
			_width = width;
			_height = height;
			_aspect = (float)width / height;
			synchronized(_lock)
			{
				if(_cmdReceiver != null)
					_cmdReceiver.queueCommand(this, "SurfaceChanged", new int[] { width, height });
			}
		}

		/**
		 * Framebuffer 0 is the window surface. The viewport is reset too, because
		 * FrameBuffer.__bind sets it to the buffer's own size.
		 */
		private void __bindScreen()
		{
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			GLES20.glViewport(0, 0, _width, _height);
		}

		/**
		 * Clears the screen, clears each frame buffer that asks for it, rebinds the screen and
		 * runs every draw call in array order. The timer brackets the whole frame.
		 */
		public void onDrawFrame(GL10 gl)
		{
			_timer.updatePre();
			if(_clearBg)
			{
				GLES20.glClearColor(_clearRed, _clearGreen, _clearBlue, _clearAlpha);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			}
			// Each frame buffer that asks for it is cleared the same way, with its own colour.
			synchronized(_owner._fbuffers)
			{
				for(FrameBuffer fb : _owner._fbuffers)
					fb.__clear();
			}
			__bindScreen();
			// _drawCalls is assigned only by events on this same thread, so the array cannot
			// change during the loop.
			if(_drawCalls != null)
				for(DrawCall dc : _drawCalls)
					dc.__draw();
			_timer.updatePost();
		}
	};
	
	/**
	 * GL texture built either from a Bitmap, scaled up to power-of-two sizes, or empty for a frame
	 * buffer attachment.
	 */
	public class Texture
	{
		private XePhoton _owner;
		private boolean _ready = false;
		private int[] _texture = new int[1];
		private int _width = 0;
		private int _height = 0;
		/**
		 * Volatile because __create writes these on the GL thread while other threads may read
		 * them.
		 */
		private volatile int _potWidth = 0;
		private volatile int _potHeight = 0;
		private String _error = "";
		
		protected Texture(XePhoton owner, final Bitmap bitmap)
		{
			// A null bitmap leaves _owner null, which makes isValid false.
			if (bitmap == null)
				return;

			_owner = owner;
			_width = bitmap.getWidth();
			_height = bitmap.getHeight();

			if (_owner != null)
			{
				// The bitmap is recycled on the GL thread after upload, so the caller must not use
				// it after construction.
				_owner.getView().queueEvent(new Runnable()
				{
					public void run()
					{
						__create(bitmap);
					}
				});
			}
		}
		
		/**
		 * An empty texture that a frame buffer fills on the GL thread.
		 */
		protected Texture(XePhoton owner, int width, int height)
		{
			// The sizes are used unchanged as POT sizes, without rounding up; the GL storage comes
			// from __createEmpty.
			_owner = owner;
			_width = width;
			_height = height;
			_potWidth = width;
			_potHeight = height;
		}
		
		protected void finalize() throws Throwable
		{
			release();
			super.finalize();
		}
		
		/**
		 * Deletion is queued to the GL thread; _ready and the stored id are left unchanged.
		 */
		public void release()
		{
			if(_owner != null)
			{
				_owner.getView().queueEvent(new Runnable()
				{
					public void run()
					{
						__destroy();
					}
				});
			}
		}
		
		public XePhoton getOwner()
		{
			return _owner;
		}
		
		/**
		 * Before the upload it is true whenever an owner is set; afterwards it also needs a
		 * positive id and sizes.
		 */
		public synchronized boolean isValid()
		{
			if(_owner == null || (_ready && (_texture[0] <= 0 || _width <= 0 || _height <= 0)))
				return false;
			return true;
		}
		
		public synchronized boolean isReady()
		{
			return _ready;
		}
		
		public synchronized String getError()
		{
			return _error;
		}
		
		public synchronized int getTextureId()
		{
			return _texture[0];
		}
		
		public int getWidth()
		{
			return _width;
		}
		
		public int getHeight()
		{
			return _height;
		}
		
		public int getPOTwidth()
		{
			return _potWidth;
		}
		
		public int getPOTheight()
		{
			return _potHeight;
		}
		
		/**
		 * Example: a 300 by 200 bitmap gets POT sizes 512 by 256 and is rescaled with filtering.
		 * The original is recycled in both paths, directly or as bmp.
		 */
		private synchronized void __create(Bitmap bitmap)
		{
			Bitmap bmp = bitmap;
			_potWidth = calculatePOT(bitmap.getWidth());
			_potHeight = calculatePOT(bitmap.getHeight());
			if(_potWidth != bitmap.getWidth() || _potHeight != bitmap.getHeight())
			{
				bmp = Bitmap.createScaledBitmap(bitmap, _potWidth, _potHeight, true);
				bitmap.recycle();
			}
			
			// Both filters default to NEAREST; a DrawCall sampler overrides them on every draw.
			GLES20.glGenTextures(1, _texture, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _texture[0]);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
			
			bmp.recycle();
			_ready = true;
		}
		
		private synchronized void __createEmpty(int format, int type)
		{
			GLES20.glGenTextures(1, _texture, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _texture[0]);
			// Passing null allocates storage of _width by _height without filling it.
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, _width, _height, 0, format, type, null);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
			_ready = true;
		}
		
		private synchronized void __destroy()
		{
			GLES20.glDeleteTextures(1, _texture, 0);
		}
		
		/**
		 * Smallest power of two at or above n; n of 1 or less gives 1, and 300 gives 512.
		 */
		private int calculatePOT(int n)
		{
			int x = 1;
			while(x < n)
				x *= 2;
			return x;
		}
	};
	
	/**
	 * Compiles and links a program on the GL thread and caches the locations of the attribute and
	 * uniform names it was given.
	 */
	public class Shader
	{
		private XePhoton _owner;
		private boolean _ready = false;
		private int _program = 0;
		private int _vertex = 0;
		private int _fragment = 0;
		private HashMap<String, Integer> _attribMap = new HashMap<String, Integer>();
		private HashMap<String, Integer> _uniformMap = new HashMap<String, Integer>();
		private String _error = "";
		
		protected Shader(XePhoton owner, final String vertexCode, final String fragmentCode, final String[] vertexAttributes, final String[] uniformVectors)
		{
			_owner = owner;
			if(_owner != null)
			{
				_owner.getView().queueEvent(new Runnable()
				{
					public void run()
					{
						__create(vertexCode, fragmentCode, vertexAttributes, uniformVectors);
					}
				});
			}
		}
		
		protected void finalize() throws Throwable
		{
			release();
			super.finalize();
		}
		
		public void release()
		{
			if(_owner != null)
			{
				_owner.getView().queueEvent(new Runnable()
				{
					public void run()
					{
						__destroy();
					}
				});
			}
		}
		
		public XePhoton getOwner()
		{
			return _owner;
		}
		
		public synchronized boolean isValid()
		{
			if(_owner == null || (_ready && (_program <= 0 || _vertex <= 0 || _fragment <= 0)))
				return false;
			return true;
		}
		
		public synchronized boolean isReady()
		{
			return _ready;
		}
		
		public synchronized String getError()
		{
			return _error;
		}
		
		public synchronized int getProgramId()
		{
			return _program;
		}
		
		/**
		 * Returns -1 for names not passed at creation, or that GL reported as inactive, since only
		 * locations of 0 or more are stored.
		 */
		public synchronized int getAttributeLocation(String name)
		{
			return _attribMap.containsKey(name) ? _attribMap.get(name) : -1;
		}
		
		public synchronized int getUniformLocation(String name)
		{
			return _uniformMap.containsKey(name) ? _uniformMap.get(name) : -1;
		}
		
		/**
		 * On each failure it records the log in _error, deletes what was created, zeroes the ids
		 * and still sets _ready. Waiters in DrawCall therefore stop spinning, and isValid then
		 * turns false.
		 */
		protected synchronized void __create(String vertexCode, String fragmentCode, String[] vertexAttributes, String[] uniformVectors)
		{
			_error = "";
			int[] glstate = new int[1];
			_vertex = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
			GLES20.glShaderSource(_vertex, vertexCode);
			GLES20.glCompileShader(_vertex);
			GLES20.glGetShaderiv(_vertex, GLES20.GL_COMPILE_STATUS, glstate, 0);
			if(glstate[0] == 0)
			{
				_error = "Vertex Shader log:\n" + GLES20.glGetShaderInfoLog(_vertex);
				GLES20.glDeleteShader(_vertex);
				_vertex = 0;
				_ready = true;
				return;
			}
	
			_fragment = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
			GLES20.glShaderSource(_fragment, fragmentCode);
			GLES20.glCompileShader(_fragment);
			GLES20.glGetShaderiv(_fragment, GLES20.GL_COMPILE_STATUS, glstate, 0);
			if(glstate[0] == 0)
			{
				_error = "Fragment Shader log:\n" + GLES20.glGetShaderInfoLog(_fragment);
				GLES20.glDeleteShader(_vertex);
				_vertex = 0;
				GLES20.glDeleteShader(_fragment);
				_fragment = 0;
				_ready = true;
				return;
			}
	
			_program = GLES20.glCreateProgram();
			GLES20.glAttachShader(_program, _vertex);
			GLES20.glAttachShader(_program, _fragment);
			GLES20.glLinkProgram(_program);
			GLES20.glGetProgramiv(_program, GLES20.GL_LINK_STATUS, glstate, 0);
			if(glstate[0] == 0)
			{
				_error = "Program Shader log:\n" + GLES20.glGetProgramInfoLog(_program);
				GLES20.glDeleteProgram(_program);
				_program = 0;
				GLES20.glDeleteShader(_vertex);
				_vertex = 0;
				GLES20.glDeleteShader(_fragment);
				_fragment = 0;
				_ready = true;
				return;
			}
			
			// Only these names are looked up; names left out cannot be found later.
			if(vertexAttributes != null && vertexAttributes.length > 0)
			{
				for(String a : vertexAttributes)
				{
					int glid = GLES20.glGetAttribLocation(_program, a);
					if(glid >= 0)
						_attribMap.put(a, glid);
				}
			}
			if(uniformVectors != null && uniformVectors.length > 0)
			{
				for(String u : uniformVectors)
				{
					int glid = GLES20.glGetUniformLocation(_program, u);
					if(glid >= 0)
						_uniformMap.put(u, glid);
				}
			}
			_ready = true;
		}
		
		/**
		 * Deletes only positive ids and zeroes them, so a second call does nothing; the location
		 * maps are emptied as well.
		 */
		protected synchronized void __destroy()
		{
			if(_program > 0)
			{
				GLES20.glDeleteProgram(_program);
				_program = 0;
			}
			if(_vertex > 0)
			{
				GLES20.glDeleteShader(_vertex);
				_vertex = 0;
			}
			if(_fragment > 0)
			{
				GLES20.glDeleteShader(_fragment);
				_fragment = 0;
			}
			_attribMap.clear();
			_uniformMap.clear();
		}
	};
	
	/**
	 * Vertex data in a direct, native-order FloatBuffer in client memory; draw calls point
	 * attributes straight at this buffer.
	 */
	public class VertexArray
	{
		private XePhoton _owner;
		private boolean _ready = false;
		private FloatBuffer _buff;
		private int _channels = 1;
		private int _count = 1;
		private String _error = "";
		
		protected VertexArray(XePhoton owner, int channels, int count, final float[] vertices)
		{
			_owner = owner;
			// Both values are at least 1, so the buffer always has room for one vertex.
			_channels = Math.max(1, channels);
			_count = Math.max(1, count);
			if(_owner != null)
			{
				_owner.getView().queueEvent(new Runnable()
				{
					public void run()
					{
						__create(_channels, _count, vertices);
					}
				});
			}
		}
		
		protected void finalize() throws Throwable
		{
			release();
			super.finalize();
		}
		
		public void release()
		{
			if(_owner != null)
			{
				_owner.getView().queueEvent(new Runnable()
				{
					public void run()
					{
						__destroy();
					}
				});
			}
		}
		
		public void update(final float[] vertices, final int offset)
		{
			if(_owner != null)
			{
				_owner.getView().queueEvent(new Runnable()
				{
					public void run()
					{
						__update(vertices, offset);
					}
				});
			}
		}
		
		public XePhoton getOwner()
		{
			return _owner;
		}
		
		public synchronized boolean isValid()
		{
			if(_owner == null || (_ready && _buff == null))
				return false;
			return true;
		}
		
		public synchronized boolean isReady()
		{
			return _ready;
		}
		
		public synchronized String getError()
		{
			return _error;
		}
		
		public int getChannels()
		{
			return _channels;
		}
		
		public int getCount()
		{
			return _count;
		}
		
		public synchronized FloatBuffer getBuffer()
		{
			return _buff;
		}
		
		/**
		 * Capacity is count times channels floats at 4 bytes each: 100 vertices with 3 channels
		 * take 1200 bytes. Data is copied only when its length is a multiple of the channel count;
		 * otherwise the buffer stays zero-filled. More floats than the capacity make put throw.
		 */
		protected synchronized void __create(int channels, int count, float[] vertices)
		{
			ByteBuffer bbuff = ByteBuffer.allocateDirect(count * 4 * channels);
			bbuff.order(ByteOrder.nativeOrder());
			_buff = bbuff.asFloatBuffer();
			if(vertices != null && vertices.length % _channels == 0)
				_buff.put(vertices);
			_buff.position(0);
			_ready = true;
		}
		
		protected synchronized void __destroy()
		{
			_buff = null;
		}
		
		/**
		 * The offset counts vertices: offset 2 with 3 channels starts writing at float 6. The
		 * position goes back to 0 because glVertexAttribPointer reads from the buffer's current
		 * position.
		 */
		protected synchronized void __update(float[] vertices, int offset)
		{
			if(_buff == null || vertices == null || vertices.length % _channels != 0)
				return;

			_buff.position(offset * _channels);
			_buff.put(vertices);
			_buff.position(0);
		}
	};
	
	/**
	 * Unsigned-short indices in a direct, native-order ShortBuffer, read by glDrawElements from
	 * the buffer's position.
	 */
	public class IndexArray
	{
		private XePhoton _owner;
		private boolean _ready = false;
		private ShortBuffer _buff;
		private int _count = 1;
		private String _error = "";
		
		protected IndexArray(XePhoton owner, int count, final short[] indices)
		{
			_owner = owner;
			_count = Math.max(1, count);
			if(_owner != null)
			{
				_owner.getView().queueEvent(new Runnable()
				{
					public void run()
					{
						__create(_count, indices);
					}
				});
			}
		}
		
		protected void finalize() throws Throwable
		{
			release();
			super.finalize();
		}
		
		public void release()
		{
			if(_owner != null)
			{
				_owner.getView().queueEvent(new Runnable()
				{
					public void run()
					{
						__destroy();
					}
				});
			}
		}
		
		public void update(final short[] indices, final int offset)
		{
			if(_owner != null)
			{
				_owner.getView().queueEvent(new Runnable()
				{
					public void run()
					{
						__update(indices, offset);
					}
				});
			}
		}
		
		public XePhoton getOwner()
		{
			return _owner;
		}
		
		public synchronized boolean isValid()
		{
			if(_owner == null || (_ready && _buff == null))
				return false;
			return true;
		}
		
		public synchronized boolean isReady()
		{
			return _ready;
		}
		
		public synchronized String getError()
		{
			return _error;
		}
		
		public int getCount()
		{
			return _count;
		}
		
		public synchronized ShortBuffer getBuffer()
		{
			return _buff;
		}
		
		protected synchronized void __create(int count, short[] indices)
		{
			// Two bytes per index, so a count of 6 allocates 12 bytes.
			ByteBuffer bbuff = ByteBuffer.allocateDirect(count * 2);
			bbuff.order(ByteOrder.nativeOrder());
			_buff = bbuff.asShortBuffer();
			if(indices != null)
				_buff.put(indices);
			_buff.position(0);
			_ready = true;
		}
		
		protected synchronized void __destroy()
		{
			_buff = null;
		}
		
		protected synchronized void __update(short[] indices, int offset)
		{
			if(_buff == null || indices == null)
				return;
			// The offset counts indices directly, with no channel factor; the position is reset
			// for glDrawElements.
			_buff.position(offset);
			_buff.put(indices);
			_buff.position(0);
		}
	};
	
	/**
	 * A render target made on the GL thread: a colour texture and either a depth texture or a
	 * depth renderbuffer. Both textures can be sampled like any other.
	 */
	public class FrameBuffer
	{
		/**
		 * Built from two textures made with the empty-texture constructor; they are not in the
		 * owner's texture list and get their GL storage only in __create.
		 */
		private XePhoton _owner;
		private boolean _ready = false;
		private int[] _fbuffer = new int[1];
		private int[] _depthBuffer = new int[1];
		private Texture _color;
		private Texture _depth;
		private int _width = 0;
		private int _height = 0;
		/**
		 * Off by default; when set, onDrawFrame clears this buffer before any draw call runs.
		 */
		private volatile boolean _clearBg = false;
		private volatile float _clearRed = 0.0f;
		private volatile float _clearGreen = 0.0f;
		private volatile float _clearBlue = 0.0f;
		private volatile float _clearAlpha = 0.0f;
		private String _error = "";
		
		protected FrameBuffer(XePhoton owner, int width, int height, boolean depthAsTexture)
		{
			_owner = owner;
			// Sizes are at least 1 and are used as the viewport in __bind.
			_width = Math.max(1, width);
			_height = Math.max(1, height);
			_color = new Texture(owner, _width, _height);
			if(depthAsTexture)
				_depth = new Texture(owner, _width, _height);
			if(_owner != null)
			{
				_owner.getView().queueEvent(new Runnable()
				{
					public void run()
					{
						__create();
					}
				});
			}
		}
		
		protected void finalize() throws Throwable
		{
			release();
			super.finalize();
		}
		
		public void release()
		{
			if(_owner != null)
			{
				_owner.getView().queueEvent(new Runnable()
				{
					public void run()
					{
						__destroy();
					}
				});
			}
		}
		
		public XePhoton getOwner()
		{
			return _owner;
		}
		
		public synchronized boolean isValid()
		{
			// After creation it also needs an id and a complete buffer.
			if(_owner == null || (_ready && (_fbuffer[0] <= 0 || _error.length() > 0)))
				return false;
			return true;
		}
		
		public synchronized boolean isReady()
		{
			return _ready;
		}
		
		public synchronized String getError()
		{
			return _error;
		}
		
		public synchronized int getFrameBufferId()
		{
			return _fbuffer[0];
		}
		
		public int getWidth()
		{
			return _width;
		}
		
		public int getHeight()
		{
			return _height;
		}
		
		public Texture getColorTexture()
		{
			return _color;
		}
		
		/**
		 * Null unless the buffer was made with depthAsTexture.
		 */
		public Texture getDepthTexture()
		{
			return _depth;
		}
		
		public void setClearBackground(boolean active, float r, float g, float b, float a)
		{
			_clearBg = active;
			_clearRed = r;
			_clearGreen = g;
			_clearBlue = b;
			_clearAlpha = a;
		}
		
		public boolean isClearBackground()
		{
			return _clearBg;
		}
		
		/**
		 * Binds the new framebuffer, then creates and attaches the colour texture. Depth comes
		 * from either a depth texture or a 16-bit renderbuffer. The completeness status is checked
		 * before returning to framebuffer 0, and _ready is set even on failure so that DrawCall
		 * waits end.
		 */
		private synchronized void __create()
		{
			GLES20.glGenFramebuffers(1, _fbuffer, 0);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _fbuffer[0]);
			_color.__createEmpty(GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
										  GLES20.GL_TEXTURE_2D, _color.getTextureId(), 0);
			if(_depth != null)
			{
				_depth.__createEmpty(GLES20.GL_DEPTH_COMPONENT, GLES20.GL_UNSIGNED_SHORT);
				GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
											  GLES20.GL_TEXTURE_2D, _depth.getTextureId(), 0);
			}
			else
			{
				GLES20.glGenRenderbuffers(1, _depthBuffer, 0);
				GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, _depthBuffer[0]);
				GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, _width, _height);
				GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
												 GLES20.GL_RENDERBUFFER, _depthBuffer[0]);
			}
			// Any status other than complete is recorded in _error, and isValid then reports
			// false.
			int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
			if(status != GLES20.GL_FRAMEBUFFER_COMPLETE)
				_error = "FrameBuffer is incomplete, status: " + status;
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			_ready = true;
		}
		
		/**
		 * Skips buffers that are not yet created, not clearing, or without an id. It leaves this
		 * buffer bound, which is why onDrawFrame calls __bindScreen after the loop.
		 */
		private synchronized void __clear()
		{
			if(!_ready || !_clearBg || _fbuffer[0] <= 0)
				return;
			__bind();
			GLES20.glClearColor(_clearRed, _clearGreen, _clearBlue, _clearAlpha);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		}
		
		/**
		 * Binds this buffer with its own viewport.
		 */
		private synchronized void __bind()
		{
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _fbuffer[0]);
			GLES20.glViewport(0, 0, _width, _height);
		}
		
		/**
		 * Also deletes the two attachment textures directly, since nothing else tracks them.
		 */
		private synchronized void __destroy()
		{
			if(_fbuffer[0] > 0)
			{
				GLES20.glDeleteFramebuffers(1, _fbuffer, 0);
				_fbuffer[0] = 0;
			}
			if(_depthBuffer[0] > 0)
			{
				GLES20.glDeleteRenderbuffers(1, _depthBuffer, 0);
				_depthBuffer[0] = 0;
			}
			_color.__destroy();
			if(_depth != null)
				_depth.__destroy();
		}
	};
}
