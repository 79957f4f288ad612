// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;

/**
 * The user a service call acts for.
 */
public class JiraServiceContextImpl implements JiraServiceContext {
    private final ApplicationUser user;

    public JiraServiceContextImpl(ApplicationUser user) {
        this.user = user;
    }

    @Override
    public ApplicationUser getLoggedInApplicationUser() {
        return user;
    }
}
