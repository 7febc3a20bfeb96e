/*
 * Stand-in for the API-gateway signing SDK, which no registry serves: only the members that
 * com.huawei.hwhttp.SignerUtil calls, written from those calls.
 */
package com.cloud.sdk.http;

public enum HttpMethodName {
    GET, POST, PUT, DELETE, HEAD, PATCH, OPTIONS
}
