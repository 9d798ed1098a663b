package de.rendavia.mticket.network;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The headers of a response, looked up by name without regard to case.
 */
public class ResponseHeaders {

    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * @param fields the header fields as {@link java.net.HttpURLConnection#getHeaderFields()}
     *               gives them; the status line, which has no name, is left out
     */
    public ResponseHeaders(Map<String, List<String>> fields) {
        if (fields != null) {
            for (Map.Entry<String, List<String>> field : fields.entrySet()) {
                if (field.getKey() != null && field.getValue() != null && !field.getValue().isEmpty()) {
                    headers.put(field.getKey(), field.getValue());
                }
            }
        }
    }

    /**
     * @return the first value of the header, or null if the response has none
     */
    public String getHeader(String name) {
        List<String> values = headers.get(name);
        return values == null ? null : values.get(0);
    }
}
