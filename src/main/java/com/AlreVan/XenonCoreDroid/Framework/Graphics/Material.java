/*
 * Holds what a draw needs besides geometry: an effect, up to eight texture samplers, named uniform
 * values and blend settings. onLoadAsset fills these from a Material XML element, resolving
 * effects, images and canvases through the owning asset manager. The public constructor lets code
 * build a material directly, as the loading screen does for its color fills. Uniforms live in an
 * array that grows or shrinks by one for each added or removed name. The getters hand out the
 * stored sampler and uniform arrays themselves rather than copies.
 */
package com.AlreVan.XenonCoreDroid.Framework.Graphics;

import com.AlreVan.XenonCoreDroid.XeActivity;
import com.AlreVan.XenonCoreDroid.XeAssets;
import com.AlreVan.XenonCoreDroid.XeAssets.Asset;
import com.AlreVan.XenonCoreDroid.XePhoton.Blending;
import com.AlreVan.XenonCoreDroid.XePhoton.DrawCall.Sampler;
import com.AlreVan.XenonCoreDroid.XePhoton.DrawCall.Uniform;
import com.AlreVan.XenonCoreDroid.XePhoton.Filtering;
import com.AlreVan.XenonCoreDroid.XePhoton.Wrapping;
import com.AlreVan.XenonCoreDroid.XeUtils.Matrix;
import com.AlreVan.XenonCoreDroid.XeUtils.Resource;
import com.AlreVan.XenonCoreDroid.XeUtils.Xml;
import com.AlreVan.XenonCoreDroid.XeUtils.Xml.Element;

public class Material extends Asset
{
	private Effect _eff;
	/**
	 * The array has eight fixed slots; a null slot means that sampler is unused, and the index is
	 * the order passed to the sampler methods.
	 */
	private Sampler[] _samplers = new Sampler[8];
	private boolean _blendMode = false;
	/**
	 * This stays null while no uniform exists and never holds an empty array, because
	 * destroyUniform sets it to null when the last uniform is removed.
	 */
	private Uniform[] _uniforms;
	private Blending _blendSrc = Blending.ONE;
	private Blending _blendDst = Blending.ZERO;

	public Material()
	{
		super();
	}

	protected Material(XeAssets owner, String name)
	{
		super(owner, name);
	}

	protected Material(XeAssets owner, Integer id)
	{
		super(owner, id);
	}

	@Override
	protected boolean onLoadAsset(Xml xml, Resource resource)
	{
		XeActivity activity = (XeActivity)getOwner().getContext();

		String effect = xml.getValue("Material", "effect");
		String blendMode = xml.getValue("Material", "blendMode");
		String blendingSource = xml.getValue("Material", "blendingSource");
		String blendingDestination = xml.getValue("Material", "blendingDestination");

		// Empty attributes keep the defaults, and unknown enum names in the blending fields are
		// swallowed, leaving ONE and ZERO in place.
		if(effect.length() > 0)
		{
			int id = Resource.getId(activity, effect);
			_eff = (Effect)getOwner().get(id, Effect.class);
		}

		// Any non-empty value other than exactly "true" turns blending off.
		if(blendMode.length() > 0)
			_blendMode = blendMode.equals("true");

		if(blendingSource.length() > 0)
		{
			try
			{
				_blendSrc = Enum.valueOf(Blending.class, blendingSource);
			}
			catch(Exception e) {}
		}

		if(blendingDestination.length() > 0)
		{
			try
			{
				_blendDst = Enum.valueOf(Blending.class, blendingDestination);
			}
			catch(Exception e) {}
		}

		Element samplers = xml.get("Material/Samplers");
		if(samplers != null)
		{
			String val;

			// Only children named Sampler0 to Sampler7 are read, and slots without an element are
			// left as they are.
			for(int i = 0; i < _samplers.length; i++)
			{
				Element element = samplers.get("Sampler" + i);
				if(element != null)
				{
					// This creates the slot with NEAREST filtering and CLAMP wrapping if it is
					// empty, so the fields below start from those defaults.
					setSamplerUsable(i, true);
					Sampler sampler = _samplers[i];
					sampler.name = element.getValue("", "name");

					// image, canvasColor and canvasDepth are applied in that order, so when
					// several are given the last one that resolves sets the texture.
					val = element.get("", "image") != null ? element.getValue("", "image") : null;
					if(val != null)
					{
						int id = Resource.getId(activity, val);
						Image image = (Image)getOwner().get(id, Image.class);
						if(image != null)
							sampler.texture = image.getTexture();
					}

					val = element.get("", "canvasColor") != null ? element.getValue("", "canvasColor") : null;
					if(val != null)
					{
						int id = Resource.getId(activity, val);
						Canvas canvas = (Canvas)getOwner().get(id, Canvas.class);
						if(canvas != null)
							sampler.texture = canvas.getFrameBuffer().getColorTexture();
					}

					val = element.get("", "canvasDepth") != null ? element.getValue("", "canvasDepth") : null;
					if(val != null)
					{
						int id = Resource.getId(activity, val);
						Canvas canvas = (Canvas)getOwner().get(id, Canvas.class);
						if(canvas != null)
							sampler.texture = canvas.getFrameBuffer().getDepthTexture();
					}

					String filteringMin = element.getValue("", "filteringMin");
					String filteringMag = element.getValue("", "filteringMag");
					String wrappingVertical = element.getValue("", "wrappingVertical");
					String wrappingHorizontal = element.getValue("", "wrappingHorizontal");

					// An unknown filtering or wrapping name is ignored and keeps the sampler's
					// current value.
					if(filteringMin.length() > 0)
					{
						try
						{
							sampler.minFilter = Enum.valueOf(Filtering.class, filteringMin);
						}
						catch(Exception e) {}
					}

					if(filteringMag.length() > 0)
					{
						try
						{
							sampler.magFilter = Enum.valueOf(Filtering.class, filteringMag);
						}
						catch(Exception e) {}
					}

					if(wrappingVertical.length() > 0)
					{
						try
						{
							sampler.wrapVert = Enum.valueOf(Wrapping.class, wrappingVertical);
						}
						catch(Exception e) {}
					}

					if(wrappingHorizontal.length() > 0)
					{
						try
						{
							sampler.wrapHor = Enum.valueOf(Wrapping.class, wrappingHorizontal);
						}
						catch(Exception e) {}
					}
				}
			}
		}

		return true;
	}

