package com.zebra.rfid.api3;

public class TagAccess
{
	/**
	 * It stays 0 until set, and no connection is ever stored under handle 0.
	 */
	int m_hReaderHandle;
	boolean m_IsUTCClockSupported;
	public OperationSequence OperationSequence = new OperationSequence();
	public NXP NXP = new NXP();
	public Impinj Impinj = new Impinj();

	void init(NativeLibParams nativeLibParams) {
		// no tag access runs through this library, so there is nothing to set up
	}

	public static class OperationSequence
	{
		int m_hReaderHandle;

		void init() {
			// a sequence starts empty, so there is nothing to set up
		}
	}

	public static class NXP
	{
		int m_hReaderHandle;
	}

	public static class Impinj
	{
		int m_hReaderHandle;
	}
}
