/*
 * Builds absolute links from the jira.baseurl application property. Public share links point to
 * the plugin's showIssue and showFilter servlets and carry the share's token string and ID as
 * query parameters; the other links lead back to the issue or filter inside Jira itself.
 */
package misaza.plugins.shareYourJira;

import misaza.plugins.shareYourJira.sharedContainer.FilterShare;
import misaza.plugins.shareYourJira.sharedContainer.IssueShare;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.MutableIssue;

public class UrlBuilder
{

    private final ApplicationProperties applicationProperties;

    public UrlBuilder()
    {
        applicationProperties = ComponentAccessor.getApplicationProperties();
    }

    public String buildUrl(IssueShare issueShare)
    {
        return applicationProperties.getString("jira.baseurl") + "/plugins/servlet/shareYourJira/showIssue?&token="
                + issueShare.getToken().getToken() + "&id=" + issueShare.getID();
    }

    public String buildUrl(FilterShare filterShare)
    {
        return applicationProperties.getString("jira.baseurl") + "/plugins/servlet/shareYourJira/showFilter?&token="
                + filterShare.getToken().getToken() + "&id=" + filterShare.getID();
    }

    /**
     * The issue is looked up by its stored ID to get its current key for the browse URL. If the
     * lookup returns null, the literal string "deleted" is returned instead of a URL.
     */
    public String buildJiraDetailUrl(IssueShare issueShare)
    {
        MutableIssue mutableIssue = ComponentAccessor.getIssueManager().getIssueObject(issueShare.getIssueId());
        if (mutableIssue != null)
        {
            return applicationProperties.getString("jira.baseurl") + "/browse/" + mutableIssue.getKey();
        }
        return "deleted";
    }

    public String buildJiraDetailUrl(FilterShare filterShare)
    {
        return applicationProperties.getString("jira.baseurl") + "/issues/?filter=" + filterShare.getFilterId();
    }

}
