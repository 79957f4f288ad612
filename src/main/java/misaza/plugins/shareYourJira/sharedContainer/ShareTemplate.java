package misaza.plugins.shareYourJira.sharedContainer;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * A template that belongs to one user. The user key is required and indexed for lookups by user,
 * and the name may be null.
 */
@Preload
@Table("misaza_share_template")
public interface ShareTemplate extends Entity {

    /**
     * return user key of this template
     *
     * @return user key
     */
    @NotNull
    @Indexed
    String getUserKey();
    void setUserKey(String userKey);

    /**
     * return name of this template
     *
     * @return name
     */
    String getName();
    void setName(String name);

}
