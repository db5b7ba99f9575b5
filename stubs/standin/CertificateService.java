/*
 * Stand-in management server: its certificate for download. A GET of /mdm/wam/server.crt (plain
 * HTTP on port 8888, where the app's DownloadServerCertificateTask fetches it) answers the data
 * folder's server.crt. Each request is recorded with the SOAP calls as "GET certificate" and printed.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

class CertificateService implements HttpHandler {

	static final String PATH = "/mdm/wam/server.crt";

	private final DataFolder data;
	private final List<SoapCall> calls;

	CertificateService(DataFolder newData, List<SoapCall> newCalls) {
		data = newData;
		calls = newCalls;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = Files.readAllBytes(data.resolve("server.crt"));
		SoapCall call = new SoapCall("GET certificate");
		call.setReply(body.length + " bytes");
		calls.add(call);
		System.out.print(call);
		exchange.getResponseHeaders().set("Content-Type", "application/x-x509-ca-cert");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
