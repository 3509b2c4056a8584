/*
 * Sets up the example game on the logic thread and then reacts to it. onInit loads every asset
 * behind the loading screen, moving its progress one item per asset, and then builds one sprite
 * per named tile, each attached to both the scene and the actors manager. Once onInit returns, the
 * XeApplication loop calls onUpdate, onInput and onSensor, and each of them hands the event to the
 * actors first. Those three rely on _scene, _actors and _first, which only exist after onInit, and
 * the loop never calls them before it.
 */
package com.AlreVan.XenonCoreDroid.example;

import android.hardware.Sensor;
import android.util.Log;

import com.AlreVan.XenonCoreDroid.Framework.Actors.ActorSprite;
import com.AlreVan.XenonCoreDroid.Framework.Actors.ActorsManager;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Camera2D;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Effect;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Font;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Graphics;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Image;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.LoadingScreen;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Material;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Scene;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.TileSet;
import com.AlreVan.XenonCoreDroid.Framework.Utils.StringContent;
import com.AlreVan.XenonCoreDroid.Framework.Utils.Utils;
import com.AlreVan.XenonCoreDroid.XeActivity;
import com.AlreVan.XenonCoreDroid.XeApplication;
import com.AlreVan.XenonCoreDroid.XeAssets;
import com.AlreVan.XenonCoreDroid.XeSense;

/**
 * Loads its assets behind the loading screen, then shows one sprite for each tile of the tile set.
 * A touch moves the first sprite to the touched point.
 */
public class ExampleGame extends XeApplication {
	public static final String TAG = "ExampleGame";
	/**
	 * Ids looked up in the tile set; an id the tile set does not have is skipped, so fewer than
	 * four sprites may appear.
	 */
	public static final String[] TILES = new String[]{ "red", "green", "blue", "yellow" };

	private Scene _scene;
	private ActorsManager _actors;
	private ActorSprite _first;
	/**
	 * Written on the logic thread at the very end of onInit and read from other threads through
	 * isLoaded, hence volatile.
	 */
	private volatile boolean _loaded = false;

	public ExampleGame(XeActivity activity) {
		super(activity);
	}

	public boolean isLoaded() {
		return _loaded;
	}

	public Scene getScene() {
		return _scene;
	}

	@Override
	protected void onInit() {
		XeAssets assets = getAssets();
		// Must come before every assets.get below, because XeAssets.load returns null for any
		// class that has not been registered with it.
		Graphics.initModule(assets, getPhoton());
		Utils.initModule(assets);

		// ids and classes are parallel arrays: entry i is loaded as classes[i], so both must keep
		// the same length and order.
		int[] ids = new int[]{ R.raw.effect_sprite, R.raw.image_tiles, R.raw.material_tiles, R.raw.tileset,
				R.raw.camera, R.raw.scene, R.raw.font, R.raw.text };
		Class<?>[] classes = new Class<?>[]{ Effect.class, Image.class, Material.class, TileSet.class,
				Camera2D.class, Scene.class, Font.class, StringContent.class };
		// The loading screen is fetched first so that it can count. With 8 items, each
		// incrementItemsLoaded moves its bar on by one eighth.
		LoadingScreen loading = (LoadingScreen)assets.get(R.raw.loading, LoadingScreen.class);
		loading.setItemsMax(ids.length);
		for(int i = 0; i < ids.length; i++) {
			// Fills the asset cache, so the later get calls for these ids return the same
			// instances without loading again. A failed load returns null and is not cached, but
			// it still advances the progress.
			assets.get(ids[i], classes[i]);
			loading.incrementItemsLoaded();
		}

		Font font = (Font)assets.get(R.raw.font, Font.class);
		// Logs the font's face and glyph count, showing that the font asset parsed.
		Log.i(TAG, "font: " + font.getMap().getInfo().face + ", " + font.getMap().getChars().length + " glyphs");
		Log.i(TAG, "text: " + ((StringContent)assets.get(R.raw.text, StringContent.class)).getContent().trim());

		TileSet tiles = (TileSet)assets.get(R.raw.tileset, TileSet.class);
		_scene = (Scene)assets.get(R.raw.scene, Scene.class);
		_actors = new ActorsManager();
		int count = 0;
		for(String id : TILES) {
			// getTile gives the tile's column and row; in the example tile set, yellow is at 1, 1.
			int[] cell = tiles.getTile(id);
			if(cell == null)
				continue;
			ActorSprite sprite = new ActorSprite(tiles.getMaterial());
			// Narrows the sprite's vTexCoord, which otherwise covers the whole texture, to this
			// tile's cell, passing its column and row twice.
			tiles.apply(sprite, cell[0], cell[1], cell[0], cell[1]);
			sprite.setSize(0.25f, 0.25f);
			sprite.setOffsetFromSize(0.5f, 0.5f);
			// Each sprite is centred on its position, so cells 0 and 1 map to -0.25 and 0.25. For
			// cell 1, 1 the 0.25-wide sprite sits at 0.25, 0.25, and the tiles touch edge to edge.
			sprite.setPosition((cell[0] - 0.5f) * 0.5f, (cell[1] - 0.5f) * 0.5f);
			_scene.attach(sprite);
			// The scene draws the sprite and the manager forwards update, input and sensor calls
			// to it. The manager's attach takes effect only at its next onUpdate.
			_actors.attach(sprite);
			// _first keeps the first tile found, which is the one onInput moves. If no tile is
			// found it stays null.
			if(_first == null)
				_first = sprite;
			count++;
		}
		Log.i(TAG, "tiles: " + count);

		// Readings arrive only while the activity is resumed, and on a device without an
		// accelerometer enable returns false and nothing arrives.
		getSense().enable(Sensor.TYPE_ACCELEROMETER);
		// Set last, so isLoaded turns true only once the scene, the actors and _first are all in
		// place.
		_loaded = true;
	}

	@Override
	protected void onUpdate(float deltaTime) {
		// Actors go first, so the scene's update in the same step sees whatever they changed.
		_actors.onUpdate(deltaTime);
		_scene.update(deltaTime);
	}

	@Override
	protected void onInput(XeApplication.Touches touches) {
		_actors.onInput(touches);
		for(int i = 0; i < touches.getCount(); i++) {
			// Only pointers that just went down count; MOVE and UP are ignored, so a drag does not
			// drag the sprite.
			if(touches.states[i] != XeApplication.Touches.State.DOWN)
				continue;
			// Turns view pixels into world coordinates through the scene's camera, so the sprite
			// lands under the finger.
			float[] point = _scene.getCamera().convertLocationScreenToWorld(touches.x[i], touches.y[i], 0f);
			_first.setPosition(point[0], point[1]);
			Log.i(TAG, "touch at " + touches.x[i] + ", " + touches.y[i] + " is world point " + point[0] + ", " + point[1]);
		}
	}

	@Override
	protected void onSensor(XeSense.EventData data) {
		_actors.onSensor(data);
		Log.i(TAG, "sensor " + data.type + ": " + data.values[0] + ", " + data.values[1] + ", " + data.values[2]);
	}
}
