package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.List;
import java.util.Map;

/**
 * OSGI service that turns transactions into maps, with a limit of -1 to turn culling off.
 */
public interface ITransactionSerializerService {
	List<Map<String, Object>> serialize(List<BaseTransaction> transactions, boolean recursively, int limit, Map<String, Object> serializerOptions) throws NullPointerException;

	Map<String, Object> serialize(BaseTransaction transaction, boolean recursively, int limit, Map<String, Object> serializerOptions) throws NullPointerException;
}
