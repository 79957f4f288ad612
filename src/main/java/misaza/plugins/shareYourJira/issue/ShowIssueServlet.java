/*
 * Serves a shared Jira issue to viewers who reach it through a share link, resolving the share
 * from either a manual share id or an automatic per-issue share. A request passes through a fixed
 * order of checks (plugin license, required parameters, share lookup, sharing user and
 * permissions, share validity, token match) before any issue data is put into the Velocity
 * context. It then renders a password prompt or the issue document, and records each successful
 * view in the share history. Every failure raised inside the request handling is caught and shown
 * through a single error template for external users.
 */
package misaza.plugins.shareYourJira.issue;

import misaza.plugins.common.AOConverter;
import misaza.plugins.common.ErrorDetailProvider;
import misaza.plugins.common.ExceptionWithoutTechnicalInformation;
import misaza.plugins.common.FieldRenderer;
import misaza.plugins.common.PluginLicenseValidator;
import misaza.plugins.common.RequestDataProvider;
import misaza.plugins.shareYourJira.common.AttachmentManager;
import misaza.plugins.shareYourJira.common.CommentManager;
import misaza.plugins.shareYourJira.common.PasswordHashConverter;
import misaza.plugins.shareYourJira.common.ShowShareBaseValidator;
import misaza.plugins.shareYourJira.history.ShareHistoryManager;
import misaza.plugins.shareYourJira.setting.GlobalSetting;
import misaza.plugins.shareYourJira.setting.GlobalSettingManager;
import misaza.plugins.shareYourJira.setting.ProjectPermissionManager;
import misaza.plugins.shareYourJira.setting.ProjectSetting;
import misaza.plugins.shareYourJira.setting.ProjectSettingsManager;
import misaza.plugins.shareYourJira.setting.SettingProvider;
import misaza.plugins.shareYourJira.sharedContainer.AutomaticShareItem;
import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;
import misaza.plugins.shareYourJira.sharedContainer.IssueAutomaticShare;
import misaza.plugins.shareYourJira.sharedContainer.IssueAutomaticShareManager;
import misaza.plugins.shareYourJira.sharedContainer.IssueShare;
import misaza.plugins.shareYourJira.sharedContainer.IssueShareManager;
import misaza.plugins.shareYourJira.sharedContainer.ShareProperties;
import misaza.plugins.shareYourJira.sharedContainer.TokenManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET and POST are handled the same way; the managers are built once in the constructor and reused
 * by every request, while per-request data lives only in the local context map.
 */
public class ShowIssueServlet extends HttpServlet {
	private TemplateRenderer templateRenderer;
	private final ApplicationProperties applicationProperties;
	private final I18nResolver i18nResolver;
	private final PluginLicenseManager pluginLicenseManager;
	
	/**
	 * The same instance is handed to the issue share manager in the constructor and also used
	 * directly to list the fields a share displays.
	 */
	private final DisplayFieldManager displayFieldManager;
	private final FieldRenderer fieldRenderer;
	private final IssueShareManager issueShareManager;
	/**
	 * Backs every persistence manager here, and countCall builds a fresh share history manager
	 * from it on each counted view.
	 */
	private final ActiveObjects activeObjects;
	private final PermissionManager permissionManager;
	private final CommentManager commentManager;
	private final AttachmentManager attachmentManager;
	private final IssuePropertyService issuePropertyService;
	private final IssueAutomaticShareManager issueAutomaticShareManager;
	private final ProjectSettingsManager projectSettingsManager;
	private final GlobalSettingManager globalSettingsManager;
	/**
	 * Chooses the template variant and the custom template text from the project setting and the
	 * global setting.
	 */
	private final SettingProvider settingProvider;
	
