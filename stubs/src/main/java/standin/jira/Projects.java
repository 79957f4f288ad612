// Stand-in for Jira's project services: projects, project roles and permissions, kept in memory.
package standin.jira;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Browsing a project takes any role in it; administering it takes the role named Administrators,
 * or being a system administrator.
 */
public class Projects implements ProjectManager, ProjectRoleManager, PermissionManager {
    private final JiraData data;

    public Projects(JiraData data) {
        this.data = data;
    }

    public List<Project> getProjects() {
        return new ArrayList<>(data.projects);
    }

    public Project getProjectObj(Long id) {
        return data.project(id);
    }

    public Collection<ProjectRole> getProjectRoles() {
        return new ArrayList<>(data.projectRoles);
    }

    public Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project) {
        return data.projectRoles.stream().filter(role -> isUserInProjectRole(user, role, project))
                .collect(Collectors.toList());
    }

    public ProjectRole getProjectRole(Long id) {
        return data.role(id);
    }

    /** A null role is refused with an exception. */
    public boolean isUserInProjectRole(ApplicationUser user, ProjectRole projectRole, Project project) {
        if (projectRole == null) {
            throw new IllegalArgumentException("No project role given");
        }
        return project != null && ((JiraData.Project) project).hasMember((JiraData.Role) projectRole, user);
    }

    public boolean hasPermission(ProjectPermissionKey permissionKey, Issue issue, ApplicationUser user) {
        return issue != null && hasPermission(permissionKey, issue.getProjectObject(), user);
    }

    public boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user) {
        if (permissionKey == ProjectPermissions.BROWSE_PROJECTS) {
            return !getProjectRoles(user, project).isEmpty();
        }
        if (permissionKey == ProjectPermissions.ADMINISTER_PROJECTS) {
            return user != null && ((JiraData.User) user).systemAdmin || getProjectRoles(user, project).stream()
                    .anyMatch(role -> role.getName().equals("Administrators"));
        }
        // Every permission other than browsing and administering projects is refused here, unlike
        // Jira, which checks the project's permission scheme.
        return false;
    }
}
