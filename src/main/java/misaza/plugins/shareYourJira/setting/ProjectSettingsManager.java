/*
 * Stores one ActiveObjects ProjectSetting row per project, keyed by the PROJECT_ID column, and
 * reads back two columns that hold JSON string arrays. Callers first look up a row with
 * findSetting and create one only when none exists. They then merge an incoming setting onto the
 * stored row with setConfigurationValues, which copies only non-null values, and call save() to
 * write the changes. The static helpers turn the JSON columns into lists and never return null.
 */
package misaza.plugins.shareYourJira.setting;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.Project;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class ProjectSettingsManager {

	/**
	 * The ActiveObjects handle that every query and create in this class goes through.
	 */
	private final ActiveObjects activeObjects;
	
	public ProjectSettingsManager(ActiveObjects activeObjects) {
		this.activeObjects = activeObjects;
	}
	
	public ProjectSetting createProjectSetting(final Project project, ProjectSetting newSettings) {
		// If a row already exists it is returned as it is, and newSettings is ignored, so this
		// never overwrites stored values.
		ProjectSetting currentSettings = findSetting(project.getId());			
		if(currentSettings != null) {
			return currentSettings;
		}
		
		
		// The row starts with AUTOMATIC_SHARE_ACTIVE set to false. The next line replaces that
		// only when newSettings carries a non-null value.
		currentSettings = activeObjects.create(ProjectSetting.class, new DBParam("PROJECT_ID", project.getId()), new DBParam("AUTOMATIC_SHARE_ACTIVE", false));
		currentSettings = this.setConfigurationValues(newSettings, currentSettings);
		// The setters called by setConfigurationValues change only the entity in memory; save()
		// writes them to the database.
		currentSettings.save();
		
		return currentSettings;
	}
	
	public ProjectSetting createEmptyProjectSetting(final Project project) {
		ProjectSetting currentSettings = findSetting(project.getId());			
		if(currentSettings != null) {
			return currentSettings;
		}
		
		// Same insert as in createProjectSetting, but no values are merged, so every column other
		// than the two given here stays unset.
		currentSettings = activeObjects.create(ProjectSetting.class, new DBParam("PROJECT_ID", project.getId()), new DBParam("AUTOMATIC_SHARE_ACTIVE", false));
		currentSettings.save();
		
		return currentSettings;
	}

	@Nullable
	public ProjectSetting findSetting(Long projectId) {
		// A parameterised query on PROJECT_ID. If several rows match, only the first one returned
		// is used.
		ProjectSetting[] dataResult = activeObjects.find(ProjectSetting.class, Query.select().where("PROJECT_ID = ?", projectId));
		if(dataResult.length== 0) {
			return null;
		}
		
		return dataResult[0];
	}
	
	/**
	 * Returns an empty list for a missing setting or an empty column, so callers can iterate
	 * without null checks.
	 */
	public static List<String> getShareAllowedProjectRoleIdsFromJson(@Nullable final ProjectSetting projectSettings) {
		if(projectSettings== null) {
			return new ArrayList<String>();
		}
		Gson gson = new Gson();
		String allowedProjectRoleIdsString = projectSettings.getShareAllowedProjectRoleIds();
		// Gson writes a null list as the text "null", which is what ProjectSettingsModel stores
		// when it has no role list, so that text counts as empty.
		if(allowedProjectRoleIdsString == null || allowedProjectRoleIdsString.equals("null")) {
			return new ArrayList<String>();
		}
		final String[] shareAllowedProjectRoleIds = gson.fromJson(allowedProjectRoleIdsString, String[].class);
		// Arrays.asList gives a fixed-size list, so add or remove on the result throws
		// UnsupportedOperationException.
		return Arrays.asList(shareAllowedProjectRoleIds); 
	}
	
	public static List<String> getShareFieldsFromJson(@Nullable final ProjectSetting projectSettings) {
		if(projectSettings== null) {
			return new ArrayList<String>();
		}
		Gson gson = new Gson();
		final String[] shareFields = gson.fromJson(projectSettings.getShareFields(), String[].class);
		// Gson.fromJson returns null for both a null input and the JSON literal null, so this
		// single check covers both cases.
		if(shareFields == null) {
			return new ArrayList<String>();
		}
		return Arrays.asList(shareFields);
	}
	
	/**
	 * Merge rule: a null value in newProjectSettings means "leave unchanged", so no field can be
	 * cleared to null through this method. For example, a request without a password keeps the
	 * stored hash. The method changes currentProjectSettings in place and returns it; the caller
	 * must call save().
	 */
	public ProjectSetting setConfigurationValues(final ProjectSetting newProjectSettings, ProjectSetting currentProjectSettings) {
		if(newProjectSettings.getShareAllowedProjectRoleIds() != null) {
			currentProjectSettings.setShareAllowedProjectRoleIds(newProjectSettings.getShareAllowedProjectRoleIds());
		}
		// When the source is a ProjectSettingsModel with a null list, its getter returns the text
		// "null" rather than null, so that text is copied into the column.
		if(newProjectSettings.getShareFields() != null) {
			currentProjectSettings.setShareFields(newProjectSettings.getShareFields());
		}
		if(newProjectSettings.getJetiTemplate() != null) {
			currentProjectSettings.setJetiTemplate(newProjectSettings.getJetiTemplate());
		}
		if(newProjectSettings.getCustomEmailTemplate() != null) {
			currentProjectSettings.setCustomEmailTemplate(newProjectSettings.getCustomEmailTemplate());
		}
		if(newProjectSettings.isAutomaticShareActive() != null) {
			currentProjectSettings.setAutomaticShareActive(newProjectSettings.isAutomaticShareActive());
		}
		if(newProjectSettings.getAutomaticShareUserKey() != null) {
			currentProjectSettings.setAutomaticShareUserKey(newProjectSettings.getAutomaticShareUserKey());
		}
		if(newProjectSettings.getValidPeriodFrom() != null) {
			currentProjectSettings.setValidPeriodFrom(newProjectSettings.getValidPeriodFrom());
		}
		if(newProjectSettings.getValidPeriodTo() != null) {
			currentProjectSettings.setValidPeriodTo(newProjectSettings.getValidPeriodTo());
		}
		if(newProjectSettings.getPasswordHash() != null) {
			currentProjectSettings.setPasswordHash(newProjectSettings.getPasswordHash());
		}
		if(newProjectSettings.getIPsLock() != null) {
			currentProjectSettings.setIPsLock(newProjectSettings.getIPsLock());
		}
		if(newProjectSettings.getOnlyLoggedInUser() != null) {
			currentProjectSettings.setOnlyLoggedInUser(newProjectSettings.getOnlyLoggedInUser());
		}
		if(newProjectSettings.isCustomize() != null) {
			currentProjectSettings.setCustomize(newProjectSettings.isCustomize());
		}
		
		if(newProjectSettings.getEmailTemplateVariant() != null) {
			currentProjectSettings.setEmailTemplateVariant(newProjectSettings.getEmailTemplateVariant());
		}
		if(newProjectSettings.getEmailSystem() != null) {
			currentProjectSettings.setEmailSystem(newProjectSettings.getEmailSystem());
		}
		
		if(newProjectSettings.getIssueTemplateVariant() != null) {
			currentProjectSettings.setIssueTemplateVariant(newProjectSettings.getIssueTemplateVariant());
		}
		
		if(newProjectSettings.getCustomIssueTemplate() != null) {
			currentProjectSettings.setCustomIssueTemplate(newProjectSettings.getCustomIssueTemplate());
		}
		
		return currentProjectSettings;
	}
}
