/* Stand-in for the host agent's transaction API (not part of the toolkit): the transaction tree walker */
package com.valbevan.apm.transit.txn;

/**
 * Visits a transaction, then its descendants depth-first in child order.
 */
public class TransactionTraverser {
  public interface TransactionVisitor<T extends BaseTransaction> {
    void visit(T transaction, Object argument);
  }

  @SuppressWarnings("unchecked")
  public <T extends BaseTransaction> void traverse(TransactionVisitor<T> visitor, T transaction, Object argument) {
    visitor.visit(transaction, argument);
    for (BaseTransaction child : transaction.getDirectChildren()) {
      traverse(visitor, (T) child, argument);
    }
  }
}