	/**
	 * Only the injected services are stored as given; the managers are built from the
	 * ActiveObjects store or the i18n resolver, and the permission manager comes from
	 * ComponentAccessor.
	 */
	public ShowIssueServlet(
			TemplateRenderer templateRenderer,
			ActiveObjects activeObjects,
			ApplicationProperties applicationProperties,
			I18nResolver i18nResolver,
			PluginLicenseManager pluginLicenseManager,
			DateTimeFormatterFactory dateTimeFormatterFactory,
			IssuePropertyService issuePropertyService) 
	{
		this.templateRenderer = templateRenderer;
		this.applicationProperties = applicationProperties;
		this.i18nResolver = i18nResolver;
		this.pluginLicenseManager = pluginLicenseManager;
		this.displayFieldManager = new DisplayFieldManager(activeObjects);
		this.fieldRenderer = new FieldRenderer(this.i18nResolver, this.templateRenderer, dateTimeFormatterFactory);
		// Needed only to build the issue share manager, so it is not kept as a field.
		final TokenManager tokenManager = new TokenManager(activeObjects);
		this.issueShareManager = new IssueShareManager(activeObjects, tokenManager, this.displayFieldManager);
		this.activeObjects = activeObjects;
		this.permissionManager = ComponentAccessor.getPermissionManager();
		this.commentManager = new CommentManager(this.i18nResolver);
		this.attachmentManager = new AttachmentManager(this.i18nResolver);
		this.issuePropertyService = issuePropertyService;
		this.issueAutomaticShareManager = new IssueAutomaticShareManager(this.activeObjects);
		this.projectSettingsManager = new ProjectSettingsManager(this.activeObjects);
		this.globalSettingsManager = new GlobalSettingManager(this.activeObjects);
		this.settingProvider = new SettingProvider();
	}
	
    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    	// Delegating means parameters sent in a form body, such as an entered password, go through
    	// exactly the same checks as a GET.
    	doGet(request, response);
    }
    
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {    	
    	// Created before the try block so that the catch block can render the error template with
    	// the same default parameters.
    	final Map<String, Object> context = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
    	
    	try {
        	// Check valid license
        	PluginLicenseValidator pluginLicenseValidator = new PluginLicenseValidator(this.pluginLicenseManager);
        	// The license is checked before any parameter is read, and its message is localized to
        	// the request's locale.
        	if(pluginLicenseValidator.hasValidLicense() == false) {
        		throw new ExceptionWithoutTechnicalInformation(pluginLicenseValidator.getLocalizedErrorMessage(request.getLocale()));
        	}
        	
        	// Check required data is sent
        	if(request.getParameter("token") == null) {
        		throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("rest.common.missing.required.param", "token"));
        	}
	        // Either id or issueId is enough; when both are present, id wins because it is tested
	        // first below.
	        if(request.getParameter("id") == null && request.getParameter("issueId") == null) {
	    		throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("rest.common.missing.required.param", "id"));
	    	}

	        
	        String givenToken = request.getParameter("token");
	        IssueShare issueShare = null;
	        ApplicationUser userFromToken = null;
	        Issue issue = null;
	        // Sent to the templates as shareId; on the automatic path it becomes the automatic
	        // share's own ID.
	        int shareId = 0;
	        ProjectSetting projectSettings = null;
	
	        // Content to show was shared manually
	    	if(request.getParameter("id") != null) {	        	    		    	
		    	// A non-numeric value such as "abc" makes parseInt throw NumberFormatException,
		    	// which the catch block turns into the error page.
		    	shareId = Integer.parseInt(request.getParameter("id"));
		        // Find share
		        issueShare = this.issueShareManager.findIssueShareById(shareId);
		        if(issueShare == null) {
	        		throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("misaza-sjy-error-no-valid-link"));
	        	}
		        // Get user from share
		        userFromToken = ComponentAccessor.getUserManager().getUserByKey(issueShare.getToken().getUserKey());
		        if(userFromToken == null || userFromToken.isActive() == false) {
	        		throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("misaza-sjy-error-no-valid-link"));
		        }
		        // Get issue from share
		        issue = ComponentAccessor.getIssueManager().getIssueObject(issueShare.getIssueId());
		        if(issue == null) {
	        		throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("misaza-sjy-error-no-valid-link"));
		        }
		        
		        projectSettings = this.projectSettingsManager.findSetting(issue.getProjectId());
		        ProjectPermissionManager projectPermissionManager = new ProjectPermissionManager();
		        // The sharing user must still hold one of the project roles allowed to share, read
		        // from the project setting's JSON.
		        if(projectPermissionManager.isUserInProjectRole(
		        		userFromToken, 
		        		issue.getProjectObject(), 
		        		ProjectSettingsManager.getShareAllowedProjectRoleIdsFromJson(projectSettings)) == false) {
	        		throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("misaza-sjy-error-no-valid-link"));
		        }
		        
		        // Check permission of the user
		        if(this.permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, userFromToken) == false) {
	        		throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("misaza-sjy-error-no-valid-link"));
		        }
	    	}
	    	// Content was shared automatically
	    	else if (request.getParameter("issueId") != null) {
	    		// On this path userFromToken stays null, and that null is later passed on when
	    		// comments are filtered.
	    		Long issueId = Long.parseLong(request.getParameter("issueId"));
	    		IssueAutomaticShare issueAutomaticShare = this.issueAutomaticShareManager.findByIssueId(issueId);
	    		// A missing or inactive automatic share leaves issueShare null, which ends the
	    		// request further down.
	    		if(issueAutomaticShare != null && issueAutomaticShare.isActive()) {
	    			shareId = issueAutomaticShare.getID();
	    			// Get issue 
			        issue = ComponentAccessor.getIssueManager().getIssueObject(issueAutomaticShare.getIssueId());
			        if(issue == null) {
		        		throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("misaza-sjy-error-no-valid-link"));
			        }
			        
			        projectSettings = this.projectSettingsManager.findSetting(issue.getProjectId());
			        // The automatic share counts only if the project has a setting with automatic
			        // sharing switched on; AutomaticShareItem wraps both objects so the rest of
			        // the method can treat it as an IssueShare.
			        if(projectSettings != null && projectSettings.isAutomaticShareActive()) {
			        	issueShare = new AutomaticShareItem(issueAutomaticShare, projectSettings);
			        }
	    		}
	    	}
	    	
	        // Ending here writes no body at all, so the viewer gets an empty response rather than
	        // the error page.
	        if(issueShare == null) {
	        	return;
	        }
	        
	        ShowShareBaseValidator showShareBaseValidator = new ShowShareBaseValidator();
        	// Failures here and in the token comparison use the same invalid-link text as the
        	// earlier checks, so the page never shows which check failed.
        	if(showShareBaseValidator.isShareItemValidForCall(issueShare, request) == false) {
        		throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("misaza-sjy-error-no-valid-link"));
        	}
	        
        	// Check if given token is same as stored token
        	if(givenToken.equals(issueShare.getToken().getToken()) == false) {
        		throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("misaza-sjy-error-no-valid-link"));
	        }
	        
	        // Besides returning the remaining field ids, this puts the four field flags and the
	        // title into the context, so it must run before rendering.
	        List<String> displayingFields = this.getDisplayingFields(issue, issueShare, context);
	        
	        // The stored visibility strings become lists that filter the issue's comments and
	        // attachments for this share.
	        List<String> commentVisibility = AOConverter.convertToStringArray(issueShare.getCommentVisibilityString());
	        List<Comment> visibleComments = this.commentManager.getVisibleComments(this.commentManager.getCommentsByIssue(issue), commentVisibility, userFromToken);
	        
	        List<String> attachmentVisibility = AOConverter.convertToStringArray(issueShare.getAttachmentVisibilityString());
	        List<Attachment> visibleAttachments = this.attachmentManager.getVisibleAttachments(this.attachmentManager.getAttachmentsByIssue(issue), attachmentVisibility);
	        
	        context.put("issue",  issue);
	        context.put("displayingFields", displayingFields);
	        context.put("attachments", visibleAttachments);
	        context.put("comments", visibleComments);
	        context.put("fieldRenderer", this.fieldRenderer);
	        context.put("baseUrl", this.applicationProperties.getString("jira.baseurl"));
	        context.put("jiraTitle", ComponentAccessor.getApplicationProperties().getString("jira.title"));
	        context.put("givenToken", givenToken);
	        context.put("shareId", shareId);
	        
	        GlobalSetting globalSetting = this.globalSettingsManager.findSetting();
	        String issueTemplateVariant = this.settingProvider.getTemplateVariant(projectSettings, globalSetting);
	        String customIssueTemplate = this.settingProvider.getIssueTemplate(projectSettings, this.globalSettingsManager.findSetting());
	        
	        // A password is required only when the share has a non-null, non-empty hash; otherwise
	        // the issue is rendered directly.
	        if(issueShare.getPasswordHash() != null && issueShare.getPasswordHash().equals("") == false) {
	            // With no password parameter the prompt is shown; a wrong password shows the
	            // prompt again with showWrongInputNotification set.
	            char[] passwordEnteredByUser = request.getParameter("password") != null ? request.getParameter("password").toCharArray() : null;
	            if(passwordEnteredByUser == null) {
	            	this.templateRenderer.render("/templates/common/askForPasswordDocument.vm", context, response.getWriter());	
	            } 
	            else {
	            	PasswordHashConverter passwordHashConverter = new PasswordHashConverter();
	            	if(passwordHashConverter.authenticate(passwordEnteredByUser, issueShare.getPasswordHash())) {
	            		this.renderIssueDocument(context, issueTemplateVariant, customIssueTemplate, response);
	                	// A view is counted only after the issue document has rendered, never for
	                	// a password prompt.
	                	this.countCall(issueShare, request);
	            	} else {
	            		context.put("showWrongInputNotification", true);
	            		this.templateRenderer.render("/templates/common/askForPasswordDocument.vm", context, response.getWriter());
	            	}
	            }
	        }
	        // No password should be asked, so render share
	        else {
	            this.renderIssueDocument(context, issueTemplateVariant, customIssueTemplate, response);
            	this.countCall(issueShare, request);
	        }
    	} catch (Exception exception) {
        	context.put("errorDetailProvider", new ErrorDetailProvider(exception, request));
    		context.put("exception", exception);
    		this.templateRenderer.render("/templates/errorDocumentForExternalUser.vm", context, response.getWriter());
    	}
    }
    
    /**
     * The custom variant renders the stored template text as a fragment with the same context; any
     * other variant uses the bundled shared-view template.
     */
    private void renderIssueDocument(Map<String, Object> context, String issueTemplateVariant, String customIssueTemplate, HttpServletResponse response) throws Exception {    	
        if(issueTemplateVariant.equals(ShareProperties.TEMPLATE_VARIANT_CUSTOM)) {
        	response.getWriter().write(this.templateRenderer.renderFragment(customIssueTemplate, context));	
        }
        else {
        	this.templateRenderer.render("/templates/issue/sharedViewDocument.vm", context, response.getWriter());
        }    
    }
    
    /**
     * A logged-in viewer is recorded as the Jira user; an anonymous viewer is recorded by client
     * IP address taken from the request.
     */
    private void countCall(IssueShare issueShare, HttpServletRequest request) {
    	ShareHistoryManager shareHistoryManager = new ShareHistoryManager(this.activeObjects);
        JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();        
        if(jiraAuthenticationContext.isLoggedInUser()) {
        	shareHistoryManager.addIssueCalled(issueShare.getIssueId(), issueShare.getID(), jiraAuthenticationContext.getLoggedInUser());	
        } else {
        	shareHistoryManager.addIssueCalled(issueShare.getIssueId(), issueShare.getID(), RequestDataProvider.getClientIPAddress(request));
        }
    }
    
    /**
     * Takes issuekey, summary, description and project out of the generic field list and exposes
     * them as booleans instead. For example, [issuekey, summary, priority] returns [priority] with
     * hasKeyField and hasSummaryField true and the other two flags false. The list from the
     * display field manager is changed in place, so it must be modifiable.
     */
    private List<String> getDisplayingFields(Issue issue, IssueShare issueShare, Map<String, Object> context) {
    	List<String> displayingFields = this.displayFieldManager.getListOfDisplayFieldIds(issueShare);
        
        boolean hasKeyField = displayingFields.contains("issuekey");
        if(hasKeyField) {
        	// List.remove drops only the first match, so an id listed twice would stay in the
        	// returned list once.
        	displayingFields.remove("issuekey");
        }
        boolean hasSummaryField = displayingFields.contains("summary");
        if(hasSummaryField) {
        	displayingFields.remove("summary");
        }
        boolean hasDescriptionField = displayingFields.contains("description");
        if(hasDescriptionField) {
        	displayingFields.remove("description");
        }
        boolean hasProjectField = displayingFields.contains("project");
        if(hasProjectField) {
        	displayingFields.remove("project");
        }
        
        context.put("hasKeyField", hasKeyField);
        context.put("hasSummaryField", hasSummaryField);
        context.put("hasDescriptionField", hasDescriptionField);
        context.put("hasProjectField", hasProjectField);
        
        context.put("title", this.getTitle(issue, hasSummaryField));
        
        return displayingFields;
    }
    
    /**
     * Builds the key in brackets and adds the summary only when the share shows it, e.g. "[ABC-12]
     * Login fails" or just "[ABC-12]".
     */
    private String getTitle(Issue issue, Boolean hasSummaryField) {
    	String title = "[" +issue.getKey() + "]";
    	if(hasSummaryField) {
        	title += " " + issue.getSummary();
        }
    	return title;
    }
}
