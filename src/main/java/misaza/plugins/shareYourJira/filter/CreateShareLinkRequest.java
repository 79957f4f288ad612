/*
 * Request body for creating a filter share link, bound by JAXB straight from its private fields on
 * top of the common base-fields request. Only the filter id, the chosen display fields and the
 * password flag have getters here.
 */
package misaza.plugins.shareYourJira.filter;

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
    /**
     * A primitive, so a payload without filterId binds as 0 rather than null.
     */
    @XmlElement
    private long filterId;
    @XmlElement(required = false, nillable = true)
    private List<String> displayingFields = null;
    /**
     * Null means the client sent no value, and getHasPassword passes that null through unchanged.
     */
    @XmlElement
    private Boolean hasPassword = null;
    @XmlElement(required = false)
    private List<String> eMailAddresses = new ArrayList<>();
    @XmlElement(required = false, nillable = true)
    private String eMailNote = null;

    @Nullable
    public Boolean getHasPassword() {
        return hasPassword;
    }

    public long getFilterId() {
        return filterId;
    }

    public List<String> getDisplayingFields() {
        return displayingFields;
    }
}
