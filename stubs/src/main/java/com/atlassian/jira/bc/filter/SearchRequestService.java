// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.bc.filter;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.search.SearchRequest;

public interface SearchRequestService {
    SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId);
}
