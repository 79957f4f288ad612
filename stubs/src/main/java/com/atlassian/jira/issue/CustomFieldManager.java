// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import java.util.List;
import org.ofbiz.core.entity.GenericEntityException;

/**
 * The searcher is typed Object here; Jira takes a CustomFieldSearcher.
 */
public interface CustomFieldManager {
    List<CustomField> getCustomFieldObjects();

    CustomFieldType getCustomFieldType(String key);

    CustomField createCustomField(String fieldName, String description, CustomFieldType fieldType, Object searcher,
            List<JiraContextNode> contexts, List<IssueType> issueTypes) throws GenericEntityException;
}
