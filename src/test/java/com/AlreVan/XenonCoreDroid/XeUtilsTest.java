/*
 * Checks the static helpers in XeUtils under Robolectric: XML parsing and printing, FontMap
 * parsing, matrices, the command and runnable queues, MathHelper, raw and asset resources, and
 * toasts and error alerts. Xml.logParsing and the Message default activity are static, so the
 * @After method resets both and one test's setting cannot leak into the next.
 */
package com.AlreVan.XenonCoreDroid;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.AlreVan.XenonCoreDroid.example.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XeUtilsTest {
	@After
	public void end() {
		XeUtils.Xml.logParsing = false;
		XeUtils.Message.setDefaultActivity(null);
	}

	@Test
	public void xmlReadsPathsAttributesAndContent() {
		XeUtils.Xml xml = new XeUtils.Xml();
		// Text pieces around CDATA and the child c are joined: "te" + "x" + "t " and " more" give
		// "text  more" with two spaces.
		assertTrue(xml.parse("<a x=\"1\"><b>te<![CDATA[x]]>t <c/> more</b><b y=\"2\"/></a>", "UTF-8"));
		assertTrue(xml.isValid());
		assertEquals("1", xml.getValue("a", "x"));
		assertEquals("text  more", xml.getValue("a/b"));
		// A path picks the first matching element, and a missing attribute gives an empty string,
		// not null.
		assertEquals("the first b", "", xml.getValue("a/b", "y"));
		assertNotNull(xml.get("a/b/c"));
		// A missing path gives null from get but an empty string from getValue.
		assertNull(xml.get("a/d"));
		assertNull(xml.get("a/d", "x"));
		assertEquals("", xml.getValue("a/d"));
		assertSame(xml.getRoot(), xml.get(""));
		// Printing puts an element's joined text ahead of its children, so " more" comes before <c
		// />, and writes each element on its own line.
		assertEquals("<?xml version=\"1.0\"?>\n<a x=\"1\">\n<b>text  more\n<c />\n</b>\n<b y=\"2\" />\n</a>\n", xml.toString());
	}

	@Test
	public void badXmlIsInvalidWithItsErrorsAndTheLogFollowsItsFlag() {
		XeUtils.Xml xml = new XeUtils.Xml();
		assertFalse(xml.parse("<a><b></a>", "UTF-8"));
		assertFalse(xml.isValid());
		assertTrue(xml.getErrors().length() > 0);
		// An unknown charset also fails, and with logParsing off nothing is logged.
		assertFalse(xml.parse("<a/>", "no-such-charset"));
		assertEquals("", xml.getParsingLog());

		XeUtils.Xml.logParsing = true;
		xml.parse("<a k=\"v\">t</a>", "UTF-8");
		assertTrue(xml.getParsingLog().contains("Start element: 'a'"));
		assertTrue(xml.getParsingLog().contains("Element attribute: 'k' = 'v'"));
	}

	@Test
	public void fontMapDropsEntriesWhoseIdDoesNotParse() {
		XeUtils.FontMap map = new XeUtils.FontMap();
		// Lines are a keyword then key=value pairs, and quoted values may hold spaces; size=x
		// keeps 0, bold=1 is true, the page with id=x leaves no pages, and of the three char lines
		// only id=7 is kept.
		map.parse("info face=\"A B\" size=x bold=1\npage id=x file=\"p.png\"\nchar id=7 x=1\nchar id=y x=2\nchar x=3");
		assertEquals("A B", map.getInfo().face);
		assertEquals("a bad value keeps its default", 0, map.getInfo().size);
		assertTrue(map.getInfo().bold);
		assertNull(map.getPages());
		assertEquals(1, map.getChars().length);
		assertEquals(1, map.getChar(7).x);
	}

	@Test
	public void matrixOperations() {
		XeUtils.Matrix perspective = new XeUtils.Matrix();
		perspective.perspective(60f, 1.5f, 1f, 101f);
		float[] expected = new float[16];
		android.opengl.Matrix.perspectiveM(expected, 0, 60f, 1.5f, 1f, 101f);
		assertArrayEquals(expected, perspective.getArray(), 1e-5f);

		XeUtils.Matrix translate = new XeUtils.Matrix();
		translate.translate(1f, 2f, 3f);
		XeUtils.Matrix scale = new XeUtils.Matrix();
		scale.scale(2f, 2f, 2f);
		// Scale applies first: (1,1,1) doubles to (2,2,2) and then moves by (1,2,3) to (3,4,5);
		// the inverse maps it back.
		XeUtils.Matrix both = XeUtils.Matrix.multiply(translate, scale);
		assertArrayEquals("scale first, then translate", new float[]{3f, 4f, 5f, 1f}, both.multiplyVec4(new float[]{1f, 1f, 1f, 1f}), 1e-6f);
		both.invert();
		assertArrayEquals(new float[]{1f, 1f, 1f, 1f}, both.multiplyVec4(new float[]{3f, 4f, 5f, 1f}), 1e-6f);
		translate.transpose();
		// In the column-major array the x move sits at index 12, so after transpose it shows at
		// index 3.
		assertEquals(1f, translate.getArray()[3], 0f);
		assertArrayEquals("a wrong length gives the identity", new XeUtils.Matrix().getArray(), new XeUtils.Matrix(new float[3]).getArray(), 0f);
	}

	@Test
	public void queuesRunEverythingInOnePassAndDropWhatHasNoSenderOrDelegate() {
		final List<String> runs = new ArrayList<String>();
		final XeUtils.CommandQueue commands = new XeUtils.CommandQueue();
		// With no delegate set, run drops the queued command, so "lost" never reaches the delegate
		// set later.
		commands.queueCommand(this, "lost", null);
		commands.run();
		// A null sender is dropped, so of these two only "first" runs.
		commands.queueCommand(null, "no sender", null);
		commands.queueCommand(this, "first", null);
		commands.setDelegate(new XeUtils.CommandQueue.Delegate() {
			public void onCommand(Object sender, String command, Object data) {
				runs.add(command);
				if(command.equals("first"))
					commands.queueCommand(sender, "queued inside", null);
			}
		});
		// A command queued from inside the delegate still runs in this same pass.
		commands.run();
		assertEquals(Arrays.asList("first", "queued inside"), runs);

		final XeUtils.RunnableQueue events = new XeUtils.RunnableQueue();
		events.queueEvent(new Runnable() {
			public void run() {
				runs.add("event");
				events.queueEvent(new Runnable() {
					public void run() {
						runs.add("event inside");
					}
				});
			}
		});
		// Events behave alike: the one queued during run runs in the same pass.
		events.run();
		assertEquals(Arrays.asList("first", "queued inside", "event", "event inside"), runs);
	}

	@Test
	public void mathHelper() {
		View view = new View(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 200, 100);
		// On a 200x100 view, (50, 25) gives x = 50 / 200 * 2 - 1 = -0.5 and y = 1 - 25 / 100 * 2 =
		// 0.5, so screen y points up.
		assertArrayEquals(new float[]{-0.5f, 0.5f}, XeUtils.MathHelper.convertLocationUiToScreen(view, 50, 25), 0f);
		// A zero vector gives zeros rather than dividing by a zero length.
		assertArrayEquals(new float[]{0f, 0f, 0f}, XeUtils.MathHelper.vecNormalize(0f, 0f, 0f), 0f);
		assertArrayEquals(new float[]{0.6f, 0f, 0.8f}, XeUtils.MathHelper.vecNormalize(3f, 0f, 4f), 1e-6f);
		assertEquals(5f, XeUtils.MathHelper.vecLength(0f, 3f, 4f), 0f);
		assertEquals((float)Math.PI, XeUtils.MathHelper.vecDirectionXY(-1f, 0f), 1e-6f);
		// The first three arguments are one vector and the last three the other: 1*4 + 2*5 + 3*6 =
		// 32.
		assertEquals(32f, XeUtils.MathHelper.vecDot(1f, 2f, 3f, 4f, 5f, 6f), 0f);
	}

	@Test
	public void resourcesOpenRawAndAssetFilesOrSayWhyNot() {
		Context context = RuntimeEnvironment.getApplication();
		XeUtils.Resource raw = new XeUtils.Resource(context, R.raw.text);
		assertEquals(XeUtils.Resource.Source.RAW, raw.getSourceType());
		assertEquals("Hello from the example game!\n", raw.getContentString("UTF-8"));
		// Content can be read more than once until release, and after release reads as empty.
		assertEquals("read twice", "Hello from the example game!\n", raw.getContentString("UTF-8"));
		raw.release();
		assertEquals("", raw.getContentString("UTF-8"));

		// A String name opens an asset; the non-ASCII text checks that the charset is used for
		// decoding.
		XeUtils.Resource asset = new XeUtils.Resource(context, "utf8.txt");
		assertEquals(XeUtils.Resource.Source.ASSET, asset.getSourceType());
		assertEquals("Grüße aus dem Asset ✓\n", asset.getContentString("UTF-8"));

		XeUtils.Resource missing = new XeUtils.Resource(context, "missing.txt");
		assertEquals(XeUtils.Resource.Source.NONE, missing.getSourceType());
		// A missing asset gives NONE with an error naming the file, and id 0 also gives NONE.
		assertTrue(missing.getLastError().contains("missing.txt"));
		assertEquals(XeUtils.Resource.Source.NONE, new XeUtils.Resource(context, 0).getSourceType());
		assertEquals(R.raw.text, XeUtils.Resource.getId(context, "raw/text"));
		assertEquals(0, XeUtils.Resource.getId(context, "raw/missing"));
	}

	@Test
	public void messagesShowOnTheDefaultActivityOnly() {
		XeUtils.Message.toast(null, "nowhere", Toast.LENGTH_SHORT);
		XeUtils.Debug.alertThrowable(null, new Exception());
		// Idling the main looper runs whatever the calls posted, so the checks see every toast and
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		XeUtils.Message.setDefaultActivity(Robolectric.buildActivity(Activity.class).setup().get());
		// With a default activity set, a null first argument falls back to it.
		XeUtils.Message.toast(null, "hello", Toast.LENGTH_SHORT);
		XeUtils.Debug.alertThrowable(null, new IllegalStateException("broken"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The message starts with the throwable's toString, then its message, then a stack
		// section.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("java.lang.IllegalStateException: broken\n\nbroken\n\nStack:\n*{0}: "));
	}
}
