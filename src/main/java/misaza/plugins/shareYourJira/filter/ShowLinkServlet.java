/*
 * Shows the public share URL of one filter share to its owner or to a system administrator. It
 * checks the licence and the required filterShareId, loads the share, and builds its URL. It then
 * resolves both the remote user and the user who owns the share's token, and refuses anyone who is
 * neither that owner nor a system admin. The URL is rendered both plain and URL-encoded. Any
 * Throwable is rendered with the internal error template instead.
 */
package misaza.plugins.shareYourJira.filter;

import misaza.plugins.common.ErrorDetailProvider;
import misaza.plugins.common.ExceptionWithoutTechnicalInformation;
import misaza.plugins.common.PluginLicenseValidator;
import misaza.plugins.shareYourJira.UrlBuilder;
import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;
import misaza.plugins.shareYourJira.sharedContainer.FilterShare;
import misaza.plugins.shareYourJira.sharedContainer.FilterShareManager;
import misaza.plugins.shareYourJira.sharedContainer.TokenManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowLinkServlet extends HttpServlet {
    private final TemplateRenderer templateRenderer;
    private final I18nResolver i18nResolver;
    private final ActiveObjects activeObjects;
    private final PluginLicenseManager pluginLicenseManager;
    private final UserManager userManager;

    public ShowLinkServlet(
            TemplateRenderer templateRenderer,
            I18nResolver i18nResolver,
            ActiveObjects activeObjects,
            PluginLicenseManager pluginLicenseManager,
            UserManager userManager) {
        this.templateRenderer = templateRenderer;
        this.i18nResolver = i18nResolver;
        this.activeObjects = activeObjects;
        this.pluginLicenseManager = pluginLicenseManager;
        this.userManager = userManager;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        // The context is created before the try block so the catch block can reuse it for the
        // error page.
        Map<String, Object> context = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        try {
            PluginLicenseValidator pluginLicenseValidator = new PluginLicenseValidator(this.pluginLicenseManager);
            if (!pluginLicenseValidator.hasValidLicense()) {
                throw new ExceptionWithoutTechnicalInformation(pluginLicenseValidator.getLocalizedErrorMessage(request.getLocale()));
            }

            String filterShareId = request.getParameter("filterShareId");
            if (filterShareId == null) {
                throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("rest.common.missing.required.param", "filterShareId"));
            }

            // Get Filter Item from database
            TokenManager tokenManager = new TokenManager(activeObjects);
            DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
            FilterShareManager filterShareManager = new FilterShareManager(activeObjects, tokenManager, displayFieldManager);
            // Integer.valueOf throws NumberFormatException for a non-numeric id, which the
            // Throwable catch below turns into an error page.
            FilterShare filterShare = filterShareManager.findFilterShareById(Integer.valueOf(filterShareId));
            if (filterShare == null) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-filter-not-found", filterShareId));
            }

            // build url
            UrlBuilder urlBuilder = new UrlBuilder();
            // The URL is built before the permission checks but is put into the context only after
            // they pass, so a refused user never sees it.
            String shareLinkUrl = urlBuilder.buildUrl(filterShare);

             // Get user from request. To check if the user still have access to that filter.
            UserProfile userProfile = this.userManager.getRemoteUser(request);
            // Without an authenticated remote user there is no one to check ownership against, so
            // the request is rejected with the 401 text.
            if (userProfile == null || userProfile.getUserKey() == null) {
                throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("issue.operations.error.401"));
            }
            com.atlassian.jira.user.util.UserManager jiraUserManager = ComponentAccessor.getUserManager();
            ApplicationUser currentUser = jiraUserManager.getUserByKey(userProfile.getUserKey().getStringValue());

            // The user key stored on the share's token identifies the share owner used in the
            // ownership check.
            ApplicationUser userFromToken = jiraUserManager.getUserByKey(filterShare.getToken().getUserKey());

            if (currentUser == null || userFromToken == null) {
                throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("issue.operations.error.401"));
            }

            // If user is not system administrator, the user must be the owner of the Share Target
            if (!this.userManager.isSystemAdmin(userProfile.getUserKey())
                    && !currentUser.equals(userFromToken)) {
                throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("misaza-sjy-no-permission"));
            }

            context.put("shareLinkUrl", shareLinkUrl);
            // Encoding the URL with UTF-8 lets it be embedded as a parameter in another URL, for
            // example ":" becomes "%3A" and "/" becomes "%2F".
            context.put("shareLinkUrlEncoded", URLEncoder.encode(shareLinkUrl, "UTF-8"));
            context.put("baseUrl", ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));

            this.templateRenderer.render("templates/filter/showLinkDocument.vm", context, response.getWriter());

        } catch (Throwable exception) {
            context.put("errorDetailProvider", new ErrorDetailProvider(exception, request));
            context.put("exception", exception);
            this.templateRenderer.render("templates/errorDocument.vm", context, response.getWriter());
        }
    }
}
