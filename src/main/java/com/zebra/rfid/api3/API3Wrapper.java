/*
 * Carries out each reader call as one request through API3ProtocolWrapper.Request, on a connection
 * looked up by its handle, and turns the reply's value into the caller's objects. Connect and
 * AcceptConnection get a channel from API3TransportWrapper, keep it under a new handle and send
 * CONNECT. Disconnect removes and closes the channel, and Reconnect puts a new channel under the
 * same handle. Apart from GetReaderCaps, the getters that parse a value fill their output only
 * when the reader reports success.
 */
package com.zebra.rfid.api3;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

// The reader calls, on connections kept by handle
class API3Wrapper
{
	/**
	 * A concurrent map, as readers connect and disconnect from any thread; each request still
	 * takes the connection's own lock in Request.
	 */
	static final Map<Integer, API3TransportWrapper.Connection> m_Connections = new ConcurrentHashMap<Integer, API3TransportWrapper.Connection>();
	/**
	 * The first handle is 1, and each Open takes the next number even when CONNECT then fails, so
	 * a handle is not given out twice until the counter wraps.
	 */
	private static final AtomicInteger m_nNextHandle = new AtomicInteger(1);
	private static String m_sProtocol;

	static void AssignMethods(String protocol, String transport) {
		m_sProtocol = protocol;
		API3TransportWrapper.AssignMethods(transport);
	}

	static RFIDResults Connect(int[] hHandle, String hostName, int port, int timeout, SecureConnectionInfo secureConnectionInfo,
			String protocol, String transport, String password) {
		try {
			// Any exception while dialing, such as a refused port or an unknown host, is reported
			// as RFID_COMM_OPEN_ERROR.
			return Open(hHandle, API3TransportWrapper.Open(hostName, port, timeout), password);
		} catch (Exception e) {
			return RFIDResults.RFID_COMM_OPEN_ERROR;
		}
	}

	// A reader-initiated connection that the app accepted
	static RFIDResults AcceptConnection(int[] hHandle, long hSocketDesc, int timeout, SecureConnectionInfo secureConnectionInfo) {
		return Open(hHandle, API3TransportWrapper.Adopt(hSocketDesc), null);
	}

	// Keeps the connection under a new handle unless the reader refuses CONNECT
	private static RFIDResults Open(int[] hHandle, API3TransportWrapper.Connection connection, String password) {
		int handle = m_nNextHandle.getAndIncrement();
		// The connection is registered before CONNECT is sent, since Request finds it only through
		// the map.
		m_Connections.put(handle, connection);
		RFIDResults results = SendConnect(handle, password);
		// A password error keeps the handle and the open connection, so the caller stays
		// connected; any other failure, such as a timeout, drops the handle and closes the
		// channel.
		if (results == RFIDResults.RFID_API_SUCCESS || results == RFIDResults.RFID_CONNECTION_PASSWORD_ERROR) {
			hHandle[0] = handle;
		} else {
			m_Connections.remove(handle);
			API3TransportWrapper.Close(connection);
		}
		return results;
	}

	private static RFIDResults SendConnect(int handle, String password) {
		return password == null ? API3ProtocolWrapper.Request(handle, null, "CONNECT")
				: API3ProtocolWrapper.Request(handle, null, "CONNECT", password);
	}

	static RFIDResults Disconnect(int hReaderHandle) {
		// DISCONNECT goes out while the handle is still mapped; the connection is then removed and
		// closed whatever the reader answers.
		RFIDResults results = API3ProtocolWrapper.Request(hReaderHandle, null, "DISCONNECT");
		API3TransportWrapper.Connection connection = m_Connections.remove(hReaderHandle);
		if (connection != null)
			API3TransportWrapper.Close(connection);
		return results;
	}

	// A new connection to the same host and port, under the same handle
	static RFIDResults Reconnect(int hReaderHandle, String password) {
		API3TransportWrapper.Connection old = m_Connections.get(hReaderHandle);
		if (old == null)
			return RFIDResults.RFID_COMM_NO_CONNECTION;
		API3TransportWrapper.Close(old);
		try {
			m_Connections.put(hReaderHandle, API3TransportWrapper.Open(old.m_sHost, old.m_nPort, old.m_nTimeout));
		} catch (Exception e) {
			return RFIDResults.RFID_COMM_OPEN_ERROR;
		}
		// Unlike Open, a refused CONNECT leaves the new channel mapped under the handle.
		return SendConnect(hReaderHandle, password);
	}

	static RFIDResults DeallocateTag(int hReaderHandle, long hTagData) {
		// tag data lives in Java objects, so there is nothing to free on the reader
		return m_Connections.containsKey(hReaderHandle) ? RFIDResults.RFID_API_SUCCESS : RFIDResults.RFID_COMM_NO_CONNECTION;
	}

