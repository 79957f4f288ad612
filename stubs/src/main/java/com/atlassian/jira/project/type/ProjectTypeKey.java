// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.project.type;

/**
 * The key of a project type, such as "software" or "service_desk".
 */
public final class ProjectTypeKey {
    private final String key;

    public ProjectTypeKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
