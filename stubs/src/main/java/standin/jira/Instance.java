// Stand-in for the Jira instance: its properties, version, date format, plug-ins, plug-in settings and licences.
package standin.jira;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.template.velocity.VelocityParamFactory;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The base URL is the system property "jira.baseurl", else the data file's, else
 * http://localhost:2990/jira. The plug-in has no licence, ever.
 */
public class Instance implements ApplicationProperties, BuildUtilsInfo, DateTimeFormatterFactory, VelocityParamFactory,
        PluginAccessor, PluginSettingsFactory, PluginLicenseManager {
    public static final String PLUGIN_KEY = "misaza.plugins.shareYourJira";
    private static final int[] VERSION = {8, 20, 0};
    private final JiraData data;

    public Instance(JiraData data) {
        this.data = data;
    }

    public String getString(String key) {
        switch (key) {
            case "jira.baseurl":
                return System.getProperty("jira.baseurl",
                        data.baseUrl == null ? "http://localhost:2990/jira" : data.baseUrl);
            case "jira.title":
                return data.title;
            case "jira.version":
                return VERSION[0] + "." + VERSION[1] + "." + VERSION[2];
            default:
                return null;
        }
    }

    /** Comments may be restricted to groups; no other option is on. */
    public boolean getOption(String key) {
        return key.equals("jira.comment.level.visibility.groups");
    }

    public int[] getVersionNumbers() {
        return VERSION.clone();
    }

    public DateTimeFormatter formatter() {
        return new Formatter(Locale.ENGLISH);
    }

    /**
     * The map is always empty here, unlike Jira, which fills it with its standard template values.
     */
    public Map<String, Object> getDefaultVelocityParams() {
        return new HashMap<>();
    }

    /** Only this plug-in can be reached; its resources come from the classpath. */
    public Plugin getPlugin(String key) {
        if (!key.equals(PLUGIN_KEY)) {
            return null;
        }
        return name -> Instance.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
    }

    public boolean isPluginEnabled(String key) {
        return data.enabledPlugins.contains(key);
    }

    public PluginSettings createSettingsForKey(String key) {
        Map<String, Object> settings = data.pluginSettings.getOrDefault(key, Map.of());
        return settings::get;
    }

    public Option<PluginLicense> getLicense() {
        // No licence is ever returned here, unlike the Universal Plugin Manager, which returns the
        // installed licence when there is one.
        return Option.none();
    }

    public String getPluginKey() {
        return PLUGIN_KEY;
    }

    /** Every user sees dates in one pattern, e.g. "01/Mar/24 9:30 AM". */
    private static class Formatter implements DateTimeFormatter {
        private final Locale locale;

        Formatter(Locale locale) {
            this.locale = locale;
        }

        public DateTimeFormatter forLoggedInUser() {
            // Returns the same English formatter, unlike Jira, which applies the logged-in user's
            // own time zone and locale.
            return this;
        }

        public DateTimeFormatter withLocale(Locale locale) {
            return new Formatter(locale);
        }

        public String format(Date date) {
            return new SimpleDateFormat("dd/MMM/yy h:mm a", locale).format(date);
        }
    }
}
