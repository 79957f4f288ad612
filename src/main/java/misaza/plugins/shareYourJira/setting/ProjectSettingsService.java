/*
 * A JAX-RS resource at /projectSettings that reads and writes one project's settings as JSON. Both
 * handlers check, in order, that a project id is present, that the project exists, that a user is
 * logged in, and that this user is admin of the project, before any storage access. Each failure
 * throws ExceptionWithoutTechnicalInformation, which the catch block turns into a 500 response
 * whose body is the localized message. GET returns 404 when no settings row exists; PUT creates
 * the row or merges into it, then returns the stored state.
 */
package misaza.plugins.shareYourJira.setting;

import misaza.plugins.common.ExceptionWithoutTechnicalInformation;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/projectSettings")
public class ProjectSettingsService {

	private final I18nResolver i18nResolver;
	private final UserManager userManager;
	private final ActiveObjects activeObjects;
	/**
	 * Built in the constructor around the same ActiveObjects handle; GET uses it.
	 */
	private final ProjectSettingsManager projectSettingsManager;
	
	public ProjectSettingsService(I18nResolver i18nResolver, UserManager userManager, ActiveObjects activeObjects) {
		this.i18nResolver = i18nResolver;
		this.userManager = userManager;
		this.activeObjects = activeObjects;
		this.projectSettingsManager = new ProjectSettingsManager(activeObjects);
	}
	
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
    public Response get(@Context HttpServletRequest request) {
		try {		
			String projectId = request.getParameter("projectId");
	        if(projectId==null || projectId.equals("")) {
	        	throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("rest.common.missing.required.param", "projectId"));
	        }
	        
	        // Long.parseLong throws NumberFormatException on non-numeric input such as "abc". The
	        // catch block turns that into a 500 response carrying the exception's message.
	        Project project = ComponentAccessor.getProjectManager().getProjectObj(Long.parseLong(projectId));
	        if(project == null) {
	        	throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("project.not.found.page.title"));
	        }
	        
	    	UserProfile userProfile = userManager.getRemoteUser(request);
			if(userProfile == null || userProfile.getUserKey() == null) {
				throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("issue.operations.error.401"));
			}

			// The SAL user key is resolved to a Jira ApplicationUser because the admin check takes
			// that type.
			ApplicationUser user = ComponentAccessor.getUserManager().getUserByKey(userProfile.getUserKey().getStringValue());
			ProjectPermissionManager projectPermissionManager = new ProjectPermissionManager();
			if(!projectPermissionManager.isUserAdminInProject(user, project)) {
				throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-no-project-admin"));
			}
			
	        // A missing row is reported as 404 rather than as an error, so the client can tell
	        // "not configured" from a failure.
	        ProjectSetting projectSettings = this.projectSettingsManager.findSetting(Long.parseLong(projectId));
	        
	        if(projectSettings == null) {
	        	return Response.status(HttpServletResponse.SC_NOT_FOUND).build();
	        }

	        ProjectSettingsModel projectSettingsModel = new ProjectSettingsModel(projectSettings);
			// Only @Expose fields are written, so passwordHash is left out. Dates are written in
			// yyyy-MM-dd form, and any time of day is dropped from the text.
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setDateFormat("yyyy-MM-dd").create();
			return Response.ok(gson.toJson(projectSettingsModel)).build();
		}
		catch (Throwable exception) {
			// Catches Throwable, so even errors that are not exceptions become a 500 response with
			// their localized message.
			return Response.serverError().entity(exception.getLocalizedMessage()).build();
		}
	}
	
	
	@PUT
	@Produces({ MediaType.APPLICATION_JSON })
    public Response put(ProjectSettingsModel newProjectSettings, @Context HttpServletRequest request) {
		
		try {
			// A project id that is absent or 0 counts as missing.
			if(newProjectSettings.getProjectId() == null || newProjectSettings.getProjectId() == 0) {
				throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("rest.common.missing.required.param", "projectId"));
	        }

			Project project = ComponentAccessor.getProjectManager().getProjectObj(newProjectSettings.getProjectId());
	        if(project == null) {
	        	throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("project.not.found.page.title"));
	        }
			
			UserProfile userProfile = userManager.getRemoteUser(request);
			if(userProfile == null || userProfile.getUserKey() == null) {
				throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("issue.operations.error.401"));
			}

			ApplicationUser user = ComponentAccessor.getUserManager().getUserByKey(userProfile.getUserKey().getStringValue());
			ProjectPermissionManager projectPermissionManager = new ProjectPermissionManager();
			if(!projectPermissionManager.isUserAdminInProject(user, project)) {
				throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("misaza-sjy-no-project-admin"));
			}
			
			// A new local manager that hides the field; both wrap the same ActiveObjects handle.
			final ProjectSettingsManager projectSettingsManager = new ProjectSettingsManager(activeObjects);
			ProjectSetting currentProjectSetting = projectSettingsManager.findSetting(newProjectSettings.getProjectId());
			if(currentProjectSetting == null) {
				// The create path also runs the non-null merge inside createProjectSetting and
				// saves there.
				currentProjectSetting = projectSettingsManager.createProjectSetting(project, newProjectSettings);
			}
			else {
				currentProjectSetting = projectSettingsManager.setConfigurationValues(newProjectSettings, currentProjectSetting);

				// Needed because setConfigurationValues only changes the entity in memory.
				currentProjectSetting.save();
			}

			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setDateFormat("yyyy-MM-dd").create();
			// The response is built from the saved entity, not the request, so it shows the merged
			// result, including values the request left null.
			return Response.ok(gson.toJson(new ProjectSettingsModel(currentProjectSetting))).build();
		}
		catch (Exception exception) {
			return Response.serverError().entity(exception.getLocalizedMessage()).build();
		}
	}
}
