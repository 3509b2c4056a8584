/*
 * Collects shapes and turns the visible ones into one batch of draw calls per update. When a
 * canvas is assigned, its camera and frame buffer are used; otherwise the scene's own camera is
 * used with a null frame buffer target. update advances each shape with the time step and
 * view-projection matrix and counts the visible ones. It then sends just those shapes to the
 * renderer in list order, which sort can change.
 */
package com.AlreVan.XenonCoreDroid.Framework.Graphics;

import com.AlreVan.XenonCoreDroid.XeActivity;
import com.AlreVan.XenonCoreDroid.XeAssets;
import com.AlreVan.XenonCoreDroid.XeAssets.Asset;
import com.AlreVan.XenonCoreDroid.XePhoton.DrawCall;
import com.AlreVan.XenonCoreDroid.XePhoton.FrameBuffer;
import com.AlreVan.XenonCoreDroid.XeUtils.Resource;
import com.AlreVan.XenonCoreDroid.XeUtils.Xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Scene extends Asset implements IScene
{
	private Canvas _target;
	private ICamera _cam;
	private ArrayList<Shape> _shapes = new ArrayList<Shape>();

	public Scene()
	{
		super();
	}

	protected Scene(XeAssets owner, String name)
	{
		super(owner, name);
	}

	protected Scene(XeAssets owner, Integer id)
	{
		super(owner, id);
	}

	@Override
	protected boolean onLoadAsset(Xml xml, Resource resource)
	{
		XeActivity activity = (XeActivity)getOwner().getContext();

		int id = Resource.getId(activity, xml.getValue("Scene", "camera"));
		// The loaded camera is cast to Camera2D, while setCamera accepts any ICamera.
		_cam = (Camera2D)getOwner().get(id, Camera2D.class);
		id = Resource.getId(activity, xml.getValue("Scene", "canvas"));
		_target = (Canvas)getOwner().get(id, Canvas.class);

		return true;
	}

	@Override
	public void setCamera(ICamera value)
	{
		_cam = value;
	}

	@Override
	public ICamera getCamera()
	{
		return _cam;
	}

	@Override
	public void setCanvas(Canvas value)
	{
		_target = value;
	}

	@Override
	public Canvas getCanvas()
	{
		return _target;
	}

	@Override
	public void attach(IRenderable renderable)
	{
		// Only Shape instances are kept, and other renderables are ignored. A shape already in the
		// list is skipped; otherwise it is linked to this scene.
		if(!(renderable instanceof Shape))
			return;

		Shape shape = (Shape)renderable;
		if(!_shapes.contains(shape))
		{
			shape.setScene(this);
			_shapes.add(shape);
		}
	}

	@Override
	public void detach(IRenderable renderable)
	{
		if(!(renderable instanceof Shape))
			return;

		Shape shape = (Shape)renderable;
		if(_shapes.contains(shape))
		{
			shape.setScene(null);
			_shapes.remove(shape);
		}
	}

	@Override
	public void detachAll()
	{
		// Clears each shape's link to the scene before emptying the list.
		for(Shape item : _shapes)
			item.setScene(null);
		_shapes.clear();
	}

	@Override
	public void sort(Comparator<Shape> comparator)
	{
		Collections.sort(_shapes, comparator);
	}

	@Override
	public void update(float delta)
	{
		// An assigned canvas overrides the scene's own camera.
		ICamera cam = _target != null ? _target.getCamera() : _cam;
		FrameBuffer target = _target != null ? _target.getFrameBuffer() : null;
		int count = 0;

		// With no camera, no shape is updated and the count stays 0.
		if(cam != null)
		{
			for(Shape item : _shapes)
			{
				item.update(delta, cam.getViewProjectionMatrix(), target);
				if(item.isVisible())
					count++;
			}
		}

		// Visibility is read after each shape's update, and the array is sized to that count. It
		// is null when nothing is visible.
		DrawCall[] drawcalls = count > 0 ? new DrawCall[count] : null;
		count = 0;

		// without a camera nothing was counted, so there is nothing to fill
		if(drawcalls != null)
		{
			for(Shape item : _shapes)
			{
				if(item.isVisible())
					drawcalls[count++] = item.getDrawCall();
			}
		}

		// This is sent even when the array is null.
		Graphics.renderer().sendDrawCalls(drawcalls);
	}

	public ArrayList<Shape> getShapes()
	{
		return _shapes;
	}
}
