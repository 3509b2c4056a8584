/*
 * Builds a unit quad whose corners serve as both positions and texture coordinates, and keeps the
 * model matrix in step with size, offset, scale and position. Every setter stores its value and
 * rebuilds the whole matrix from scratch, so the order of setter calls does not change the result.
 */
package com.AlreVan.XenonCoreDroid.Framework.Graphics;

import com.AlreVan.XenonCoreDroid.XePhoton;

/**
 * A textured quad. Its vertices run top-left, top-right, bottom-right, bottom-left (y grows
 * downwards, as in Camera2D), and vTexCoord covers the whole texture until TileSet.apply changes
 * it.
 */
public class Sprite extends Shape {
    private float _width   = 1f;
    private float _height  = 1f;
    private float _offsetX = 0f;
    private float _offsetY = 0f;
    private float _x       = 0f;
    private float _y       = 0f;
    private float _scaleX  = 1f;
    private float _scaleY  = 1f;

    public Sprite( Material material ){
        super( material );

        XePhoton renderer = Graphics.renderer();
        // Corners of the unit square in the documented order. As vTexCoord they span the texture
        // from 0 to 1 on both axes.
        float[] quad = new float[]{ 0f,0f, 1f,0f, 1f,1f, 0f,1f };
        setVertexArray( "vPosition", renderer.createVertexArray( 2, 4, quad ) );
        setVertexArray( "vTexCoord", renderer.createVertexArray( 2, 4, quad ) );
        // Two triangles, 0-1-2 and 0-2-3, share the diagonal from corner 0 to corner 2.
        setIndexArray( renderer.createIndexArray( 6, new short[]{ 0, 1, 2, 0, 2, 3 } ) );
        // A new sprite is therefore a 1 by 1 square with its top-left corner at the origin.
        updateModelMatrix();
    }

    public void setSize( float width, float height ){
        _width = width;
        _height = height;

        updateModelMatrix();
    }

    public float getWidth(){
        return _width;
    }

    public float getHeight(){
        return _height;
    }

    /**
     * The position stands at this fraction of the size: 0.5, 0.5 centres the sprite on it, and 0,
     * 0.5 puts it at the middle of the left edge.
     */
    public void setOffsetFromSize( float fx, float fy ){
        _offsetX = fx;
        _offsetY = fy;

        updateModelMatrix();
    }

    public void setPosition( float x, float y ){
        _x = x;
        _y = y;

        updateModelMatrix();
    }

    public float getPositionX(){
        return _x;
    }

    public float getPositionY(){
        return _y;
    }

    /**
     * Scales about the position.
     */
    public void setScale( float x, float y ){
        _scaleX = x;
        _scaleY = y;

        updateModelMatrix();
    }

    private void updateModelMatrix(){
        // Applied to a vertex from the last call back: size, offset, scale, then position.
        getModelMatrix().identity();
        getModelMatrix().translate( _x, _y, 0f );
        getModelMatrix().scale( _scaleX, _scaleY, 1f );
        // Example: width 0.25 with offset 0.5 shifts by -0.125, so the quad spans -0.125 to 0.125
        // about the position; with scale 2 the shift is scaled too, and the span becomes -0.25 to
        // 0.25.
        getModelMatrix().translate( -_offsetX * _width, -_offsetY * _height, 0f );
        getModelMatrix().scale( _width, _height, 1f );
    }

}
