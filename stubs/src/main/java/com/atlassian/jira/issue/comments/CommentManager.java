// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import java.util.List;

public interface CommentManager {
    List<Comment> getComments(Issue issue);
}
