package com.zebra.rfid.api3;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// The reader's connection state and the app's event listeners
public class Events
{
	int m_hReaderHandle;
	String m_sHostName;
	boolean m_IsUTCClockSupported;

	private RfidConnectionState m_ConnectionState = RfidConnectionState.CONNECTION_IDLE;
	/**
	 * Copy-on-write lets listeners be added while the notifier thread iterates the list.
	 */
	private final List<RfidEventsListener> m_Listeners = new CopyOnWriteArrayList<RfidEventsListener>();
	private ExecutorService m_Notifier;	// the thread that runs the listeners

	Events(Actions actions) {
		actions.MultiTagLocate.setEventsObj(this);
	}

	public RfidConnectionState getRfidConnectionState() {return m_ConnectionState;}
	void setRfidConnectionState(RfidConnectionState state) {m_ConnectionState = state;}

	public void addEventsListener(RfidEventsListener listener) {
		m_Listeners.add(listener);
	}

	// Runs every listener's eventReadNotify on the notifier thread, never the caller's
	synchronized void notifyReadEventSchedule() {
		// Before init or after dispose there is no notifier, and the read event is dropped.
		if (m_Notifier != null) {
			// A single thread runs notifications in order, one at a time.
			m_Notifier.execute(() -> {
				for (RfidEventsListener listener : m_Listeners)
					listener.eventReadNotify();
			});
		}
	}

	synchronized void init(NativeLibParams nativeLibParams) {
		if (m_Notifier == null)
			m_Notifier = Executors.newSingleThreadExecutor();
	}

	// Starts the notifier again if it is gone; returns whether it runs
	synchronized boolean setRfidReConnectionStateEvents() {
		init(null);
		// dispose sets the notifier to null, so init makes a new one here.
		return !m_Notifier.isShutdown();
	}

	synchronized void dispose() {
		if (m_Notifier != null)
			m_Notifier.shutdownNow();
		m_Notifier = null;
		m_Listeners.clear();
	}
}