	public void setEffect(Effect effect)
	{
		_eff = effect;
	}

	public Effect getEffect()
	{
		return _eff;
	}

	/**
	 * Out-of-range orders are ignored. Turning a slot on keeps any existing sampler, while turning
	 * it off drops its settings, so enabling it again starts from the defaults.
	 */
	public void setSamplerUsable(int order, boolean usable)
	{
		if(order >= 0 && order < _samplers.length)
		{
			if(usable && _samplers[order] == null)
				_samplers[order] = new Sampler("", null, Filtering.NEAREST, Filtering.NEAREST, Wrapping.CLAMP, Wrapping.CLAMP);
			else if(!usable && _samplers[order] != null)
				_samplers[order] = null;
		}
	}

	public boolean getSamplerUsable(int order)
	{
		if(order >= 0 && order < _samplers.length)
			return _samplers[order] != null;
		return false;
	}

	/**
	 * Returns null both for an out-of-range order and for an unused slot.
	 */
	public Sampler getSampler(int order)
	{
		if(order >= 0 && order < _samplers.length)
			return _samplers[order];
		return null;
	}

	public Sampler[] getSamplers()
	{
		return _samplers;
	}

	/**
	 * A null matrix removes the uniform. The value array is cloned, so later edits to the matrix
	 * don't reach the material.
	 */
	public void setPropertyMat4(String name, Matrix value)
	{
		if(value == null)
		{
			destroyUniform(name);
			return;
		}

		Uniform uni = getUniform(name);
		if(uni == null)
			uni = createUniform(name);

		uni.value = value.getArray().clone();
		uni.layout = Uniform.Layout.MAT4;
	}

	public Matrix getPropertyMat4(String name)
	{
		Uniform uni = getUniform(name);
		if(uni == null)
			return null;

		// Only a uniform with 16 values reads back as a matrix, so a vector stored under the same
		// name gives null.
		if(uni.value.length == 16)
			return new Matrix(uni.value);

		return null;
	}

	public void setPropertyVec(String name, float[] value)
	{
		if(value == null)
		{
			destroyUniform(name);
			return;
		}

		Uniform uni = getUniform(name);
		if(uni == null)
			uni = createUniform(name);

		// The layout follows the array length: lengths 2, 3 and 4 map to VEC2, VEC3 and VEC4, and
		// any other length, including 1 or 16, stays FLOAT.
		uni.value = value.clone();
		uni.layout = Uniform.Layout.FLOAT;
		if(value.length == 2)
			uni.layout = Uniform.Layout.VEC2;
		else if(value.length == 3)
			uni.layout = Uniform.Layout.VEC3;
		else if(value.length == 4)
			uni.layout = Uniform.Layout.VEC4;
	}

	/**
	 * Returns the stored array itself for any layout, including a matrix, so writing to it changes
	 * the uniform.
	 */
	public float[] getPropertyVec(String name)
	{
		Uniform uni = getUniform(name);
		if(uni == null)
			return null;
		return uni.value;
	}

	public Uniform[] getUniforms()
	{
		return _uniforms;
	}

	public void setBlendMode(boolean value)
	{
		_blendMode = value;
	}

	public boolean getBlendMode()
	{
		return _blendMode;
	}

	public void setBlendingSource(Blending value)
	{
		_blendSrc = value;
	}

	public Blending getBlendingSource()
	{
		return _blendSrc;
	}

	public void setBlendingDestination(Blending value)
	{
		_blendDst = value;
	}

	public Blending getBlendingDestination()
	{
		return _blendDst;
	}

	/**
	 * This is a linear search by name. Names stay unique because the setters only create a uniform
	 * when this lookup fails.
	 */
	private Uniform getUniform(String name)
	{
		if(_uniforms == null)
			return null;

		for(Uniform uni : _uniforms)
			if(uni.name.equals(name))
				return uni;
		return null;
	}

	/**
	 * Copies the uniforms into an array one longer, so 3 uniforms become 4 with the new one last.
	 * Its value stays null until the caller sets it.
	 */
	private Uniform createUniform(String name)
	{
		int count = _uniforms != null ? _uniforms.length : 0;
		Uniform[] arr = new Uniform[count + 1];
		for(int i = 0; i < count; i++)
			arr[i] = _uniforms[i];
		arr[count] = new Uniform(name, null, Uniform.Layout.FLOAT);
		_uniforms = arr;

		return arr[count];
	}

	private void destroyUniform(String name)
	{
		int count = _uniforms != null ? _uniforms.length : 0;
		// This check comes first so the shorter array below is filled exactly; without it, a
		// missing name would copy every uniform into an array one slot too small.
		if(getUniform(name) == null)
			return;

		if(count == 1)
		{
			_uniforms = null;
			return;
		}

		Uniform[] arr = new Uniform[count - 1];
		int i = 0;
		for(Uniform uni : _uniforms)
			if(!uni.name.equals(name))
				arr[i++] = uni;
		_uniforms = arr;
	}
}
