package com.zebra.rfid.api3;

// A listed tag that the locate has read, with the uptime of its last read
class ReadTagObjects
{
	TagData m_Tag;
	long m_lastReportTime;

	/**
	 * The fields are not final, so an entry can be updated in place.
	 */
	ReadTagObjects(TagData tag, long lastReportTime) {
		m_Tag = tag;
		m_lastReportTime = lastReportTime;
	}
}
