/*
 * Stand-in management server: the REST service under /wam2/ that the app's SDSAPIClient calls over
 * HTTPS. It records and prints each call and answers from the data folder:
 * - POST policies/{uuid}/{applied}/{needAction}: {"policyList": policies.json, "changed": ...,
 *   "actions": actions.json}; changed is false only when the policies the device says it holds
 *   (the immutableId and revision pairs of {applied}) are those of policies.json.
 * - GET action/{uuid}: actions.json.
 * A missing file counts as an empty array.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RestService implements HttpHandler {

	private static final Pattern IMMUTABLE_ID = Pattern.compile("\"immutableId\"\\s*:\\s*\"([^\"]*)\"");
	private static final Pattern REVISION = Pattern.compile("\"revision\"\\s*:\\s*(\\d+)");

	private final DataFolder data;
	private final List<SoapCall> calls;

	RestService(DataFolder newData, List<SoapCall> newCalls) {
		data = newData;
		calls = newCalls;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring("/wam2/".length()).split("/");
		SoapCall call = new SoapCall("REST " + exchange.getRequestMethod() + " " + path[0]);
		String body;
		int status = 200;
		if (path[0].equals("policies") && path.length == 4) {
			call.addArg("uuid", path[1]);
			call.addArg("applied", path[2]);
			call.addArg("needAction", path[3]);
			String policies = data.getText("policies.json", "[]");
			boolean changed = !policyKeys(path[2]).equals(policyKeys(policies));
			body = "{\"policyList\":" + policies + ",\"changed\":" + changed + ",\"actions\":"
					+ data.getText("actions.json", "[]") + "}";
			call.setReply("changed=" + changed + ", policies and actions of the data folder");
		} else if (path[0].equals("action") && path.length == 2) {
			call.addArg("uuid", path[1]);
			body = data.getText("actions.json", "[]");
			call.setReply("actions of the data folder");
		} else {
			status = 404;
			body = "{}";
			call.setReply("404 not found");
		}
		calls.add(call);
		System.out.println(call);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * "immutableId:revision" of each top-level object of a JSON array.
	 */
	private static Set<String> policyKeys(String json) {
		Set<String> keys = new TreeSet<String>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			if (c == '{' && depth++ == 0) {
				start = i;
			} else if (c == '}' && --depth == 0) {
				String object = json.substring(start, i);
				Matcher id = IMMUTABLE_ID.matcher(object);
				Matcher revision = REVISION.matcher(object);
				keys.add((id.find() ? id.group(1) : "") + ":" + (revision.find() ? revision.group(1) : ""));
			}
		}
		return keys;
	}
}
