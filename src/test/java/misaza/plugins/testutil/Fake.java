package misaza.plugins.testutil;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * A Jira object for tests that only need a few of its values: each named getter answers its value,
 * every other member null.
 */
public final class Fake {
    private Fake() {
    }

    public static <T> T of(Class<T> type, Object... namesAndValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return type.getSimpleName() + values;
                        default:
                            return values.get(method.getName());
                    }
                }));
    }
}
