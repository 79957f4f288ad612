/*
 * Creates, looks up, lists and deletes filter share records kept in Active Objects. Each share is
 * created together with a fresh token from TokenManager. It can also get one display field row per
 * requested field id, made through DisplayFieldManager. Lookups by creator go through that token's
 * USER_KEY, since the share does not store its creator. Deletion removes the same set: display
 * fields, then the share, then its token. Every list method copies the Active Objects result array
 * into a new list, so callers get an empty list rather than null when nothing matches.
 */
package misaza.plugins.shareYourJira.sharedContainer;

import misaza.plugins.shareYourJira.common.PasswordHashConverter;
import misaza.plugins.shareYourJira.filter.CreateShareLinkRequest;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class FilterShareManager {
    private final ActiveObjects activeObjects;
    private final TokenManager tokenManager;
    private final DisplayFieldManager displayFieldManager;

    public FilterShareManager(ActiveObjects activeObjects, TokenManager tokenManager, DisplayFieldManager displayFieldManager) {
        this.activeObjects = activeObjects;
        this.tokenManager = tokenManager;
        this.displayFieldManager = displayFieldManager;
    }

    /**
     * The token is created first because its ID is written into the share's TOKEN_ID column. A
     * null password stores a null PASSWORD_HASH; otherwise the password's characters go to the
     * hasher and only its result is stored. Exceptions from token creation or hashing propagate to
     * the caller.
     */
    public FilterShare createFilterShare(ApplicationUser user, SearchRequest filter, CreateShareLinkRequest config) throws Exception {
        PasswordHashConverter passwordHashConverter = new PasswordHashConverter();
        Token token = tokenManager.createToken(user);
        FilterShare filterShare = activeObjects.create(FilterShare.class,
                new DBParam("ACTIVE", true),
                new DBParam("FILTER_ID", filter.getId()),
                new DBParam("TOKEN_ID", token.getID()),
                new DBParam("VALID_PERIOD_FROM", config.getValidPeriodFrom()),
                new DBParam("VALID_PERIOD_TO", config.getValidPeriodTo()),
                new DBParam("PASSWORD_HASH", config.getPassword() == null ? null : passwordHashConverter.hashPassword(config.getPassword().toCharArray())),
                new DBParam("IPS_LOCK", config.getIPsLock()),
                new DBParam("NOTE", config.getNote()),
                new DBParam("ONLY_LOGGED_IN_USER", config.getOnlyLoggedInUser()));
        filterShare.save();
        // Display fields are added only after the share is saved, since each one is created
        // against the share instance; a null or empty list adds none.
        if (config.getDisplayingFields() != null) {
            for (String displayFieldId : config.getDisplayingFields()) {
                displayFieldManager.createDisplayField(filterShare, displayFieldId);
            }
        }
        return filterShare;
    }


    /**
     * Returns the share whose ID matches, or null when no row matches.
     */
    public FilterShare findFilterShareById(int filterShareId) {
        FilterShare[] dataResult = activeObjects.find(FilterShare.class, Query.select().where("ID = ?", filterShareId));
        if (dataResult.length == 0) {
            return null;
        } else {
            return dataResult[0];
        }
    }

    public List<FilterShare> getAllFilterShares() {
        List<FilterShare> result = new ArrayList<FilterShare>();
        FilterShare[] foundResult = activeObjects.find(FilterShare.class);
        if (foundResult.length > 0) {
            result.addAll(Arrays.asList(foundResult));
        }
        return result;
    }

    /**
     * Sorted by ID descending, so shares 3, 7 and 12 of one filter come back as 12, 7, 3.
     */
    public List<FilterShare> getAllFilterShareForFilter(SearchRequest filter) {
        List<FilterShare> result = new ArrayList<FilterShare>();
        FilterShare[] foundResult = activeObjects.find(FilterShare.class,
                Query.select()
                        .alias(FilterShare.class, "filterShare")
                        .where("filterShare.FILTER_ID = ?", filter.getId())
                        .order("filterShare.ID DESC"));
        if (foundResult.length > 0) {
            result.addAll(Arrays.asList(foundResult));
        }
        return result;
    }

    /**
     * Joins each share to its token on TOKEN_ID and keeps those whose token USER_KEY equals the
     * user's key; no ordering is applied.
     */
    public List<FilterShare> getAllFilterShareCreatedByUser(ApplicationUser user) {
        List<FilterShare> result = new ArrayList<FilterShare>();
        FilterShare[] foundResult = activeObjects.find(FilterShare.class,
                Query.select()
                        .alias(FilterShare.class, "filterShare")
                        .alias(Token.class, "token")
                        .join(Token.class, "token.ID = filterShare.TOKEN_ID")
                        .where("token.USER_KEY = ?", user.getKey()));
        if (foundResult.length > 0) {
            result.addAll(Arrays.asList(foundResult));
        }
        return result;
    }

    /**
     * Display fields are found by share ID together with the filter share type, so an issue share
     * with the same numeric ID keeps its own. The token is read before the share is deleted
     * because it is reached only through the share.
     */
    public void deleteFilterShare(FilterShare filterShare) {
        List<DisplayField> displayFields = displayFieldManager.findDisplayFieldsByShareId(filterShare.getID(), DisplayFieldManager.SHARE_TYPE_FILTER);
        for (DisplayField displayField: displayFields) {
            activeObjects.delete(displayField);
        }
        Token token = filterShare.getToken();
        activeObjects.delete(filterShare);
        activeObjects.delete(token);
    }

}
