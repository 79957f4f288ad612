/*
 * Exposes a JSON REST resource at /issueShareLink for listing, creating, editing, deleting and
 * toggling the public share links of Jira issues. Each handler builds its own TokenManager,
 * DisplayFieldManager and IssueShareManager over the shared ActiveObjects, checks that a user is
 * logged in, and the create and list handlers also check the plugin licence first. Edit, delete
 * and toggle let only the user whose key is on the share's token, or a system admin, change a
 * share. Every change is then written to the share history. Any Throwable is turned into a 500
 * response whose body is the exception's localized message.
 */
package misaza.plugins.shareYourJira.issue;

import misaza.plugins.common.AOConverter;
import misaza.plugins.common.ExceptionWithoutTechnicalInformation;
import misaza.plugins.common.PluginLicenseValidator;
import misaza.plugins.shareYourJira.UrlBuilder;
import misaza.plugins.shareYourJira.common.EventManager;
import misaza.plugins.shareYourJira.common.PasswordHashConverter;
import misaza.plugins.shareYourJira.history.ShareHistoryItem;
import misaza.plugins.shareYourJira.history.ShareHistoryLogItemFormatter;
import misaza.plugins.shareYourJira.history.ShareHistoryManager;
import misaza.plugins.shareYourJira.setting.GlobalSettingManager;
import misaza.plugins.shareYourJira.setting.ProjectPermissionManager;
import misaza.plugins.shareYourJira.setting.ProjectSetting;
import misaza.plugins.shareYourJira.setting.ProjectSettingsManager;
import misaza.plugins.shareYourJira.setting.SettingProvider;
import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;
import misaza.plugins.shareYourJira.sharedContainer.IssueShare;
import misaza.plugins.shareYourJira.sharedContainer.IssueShareManager;
import misaza.plugins.shareYourJira.sharedContainer.TokenManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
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
import javax.ws.rs.core.Response.Status;

@Path("/issueShareLink")
public class ShareLinkRestService {
	/**
	 * Persistence handle passed to every manager this class builds, both in the constructor and
	 * per request.
	 */
	private final ActiveObjects activeObjects;
	private final I18nResolver i18nResolver;
	private final PluginLicenseManager pluginLicenseManager;
	private final DateTimeFormatterFactory dateTimeFormatterFactory;
	/**
	 * Reads call counts, creation dates and creators for GET, and receives one history entry after
	 * each create, edit, toggle or delete.
	 */
	private final ShareHistoryManager shareHistoryManager;
	private final ShareHistoryLogItemFormatter shareHistoryLogItemFormatter;
	private final UrlBuilder urlBuilder;
	private final TemplateRenderer templateRenderer;
	private final ProjectSettingsManager projectSettingsManager;
	private final GlobalSettingManager globalSettingManager;	
	private final SettingProvider settingProvider;
	/**
	 * Taken from ComponentAccessor rather than injected; GET uses it to require Browse Projects on
	 * the issue.
	 */
	private final PermissionManager permissionManager;
	
	/**
	 * Only five collaborators are injected; the history, project-setting and global-setting
	 * managers are built here on the same ActiveObjects instance, so they share its storage with
	 * the per-request managers.
	 */
	public ShareLinkRestService(ActiveObjects activeObjects, 
			I18nResolver i18nResolver,
			PluginLicenseManager pluginLicenseManager,
			DateTimeFormatterFactory dateTimeFormatterFactory,
			TemplateRenderer templateRenderer) {
		this.activeObjects = activeObjects;
		this.i18nResolver = i18nResolver;
		this.pluginLicenseManager = pluginLicenseManager;
		this.dateTimeFormatterFactory = dateTimeFormatterFactory;
		shareHistoryManager = new ShareHistoryManager(activeObjects);
		shareHistoryLogItemFormatter = new ShareHistoryLogItemFormatter();
		urlBuilder = new UrlBuilder();
		this.templateRenderer = templateRenderer;
		projectSettingsManager = new ProjectSettingsManager(activeObjects);
		globalSettingManager = new GlobalSettingManager(activeObjects);
		settingProvider = new SettingProvider();
		permissionManager = ComponentAccessor.getPermissionManager();
	}
		
