// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface GroupManager {
    Group getGroup(String groupName);

    Collection<Group> getGroupsForUser(ApplicationUser user);
}
