package com.zebra.rfid.api3;

/**
 * The init methods take this object but read nothing from it. Events.init is even passed null.
 */
class NativeLibParams
{
	private long m_hTagDataHandle;	// nothing here allocates tag data, so it stays 0

	long getTagDataHandle() {return m_hTagDataHandle;}
}
