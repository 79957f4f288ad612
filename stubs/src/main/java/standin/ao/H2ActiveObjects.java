// Stand-in for ActiveObjects: the entity store, handing the SQL work on to an H2 database.
package standin.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.Default;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

/**
 * Entity interfaces become tables named by {@code @Table}, made on first use; each getter becomes
 * an UPPER_SNAKE column ({@code getIPsLock} is IPS_LOCK, a getter returning an entity is
 * TOKEN_ID-like), and ID is an identity key. Entities are proxies over their row: getters read it,
 * setters change it, {@code save()} writes the changes. Where clauses and orders pass to H2 as the
 * callers write them.
 * <p>
 * The JDBC URL is the system property {@code ao.h2.url}; without it each instance gets a private
 * in-memory database.
 */
public class H2ActiveObjects implements ActiveObjects {
    public static final String URL_PROPERTY = "ao.h2.url";
    private static final AtomicInteger DATABASES = new AtomicInteger();

    private final Connection connection;
    private final Set<Class<?>> tables = new HashSet<>();

    public H2ActiveObjects() {
        this(System.getProperty(URL_PROPERTY,
                "jdbc:h2:mem:activeobjects" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1"));
    }

    public H2ActiveObjects(String jdbcUrl) {
        try {
            this.connection = DriverManager.getConnection(jdbcUrl, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open " + jdbcUrl, e);
        }
    }

    @Override
    public synchronized <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (DBParam param : params) {
            columns.append(columns.length() == 0 ? "" : ", ").append(param.getField());
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        String sql = params.length == 0 ? "INSERT INTO " + table(type) + " DEFAULT VALUES"
                : "INSERT INTO " + table(type) + " (" + columns + ") VALUES (" + marks + ")";
        try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(statement, Arrays.stream(params).map(DBParam::getValue).toArray());
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                keys.next();
                return load(type, keys.getInt(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    @Override
    public synchronized <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        String alias = query.getAlias(type) != null ? query.getAlias(type) : table(type);
        List<T> found = new ArrayList<>();
        for (Map<String, Object> row : select(type, query, alias + ".*")) {
            found.add(proxy(type, row));
        }
        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(type, found.size());
        return found.toArray(result);
    }

    @Override
    public synchronized <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        return ((Number) select(type, query, "COUNT(*) AS N").get(0).get("N")).intValue();
    }

    @Override
    public synchronized void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            Row row = (Row) Proxy.getInvocationHandler(entity);
            execute("DELETE FROM " + table(row.type) + " WHERE ID = ?", row.values.get("ID"));
        }
    }

    private List<Map<String, Object>> select(Class<?> type, Query query, String what) {
        StringBuilder sql = new StringBuilder("SELECT ").append(what).append(" FROM ").append(table(type));
        if (query.getAlias(rawType(type)) != null) {
            sql.append(' ').append(query.getAlias(rawType(type)));
        }
        for (Map.Entry<Class<? extends RawEntity<?>>, String> join : query.getJoins().entrySet()) {
            sql.append(" JOIN ").append(table(join.getKey()));
            if (query.getAlias(join.getKey()) != null) {
                sql.append(' ').append(query.getAlias(join.getKey()));
            }
            sql.append(" ON ").append(join.getValue());
        }
        if (query.getWhereClause() != null) {
            sql.append(" WHERE ").append(query.getWhereClause());
        }
        if (query.getOrderClause() != null) {
            sql.append(" ORDER BY ").append(query.getOrderClause());
        }
        if (query.getLimit() >= 0) {
            sql.append(" LIMIT ").append(query.getLimit());
        }
        return rows(sql.toString(), query.getWhereParams());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends RawEntity<?>> rawType(Class<?> type) {
        return (Class<? extends RawEntity<?>>) type;
    }

    private <T> T load(Class<T> type, Object id) {
        List<Map<String, Object>> found = rows("SELECT * FROM " + table(type) + " WHERE ID = ?", id);
        return found.isEmpty() ? null : proxy(type, found.get(0));
    }

    private List<Map<String, Object>> rows(String sql, Object... params) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        Object value = resultSet.getObject(i);
                        row.put(meta.getColumnLabel(i).toUpperCase(),
                                value instanceof Clob ? resultSet.getString(i) : value);
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private void execute(String sql, Object... params) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static void bind(PreparedStatement statement, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, toSql(params[i]));
        }
    }

    private static Object toSql(Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof RawEntity) {
            return ((Row) Proxy.getInvocationHandler(value)).values.get("ID");
        }
        return value;
    }

