// Stand-in for the mail API: only the members this plug-in calls.
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;

/**
 * A queued mail.
 */
public class SingleMailQueueItem {
    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = email;
    }

    public Email getEmail() {
        return email;
    }
}
