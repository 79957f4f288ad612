// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.template.velocity;

import java.util.Map;

public interface VelocityParamFactory {
    Map<String, Object> getDefaultVelocityParams();
}
