/*
 * Serves a public view of one shared filter. Each request passes a chain of checks: the plugin
 * licence, the required id and token parameters, the stored share record, the share's own validity
 * rules, an exact token match, an active token owner, and that owner's continued access to the
 * filter. Only then does it run the filter as the token owner, remove issues from projects where
 * that owner lacks share permission, and fill a Velocity context for the issue-table template. A
 * share with a password hash shows a password prompt until the request's password parameter
 * authenticates. Each successful render of the issue view is logged by countCall. Any exception
 * along the way renders the external error template with the same context.
 */
package misaza.plugins.shareYourJira.filter;

import misaza.plugins.common.ErrorDetailProvider;
import misaza.plugins.common.ExceptionWithoutTechnicalInformation;
import misaza.plugins.common.FieldRenderer;
import misaza.plugins.common.PluginLicenseValidator;
import misaza.plugins.common.RequestDataProvider;
import misaza.plugins.shareYourJira.common.PasswordHashConverter;
import misaza.plugins.shareYourJira.common.ShowShareBaseValidator;
import misaza.plugins.shareYourJira.history.ShareHistoryManager;
import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;
import misaza.plugins.shareYourJira.sharedContainer.FilterShare;
import misaza.plugins.shareYourJira.sharedContainer.FilterShareManager;
import misaza.plugins.shareYourJira.sharedContainer.TokenManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowFilterServlet extends HttpServlet {

    /**
     * Stores the injected platform services and builds the plugin's own managers once over the
     * shared ActiveObjects. The FilterShareManager is wired with a TokenManager and with the same
     * DisplayFieldManager used later for display fields. These objects are reused by every request
     * this servlet instance handles. The CustomFieldManager is fetched from ComponentAccessor
     * rather than injected.
     */
    public ShowFilterServlet(TemplateRenderer templateRenderer, ActiveObjects activeObjects,
            ApplicationProperties applicationProperties, I18nResolver i18nResolver,
            PluginLicenseManager pluginLicenseManager, SearchRequestService searchRequestService,
            SearchService searchService, DateTimeFormatterFactory dateTimeFormatterFactory) {
        super();

        this.templateRenderer = templateRenderer;
        this.i18nResolver = i18nResolver;
        this.applicationProperties = applicationProperties;
        this.pluginLicenseManager = pluginLicenseManager;

        this.displayFieldManager = new DisplayFieldManager(activeObjects);
        this.fieldRenderer = new FieldRenderer(this.i18nResolver, this.templateRenderer, dateTimeFormatterFactory);
        this.searchRequestService = searchRequestService;
        TokenManager tokenManager = new TokenManager(activeObjects);
        this.filterShareManager = new FilterShareManager(activeObjects, tokenManager, this.displayFieldManager);
        this.searchService = searchService;
        this.activeObjects = activeObjects;

        this.customFieldManager = ComponentAccessor.getCustomFieldManager();
    }

    private TemplateRenderer templateRenderer;
    private final ApplicationProperties applicationProperties;
    private final I18nResolver i18nResolver;
    private final PluginLicenseManager pluginLicenseManager;
    private final DisplayFieldManager displayFieldManager;
    private final FieldRenderer fieldRenderer;
    private final FilterShareManager filterShareManager;
    private final SearchRequestService searchRequestService;
    private final SearchService searchService;
    private final ActiveObjects activeObjects;
    private final CustomFieldManager customFieldManager;

    /**
     * POST runs exactly the same checks and rendering as GET, so a password sent by POST is
     * handled identically.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The context is created outside the try block so the catch block can add error details to
        // it and still render the default Velocity parameters.
        final Map<String, Object> context = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        try {
            PluginLicenseValidator pluginLicenseValidator = new PluginLicenseValidator(this.pluginLicenseManager);
            if (!pluginLicenseValidator.hasValidLicense()) {
                throw new ExceptionWithoutTechnicalInformation(pluginLicenseValidator.getLocalizedErrorMessage(request.getLocale()));
            }

            // check required parameter
            if (request.getParameter("id") == null) {
                throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("rest.common.missing.required.param", "id"));
            }
            else if (request.getParameter("token") == null) {
                throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("rest.common.missing.required.param", "token"));
            }

            // A non-numeric id such as "abc" makes parseInt throw NumberFormatException, which the
            // catch block below renders as an error page.
            int shareId = Integer.parseInt(request.getParameter("id"));
            String givenToken = request.getParameter("token");

            // check it is a valid link
            FilterShare filterShare = this.filterShareManager.findFilterShareById(shareId);
            // Every link failure from here on uses the same message: missing share, share rejected
            // by the validator, wrong token, missing or inactive owner, or an inaccessible filter.
            // The visitor cannot tell these cases apart.
            if (filterShare == null) {
                throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("misaza-sjy-error-no-valid-link"));
            }
            // check the filter and token
            ShowShareBaseValidator showShareBaseValidator = new ShowShareBaseValidator();
            if (!showShareBaseValidator.isShareItemValidForCall(filterShare, request)) {
                throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("misaza-sjy-error-no-valid-link"));
            }
            // This is an exact, case-sensitive comparison with the token stored on the share.
            if (!givenToken.equals(filterShare.getToken().getToken())) {
                throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("misaza-sjy-error-no-valid-link"));
            }

            // Get user from token
            com.atlassian.jira.user.util.UserManager userManager = ComponentAccessor.getUserManager();
            // The share is evaluated with the permissions of the user who owns the token, not the
            // anonymous or logged-in visitor.
            ApplicationUser userFromToken = userManager.getUserByKey(filterShare.getToken().getUserKey());
            if (userFromToken == null || !userFromToken.isActive()) {
                throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("misaza-sjy-error-no-valid-link"));
            }

            // To check if the user still have access to the filter, we have to create a new JiraServiceContext.
            // This is needed to ensure that the sharer still have the right access to the Filter.
            JiraServiceContext serviceContext = new JiraServiceContextImpl(userFromToken);
            // A null result, when the owner can no longer load the filter under their own context,
            // is treated as an invalid link.
            SearchRequest filter = this.searchRequestService.getFilter(serviceContext, filterShare.getFilterId());
            if (filter == null) {
                throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("misaza-sjy-error-no-valid-link"));
            }

            // Get All Issues from the filter
            FilterIssueManager filterIssueManager = new FilterIssueManager(this.activeObjects);
            // The issues are narrowed in three steps: first all filter results as seen by the
            // owner, then the projects where the owner lacks share permission, then the results
            // without issues from those projects.
            List<Issue> allIssuesFromFilter = filterIssueManager.getIssuesFromFilter(filter, userFromToken);

            // Get the Projects for that the Sharer has no Share Permission
            List<Project> projectsWithoutSharePermission = filterIssueManager.getProjectsWithoutSharePermission(allIssuesFromFilter, userFromToken);

            // Filter All Issues by the Projects the Sharer has no Sharer Permission
            List<Issue> filteredIssues = filterIssueManager.getIssuesFilteredByExcludedProjects(allIssuesFromFilter, projectsWithoutSharePermission);

            // The provider is given the share's display field ids and every custom field in the
            // instance, so the template can ask for sort keys by field id.
            TableSortValueProvider tableSortValueProvider = new TableSortValueProvider(
                    this.displayFieldManager.getListOfDisplayFieldIds(filterShare),
                    this.customFieldManager.getCustomFieldObjects());
            context.put("tableSortValueProvider", tableSortValueProvider);
            context.put("filter", filter);
            context.put("issues", filteredIssues);
            context.put("displayingFields", this.displayFieldManager.getListOfDisplayFieldIds(filterShare));
            context.put("title", filter.getName());
            context.put("fieldRenderer", this.fieldRenderer);
            context.put("baseUrl", this.applicationProperties.getString("jira.baseurl"));
            context.put("jiraTitle", ComponentAccessor.getApplicationProperties().getString("jira.title"));
            // The share id and the token taken from the request are exposed to both the issue-view
            // and password-prompt templates.
            context.put("shareId", shareId);
            context.put("givenToken", givenToken);

            // A null hash means the share has no password, so the view renders straight away and
            // the method returns before any password handling.
            if (filterShare.getPasswordHash() == null) {
                // when not password protected, simply render page
                this.templateRenderer.render("/templates/filter/sharedViewDocument.vm", context, response.getWriter());
                // The call is counted only after rendering returns without an exception. A failed
                // render goes to the catch block and is not logged.
                this.countCall(filterShare, request);
                return;
            }

            // A missing password parameter shows the prompt. An empty one becomes an empty array
            // and is still passed to authenticate.
            char[] passwordEnteredByUser = request.getParameter("password") != null
                ? request.getParameter("password").toCharArray()
                : null;

            if (passwordEnteredByUser == null) {
                this.templateRenderer.render("/templates/common/askForPasswordDocument.vm", context, response.getWriter());

            } else {
                PasswordHashConverter passwordHashConverter = new PasswordHashConverter();

                if (passwordHashConverter.authenticate(passwordEnteredByUser, filterShare.getPasswordHash())) {
                    this.templateRenderer.render("/templates/filter/sharedViewDocument.vm", context, response.getWriter());
                    this.countCall(filterShare, request);

                } else {
                    // A wrong password re-renders the prompt with a notification flag and is not
                    // counted as a call.
                    context.put("showWrongInputNotification", true);
                    this.templateRenderer.render("/templates/common/askForPasswordDocument.vm", context, response.getWriter());
                }
            }

        } catch (Exception exception) {
            context.put("errorDetailProvider", new ErrorDetailProvider(exception, request));
            context.put("exception", exception);
            this.templateRenderer.render("/templates/errorDocumentForExternalUser.vm", context, response.getWriter());
        }

    }

    /**
     * Records one view of the share in its history. A logged-in visitor is recorded by user; an
     * anonymous one is recorded by the client IP that RequestDataProvider derives from the
     * request.
     */
    private void countCall(FilterShare filterShare, HttpServletRequest request) {
        ShareHistoryManager shareHistoryManager = new ShareHistoryManager(this.activeObjects);

        JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();

        if (jiraAuthenticationContext.isLoggedInUser()) {
            shareHistoryManager.addFilterCalled(filterShare.getFilterId(), filterShare.getID(), jiraAuthenticationContext.getLoggedInUser());

        } else {
            shareHistoryManager.addFilterCalled(filterShare.getFilterId(), filterShare.getID(), RequestDataProvider.getClientIPAddress(request));
        }
    }
}
