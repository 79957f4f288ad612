/*
 * Checks that CanShareIssueCondition shows the share action only when the user holds a role that
 * the project settings in the store allow, for the project of the given issue.
 */
package misaza.plugins.shareYourJira.issue;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import misaza.plugins.testutil.TestJira;
import org.junit.jupiter.api.Test;
import standin.ao.H2ActiveObjects;

class CanShareIssueConditionTest {

    @Test
    void onlyMembersOfAnAllowedRoleSeeTheShareAction() {
        TestJira.load();
        H2ActiveObjects activeObjects = new H2ActiveObjects();
        // Project 1 allows only role 10001.
        TestJira.allowSharing(activeObjects, 1, "10001");
        CanShareIssueCondition condition = new CanShareIssueCondition(activeObjects);

        assertTrue(condition.shouldDisplay(TestJira.user("dev"), TestJira.issue(11), new JiraHelper()));
        // admin is refused on the same issue and dev is refused on issue 21, so both the user's
        // roles and the issue matter.
        assertFalse(condition.shouldDisplay(TestJira.user("admin"), TestJira.issue(11), new JiraHelper()));
        assertFalse(condition.shouldDisplay(TestJira.user("dev"), TestJira.issue(21), new JiraHelper()));

        H2ActiveObjects withDeletedRole = new H2ActiveObjects();
        // Role 10099 is listed ahead of 10001; the condition must pass over it and still find
        // 10001.
        TestJira.allowSharing(withDeletedRole, 1, "10099", "10001");
        assertTrue(new CanShareIssueCondition(withDeletedRole).shouldDisplay(TestJira.user("dev"), TestJira.issue(11), new JiraHelper()),
                "a role deleted since it was allowed is skipped");
    }
}
