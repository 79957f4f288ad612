// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.entity.property;

public interface EntityProperty {
    String getValue();
}
