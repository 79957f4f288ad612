// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.issue.search;

public class SearchException extends Exception {
    public SearchException(String message) {
        super(message);
    }
}
