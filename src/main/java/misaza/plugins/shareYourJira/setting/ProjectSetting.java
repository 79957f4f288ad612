/*
 * Declares the ActiveObjects entity for per-project share settings in table project_settings, with
 * one row per project enforced by the unique, non-null project id. The lock, password and validity
 * fields come from ShareProperties, and @Preload loads all columns when rows are fetched.
 */
package misaza.plugins.shareYourJira.setting;

import misaza.plugins.shareYourJira.sharedContainer.ShareProperties;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Preload
@Table("project_settings")
public interface ProjectSetting extends ShareProperties, Entity {

	@NotNull
    @Unique
	Long getProjectId();

	void setProjectId(Long projectId);

	/**
	 * These Boolean columns default to false, so isAutomaticShareActive and isCustomize read false
	 * on a new row.
	 */
	@Default("false")
	Boolean isAutomaticShareActive();

	void setAutomaticShareActive(Boolean active);

    String getAutomaticShareUserKey();

    void setAutomaticShareUserKey(String automaticShareUserKey);

    @Default("false")
	Boolean isCustomize();

	void setCustomize(Boolean customize);

	/**
	 * Allowed role ids are stored as text; SharedCountService reads them through
	 * ProjectSettingsManager.getShareAllowedProjectRoleIdsFromJson and passes them to
	 * ProjectPermissionManager, which parses each one as a long role id.
	 */
	@StringLength(StringLength.UNLIMITED)
    String getShareAllowedProjectRoleIds();

    void setShareAllowedProjectRoleIds(String shareAllowedProjectRoleIds);

	@StringLength(StringLength.UNLIMITED)
    String getShareFields();

    void setShareFields(String shareFields);

	@Default("shareYourJira")
	String getEmailSystem();

	void setEmailSystem(String emailSystem);

	@StringLength(StringLength.UNLIMITED)
	String getJetiTemplate();

	void setJetiTemplate(String jetiTemplate);

	@Default("default")
	String getEmailTemplateVariant();

	void setEmailTemplateVariant(String emailTemplateVariant);

	@StringLength(StringLength.UNLIMITED)
	String getCustomEmailTemplate();

	void setCustomEmailTemplate(String customEmailTemplate);

	@Default("default")
	String getIssueTemplateVariant();

	void setIssueTemplateVariant(String issueTemplateVariant);

	@StringLength(StringLength.UNLIMITED)
	String getCustomIssueTemplate();

	void setCustomIssueTemplate(String customIssueTemplate);

}
