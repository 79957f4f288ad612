// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Date;
import java.util.Map;

/**
 * One entry of an issue tab panel; the host renders it with the parameters it fills.
 */
public abstract class AbstractIssueAction {
    protected final IssueTabPanelModuleDescriptor descriptor;

    protected AbstractIssueAction(IssueTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public abstract Date getTimePerformed();

    protected abstract void populateVelocityParams(Map params);
}
