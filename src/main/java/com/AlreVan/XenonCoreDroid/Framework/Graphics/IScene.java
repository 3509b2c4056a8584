/*
 * Scene contract covering the camera and canvas used for rendering, a set of attachable
 * renderables, sorting by a comparator over shapes, and a per-frame update.
 */
package com.AlreVan.XenonCoreDroid.Framework.Graphics;

import java.util.Comparator;

public interface IScene {
    public void setCamera( ICamera camera );
    public ICamera getCamera();
    public void setCanvas( Canvas canvas );
    public Canvas getCanvas();
    public void attach( IRenderable renderable );
    public void detach( IRenderable renderable );
    public void detachAll();
    public void sort( Comparator<Shape> comparator );
    public void update( float deltaTime );
}