	/**
	 * Returns a JSON array with one entry per share of the issue. The checks run in this order:
	 * issueId present, licence valid, user logged in, issue exists, Browse permission. The first
	 * failure ends the request, and only the login check yields 401 instead of 500.
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response get(@Context HttpServletRequest request) throws Exception {
		
		try {
			String issueId = request.getParameter("issueId");

			// A missing query parameter is rejected before anything else, so even anonymous
			// callers see this message rather than 401.
			if (issueId == null) {
				throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("rest.common.missing.required.param", "issueId"));
			}
			
			PluginLicenseValidator pluginLicenseValidator = new PluginLicenseValidator(pluginLicenseManager);
			if (!pluginLicenseValidator.hasValidLicense()) {
				throw new ExceptionWithoutTechnicalInformation(pluginLicenseValidator.getLocalizedErrorMessage(request.getLocale()));
			}
			
			JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
			if (!jiraAuthenticationContext.isLoggedInUser()) {
				// Returned directly rather than thrown, so the catch block does not turn it into a
				// 500.
				return Response.status(Status.UNAUTHORIZED).build();			
			}
			
			// A non-numeric issueId makes parseLong throw NumberFormatException, which the catch
			// below returns as a 500 with the parser's message.
			Issue issue = ComponentAccessor.getIssueManager().getIssueObject(Long.parseLong(issueId));

			if (issue == null) {
				throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-issue-not-found", issueId));
			}
			
			// Reuses the generic no-valid-link text, so a caller without Browse permission gets
			// the same message as for other link errors and learns nothing more about the issue.
			if (!permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, jiraAuthenticationContext.getLoggedInUser())) {
				throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-error-no-valid-link"));
			}
			
			TokenManager tokenManager = new TokenManager(activeObjects);
			DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
			IssueShareManager issueShareManager = new IssueShareManager(activeObjects, tokenManager, displayFieldManager);
			List<IssueShare> shareList = issueShareManager.getAllIssueShareForIssue(issue);
			// Created per request, so the non-thread-safe SimpleDateFormat is never shared.
			// Valid-period bounds are sent as zero-padded year-month-day strings, and a missing
			// bound becomes JSON null.
			SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd");

			
			Gson gson = new Gson();
			JsonArray jsonResult = new JsonArray();
			shareList.forEach(share -> {
				JsonObject configuration = new JsonObject();
				configuration.addProperty("id", share.getID());
				configuration.addProperty("active", share.isActive());
				configuration.addProperty("validPeriodFrom", share.getValidPeriodFrom() != null ? dateFormat.format(share.getValidPeriodFrom()) : null);
				configuration.addProperty("validPeriodTo", share.getValidPeriodTo() != null ? dateFormat.format(share.getValidPeriodTo()) : null);
				// Only whether a password is set is exposed: true when the stored hash is non-null
				// and non-empty. The hash itself never leaves the server.
				configuration.addProperty("hasPassword", (share.getPasswordHash() != null && !share.getPasswordHash().equals("")));
				configuration.addProperty("ipsLock", share.getIPsLock());
                configuration.addProperty("onlyLoggedInUser", share.getOnlyLoggedInUser());

                JsonArray commentVisibility = new JsonArray();
				// Visibility is stored as one semicolon-separated string. For example "a;b"
				// becomes ["a","b"], and null or empty gives an empty array. split drops trailing
				// empty pieces, but an inner empty piece such as in "a;;b" still yields "".
				if (share.getCommentVisibilityString() != null && share.getCommentVisibilityString().length() > 0) {
					String[] fields = share.getCommentVisibilityString().split(";");

					for (String field : fields) {
						commentVisibility.add(new JsonPrimitive(field));
					}
				}

				JsonArray attachmentVisibility = new JsonArray();
				if (share.getAttachmentVisibilityString() != null && share.getAttachmentVisibilityString().length() > 0) {
					String[] fields = share.getAttachmentVisibilityString().split(";");

					for (String field : fields) {
						attachmentVisibility.add(new JsonPrimitive(field));
					}
				}

				// Display fields come from their own manager per share rather than from a string
				// column, so they are not split here.
				JsonArray displayingFields = new JsonArray();
				for (String field : displayFieldManager.getListOfDisplayFieldIds(share)) {
					displayingFields.add(new JsonPrimitive(field));
				}

				configuration.add("commentVisibility", commentVisibility);
				configuration.add("attachmentVisibility", attachmentVisibility);
				configuration.add("displayingFields", displayingFields);

				// The outer entry repeats id and active status next to the nested configuration,
				// and adds data that only history or token lookups can supply.
				JsonObject entry = new JsonObject();
				entry.addProperty("id", share.getID());
				entry.addProperty("isActive", share.isActive());
				// Counts history records for this share id of type ISSUE, so the number reflects
				// whatever the history manager logged as calls.
				entry.addProperty("callCount", shareHistoryManager.getCountCallsByShareId(share.getID(), ShareHistoryItem.SharedItemType.ISSUE));
				entry.addProperty("token", share.getToken().getToken());
				entry.addProperty("shareLinkUrl", urlBuilder.buildUrl(share));
				entry.addProperty("createdDate", shareHistoryManager.getCreatedDateByShareId(share.getID(), ShareHistoryItem.SharedItemType.ISSUE).toString());

				// The creator is resolved from the history record. When no ApplicationUser comes
				// back, only the display name stored in history is sent, with no key, name or
				// avatar.
				ApplicationUser user = shareHistoryManager.getShareCreatorByShareId(share.getID(), ShareHistoryItem.SharedItemType.ISSUE);
				JsonObject userJson = new JsonObject();
				
				if (user != null) {
					JsonObject avatarUrls = new JsonObject();
					// The avatar URL is computed as seen by the current viewer, at the small size,
					// and is sent under the "16x16" key.
					avatarUrls.addProperty("16x16", ComponentAccessor.getAvatarService().getAvatarURL(jiraAuthenticationContext.getLoggedInUser(), user, Avatar.Size.SMALL).toString());
					
					userJson.add("avatarUrls", avatarUrls);
					userJson.addProperty("displayName", user.getDisplayName());
					userJson.addProperty("key", user.getKey());
					userJson.addProperty("name", user.getName());
				}
				else {
					userJson.addProperty("displayName", shareHistoryManager.getShareCreatorDisplayNameByShareId(share.getID(), ShareHistoryItem.SharedItemType.ISSUE));
				}
				entry.add("creator", userJson);

				entry.add("configuration", configuration);
				jsonResult.add(entry);
			});

			
			return Response.ok(gson.toJson(jsonResult)).build();
						
		} catch (Throwable exception) {
			// Catching Throwable means errors such as NumberFormatException or
			// NullPointerException also reach the client as a 500 with their localized message as
			// the body.
			return Response.serverError().entity(exception.getLocalizedMessage()).build();
		}

	}
	
	/**
	 * Creates a share for config.getIssueId(). The order is licence, login, issue existence, then
	 * project-role permission; after that the share is created, history is logged, the event is
	 * fired and the id and URL are returned. A null request body fails at the issue lookup and
	 * ends as a 500.
	 */
	@POST
	@Produces({ MediaType.APPLICATION_JSON })
	public Response post(CreateShareLinkRequest config, @Context HttpServletRequest request) {
		
		try {
			
			PluginLicenseValidator pluginLicenseValidator = new PluginLicenseValidator(pluginLicenseManager);
			if (!pluginLicenseValidator.hasValidLicense()) {
				throw new ExceptionWithoutTechnicalInformation(pluginLicenseValidator.getLocalizedErrorMessage(request.getLocale()));
			}
			
			JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
			if (!jiraAuthenticationContext.isLoggedInUser()) {
				return Response.status(Status.UNAUTHORIZED).build();			
			}
			
			Issue issue = ComponentAccessor.getIssueManager().getIssueObject(config.getIssueId());

			if (issue == null) {
				throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-issue-not-found", String.valueOf(config.getIssueId())));
			}
			
			ApplicationUser user = jiraAuthenticationContext.getUser();
            // Allowed roles are per project: the project's stored setting is looked up, its JSON
            // list of role ids is parsed, and the user must hold one of those roles in the issue's
            // project.
            ProjectSetting projectSettings = projectSettingsManager.findSetting(issue.getProjectId());
            ProjectPermissionManager projectPermissionManager = new ProjectPermissionManager();
			if (!projectPermissionManager.isUserInProjectRole(user, issue.getProjectObject(), 
                    ProjectSettingsManager.getShareAllowedProjectRoleIdsFromJson(projectSettings))) {
				throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-error-no-valid-link"));
			}

			TokenManager tokenManager = new TokenManager(activeObjects);
			DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
			IssueShareManager issueShareManager = new IssueShareManager(activeObjects, tokenManager, displayFieldManager);
			// The share is created before the history write so that its generated ID can be
			// recorded.
			IssueShare issueShare = issueShareManager.createIssueShare(user, issue, config);

			I18nHelper i18nHelper = ComponentAccessor.getI18nHelperFactory().getInstance(user);
			// The history summary is built from the request and formatted with an I18nHelper for
			// the acting user, so the log text uses that user's language.
			shareHistoryManager.addIssueCreated(issue.getId(), 
					issueShare.getID(), 
					shareHistoryLogItemFormatter.getShareSummaryForIssue(i18nHelper, i18nResolver, dateTimeFormatterFactory, config),
					user);

			String shareLinkUrl = urlBuilder.buildUrl(issueShare);

			
			CreateShareLinkResponse response = new CreateShareLinkResponse();
			globalSettingManager.findSetting();
			
			
			EventManager eventManager = new EventManager();
			// Fired after the share and its history entry exist, so listeners see a completed
			// share.
			eventManager.fireIssueEvent(EventManager.EVENT_TYPE_ISSUE_PUBLIC_SHARED, issue, user);
			
			// The response carries the new share id and its public URL, which the client needs for
			// later edit, toggle or delete calls.
			response.setId(issueShare.getID());
		    response.setIssueShareUrl(shareLinkUrl);
		    return Response.ok(response).build();
		    
		} catch (Throwable exception) {
			return Response.serverError().entity(exception.getLocalizedMessage()).build();
		}

		
	}

