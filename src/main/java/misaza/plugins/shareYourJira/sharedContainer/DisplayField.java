/*
 * ActiveObjects entity in table misaza_display_field that links one displayed field id to a share.
 * SHARE_ID identifies the share only together with SHARE_TYPE.
 */
package misaza.plugins.shareYourJira.sharedContainer;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("misaza_display_field")
public interface DisplayField extends Entity {
	@NotNull
	@Indexed
	int getShareId();
	void setShareId(int shareId);

	@NotNull
	String getShareType();
	void setShareType(String shareType);

	@NotNull
	String getFieldId();
	void setFieldId(String fieldId);
}
