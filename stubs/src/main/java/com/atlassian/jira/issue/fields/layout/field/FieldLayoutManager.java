// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.Issue;

public interface FieldLayoutManager {
    FieldLayout getFieldLayout(Issue issue);
}
