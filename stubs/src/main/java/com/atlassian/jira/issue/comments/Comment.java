// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Date;

public interface Comment {
    Long getId();

    Issue getIssue();

    Date getCreated();

    String getGroupLevel();

    Long getRoleLevelId();

    String getBody();

    ApplicationUser getAuthorApplicationUser();
}
