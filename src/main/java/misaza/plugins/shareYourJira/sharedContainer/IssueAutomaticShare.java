/*
 * Active Objects entity for a per-issue share in table misaza_auto_share; the unique ISSUE_ID
 * allows at most one row per issue, and the token is a plain string rather than a token entity.
 */
package misaza.plugins.shareYourJira.sharedContainer;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Preload
@Table("misaza_auto_share")
public interface IssueAutomaticShare extends Entity {

    @NotNull
    @Unique
    Long getIssueId();

    void setIssueId(Long issueId);

    @NotNull
    String getToken();

    void setToken(String token);

    Boolean isActive();

    void setActive(Boolean active);
}
