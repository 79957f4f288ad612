// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.permission;

/**
 * The key of a project permission.
 */
public final class ProjectPermissionKey {
    private final String key;

    public ProjectPermissionKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
