/*
 * Orthographic 2D camera that can be loaded as an asset. Position, angle and zoom feed the view
 * matrix; aspect and the y-inversion sign feed the projection. Each setter rebuilds the matrix it
 * affects, then the combined view-projection and its inverse, and the inverse maps screen points
 * back to world coordinates. zoom and zoomOut are reciprocal forms of one setting: getViewHeight
 * is 1 / zoom world units and getViewWidth is aspect times that.
 */
package com.AlreVan.XenonCoreDroid.Framework.Graphics;

import com.AlreVan.XenonCoreDroid.XeActivity;
import com.AlreVan.XenonCoreDroid.XeAssets;
import com.AlreVan.XenonCoreDroid.XePhoton;
import com.AlreVan.XenonCoreDroid.XeUtils;

public class Camera2D extends XeAssets.Asset implements ICamera {
    private XeUtils.Matrix _proj        = new XeUtils.Matrix();
    private XeUtils.Matrix _view        = new XeUtils.Matrix();
    private XeUtils.Matrix _viewProj    = new XeUtils.Matrix();
    private XeUtils.Matrix _invViewProj = new XeUtils.Matrix();
    private float  _aspect      = 1f;
    private float  _zoom        = 1f;
    private float  _zoomInv     = 1f;
    private float  _x           = 0f;
    private float  _y           = 0f;
    private float  _angle       = 0f;
    private float  _yScale      = 1f;

    public Camera2D(){
        super();
    }

    protected Camera2D( XeAssets assets, String name ){
        super( assets, name );
    }

    protected Camera2D( XeAssets assets, Integer id ){
        super( assets, id );
    }

    @Override
    protected boolean onLoadAsset( XeUtils.Xml xml, XeUtils.Resource resource ){
        XePhoton photon = ((XeActivity)getOwner().getContext()).getApplicationCore().getPhoton();

        String aspect  = xml.getValue("Camera2D", "aspect");
        String zoom    = xml.getValue("Camera2D", "zoom");
        String zoomOut = xml.getValue("Camera2D", "zoomOut");
        String x       = xml.getValue("Camera2D", "x");
        String y       = xml.getValue("Camera2D", "y");
        String angle   = xml.getValue("Camera2D", "angle");

        // Set before the aspect step, so a projection rebuilt by that step includes this sign.
        _yScale = xml.getValue("Camera2D", "invertY").equals("true") ? -1f : 1f;

        if( aspect.equals("SCREEN") )
            adjustToScreenAspect(photon);
        else
        try{
            setViewAspect( Float.parseFloat(aspect) );
        }catch( Exception e ){
        }

        if( zoom.equals("SCREEN") )
            adjustToScreenSize(photon);
        else
        try{
            setViewZoom( Float.parseFloat(zoom) );
        }catch( Exception e ){
        }

        // Applied after zoom, so a non-empty zoomOut overrides any zoom value.
        if( zoomOut.length() > 0 )
            if( zoomOut.equals("SCREEN") )
                adjustToScreenSize(photon);
            else
            try{
                setViewZoomOut( Float.parseFloat(zoomOut) );
            }catch( Exception e ){
            }

        // x and y are parsed separately, so a bad x still lets y apply and vice versa; each call
        // keeps the other coordinate's current value.
        try{
            setViewPosition( Float.parseFloat(x), _y );
        }catch( Exception e ){
        }

        try{
            setViewPosition( _x, Float.parseFloat(y) );
        }catch( Exception e ){
        }

        try{
            setViewAngle( Float.parseFloat(angle) );
        }catch( Exception e ){
        }

        return true;
    }

    public void setViewPosition( float x, float y ){
        _x = x;
        _y = y;

        updateViewMatrix();
        updateViewProjectionMatrix();
    }

    public float getViewPositionX(){
        return _x;
    }

    public float getViewPositionY(){
        return _y;
    }

    public void setViewAngle( float angle ){
        _angle = angle;

        updateViewMatrix();
        updateViewProjectionMatrix();
    }

    public float getViewAngle(){
        return _angle;
    }

