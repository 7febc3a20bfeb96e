/*
 * Fills ${name} placeholders in text from a parameter table chain. It fails on a name that no
 * table holds, or on a placeholder without its closing brace.
 */
package org.rentevo.fit.tool;

import org.rentevo.fit.intf.DataInvalidException;
import org.rentevo.fit.intf.ParamIncertitudeException;
import org.rentevo.fit.intf.ParameterTable;

public class StringUtil {

    /**
     * Replaces each ${name} in text by the table's value, looked up through its parents.
     */
    public static String expend(String text, ParameterTable table) throws ParamIncertitudeException, DataInvalidException {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int start;
        // Each search resumes after the last closing brace in text, so an inserted value is never
        // scanned again. For "t_${user}_${id}." with user alice and id 7, the names span 2..8 and
        // 10..14 and the result is t_alice_7.
        while ((start = text.indexOf("${", from)) >= 0) {
            int end = text.indexOf('}', start + 2);
            if (end < 0) {
                throw new DataInvalidException("No closing '}' after '${' in: " + text);
            }
            String name = text.substring(start + 2, end);
            String value = table.getPara(name, null);
            if (value == null) {
                throw new ParamIncertitudeException("Parameter not found: " + name);
            }
            sb.append(text, from, start).append(value);
            from = end + 1;
        }
        return sb.append(text.substring(from)).toString();
    }
}
