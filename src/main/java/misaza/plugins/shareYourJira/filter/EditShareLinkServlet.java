/*
 * Renders the same share-link page as the create flow, but pre-filled from an existing filter
 * share chosen by the filterShareId parameter. A GET checks the licence, the logged-in user and
 * the parameter, loads the share through FilterShareManager, and allows only a system admin or the
 * user whose key is on the share's token. It then resolves the underlying filter as the current
 * user and sets the form fields from the share's stored restrictions, using today's date for
 * missing period bounds. Any Throwable renders the error template with the same context map.
 */
package misaza.plugins.shareYourJira.filter;

import misaza.plugins.common.ErrorDetailProvider;
import misaza.plugins.common.ExceptionWithoutTechnicalInformation;
import misaza.plugins.common.FieldProvider;
import misaza.plugins.common.HtmlFormatter;
import misaza.plugins.common.PluginLicenseValidator;
import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;
import misaza.plugins.shareYourJira.sharedContainer.FilterShare;
import misaza.plugins.shareYourJira.sharedContainer.FilterShareManager;
import misaza.plugins.shareYourJira.sharedContainer.ShareTemplateManager;
import misaza.plugins.shareYourJira.sharedContainer.TokenManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EditShareLinkServlet extends HttpServlet {
    private final TemplateRenderer templateRenderer;
    private final I18nResolver i18nResolver;
    private final ActiveObjects activeObjects;
    private final FieldProvider fieldProvider;
    private final PluginLicenseManager pluginLicenseManager;
    private final UserManager userManager;
    private final SearchRequestService searchRequestService;

    /**
     * The FieldProvider is built once here rather than per request, so every request handled by
     * this servlet instance shares it.
     */
    public EditShareLinkServlet(TemplateRenderer templateRenderer, I18nResolver i18nResolver,
                                ActiveObjects activeObjects, PluginLicenseManager pluginLicenseManager,
                                UserManager userManager, SearchRequestService searchRequestService) {
        this.templateRenderer = templateRenderer;
        this.i18nResolver = i18nResolver;
        this.activeObjects = activeObjects;
        this.pluginLicenseManager = pluginLicenseManager;
        this.fieldProvider = new FieldProvider();
        this.userManager = userManager;
        this.searchRequestService = searchRequestService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Created outside the try block so the error path renders with the same map.
        Map<String, Object> context = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        try {
            PluginLicenseValidator pluginLicenseValidator = new PluginLicenseValidator(pluginLicenseManager);
            if (!pluginLicenseValidator.hasValidLicense()) {
                throw new ExceptionWithoutTechnicalInformation(pluginLicenseValidator.getLocalizedErrorMessage(req.getLocale()));
            }
            // The user is checked before the parameter, the reverse of the create servlet's order,
            // so an anonymous request without filterShareId gets the 401 text.
            UserProfile userProfile = userManager.getRemoteUser(req);
            if (userProfile == null || userProfile.getUserKey() == null) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("issue.operations.error.401"));
            }
            //read filterShareId
            String filterShareId = req.getParameter("filterShareId");
            if (filterShareId == null) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("rest.common.missing.required.param", "filterShareId"));
            }
            TokenManager tokenManager = new TokenManager(activeObjects);
            DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
            FilterShareManager filterShareManager = new FilterShareManager(activeObjects, tokenManager, displayFieldManager);
            ShareTemplateManager shareTemplateManager = new ShareTemplateManager(activeObjects, displayFieldManager);
            // Integer.valueOf throws NumberFormatException for a non-numeric id, which ends in the
            // error page. A null share is reported with the filter-not-found text.
            FilterShare filterShare = filterShareManager.findFilterShareById(Integer.valueOf(filterShareId));
            if (filterShare == null) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-filter-not-found", filterShareId));
            }
            // Access rule: a system admin may edit any share, and anyone else only a share whose
            // token records their own user key. For example, user key abc opening a share whose
            // token key is xyz is refused unless abc is a system admin.
            if (!userManager.isSystemAdmin(userProfile.getUserKey()) && !userProfile.getUserKey().getStringValue().equals(filterShare.getToken().getUserKey())) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-no-permission"));
            }

            ApplicationUser user = ComponentAccessor.getUserManager().getUserByKey(userProfile.getUserKey().getStringValue());
            JiraServiceContext jiraServiceContext = new JiraServiceContextImpl(user);
            // The filter is resolved with the current user's context, not the share owner's, so an
            // admin editing another user's share still needs the lookup to return the filter. A
            // null result reuses the not-found text with the stored filter id.
            SearchRequest filter = searchRequestService.getFilter(jiraServiceContext, filterShare.getFilterId());
            if (filter == null) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-filter-not-found", String.valueOf(filterShare.getFilterId())));
            }

            context.put("isDefaultSMTPMailServerDefined", ComponentAccessor.getMailServerManager().isDefaultSMTPMailServerDefined());
            context.put("ShareTemplatesOfUser", shareTemplateManager.getAllShareTemplatesCreatedByUser(user));
            context.put("user", user);
            context.put("title", i18nResolver.getText("misaza-sjy-edit-filter-share-link-title"));
            context.put("allFields", fieldProvider.getAllFieldsForFilterShare());
            // Unlike create, the selected fields come from what was stored for this share, not
            // from the filter.
            context.put("displayingFields", displayFieldManager.getListOfDisplayFieldIds(filterShare));
            context.put("filter", filter);
            context.put("filterShareId", filterShareId);
            // Each restriction's checkbox is ticked exactly when its stored value is non-null, and
            // an unset bound still gets today's date as the input value. For example, a share with
            // only validPeriodTo set shows From unchecked with today and To checked with its
            // stored date.
            context.put("validPeriodFromChecked", filterShare.getValidPeriodFrom() != null);
            context.put("validPeriodFrom", filterShare.getValidPeriodFrom() == null ? HtmlFormatter.toHtmlDate(new Date()) : HtmlFormatter.toHtmlDate(filterShare.getValidPeriodFrom()));
            context.put("validPeriodToChecked", filterShare.getValidPeriodTo() != null);
            context.put("validPeriodTo", filterShare.getValidPeriodTo() == null ? HtmlFormatter.toHtmlDate(new Date()) : HtmlFormatter.toHtmlDate(filterShare.getValidPeriodTo()));
            // The stored hash never reaches the page: a fixed placeholder stands in when one
            // exists, and an empty string otherwise.
            context.put("passwordChecked", filterShare.getPasswordHash() != null);
            context.put("password", filterShare.getPasswordHash() != null ? "PASSWORD_PLACEHOLDER" : "");
            context.put("ipsLockChecked", filterShare.getIPsLock() != null);
            // Passed as stored, so it is null when no IP lock is set.
            context.put("ipsLock", filterShare.getIPsLock());
            context.put("note", filterShare.getNote());

            // Comes from the share's stored flag, whereas the create page always starts it as
            // false.
            context.put("onlyLoggedInUserChecked", filterShare.getOnlyLoggedInUser());
            context.put("localesJsonHtml", getLocales().toString());
            templateRenderer.render("templates/filter/shareLinkDocument.vm", context, resp.getWriter());
        } catch (Throwable exception) {
            context.put("errorDetailProvider", new ErrorDetailProvider(exception, req));
            context.put("exception", exception);
            templateRenderer.render("templates/errorDocument.vm", context, resp.getWriter());
        }
    }

    /**
     * Same single mail-subject entry as the create servlet's version.
     */
    protected JsonObject getLocales() {
        JsonObject locales = new JsonObject();
        locales.addProperty("mailSubject", i18nResolver.getText("jira-share-plugin.email.issue.subject"));
        return locales;
    }
}
