/*
 * Makes a sprite usable as an actor: onAttach stores the managing ActorsManager, and onDetach
 * clears it and, when the sprite sits in a scene, detaches it from that scene too. The update,
 * input and sensor callbacks do nothing here and are left for subclasses to fill.
 */
package com.AlreVan.XenonCoreDroid.Framework.Actors;

import com.AlreVan.XenonCoreDroid.Framework.Graphics.Material;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Sprite;
import com.AlreVan.XenonCoreDroid.XeApplication;
import com.AlreVan.XenonCoreDroid.XeSense;

public class ActorSprite extends Sprite implements IActor {
    private ActorsManager _owner = null;

    public ActorSprite(Material material){
        super(material);
    }

    public ActorsManager getManager(){
        return _owner;
    }

    public void onAttach( ActorsManager manager ){
        _owner = manager;
    }

    public void onDetach( ActorsManager manager ){
        _owner = null;
        if(getScene() != null)
            getScene().detach(this);
    }

    public void onUpdate( float deltaTime ){
    }

    public void onInput( XeApplication.Touches touches ){
    }

    public void onSensor( XeSense.EventData data ){
    }

}
