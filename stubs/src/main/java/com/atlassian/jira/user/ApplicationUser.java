// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getKey();

    String getName();

    String getUsername();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}
