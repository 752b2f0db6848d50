/* Stand-in for the host agent's API (not part of the toolkit): the host logger service */
package com.valbevan.fusionreactor.capi.log;

import java.io.File;
import java.util.logging.Level;

public interface IFusionLoggerService {
  void log(String aLogPrefix, boolean aLog, Level level, String aMessage, Throwable t, String appName, Long timestamp);

  void log(String aLogPrefix, boolean aLog, Level level, String aMessage, Throwable t);

  void log(String aLogPrefix, Level level, String aMessage, Throwable t);

  void log(Level level, String aMessage, Throwable t);

  void log(String aLogPrefix, Level level, String aMessage);

  void log(Level level, String aMessage);

  void log(String aLogPrefix, String aMessage);

  void log(String aMessage);

  void log(String aLogPrefix, Throwable t);

  void log(Throwable t);

  void log(Level level, Throwable t);

  void setLevel(String logPrefix, Level level);

  boolean isLoggable(String aLogPrefix, Level level);

  Object getSystemMutex();

  void initLogging(boolean merge);

  boolean useNewLoggers();

  void rotateLogPath();

  void truncateLogFile(String level);

  void shutdown();

  void getLogTail(String logKey, StringBuffer buffer, boolean reverse);

  boolean endsNumeric(File file);

  void logFromSource(String logKey, String msgType, String text, String logName);

  void logFromSource(String logKey, String msgType, String text, String logName, String serialization, Long revision);

  File getLogfile(String logKey);

  boolean deleteLog(String logKey);

  String toLogQuotedString(String string);

  String toLogString(String string);

  String toLogString(Integer val);

  String toLogString(Long val);
}
