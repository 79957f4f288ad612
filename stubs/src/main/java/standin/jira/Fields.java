// Stand-in for Jira's field services: the system fields, custom fields and the wiki renderer, kept in memory.
package standin.jira;

import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.HtmlUtils;

/**
 * The system fields show the issue's value as escaped HTML. Custom field types are registered by the
 * host under "pluginKey:moduleKey"; a created custom field keeps its type.
 */
public class Fields implements FieldManager, FieldLayoutManager, CustomFieldManager, ManagedConfigurationItemService,
        TranslationManager, RendererManager {
    private static final Logger LOG = LoggerFactory.getLogger(Fields.class);
    private final Map<String, SystemField> systemFields = new LinkedHashMap<>();
    private final Map<String, CustomFieldType> customFieldTypes = new LinkedHashMap<>();
    private final List<CustomField> customFields = new ArrayList<>();
    private final Map<String, ManagedConfigurationItem> managedItems = new LinkedHashMap<>();
    private final Texts texts;

    /**
     * Field layouts, custom fields, translations and renderers are all kept in memory in this
     * stub, so nothing here is saved or visible to other instances, unlike Jira, which stores them
     * in its database.
     */
    public Fields(Texts texts, Instance instance) {
        this.texts = texts;
        Function<Date, String> date = value -> value == null ? "" : instance.formatter().format(value);
        Function<JiraData.User, String> user = value -> value == null ? "" : value.displayName;
        add("issuekey", issue -> issue.key);
        add("summary", issue -> issue.summary);
        add("description", issue -> issue.description);
        add("project", issue -> issue.project == null ? "" : issue.project.name);
        add("status", issue -> issue.status);
        add("priority", issue -> issue.priority == null ? "" : issue.priority.name);
        add("issuetype", issue -> issue.issueType);
        add("assignee", issue -> user.apply(issue.assigneeUser));
        add("reporter", issue -> user.apply(issue.reporterUser));
        add("created", issue -> date.apply(issue.getCreated()));
        add("updated", issue -> date.apply(issue.getUpdated()));
        add("duedate", issue -> date.apply(issue.getDueDate()));
        add("resolutiondate", issue -> date.apply(issue.getResolutionDate()));
    }

    private void add(String id, Function<JiraData.Issue, String> value) {
        systemFields.put(id, new SystemField(id, value));
    }

    void registerCustomFieldType(String key, CustomFieldType type) {
        customFieldTypes.put(key, type);
    }

    public boolean isNavigableField(String id) {
        return systemFields.containsKey(id);
    }

    public NavigableField getNavigableField(String id) {
        return systemFields.get(id);
    }

    public Set<NavigableField> getNavigableFields() {
        return new LinkedHashSet<>(systemFields.values());
    }

    public FieldLayout getFieldLayout(Issue issue) {
        // Every field id gives a null layout item in this stub, unlike Jira, which gives an item
        // for each field in the issue's layout.
        return fieldId -> null;
    }

    public List<CustomField> getCustomFieldObjects() {
        return new ArrayList<>(customFields);
    }

    public CustomFieldType getCustomFieldType(String key) {
        return customFieldTypes.get(key);
    }

    /**
     * The description, searcher, contexts and issue types are ignored in this stub, unlike Jira,
     * which stores them with the new field.
     */
    public CustomField createCustomField(String fieldName, String description, CustomFieldType fieldType,
            Object searcher, List<JiraContextNode> contexts, List<IssueType> issueTypes) {
        String id = "customfield_" + (10000 + customFields.size());
        CustomField field = new CustomField() {
            public String getId() {
                return id;
            }

            public CustomFieldType getCustomFieldType() {
                return fieldType;
            }

            @Override
            public String toString() {
                return fieldName;
            }
        };
        customFields.add(field);
        LOG.info("Custom field {} created: {}", id, fieldName);
        return field;
    }

    public ManagedConfigurationItem getManagedCustomField(CustomField customField) {
        return managedItems.getOrDefault(customField.getId(),
                new ManagedConfigurationItem(customField.getId(), false, null));
    }

    public void updateManagedConfigurationItem(ManagedConfigurationItem item) {
        managedItems.put(item.getItemId(), item);
    }

    /**
     * The translation is only logged and never stored, unlike Jira, which keeps it and shows the
     * translated name in that locale.
     */
    public void setCustomFieldTranslation(CustomField customField, Locale locale, String translatedName,
            String translatedDesc) {
        LOG.info("Custom field {} is named '{}' in {}", customField.getId(), translatedName, locale);
    }

    public JiraRendererPlugin getRendererForType(String rendererType) {
        // The renderer type is ignored and the value is only HTML-escaped, unlike Jira's wiki
        // renderer, which turns wiki markup into HTML.
        return (value, issueRenderContext) -> value == null ? "" : HtmlUtils.htmlEscape(value);
    }

    private class SystemField implements NavigableField {
        private final String id;
        private final Function<JiraData.Issue, String> value;

        SystemField(String id, Function<JiraData.Issue, String> value) {
            this.id = id;
            this.value = value;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return texts.getText(getColumnHeadingKey());
        }

        public String getColumnHeadingKey() {
            return "issue.field." + id;
        }

        public String getColumnViewHtml(FieldLayoutItem fieldLayoutItem, Map<String, Object> displayParams, Issue issue) {
            String shown = value.apply((JiraData.Issue) issue);
            return shown == null ? "" : HtmlUtils.htmlEscape(shown);
        }
    }
}
