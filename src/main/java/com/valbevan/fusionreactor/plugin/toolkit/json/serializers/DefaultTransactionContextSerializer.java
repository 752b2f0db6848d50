/*
 * Implements the context serializer by returning null for any context and options, so callers
 * receive no serialized map.
 */
package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

import com.valbevan.apm.transit.api.Context;

import java.util.Map;

public class DefaultTransactionContextSerializer implements ITransactionContextSerializer {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Object> serialize(Context context, Map<String, String> options) {
		return null;
	}
}
