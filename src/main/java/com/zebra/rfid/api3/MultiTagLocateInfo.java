package com.zebra.rfid.api3;

// What a multi-tag locate adds to a read of a listed tag
public class MultiTagLocateInfo
{
	/**
	 * The limit's text from the item list, for example "-45".
	 */
	private String m_sRssiValueLimit;

	public String getRssiValueLimit() {return m_sRssiValueLimit;}
	public void setRssiValueLimit(String rssiValueLimit) {m_sRssiValueLimit = rssiValueLimit;}
}
