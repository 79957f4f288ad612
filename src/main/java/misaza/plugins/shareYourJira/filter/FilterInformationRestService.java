/*
 * REST endpoint returning, for a saved filter, the field ids to preselect for a share and an
 * optional warning about projects the user may not share. The GET takes the logged-in user, loads
 * the filter in that user's service context, and builds a JSON object with a fields array, adding
 * a warning object only when needed. Outcomes map to HTTP statuses: 401 when nobody is logged in,
 * 404 when the filter is null, 500 with the exception's localized message for anything thrown, and
 * 200 with the JSON text otherwise.
 */
package misaza.plugins.shareYourJira.filter;

import misaza.plugins.common.ExceptionWithoutTechnicalInformation;
import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

import javax.annotation.Nullable;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("/filterInformation/{filterId}")
public class FilterInformationRestService {
    private final ActiveObjects activeObjects;
    private final I18nResolver i18nResolver;
    private final SearchRequestService searchRequestService;
    private final JiraAuthenticationContext jiraAuthenticationContext;

    public FilterInformationRestService(JiraAuthenticationContext jiraAuthenticationContext,
                                        ActiveObjects activeObjects, I18nResolver i18nResolver,
                                        SearchRequestService searchRequestService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.activeObjects = activeObjects;
        this.i18nResolver = i18nResolver;
        this.searchRequestService = searchRequestService;
    }

    @GET
    @Produces("application/json")
    public Response get(@PathParam("filterId") final Long filterId) {
        try {
            ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
            // Anonymous callers get a bare 401 with no body.
            if (!jiraAuthenticationContext.isLoggedInUser()) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }
            // A missing id throws, so it ends as a 500 carrying the localized missing-parameter
            // text rather than a 400.
            if (filterId == null) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("rest.common.missing.required.param", "filterId"));
            }
            Gson gson = new Gson();
            JsonObject jsonResult = new JsonObject();

            SearchRequest filter = getFilter(user, filterId);
            if (filter == null) {
                // The 404 body is the plain localized message text, not JSON.
                return Response.status(Response.Status.NOT_FOUND).entity(i18nResolver.getText("misaza-sjy-filter-not-found", String.valueOf(filterId))).build();
            }

            // Same field source as the create page, so this reply and a fresh share page preselect
            // the same ids.
            List<String> fields = DisplayFieldManager.getDisplayingFieldIdsByFilter(filter, user);
            @Nullable JsonObject warningProperty = getWarningProperty(user, filter);

            JsonArray jsonFields = new JsonArray();
            for (String fieldId : fields) {
                jsonFields.add(new JsonPrimitive(fieldId));
            }
            // Resulting shape: a "fields" array of id strings, plus a "warning" key only when
            // getWarningProperty returns an object.
            jsonResult.add("fields", jsonFields);
            if (warningProperty != null) {
                jsonResult.add("warning", warningProperty);
            }

            return Response.ok(gson.toJson(jsonResult)).build();
        } catch (Throwable exception) {
            // Because Throwable is caught, search failures from getWarningProperty also become a
            // 500 whose body is only the localized message.
            return Response.serverError().entity(exception.getLocalizedMessage()).build();
        }
    }

    /**
     * Returns whatever the filter service gives for this user and id, and the caller turns null
     * into the 404.
     */
    @Nullable
    private SearchRequest getFilter(ApplicationUser user, Long filterId) {
        JiraServiceContext jiraServiceContext = new JiraServiceContextImpl(user);
        return this.searchRequestService.getFilter(jiraServiceContext, filterId);
    }

    /**
     * Loads all issues the filter yields for the user, finds the projects the user may not share,
     * and counts what remains after excluding them. Example: 12 issues with 2 projects excluded
     * and 9 left give projectsWithoutPermission with two id/key/name objects, filterIssueCount 12
     * and sharedIssueCount 9. Returns null when the project list is empty, so no warning key is
     * written.
     */
    @Nullable
    private JsonObject getWarningProperty(ApplicationUser user, SearchRequest filter) throws SearchException {
        FilterIssueManager filterIssueManager = new FilterIssueManager(activeObjects);
        List<Issue> issues = filterIssueManager.getIssuesFromFilter(filter, user);
        List<Project> projectsWithoutSharePermission = filterIssueManager.getProjectsWithoutSharePermission(issues, user);
        List<Issue> filteredIssues = filterIssueManager.getIssuesFilteredByExcludedProjects(issues, projectsWithoutSharePermission);
        if (projectsWithoutSharePermission.size() > 0) {
            JsonObject warningProperty = new JsonObject();
            JsonArray projectList = new JsonArray();
            for (Project project : projectsWithoutSharePermission) {
                JsonObject jsonProject = new JsonObject();
                jsonProject.addProperty("id", project.getId());
                jsonProject.addProperty("key", project.getKey());
                jsonProject.addProperty("name", project.getName());
                projectList.add(jsonProject);
            }
            warningProperty.add("projectsWithoutPermission", projectList);
            warningProperty.addProperty("filterIssueCount", issues.size());
            warningProperty.addProperty("sharedIssueCount", filteredIssues.size());

            return warningProperty;
        }
        return null;
    }
}
