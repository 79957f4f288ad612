// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Locale;

public interface JiraAuthenticationContext {
    ApplicationUser getLoggedInUser();

    ApplicationUser getUser();

    boolean isLoggedInUser();

    Locale getLocale();
}
