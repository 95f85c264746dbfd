// Stand-in for an RFID reader device, which is not rebuilt here: a TCP server that answers the
// library's line protocol from the tags put in its field and its settings.
package reader;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLServerSocketFactory;

public class ReaderStandIn
{
	private static final String OK = "RFID_API_SUCCESS";

	public final Map<String, Short> field = new ConcurrentHashMap<String, Short>();
	public final Map<String, String> settings = new ConcurrentHashMap<String, String>();

	private final ServerSocket m_Server;
	private final String m_sPassword;
	private final List<Closeable> m_Open = new CopyOnWriteArrayList<Closeable>();
	private final List<Thread> m_Threads = new CopyOnWriteArrayList<Thread>();
	private final List<String> m_Buffer = new ArrayList<String>();
	private boolean m_bInventory;

	public ReaderStandIn(int port, String password, boolean secure) throws IOException {
		m_Server = secure ? SSLServerSocketFactory.getDefault().createServerSocket(port) : new ServerSocket(port);
		m_Open.add(m_Server);
		m_sPassword = password;
		settings.put("utc", "true");
		settings.put("version", "ReaderStandIn 1.0");
		settings.put("session.1", "SESSION_S2");
		settings.put("power.1", "270");
		settings.put("fields", "-");
		settings.put("beeper", "0");
	}

	public void start() {
		run(() -> {
			try {
				while (true)
					serve(m_Server.accept());
			} catch (IOException e) {
				// closed
			}
		});
	}

	public int getPort() {
		return m_Server.getLocalPort();
	}

	// Closes the server and resets every connection, as a reader that is switched off; returns when
	// its threads have ended, so that the port is free again
	public void close() throws IOException, InterruptedException {
		for (Closeable open : m_Open) {
			try {
				if (open instanceof Socket)
					((Socket) open).setSoLinger(true, 0);
			} catch (SocketException e) {
				// its own thread has closed it already
			}
			open.close();
		}
		for (Thread thread : m_Threads)
			thread.join();
	}

	// Opens a connection to a host that waits for the reader, and serves it
	public void dialOut(String host, int port) throws IOException {
		serve(new Socket(host, port));
	}

	private void run(Runnable work) {
		Thread thread = new Thread(work);
		m_Threads.add(thread);
		thread.start();
	}

	private void serve(Socket socket) {
		m_Open.add(socket);
		run(() -> {
			try (Socket s = socket;
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					out.println(answer(line.split(" ")));
					if (line.equals("DISCONNECT"))
						break;
				}
			} catch (IOException e) {
				// the peer went away
			}
		});
	}

	private synchronized String answer(String[] words) {
		switch (words[0]) {
		case "CONNECT":
			return m_sPassword == null || (words.length > 1 && m_sPassword.equals(words[1])) ? OK : "RFID_CONNECTION_PASSWORD_ERROR";
		case "GET":
			return settings.containsKey(words[1]) ? OK + " " + settings.get(words[1]) : "RFID_API_PARAM_ERROR";
		case "SET":
			if (!settings.containsKey(words[1]) || words[1].equals("utc") || words[1].equals("version"))
				return "RFID_API_PARAM_ERROR";
			settings.put(words[1], words[2]);
			return OK;
		case "DISCONNECT":
			return OK;
		case "START":
			if (m_bInventory)
				return "RFID_API_PARAM_ERROR";
			m_bInventory = true;
			return OK;
		case "STOP":
			if (!m_bInventory)
				return "RFID_NO_INVENTORY_IN_PROGRESS";
			m_bInventory = false;
			return OK;
		case "PURGE":
			m_Buffer.clear();
			return OK;
		case "TAGS":
			if (m_bInventory) {
				boolean rssi = settings.get("fields").contains("PEAK_RSSI");
				field.forEach((id, peak) -> m_Buffer.add(rssi ? id + ":" + peak : id));
			}
			List<String> reads = m_Buffer.subList(0, Math.min(Integer.parseInt(words[1]), m_Buffer.size()));
			StringBuilder reply = new StringBuilder(OK);
			for (String read : reads)
				reply.append(' ').append(read);
			reads.clear();
			return reply.toString();
		default:
			return "RFID_API_PARAM_ERROR";
		}
	}
}
