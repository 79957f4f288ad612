package misaza.plugins.shareYourJira.sharedContainer;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Modelobject for storing a generated token
 * "token" = the generated token
 * "userKey" = key of the user who created the token
 * "created" = the creation date of the token
 */
@Preload
@Table("misaza_token")
public interface Token extends Entity {

    /**
     * @return the token of the current entity
     */
    @NotNull
    @Indexed
    String getToken();

    /**
     * @param token sets the token for the current entity
     */
    void setToken(String token);

    /**
     * @return the user key from the current entity
     */
    @NotNull
    String getUserKey();

    /**
     * @param userKey sets the user key in the current entity
     */ 
    void setUserKey(String userKey);

    /**
     * @return token creation date
     */
    @NotNull
    Date getCreated();
}
