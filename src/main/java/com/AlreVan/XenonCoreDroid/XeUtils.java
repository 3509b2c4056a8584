/*
 * Groups small engine helpers as nested static classes: a SAX-based XML reader that builds a tree
 * of Element and Attribute nodes queried by slash-separated paths, a frame timer with optional
 * fixed-step sleeping, a 4x4 float matrix over android.opengl.Matrix, two thread-shared work
 * queues drained by a run call, vector math, toasts and dialogs posted to the UI thread,
 * stack-trace formatting, asset and raw resource streams, and a font descriptor loader. FontMap
 * reads its data either from plain text lines or from an Xml tree, using the Xml path queries. Xml
 * and Resource keep error text in strings instead of throwing, so callers check isValid, getErrors
 * or getLastError after a call.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XeUtils {
	public static class Xml {
		/**
		 * Shared by every Xml instance; while false, logParsing(String) discards messages and the
		 * parse log stays empty.
		 */
		public static boolean logParsing = false;
		private SAXParserFactory _factory;
		private SAXParser _parser;
		private String _errors = "";
		private String _parseLog = "";
		private boolean _isValid = false;
		/**
		 * Nameless holder with no parent; the document element becomes its child, so every lookup
		 * path starts with the document element's name, for example font/info.
		 */
		private Element _root = new Element(null,"");

		public Xml() {
			_factory = SAXParserFactory.newInstance();
			// external entities are not resolved; a parser that does not know these features still gets created
			try {
				_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch(Exception e) {
				logError(e);
			}
			// If parser creation fails, _parser stays null; each later parse then throws inside
			// its try, is logged, and returns false.
			try {
				_parser = _factory.newSAXParser();
			} catch(ParserConfigurationException e) {
				logError(e);
			} catch(SAXException e) {
				logError(e);
			}
		}

		@Override
		protected void finalize() throws Throwable {
			clear();
			super.finalize();
		}

		public boolean isValid() {
			return _isValid;
		}

		/**
		 * Any logged error marks the document invalid; each entry records only the top stack frame
		 * and the message, followed by a blank line.
		 */
		protected void logError(Throwable t) {
			_isValid = false;
			_errors+= t.getStackTrace()[0].toString() + "\n" + t.getMessage() + "\n\n";
		}

		public String getErrors() {
			return _errors;
		}

		protected void logParsing(String string) {
			if(logParsing) {
				_parseLog+= string + "\n";
			}
		}

		public String getParsingLog() {
			return _parseLog;
		}

		public Element get(String path) {
			return _root.get(path);
		}

		public Element.Attribute get(String path, String attrib) {
			return _root.get(path, attrib);
		}

		public String getValue(String path) {
			return _root.getValue(path);
		}

		public String getValue(String path, String attrib) {
			return _root.getValue(path, attrib);
		}

		public void clear() {
			_root.clear();
			_errors = "";
			_parseLog = "";
			_isValid = false;
		}

		/**
		 * Clears the earlier tree, errors and log first, so one Xml holds only the latest
		 * document. Validity is set before parsing so that logError can turn it off again. A
		 * document that fails partway keeps the elements built before the error.
		 */
		public boolean parse(InputStream stream) {
			clear();
			_isValid = true;
			XmlHandler handler = new XmlHandler(this, _root);
			try {
				_parser.parse(new InputSource(stream), handler);
				return true;
			} catch(Exception e) {
				logError(e);
				return false;
			}
		}

		/**
		 * Converts the text to bytes with the named charset and parses those; an unknown charset
		 * is logged here without the clear() done in parse(InputStream), so the earlier tree and
		 * errors remain.
		 */
		public boolean parse(String string, String encoding) {
			try {
				return parse(new ByteArrayInputStream(string.getBytes(encoding)));
			} catch(Exception e) {
				logError(e);
			}
			return false;
		}

		public Element getRoot() {
			return _root;
		}

		@Override
		public String toString() {
			// Writes the declaration and then each top-level element under the root holder, one
			// after another on new lines.
			String str = "<?xml version=\"1.0\"?>";
			ArrayList<Element> elements = _root.getElements();
			for(int i = 0; i < elements.size(); i++) {
				try {
					str = str + "\n" + elements.get(i).toString();
				} catch(IndexOutOfBoundsException e) {
					logError(e);
				}
			}
			return str;
		}

		/**
		 * Receives SAX callbacks and grows the tree: _current is the open element, starting at the
		 * root holder, moving down on each start tag and back up on each end tag.
		 */
		private class XmlHandler extends DefaultHandler {
			private Xml _xml;
			private Element _root;
			private Element _current;

			public XmlHandler(Xml xml, Element root) {
				super();
				_xml = xml;
				_root = root;
				_current = _root;
			}

			@Override
			public void startElement(String nSpace, String lName, String qName,
					Attributes attribs) throws SAXException {
				_xml.logParsing("Start element: '"+ qName +"'");
				// The new element's parent is the open element, and it is appended after its
				// earlier siblings, so document order is kept.
				Element e = new Element(_current,qName);
				_current = _current != null ? _current : _root;
				if(_current != null) {
					_current.getElements().add(e);
				}
				_current = e;
				for(int i = 0, l = attribs.getLength(); i < l; i++) {
					_xml.logParsing("Element attribute: '"+ attribs.getQName(i) +
							"' = '"+ attribs.getValue(i) +"'\n");
					// Attributes are kept in the order the parser reports them; getAttribute later
					// returns the first one with a given name.
					e.getAttributes().add(new Element.Attribute(e, attribs.getQName(i), attribs.getValue(i)));
				}
			}

			@Override
			public void endElement(String nSpace, String lName, String qName)
					throws SAXException {
				_xml.logParsing("End element: '"+ qName +"'");
				if(_current != null) {
					// Text arrives in pieces through characters(), so it is trimmed only once the
					// element closes; for <a>  hi  </a> the content becomes hi. Text lying between
					// child elements is joined into the parent's content too.
					_current.setContent(_current.getContent().trim());
				}
				// Closing the document element moves _current back to the root holder.
				_current = _current != null ? _current.getParent() : _root;
			}

			@Override
			public void characters(char[] ch, int start, int length)
					throws SAXException {
				String str = new String(ch, start, length);
				if(_current != null) {
					_xml.logParsing("Element content (success): '"
						+ str +"'");
					_current.appendContent(str);
				} else {
					_xml.logParsing("Element content (fail): '"
						+ str +"'");
				}
			}
		}

		/**
		 * Tree node with a name, ordered children, ordered attributes and text content; the parent
		 * link is set at construction and read through getParent, which the handler uses to climb
		 * back up.
		 */
		public static class Element {
			private Element _parent;
			private String _name = "";
			private ArrayList<Element> _elements = new ArrayList<Element>();
			private ArrayList<Attribute> _attribs = new ArrayList<Attribute>();
			private String _content = "";

			public Element(Element parent, String name) {
				super();
				_parent = parent;
				_name = name;
			}

			@Override
			protected void finalize() throws Throwable {
				clear();
				super.finalize();
			}

			/**
			 * Walks one name per path segment, taking the first child with that name at each step;
			 * for a/b/c it returns the first c under the first b under the first a, and null as
			 * soon as a step has no match. An empty path returns this element itself, which is how
			 * FontMap reads attributes of the element it holds.
			 */
			public Element get(String path) {
				Element result = this;
				String[] arr = path.split("/");
				int i = 0;
				if(path.length() > 0) {
					for(; i < arr.length; i++) {
						result = result.getElement(arr[i]);
						if(result == null) {
							return null;
						}
					}
				}
				return result;
			}

			/**
			 * Null for a missing element or attribute, unlike getValue, which gives an empty
			 * string in both cases.
			 */
			public Attribute get(String path, String attrib) {
				Element element = get(path);
				return (element != null) ? element.getAttribute(attrib) : null;
			}

			public String getValue(String path) {
				Element element = get(path);
				return (element != null) ? element.getContent() : "";
			}

			public String getValue(String path, String attrib) {
				Attribute attribute = get(path, attrib);
				return (attribute != null) ? attribute.getValue() : "";
			}

			public Element getParent() {
				return _parent;
			}

			public String getName() {
				return _name;
			}

			public void setName(String name) {
				_name = name;
			}

			public String getContent() {
				return _content;
			}

			public void setContent(String content) {
				_content = content;
			}

			public void appendContent(String content) {
				_content+= content;
			}

			public ArrayList<Element> getElements() {
				return _elements;
			}

			public ArrayList<Attribute> getAttributes() {
				return _attribs;
			}

			public Element getElement(String name) {
				for(Element e : _elements) {
					if(e.getName().equals(name)) {
						return e;
					}
				}
				return null;
			}

			public Attribute getAttribute(String name) {
				for(Attribute a : _attribs) {
					if(a.getName().equals(name)) {
						return a;
					}
				}
				return null;
			}

			/**
			 * Empties children recursively, then this node's lists and content; the name and
			 * parent link stay, so a cleared root can take the next parse.
			 */
			public void clear() {
				for(Element e : _elements) {
					e.clear();
				}
				_elements.clear();
				_attribs.clear();
				_content = "";
			}

			/**
			 * Serialises recursively, one element per line: a node with children writes its own
			 * content right after the start tag, then the children, then the end tag; a leaf with
			 * content fits on one line, and a leaf without content becomes a self-closing tag such
			 * as <page id="0" />.
			 */
			@Override
			public String toString() {
				String str = "<" + _name;
				for(Attribute a : _attribs) {
					str+= " " + a.toString();
				}
				if(_elements.size() > 0) {
					str+= ">" + (_content.length() > 0 ? _content : "") + "\n";
					for(Element e : _elements) {
						str+= e.toString();
					}
					str+= "</" + _name + ">\n";
				} else {
					if(_content.length() > 0) {
						str+= ">" + _content + "</" + _name + ">\n";
					} else {
						str+= " />\n";
					}
				}
				return str;
			}

			/**
			 * Name and value pair tied to the element it belongs to; toString wraps the stored
			 * value in double quotes.
			 */
			public static class Attribute {
				private Element _parent;
				private String _name = "";
				private String _value = "";

				public Attribute(Element parent, String name, String value) {
					super();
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

				public void setName(String name) {
					_name = name;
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
		}
	}

	/**
	 * Frame clock in milliseconds; call reset once, then updatePre before each frame's work and
	 * updatePost after it. Fields are volatile so threads reading the getters see the latest
	 * values.
	 */
	public static class Timer {
		/**
		 * Frames counted in the last completed window of at least one second; it reads 1 until the
		 * first window ends.
		 */
		private volatile int _fps = 1;
		private volatile int _frames = 0;
		private volatile long _dt = 0;
		/**
		 * Target frame length in milliseconds; zero or less turns off sleeping in updatePost.
		 */
		private volatile long _fixedStep = 0;
		private volatile long _timerStart = 0;
		private volatile long _timerCurrent = 0;
		private volatile long _timerLastStamp = 0;
		private volatile long _timerBeforeUpdateStamp = 0;

		public void reset() {
			_fps = 1;
			_frames = 0;
			_dt = 0;
			// Without reset, _timerCurrent starts at zero, so the first updatePost would report
			// the whole wall-clock time as its delta.
			_timerStart = System.currentTimeMillis();
			_timerCurrent = _timerStart;
			_timerLastStamp = _timerCurrent;
			_timerBeforeUpdateStamp = _timerCurrent;
		}

		/**
		 * Stamps the start of the frame's work, which updatePost subtracts when sizing the
		 * fixed-step sleep.
		 */
		public void updatePre() {
			_timerBeforeUpdateStamp = System.currentTimeMillis();
		}

		/**
		 * Delta is the time since the previous updatePost. Frames are counted until at least 1000
		 * ms have passed since the window start; that count then becomes the FPS, so with a frame
		 * every 16 ms the window closes at frame 63.
		 */
		public void updatePost() {
			long last = _timerCurrent;
			_timerCurrent = System.currentTimeMillis();
			_dt = _timerCurrent - last;
			++_frames;
			if((_timerCurrent - _timerLastStamp) >= 1000) {
				_timerLastStamp = _timerCurrent;
				_fps = _frames;
				_frames = 0;
			}
			if(_fixedStep > 0) {
				// Time spent since updatePre; the sleep pads the frame out to the fixed step. With
				// a step of 16 and 10 ms of work it sleeps 6; 20 ms of work gives a negative value
				// and no sleep.
				long before = _timerCurrent - _timerBeforeUpdateStamp;
				long toSleep = _fixedStep - (before > 0 ? before : 0);
				// An interrupt only cuts the sleep short; it is swallowed and the frame ends
				// early.
				try {
					if(toSleep > 0) {
						Thread.sleep(toSleep);
					}
				} catch(InterruptedException e) {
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
		 * Frames counted so far in the current window, not since reset.
		 */
		public int getFrames() {
			return _frames;
		}
	}

	/**
	 * Owns a 16-float array in the column-major layout used by android.opengl.Matrix; the
	 * transform methods update it in place.
	 */
	public static class Matrix {
		private float[] _mat = new float[16];

		public Matrix() {
			identity();
		}

		/**
		 * Copies the values so the caller's array stays separate; any length other than 16 yields
		 * the identity instead.
		 */
		public Matrix(float[] matrix) {
			if(matrix.length == 16) {
				for(int i = 0; i < 16; i++) {
					_mat[i] = matrix[i];
				}
			} else {
				identity();
			}
		}

		public Matrix(Matrix from) {
			this(from.getArray());
		}

		/**
		 * Returns lhs times rhs as a new matrix, leaving both inputs unchanged; applied to a
		 * vector, rhs acts first.
		 */
		public static Matrix multiply(Matrix lhs, Matrix rhs) {
			float[] result = new float[16];
			android.opengl.Matrix.multiplyMM(result, 0, lhs.getArray(), 0, rhs.getArray(), 0);
			return new Matrix(result);
		}

		/**
		 * Returns the live array, so writing to it changes this matrix; Matrix(Matrix) goes
		 * through the copying constructor to avoid sharing.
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

		/**
		 * Each angle is in degrees and multiplied onto the current matrix: the z argument turns
		 * about the X axis, y about the Y axis and x about the Z axis. Because each call
		 * post-multiplies, a vertex is turned about Z first, then Y, then X.
		 */
		public void rotate(float x, float y, float z) {
			android.opengl.Matrix.rotateM(_mat, 0, z, 1, 0, 0);
			android.opengl.Matrix.rotateM(_mat, 0, y, 0, 1, 0);
			android.opengl.Matrix.rotateM(_mat, 0, x, 0, 0, 1);
		}

		public void scale(float x, float y, float z) {
			android.opengl.Matrix.scaleM(_mat, 0, x, y, z);
		}

		/**
		 * The inverse is built in a separate array and copied back, so the source is never
		 * overwritten while being read.
		 */
		public void invert() {
			float[] result = new float[16];
			android.opengl.Matrix.invertM(result, 0, _mat, 0);
			for(int i = 0; i < 16; i++) {
				_mat[i] = result[i];
			}
		}

		/**
		 * vec must hold at least four values, such as x, y, z and w; the result is a new array.
		 */
		public float[] multiplyVec4(float[] vec) {
			float[] result = new float[4];
			android.opengl.Matrix.multiplyMV(result, 0, _mat, 0, vec, 0);
			return result;
		}

		/**
		 * A separate array is needed because writing the transpose in place would overwrite
		 * entries still to be read.
		 */
		public void transpose() {
			float[] result = new float[16];
			android.opengl.Matrix.transposeM(result, 0, _mat, 0);
			for(int i = 0; i < 16; i++) {
				_mat[i] = result[i];
			}
		}

		/**
		 * frustum, ortho and lookAt replace the whole matrix instead of combining with it.
		 */
		public void frustum(float left, float right, float bottom, float top, float near, float far) {
			android.opengl.Matrix.frustumM(_mat, 0, left, right, bottom, top, near, far);
		}

		public void ortho(float left, float right, float bottom, float top, float near, float far) {
			android.opengl.Matrix.orthoM(_mat, 0, left, right, bottom, top, near, far);
		}

		/**
		 * Builds a symmetric projection from a vertical field of view in degrees; halving it and
		 * converting to radians gives the fovy * PI / 360 term. For fovy 90, aspect 2, znear 1 and
		 * zfar 3: top is 1, y is 1, x is 0.5, a is -2 and b is -3. Entry 11 set to -1 copies -z
		 * into w in this column-major layout.
		 */
		public void perspective(float fovy, float aspect, float znear, float zfar) {
			float top = znear * (float)Math.tan(fovy * Math.PI / 360);
			float bottom = -top;
			// horizontal scale is the vertical one divided by the aspect ratio
			float x = 2 * znear / (top - bottom) / aspect;
			float y = 2 * znear / (top - bottom);
			float a = -(zfar + znear) / (zfar - znear);
			float b = -2 * (zfar * znear) / (zfar - znear);
			_mat[0] = x;
			_mat[1] = 0;
			_mat[2] = 0;
			_mat[3] = 0;
			_mat[4] = 0;
			_mat[5] = y;
			_mat[6] = 0;
			_mat[7] = 0;
			_mat[8] = 0;
			_mat[9] = 0;
			_mat[10] = a;
			_mat[11] = -1;
			_mat[12] = 0;
			_mat[13] = 0;
			_mat[14] = b;
			_mat[15] = 0;
		}

		public void lookAt(float eyeX, float eyeY, float eyeZ,
				float centerX, float centerY, float centerZ,
				float upX, float upY, float upZ) {
			android.opengl.Matrix.setLookAtM(_mat, 0, eyeX, eyeY, eyeZ,
				centerX, centerY, centerZ, upX, upY, upZ);
		}
	}

	/**
	 * Collects sender, command and data triples from any thread and hands them to the delegate in
	 * arrival order when run is called.
	 */
	public static class CommandQueue {
		private LinkedList<Data> _queue = new LinkedList<Data>();
		private Delegate _delegate;

		private class Data {
			public Object sender;
			public String command;
			public Object data;

			public Data(final Object sender, final String command, final Object data) {
				super();
				this.sender = sender;
				this.command = command;
				this.data = data;
			}
		}

		public interface Delegate {
			public abstract void onCommand(Object sender, String command, Object data);
		}

		/**
		 * Drains the whole queue under the lock, so producers block until it finishes; commands
		 * queued by the delegate on this thread are handled in the same call because the lock is
		 * reentrant. With no delegate set, drained commands are dropped.
		 */
		public void run() {
			synchronized(this) {
				while(!_queue.isEmpty()) {
					Data data = _queue.remove();
					if(_delegate != null) {
						_delegate.onCommand(data.sender, data.command, data.data);
					}
				}
			}
		}

		public void queueCommand(Object sender, String command, Object data) {
			// A command with a null sender is silently ignored and never reaches the delegate.
			if(sender == null) {
				return;
			}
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
	 * Runs queued tasks in FIFO order on the thread that calls run, holding the lock meanwhile; a
	 * task that throws stops the drain and leaves the rest queued for the next run.
	 */
	public static class RunnableQueue {
		private LinkedList<Runnable> _queue = new LinkedList<Runnable>();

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

	public static class MathHelper {
		/**
		 * Maps a point in view pixels to the -1..1 range with Y flipped: on a 200 by 100 view,
		 * (50, 25) becomes (-0.5, 0.5). A zero-sized view makes the float division give infinity
		 * or NaN.
		 */
		public static float[] convertLocationUiToScreen(View view, float x, float y) {
			float w = view.getWidth();
			float h = view.getHeight();
			return new float[]{((x / w) * 2) - 1, ((y / h) * -2) + 1};
		}

		public static float vecLength(float x, float y, float z) {
			return (float)Math.sqrt((x * x) + (y * y) + (z * z));
		}

		/**
		 * A zero-length vector returns (0, 0, 0) instead of dividing by zero.
		 */
		public static float[] vecNormalize(float x, float y, float z) {
			float v = vecLength(x, y, z);
			return new float[]{v > 0 ? (x / v) : 0, v > 0 ? (y / v) : 0, v > 0 ? (z / v) : 0};
		}

		/**
		 * Angle in radians from the positive X axis, in -PI..PI; (0, 1) gives PI/2.
		 */
		public static float vecDirectionXY(float x, float y) {
			return (float)Math.atan2(y, x);
		}

		public static float vecDot(float x1, float y1, float z1, float x2, float y2, float z2) {
			return (x1 * x2) + (y1 * y2) + (z1 * z2);
		}
	}

	/**
	 * Both helpers post their work with runOnUiThread, so they may be called from any thread; when
	 * no activity is passed the stored default is used, and with neither they do nothing.
	 */
	public static class Message {
		/**
		 * Static reference shared by all callers; setDefaultActivity(null) clears it.
		 */
		private static Activity _defaultActivity = null;

		public static void setDefaultActivity(Activity activity) {
			_defaultActivity = activity;
		}

		public static Activity getDefaultActivity() {
			return _defaultActivity;
		}

		public static void toast(final Activity activity, final String text, final int duration) {
			final Activity act = activity != null ? activity : _defaultActivity;
			if(act == null) {
				return;
			}
			act.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(act, text, duration).show();
				}
			});
		}

		public static void alert(final Activity activity, final String title, final String message, final String buttonName,
				final DialogInterface.OnClickListener listener) {
			final Activity act = activity != null ? activity : _defaultActivity;
			if(act == null) {
				return;
			}
			act.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog dlg = new AlertDialog.Builder(act).create();
					dlg.setTitle(title);
					dlg.setMessage(message);
					// Only a positive button is added; a null listener still lets that button
					// dismiss the dialog.
					dlg.setButton(DialogInterface.BUTTON_POSITIVE, buttonName, listener);
					dlg.show();
				}
			});
		}
	}

	public static class Debug {
		public static void alertThrowable(final Activity activity, final Throwable t) {
			Message.alert(activity, "Error", getThrowableString(t), "ok", null);
		}

		/**
		 * Produces the throwable's toString, its message, then one line per frame numbered from
		 * zero, such as *{0}: followed by the frame text.
		 */
		public static String getThrowableString(final Throwable t) {
			String str = "";
			int n = 0;
			for(StackTraceElement e : t.getStackTrace()) {
				str+= "\n" + "*{" + Integer.toString(n++) + "}: " + e.toString();
			}
			return t.toString() + "\n\n" + t.getMessage() + "\n\n" + "Stack:" + str;
		}
	}

	public static class Resource {
		public static enum Source {
			NONE, RAW, ASSET
		}

		private static HashMap<String,Integer> _ids = new HashMap<String,Integer>();
		private Source _from = Source.NONE;
		private InputStream _stream;
		private String _lastError;

		/**
		 * Looks up an id from a name such as raw/font, prefixed with the package name into
		 * package:type/name form. Results, including 0 for names not found, are cached in a map
		 * shared by all instances, so repeat calls skip getIdentifier.
		 */
		public static int getId(Context context, String name) {
			if(context == null || name == null)
				return 0;

			String id = context.getPackageName() + ":" + name;
			if(_ids.containsKey(id))
				return _ids.get(id);
			else
			{
				int result = context.getResources().getIdentifier(id, null, null);
				_ids.put(id, result);
				return result;
			}
		}

		/**
		 * Although an instance method, it empties the static cache used by every caller of getId.
		 */
		public void clearIDs() {
			_ids.clear();
		}

		/**
		 * Opens the named asset; on failure the stream stays null, the source stays NONE and the
		 * error text is kept in _lastError.
		 */
		public Resource(Context context, String asset) {
			try {
				_stream = context.getResources().getAssets().open(asset);
				// Marking the start lets getContentString reset and read from the beginning again.
				if(_stream.markSupported())
					_stream.mark(_stream.available());
			} catch(Exception e) {
				_lastError = Debug.getThrowableString(e);
			}
			if(_stream != null)
				_from = Source.ASSET;
		}

		public Resource(Context context, int raw) {
			try {
				_stream = context.getResources().openRawResource(raw);
				if(_stream.markSupported())
					_stream.mark(_stream.available());
			} catch(Exception e) {
				_lastError = Debug.getThrowableString(e);
			}
			if(_stream != null)
				_from = Source.RAW;
		}

		@Override
		protected void finalize() throws Throwable {
			release();
			super.finalize();
		}

		/**
		 * Closes and forgets the stream; afterwards getContentString returns an empty string and
		 * getSourceType reports NONE.
		 */
		public void release() {
			if(_stream != null) {
				try {
					_stream.close();
				} catch(Exception e) {
					_lastError = Debug.getThrowableString(e);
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
		 * Rewinds to the mark and reads everything: the \A delimiter matches only at input start,
		 * so next() returns the whole rest as one token. A stream without mark support, or an
		 * empty one, throws here and yields an empty string with the error stored.
		 */
		public String getContentString(String encoding) {
			if(_stream == null) {
				return "";
			}
			try {
				_stream.reset();
				return new Scanner(_stream, encoding).useDelimiter("\\A").next();
			} catch(Exception e) {
				_lastError = Debug.getThrowableString(e);
			}
			return "";
		}
	}

	/**
	 * Holds font metrics, page files and per-character rectangles read either from key=value text
	 * lines or from an Xml tree; each parse releases earlier data first.
	 */
	public static class FontMap {
		public class Info {
			public String face;
			public int size = 0;
			public boolean bold = false;
			public boolean italic = false;
			public String charset;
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
			 * Reads attributes of the given element itself through the empty path. All fields
			 * share one try, so the first missing or non-numeric attribute ends reading: if size
			 * is absent, face is set and every later field keeps its default. A null element
			 * throws at once and leaves all defaults.
			 */
			protected Info(Xml.Element element) {
				try {
					face = element.getValue("","face");
					size = Integer.parseInt(element.getValue("","size"));
					bold = Integer.parseInt(element.getValue("","bold")) > 0;
					italic = Integer.parseInt(element.getValue("","italic")) > 0;
					charset = element.getValue("","charset");
					unicode = Integer.parseInt(element.getValue("","unicode")) > 0;
					stretchH = Integer.parseInt(element.getValue("","stretchH"));
					smooth = Integer.parseInt(element.getValue("","smooth")) > 0;
					aa = Integer.parseInt(element.getValue("","aa")) > 0;
					String[] splits = element.getValue("","padding").split(",");
					// Padding is listed as up,right,down,left. For example, "1,2,3,4" gives
					// top 1, right 2, bottom 3, left 4.
					paddingTop = Integer.parseInt(splits[0]);
					paddingBottom = Integer.parseInt(splits[2]);
					paddingLeft = Integer.parseInt(splits[3]);
					paddingRight = Integer.parseInt(splits[1]);
					splits = element.getValue("","spacing").split(",");
					spacingHor = Integer.parseInt(splits[0]);
					spacingVert = Integer.parseInt(splits[1]);
					outline = Integer.parseInt(element.getValue("","outline")) > 0;
				} catch(Exception e) {
				}
			}

			/**
			 * Token 0 is the line's tag and is skipped. Each key is parsed in its own try, so one
			 * bad value such as size=abc leaves only that field at its default. Unknown keys are
			 * ignored, and a repeated key overwrites the earlier value.
			 */
			protected Info(String[] tokens) {
				String[] splits;
				String key, value;
				for(int i = 1; i < tokens.length; i++) {
					splits = tokens[i].split("=");
					if(splits.length >= 2) {
						key = splits[0];
						value = splits[1];
						try {
							if(key.equals("face"))
								this.face = value;
							else if(key.equals("size"))
								this.size = Integer.parseInt(value);
							else if(key.equals("bold"))
								this.bold = Integer.parseInt(value) > 0;
							else if(key.equals("italic"))
								this.italic = Integer.parseInt(value) > 0;
							else if(key.equals("charset"))
								this.charset = value;
							else if(key.equals("unicode"))
								this.unicode = Integer.parseInt(value) > 0;
							else if(key.equals("stretchH"))
								this.stretchH = Integer.parseInt(value);
							else if(key.equals("smooth"))
								this.smooth = Integer.parseInt(value) > 0;
							else if(key.equals("aa"))
								this.aa = Integer.parseInt(value) > 0;
							else if(key.equals("padding")) {
								// A value with fewer than four parts throws partway, so fields
								// read before the missing part are set and the rest keep their
								// values.
								splits = value.split(",");
								this.paddingTop = Integer.parseInt(splits[0]);
								this.paddingBottom = Integer.parseInt(splits[2]);
								this.paddingLeft = Integer.parseInt(splits[3]);
								this.paddingRight = Integer.parseInt(splits[1]);
							} else if(key.equals("spacing")) {
								splits = value.split(",");
								this.spacingHor = Integer.parseInt(splits[0]);
								this.spacingVert = Integer.parseInt(splits[1]);
							} else if(key.equals("outline"))
								this.outline = Integer.parseInt(value) > 0;
						} catch(Exception e) {
						}
					}
				}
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
			 * Same single-try reading as Info: the first failing attribute leaves it and all later
			 * fields at their defaults.
			 */
			protected Common(Xml.Element element) {
				try {
					lineHeight = Integer.parseInt(element.getValue("","lineHeight"));
					base = Integer.parseInt(element.getValue("","base"));
					scaleW = Integer.parseInt(element.getValue("","scaleW"));
					scaleH = Integer.parseInt(element.getValue("","scaleH"));
					pages = Integer.parseInt(element.getValue("","pages"));
					packed = Integer.parseInt(element.getValue("","packed")) > 0;
					alphaChnl = Integer.parseInt(element.getValue("","alphaChnl"));
					redChnl = Integer.parseInt(element.getValue("","redChnl"));
					greenChnl = Integer.parseInt(element.getValue("","greenChnl"));
					blueChnl = Integer.parseInt(element.getValue("","blueChnl"));
				} catch(Exception e) {
				}
			}

			protected Common(String[] tokens) {
				String[] splits;
				String key, value;
				for(int i = 1; i < tokens.length; i++) {
					splits = tokens[i].split("=");
					if(splits.length >= 2) {
						key = splits[0];
						value = splits[1];
						try {
							if(key.equals("lineHeight"))
								this.lineHeight = Integer.parseInt(value);
							else if(key.equals("base"))
								this.base = Integer.parseInt(value);
							else if(key.equals("scaleW"))
								this.scaleW = Integer.parseInt(value);
							else if(key.equals("scaleH"))
								this.scaleH = Integer.parseInt(value);
							else if(key.equals("pages"))
								this.pages = Integer.parseInt(value);
							else if(key.equals("packed"))
								this.packed = Integer.parseInt(value) > 0;
							else if(key.equals("alphaChnl"))
								this.alphaChnl = Integer.parseInt(value);
							else if(key.equals("redChnl"))
								this.redChnl = Integer.parseInt(value);
							else if(key.equals("greenChnl"))
								this.greenChnl = Integer.parseInt(value);
							else if(key.equals("blueChnl"))
								this.blueChnl = Integer.parseInt(value);
						} catch(Exception e) {
						}
					}
				}
			}
		}

		public class Page {
			/**
			 * -1 marks a page with no valid id; both parse methods skip such pages.
			 */
			public int id = -1;
			public String file;

			protected Page(Xml.Element element) {
				try {
					id = Integer.parseInt(element.getValue("","id"));
					file = element.getValue("","file");
				} catch(Exception e) {
				}
			}

			protected Page(String[] tokens) {
				String[] splits;
				String key, value;
				for(int i = 1; i < tokens.length; i++) {
					splits = tokens[i].split("=");
					if(splits.length >= 2) {
						key = splits[0];
						value = splits[1];
						try {
							if(key.equals("id"))
								this.id = Integer.parseInt(value);
							else if(key.equals("file"))
								this.file = value;
						} catch(Exception e) {
						}
					}
				}
			}
		}

		public class Char {
			/**
			 * Defaults to -1 so a char record without a readable id is never stored.
			 */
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

			protected Char(Xml.Element element) {
				try {
					id = Integer.parseInt(element.getValue("","id"));
					x = Integer.parseInt(element.getValue("","x"));
					y = Integer.parseInt(element.getValue("","y"));
					width = Integer.parseInt(element.getValue("","width"));
					height = Integer.parseInt(element.getValue("","height"));
					xoffset = Integer.parseInt(element.getValue("","xoffset"));
					yoffset = Integer.parseInt(element.getValue("","yoffset"));
					xadvance = Integer.parseInt(element.getValue("","xadvance"));
					page = Integer.parseInt(element.getValue("","page"));
					chnl = Integer.parseInt(element.getValue("","chnl"));
				} catch(Exception e) {
				}
			}

			protected Char(String[] tokens) {
				String[] splits;
				String key, value;
				for(int i = 1; i < tokens.length; i++) {
					splits = tokens[i].split("=");
					if(splits.length >= 2) {
						key = splits[0];
						value = splits[1];
						try {
							if(key.equals("id"))
								this.id = Integer.parseInt(value);
							else if(key.equals("x"))
								this.x = Integer.parseInt(value);
							else if(key.equals("y"))
								this.y = Integer.parseInt(value);
							else if(key.equals("width"))
								this.width = Integer.parseInt(value);
							else if(key.equals("height"))
								this.height = Integer.parseInt(value);
							else if(key.equals("xoffset"))
								this.xoffset = Integer.parseInt(value);
							else if(key.equals("yoffset"))
								this.yoffset = Integer.parseInt(value);
							else if(key.equals("xadvance"))
								this.xadvance = Integer.parseInt(value);
							else if(key.equals("page"))
								this.page = Integer.parseInt(value);
							else if(key.equals("chnl"))
								this.chnl = Integer.parseInt(value);
						} catch(Exception e) {
						}
					}
				}
			}
		}

		private Info _info;
		private Common _common;
		private HashMap<Integer,Page> _pages = new HashMap<Integer,Page>();
		/**
		 * Keyed by page id and by character code; a duplicate id replaces the earlier entry.
		 */
		private HashMap<Integer,Char> _chars = new HashMap<Integer,Char>();

		/**
		 * Text form: one record per line, the first token naming its type. Later info or common
		 * lines replace earlier ones, and other tags are skipped; a chars line, for example, is
		 * ignored since only char matches.
		 */
		public void parse(String string) {
			release();

			String[] lines = string.split("\n");
			String[] tokens;
			// bare words, a key with its double-quoted value, or double-quoted strings
			Pattern regex = Pattern.compile("[^\\s\"']+(\"[^\"]*\")?|\"([^\"]*)\"");
			Matcher matcher;
			ArrayList<String> toks;

			for(String line : lines) {
				matcher = regex.matcher(line);
				toks = new ArrayList<String>();
				while(matcher.find())
					toks.add(matcher.group().replace("\"", ""));
				// Lines holding only a tag are skipped. Each later token must read key=value, and
				// a quoted value loses its quotes, so face="Arial Bold" reads Arial Bold. A token
				// such as charset="" with nothing after the sign splits into one part and is
				// ignored, and a=b=c keeps only b.
				if(toks.size() > 1) {
					tokens = toks.toArray(new String[toks.size()]);
					String token = tokens[0];
					if(token.equals("info"))
						_info = new Info(tokens);
					else if(token.equals("common"))
						_common = new Common(tokens);
					else if(token.equals("page")) {
						Page page = new Page(tokens);
						if(page.id >= 0)
							_pages.put(Integer.valueOf(page.id), page);
					} else if(token.equals("char")) {
						Char chr = new Char(tokens);
						if(chr.id >= 0)
							_chars.put(Integer.valueOf(chr.id), chr);
					}
				}
			}
		}

		/**
		 * Expects a font document element holding info, common, pages and chars children; each
		 * child of pages or chars is read as one entry, and those without a valid id are skipped.
		 * A missing info or common element still yields an object with default values.
		 */
		public void parse(Xml xml) {
			release();

			_info = new Info(xml.get("font/info"));
			_common = new Common(xml.get("font/common"));

			XeUtils.Xml.Element elm;
			elm = xml.get("font/pages");
			if(elm != null) {
				for(XeUtils.Xml.Element e : elm.getElements()) {
					Page page = new Page(e);
					if(page.id >= 0)
						_pages.put(page.id, page);
				}
			}

			elm = xml.get("font/chars");
			if(elm != null) {
				for(XeUtils.Xml.Element e : elm.getElements()) {
					Char chr = new Char(e);
					if(chr.id >= 0)
						_chars.put(chr.id, chr);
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

		/**
		 * Null when no page has this id.
		 */
		public Page getPage(int id) {
			return _pages.containsKey(id) ? _pages.get(id) : null;
		}

		/**
		 * Null, not an empty array, when nothing is loaded; HashMap values come back in no set
		 * order.
		 */
		public Page[] getPages() {
			return _pages.isEmpty() ? null : _pages.values().toArray(new Page[_pages.size()]);
		}

		public Char getChar(int charCode) {
			return _chars.containsKey(charCode) ? _chars.get(Integer.valueOf(charCode)) : null;
		}

		public Char[] getChars() {
			return _chars.isEmpty() ? null : _chars.values().toArray(new Char[_chars.size()]);
		}
	}

	public static class Containers {
		/**
		 * Rounds capacity up to the next multiple of add above the current size: size 10 with add
		 * 4 gives (2 + 1) * 4 = 12. An add of zero throws ArithmeticException, and ensureCapacity
		 * never shrinks the list.
		 */
		public static void reserveIfNeeded(ArrayList<?> arr, int add) {
			int capacity = (arr.size() / add + 1) * add;
			arr.ensureCapacity(capacity);
		}
	}
}
