/*
 * Serves a GET endpoint that returns the default issue and mail templates as one JSON object, read
 * through a SettingProvider that the service builds itself. Anonymous callers get 403 with a
 * localized message, and a read failure becomes a 500 carrying the exception's message.
 */
package misaza.plugins.shareYourJira.rest;

import misaza.plugins.shareYourJira.setting.SettingProvider;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.gson.JsonObject;

import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/defaultTemplates")
public class DefaultTemplateService {

    private final I18nResolver i18nResolver;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final SettingProvider settingProvider;


    public DefaultTemplateService(I18nResolver i18nResolver, JiraAuthenticationContext jiraAuthenticationContext, PluginAccessor pluginAccessor)  {
        this.i18nResolver = i18nResolver;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.settingProvider = new SettingProvider();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response get()  {

        // Login is checked before any template is read, so an anonymous call never touches the
        // SettingProvider.
        ApplicationUser loggedInUser = jiraAuthenticationContext.getLoggedInUser();
        if (loggedInUser == null) {
            return Response.status(Response.Status.FORBIDDEN).entity(i18nResolver.getText("epic-sum-up-login-required")).build();
        }

        try {
            // Both reads share one try block, so if either throws IOException no partial object is
            // returned; on success the body has the keys defaultIssueTemplate and
            // defaultMailTemplate, serialized by Gson.
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("defaultIssueTemplate", this.getDefaultIssueTemplate());
            jsonObject.addProperty("defaultMailTemplate", this.getDefaultMailTemplate());

            return Response.ok(jsonObject.toString()).build();
        } catch (IOException exception) {
            return Response.serverError().entity(exception.getLocalizedMessage()).build();
        }
    }

    private String getDefaultIssueTemplate() throws IOException {
       return this.settingProvider.getDefaultIssueTemplate();
    }

    private String getDefaultMailTemplate() throws IOException {
       return this.settingProvider.getDefaultEmailTemplate();
    }
}
