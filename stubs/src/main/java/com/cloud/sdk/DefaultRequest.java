/*
 * Stand-in for the API-gateway signing SDK, which no registry serves: only the members that
 * com.huawei.hwhttp.SignerUtil calls, written from those calls.
 */
package com.cloud.sdk;

import java.io.InputStream;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import com.cloud.sdk.http.HttpMethodName;

/**
 * The constructor in this stub drops its serviceName argument and the class has no getter for it.
 * The SDK's request keeps the service name it is given.
 */
public class DefaultRequest<T> implements Request<T> {

    private URI endpoint;

    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    private HttpMethodName httpMethod = HttpMethodName.GET;

    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    private InputStream content;

    /**
     * The signer takes the service name from DefaultSigner.setServiceName.
     */
    public DefaultRequest(String serviceName) {
    }

    @Override
    public void setEndpoint(URI endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public URI getEndpoint() {
        return endpoint;
    }

    @Override
    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    @Override
    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public void setHttpMethod(HttpMethodName httpMethod) {
        this.httpMethod = httpMethod;
    }

    @Override
    public HttpMethodName getHttpMethod() {
        return httpMethod;
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        this.headers.clear();
        this.headers.putAll(headers);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public void setContent(InputStream content) {
        this.content = content;
    }

    @Override
    public InputStream getContent() {
        return content;
    }
}
