/*
 * ActiveObjects entity in misaza_filter_share for a share of a saved filter, identified by its
 * required filterId.
 */
package misaza.plugins.shareYourJira.sharedContainer;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("misaza_filter_share")
public interface FilterShare extends ShareItem, Entity {
	@NotNull
	long getFilterId();
	void setFilterId(long filterId);
}
