/*
 * Reply body after a filter share link is created: JAXB writes the two private fields, which
 * callers fill through the setters before returning it.
 */
package misaza.plugins.shareYourJira.filter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CreateShareLinkResponse {
    @XmlElement
    private long filterShareId;
    @XmlElement
    private String filterShareUrl;

    public void setFilterShareId(long filterShareId) {
        this.filterShareId = filterShareId;
    }

    public void setFilterShareUrl(String filterShareUrl) {
        this.filterShareUrl = filterShareUrl;
    }
}
