/*
 * Checks that the license validator reports no valid license and picks its error text by locale,
 * with {PLUGIN_NAME} filled in as MISAZA.
 */
package misaza.plugins.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import java.util.Locale;
import misaza.plugins.testutil.TestJira;
import org.junit.jupiter.api.Test;

class PluginLicenseValidatorTest {

    @Test
    void withoutALicenceTheValidatorRefusesInTheUsersLanguage() {
        TestJira.load();
        PluginLicenseValidator validator = new PluginLicenseValidator(ComponentAccessor.getComponent(PluginLicenseManager.class));

        assertFalse(validator.hasValidLicense());
        assertEquals(validator.LOCALE_ERROR_DE.replace("{PLUGIN_NAME}", "MISAZA"), validator.getLocalizedErrorMessage(Locale.GERMANY));
        // French has no text of its own here, so it gets the English message.
        assertEquals(validator.LOCALE_ERROR_EN.replace("{PLUGIN_NAME}", "MISAZA"), validator.getLocalizedErrorMessage(Locale.FRENCH));
    }
}
