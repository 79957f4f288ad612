/*
 * Serves the share management page after checking the plugin license and that a user is logged in.
 * The page is a Velocity template that gets Jira's default Velocity parameters plus the base URL.
 * If any check or the rendering fails, the same response renders an error template instead, given
 * the exception and an ErrorDetailProvider built from it.
 */
package misaza.plugins.shareYourJira.sharedContainer;

import misaza.plugins.common.ErrorDetailProvider;
import misaza.plugins.common.ExceptionWithoutTechnicalInformation;
import misaza.plugins.common.PluginLicenseValidator;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShareManagementServlet extends HttpServlet {
    private final TemplateRenderer templateRenderer;
    private final PluginLicenseManager pluginLicenseManager;
    private final UserManager userManager;
    private final I18nResolver i18nResolver;

    public ShareManagementServlet(TemplateRenderer templateRenderer, PluginLicenseManager pluginLicenseManager, UserManager userManager, I18nResolver i18nResolver) {
        this.templateRenderer = templateRenderer;
        this.pluginLicenseManager = pluginLicenseManager;
        this.userManager = userManager;
        this.i18nResolver = i18nResolver;

    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The default parameters are gathered before the try, so the error template gets them too.
        Map<String, Object> context = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();

        try {
            PluginLicenseValidator pluginLicenseValidator = new PluginLicenseValidator(pluginLicenseManager);

            if (!pluginLicenseValidator.hasValidLicense()) {
                throw new ExceptionWithoutTechnicalInformation(pluginLicenseValidator.getLocalizedErrorMessage(request.getLocale()));
            }
            UserProfile userProfile = userManager.getRemoteUser(request);

            if (userProfile == null || userProfile.getUserKey() == null) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("issue.operations.error.401"));
            }

            // baseUrl is Jira's jira.baseurl application property, made available to the page
            // template.
            context.put("baseUrl", ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));


            templateRenderer.render("templates/sharedContainer/shareManagementDocument.vm", context, response.getWriter());

        } catch (Throwable exception) {
            context.put("errorDetailProvider", new ErrorDetailProvider(exception, request));
            context.put("exception", exception);
            templateRenderer.render("templates/errorDocument.vm", context, response.getWriter());
        }
    }


}
