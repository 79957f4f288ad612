// Stand-in for the core utilities: only the members this plug-in calls.
package com.atlassian.core.util.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class EasyList {
    private EasyList() {
    }

    @SafeVarargs
    public static <T> List<T> build(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
