/*
 * Tests the app's per-host certificate handling in two cases. First, a request to a host whose CA
 * certificate is fetched from a configured address fails the TLS handshake when that certificate
 * did not sign the server's, and the certificate is not fetched again. Second, a certificate
 * loaded for a host is no longer among the trust manager's accepted issuers once it is deleted for
 * that host.
 */
package com.galnevik.internal.common.netclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norleria.android.BackendTestBase;
import com.sun.net.httpserver.HttpServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.SSLHandshakeException;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HttpClientTest extends BackendTestBase {

    @Test
    public void aWrongCertificateAtTheCertificateAddressFailsTheRequestAfterOneDownload() throws Exception {
        // a CA of the JDK's own list, which did not sign the balancer's certificate
        KeyStore jdk = KeyStore.getInstance("JKS");
        // The JDK's cacerts file is a JKS store; loading it with a null password skips the
        // integrity check, which reading certificates does not need.
        try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            jdk.load(in, null);
        }
        // The DER encoding of whichever certificate the first alias names, served as the body of
        // the certificate download.
        byte[] other = jdk.getCertificate(jdk.aliases().nextElement()).getEncoded();
        AtomicInteger downloads = new AtomicInteger();
        // Port 0 lets the system pick a free port, which getAddress reads back when the
        // certificate URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // answers three times at most, so that a client that keeps retrying comes to an end
            if (downloads.incrementAndGet() <= 3) {
                ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, other.length);
                ex.getResponseBody().write(other);
            } else {
                ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            }
            ex.close();
        });
        server.start();
        try {
            HttpClient.getInstance().setup(new CertificateStorage.Builder(RuntimeEnvironment.getApplication())
                    .withHttpsHost("balancer.example", "http://127.0.0.1:" + server.getAddress().getPort() + "/ca.crt"));
            // Closing the response matters only if the handshake unexpectedly succeeds, and then
            // fail reports it.
            new HttpRequest("https://balancer.example/get.json").execute().close();
            fail("the balancer's certificate was trusted");
        } catch (SSLHandshakeException expected) {
        } finally {
            server.stop(0);
        }
        // The server would have answered twice more, so a count of 1 shows the client downloaded
        // the certificate once and did not retry after the handshake failed.
        assertEquals(1, downloads.get());
    }

    @Test
    public void aCertificateDeletedForItsHostIsNoLongerTrusted() throws Exception {
        CertificateStorage storage = new CertificateStorage.Builder(RuntimeEnvironment.getApplication()).build();
        Response ca = new Response.Builder()
                .request(new Request.Builder().url("http://crt.comodoca.com/COMODORSAAddTrustCA.crt").build())
                .protocol(Protocol.HTTP_1_1)
                .code(HttpURLConnection.HTTP_OK)
                .body(ResponseBody.create(MediaType.parse("application/pkix-cert"),
                        Files.readAllBytes(Paths.get("target/backend/ca.der"))))
                .build();

        storage.loadCertificate("balancer.example", ca);
        // mX509TrustManager is static, so the count is read off the class, not off this storage
        // instance.
        assertEquals(1, CertificateStorage.mX509TrustManager.getAcceptedIssuers().length);
        storage.deleteCertificate("balancer.example");

        assertEquals(0, CertificateStorage.mX509TrustManager.getAcceptedIssuers().length);
    }
}
