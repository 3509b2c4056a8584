/*
 * Callbacks an ActorsManager drives: attach and detach hand over the manager, followed by
 * per-frame update, touch input and sensor events; getManager returns the current owner.
 */
package com.AlreVan.XenonCoreDroid.Framework.Actors;

import com.AlreVan.XenonCoreDroid.XeApplication;
import com.AlreVan.XenonCoreDroid.XeSense;

public interface IActor {

    public void onAttach( ActorsManager manager );
    public void onDetach( ActorsManager manager );
    public void onUpdate( float deltaTime );
    public void onInput( XeApplication.Touches touches );
    public void onSensor( XeSense.EventData data );

    public ActorsManager getManager();

}
