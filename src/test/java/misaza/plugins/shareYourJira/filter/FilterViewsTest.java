/*
 * Renders the filter Velocity templates from contexts filled by hand and checks fragments of the
 * HTML. The first test creates a filter share in the H2ActiveObjects store and renders the shared
 * table built from it. The second renders the create form with a given warning, then the page that
 * shows the finished link with a mail option.
 */
package misaza.plugins.shareYourJira.filter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;
import java.net.URLEncoder;
import java.util.Map;
import misaza.plugins.common.FieldProvider;
import misaza.plugins.common.FieldRenderer;
import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;
import misaza.plugins.shareYourJira.sharedContainer.FilterShare;
import misaza.plugins.shareYourJira.sharedContainer.FilterShareManager;
import misaza.plugins.shareYourJira.sharedContainer.ShareTemplateManager;
import misaza.plugins.shareYourJira.sharedContainer.TokenManager;
import misaza.plugins.testutil.TestJira;
import misaza.plugins.testutil.Views;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.ao.H2ActiveObjects;

/** The views of ShowFilterServlet and CreateShareLinkServlet, with the context each fills. */
class FilterViewsTest {
    /**
     * JUnit creates a new test instance for each test method by default, so each test starts with
     * its own empty store.
     */
    private final H2ActiveObjects activeObjects = new H2ActiveObjects();
    /**
     * Uses the store above, so display fields saved with a share are read back from it.
     */
    private final DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
    private I18nResolver i18n;

    /**
     * Runs before each test and after the field initializers, so the I18nResolver is looked up
     * only once TestJira.load has run.
     */
    @BeforeEach
    void loadJira() {
        TestJira.load();
        i18n = ComponentAccessor.getComponent(I18nResolver.class);
    }

    private SearchRequest filter(long id, ApplicationUser user) {
        return ComponentAccessor.getComponent(SearchRequestService.class).getFilter(new JiraServiceContextImpl(user), id);
    }

    @Test
    void theSharedFilterIsATableWithOneColumnPerFieldAndTheSortKeysOfItsCells() throws Exception {
        ApplicationUser dev = TestJira.user("dev");
        TestJira.allowSharing(activeObjects, 1, "10001");
        SearchRequest filter = filter(1, dev);
        // Gson's fromJson reads leniently, so the unquoted key and single quotes parse; the share
        // stores the issuekey and created columns.
        FilterShare share = new FilterShareManager(activeObjects, new TokenManager(activeObjects), displayFieldManager)
                .createFilterShare(dev, filter, new Gson().fromJson("{displayingFields:['issuekey','created']}", CreateShareLinkRequest.class));
        Map<String, Object> context = Views.context();
        context.put("tableSortValueProvider", new TableSortValueProvider(displayFieldManager.getListOfDisplayFieldIds(share),
                ComponentAccessor.getCustomFieldManager().getCustomFieldObjects()));
        context.put("filter", filter);
        context.put("issues", new FilterIssueManager(activeObjects).getIssuesFromFilter(filter, dev));
        context.put("displayingFields", displayFieldManager.getListOfDisplayFieldIds(share));
        context.put("title", filter.getName());
        context.put("fieldRenderer", new FieldRenderer(i18n, Views.renderer(), ComponentAccessor.getComponent(DateTimeFormatterFactory.class)));
        context.put("shareId", share.getID());
        context.put("givenToken", share.getToken().getToken());

        String html = Views.render("/templates/filter/sharedViewDocument.vm", context);
        // The columns appear in the stored order, with issuekey titled Key and created titled
        // Created, each header with a pointer cursor.
        assertTrue(html.contains(">Key</th><th style=\"cursor:pointer\">Created</th>"), html);
        // The key cell has an empty sort value, while the created cell's sort value is the
        // creation time in epoch milliseconds.
        assertTrue(html.contains("<td data-sort-value=\"\">SOFT-1</td><td data-sort-value=\"" + TestJira.issue(11).getCreated().getTime() + "\">"));
    }

    @Test
    void theCreateFormWarnsOfProjectsWithoutSharingAndTheLinkPageOffersTheLinkByMail() throws Exception {
        ApplicationUser admin = TestJira.user("admin");
        SearchRequest filter = filter(2, admin);
        Map<String, Object> context = Views.context();
        // The arguments 0 and 1 fill "Only 0 of 1 issues", and the list item is inserted unescaped
        // into the <ul>.
        context.put("warningText", i18n.getText("misaza-sjy-not-all-projects-has-share-permission", "0", "1", "<li>Service Desk</li>\n"));
        context.put("ShareTemplatesOfUser", new ShareTemplateManager(activeObjects, displayFieldManager).getAllShareTemplatesCreatedByUser(admin));
        context.put("title", i18n.getText("misaza-sjy-create-filter-share-link-title"));
        context.put("allFields", new FieldProvider().getAllFieldsForFilterShare());
        context.put("displayingFields", DisplayFieldManager.getDisplayingFieldIdsByFilter(filter, admin));
        context.put("filter", filter);
        // Each of the five restrictions gets an unchecked box and an empty value, as a new share
        // has none set.
        for (String restriction : new String[] {"validPeriodFrom", "validPeriodTo", "password", "ipsLock", "onlyLoggedInUser"}) {
            context.put(restriction + "Checked", false);
            context.put(restriction, "");
        }
        context.put("localesJsonHtml", "{\"mailSubject\":\"Shared\"}");

        String form = Views.render("templates/filter/shareLinkDocument.vm", context);
        assertTrue(form.contains("Only 0 of 1 issues will be shared: sharing is not allowed in these projects:<ul><li>Service Desk</li>"), form);
        // A new share has an empty data-share-id, data-target-id is the filter id 2, and the form
        // has no element with id mail.
        assertTrue(form.contains("data-context=\"filter\" data-share-id=\"\" data-target-id=\"2\"") && !form.contains("id=\"mail\""));
        // summary is among the filter's displaying fields, so it is checked with order 0.
        assertTrue(form.contains("value=\"summary\" data-order=\"0\" checked>"));

        Map<String, Object> linkContext = Views.context();
        linkContext.put("shareLinkUrl", "http://jira.test/jira/plugins/servlet/shareYourJira/showFilter?&token=t&id=1");
        linkContext.put("shareLinkUrlEncoded", URLEncoder.encode((String) linkContext.get("shareLinkUrl"), "UTF-8"));
        String link = Views.render("templates/filter/showLinkDocument.vm", linkContext);
        assertTrue(link.contains("value=\"http://jira.test/jira/plugins/servlet/shareYourJira/showFilter?&token=t&id=1\"")
                && link.contains("href=\"mailto:?body=http%3A%2F%2Fjira.test"));
    }
}
