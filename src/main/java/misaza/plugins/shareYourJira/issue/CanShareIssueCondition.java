/*
 * A web-fragment condition that shows the share action on an issue only when the user belongs to
 * one of the project roles that the project's settings allow to share. The project setting is
 * looked up per call, so a settings change takes effect on the next page render.
 */
package misaza.plugins.shareYourJira.issue;

import misaza.plugins.shareYourJira.setting.ProjectPermissionManager;
import misaza.plugins.shareYourJira.setting.ProjectSetting;
import misaza.plugins.shareYourJira.setting.ProjectSettingsManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractIssueCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

public class CanShareIssueCondition extends AbstractIssueCondition {
    private final ProjectSettingsManager projectSettingsManager;

    public CanShareIssueCondition(ActiveObjects activeObjects) {
        this.projectSettingsManager = new ProjectSettingsManager(activeObjects);
    }

    public boolean shouldDisplay(ApplicationUser user, Issue issue, JiraHelper jiraHelper) {
        try {
            ProjectSetting projectSettings = this.projectSettingsManager.findSetting(issue.getProjectId());

            ProjectPermissionManager projectPermissionManager = new ProjectPermissionManager();
            return projectPermissionManager.isUserInProjectRole(user, issue.getProjectObject(), ProjectSettingsManager.getShareAllowedProjectRoleIdsFromJson(projectSettings));
        } catch (Throwable exception) {
            return false;
        }
    }
}
