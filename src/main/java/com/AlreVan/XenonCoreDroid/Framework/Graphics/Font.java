/*
 * Font asset built around a font map. Loading parses the XML when it is valid and otherwise parses
 * the resource read as UTF-8 text, reporting success either way; unloading releases the map.
 */
package com.AlreVan.XenonCoreDroid.Framework.Graphics;

import com.AlreVan.XenonCoreDroid.XeAssets;
import com.AlreVan.XenonCoreDroid.XeUtils;

public class Font extends XeAssets.Asset{
    /**
     * Holds three horizontal placements and three vertical placements in one enum.
     */
    public enum Alignment{
        LEFT,
        CENTER,
        RIGHT,
        TOP,
        MIDDLE,
        BOTTOM
    }

    private XeUtils.FontMap _fontMap = new XeUtils.FontMap();

    public Font(){
        super();
    }

    protected Font( XeAssets assets, String name ){
        super( assets, name );
    }

    protected Font( XeAssets assets, Integer id ){
        super( assets, id );
    }

    @Override
    protected boolean onLoadAsset( XeUtils.Xml xml, XeUtils.Resource resource ){
        if( xml.isValid() )
            _fontMap.parse( xml );
        else
            _fontMap.parse( resource.getContentString("UTF-8") );

        return true;
    }

    @Override
    protected void onUnloadAsset(){
        _fontMap.release();
    }

    public XeUtils.FontMap getMap(){
        return _fontMap;
    }

}
