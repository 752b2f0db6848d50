/*
 * Stand-in for the host's commons-logging bridge (not part of the toolkit): the Log class that
 * HttpFetcherServiceImpl names for commons-logging. It prints warnings and errors, and drops the rest.
 */
package com.valbevan.fusionreactor.plugin.clw;

import org.apache.commons.logging.Log;

public class FRCommonsLoggingFactory implements Log {
  private final String name;

  public FRCommonsLoggingFactory(String name) {
    this.name = name;
  }

  private void print(String level, Object message, Throwable t) {
    System.out.println("[" + level + "] " + name + ": " + message);
    if (t != null) {
      t.printStackTrace(System.out);
    }
  }

  public boolean isDebugEnabled() {
    return false;
  }

  public boolean isErrorEnabled() {
    return true;
  }

  public boolean isFatalEnabled() {
    return true;
  }

  public boolean isInfoEnabled() {
    return false;
  }

  public boolean isTraceEnabled() {
    return false;
  }

  public boolean isWarnEnabled() {
    return true;
  }

  public void trace(Object message) {
  }

  public void trace(Object message, Throwable t) {
  }

  public void debug(Object message) {
  }

  public void debug(Object message, Throwable t) {
  }

  public void info(Object message) {
  }

  public void info(Object message, Throwable t) {
  }

  public void warn(Object message) {
    print("WARN", message, null);
  }

  public void warn(Object message, Throwable t) {
    print("WARN", message, t);
  }

  public void error(Object message) {
    print("ERROR", message, null);
  }

  public void error(Object message, Throwable t) {
    print("ERROR", message, t);
  }

  public void fatal(Object message) {
    print("FATAL", message, null);
  }

  public void fatal(Object message, Throwable t) {
    print("FATAL", message, t);
  }
}
