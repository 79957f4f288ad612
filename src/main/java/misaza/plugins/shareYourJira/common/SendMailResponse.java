/*
 * Carries the JSON answer of the mail share endpoint: whether the client must send the mail itself
 * through JETI and, if so, with which template, subject and share link. Field access makes JAXB
 * serialize the private fields directly, so only setters are needed.
 */
package misaza.plugins.shareYourJira.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SendMailResponse
{
    @XmlElement private String shareUrl;
    /**
     * Stays false unless the jeti mail system is chosen, so server-sent and skipped mails both
     * report false.
     */
    @XmlElement private boolean sendUsingJeti = false;
    @XmlElement private String jetiEmailTemplate;
    @XmlElement private String mailSubject;

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setSendUsingJeti(boolean sendUsingJeti) {
        this.sendUsingJeti = sendUsingJeti;
    }

    public void setJetiEmailTemplate(String jetiEmailTemplate) {
        this.jetiEmailTemplate = jetiEmailTemplate;
    }

    public void setMailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
    }
}
