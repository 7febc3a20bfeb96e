/*
 * Adapts the signing helper to IHttpSigner under the name "hw_aksk" and rewrites the caller's
 * header map in place with the signed result.
 */
package org.rentevo.fit.ext.hwaksk;

import com.huawei.hwhttp.SignerUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.rentevo.fit.intf.IHttpSigner;
import org.rentevo.fit.intf.ParameterTable;

public class HWAkSkSign implements IHttpSigner {


    @Override
    public String name() {
        return "hw_aksk";
    }

    @Override
    public void sign(String method, String url, String content, Map<String, String> headers, ParameterTable table, String... args) {

        URL u = null;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            // A malformed URL is rethrown unchecked, so signing stops before any header is
            // touched.
            throw new RuntimeException(e);
        }

        // args must hold service name, region, access key and secret key in that order; fewer than
        // four throws ArrayIndexOutOfBoundsException.
        String serviceName = args[0];
        String region = args[1];
        String ak = args[2];
        String sk = args[3];

        Map<String, String> signedMap = SignerUtil.sign(serviceName, region, ak, sk, u, method, headers, content);
        // 使用签名后的header替换原来的
        headers.clear();
        for (String k : signedMap.keySet()) {
            // 这些头不加了
            if(k.equalsIgnoreCase("Content-Length"))continue;
            // String.valueOf turns a null header value into the text "null".
            headers.put(k, String.valueOf(signedMap.get(k)));
        }

    }

}
