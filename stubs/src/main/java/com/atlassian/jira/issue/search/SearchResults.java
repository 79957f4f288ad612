// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.issue.search;

import java.util.List;

/**
 * The issues one search found.
 */
public class SearchResults<T> {
    private final List<T> results;

    public SearchResults(List<T> results) {
        this.results = results;
    }

    public List<T> getIssues() {
        return results;
    }

    public List<T> getResults() {
        return results;
    }
}
