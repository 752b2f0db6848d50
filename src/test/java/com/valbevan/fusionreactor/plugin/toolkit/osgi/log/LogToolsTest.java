/*
 * Tests LogTools against the shared host fixture, using recorder proxies in place of the services
 * that the wrapped loggers forward to. One test registers a recording LogService in the fixture's
 * bundle context and asks LogTools.getLog for a log named "db". It checks that each overload
 * reaches the recorder with "[db] " before the message and all other arguments unchanged, and that
 * a null context yields null. Another test pins the mapping from java.util.logging levels to OSGi
 * LogService levels. The last checks that LogTools.prefix adds "[jmx] " only to the message text
 * of the host logger, and passes Throwable-only calls and setLevel through untouched.
 */
package com.valbevan.fusionreactor.plugin.toolkit.osgi.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.host.HostFixture;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Constants;
import org.osgi.service.log.LogService;

class LogToolsTest {

  /** Records each call's arguments, as the host's logger would receive them. */
  @SuppressWarnings("unchecked")
  private static <T> T recorder(Class<T> type, List<List<Object>> calls) {
    return (T) Proxy.newProxyInstance(LogToolsTest.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      // Each call's argument array is appended as a list, so entries in the shared list keep the
      // order of invocation. A method with no arguments gets a null array from Proxy, which
      // Arrays.asList throws on, so only calls that take arguments can be recorded.
      calls.add(Arrays.asList(args));
      // A proxy handler may not return null for a primitive return type, because unboxing it
      // throws NullPointerException. Methods returning boolean, such as isLoggable, therefore
      // answer true, and every other method answers null.
      return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
    });
  }

  @Test
  void getLogPrefixesEveryMessageOfTheRegisteredLogService() throws Exception {
    List<List<Object>> calls = new ArrayList<List<Object>>();
    Hashtable<String, Object> ranking = new Hashtable<String, Object>();
    // OSGi returns the highest-ranked service when a single reference is looked up by class, so
    // ranking 100 puts the recorder ahead of any LogService registered at the default ranking of
    // 0.
    ranking.put(Constants.SERVICE_RANKING, 100);
    HostFixture.host().getBundleContext().registerService(LogService.class, recorder(LogService.class, calls), ranking);
    LogService log = LogTools.getLog(HostFixture.host().getBundleContext(), "db");
    Exception failure = new Exception("x");
    log.log(LogService.LOG_INFO, "started");
    log.log(LogService.LOG_ERROR, "failed", failure);
    // The overload taking a ServiceReference is called with null, and the expected entry shows
    // that the null reference reaches the recorder as is, with only the message prefixed.
    log.log(null, LogService.LOG_DEBUG, "detail");
    assertEquals(Arrays.asList(LogService.LOG_INFO, "[db] started"), calls.get(0));
    assertEquals(Arrays.asList(LogService.LOG_ERROR, "[db] failed", failure), calls.get(1));
    assertEquals(Arrays.asList(null, LogService.LOG_DEBUG, "[db] detail"), calls.get(2));
    // A null bundle context gives null rather than a log, so callers must check the result before
    // use.
    assertNull(LogTools.getLog(null, "db"));
  }

  @Test
  void javaLevelsMapToOsgiLevels() {
    assertEquals(LogService.LOG_DEBUG, LogTools.javaLevelToOsgiLevel(Level.FINE));
    assertEquals(LogService.LOG_DEBUG, LogTools.javaLevelToOsgiLevel(Level.CONFIG));
    assertEquals(LogService.LOG_INFO, LogTools.javaLevelToOsgiLevel(Level.INFO));
    assertEquals(LogService.LOG_WARNING, LogTools.javaLevelToOsgiLevel(Level.WARNING));
    assertEquals(LogService.LOG_ERROR, LogTools.javaLevelToOsgiLevel(Level.SEVERE));
    // OFF carries Integer.MAX_VALUE and maps to LOG_ERROR, like SEVERE.
    assertEquals(LogService.LOG_ERROR, LogTools.javaLevelToOsgiLevel(Level.OFF));
    // Level.parse("950") makes an unnamed level of value 950, which lies between WARNING (900) and
    // SEVERE (1000). The expected result is still LOG_INFO, not WARNING or ERROR, so values other
    // than the named levels are not placed by range.
    assertEquals(LogService.LOG_INFO, LogTools.javaLevelToOsgiLevel(Level.parse("950")));
  }

  @Test
  void prefixWrapsTheHostLoggerMessagesOnly() {
    List<List<Object>> calls = new ArrayList<List<Object>>();
    // The recorder is the wrapped host logger here, so each entry in calls is exactly what prefix
    // passes on.
    IFusionLoggerService logger = LogTools.prefix("jmx", recorder(IFusionLoggerService.class, calls));
    Throwable failure = new Throwable();
    // "HTTP" is the host logger's own log prefix and passes through unchanged; only the message
    // text gains "[jmx] ".
    logger.log("HTTP", Level.INFO, "request", failure);
    logger.log("plain");
    // log(Throwable) carries no message text, so the recorded call holds the same throwable and
    // nothing else.
    logger.log(failure);
    // setLevel takes a log prefix and a level, not a message, and is expected to arrive unchanged.
    logger.setLevel("HTTP", Level.FINE);
    assertEquals(Arrays.asList("HTTP", Level.INFO, "[jmx] request", failure), calls.get(0));
    assertEquals(Arrays.asList("[jmx] plain"), calls.get(1));
    assertEquals(Arrays.asList(failure), calls.get(2));
    assertEquals(Arrays.asList("HTTP", Level.FINE), calls.get(3));
  }
}
