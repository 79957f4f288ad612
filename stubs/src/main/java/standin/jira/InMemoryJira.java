// Stand-in for the Jira host's services: builds the in-memory services from a data file and registers them.
package standin.jira;

import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.comment.property.CommentPropertyService;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.template.velocity.VelocityParamFactory;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

/**
 * The host calls {@link #load} once before the plug-in runs; each service is then found in
 * {@link ComponentAccessor} under its Jira type and under its own class (Users, Projects, Issues,
 * Fields, Notifications, Instance, Texts). Per request the host binds the logged-in user with
 * {@link #setLoggedInUser}.
 */
public final class InMemoryJira {
    private InMemoryJira() {
    }

    public static JiraData load(Path dataFile) throws IOException {
        JiraData data = JiraData.read(dataFile);
        Instance instance = new Instance(data);
        // All texts are in English for every user in this stub, unlike Jira, which picks each
        // user's own locale.
        Texts texts = new Texts(Locale.ENGLISH);
        Users users = new Users(data, instance);
        Projects projects = new Projects(data);
        Issues issues = new Issues(data, projects);
        Fields fields = new Fields(texts, instance);
        Notifications notifications = new Notifications(data.mailServerDefined);

        ComponentAccessor.register(Instance.class, instance);
        ComponentAccessor.register(ApplicationProperties.class, instance);
        ComponentAccessor.register(BuildUtilsInfo.class, instance);
        ComponentAccessor.register(DateTimeFormatterFactory.class, instance);
        ComponentAccessor.register(VelocityParamFactory.class, instance);
        ComponentAccessor.register(PluginAccessor.class, instance);
        ComponentAccessor.register(PluginSettingsFactory.class, instance);
        ComponentAccessor.register(PluginLicenseManager.class, instance);
        ComponentAccessor.register(Texts.class, texts);
        ComponentAccessor.register(I18nResolver.class, texts);
        ComponentAccessor.register(I18nHelper.BeanFactory.class, texts);
        ComponentAccessor.register(Users.class, users);
        ComponentAccessor.register(com.atlassian.jira.user.util.UserManager.class, users);
        ComponentAccessor.register(com.atlassian.sal.api.user.UserManager.class, users);
        ComponentAccessor.register(UserSearchService.class, users);
        ComponentAccessor.register(GroupManager.class, users);
        ComponentAccessor.register(JiraAuthenticationContext.class, users);
        ComponentAccessor.register(GlobalPermissionManager.class, users);
        ComponentAccessor.register(AvatarService.class, users);
        ComponentAccessor.register(Projects.class, projects);
        ComponentAccessor.register(ProjectManager.class, projects);
        ComponentAccessor.register(ProjectRoleManager.class, projects);
        ComponentAccessor.register(PermissionManager.class, projects);
        ComponentAccessor.register(Issues.class, issues);
        ComponentAccessor.register(IssueManager.class, issues);
        ComponentAccessor.register(AttachmentManager.class, issues);
        ComponentAccessor.register(CommentManager.class, issues);
        ComponentAccessor.register(CommentPropertyService.class, issues);
        ComponentAccessor.register(SearchService.class, issues);
        ComponentAccessor.register(SearchRequestService.class, issues);
        ComponentAccessor.register(ColumnLayoutManager.class, issues);
        ComponentAccessor.register(Fields.class, fields);
        ComponentAccessor.register(FieldManager.class, fields);
        ComponentAccessor.register(FieldLayoutManager.class, fields);
        ComponentAccessor.register(CustomFieldManager.class, fields);
        ComponentAccessor.register(ManagedConfigurationItemService.class, fields);
        ComponentAccessor.register(TranslationManager.class, fields);
        ComponentAccessor.register(RendererManager.class, fields);
        ComponentAccessor.register(Notifications.class, notifications);
        ComponentAccessor.register(EventTypeManager.class, notifications);
        ComponentAccessor.register(IssueEventManager.class, notifications);
        ComponentAccessor.register(MailQueue.class, notifications);
        ComponentAccessor.register(MailServerManager.class, notifications);
        // Services the plug-in is handed but never calls.
        ComponentAccessor.register(IssuePropertyService.class, new IssuePropertyService() { });
        ComponentAccessor.register(CustomFieldValuePersister.class, new CustomFieldValuePersister() { });
        ComponentAccessor.register(GenericConfigManager.class, new GenericConfigManager() { });
        return data;
    }

    /** The active user with this name and password, or null. */
    public static ApplicationUser authenticate(String name, String password) {
        return ComponentAccessor.getComponent(Users.class).authenticate(name, password);
    }

    /** Binds the user to the current thread, or makes the thread anonymous for null. */
    public static void setLoggedInUser(ApplicationUser user) {
        Users.bind(user);
    }

    /** Makes a custom field type known under its complete key "pluginKey:moduleKey". */
    public static void registerCustomFieldType(String key, CustomFieldType type) {
        ComponentAccessor.getComponent(Fields.class).registerCustomFieldType(key, type);
    }
}
