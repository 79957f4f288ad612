/*
 * Runs as upgrade build 12. It creates the plugin's share link custom field in the global context
 * for all issue types and adds a German name and description. It then marks the field as managed
 * with a locked configuration. Locking follows creation and runs only when a field object came
 * back.
 */
package misaza.plugins.shareYourJira.upgradeTask;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.managedconfiguration.ConfigurationItemAccessLevel;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.ofbiz.core.entity.GenericEntityException;

public class UpgradeTaskCreateShareLinkCustomfield implements PluginUpgradeTask {
    private final PluginLicenseManager pluginLicenseManager;
    private final ManagedConfigurationItemService managedConfigurationItemService;



    public UpgradeTaskCreateShareLinkCustomfield(
            PluginLicenseManager licenseManager,
            ManagedConfigurationItemService managedConfigurationItemService)
    {
        this.pluginLicenseManager = licenseManager;
        this.managedConfigurationItemService = managedConfigurationItemService;
    }

    @Override
    public int getBuildNumber() {
        // This number is higher than the other tasks' numbers here (1 and 10), so SAL runs this
        // task after them when all are pending.
        return 12;
    }

    @Override
    public String getShortDescription() {
        return "This upgrade tasks creates the Auto Share Customfield and locks it.";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        CustomField customField = createShareLinkCustomfield();
        // Locking is skipped if creation returned no field object.
        if (customField != null) {
            lockCustomfield(customField, managedConfigurationItemService);
        }

        return Collections.emptySet();
    }

    @Override
    public String getPluginKey() {
        return pluginLicenseManager.getPluginKey();
    }

    /**
     * Marks the given customfield as managed and locks its configuration
     */
    private void lockCustomfield(CustomField customField, ManagedConfigurationItemService managedConfigurationItemService) {
        // Reads the field's managed item and rebuilds it with managed set to true and access level
        // LOCKED. The builder produces a new item, so that rebuilt item is what the service
        // stores.
        ManagedConfigurationItem managedConfigurationItem = managedConfigurationItemService.getManagedCustomField(customField);
        managedConfigurationItem = managedConfigurationItem.newBuilder().setManaged(true).setConfigurationItemAccessLevel(ConfigurationItemAccessLevel.LOCKED).build();
        managedConfigurationItemService.updateManagedConfigurationItem(managedConfigurationItem);
    }

    private CustomField createShareLinkCustomfield() throws GenericEntityException {
        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        // A list with one null entry, which Jira's createCustomField reads as all issue types.
        List<IssueType> issueTypes = new ArrayList<>(1);
        issueTypes.add(null);

        // The type key is the plugin key and the module key joined by a colon. It must match a
        // custom field type module for the lookup to find a type.
        CustomFieldType customFieldType = customFieldManager.getCustomFieldType("misaza.plugins.shareYourJira:misaza-share-link-field");
        // Created with no searcher and only the global issue context, so the field applies in
        // every project.
        CustomField shareLinkCustomfield = customFieldManager.createCustomField("Auto share link",
                "Field that automatically creates a link to view issues externally.",
                customFieldType,
                null,
                Lists.<JiraContextNode>newArrayList(GlobalIssueContext.getInstance()),
                issueTypes);

        // The German name and description are stored as translations for locale de_DE. Other
        // locales see the English texts given at creation.
        ComponentAccessor.getTranslationManager().setCustomFieldTranslation(shareLinkCustomfield, new Locale("de", "DE"), "Auto teilen Link", "Ein Feld das automatisch einen Link erstellt um Vorg\u00e4nge extern anzusehen.");

        return shareLinkCustomfield;
    }
}
