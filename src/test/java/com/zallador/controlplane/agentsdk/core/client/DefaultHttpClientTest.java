/*
 * Runs DefaultHttpClient against an in-process JDK HttpServer on a loopback port chosen at random,
 * started fresh before each test and stopped after it. Each context path stands for one server
 * behaviour: an echo of method, header and body, a fixed byte array, error and uncommon status
 * codes, and a failing endpoint that counts its hits. Each test checks how the client turns these
 * into SdkHttpResponse values or a ConnectionException. The failures counter is shared across
 * calls within one test, and the static reply helper is also used by DefaultHttpClientTlsTest.
 */
package com.zallador.controlplane.agentsdk.core.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zallador.controlplane.agentsdk.api.SdkLogger;
import com.zallador.controlplane.agentsdk.api.client.http.ConnectionException;
import com.zallador.controlplane.agentsdk.api.client.http.SdkHttpRequest;
import com.zallador.controlplane.agentsdk.api.client.http.SdkHttpResponse;
import com.zallador.controlplane.agentsdk.api.config.HttpConnectionConfig;
import com.zallador.controlplane.agentsdk.model.ResponseType;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DefaultHttpClientTest {

    /**
     * Served by /bytes and compared byte for byte, so any change to how STREAM bodies are read
     * shows up here.
     */
    private static final byte[] NOT_UTF8 = { (byte) 0xff, 0x00, (byte) 0xc3, 0x28, (byte) 0xfe };

    /**
     * Incremented on the server's handler thread and read on the test thread, hence atomic;
     * JUnit's per-test instance starts it at zero for each test.
     */
    private final AtomicInteger failures = new AtomicInteger();
    private HttpServer server;
    private String base;

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back into base after start, so tests
        // never clash on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Joins the method, the X-Test header and the decoded body with spaces, so an empty
            // body leaves a trailing space, as in "GET yes ".
            reply(exchange, 200, (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test")
                    + " " + body).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/bytes", exchange -> reply(exchange, 200, NOT_UTF8));
        server.createContext("/missing", exchange -> reply(exchange, 404, "no such thing".getBytes()));
        // Uncommon codes, one in the error range and one in the success range, used to check that
        // the client still returns a response.
        server.createContext("/odd", exchange -> reply(exchange, 599, "odd".getBytes()));
        server.createContext("/odd-ok", exchange -> reply(exchange, 299, "fine".getBytes()));
        server.createContext("/fail", exchange -> {
            failures.incrementAndGet();
            reply(exchange, 500, "down".getBytes());
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // Sends a fixed Content-Length equal to the body size. Every body used here is non-empty,
        // which matters because the JDK server treats a length of 0 as chunked.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        // Closing the exchange ends the response; without it the client would keep waiting for the
        // body to finish.
        exchange.close();
    }

    private SdkHttpRequest echo(Object body) {
        // Every echo request carries the header X-Test: yes, which the echo handler puts in its
        // reply.
        return new SdkHttpRequest.Builder(base + "/echo").headers(Map.of("X-Test", "yes")).body(body).build();
    }

    @Test
    void sendsEachMethodWithHeadersAndBody() throws ConnectionException {
        DefaultHttpClient client = new DefaultHttpClient.Builder().build();

        SdkHttpResponse get = client.executeGet(echo(null));
        assertEquals(200, get.getStatusCode());
        // The status message is expected to be the standard reason phrase for 200, since the
        // server sets no message of its own.
        assertEquals("OK", get.getStatusMessage());
        assertEquals("GET yes ", get.getBody());
        assertEquals("POST yes posted", client.executePost(echo("posted")).getBody());
        assertEquals("PUT yes put", client.executePut(echo("put")).getBody());
        // DELETE with a null body is expected to send an empty body, so the echo ends in a space,
        // as for GET.
        assertEquals("DELETE yes ", client.executeDelete(echo(null)).getBody());
    }

    @Test
    void streamResponseTypeGivesTheServedBytes() throws Exception {
        DefaultHttpClient client = new DefaultHttpClient.Builder().build();

        Object body = client.executeGet(
                new SdkHttpRequest.Builder(base + "/bytes").responseType(ResponseType.STREAM).build()).getBody();
        // The STREAM body must be an InputStream whose bytes match NOT_UTF8 exactly, while STRING
        // on the same endpoint must give a String.
        assertArrayEquals(NOT_UTF8, assertInstanceOf(InputStream.class, body).readAllBytes());
        assertInstanceOf(String.class, client.executeGet(
                new SdkHttpRequest.Builder(base + "/bytes").responseType(ResponseType.STRING).build()).getBody());
    }

    @Test
    void errorReplyComesBackAsResponse() throws ConnectionException {
        DefaultHttpClient client = new DefaultHttpClient.Builder().build();
        SdkHttpResponse response = client.executeGet(new SdkHttpRequest.Builder(base + "/missing").build());

        assertEquals(404, response.getStatusCode());
        // Error statuses come back as responses rather than exceptions, with the reason phrase
        // filled in for 404.
        assertEquals("Not Found", response.getStatusMessage());
        assertEquals("no such thing", response.getBody());

        // A status code outside HttpStatus still comes back as a response.
        response = client.executeGet(new SdkHttpRequest.Builder(base + "/odd").build());
        assertEquals(599, response.getStatusCode());
        assertEquals("odd", response.getBody());
        response = client.executeGet(new SdkHttpRequest.Builder(base + "/odd-ok").build());
        assertEquals(299, response.getStatusCode());
        assertEquals("fine", response.getBody());
    }

    @Test
    void retriesFollowRequestThenConfig() throws Exception {
        DefaultHttpClient client = new DefaultHttpClient.Builder()
                .connectionConfig(new HttpConnectionConfig.Builder().maxRetries(1).retryInterval(0).build()).build();

        // maxRetries 1 from the connection config means one attempt plus one retry, with a
        // 0-second interval between them. That gives two hits on /fail, and the last 500 is
        // returned.
        SdkHttpResponse response = client.executeGet(new SdkHttpRequest.Builder(base + "/fail").build());
        assertEquals(500, response.getStatusCode());
        assertEquals(2, failures.get());

        // The request's maxRetries of 2 overrides the config's 1 and adds three hits: 2 + 3 = 5.
        client.executeGet(new SdkHttpRequest.Builder(base + "/fail").maxRetries(2).build());
        assertEquals(5, failures.get());

        int closedPort;
        // Binds a free port on the same loopback address and closes it at once, leaving a port
        // with nothing listening.
        try (ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress())) {
            closedPort = socket.getLocalPort();
        }
        // With maxRetries 0, a single refused connection must surface as a ConnectionException
        // rather than a response.
        assertThrows(ConnectionException.class, () -> client
                .executeGet(new SdkHttpRequest.Builder("http://127.0.0.1:" + closedPort + "/").maxRetries(0).build()));
    }

    @Test
    void logsThroughDefaultLoggerOrTheGivenOne() throws ConnectionException {
        // A thread-safe list, since log records may be published from a thread other than the
        // test's.
        List<String> messages = new CopyOnWriteArrayList<>();
        // The default logger writes through java.util.logging under the client's class name, so a
        // handler added to that logger sees its records.
        Logger julLogger = Logger.getLogger(DefaultHttpClient.class.getName());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add("jul " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Level ALL lets FINE records through too, in case the message is logged at trace level.
        julLogger.setLevel(Level.ALL);
        julLogger.addHandler(handler);
        try {
            new DefaultHttpClient.Builder().build().executeGet(echo(null));
        } finally {
            // Removing the handler in finally keeps it from collecting records in later tests.
            julLogger.removeHandler(handler);
        }
        SdkLogger given = new SdkLogger() {
            @Override
            public void trace(String message) {
                messages.add("given " + message);
            }

            @Override
            public void info(String message) {
                messages.add("given " + message);
            }

            @Override
            public void error(String message, Throwable throwable) {
                messages.add("given " + message);
            }
        };
        // A logger passed to the Builder takes the place of the default one, so this call's
        // message goes only to the given logger.
        new DefaultHttpClient.Builder().logger(given).build().executeGet(echo(null));

        // Both loggers must have received the same text for their GET call; messages::toString
        // shows what was logged when the check fails.
        assertTrue(messages.contains("jul Executing GET request"), messages::toString);
        assertTrue(messages.contains("given Executing GET request"), messages::toString);
    }
}
