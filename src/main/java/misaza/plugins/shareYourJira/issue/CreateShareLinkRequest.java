/*
 * Defines the JAXB-bound request body for creating an issue share link; the base class supplies
 * the shared fields. JAXB reads and writes the fields directly. Absent list elements keep their
 * empty defaults, while displayingFields, eMailNote and hasPassword stay null. Only hasPassword
 * can be changed after binding.
 */
package misaza.plugins.shareYourJira.issue;

import misaza.plugins.shareYourJira.common.AbstractBaseFieldsRequest;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CreateShareLinkRequest extends AbstractBaseFieldsRequest {
    @XmlElement
    private long issueId;

    @XmlElement(required = false, nillable = true)
    private List<String> displayingFields = null;

    /**
     * Defaults to an empty list, so an absent element reads as "no recipients" rather than null.
     */
    @XmlElement(required = false)
    private List<String> eMailAddresses = new ArrayList<>();

    @XmlElement(required = false, nillable = true)
    private String eMailNote = null;

    @XmlElement(required = false)
    private List<String> attachmentVisibility = new ArrayList<>();

    @XmlElement(required = false)
    private List<String> commentVisibility = new ArrayList<>();

    @XmlElement
    private Boolean hasPassword = null;

    /**
     * JAXB needs a no-argument constructor to create the object before filling its fields.
     */
    public CreateShareLinkRequest() {
    }

    public long getIssueId() {
        return this.issueId;
    }

    @Nullable
    public Boolean getHasPassword() {
        return this.hasPassword;
    }

    public void setHasPassword(Boolean hasPassword) {
        this.hasPassword = hasPassword;
    }

    public List<String> getDisplayingFields() {
        return this.displayingFields;
    }

    public List<String> getEMailAddresses() {
        return this.eMailAddresses;
    }

    public String getEMailNote() {
        return this.eMailNote;
    }

    public List<String> getAttachmentVisibility() {
        return attachmentVisibility;
    }

    public List<String> getCommentVisibility() {
        return commentVisibility;
    }
}
