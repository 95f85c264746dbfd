package com.zebra.rfid.api3;

// Thrown when the reader fails a call; unchecked, as it leaves calls that declare nothing
public class OperationFailureException extends RuntimeException
{
	private final RFIDResults m_Results;

	public OperationFailureException(RFIDResults results, String message) {
		super(message);
		// The result is kept so that callers can branch on the code instead of parsing the
		// message.
		m_Results = results;
	}

	public RFIDResults getResults() {return m_Results;}
}
