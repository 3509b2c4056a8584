/*
 * Texture asset. Loading decodes the resource stream into a Bitmap, has the renderer upload it,
 * and spins until the texture is ready, failing if no texture comes back; unloading destroys it
 * through its owning renderer.
 */
package com.AlreVan.XenonCoreDroid.Framework.Graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.AlreVan.XenonCoreDroid.XeActivity;
import com.AlreVan.XenonCoreDroid.XeApplication;
import com.AlreVan.XenonCoreDroid.XeAssets;
import com.AlreVan.XenonCoreDroid.XePhoton;
import com.AlreVan.XenonCoreDroid.XeUtils;

public class Image extends XeAssets.Asset {
    private XePhoton.Texture _texture;

    public Image( XePhoton.Texture texture ){
        super();

        _texture = texture;
    }

    protected Image( XeAssets assets, String name ){
        super( assets, name );
    }

    protected Image( XeAssets assets, Integer id ){
        super( assets, id );
    }

    @Override
    protected boolean onLoadAsset( XeUtils.Xml xml, XeUtils.Resource resource ){
        XeApplication applicationCore = ((XeActivity)getOwner().getContext()).getApplicationCore();
        // BitmapFactory.decodeStream returns null for data it cannot decode, and that result is
        // passed to createTexture as is.
        Bitmap bitmap = BitmapFactory.decodeStream( resource.getStream() );

        _texture = applicationCore.getPhoton().createTexture( bitmap );
        if( _texture != null ){
            while( !_texture.isReady() ){}

            return true;
        }else
            return false;
    }

    @Override
    protected void onUnloadAsset(){
        if( _texture != null )
            _texture.getOwner().destroyTexture(_texture);

        _texture = null;
    }

    /**
     * Returns fixed text when no texture exists, such as after unload or a failed load.
     */
    public String getError(){
        if( _texture != null )
            return _texture.getError();
        else
            return "Texture is invalid!";
    }

    public XePhoton.Texture getTexture(){
        return _texture;
    }
}
