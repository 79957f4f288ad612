/*
 * Checks that IssueAutomaticShareManager keeps one active automatic share per issue. findByIssueId
 * finds nothing before the first createIssueShare, a second call returns the first row, and the
 * lookup then gives the same token.
 */
package misaza.plugins.shareYourJira.sharedContainer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.issue.Issue;
import misaza.plugins.testutil.Fake;
import org.junit.jupiter.api.Test;
import standin.ao.H2ActiveObjects;

class IssueAutomaticShareManagerTest {

    @Test
    void oneShareIsMadePerIssue() {
        IssueAutomaticShareManager manager = new IssueAutomaticShareManager(new H2ActiveObjects());
        Issue issue = Fake.of(Issue.class, "getId", 10L);
        assertNull(manager.findByIssueId(10L));

        IssueAutomaticShare first = manager.createIssueShare(issue);
        IssueAutomaticShare again = manager.createIssueShare(issue);

        assertEquals(first.getID(), again.getID());
        assertEquals(first.getToken(), manager.findByIssueId(10L).getToken());
        assertTrue(first.isActive());
    }
}
