/*
 * REST resource at /shareTemplate that reads, creates and deletes share templates for the
 * logged-in user. Each handler builds a fresh DisplayFieldManager and ShareTemplateManager over
 * the injected ActiveObjects, and those managers do the persistence. Every handler catches any
 * Throwable and returns a 500 whose body is the exception's localized message, so localized
 * validation errors reach the client as text. Callers who are not logged in get 401. GET and POST
 * check the plugin license before checking the login.
 */
package misaza.plugins.shareYourJira.shareTemplate;

import misaza.plugins.common.ExceptionWithoutTechnicalInformation;
import misaza.plugins.common.PluginLicenseValidator;
import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;
import misaza.plugins.shareYourJira.sharedContainer.ShareTemplate;
import misaza.plugins.shareYourJira.sharedContainer.ShareTemplateManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/shareTemplate")
public class ShareTemplateRestService {
	private final ActiveObjects activeObjects;
	private final I18nResolver i18nResolver;
	private final PluginLicenseManager pluginLicenseManager;

	public ShareTemplateRestService(ActiveObjects activeObjects, I18nResolver i18nResolver, PluginLicenseManager pluginLicenseManager) {
		this.activeObjects = activeObjects;
        this.i18nResolver = i18nResolver;
        this.pluginLicenseManager = pluginLicenseManager;
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	public Response get(@Context HttpServletRequest request) {
		try {
			// A missing or non-numeric parameter makes parseInt throw NumberFormatException, which
			// the catch below turns into a 500. For example, shareTemplateId=abc gives a 500 with
			// the parse message. Ids of 0 or below get the localized missing-parameter text.
			int shareTemplateId = Integer.parseInt(request.getParameter("shareTemplateId"));

			if(shareTemplateId <= 0) {
                throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("rest.common.missing.required.param", "shareTemplateId"));
            }

			// The license is checked before authentication, so an unlicensed instance reports the
			// license error even to anonymous callers.
			PluginLicenseValidator pluginLicenseValidator = new PluginLicenseValidator(pluginLicenseManager);
			if (!pluginLicenseValidator.hasValidLicense()) {
				throw new ExceptionWithoutTechnicalInformation(pluginLicenseValidator.getLocalizedErrorMessage(request.getLocale()));
			}

			JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();

			if(!jiraAuthenticationContext.isLoggedInUser()) {
				return Response.status(Response.Status.UNAUTHORIZED).build();
			}

			DisplayFieldManager displayFieldManager = new DisplayFieldManager(this.activeObjects);
			ShareTemplateManager shareTemplateManager = new ShareTemplateManager(this.activeObjects, displayFieldManager);

			ShareTemplateResponse response = shareTemplateManager.createGetResponse(shareTemplateId);

			return Response.ok(response).build();
		} catch (Throwable exception) {
			return Response.serverError().entity(exception.getLocalizedMessage()).build();
		}
	}

	@POST
	@Produces({MediaType.APPLICATION_JSON})
	public Response post(ShareTemplateRequest config, @Context HttpServletRequest request) {
		try {
			PluginLicenseValidator pluginLicenseValidator = new PluginLicenseValidator(pluginLicenseManager);
			if (!pluginLicenseValidator.hasValidLicense()) {
				throw new ExceptionWithoutTechnicalInformation(pluginLicenseValidator.getLocalizedErrorMessage(request.getLocale()));
			}

			JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();

			if(!jiraAuthenticationContext.isLoggedInUser()) {
				return Response.status(Response.Status.UNAUTHORIZED).build();
			}

			ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

			DisplayFieldManager displayFieldManager = new DisplayFieldManager(this.activeObjects);
			ShareTemplateManager shareTemplateManager = new ShareTemplateManager(this.activeObjects, displayFieldManager);

			ShareTemplate shareTemplate =
					shareTemplateManager.createShareTemplate(user, config.getName(), config.getDisplayingFields());

			ShareTemplateResponse response = shareTemplateManager.createPostResponse(shareTemplate);

			return Response.ok(response).build();
		} catch (Throwable exception) {
			return Response.serverError().entity(exception.getLocalizedMessage()).build();
		}
	}

	@DELETE
	@Produces({MediaType.APPLICATION_JSON})
	public Response delete(@Context HttpServletRequest request) {
		try {
			// As in GET, a missing or non-numeric id ends in a 500 through the catch block. There
			// is no positivity check here; an unknown id is reported as not found below.
			int shareTemplateId = Integer.parseInt(request.getParameter("shareTemplateId"));

			JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();

			if(!jiraAuthenticationContext.isLoggedInUser()) {
				return Response.status(Response.Status.UNAUTHORIZED).build();
			}

			DisplayFieldManager displayFieldManager = new DisplayFieldManager(this.activeObjects);
			ShareTemplateManager shareTemplateManager = new ShareTemplateManager(this.activeObjects, displayFieldManager);

			// A null result means no template has this id. It is turned into a localized not-found
			// message, which is returned as a 500.
			ShareTemplate shareTemplate = shareTemplateManager.findShareTemplateById(shareTemplateId);

			if(shareTemplate == null) {
				throw new ExceptionWithoutTechnicalInformation(
						i18nResolver.getText("misaza-syj-template-not-found", String.valueOf(shareTemplateId)));
			}

			// Only the owner may delete. A stored user key that differs from the current user's
			// key yields 401 and leaves the template untouched.
			if(!shareTemplate.getUserKey().equals(jiraAuthenticationContext.getLoggedInUser().getKey())) {
				return Response.status(Response.Status.UNAUTHORIZED).build();
			}

			shareTemplateManager.deleteShareTemplate(shareTemplate);

			return Response.ok().build();
		} catch (Throwable exception) {
			return Response.serverError().entity(exception.getLocalizedMessage()).build();
		}
	}
}
