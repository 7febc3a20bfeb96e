package org.rentevo.fit.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The framework's log. Formats take {} placeholders; a trailing Throwable logs its stack trace.
 */
public class LogUtil {

    private static final Logger LOG = LoggerFactory.getLogger("org.rentevo.fit");

    public static void error(String format, Object... args) {
        LOG.error(format, args);
    }

    public static void debug(String format, Object... args) {
        LOG.debug(format, args);
    }

    public static void trace(String format, Object... args) {
        LOG.trace(format, args);
    }
}
