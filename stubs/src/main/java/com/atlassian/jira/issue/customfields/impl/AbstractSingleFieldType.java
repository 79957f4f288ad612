// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;

public abstract class AbstractSingleFieldType<T> implements CustomFieldType {
    private CustomFieldTypeModuleDescriptor descriptor;

    public void init(CustomFieldTypeModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public CustomFieldTypeModuleDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Abstract here, while Jira's class implements it by reading the stored value.
     */
    public abstract T getValueFromIssue(CustomField field, Issue issue);
}
