/*
 * Adapts an IssueAutomaticShare record plus its project's settings to the IssueShare interface, so
 * automatic shares can be handled like stored per-issue shares. The issue id and the ID come from
 * the automatic share record. The active flag, share fields, validity window, password hash, IP
 * lock and login requirement all come from ProjectSetting. The token is a TokenModel built from
 * both. Setters, save, init and the listener methods do nothing. Comment and attachment
 * visibility, note, entity manager and entity type return null.
 */
package misaza.plugins.shareYourJira.sharedContainer;

import misaza.plugins.shareYourJira.setting.ProjectSetting;
import misaza.plugins.shareYourJira.setting.ProjectSettingsManager;

import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;

/**
 * Read-only issue share backed by the automatic share settings of a project.
 */
public class AutomaticShareItem implements IssueShare {

    private IssueAutomaticShare issueAutomaticShare;
    private ProjectSetting projectSetting;
    private Token token;

    public AutomaticShareItem (IssueAutomaticShare issueAutomaticShare, ProjectSetting projectSetting) {
        this.issueAutomaticShare = issueAutomaticShare;
        this.projectSetting = projectSetting;
        // The token is built once here, so getToken returns the same instance for the lifetime of
        // this object.
        this.token = new TokenModel(issueAutomaticShare, projectSetting);
    }

    public long getIssueId() {
        return this.issueAutomaticShare.getIssueId();
    }
    public long getProjectId() { return this.projectSetting.getProjectId(); }
    public void setIssueId(long issueId){}

    public String getCommentVisibilityString(){ return null; }
    public void setCommentVisibilityString(String commentVisibilityString){}

    public String getAttachmentVisibilityString(){ return null; }
    public void setAttachmentVisibilityString(String attachmentVisibilityString){}

    public Boolean isActive(){ return this.projectSetting.isAutomaticShareActive(); }
    public void setActive(Boolean active){}

    /**
     * The fields are parsed from the project setting's JSON on every call instead of being read
     * from DisplayField rows. DisplayFieldManager routes AutomaticShareItem through this method.
     */
    public List<String> getShareFields(){ return ProjectSettingsManager.getShareFieldsFromJson(this.projectSetting); }

    public Token getToken(){ return this.token; }
    public void setToken(Token token){}

    public String getNote(){ return null; }
    public void setNote(String note){}

    public Date getValidPeriodFrom(){ return this.projectSetting.getValidPeriodFrom(); }
    public void setValidPeriodFrom(Date validPeriodFrom){}

    public Date getValidPeriodTo(){ return this.projectSetting.getValidPeriodTo(); }
    public void setValidPeriodTo(Date validPeriodTo){}

    public String getPasswordHash(){ return this.projectSetting.getPasswordHash(); }
    public void setPasswordHash(String passwordHash){}

    public String getIPsLock(){ return this.projectSetting.getIPsLock(); }
    public void setIPsLock(String ipsLock){}

    public Boolean getOnlyLoggedInUser(){ return this.projectSetting.getOnlyLoggedInUser(); }
    public void setOnlyLoggedInUser(Boolean onlyLoggedInUser){}

	/**
	 * This is the ID of the IssueAutomaticShare record that backs this item.
	 */
	public int getID(){ return this.issueAutomaticShare.getID(); }
    public void init(){}

    public void save(){}

    public EntityManager getEntityManager(){ return null; }
    public<X extends RawEntity<Integer>> Class<X> getEntityType(){ return null; }

    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener){}
    public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener){}
}
