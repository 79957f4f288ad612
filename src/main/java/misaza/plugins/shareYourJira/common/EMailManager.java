/*
 * Queues HTML emails through Jira's mail queue, building a separate email addressed to each
 * receiver. Every email shares the same subject and HTML body, and an empty address list queues
 * nothing.
 */
package misaza.plugins.shareYourJira.common;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;

import java.util.List;

public class EMailManager
{
    private final MailQueue mailQueue;

    public EMailManager()
    {
        mailQueue = ComponentAccessor.getMailQueue();
    }

    public void sendHtmlEMailToSingleUsers(List<String> receiverAddresses, String subject, String htmlBody)
    {
        for (String receiverAddress : receiverAddresses)
        {
            Email email = new Email(receiverAddress);
            email.setSubject(subject);
            email.setBody(htmlBody);
            email.setMimeType("text/html");

            mailQueue.addItem(new SingleMailQueueItem(email));
        }
    }
}
