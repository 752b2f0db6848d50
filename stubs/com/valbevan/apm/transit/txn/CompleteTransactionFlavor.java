/* Stand-in for the host agent's transaction API (not part of the toolkit): a flavour with its sub-flavour */
package com.valbevan.apm.transit.txn;

public class CompleteTransactionFlavor {
  private final String flavor;
  private final String subFlavor;

  public CompleteTransactionFlavor(String flavor, String subFlavor) {
    this.flavor = flavor;
    this.subFlavor = subFlavor;
  }

  public String getFlavor() {
    return flavor;
  }

  public String getSubFlavor() {
    return subFlavor;
  }
}
