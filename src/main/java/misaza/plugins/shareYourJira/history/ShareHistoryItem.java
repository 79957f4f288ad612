/*
 * Defines the Active Objects entity for one history row in the misaza_share_history table;
 * @Preload loads all of its columns eagerly. The share reference, item kind, time and history type
 * are required, while the summary and user fields may be absent.
 */
package misaza.plugins.shareYourJira.history;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("misaza_share_history")
public interface ShareHistoryItem extends Entity {
    /**
     * The history servlets pass this together with the share id to select rows of one share kind.
     */
    public enum SharedItemType {
        ISSUE,
        FILTER
    }

    /**
     * getDisplayActionText maps each value to its own message key.
     */
    public enum HistoryType {
        CREATED,
        CHANGED,
        CALLED,
        DELETED,
        EMAIL
    }

    @NotNull
    public long getSharedItemId();
    @NotNull
    public SharedItemType getSharedItemType();
    @NotNull
    public Date getTime();
    @NotNull
    public int getShareId();

    @NotNull
    public HistoryType getHistoryType();

    public String getCurrentShareSummary();

    public String getUserKey();
    public String getDisplayName();
    public String getIP();

}
