/*
 * Stand-in management server: a TLS port of this machine, with the key of server.p12, that serves
 * each connection on a thread of its own (TlsFront, AnsService).
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;

abstract class TlsListener implements Runnable {

	private final ServerSocket serverSocket;

	TlsListener(SSLContext context, String host, int port, String name) throws IOException {
		serverSocket = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(host));
		Thread thread = new Thread(this, name);
		thread.setDaemon(true);
		thread.start();
	}

	abstract void serve(Socket socket);

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				}, Thread.currentThread().getName() + " connection").start();
			} catch (IOException e) {
				// closed by stop(), or a failed handshake: go on with the next one
			}
		}
	}

	void stop() throws IOException {
		serverSocket.close();
	}
}
