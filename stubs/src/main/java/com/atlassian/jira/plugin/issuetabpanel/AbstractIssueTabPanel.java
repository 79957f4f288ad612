// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.plugin.issuetabpanel;

/**
 * Keeps the module descriptor the host hands in.
 */
public abstract class AbstractIssueTabPanel implements IssueTabPanel {
    protected IssueTabPanelModuleDescriptor descriptor;

    @Override
    public void init(IssueTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }
}
