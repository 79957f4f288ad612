// Stand-in for Jira's issue services: issues, comments, attachments, filters and search, kept in memory.
package standin.jira;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.comment.property.CommentPropertyService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayout;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.io.InputStreamConsumer;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.upm.api.util.Option;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Search understands the JQL "project = KEY" and returns the issues of that project the user may
 * browse. A filter is visible to its owner, and to everyone when it is shared.
 */
public class Issues implements IssueManager, AttachmentManager, CommentManager, CommentPropertyService,
        SearchService, SearchRequestService, ColumnLayoutManager {
    private static final Pattern PROJECT_JQL = Pattern.compile("\\s*project\\s*=\\s*\"?([A-Za-z0-9_]+)\"?\\s*",
            Pattern.CASE_INSENSITIVE);
    private final JiraData data;
    private final Projects projects;

    public Issues(JiraData data, Projects projects) {
        this.data = data;
        this.projects = projects;
    }

    public MutableIssue getIssueObject(Long id) {
        return data.issue(id);
    }

    public Attachment getAttachment(Long id) {
        return data.issues.stream().flatMap(issue -> issue.attachments.stream())
                .filter(attachment -> attachment.id.equals(id)).findFirst().orElse(null);
    }

    public List<Attachment> getAttachments(Issue issue) {
        return new ArrayList<>(((JiraData.Issue) issue).attachments);
    }

    public <T> T streamAttachmentContent(Attachment attachment, InputStreamConsumer<T> consumer) throws IOException {
        byte[] content = ((JiraData.Attachment) attachment).content.getBytes(StandardCharsets.UTF_8);
        try (InputStream inputStream = new ByteArrayInputStream(content)) {
            return consumer.withInputStream(inputStream);
        }
    }

    public List<Comment> getComments(Issue issue) {
        return new ArrayList<>(((JiraData.Issue) issue).comments);
    }

    /** "sd.public.comment" holds {"internal": flag} for each comment that has the service desk flag. */
    public PropertyResult getProperty(ApplicationUser user, Long commentId, String propertyKey) {
        JiraData.Comment comment = data.issues.stream().flatMap(issue -> issue.comments.stream())
                .filter(candidate -> candidate.id.equals(commentId)).findFirst().orElse(null);
        if (!"sd.public.comment".equals(propertyKey) || comment == null || comment.internal == null) {
            return Option::none;
        }
        String value = "{\"internal\": " + comment.internal + "}";
        return () -> Option.some(() -> value);
    }

    public SearchResults<Issue> search(ApplicationUser user, Query query, PagerFilter<?> pagerFilter)
            throws SearchException {
        Matcher matcher = PROJECT_JQL.matcher(String.valueOf(query));
        // Any other JQL fails with a SearchException in this stub, unlike Jira, which evaluates
        // the full query language.
        if (!(query instanceof JiraData.Jql) || !matcher.matches()) {
            throw new SearchException("Only queries of the form 'project = KEY' are understood: " + query);
        }
        List<Issue> found = data.issues.stream()
                .filter(issue -> issue.project != null && issue.project.key.equalsIgnoreCase(matcher.group(1)))
                .filter(issue -> projects.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user))
                .skip(pagerFilter.getStart())
                .limit(pagerFilter.getMax() < 0 ? Long.MAX_VALUE : pagerFilter.getMax())
                .collect(Collectors.toList());
        return new SearchResults<>(found);
    }

    public SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId) {
        ApplicationUser user = serviceContext.getLoggedInApplicationUser();
        return data.filters.stream().filter(filter -> filter.id.equals(filterId))
                .filter(filter -> filter.shared || user != null && Objects.equals(filter.owner, user.getKey()))
                .findFirst().orElse(null);
    }

    /**
     * The user is ignored and the filter's stored columns are always used, unlike Jira, which can
     * give each user their own column layout.
     */
    public ColumnLayout getColumnLayout(ApplicationUser user, SearchRequest filter) {
        List<String> columns = ((JiraData.Filter) filter).columns;
        return columnUser -> columns.stream().map(id -> (ColumnLayoutItem) () -> id).collect(Collectors.toList());
    }
}
