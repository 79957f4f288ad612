/*
 * Runs as plugin upgrade build 1. Through EventManager, it registers the plugin's
 * issue-public-shared event type with Jira, but only if no event type of that name exists yet.
 */
package misaza.plugins.shareYourJira.upgradeTask;

import misaza.plugins.shareYourJira.common.EventManager;

import com.atlassian.jira.event.type.EventType;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Collection;
import java.util.Collections;

public class ShareYourJiraUpgradeTask implements PluginUpgradeTask {

    private final PluginLicenseManager pluginLicenseManager;

    public ShareYourJiraUpgradeTask(PluginLicenseManager licenseManager) {
        this.pluginLicenseManager = licenseManager;
    }

    @Override
    public int getBuildNumber() {
        // SAL runs this task only while the plugin's stored build number is below 1.
        return 1;
    }

    @Override
    public String getShortDescription() {
        return "";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        EventManager eventManager = new EventManager();

        // Looking the type up by name first keeps a rerun from adding a duplicate.
        EventType issuePublicSharedEventType = eventManager.getEventTypeByName(EventManager.EVENT_TYPE_ISSUE_PUBLIC_SHARED);
        if (issuePublicSharedEventType == null) {
            eventManager.addEventType(EventManager.EVENT_TYPE_ISSUE_PUBLIC_SHARED, "Fires when an issue is sharing by user with the plugin 'Share Your JIRA'.");
        }

        // No messages are returned, whether or not the event type was added.
        return Collections.emptySet();
    }

    @Override
    public String getPluginKey() {
        return pluginLicenseManager.getPluginKey();
    }
}
