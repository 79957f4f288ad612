/*
 * Checks when the share-link custom field yields a URL. It is null at first and still null once
 * sharing is allowed with automatic sharing off. After that it is the showIssue link carrying the
 * token of the issue's automatic share.
 */
package misaza.plugins.shareYourJira.customfield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import misaza.plugins.shareYourJira.setting.ProjectSetting;
import misaza.plugins.shareYourJira.sharedContainer.IssueAutomaticShareManager;
import misaza.plugins.testutil.TestJira;
import org.junit.jupiter.api.Test;
import standin.ao.H2ActiveObjects;

class CustomFieldShareLinkTest {

    @Test
    void theLinkIsMadeOnceAutomaticSharingIsOn() {
        TestJira.load();
        H2ActiveObjects activeObjects = new H2ActiveObjects();
        CustomFieldShareLink field = new CustomFieldShareLink(ComponentAccessor.getComponent(CustomFieldValuePersister.class),
                ComponentAccessor.getApplicationProperties(), ComponentAccessor.getComponent(GenericConfigManager.class),
                activeObjects);
        assertNull(field.getValueFromIssue(null, TestJira.issue(11)));
        ProjectSetting setting = TestJira.allowSharing(activeObjects, 1, "10001");
        assertNull(field.getValueFromIssue(null, TestJira.issue(11)));

        setting.setAutomaticShareActive(true);
        setting.save();
        String url = field.getValueFromIssue(null, TestJira.issue(11));

        // The automatic share is looked up only after the first call, which shows that the call
        // created it.
        String token = new IssueAutomaticShareManager(activeObjects).findByIssueId(11L).getToken();
        assertEquals("http://jira.test/jira/plugins/servlet/shareYourJira/showIssue?token=" + token + "&issueId=11", url);
        // A second call returns the same URL, so the existing share and its token are reused.
        assertEquals(url, field.getValueFromIssue(null, TestJira.issue(11)));
    }
}
