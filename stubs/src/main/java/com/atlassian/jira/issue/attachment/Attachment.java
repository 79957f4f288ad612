// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.issue.attachment;

public interface Attachment {
    Long getId();

    Long getIssueId();

    String getFilename();

    Long getFilesize();

    String getMimetype();
}
