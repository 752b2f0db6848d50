/*
 * Static helpers that add a bracketed component tag to log messages and map java.util.logging
 * levels onto OSGi LogService levels. getLog fetches the LogService from a bundle context and
 * wraps it in a PrefixedLogService. The public prefix method returns a delegating
 * IFusionLoggerService that tags message text and forwards every other call unchanged. The class
 * is abstract and all of its members are static.
 */
package com.valbevan.fusionreactor.plugin.toolkit.osgi.log;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;

import java.io.File;
import java.util.logging.Level;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Utilities for dealing with {@link LogService}s.
 */
public abstract class LogTools {

    /**
     * Gets a {@link PrefixedLogService} from the given bundle context, or null
     * if the bundle context is null.
     *
     * @param context the context
     * @param prefix the prefix
     * @return the prefixed log service, or null if the context is null
     * @throws IllegalStateException if no {@link LogService} is available
     */
    public static LogService getLog(BundleContext context, String prefix) throws IllegalStateException {
        // A null context gives null rather than an exception; only a context without a LogService
        // registration throws.
        if (context != null) {
            final ServiceReference<?> logServiceReference = context.getServiceReference(LogService.class.getName());
            if (logServiceReference == null) {
                throw new IllegalStateException("LogService is not available.");
            }
            // getService records a use of the service on behalf of this bundle context.
            LogService logService = (LogService) context.getService(logServiceReference);
            return new PrefixedLogService(logService, prefix);
        }
        return null;
    }

    /** Converts a normal Java logging level to an OSGI logging level. */
    public static int javaLevelToOsgiLevel(final java.util.logging.Level level) {
        // Compares the numeric level values, so FINE (500) gives LOG_DEBUG, INFO (800) gives
        // LOG_INFO, WARNING (900) gives LOG_WARNING, SEVERE (1000) and above give LOG_ERROR, and a
        // custom 850 falls through to LOG_INFO. A null level throws NullPointerException.
        if (level.intValue() < Level.INFO.intValue()) {
            return LogService.LOG_DEBUG;
        }
        else if (level.intValue() == Level.INFO.intValue()) {
            return LogService.LOG_INFO;
        }
        else if (level.intValue() == Level.WARNING.intValue()) {
            return LogService.LOG_WARNING;
        }
        else if (level.intValue() >= Level.SEVERE.intValue()) {
            return LogService.LOG_ERROR;
        }
        // levels between the standard ones
        return LogService.LOG_INFO;
    }

    private static String prefix(final String prefix, final String original) {
        // prefix("jdbc", "opened") gives "[jdbc] opened", and a null component shows as "[null]".
        return "[" + prefix + "] " + original;
    }

    public static IFusionLoggerService prefix(final String component, final IFusionLoggerService ifls) {
        // Both captured values are used on every call, so a null ifls only fails when a method is
        // first called, not here.
        return new IFusionLoggerService() {

            public void log(String aLogPrefix, boolean aLog, Level level, String aMessage, Throwable t, String appName, Long timestamp) {
                // Only the message text is tagged; aLogPrefix and all the other arguments are
                // forwarded as given.
                ifls.log(aLogPrefix, aLog, level, LogTools.prefix(component, aMessage), t, appName, timestamp);
            }

            public void log(String aLogPrefix, boolean aLog, Level level, String aMessage, Throwable t) {
                ifls.log(aLogPrefix, aLog, level, LogTools.prefix(component, aMessage), t);
            }

            public void log(String aLogPrefix, Level level, String aMessage, Throwable t) {
                ifls.log(aLogPrefix, level, LogTools.prefix(component, aMessage), t);
            }

            public void log(Level level, String aMessage, Throwable t) {
                ifls.log(level, LogTools.prefix(component, aMessage), t);
            }

            public void log(String aLogPrefix, Level level, String aMessage) {
                ifls.log(aLogPrefix, level, LogTools.prefix(component, aMessage));
            }

            public void log(Level level, String aMessage) {
                ifls.log(level, LogTools.prefix(component, aMessage));
            }

            public void log(String aLogPrefix, String aMessage) {
                ifls.log(aLogPrefix, LogTools.prefix(component, aMessage));
            }

            public void log(String aMessage) {
                ifls.log(LogTools.prefix(component, aMessage));
            }

            public void log(String aLogPrefix, Throwable t) {
                // Overloads that take no message text, this one and the two below, forward
                // unchanged, so their output carries no component tag.
                ifls.log(aLogPrefix, t);
            }

            public void log(Throwable t) {
                ifls.log(t);
            }

            public void log(Level level, Throwable t)  {
                ifls.log(level, t);
            }

            public void setLevel(String logPrefix, Level level) {
                // Level, mutex, lifecycle and file operations act directly on the wrapped service.
                ifls.setLevel(logPrefix, level);
            }

            public boolean isLoggable(String aLogPrefix, Level level) {
                return ifls.isLoggable(aLogPrefix, level);
            }

            public Object getSystemMutex() {
                return ifls.getSystemMutex();
            }

            public void initLogging(boolean merge) {
                ifls.initLogging(merge);
            }

            public boolean useNewLoggers() {
                return ifls.useNewLoggers();
            }

            public void rotateLogPath() {
                ifls.rotateLogPath();
            }

            public void truncateLogFile(String level) {
                ifls.truncateLogFile(level);
            }

            public void shutdown() {
                // Shuts down the wrapped service itself, not just this wrapper.
                ifls.shutdown();
            }

            public void getLogTail(final String logKey, final StringBuffer buffer, final boolean reverse) {
                ifls.getLogTail(logKey, buffer, reverse);
            }

            public boolean endsNumeric(final File file) {
                return ifls.endsNumeric(file);
            }

            public void logFromSource(final String logKey, final String msgType, final String text, final String logName) {
                // Text logged from a source is forwarded untagged, unlike the log overloads above.
                ifls.logFromSource(logKey, msgType, text, logName);
            }

            public void logFromSource(final String logKey, final String msgType, final String text, final String logName, final String serialization, final Long revision) {
                ifls.logFromSource(logKey, msgType, text, logName, serialization, revision);
            }

            public File getLogfile(final String logKey) {
                return ifls.getLogfile(logKey);
            }

            public boolean deleteLog(final String logKey) {
                return ifls.deleteLog(logKey);
            }

            public String toLogQuotedString(final String string) {
                // The string formatting helpers delegate without adding the tag, so their results
                // match those of the wrapped service.
                return ifls.toLogQuotedString(string);
            }

            public String toLogString(final String string) {
                return ifls.toLogString(string);
            }

            public String toLogString(final Integer val) {
                return ifls.toLogString(val);
            }

            public String toLogString(final Long val) {
                return ifls.toLogString(val);
            }
        };
    }
}
