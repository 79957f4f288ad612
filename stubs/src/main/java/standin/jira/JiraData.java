// Stand-in for Jira's stored data: the instance the in-memory Jira serves, read with Gson from one JSON file.
package standin.jira;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.customfields.impl.AbstractSingleFieldType;
import com.atlassian.jira.project.type.ProjectTypeKey;
import com.google.gson.Gson;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Users, roles, projects, issues with their comments and attachments, filters and plug-in settings.
 * Dates are written as ISO local date-times, e.g. "2024-03-01T09:30:00".
 */
public class JiraData {
    String baseUrl;
    String title;
    boolean mailServerDefined;
    List<String> enabledPlugins = new ArrayList<>();
    List<User> users = new ArrayList<>();
    List<Role> projectRoles = new ArrayList<>();
    List<Project> projects = new ArrayList<>();
    List<Issue> issues = new ArrayList<>();
    List<Filter> filters = new ArrayList<>();
    Map<String, Map<String, Object>> pluginSettings = new LinkedHashMap<>();

    public static JiraData read(Path dataFile) throws IOException {
        JiraData data;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, JiraData.class);
        }
        for (Issue issue : data.issues) {
            issue.project = data.project(issue.projectId);
            issue.reporterUser = data.userByKey(issue.reporter);
            issue.assigneeUser = data.userByKey(issue.assignee);
            issue.comments.forEach(comment -> {
                comment.issue = issue;
                comment.authorUser = data.userByKey(comment.author);
            });
            issue.attachments.forEach(attachment -> attachment.issueId = issue.id);
        }
        return data;
    }

    User userByKey(String key) {
        return users.stream().filter(user -> user.key.equals(key)).findFirst().orElse(null);
    }

    Project project(Long id) {
        return projects.stream().filter(project -> project.id.equals(id)).findFirst().orElse(null);
    }

    Role role(Long id) {
        return projectRoles.stream().filter(role -> role.id.equals(id)).findFirst().orElse(null);
    }

    Issue issue(Long id) {
        return issues.stream().filter(issue -> issue.id.equals(id)).findFirst().orElse(null);
    }

    static Timestamp timestamp(String isoDateTime) {
        return isoDateTime == null ? null : Timestamp.valueOf(LocalDateTime.parse(isoDateTime));
    }

    public static class User implements com.atlassian.jira.user.ApplicationUser {
        String key;
        String name;
        String displayName;
        String email;
        String password;
        boolean active = true;
        boolean systemAdmin;
        List<String> groups = new ArrayList<>();

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public String getUsername() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getEmailAddress() {
            return email;
        }

        public boolean isActive() {
            return active;
        }
    }

    public static class Role implements com.atlassian.jira.security.roles.ProjectRole {
        Long id;
        String name;

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /** The roles map holds, for each role id, the keys of the users in that role. */
    public static class Project implements com.atlassian.jira.project.Project {
        Long id;
        String key;
        String name;
        String typeKey;
        Map<String, List<String>> roles = new LinkedHashMap<>();

        public Long getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public ProjectTypeKey getProjectTypeKey() {
            return new ProjectTypeKey(typeKey);
        }

        /**
         * Only users listed by key count as members here, unlike Jira project roles, which can
         * also hold groups whose members count.
         */
        boolean hasMember(Role role, com.atlassian.jira.user.ApplicationUser user) {
            return user != null
                    && roles.getOrDefault(role.id.toString(), Collections.emptyList()).contains(user.getKey());
        }
    }

    public static class Priority implements com.atlassian.jira.issue.priority.Priority {
        String name;
        Long sequence;

        public Long getSequence() {
            return sequence;
        }
    }

    public static class Issue implements com.atlassian.jira.issue.MutableIssue {
        Long id;
        String key;
        Long projectId;
        String summary;
        String description;
        String status;
        Priority priority;
        String issueType;
        String reporter;
        String assignee;
        String created;
        String updated;
        String dueDate;
        String resolutionDate;
        List<Comment> comments = new ArrayList<>();
        List<Attachment> attachments = new ArrayList<>();
        transient Project project;
        transient User reporterUser;
        transient User assigneeUser;

        public Long getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getSummary() {
            return summary;
        }

        public String getDescription() {
            return description;
        }

        public Long getProjectId() {
            return projectId;
        }

        public Project getProjectObject() {
            return project;
        }

        public Priority getPriority() {
            return priority;
        }

        public Timestamp getCreated() {
            return timestamp(created);
        }

        public Timestamp getUpdated() {
            return timestamp(updated);
        }

        public Timestamp getResolutionDate() {
            return timestamp(resolutionDate);
        }

        public Timestamp getDueDate() {
            return timestamp(dueDate);
        }

        /** A calculated field type gives its value from the issue; other custom fields hold none. */
        @SuppressWarnings("rawtypes")
        public Object getCustomFieldValue(CustomField customField) {
            if (customField.getCustomFieldType() instanceof AbstractSingleFieldType) {
                // Any other custom field type gives null here, unlike Jira, which reads the value
                // stored for the issue.
                return ((AbstractSingleFieldType) customField.getCustomFieldType()).getValueFromIssue(customField, this);
            }
            return null;
        }

        public boolean isCreated() {
            return true;
        }
    }

    /** A comment restricted to a group or a project role names it; internal is the service desk flag. */
    public static class Comment implements com.atlassian.jira.issue.comments.Comment {
        Long id;
        String author;
        String body;
        String created;
        String groupLevel;
        Long roleLevelId;
        Boolean internal;
        transient Issue issue;
        transient User authorUser;

        public Long getId() {
            return id;
        }

        public Issue getIssue() {
            return issue;
        }

        public Timestamp getCreated() {
            return timestamp(created);
        }

        public String getGroupLevel() {
            return groupLevel;
        }

        public Long getRoleLevelId() {
            return roleLevelId;
        }

        public String getBody() {
            return body;
        }

        public User getAuthorApplicationUser() {
            return authorUser;
        }
    }

    /** The content is text, stored in UTF-8. */
    public static class Attachment implements com.atlassian.jira.issue.attachment.Attachment {
        Long id;
        String filename;
        String mimetype;
        String content = "";
        transient Long issueId;

        public Long getId() {
            return id;
        }

        public Long getIssueId() {
            return issueId;
        }

        public String getFilename() {
            return filename;
        }

        public Long getFilesize() {
            return (long) content.getBytes(StandardCharsets.UTF_8).length;
        }

        public String getMimetype() {
            return mimetype;
        }
    }

    /** A saved filter: its JQL has the form "project = KEY"; columns are the field ids it shows. */
    public static class Filter implements com.atlassian.jira.issue.search.SearchRequest {
        Long id;
        String name;
        String owner;
        String jql;
        boolean shared;
        List<String> columns = new ArrayList<>();

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Jql getQuery() {
            return new Jql(jql);
        }
    }

    public static class Jql implements com.atlassian.query.Query {
        final String text;

        Jql(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
