/*
 * Supplies the Velocity context for an issue's share history tab. It loads all shares of one issue
 * through an IssueShareManager and adds the helpers a template needs to render them for the
 * current viewer. The constructor builds its own TokenManager, DisplayFieldManager,
 * IssueShareManager and RenderHelper over the single injected ActiveObjects, and
 * populateVelocityParams fills the parameter map from them.
 */
package misaza.plugins.shareYourJira.tabpanels;

import misaza.plugins.shareYourJira.common.RenderHelper;
import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;
import misaza.plugins.shareYourJira.sharedContainer.IssueShareManager;
import misaza.plugins.shareYourJira.sharedContainer.ShareItem;
import misaza.plugins.shareYourJira.sharedContainer.TokenManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Issue tab panel action that lists the shares of an issue
 */
public class IssueShareHistoryAction extends AbstractIssueAction {

    private final Issue issue;
    /**
     * May be null for an anonymous viewer. It is passed to the template as is and checked for null
     * before the admin lookup.
     */
    private final ApplicationUser currentUser;
    private final IssueShareManager issueShareManager;

    private final ActiveObjects activeObjects;
    private final DateTimeFormatterFactory dateTimeFormatterFactory;
    private final RenderHelper renderHelper;
    /**
     * This is the SAL user manager, used only for the system administrator check. It is not the
     * Jira user manager put into the template params.
     */
    private final UserManager userManager;


    public IssueShareHistoryAction(IssueTabPanelModuleDescriptor issueTabPanelModuleDescriptor,
                                   Issue issue, ApplicationUser currentUser,
                                   ActiveObjects activeObjects,
                                   DateTimeFormatterFactory dateTimeFormatterFactory,
                                   I18nResolver i18nResolver,
                                   SearchRequestService searchRequestService,
                                   UserManager userManager) {
        super(issueTabPanelModuleDescriptor);
        this.issue= issue;
        this.currentUser = currentUser;
        this.activeObjects = activeObjects;
        this.userManager = userManager;

        // The managers are built per action from the same ActiveObjects, and IssueShareManager
        // takes the token and display field managers as its dependencies.
        TokenManager tokenManager = new TokenManager(this.activeObjects);
        DisplayFieldManager displayFieldManager = new DisplayFieldManager(this.activeObjects);
        this.issueShareManager = new IssueShareManager(this.activeObjects,
                tokenManager, displayFieldManager);
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;

        this.renderHelper = new RenderHelper(searchRequestService, i18nResolver, dateTimeFormatterFactory, activeObjects);
    }


    public Date getTimePerformed() {
        return null;
    }


    @Override
    @SuppressWarnings("unchecked")
    public void populateVelocityParams(Map params) {
        // All shares of the issue are copied into a new list that is passed to the template as
        // allShareItems.
        List<ShareItem> allShareItems = new ArrayList<>();
        allShareItems.addAll(issueShareManager.getAllIssueShareForIssue(issue));

        // Dates are formatted with the logged-in user's time zone and locale.
        DateTimeFormatter dateTimeFormatter = dateTimeFormatterFactory.formatter().forLoggedInUser();

        params.put("allShareItems", allShareItems);
        // The "userManager" key holds Jira's user manager from ComponentAccessor, and the
        // "avatarManager" key holds the avatar service.
        params.put("userManager", ComponentAccessor.getUserManager());
        params.put("avatarManager", ComponentAccessor.getAvatarService());
        params.put("dateTimeFormatter", dateTimeFormatter);
        params.put("currentUser", currentUser);
        params.put("renderHelper", renderHelper);

        // Only system administrators may edit every share; an anonymous visitor (null) edits none.
        params.put("canEditAllShares", currentUser != null && userManager.isSystemAdmin(currentUser.getUsername()));
        // The base URL comes from the jira.baseurl application property and is passed to the
        // template as baseUrl.
        params.put("baseUrl", ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));
    }

}
