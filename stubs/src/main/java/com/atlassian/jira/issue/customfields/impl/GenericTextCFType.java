// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;

public abstract class GenericTextCFType extends AbstractSingleFieldType<String> {
    protected GenericTextCFType(CustomFieldValuePersister customFieldValuePersister,
            GenericConfigManager genericConfigManager) {
    }
}
