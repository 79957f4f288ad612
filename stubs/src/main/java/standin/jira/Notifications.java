// Stand-in for Jira's events and mail: event types, dispatched issue events and queued mails, kept in memory and logged.
package standin.jira;

import com.atlassian.jira.event.issue.DelegatingJiraIssueEvent;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventBundle;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.issue.JiraIssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.MailServerManager;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nothing is sent: each event and mail is kept, in order, and written to the log.
 */
public class Notifications implements EventTypeManager, IssueEventManager, MailQueue, MailServerManager {
    private static final Logger LOG = LoggerFactory.getLogger(Notifications.class);
    private final List<EventType> eventTypes = new ArrayList<>();
    private final List<IssueEvent> events = new ArrayList<>();
    private final List<Email> mails = new ArrayList<>();
    private final boolean mailServerDefined;

    public Notifications(boolean mailServerDefined) {
        this.mailServerDefined = mailServerDefined;
    }

    public List<EventType> getEventTypes() {
        return new ArrayList<>(eventTypes);
    }

    /** Stores the type under the next free id. */
    public void addEventType(EventType eventType) {
        EventType stored = new EventType(10000L + eventTypes.size(), eventType.getName(), eventType.getDescription(),
                eventType.getTemplateId());
        eventTypes.add(stored);
        LOG.info("Event type {} added: {}", stored.getId(), stored.getName());
    }

    /**
     * Only DelegatingJiraIssueEvent items in the bundle are kept and logged, and nothing is passed
     * on to listeners; other event kinds are silently dropped.
     */
    public void dispatchEvent(IssueEventBundle issueEventBundle) {
        for (JiraIssueEvent event : issueEventBundle.getEvents()) {
            if (event instanceof DelegatingJiraIssueEvent) {
                IssueEvent issueEvent = ((DelegatingJiraIssueEvent) event).asIssueEvent();
                events.add(issueEvent);
                LOG.info("Issue event of type {} on {} by {}", issueEvent.getEventTypeId(),
                        issueEvent.getIssue() == null ? null : issueEvent.getIssue().getKey(),
                        issueEvent.getUser() == null ? null : issueEvent.getUser().getName());
            }
        }
    }

    /** The issue events dispatched so far. */
    public List<IssueEvent> getEvents() {
        return new ArrayList<>(events);
    }

    public void addItem(SingleMailQueueItem item) {
        // The mail is only recorded and logged, unlike a real mail queue, which sends it.
        mails.add(item.getEmail());
        LOG.info("Mail to {}: {}\n{}", item.getEmail().getTo(), item.getEmail().getSubject(), item.getEmail().getBody());
    }

    /** The mails queued so far. */
    public List<Email> getMails() {
        return new ArrayList<>(mails);
    }

    public boolean isDefaultSMTPMailServerDefined() {
        // Gives the flag fixed by the constructor instead of checking any configured SMTP server.
        return mailServerDefined;
    }
}
