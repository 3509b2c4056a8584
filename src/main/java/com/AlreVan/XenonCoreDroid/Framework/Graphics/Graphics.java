/*
 * Static module state: initModule records the renderer and registers the graphics asset classes
 * with XeAssets. It must run before renderer() or getEffectColor() can return anything non-null.
 * getEffectColor builds a flat-colour shader effect on first use and caches it.
 */
package com.AlreVan.XenonCoreDroid.Framework.Graphics;

import com.AlreVan.XenonCoreDroid.XeAssets;
import com.AlreVan.XenonCoreDroid.XePhoton;

public class Graphics{
    private static XePhoton _renderer = null;
    private static Effect _effectColor = null;

    public static void initModule( XeAssets assets, XePhoton renderer ){
        _renderer = renderer;
        // The flat-colour effect belongs to the renderer it was built on.
        _effectColor = null;

        assets.registerClass( Effect.class );
        assets.registerClass( Image.class );
        assets.registerClass( Canvas.class );
        assets.registerClass( Camera2D.class );
        assets.registerClass( Scene.class );
        assets.registerClass( Material.class );
        assets.registerClass( Font.class );
        assets.registerClass( LoadingScreen.class );
        assets.registerClass( TileSet.class );
    }

    public static XePhoton renderer(){
        return _renderer;
    }

    /**
     * Returns null until a renderer is set and reports ready; after the first build, the same
     * Effect is returned until initModule runs again.
     */
    public static Effect getEffectColor(){
        if( _effectColor == null ){
            if( _renderer != null && _renderer.isRendererReady() ){
                // The vertex stage transforms 2D positions by view-projection times model, and the
                // fragment stage writes the single colour uColor.
                String vs = "attribute vec2 vPosition;\n" +
                        "uniform mat4 uMatViewProjection;\n" +
                        "uniform mat4 uMatModel;\n" +
                        "void main(){\n" +
                        "gl_Position = (uMatViewProjection * uMatModel) * vec4(vPosition, 0.0, 1.0);\n" +
                        "}";

                String fs = "precision mediump float;\n" +
                        "uniform vec4 uColor;\n" +
                        "void main(){\n" +
                        "gl_FragColor = uColor;\n" +
                        "}";

                String[] attrs = new String[]{ "vPosition" };
                // These names must match the declarations in the shader source above.
                String[] unis  = new String[]{ "uMatViewProjection", "uMatModel", "uColor" };

                XePhoton.Shader shader = _renderer.createShader(
                        vs,
                        fs,
                        attrs,
                        unis
                );

                if( shader != null )
                    while( !shader.isReady() ){}

                _effectColor = new Effect( shader );
            }
        }

        return _effectColor;
    }

}
