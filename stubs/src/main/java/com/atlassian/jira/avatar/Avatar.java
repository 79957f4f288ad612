// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.avatar;

public interface Avatar {
    enum Size {
        SMALL
    }
}
