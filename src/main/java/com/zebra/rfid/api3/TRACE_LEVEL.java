package com.zebra.rfid.api3;

import java.util.logging.Level;

public enum TRACE_LEVEL
{
	/**
	 * Level.OFF silences the shared logger completely.
	 */
	TRACE_LEVEL_OFF(Level.OFF);

	final Level m_Level;	// the java.util.logging level it stands for

	TRACE_LEVEL(Level level) {
		m_Level = level;
	}
}
