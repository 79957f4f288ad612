/*
 * Reply body after a filter share is edited, carrying only the share id as an int, whereas the
 * create reply uses a long.
 */
package misaza.plugins.shareYourJira.filter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EditShareLinkResponse {
    @XmlElement
    private int filterShareId;

    public void setFilterShareId(int filterShareId) {
        this.filterShareId = filterShareId;
    }
}
