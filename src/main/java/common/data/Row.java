package common.data;

import java.util.LinkedHashMap;

/**
 * One result row keyed by column label, in the query's column order.
 */
public class Row extends LinkedHashMap<String, Object> {

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
