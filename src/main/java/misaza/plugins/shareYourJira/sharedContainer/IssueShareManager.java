/*
 * Creates, looks up, lists and deletes issue share records kept in Active Objects. Each share is
 * created together with a fresh token from TokenManager. It can also get one display field row per
 * requested field id through DisplayFieldManager. Its comment and attachment visibility settings
 * are stored as strings. Lookups by creator join the share to its token and match the token's
 * USER_KEY. Deletion removes display fields, then the share, then its token. The list methods
 * return new lists that are empty rather than null when nothing matches.
 */
package misaza.plugins.shareYourJira.sharedContainer;

import misaza.plugins.common.AOConverter;
import misaza.plugins.shareYourJira.common.PasswordHashConverter;
import misaza.plugins.shareYourJira.issue.CreateShareLinkRequest;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class IssueShareManager {
    private final ActiveObjects activeObjects;
    private final TokenManager tokenManager;
    private final DisplayFieldManager displayFieldManager;

    public IssueShareManager(ActiveObjects activeObjects, TokenManager tokenManager, DisplayFieldManager displayFieldManager) {
        this.activeObjects = activeObjects;
        this.tokenManager = tokenManager;
        this.displayFieldManager = displayFieldManager;
    }

    /**
     * The token is created first because its ID fills TOKEN_ID. A null password stores a null
     * PASSWORD_HASH, otherwise only the hash is stored. Both visibility settings are turned into
     * strings by AOConverter for their string columns. Exceptions from token creation, hashing or
     * conversion reach the caller.
     */
    public IssueShare createIssueShare(ApplicationUser user, Issue issue, CreateShareLinkRequest config) throws Exception {
        PasswordHashConverter passwordHashConverter = new PasswordHashConverter();
        Token token = tokenManager.createToken(user);
        IssueShare issueShare = activeObjects.create(IssueShare.class,
                new DBParam("ACTIVE", true),
                new DBParam("ISSUE_ID", issue.getId()),
                new DBParam("TOKEN_ID", token.getID()),
                new DBParam("VALID_PERIOD_FROM", config.getValidPeriodFrom()),
                new DBParam("VALID_PERIOD_TO", config.getValidPeriodTo()),
                new DBParam("PASSWORD_HASH", config.getPassword() == null ? null : passwordHashConverter.hashPassword(config.getPassword().toCharArray())),
                new DBParam("IPS_LOCK", config.getIPsLock()),
                new DBParam("NOTE", config.getNote()),
                new DBParam("ONLY_LOGGED_IN_USER", config.getOnlyLoggedInUser()),
                new DBParam("ATTACHMENT_VISIBILITY_STRING", AOConverter.convertToString(config.getAttachmentVisibility())),
                new DBParam("COMMENT_VISIBILITY_STRING", AOConverter.convertToString(config.getCommentVisibility())));
        issueShare.save();
        // Display fields need the saved share instance, so they come after save; a null or empty
        // list adds none.
        if (config.getDisplayingFields() != null) {
            for (String displayFieldId : config.getDisplayingFields()) {
                displayFieldManager.createDisplayField(issueShare, displayFieldId);
            }
        }
        return issueShare;
    }


    /**
     * Returns the share with this ID, or null when none exists.
     */
    public IssueShare findIssueShareById(int id) {
        IssueShare[] dataResult = activeObjects.find(IssueShare.class, Query.select().where("ID = ?", id));
        if (dataResult.length == 0) {
            return null;
        } else {
            return dataResult[0];
        }
    }

    public List<IssueShare> getAllIssueShares() {
        List<IssueShare> result = new ArrayList<IssueShare>();
        IssueShare[] foundResult = activeObjects.find(IssueShare.class);
        if (foundResult.length > 0) {
            result.addAll(Arrays.asList(foundResult));
        }
        return result;
    }

    /**
     * Highest ID first: shares 4, 9 and 15 of one issue are listed as 15, 9, 4.
     */
    public List<IssueShare> getAllIssueShareForIssue(Issue issue) {
        List<IssueShare> result = new ArrayList<IssueShare>();
        IssueShare[] foundResult = activeObjects.find(IssueShare.class,
                Query.select()
                        .alias(IssueShare.class, "issueShare")
                        .where("issueShare.ISSUE_ID = ?", issue.getId())
                        .order("issueShare.ID DESC"));
        if (foundResult.length > 0) {
            result.addAll(Arrays.asList(foundResult));
        }
        return result;
    }

    /**
     * Ownership is read from the linked token: shares are joined to tokens on TOKEN_ID and kept
     * when the token USER_KEY equals the user's key; the order is left to the database.
     */
    public List<IssueShare> getAllIssueShareCreatedByUser(ApplicationUser user) {
        List<IssueShare> result = new ArrayList<IssueShare>();
        IssueShare[] foundResult = activeObjects.find(IssueShare.class,
                Query.select()
                        .alias(IssueShare.class, "issueShare")
                        .alias(Token.class, "token")
                        .join(Token.class, "token.ID = issueShare.TOKEN_ID")
                        .where("token.USER_KEY = ?", user.getKey()));
        if (foundResult.length > 0) {
            result.addAll(Arrays.asList(foundResult));
        }
        return result;
    }

    /**
     * Display fields are matched by share ID and the issue share type, keeping those of a filter
     * share with the same ID. The token is fetched before the share is deleted, since it is
     * reached only through the share.
     */
    public void deleteIssueShare(IssueShare issueShare) {
        List<DisplayField> displayFields = displayFieldManager.findDisplayFieldsByShareId(issueShare.getID(), DisplayFieldManager.SHARE_TYPE_ISSUE);
        for (DisplayField displayField: displayFields) {
            activeObjects.delete(displayField);
        }
        Token token = issueShare.getToken();
        activeObjects.delete(issueShare);
        activeObjects.delete(token);
    }

}
