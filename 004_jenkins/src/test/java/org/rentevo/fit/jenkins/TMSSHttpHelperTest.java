/*
 * Checks that TMSSHttpHelper.setResult sends one GET to /tmss/set on the given base URL, with ver,
 * tid and result in the query and the space in the tid sent as %20, by recording each request a
 * local HTTP server receives.
 */
package org.rentevo.fit.jenkins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

class TMSSHttpHelperTest {

    @Test
    void tmssGetsTheResultWithEscapedTid() throws Exception {
        List<String> seen = new ArrayList<String>();
        // Port 0 makes the system pick a free port, which is read back to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            // A length of -1 sends the 204 with no body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        try {
            TMSSHttpHelper.setResult("http://127.0.0.1:" + server.getAddress().getPort(), "v1", "case 1", "1");
        } finally {
            server.stop(0);
        }
        assertEquals("[GET /tmss/set?ver=v1&tid=case%201&result=1]", seen.toString());
    }
}
