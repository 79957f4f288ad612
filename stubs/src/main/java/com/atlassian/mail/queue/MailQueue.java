// Stand-in for the mail API: only the members this plug-in calls.
package com.atlassian.mail.queue;

public interface MailQueue {
    void addItem(SingleMailQueueItem item);
}
