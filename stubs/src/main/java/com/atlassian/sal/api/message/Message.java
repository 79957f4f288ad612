// Stand-in for the Shared Access Layer (SAL) API: only the members this plug-in calls.
package com.atlassian.sal.api.message;

public interface Message {
}
