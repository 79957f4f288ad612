/*
 * A servlet that renders the HTML settings page for one project. It checks, in order, the plugin
 * licence, the projectId parameter, that the project exists, that a user is logged in, and that
 * this user is project admin. It then renders the settings template with the project, all project
 * roles and a plugin-enabled flag. Any Throwable on the way is caught and rendered through the
 * error template instead, using the same Velocity context.
 */
package misaza.plugins.shareYourJira.setting;

import misaza.plugins.common.ErrorDetailProvider;
import misaza.plugins.common.ExceptionWithoutTechnicalInformation;
import misaza.plugins.common.PluginLicenseValidator;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProjectSettingsServlet extends HttpServlet {

	private final TemplateRenderer templateRenderer;
	private final I18nResolver i18nResolver;
	private final PluginLicenseManager pluginLicenseManager;
	/**
	 * Looked up through ComponentAccessor in the constructor rather than passed in like the other
	 * collaborators.
	 */
	private final ProjectRoleManager projectRoleManager;
	private final UserManager userManager;
	
	public ProjectSettingsServlet(
				TemplateRenderer templateRenderer,
				I18nResolver i18nResolver,
				PluginLicenseManager pluginLicenseManager,
				UserManager userManager
				) {
		
    	this.templateRenderer = templateRenderer;
    	this.i18nResolver = i18nResolver;
    	this.pluginLicenseManager = pluginLicenseManager;
    	this.userManager = userManager;
    	this.projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
    }
	
	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		// Built before the try block so the error branch can reuse the default Velocity parameters
		// when it renders the error page.
		final Map<String, Object> context = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		
		try {
			
			// The licence is checked before any request parameter is read, so an unlicensed
			// instance shows the licence message whatever the input.
			PluginLicenseValidator pluginLicenseValidator = new PluginLicenseValidator(pluginLicenseManager);
			if(!pluginLicenseValidator.hasValidLicense()) {
				throw new ExceptionWithoutTechnicalInformation(pluginLicenseValidator.getLocalizedErrorMessage(request.getLocale()));
			}
			
			String projectId = request.getParameter("projectId");
	        if(projectId==null || projectId.equals("")) {
	        	throw new ExceptionWithoutTechnicalInformation(i18nResolver.getText("rest.common.missing.required.param", "projectId"));
	        }
	        
	        // A non-numeric projectId makes parseLong throw, which ends in the error template
	        // rather than a servlet error.
	        Project project = ComponentAccessor.getProjectManager().getProjectObj(Long.parseLong(projectId));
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

			context.put("project", project);
			// Passes every project role defined in Jira to the template, for the role selection
			// stored as shareAllowedProjectRoleIds.
			context.put("allProjectRoles", this.projectRoleManager.getProjectRoles());
			// Tells the template whether the plugin with this key is enabled; the value is read
			// again on each request.
			context.put("jetiIsEnabled", ComponentAccessor.getPluginAccessor().isPluginEnabled("com.metainf.jira.plugin.emailissue"));
			templateRenderer.render("templates/setting/projectSettingsDocument.vm", context, response.getWriter());
		}
		catch (Throwable exception) {
			// ErrorDetailProvider receives both the exception and the request, and the raw
			// exception is also put in the context for the error template.
			context.put("errorDetailProvider", new ErrorDetailProvider(exception, request));
			context.put("exception", exception);
			templateRenderer.render("templates/errorDocument.vm", context, response.getWriter());
		}
	}
}
