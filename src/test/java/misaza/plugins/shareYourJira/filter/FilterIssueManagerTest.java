/*
 * Checks that FilterIssueManager returns a filter's issues, names the projects among them where
 * the user may not share, and drops those projects' issues. The results of two filters are joined
 * so that one list spans both projects.
 */
package misaza.plugins.shareYourJira.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import misaza.plugins.testutil.TestJira;
import org.junit.jupiter.api.Test;
import standin.ao.H2ActiveObjects;

class FilterIssueManagerTest {

    @Test
    void issuesOfProjectsWithoutAShareRoleAreLeftOut() throws Exception {
        TestJira.load();
        H2ActiveObjects activeObjects = new H2ActiveObjects();
        TestJira.allowSharing(activeObjects, 1, "10001");
        TestJira.allowSharing(activeObjects, 2, "10002");
        FilterIssueManager manager = new FilterIssueManager(activeObjects);
        ApplicationUser dev = TestJira.user("dev");
        SearchRequestService filters = ComponentAccessor.getComponent(SearchRequestService.class);

        List<Issue> issues = new ArrayList<>(manager.getIssuesFromFilter(filters.getFilter(new JiraServiceContextImpl(dev), 1L), dev));
        issues.addAll(manager.getIssuesFromFilter(filters.getFilter(new JiraServiceContextImpl(dev), 2L), dev));
        // getIssuesFromFilter does not filter by share permission itself, since SD-1 is still in
        // the list.
        assertEquals(List.of("SOFT-1", "SOFT-2", "SD-1"), keys(issues));

        List<Project> excluded = manager.getProjectsWithoutSharePermission(issues, dev);
        // Of the projects in the list, only SD lacks share permission for dev.
        assertEquals(List.of("SD"), excluded.stream().map(Project::getKey).collect(Collectors.toList()));
        // Removing the excluded project keeps the other issues in their order.
        assertEquals(List.of("SOFT-1", "SOFT-2"), keys(manager.getIssuesFilteredByExcludedProjects(issues, excluded)));
    }

    /**
     * Turns issues into their keys in list order, so the assertions compare plain strings.
     */
    private static List<String> keys(List<Issue> issues) {
        return issues.stream().map(Issue::getKey).collect(Collectors.toList());
    }
}
