/*
 * Resolves which mail template, mail system and issue template a share uses by choosing between
 * project-level and global settings. Project settings win only when their customize flag is true;
 * otherwise global settings apply and the project values are ignored, even if set. The mail
 * template and mail system fall back to defaults when the chosen value is null or empty: a bundled
 * template resource, or the "shareYourJira" system. The issue template has no fallback. Bundled
 * templates are read from the plugin's resources as UTF-8 through getTemplateContent.
 */
package misaza.plugins.shareYourJira.setting;

import misaza.plugins.shareYourJira.sharedContainer.ShareProperties;

import com.atlassian.jira.component.ComponentAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class SettingProvider {

    /**
     * A custom template is taken only when the variant equals TEMPLATE_VARIANT_CUSTOM. Any other
     * variant leaves the template empty, so the bundled default is loaded instead.
     */
    public String getMailTemplate(ProjectSetting projectSettings, GlobalSetting globalSettings) {
        String template = "";

        // The null check on isCustomize avoids unboxing a null Boolean. A null flag counts as not
        // customized and falls through to the global settings.
        if (projectSettings != null && projectSettings.isCustomize() != null && projectSettings.isCustomize()) {
            if (projectSettings.getEmailTemplateVariant().equals(ShareProperties.TEMPLATE_VARIANT_CUSTOM)) {
                template = projectSettings.getCustomEmailTemplate();
            }
        }
        else {
            if (globalSettings != null && globalSettings.getEmailTemplateVariant().equals(ShareProperties.TEMPLATE_VARIANT_CUSTOM)) {
                template = globalSettings.getCustomEmailTemplate();
            }
        }

        //if no template was found use the default one
        if(template == null || template.equals("")) {
            try {
                template = this.getDefaultEmailTemplate();
            }
            catch (IOException exception) {
                // An unreadable default resource gives an empty template instead of propagating
                // the IOException to the caller.
                return "";
            }
        }

        return template;
    }

    /**
     * Example: customize is true but the project's emailSystem is null, so the result is
     * "shareYourJira". Customize is false and globalSettings is null, which also gives
     * "shareYourJira".
     */
    public String getEmailSystem(ProjectSetting projectSettings, GlobalSetting globalSettings) {
        String mailSystem = "";

        if (projectSettings != null && projectSettings.isCustomize() != null && projectSettings.isCustomize()) {
            mailSystem = projectSettings.getEmailSystem();
        }
        else {
            if (globalSettings != null) {
                mailSystem = globalSettings.getEmailSystem();
            }
        }

        //if no mail system was found use the default one
        if(mailSystem == null || mailSystem.equals("")) {
            mailSystem = "shareYourJira";
        }

        return mailSystem;
    }

    /**
     * There is no default fallback here. The result is "" when the winning source is not custom,
     * or else whatever its custom field holds, which may be null. Callers wanting the bundled
     * template use getDefaultIssueTemplate.
     */
    public String getIssueTemplate(ProjectSetting projectSettings, GlobalSetting globalSettings) {
        String template = "";

        if (projectSettings != null && projectSettings.isCustomize() != null && projectSettings.isCustomize()) {
            if (projectSettings.getIssueTemplateVariant().equals(ShareProperties.TEMPLATE_VARIANT_CUSTOM)) {
                template = projectSettings.getCustomIssueTemplate();
            }
        }
        else {
            if (globalSettings != null && globalSettings.getIssueTemplateVariant().equals(ShareProperties.TEMPLATE_VARIANT_CUSTOM)) {
                template = globalSettings.getCustomIssueTemplate();
            }
        }

        return template;
    }

    /**
     * Returns the issue template variant of whichever source wins. TEMPLATE_VARIANT_DEFAULT
     * survives only when the project is not customized and globalSettings is null; otherwise the
     * stored value is returned as is.
     */
    public String getTemplateVariant(ProjectSetting projectSettings, GlobalSetting globalSettings) {
		String templateVariant = ShareProperties.TEMPLATE_VARIANT_DEFAULT;

		if (projectSettings != null && projectSettings.isCustomize() != null && projectSettings.isCustomize()) {
			templateVariant = projectSettings.getIssueTemplateVariant();
		}
		else {
			if (globalSettings != null) {
				templateVariant = globalSettings.getIssueTemplateVariant();
			}
		}

		return templateVariant;
	}

	public String getDefaultIssueTemplate() throws IOException {
		return this.getTemplateContent("/templates/issue/sharedViewDocument.vm");
	}

    public String getDefaultEmailTemplate() throws IOException {
        return this.getTemplateContent("/templates/issue/shareMailTemplate.vm");
    }

	/**
	 * Looks the plugin up by its key and opens the resource at the given classpath path.
	 * Try-with-resources closes the stream. A missing resource becomes an IOException, which
	 * getMailTemplate turns into "".
	 */
	public String getTemplateContent(String template) throws IOException {
        try (InputStream templateInputStream =
                ComponentAccessor.getPluginAccessor().getPlugin("misaza.plugins.shareYourJira").getResourceAsStream(template)) {

            if (templateInputStream == null) {
                throw new IOException("Default-Email-Template  not found.");
            }

            return IOUtils.toString(templateInputStream, StandardCharsets.UTF_8);
        }
	}
}
