package misaza.plugins.common;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

/**
 * Static helpers for project checks: whether a project is a service desk project, and project role
 * lookups through one project role manager. That manager is fetched on first use and then shared
 * by all calls.
 */
public class ProjectManager {
    private static ProjectRoleManager projectRoleManager = null;

    public static Boolean isServiceDeskProject(Project project) {
    	// A project counts as service desk only when its project type key is exactly
    	// "service_desk".
    	return project.getProjectTypeKey().getKey().equals("service_desk");
    }
    
    private static ProjectRoleManager getProjectRoleManager() {
    	if (projectRoleManager == null) {
        	projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);    		
    	}
    	return projectRoleManager;
    }
    
	/**
	 * Gives the roles the user holds in the given project.
	 */
	public static Collection<ProjectRole> getRoles(ApplicationUser user, Project project)
	{
		return getProjectRoleManager().getProjectRoles(user, project);

	}
   
	public static ProjectRole getProjectRoleById( Long projectRoleId)
	{
		return getProjectRoleManager().getProjectRole(projectRoleId);

	}
}
