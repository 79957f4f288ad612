// Stand-in for the Shared Access Layer (SAL) API: only the members this plug-in calls.
package com.atlassian.sal.api.user;

/**
 * The key of a user.
 */
public final class UserKey {
    private final String value;

    public UserKey(String value) {
        this.value = value;
    }

    public String getStringValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UserKey && ((UserKey) other).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
