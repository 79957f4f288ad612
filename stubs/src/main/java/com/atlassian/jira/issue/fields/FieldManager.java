// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.issue.fields;

import java.util.Set;

public interface FieldManager {
    boolean isNavigableField(String id);

    NavigableField getNavigableField(String id);

    Set<NavigableField> getNavigableFields();
}
