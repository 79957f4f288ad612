// Stand-in for the Shared Access Layer (SAL) API: only the members this plug-in calls.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {
    String getText(String key);

    String getText(String key, Serializable... arguments);
}
