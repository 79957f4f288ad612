/*
 * Supplies the issue-share variant of the history page: rows are read with the ISSUE item type,
 * and access is decided by looking the issue share up by its id. For each permission check,
 * hasPermission builds a TokenManager and a DisplayFieldManager on the shared ActiveObjects and
 * wires them into a new IssueShareManager.
 */
package misaza.plugins.shareYourJira.history;

import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;
import misaza.plugins.shareYourJira.sharedContainer.IssueShare;
import misaza.plugins.shareYourJira.sharedContainer.IssueShareManager;
import misaza.plugins.shareYourJira.sharedContainer.TokenManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

public class IssueShareHistoryServlet extends AbstractShareHistoryServlet {
    public IssueShareHistoryServlet(TemplateRenderer templateRenderer, I18nResolver i18nResolver,
                                     PluginLicenseManager pluginLicenseManager, ActiveObjects activeObjects,
                                     DateTimeFormatterFactory dateTimeFormatterFactory, UserManager userManager) {
        super(templateRenderer, i18nResolver, pluginLicenseManager, activeObjects, dateTimeFormatterFactory, userManager);
    }

    public boolean hasPermission(ApplicationUser user, int shareId) {
        TokenManager tokenManager = new TokenManager(this.activeObjects);
        DisplayFieldManager displayFieldManager = new DisplayFieldManager(this.activeObjects);
        IssueShareManager issueShareManager = new IssueShareManager(this.activeObjects, tokenManager, displayFieldManager);

        IssueShare issueShare = issueShareManager.findIssueShareById(shareId);

        // When no issue share has this id, only a system administrator passes, and any other user
        // gets the no-permission page from doGet.
        if (issueShare == null)
        {
            return userManager.isSystemAdmin(user.getKey());
        }

        // For an existing share the owner also passes, where the owner is the user whose key
        // equals the user key stored on the share's token.
        return userManager.isSystemAdmin(user.getKey()) || user.getKey().equals(issueShare.getToken().getUserKey());
    }

    public ShareHistoryItem.SharedItemType getSharedItemType() {
        return ShareHistoryItem.SharedItemType.ISSUE;
    }

}
