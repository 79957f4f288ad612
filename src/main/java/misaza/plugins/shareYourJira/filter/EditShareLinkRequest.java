package misaza.plugins.shareYourJira.filter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Edit payload: everything from the create request, plus the id of the share to change.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EditShareLinkRequest extends CreateShareLinkRequest {
    /**
     * Stays 0 when the element is absent.
     */
    @XmlElement
    private int id;

    public int getId() {
        return id;
    }
}
