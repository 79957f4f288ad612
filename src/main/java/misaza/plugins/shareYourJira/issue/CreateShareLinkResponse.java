/*
 * Defines the JAXB-bound reply to a share-link creation, filled through setters and serialised
 * from its fields. It has no getters, so its values are only visible in the serialised output.
 * Fields that are never set are sent with their defaults.
 */
package misaza.plugins.shareYourJira.issue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CreateShareLinkResponse {
    @XmlElement
    private int id;

    @XmlElement
    private String shareUrl;

    @XmlElement
    private String issueShareUrl;

    @XmlElement
    private boolean sendUsingJeti = false;

    @XmlElement
    private String jetiEmailTemplate;

    @XmlElement
    private String  mailSubject;

    /**
     * JAXB needs a no-argument constructor to create the object.
     */
    public CreateShareLinkResponse() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setIssueShareUrl(String issueShareUrl) {
        this.issueShareUrl = issueShareUrl;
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
