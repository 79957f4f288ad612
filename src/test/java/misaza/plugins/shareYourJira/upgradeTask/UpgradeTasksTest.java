/*
 * Runs three upgrade tasks against the loaded test Jira and a fresh store: the main task adding an
 * event type, the move of project settings from plugin settings into the store, and the creation
 * of a locked share-link custom field. Each task is built with the license manager and run through
 * doUpgrade, and then the resulting Jira or store state is read back.
 */
package misaza.plugins.shareYourJira.upgradeTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.managedconfiguration.ConfigurationItemAccessLevel;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import java.util.Collection;
import java.util.List;
import misaza.plugins.shareYourJira.customfield.CustomFieldShareLink;
import misaza.plugins.shareYourJira.setting.ProjectSetting;
import misaza.plugins.shareYourJira.setting.ProjectSettingsManager;
import misaza.plugins.testutil.TestJira;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.ao.H2ActiveObjects;
import standin.jira.InMemoryJira;

class UpgradeTasksTest {
    /**
     * A new store per test instance, so the migration test sees no settings from other tests.
     */
    private final H2ActiveObjects activeObjects = new H2ActiveObjects();
    private PluginLicenseManager licenseManager;

    @BeforeEach
    void loadJira() {
        TestJira.load();
        licenseManager = ComponentAccessor.getComponent(PluginLicenseManager.class);
    }

    @Test
    void theEventTypeIsAddedOnlyOnce() throws Exception {
        ShareYourJiraUpgradeTask task = new ShareYourJiraUpgradeTask(licenseManager);
        task.doUpgrade();
        // A repeated run must not add a second "Issue Public Shared" event type.
        task.doUpgrade();

        Collection<EventType> eventTypes = ComponentAccessor.getEventTypeManager().getEventTypes();
        assertEquals(1, eventTypes.stream().filter(type -> type.getName().equals("Issue Public Shared")).count());
        assertEquals("misaza.plugins.shareYourJira", task.getPluginKey());
    }

    @Test
    void projectSettingsMoveFromPluginSettings() throws Exception {
        // Moves the project settings held under plugin settings in the loaded data into
        // ProjectSetting rows in the store.
        new UpgradeTaskProjectConfigurationAo(licenseManager, ComponentAccessor.getComponent(PluginSettingsFactory.class),
                activeObjects).doUpgrade();

        ProjectSettingsManager settings = new ProjectSettingsManager(activeObjects);
        ProjectSetting migrated = settings.findSetting(1L);
        // The role ids are stored as a JSON array string.
        assertEquals("[\"10001\",\"10002\"]", migrated.getShareAllowedProjectRoleIds());
        assertEquals("custom", migrated.getEmailTemplateVariant());
        assertEquals("Look: $url", migrated.getCustomEmailTemplate());
        assertTrue(migrated.isCustomize());
        // Project 2 gets no row.
        assertNull(settings.findSetting(2L));
    }

    @Test
    void theShareLinkFieldIsCreatedAndLocked() throws Exception {
        // The field type gets only the application properties and the store; the other arguments
        // are null.
        CustomFieldType type = new CustomFieldShareLink(null, ComponentAccessor.getApplicationProperties(), null, activeObjects);
        // The type is registered under the plugin's module key before the task runs, so the
        // created field can use it.
        InMemoryJira.registerCustomFieldType("misaza.plugins.shareYourJira:misaza-share-link-field", type);
        ManagedConfigurationItemService managedItems = ComponentAccessor.getComponent(ManagedConfigurationItemService.class);

        new UpgradeTaskCreateShareLinkCustomfield(licenseManager, managedItems).doUpgrade();

        List<CustomField> fields = ComponentAccessor.getCustomFieldManager().getCustomFieldObjects();
        // Exactly one custom field exists afterwards, and it uses the registered type instance.
        assertEquals(1, fields.size());
        assertSame(type, fields.get(0).getCustomFieldType());
        ManagedConfigurationItem item = managedItems.getManagedCustomField(fields.get(0));
        assertTrue(item.isManaged());
        // The field is marked managed with access level LOCKED.
        assertEquals(ConfigurationItemAccessLevel.LOCKED, item.getConfigurationItemAccessLevel());
    }
}
