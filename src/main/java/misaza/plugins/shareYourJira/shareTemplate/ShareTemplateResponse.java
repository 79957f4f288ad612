/*
 * JAXB response body for the share template endpoints, serialized from its private fields. It has
 * only setters, so the manager fills it and the JSON provider reads the fields.
 */
package misaza.plugins.shareYourJira.shareTemplate;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ShareTemplateResponse {
	@XmlElement
	private int templateId;

	@XmlElement
	private List<String> displayFieldIds;

	@XmlElement
	private String name;

	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	public void setDisplayFieldIds(List<String> displayFieldIds) {
		this.displayFieldIds = displayFieldIds;
	}

	public void setName(String name) {
		this.name = name;
	}
}
