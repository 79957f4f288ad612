// Stand-in for the mail API: only the members this plug-in calls.
package com.atlassian.mail.server;

public interface MailServerManager {
    boolean isDefaultSMTPMailServerDefined();
}
