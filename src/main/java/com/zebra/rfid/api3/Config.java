package com.zebra.rfid.api3;

public class Config
{
	int m_hReaderHandle;
	ReaderCapabilities m_ReaderCaps;

	public void setTraceLevel(TRACE_LEVEL traceLevel) {
		// LOGGER is a static field of RFIDReader, so the level applies to every reader.
		RFIDReader.LOGGER.setLevel(traceLevel.m_Level);
	}

	void init(NativeLibParams nativeLibParams) {
		// settings are asked of the reader when used, so nothing is loaded at connect
	}

	void dispose() {
		// The capabilities are dropped, so they must be read again after a new connect.
		m_ReaderCaps = null;
	}
}