    public void setViewAspect( float aspect ){
        // A zero or negative aspect falls back to 1.
        _aspect = aspect > 0f ? aspect : 1f;

        updateProjectionMatrix();
        updateViewProjectionMatrix();
    }

    public float getViewAspect(){
        return _aspect;
    }

    public void setViewZoom( float zoom ){
        // _zoom and _zoomInv stay reciprocal, and non-positive input falls back to 1. Example:
        // setViewZoom(0.5) gives _zoomInv 2, so the view spans 2 world units vertically.
        _zoom = zoom > 0f ? zoom : 1f;
        _zoomInv = 1f / _zoom;

        updateViewMatrix();
        updateViewProjectionMatrix();
    }

    public float getViewZoom(){
        return _zoom;
    }

    public void setViewZoomOut( float zoomOut ){
        // Example: setViewZoomOut(4) gives _zoom 0.25, so getViewHeight returns 4 and getViewWidth
        // returns 4 × aspect.
        _zoomInv = zoomOut > 0f ? zoomOut : 1f;
        _zoom = 1f / _zoomInv;

        updateViewMatrix();
        updateViewProjectionMatrix();
    }

    public float getViewZoomOut(){
        return _zoomInv;
    }

    /**
     * A zoom of 1 / screen height makes the view as tall in world units as the screen is in
     * pixels, for example 1080 units on a 1080-pixel-high screen.
     */
    public void adjustToScreenSize( XePhoton photon ){
        setViewAspect(photon.getRenderer().getScreenAspect());
        setViewZoom(1f / photon.getRenderer().getScreenHeight());
    }

    public void adjustToScreenAspect( XePhoton photon ){
        setViewAspect(photon.getRenderer().getScreenAspect());
    }

    public float getViewWidth(){
        return _aspect * _zoomInv;
    }

    public float getViewHeight(){
        return _zoomInv;
    }

    public boolean isInvertY(){
        if( _yScale < 0f )
            return true;
        else
            return false;
    }

    public void setInvertY( boolean invertY ){
        _yScale = invertY ? -1f : 1f;

        updateProjectionMatrix();
        updateViewProjectionMatrix();
    }

    public XeUtils.Matrix getProjectionMatrix(){
        return _proj;
    }

    public XeUtils.Matrix getViewMatrix(){
        return _view;
    }

    public XeUtils.Matrix getViewProjectionMatrix(){
        return _viewProj;
    }

    /**
     * Converts UI coordinates through the renderer's view into screen space, appends z and w = 1,
     * runs the result through the inverse view-projection, then divides x and y by the resulting
     * w. When w is 0 the scale becomes 0 and (0, 0) is returned.
     */
    public float[] convertLocationScreenToWorld( float x, float y, float z ){
        float[] vec = XeUtils.MathHelper.convertLocationUiToScreen( Graphics.renderer().getView(), x, y );
        vec = new float[]{ vec[ 0 ], vec[ 1 ], z, 1f };
        vec = _invViewProj.multiplyVec4( vec );
        vec[ 3 ] = vec[ 3 ] != 0.0f ? 1.0f / vec[ 3 ] : 0.0f;

        return new float[]{ vec[ 0 ] * vec[ 3 ], vec[ 1 ] * vec[ 3 ] };
    }

    private void updateProjectionMatrix(){
        // The horizontal range is aspect wide and centred on zero, the vertical range is one unit,
        // and invertY flips the sign of both vertical bounds.
        _proj.ortho( -_aspect * 0.5f, _aspect * 0.5f, 0.5f * _yScale, -0.5f * _yScale, -1f, 1f );
    }

    private void updateViewMatrix(){
        _view.identity();
        _view.rotate( _angle, 0f, 0f );
        _view.scale( _zoom, _zoom, 1f );
        _view.translate( -_x, -_y, 0f );
    }

    private void updateViewProjectionMatrix(){
        _viewProj = XeUtils.Matrix.multiply( _proj, _view );
        // The inverse is copied from the product before inverting, which leaves the product itself
        // unchanged.
        _invViewProj = new XeUtils.Matrix( _viewProj );
        _invViewProj.invert();
    }

}
