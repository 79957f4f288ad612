/*
 * Declares the ActiveObjects entity for the global share configuration, stored in table
 * misaza_global_cfg; the lock, password, login and validity fields it also carries come from
 * ShareProperties. An unset email system and unset template variants fall back to the column
 * defaults "shareYourJira" and "default".
 */
package misaza.plugins.shareYourJira.setting;

import misaza.plugins.shareYourJira.sharedContainer.ShareProperties;

import javax.annotation.Nullable;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("misaza_global_cfg")
public interface GlobalSetting extends ShareProperties, Entity {

    /**
     * Holds the share field names as a JSON array string, for example ["summary","status"], which
     * GlobalSettingsModel parses into a list.
     */
    @StringLength(StringLength.UNLIMITED)
    @Nullable
    String getShareFields();

    void setShareFields(String shareFields);

    @Default("shareYourJira")
    String getEmailSystem();

    void setEmailSystem(String emailSystem);

    @StringLength(StringLength.UNLIMITED)
    String getCustomEmailTemplate();

    void setCustomEmailTemplate(String customEmailTemplate);

    @StringLength(StringLength.UNLIMITED)
    String getJetiTemplate();

    void setJetiTemplate(String jetiTemplate);

    @Default("default")
    String getEmailTemplateVariant();

    void setEmailTemplateVariant(String emailTemplateVariant);

    @Default("default")
    String getIssueTemplateVariant();

    void setIssueTemplateVariant(String issueTemplateVariant);

    @StringLength(StringLength.UNLIMITED)
    String getCustomIssueTemplate();

    void setCustomIssueTemplate(String customIssueTemplate);
}
