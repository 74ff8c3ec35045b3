// Remplace le journal des services centraux (programme externe), sur java.util.logging.
package com.normetec.prismcentral;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

	private static final Logger logger = Logger.getLogger("prism");

	public static void debug(String message) {
		logger.fine(message);
	}

	public static void error(String message, Throwable t) {
		logger.log(Level.SEVERE, message, t);
	}
}
