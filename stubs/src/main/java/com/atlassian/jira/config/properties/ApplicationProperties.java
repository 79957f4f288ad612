// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
    String getString(String key);

    boolean getOption(String key);
}
