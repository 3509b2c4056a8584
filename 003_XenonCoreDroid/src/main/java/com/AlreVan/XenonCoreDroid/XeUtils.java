/*
 * Bundles small helpers for an Android OpenGL app: resource loading, vector math, a 4x4 matrix
 * wrapper over android.opengl.Matrix, thread hand-off queues, a frame timer, UI messages,
 * exception formatting, a SAX-built XML tree and a bitmap-font reader. Resource and Xml catch
 * their own failures and keep them as strings instead of throwing. FontMap reads only from an Xml
 * that has already been parsed, walking paths such as font/info and font/chars. RunnableQueue and
 * CommandQueue let any thread queue work that one consumer later drains by calling run().
 */
package com.AlreVan.XenonCoreDroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XeUtils {
	/**
	 * Wraps an input stream opened from a raw resource ID or an asset path. It records which
	 * source succeeded and keeps the text of the last caught exception instead of throwing.
	 */
	public static class Resource {
		public enum Source {
			NONE,
			RAW,
			ASSET,
		}

		/**
		 * Cache of resolved identifiers shared by every caller of getId, keyed by "package:name".
		 * Misses are stored too, so an unknown name resolves to 0 once and later lookups skip
		 * getIdentifier.
		 */
		private static HashMap<String, Integer> _ids = new HashMap<String, Integer>();

		/**
		 * Returns 0 for a null context or name. The name gets the app package as a prefix and is
		 * passed with null type and package, so getIdentifier expects it in "type/entry" form,
		 * giving a key like "pkg:type/entry".
		 */
		public static int getId(Context ctx, String name) {
			if(ctx == null || name == null)
				return 0;
			String id = ctx.getPackageName() + ":" + name;
			if(_ids.containsKey(id))
				return _ids.get(id);
			int result = ctx.getResources().getIdentifier(id, null, null);
			_ids.put(id, result);
			return result;
		}

		/**
		 * Although this is an instance method, it empties the static cache that every getId call
		 * uses.
		 */
		public void clearIDs() {
			_ids.clear();
		}

		private Source _from = Source.NONE;
		private InputStream _stream = null;
		private String _lastError = null;

		/**
		 * On any failure, such as an unknown ID, _stream stays null, the source stays NONE and the
		 * exception text goes to getLastError. Marking with available() as the read limit is what
		 * lets getContentString rewind to the start later.
		 */
		public Resource(Context ctx, int resID) {
			try {
				_stream = ctx.getResources().openRawResource(resID);
				if(_stream.markSupported())
					_stream.mark(_stream.available());
			} catch(Exception e) {
				_lastError = XeUtils.Debug.getThrowableString(e);
			}
			if(_stream != null)
				_from = Source.RAW;
		}

		/**
		 * Works like the raw constructor but opens a path inside the assets folder and records
		 * ASSET on success.
		 */
		public Resource(Context ctx, String filePath) {
			try {
				_stream = ctx.getResources().getAssets().open(filePath);
				if(_stream.markSupported())
					_stream.mark(_stream.available());
			} catch(Exception e) {
				_lastError = XeUtils.Debug.getThrowableString(e);
			}
			if(_stream != null)
				_from = Source.ASSET;
		}

		@Override
		protected void finalize() throws Throwable {
			release();
			super.finalize();
		}

		/**
		 * A second call finds _stream null and only resets the source to NONE. A close failure is
		 * stored in _lastError, and the stream reference is dropped anyway.
		 */
		public void release() {
			if(_stream != null) {
				try {
					_stream.close();
				} catch(Exception e) {
					_lastError = XeUtils.Debug.getThrowableString(e);
				}
				_stream = null;
			}
			_from = Source.NONE;
		}

		public Source getSourceType() {
			return _from;
		}

		public InputStream getStream() {
			return _stream;
		}

		public String getLastError() {
			return _lastError;
		}

		/**
		 * Rewinds to the constructor's mark, so each call returns the whole content, not only what
		 * is left. If the stream cannot reset, or it is empty so the scanner has no token, the
		 * exception is stored and "" returned. A null stream also gives "".
		 */
		public String getContentString(String charset) {
			if(_stream == null)
				return "";
			try {
				_stream.reset();
				// The \A delimiter matches only at the start of input, so the scanner's single
				// token is the whole remaining stream.
				return new Scanner(_stream, charset).useDelimiter("\\A").next();
			} catch(Exception e) {
				_lastError = XeUtils.Debug.getThrowableString(e);
				return "";
			}
		}
	}

	public static class MathHelper {
		/**
		 * Maps a pixel position in the view to the -1..1 range, with y flipped so the top edge is
		 * +1. Example: width 200 and x 50 give 50/200*2-1 = -0.5; height 100 and y 100 give -1. A
		 * view of zero width or height yields infinite or NaN values, since float division does
		 * not throw.
		 */
		public static float[] convertLocationUiToScreen(View view, float x, float y) {
			float w = view.getWidth();
			float h = view.getHeight();
			return new float[] {
				x / w * 2f - 1f,
				y / h * -2f + 1f,
			};
		}

		public static float vecLength(float x, float y, float z) {
			return (float)Math.sqrt(x * x + y * y + z * z);
		}

		/**
		 * A zero-length vector returns (0,0,0) instead of dividing by zero. Otherwise (3,0,4),
		 * which has length 5, gives (0.6,0,0.8).
		 */
		public static float[] vecNormalize(float x, float y, float z) {
			float l = vecLength(x, y, z);
			return new float[] {
				l > 0f ? x / l : 0f,
				l > 0f ? y / l : 0f,
				l > 0f ? z / l : 0f,
			};
		}
	}

	public static class RunnableQueue {
		private LinkedList<Runnable> _queue = new LinkedList<Runnable>();

		/**
		 * Holds the lock for the whole drain, so queueEvent from other threads waits until it
		 * finishes. A runnable that queues another from inside run re-enters the lock, and the new
		 * one runs in the same pass.
		 */
		public void run() {
			synchronized(this) {
				while(!_queue.isEmpty()) {
					_queue.remove().run();
				}
			}
		}

		public synchronized void queueEvent(Runnable r) {
			synchronized(this) {
				_queue.add(r);
			}
		}
	}

	/**
	 * Follows the same drain model as RunnableQueue, but each entry carries a sender, a command
	 * name and a payload, and is handed to a single delegate.
	 */
	public static class CommandQueue {
		public interface Delegate {
			void onCommand(Object sender, String command, Object data);
		}

		private class Data {
			public Object sender;
			public String command;
			public Object data;

			public Data(Object sender, String command, Object data) {
				this.sender = sender;
				this.command = command;
				this.data = data;
			}
		}

		private LinkedList<Data> _queue = new LinkedList<Data>();
		private Delegate _delegate = null;

		/**
		 * Entries are removed even when no delegate is set, so commands queued while the delegate
		 * is null are dropped. The delegate is called under the lock, so setDelegate and
		 * queueCommand from other threads wait until the drain ends.
		 */
		public void run() {
			synchronized(this) {
				while(!_queue.isEmpty()) {
					// Pop data from queue.
					Data data = _queue.remove();
					// Pass data to delegate.
					if(_delegate != null)
						_delegate.onCommand(data.sender, data.command, data.data);
				}
			}
		}

		/**
		 * A null sender drops the command silently; command and data may be null.
		 */
		public void queueCommand(Object sender, String command, Object data) {
			if(sender == null)
				return;
			synchronized(this) {
				_queue.add(new Data(sender, command, data));
			}
		}

		public void setDelegate(Delegate delegate) {
			synchronized(this) {
				_delegate = delegate;
			}
		}

		public Delegate getDelegate() {
			synchronized(this) {
				return _delegate;
			}
		}
	}

	/**
	 * Mutable 4x4 matrix held as the 16-float column-major array that android.opengl.Matrix works
	 * on. translate, rotate and scale compose onto the current value in place.
	 */
	public static class Matrix {
		private float[] _mat = new float[16];

		public Matrix() {
			identity();
		}
		
		/**
		 * Copies the array only when it has exactly 16 values; any other length leaves the
		 * identity. A null array throws.
		 */
		public Matrix(float[] data) {
			if(data.length == 16) {
				for(int i = 0; i < 16; i++)
					_mat[i] = data[i];
			} else identity();
		}

		/**
		 * getArray returns the live backing array, so copying through this constructor is what
		 * gives an independent matrix.
		 */
		public Matrix(Matrix mat) {
			this(mat.getArray());
		}

		/**
		 * Returns a new matrix a*b, which applied to a vector applies b first, then a. Neither
		 * input changes.
		 */
		public static Matrix multiply(Matrix a, Matrix b) {
			float[] m = new float[16];
			android.opengl.Matrix.multiplyMM(m, 0, a.getArray(), 0, b.getArray(), 0);
			return new Matrix(m);
		}

		/**
		 * Returns the backing array itself, not a copy, so writes through it change this matrix.
		 */
		public float[] getArray() {
			return _mat;
		}

		public void identity() {
			android.opengl.Matrix.setIdentityM(_mat, 0);
		}

		public void translate(float x, float y, float z) {
			android.opengl.Matrix.translateM(_mat, 0, x, y, z);
		}

		public void rotate(float x, float y, float z) {
			android.opengl.Matrix.rotateM(_mat, 0, z, 1f, 0f, 0f);
			android.opengl.Matrix.rotateM(_mat, 0, y, 0f, 1f, 0f);
			android.opengl.Matrix.rotateM(_mat, 0, x, 0f, 0f, 1f);
		}

		public void scale(float x, float y, float z) {
			android.opengl.Matrix.scaleM(_mat, 0, x, y, z);
		}

		/**
		 * Works through a scratch array and copies the result back, so holders of getArray() see
		 * the inverted values in the same array.
		 */
		public void invert() {
			float[] m = new float[16];
			android.opengl.Matrix.invertM(m, 0, _mat, 0);
			for(int i = 0; i < 16; i++)
				_mat[i] = m[i];
		}

		/**
		 * v needs at least 4 elements. The result is a fresh 4-element array holding this matrix
		 * times v.
		 */
		public float[] multiplyVec4(float[] v) {
			float[] res = new float[4];
			android.opengl.Matrix.multiplyMV(res, 0, _mat, 0, v, 0);
			return res;
		}

		public void transpose() {
			float[] m = new float[16];
			android.opengl.Matrix.transposeM(m, 0, _mat, 0);
			for(int i = 0; i < 16; i++)
				_mat[i] = m[i];
		}

		/**
		 * This method and the next three overwrite the whole matrix with a new projection or view,
		 * unlike translate, rotate and scale, which combine with the current value.
		 */
		public void frustum(float left, float right, float bottom, float top, float near, float far) {
			android.opengl.Matrix.frustumM(_mat, 0, left, right, bottom, top, near, far);
		}

		public void ortho(float left, float right, float bottom, float top, float near, float far) {
			android.opengl.Matrix.orthoM(_mat, 0, left, right, bottom, top, near, far);
		}

		public void perspective(float fovy, float aspect, float near, float far) {
			android.opengl.Matrix.perspectiveM(_mat, 0, fovy, aspect, near, far);
		}

		public void lookAt(float eyex, float eyey, float eyez, float centerx, float centery, float centerz, float upx, float upy, float upz) {
			android.opengl.Matrix.setLookAtM(_mat, 0, eyex, eyey, eyez, centerx, centery, centerz, upx, upy, upz);
		}
	}

	/**
	 * Frame timer: call reset once, then updatePre at the start and updatePost at the end of each
	 * frame. The fields are volatile so another thread can read the figures.
	 */
	public static class Timer {
		private volatile int _fps = 1;
		private volatile int _frames = 0;
		private volatile long _dt = 0;
		/**
		 * Target frame length in milliseconds; 0 or less turns off the sleep in updatePost.
		 */
		private volatile long _fixedStep = 0;

		private volatile long _timerStart = 0;
		private volatile long _timerCurrent = 0;
		private volatile long _timerLastStamp = 0;
		private volatile long _timerBeforeUpdateStamp = 0;

		/**
		 * Must run before the first updatePost. Otherwise _timerCurrent starts at 0 and the first
		 * delta time equals the whole epoch millisecond count.
		 */
		public void reset() {
			_fps = 1;
			_frames = 0;
			_dt = 0;
			_timerStart = System.currentTimeMillis();
			_timerCurrent = _timerStart;
			_timerLastStamp = _timerCurrent;
			_timerBeforeUpdateStamp = _timerCurrent;
		}

		public void updatePre() {
			_timerBeforeUpdateStamp = System.currentTimeMillis();
		}

		/**
		 * Delta time is the gap between consecutive updatePost calls, so it includes the previous
		 * frame's sleep. The frame count becomes the FPS value once at least 1000 ms have passed
		 * since the last sample: 58 frames in a 1003 ms window report 58.
		 */
		public void updatePost() {
			long last = _timerCurrent;
			_timerCurrent = System.currentTimeMillis();
			_dt = _timerCurrent - last;
			_frames++;
			if(_timerCurrent - _timerLastStamp >= 1000) {
				_timerLastStamp = _timerCurrent;
				_fps = _frames;
				_frames = 0;
			}
			if(_fixedStep > 0) {
				// Time spent since updatePre() is taken off the fixed step.
				long spent = _timerCurrent - _timerBeforeUpdateStamp;
				if(spent < 0)
					spent = 0;
				// Example: a 16 ms fixed step with 5 ms spent since updatePre gives an 11 ms
				// sleep, while a frame that took over 16 ms does not sleep. An interrupt ends the
				// sleep early and is swallowed.
				long toSleep = _fixedStep - spent;
				try {
					if(toSleep > 0)
						Thread.sleep(toSleep);
				} catch(InterruptedException ie) {
				} catch(Exception e) {
				}
			}
		}

		public long getFixedStep() {
			return _fixedStep;
		}

		public void setFixedStep(long value) {
			_fixedStep = value;
		}

		public int getFPS() {
			return _fps;
		}

		public long getDeltaTime() {
			return _dt;
		}

		public long getCurrentTime() {
			return _timerCurrent;
		}

		public long getRunningTime() {
			return _timerCurrent - _timerStart;
		}

		/**
		 * Counts frames in the current one-second window, not since reset.
		 */
		public int getFrames() {
			return _frames;
		}
	}

	/**
	 * Shows toasts and alert dialogs from any thread by posting them to an activity's UI thread.
	 */
	public static class Message {
		/**
		 * Fallback used when callers pass a null activity. When both are null, the message is
		 * dropped without error.
		 */
		private static Activity _defaultActivity = null;

		public static void setDefaultActivity(Activity a) {
			_defaultActivity = a;
		}

		public static Activity getDefaultActivity() {
			return _defaultActivity;
		}

		public static void toast(Activity a, final String txt, final int duration) {
			if(a == null)
				a = _defaultActivity;
			if(a == null)
				return;
			final Activity act = a;
			// Toast and dialog creation must run on the UI thread, hence runOnUiThread. The
			// parameter a is reassigned, so the anonymous class captures the final copy act
			// instead.
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(act, txt, duration).show();
				}}
			);
		}

		public static void alert(Activity a, final String title, final String message, final String okButton, final DialogInterface.OnClickListener listener) {
			if(a == null)
				a = _defaultActivity;
			if(a == null)
				return;
			final Activity act = a;
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog ad = new AlertDialog.Builder(act).create();
					ad.setTitle(title);
					ad.setMessage(message);
					ad.setButton(AlertDialog.BUTTON_POSITIVE, okButton, listener);
					ad.show();
				}}
			);
		}
	}
	
	public static class Debug {
		public static void alertThrowable(Activity a, Throwable e) {
			XeUtils.Message.alert(a, "Error", getThrowableString(e), "ok", null);
		}

		/**
		 * Builds a multi-line report: the throwable's toString, its message, then each stack frame
		 * numbered from 0 as "*{0}: frame". A throwable with no message shows "null" in the
		 * message slot.
		 */
		public static String getThrowableString(Throwable e) {
			String stack = "";
			int i = 0;
			for(StackTraceElement s : e.getStackTrace()) {
				stack += "\n*{" + Integer.toString(i) + "}: " + s.toString();
				i++;
			}
			return e.toString() + "\n\n" + e.getMessage() + "\n\nStack:" + stack;
		}
	}
	
	/**
	 * Parses XML with SAX into a tree of Element objects under an unnamed root, then answers
	 * slash-separated path queries such as "font/info". Errors and a trace of parse events are
	 * kept as strings for getErrors and getParsingLog.
	 */
	public static class Xml {
		/**
		 * Keeps _current as the element being filled. startElement attaches a new child under it
		 * and descends into it, and endElement climbs back to the parent, so closing a top-level
		 * element returns to the unnamed root.
		 */
		private class XmlHandler extends DefaultHandler {
			private Xml _xml = null;
			private Element _root = null;
			private Element _current = null;

			public XmlHandler(Xml xml, Element root) {
				_xml = xml;
				_root = root;
				_current = _root;
			}

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
				_xml.logParsing("Start element: '" + qName + "'");
				Element e = new Element(_current, qName);
				if(_current == null)
					_current = _root;
				if(_current != null)
					_current.getElements().add(e);
				_current = e;
				int length = attrs.getLength();
				for(int i = 0; i < length; i++) {
					_xml.logParsing("Element attribute: '" + attrs.getQName(i) + "' = '" + attrs.getValue(i) + "'\n");
					e.getAttributes().add(new Element.Attribute(e, attrs.getQName(i), attrs.getValue(i)));
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				_xml.logParsing("End element: '" + qName + "'");
				_current = _current != null ? _current.getParent() : _root;
			}

			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				// Each text chunk is trimmed before it is appended, and SAX may split one text run
				// into several chunks, so content is the join of the trimmed pieces.
				// Whitespace-only text adds nothing.
				String content = new String(ch, start, length).trim();
				if(_current != null) {
					_xml.logParsing("Element content (success): '" + content + "'");
					_current.appendContent(content);
				} else _xml.logParsing("Element content (fail): '" + content + "'");
			}
		}

		public static class Element {
			public static class Attribute {
				private Element _parent = null;
				private String _name = "";
				private String _value = "";

				public Attribute(Element parent, String name, String value) {
					_parent = parent;
					_name = name;
					_value = value;
				}

				public Element getParent() {
					return _parent;
				}

				public String getName() {
					return _name;
				}

				public void setName(String value) {
					_name = value;
				}

				public String getValue() {
					return _value;
				}

				public void setValue(String value) {
					_value = value;
				}

				@Override
				public String toString() {
					return _name + "=\"" + _value + "\"";
				}
			}

			private Element _parent = null;
			private String _name = "";
			private LinkedList<Element> _elements = new LinkedList<Xml.Element>();
			private LinkedList<Attribute> _attribs = new LinkedList<Xml.Element.Attribute>();
			private String _content = "";

			public Element(Element parent, String name) {
				_parent = parent;
				_name = name;
			}

			@Override
			protected void finalize() throws Throwable {
				clear();
				super.finalize();
			}

			/**
			 * Splits the path on "/" and descends through the first child with each name, so when
			 * names repeat only the first is reachable. An empty path returns this element, and
			 * any missing step returns null. Example: from the root, "font/chars" finds font, then
			 * font's first chars child.
			 */
			public Element get(String path) {
				String[] dirs = path.split("/");
				Element e = this;
				if(path.length() > 0) {
					for(int i = 0; i < dirs.length; i++) {
						e = e.getElement(dirs[i]);
						if(e == null)
							return null;
					}
					return e;
				}
				return e;
			}

			public Attribute get(String path, String attrName) {
				Element e = get(path);
				if(e != null)
					return e.getAttribute(attrName);
				return null;
			}

			/**
			 * Returns "" rather than null for a missing element or attribute, so callers such as
			 * FontMap can pass the result straight to parsing.
			 */
			public String getValue(String path) {
				Element e = get(path);
				if(e != null)
					return e.getContent();
				return "";
			}

			public String getValue(String path, String attrName) {
				Attribute a = get(path, attrName);
				if(a != null)
					return a.getValue();
				return "";
			}

			public Element getParent() {
				return _parent;
			}

			public String getName() {
				return _name;
			}

			public void setName(String value) {
				_name = value;
			}

			public String getContent() {
				return _content;
			}

			public void setContent(String value) {
				_content = value;
			}

			public void appendContent(String value) {
				_content += value;
			}

			public LinkedList<Element> getElements() {
				return _elements;
			}

			public LinkedList<Attribute> getAttributes() {
				return _attribs;
			}

			public Element getElement(String name) {
				for(Element e : _elements)
					if(e.getName().equals(name))
						return e;
				return null;
			}

			public Attribute getAttribute(String name) {
				for(Attribute a : _attribs)
					if(a.getName().equals(name))
						return a;
				return null;
			}

			/**
			 * Recursively empties children, attributes and content; the name and parent stay.
			 */
			public void clear() {
				for(Element e : _elements)
					e.clear();
				_elements.clear();
				_attribs.clear();
				_content = "";
			}

			/**
			 * Writes the element and its subtree with each element on its own line. Example: a
			 * with attribute x=1 and one empty child b gives <a x="1">, then <b />, then </a>.
			 * Text of an element that has children comes right after its start tag.
			 */
			@Override
			public String toString() {
				String s = "<" + _name;
				for(Attribute a : _attribs)
					s += " " + a.toString();
				if(_elements.size() > 0) {
					s += ">" + ((_content.length() > 0) ? _content : "") + "\n";
					for(Element e : _elements)
						s += e.toString();
					s += "</" + _name + ">\n";
				} else {
					if(_content.length() > 0)
						s += ">" + _content + "</" + _name + ">\n";
					else s += " />\n";
				}
				return s;
			}
		}

		private SAXParserFactory _factory = null;
		private SAXParser _parser = null;

		private String _errors = "";
		private String _parseLog = "";
		/**
		 * Root named "" with no parent; parsed top-level elements become its children.
		 */
		private Element _root = new Element(null, "");

		/**
		 * If creating the parser fails, the error is logged and _parser stays null, so later parse
		 * calls fail and return false. A failure to turn off the entity features is ignored.
		 */
		public Xml() {
			_factory = SAXParserFactory.newInstance();
			try {
				_parser = _factory.newSAXParser();
			} catch(ParserConfigurationException pce) {
				logError(pce);
			} catch(SAXException se) {
				logError(se);
			}
			if(_parser != null) {
				// Keep external entities from being resolved.
				try {
					XMLReader reader = _parser.getXMLReader();
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch(SAXException se) {
				}
			}
		}

		@Override
		protected void finalize() throws Throwable {
			clear();
			super.finalize();
		}

		protected void logError(Throwable e) {
			// Records the top stack frame and the message of each error, separated by blank lines.
			_errors += e.getStackTrace()[0].toString() + "\n" + e.getMessage() + "\n\n";
		}

		public String getErrors() {
			return _errors;
		}

		protected void logParsing(String log) {
			_parseLog += log + "\n";
		}
		
		public String getParsingLog() {
			return _parseLog;
		}

		public Element get(String path) {
			return _root.get(path);
		}

		public Element.Attribute get(String path, String attrName) {
			return _root.get(path, attrName);
		}

		public String getValue(String path) {
			return _root.getValue(path);
		}

		public String getValue(String path, String attrName) {
			return _root.getValue(path, attrName);
		}

		public void clear() {
			_root.clear();
			_errors = "";
			_parseLog = "";
		}

		/**
		 * Clears the previous tree, errors and log first, so one Xml holds one document at a time.
		 * Any failure, including a null parser, is logged and gives false. Elements built before a
		 * mid-document error stay in the tree.
		 */
		public boolean parse(InputStream stream) {
			clear();
			XmlHandler handler = new XmlHandler(this, _root);
			try {
				_parser.parse(new InputSource(stream), handler);
				return true;
			} catch(Exception e) {
				logError(e);
			}
			return false;
		}

		/**
		 * Encodes the string with the named charset; an unknown charset name is logged and gives
		 * false.
		 */
		public boolean parse(String xml, String charset) {
			try {
				return parse(new ByteArrayInputStream(xml.getBytes(charset)));
			} catch(Exception e) {
				logError(e);
			}
			return false;
		}

		public Element getRoot() {
			return _root;
		}

		/**
		 * Writes an XML declaration, then each top-level element; the unnamed root itself is not
		 * written.
		 */
		@Override
		public String toString() {
			String s = "<?xml version=\"1.0\"?>";
			LinkedList<Element> elements = _root.getElements();
			for(int i = 0; i < elements.size(); i++)
				try {
					s += "\n" + elements.get(i).toString();
				} catch(IndexOutOfBoundsException ioe) {
					logError(ioe);
				}
			return s;
		}
	}

	/**
	 * Reads a bitmap-font description from a parsed Xml: the attributes of font/info and
	 * font/common, plus every child of font/pages and font/chars, indexed by id.
	 */
	public static class FontMap {
		public class Info {
			public String face = null;
			public int size = 0;
			public boolean bold = false;
			public boolean italic = false;
			public String charset = null;
			public boolean unicode = false;
			public int stretchH = 0;
			public boolean smooth = false;
			public boolean aa = false;

			public int paddingTop = 0;
			public int paddingBottom = 0;
			public int paddingLeft = 0;
			public int paddingRight = 0;

			public int spacingHor = 0;
			public int spacingVert = 0;
			public boolean outline = false;

			/**
			 * Fields are parsed in order inside one try, so the first missing or non-numeric
			 * attribute stops the rest: fields before it keep their parsed values and those after
			 * keep defaults. A null element leaves every default. Flags are true for any value
			 * above 0.
			 */
			protected Info(Xml.Element elem) {
				try {
					face = elem.getValue("", "face");
					size = Integer.parseInt(elem.getValue("", "size"));
					bold = Integer.parseInt(elem.getValue("", "bold")) > 0;
					italic = Integer.parseInt(elem.getValue("", "italic")) > 0;
					charset = elem.getValue("", "charset");
					unicode = Integer.parseInt(elem.getValue("", "unicode")) > 0;
					stretchH = Integer.parseInt(elem.getValue("", "stretchH"));
					smooth = Integer.parseInt(elem.getValue("", "smooth")) > 0;
					aa = Integer.parseInt(elem.getValue("", "aa")) > 0;

					// The padding attribute is ordered up,right,down,left. Example: "1,2,3,4"
					// gives top 1, right 2, bottom 3, left 4.
					String[] splits = elem.getValue("", "padding").split(",");
					paddingTop = Integer.parseInt(splits[0]);
					paddingBottom = Integer.parseInt(splits[2]);
					paddingLeft = Integer.parseInt(splits[3]);
					paddingRight = Integer.parseInt(splits[1]);

					// Example: "1,2" gives horizontal 1 and vertical 2. Fewer than two parts stops
					// parsing, which leaves outline false.
					splits = elem.getValue("", "spacing").split(",");
					spacingHor = Integer.parseInt(splits[0]);
					spacingVert = Integer.parseInt(splits[1]);
					outline = Integer.parseInt(elem.getValue("", "outline")) > 0;
				} catch(Exception e) {}
			}
		}

		public class Common {
			public int lineHeight = 0;
			public int base = 0;
			public int scaleW = 0;
			public int scaleH = 0;
			public int pages = 0;
			public boolean packed = false;
			public int alphaChnl = 0;
			public int redChnl = 0;
			public int greenChnl = 0;
			public int blueChnl = 0;

			/**
			 * Uses the same rule as Info: parsing stops at the first bad attribute, and a null
			 * element leaves every default.
			 */
			protected Common(Xml.Element elem) {
				try {
					lineHeight = Integer.parseInt(elem.getValue("", "lineHeight"));
					base = Integer.parseInt(elem.getValue("", "base"));
					scaleW = Integer.parseInt(elem.getValue("", "scaleW"));
					scaleH = Integer.parseInt(elem.getValue("", "scaleH"));
					pages = Integer.parseInt(elem.getValue("", "pages"));
					packed = Integer.parseInt(elem.getValue("", "packed")) > 0;
					alphaChnl = Integer.parseInt(elem.getValue("", "alphaChnl"));
					redChnl = Integer.parseInt(elem.getValue("", "redChnl"));
					greenChnl = Integer.parseInt(elem.getValue("", "greenChnl"));
					blueChnl = Integer.parseInt(elem.getValue("", "blueChnl"));
				} catch(Exception e) {}
			}
		}

		public class Page {
			public int id = -1;
			public String file = null;

			protected Page(Xml.Element elem) {
				try {
					id = Integer.parseInt(elem.getValue("", "id"));
					file = elem.getValue("", "file");
				} catch(Exception e) {}
			}
		}

		public class Char {
			public int id = -1;
			public int x = 0;
			public int y = 0;
			public int width = 0;
			public int height = 0;
			public int xoffset = 0;
			public int yoffset = 0;
			public int xadvance = 0;
			public int page = -1;
			public int chnl = 0;

			/**
			 * id stays -1 if its attribute is missing or not a number, and parse then skips the
			 * entry; Page follows the same rule.
			 */
			protected Char(Xml.Element elem) {
				try {
					id = Integer.parseInt(elem.getValue("", "id"));
					x = Integer.parseInt(elem.getValue("", "x"));
					y = Integer.parseInt(elem.getValue("", "y"));
					width = Integer.parseInt(elem.getValue("", "width"));
					height = Integer.parseInt(elem.getValue("", "height"));
					xoffset = Integer.parseInt(elem.getValue("", "xoffset"));
					yoffset = Integer.parseInt(elem.getValue("", "yoffset"));
					xadvance = Integer.parseInt(elem.getValue("", "xadvance"));
					page = Integer.parseInt(elem.getValue("", "page"));
					chnl = Integer.parseInt(elem.getValue("", "chnl"));
				} catch(Exception e) {}
			}
		}

		private Info _info = null;
		private Common _common = null;
		private HashMap<Integer, Page> _pages = new HashMap<Integer, XeUtils.FontMap.Page>();
		private HashMap<Integer, Char> _chars = new HashMap<Integer, XeUtils.FontMap.Char>();

		/**
		 * Discards earlier data first. Info and Common are created even when their elements are
		 * missing, in which case they hold defaults. Among pages or chars that share an id, the
		 * later one wins, and entries whose id could not be parsed are skipped.
		 */
		public void parse(Xml xml) {
			release();
			_info = new Info(xml.get("font/info"));
			_common = new Common(xml.get("font/common"));
			Xml.Element pages = xml.get("font/pages");
			if(pages != null) {
				for(Xml.Element p : pages.getElements()) {
					Page page = new Page(p);
					if(page.id >= 0)
						_pages.put(page.id, page);
				}
			}
			Xml.Element chars = xml.get("font/chars");
			if(chars != null) {
				for(Xml.Element c : chars.getElements()) {
					Char ch = new Char(c);
					if(ch.id >= 0)
						_chars.put(ch.id, ch);
				}
			}
		}

		public void release() {
			_info = null;
			_common = null;
			_pages.clear();
			_chars.clear();
		}

		public Info getInfo() {
			return _info;
		}

		public Common getCommon() {
			return _common;
		}

		public Page getPage(int id) {
			if(_pages.containsKey(id))
				return _pages.get(id);
			return null;
		}

		/**
		 * Returns null rather than an empty array when nothing was loaded. Array order follows the
		 * HashMap, not the ids; getChars behaves the same way.
		 */
		public Page[] getPages() {
			if(_pages.isEmpty())
				return null;
			return _pages.values().toArray(new Page[_pages.size()]);
		}

		public Char getChar(int id) {
			if(_chars.containsKey(id))
				return _chars.get(id);
			return null;
		}

		public Char[] getChars() {
			if(_chars.isEmpty())
				return null;
			return _chars.values().toArray(new Char[_chars.size()]);
		}
	}
}
