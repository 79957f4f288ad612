// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.event.issue;

import java.util.Collection;

public interface IssueEventBundle {
    Collection<JiraIssueEvent> getEvents();

    boolean doesSendEmailNotification();
}
