/*
 * Stand-in management server: its HTTPS port. It ends TLS with the key of server.p12 and hands each
 * request to the plain-HTTP listener on this machine, one request a connection ("Connection:
 * close"). The app's REST client sends the policies it holds as JSON in the URL path, with '[' and
 * ']' as they are; the JDK's HTTP server refuses those, so the request line carries them encoded.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

class TlsFront extends TlsListener {

	private final int backendPort;

	TlsFront(SSLContext context, String host, int port, int newBackendPort) throws IOException {
		super(context, host, port, "stand-in TLS front");
		backendPort = newBackendPort;
	}

	@Override
	void serve(Socket client) {
		try (Socket tls = client; Socket backend = new Socket(InetAddress.getByName(ManagementServer.HOST), backendPort)) {
			InputStream in = tls.getInputStream();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1 && b != '\n') {
				line.write(b);
			}
			String requestLine = line.toString(StandardCharsets.ISO_8859_1.name()).trim()
					.replace("[", "%5B").replace("]", "%5D");
			OutputStream toBackend = backend.getOutputStream();
			toBackend.write((requestLine + "\r\nConnection: close\r\n").getBytes(StandardCharsets.ISO_8859_1));
			final InputStream fromClient = in;
			final OutputStream toServer = toBackend;
			Thread upload = new Thread(new Runnable() {
				@Override
				public void run() {
					pump(fromClient, toServer);
				}
			});
			upload.setDaemon(true);
			upload.start();
			pump(backend.getInputStream(), tls.getOutputStream());
		} catch (IOException e) {
			// the connection ends
		}
	}

	private static void pump(InputStream in, OutputStream out) {
		byte[] buffer = new byte[8192];
		try {
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// either side closed
		}
	}

}
