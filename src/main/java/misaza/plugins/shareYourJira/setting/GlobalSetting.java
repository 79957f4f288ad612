package misaza.plugins.shareYourJira.setting;

import misaza.plugins.shareYourJira.sharedContainer.ShareProperties;

import javax.annotation.Nullable;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("misaza_global_cfg")
public interface GlobalSetting extends ShareProperties, Entity {

    @StringLength(StringLength.UNLIMITED)
    @Nullable
    String getShareFields();

    void setShareFields(String shareFields);

    @Default("shareYourJira")
    String getEmailSystem();

    void setEmailSystem(String templateName);

    @StringLength(StringLength.UNLIMITED)
    String getCustomEmailTemplate();

    void setCustomEmailTemplate(String customTemplate);

    @StringLength(StringLength.UNLIMITED)
    String getJetiTemplate();

    void setJetiTemplate(String customTemplate);

    @Default("default")
    String getEmailTemplateVariant();

    void setEmailTemplateVariant(String isDefault);

    @Default("default")
    String getIssueTemplateVariant();

    void setIssueTemplateVariant(String isDefault);

    @StringLength(StringLength.UNLIMITED)
    String getCustomIssueTemplate();

    void setCustomIssueTemplate(String customTemplate);
}
