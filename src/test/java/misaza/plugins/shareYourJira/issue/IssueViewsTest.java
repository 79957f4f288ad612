/*
 * Renders the Velocity views of the issue-sharing pages and searches the HTML. Before each test
 * dev shares issue 11 showing key, summary and status, with comments for all users and all
 * attachments. showIssueContext rebuilds the shared-issue context from that share, and three tests
 * use it: the default page, a project's custom template and the password prompt. The edit-form
 * test fills its own context by hand.
 */
package misaza.plugins.shareYourJira.issue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import misaza.plugins.common.AOConverter;
import misaza.plugins.common.FieldProvider;
import misaza.plugins.common.FieldRenderer;
import misaza.plugins.shareYourJira.common.AttachmentManager;
import misaza.plugins.shareYourJira.common.CommentManager;
import misaza.plugins.shareYourJira.setting.ProjectSetting;
import misaza.plugins.shareYourJira.setting.SettingProvider;
import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;
import misaza.plugins.shareYourJira.sharedContainer.IssueShare;
import misaza.plugins.shareYourJira.sharedContainer.IssueShareManager;
import misaza.plugins.shareYourJira.sharedContainer.ShareTemplateManager;
import misaza.plugins.shareYourJira.sharedContainer.TokenManager;
import misaza.plugins.testutil.TestJira;
import misaza.plugins.testutil.Views;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.ao.H2ActiveObjects;

/** The views of ShowIssueServlet and EditShareLinkServlet, with the context each fills. */
class IssueViewsTest {
    /**
     * The share creation and the display-field reads below use this one store, so fields written
     * at creation are the ones read back here.
     */
    private final H2ActiveObjects activeObjects = new H2ActiveObjects();
    private final DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
    private I18nResolver i18n;
    private ApplicationUser dev;
    private Issue issue;
    private IssueShare share;

    @BeforeEach
    void shareAnIssue() throws Exception {
        TestJira.load();
        i18n = ComponentAccessor.getComponent(I18nResolver.class);
        dev = TestJira.user("dev");
        issue = TestJira.issue(11);
        // Gson reads this loose JSON with unquoted keys and single quotes into the issue
        // CreateShareLinkRequest.
        share = new IssueShareManager(activeObjects, new TokenManager(activeObjects), displayFieldManager).createIssueShare(dev, issue,
                new Gson().fromJson("{displayingFields:['issuekey','summary','status'],"
                        + " commentVisibility:['allUsers'], attachmentVisibility:['all']}", CreateShareLinkRequest.class));
    }

    /** What ShowIssueServlet puts in the context before it renders the shared issue. */
    private Map<String, Object> showIssueContext() {
        Map<String, Object> context = Views.context();
        // List.remove(Object) returns whether the id was present and takes it out. The four
        // special fields become flags, and only the remaining ids (here just status) go to the
        // generic field table.
        List<String> fields = displayFieldManager.getListOfDisplayFieldIds(share);
        context.put("hasKeyField", fields.remove("issuekey"));
        context.put("hasSummaryField", fields.remove("summary"));
        context.put("hasDescriptionField", fields.remove("description"));
        context.put("hasProjectField", fields.remove("project"));
        CommentManager comments = new CommentManager(i18n);
        AttachmentManager attachments = new AttachmentManager(i18n);
        context.put("title", "[SOFT-1] First");
        context.put("issue", issue);
        context.put("displayingFields", fields);
        // The stored visibility string is turned back into an array by AOConverter and used to
        // pick the visible attachments.
        context.put("attachments", attachments.getVisibleAttachments(attachments.getAttachmentsByIssue(issue),
                AOConverter.convertToStringArray(share.getAttachmentVisibilityString())));
        // dev is passed along with the stored comment options when picking the visible comments.
        context.put("comments", comments.getVisibleComments(comments.getCommentsByIssue(issue),
                AOConverter.convertToStringArray(share.getCommentVisibilityString()), dev));
        context.put("fieldRenderer", new FieldRenderer(i18n, Views.renderer(), ComponentAccessor.getComponent(DateTimeFormatterFactory.class)));
        context.put("baseUrl", "http://jira.test/jira");
        context.put("jiraTitle", "Test Jira");
        context.put("givenToken", share.getToken().getToken());
        context.put("shareId", share.getID());
        return context;
    }

    @Test
    void theSharedIssueShowsTheChosenFieldsTheVisibleCommentsAndAttachmentLinks() throws Exception {
        String html = Views.render("/templates/issue/sharedViewDocument.vm", showIssueContext());

        // Status is the only id left after the removals, so it is the one generic header.
        assertTrue(html.contains("<h1>[SOFT-1] First</h1>") && html.contains(">Status</th>"), html);
        // Reporter, description and project were not chosen, so none of them may appear.
        assertFalse(html.contains("Reporter") || html.contains("Description") || html.contains(">Project<"));
        // With visibility allUsers only the public comment shows; the group and role comments of
        // issue 11 stay hidden.
        assertTrue(html.contains("<b>Dev</b>") && html.contains("<div>public</div>"));
        assertFalse(html.contains("<div>group</div>") || html.contains("<div>role</div>"));
        // The attachment link points to the attachment servlet with share id, token and attachment
        // id 201, with each & written as &amp; in the HTML.
        assertTrue(html.contains("/plugins/servlet/shareYourJira/issueAttachment?shareId=" + share.getID() + "&amp;token="
                + share.getToken().getToken() + "&amp;attachmentId=201\">notes.txt</a>"));
        // The page is also the default issue template, which the servlet renders as a fragment.
        assertEquals(html, Views.renderer().renderFragment(new SettingProvider().getDefaultIssueTemplate(), showIssueContext()));
    }

