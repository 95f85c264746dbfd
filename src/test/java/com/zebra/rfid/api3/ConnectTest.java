/*
 * Tests connecting, refused and silent endpoints, password errors, reconnecting, adopting a
 * reader-initiated socket and TLS. Each test runs against its own ReaderStandIn or socket on the
 * local host. Robolectric runs the tests so that Android classes such as ParcelFileDescriptor work
 * on the JVM. Servers listen on port 0 to get a free port. The @After step turns secure mode off,
 * because the flag is static and would otherwise carry into the next test.
 */
package com.zebra.rfid.api3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import reader.ReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest
{
	static final String HOST = "127.0.0.1";

	static ReaderStandIn startReader(int port, String password, boolean secure) throws Exception {
		ReaderStandIn standIn = new ReaderStandIn(port, password, secure);
		standIn.start();
		return standIn;
	}

	/**
	 * Returns the result of the failure that connect is expected to throw, and fails the test if
	 * connect succeeds.
	 */
	static RFIDResults connectFailure(RFIDReader reader) {
		try {
			reader.connect();
		} catch (OperationFailureException e) {
			return e.getResults();
		}
		throw new AssertionError("connect did not fail");
	}

	@After
	public void plainMode() {
		API3TransportWrapper.SecureConnection(false);
	}

	@Test
	public void threeArgumentConstructorFillsDefaults() {
		RFIDReader reader = new RFIDReader("host", 0, 0);
		// A port of 0 and a timeout of 0 are expected to take the defaults, with transport FX,
		// while the five-argument form keeps port 0.
		assertEquals(5084, reader.getPort());
		assertEquals(RFIDReader.DEFAULT_LLRP_TXN_RSP_TIMEOUT, reader.getTimeout());
		assertEquals("FX", reader.getTransport());
		assertEquals(0, new RFIDReader("host", 0, 0, "FX", "FX").getPort());
	}

	@Test
	public void connectReadsReaderAndDisconnects() throws Exception {
		ReaderStandIn standIn = startReader(0, null, false);
		RFIDReader reader = new RFIDReader(HOST, standIn.getPort(), 2000);
		reader.connect();
		assertTrue(reader.isConnected());
		assertTrue(reader.isCapabilitiesReceived());
		assertTrue(reader.ReaderCapabilities.isUTCClockSupported());
		assertEquals("ReaderStandIn 1.0", reader.versionInfo().getVersion());
		try {
			// A second connect while connected must fail with ERROR_CONNECTION_NOT_IDLE.
			reader.connect();
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("ERROR_CONNECTION_NOT_IDLE"));
		}
		reader.disconnect();
		assertFalse(reader.isConnected());
		try {
			// After disconnect, the reader's parts count as disposed.
			reader.versionInfo();
			fail();
		} catch (InvalidUsageException e) {
			assertTrue(e.getMessage().contains("ERROR_DISPOSEDOBJECTACCESS"));
		}
		standIn.close();
	}

	@Test
	public void failedConnectionsLeaveReaderIdle() throws Exception {
		ServerSocket free = new ServerSocket(0);
		// Closing the socket leaves a port with nothing listening, so the dial is refused and
		// API3Wrapper.Connect reports RFID_COMM_OPEN_ERROR.
		free.close();
		RFIDReader reader = new RFIDReader(HOST, free.getLocalPort(), 2000);
		assertEquals(RFIDResults.RFID_COMM_OPEN_ERROR, connectFailure(reader));
		assertFalse(reader.isConnected());
		assertEquals(RfidConnectionState.CONNECTION_IDLE, reader.Events.getRfidConnectionState());

		RFIDReader accepting = new RFIDReader();
		try {
			// Descriptor 0 is expected to be refused as RFID_INVALID_SOCKET, leaving the reader
			// idle.
			accepting.AcceptConnection(0);
			fail();
		} catch (OperationFailureException e) {
			assertEquals(RFIDResults.RFID_INVALID_SOCKET, e.getResults());
		}
		assertEquals(RfidConnectionState.CONNECTION_IDLE, accepting.Events.getRfidConnectionState());

		try {
			// A reader that never connected has nothing to reconnect.
			new RFIDReader(HOST, free.getLocalPort(), 2000).reconnect();
			fail();
		} catch (InvalidUsageException e) {
			assertTrue(e.getMessage().contains("ERROR_RECONNECTION_STATE_IDLE"));
		}
	}

	@Test
	public void wrongPasswordStaysConnected() throws Exception {
		ReaderStandIn standIn = startReader(0, "secret", false);
		RFIDReader reader = new RFIDReader(HOST, standIn.getPort(), 2000);
		reader.setPassword("wrong");
		// Open keeps the connection on a password error, so the reader stays connected but has no
		// capabilities until PostConnectReaderUpdate runs.
		assertEquals(RFIDResults.RFID_CONNECTION_PASSWORD_ERROR, connectFailure(reader));
		assertTrue(reader.isConnected());
		assertFalse(reader.isCapabilitiesReceived());
		reader.PostConnectReaderUpdate();
		assertTrue(reader.isCapabilitiesReceived());
		reader.disconnect();
		standIn.close();
	}

	@Test
	public void silentReaderIsTriedOnceMore() throws Exception {
		ServerSocket silent = new ServerSocket(0);
		// The socket listens, but nothing reads or answers, so CONNECT times out after 300 ms as
		// RFID_API_COMMAND_TIMEOUT.
		RFIDReader reader = new RFIDReader(HOST, silent.getLocalPort(), 300, "FX", "FX");
		assertEquals(RFIDResults.RFID_API_COMMAND_TIMEOUT, connectFailure(reader));
		silent.setSoTimeout(500);
		// Each attempt waits in the accept backlog, so exactly two accepts succeed, one for the
		// first try and one for the retry, and a third must time out after 500 ms.
		silent.accept();
		silent.accept();
		try {
			silent.accept();
			fail("more than two attempts");
		} catch (SocketTimeoutException e) {
		}
		silent.close();
	}

	@Test
	public void reconnectReachesRestartedReader() throws Exception {
		ReaderStandIn standIn = startReader(0, null, false);
		int port = standIn.getPort();
		RFIDReader reader = new RFIDReader(HOST, port, 2000);
		reader.connect();
		standIn.close();
		try {
			reader.versionInfo().getVersion();
			fail();
		} catch (OperationFailureException e) {
			// With the server gone, the request's write or read fails and comes back as
			// RFID_COMM_NO_CONNECTION.
			assertEquals(RFIDResults.RFID_COMM_NO_CONNECTION, e.getResults());
		}
		ReaderStandIn restarted = startReader(port, null, false);
		// The new version value shows that the answer comes from the restarted server over the new
		// channel.
		restarted.settings.put("version", "restarted");
		reader.reconnect();
		assertEquals("restarted", reader.versionInfo().getVersion());
		reader.disconnect();
		restarted.close();
	}

	@Test
	public void acceptConnectionAdoptsReaderInitiatedSocket() throws Exception {
		ReaderStandIn standIn = new ReaderStandIn(0, null, false);
		ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress(HOST, 0));
		standIn.dialOut(HOST, server.socket().getLocalPort());
		SocketChannel accepted = server.accept();
		// getFDVal is a non-public method of the JDK's socket channel class that gives the int
		// descriptor, which AcceptConnection hands to ParcelFileDescriptor.
		Method fd = accepted.getClass().getDeclaredMethod("getFDVal");
		fd.setAccessible(true);
		RFIDReader reader = new RFIDReader();
		reader.AcceptConnection((Integer) fd.invoke(accepted));
		assertTrue(reader.isConnected());
		assertEquals("ReaderStandIn 1.0", reader.versionInfo().getVersion());
		reader.disconnect();
		server.close();
	}

	@Test
	public void secureConnectionAndSwitchMode() throws Exception {
		File store = new File("target/reader-tls.p12");
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
				store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "reader", "-keyalg", "RSA",
				"-dname", "CN=localhost").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// The same keystore serves as the JVM's default key store and trust store, so the client
		// trusts the server's self-signed certificate; these properties must be set before the JVM
		// first builds its default TLS context.
		for (String kind : new String[] { "keyStore", "trustStore" }) {
			System.setProperty("javax.net.ssl." + kind, store.getPath());
			System.setProperty("javax.net.ssl." + kind + "Password", "changeit");
		}
		ReaderStandIn secure = startReader(0, null, true);
		RFIDReader reader = new RFIDReader(HOST, secure.getPort(), 2000);
		reader.secureConnection(true);
		reader.connect();
		assertEquals("ReaderStandIn 1.0", reader.versionInfo().getVersion());
		reader.disconnect();

		ReaderStandIn plain = startReader(0, null, false);
		reader.setPort(plain.getPort());
		// switchMode flips the static secure flag back off, so the plain server is reached without
		// TLS.
		reader.switchMode();
		reader.connect();
		assertTrue(reader.isConnected());
		reader.disconnect();
		secure.close();
		plain.close();
	}
}
