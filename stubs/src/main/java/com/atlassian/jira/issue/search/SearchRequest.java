// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.issue.search;

import com.atlassian.query.Query;

public interface SearchRequest {
    Long getId();

    String getName();

    Query getQuery();
}
