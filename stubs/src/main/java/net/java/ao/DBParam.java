// Stand-in for ActiveObjects (net.java.ao): only the members this plug-in calls.
package net.java.ao;

/**
 * A column name and the value to write into it.
 */
public class DBParam {
    private final String field;
    private final Object value;

    public DBParam(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}
