/*
 * Checks that the first findSetting on an empty store returns a setting with default email system
 * and template variants, and that a second call returns the same row instead of a new one.
 */
package misaza.plugins.shareYourJira.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import standin.ao.H2ActiveObjects;

class GlobalSettingManagerTest {

    @Test
    void theFirstReadGivesTheDefaults() {
        GlobalSettingManager manager = new GlobalSettingManager(new H2ActiveObjects());

        GlobalSetting setting = manager.findSetting();

        assertEquals("shareYourJira", setting.getEmailSystem());
        assertEquals("default", setting.getEmailTemplateVariant());
        assertEquals("default", setting.getIssueTemplateVariant());
        assertEquals(setting.getID(), manager.findSetting().getID());
    }
}
