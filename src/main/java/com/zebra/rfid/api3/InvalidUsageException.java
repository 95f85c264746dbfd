package com.zebra.rfid.api3;

// Thrown when the API is used in a way or state that it does not allow
public class InvalidUsageException extends Exception
{
	public InvalidUsageException(String function, String info) {
		// For example, "SetAntennaRfConfig : " and "RFID_API_PARAM_OUT_OF_RANGE" are joined as
		// given.
		super(function + info);
	}
}
