package example;

import android.os.SystemClock;
import android.util.ArrayMap;

import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.TagData;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import reader.ReaderStandIn;

// An app's part: connect to a reader, locate two tags, watch one leave the field.
// Run with: mvn -q test -Dtest=LocateExample
@RunWith(RobolectricTestRunner.class)
public class LocateExample
{
	static void print(String step, TagData[] tags) {
		StringBuilder line = new StringBuilder(step);
		for (TagData tag : tags)
			line.append(' ').append(tag.getTagID()).append(" rssi ").append(tag.getPeakRSSI())
					.append(" limit ").append(tag.MultiTagLocateInfo.getRssiValueLimit()).append(';');
		System.out.println(line);
	}

	@Test
	public void locate() throws Exception {
		// Port 0 lets the system pick a free port, read back by getPort; with a null password any
		// CONNECT succeeds.
		ReaderStandIn standIn = new ReaderStandIn(0, null, false);
		standIn.field.put("E200A1", (short) -42);
		standIn.field.put("E200B2", (short) -57);
		standIn.field.put("E200C3", (short) -61);
		standIn.start();
		System.out.println("reader in the field: " + standIn.field.keySet());

		RFIDReader reader = new RFIDReader("127.0.0.1", standIn.getPort(), 0);
		reader.connect();
		System.out.println("connected, version " + reader.versionInfo().getVersion());

		ArrayMap<String, String> items = new ArrayMap<String, String>();
		items.put("E200A1", "-50");
		items.put("E200B2", "-65");
		System.out.println("imported " + reader.Actions.MultiTagLocate.importItemList(items) + " tags");
		// The listener counts it down on the first read event; the await below waits at most 10
		// seconds.
		CountDownLatch event = new CountDownLatch(1);
		reader.Events.addEventsListener(() -> {
			System.out.println("read event");
			event.countDown();
		});

		reader.Actions.MultiTagLocate.perform();
		System.out.println("locate running");
		print("read:", reader.Actions.getReadTags(10));

		standIn.field.remove("E200B2");
		System.out.println("E200B2 leaves the field; 11 s pass");
		// The 6000 and 5000 ms sleeps add up to the 11 seconds printed.
		SystemClock.sleep(6000);
		reader.Actions.getReadTags(10);
		SystemClock.sleep(5000);
		event.await(10, TimeUnit.SECONDS);
		print("read:", reader.Actions.getReadTags(10));

		reader.Actions.MultiTagLocate.stop();
		System.out.println("locate stopped");
		reader.disconnect();
		System.out.println("disconnected");
		standIn.close();
	}
}