	static RFIDResults GetReaderCaps(int hReaderHandle, ReaderCapabilities readerCapabilities) {
		String[] utc = new String[1];
		RFIDResults results = API3ProtocolWrapper.Request(hReaderHandle, utc, "GET", "utc");
		// parseBoolean gives true only for "true" in any letter case and false for a missing
		// value, so a failed request clears the flag.
		readerCapabilities.m_bUTCClockSupported = Boolean.parseBoolean(utc[0]);
		return results;
	}

	static RFIDResults GetVersion(int hReaderHandle, String[] version) {
		return API3ProtocolWrapper.Request(hReaderHandle, version, "GET", "version");
	}

	static RFIDResults GetTagStorageSettings(int hReaderHandle, TagStorageSettings tagStorageSettings) {
		String[] fields = new String[1];
		RFIDResults results = API3ProtocolWrapper.Request(hReaderHandle, fields, "GET", "fields");
		if (results == RFIDResults.RFID_API_SUCCESS) {
			// "-" stands for no fields, as SetTagStorageSettings writes it; "PEAK_RSSI" becomes
			// one field, and an unknown name makes valueOf throw IllegalArgumentException.
			String[] names = fields[0].equals("-") ? new String[0] : fields[0].split(",");
			TAG_FIELD[] tagFields = new TAG_FIELD[names.length];
			for (int i = 0; i < names.length; i++)
				tagFields[i] = TAG_FIELD.valueOf(names[i]);
			tagStorageSettings.setTagFields(tagFields);
		}
		return results;
	}

	static RFIDResults PurgeTags(int hReaderHandle) {
		return API3ProtocolWrapper.Request(hReaderHandle, null, "PURGE");
	}

	// Filters and triggers are not given by any caller here
	static RFIDResults PerformInventory(int hReaderHandle, Object preFilters, Object startTrigger, Object stopTrigger) {
		// Only START is sent; the filters and triggers do not reach the reader.
		return API3ProtocolWrapper.Request(hReaderHandle, null, "START");
	}

	static RFIDResults StopInventory(int hReaderHandle) {
		return API3ProtocolWrapper.Request(hReaderHandle, null, "STOP");
	}

	// Up to maxTags reads from the reader's buffer, each "id" or "id:rssi"; null when none
	static TagData[] GetReadTags(int hReaderHandle, int maxTags) {
		String[] reads = new String[1];
		// Returns null both on a failed request and on a reply with no value.
		if (API3ProtocolWrapper.Request(hReaderHandle, reads, "TAGS", maxTags) != RFIDResults.RFID_API_SUCCESS || reads[0] == null)
			return null;
		String[] words = reads[0].split(" ");
		TagData[] tags = new TagData[words.length];
		for (int i = 0; i < words.length; i++) {
			String[] read = words[i].split(":");
			// For example, "A:-40 C" gives A with RSSI -40 and C with 0; a word without a colon
			// has no RSSI, and a non-numeric RSSI makes parseShort throw.
			tags[i] = new TagData(read[0], read.length > 1 ? Short.parseShort(read[1]) : 0);
		}
		return tags;
	}

	static RFIDResults GetSingulationControl(int hReaderHandle, int antennaID, Antennas.SingulationControl control) {
		String[] session = new String[1];
		// Each setting is keyed by antenna, as in session.1 for antenna 1, and the reply must be a
		// SESSION name such as SESSION_S2.
		RFIDResults results = API3ProtocolWrapper.Request(hReaderHandle, session, "GET", "session." + antennaID);
		if (results == RFIDResults.RFID_API_SUCCESS)
			control.setSession(SESSION.valueOf(session[0]));
		return results;
	}

	static RFIDResults SetSingulationControl(int hReaderHandle, int antennaID, Antennas.SingulationControl control) {
		// The session goes out as its enum name, the form that GetSingulationControl parses back.
		return API3ProtocolWrapper.Request(hReaderHandle, null, "SET", "session." + antennaID, control.getSession());
	}

	static RFIDResults GetAntennaRfConfig(int hReaderHandle, int antennaID, Antennas.AntennaRfConfig config) {
		String[] power = new String[1];
		RFIDResults results = API3ProtocolWrapper.Request(hReaderHandle, power, "GET", "power." + antennaID);
		if (results == RFIDResults.RFID_API_SUCCESS)
			config.setTransmitPowerIndex(Integer.parseInt(power[0]));
		return results;
	}

	static RFIDResults SetAntennaRfConfig(int hReaderHandle, int antennaID, Antennas.AntennaRfConfig config) {
		return API3ProtocolWrapper.Request(hReaderHandle, null, "SET", "power." + antennaID, config.getTransmitPowerIndex());
	}

	static RFIDResults GetBeeperVolume(int hReaderHandle, int[] volume) {
		String[] beeper = new String[1];
		RFIDResults results = API3ProtocolWrapper.Request(hReaderHandle, beeper, "GET", "beeper");
		if (results == RFIDResults.RFID_API_SUCCESS)
			volume[0] = Integer.parseInt(beeper[0]);
		return results;
	}

	static RFIDResults SetBeeperVolume(int hReaderHandle, int volume) {
		return API3ProtocolWrapper.Request(hReaderHandle, null, "SET", "beeper", volume);
	}
}
