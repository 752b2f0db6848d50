package com.valbevan.fusionreactor.plugin.toolkit.osgi.log;

import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * A {@link LogService} that hands every call to the one it wraps with "[prefix] " in front of the
 * message.
 */
public class PrefixedLogService implements LogService {

    private final LogService log;
    private final String prefix;

    public PrefixedLogService(final LogService log, final String prefix) {
        this.log = log;
        this.prefix = "[" + prefix + "] ";
    }

    public void log(int level, String message) {
        log.log(level, prefix + message);
    }

    public void log(int level, String message, Throwable exception) {
        log.log(level, prefix + message, exception);
    }

    public void log(ServiceReference sr, int level, String message) {
        log.log(sr, level, prefix + message);
    }

    public void log(ServiceReference sr, int level, String message, Throwable exception) {
        log.log(sr, level, prefix + message, exception);
    }
}
