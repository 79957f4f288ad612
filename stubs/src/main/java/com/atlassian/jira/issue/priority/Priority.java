// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.issue.priority;

public interface Priority {
    Long getSequence();
}
