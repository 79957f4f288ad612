/*
 * Serves a JSON list of share links for a management page, answering GET on /shareManagement. Each
 * request first checks the plugin license and that a user is logged in. It then loads issue shares
 * and filter shares through their managers: every share for a system administrator, otherwise only
 * those whose token holds the caller's user key. Each share becomes one JSON object with id, item,
 * status, name, creator with avatar, creation time, call count, link URL and note, plus a
 * configuration object. All of these objects are gathered under shareItems.
 */
package misaza.plugins.shareYourJira.sharedContainer;

import misaza.plugins.common.ExceptionWithoutTechnicalInformation;
import misaza.plugins.common.PluginLicenseValidator;
import misaza.plugins.shareYourJira.common.RenderHelper;
import misaza.plugins.shareYourJira.common.ShareSettingsJsonBuilder;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/shareManagement")
public class ShareManagementRestService {

    private final ActiveObjects activeObjects;
    private final PluginLicenseManager pluginLicenseManager;
    private final UserManager userManager;
    private final com.atlassian.jira.user.util.UserManager jiraUserManager;
    private final I18nResolver i18nResolver;
    private final RenderHelper renderHelper;

    /**
     * jiraUserManager comes from ComponentAccessor and turns the SAL user key into an
     * ApplicationUser. SearchRequestService and the date formatter factory are used only to build
     * the RenderHelper.
     */
    public ShareManagementRestService(ActiveObjects activeObjects, PluginLicenseManager pluginLicenseManager,
                                      UserManager userManager, I18nResolver i18nResolver,
                                      SearchRequestService searchRequestService, DateTimeFormatterFactory dateTimeFormatterFactory) {
        this.activeObjects = activeObjects;
        this.pluginLicenseManager = pluginLicenseManager;
        this.userManager = userManager;
        this.jiraUserManager =  ComponentAccessor.getUserManager();
        this.i18nResolver = i18nResolver;
        this.renderHelper = new RenderHelper(searchRequestService, i18nResolver, dateTimeFormatterFactory, activeObjects);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response get(@Context HttpServletRequest request) {
        try {
            // License and login are checked before any data is read; each failure throws an
            // exception whose message becomes the error response body.
            PluginLicenseValidator pluginLicenseValidator = new PluginLicenseValidator(pluginLicenseManager);

            if (!pluginLicenseValidator.hasValidLicense()) {
                throw new ExceptionWithoutTechnicalInformation(pluginLicenseValidator.getLocalizedErrorMessage(request.getLocale()));
            }
            UserProfile userProfile = userManager.getRemoteUser(request);
            if (userProfile == null || userProfile.getUserKey() == null) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("issue.operations.error.401"));
            }

            // Services
            TokenManager tokenManager = new TokenManager(activeObjects);
            // All managers are built fresh per request on the same ActiveObjects instance.
            DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);

            ApplicationUser user = jiraUserManager.getUserByKey(userProfile.getUserKey().getStringValue());
            IssueShareManager issueShareManager = new IssueShareManager(activeObjects, tokenManager, displayFieldManager);
            FilterShareManager filterShareManager = new FilterShareManager(activeObjects, tokenManager, displayFieldManager);
            ShareSettingsJsonBuilder shareSettingsJsonBuilder = new ShareSettingsJsonBuilder(displayFieldManager);

            List<IssueShare> issueShares = new ArrayList<IssueShare>();
            List<FilterShare> filterShares = new ArrayList<FilterShare>();

            // System admins get every share; any other user gets only shares whose token holds
            // their user key. The same admin check is repeated for filter shares with the same
            // answer.
            if (userManager.isSystemAdmin(userProfile.getUserKey())) {
                issueShares.addAll(issueShareManager.getAllIssueShares());
            } else {
                issueShares.addAll(issueShareManager.getAllIssueShareCreatedByUser(user));
            }

