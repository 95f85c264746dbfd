/*
 * States of a reader connection; Events starts at CONNECTION_IDLE.
 */
package com.zebra.rfid.api3;

public enum RfidConnectionState
{
	CONNECTION_IDLE,
	CONNECTED,
	READER_INITIATED_DISCONNECTION,
	CONNECTION_LOST
}
