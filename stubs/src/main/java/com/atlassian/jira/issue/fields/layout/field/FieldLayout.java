// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayout {
    FieldLayoutItem getFieldLayoutItem(String fieldId);
}
