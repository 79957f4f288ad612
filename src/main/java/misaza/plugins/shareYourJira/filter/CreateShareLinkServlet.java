/*
 * Renders the page for creating a new share link for a saved Jira filter. A GET runs a fixed chain
 * of checks (plugin licence, filterId parameter, logged-in user, filter found for that user), and
 * each failure throws an ExceptionWithoutTechnicalInformation. The filter's issues are then loaded
 * to warn when some projects lack share permission, and a Velocity context is filled with defaults
 * for a blank share form. Any Throwable in that chain switches output to the error template, so
 * the caller gets an HTML page either way.
 */
package misaza.plugins.shareYourJira.filter;

import misaza.plugins.common.ErrorDetailProvider;
import misaza.plugins.common.ExceptionWithoutTechnicalInformation;
import misaza.plugins.common.FieldProvider;
import misaza.plugins.common.HtmlFormatter;
import misaza.plugins.common.PluginLicenseValidator;
import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;
import misaza.plugins.shareYourJira.sharedContainer.ShareTemplateManager;
import misaza.plugins.shareYourJira.sharedContainer.TokenManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CreateShareLinkServlet extends HttpServlet {
    private final TemplateRenderer templateRenderer;
    private final I18nResolver i18nResolver;
    private final PluginLicenseManager pluginLicenseManager;
    private final UserManager userManager;
    private final SearchRequestService searchRequestService;
    private final ActiveObjects activeObjects;

    /**
     * Keeps the injected services; the per-request managers are built inside doGet instead of
     * here.
     */
    public CreateShareLinkServlet(TemplateRenderer templateRenderer, I18nResolver i18nResolver,
                                  PluginLicenseManager pluginLicenseManager, UserManager userManager,
                                  SearchRequestService searchRequestService, SearchService searchService,
                                  ActiveObjects activeObjects) {
        this.templateRenderer = templateRenderer;
        this.i18nResolver = i18nResolver;
        this.pluginLicenseManager = pluginLicenseManager;
        this.userManager = userManager;
        this.searchRequestService = searchRequestService;
        this.activeObjects = activeObjects;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Fetched before the try block so the catch path can reuse the same map, including
        // anything already put, for the error page.
        Map<String, Object> context = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        try {
            PluginLicenseValidator pluginLicenseValidator = new PluginLicenseValidator(pluginLicenseManager);
            // The licence check comes first, so an unlicensed install fails before any parameter
            // or user lookup.
            if (!pluginLicenseValidator.hasValidLicense()) {
                throw new ExceptionWithoutTechnicalInformation(pluginLicenseValidator.getLocalizedErrorMessage(req.getLocale()));
            }
            //read filterId
            String filterId = req.getParameter("filterId");
            // Only absence is checked here; a non-numeric value surfaces later as a
            // NumberFormatException from Long.parseLong, which the catch turns into the error
            // page.
            if (filterId == null) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("rest.common.missing.required.param", "filterId"));
            }
            UserProfile userProfile = userManager.getRemoteUser(req);
            // Anonymous requests, or a profile without a key, get the localized 401 text rendered
            // through the error template; no status code is set here.
            if (userProfile == null || userProfile.getUserKey() == null) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("issue.operations.error.401"));
            }
            // The SAL user key is mapped to the Jira ApplicationUser because the filter service
            // and the managers below take Jira users.
            ApplicationUser user = ComponentAccessor.getUserManager().getUserByKey(userProfile.getUserKey().getStringValue());
            JiraServiceContext jiraServiceContext = new JiraServiceContextImpl(user);
            // The filter is looked up in a service context built for that user, and a null result
            // is reported with the filter-not-found text.
            SearchRequest filter = searchRequestService.getFilter(jiraServiceContext, Long.parseLong(filterId));
            if (filter == null) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-filter-not-found", filterId));
            }

            FilterIssueManager filterIssueManager = new FilterIssueManager(activeObjects);
            // Three steps feed the warning: all issues the filter returns for the user, the
            // projects among them that the user may not share, and the issues left once those
            // projects are excluded.
            List<Issue> allIssuesFromFilter = filterIssueManager.getIssuesFromFilter(filter, user);
            List<Project> projectsWithoutSharePermission = filterIssueManager.getProjectsWithoutSharePermission(allIssuesFromFilter, user);
            List<Issue> filteredIssues = filterIssueManager.getIssuesFilteredByExcludedProjects(allIssuesFromFilter, projectsWithoutSharePermission);
            // Worked case: if the filter returns 10 issues and 7 remain after exclusion, the
            // message receives "7", "10" and an HTML list with one li element per project name. No
            // warningText is set when the project list is empty.
            if (projectsWithoutSharePermission.size() > 0) {
                String projectList = "";
                for (Project project : projectsWithoutSharePermission) {
                    projectList += "<li>" + project.getName() + "</li>\n";
                }
                context.put("warningText", i18nResolver.getText("misaza-sjy-not-all-projects-has-share-permission", String.valueOf(filteredIssues.size()), String.valueOf(allIssuesFromFilter.size()), projectList));
            }
            TokenManager tokenManager = new TokenManager(activeObjects);
            DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
            // The template manager is given the display-field manager built just above, so both
            // work on the same ActiveObjects instance for this request.
            ShareTemplateManager shareTemplateManager = new ShareTemplateManager(activeObjects, displayFieldManager);
            FieldProvider fieldProvider = new FieldProvider();

            context.put("isDefaultSMTPMailServerDefined", ComponentAccessor.getMailServerManager().isDefaultSMTPMailServerDefined());
            context.put("ShareTemplatesOfUser", shareTemplateManager.getAllShareTemplatesCreatedByUser(user));
            context.put("user", user);
            context.put("title", i18nResolver.getText("misaza-sjy-create-filter-share-link-title"));
            context.put("allFields", fieldProvider.getAllFieldsForFilterShare());
            context.put("displayingFields", DisplayFieldManager.getDisplayingFieldIdsByFilter(filter, user));  // all fields selected if filter-share is created first time
            context.put("filter", filter);
            // A new share starts with every restriction unchecked and an empty password and IP
            // lock. Both date inputs are pre-filled with today's date in HtmlFormatter's HTML date
            // form.
            context.put("validPeriodFromChecked", false);
            context.put("validPeriodFrom", HtmlFormatter.toHtmlDate(new Date()));
            context.put("validPeriodToChecked", false);
            context.put("validPeriodTo", HtmlFormatter.toHtmlDate(new Date()));
            context.put("passwordChecked", false);
            context.put("password", "");
            context.put("ipsLockChecked", false);
            context.put("ipsLock", "");
            context.put("onlyLoggedInUserChecked", false);
            // Client-side texts are passed as a JSON object serialized to a string; getLocales
            // currently adds only the mail subject.
            context.put("localesJsonHtml", getLocales().toString());
            templateRenderer.render("templates/filter/shareLinkDocument.vm", context, resp.getWriter());
        } catch (Throwable exception) {
            context.put("errorDetailProvider", new ErrorDetailProvider(exception, req));
            context.put("exception", exception);
            templateRenderer.render("templates/errorDocument.vm", context, resp.getWriter());
        }
    }

    /**
     * Builds the JSON object of localized texts handed to the page; it is protected, so a subclass
     * can override it.
     */
    protected JsonObject getLocales() {
        JsonObject locales = new JsonObject();
        locales.addProperty("mailSubject", i18nResolver.getText("jira-share-plugin.email.issue.subject"));
        return locales;
    }
}
