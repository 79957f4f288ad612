/*
 * Renders the share-history tab panel of an issue for different viewers. dev creates one share of
 * issue 11 with a note, the panel's first action fills a Velocity context, and the tab template is
 * rendered from it. The HTML is checked for the share link, the creator, the call count, the
 * escaped note, and whether an edit link appears for dev, guest, admin and an anonymous viewer.
 */
package misaza.plugins.shareYourJira.tabpanels;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.google.gson.Gson;
import java.util.Map;
import misaza.plugins.shareYourJira.issue.CreateShareLinkRequest;
import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;
import misaza.plugins.shareYourJira.sharedContainer.IssueShare;
import misaza.plugins.shareYourJira.sharedContainer.IssueShareManager;
import misaza.plugins.shareYourJira.sharedContainer.TokenManager;
import misaza.plugins.testutil.TestJira;
import misaza.plugins.testutil.Views;
import org.junit.jupiter.api.Test;
import standin.ao.H2ActiveObjects;

class IssueShareHistoryTest {

    /**
     * Takes the first action the panel returns for this issue and user, lets it fill the context,
     * and renders the tab template. The cast fails if that action is of another type.
     */
    private String panel(IssueShareHistory tabPanel, Issue issue, ApplicationUser user) throws Exception {
        Map<String, Object> context = Views.context();
        ((IssueShareHistoryAction) tabPanel.getActions(issue, user).get(0)).populateVelocityParams(context);
        return Views.render("templates/tabpanels/issueShareHistory.vm", context);
    }

    @Test
    void thePanelListsTheSharesOfTheIssueWithEditLinksForTheirOwner() throws Exception {
        TestJira.load();
        H2ActiveObjects activeObjects = new H2ActiveObjects();
        Issue issue = TestJira.issue(11);
        IssueShare share = new IssueShareManager(activeObjects, new TokenManager(activeObjects), new DisplayFieldManager(activeObjects))
                .createIssueShare(TestJira.user("dev"), issue, new Gson().fromJson("{note:'for <QA>'}", CreateShareLinkRequest.class));
        IssueShareHistory tabPanel = new IssueShareHistory(activeObjects, ComponentAccessor.getComponent(DateTimeFormatterFactory.class),
                ComponentAccessor.getComponent(I18nResolver.class), ComponentAccessor.getComponent(SearchRequestService.class),
                ComponentAccessor.getComponent(UserManager.class));

        String owner = panel(tabPanel, issue, TestJira.user("dev"));
        // The link to the shared issue carries the token and the share id, matched with the "?&"
        // the template writes.
        assertTrue(owner.contains("<a href=\"http://jira.test/jira/plugins/servlet/shareYourJira/showIssue?&token="
                + share.getToken().getToken() + "&id=" + share.getID() + "\">"), owner);
        // No calls were recorded for the share, so the count is 0.
        assertTrue(owner.contains("width=\"16\" height=\"16\" alt=\"\"> Dev,") && owner.contains("Calls: 0"));
        assertTrue(owner.contains("<div>for &lt;QA&gt;</div>"));
        assertTrue(owner.contains("href=\"http://jira.test/jira/plugins/servlet/shareYourJira/editIssueShareLink?id=" + share.getID() + "\""));
        // guest gets no edit link while admin does, so the owner is not the only one shown it.
        assertFalse(panel(tabPanel, issue, TestJira.user("guest")).contains("editIssueShareLink"));
        assertTrue(panel(tabPanel, issue, TestJira.user("admin")).contains("editIssueShareLink"));
        // A null user is accepted and sees the share and its count without an edit link.
        String anonymous = panel(tabPanel, issue, null);
        assertTrue(anonymous.contains("Calls: 0") && !anonymous.contains("editIssueShareLink"), anonymous);
    }
}
