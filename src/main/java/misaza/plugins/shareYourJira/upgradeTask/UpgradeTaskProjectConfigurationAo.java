/*
 * Runs as upgrade build 10 and copies per-project share settings from SAL plugin settings into
 * ProjectSetting entities. doUpgrade walks every project and skips any that already has an entity.
 * For each remaining project it reads the old values stored under the key project_<id>.
 * getMigratedPluginSettingsToAo then builds an entity from whichever of the four old values are
 * present, and the entity is saved only when one was built. Projects without old values get no
 * entity.
 */
package misaza.plugins.shareYourJira.upgradeTask;

import misaza.plugins.shareYourJira.setting.ProjectSetting;
import misaza.plugins.shareYourJira.setting.ProjectSettingsManager;
import misaza.plugins.shareYourJira.sharedContainer.ShareProperties;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nullable;

public class UpgradeTaskProjectConfigurationAo implements PluginUpgradeTask {

    private PluginLicenseManager pluginLicenseManager;
    private PluginSettingsFactory pluginSettingsFactory;

    private ProjectManager projectManager;
    private ProjectSettingsManager projectSettingsManager;

    /**
     * ActiveObjects is used only to build the ProjectSettingsManager. The project manager is
     * fetched from ComponentAccessor rather than injected.
     */
    public UpgradeTaskProjectConfigurationAo(PluginLicenseManager pluginLicenseManager, PluginSettingsFactory pluginSettingsFactory, ActiveObjects activeObjects) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.pluginSettingsFactory = pluginSettingsFactory;

        this.projectManager = ComponentAccessor.getProjectManager();
        this.projectSettingsManager = new ProjectSettingsManager(activeObjects);
    }

    @Override
    public int getBuildNumber() {
        return 10;
    }

    @Override
    public String getPluginKey() {
        return this.pluginLicenseManager.getPluginKey();
    }

    @Override
    public String getShortDescription() {
        return "This upgrade task takes the project settings that are stored as xml plugin settings and converts it to active objects.";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        Collection<Project> projects = this.projectManager.getProjects();

        for (Project project : projects) {
            // A project that already has an entity is left as is, so a rerun does not overwrite
            // it.
            ProjectSetting projectSetting = projectSettingsManager.findSetting(project.getId());
            if (projectSetting != null) {
                continue;
            }

            // For project 10100 the settings key is "project_10100".
            PluginSettings pluginSettings = pluginSettingsFactory.createSettingsForKey("project_" + project.getId());

            projectSetting = getMigratedPluginSettingsToAo(project, pluginSettings);
            // Null means none of the four old values were stored, so nothing is saved for this
            // project.
            if (projectSetting == null) {
                continue;
            }

            // Saving here writes the values set during migration to the database.
            projectSetting.save();
        }

        return Collections.emptySet();
    }

    @Nullable
    private ProjectSetting getMigratedPluginSettingsToAo(Project project, PluginSettings pluginSettings) {
        // Full keys look like "misaza.plugins.shareYourJira.shareEmailSystem".
        Object shareAllowedProjectRoleIds = pluginSettings.get(buildCompleteConfigKey("shareAllowedProjectRoleIds"));
        Object shareEmailSystem = pluginSettings.get(buildCompleteConfigKey("shareEmailSystem"));
        Object jetiTemplate = pluginSettings.get(buildCompleteConfigKey("shareJetiTemplate"));
        Object shareCustomEmailTemplate = pluginSettings.get(buildCompleteConfigKey("shareCustomEmailTemplate"));

        // Any single non-null value among the four is enough to create an entity.
        if (shareEmailSystem == null && shareAllowedProjectRoleIds == null && jetiTemplate == null && shareCustomEmailTemplate == null) {
            return null;
        }

        ProjectSetting projectSetting = this.projectSettingsManager.createEmptyProjectSetting(project);
        // Every migrated setting is marked as customized.
        projectSetting.setCustomize(true);
        Gson gson = new Gson();

        // Only an ArrayList is converted, and it becomes a JSON array string. A value of any other
        // type is dropped, as are non-String values in the checks below.
        if (shareAllowedProjectRoleIds instanceof ArrayList) {
            projectSetting.setShareAllowedProjectRoleIds(gson.toJson(shareAllowedProjectRoleIds));
        }
        if (shareEmailSystem instanceof String) {
            projectSetting.setEmailSystem((String) shareEmailSystem);
        }
        if (jetiTemplate instanceof String) {
            projectSetting.setJetiTemplate((String) jetiTemplate);
        }

        // A stored custom template also sets the template variant to TEMPLATE_VARIANT_CUSTOM
        // alongside the template text.
        if (shareCustomEmailTemplate instanceof String) {
            projectSetting.setEmailTemplateVariant(ShareProperties.TEMPLATE_VARIANT_CUSTOM);
            projectSetting.setCustomEmailTemplate((String) shareCustomEmailTemplate);
        }

        return projectSetting;
    }

    /**
     * Prefixes the plugin key, e.g. "shareJetiTemplate" becomes
     * "misaza.plugins.shareYourJira.shareJetiTemplate".
     */
    private String buildCompleteConfigKey(String configKey) {
        return "misaza.plugins.shareYourJira." + configKey;
    }
}
