/*
 * Registration over the SOAP transport, as SoapTransportAPI.registerEx runs it: TransportThread posts
 * the enrol request to a loopback server that answers as the management server does, AndroidHTTPClient
 * parses the SOAP reply, SoapResponseDecoder decodes it and RegistrationResult acts on it. A refused
 * enrolment must keep its error code, an accepted one its status and UUID. A failed https call is not
 * sent again over plain http; a long reply in multi-byte characters stays whole, an error status gives null.
 */
package com.veltatia.android.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.veltatia.android.R;
import com.veltatia.android.adapter.IContext;
import com.veltatia.android.api.APIFactory;
import com.veltatia.android.api.MessageQueueFactory;
import com.veltatia.android.api.SoapMessageFactory;
import com.veltatia.android.api.impl.SoapTransportAPI;
import com.veltatia.android.resultprocessor.impl.RegistrationResult;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationReplyTest {

    private static final String UUID = "5f0c2a9e-81b4-4d3a-9c6e-7a2b1d0e4f38";

    /** An Axis2 reply to enroll: the RegistrationBean typed with xsi:type, indented as served. */
    private static String reply(String description, int error, String uuid) {
        return "<?xml version='1.0' encoding='UTF-8'?>\n"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
                + "  <soapenv:Body>\n"
                + "    <ns:enrollResponse xmlns:ns=\"http://service.axis.wam.veltatia.com\">\n"
                + "      <ns:return xmlns:ax21=\"http://bean.service.axis.wam.veltatia.com/xsd\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"ax21:RegistrationBean\">\n"
                + "        <ax21:description>" + description + "</ax21:description>\n"
                + "        <ax21:error>" + error + "</ax21:error>\n"
                + "        <ax21:use_ans>1</ax21:use_ans>\n"
                + "        <ax21:uuid>" + uuid + "</ax21:uuid>\n"
                + "      </ns:return>\n"
                + "    </ns:enrollResponse>\n"
                + "  </soapenv:Body>\n"
                + "</soapenv:Envelope>\n";
    }

    @Test
    public void theEnrolReplyKeepsItsStatusUuidAndErrorCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        APIFactory.initStore(context);
        APIFactory.setApplicationContext(context);

        final Queue<String> replies = new LinkedList<String>();
        replies.add(reply("Invalid enrollment id.", -8, ""));
        replies.add(reply("Success.", 0, UUID));
        final List<String> requests = new ArrayList<String>();
        // on 8888, the plain-HTTP port of a management server
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8888), 0);
        server.createContext("/axis/services/WAMService", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String reply = replies.remove();
                byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
                exchange.sendResponseHeaders(reply == null ? 500 : 200, reply == null ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();

        // registerEx's callback, the transport API itself; the contexts it is given are recorded
        final List<IContext> reported = new ArrayList<IContext>();
        SoapTransportAPI callback = new SoapTransportAPI() {
            @Override
            public void process(IContext newContext) {
                reported.add(newContext);
                super.process(newContext);
            }
        };
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/axis/services/WAMService?wsdl";
        String request = SoapMessageFactory.createEnrollExMessage("SN-1001", "4321", "corp", "jsmith", "secret", "1");
        try {
            // Refused: status error, no UUID stored, and the message shown is the one for code -8
            new TransportThread(new RegistrationResult(), "enroll", url, callback, request).run();
            assertEquals(1, reported.size());
            assertEquals("error", reported.get(0).get("Status").getValue());
            assertNull(APIFactory.getPropertyStoreApi().getItem("UUID"));
            assertEquals(context.getString(R.string.web_service_code_8),
                    MessageQueueFactory.getQueue("registration").peek().getDescription(context));

            // Accepted: status success, the server's UUID stored and no message left
            new TransportThread(new RegistrationResult(), "enroll", url, callback, request).run();
            assertEquals(2, reported.size());
            assertEquals("success", reported.get(1).get("Status").getValue());
            assertEquals(UUID, APIFactory.getPropertyStoreApi().getItem("UUID"));
            assertNull(MessageQueueFactory.getQueue("registration").peek());

            // An https call that can't connect is not sent again over plain http
            new TransportThread(new RegistrationResult(), "enroll", "https://127.0.0.1:443/axis/services/WAMService?wsdl",
                    callback, request).run();
            assertEquals(2, requests.size());

            // A long reply in multi-byte characters keeps them all; an error status gives null
            String text = String.join("", Collections.nCopies(6000, "\u20ac"));
            replies.add(reply(text, 0, UUID));
            replies.add(null);
            assertTrue(AndroidHTTPClient.performSOAPPost(url, "enroll", request, false).contains("description=" + text + ";"));
            assertNull(AndroidHTTPClient.performSOAPPost(url, "enroll", request, false));
        } finally {
            server.stop(0);
        }
        assertEquals(4, requests.size());
        assertTrue(requests.get(0).contains("<xsd:enroll "));
    }
}
