// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.web.action.admin.translation;

import com.atlassian.jira.issue.fields.CustomField;
import java.util.Locale;

public interface TranslationManager {
    void setCustomFieldTranslation(CustomField customField, Locale locale, String translatedName, String translatedDesc);
}
