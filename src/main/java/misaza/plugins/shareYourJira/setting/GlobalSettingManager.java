/*
 * Reads and writes the single global settings row through ActiveObjects: findSetting picks the
 * first row, createGlobalSetting fills a new row from a model, and setConfigurationValues merges a
 * model into an existing row. setConfigurationValues only sets values on the entity, so callers
 * must call save() afterwards for the change to be stored, as createGlobalSetting and
 * GlobalConfigurationService do.
 */
package misaza.plugins.shareYourJira.setting;

import com.atlassian.activeobjects.external.ActiveObjects;

import javax.annotation.Nullable;

public class GlobalSettingManager {
    private final ActiveObjects activeObjects;

    public GlobalSettingManager(ActiveObjects activeObjects) {

        this.activeObjects = activeObjects;
    }

    public GlobalSetting createGlobalSetting(GlobalSetting newSetting) {
        // If a row already exists, it is returned as is and newSetting is ignored; nothing is
        // merged.
        GlobalSetting currentSetting = findSetting();
        if (currentSetting != null) {
            return currentSetting;
        }
        currentSetting = activeObjects.create(GlobalSetting.class);
        currentSetting = setConfigurationValues(newSetting, currentSetting);
        currentSetting.save();
        return currentSetting;
    }

    // Creates an empty setting row when none exists yet
    @Nullable
    public GlobalSetting findSetting() {
        // Only the first row found is used; any further rows are not read here.
        GlobalSetting[] dataResult = activeObjects.find(GlobalSetting.class);
        if (dataResult.length == 0) {
            return activeObjects.create(GlobalSetting.class);
        }
        return dataResult[0];
    }

    /**
     * Copies each non-null getter of newSetting onto currentSetting and returns currentSetting, so
     * a null in the request means keep the stored value, not clear it. For example, a request with
     * only emailSystem set changes that one column. Share fields from a GlobalSettingsModel always
     * arrive non-null, because an unset list serializes to the string "null", and that string is
     * then stored.
     */
    public GlobalSetting setConfigurationValues(GlobalSetting newSetting, GlobalSetting currentSetting) {
        if (newSetting.getCustomEmailTemplate() != null) {
            currentSetting.setCustomEmailTemplate(newSetting.getCustomEmailTemplate());
        }
        if (newSetting.getEmailSystem() != null) {
            currentSetting.setEmailSystem(newSetting.getEmailSystem());
        }
        if (newSetting.getIPsLock() != null) {
            currentSetting.setIPsLock(newSetting.getIPsLock());
        }
        if (newSetting.getJetiTemplate() != null) {
            currentSetting.setJetiTemplate(newSetting.getJetiTemplate());
        }
        if (newSetting.getPasswordHash() != null) {
            currentSetting.setPasswordHash(newSetting.getPasswordHash());
        }
        if (newSetting.getShareFields() != null) {
            currentSetting.setShareFields(newSetting.getShareFields());
        }
        if (newSetting.getIPsLock() != null) {
            currentSetting.setIPsLock(newSetting.getIPsLock());
        }
        if (newSetting.getOnlyLoggedInUser() != null) {
            currentSetting.setOnlyLoggedInUser(newSetting.getOnlyLoggedInUser());
        }
        if (newSetting.getPasswordHash() != null) {
            currentSetting.setPasswordHash(newSetting.getPasswordHash());
        }
        if (newSetting.getValidPeriodFrom() != null) {
            currentSetting.setValidPeriodFrom(newSetting.getValidPeriodFrom());
        }
        if (newSetting.getValidPeriodTo() != null) {
            currentSetting.setValidPeriodTo(newSetting.getValidPeriodTo());
        }
        if (newSetting.getEmailTemplateVariant() != null) {
            currentSetting.setEmailTemplateVariant(newSetting.getEmailTemplateVariant());
        }
        if (newSetting.getIssueTemplateVariant() != null) {
            currentSetting.setIssueTemplateVariant(newSetting.getIssueTemplateVariant());
        }
        if (newSetting.getCustomIssueTemplate() != null) {
            currentSetting.setCustomIssueTemplate(newSetting.getCustomIssueTemplate());
        }
        if (newSetting.getCustomEmailTemplate() != null) {
            currentSetting.setCustomEmailTemplate(newSetting.getCustomEmailTemplate());
        }
        return currentSetting;
    }
}
