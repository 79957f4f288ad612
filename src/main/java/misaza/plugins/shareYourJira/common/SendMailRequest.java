package misaza.plugins.shareYourJira.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JSON body for mailing a share link. The context is "issue" or "filter" and tells which kind of
 * share the id names.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SendMailRequest {
    @XmlElement
    private int id;

    @XmlElement
    private String context;

    @XmlElement(required = false)
    private List<String> addresses = new ArrayList<>();

    @XmlElement(required = false, nillable = true)
    private String note = null;

    public int getId() {
        return id;
    }

    public String getContext() {
        return context;
    }

    public List<String> getAddresses() {
        return addresses;
    }

    public String getNote() {
        return note;
    }
}
