/*
 * Active Objects entity for an issue share in table misaza_issue_share. It adds the issue ID and
 * the comment and attachment visibility settings to the common share fields. IssueShareManager
 * stores those settings as strings made by AOConverter, and either one may be null.
 */
package misaza.plugins.shareYourJira.sharedContainer;

import javax.annotation.Nullable;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("misaza_issue_share")
public interface IssueShare extends ShareItem, Entity {

    @NotNull
    long getIssueId();

    void setIssueId(long issueId);

    @Nullable
    String getCommentVisibilityString();

    void setCommentVisibilityString(String commentVisibilityString);

    @Nullable
    String getAttachmentVisibilityString();

    void setAttachmentVisibilityString(String attachmentVisibilityString);
}
