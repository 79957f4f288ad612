/*
 * Checks the plugin's license through the plugin license manager and builds an expiry message in
 * German or English. The message holds the licensed plugin name, or a fixed name when no license
 * is present.
 */
package misaza.plugins.common;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.Locale;

public class PluginLicenseValidator{

	private final PluginLicenseManager pluginLicenseManager;
	/**
	 * "{PLUGIN_NAME}" is replaced by the plugin name in getLocalizedErrorMessage.
	 */
	public final String LOCALE_ERROR_EN = "Invalid license: Your license of '{PLUGIN_NAME}' is expired. Please contact your admin to purchase a new license.";
	public final String LOCALE_ERROR_DE = "Ungültige Lizenz: Ihre Lizenz von '{PLUGIN_NAME}' ist abgelaufen. Bitte kontaktieren Sie Ihren Administrator, um eine neue Lizenz zu erwerben.";
	
	public PluginLicenseValidator(PluginLicenseManager pluginLicenseManager){
		this.pluginLicenseManager = pluginLicenseManager;
	}


	/**
	 * Validates whether the plugin has a license and whether that license is valid.
	 * @return true if there is a valid license, false else.
	 */
	public boolean hasValidLicense() {
		Option<PluginLicense> pluginLicenseOption = this.pluginLicenseManager.getLicense();
		// A missing license counts as invalid.
		if (!pluginLicenseOption.isDefined()){
			return false;
		}

		PluginLicense pluginLicense = pluginLicenseOption.get();

		if (!pluginLicense.isValid()){
			return false;
		}

		return true;
	}

	/**
	 * Only the language is compared, so "de_AT" also gets German. A null locale or any other
	 * language gets English.
	 */
	public String getLocalizedErrorMessage(final Locale locale) {
		// "MISAZA" is used only when no license is present.
		String pluginName = "MISAZA";
		Option<PluginLicense> pluginLicenseOption = this.pluginLicenseManager.getLicense();
		if (pluginLicenseOption.isDefined()) {
			pluginName = this.pluginLicenseManager.getLicense().get().getPluginName();
		}
		if (locale != null && locale.getLanguage().equals(new Locale("de").getLanguage())) {
			return LOCALE_ERROR_DE.replace("{PLUGIN_NAME}", pluginName);
		}
		return LOCALE_ERROR_EN.replace("{PLUGIN_NAME}", pluginName);
	}
}
