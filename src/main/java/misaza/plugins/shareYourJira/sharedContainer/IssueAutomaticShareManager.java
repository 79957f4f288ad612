/*
 * Creates and finds the single automatic share row of an issue, looking it up by ISSUE_ID.
 */
package misaza.plugins.shareYourJira.sharedContainer;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;

import java.util.UUID;

import javax.annotation.Nullable;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class IssueAutomaticShareManager {

    private final ActiveObjects activeObjects;

    public IssueAutomaticShareManager(ActiveObjects activeObjects) {

        this.activeObjects = activeObjects;
    }


    /**
     * Repeated calls for one issue return the same row: an existing row comes back unchanged, even
     * when inactive, so a second call never makes a new token. Otherwise a random UUID string
     * becomes the token and the row starts active.
     */
    public IssueAutomaticShare createIssueShare(Issue issue) {
        IssueAutomaticShare share = findByIssueId(issue.getId());
        if (share != null) return share;

        String token = UUID.randomUUID().toString();
        IssueAutomaticShare issueShare = activeObjects.create(IssueAutomaticShare.class,
                new DBParam("ISSUE_ID", issue.getId()),
                new DBParam("TOKEN", token),
                new DBParam("ACTIVE", true));
        issueShare.save();

        return issueShare;
    }


    /**
     * @param issueId issue id
     * @return instance of IssueAutomaticShare or null
     */
    @Nullable
    public IssueAutomaticShare findByIssueId(Long issueId) {
        // ISSUE_ID is unique on the entity, so at most one row can match and taking the first is
        // enough.
        IssueAutomaticShare[] dataResult = activeObjects.find(IssueAutomaticShare.class, Query.select().where("ISSUE_ID = ?", issueId));
        if (dataResult.length == 0) {
            return null;
        } else {
            return dataResult[0];
        }
    }

}
