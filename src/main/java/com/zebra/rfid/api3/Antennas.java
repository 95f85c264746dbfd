/*
 * Reads and writes the session and the transmit power index of each antenna through API3Wrapper,
 * then checks the antenna number and the result. Each public method makes its reader call first,
 * because the result is an argument of check. An out-of-range antenna is therefore refused only
 * after its request has gone out.
 */
package com.zebra.rfid.api3;

// Settings of the reader's antennas, numbered 1 to count
public class Antennas
{
	private final int m_hReaderHandle;
	private final int m_nCount;

	Antennas(int hReaderHandle, int count) {
		m_hReaderHandle = hReaderHandle;
		m_nCount = count;
	}

	public SingulationControl getSingulationControl(int antennaID) throws InvalidUsageException {
		SingulationControl control = new SingulationControl();
		check(antennaID, "GetSingulationControl", API3Wrapper.GetSingulationControl(m_hReaderHandle, antennaID, control));
		return control;
	}

	public void setSingulationControl(int antennaID, SingulationControl control) throws InvalidUsageException {
		check(antennaID, "SetSingulationControl", API3Wrapper.SetSingulationControl(m_hReaderHandle, antennaID, control));
	}

	public AntennaRfConfig getAntennaRfConfig(int antennaID) throws InvalidUsageException {
		AntennaRfConfig config = new AntennaRfConfig();
		check(antennaID, "GetAntennaRfConfig", API3Wrapper.GetAntennaRfConfig(m_hReaderHandle, antennaID, config));
		return config;
	}

	public void setAntennaRfConfig(int antennaID, AntennaRfConfig config) throws InvalidUsageException {
		check(antennaID, "SetAntennaRfConfig", API3Wrapper.SetAntennaRfConfig(m_hReaderHandle, antennaID, config));
	}

	// An antenna outside 1..count is refused; a reader failure is thrown
	private void check(int antennaID, String function, RFIDResults results) throws InvalidUsageException {
		// With a count of 4, antennas 0 and 5 are refused and 1 to 4 pass; the range error is
		// thrown before any reader failure.
		if (antennaID < 1 || antennaID > m_nCount)
			throw new InvalidUsageException(function + " : ", "RFID_API_PARAM_OUT_OF_RANGE");
		if (results != RFIDResults.RFID_API_SUCCESS)
			ProcessErrorCode.ThrowException(m_hReaderHandle, function, results, false);
	}

	public static class SingulationControl
	{
		/**
		 * Null until it is set or filled by a successful get.
		 */
		private SESSION m_Session;

		public SESSION getSession() {return m_Session;}
		public void setSession(SESSION session) {m_Session = session;}
	}

	public static class AntennaRfConfig
	{
		private int m_nTransmitPowerIndex;

		public int getTransmitPowerIndex() {return m_nTransmitPowerIndex;}
		public void setTransmitPowerIndex(int transmitPowerIndex) {m_nTransmitPowerIndex = transmitPowerIndex;}
	}
}
