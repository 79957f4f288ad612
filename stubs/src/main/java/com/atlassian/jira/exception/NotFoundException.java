// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.exception;

public class NotFoundException extends RuntimeException {
    public NotFoundException(String message) {
        super(message);
    }
}
