// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.event.issue;

public interface IssueEventManager {
    void dispatchEvent(IssueEventBundle issueEventBundle);
}
