/*
 * Checks DefaultHttpClient over HTTPS against a JDK HttpsServer whose keys come from PKCS12 files
 * under the tls test resources, all opened with one shared password. start() builds the server's
 * SSL context, optionally demands a client certificate, and answers with that certificate's
 * subject, so the response body shows which client key was presented. The tests cover TLS settings
 * given on the client Builder or on one request, choosing between two keys in the client keystore
 * by alias, and failures from bad trust material or a missing client key.
 */
package com.zallador.controlplane.agentsdk.core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.zallador.controlplane.agentsdk.api.client.http.ConnectionException;
import com.zallador.controlplane.agentsdk.api.client.http.SdkHttpRequest;
import com.zallador.controlplane.agentsdk.api.client.http.SdkHttpResponse;
import com.zallador.controlplane.agentsdk.api.config.TlsConfig;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DefaultHttpClientTlsTest {

    private static final String PASSWORD = "changeit";
    private HttpsServer server;

    private static String path(String name) {
        // Turns a classpath resource into a file path, which only works while the resources sit in
        // a directory rather than inside a jar.
        return DefaultHttpClientTlsTest.class.getResource("/tls/" + name).getPath();
    }

    private static KeyStore load(String name) throws Exception {
        // Every store in these tests is PKCS12 and is opened with PASSWORD.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path(name))) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    /** Starts an HTTPS server that answers with the subject of the client's certificate, if it asks for one. */
    private String start(boolean needClientAuth) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The server's key comes from server.p12, while trust.p12 serves both the server, to check
        // client certificates, and the client, to check the server.
        kmf.init(load("server.p12"), PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load("trust.p12"));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                // Runs for each connection; needing client auth makes the handshake fail when the
                // client offers no certificate.
                SSLParameters parameters = context.getDefaultSSLParameters();
                parameters.setNeedClientAuth(needClientAuth);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/", exchange -> {
            String subject = "anonymous";
            if (needClientAuth) {
                // Takes the first peer certificate, which is the client's own, and returns its
                // subject, such as CN=alpha.
                subject = ((X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0])
                        .getSubjectX500Principal().getName();
            }
            DefaultHttpClientTest.reply(exchange, 200, subject.getBytes());
        });
        server.start();
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private static TlsConfig.Builder trusting() {
        // Trust material only: enough for one-way TLS, and the base that mutual() and the failure
        // cases build on.
        return new TlsConfig.Builder().truststorePath(path("trust.p12")).truststorePassword(PASSWORD);
    }

    private static TlsConfig mutual(String alias) {
        // The same client.p12 holds both the alpha and beta entries, so only the alias decides
        // which key is sent.
        return trusting().keystorePath(path("client.p12")).keystorePassword(PASSWORD).keyAlias(alias)
                .keyPassword(PASSWORD).build();
    }

    @Test
    void oneWayTlsFromBuilderOrRequest() throws Exception {
        String url = start(false);

        // TLS settings on the client Builder apply to a request that carries none.
        SdkHttpResponse response = new DefaultHttpClient.Builder().tlsConfig(trusting().build()).build()
                .executeGet(new SdkHttpRequest.Builder(url).build());
        assertEquals(200, response.getStatusCode());
        assertEquals("anonymous", response.getBody());

        // A client built without TLS settings still connects when the request carries its own
        // TlsConfig.
        response = new DefaultHttpClient.Builder().build()
                .executeGet(new SdkHttpRequest.Builder(url).tlsConfig(trusting().build()).build());
        assertEquals("anonymous", response.getBody());
    }

    @Test
    void mutualTlsPresentsTheNamedKey() throws Exception {
        String url = start(true);
        DefaultHttpClient client = new DefaultHttpClient.Builder().build();

        // One client, two requests: each request's TlsConfig picks its own key, and the subject
        // echoed back proves which one was used.
        assertEquals("CN=alpha", client.executeGet(new SdkHttpRequest.Builder(url).tlsConfig(mutual("alpha")).build()).getBody());
        assertEquals("CN=beta", client.executeGet(new SdkHttpRequest.Builder(url).tlsConfig(mutual("beta")).build()).getBody());
    }

    @Test
    void badTrustMaterialOrMissingClientKeyFails() throws Exception {
        String url = start(true);

        // Three cases, each expected to fail: a truststore path that does not exist, a wrong
        // truststore password, and valid trust but no client key while the server demands one.
        for (TlsConfig tlsConfig : new TlsConfig[] {
                trusting().truststorePath(path("trust.p12") + ".missing").build(),
                trusting().truststorePassword("wrong").build(),
                trusting().build() }) {
            // A new client for each case, with the bad TlsConfig set on the Builder rather than on
            // the request.
            DefaultHttpClient client = new DefaultHttpClient.Builder().tlsConfig(tlsConfig).build();
            assertThrows(ConnectionException.class, () -> client.executeGet(new SdkHttpRequest.Builder(url).build()));
        }
    }
}
