/*
 * Checks a user's standing in a Jira project: membership in any of a list of project roles, or the
 * project administration permission. The role manager is fetched once from ComponentAccessor when
 * the object is built.
 */
package misaza.plugins.shareYourJira.setting;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public class ProjectPermissionManager {

    private final ProjectRoleManager projectRoleManager;


    public ProjectPermissionManager() {
        projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
    }

    /**
     * Returns true at the first role the user belongs to; an empty list gives false, and a
     * non-numeric id throws NumberFormatException from Long.parseLong.
     */
    public boolean isUserInProjectRole(ApplicationUser user, Project project, List<String> allowedProjectRoleIds) {
        for (String projectRoleId : allowedProjectRoleIds) {
            ProjectRole projectRole = projectRoleManager.getProjectRole(Long.parseLong(projectRoleId));
            // A role deleted since it was allowed is skipped.
            if (projectRole != null && projectRoleManager.isUserInProjectRole(user, projectRole, project)) return true;
        }
        return false;
    }

    public boolean isUserAdminInProject(ApplicationUser user, Project project) {
        return ComponentAccessor.getPermissionManager().hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, user);
    }


}