            if (userManager.isSystemAdmin(userProfile.getUserKey())) {
                filterShares.addAll(filterShareManager.getAllFilterShares());
            } else {
                filterShares.addAll(filterShareManager.getAllFilterShareCreatedByUser(user));
            }



            JsonObject responseJson = new JsonObject();
            JsonArray shareItemsJson = new JsonArray();


            // Issue shares are added before filter shares, so the array lists all issue shares
            // first.
            for (IssueShare issueShare: issueShares) {
                JsonObject shareItemJson = buildShareItemJson(issueShare, user);
                shareItemJson.add("configuration", shareSettingsJsonBuilder.getJsonSettingsForIssueShare(issueShare));
                shareItemsJson.add(shareItemJson);
            }

            for (FilterShare filterShare: filterShares) {
                JsonObject shareItemJson = buildShareItemJson(filterShare, user);
                shareItemJson.add("configuration", shareSettingsJsonBuilder.getJsonSettingsForFilterShare(filterShare));
                shareItemsJson.add(shareItemJson);
            }


            responseJson.add("shareItems", shareItemsJson);

            Gson gson = new Gson();
            return Response.ok(gson.toJson(responseJson)).build();
        } catch (Throwable exception) {
            return Response.serverError().entity(exception.getLocalizedMessage()).build();
        }
    }


    private JsonObject buildShareItemJson(IssueShare shareItem, ApplicationUser user) {

        // Issue shares get an itemKey from RenderHelper; createdDate is the token's creation time
        // in milliseconds since the epoch.
        return getJsonObject(shareItem.getID(), shareItem.getIssueId(), renderHelper.getKey(shareItem, user), shareItem.isActive(), "issue", renderHelper.getName(shareItem, user), renderHelper.getCreator(shareItem), shareItem.getToken().getCreated().getTime(), renderHelper.getCountCalls(shareItem), renderHelper.getUrl(shareItem), renderHelper.getNote(shareItem), user);
    }

    private JsonObject buildShareItemJson(FilterShare shareItem, ApplicationUser user) {
        // Filter shares pass null as itemKey and use the filter ID as itemId.
        return getJsonObject(shareItem.getID(), shareItem.getFilterId(), null, shareItem.isActive(), "filter", renderHelper.getName(shareItem, user), renderHelper.getCreator(shareItem), shareItem.getToken().getCreated().getTime(), renderHelper.getCountCalls(shareItem), renderHelper.getUrl(shareItem), renderHelper.getNote(shareItem), user);
    }

    /**
     * The avatar URL is requested for the viewing user looking at creator, at the small size, and
     * stored under the 16x16 key. creator must not be null, since its display name and key are
     * read directly.
     */
    private JsonObject getJsonObject(int id, long itemId, @Nullable String itemKey, boolean isActive, String type, String name, ApplicationUser creator, long createdDate, int countCalls, String url, String note, ApplicationUser user) {
        JsonObject shareItemJson = new JsonObject();
        shareItemJson.addProperty("id", id);
        shareItemJson.addProperty("itemId", itemId);
        shareItemJson.addProperty("itemKey", itemKey);
        shareItemJson.addProperty("isActive", isActive);
        shareItemJson.addProperty("type", type);
        shareItemJson.addProperty("name", name);
        JsonObject creatorUser = new JsonObject();
        JsonObject avatarUrls = new JsonObject();
        URI avatarURL = ComponentAccessor.getAvatarService().getAvatarURL(user, creator, Avatar.Size.SMALL);
        avatarUrls.addProperty("16x16", avatarURL.toString());
        creatorUser.addProperty("displayName", creator.getDisplayName());
        creatorUser.addProperty("key", creator.getKey());
        creatorUser.add("avatarUrls", avatarUrls);
        shareItemJson.add("creator", creatorUser);
        shareItemJson.addProperty("createdDate", createdDate);
        shareItemJson.addProperty("callCount", countCalls);
        shareItemJson.addProperty("shareLinkUrl", url);
        shareItemJson.addProperty("note", note);

        return shareItemJson;
    }

}
