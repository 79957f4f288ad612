// Stand-in for Jira's i18n: the plug-in's bundle, then the Jira texts it uses, then the key itself.
package standin.jira;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks a key up in the plug-in's bundle "i18n/shareYourJira", then in "standin/jira-texts"; a key
 * found in neither is its own text. Arguments fill the text through MessageFormat.
 */
public class Texts implements I18nResolver, I18nHelper, I18nHelper.BeanFactory {
    private static final String[] BUNDLES = {"i18n/shareYourJira", "standin/jira-texts"};
    private final Locale locale;

    public Texts(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getText(String key) {
        for (String bundle : BUNDLES) {
            try {
                return ResourceBundle.getBundle(bundle, locale,
                        ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString(key);
            } catch (MissingResourceException missing) {
                // not in this bundle: try the next
            }
        }
        return key;
    }

    public String getText(String key, Serializable... arguments) {
        return new MessageFormat(getText(key), locale).format(arguments);
    }

    public I18nHelper getInstance(Locale locale) {
        return new Texts(locale);
    }

    public I18nHelper getInstance(ApplicationUser user) {
        return new Texts(locale);
    }
}
