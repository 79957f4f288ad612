// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.issue;

public interface RendererManager {
    JiraRendererPlugin getRendererForType(String rendererType);

    interface JiraRendererPlugin {
        String render(String value, Object issueRenderContext);
    }
}
