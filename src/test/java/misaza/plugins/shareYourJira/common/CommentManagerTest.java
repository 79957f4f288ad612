/*
 * Checks which comments CommentManager shows for a set of visibility options, and which options it
 * offers. It uses a software issue (11) and a service desk issue (21). A fresh test Jira and
 * manager are set up before each test, and the comments are viewed as user dev.
 */
package misaza.plugins.shareYourJira.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.sal.api.message.I18nResolver;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import misaza.plugins.testutil.TestJira;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.jira.InMemoryJira;

class CommentManagerTest {
    private CommentManager commentManager;
    private ApplicationUser dev;

    @BeforeEach
    void loadJira() {
        TestJira.load();
        commentManager = new CommentManager(ComponentAccessor.getComponent(I18nResolver.class));
        dev = TestJira.user("dev");
    }

    /**
     * Loads the issue's comments, filters them for dev by the given options and returns the ids
     * that remain, in their original order.
     */
    private List<Long> visible(long issueId, String... options) {
        List<Comment> comments = commentManager.getCommentsByIssue(TestJira.issue(issueId));
        return commentManager.getVisibleComments(comments, List.of(options), dev).stream()
                .map(Comment::getId).collect(Collectors.toList());
    }

    @Test
    void softwareCommentsShowByGroupAndRoleRestriction() {
        assertEquals(List.of(101L), visible(11, "allUsers"));
        assertEquals(List.of(102L), visible(11, "group__developers"));
        assertEquals(List.of(103L), visible(11, "projectRole__10001"));
        // Several options show the union: role 10001 gives 103, allUsers gives 101, and
        // serviceDeskInternal adds nothing on a software issue.
        assertEquals(List.of(101L, 103L), visible(11, "projectRole__10001", "allUsers", "serviceDeskInternal"));
        // With no options, no comment is visible.
        assertEquals(List.of(), visible(11));
    }

    @Test
    void serviceDeskCommentsShowByTheirInternalFlagOnly() {
        assertEquals(List.of(301L), visible(21, "allUsers"));
        assertEquals(List.of(302L, 303L), visible(21, "serviceDeskInternal"));
        // Group and role options do not open service desk comments; what counts is whether each
        // comment is public or internal.
        assertEquals(List.of(), visible(21, "group__developers", "projectRole__10001"));
    }

    @Test
    void visibilityOptionsFollowTheProjectType() throws Exception {
        // getVisibilityOptions takes no user, so dev is made the logged-in user first.
        InMemoryJira.setLoggedInUser(dev);
        assertEquals(List.of("allUsers", "projectRole__10001", "group__developers", "group__jira-users"),
                ids(commentManager.getVisibilityOptions(TestJira.issue(11))));
        assertEquals(List.of("allUsers", "serviceDeskInternal"), ids(commentManager.getVisibilityOptions(TestJira.issue(21))));
    }

    private static List<String> ids(JSONArray options) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < options.length(); i++) {
            ids.add(options.getJSONObject(i).getString("id"));
        }
        return ids;
    }
}
