/*
 * Records and queries an audit trail of share events stored through Active Objects. Each public
 * add method fixes the shared item type (issue or filter) and the history type, then passes
 * everything to the private add, which creates one ShareHistoryItem row stamped with the current
 * time. The query methods always filter by share id together with item type, so an issue share and
 * a filter share with the same numeric id are kept apart. The creator lookups also narrow to the
 * CREATED entry of that share.
 */
package misaza.plugins.shareYourJira.history;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;

public class ShareHistoryManager {
    /**
     * The only state of the manager. Every write and query in this class goes through it.
     */
    private final ActiveObjects activeObjects;

    public ShareHistoryManager(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    public void addIssueCreated(long issueId, int shareId, String currentShareSummary, ApplicationUser user) {
        // The user must be non-null because its key and display label are read here. The IP column
        // is left empty for logged-in users.
        add(issueId, ShareHistoryItem.SharedItemType.ISSUE, shareId, ShareHistoryItem.HistoryType.CREATED, currentShareSummary, user.getKey(), this.getUserDisplayName(user), "");
    }

    public void addIssueChanged(long issueId, int shareId, String currentShareSummary, ApplicationUser user) {
        add(issueId, ShareHistoryItem.SharedItemType.ISSUE, shareId, ShareHistoryItem.HistoryType.CHANGED, currentShareSummary, user.getKey(), this.getUserDisplayName(user), "");
    }

    public void addIssueCalled(long issueId, int shareId, ApplicationUser user) {
        add(issueId, ShareHistoryItem.SharedItemType.ISSUE, shareId, ShareHistoryItem.HistoryType.CALLED, "", user.getKey(), this.getUserDisplayName(user), "");
    }

    public void addIssueCalled(long issueId, int shareId, String ip) {
        // Anonymous call: the user key is stored as an empty string, and the IP goes into both
        // DISPLAY_NAME and IP so history views show the address where a name would appear.
        add(issueId, ShareHistoryItem.SharedItemType.ISSUE, shareId, ShareHistoryItem.HistoryType.CALLED, "", "", ip, ip);
    }

    public void addIssueDeleted(long issueId, int shareId, ApplicationUser user) {
        add(issueId, ShareHistoryItem.SharedItemType.ISSUE, shareId, ShareHistoryItem.HistoryType.DELETED, "", user.getKey(), this.getUserDisplayName(user), "");
    }

    public void addFilterCreated(long filterId, int shareId, String currentShareSummary, ApplicationUser user) {
        add(filterId, ShareHistoryItem.SharedItemType.FILTER, shareId, ShareHistoryItem.HistoryType.CREATED, currentShareSummary, user.getKey(), this.getUserDisplayName(user), "");
    }

    public void addFilterChanged(long filterId, int shareId, String currentShareSummary, ApplicationUser user) {
        add(filterId, ShareHistoryItem.SharedItemType.FILTER, shareId, ShareHistoryItem.HistoryType.CHANGED, currentShareSummary, user.getKey(), this.getUserDisplayName(user), "");
    }

    public void addFilterCalled(long filterId, int shareId, ApplicationUser user) {
        add(filterId, ShareHistoryItem.SharedItemType.FILTER, shareId, ShareHistoryItem.HistoryType.CALLED, "", user.getKey(), this.getUserDisplayName(user), "");
    }

    public void addFilterCalled(long filterId, int shareId, String ip) {
        add(filterId, ShareHistoryItem.SharedItemType.FILTER, shareId, ShareHistoryItem.HistoryType.CALLED, "", "", ip, ip);
    }

    public void addFilterDeleted(long filterId, int shareId, ApplicationUser user) {
        add(filterId, ShareHistoryItem.SharedItemType.FILTER, shareId, ShareHistoryItem.HistoryType.DELETED, "", user.getKey(), this.getUserDisplayName(user), "");
    }

    public void addIssueShared(long issueId, int shareId, String currentShareSummary, ApplicationUser user, String recipients) {
        // EMAIL entries store the recipient string in DISPLAY_NAME instead of the sender's label,
        // while USER_KEY still identifies who sent it.
        add(issueId, ShareHistoryItem.SharedItemType.ISSUE, shareId, ShareHistoryItem.HistoryType.EMAIL, currentShareSummary, user.getKey(), recipients, "");
    }

    public void addFilterShared(long filterId, int shareId, String currentShareSummary, ApplicationUser user, String recipients) {
        add(filterId, ShareHistoryItem.SharedItemType.FILTER, shareId, ShareHistoryItem.HistoryType.EMAIL, currentShareSummary, user.getKey(), recipients, "");
    }

    private String getUserDisplayName(ApplicationUser user) {
        // Builds the label stored in DISPLAY_NAME. For example, display name "Alice" with key
        // "alice" gives "Alice (alice)", which keeps entries distinguishable when two users share
        // a display name.
        return user.getDisplayName() + " (" + user.getKey() + ")";
    }

    private void add(long sharedItemId, ShareHistoryItem.SharedItemType sharedItemType, int shareId, ShareHistoryItem.HistoryType historyType, String currentShareSummary, String userKey, String displayName, String ip) {
        // The DBParam names are column names, so all values are supplied when the row is created.
        // The summary is cut to 255 characters: a 300-character summary becomes its first 252
        // characters followed by "...". A null summary stays null.
        ShareHistoryItem shareHistoryItem = this.activeObjects.create(ShareHistoryItem.class,
                new DBParam("SHARED_ITEM_ID", sharedItemId),
                new DBParam("SHARED_ITEM_TYPE", sharedItemType),
                new DBParam("TIME", new Date()),
                new DBParam("SHARE_ID", shareId),
                new DBParam("HISTORY_TYPE", historyType),
                new DBParam("CURRENT_SHARE_SUMMARY", StringUtils.abbreviate(currentShareSummary, 255)),
                new DBParam("USER_KEY", userKey),
                new DBParam("DISPLAY_NAME", displayName),
                new DBParam("IP", ip));

        shareHistoryItem.save();
    }

    public List<ShareHistoryItem> getAllByShareId(int shareId, ShareHistoryItem.SharedItemType sharedItemType) {
        List<ShareHistoryItem> result = new ArrayList<>();

        // The query has no ORDER BY, so the list comes back in whatever order the database
        // returns.
        ShareHistoryItem[] dataResult = this.activeObjects.find(ShareHistoryItem.class, Query.select().where("SHARE_ID = ? AND SHARED_ITEM_TYPE = ?", shareId , sharedItemType));
        // An empty result still yields an empty, modifiable list, never null.
        if(dataResult.length > 0){
            result.addAll(Arrays.asList(dataResult));
        }

        return result;
    }

    public int getCountCallsByShareId(int shareId, ShareHistoryItem.SharedItemType sharedItemType) {
        // Counts only CALLED entries, which covers both logged-in and anonymous views of the
        // share.
        return this.activeObjects.count(ShareHistoryItem.class, Query.select().where("SHARE_ID = ? AND HISTORY_TYPE = ? AND SHARED_ITEM_TYPE = ?", shareId, ShareHistoryItem.HistoryType.CALLED, sharedItemType));
    }

    public Date getCreatedDateByShareId(int shareId, ShareHistoryItem.SharedItemType sharedItemType) {
        // limit(1) without ordering: if a share had several CREATED entries, which one is returned
        // is not defined.
        ShareHistoryItem[] shareHistoryItems = this.activeObjects.find(ShareHistoryItem.class, Query.select().where("SHARE_ID = ? AND HISTORY_TYPE = ? AND SHARED_ITEM_TYPE = ?", shareId, ShareHistoryItem.HistoryType.CREATED, sharedItemType).limit(1));
        // Falls back to the current time when no CREATED entry exists, so callers cannot tell a
        // missing entry from a share created just now.
        return shareHistoryItems.length == 1 ? shareHistoryItems[0].getTime() : new Date();
    }

    @Nullable
    public ApplicationUser getShareCreatorByShareId(int shareId, ShareHistoryItem.SharedItemType sharedItemType) {
        ShareHistoryItem[] shareHistoryItems = this.activeObjects.find(ShareHistoryItem.class, Query.select().where("SHARE_ID = ? AND HISTORY_TYPE = ? AND SHARED_ITEM_TYPE = ?", shareId, ShareHistoryItem.HistoryType.CREATED, sharedItemType)
                .limit(1));
        // Without a CREATED entry there is no creator key to resolve, hence the null return.
        if (shareHistoryItems.length == 0) {
            return null;
        }

        return ComponentAccessor.getUserManager().getUserByKey(shareHistoryItems[0].getUserKey());
    }

    public String getShareCreatorDisplayNameByShareId(int shareId, ShareHistoryItem.SharedItemType sharedItemType) {
        ShareHistoryItem[] shareHistoryItems = this.activeObjects.find(ShareHistoryItem.class, Query.select().where("SHARE_ID = ? AND HISTORY_TYPE = ? AND SHARED_ITEM_TYPE = ?", shareId, ShareHistoryItem.HistoryType.CREATED, sharedItemType)
                .limit(1));

        // Returns the stored label, e.g. "Alice (alice)", or the literal "unknown" when the share
        // has no CREATED entry.
        return shareHistoryItems.length == 1 ? shareHistoryItems[0].getDisplayName() : "unknown";
    }
}
