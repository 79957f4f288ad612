/*
 * Builds localized text for share history entries. The summary methods collect one short phrase
 * for each setting present in a share request, skip settings that are null or yield empty text,
 * and join the rest; an empty string means there is nothing to report. getShareSummaryForEMailSent
 * describes a sent e-mail, and getDisplayActionText turns a stored row's history type and display
 * name into the action line of the history page. Most texts come from the Jira I18nHelper; display
 * field names and action lines use the SAL I18nResolver.
 */
package misaza.plugins.shareYourJira.history;

import misaza.plugins.common.FieldProvider;
import misaza.plugins.shareYourJira.common.AbstractBaseFieldsRequest;
import misaza.plugins.shareYourJira.issue.CreateShareLinkRequest;
import misaza.plugins.shareYourJira.sharedContainer.ShareItem;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ShareHistoryLogItemFormatter {
    /**
     * Reports only the active flag of an existing share item; it delegates to the Boolean overload
     * and yields "" only when that overload returns empty.
     */
    public String getShareSummaryForActiveStatus(I18nHelper i18nHelper, ShareItem shareItem) {
        List<String> changes = new ArrayList<>();

        String activeStatusSummary = this.getShareSummaryForActiveStatus(i18nHelper, shareItem.isActive());
        if (activeStatusSummary != null && !activeStatusSummary.equals("")) changes.add(activeStatusSummary);

        return changes.size() == 0 ? "" : StringUtils.join(changes, ", ");
    }

    /**
     * For an issue request, puts the display-field phrase first and then the base phrases, joined
     * with ", ". For example, with no display fields, active false and a note set, the English
     * result is "Active: No, Note changed".
     */
    public String getShareSummaryForIssue(I18nHelper i18nHelper, I18nResolver i18nResolver, DateTimeFormatterFactory dateTimeFormatterFactory, CreateShareLinkRequest changeRequest) {
        List<String> changes = new ArrayList<>();

        String displayFieldsSummary = getShareSummaryForDisplayFields(i18nResolver, changeRequest.getDisplayingFields());
        if (displayFieldsSummary != null && !displayFieldsSummary.equals("")) changes.add(displayFieldsSummary);

        List<String> baseChanges = this.getBaseChanges(i18nHelper, dateTimeFormatterFactory, changeRequest);
        if (baseChanges.size() > 0) changes.addAll(baseChanges);

        return changes.size() == 0 ? "" : StringUtils.join(changes, ", ");
    }

    /**
     * Same as the issue variant but for filter requests, and joined with "; ", so the example
     * above would read "Active: No; Note changed".
     */
    public String getShareSummaryForFilter(I18nHelper i18nHelper, I18nResolver i18nResolver, DateTimeFormatterFactory dateTimeFormatterFactory, misaza.plugins.shareYourJira.filter.CreateShareLinkRequest changeRequest) {
        List<String> changes = new ArrayList<>();

        String displayFieldsSummary = getShareSummaryForDisplayFields(i18nResolver, changeRequest.getDisplayingFields());
        if (displayFieldsSummary != null && !displayFieldsSummary.equals("")) changes.add(displayFieldsSummary);

        List<String> baseChanges = this.getBaseChanges(i18nHelper, dateTimeFormatterFactory, changeRequest);
        if (baseChanges.size() > 0) changes.addAll(baseChanges);

        return changes.size() == 0 ? "" : StringUtils.join(changes, "; ");
    }

    /**
     * Collects phrases in a fixed order: active, validity from, validity to, password, IP lock,
     * note, logged-in-only. A null request value means the setting was not sent and adds nothing.
     */
    private List<String> getBaseChanges(I18nHelper i18nHelper, DateTimeFormatterFactory dateTimeFormatterFactory, AbstractBaseFieldsRequest changeRequest) {
        List<String> changes = new ArrayList<>();

        String activeStatusSummary = this.getShareSummaryForActiveStatus(i18nHelper, changeRequest.getActive());
        if (activeStatusSummary != null && !activeStatusSummary.equals("")) changes.add(activeStatusSummary);

        String validPeriodFromSummary = this.getShareSummaryForValidPeriodFrom(i18nHelper, dateTimeFormatterFactory, changeRequest.getValidPeriodFrom());
        if (validPeriodFromSummary != null && !validPeriodFromSummary.equals("")) changes.add(validPeriodFromSummary);

        String validPeriodToSummary = this.getShareSummaryForValidPeriodTo(i18nHelper, dateTimeFormatterFactory, changeRequest.getValidPeriodTo());
        if (validPeriodToSummary != null && !validPeriodToSummary.equals("")) changes.add(validPeriodToSummary);

        String passwordSummary = this.getShareSummaryForPassword(i18nHelper, changeRequest.getPassword());
        // A password equal to the literal PASSWORD_PLACEHOLDER is not counted as a change, so no
        // password phrase appears for it.
        if (passwordSummary != null && !passwordSummary.equals("") && !"PASSWORD_PLACEHOLDER".equals(changeRequest.getPassword())) changes.add(passwordSummary);

        String ipsLockSummary = this.getShareSummaryForIPsLock(i18nHelper, changeRequest.getIPsLock());
        if (ipsLockSummary != null && !ipsLockSummary.equals("")) changes.add(ipsLockSummary);

        String noteSummary = this.getShareSummaryForNote(i18nHelper, changeRequest.getNote());
        if (noteSummary != null && !noteSummary.equals("")) changes.add(noteSummary);

        String onlyLoggedInUserSummary = this.getShareSummaryForOnlyLoggedInUser(i18nHelper, changeRequest.getOnlyLoggedInUser());
        if (onlyLoggedInUserSummary != null && !onlyLoggedInUserSummary.equals("")) changes.add(onlyLoggedInUserSummary);

        return changes;
    }

    /**
     * A null or empty id list yields "", so no fields label is emitted; otherwise the ids are
     * resolved to fields through FieldProvider and the field names are listed.
     */
    private String getShareSummaryForDisplayFields(I18nResolver i18nResolver, @Nullable List<String> displayFieldIds) {
        if (displayFieldIds == null || displayFieldIds.size() == 0) return "";
        String fieldsAsString = "";

        FieldProvider fieldProvider = new FieldProvider();
        List<Field> fields = fieldProvider.getFieldsByFieldIds(displayFieldIds, i18nResolver);
        for (Field field : fields)
        {
            // Adds the separator only before the second and later names, so there is no leading or
            // trailing comma.
            if (!fieldsAsString.equals("")) fieldsAsString += ", ";
            fieldsAsString += field.getName();
        }
        // looks like: Description, id, duedate
        return i18nResolver.getText("misaza-sjy-fields-to-display") + ": " + fieldsAsString;
    }

    /**
     * Null means no active status was given and yields ""; otherwise the result is the label plus
     * a localized yes or no.
     */
    private String getShareSummaryForActiveStatus(I18nHelper i18nHelper, @Nullable Boolean active) {
        if (active == null) return "";
        String activeStatusAsString = i18nHelper.getText("admin.common.words.active") + ": ";
        if (active.equals(true))
        {
            // true means that share is active
            activeStatusAsString += i18nHelper.getText("common.words.yes");
        }
        else
        {
            // false means that share is inactive
            activeStatusAsString += i18nHelper.getText("common.words.no");        }
        // looks like: Active: Yes
        return activeStatusAsString;
    }

    /**
     * The user's formatter is given the locale of the supplied I18nHelper, so the date follows
     * that helper's language rather than only the user's default.
     */
    private String getShareSummaryForValidPeriodFrom(I18nHelper i18nHelper, DateTimeFormatterFactory dateTimeFormatterFactory, @Nullable Date validPeriodFrom) {
        if (validPeriodFrom == null) return "";

        DateTimeFormatter dateTimeFormatter =
                dateTimeFormatterFactory.formatter().forLoggedInUser().withLocale(i18nHelper.getLocale());

        // looks like: Validity period from: <formatted date>
        return i18nHelper.getText("misaza-sjy-validity-period") + " " +
                i18nHelper.getText("misaza-sjy-validity-period-from") + ": " + dateTimeFormatter.format(validPeriodFrom);
    }

    /**
     * Same as the from variant, with the to label, and it also returns "" when the date is null.
     */
    private String getShareSummaryForValidPeriodTo(I18nHelper i18nHelper, DateTimeFormatterFactory dateTimeFormatterFactory, @Nullable Date validPeriodTo) {
        if (validPeriodTo == null) return "";

        DateTimeFormatter dateTimeFormatter =
                dateTimeFormatterFactory.formatter().forLoggedInUser().withLocale(i18nHelper.getLocale());

        // looks like: Validity period to: <formatted date>
        return i18nHelper.getText("misaza-sjy-validity-period") + " " +
                i18nHelper.getText("misaza-sjy-validity-period-to") + ": " + dateTimeFormatter.format(validPeriodTo);
    }

    /**
     * Only the presence of a password is reported, never its value.
     */
    private String getShareSummaryForPassword(I18nHelper i18nHelper, @Nullable String password) {
        if (password == null) return "";

        // looks like: Password changed
        return i18nHelper.getText("misaza-sjy-password-changed");
    }

    /**
     * Only the presence of an IP lock value is reported, not its contents.
     */
    private String getShareSummaryForIPsLock(I18nHelper i18nHelper, @Nullable String ipsLock) {
        if (ipsLock == null) return "";

        // looks like: IP's lock changed
        return i18nHelper.getText("misaza-sjy-ips-lock-changed");
    }

    /**
     * Only the presence of a note is reported, not its text.
     */
    private String getShareSummaryForNote(I18nHelper i18nHelper, @Nullable String note) {
        if (note == null) return "";

        // looks like: Note changed
        return i18nHelper.getText("misaza-sjy-note-changed");
    }

    /**
     * Null yields ""; otherwise the result is the label plus a localized yes or no.
     */
    private String getShareSummaryForOnlyLoggedInUser(I18nHelper i18nHelper, @Nullable Boolean onlyLoggedInUser) {
        if (onlyLoggedInUser == null) return "";
        String onlyLoggedInUserAsString = i18nHelper.getText("misaza-sjy-only-logged-in-users") + ": ";
        if (onlyLoggedInUser.equals(true))
        {
            // true means that share is only for logged in users
            onlyLoggedInUserAsString += i18nHelper.getText("common.words.yes");
        }
        else
        {
            // false means that share is not only for logged in users
            onlyLoggedInUserAsString += i18nHelper.getText("common.words.no");
        }
        // looks like: Only for logged in users: Yes
        return onlyLoggedInUserAsString;
    }

    /**
     * The address list uses List.toString, so it appears in square brackets with comma-separated
     * entries.
     */
    public String getShareSummaryForEMailSent(I18nHelper i18nHelper, List<String> eMailAddresses, String message) {
        // looks like: [receiver@example.com] Message: text
        return eMailAddresses.toString() + " " +  i18nHelper.getText("misaza-syj-email-message") + ": " + message;
    }


    /**
     * Picks the message key from the history type and passes the stored display name as its
     * parameter.
     */
    public String getDisplayActionText(ShareHistoryItem shareHistoryItem, I18nResolver i18nResolver) {
        switch (shareHistoryItem.getHistoryType())
        {
            case CREATED:
                return i18nResolver.getText("misaza-sjy-history-share-created", shareHistoryItem.getDisplayName());
            case CHANGED:
                return i18nResolver.getText("misaza-sjy-history-share-changed", shareHistoryItem.getDisplayName());
            case CALLED:
                return i18nResolver.getText("misaza-sjy-history-share-called", shareHistoryItem.getDisplayName());
            case DELETED:
                return i18nResolver.getText("misaza-sjy-history-share-deleted", shareHistoryItem.getDisplayName());
            case EMAIL:
                return i18nResolver.getText("misaza-syj-history-share-emailed", shareHistoryItem.getDisplayName());
            // Reached only for a type with no case above; the page then shows an empty action
            // text.
            default:
                return "";
        }
    }
}
