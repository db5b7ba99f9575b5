/*
 * Stand-in management server: the push connection (ANS) on TLS port 7309, with the key of
 * server.p12. It speaks the app's protocol: each message is its length in eight digits, then an
 * <ANSNote> XML text. It answers an identification (fun 0) with its acknowledgement, a pulse
 * (fun 9000) with the pulse's ACK, and sends no-messages-waiting (fun 9999) to a connection that
 * is not kept. sendCommand sends a command (fun 1 to 10, with its arguments) on each open
 * connection; every message in both directions is printed.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

class AnsService extends TlsListener {

	static final int PORT = 7309;

	private final List<Socket> open = new CopyOnWriteArrayList<Socket>();
	private final AtomicLong seq = new AtomicLong(1000);

	AnsService(SSLContext context, String host) throws IOException {
		super(context, host, PORT, "stand-in ANS");
	}

	@Override
	void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] header = new byte[8];
			while (true) {
				in.readFully(header);
				byte[] payload = new byte[Integer.parseInt(new String(header, StandardCharsets.US_ASCII))];
				in.readFully(payload);
				String note = new String(payload, StandardCharsets.UTF_8);
				System.out.println("=== ANS received " + note);
				String fun = value(note, "fun");
				if ("0".equals(fun)) {
					send(s, "<ANSNote><rev>1</rev><seq>" + value(note, "seq") + "</seq><fun>0</fun></ANSNote>");
					if ("1".equals(value(note, "keep"))) {
						open.add(s);
					} else {
						send(s, "<ANSNote><seq>" + seq.incrementAndGet() + "</seq><fun>9999</fun></ANSNote>");
					}
				} else if ("9000".equals(fun) && "1".equals(value(note, "ackreq"))) {
					send(s, "<ANSNote><seq>" + value(note, "seq") + "</seq><fun>9000</fun></ANSNote>");
				}
			}
		} catch (IOException | RuntimeException e) {
			// the device closed the connection
		} finally {
			open.remove(socket);
		}
	}

	/**
	 * Sends a command with its arguments on each open connection; the number of connections it
	 * reached.
	 */
	int sendCommand(int fun, Map<String, String> args) {
		StringBuilder note = new StringBuilder("<ANSNote><rev>1</rev><seq>").append(seq.incrementAndGet())
				.append("</seq><fun>").append(fun).append("</fun><ackreq>1</ackreq>");
		if (!args.isEmpty()) {
			note.append("<funArgs>");
			for (Map.Entry<String, String> arg : args.entrySet()) {
				note.append("<property key=\"").append(arg.getKey()).append("\" value=\"").append(arg.getValue())
						.append("\"/>");
			}
			note.append("</funArgs>");
		}
		note.append("</ANSNote>");
		int sent = 0;
		for (Socket socket : open) {
			try {
				send(socket, note.toString());
				sent++;
			} catch (IOException e) {
				open.remove(socket);
			}
		}
		return sent;
	}

	/** Closes the open connections, as a server that goes away does. */
	void dropConnections() {
		for (Socket socket : open) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private static void send(Socket socket, String note) throws IOException {
		byte[] bytes = note.getBytes(StandardCharsets.UTF_8);
		synchronized (socket) {
			OutputStream out = socket.getOutputStream();
			out.write(String.format("%08d", bytes.length).getBytes(StandardCharsets.US_ASCII));
			out.write(bytes);
			out.flush();
		}
		System.out.println("=== ANS sent " + note);
	}

	private static String value(String note, String element) {
		Matcher m = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(note);
		return m.find() ? m.group(1) : null;
	}

	@Override
	void stop() throws IOException {
		dropConnections();
		super.stop();
	}
}
