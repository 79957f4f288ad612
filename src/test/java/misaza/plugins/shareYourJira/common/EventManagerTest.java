/*
 * Checks that EventManager fires an issue event only after its type has been registered. The event
 * must carry that type's id along with the issue and user that were passed in.
 */
package misaza.plugins.shareYourJira.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;
import misaza.plugins.testutil.TestJira;
import org.junit.jupiter.api.Test;
import standin.jira.Notifications;

class EventManagerTest {

    @Test
    void anEventIsDispatchedOnlyForARegisteredType() {
        TestJira.load();
        EventManager eventManager = new EventManager();
        Issue issue = TestJira.issue(11);
        ApplicationUser dev = TestJira.user("dev");
        eventManager.fireIssueEvent(EventManager.EVENT_TYPE_ISSUE_PUBLIC_SHARED, issue, dev);
        // Before addEventType, the call records nothing in Notifications.
        assertEquals(List.of(), ComponentAccessor.getComponent(Notifications.class).getEvents());

        eventManager.addEventType(EventManager.EVENT_TYPE_ISSUE_PUBLIC_SHARED, "shared");
        eventManager.fireIssueEvent(EventManager.EVENT_TYPE_ISSUE_PUBLIC_SHARED, issue, dev);

        List<IssueEvent> events = ComponentAccessor.getComponent(Notifications.class).getEvents();
        assertEquals(1, events.size());
        // The type id is looked up by name after registration, so the test does not depend on a
        // fixed numeric id.
        assertEquals(eventManager.getEventTypeByName(EventManager.EVENT_TYPE_ISSUE_PUBLIC_SHARED).getId(),
                events.get(0).getEventTypeId());
        // assertSame requires the event to hold the very Issue and ApplicationUser objects passed
        // in.
        assertSame(issue, events.get(0).getIssue());
        assertSame(dev, events.get(0).getUser());
    }
}
