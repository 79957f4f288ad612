/*
 * Reports how many shares exist for one issue or one saved filter, as a bare JSON number. Both
 * endpoints resolve the caller from the Jira authentication context, look up the target object and
 * count the list that the matching share manager returns; the issue endpoint also requires the
 * caller to hold one of the project roles allowed in that project's settings. Validation failures
 * are thrown as ExceptionWithoutTechnicalInformation and, like any other Throwable, become a 500
 * whose body is the exception's localized message.
 */
package misaza.plugins.shareYourJira.rest;

import misaza.plugins.common.ExceptionWithoutTechnicalInformation;
import misaza.plugins.shareYourJira.setting.ProjectPermissionManager;
import misaza.plugins.shareYourJira.setting.ProjectSetting;
import misaza.plugins.shareYourJira.setting.ProjectSettingsManager;
import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;
import misaza.plugins.shareYourJira.sharedContainer.FilterShareManager;
import misaza.plugins.shareYourJira.sharedContainer.IssueShareManager;
import misaza.plugins.shareYourJira.sharedContainer.TokenManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/sharedCount")
public class SharedCountService {

    private final I18nResolver i18nResolver;
    private final IssueShareManager issueShareManager;
    private final FilterShareManager filterShareManager;
    private final ProjectSettingsManager projectSettingsManager;
    private final SearchRequestService searchRequestService;

    public SharedCountService(I18nResolver i18nResolver,
                                 ActiveObjects activeObjects,
                                 UserManager userManager, SearchRequestService searchRequestService) {
        this.i18nResolver = i18nResolver;
        projectSettingsManager = new ProjectSettingsManager(activeObjects);
        this.searchRequestService = searchRequestService;
        // One TokenManager and one DisplayFieldManager are passed to both share managers, so issue
        // shares and filter shares go through the same instances on the same ActiveObjects handle.
        TokenManager tokenManager = new TokenManager(activeObjects);
        DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
        issueShareManager = new IssueShareManager(activeObjects, tokenManager, displayFieldManager);
        filterShareManager = new FilterShareManager(activeObjects, tokenManager, displayFieldManager);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/issue/{issueId}")
    public Response getShareIssueCount(@PathParam("issueId") Long issueId, @Context HttpServletRequest request) {

        try {
            // A missing id is reported as a 500 with a localized message, not a 400, because the
            // thrown exception lands in the catch-all below.
            if (issueId == null) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("rest.common.missing.required.param", "issueId"));
            }
            JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
            // An anonymous caller is answered with 401 and an empty body before any lookup
            // happens.
            if (!jiraAuthenticationContext.isLoggedInUser()) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }
            ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

            Issue issue = ComponentAccessor.getIssueManager().getIssueObject(issueId);
            if (issue == null) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-error-no-valid-link"));
            }

            // The allowed role ids come from the project's stored settings; if the user holds none
            // of them the request fails with a localized 500, and a non-numeric stored id makes
            // the role check throw, which also ends as a 500.
            ProjectSetting projectSettings = projectSettingsManager.findSetting(issue.getProjectId());
            ProjectPermissionManager projectPermissionManager = new ProjectPermissionManager();
            if (!projectPermissionManager.isUserInProjectRole(user, issue.getProjectObject(), ProjectSettingsManager.getShareAllowedProjectRoleIdsFromJson(projectSettings))) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-share-for-project-not-allowed"));
            }

            // Only the size of the share list is returned; for example, three stored shares for
            // the issue give a response body of 3.
            Integer sharedIssues = issueShareManager.getAllIssueShareForIssue(issue).size();

            return Response.ok(sharedIssues).build();


        } catch (Throwable exception) {
            // Catching Throwable means runtime errors from the managers also produce a 500 with
            // their message instead of propagating to the REST layer.
            return Response.serverError().entity(exception.getLocalizedMessage()).build();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/filter/{filterId}")
    public Response getShareFilterCount(@PathParam("filterId") Long filterId, @Context HttpServletRequest request) {
        try {
            if (filterId == null) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("rest.common.missing.required.param", "issueId"));
            }
            JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
            if (!jiraAuthenticationContext.isLoggedInUser()) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }
            ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
            // The filter is looked up in the caller's own service context; unlike the issue
            // endpoint, there is no project role check here.
            JiraServiceContext serviceContext = new JiraServiceContextImpl(user);

            SearchRequest filter = searchRequestService.getFilter(serviceContext, filterId);
            if (filter == null) {
                // The filter id is passed into the localized not-found message so the caller sees
                // which id failed.
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-filter-not-found", filterId.toString()));
            }

            Integer sharedFiltersCount = filterShareManager.getAllFilterShareForFilter(filter).size();

            return Response.ok(sharedFiltersCount).build();


        } catch (Throwable exception) {
            return Response.serverError().entity(exception.getLocalizedMessage()).build();
        }
    }
}
