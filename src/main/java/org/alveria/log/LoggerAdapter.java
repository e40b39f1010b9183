package org.alveria.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger with printf-style debug messages (%d, %s, %b), written through slf4j.
 */
public class LoggerAdapter {

    private final Logger logger;

    private LoggerAdapter(Logger logger) {
        this.logger = logger;
    }

    public static LoggerAdapter getLogger(Class<?> clazz) {
        return new LoggerAdapter(LoggerFactory.getLogger(clazz));
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    /**
     * The message is formatted only when debug logging is on.
     */
    public void debug(String format, Object... args) {
        if (logger.isDebugEnabled()) {
            logger.debug(args.length == 0 ? format : String.format(format, args));
        }
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }
}
