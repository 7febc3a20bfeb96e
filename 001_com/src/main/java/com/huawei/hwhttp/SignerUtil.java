/*
 * Builds an SDK request from a URL, HTTP method, headers and body, signs it with an access key and
 * secret key through DefaultSigner, and returns the request's headers after signing. Query-string
 * pairs are copied into the request parameters so the signer sees them along with the endpoint,
 * method, headers and body. The main method runs one signing with fixed sample inputs and prints
 * the resulting headers.
 */
package com.huawei.hwhttp;

import com.cloud.sdk.DefaultRequest;
import com.cloud.sdk.Request;
import com.cloud.sdk.auth.credentials.BasicCredentials;
import com.cloud.sdk.auth.signer.DefaultSigner;
import com.cloud.sdk.http.HttpMethodName;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SignerUtil {

    public static Map<String,String> sign(String serviceName, String region, String ak, String sk,
                                          URL url, String httpMethod,
                                          Map<String,String> headers, String content){
        Request<?> request = new DefaultRequest(serviceName);
        try {
            // A URL that cannot be turned into a URI is only printed here; signing still goes on
            // without an endpoint set.
            request.setEndpoint(url.toURI());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        String q = url.getQuery();
        // Each pair is split at its first '='. A key with no '=' gets an empty value, and other
        // values are URL-decoded as UTF-8.
        if(q!=null && !q.isEmpty()){
            String ps[] = q.split("&");
            for(String qs:ps){
                String par [] = qs.split("=", 2);
                try {
                    request.addParameter(par[0], par.length==1?"":URLDecoder.decode(par[1],"utf-8"));
                } catch (UnsupportedEncodingException e) {
                    // Reached only if the UTF-8 charset name is rejected; the value is then
                    // decoded with the platform default charset.
                    request.addParameter(par[0], par.length==1?"":URLDecoder.decode(par[1]));
                }
            }
        }
        // Enum valueOf needs an exact constant name such as "GET"; "get" or an unknown verb throws
        // IllegalArgumentException.
        request.setHttpMethod(HttpMethodName.valueOf(httpMethod));
        request.setHeaders(headers);

        // A null or empty body gives no content stream; otherwise the bytes use the platform
        // default charset.
        request.setContent(content!=null&&!content.isEmpty()?new ByteArrayInputStream(content.getBytes()):null);

        DefaultSigner signer = new DefaultSigner();
        signer.setServiceName(serviceName);
        signer.setRegionName(region);
        signer.sign(request, new BasicCredentials(ak, sk));

        // Callers read the signature headers from this map, alongside the headers they passed in.
        return request.getHeaders();
    }

    public static void main(String[] args) throws MalformedURLException {
        Map<String, String> map = SignerUtil.sign("aaaa", UUID.randomUUID().toString(), "adsasd", "sdadafsdf",
                new URL("https://127.0.0.1:8080/test/sign"), "GET", new HashMap<String,String>(), "");
        System.out.println(map);
    }
}
