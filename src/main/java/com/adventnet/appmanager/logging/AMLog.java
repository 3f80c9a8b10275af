/*
 * Routes debug messages to a java.util.logging logger at the FINE level.
 */
package com.adventnet.appmanager.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AMLog {

	private static final Logger LOGGER = Logger.getLogger(AMLog.class.getName());

	public static void debug(String message) {
		LOGGER.log(Level.FINE, message);
	}
}
