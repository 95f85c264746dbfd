/*
 * Holds one tag read: its ID, its peak RSSI (0 when the reader sent none) and what a multi-tag
 * locate adds to it.
 */
package com.zebra.rfid.api3;

// One tag read: its ID and peak RSSI
public class TagData
{
	private final String m_sTagID;
	short m_PeakRSSI;
	boolean m_bContainsMultiTagLocateInfo;
	public MultiTagLocateInfo MultiTagLocateInfo = new MultiTagLocateInfo();

	TagData(String tagID, short peakRSSI) {
		m_sTagID = tagID;
		m_PeakRSSI = peakRSSI;
	}

	public String getTagID() {return m_sTagID;}
	public short getPeakRSSI() {return m_PeakRSSI;}
	public boolean isContainsMultiTagLocateInfo() {return m_bContainsMultiTagLocateInfo;}
}
