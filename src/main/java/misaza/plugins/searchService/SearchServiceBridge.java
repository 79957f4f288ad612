/*
 * Declares a search abstraction that runs a Query and returns the matching issues as a list, with
 * overloads that take or omit the searching user and a PagerFilter limiting the returned page.
 */
package misaza.plugins.searchService;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.List;

public interface SearchServiceBridge
{
    List<Issue> search(Query query) throws SearchException;

    List<Issue> search(Query query, ApplicationUser user) throws SearchException;

    List<Issue> search(Query query, PagerFilter<?> pagerFilter) throws SearchException;

    List<Issue> search(Query query, ApplicationUser user, PagerFilter<?> pagerFilter) throws SearchException;
}
