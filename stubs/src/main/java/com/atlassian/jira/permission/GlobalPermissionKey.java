// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.permission;

/**
 * The key of a global permission.
 */
public final class GlobalPermissionKey {
    public static final GlobalPermissionKey SYSTEM_ADMIN = new GlobalPermissionKey("SYSTEM_ADMIN");

    private final String key;

    private GlobalPermissionKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
