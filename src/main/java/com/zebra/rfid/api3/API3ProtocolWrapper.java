package com.zebra.rfid.api3;

import java.io.IOException;
import java.net.SocketTimeoutException;

// Requests to the reader: one line of words each way, the reply a result name and a value
class API3ProtocolWrapper
{
	// Sends the words on the handle's connection; the reply's value, if any, goes to value[0]
	static RFIDResults Request(int hReaderHandle, String[] value, Object... words) {
		API3TransportWrapper.Connection connection = API3Wrapper.m_Connections.get(hReaderHandle);
		if (connection == null)
			return RFIDResults.RFID_COMM_NO_CONNECTION;
		StringBuilder request = new StringBuilder();
		for (Object word : words)
			request.append(request.length() == 0 ? "" : " ").append(word);
		String[] reply;
		try {
			// The lock spans both the write and the read, so two threads on one handle cannot take
			// each other's reply. Replies are matched to requests only by order.
			synchronized (connection) {
				API3TransportWrapper.WriteLine(connection, request.toString());
				// The limit of 2 keeps any spaces inside the value. For example, "RFID_API_SUCCESS
				// A:-40 B" leaves "A:-40 B" in value[0].
				reply = API3TransportWrapper.ReadLine(connection).split(" ", 2);
			}
		} catch (SocketTimeoutException e) {
			return RFIDResults.RFID_API_COMMAND_TIMEOUT;
		} catch (IOException e) {
			return RFIDResults.RFID_COMM_NO_CONNECTION;
		}
		if (value != null && reply.length > 1)
			value[0] = reply[1];
		// A first word that is not an RFIDResults name makes valueOf throw
		// IllegalArgumentException.
		return RFIDResults.valueOf(reply[0]);
	}

	// The fields go as names joined by commas, "-" for none
	static RFIDResults SetTagStorageSettings(int hReaderHandle, TagStorageSettings tagStorageSettings) {
		StringBuilder fields = new StringBuilder();
		for (TAG_FIELD field : tagStorageSettings.getTagFields())
			fields.append(fields.length() == 0 ? "" : ",").append(field);
		// PEAK_RSSI alone sends "SET fields PEAK_RSSI"; an empty array sends "SET fields -".
		return Request(hReaderHandle, null, "SET", "fields", fields.length() == 0 ? "-" : fields);
	}
}
