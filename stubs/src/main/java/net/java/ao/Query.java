// Stand-in for ActiveObjects (net.java.ao): only the members this plug-in calls.
package net.java.ao;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The clauses of one SELECT, kept as given: table aliases, joins, where clause with its
 * parameters, order and limit.
 */
public class Query {
    private final Map<Class<? extends RawEntity<?>>, String> aliases = new LinkedHashMap<>();
    private final Map<Class<? extends RawEntity<?>>, String> joins = new LinkedHashMap<>();
    private String whereClause;
    private Object[] whereParams = new Object[0];
    private String orderClause;
    private int limit = -1;

    public static Query select() {
        return new Query();
    }

    public Query alias(Class<? extends RawEntity<?>> table, String alias) {
        aliases.put(table, alias);
        return this;
    }

    public Query join(Class<? extends RawEntity<?>> join, String on) {
        joins.put(join, on);
        return this;
    }

    public Query where(String clause, Object... params) {
        whereClause = clause;
        whereParams = params;
        return this;
    }

    public Query order(String clause) {
        orderClause = clause;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public String getAlias(Class<? extends RawEntity<?>> table) {
        return aliases.get(table);
    }

    public Map<Class<? extends RawEntity<?>>, String> getJoins() {
        return joins;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }

    public String getOrderClause() {
        return orderClause;
    }

    public int getLimit() {
        return limit;
    }
}
