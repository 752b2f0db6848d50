package com.valbevan.fusionreactor.host;

import com.valbevan.fusionreactor.plugin.toolkit.services.OSGIServiceFinder;

import java.util.Properties;

/**
 * The host the tests of one JVM share, started with a licence key in its settings.
 */
public final class HostFixture {
  public static final String LICENCE_KEY = "test-licence";
  private static StandInHost host;

  private HostFixture() {
  }

  public static synchronized StandInHost host() throws Exception {
    if (host == null) {
      Properties settings = new Properties();
      settings.setProperty(StandInHost.LICENSE_KEY_SETTING, LICENCE_KEY);
      host = StandInHost.start(settings);
    }
    return host;
  }

  /** A service from the host's registry, as a caller takes it. */
  public static <T> T service(Class<T> type) throws Exception {
    return OSGIServiceFinder.findServiceSafe(type, host().getBundleContext());
  }
}
