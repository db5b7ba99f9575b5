/*
 * Stand-in for the management server. The real server commands other machines, so it is not
 * rebuilt: this plain server plays its part on this machine only (127.0.0.1), where the app calls
 * it, answers each call from a data folder that the person running it fills (see
 * stubs/standin-data/README.txt) and prints each request it gets to stdout.
 *
 * It uses the JDK only, so it runs on its own:
 *     java -cp <build classes> standin.ManagementServer stubs/standin-data
 * and inside a test:
 *     ManagementServer server = new ManagementServer(dataDir).start(); ... server.stop();
 *
 * Listeners:
 * - SOAP (axis/services/WAMService) over plain HTTP on port 8888, the listener behind the HTTPS
 *   front below (the app itself sends SOAP over HTTPS only, TransportThread).
 * - HTTPS on port 443, where the app calls (TlsFront, which hands the requests to the listener
 *   above): the same SOAP service and the REST calls under /wam2/ (RestService). Its key and self-signed certificate are server.p12 of the data folder;
 *   the device trusts it once server.crt is among its user-installed certificates.
 * - the files of file-push policies under /files/ on both ports (FileService): the data folder's
 *   files/ folder.
 * - the data folder's server.crt under /mdm/wam/server.crt on port 8888 (CertificateService), which
 *   the app downloads to install it when the HTTPS certificate check fails.
 * - the push connection (ANS) on TLS port 7309 (AnsService). Each line typed on its console is
 *   a command sent to the connected devices: its number, then name=value arguments.
 * - the answer to the app's server discovery on UDP port 443 (DiscoveryService): the app's
 *   setting discovery.address points its broadcast packet at 127.0.0.1.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ManagementServer {

	/** The only address it listens on. */
	public static final String HOST = "127.0.0.1";

	/** The plain-HTTP port, behind the HTTPS front. */
	public static final int HTTP_PORT = 8888;

	/** The app's HTTPS port. */
	public static final int HTTPS_PORT = 443;

	/** The SOAP service path of the app's URLs (it appends ?wsdl). */
	public static final String SOAP_PATH = "/axis/services/WAMService";

	private final Path dataDir;
	private final SoapService soapService;
	private final RestService restService;
	private final FileService fileService;
	private HttpServer httpServer;
	private TlsFront tlsFront;
	private AnsService ansService;
	private DiscoveryService discoveryService;

	public ManagementServer(Path newDataDir) {
		dataDir = newDataDir;
		DataFolder data = new DataFolder(newDataDir);
		soapService = new SoapService(data);
		restService = new RestService(data, soapService.calls);
		fileService = new FileService(data, soapService.calls);
	}

	public ManagementServer start() throws IOException {
		httpServer = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
		httpServer.createContext(SOAP_PATH, soapService);
		httpServer.start();
		httpServer.createContext("/wam2/", restService);
		httpServer.createContext("/files/", fileService);
		httpServer.createContext(CertificateService.PATH, new CertificateService(new DataFolder(dataDir), soapService.calls));
		SSLContext tls = sslContext();
		tlsFront = new TlsFront(tls, HOST, HTTPS_PORT, HTTP_PORT);
		ansService = new AnsService(tls, HOST);
		discoveryService = new DiscoveryService(HOST, HTTPS_PORT, soapService.calls);
		System.out.println("Stand-in management server: SOAP on http://" + HOST + ":" + HTTP_PORT + SOAP_PATH
				+ " and https://" + HOST + ":" + HTTPS_PORT + SOAP_PATH + ", REST on https://" + HOST + ":"
				+ HTTPS_PORT + "/wam2/, push (ANS) on tls://" + HOST + ":" + AnsService.PORT + ", data folder "
				+ dataDir.toAbsolutePath());
		return this;
	}

	private SSLContext sslContext() throws IOException {
		try (InputStream in = Files.newInputStream(dataDir.resolve("server.p12"))) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, "standin".toCharArray());
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, "standin".toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot read server.p12", e);
		}
	}

	public void stop() {
		if (httpServer != null) {
			httpServer.stop(0);
			httpServer = null;
		}
		if (tlsFront != null) {
			try {
				tlsFront.stop();
			} catch (IOException e) {
				// already closed
			}
			tlsFront = null;
		}
		if (ansService != null) {
			try {
				ansService.stop();
			} catch (IOException e) {
				// already closed
			}
			ansService = null;
		}
		if (discoveryService != null) {
			discoveryService.stop();
			discoveryService = null;
		}
	}

	/**
	 * The SOAP calls received so far, oldest first.
	 */
	public List<SoapCall> getCalls() {
		return soapService.getCalls();
	}

	/**
	 * The calls of one operation received so far, oldest first.
	 */
	public List<SoapCall> getCalls(String operation) {
		List<SoapCall> calls = new ArrayList<SoapCall>();
		for (SoapCall call : soapService.getCalls()) {
			if (call.getOperation().equals(operation)) {
				calls.add(call);
			}
		}
		return calls;
	}

	/**
	 * Sends a push command (1 sync, 2 lock, 3 wipe, 4 encrypt, 5 decrypt, 6 unenroll, 7 enforce
	 * lock, 8 get content with contentID, 9 nothing, 10 blackout update and sync) to each device
	 * connected; how many it reached.
	 */
	public int sendCommand(int fun, Map<String, String> args) {
		return ansService.sendCommand(fun, args);
	}

	/** Closes the devices' push connections, as a server that goes away does. */
	public void dropPushConnections() {
		ansService.dropConnections();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: java -cp <build classes> standin.ManagementServer <data folder>");
			System.exit(2);
		}
		ManagementServer server = new ManagementServer(Paths.get(args[0])).start();
		// Each console line is a push command: its number, then name=value arguments, e.g. "8 contentID=42".
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = console.readLine()) != null) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			Map<String, String> commandArgs = new LinkedHashMap<String, String>();
			for (int i = 1; i < words.length; i++) {
				String[] pair = words[i].split("=", 2);
				commandArgs.put(pair[0], pair.length > 1 ? pair[1] : "");
			}
			System.out.println("=== push command " + line.trim() + " reached "
					+ server.sendCommand(Integer.parseInt(words[0]), commandArgs) + " device(s)");
		}
	}
}
