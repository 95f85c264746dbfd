package com.zebra.rfid.api3;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class IRFIDLogger extends Logger
{
	/**
	 * This map is guarded only by the synchronized getLogger.
	 */
	private static final Map<String, IRFIDLogger> m_Loggers = new HashMap<String, IRFIDLogger>();

	private IRFIDLogger(String name) {
		// It is not registered with the LogManager, so Logger.getLogger(name) gives a different
		// logger.
		super(name, null);
	}

	// One logger a name
	public static synchronized IRFIDLogger getLogger(String name) {
		return m_Loggers.computeIfAbsent(name, IRFIDLogger::new);
	}

	// Records stop going to the parent handlers, so the reader's own handlers keep them
	public void setRFIDReader() {
		setUseParentHandlers(false);
	}
}
