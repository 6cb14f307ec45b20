/*
 * Splits a URL query string into an ordered map from parameter names to raw values.
 */
package de.rendavia.mticket.common;

import java.util.LinkedHashMap;
import java.util.Map;

public final class QueryParser {

    private QueryParser() {
    }

    /**
     * Splits a query string into its parameters. Values stay URL-encoded; a parameter without
     * '=' has the empty value, and a repeated name keeps its first value.
     */
    public static Map<String, String> parse(String query) {
        // LinkedHashMap keeps the parameters in query order.
        Map<String, String> parameters = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return parameters;
        }
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            String name = index < 0 ? pair : pair.substring(0, index);
            if (!name.isEmpty() && !parameters.containsKey(name)) {
                // Only the first '=' splits: "a=1&b&a=2&=x" gives a=1 and b empty, dropping the
                // second a and the nameless =x, while "c=x=y" gives c the value x=y.
                parameters.put(name, index < 0 ? "" : pair.substring(index + 1));
            }
        }
        return parameters;
    }
}
