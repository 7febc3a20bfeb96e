/*
 * Stand-in for the API-gateway signing SDK, which no registry serves: only the members that
 * com.huawei.hwhttp.SignerUtil calls, written from those calls.
 */
package com.cloud.sdk.auth.credentials;

/**
 * An access key (AK) and its secret key (SK).
 */
public class BasicCredentials {

    private final String accessKey;

    private final String secretKey;

    public BasicCredentials(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
