/*
 * Reads a properties resource from the bundle that maps output names to transaction property
 * paths, then pulls those properties from a BaseTransaction into a map. The constructor loads the
 * resource once into a cache shared by all instances, so later extractors for the same resource
 * reuse it. extract looks up each path, secure or plain, and keeps simple values as they are while
 * turning others into strings.
 */
package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.osgi.obfuscator.ObfuscatorHook;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import ognl.Ognl;
import ognl.OgnlContext;
import ognl.OgnlException;

import org.osgi.framework.BundleContext;

public abstract class ATransactionPropertyExtractor {
	/**
	 * A static cache keyed by resource path and shared across every subclass and instance. A
	 * concurrency level of 1 sizes it for few concurrent writers.
	 */
	private static final Map<String, Properties> resources = new ConcurrentHashMap<String, Properties>(2, .75f, 1);
	protected final BaseTransaction txn;
	protected final BundleContext bundleContext;
	protected final String resource;
	private final IObfuscator obfuscator;

	public ATransactionPropertyExtractor(BaseTransaction txn, BundleContext bundleContext, String resource) {
		this.txn = txn;
		this.bundleContext = bundleContext;
		this.resource = resource;
		obfuscator = ObfuscatorHook.getObfuscator();
		loadProps(resource);
	}

	private void loadProps(String resource) {
		if (!resources.containsKey(resource)) {
			final Properties props = new Properties();
			try {
				final URL propsUrl = bundleContext.getBundle().getResource(resource);
				try {
					final InputStream in = propsUrl.openStream();
					try {
						props.load(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} finally {
				// The put in finally caches the Properties even when loading failed. A resource
				// that cannot be read stays cached as empty and is never retried, and extract then
				// yields an empty map.
				resources.put(resource, props);
			}
		}
	}


	public Map<String, Object> extract(boolean secure) {
		final Map<String, Object> map = new LinkedHashMap<String, Object>();
		final Properties props = resources.get(resource);
		// Properties is a Hashtable, so the entries come in hash order, not in file order. The
		// output map's key order follows that iteration.
		for (Map.Entry<Object, Object> entry : props.entrySet()) {
			final String name = (String) entry.getKey();
			final String prop = (String) entry.getValue();
			Object val;
			if (secure) {
				val = txn.getSecurePropertyUnsafe(prop);
			} else {
				val = txn.getPropertyUnsafe(prop);
			}

			// Nulls, strings, numbers and booleans are stored as they are. Any other value is
			// turned into its toString form so the map holds only simple values.
			if (val == null || val instanceof String || val instanceof Number || val instanceof Boolean) {
				map.put(name, val);
			} else {
				map.put(name, val.toString());
			}
		}
		return map;
	}

	/**
	 * Parses the expression and creates a fresh OgnlContext on every call, so no state carries
	 * over between evaluations.
	 */
	public static Object ognl(final String exp, final Object target) throws OgnlException {
		final Object expr = Ognl.parseExpression(exp);
		final OgnlContext ctx = new OgnlContext();
		return Ognl.getValue(expr, ctx, target);
	}
}
