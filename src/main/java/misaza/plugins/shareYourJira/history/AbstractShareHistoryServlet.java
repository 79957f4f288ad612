/*
 * Serves an HTML page that lists the logged history of one share, and leaves the share kind and
 * the permission rule to subclasses. doGet checks four things in order: the plugin license, that a
 * user is logged in, that a shareId parameter is present, and that hasPermission allows this user.
 * It then loads the history rows for that id and the subclass's item type and renders the history
 * template. Any failure on this path, a non-numeric shareId included, is caught and rendered
 * through the error template instead.
 */
package misaza.plugins.shareYourJira.history;

import misaza.plugins.common.ErrorDetailProvider;
import misaza.plugins.common.ExceptionWithoutTechnicalInformation;
import misaza.plugins.common.PluginLicenseValidator;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractShareHistoryServlet extends HttpServlet {
    private final TemplateRenderer templateRenderer;
    private final I18nResolver i18nResolver;
    private final PluginLicenseManager pluginLicenseManager;

    private final DateTimeFormatterFactory dateTimeFormatterFactory;
    private final ShareHistoryManager shareHistoryManager;
    /**
     * Protected so that subclasses can build their own share managers from activeObjects in
     * hasPermission and check administrator status through userManager.
     */
    protected final UserManager userManager;
    protected final ActiveObjects activeObjects;
    protected final ShareHistoryLogItemFormatter shareHistoryLogItemFormatter;

    public AbstractShareHistoryServlet(TemplateRenderer templateRenderer,
                                       I18nResolver i18nResolver,
                                       PluginLicenseManager pluginLicenseManager,
                                       ActiveObjects activeObjects,
                                       DateTimeFormatterFactory dateTimeFormatterFactory,
                                       UserManager userManager) {
        this.templateRenderer = templateRenderer;
        this.i18nResolver = i18nResolver;
        this.pluginLicenseManager = pluginLicenseManager;

        this.dateTimeFormatterFactory = dateTimeFormatterFactory;

        // A single history manager is built per servlet instance from the injected ActiveObjects
        // and is reused by every request.
        this.shareHistoryManager = new ShareHistoryManager(activeObjects);

        this.userManager = userManager;
        this.activeObjects = activeObjects;

        shareHistoryLogItemFormatter = new ShareHistoryLogItemFormatter();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        // The default Velocity parameters are fetched before the try block so that the error
        // branch renders into the same context map.
        Map<String, Object> context = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();

        try {
            PluginLicenseValidator pluginLicenseValidator = new PluginLicenseValidator(pluginLicenseManager);
            if (!pluginLicenseValidator.hasValidLicense())
            {
                throw new ExceptionWithoutTechnicalInformation(pluginLicenseValidator.getLocalizedErrorMessage(req.getLocale()));
            }

            JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
            if (!jiraAuthenticationContext.isLoggedInUser())
            {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("issue.operations.error.401"));
            }

            String shareId = req.getParameter("shareId");
            if (shareId == null)
            {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("rest.common.missing.required.param", "shareId"));
            }

            // Integer.valueOf throws NumberFormatException for a value such as "abc"; the catch
            // below turns that into the error page, just like the explicit checks above.
            if (!this.hasPermission(jiraAuthenticationContext.getUser(), Integer.valueOf(shareId)))
            {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-no-permission"));
            }

            context.put("shareHistoryItems", shareHistoryManager.getAllByShareId(Integer.valueOf(shareId), this.getSharedItemType()));
            // With the servlet itself in the context, the template can call getTime, getTimeSort
            // and getDisplayActionText on each history row.
            context.put("servlet", this);

            templateRenderer.render("templates/history/shareHistoryDocument.vm", context, res.getWriter());
        } catch (Throwable exception) {
            context.put("errorDetailProvider", new ErrorDetailProvider(exception, req));
            context.put("exception", exception);
            templateRenderer.render("templates/errorDocument.vm", context, res.getWriter());
        }
    }

    /**
     * Decides whether the user may see the history of shareId; doGet calls it only after the login
     * check and passes the authenticated user.
     */
    public abstract boolean hasPermission(ApplicationUser user, int shareId);
    public abstract ShareHistoryItem.SharedItemType getSharedItemType();

    public String getTime(ShareHistoryItem shareHistoryItem) {
        // Formats with the logged-in user's date and time settings, so the same row can read
        // differently for different viewers.
        DateTimeFormatter dateTimeFormatter = dateTimeFormatterFactory.formatter().forLoggedInUser();
        return dateTimeFormatter.format(shareHistoryItem.getTime());
    }

    /**
     * Returns milliseconds since the epoch, which gives a numeric key that orders rows
     * chronologically where the formatted text would not.
     */
    public long getTimeSort(ShareHistoryItem shareHistoryItem) {
        return shareHistoryItem.getTime().getTime();
    }

    public String getDisplayActionText(ShareHistoryItem shareHistoryItem) {
        return shareHistoryLogItemFormatter.getDisplayActionText(shareHistoryItem, i18nResolver);
    }

}
