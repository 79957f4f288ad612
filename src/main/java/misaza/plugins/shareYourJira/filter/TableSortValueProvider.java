/*
 * Turns issue field values into string sort keys for the shared issue table. It covers the
 * built-in created, updated, resolution and due dates, priority, and date, date-time and number
 * custom fields. Custom fields are looked up by id in a map built once in the constructor, and
 * their kind is recognised by the module class name of their type descriptor. Missing dates become
 * epoch 0 and missing numbers 0.0, while other fields get no key.
 */
package misaza.plugins.shareYourJira.filter;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.AbstractSingleFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableSortValueProvider {
    /**
     * Keyed by CustomField.getId(). If two fields report the same id, the later one in the list
     * wins.
     */
    private Map<String, CustomField> customFieldsById;

    TableSortValueProvider(List<String> ids, List<CustomField> customFields) {
        this.customFieldsById = new HashMap<String, CustomField>();
        for (CustomField customField : customFields) {
            this.customFieldsById.put(customField.getId(), customField);
        }
    }

    /**
     * Dates give epoch milliseconds as text; for example a created timestamp of new
     * Timestamp(1000) yields "1000" and a null due date yields "0". Priority gives its sequence
     * number, or "" when the issue has none.
     */
    public String getSortValue(String id, Issue issue) {
        switch (id) {
        case "created":
            return getTimestampSortValue(issue.getCreated()).toString();
        case "updated":
            return getTimestampSortValue(issue.getUpdated()).toString();
        case "resolutiondate":
            return getTimestampSortValue(issue.getResolutionDate()).toString();
        case "duedate":
            return getTimestampSortValue(issue.getDueDate()).toString();
        case "priority":
            Priority issuePriority = issue.getPriority();
            if (issuePriority == null) {
                return "";
            }

            return issue.getPriority().getSequence().toString();
        // The date check runs before the number check. An id that is neither a known custom date
        // nor a number field, including an unknown id, returns null.
        default:
            // Check custom field type.
            if (isCustomFieldTimestamp(id)) {
                return getTimestampSortValue(getCustomFieldTimestamp(id, issue)).toString();

            } else if (isCustomFieldNumber(id)) {
                return getNumberSortValue(getCustomFieldNumber(id, issue)).toString();
            }

            return null;
        }
    }

    /**
     * A null timestamp is replaced by epoch 0, so a missing date gets the same key as
     * 1970-01-01T00:00:00Z, namely 0.
     */
    public Long getTimestampSortValue(Timestamp timestamp) {
        if (timestamp == null) {
            timestamp = new Timestamp(0);
        }

        return timestamp.getTime();
    }

    public boolean isCustomFieldTimestamp(String id) {
        // An unknown id falls back to "", which fails the instanceof test below, so the method
        // returns false. Only fields whose descriptor module class is DateCFType or DateTimeCFType
        // count as timestamps.
        Object customFieldType = this.customFieldsById.get(id) != null ? this.customFieldsById.get(id).getCustomFieldType() : "";
        if (customFieldType instanceof AbstractSingleFieldType) {
            AbstractSingleFieldType abstractSingleFieldType = (AbstractSingleFieldType) customFieldType;
            if (abstractSingleFieldType.getDescriptor() != null) {
                CustomFieldTypeModuleDescriptor descriptor = abstractSingleFieldType.getDescriptor();
                if (descriptor.getModuleClass() != null
                        && (descriptor.getModuleClass().getName().equals("com.atlassian.jira.issue.customfields.impl.DateCFType")
                        || descriptor.getModuleClass().getName().equals("com.atlassian.jira.issue.customfields.impl.DateTimeCFType"))) {

                    return true;
                }
            }
        }

        return false;
    }

    public Timestamp getCustomFieldTimestamp(String id, Issue issue) {
        // Any value that is not a Timestamp, including null, gives epoch 0.
        if (issue.getCustomFieldValue(this.customFieldsById.get(id)) instanceof Timestamp) {
            return (Timestamp) issue.getCustomFieldValue(this.customFieldsById.get(id));
        }

        return new Timestamp(0);
    }

    /**
     * A null number becomes 0.0, so getSortValue renders it as "0.0".
     */
    public Double getNumberSortValue(Double number) {
        if (number == null) {
            number = 0.0;
        }

        return number;
    }

    public boolean isCustomFieldNumber(String id) {
        // This mirrors isCustomFieldTimestamp, but only the NumberCFType module class qualifies.
        Object customFieldType = this.customFieldsById.get(id) != null ? this.customFieldsById.get(id).getCustomFieldType() : "";
        if (customFieldType instanceof AbstractSingleFieldType) {
            AbstractSingleFieldType abstractSingleFieldType = (AbstractSingleFieldType) customFieldType;
            if (abstractSingleFieldType.getDescriptor() != null) {
                CustomFieldTypeModuleDescriptor descriptor = abstractSingleFieldType.getDescriptor();
                if (descriptor.getModuleClass() != null
                        && descriptor.getModuleClass().getName().equals("com.atlassian.jira.issue.customfields.impl.NumberCFType")) {

                    return true;
                }
            }
        }

        return false;
    }

    public Double getCustomFieldNumber(String id, Issue issue) {
        // Any value that is not a Double, including null, gives 0.0.
        if (issue.getCustomFieldValue(this.customFieldsById.get(id)) instanceof Double) {
            return (Double) issue.getCustomFieldValue(this.customFieldsById.get(id));
        }

        return 0.0;
    }
}
