/*
 * JAXB-bound body of a share template POST, carrying a template name and the field ids to display.
 * With field access, JAXB binds the private fields directly rather than the accessors. Every
 * element is optional.
 */
package misaza.plugins.shareYourJira.shareTemplate;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ShareTemplateRequest {
	/**
	 * Being a primitive int, an omitted id reads as 0, not null.
	 */
	@XmlElement(required = false, nillable = true)
	private int shareTemplateId;

	public int getShareTemplateId(){
		return this.shareTemplateId;
	}

	public void setShareTemplateId(int shareTemplateId){
		this.shareTemplateId = shareTemplateId;
	}

	@XmlElement(required = false, nillable = true)
	private List<String> displayingFields = null;

	@XmlElement(required = false, nillable = true)
	private String name;

	public List<String> getDisplayingFields() {
		return displayingFields;
	}

	public void setDisplayingFields(List<String> displayingFields) {
		this.displayingFields = displayingFields;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
