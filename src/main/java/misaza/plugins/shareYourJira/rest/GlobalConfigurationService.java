/*
 * Exposes the single global configuration row over REST: PUT stores fields from the request body
 * and GET returns the stored row, both serialized with Gson through GlobalSettingsModel. Each call
 * builds a new GlobalSettingManager on the shared ActiveObjects handle, while the authentication
 * context and global permission manager are fetched once from ComponentAccessor in the
 * constructor. PUT requires Jira system administrator permission, while GET only requires a
 * logged-in user.
 */
package misaza.plugins.shareYourJira.rest;

import misaza.plugins.shareYourJira.setting.GlobalSetting;
import misaza.plugins.shareYourJira.setting.GlobalSettingManager;
import misaza.plugins.shareYourJira.setting.GlobalSettingsModel;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.Gson;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/globalConfiguration")
public class GlobalConfigurationService {
    private ActiveObjects activeObjects;
    private final I18nResolver i18nResolver;
    private JiraAuthenticationContext jiraAuthenticationContext;
    private GlobalPermissionManager globalPermissionManager;
    public GlobalConfigurationService(ActiveObjects activeObjects, I18nResolver i18nResolver) {
        this.activeObjects = activeObjects;
        this.i18nResolver = i18nResolver;
        jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
        globalPermissionManager = ComponentAccessor.getComponent(GlobalPermissionManager.class);
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response put(GlobalSettingsModel globalSettings , @Context HttpServletRequest request)
    {
        ApplicationUser loggedInUser = jiraAuthenticationContext.getLoggedInUser();
        // Only a true SYSTEM_ADMIN check lets the update run; otherwise the caller gets 403 and
        // nothing is written.
        boolean hasPermission = globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, loggedInUser);
        if (!hasPermission) {
            return Response.status(Response.Status.FORBIDDEN).entity(i18nResolver.getText("misaza-sjy-no-permission")).build();
        }

        GlobalSettingManager globalSettingsManager = new GlobalSettingManager(activeObjects);
        // With no row found, a new one is created from the request; with a row found, only the
        // request's non-null fields overwrite it and save() persists them, so omitted fields keep
        // their stored values.
        GlobalSetting existingSettings = globalSettingsManager.findSetting();
        if (existingSettings == null) {
            existingSettings = globalSettingsManager.createGlobalSetting(globalSettings);
        } else {
            existingSettings = globalSettingsManager.setConfigurationValues(globalSettings, existingSettings);
            existingSettings.save();
        }

        Gson gson = new Gson();
        // The reply is the stored entity copied into a model, not the request body, so the client
        // sees the merged result.
        return Response.ok(gson.toJson(new GlobalSettingsModel(existingSettings))).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get()  {
        ApplicationUser loggedInUser = jiraAuthenticationContext.getLoggedInUser();
        if (loggedInUser == null) {
            return Response.status(Response.Status.FORBIDDEN).entity(i18nResolver.getText("epic-sum-up-login-required")).build();
        }
        GlobalSettingManager globalSettingManager = new GlobalSettingManager(activeObjects);
        GlobalSetting globalSetting = globalSettingManager.findSetting();

        // A missing row is reported as a 500 with the plain text "no settings".
        if (globalSetting == null) {
            return Response.serverError().entity("no settings").build();
        }

        Gson gson = new Gson();
        return Response.ok(gson.toJson(new GlobalSettingsModel(globalSetting))).build();
    }
}
