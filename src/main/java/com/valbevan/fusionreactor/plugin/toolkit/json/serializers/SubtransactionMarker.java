package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.List;

/**
 * Marks the transactions past a limit with the internal property "dp.culled", which the serializer
 * service skips.
 */
public class SubtransactionMarker {
	static final String CULLED = "dp.culled";

	/**
	 * In each transaction's tree the first limit descendants, depth-first in child order, are kept
	 * and the rest marked; a transaction that lost descendants records how many under
	 * CULLED_TRANASCTION_COUNT. With cullMasters the transactions after the first limit of the list
	 * are marked too.
	 *
	 * @return how many transactions were marked
	 */
	public long mark(List<BaseTransaction> transactions, int limit, boolean cullMasters) {
		long marked = 0;
		for (int i = 0; i < transactions.size(); i++) {
			final BaseTransaction transaction = transactions.get(i);
			if (cullMasters && i >= limit) {
				transaction.setInternalProperty(CULLED, Boolean.TRUE);
				marked++;
			}
			final long culled = markDescendants(transaction, limit, new int[1]);
			if (culled > 0) {
				transaction.setInternalProperty(IStandardTransactionConstants.ITransactionProperties.CULLED_TRANASCTION_COUNT, culled);
				marked += culled;
			}
		}
		return marked;
	}

	private long markDescendants(BaseTransaction transaction, int limit, int[] kept) {
		long culled = 0;
		for (final BaseTransaction child : transaction.getDirectChildren()) {
			if (kept[0] < limit) {
				kept[0]++;
			} else {
				child.setInternalProperty(CULLED, Boolean.TRUE);
				culled++;
			}
			culled += markDescendants(child, limit, kept);
		}
		return culled;
	}
}
