/*
 * Response body for a share link edit, carrying only the id of the share; field access lets JAXB
 * serialize the private field without a getter.
 */
package misaza.plugins.shareYourJira.issue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EditShareLinkResponse
{
    @XmlElement
    private int id;

    public void setId(int id)
    {
        this.id = id;
    }
}
