// Stand-in for the Jira API: only the members this plug-in calls.
package com.atlassian.jira.event.type;

import java.util.Collection;

public interface EventTypeManager {
    Collection<EventType> getEventTypes();

    void addEventType(EventType eventType);
}
