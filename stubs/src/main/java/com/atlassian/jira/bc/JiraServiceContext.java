// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraServiceContext {
    ApplicationUser getLoggedInApplicationUser();
}
