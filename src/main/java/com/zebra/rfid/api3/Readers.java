package com.zebra.rfid.api3;

/**
 * The lock is static, so only one connect or disconnect runs at a time across all readers.
 */
public class Readers
{
	// Lock shared by connect and disconnect of every reader
	static final Object syncObject = new Object();
}
