// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public interface CustomField {
    String getId();

    CustomFieldType getCustomFieldType();
}