    @Test
    void aCustomIssueTemplateOfTheProjectIsRenderedAsAFragment() {
        // Makes project 1 sharable and switches it to a custom issue template that reads $title,
        // $issue, $i18n and $comments from the context.
        ProjectSetting setting = TestJira.allowSharing(activeObjects, 1, "10001");
        setting.setCustomize(true);
        setting.setIssueTemplateVariant("custom");
        setting.setCustomIssueTemplate("<p>$title: $issue.summary, $i18n.getText(\"misaza-sjy-comments\") $comments.size()</p>");
        SettingProvider settings = new SettingProvider();

        // Even with null as second argument the project's own variant "custom" is returned.
        assertEquals("custom", settings.getTemplateVariant(setting, null));
        // The fragment fills in title, summary, the localized comments label and the count of the
        // one visible comment: "[SOFT-1] First: First, Comments 1".
        assertEquals("<p>[SOFT-1] First: First, Comments 1</p>",
                Views.renderer().renderFragment(settings.getIssueTemplate(setting, null), showIssueContext()));
    }

    @Test
    void thePasswordPromptPostsToTheSameAddressAndTellsOfAWrongPassword() throws Exception {
        // The same context is rendered twice, the second time with the wrong-input flag set, so
        // the notification is the only expected difference.
        Map<String, Object> context = showIssueContext();
        String prompt = Views.render("/templates/common/askForPasswordDocument.vm", context);
        context.put("showWrongInputNotification", true);
        String retry = Views.render("/templates/common/askForPasswordDocument.vm", context);

        assertTrue(prompt.contains("<form method=\"post\">") && prompt.contains("<input type=\"password\" name=\"password\""));
        // The prompt must show neither the issue summary nor the error text before a password is
        // tried.
        assertFalse(prompt.contains("First") || prompt.contains("The password is wrong."));
        assertTrue(retry.contains("The password is wrong."));
    }

    @Test
    void theEditFormShowsTheStoredShare() throws Exception {
        Map<String, Object> context = Views.context();
        // Each of the four restrictions gets an unchecked flag and a date value.
        for (String restriction : new String[] {"validPeriodFrom", "validPeriodTo", "ipsLock", "onlyLoggedInUser"}) {
            context.put(restriction + "Checked", false);
            context.put(restriction, "2024-01-01");
        }
        context.put("title", i18n.getText("misaza-sjy-edit-issue-share-link-title"));
        context.put("ShareTemplatesOfUser", new ShareTemplateManager(activeObjects, displayFieldManager).getAllShareTemplatesCreatedByUser(dev));
        context.put("allFields", new FieldProvider().getAllFieldsForIssueShare(i18n));
        context.put("displayingFields", displayFieldManager.getListOfDisplayFieldIds(share));
        context.put("issue", issue);
        context.put("issueShareId", String.valueOf(share.getID()));
        context.put("passwordChecked", true);
        context.put("password", "PASSWORD_PLACEHOLDER");
        // A note of "<b>" lets the check below show that the textarea content is escaped.
        context.put("note", "<b>");
        context.put("user", dev);
        context.put("commentManager", new CommentManager(i18n));
        context.put("commentVisibilityOptions", AOConverter.convertToStringArray(share.getCommentVisibilityString()));
        context.put("isDefaultSMTPMailServerDefined", true);
        // No attachment option is stored as chosen, so the "all" checkbox renders unchecked.
        context.put("attachmentVisibilityOptions", new ArrayList<String>());
        context.put("attachmentManager", new AttachmentManager(i18n));
        context.put("localesJsonHtml", "{\"mailSubject\":\"Shared\"}");

        String html = Views.render("templates/issue/shareLinkDocument.vm", context);
        assertTrue(html.contains("data-share-id=\"" + share.getID() + "\"") && html.contains("<fieldset id=\"mail\">"));
        // status is third of the stored fields, index 2, and checked; reporter is not stored, so
        // its order is -1 and it is unchecked.
        assertTrue(html.contains("value=\"status\" data-order=\"2\" checked>") && html.contains("value=\"reporter\" data-order=\"-1\">"));
        assertTrue(html.contains("value=\"allUsers\" checked> Comments visible to all users") && html.contains("value=\"all\"> All attachments"));
        assertTrue(html.contains("name=\"passwordChecked\" checked") && html.contains(">&lt;b&gt;</textarea>"));
    }
}
