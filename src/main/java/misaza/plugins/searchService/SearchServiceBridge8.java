/*
 * Runs issue searches through the SearchService component and reads the matches from the generic
 * SearchResults<Issue> with getResults. Every overload funnels into the four-argument search.
 * There, a missing user is taken from the authentication context's logged-in user and a missing
 * PagerFilter becomes an unlimited one. That method looks up the service, runs the query and
 * returns the result list.
 */
package misaza.plugins.searchService;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchServiceBridge8 implements SearchServiceBridge
{
    private Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    public List<Issue> search(Query query) throws SearchException
    {
        return search(query, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),
                PagerFilter.getUnlimitedFilter());
    }

    public List<Issue> search(Query query, ApplicationUser user) throws SearchException
    {
        return search(query, user, PagerFilter.getUnlimitedFilter());
    }

    /**
     * Uses the caller's PagerFilter but the logged-in user, who is null when nobody is logged in.
     */
    public List<Issue> search(Query query, PagerFilter<?> pagerFilter) throws SearchException
    {
        return search(query, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), pagerFilter);
    }

    /**
     * A SearchException is logged and thrown on, so the caller can tell a failed search from one
     * with no matches.
     */
    public List<Issue> search(Query query, ApplicationUser user, PagerFilter<?> pagerFilter) throws SearchException
    {
        SearchService searchService = ComponentAccessor
                .getComponentOfType(SearchService.class);

        // Typed as SearchResults<Issue>, so getResults below yields a List<Issue> without a cast.
        SearchResults<Issue> searchResults = null;

        try
        {
            searchResults = searchService.search(user, query, pagerFilter);
        }
        catch (SearchException exception)
        {
            logger.error(exception.getLocalizedMessage(), exception);
            throw exception;
        }

        // A null SearchResults yields a fresh empty list instead of null.
        if (searchResults != null)
        {
            return searchResults.getResults();
        }
        else
        {
            return new ArrayList<Issue>();
        }

    }

}
