/*
 * Checks the HTTP client that MySSLSocketFactory builds against a local HTTPS server whose
 * self-signed certificate is not in the client's trust store. The tests expect a request to
 * localhost to succeed when the certificate names localhost, and to fail with SSLException when it
 * names another host. Each test starts its server through selfSignedServer and stops it in a
 * finally block, so the port is freed even when the request throws.
 */
package com.garletra.android.utils;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MySSLSocketFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 60000)
    public void clientCompletesARequestToASelfSignedServer() throws Exception {
        HttpsServer https = selfSignedServer("localhost");
        try {
            HttpResponse response = client()
                    .execute(new HttpGet("https://localhost:" + https.getAddress().getPort() + "/"));
            assertEquals(200, response.getStatusLine().getStatusCode());
            assertEquals("hello", EntityUtils.toString(response.getEntity()));
        } finally {
            // A delay of 0 closes the listener at once without waiting for open exchanges.
            https.stop(0);
        }
    }

    @Test(timeout = 60000, expected = SSLException.class)
    public void clientRefusesACertificateForAnotherHost() throws Exception {
        HttpsServer https = selfSignedServer("other.example");
        try {
            client().execute(new HttpGet("https://localhost:" + https.getAddress().getPort() + "/"));
        } finally {
            https.stop(0);
        }
    }

    private static HttpClient client() throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null initialises an empty store, which a KeyStore needs before use; the
        // client is thus given no trusted certificate at all.
        trust.load(null, null);
        return new MySSLSocketFactory(trust).getNewHttpClient();
    }

    // A started HTTPS server answering "hello", with a self-signed certificate for the host named,
    // made by the JDK's keytool.
    private HttpsServer selfSignedServer(String host) throws Exception {
        File store = new File(tmp.getRoot(), "server.p12");
        char[] pass = "changeit".toCharArray();
        // CN=host puts the name under test into the certificate, and the PKCS12 file goes into the
        // rule's temporary folder.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + host, "-validity", "1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").start();
        // A nonzero exit means no key store was written, so the test fails here rather than later
        // at load.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext server = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; only the key managers matter
        // for the server side.
        server.init(kmf.getKeyManagers(), null, null);

        // Port 0 lets the system pick a free port, read back through getAddress().getPort(); a
        // backlog of 0 takes the system default.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(server));
        https.createContext("/", exchange -> {
            byte[] body = "hello".getBytes("UTF-8");
            // The exact length is sent, so the client reads a five-byte body and the entity equals
            // "hello".
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        https.start();
        return https;
    }
}
