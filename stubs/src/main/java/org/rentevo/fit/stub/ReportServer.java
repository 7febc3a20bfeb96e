/*
 * Stand-in for the servers the reports talk to, which can't be had here: TMSS, the CD platform's
 * report endpoint and the quick report service. It prints every request it gets.
 */
package org.rentevo.fit.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Listens on 127.0.0.1 at the port given as the only argument. GET /tmss/set answers 204 when ver,
 * tid and result are all given, else 400. A POST answers 200 with {"result_code":"0"} when its
 * body is a JSON object, else 400 with {"result_code":"1"}. Any other GET answers 200 with the
 * request's headers.
 */
public class ReportServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ReportServer::handle);
        server.start();
        System.out.println("Report server listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
        }
        String body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        String method = ex.getRequestMethod();
        URI uri = ex.getRequestURI();
        StringBuilder headers = new StringBuilder();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            headers.append(h.getKey()).append(": ").append(String.join(", ", h.getValue())).append('\n');
        }
        synchronized (ReportServer.class) {
            System.out.println(method + " " + uri + "\n" + headers + body + "\n");
        }

        int code;
        String answer;
        if ("POST".equals(method)) {
            boolean json = isJsonObject(body);
            code = json ? 200 : 400;
            answer = json ? "{\"result_code\":\"0\"}" : "{\"result_code\":\"1\"}";
        } else if ("/tmss/set".equals(uri.getPath())) {
            Set<String> given = new HashSet<String>();
            for (String pair : String.valueOf(uri.getQuery()).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && !kv[1].isEmpty()) {
                    given.add(kv[0]);
                }
            }
            code = given.contains("ver") && given.contains("tid") && given.contains("result") ? 204 : 400;
            answer = "";
        } else {
            code = 200;
            answer = headers.toString();
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static boolean isJsonObject(String body) {
        try {
            return MAPPER.readTree(body).isObject();
        } catch (IOException e) {
            return false;
        }
    }
}
