package org.rentevo.fit.fcall;

import java.util.HashMap;
import java.util.Map;

import org.rentevo.fit.intf.IFuncCall;

/**
 * The functions that test steps call by name.
 */
public class CallUtil {

    private static final Map<String, IFuncCall<?, ?>> CALLS = new HashMap<String, IFuncCall<?, ?>>();

    static {
        CALLS.put("http_get", new HttpCall("GET"));
        CALLS.put("http_post", new HttpCall("POST"));
    }

    /**
     * Returns the function registered under the name, or null for an unknown one.
     */
    public static IFuncCall<?, ?> getFCall(String name) {
        return CALLS.get(name);
    }
}
