/*
 * Registers and fires custom issue events by name. addEventType stores a new event type on Jira's
 * generic template, and getEventTypeByName finds a stored type by its exact name. fireIssueEvent
 * looks the type up and dispatches a one-event bundle for an issue and a user. A type must
 * therefore be added before events of that type can be fired.
 */
package misaza.plugins.shareYourJira.common;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.DelegatingJiraIssueEvent;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventBundle;
import com.atlassian.jira.event.issue.JiraIssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.Nonnull;

public class EventManager
{
    private final EventTypeManager eventTypeManager;

    public final static String EVENT_TYPE_ISSUE_PUBLIC_SHARED = "Issue Public Shared";

    public EventManager()
    {
        this.eventTypeManager = ComponentAccessor.getEventTypeManager();
    }

    /**
     * Scans all event types in turn; the first exact, case-sensitive name match wins, and null
     * means no type has that name.
     */
    public EventType getEventTypeByName(String eventTypeName)
    {
        Collection<EventType> eventTypes = eventTypeManager.getEventTypes();

        for (EventType eventType : eventTypes)
        {
            if (eventType.getName().equals(eventTypeName))
                return eventType;
        }
        return null;
    }

    public void addEventType(String eventTypeName, String eventTypeDescription)
    {
        // 13 is the template id of Jira's generic event
        eventTypeManager.addEventType(new EventType(eventTypeName, eventTypeDescription, 13L));
    }

    public void fireIssueEvent(String eventTypeName, final Issue issue,final ApplicationUser user) 
    {
        final EventType eventType = getEventTypeByName(eventTypeName);
        // An unknown event type name is ignored without an error, so nothing is dispatched.
        if (eventType == null)
            return;

        IssueEventBundle eventBundle = new IssueEventBundle()
        {
            public Collection<JiraIssueEvent> getEvents()
            {
                ArrayList<JiraIssueEvent> eventList = new ArrayList<JiraIssueEvent>();
                eventList.add(new DelegatingJiraIssueEvent()
                {
                    
                        @Nonnull
                        @Override
                        public IssueEvent asIssueEvent() {
                            // Passes null for the event params and uses the found type's ID, so
                            // the event is dispatched as that custom type.
                            return new IssueEvent(issue, null, user, eventType.getId());
                        }
                    		
                		
                });
                return eventList;
            }

            @Override
            public boolean doesSendEmailNotification()
            {
                // Requests email notifications for the dispatched event.
                return true;
            }
        };

        ComponentAccessor.getIssueEventManager().dispatchEvent(eventBundle);
    }
}
