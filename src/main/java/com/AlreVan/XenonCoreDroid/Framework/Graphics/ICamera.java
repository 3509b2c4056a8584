/*
 * Matrices a renderer needs from a camera, plus mapping a screen point at depth z back to world x
 * and y.
 */
package com.AlreVan.XenonCoreDroid.Framework.Graphics;

import com.AlreVan.XenonCoreDroid.XeUtils;

public interface ICamera {
    public XeUtils.Matrix getProjectionMatrix();
    public XeUtils.Matrix getViewMatrix();
    public XeUtils.Matrix getViewProjectionMatrix();

    public float[] convertLocationScreenToWorld( float x, float y, float z );
}
