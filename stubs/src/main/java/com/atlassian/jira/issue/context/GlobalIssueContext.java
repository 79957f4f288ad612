// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.issue.context;

/**
 * The context that covers every project.
 */
public final class GlobalIssueContext implements JiraContextNode {
    private static final GlobalIssueContext INSTANCE = new GlobalIssueContext();

    private GlobalIssueContext() {
    }

    public static GlobalIssueContext getInstance() {
        return INSTANCE;
    }
}
