/* Stand-in for the host agent's transaction API (not part of the toolkit): the states of a transaction */
package com.valbevan.apm.transit.api;

public enum ETransactionStatus {
  NASCENT, NORMAL, REJECTED, KILLED, SOFT_KILLED
}
