/*
 * Holds the restriction fields of a share request as JAXB fills them, readable through getters,
 * with no setters declared here. Every field starts null, and an element missing from the body
 * leaves it null. The Boolean wrappers let callers tell a missing active or onlyLoggedInUser flag
 * from an explicit false.
 */
package misaza.plugins.shareYourJira.common;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The restriction fields that issue and filter share requests have in common. Field access is
 * used, so the field names are the JSON keys.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractBaseFieldsRequest {
    @XmlElement
    private Boolean active = null;

    @XmlElement(required = false, nillable = true)
    private Date validPeriodFrom = null;

    @XmlElement(required = false, nillable = true)
    private Date validPeriodTo = null;

    @XmlElement(required = false, nillable = true)
    private String password = null;

    @XmlElement(required = false, nillable = true)
    private String IPsLock = null;

    @XmlElement(required = false, nillable = true)
    private String note = null;

    @XmlElement
    private Boolean onlyLoggedInUser = null;

    public Boolean getActive() {
        return active;
    }

    public Date getValidPeriodFrom() {
        return validPeriodFrom;
    }

    public Date getValidPeriodTo() {
        return validPeriodTo;
    }

    public String getPassword() {
        return password;
    }

    public String getIPsLock() {
        return IPsLock;
    }

    public String getNote() {
        return note;
    }

    public Boolean getOnlyLoggedInUser() {
        return onlyLoggedInUser;
    }
}
