/*
 * Loads assets on demand and caches each once, in one map keyed by the Integer resource id or the
 * String path. On a miss, get calls load, which builds an instance through the class's constructor
 * taking XeAssets and the key's type, parses the resource as XML and lets the asset read it. Only
 * successful loads enter the cache. release calls onUnloadAsset on each cached asset and then
 * clears the map.
 */
package com.AlreVan.XenonCoreDroid;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads assets of registered classes from raw resources (by id) or from the assets folder (by
 * path), once each. An asset that names another one asks the same owner, so both share one
 * instance.
 */
public class XeAssets {
	public static abstract class Asset {
		private XeAssets _owner;

		/**
		 * An asset made in code has no owner.
		 */
		public Asset() {
		}

		protected Asset(XeAssets owner, String path) {
			_owner = owner;
		}

		protected Asset(XeAssets owner, Integer id) {
			_owner = owner;
		}

		public XeAssets getOwner() {
			return _owner;
		}

		/**
		 * The xml is the resource parsed as XML (isValid() is false when it is not XML). The
		 * resource's stream is at its start.
		 */
		protected abstract boolean onLoadAsset(XeUtils.Xml xml, XeUtils.Resource resource);

		protected void onUnloadAsset() {
		}
	}

	private Context _context;
	private ArrayList<Class<?>> _classes = new ArrayList<Class<?>>();
	/**
	 * Ids and paths share this map; an Integer key never equals a String key, so the two kinds
	 * never collide.
	 */
	private HashMap<Object, Asset> _assets = new HashMap<Object, Asset>();

	public XeAssets(Context context) {
		_context = context;
	}

	public Context getContext() {
		return _context;
	}

	public void registerClass(Class<? extends Asset> c) {
		// Registering a class twice is ignored.
		if(!_classes.contains(c)) {
			_classes.add(c);
		}
	}

	/**
	 * Returns null for id 0, an unregistered class or a failed load, and caches nothing then.
	 */
	public Asset get(int id, Class<?> c) {
		if(id == 0) {
			return null;
		}
		// The int is boxed to an Integer, which matches the Integer key that load stores.
		Asset asset = _assets.get(id);
		if(asset == null) {
			asset = load(Integer.valueOf(id), c);
		}
		return asset;
	}

	public Asset get(String path, Class<?> c) {
		if(path == null) {
			return null;
		}
		Asset asset = _assets.get(path);
		if(asset == null) {
			asset = load(path, c);
		}
		return asset;
	}

	/**
	 * Every loaded asset frees what it holds, and the cache is emptied.
	 */
	public void release() {
		for(Asset asset : _assets.values()) {
			asset.onUnloadAsset();
		}
		_assets.clear();
	}

	private Asset load(Object key, Class<?> c) {
		if(!_classes.contains(c)) {
			return null;
		}
		Asset asset;
		try {
			// The key's class picks the constructor: an Integer key needs (XeAssets, Integer) and
			// a String key needs (XeAssets, String). A class without the matching one yields null.
			Constructor<?> constructor = c.getDeclaredConstructor(XeAssets.class, key.getClass());
			// Lets load call constructors that are protected, such as Asset's own.
			constructor.setAccessible(true);
			asset = (Asset)constructor.newInstance(this, key);
		} catch(Exception e) {
			return null;
		}
		// The SAX parser closes the stream it parses, so the XML is read from a resource of its
		// own and the asset gets a fresh one.
		XeUtils.Resource source = open(key);
		XeUtils.Xml xml = new XeUtils.Xml();
		// With no stream the xml is left unparsed, and the asset still gets its call.
		if(source.getStream() != null) {
			xml.parse(source.getStream());
		}
		source.release();
		XeUtils.Resource resource = open(key);
		// A resource that opens to nothing skips onLoadAsset and counts as a failed load.
		boolean loaded = resource.getSourceType() != XeUtils.Resource.Source.NONE
				&& asset.onLoadAsset(xml, resource);
		resource.release();
		if(!loaded) {
			return null;
		}
		// Stored only after onLoadAsset returns, so assets that it fetched through this owner are
		// already cached by then.
		_assets.put(key, asset);
		return asset;
	}

	private XeUtils.Resource open(Object key) {
		if(key instanceof Integer) {
			return new XeUtils.Resource(_context, ((Integer)key).intValue());
		}
		return new XeUtils.Resource(_context, (String)key);
	}
}
