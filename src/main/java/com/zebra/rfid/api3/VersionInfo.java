package com.zebra.rfid.api3;

public class VersionInfo
{
	int m_hReaderHandle;

	// Asks the reader for its version
	public String getVersion() {
		String[] version = new String[1];
		RFIDResults results = API3Wrapper.GetVersion(m_hReaderHandle, version);
		if (results != RFIDResults.RFID_API_SUCCESS)
			ProcessErrorCode.ThrowException(m_hReaderHandle, "GetVersion", results, false);
		// Null when the reader replied success without a value.
		return version[0];
	}

	void Dispose() {
		// the version is asked of the reader each time, so nothing is held
	}
}
