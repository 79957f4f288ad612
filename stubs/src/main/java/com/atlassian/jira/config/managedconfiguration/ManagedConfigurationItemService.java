// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.config.managedconfiguration;

import com.atlassian.jira.issue.fields.CustomField;

public interface ManagedConfigurationItemService {
    ManagedConfigurationItem getManagedCustomField(CustomField customField);

    void updateManagedConfigurationItem(ManagedConfigurationItem item);
}
