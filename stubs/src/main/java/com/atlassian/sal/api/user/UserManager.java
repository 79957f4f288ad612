// Stand-in for the Shared Access Layer (SAL) API: only the members this plug-in calls.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {
    UserProfile getRemoteUser(HttpServletRequest request);

    boolean isSystemAdmin(UserKey userKey);

    boolean isSystemAdmin(String username);
}
