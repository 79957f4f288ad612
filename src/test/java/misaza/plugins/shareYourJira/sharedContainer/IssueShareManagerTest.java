/*
 * Tests IssueShareManager on a fresh store per test. A created issue share must read back with its
 * token, hashed password, IP lock, visibility strings and display fields. Listings by issue come
 * newest first and listings by creator hold only that user's shares. Deleting a share also deletes
 * its display fields and token. The manager shares the store with the TokenManager and
 * DisplayFieldManager that the tests query directly.
 */
package misaza.plugins.shareYourJira.sharedContainer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.Gson;
import java.util.Arrays;
import java.util.List;
import misaza.plugins.shareYourJira.common.PasswordHashConverter;
import misaza.plugins.shareYourJira.issue.CreateShareLinkRequest;
import misaza.plugins.testutil.Fake;
import org.junit.jupiter.api.Test;
import standin.ao.H2ActiveObjects;

class IssueShareManagerTest {
    private final H2ActiveObjects activeObjects = new H2ActiveObjects();
    private final TokenManager tokenManager = new TokenManager(activeObjects);
    private final DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
    private final IssueShareManager manager = new IssueShareManager(activeObjects, tokenManager, displayFieldManager);
    private final ApplicationUser alice = Fake.of(ApplicationUser.class, "getKey", "alice");
    private final ApplicationUser bob = Fake.of(ApplicationUser.class, "getKey", "bob");
    private final Issue issue = Fake.of(Issue.class, "getId", 10L);

    /**
     * Parses the request JSON with Gson and creates a share for the given user and issue.
     */
    private IssueShare share(ApplicationUser user, Issue issue, String json) throws Exception {
        return manager.createIssueShare(user, issue, new Gson().fromJson(json, CreateShareLinkRequest.class));
    }

    @Test
    void aShareIsFoundAgainWithItsTokenFieldsPasswordAndVisibility() throws Exception {
        IssueShare created = share(alice, issue, "{displayingFields:['summary','status'], password:'pw', IPsLock:'127.0.0.1',"
                + " commentVisibility:['allUsers','group__devs'], attachmentVisibility:['allUsers']}");

        IssueShare found = manager.findIssueShareById(created.getID());
        assertEquals(10L, found.getIssueId());
        assertTrue(found.isActive());
        assertEquals("alice", found.getToken().getUserKey());
        assertEquals(36, found.getToken().getToken().length());
        // Only a hash is stored; the check verifies that "pw" authenticates against it.
        assertTrue(new PasswordHashConverter().authenticate("pw".toCharArray(), found.getPasswordHash()));
        assertEquals("127.0.0.1", found.getIPsLock());
        // Visibility options are stored joined by ";", so the two options become
        // "allUsers;group__devs".
        assertEquals("allUsers;group__devs", found.getCommentVisibilityString());
        assertEquals("allUsers", found.getAttachmentVisibilityString());
        assertEquals(Arrays.asList("summary", "status"), displayFieldManager.getListOfDisplayFieldIds(found));
        // An id 100 past the created share finds nothing and returns null.
        assertNull(manager.findIssueShareById(created.getID() + 100));
    }

    @Test
    void sharesAreListedNewestFirstAndByTheirCreator() throws Exception {
        // alice shares issue 10, then bob, then alice shares issue 11. Issue 10 lists bob's share
        // before alice's, and alice has two shares across both issues.
        IssueShare first = share(alice, issue, "{}");
        IssueShare second = share(bob, issue, "{}");
        share(alice, Fake.of(Issue.class, "getId", 11L), "{}");

        List<IssueShare> forIssue = manager.getAllIssueShareForIssue(issue);
        assertEquals(Arrays.asList(second.getID(), first.getID()),
                Arrays.asList(forIssue.get(0).getID(), forIssue.get(1).getID()));
        assertEquals(2, manager.getAllIssueShareCreatedByUser(alice).size());
        assertEquals(second.getID(), manager.getAllIssueShareCreatedByUser(bob).get(0).getID());
    }

    @Test
    void deletingAShareAlsoRemovesItsDisplayFieldsAndToken() throws Exception {
        IssueShare share = share(alice, issue, "{displayingFields:['summary']}");
        // The token id is kept before deleting so the token can be looked up after the share is
        // gone.
        int tokenId = share.getToken().getID();

        manager.deleteIssueShare(share);

        assertNull(manager.findIssueShareById(share.getID()));
        // Display fields of issue shares are filed under the kind "issue".
        assertTrue(displayFieldManager.findDisplayFieldsByShareId(share.getID(), "issue").isEmpty());
        assertNull(tokenManager.findTokenById(tokenId));
    }
}
