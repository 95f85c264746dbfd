package com.zebra.rfid.api3;

class ProcessErrorCode
{
	// Throws the failure of a reader call; fatal false tells that the reader stays connected
	static void ThrowException(int hReaderHandle, String function, RFIDResults results, boolean fatal) {
		// Handle 3 with GetVersion gives "GetVersion : RFID_COMM_NO_CONNECTION (reader 3, still
		// connected)".
		throw new OperationFailureException(results, function + " : " + results + " (reader " + hReaderHandle
				+ (fatal ? ")" : ", still connected)"));
	}
}
