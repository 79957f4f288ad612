/*
 * Walks a ProjectSetting through ProjectSettingsManager: creating it from a model, finding it by
 * project id, merging a partial model into it, and reading the allowed role ids back from their
 * JSON form.
 */
package misaza.plugins.shareYourJira.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.project.Project;
import java.util.Arrays;
import misaza.plugins.testutil.Fake;
import org.junit.jupiter.api.Test;
import standin.ao.H2ActiveObjects;

class ProjectSettingsManagerTest {
    private final ProjectSettingsManager manager = new ProjectSettingsManager(new H2ActiveObjects());
    /**
     * Only getId is answered; settings are keyed by this project id, 10000.
     */
    private final Project project = Fake.of(Project.class, "getId", 10000L);

    @Test
    void settingsAreCreatedFoundAndMergedWithNonNullValuesOnly() {
        ProjectSettingsModel model = new ProjectSettingsModel();
        model.setShareAllowedProjectRoleIds(Arrays.asList("10002", "10003"));
        model.setIPsLock("127.0.0.1");
        // Fields absent from the model take defaults: automatic share off, email system
        // shareYourJira, issue template variant default.
        ProjectSetting created = manager.createProjectSetting(project, model);

        ProjectSetting found = manager.findSetting(10000L);
        assertEquals(created.getID(), found.getID());
        assertFalse(found.isAutomaticShareActive());
        assertEquals("shareYourJira", found.getEmailSystem());
        assertEquals("default", found.getIssueTemplateVariant());
        assertEquals(Arrays.asList("10002", "10003"), ProjectSettingsManager.getShareAllowedProjectRoleIdsFromJson(found));

        ProjectSettingsModel change = new ProjectSettingsModel();
        change.setAutomaticShareActive(true);
        manager.setConfigurationValues(change, found).save();

        ProjectSetting merged = manager.findSetting(10000L);
        assertTrue(merged.isAutomaticShareActive());
        assertEquals("127.0.0.1", merged.getIPsLock());
        // Creating an empty setting for a project that already has one returns the existing row.
        assertEquals(created.getID(), manager.createEmptyProjectSetting(project).getID());
        assertNull(manager.findSetting(1L));
        // A null setting yields an empty list.
        assertTrue(ProjectSettingsManager.getShareAllowedProjectRoleIdsFromJson(null).isEmpty());
    }
}