    /**
     * The table name, after making the table on first use.
     */
    private String table(Class<?> type) {
        // An entity interface without @Table makes this line throw a NullPointerException in this
        // stub, whereas ActiveObjects derives a table name from the interface name when the
        // annotation is absent.
        String name = type.getAnnotation(Table.class).value();
        // In this stub, each entity type's table and indexes are made here on the type's first
        // use. ActiveObjects makes tables only when migrate is called for the type. The @Table
        // value is also used here exactly as written, while Atlassian's ActiveObjects puts AO_ and
        // a hash of the plug-in key in front of each table name.
        if (tables.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                    .append(" (ID INT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY");
            List<String> indexes = new ArrayList<>();
            for (Method getter : type.getMethods()) {
                String column = column(getter);
                if (column == null || getter.getParameterCount() > 0) {
                    continue;
                }
                sql.append(", ").append(column).append(' ').append(sqlType(getter));
                Default defaultValue = getter.getAnnotation(Default.class);
                if (defaultValue != null) {
                    boolean quoted = getter.getReturnType() == String.class;
                    sql.append(" DEFAULT ").append(quoted ? "'" + defaultValue.value().replace("'", "''") + "'"
                            : defaultValue.value());
                }
                if (getter.isAnnotationPresent(NotNull.class)) {
                    sql.append(" NOT NULL");
                }
                if (getter.isAnnotationPresent(Unique.class)) {
                    sql.append(" UNIQUE");
                }
                if (getter.isAnnotationPresent(Indexed.class)) {
                    indexes.add("CREATE INDEX IF NOT EXISTS IX_" + name + "_" + column + " ON " + name + " (" + column + ")");
                }
            }
            execute(sql.append(')').toString());
            for (String index : indexes) {
                execute(index);
            }
        }
        return name;
    }

    private static String sqlType(Method getter) {
        Class<?> type = getter.getReturnType();
        if (type == int.class || type == Integer.class || RawEntity.class.isAssignableFrom(type)) {
            return "INT";
        }
        if (type == long.class || type == Long.class) {
            return "BIGINT";
        }
        if (type == boolean.class || type == Boolean.class) {
            return "BOOLEAN";
        }
        if (Date.class.isAssignableFrom(type)) {
            return "TIMESTAMP";
        }
        StringLength length = getter.getAnnotation(StringLength.class);
        return length != null && length.value() == StringLength.UNLIMITED ? "CLOB" : "VARCHAR(255)";
    }

    /**
     * The column of a getter or setter, or null for the entity's own members.
     */
    private static String column(Method method) {
        if (method.getDeclaringClass() == Object.class || method.getDeclaringClass().getPackage() == RawEntity.class.getPackage()) {
            return null;
        }
        String name = method.getName().replaceFirst("^(get|is|set)", "");
        if (name.equals(method.getName())) {
            return null;
        }
        Class<?> type = method.getParameterCount() == 1 ? method.getParameterTypes()[0] : method.getReturnType();
        String column = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
        return RawEntity.class.isAssignableFrom(type) ? column + "_ID" : column;
    }

    private <T> T proxy(Class<T> type, Map<String, Object> values) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Row(type, values)));
    }

    /**
     * One entity: its row's values and the columns changed since the last save.
     */
    private class Row implements InvocationHandler {
        private final Class<?> type;
        private final Map<String, Object> values;
        private final Map<String, Object> changes = new LinkedHashMap<>();

        Row(Class<?> type, Map<String, Object> values) {
            this.type = type;
            this.values = values;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getID":
                    return values.get("ID");
                case "save":
                    save();
                    return null;
                case "getEntityType":
                    return type;
                case "equals":
                    return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                            && Proxy.getInvocationHandler(args[0]) instanceof Row
                            && ((Row) Proxy.getInvocationHandler(args[0])).type == type
                            && values.get("ID").equals(((Row) Proxy.getInvocationHandler(args[0])).values.get("ID"));
                case "hashCode":
                    return type.hashCode() * 31 + values.get("ID").hashCode();
                case "toString":
                    return type.getSimpleName() + values;
                default:
                    break;
            }
            String column = column(method);
            // In this stub, init, getEntityManager and the property-change listener methods reach
            // this point and do nothing or return null. ActiveObjects instead returns its entity
            // manager and tells registered listeners about property changes.
            if (column == null) {
                return null;
            }
            if (method.getParameterCount() == 1) {
                Object value = toSql(args[0]);
                values.put(column, value);
                changes.put(column, value);
                return null;
            }
            return fromSql(values.get(column), method.getReturnType());
        }

        private void save() {
            synchronized (H2ActiveObjects.this) {
                if (changes.isEmpty()) {
                    return;
                }
                List<Object> params = new ArrayList<>(changes.values());
                params.add(values.get("ID"));
                execute("UPDATE " + table(type) + " SET " + String.join(" = ?, ", changes.keySet()) + " = ? WHERE ID = ?",
                        params.toArray());
                changes.clear();
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private Object fromSql(Object value, Class<?> type) {
            if (RawEntity.class.isAssignableFrom(type)) {
                synchronized (H2ActiveObjects.this) {
                    return value == null ? null : load(type, value);
                }
            }
            if (value == null) {
                if (type == int.class || type == long.class) {
                    return type == int.class ? (Object) 0 : (Object) 0L;
                }
                return type == boolean.class ? Boolean.FALSE : null;
            }
            if (type == int.class || type == Integer.class) {
                return ((Number) value).intValue();
            }
            if (type == long.class || type == Long.class) {
                return ((Number) value).longValue();
            }
            if (type.isEnum()) {
                return Enum.valueOf((Class<Enum>) type, value.toString());
            }
            if (Date.class.isAssignableFrom(type)) {
                return new Date(((Date) value).getTime());
            }
            return value;
        }
    }
}
