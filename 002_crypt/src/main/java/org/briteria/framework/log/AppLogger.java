package org.briteria.framework.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application log of a class, over slf4j.
 */
public class AppLogger {
	private final Logger logger;

	private AppLogger(Logger logger) {
		this.logger = logger;
	}

	public static AppLogger getInstance(Class<?> clazz) {
		return new AppLogger(LoggerFactory.getLogger(clazz));
	}

	public void error(String msg) {
		logger.error(msg);
	}
}
