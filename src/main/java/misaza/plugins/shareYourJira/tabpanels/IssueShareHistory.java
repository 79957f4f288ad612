/*
 * Registers an issue tab panel that is shown for every issue and every viewer, and hands each
 * request one IssueShareHistoryAction. The services injected into the constructor are passed
 * straight on to that action, which does the loading and rendering.
 */
package misaza.plugins.shareYourJira.tabpanels;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.core.util.collection.EasyList;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanel;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;

import java.util.List;

public class IssueShareHistory  extends AbstractIssueTabPanel implements IssueTabPanel {

    /**
     * The injected services are kept only to be passed into each new action.
     */
    private final ActiveObjects activeObjects;
    private final DateTimeFormatterFactory dateTimeFormatterFactory;
    private final I18nResolver i18nResolver;
    private final SearchRequestService searchRequestService;
    private final UserManager userManager;

    public IssueShareHistory(ActiveObjects activeObjects,
                             DateTimeFormatterFactory dateTimeFormatterFactory,
                             I18nResolver i18nResolver,
                             SearchRequestService searchRequestService,
                             UserManager userManager) {
        this.activeObjects = activeObjects;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.i18nResolver = i18nResolver;
        this.searchRequestService = searchRequestService;
        this.userManager = userManager;
    }

    /**
     * Builds a fresh action on every call with this panel's module descriptor, so the returned
     * list always holds exactly one entry.
     */
    @Override
    public List getActions(Issue issue, ApplicationUser user) {
        return EasyList.build(new IssueShareHistoryAction(super.descriptor,
                issue,
                user,
                activeObjects,
                dateTimeFormatterFactory,
                i18nResolver,
                searchRequestService,
                userManager));
    }

    /**
     * Always true, so the panel appears regardless of issue or user, including an anonymous
     * viewer.
     */
    @Override
    public boolean showPanel(Issue issue, ApplicationUser user) {
        return true;
    }
}
