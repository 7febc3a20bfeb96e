/*
 * Stand-in for the API-gateway signing SDK, which no registry serves: only the members that
 * com.huawei.hwhttp.SignerUtil calls, written from those calls.
 */
package com.cloud.sdk.auth.signer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.cloud.sdk.Request;
import com.cloud.sdk.auth.credentials.BasicCredentials;

/**
 * Signs a request with HMAC-SHA256, keyed by the SK, over the method, path, sorted query
 * parameters, sorted headers and the SHA-256 of the body, scoped by date, region and service.
 * Adds X-Sdk-Date (kept when the request has one), Host and Authorization.
 */
public class DefaultSigner {

    /**
     * The algorithm name and the Scope part of Authorization follow this stub's own scheme. The
     * gateway SDK's signer writes SDK-HMAC-SHA256 with no scope, so a real gateway would not
     * accept these signatures.
     */
    private static final String ALGORITHM = "HMAC-SHA256";

    private String serviceName;

    private String regionName;

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void sign(Request<?> request, BasicCredentials credentials) {
        Map<String, String> headers = request.getHeaders();
        if (!headers.containsKey("X-Sdk-Date")) {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            headers.put("X-Sdk-Date", df.format(new Date()));
        }
        URI endpoint = request.getEndpoint();
        headers.put("Host", endpoint.getPort() < 0 ? endpoint.getHost() : endpoint.getHost() + ":" + endpoint.getPort());

        StringBuilder canonical = new StringBuilder();
        canonical.append(request.getHttpMethod()).append('\n');
        String path = endpoint.getRawPath() == null || endpoint.getRawPath().isEmpty() ? "/" : endpoint.getRawPath();
        canonical.append(path).append('\n');
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> p : new TreeMap<String, String>(request.getParameters()).entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(encode(p.getKey())).append('=').append(encode(p.getValue()));
        }
        canonical.append(query).append('\n');
        Map<String, String> sorted = new TreeMap<String, String>();
        for (Map.Entry<String, String> h : headers.entrySet()) {
            sorted.put(h.getKey().toLowerCase(), h.getValue() == null ? "" : h.getValue().trim());
        }
        for (Map.Entry<String, String> h : sorted.entrySet()) {
            canonical.append(h.getKey()).append(':').append(h.getValue()).append('\n');
        }
        String signedHeaders = String.join(";", sorted.keySet());
        canonical.append(signedHeaders).append('\n');
        canonical.append(hex(sha256(body(request.getContent()))));

        String date = headers.get("X-Sdk-Date");
        String scope = date.substring(0, 8) + "/" + regionName + "/" + serviceName;
        String toSign = ALGORITHM + "\n" + date + "\n" + scope + "\n"
                + hex(sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        String signature = hex(hmac(credentials.getSecretKey(), toSign));
        headers.put("Authorization", ALGORITHM + " Access=" + credentials.getAccessKey() + ", Scope=" + scope
                + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] body(InputStream in) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0) {
                    buf.write(b, 0, n);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Can not read the request body", e);
            }
        }
        return buf.toByteArray();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
