/*
 * Runs one HTTP GET or POST for a test step and returns what came back as a map. run splits args
 * into the URL and header names, and takes each header's value from the parameter table; for POST
 * it also takes the body from the table. An optional signer from SIGNERS may rewrite the headers
 * before HttpURLConnection sends the request, and read collects the answer. SIGNERS and MAPPER are
 * static and shared by both instances that CallUtil registers; method is the only state each
 * instance holds.
 */
package org.rentevo.fit.fcall;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.rentevo.fit.ext.hwaksk.HWAkSkSign;
import org.rentevo.fit.intf.DataInvalidException;
import org.rentevo.fit.intf.FuncResponse;
import org.rentevo.fit.intf.IFuncCall;
import org.rentevo.fit.intf.IHttpSigner;
import org.rentevo.fit.intf.ParamIncertitudeException;
import org.rentevo.fit.intf.ParameterTable;
import org.rentevo.fit.intf.TContext;
import org.rentevo.fit.log.LogUtil;
import org.rentevo.fit.tool.FileUtils;
import org.rentevo.fit.tool.StringUtil;

/**
 * http_get and http_post. args is "url[, header name...]", the header values come from the table.
 * A POST sends the table's content, expanded unless ignore_expend_content is true. The table's
 * signer, "name, arg...", names the IHttpSigner that signs the request.
 *
 * The entity holds httpcode, body and, for a JSON object body, its top-level fields. A request
 * that gets no answer returns code 1 and no httpcode.
 */
class HttpCall implements IFuncCall<String, Map<String, Object>> {

    /**
     * Filled once when the class loads and never changed after, so only a signer built in the
     * static block can be named by a table's signer value.
     */
    private static final Map<String, IHttpSigner> SIGNERS = new HashMap<String, IHttpSigner>();

    static {
        IHttpSigner aksk = new HWAkSkSign();
        SIGNERS.put(aksk.name(), aksk);
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String method;

    HttpCall(String method) {
        this.method = method;
    }

    @Override
    @SuppressWarnings("unchecked")
    public FuncResponse<Map<String, Object>> run(TContext ctx, ParameterTable table, String args)
            throws ParamIncertitudeException, DataInvalidException {
        String[] parts = args.split(",");
        String url = parts[0].trim();
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (int i = 1; i < parts.length; i++) {
            String name = parts[i].trim();
            headers.put(name, table.getPara(name, ""));
        }

        String content = null;
        // GET leaves content null, so no output stream is opened and the signer gets no body.
        if ("POST".equals(method)) {
            content = table.getPara("content", "");
            // Only a value that Boolean.valueOf reads as true, in any letter case, turns expansion
            // off. An unknown ${name} or an unclosed ${ throws out of run before any request is
            // made.
            if (!Boolean.valueOf(table.getPara("ignore_expend_content", "false"))) {
                content = StringUtil.expend(content, table);
            }
        }

        // Signing runs after expansion and before the connection opens, so the signer sees the
        // same body that is sent, and every header it writes is copied onto the request. For
        // "name, a, b" it receives the trimmed arguments a and b.
        String signer = table.getPara("signer", null);
        if (signer != null) {
            String[] sargs = signer.split(",");
            for (int i = 0; i < sargs.length; i++) {
                sargs[i] = sargs[i].trim();
            }
            IHttpSigner s = SIGNERS.get(sargs[0]);
            if (s == null) {
                throw new DataInvalidException("Unknown signer: " + sargs[0]);
            }
            s.sign(method, url, content, headers, table, Arrays.copyOfRange(sargs, 1, sargs.length));
        }

        Map<String, Object> entity = new HashMap<String, Object>();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            if (content != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(content.getBytes(FileUtils.UTF8));
                }
            }
            int code = conn.getResponseCode();
            // Answers with code 400 and up keep their body in the error stream, which may be null;
            // read turns null into "".
            String body = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
            // The JSON fields go in first, so the httpcode and body written after them replace any
            // top-level field of the same name.
            if (body.trim().startsWith("{")) {
                try {
                    entity.putAll(MAPPER.readValue(body, Map.class));
                } catch (IOException e) {
                    LogUtil.debug("Answer of {} is no JSON object: {}", url, e.getMessage());
                }
            }
            entity.put("httpcode", code);
            entity.put("body", body);
            return new FuncResponse<Map<String, Object>>(0, entity);
        } catch (IOException e) {
            LogUtil.error("{} {} got no answer: {}", method, url, e.toString());
            entity.put("error", e.toString());
            return new FuncResponse<Map<String, Object>>(1, entity);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream is = in) {
            byte[] b = new byte[8192];
            int n;
            while ((n = is.read(b)) > 0) {
                buf.write(b, 0, n);
            }
        }
        return new String(buf.toByteArray(), FileUtils.UTF8);
    }
}
