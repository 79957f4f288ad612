/*
 * Renders the share-history template for one issue share and checks its table rows. A
 * ShareHistoryManager writes a created entry and a called entry into a fresh store. The rows read
 * back for share 5 go into the Velocity context, together with an IssueShareHistoryServlet, and
 * the HTML is searched for the expected cells.
 */
package misaza.plugins.shareYourJira.history;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import java.util.Map;
import misaza.plugins.testutil.TestJira;
import misaza.plugins.testutil.Views;
import org.junit.jupiter.api.Test;
import standin.ao.H2ActiveObjects;

class ShareHistoryDocumentTest {

    @Test
    void eachHistoryItemIsARowWithTimeActionSummaryAndAddress() throws Exception {
        TestJira.load();
        H2ActiveObjects activeObjects = new H2ActiveObjects();
        ShareHistoryManager history = new ShareHistoryManager(activeObjects);
        // The summary holds angle brackets so the rendered cell can show that the template escapes
        // it as &lt;Summary&gt;.
        history.addIssueCreated(11, 5, "Fields to display: <Summary>", TestJira.user("dev"));
        history.addIssueCalled(11, 5, "10.0.0.9");
        // The servlet goes into the context under "servlet" next to the items; its collaborators
        // come from the loaded test Jira.
        IssueShareHistoryServlet servlet = new IssueShareHistoryServlet(Views.renderer(), ComponentAccessor.getComponent(I18nResolver.class),
                ComponentAccessor.getComponent(PluginLicenseManager.class), activeObjects,
                ComponentAccessor.getComponent(DateTimeFormatterFactory.class), ComponentAccessor.getComponent(UserManager.class));
        Map<String, Object> context = Views.context();
        context.put("shareHistoryItems", history.getAllByShareId(5, ShareHistoryItem.SharedItemType.ISSUE));
        context.put("servlet", servlet);

        String html = Views.render("templates/history/shareHistoryDocument.vm", context);
        assertTrue(html.contains("<td>Dev (dev) created the share</td><td>Fields to display: &lt;Summary&gt;</td><td></td></tr>"), html);
        assertTrue(html.contains("opened the share</td><td></td><td>10.0.0.9</td></tr>"));
        // Splitting on <tr> gives one piece more than there are <tr> tags, so a length of 4 means
        // exactly three rows in the page, two of them the history items checked above.
        assertTrue(html.split("<tr>").length == 4);
    }
}
