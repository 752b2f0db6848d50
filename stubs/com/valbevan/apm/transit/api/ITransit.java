/* Stand-in for the host agent's transaction API (not part of the toolkit): the transaction tracker */
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface ITransit {
  BaseTransaction getActiveMasterTransaction(Thread thread);
}
