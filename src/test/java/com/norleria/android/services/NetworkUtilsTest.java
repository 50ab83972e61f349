package com.norleria.android.services;

import static org.junit.Assert.assertEquals;

import com.galnevik.internal.common.netclient.HttpRequest;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import okhttp3.Response;
import com.norleria.android.AppTestBase;
import org.junit.Test;

public class NetworkUtilsTest extends AppTestBase {

    @Test
    public void styleListRequestsAskForNewStylesAndCarryTheClientHeaders() throws Exception {
        List<String> seen = new ArrayList<>();
        // Port 0 lets the system choose a free port; the base URL reads that port back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Records one entry per request, in arrival order: the URI with its query, the Host
            // header, and whether a Date header is present. The asserts after stop read these
            // entries by index.
            seen.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Host")
                    + " " + ex.getRequestHeaders().containsKey("Date"));
            byte[] body = "[]".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1.4/";
            try (Response r = new HttpRequest(base + "style_type_male.json").execute()) {
                assertEquals("[]", r.body().string());
            }
            // The response is closed without being read, since only the recorded request matters
            // here.
            new HttpRequest(base + "hair_type_0_male.json").execute().close();
        } finally {
            // Stopping the server in finally frees the port even when a request or the assert
            // inside the try fails.
            server.stop(0);
        }
        assertEquals("/v1.4/style_type_male.json?new 127.0.0.1 true", seen.get(0));
        assertEquals("/v1.4/hair_type_0_male.json 127.0.0.1 true", seen.get(1));
    }
}