	/**
	 * Replaces a share's settings. The share must exist, and only the token's owner (user key
	 * equal) or a system admin may edit it; anyone else gets 401. No licence check is made here.
	 */
	@PUT
	@Produces({ MediaType.APPLICATION_JSON })
	public Response put(EditShareLinkRequest config, @Context HttpServletRequest request) {
		
		try {
			JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
			if (!jiraAuthenticationContext.isLoggedInUser()) {
				return Response.status(Status.UNAUTHORIZED).build();			
			}
			
			TokenManager tokenManager = new TokenManager(activeObjects);
			DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
			IssueShareManager issueShareManager = new IssueShareManager(activeObjects, tokenManager, displayFieldManager);
			IssueShare issueShare = issueShareManager.findIssueShareById(config.getId());

			if (issueShare == null) {
				throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-issue-not-found", String.valueOf(config.getId())));
			}

			ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
			if (!issueShare.getToken().getUserKey().equals(user.getKey()) &&
					!ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user)) {
				return Response.status(Status.UNAUTHORIZED).build();
			}

			// Display fields are replaced only when the request carries a list. The setters below
			// overwrite their columns with whatever the request holds, including null.
			if (config.getDisplayingFields() != null)
			{
				displayFieldManager.updateDisplayFields(issueShare, config.getDisplayingFields());
			}
			
			issueShare.setValidPeriodFrom(config.getValidPeriodFrom());
			issueShare.setValidPeriodTo(config.getValidPeriodTo());
			issueShare.setIPsLock(config.getIPsLock());
			issueShare.setNote(config.getNote());
			issueShare.setOnlyLoggedInUser(config.getOnlyLoggedInUser());
			// Lists are converted to the stored string form that GET later splits on semicolons.
			issueShare.setCommentVisibilityString(AOConverter.convertToString(config.getCommentVisibility()));
			issueShare.setAttachmentVisibilityString(AOConverter.convertToString(config.getAttachmentVisibility()));

            PasswordHashConverter passwordHashConverter = new PasswordHashConverter();
            Boolean hasPassword = config.getHasPassword();
            // There are three password cases. An explicit hasPassword=false clears the hash. A
            // password other than the sentinel "PASSWORD_PLACEHOLDER" is hashed and stored. A null
            // password or the sentinel keeps the current hash, so {hasPassword:true,
            // password:"PASSWORD_PLACEHOLDER"} leaves it unchanged.
            if (hasPassword != null && !hasPassword)
            {
                issueShare.setPasswordHash(null);
            }
            else if (config.getPassword() != null && !config.getPassword().equals("PASSWORD_PLACEHOLDER"))
            {
                issueShare.setPasswordHash(passwordHashConverter.hashPassword(config.getPassword().toCharArray()));
            }
			
			// The single save persists every setter above at once; the display fields were already
			// written through their own manager.
			issueShare.save();

			// This helper is built from the request locale, not from the user as in POST, so the
			// history text follows the current session's language.
			I18nHelper i18nHelper = ComponentAccessor.getI18nHelperFactory().getInstance(jiraAuthenticationContext.getLocale());
			shareHistoryManager.addIssueChanged(issueShare.getIssueId(), 
					issueShare.getID(), 
					shareHistoryLogItemFormatter.getShareSummaryForIssue(i18nHelper, i18nResolver, dateTimeFormatterFactory, config),
					jiraAuthenticationContext.getUser());
			
			// The issue is checked only after saving and logging, so when it is missing the caller
			// gets a 500 although the edit is already stored.
			Issue issue = ComponentAccessor.getIssueManager().getIssueObject(issueShare.getIssueId());
			if (issue == null) {
				throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-issue-not-found", String.valueOf(issueShare.getIssueId())));
			}
			
			
			// The create-response type is reused with only the URL set; its id stays unset.
			CreateShareLinkResponse response = new CreateShareLinkResponse();
		    response.setIssueShareUrl(urlBuilder.buildUrl(issueShare));
		    return Response.ok(response).build();
		    
		} catch (Throwable exception) {
			return Response.serverError().entity(exception.getLocalizedMessage()).build();
		}

		
	}

	/**
	 * Removes a share after the same existence and owner-or-system-admin check as edit, then
	 * records a deletion entry in the history.
	 */
	@DELETE
	@Produces({ MediaType.APPLICATION_JSON })
	public Response delete(DeleteShareLinkRequest config, @Context HttpServletRequest request) {
		
		try {
			JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
			if (!jiraAuthenticationContext.isLoggedInUser()) {
				return Response.status(Status.UNAUTHORIZED).build();			
			}
			
			TokenManager tokenManager = new TokenManager(activeObjects);
			DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
			IssueShareManager issueShareManager = new IssueShareManager(activeObjects, tokenManager, displayFieldManager);
			IssueShare issueShare = issueShareManager.findIssueShareById(config.getId());

			if (issueShare == null) {
				throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-issue-not-found", String.valueOf(config.getId())));
			}

			ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
			if (!issueShare.getToken().getUserKey().equals(user.getKey()) &&
					!ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user)) {
				return Response.status(Status.UNAUTHORIZED).build();
			}
			
			issueShareManager.deleteIssueShare(issueShare);
			// Logged after deletion, using the issue id and share id read from the share object
			// fetched before it was removed.
			shareHistoryManager.addIssueDeleted(issueShare.getIssueId(), issueShare.getID(), jiraAuthenticationContext.getUser());	
		    
		    // Success returns an empty 200 body.
		    return Response.ok().build();
		    
		} catch (Throwable exception) {
			return Response.serverError().entity(exception.getLocalizedMessage()).build();
		}
		
	}
	
	/**
	 * PUT on /issueShareLink/activeStatus only switches the active flag. It runs the same
	 * existence and ownership checks as edit, and the other fields in the body are ignored.
	 */
	@PUT
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("activeStatus")
	public Response activate(EditShareLinkRequest config, @Context HttpServletRequest request) {
		
		try {
			JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
			if (!jiraAuthenticationContext.isLoggedInUser()) {
				return Response.status(Status.UNAUTHORIZED).build();			
			}
			
			TokenManager tokenManager = new TokenManager(activeObjects);
			DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
			IssueShareManager issueShareManager = new IssueShareManager(activeObjects, tokenManager, displayFieldManager);
			IssueShare issueShare = issueShareManager.findIssueShareById(config.getId());

			if (issueShare == null) {
				throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-issue-not-found", String.valueOf(config.getId())));
			}

			ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
			if (!issueShare.getToken().getUserKey().equals(user.getKey()) &&
					!ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user)) {
				return Response.status(Status.UNAUTHORIZED).build();
			}
			
			// The share is saved before logging, so the summary below describes its new active
			// state.
			issueShare.setActive(config.getActive());
			issueShare.save();
	
			I18nHelper i18nHelper = ComponentAccessor.getI18nHelperFactory().getInstance(jiraAuthenticationContext.getLocale());
			// The summary is derived from the saved share, not from the request, so it records the
			// state actually stored.
			shareHistoryManager.addIssueChanged(issueShare.getIssueId(), 
					issueShare.getID(), 
					shareHistoryLogItemFormatter.getShareSummaryForActiveStatus(i18nHelper, issueShare),
					jiraAuthenticationContext.getUser());	
		    
		    return Response.ok().build();
		    
		} catch (Throwable exception) {
			return Response.serverError().entity(exception.getLocalizedMessage()).build();
		}
		
	}
	

}
