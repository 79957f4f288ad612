/*
 * Plain in-memory implementation of GlobalSetting, used as the JSON body of the global
 * configuration endpoint and as the shape of its replies. Jackson fills it from a PUT request,
 * GlobalSettingManager copies its non-null values onto the persistent entity, and the copy
 * constructor turns a stored entity back into a model that Gson serializes from its fields. Share
 * fields live here as a list but cross the GlobalSetting interface as a JSON array string. The
 * Entity methods are stubs: getID returns 0 and save does nothing, so saving a model stores
 * nothing.
 */
package misaza.plugins.shareYourJira.setting;

import com.google.gson.Gson;

import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class GlobalSettingsModel implements GlobalSetting{

    private String emailTemplateVariant;
    private String customEmailTemplate;
    private String issueTemplateVariant;
    private String customIssueTemplate;
    private Date validPeriodFrom;
    private Date validPeriodTo;
    private String passwordHash;
    private String IPsLock;
    private Boolean onlyLoggedInUser;
    /**
     * Kept as a list so that Gson writes it as a JSON array in responses; only getShareFields
     * converts it to a string.
     */
    private List<String> shareFields;
    private String emailSystem;
    private String jetiTemplate;


    /**
     * No-argument constructor used when a request body is deserialized into a model.
     */
    public GlobalSettingsModel() {

    }


    public GlobalSettingsModel(GlobalSetting settings) {
        this.emailSystem = settings.getEmailSystem();
        this.jetiTemplate = settings.getJetiTemplate();
        this.emailTemplateVariant = settings.getEmailTemplateVariant();
        this.customEmailTemplate = settings.getCustomEmailTemplate();
        this.issueTemplateVariant = settings.getIssueTemplateVariant();
        this.customIssueTemplate = settings.getCustomIssueTemplate();
        this.validPeriodFrom= settings.getValidPeriodFrom();
        this.validPeriodTo = settings.getValidPeriodTo();
        this.passwordHash = settings.getPasswordHash();
        this.IPsLock = settings.getIPsLock();
        this.onlyLoggedInUser = settings.getOnlyLoggedInUser();
        Gson gson = new Gson();
        // Both a null column and the literal string "null" leave the list null, and "null" is what
        // getShareFields produces for an unset list, so an unset value round-trips as null. For
        // example, the column text ["summary","status"] becomes the list [summary, status].
        if (settings.getShareFields() != null && !settings.getShareFields().equals("null")) {
            String[] shareFields = gson.fromJson(settings.getShareFields(), String[].class);
            this.shareFields = Arrays.asList(shareFields);
        }
    }

    @Override
    public String getShareFields() {
        Gson gson = new Gson();
        return gson.toJson(shareFields);
    }

    /**
     * Gives callers the parsed list directly, without the JSON round trip.
     */
    public List<String> getShareFieldsList() {
        return shareFields;
    }

    // Ignored; share fields are set as a list
    @Override
    @JsonIgnore
    public void setShareFields(String shareFields) {

    }

    @JsonProperty("shareFields")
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
    public String getIssueTemplateVariant() {
        return issueTemplateVariant;
    }

    @Override
    public void setIssueTemplateVariant(String issueTemplateVariant) {
        this.issueTemplateVariant = issueTemplateVariant;
    }

    @Override
    public String getCustomIssueTemplate() {
        return customIssueTemplate;
    }

    @Override
    public void setCustomIssueTemplate(String customIssueTemplate) {
        this.customIssueTemplate = customIssueTemplate;
    }

    @Override
    public String getCustomEmailTemplate() {
        return customEmailTemplate;
    }

    @Override
    public void setCustomEmailTemplate(String customEmailTemplate) {
        this.customEmailTemplate = customEmailTemplate;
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
        return passwordHash;
    }

    @Override
    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    @Override
    public String getIPsLock() {
        return IPsLock;
    }

    @Override
    public void setIPsLock(String ipsLock) {
        this.IPsLock = ipsLock;
    }

    @Override
    public Boolean getOnlyLoggedInUser() {
        return onlyLoggedInUser;
    }

    @Override
    public void setOnlyLoggedInUser(Boolean onlyLoggedInUser) {
        this.onlyLoggedInUser = onlyLoggedInUser;
    }





    /**
     * Always 0, since a model has no database row.
     */
    @Override
    public int getID() {
        return 0;
    }

    public void init() {

    }

    /**
     * Does nothing; only the entity returned by ActiveObjects is written by save().
     */
    @Override
    public void save() {

    }

    /**
     * Returns null, so code that needs a real EntityManager must use the persisted entity, not a
     * model.
     */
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
