// Stand-in for the user directory API: only the members this plug-in calls.
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
