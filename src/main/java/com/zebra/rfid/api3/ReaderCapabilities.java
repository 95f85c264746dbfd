/*
 * Holds what the reader reports about itself, for now only UTC clock support; getReaderCaps fills
 * it and throws a failure marked fatal.
 */
package com.zebra.rfid.api3;

public class ReaderCapabilities
{
	int m_hReaderHandle;
	boolean m_bUTCClockSupported;

	// Asks the reader for its capabilities
	void getReaderCaps() {
		RFIDResults results = API3Wrapper.GetReaderCaps(m_hReaderHandle, this);
		if (results != RFIDResults.RFID_API_SUCCESS)
			ProcessErrorCode.ThrowException(m_hReaderHandle, "GetReaderCaps", results, true);
	}

	public boolean isUTCClockSupported() {return m_bUTCClockSupported;}

	void dispose() {
		m_bUTCClockSupported = false;
	}
}
