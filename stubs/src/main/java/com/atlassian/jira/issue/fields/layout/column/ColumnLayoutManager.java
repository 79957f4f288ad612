// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.issue.fields.layout.column;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;

public interface ColumnLayoutManager {
    ColumnLayout getColumnLayout(ApplicationUser user, SearchRequest filter);
}
