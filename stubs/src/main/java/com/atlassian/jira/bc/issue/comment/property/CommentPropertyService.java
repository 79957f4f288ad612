// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.bc.issue.comment.property;

import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.util.Option;

public interface CommentPropertyService {
    PropertyResult getProperty(ApplicationUser user, Long commentId, String propertyKey);

    interface PropertyResult {
        Option<EntityProperty> getEntityProperty();
    }
}
