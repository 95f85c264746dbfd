/*
 * Tests the multi-tag locate against a ReaderStandIn on the local host. It covers the rules of the
 * item list, what the locate sets on the reader while it runs, which reads getReadTags gives and
 * how a tag that stops being read ages. It also checks that stop, disconnect and a refused start
 * put the reader's settings back.
 */
package com.zebra.rfid.api3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.util.ArrayMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import reader.ReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class MultiTagLocateTest
{
	static ArrayMap<String, String> list(String... idAndLimit) {
		ArrayMap<String, String> list = new ArrayMap<String, String>();
		// Takes the ID and the limit in pairs; an odd count runs past the end of the array.
		for (int i = 0; i < idAndLimit.length; i += 2)
			list.put(idAndLimit[i], idAndLimit[i + 1]);
		return list;
	}

	static Map<String, TagData> byID(TagData[] tags) {
		Map<String, TagData> byID = new HashMap<String, TagData>();
		for (TagData tag : tags)
			byID.put(tag.getTagID(), tag);
		return byID;
	}

	/**
	 * The settings expected on the reader outside a locate: session S2 on antenna 1, no tag fields
	 * and beeper 0.
	 */
	static void assertSettingsRestored(ReaderStandIn standIn) {
		assertEquals("SESSION_S2", standIn.settings.get("session.1"));
		assertEquals("-", standIn.settings.get("fields"));
		assertEquals("0", standIn.settings.get("beeper"));
	}

	@Test
	public void itemListRules() {
		MultiTagLocate locate = new RFIDReader().Actions.MultiTagLocate;
		ArrayMap<String, String> tooMany = new ArrayMap<String, String>();
		// One item more than MAX_LIST_ITEM_NO allows, so the import is refused and no list is
		// kept.
		for (int i = 0; i <= MultiTagLocate.MAX_LIST_ITEM_NO; i++)
			tooMany.put("T" + i, "-50");
		assertEquals(-1, locate.importItemList(tooMany));
		assertNull(locate.getItemList());
		assertEquals(-1, locate.deleteItem("T1"));

		assertEquals(2, locate.importItemList(list("A", "-40", "B", "-60")));
		// While a list is held, a second import is refused.
		assertEquals(-1, locate.importItemList(list("C", "-40")));
		assertEquals(-1, locate.addItem("C", "-70"));
		assertEquals(0, locate.deleteItem("A"));
		assertEquals(-1, locate.deleteItem("A"));
		assertEquals(0, locate.addItem("A", "-99"));
		assertEquals("-40", locate.getItemList().get("A"));
		assertEquals(0, locate.clearItems());
		assertTrue(locate.getItemList().isEmpty());
		// After a purge, a new import is accepted and returns its item count.
		assertEquals(0, locate.purgeItemList());
		assertEquals(1, locate.importItemList(list("C", "-40")));
	}

	@Test
	public void locateFiltersAgesAndRestores() throws Exception {
		ReaderStandIn standIn = ConnectTest.startReader(0, null, false);
		standIn.field.put("A", (short) -40);
		standIn.field.put("B", (short) -55);
		// C is in the field but not in the list, so its reads must be left out.
		standIn.field.put("C", (short) -60);
		RFIDReader reader = new RFIDReader(ConnectTest.HOST, standIn.getPort(), 2000);
		reader.connect();
		MultiTagLocate locate = reader.Actions.MultiTagLocate;
		locate.importItemList(list("A", "-45", "B", "-50"));
		CountDownLatch event = new CountDownLatch(1);
		reader.Events.addEventsListener(event::countDown);

		locate.perform();
		// During the locate, the reader is expected to use session S0, report peak RSSI and have
		// the beeper set to 1.
		assertEquals("SESSION_S0", standIn.settings.get("session.1"));
		assertEquals("PEAK_RSSI", standIn.settings.get("fields"));
		assertEquals("1", standIn.settings.get("beeper"));
		Map<String, TagData> read = byID(reader.Actions.getReadTags(10));
		assertEquals(2, read.size());
		assertEquals(-40, read.get("A").getPeakRSSI());
		// Each listed read carries the limit it was imported with, kept as a string.
		assertEquals("-45", read.get("A").MultiTagLocateInfo.getRssiValueLimit());
		assertTrue(read.get("B").isContainsMultiTagLocateInfo());

		standIn.field.remove("B");
		SystemClock.sleep(6000);
		reader.Actions.getReadTags(10);
		SystemClock.sleep(5000);
		// B is no longer read, and after about 11 seconds with a read in between, the listener is
		// expected to be told on the notifier thread that reads are waiting.
		assertTrue(event.await(10, TimeUnit.SECONDS));
		read = byID(reader.Actions.getReadTags(10));
		// B is then given with peak RSSI 0, while A keeps its own reading.
		assertEquals(0, read.get("B").getPeakRSSI());
		assertEquals(-40, read.get("A").getPeakRSSI());

		locate.stop();
		assertFalse(locate.isMultiTagLocatePerforming());
		assertSettingsRestored(standIn);
		assertEquals("270", standIn.settings.get("power.1"));
		locate.stop();
		reader.disconnect();
		standIn.close();
	}

	@Test
	public void quietLocateKeepsPeakRssiAndStopsOnDisconnect() throws Exception {
		ReaderStandIn standIn = ConnectTest.startReader(0, null, false);
		standIn.settings.put("fields", "PEAK_RSSI");
		RFIDReader reader = new RFIDReader(ConnectTest.HOST, standIn.getPort(), 2000);
		reader.connect();
		MultiTagLocate locate = reader.Actions.MultiTagLocate;
		locate.importItemList(list("A", "-45"));
		locate.setBeeperVolume((short) 7);
		locate.perform();
		// A volume of 7 is expected to reach the reader as 3, and the preset PEAK_RSSI field
		// stays.
		assertEquals("3", standIn.settings.get("beeper"));
		assertEquals("PEAK_RSSI", standIn.settings.get("fields"));
		reader.disconnect();
		// Disconnect is expected to end the locate and put the beeper and session back.
		assertFalse(locate.isMultiTagLocatePerforming());
		assertEquals("0", standIn.settings.get("beeper"));
		assertEquals("SESSION_S2", standIn.settings.get("session.1"));
		standIn.close();
	}

	@Test
	public void refusedLocateRestoresSettings() throws Exception {
		ReaderStandIn standIn = ConnectTest.startReader(0, null, false);
		RFIDReader otherHost = new RFIDReader(ConnectTest.HOST, standIn.getPort(), 2000);
		otherHost.connect();
		// The other connection starts an inventory directly through API3Wrapper, and the locate's
		// own start is then expected to be refused with RFID_API_PARAM_ERROR.
		API3Wrapper.PerformInventory(otherHost.Actions.m_hReaderHandle, null, null, null);
		RFIDReader reader = new RFIDReader(ConnectTest.HOST, standIn.getPort(), 2000);
		reader.connect();
		MultiTagLocate locate = reader.Actions.MultiTagLocate;
		locate.importItemList(list("A", "-45"));
		try {
			locate.perform();
			fail();
		} catch (OperationFailureException e) {
			assertEquals(RFIDResults.RFID_API_PARAM_ERROR, e.getResults());
		}
		assertFalse(locate.isMultiTagLocatePerforming());
		// The refused start must still turn the locate off and restore the settings it changed.
		assertSettingsRestored(standIn);
		reader.disconnect();
		otherHost.disconnect();
		standIn.close();
	}
}
