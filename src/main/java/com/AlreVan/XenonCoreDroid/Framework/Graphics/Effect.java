/*
 * Shader program asset. Loading reads vertex and fragment source from the XML and collects the
 * attribute and uniform names listed under Shader/Data. It then has the renderer build the program
 * and spins until it is ready. Unloading destroys the program through its owning renderer, and the
 * public constructor wraps a shader that already exists.
 */
package com.AlreVan.XenonCoreDroid.Framework.Graphics;

import com.AlreVan.XenonCoreDroid.XeActivity;
import com.AlreVan.XenonCoreDroid.XeApplication;
import com.AlreVan.XenonCoreDroid.XeAssets;
import com.AlreVan.XenonCoreDroid.XePhoton;
import com.AlreVan.XenonCoreDroid.XeUtils;

import java.util.ArrayList;

public class Effect extends XeAssets.Asset {
    private XePhoton.Shader _shader = null;

    public Effect( XePhoton.Shader shader ){
        super();

        _shader = shader;
    }

    protected Effect( XeAssets assets, String name ){
        super( assets, name );
    }

    protected Effect( XeAssets assets, Integer id ){
        super( assets, id );
    }

    @Override
    protected boolean onLoadAsset( XeUtils.Xml xml, XeUtils.Resource resource ){
        XeApplication applicationCore = ((XeActivity)getOwner().getContext()).getApplicationCore();

        String vs = xml.getValue("Shader/Vertex");
        String fs = xml.getValue("Shader/Fragment");

        ArrayList<String> attributes = new ArrayList<String>();
        ArrayList<String> uniforms = new ArrayList<String>();

        XeUtils.Xml.Element data = xml.get("Shader/Data");
        if( data != null ){
            // Names are gathered in document order; other element kinds and empty names are
            // skipped.
            for( XeUtils.Xml.Element e : data.getElements() ){
                if( e.getName().equals("Attribute") ){
                    String name = e.getValue("", "name");
                    if( name.length() > 0 )
                        attributes.add(name);
                }else
                if( e.getName().equals("Uniform") ){
                    String name = e.getValue("", "name");
                    if( name.length() > 0 )
                        uniforms.add(name);
                }
            }
        }

        _shader = applicationCore.getPhoton().createShader(
                vs,
                fs,
                attributes.toArray( new String[ attributes.size() ] ),
                uniforms.toArray( new String[ uniforms.size() ] ) );
        // A null shader fails the load; otherwise the loop blocks until the renderer marks it
        // ready.
        if( _shader != null ){
            while( !_shader.isReady() ){}

            return true;
        }else
            return false;
    }

    @Override
    protected void onUnloadAsset(){
        if( _shader != null )
            _shader.getOwner().destroyShader(_shader);

        _shader = null;
    }

    /**
     * Returns fixed text when there is no shader, such as after unload or a failed load.
     */
    public String getError(){
        if( _shader != null )
            return _shader.getError();
        else
            return "Shader is invalid!";
    }

    public XePhoton.Shader getShader(){
        return _shader;
    }

}
