// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.util;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Locale;

public interface I18nHelper {
    Locale getLocale();

    String getText(String key);

    interface BeanFactory {
        I18nHelper getInstance(Locale locale);

        I18nHelper getInstance(ApplicationUser user);
    }
}
