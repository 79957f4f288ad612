// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.issue;

public interface IssueFieldConstants {
    String SUMMARY = "summary";
    String DESCRIPTION = "description";
    String PROJECT = "project";
    String STATUS = "status";
    String ASSIGNEE = "assignee";
    String REPORTER = "reporter";
    String CREATED = "created";
    String UPDATED = "updated";
}
