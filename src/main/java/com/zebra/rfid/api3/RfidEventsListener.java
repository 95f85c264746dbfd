package com.zebra.rfid.api3;

// The app's listener for reader events
public interface RfidEventsListener
{
	// Tag reads are waiting in Actions.getReadTags
	void eventReadNotify();
}
