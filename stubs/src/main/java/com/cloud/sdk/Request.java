/*
 * Stand-in for the API-gateway signing SDK, which no registry serves: only the members that
 * com.huawei.hwhttp.SignerUtil calls, written from those calls.
 */
package com.cloud.sdk;

import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import com.cloud.sdk.http.HttpMethodName;

/**
 * An HTTP request to sign.
 */
public interface Request<T> {

    void setEndpoint(URI endpoint);

    URI getEndpoint();

    void addParameter(String name, String value);

    Map<String, String> getParameters();

    void setHttpMethod(HttpMethodName method);

    HttpMethodName getHttpMethod();

    /**
     * Copies the entries into the request's own headers.
     */
    void setHeaders(Map<String, String> headers);

    Map<String, String> getHeaders();

    void setContent(InputStream content);

    InputStream getContent();
}
