/*
 * Serves a REST resource for share links of saved filters. GET lists a filter's shares with
 * creator, usage and settings, POST creates a share, PUT edits one, DELETE removes one, and PUT
 * activeStatus switches one on or off. Each handler builds its own token, display-field and
 * filter-share managers over the ActiveObjects instance. The history, formatting and URL helpers
 * are built once and held as fields. Every change is followed by a history entry for the same
 * filter and share. Every handler catches any Throwable and returns a 500 carrying its localized
 * message, so an ExceptionWithoutTechnicalInformation reaches the client as readable text.
 */
package misaza.plugins.shareYourJira.filter;

import misaza.plugins.common.ExceptionWithoutTechnicalInformation;
import misaza.plugins.common.PluginLicenseValidator;
import misaza.plugins.shareYourJira.UrlBuilder;
import misaza.plugins.shareYourJira.common.PasswordHashConverter;
import misaza.plugins.shareYourJira.history.ShareHistoryItem;
import misaza.plugins.shareYourJira.history.ShareHistoryLogItemFormatter;
import misaza.plugins.shareYourJira.history.ShareHistoryManager;
import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;
import misaza.plugins.shareYourJira.sharedContainer.FilterShare;
import misaza.plugins.shareYourJira.sharedContainer.FilterShareManager;
import misaza.plugins.shareYourJira.sharedContainer.TokenManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/filterShareLink")
public class ShareLinkRestService {

    private final ActiveObjects activeObjects;
    private final I18nResolver i18nResolver;
    private final PluginLicenseManager pluginLicenseManager;
    private final SearchRequestService searchRequestService;
    private final DateTimeFormatterFactory dateTimeFormatterFactory;
    /**
     * This field and the two after it are built in the constructor rather than injected; the five
     * fields above come straight from the constructor arguments.
     */
    private final ShareHistoryManager shareHistoryManager;
    private final ShareHistoryLogItemFormatter shareHistoryLogItemFormatter;
    private final UrlBuilder urlBuilder;

    public ShareLinkRestService(ActiveObjects activeObjects,
                                I18nResolver i18nResolver,
                                PluginLicenseManager pluginLicenseManager,
                                SearchRequestService searchRequestService,
                                DateTimeFormatterFactory dateTimeFormatterFactory) {
        this.activeObjects = activeObjects;
        this.i18nResolver = i18nResolver;
        this.pluginLicenseManager = pluginLicenseManager;
        this.searchRequestService = searchRequestService;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        // The history manager gets the same ActiveObjects instance that the handlers later pass to
        // their per-request managers.
        this.shareHistoryManager = new ShareHistoryManager(activeObjects);
        this.shareHistoryLogItemFormatter = new ShareHistoryLogItemFormatter();
        this.urlBuilder = new UrlBuilder();
    }

