/*
 * Fields shared by share records: an active flag, a note and a required token, plus the
 * restrictions inherited from ShareProperties; IssueShare builds on it.
 */
package misaza.plugins.shareYourJira.sharedContainer;

import net.java.ao.schema.NotNull;

public interface ShareItem extends ShareProperties {
    Boolean isActive();
    void setActive(Boolean active);

    @NotNull
    Token getToken();
    void setToken(Token token);

    String getNote();
    void setNote(String note);

}
