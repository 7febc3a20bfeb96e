/*
 * Drives http_get and http_post through CallUtil against a local HttpServer. The server records
 * each request's headers and body in order and answers 200 with a small JSON object. Signing
 * output is also checked directly through SignerUtil.sign. A fresh server runs for each test, so
 * headers and bodies index that test's requests from 0.
 */
package org.rentevo.fit.fcall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.huawei.hwhttp.SignerUtil;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.rentevo.fit.intf.DataInvalidException;
import org.rentevo.fit.intf.FuncResponse;
import org.rentevo.fit.intf.IFuncCall;
import org.rentevo.fit.intf.ParameterTable;
import org.rentevo.fit.intf.TContext;

class HttpCallTest {

    private HttpServer server;
    private String base;
    private final List<Headers> headers = new ArrayList<Headers>();
    private final List<String> bodies = new ArrayList<String>();

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port; base reads the chosen port back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0;) {
                    body.write(b, 0, n);
                }
            }
            // Both lists are filled before the answer is sent, so they are complete once the
            // client call returns.
            headers.add(ex.getRequestHeaders());
            bodies.add(body.toString("UTF-8"));
            byte[] answer = "{\"result_code\":\"0\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private FuncResponse<Map<String, Object>> call(String name, ParameterTable table, String args) throws Exception {
        IFuncCall<String, Map<String, Object>> http = (IFuncCall<String, Map<String, Object>>) CallUtil.getFCall(name);
        // HttpCall never reads the context, so an empty TContext with no project is enough.
        return http.run(new TContext(), table, args);
    }

    @Test
    void signedGetCarriesAuthorization() throws Exception {
        ParameterTable table = new ParameterTable();
        // The first item picks the signer and the rest become its arguments. The checks expect the
        // access key inside Authorization and an X-Sdk-Date of eight digits, T, six digits, Z.
        table.add("signer", "hw_aksk, svc, region, MYAK, MYSK");
        FuncResponse<Map<String, Object>> resp = call("http_get", table, base + "/api/ping?x=1");
        assertEquals(0, resp.getCode());
        assertEquals(200, resp.getEntity().get("httpcode"));
        assertTrue(headers.get(0).getFirst("Authorization").contains("MYAK"));
        assertTrue(headers.get(0).getFirst("X-Sdk-Date").matches("\\d{8}T\\d{6}Z"));

        // An unknown signer name throws before any connection is opened.
        table.add("signer", "nosuch, a");
        assertThrows(DataInvalidException.class, () -> call("http_get", table, base));
    }

    @Test
    void signatureDependsOnSecretKey() throws Exception {
        // Fixing X-Sdk-Date makes the output depend only on the inputs: the same keys give the
        // same Authorization, and another secret key gives a different one.
        URL url = new URL(base + "/test/sign?b=2&a=x%20y");
        Map<String, String> given = new HashMap<String, String>();
        given.put("X-Sdk-Date", "20261217T100000Z");
        String first = SignerUtil.sign("svc", "region", "AK", "SK1", url, "GET", given, "").get("Authorization");
        String again = SignerUtil.sign("svc", "region", "AK", "SK1", url, "GET", given, "").get("Authorization");
        String other = SignerUtil.sign("svc", "region", "AK", "SK2", url, "GET", given, "").get("Authorization");
        assertEquals(first, again);
        assertNotEquals(first, other);
    }

    @Test
    void queryValueKeepsItsEqualsSigns() throws Exception {
        // A query value with raw '=' signs, and the same value percent-escaped, must give the same
        // Authorization.
        Map<String, String> given = new HashMap<String, String>();
        given.put("X-Sdk-Date", "20261217T100000Z");
        String plain = SignerUtil.sign("svc", "region", "AK", "SK", new URL(base + "/s?k=YQ=="), "GET", given, "").get("Authorization");
        String escaped = SignerUtil.sign("svc", "region", "AK", "SK", new URL(base + "/s?k=YQ%3D%3D"), "GET", given, "").get("Authorization");
        assertEquals(escaped, plain);
    }

    @Test
    void postExpandsContentUnlessIgnored() throws Exception {
        ParameterTable parent = new ParameterTable();
        parent.add("user", "bob");
        ParameterTable table = new ParameterTable();
        table.setParent(parent);
        table.add("content", "{\"user\":\"${user}\"}");
        table.add("Content-type", "application/json");
        // Content-type takes its header value from the table. result_code comes from the server's
        // JSON answer, copied into the entity.
        FuncResponse<Map<String, Object>> resp = call("http_post", table, base + "/report, Content-type");
        assertEquals("0", resp.getEntity().get("result_code"));
        table.add("ignore_expend_content", "true");
        // This request names no headers and sets ignore_expend_content to true, so ${user} is sent
        // literally.
        call("http_post", table, base + "/report");
        assertEquals("{\"user\":\"bob\"}", bodies.get(0));
        assertEquals("application/json", headers.get(0).getFirst("Content-type"));
        assertEquals("{\"user\":\"${user}\"}", bodies.get(1));
    }
}
