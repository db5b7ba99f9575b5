/*
 * Stand-in management server: the answer to the app's server discovery (BroadcastDiscoverServerTask).
 * The app sends a UDP packet to port 443 of the broadcast address, which its setting
 * discovery.address points at 127.0.0.1 here: "SD", version 1, the payload's length (2 bytes) and
 * CRC-32 (4 bytes), then the payload, AES-encrypted JSON {ver, seq, uuid}. This listener, on
 * 127.0.0.1 UDP port 443, reads it and answers in the same form with {ver, seq, uuid, sds}, sds
 * being this server's address. Each packet is recorded with the SOAP calls as "discovery" and printed.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class DiscoveryService implements Runnable {

	/** The packets' key, as the app's DiscoveryPacketUtility holds it. */
	private static final SecretKeySpec KEY = new SecretKeySpec(new byte[16], "AES");

	private final DatagramSocket socket;
	private final List<SoapCall> calls;

	DiscoveryService(String host, int port, List<SoapCall> newCalls) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(host, port));
		calls = newCalls;
		Thread thread = new Thread(this, "stand-in discovery");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String json = new String(crypt(Cipher.DECRYPT_MODE, Arrays.copyOfRange(buffer, 9, packet.getLength())),
						StandardCharsets.UTF_8);
				SoapCall call = new SoapCall("discovery");
				call.addArg("seq", field(json, "seq"));
				call.addArg("uuid", field(json, "uuid"));
				String answer = String.format("{\"ver\":\"1\", \"seq\":\"%s\", \"uuid\":\"%s\", \"sds\":\"%s\"}",
						field(json, "seq"), field(json, "uuid"), socket.getLocalAddress().getHostAddress());
				byte[] payload = crypt(Cipher.ENCRYPT_MODE, answer.getBytes(StandardCharsets.UTF_8));
				CRC32 crc = new CRC32();
				crc.update(payload);
				ByteBuffer out = ByteBuffer.allocate(9 + payload.length).put((byte) 'S').put((byte) 'D').put((byte) 1)
						.putShort((short) payload.length).putInt((int) crc.getValue()).put(payload);
				socket.send(new DatagramPacket(out.array(), out.capacity(), packet.getSocketAddress()));
				call.setReply(answer);
				calls.add(call);
				System.out.print(call);
			} catch (Exception e) {
				if (!socket.isClosed()) {
					System.out.println("=== discovery: unreadable packet (" + e + ")");
				}
			}
		}
	}

	private static byte[] crypt(int mode, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(mode, KEY);
		return cipher.doFinal(data);
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : "";
	}

	void stop() {
		socket.close();
	}
}