    /**
     * Returns every share of one filter as a JSON array. The checks run in this order: filterId
     * present and numeric, license valid, user logged in, filter found for that user. A failed
     * login gives 401 and a missing filter gives 404; the other failures end as 500 through the
     * catch.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response get(@Context HttpServletRequest request) {
        try {
            String filterIdParameter = request.getParameter("filterId");
            if (filterIdParameter == null) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("rest.common.missing.required.param", "filterId"));
            }

            // A non-numeric id throws NumberFormatException, which the catch turns into a 500
            // before the license is checked.
            Long filterId = Long.parseLong(filterIdParameter);

            PluginLicenseValidator pluginLicenseValidator = new PluginLicenseValidator(pluginLicenseManager);
            if (!pluginLicenseValidator.hasValidLicense()) {
                throw new ExceptionWithoutTechnicalInformation(pluginLicenseValidator.getLocalizedErrorMessage(request.getLocale()));
            }

            JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
            // Login is tested only after the license, so an unlicensed instance answers 500 even
            // to anonymous callers.
            if (!jiraAuthenticationContext.isLoggedInUser()) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }

            ApplicationUser applicationUser = jiraAuthenticationContext.getLoggedInUser();

            JiraServiceContext serviceContext = new JiraServiceContextImpl(applicationUser);

            // The filter is looked up in the caller's service context; a null result is answered
            // with 404, with the requested id in the message.
            SearchRequest filter = searchRequestService.getFilter(serviceContext, filterId);
            if (filter == null) {
                return Response
                        .status(Response.Status.NOT_FOUND)
                        .entity(i18nResolver.getText("misaza-sjy-filter-not-found", String.valueOf(filterId)))
                        .build();
            }

            TokenManager tokenManager = new TokenManager(activeObjects);
            DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
            FilterShareManager filterShareManager = new FilterShareManager(activeObjects, tokenManager, displayFieldManager);

            List<FilterShare> shareList = filterShareManager.getAllFilterShareForFilter(filter);

            // Valid-period bounds are sent as year-month-day text with no time part; this single
            // formatter serves every share in the sequential forEach below.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

            Gson gson = new Gson();
            JsonArray jsonResult = new JsonArray();

            // Each share becomes one entry holding identity, usage and creator data, with its
            // editable settings nested under configuration. An exception for any single share ends
            // the whole request as a 500 through the catch.
            shareList.forEach(share -> {
                // shareLink configuration
                JsonObject configuration = new JsonObject();
                configuration.addProperty("id", share.getID());
                configuration.addProperty("active", share.isActive());
                // A missing bound is stored as JSON null, because Gson's addProperty turns a null
                // string into JsonNull.
                configuration.addProperty("validPeriodFrom", share.getValidPeriodFrom() != null ? dateFormat.format(share.getValidPeriodFrom()) : null);
                configuration.addProperty("validPeriodTo", share.getValidPeriodTo() != null ? dateFormat.format(share.getValidPeriodTo()) : null);
                // Only a flag is exposed, never the hash itself; a null or empty hash counts as
                // having no password.
                configuration.addProperty("hasPassword", share.getPasswordHash() != null && !share.getPasswordHash().equals(""));
                configuration.addProperty("ipsLock", share.getIPsLock());
                configuration.addProperty("onlyLoggedInUser", share.getOnlyLoggedInUser());

                JsonArray displayingFields = new JsonArray();
                for (String field : displayFieldManager.getListOfDisplayFieldIds(share)) {
                    displayingFields.add(new JsonPrimitive(field));
                }
                configuration.add("displayingFields", displayingFields);

                // Share
                JsonObject entry = new JsonObject();
                // The id and active state repeat the values in configuration, here under the key
                // isActive instead of active.
                entry.addProperty("id", share.getID());
                entry.addProperty("isActive", share.isActive());
                // The call count and creation date come from the history records for FILTER
                // shares, not from the share row.
                entry.addProperty("callCount", shareHistoryManager.getCountCallsByShareId(share.getID(), ShareHistoryItem.SharedItemType.FILTER));
                entry.addProperty("token", share.getToken().getToken());
                entry.addProperty("shareLinkUrl", urlBuilder.buildUrl(share));
                entry.addProperty("createdDate", shareHistoryManager.getCreatedDateByShareId(share.getID(), ShareHistoryItem.SharedItemType.FILTER).toString());

                // When the creator resolves to a user, the creator object carries the avatar,
                // display name, key and login name; otherwise it holds only the display name
                // stored in history.
                ApplicationUser shareUser = shareHistoryManager.getShareCreatorByShareId(share.getID(), ShareHistoryItem.SharedItemType.FILTER);

                JsonObject userJson = new JsonObject();
                if(shareUser != null)
                {
                    JsonObject avatarUrls = new JsonObject();
                    // The avatar URL is resolved with the logged-in user as viewer and the creator
                    // as avatar owner, at the small size labelled 16x16.
                    avatarUrls.addProperty("16x16", ComponentAccessor.getAvatarService().getAvatarURL(jiraAuthenticationContext.getLoggedInUser(), shareUser, Avatar.Size.SMALL).toString());

                    userJson.add("avatarUrls", avatarUrls);
                    userJson.addProperty("displayName", shareUser.getDisplayName());
                    userJson.addProperty("key", shareUser.getKey());
                    userJson.addProperty("name", shareUser.getName());
                }
                else
                {
                    userJson.addProperty("displayName", shareHistoryManager.getShareCreatorDisplayNameByShareId(share.getID(), ShareHistoryItem.SharedItemType.FILTER));
                }

                entry.add("creator", userJson);
                entry.add("configuration", configuration);

                jsonResult.add(entry);
            });

            // Gson serializes the array to a string first, so the response entity is already JSON
            // text.
            return Response.ok(gson.toJson(jsonResult)).build();
        } catch (Throwable exception) {
            return Response.serverError().entity(exception.getLocalizedMessage()).build();
        }
    }

    /**
     * Creates a share from the request body. The steps run in order: license, login, then a filter
     * lookup as that user. Only after the share is stored is the history entry written and the URL
     * built. The response carries the new share's id and URL.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response post(CreateShareLinkRequest config, @Context HttpServletRequest request) {
        try {
            PluginLicenseValidator pluginLicenseValidator = new PluginLicenseValidator(pluginLicenseManager);
            if (!pluginLicenseValidator.hasValidLicense()) {
                throw new ExceptionWithoutTechnicalInformation(pluginLicenseValidator.getLocalizedErrorMessage(request.getLocale()));
            }

            JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
            if (!jiraAuthenticationContext.isLoggedInUser()) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }

            ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

            JiraServiceContext serviceContext = new JiraServiceContextImpl(user);

            SearchRequest filter = searchRequestService.getFilter(serviceContext, config.getFilterId());
            // A null lookup for this user gives 404 and nothing is created.
            if (filter == null) {
                return Response
                        .status(Response.Status.NOT_FOUND)
                        .entity(i18nResolver.getText("misaza-sjy-filter-not-found", String.valueOf(config.getFilterId())))
                        .build();
            }

            TokenManager tokenManager = new TokenManager(activeObjects);
            DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
            FilterShareManager filterShareManager = new FilterShareManager(activeObjects, tokenManager, displayFieldManager);

            FilterShare filterShare = filterShareManager.createFilterShare(user, filter, config);

            // Log history
            I18nHelper i18nHelper = ComponentAccessor.getI18nHelperFactory().getInstance(user);
            // The history summary uses an I18nHelper built for the acting user, whereas the edit
            // handlers build theirs from the context locale.
            shareHistoryManager.addFilterCreated(
                    filter.getId(),
                    filterShare.getID(),
                    shareHistoryLogItemFormatter.getShareSummaryForFilter(i18nHelper, i18nResolver, dateTimeFormatterFactory, config),
                    user
            );

            String shareLinkUrl = urlBuilder.buildUrl(filterShare);

            CreateShareLinkResponse response = new CreateShareLinkResponse();
            response.setFilterShareId(filterShare.getID());
            response.setFilterShareUrl(shareLinkUrl);

            return Response.ok(response).build();
        } catch (Throwable exception) {
            return Response.serverError().entity(exception.getLocalizedMessage()).build();
        }
    }

    /**
     * Edits an existing share. It needs a logged-in caller, an existing share, and a caller who
     * either owns the share's token or holds system-admin permission.
     */
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    public Response put(EditShareLinkRequest config, @Context HttpServletRequest request) {
        try {
            JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
            if (!jiraAuthenticationContext.isLoggedInUser()) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }

            TokenManager tokenManager = new TokenManager(activeObjects);
            DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
            FilterShareManager filterShareManager = new FilterShareManager(activeObjects, tokenManager, displayFieldManager);

            // A missing share is raised as ExceptionWithoutTechnicalInformation, so the client
            // gets a 500 with the localized not-found text rather than a 404.
            FilterShare filterShare = filterShareManager.findFilterShareById(config.getId());
            if (filterShare == null) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-filter-not-found", String.valueOf(config.getId())));
            }

            ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

