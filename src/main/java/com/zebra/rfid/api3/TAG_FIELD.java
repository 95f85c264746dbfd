package com.zebra.rfid.api3;

// Fields that the reader adds to each tag read
public enum TAG_FIELD
{
	/**
	 * This is sent and parsed by name, so renaming it changes the protocol.
	 */
	PEAK_RSSI
}
