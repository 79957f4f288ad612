/*
 * A plain-object implementation of ProjectSetting that carries settings between the REST layer and
 * storage. The copy constructor builds it from a stored entity and turns the two JSON-string
 * columns into lists. Jackson fills it from request bodies through the List setters and
 * setPassword. Responses are written with Gson limited to @Expose fields, so passwordHash stays
 * out of them while hasPassword reports whether a hash exists. The entity methods (getID, save,
 * getEntityManager and so on) do nothing, so changes persist only after
 * ProjectSettingsManager.setConfigurationValues copies them onto a real entity.
 */
package misaza.plugins.shareYourJira.setting;

import misaza.plugins.common.PasswordAuthentication;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Jackson drops any incoming hasPassword value, so a client cannot set this flag.
 */
@JsonIgnoreProperties(value = { "hasPassword" })
public class ProjectSettingsModel implements ProjectSetting {

	// Appears only in Gson output. It is derived from the stored hash in the copy constructor and
	// has no setter.
	@JsonIgnore	
	@Expose(serialize = true)	
	private boolean hasPassword;

	@Expose(serialize = true)	
	private Long projectId;

	@Expose(serialize = true)	
	private Boolean automaticShareActive;

	@Expose(serialize = true)	
	private String automaticShareUserKey;

	@Expose(serialize = true)	
	private Boolean customize;

	@Expose(serialize = true)	
	private List<String> shareFields;

	@Expose(serialize = true)	
	private List<String> shareAllowedProjectRoleIds;

	@Expose(serialize = true)	
	private String emailSystem;

	@Expose(serialize = true)	
	private String jetiTemplate;

	@Expose(serialize = true)	
	private String emailTemplateVariant;

	@Expose(serialize = true)	
	private String customEmailTemplate;

	@Expose(serialize = true)	
	private String issueTemplateVariant;

	@Expose(serialize = true)	
	private String customIssueTemplate;

	@Expose(serialize = true)	
	private Date validPeriodFrom;

	@Expose(serialize = true)	
	private Date validPeriodTo;
	
	// Starts as false and becomes true only when setPassword receives a non-null array, empty
	// arrays included.
	@Expose(serialize = true)	
	private Boolean changePassword = false;
	
	// serialize = false keeps the hash out of the JSON that the REST service builds with
	// excludeFieldsWithoutExposeAnnotation.
	@Expose(serialize = false)	
	private String passwordHash;

	@Expose(serialize = true)	
	private String IPsLock;

	@Expose(serialize = true)	
	private Boolean onlyLoggedInUser;

	public ProjectSettingsModel() { }
	// Copies every scalar column directly. The two list fields stay null when their column is null
	// or holds the text "null"; otherwise they are parsed from the JSON column.
	public ProjectSettingsModel(ProjectSetting projectSettings) {

		Gson gson = new Gson();

		// Worked case: a stored hash "x" gives hasPassword true, while a null hash gives false.
		this.hasPassword = projectSettings.getPasswordHash() != null;
		this.projectId = projectSettings.getProjectId();
		this.automaticShareActive = projectSettings.isAutomaticShareActive();
		this.automaticShareUserKey = projectSettings.getAutomaticShareUserKey();
		this.customize = projectSettings.isCustomize();
		this.emailSystem = projectSettings.getEmailSystem();
		this.jetiTemplate = projectSettings.getJetiTemplate();
		this.emailTemplateVariant = projectSettings.getEmailTemplateVariant();
		this.customEmailTemplate = projectSettings.getCustomEmailTemplate();
		this.issueTemplateVariant = projectSettings.getIssueTemplateVariant();
		this.customIssueTemplate = projectSettings.getCustomIssueTemplate();
		this.validPeriodFrom = projectSettings.getValidPeriodFrom();
		this.validPeriodTo = projectSettings.getValidPeriodTo();
		this.passwordHash = projectSettings.getPasswordHash();
		this.IPsLock = projectSettings.getIPsLock();
		this.onlyLoggedInUser = projectSettings.getOnlyLoggedInUser();

		if(projectSettings.getShareAllowedProjectRoleIds() != null && !projectSettings.getShareAllowedProjectRoleIds().equals("null")) {
			String[] shareAllowedProjectRoleIds = gson.fromJson(projectSettings.getShareAllowedProjectRoleIds(), String[].class);
			this.shareAllowedProjectRoleIds = Arrays.asList(shareAllowedProjectRoleIds); 
		}
		
		if(projectSettings.getShareFields() != null && !projectSettings.getShareFields().equals("null")) {
			String[] shareFields = gson.fromJson(projectSettings.getShareFields(), String[].class);
			// The parsed array is null for input such as an empty string, and the list stays null
			// in that case.
			this.shareFields = shareFields == null? null : Arrays.asList(shareFields);
		}
	}
	
	@Override
	public Long getProjectId() {
		return projectId;
	}

