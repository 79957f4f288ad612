// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.datetime;

import java.util.Date;
import java.util.Locale;

public interface DateTimeFormatter {
    DateTimeFormatter forLoggedInUser();

    DateTimeFormatter withLocale(Locale locale);

    String format(Date date);
}
