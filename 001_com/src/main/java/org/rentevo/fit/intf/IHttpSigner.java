package org.rentevo.fit.intf;

import java.util.Map;

/**
 * Signs an HTTP request before it goes out, by rewriting its headers.
 */
public interface IHttpSigner {

    String name();

    void sign(String method, String url, String content, Map<String, String> headers, ParameterTable table, String... args);
}
