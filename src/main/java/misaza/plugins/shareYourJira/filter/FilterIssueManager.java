/*
 * Finds which projects a user may not share issues from and drops those projects' issues from a
 * result list. A saved filter's query is run as a user. The distinct projects of the returned
 * issues are each checked against the share roles in that project's stored setting. Issues are
 * then removed by project. The permission check returns a list of projects, which is the type the
 * exclusion method takes.
 */
package misaza.plugins.shareYourJira.filter;

import misaza.plugins.bridge.BridgeManager;
import misaza.plugins.shareYourJira.setting.ProjectPermissionManager;
import misaza.plugins.shareYourJira.setting.ProjectSetting;
import misaza.plugins.shareYourJira.setting.ProjectSettingsManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.List;

public class FilterIssueManager {

    /**
     * Created here rather than injected; it supplies the search service that getIssuesFromFilter
     * uses.
     */
    private final BridgeManager bridgeManager = new BridgeManager();
    private final ProjectSettingsManager projectSettingsManager;

    public FilterIssueManager(ActiveObjects activeObjects) {
        this.projectSettingsManager = new ProjectSettingsManager(activeObjects);
    }

    /**
     * Runs the filter's stored query as the given user and returns the bridged search service's
     * list unchanged; a SearchException passes straight to the caller.
     */
    public List<Issue> getIssuesFromFilter(SearchRequest filter, ApplicationUser user) throws SearchException {
        Query query = filter.getQuery();

        return bridgeManager.getSearchService().search(query, user);
    }

    /**
     * Checks each distinct project once rather than once per issue. A project is added when the
     * user is in none of the roles that its setting's JSON allows to share.
     */
    public List<Project> getProjectsWithoutSharePermission(List<Issue> issues, ApplicationUser user) {
        List<Project> projectsFromIssues = getProjectsFromIssues(issues);

        ProjectPermissionManager projectPermissionManager = new ProjectPermissionManager();
        List<Project> projectsWithoutPermission = new ArrayList<Project>();
        for (Project project : projectsFromIssues) {
            ProjectSetting projectSetting = projectSettingsManager.findSetting(project.getId());
            if(!projectPermissionManager.isUserInProjectRole(user, project, ProjectSettingsManager.getShareAllowedProjectRoleIdsFromJson(projectSetting)))
                projectsWithoutPermission.add(project);
        }

        return projectsWithoutPermission;
    }

    /**
     * Keeps the order in which projects are first seen and drops repeats by equals, so issues from
     * A, B, A give [A, B].
     */
    private List<Project> getProjectsFromIssues(List<Issue> issues) {
        List<Project> projects = new ArrayList<Project>();
        for (Issue issue : issues) {
            if (!projects.contains(issue.getProjectObject())) {
                projects.add(issue.getProjectObject());
            }
        }

        return projects;
    }

    public List<Issue> getIssuesFilteredByExcludedProjects(List<Issue> issues, List<Project> excludeProjects)
            throws SearchException {

        // If either list is empty, the input list itself is returned rather than a copy. Otherwise
        // the issues stay in order, so issues A-1, B-2, A-3 with A excluded give [B-2].
        if (issues.size() == 0 || excludeProjects.size() == 0) {
            return issues;
        } else {
            List<Issue> result = new ArrayList<Issue>();
            for (Issue issue : issues) {
                if (!excludeProjects.contains(issue.getProjectObject())) {
                    result.add(issue);
                }
            }

            return result;
        }
    }
}
