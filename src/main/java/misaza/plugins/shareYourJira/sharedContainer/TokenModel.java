/*
 * Adapts an automatic issue share to the Token interface without a token row of its own. The token
 * string and id come from the IssueAutomaticShare, and the owner's user key comes from the
 * ProjectSetting, each read on every call. Setters, save, init and the listener methods do
 * nothing, and the creation date, entity manager and entity type are null, so nothing set through
 * this object is stored.
 */
package misaza.plugins.shareYourJira.sharedContainer;

import misaza.plugins.shareYourJira.setting.ProjectSetting;

import java.beans.PropertyChangeListener;
import java.util.Date;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;

/**
 * Read-only token of an automatic share: the token string of the share, owned by the project's
 * automatic share user.
 */
public class TokenModel implements Token {

    private IssueAutomaticShare issueAutomaticShare;
    private ProjectSetting projectSetting;

    public TokenModel(IssueAutomaticShare issueAutomaticShare, ProjectSetting projectSetting) {
        this.issueAutomaticShare = issueAutomaticShare;
        this.projectSetting = projectSetting;
    }

    public String getToken(){ return this.issueAutomaticShare.getToken(); }
    public void setToken(String token){}

    public String getUserKey(){ return this.projectSetting.getAutomaticShareUserKey(); }
    public void setUserKey(String userKey){}

    public Date getCreated(){ return null; }

    public int getID(){ return this.issueAutomaticShare.getID(); }
    public void init(){}

    public void save(){}

    public EntityManager getEntityManager(){ return null; }
    public<X extends RawEntity<Integer>> Class<X> getEntityType(){ return null; }

    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener){}
    public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener){}
}
