/*
 * Holds what one drawable needs (a material, named vertex arrays, an optional index array and a
 * model matrix) and packs them into a new DrawCall on each update, which getDrawCall then returns.
 * update takes the view-projection matrix and the target frame buffer from its caller. A hidden
 * shape skips update and keeps its previous draw call. Subclasses such as Sprite fill the arrays
 * and the matrix; Shape only packs them.
 */
package com.AlreVan.XenonCoreDroid.Framework.Graphics;

import com.AlreVan.XenonCoreDroid.XePhoton;
import com.AlreVan.XenonCoreDroid.XeUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a scene draws: a material, vertex arrays by attribute name, an optional index array and a
 * model matrix. Each update builds the draw call that the scene sends to the renderer.
 */
public class Shape implements IRenderable {
    private Material _material;
    /**
     * Insertion order is kept, so the attributes keep their order in the draw call and the first
     * array set gives the vertex count.
     */
    private LinkedHashMap<String, XePhoton.VertexArray> _vertices = new LinkedHashMap<String, XePhoton.VertexArray>();
    private XePhoton.IndexArray _indices = null;
    private XeUtils.Matrix _model = new XeUtils.Matrix();
    private boolean _visible = true;
    private IScene _scene = null;
    /**
     * null until the first update that runs while the shape is visible.
     */
    private XePhoton.DrawCall _drawCall = null;

    public Shape( Material material ){
        _material = material;
    }

    public void setMaterial( Material material ){
        _material = material;
    }

    public Material getMaterial(){
        return _material;
    }

    public void setVertexArray( String name, XePhoton.VertexArray vertices ){
        _vertices.put( name, vertices );
    }

    public XePhoton.VertexArray getVertexArray( String name ){
        return _vertices.get( name );
    }

    /**
     * With an index array, its whole count is drawn; else the vertices of the first array.
     */
    public void setIndexArray( XePhoton.IndexArray indices ){
        _indices = indices;
    }

    /**
     * Returns the live matrix: the model transform applied before the view-projection.
     */
    public XeUtils.Matrix getModelMatrix(){
        return _model;
    }

    public boolean isVisible(){
        return _visible;
    }

    public void setVisible( boolean visible ){
        _visible = visible;
    }

    public void setScene( IScene scene ){
        _scene = scene;
    }

    public IScene getScene(){
        return _scene;
    }

    /**
     * The uniforms uMatViewProjection and uMatModel come first, then the material's own. Values
     * are copied, so later changes do not reach a call already sent.
     */
    public void update( float deltaTime, XeUtils.Matrix matrix, XePhoton.FrameBuffer fbuffer ){
        // The draw call from an earlier visible update is left as it was, not cleared.
        if( !_visible )
            return;

        Effect effect = _material.getEffect();
        // A material without an effect gives a draw call with a null shader.
        XePhoton.Shader shader = effect != null ? effect.getShader() : null;

        XePhoton.DrawCall.VertexAttribute[] attribs = new XePhoton.DrawCall.VertexAttribute[ _vertices.size() ];
        int i = 0;
        int count = 0;
        for( Map.Entry<String, XePhoton.VertexArray> entry : _vertices.entrySet() ){
            attribs[ i++ ] = new XePhoton.DrawCall.VertexAttribute( entry.getKey(), entry.getValue() );
            // The vertex count comes from the first array only, for example 4 for a Sprite's
            // vPosition.
            if( count == 0 )
                count = entry.getValue().getCount();
        }
        if( _indices != null )
            count = _indices.getCount();

        XePhoton.DrawCall.Uniform[] own = _material.getUniforms();
        // Two slots for the matrices plus one per material uniform, so a material with 1 uniform
        // gives 3 entries.
        XePhoton.DrawCall.Uniform[] uniforms = new XePhoton.DrawCall.Uniform[ 2 + ( own != null ? own.length : 0 ) ];
        uniforms[ 0 ] = new XePhoton.DrawCall.Uniform( "uMatViewProjection", matrix.getArray().clone(), XePhoton.DrawCall.Uniform.Layout.MAT4 );
        uniforms[ 1 ] = new XePhoton.DrawCall.Uniform( "uMatModel", _model.getArray().clone(), XePhoton.DrawCall.Uniform.Layout.MAT4 );
        // i is reused here and starts at 2, so own[i - 2] walks the material's uniforms from the
        // first.
        for( i = 2; i < uniforms.length; i++ )
            uniforms[ i ] = new XePhoton.DrawCall.Uniform( own[ i - 2 ].name, own[ i - 2 ].value.clone(), own[ i - 2 ].layout );

        // Always drawn as triangles, so the index array must hold whole triples; a Sprite's 6
        // indices make two triangles.
        _drawCall = new XePhoton.DrawCall( 0, count, shader, attribs, _indices, uniforms,
                _material.getSamplers(), _material.getBlendMode(), _material.getBlendingSource(),
                _material.getBlendingDestination(), XePhoton.DrawMode.TRIANGLES, fbuffer );
    }

    public XePhoton.DrawCall getDrawCall(){
        return _drawCall;
    }

}
