/*
 * Holds a list of actors and passes per-frame updates, touch input and sensor events to each of
 * them. attach and detach only queue an actor. onUpdate applies the attach queue, then the detach
 * queue, then updates the current list, so queuing done during a frame takes effect at the next
 * onUpdate. An actor queued for both before one update is attached and then detached in that same
 * pass.
 */
package com.AlreVan.XenonCoreDroid.Framework.Actors;

import com.AlreVan.XenonCoreDroid.XeApplication;
import com.AlreVan.XenonCoreDroid.XeSense;

import java.util.ArrayList;

public class ActorsManager{
    private ArrayList<IActor> _actors         = new ArrayList<IActor>();
    private ArrayList<IActor> _actorsToAttach = new ArrayList<IActor>();
    private ArrayList<IActor> _actorsToDetach = new ArrayList<IActor>();

    @Override
    protected void finalize() throws Throwable{
        cleanup();
    }

    /**
     * Duplicates in the queue are ignored, and an actor already in the list is skipped later when
     * the queue is applied.
     */
    public void attach( IActor actor ){
        if( !_actorsToAttach.contains(actor) )
            _actorsToAttach.add(actor);
    }

    public void detach( IActor actor ){
        if( !_actorsToDetach.contains(actor) )
            _actorsToDetach.add(actor);
    }

    public void onUpdate( float deltaTime ){
        // By index, so that onAttach and onDetach may queue more actors; what they add to the
        // queue being walked is applied in this pass.
        for( int i = 0; i < _actorsToAttach.size(); i++ ){
            IActor actor = _actorsToAttach.get(i);
            if( !_actors.contains(actor) ){
                _actors.add(actor);
                actor.onAttach(this);
            }
        }
        _actorsToAttach.clear();

        for( int i = 0; i < _actorsToDetach.size(); i++ ){
            IActor actor = _actorsToDetach.get(i);
            if( _actors.contains(actor) ){
                _actors.remove(actor);
                actor.onDetach(this);
            }
        }
        _actorsToDetach.clear();

        // Runs after both queues, so actors attached in this pass get their first update at once.
        for( IActor actor : _actors )
            actor.onUpdate(deltaTime);
    }

    public void onInput( XeApplication.Touches touches ){
        for( IActor actor : _actors )
            actor.onInput(touches);
    }

    public void onSensor( XeSense.EventData data ){
        for( IActor actor : _actors )
            actor.onSensor(data);
    }

    /**
     * Only queues every current actor for removal; they stay in the list and keep getting events
     * until the next onUpdate.
     */
    public void detachAll(){
        for( IActor actor : _actors )
            detach(actor);
    }

    /**
     * Unlike detachAll, this calls onDetach at once on every listed actor without going through
     * the queue, then drops all queued and listed actors; queued actors not yet attached get no
     * callback.
     */
    public void cleanup(){
        for( IActor actor : _actors )
            actor.onDetach(this);

        _actorsToAttach.clear();
        _actorsToDetach.clear();
        _actors.clear();
    }

    public ArrayList<IActor> getActors(){
        return _actors;
    }

}
