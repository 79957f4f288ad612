/*
 * Issue-side counterpart of the filter delete body, with the same single int id, which stays 0
 * when the body leaves it out.
 */
package misaza.plugins.shareYourJira.issue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JSON body naming the share to delete.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DeleteShareLinkRequest {
    @XmlElement
    private int id;

    public int getId() {
        return id;
    }
}
