/*
 * Loads each asset class from its XML resource through a bare game run and checks what was read.
 * The tests cover shader names, texture sizes, material samplers and blending, camera and canvas
 * settings, scene links, both font formats, loading screen draws, tile sets, UTF-8 text and the
 * camera's screen-to-world mapping. Assets that name other assets are compared with assertSame
 * against a separate get, because one XeAssets caches each asset once. Each test gets a fresh
 * GameRun in start and ends it in end.
 */
package com.AlreVan.XenonCoreDroid;

import com.AlreVan.XenonCoreDroid.Framework.Graphics.Camera2D;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Canvas;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Effect;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Font;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Graphics;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Image;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.LoadingScreen;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Material;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.Scene;
import com.AlreVan.XenonCoreDroid.Framework.Graphics.TileSet;
import com.AlreVan.XenonCoreDroid.Framework.Utils.StringContent;
import com.AlreVan.XenonCoreDroid.XePhoton.Blending;
import com.AlreVan.XenonCoreDroid.XePhoton.DrawCall.Sampler;
import com.AlreVan.XenonCoreDroid.XePhoton.Filtering;
import com.AlreVan.XenonCoreDroid.XePhoton.Wrapping;
import com.AlreVan.XenonCoreDroid.example.R;
import com.AlreVan.XenonCoreDroid.stubs.RecordingGpu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * Each asset class loaded from XML through XeAssets, as the example game loads them.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
	/**
	 * The aspect of an 800 by 480 screen, about 1.667, which camera_screen takes up.
	 */
	private static final float SCREEN_ASPECT = 800f / 480f;
	private GameRun _run;

	@Before
	public void start() throws Exception {
		_run = GameRun.bare();
	}

	@After
	public void end() {
		_run.end();
	}

	/**
	 * Every call goes through the run's single XeAssets, so repeated ids return the cached
	 * instance.
	 */
	private Object get(int id, Class<?> c) {
		return _run.assets().get(id, c);
	}

	@Test
	public void anEffectHandsItsNamedDataToTheShader() {
		XePhoton.Shader shader = ((Effect)get(R.raw.effect_sprite, Effect.class)).getShader();
		assertTrue(shader.isValid());
		// The sprite effect exposes the attributes a Sprite fills and the two matrices
		// Shape.update always sends.
		for(String name : new String[]{"vPosition", "vTexCoord"})
			assertTrue(name, shader.getAttributeLocation(name) >= 0);
		for(String name : new String[]{"uMatViewProjection", "uMatModel", "uTexture"})
			assertTrue(name, shader.getUniformLocation(name) >= 0);

		shader = ((Effect)get(R.raw.effect_unnamed, Effect.class)).getShader();
		assertTrue(shader.getAttributeLocation("vPosition") >= 0);
		assertTrue(shader.getUniformLocation("uColor") >= 0);
		assertEquals(-1, shader.getAttributeLocation(""));
		assertEquals(-1, shader.getUniformLocation(""));
		// A name the shader does not declare is not found and gives -1.
		assertEquals(-1, shader.getAttributeLocation("vOther"));
	}

	@Test
	public void anImageUploadsItsPngAtPowerOfTwoSizes() {
		XePhoton.Texture texture = ((Image)get(R.raw.image_tiles, Image.class)).getTexture();
		assertTrue(texture.getTextureId() > 0);
		// The tile image's width already is a power of two, 2.
		assertEquals(2, texture.getPOTwidth());
		texture = ((Image)get(R.raw.image_odd, Image.class)).getTexture();
		assertEquals(3, texture.getWidth());
		assertEquals(5, texture.getHeight());
		// A 3 by 5 image is padded up to the next powers of two, 4 by 8, while getWidth and
		// getHeight keep the real size.
		assertEquals(4, texture.getPOTwidth());
		assertEquals(8, texture.getPOTheight());
	}

	@Test
	public void aMaterialReadsItsEffectSamplersAndBlending() {
		Material material = (Material)get(R.raw.material_full, Material.class);
		// The material holds the cached effect instance, not a copy.
		assertSame(get(R.raw.effect_sprite, Effect.class), material.getEffect());
		assertTrue(material.getBlendMode());
		assertEquals(Blending.DST_COLOR, material.getBlendingSource());
		assertEquals("an unknown name keeps the default", Blending.ZERO, material.getBlendingDestination());

		Sampler image = material.getSampler(0);
		assertEquals("uTexture", image.name);
		assertSame(((Image)get(R.raw.image_tiles, Image.class)).getTexture(), image.texture);
		assertEquals(Filtering.LINEAR, image.minFilter);
		assertEquals(Filtering.NEAREST, image.magFilter);
		assertEquals(Wrapping.REPEAT, image.wrapVert);
		assertEquals(Wrapping.CLAMP, image.wrapHor);
		// Slot 1 holds no usable sampler.
		assertFalse(material.getSamplerUsable(1));
		// Sampler 2 reads the canvas's colour texture and sampler 3 the depth texture of
		// canvas_depth, both the very instances those canvases own.
		assertSame(((Canvas)get(R.raw.canvas, Canvas.class)).getFrameBuffer().getColorTexture(), material.getSampler(2).texture);
		XePhoton.Texture depth = ((Canvas)get(R.raw.canvas_depth, Canvas.class)).getFrameBuffer().getDepthTexture();
		assertNotNull(depth);
		assertSame(depth, material.getSampler(3).texture);
		assertEquals(Wrapping.REPEAT, material.getSampler(3).wrapHor);
		// getSamplers has 8 entries, counting the unusable slot 1.
		assertEquals(8, material.getSamplers().length);
	}

	@Test
	public void removingAUniformThatIsNotStoredKeepsTheOthers() {
		Material material = new Material();
		// Trace: uColor is set; removing uOther, which was never stored, keeps uColor; adding
		// uTint makes 2 uniforms; removing uOther as mat4 changes nothing; removing uColor leaves
		// uTint first.
		material.setPropertyVec("uColor", new float[]{1f, 2f});
		material.setPropertyVec("uOther", null);
		assertArrayEquals(new float[]{1f, 2f}, material.getPropertyVec("uColor"), 0f);
		material.setPropertyVec("uTint", new float[]{3f});
		material.setPropertyMat4("uOther", null);
		assertEquals(2, material.getUniforms().length);
		material.setPropertyVec("uColor", null);
		assertEquals("uTint", material.getUniforms()[0].name);
	}

	@Test
	public void aCameraReadsItsSettingsAndKeepsWhatDoesNotParse() {
		Camera2D camera = (Camera2D)get(R.raw.camera_full, Camera2D.class);
		assertEquals(2f, camera.getViewAspect(), 0f);
		// The full camera file gives both zoom and zoomOut, and zoomOut's 2 is the one kept.
		assertEquals("zoomOut overrides zoom", 2f, camera.getViewZoom(), 0f);
		assertEquals(0.5f, camera.getViewHeight(), 0f);
		assertEquals(1.5f, camera.getViewPositionX(), 0f);
		assertEquals(0f, camera.getViewPositionY(), 0f);
		assertEquals(90f, camera.getViewAngle(), 0f);
		// invertY is set in this file, while camera_screen leaves it false.
		assertTrue(camera.isInvertY());

		camera = (Camera2D)get(R.raw.camera_screen, Camera2D.class);
		assertEquals(SCREEN_ASPECT, camera.getViewAspect(), 1e-6f);
		// camera_screen takes its aspect and height, 480, from the screen.
		assertEquals(480f, camera.getViewHeight(), 1e-3f);
		assertFalse(camera.isInvertY());
	}

	@Test
	public void aCanvasNeedsItsSizeAndReadsItsClearColourAndCamera() {
		// A canvas without its size fails to load, so get returns null and nothing is cached.
		assertNull(get(R.raw.canvas_bad, Canvas.class));
		Canvas canvas = (Canvas)get(R.raw.canvas, Canvas.class);
		assertSame(get(R.raw.camera, Camera2D.class), canvas.getCamera());
		XePhoton.FrameBuffer fbuffer = canvas.getFrameBuffer();
		assertEquals(64, fbuffer.getWidth());
		assertNull(fbuffer.getDepthTexture());
		RecordingGpu.Frame frame = _run.frame();
		// The second clear of the frame targets the canvas's frame buffer.
		assertEquals(fbuffer.getFrameBufferId(), frame.clears.get(1).framebuffer);
		// Only red, 0.5, is given in the file, and the other three channels become 0.
		assertArrayEquals("missing channels are 0", new float[]{0.5f, 0f, 0f, 0f}, frame.clears.get(1).color, 0f);
	}

	@Test
	public void aSceneNamesItsCameraAndCanvas() {
		Scene scene = (Scene)get(R.raw.scene_canvas, Scene.class);
		assertSame(get(R.raw.camera, Camera2D.class), scene.getCamera());
		assertSame(get(R.raw.canvas, Canvas.class), scene.getCanvas());
		// A scene that names no canvas has none.
		assertNull(((Scene)get(R.raw.scene, Scene.class)).getCanvas());
	}

	@Test
	public void aFontReadsTheTextAndTheXmlFormat() {
		XeUtils.FontMap map = ((Font)get(R.raw.font, Font.class)).getMap();
		assertEquals("Arial", map.getInfo().face);
		// The text format gives no charset here, so it stays null.
		assertNull(map.getInfo().charset);
		assertEquals(16, map.getInfo().size);
		assertEquals(1, map.getInfo().spacingVert);
		assertEquals(16, map.getCommon().lineHeight);
		assertEquals("image_tiles.png", map.getPage(0).file);
		assertEquals(2, map.getChars().length);
		// getChar looks a glyph up by its character id, 66 here.
		assertEquals(1, map.getChar(66).x);

		map = ((Font)get(R.raw.font_xml, Font.class)).getMap();
		assertEquals("Mono", map.getInfo().face);
		assertTrue(map.getInfo().bold);
		assertEquals(1, map.getInfo().paddingTop);
		assertEquals(2, map.getInfo().paddingRight);
		assertEquals(6, map.getInfo().spacingVert);
		assertEquals(32, map.getCommon().scaleH);
		// Of the pages in the XML font, only the one whose id parses is kept.
		assertEquals("ids that do not parse are dropped", 1, map.getPages().length);
		assertEquals(1, map.getChars().length);
		assertEquals(5, map.getChar(65).xadvance);
	}

	@Test
	public void aLoadingScreenFallsBackToFlatColoursAndShowsItsProgress() {
		LoadingScreen loading = (LoadingScreen)get(R.raw.loading, LoadingScreen.class);
		XePhoton.Shader color = Graphics.getEffectColor().getShader();
		int uColor = color.getUniformLocation("uColor");
		loading.setItemsMax(4);
		loading.setItemsLoaded(1);
		RecordingGpu.Frame frame = _run.frame();
		// Four draws in order: a black flat colour, the icon with its own material, then grey and
		// white flat colours, the white one being the progress.
		assertEquals(4, frame.draws.size());
		assertEquals(color.getProgramId(), frame.draws.get(0).program);
		// The flat colours come from Graphics.getEffectColor, whose uColor carries each colour.
		assertArrayEquals(new float[]{0f, 0f, 0f, 1f}, frame.draws.get(0).uniforms.get(uColor), 0f);
		assertEquals("the icon's own material", ((Material)get(R.raw.material_tiles, Material.class)).getEffect().getShader().getProgramId(), frame.draws.get(1).program);
		assertArrayEquals(new float[]{0.5f, 0.5f, 0.5f, 1f}, frame.draws.get(2).uniforms.get(uColor), 0f);
		assertArrayEquals(new float[]{1f, 1f, 1f, 1f}, frame.draws.get(3).uniforms.get(uColor), 0f);

		float bar = SCREEN_ASPECT * 0.8f;
		// The full bar is 0.8 of the screen aspect, about 1.333; with 1 of 4 items loaded the
		// progress is a quarter of it, about 0.333.
		assertEquals(bar * 0.25f, progressWidth(frame), 1e-5f);
		loading.setItemsLoaded(9);
		// 9 of 4 is clamped to the full bar.
		assertEquals("clamped", bar, progressWidth(_run.frame()), 1e-5f);
		loading.setItemsMax(0);
		loading.setItemsLoaded(0);
		// A maximum of 0 is treated as 1, so 0 loaded gives width 0.
		assertEquals("max 0 counts as 1", 0f, progressWidth(_run.frame()), 0f);

		loading = (LoadingScreen)get(R.raw.loading_nobar, LoadingScreen.class);
		loading.setItemsMax(2);
		loading.incrementItemsLoaded();
		// Without a bar only one draw is left.
		assertEquals("a progress with no bar is left out", 1, _run.frame().draws.size());
	}

	private static float progressWidth(RecordingGpu.Frame frame) {
		int uMatModel = Graphics.getEffectColor().getShader().getUniformLocation("uMatModel");
		// Element 0 of the fourth draw's model matrix is its x scale, which is the drawn width
		// when nothing rotates.
		return frame.draws.get(3).uniforms.get(uMatModel)[0];
	}

	@Test
	public void aTileSetReadsItsGridAndTiles() {
		TileSet tiles = (TileSet)get(R.raw.tileset, TileSet.class);
		assertSame(get(R.raw.material_tiles, Material.class), tiles.getMaterial());
		// yellow sits at column 1, row 1 of the example grid.
		assertArrayEquals(new int[]{1, 1}, tiles.getTile("yellow"));

		tiles = (TileSet)get(R.raw.tileset_rules, TileSet.class);
		assertEquals(4, tiles.getCols());
		assertEquals(1, tiles.getRows());
		// When two tiles share the id a, the first one defined is kept.
		assertArrayEquals("first of a duplicate id wins", new int[]{3, 0}, tiles.getTile("a"));
		assertNull("a tile that does not parse is skipped", tiles.getTile("b"));
		assertArrayEquals(new int[]{0, 0}, tiles.getTile("c"));
		// An id that was never defined gives null.
		assertNull(tiles.getTile("d"));
		float w = 2f / 64f, h = 2f / 32f;
		// Cell 5, 3 lies outside the 4 by 1 grid, and the rect comes out as the last column and
		// the only row, each edge pulled in by w (2 over 64) and h (2 over 32).
		assertArrayEquals(new float[]{0.75f + w, h, 1f - w, 1f - h}, tiles.getRect(5, 3), 1e-6f);
	}

	@Test
	public void stringContentReadsUtf8() {
		// Loaded by path from the assets folder rather than by resource id.
		StringContent text = (StringContent)_run.assets().get("utf8.txt", StringContent.class);
		// Multibyte characters come back whole, which shows the content is decoded as UTF-8.
		assertEquals("Grüße aus dem Asset ✓\n", text.getContent());
	}

	@Test
	public void theFlatColourEffectWaitsForTheRenderer() {
		// A renderer created without ever getting a surface yields no flat-colour effect.
		XePhoton idle = XePhoton.create(_run.activity);
		Graphics.initModule(_run.assets(), idle);
		assertNull(Graphics.getEffectColor());
		Graphics.initModule(_run.assets(), _run.game.getPhoton());
		Effect effect = Graphics.getEffectColor();
		// Once the game's renderer is used, the effect exists and every call returns the same
		// instance.
		assertSame(effect, Graphics.getEffectColor());
		assertTrue(effect.getShader().getUniformLocation("uColor") >= 0);
		idle.release();
	}

	@Test
	public void aCameraMapsTheScreenToTheWorld() {
		Camera2D camera = new Camera2D();
		camera.setViewAspect(1f);
		camera.setViewPosition(3f, -2f);
		// With aspect 1 the view spans 1 unit, so the screen centre 400, 240 maps to the camera
		// position.
		assertArrayEquals(new float[]{3f, -2f}, camera.convertLocationScreenToWorld(400, 240, 0), 1e-5f);
		// The top-right corner lies half a unit right and, because y grows downwards, half a unit
		// lower: 3.5, -2.5.
		assertArrayEquals(new float[]{3.5f, -2.5f}, camera.convertLocationScreenToWorld(800, 0, 0), 1e-5f);
		camera.setViewAspect(SCREEN_ASPECT);
		camera.setViewZoom(2f);
		// Zoom 2 halves the view: the corner is SCREEN_ASPECT / 4 to the right and 0.25 below the
		// position.
		assertArrayEquals(new float[]{3f + SCREEN_ASPECT / 4f, -2.25f}, camera.convertLocationScreenToWorld(800, 0, 0), 1e-5f);
		camera.setInvertY(true);
		// With invertY the same corner lands 0.25 above the position instead, at -1.75.
		assertArrayEquals("y grows upwards", new float[]{3f + SCREEN_ASPECT / 4f, -1.75f}, camera.convertLocationScreenToWorld(800, 0, 0), 1e-5f);
	}
}
