/*
 * Opens connections to readers and moves text over them as UTF-8 lines, each ending in a newline.
 * Open dials a TCP socket, which is wrapped in TLS when the static secure flag is set, and Adopt
 * wraps a descriptor that is already connected. Both return a Connection, which WriteLine,
 * ReadLine and Close then use. The secure flag is read only in Open, so changing it affects later
 * connections and not open ones.
 */
package com.zebra.rfid.api3;

import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocketFactory;

// Connections to readers and their line I/O; every transport goes over sockets
public class API3TransportWrapper
{
	private static String m_sTransport;
	/**
	 * Shared by every reader in the process: SecureConnection sets it and switchMode flips it, so
	 * two switchMode calls leave it as it was.
	 */
	private static boolean m_bSecure = false;

	public static void AssignMethods(String transport) {
		m_sTransport = transport;
	}

	// In secure mode connections are TLS
	public static void SecureConnection(boolean bEnable) {
		m_bSecure = bEnable;
	}

	public static void switchMode() {
		m_bSecure = !m_bSecure;
	}

	static Connection Open(String host, int port, int timeout) throws IOException {
		Socket socket = m_bSecure ? SSLSocketFactory.getDefault().createSocket() : new Socket();
		socket.connect(new InetSocketAddress(host, port), timeout);
		// The same timeout bounds every later read, so a reader that never answers makes ReadLine
		// throw SocketTimeoutException; a timeout of 0 waits without limit.
		socket.setSoTimeout(timeout);
		Connection connection = new Connection(socket, socket.getInputStream(), socket.getOutputStream());
		connection.m_sHost = host;
		connection.m_nPort = port;
		connection.m_nTimeout = timeout;
		return connection;
	}

	// Takes over a socket that the app accepted, by its descriptor
	static Connection Adopt(long hSocketDesc) {
		// The ParcelFileDescriptor owns the descriptor from here on, so closing the Connection
		// closes the socket; host, port and timeout stay unset.
		ParcelFileDescriptor descriptor = ParcelFileDescriptor.adoptFd((int) hSocketDesc);
		return new Connection(descriptor, new FileInputStream(descriptor.getFileDescriptor()),
				new FileOutputStream(descriptor.getFileDescriptor()));
	}

	static void Close(Connection connection) {
		try {
			connection.m_Channel.close();
		} catch (IOException e) {
		}
	}

	static void WriteLine(Connection connection, String line) throws IOException {
		connection.m_Out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		connection.m_Out.flush();
	}

	static String ReadLine(Connection connection) throws IOException {
		String line = connection.m_In.readLine();
		// End of stream becomes an EOFException, which Request reports as RFID_COMM_NO_CONNECTION.
		if (line == null)
			throw new EOFException("connection closed");
		return line;
	}

	static class Connection
	{
		final Closeable m_Channel;
		final BufferedReader m_In;
		final OutputStream m_Out;
		String m_sHost;		// host, port and timeout for a reconnect
		int m_nPort;
		int m_nTimeout;

		Connection(Closeable channel, InputStream in, OutputStream out) {
			m_Channel = channel;
			m_In = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			m_Out = out;
		}
	}
}