	@Override
	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}
	
	@Override
	public Boolean isAutomaticShareActive() {
		return automaticShareActive;
	}

	@Override
	public void setAutomaticShareActive(Boolean automaticShareActive) {
		this.automaticShareActive = automaticShareActive;
	}

	@Override
	public String getAutomaticShareUserKey() {
		return automaticShareUserKey;
	}
	
	@Override
	public Boolean isCustomize() {
		return this.customize;
	}

	@Override
	public void setCustomize(Boolean customize) {
		this.customize = customize;
	}

	@Override
	public void setAutomaticShareUserKey(String automaticShareUserKey) {
		this.automaticShareUserKey = automaticShareUserKey;	
	}
	
	// Re-encodes the list as a JSON array string for the entity column. A null list becomes
	// "null", which readers of the column treat as empty.
	@Override
	public String getShareAllowedProjectRoleIds() {
		Gson gson = new Gson();
		return gson.toJson(shareAllowedProjectRoleIds);
	}

	// The raw list behind the JSON getter; it may be null.
	public List<String> getShareAllowedProjectRoleIdsList() {
		return this.shareAllowedProjectRoleIds;
	}
	
	// This is the overload Jackson uses for the "shareAllowedProjectRoleIds" JSON property, so the
	// body supplies an array, not a string.
	@JsonProperty(value = "shareAllowedProjectRoleIds")
	public void setShareAllowedProjectRoleIds(List<String> shareAllowedProjectRoleIds) {
		this.shareAllowedProjectRoleIds = shareAllowedProjectRoleIds;
	}
	
	// Does nothing. Values from the String form of the interface are ignored, and the list is
	// changed only through the List overload.
	@Override
	@JsonIgnore
	public void setShareAllowedProjectRoleIds(String shareAllowedProjectRoleIds) {}

	@Override
	public String getShareFields() {
		Gson gson = new Gson();
		return gson.toJson(shareFields);
	}
	
	public List<String> getShareFieldsList() {
		return this.shareFields;
	}

	// Does nothing, like the role-id String setter; shareFields changes only through the List
	// overload.
	@Override
	@JsonIgnore
	public void setShareFields(String shareFields) {}
	
	@JsonProperty(value = "shareFields")
	public void setShareFields(List<String> shareFields) {
		this.shareFields = shareFields;
	}

	@Override
	public String getEmailSystem() {
		return emailSystem;
	}
	
	@Override
	public void setEmailSystem(String emailSystem) {
		this.emailSystem = emailSystem;
	}
	
	@Override
	public String getJetiTemplate() {
		return jetiTemplate;
	}

	@Override
	public void setJetiTemplate(String jetiTemplate) {
		this.jetiTemplate = jetiTemplate;
	}
	
	@Override
	public String getEmailTemplateVariant() {
		return emailTemplateVariant;
	}
	
	@Override
	public void setEmailTemplateVariant(String emailTemplateVariant) {
		this.emailTemplateVariant = emailTemplateVariant;
	}
	@Override
	public String getCustomEmailTemplate() {
		return this.customEmailTemplate;
	}
	
	@Override
	public void setCustomEmailTemplate(String customEmailTemplate) {
		this.customEmailTemplate = customEmailTemplate;
	}
	
	@Override
	public String getIssueTemplateVariant() {
		return issueTemplateVariant;
	}
	
	@Override
	public void setIssueTemplateVariant(String issueTemplateVariant) {
		this.issueTemplateVariant = issueTemplateVariant;
	}
	@Override
	public String getCustomIssueTemplate() {
		return this.customIssueTemplate;
	}
	
	@Override
	public void setCustomIssueTemplate(String customIssueTemplate) {
		this.customIssueTemplate = customIssueTemplate;
	}
	
	@Override
	public Date getValidPeriodFrom() {
		return validPeriodFrom;
	}

	@Override
	public void setValidPeriodFrom(Date validPeriodFrom) {
		this.validPeriodFrom = validPeriodFrom;
	}
	
	@Override
	public Date getValidPeriodTo() {
		return validPeriodTo;
	}

	@Override
	public void setValidPeriodTo(Date validPeriodTo) {
		this.validPeriodTo = validPeriodTo;
	}
	
	@Override
	public String getPasswordHash() {
		return this.passwordHash;
	}
	
	// Ignored by Jackson, so a request body cannot supply a hash directly; it can only be set from
	// a plain password through setPassword.
	@Override
	@JsonIgnore
	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}
	
	// Receives the "password" JSON property. A null password leaves the hash and changePassword
	// untouched. An empty array sets changePassword to true and the hash to null. Any other array
	// is hashed with a PasswordAuthentication built with 5. If hashing throws, the hash is set to
	// null instead of the exception being passed on.
	@JsonProperty(value = "password")
	public void setPassword(char[] password) {
		
		try {
			if(password != null) {
				this.setChangePassword(true);
				if(password.length == 0) {
					this.passwordHash = null;
				} else {
					this.passwordHash = new PasswordAuthentication(5).hash(password);
				}
			}
		} catch(Exception exception) {
			this.passwordHash = null;
		}
	}

	
	public void setChangePassword(Boolean changePassword) {
		this.changePassword = changePassword;
	}

	public Boolean isChangePassword() {
		return this.changePassword;
	}
	
	@Override
	public String getIPsLock() {
		return this.IPsLock;
	}
	
	@Override
	public void setIPsLock(String ipsLock) {
		this.IPsLock = ipsLock;
	}
	
	@Override
	public Boolean getOnlyLoggedInUser() {
		return this.onlyLoggedInUser;
	}
	
	@Override
	public void setOnlyLoggedInUser(Boolean onlyLoggedInUser) {
		this.onlyLoggedInUser = onlyLoggedInUser;
	}
	
	// Always 0, because this object never corresponds to a database row.
	@Override
	public int getID() {
		return 0;
	}

	public void init() {

	}

	@Override
	public void save() {

	}

	// Returns null; no entity manager backs this object.
	public EntityManager getEntityManager() {
		return null;
	}

	public <X extends RawEntity<Integer>> Class<X> getEntityType() {
		return null;
	}

	public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {

	}

	public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {

	}
}
