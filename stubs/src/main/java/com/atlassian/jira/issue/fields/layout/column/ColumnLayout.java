// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.issue.fields.layout.column;

import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

public interface ColumnLayout {
    List<ColumnLayoutItem> getAllVisibleColumnLayoutItems(ApplicationUser user);
}
