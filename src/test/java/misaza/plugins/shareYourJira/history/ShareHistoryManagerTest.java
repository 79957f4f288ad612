/*
 * Exercises ShareHistoryManager on a fresh store: counting called entries per share and item type,
 * naming the share creator, dating a share by its created entry, and cutting long summaries.
 */
package misaza.plugins.shareYourJira.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Date;
import java.util.List;
import misaza.plugins.shareYourJira.history.ShareHistoryItem.SharedItemType;
import misaza.plugins.testutil.Fake;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import standin.ao.H2ActiveObjects;

class ShareHistoryManagerTest {
    /**
     * JUnit builds a new instance for each test, so every test starts with an empty store.
     */
    private final ShareHistoryManager manager = new ShareHistoryManager(new H2ActiveObjects());
    private final ApplicationUser alice = Fake.of(ApplicationUser.class, "getKey", "alice", "getDisplayName", "Alice");

    @Test
    void onlyCalledRowsOfTheRightItemTypeAreCounted() {
        // Share 1 gets an issue created entry, two issue calls (one by address, one by user) and a
        // filter call, and share 2 gets one issue call. So ISSUE counts 2 and FILTER counts 1 for
        // share 1, and created entries and other shares are left out.
        manager.addIssueCreated(10L, 1, "created", alice);
        manager.addIssueCalled(10L, 1, "127.0.0.1");
        manager.addIssueCalled(10L, 1, alice);
        manager.addFilterCalled(20L, 1, "127.0.0.1");
        manager.addIssueCalled(10L, 2, "127.0.0.1");

        assertEquals(2, manager.getCountCallsByShareId(1, SharedItemType.ISSUE));
        assertEquals(1, manager.getCountCallsByShareId(1, SharedItemType.FILTER));
        assertEquals("Alice (alice)", manager.getShareCreatorDisplayNameByShareId(1, SharedItemType.ISSUE));
        // Share 1 has no FILTER created entry, so the creator name falls back to "unknown".
        assertEquals("unknown", manager.getShareCreatorDisplayNameByShareId(1, SharedItemType.FILTER));
    }

    @Test
    void theCreatedDateComesFromTheCreatedRow() throws Exception {
        manager.addFilterCreated(20L, 3, "created", alice);
        Date created = manager.getAllByShareId(3, SharedItemType.FILTER).get(0).getTime();
        // The pause makes any date taken from now on later than the stored created time, so the
        // check below can tell the two apart.
        Thread.sleep(5);

        assertEquals(created, manager.getCreatedDateByShareId(3, SharedItemType.FILTER));
        // Share 4 has no created entry; the result is a date later than the stored one instead of
        // null.
        assertTrue(manager.getCreatedDateByShareId(4, SharedItemType.FILTER).after(created));
    }

    @Test
    void longSummariesAreCutTo255Characters() {
        manager.addIssueChanged(10L, 5, StringUtils.repeat("x", 300), alice);

        List<ShareHistoryItem> items = manager.getAllByShareId(5, SharedItemType.ISSUE);
        assertEquals(ShareHistoryItem.HistoryType.CHANGED, items.get(0).getHistoryType());
        // 300 characters become 252 plus "...", 255 in all.
        assertEquals(StringUtils.repeat("x", 252) + "...", items.get(0).getCurrentShareSummary());
    }
}
