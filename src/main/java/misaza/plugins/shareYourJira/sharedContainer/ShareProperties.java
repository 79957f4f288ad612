package misaza.plugins.shareYourJira.sharedContainer;

import java.util.Date;

import javax.annotation.Nullable;

import net.java.ao.schema.Default;

/**
 * Interface describe properties for creation additional share URL with restriction which not related with active URL
 */
public interface ShareProperties {
    /**
     * The two template variant names: "default" and "custom".
     */
    public static final String TEMPLATE_VARIANT_DEFAULT = "default";
    public static final String TEMPLATE_VARIANT_CUSTOM = "custom";

    Date getValidPeriodFrom();
    void setValidPeriodFrom(Date date);

    Date getValidPeriodTo();
    void setValidPeriodTo(Date date);

    /**
     * The managers here store only a hash, or null when no password was given.
     */
    String getPasswordHash();
    void setPasswordHash(String passwordHash);

    String getIPsLock();
    void setIPsLock(String ipsLock);

    /**
     * Nullable, with a database default of false.
     */
    @Default("false")
    @Nullable
    Boolean getOnlyLoggedInUser();
    void setOnlyLoggedInUser(Boolean onlyLoggedInUser);

}
