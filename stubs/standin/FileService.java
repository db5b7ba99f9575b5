/*
 * Stand-in management server: the files it hands out for file-push policies. A GET of
 * /files/<name> (plain HTTP on port 8888, or HTTPS on 443 through the TLS front) answers the file
 * <name> of the data folder's files/ folder, or 404 when there is none. Each request is recorded
 * with the SOAP calls as "GET files" (with the Authorization header it carried, if any) and printed.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

class FileService implements HttpHandler {

	private final DataFolder data;
	private final List<SoapCall> calls;

	FileService(DataFolder newData, List<SoapCall> newCalls) {
		data = newData;
		calls = newCalls;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/files/".length());
		SoapCall call = new SoapCall("GET files");
		call.addArg("name", name);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null) {
			call.addArg("authorization", authorization);
		}
		Path file = data.resolve("files").resolve(name).normalize();
		boolean found = file.startsWith(data.resolve("files").normalize()) && Files.isRegularFile(file);
		byte[] body = found ? Files.readAllBytes(file) : new byte[0];
		call.setReply(found ? body.length + " bytes" : "404 not found");
		calls.add(call);
		System.out.print(call);
		exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
