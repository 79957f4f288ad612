/*
 * Defines a text custom field whose value is a link to the issue's share view, computed each time
 * it is read. The value comes from the token of the issue's automatic share. If there is none and
 * the issue's project has automatic sharing switched on, a share is created during that read. The
 * link is the Jira base URL plus the showIssue servlet path, with token and issueId parameters.
 */
package misaza.plugins.shareYourJira.customfield;

import misaza.plugins.shareYourJira.setting.ProjectSetting;
import misaza.plugins.shareYourJira.setting.ProjectSettingsManager;
import misaza.plugins.shareYourJira.sharedContainer.IssueAutomaticShare;
import misaza.plugins.shareYourJira.sharedContainer.IssueAutomaticShareManager;
import misaza.plugins.shareYourJira.sharedContainer.TokenManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.UrlBuilder;

import javax.annotation.Nullable;

public class CustomFieldShareLink extends GenericTextCFType {

	/**
	 * Backs both managers built in the constructor, so shares and project settings come from the
	 * same store.
	 */
	private final ActiveObjects activeObjects;
	private final ApplicationProperties applicationProperties;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final IssueAutomaticShareManager shareManager;
	private final ProjectSettingsManager projectSettingsManager;

	public CustomFieldShareLink(
			CustomFieldValuePersister customFieldValuePersister,
			ApplicationProperties applicationProperties,
			GenericConfigManager genericConfigManager, ActiveObjects activeObjects) {
		super(customFieldValuePersister, genericConfigManager);
		this.activeObjects = activeObjects;
		this.applicationProperties = applicationProperties;
		this.jiraAuthenticationContext = ComponentAccessor
				.getJiraAuthenticationContext();
		this.shareManager = new IssueAutomaticShareManager(this.activeObjects);
		this.projectSettingsManager = new ProjectSettingsManager(
				this.activeObjects);
	}

	/**
	 * Returns null when no share exists and none may be created, and a fixed error text instead of
	 * a link when creating the share throws.
	 */
	@Override
	@Nullable
	public String getValueFromIssue(CustomField field, Issue issue) {
		String token = getToken(issue);
		if(token == null) {
			// Creation happens only here, so just reading the field on an issue in a project with
			// automatic sharing creates that issue's share.
			if(isAutoShareActive(issue)) {
				try {
					token = createToken(issue);
				} catch (Exception e) {
					return "ERROR: COULD NOT GENERATE URL";
				}
			}
		}
		if(token != null) {
			return buildUrl(token, issue);
		} else {
			return null;
		}
	}
	
	private String buildUrl(String token, Issue issue) {
		UrlBuilder urlBuilder = new UrlBuilder(
				applicationProperties.getString("jira.baseurl")
						+ "/plugins/servlet/shareYourJira/showIssue", false);

		urlBuilder.addParameter("token", token);
		urlBuilder.addParameter("issueId", issue.getId());

		return urlBuilder.asUrlString();
	}
	
	private TokenManager getTokenManager() {
		return new TokenManager(this.activeObjects);
	}
	
	private Boolean isAutoShareActive(Issue issue)  {
		Long projectId = issue.getProjectId();
		
		// An issue without a project, or a project with no stored setting, counts as automatic
		// sharing being off.
		if(projectId == null) {
			return false;
		}
		
		ProjectSetting projectSettings = projectSettingsManager.findSetting(projectId);
		
		if(projectSettings == null) {
			return false;
		}
		
		return projectSettings.isAutomaticShareActive();
	}
	
	@Nullable
	private String getToken(Issue issue) {
		// Issues not yet created have no share to look up.
		if (!issue.isCreated()) {
			return null;
		}

		IssueAutomaticShare share = shareManager.findByIssueId(issue.getId());
		if (share != null) {
			return share.getToken();
		}
		return null;
	}
	
	@Nullable
	private String createToken(Issue issue) {
		// No share can be created before the issue has an id; returning null then leaves the field
		// empty.
		if(issue.getId() == null) {
			return null;
		}
		
		IssueAutomaticShare share = shareManager.createIssueShare(issue);
		if(share != null) {
			return share.getToken();
		} else {
			return null;
		}
	}
	
}