            // Ownership is the user key stored on the share's token. Anyone else without the
            // global system-admin permission gets 401 before anything is changed.
            if (!filterShare.getToken().getUserKey().equals(user.getKey()) &&
                    !ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user)) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }

            // A null field list is replaced by an empty one, so leaving displayingFields out of
            // the request clears every displayed field.
            if (config.getDisplayingFields() == null) {
                displayFieldManager.updateDisplayFields(filterShare, new ArrayList<String>());
            } else {
                displayFieldManager.updateDisplayFields(filterShare, config.getDisplayingFields());
            }

            // These five values are written from the request unconditionally, so a request must
            // carry every value it wants to keep.
            filterShare.setValidPeriodFrom(config.getValidPeriodFrom());
            filterShare.setValidPeriodTo(config.getValidPeriodTo());
            filterShare.setIPsLock(config.getIPsLock());
            filterShare.setNote(config.getNote());
            filterShare.setOnlyLoggedInUser(config.getOnlyLoggedInUser());

            PasswordHashConverter passwordHashConverter = new PasswordHashConverter();
            // Only an explicit hasPassword=false clears the hash. When hasPassword is null or
            // true, a supplied password replaces the hash. With no password supplied, or the edit
            // form's placeholder, the existing hash is kept.
            Boolean hasPassword = config.getHasPassword();
            if (hasPassword != null && !hasPassword) {
                filterShare.setPasswordHash(null);
            } else if (config.getPassword() != null && !config.getPassword().equals("PASSWORD_PLACEHOLDER")) {
                filterShare.setPasswordHash(passwordHashConverter.hashPassword(config.getPassword().toCharArray()));
            }

            // One save stores the settings and any password change together; the display fields
            // were already updated through their own manager above.
            filterShare.save();

            // Log history
            I18nHelper i18nHelper = ComponentAccessor.getI18nHelperFactory().getInstance(jiraAuthenticationContext.getLocale());
            // The history entry takes the filter id stored on the share, and its summary describes
            // the request as sent.
            shareHistoryManager.addFilterChanged(
                    filterShare.getFilterId(),
                    filterShare.getID(),
                    shareHistoryLogItemFormatter.getShareSummaryForFilter(i18nHelper, i18nResolver, dateTimeFormatterFactory, config),
                    user
            );

            // Only the share id is returned; the edit response sets no URL.
            CreateShareLinkResponse response = new CreateShareLinkResponse();
            response.setFilterShareId(filterShare.getID());

            return Response.ok(response).build();
        } catch (Throwable exception) {
            return Response.serverError().entity(exception.getLocalizedMessage()).build();
        }
    }

    /**
     * Removes a share after the same login, existence and owner-or-admin checks as PUT, then logs
     * the deletion. An empty 200 means both steps completed.
     */
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    public Response delete(DeleteShareLinkRequest config, @Context HttpServletRequest request) {
        try {
            JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
            if (!jiraAuthenticationContext.isLoggedInUser()) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }

            TokenManager tokenManager = new TokenManager(activeObjects);
            DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
            FilterShareManager filterShareManager = new FilterShareManager(activeObjects, tokenManager, displayFieldManager);

            FilterShare filterShare = filterShareManager.findFilterShareById(config.getId());
            if (filterShare == null) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-filter-not-found", String.valueOf(config.getId())));
            }

            ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

            if (!filterShare.getToken().getUserKey().equals(user.getKey()) &&
                    !ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user)) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }

            // History is written only after deleteFilterShare returns; if it throws, the catch
            // answers 500 and no deletion entry is recorded.
            filterShareManager.deleteFilterShare(filterShare);

            // Log history
            shareHistoryManager.addFilterDeleted(filterShare.getFilterId(), filterShare.getID(), user);

            return Response.ok().build();
        } catch (Throwable exception) {
            return Response.serverError().entity(exception.getLocalizedMessage()).build();
        }
    }

    /**
     * Sets only the active flag from the request and leaves every other setting as it is, under
     * the same login, existence and ownership checks as PUT.
     */
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("activeStatus")
    public Response activate(EditShareLinkRequest config, @Context HttpServletRequest request) {
        try {
            JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
            if (!jiraAuthenticationContext.isLoggedInUser()) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }

            TokenManager tokenManager = new TokenManager(activeObjects);
            DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
            FilterShareManager filterShareManager = new FilterShareManager(activeObjects, tokenManager, displayFieldManager);

            FilterShare filterShare = filterShareManager.findFilterShareById(config.getId());
            if (filterShare == null) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-filter-not-found", String.valueOf(config.getId())));
            }

            ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

            if (!filterShare.getToken().getUserKey().equals(user.getKey()) &&
                    !ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user)) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }

            filterShare.setActive(config.getActive());

            filterShare.save();

            // Log history
            I18nHelper i18nHelper = ComponentAccessor.getI18nHelperFactory().getInstance(jiraAuthenticationContext.getLocale());
            // The summary is built from the saved share, so it reflects the active state just
            // stored.
            shareHistoryManager.addFilterChanged(
                    filterShare.getFilterId(),
                    filterShare.getID(),
                    shareHistoryLogItemFormatter.getShareSummaryForActiveStatus(i18nHelper, filterShare),
                    user
            );

            return Response.ok().build();
        } catch (Throwable exception) {
            return Response.serverError().entity(exception.getLocalizedMessage()).build();
        }
    }
}
