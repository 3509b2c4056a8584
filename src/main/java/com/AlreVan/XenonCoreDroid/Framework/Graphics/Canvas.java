/*
 * Render target asset that pairs a framebuffer with an optional camera. It wraps an existing
 * buffer, creates one at a given size, or loads an XML description that sets size, camera, depth
 * mode and clear colour. Creating a buffer spins until the renderer reports it ready, so a new or
 * loaded canvas can be drawn to at once. Unloading destroys the buffer through its owning
 * renderer.
 */
package com.AlreVan.XenonCoreDroid.Framework.Graphics;

import com.AlreVan.XenonCoreDroid.XeActivity;
import com.AlreVan.XenonCoreDroid.XeApplication;
import com.AlreVan.XenonCoreDroid.XeAssets;
import com.AlreVan.XenonCoreDroid.XePhoton;
import com.AlreVan.XenonCoreDroid.XeUtils;

public class Canvas extends XeAssets.Asset {
    private XePhoton.FrameBuffer _fbuffer = null;
    private ICamera     _camera  = null;

    public Canvas( XePhoton.FrameBuffer buffer ){
        super();

        _fbuffer = buffer;
    }

    public Canvas( int width, int height, boolean depthAsTexture ){
        super();

        // Uses the module-wide renderer, so Graphics.initModule must have run first.
        _fbuffer = Graphics.renderer().createFrameBuffer( width, height, depthAsTexture );

        while( !_fbuffer.isReady() ){}
    }

    protected Canvas( XeAssets assets, String name ){
        super( assets, name );
    }

    protected Canvas( XeAssets assets, Integer id ){
        super( assets, id );
    }

    @Override
    protected boolean onLoadAsset( XeUtils.Xml xml, XeUtils.Resource resource ){
        XeActivity      context = (XeActivity)getOwner().getContext();
        XeApplication applicationCore = context.getApplicationCore();

        int w, h;
        // Width and height are required; a missing or non-numeric one fails the load before any
        // buffer is made.
        try{
            w = Integer.parseInt( xml.getValue("Canvas", "width") );
            h = Integer.parseInt( xml.getValue("Canvas", "height") );
        }catch( Exception e ){
            return false;
        }

        // The camera2d attribute names a resource; its id is looked up and the matching Camera2D
        // asset is fetched from the same asset owner.
        if( xml.get("Canvas", "camera2d") != null ){
            int id = XeUtils.Resource.getId(context, xml.getValue("Canvas", "camera2d"));
            _camera = (Camera2D)getOwner().get(id, Camera2D.class);
        }

        boolean depthAsTexture = xml.getValue("Canvas", "depthAsTexture").equals("true");

        _fbuffer = applicationCore.getPhoton().createFrameBuffer( w, h, depthAsTexture );
        if( _fbuffer != null ){
            // ClearBg is optional, and each colour channel that is missing or unparsable becomes
            // 0, so a ClearBg with only red set to 1 gives red 1 with green, blue and alpha all 0.
            XeUtils.Xml.Element e = xml.get("Canvas/ClearBg");
            if( e != null ){
                boolean mode = e.getValue("", "mode").equals("true");

                float r, g, b, a;

                try{
                    r = Float.parseFloat( e.getValue("", "red") );
                }catch( Exception ex ){
                    r = 0;
                }

                try{
                    g = Float.parseFloat( e.getValue("", "green") );
                }catch( Exception ex ){
                    g = 0;
                }

                try{
                    b = Float.parseFloat( e.getValue("", "blue") );
                }catch( Exception ex ){
                    b = 0;
                }

                try{
                    a = Float.parseFloat( e.getValue("", "alpha") );
                }catch( Exception ex ){
                    a = 0;
                }

                _fbuffer.setClearBackground( mode, r, g, b, a );
            }

            while( !_fbuffer.isReady() ){}

            return true;
        }else
            return false;
    }

    @Override
    protected void onUnloadAsset(){
        if( _fbuffer != null )
            _fbuffer.getOwner().destroyFrameBuffer(_fbuffer);

        _fbuffer = null;
        _camera = null;
    }

    /**
     * Returns fixed text when no buffer exists, such as after unload or a failed load.
     */
    public String getError(){
        if( _fbuffer != null )
            return _fbuffer.getError();
        else
            return "FrameBuffer is invalid!";
    }

    public XePhoton.FrameBuffer getFrameBuffer(){
        return _fbuffer;
    }

    public void setCamera( ICamera camera ){
        _camera = camera;
    }

    public ICamera getCamera(){
        return _camera;
    }

}
