/* Stand-in for the host agent's API (not part of the toolkit): the licence service */
package com.valbevan.fusionreactor.capi.license;

public interface ILicense {
  String getLicenseKey();
}
