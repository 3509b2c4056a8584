/*
 * Android starts this activity, and the XeActivity base calls onCreateApplicationCore during
 * onCreate so that the returned ExampleGame becomes the running game core.
 */
package com.AlreVan.XenonCoreDroid.example;

import com.AlreVan.XenonCoreDroid.XeActivity;
import com.AlreVan.XenonCoreDroid.XeApplication;

/**
 * The example's launcher activity: Android starts it, and it makes the game.
 */
public class ExampleActivity extends XeActivity {
	@Override
	protected XeApplication onCreateApplicationCore() {
		return new ExampleGame(this);
	}
}
