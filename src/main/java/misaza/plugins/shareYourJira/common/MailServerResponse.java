/*
 * JAXB-serialized response that says whether a mail server is configured. Field access means
 * isMailServerDefined is written as an element, and it stays false until the setter is called.
 */
package misaza.plugins.shareYourJira.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement 
@XmlAccessorType(XmlAccessType.FIELD)
public class MailServerResponse
{
    @XmlElement
    private boolean isMailServerDefined;

    public void setMailServerDefined(boolean isMailServerDefined)
    {
        this.isMailServerDefined = isMailServerDefined;
    }
    
    
}
