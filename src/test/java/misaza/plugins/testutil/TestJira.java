package misaza.plugins.testutil;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.Gson;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import misaza.plugins.shareYourJira.setting.ProjectSetting;
import misaza.plugins.shareYourJira.setting.ProjectSettingsManager;
import standin.jira.InMemoryJira;

/**
 * The in-memory Jira fed by src/test/resources/test-jira-data.json: users admin, dev and guest;
 * project 1 (SOFT, software) and 2 (SD, service desk), where dev has the role Developers (10001) and
 * admin the role Administrators (10002).
 */
public final class TestJira {
    private TestJira() {
    }

    public static void load() {
        try {
            InMemoryJira.load(Path.of("src/test/resources/test-jira-data.json"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        InMemoryJira.setLoggedInUser(null);
    }

    public static ApplicationUser user(String key) {
        return ComponentAccessor.getUserManager().getUserByKey(key);
    }

    public static Issue issue(long id) {
        return ComponentAccessor.getIssueManager().getIssueObject(id);
    }

    /** Stores the project's settings with the roles that may share. */
    public static ProjectSetting allowSharing(ActiveObjects activeObjects, long projectId, String... roleIds) {
        ProjectSetting setting = new ProjectSettingsManager(activeObjects)
                .createEmptyProjectSetting(ComponentAccessor.getProjectManager().getProjectObj(projectId));
        setting.setShareAllowedProjectRoleIds(new Gson().toJson(roleIds));
        setting.save();
        return setting;
    }
}
