/*
 * Something a scene can draw: it gets per-frame updates with a matrix and the target framebuffer,
 * and it hands over a draw call.
 */
package com.AlreVan.XenonCoreDroid.Framework.Graphics;

import com.AlreVan.XenonCoreDroid.XePhoton;
import com.AlreVan.XenonCoreDroid.XeUtils;

public interface IRenderable{
    public void update( float deltaTime, XeUtils.Matrix matrix, XePhoton.FrameBuffer fbuffer );
    public XePhoton.DrawCall getDrawCall();
}
