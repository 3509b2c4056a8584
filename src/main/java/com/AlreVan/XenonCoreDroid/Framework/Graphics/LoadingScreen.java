/*
 * Builds a loading screen from XML as a scene of up to four sprites: background, icon, bar and
 * progress fill, all seen through a 2D camera fitted to the screen aspect. onLoadAsset must run
 * before update or any progress setter, since those use the scene it creates. Progress arrives
 * either as a fraction through setProgress or as item counts, which setItemsLoaded turns into that
 * fraction. Each change resizes the fill and sends the scene's draw calls again.
 */
package com.AlreVan.XenonCoreDroid.Framework.Graphics;

import com.AlreVan.XenonCoreDroid.XeActivity;
import com.AlreVan.XenonCoreDroid.XeAssets;
import com.AlreVan.XenonCoreDroid.XeAssets.Asset;
import com.AlreVan.XenonCoreDroid.XePhoton;
import com.AlreVan.XenonCoreDroid.XeUtils.Resource;
import com.AlreVan.XenonCoreDroid.XeUtils.Xml;

public class LoadingScreen extends Asset
{
	private Scene _scene;
	private Sprite _bg;
	private Sprite _icon;
	private Sprite _bar;
	private Sprite _progress;
	/**
	 * Zero means no total is known, and setItemsLoaded then divides by 1, so any count of one or
	 * more shows a full bar.
	 */
	private int _itemsMax = 0;
	private int _itemsCurr = 0;

	protected LoadingScreen(XeAssets owner, String name)
	{
		super(owner, name);
	}

	protected LoadingScreen(XeAssets owner, Integer id)
	{
		super(owner, id);
	}

	@Override
	protected boolean onLoadAsset(Xml xml, Resource resource)
	{
		XeActivity activity = (XeActivity)getOwner().getContext();
		XePhoton photon = activity.getApplicationCore().getPhoton();

		Camera2D cam = new Camera2D();
		// The sprite sizes below scale from the view width and height that this adjustment sets.
		cam.adjustToScreenAspect(photon);
		_scene = new Scene();
		_scene.setCamera(cam);
		Material mat;
		float aspect;
		float scale;

		// Each section is optional, and a missing element leaves its sprite null.
		Xml.Element element = xml.get("LoadingScreen/Background");
		if(element != null)
		{
			mat = null;
			String file = element.getValue("", "material");
			if(file.length() > 0)
			{
				int id = Resource.getId(activity, file);
				mat = (Material)getOwner().get(id, Material.class);
			}
			// An empty or unresolved material falls back to a plain opaque black color fill.
			if(mat == null)
			{
				mat = new Material();
				mat.setEffect(Graphics.getEffectColor());
				mat.setPropertyVec("uColor", new float[] {0, 0, 0, 1});
			}
			_bg = new Sprite(mat);
			_bg.setSize(cam.getViewWidth(), cam.getViewHeight());
			_bg.setOffsetFromSize(0.5f, 0.5f);

			_scene.attach(_bg);
		}

		element = xml.get("LoadingScreen/Icon");
		if(element != null)
		{
			mat = null;
			String file = element.getValue("", "material");
			if(file.length() > 0)
			{
				int id = Resource.getId(activity, file);
				mat = (Material)getOwner().get(id, Material.class);
			}
			// Unlike the other parts, the icon has no fallback material and is skipped if none
			// resolves.
			if(mat != null)
			{
				aspect = 1;
				scale = 1;

				// The value has the form "W:H". For example "16:9" gives aspect 1.78, so the icon
				// becomes 1.42 by 0.8. A malformed value or a zero height keeps aspect 1.
				String val = element.getValue("", "aspectFromSize");
				if(val.length() > 0)
				{
					String[] vals = val.split(":");
					if(vals.length > 1)
					{
						try
						{
							int width = Integer.parseInt(vals[0]);
							int height = Integer.parseInt(vals[1]);
							if(height > 0)
								aspect = (float)width / height;
						}
						catch(Exception e) {}
					}
				}

				val = element.getValue("", "scale");
				if(val.length() > 0)
				{
					try
					{
						scale = Float.parseFloat(val);
					}
					catch(Exception e) {}
				}

				_icon = new Sprite(mat);
				// The icon size is in fixed units rather than view units; the scale attribute is
				// applied on top.
				_icon.setSize(0.8f * aspect, 0.8f);
				_icon.setOffsetFromSize(0.5f, 0.5f);
				_icon.setPosition(0, -0.1f);
				_icon.setScale(scale, scale);

				_scene.attach(_icon);
			}
		}

		element = xml.get("LoadingScreen/Bar");
		if(element != null)
		{
			mat = null;
			String file = element.getValue("", "material");
			if(file.length() > 0)
			{
				int id = Resource.getId(activity, file);
				mat = (Material)getOwner().get(id, Material.class);
			}
			if(mat == null)
			{
				mat = new Material();
				mat.setEffect(Graphics.getEffectColor());
				mat.setPropertyVec("uColor", new float[] {0.5f, 0.5f, 0.5f, 1});
			}
			_bar = new Sprite(mat);
			// With an x offset of 0 and a start at -0.4 of the view width, the bar, 0.8 of the
			// view width long, is centered horizontally.
			_bar.setSize(cam.getViewWidth() * 0.8f, cam.getViewHeight() * 0.025f);
			_bar.setOffsetFromSize(0, 0.5f);
			_bar.setPosition(cam.getViewWidth() * -0.4f, 0.45f);

			_scene.attach(_bar);
		}

		// The progress fills the bar, so it is left out when there is no bar.
		element = xml.get("LoadingScreen/Progress");
		if(element != null && _bar != null)
		{
			mat = null;
			String file = element.getValue("", "material");
			if(file.length() > 0)
			{
				int id = Resource.getId(activity, file);
				mat = (Material)getOwner().get(id, Material.class);
			}
			if(mat == null)
			{
				mat = new Material();
				mat.setEffect(Graphics.getEffectColor());
				mat.setPropertyVec("uColor", new float[] {1, 1, 1, 1});
			}
			_progress = new Sprite(mat);
			// The fill starts at zero width with the bar's anchoring and position, so widening it
			// fills the bar from the left.
			_progress.setSize(0, _bar.getHeight());
			_progress.setOffsetFromSize(0, 0.5f);
			_progress.setPosition(_bar.getPositionX(), _bar.getPositionY());

			_scene.attach(_progress);
		}

		return true;
	}

	/**
	 * Passes a zero time step, and each call sends the scene's visible sprites to the renderer
	 * again.
	 */
	public void update()
	{
		_scene.update(0);
	}

	public void setProgress(float value)
	{
		// The value is clamped to 0..1, so 1.3 becomes 1. _bar is never null when _progress is
		// set, because the progress fill is only created alongside a bar.
		value = Math.max(0, Math.min(1, value));
		if(_progress != null)
			_progress.setSize(_bar.getWidth() * value, _bar.getHeight());

		update();
	}

	/**
	 * Reapplies the current count so the new total shows at once. For example, with 3 items
	 * loaded, raising the maximum from 6 to 12 moves the bar from 0.5 to 0.25.
	 */
	public void setItemsMax(int value)
	{
		_itemsMax = value;
		setItemsLoaded(_itemsCurr);
	}

	public void setItemsLoaded(int value)
	{
		_itemsCurr = value;
		setProgress((float)_itemsCurr / (_itemsMax > 0 ? _itemsMax : 1));
	}

	public void incrementItemsLoaded()
	{
		setItemsLoaded(_itemsCurr + 1);
	}
}
