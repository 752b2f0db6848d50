package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * OSGI service that serializes transactions of the flavors named by its "flavor" service property
 * (a String or a String[]).
 */
public interface ITransactionSerializer {
	Map<String, Object> serialize(final BaseTransaction txn, final Map<String, Object> options, final BundleContext context) throws SerializerException;
}
