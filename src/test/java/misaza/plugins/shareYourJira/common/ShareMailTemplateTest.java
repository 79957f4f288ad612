/*
 * Renders SettingProvider's default mail template with a context filled the way a sender would
 * fill it. It then checks the sharer sentence, the escaped summary, the note and the link.
 */
package misaza.plugins.shareYourJira.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import java.util.Map;
import misaza.plugins.shareYourJira.setting.SettingProvider;
import misaza.plugins.testutil.TestJira;
import misaza.plugins.testutil.Views;
import org.junit.jupiter.api.Test;
import org.springframework.web.util.HtmlUtils;

class ShareMailTemplateTest {

    @Test
    void theDefaultMailNamesTheSharerAndCarriesTheSummaryTheLinkAndTheNote() {
        TestJira.load();
        String note = "Please <look>\nat this";
        Map<String, Object> context = Views.context();
        context.put("subject", "First (SOFT-1)");
        // The sharer name is passed in already as HTML, and the test expects it unescaped in the
        // output.
        context.put("subjectHtml", ComponentAccessor.getComponent(I18nResolver.class).getText("misaza-syj-share-email-subject", "<strong>Dev</strong>"));
        context.put("issueSummary", "First & more");
        context.put("summary", "First & more");
        context.put("shareLinkUrl", "http://jira.test/jira/plugins/servlet/shareYourJira/showIssue?&token=t&id=1");
        context.put("eMailNote", note);
        // Escapes the note, then turns each line break into <br />. \r\n is tried first, so a CRLF
        // pair gives one tag: "Please <look>\nat this" becomes "Please &lt;look&gt;<br />at this".
        context.put("eMailNoteHtml", HtmlUtils.htmlEscape(note).replaceAll("(\r\n|\n)", "<br />"));

        String mail = Views.renderer().renderFragment(new SettingProvider().getMailTemplate(null, null), context);
        assertTrue(mail.contains("<p><strong>Dev</strong> shared an issue with you.</p>"), mail);
        assertTrue(mail.contains("<b>First &amp; more</b>"));
        assertTrue(mail.contains("<p>Please &lt;look&gt;<br />at this</p>"));
        assertTrue(mail.contains("<a href=\"http://jira.test/jira/plugins/servlet/shareYourJira/showIssue?&token=t&id=1\">"));
    }
}
