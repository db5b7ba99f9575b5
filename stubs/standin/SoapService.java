/*
 * Stand-in management server: the SOAP service (axis/services/WAMService). Reads the operation
 * and its argsN values from the request body that SoapMessageFactory builds, records and prints
 * them, and answers with a SOAP 1.1 envelope in the form the app's reader takes:
 * AndroidHTTPClient.performSOAPPost keeps the last child of the <opResponse> element and makes
 * "op|" + its text, which SoapResponseDecoder splits. A bean child (xsi:type names its type)
 * reads as Type{name=value; ...}, a text child as the text.
 *
 * Answers:
 * - getEULA: EULABean {EULA=<eula.txt>; error=0;}, or error=-1 when the folder has no eula.txt.
 * - enroll / registerEx: RegistrationBean {description=success.; error=0; use_ans=..; uuid=..;}
 *   for an enrolment id and password that enrollments.properties holds; otherwise the id's or
 *   the password's error code (-8 / -7, MessageBean) with the reason as description.
 * - getGoogleC2DMAccount: the push account c2dm_account of server.properties, or no account
 *   (anyType{}) when it is not set.
 * - getContent: PolicyListBean with the policy of content/<content id>.json (the Policy JSON form
 *   of policies.json) as its PolicyBean, or with none when the folder has no such file.
 * - getCustomProperties: a DeviceProperty bean (name, pendingValue) for each entry of
 *   custom.properties.
 * - getELMLicenseKey: refused with a SOAP fault (HTTP 500): this server issues no licence keys.
 * - the other operations: the empty success each one's decoder takes (see answer()).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

class SoapService implements HttpHandler {

	private static final String SERVICE_NS = "http://service.axis.wam.veltatia.com";
	private static final String BEAN_NS = "http://service.axis.wam.veltatia.com/xsd";

	/** Error codes of the app's MessageBean that a refused enrolment gets. */
	private static final int CODE_PASSWORD_INVALID = -7;
	private static final int CODE_ENROLLMENT_ID_INVALID = -8;

	/** A JSON string, a property {"name": .., "value": ..} and a field with a string or number. */
	private static final String JSON_STRING = "\"((?:[^\"\\\\]|\\\\.)*)\"";
	private static final Pattern JSON_PROPERTY = Pattern.compile("\\{\\s*\"name\"\\s*:\\s*" + JSON_STRING
			+ "\\s*,\\s*\"value\"\\s*:\\s*" + JSON_STRING + "\\s*\\}");
	private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:" + JSON_STRING + "|(-?\\d+))");

	private final DataFolder data;
	final List<SoapCall> calls = new CopyOnWriteArrayList<SoapCall>();

	/** An answer: its HTTP status and SOAP envelope. */
	private static class Reply {
		final int status;
		final String xml;

		Reply(int newStatus, String newXml) {
			status = newStatus;
			xml = newXml;
		}
	}

	SoapService(DataFolder newData) {
		data = newData;
	}

	List<SoapCall> getCalls() {
		return new ArrayList<SoapCall>(calls);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		SoapCall call;
		Reply reply;
		try {
			call = parse(body);
			reply = answer(call);
		} catch (Exception e) {
			call = new SoapCall("(not a SOAP request: " + e + ")");
			call.addArg("body", new String(body, StandardCharsets.UTF_8));
			call.setReply("SOAP fault");
			reply = fault("Not a SOAP request");
		}
		calls.add(call);
		System.out.print(call.toString());
		System.out.flush();

		byte[] out = reply.xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
		exchange.sendResponseHeaders(reply.status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	/**
	 * Answers one call and sets the line the server prints for its reply.
	 */
	private Reply answer(SoapCall call) throws IOException {
		String operation = call.getOperation();
		if (operation.equals("getEULA")) {
			return getEula(call);
		} else if (operation.equals("enroll")) {
			// args0 uuid, args1 enrolment id, args2 user, args3 domain, args4 password, args5 useANS
			return enroll(call, call.getArg("args4"));
		} else if (operation.equals("registerEx")) {
			// args0 uuid, args1 enrolment id, args2 password, args3 useANS, args4/5 licence status
			return enroll(call, call.getArg("args2"));
		} else if (operation.equals("getELMLicenseKey")) {
			call.setReply("SOAP fault: refused, this server issues no licence keys");
			return fault("This server issues no licence keys");
		} else if (operation.equals("getGoogleC2DMAccount")) {
			String account = data.getServerProperty("c2dm_account");
			if (account != null) {
				call.setReply("account " + account);
				return response(operation, "<ns:return>" + escape(account) + "</ns:return>");
			}
			// An empty anyType element, which kSOAP reads as anyType{}: the app takes it as no account.
			call.setReply("no account (anyType{})");
			return response(operation, "<ns:return xsi:type=\"xsd:anyType\"/>");
		} else if (operation.equals("getCustomProperties")) {
			// One DeviceProperty bean for each entry of custom.properties.
			Properties custom = data.getCustomProperties();
			List<String> fields = new ArrayList<String>();
			fields.add(field("description", "success."));
			fields.add(field("error", "0"));
			fields.add(field("uuid", call.getArg("args0")));
			for (String name : custom.stringPropertyNames()) {
				fields.add(bean("ax:beans", "DeviceProperty", field("name", name),
						field("pendingValue", custom.getProperty(name))));
			}
			call.setReply("success., custom properties " + custom);
			return response(operation, bean("ns:return", "RegistrationBean", fields.toArray(new String[0])));
		} else if (operation.equals("getPolicies") || operation.equals("getContent")) {
			// lastError 0 under error=RegistrationBean, and for getContent the PolicyBean of
			// content/<args1>.json when the folder has it; otherwise an empty list.
			String content = operation.equals("getContent")
					? data.getText("content/" + call.getArg("args1") + ".json", null) : null;
			call.setReply(content == null ? "lastError=0, no policies"
					: "lastError=0, the policy of content/" + call.getArg("args1") + ".json");
			return response(operation, bean("ns:return", "PolicyListBean", bean("ax:error", "RegistrationBean",
					field("description", "success."), field("lastError", "0")), content == null ? "" : policyBean(content)));
		} else {
			// setInformation, setSoftwareEx, setRemovedSoftwareEx, isPolicyAvailable, remoteConnect
			// and any other operation: true, which decodeBoolean takes as success.
			call.setReply("true");
			return response(operation, "<ns:return>true</ns:return>");
		}
	}

	/**
	 * A policy in the app's Policy JSON form ({id, name, description, revision, immutableId,
	 * properties: [{name, value}]}) as a PolicyBean, with one anyType properties element (name,
	 * value) for each property.
	 */
	private static String policyBean(String json) {
		StringBuilder properties = new StringBuilder();
		Matcher property = JSON_PROPERTY.matcher(json);
		while (property.find()) {
			properties.append("<ax:properties>").append(field("name", unescape(property.group(1))))
					.append(field("value", unescape(property.group(2)))).append("</ax:properties>");
		}
		Map<String, String> fields = new HashMap<String, String>();
		Matcher field = JSON_FIELD.matcher(property.replaceAll(""));
		while (field.find()) {
			fields.put(field.group(1), field.group(2) != null ? unescape(field.group(2)) : field.group(3));
		}
		return bean("ax:beans", "PolicyBean", field("description", fields.get("description")), field("id",
				fields.get("id")), field("immutableId", fields.get("immutableId")), field("name", fields.get("name")),
				properties.toString(), field("revision", fields.get("revision")));
	}

	/** A JSON string's text without its backslash escapes. */
	private static String unescape(String text) {
		return text.replaceAll("\\\\(.)", "$1");
	}

	private Reply getEula(SoapCall call) throws IOException {
		String eula = data.getEula();
		if (eula == null) {
			call.setReply("error=-1, the data folder has no eula.txt");
			return response(call.getOperation(), bean("ns:return", "EULABean", field("description",
					"No EULA."), field("error", "-1")));
		}
		call.setReply("EULA of " + eula.length() + " characters, error=0");
		return response(call.getOperation(), bean("ns:return", "EULABean", field("EULA", eula),
				field("error", "0")));
	}

	private Reply enroll(SoapCall call, String password) throws IOException {
		String enrollmentId = call.getArg("args1");
		String heldPassword = enrollmentId == null ? null : data.getEnrollmentPassword(enrollmentId);
		if (heldPassword == null) {
			return refuse(call, CODE_ENROLLMENT_ID_INVALID, "Invalid enrollment id.");
		}
		if (!heldPassword.equals(password)) {
			return refuse(call, CODE_PASSWORD_INVALID, "Invalid password.");
		}
		String uuid = data.getServerProperty("uuid");
		String useAns = data.getServerProperty("use_ans");
		call.setReply("success., uuid=" + uuid + (useAns != null ? ", use_ans=" + useAns : ""));
		return response(call.getOperation(), bean("ns:return", "RegistrationBean", field("description", "success."),
				field("error", "0"), useAns != null ? field("use_ans", useAns) : "", field("uuid", uuid)));
	}

	private Reply refuse(SoapCall call, int error, String description) {
		call.setReply("refused, error=" + error + ": " + description);
		return response(call.getOperation(), bean("ns:return", "RegistrationBean", field("description",
				description), field("error", String.valueOf(error))));
	}

	/**
	 * Reads the operation (first element of the SOAP body) and its children.
	 */
	private static SoapCall parse(byte[] body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Parse errors are thrown (and printed in the request's block), not written to stderr.
		builder.setErrorHandler(new DefaultHandler());
		Document document = builder.parse(new ByteArrayInputStream(body));
		Element soapBody = firstChildElement(document.getDocumentElement());
		while (soapBody != null && !"Body".equals(soapBody.getLocalName())) {
			soapBody = nextElement(soapBody);
		}
		Element operation = soapBody == null ? null : firstChildElement(soapBody);
		if (operation == null) {
			throw new IllegalArgumentException("no operation in the SOAP body");
		}
		SoapCall call = new SoapCall(operation.getLocalName());
		for (Element arg = firstChildElement(operation); arg != null; arg = nextElement(arg)) {
			call.addArg(arg.getLocalName(), textOf(arg));
		}
		return call;
	}

	/**
	 * The element's text, or for an element with children (an inventory item) its children as
	 * name=text, joined with ", ".
	 */
	private static String textOf(Element element) {
		Element child = firstChildElement(element);
		if (child == null) {
			return element.getTextContent();
		}
		StringBuilder sb = new StringBuilder();
		for (; child != null; child = nextElement(child)) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(child.getLocalName()).append('=').append(textOf(child));
		}
		return sb.toString();
	}

	private static Element firstChildElement(Node parent) {
		Node node = parent.getFirstChild();
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	private static Element nextElement(Node previous) {
		Node node = previous.getNextSibling();
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	/**
	 * The SOAP 1.1 envelope around <ns:operationResponse>, holding returnXml.
	 */
	private static Reply response(String operation, String returnXml) {
		return new Reply(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<ns:" + operation + "Response xmlns:ns=\"" + SERVICE_NS + "\" xmlns:ax=\"" + BEAN_NS + "\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ returnXml
				+ "</ns:" + operation + "Response>"
				+ "</soapenv:Body></soapenv:Envelope>");
	}

	private static Reply fault(String reason) {
		return new Reply(500, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(reason)
				+ "</faultstring></soapenv:Fault>"
				+ "</soapenv:Body></soapenv:Envelope>");
	}

	/**
	 * An element of the given bean type holding the given fields (or nested beans).
	 */
	private static String bean(String element, String type, String... fields) {
		StringBuilder sb = new StringBuilder();
		sb.append('<').append(element).append(" xsi:type=\"ax:").append(type).append("\">");
		for (String field : fields) {
			sb.append(field);
		}
		sb.append("</").append(element).append('>');
		return sb.toString();
	}

	private static String field(String name, String value) {
		return "<ax:" + name + ">" + escape(value == null ? "" : value) + "</ax:" + name + ">";
	}

	private static String escape(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
