package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

import com.valbevan.apm.transit.api.Context;

import java.util.Map;

/**
 * Default OSGI service interface definition for transaction context serialization.
 * <p>
 * The default service will do nothing.
 */
public interface ITransactionContextSerializer {
	/**
	 * Key of the service property that holds the context id, as returned by
	 * ITestSupport.getContextId.
	 */
	String SERVICE_PROPERTY_ID = "context_id";

	/**
	 * Exposes the context id of a serializer
	 */
	interface ITestSupport {
		String getContextId();
	}


	/**
	 * Serialize the context based on the passed options
	 *
	 * @param context the context to serialize
	 * @param options the set of options that apply to the context
	 * @return the serialized context
	 */
	Map<String, Object> serialize(final Context context, final Map<String, String> options);
}
