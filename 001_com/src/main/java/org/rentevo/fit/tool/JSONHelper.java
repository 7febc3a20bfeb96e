package org.rentevo.fit.tool;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONHelper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Maps, lists and beans (by their getters) as JSON text, null values kept.
     */
    public static String jsonString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Can not write JSON: " + e.getMessage(), e);
        }
    }
}
