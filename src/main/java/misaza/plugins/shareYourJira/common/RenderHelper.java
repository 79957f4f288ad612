/*
 * Supplies display values for issue shares and filter shares: target names, keys and type labels,
 * creator details, creation times, links, and call counts from the share history. Overloads on
 * IssueShare and FilterShare let a caller use one method name for either kind of share. Issues are
 * looked up through the issue manager without the user, while filters are fetched through the
 * search request service in a context built for the given user. A missing target yields the
 * localized text under jap.view.user.deleted instead of a name or key.
 */
package misaza.plugins.shareYourJira.common;

import misaza.plugins.shareYourJira.UrlBuilder;
import misaza.plugins.shareYourJira.history.ShareHistoryItem;
import misaza.plugins.shareYourJira.history.ShareHistoryManager;
import misaza.plugins.shareYourJira.sharedContainer.FilterShare;
import misaza.plugins.shareYourJira.sharedContainer.IssueShare;
import misaza.plugins.shareYourJira.sharedContainer.ShareItem;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.message.I18nResolver;

import java.net.URI;

public class RenderHelper {

    private final IssueManager issueManager;
    private final UserManager jiraUserManager;
    private final SearchRequestService searchRequestService;
    private final I18nResolver i18nResolver;
    private final DateTimeFormatterFactory dateTimeFormatterFactory;
    /**
     * Builds both the public share link and the Jira detail link for either share type.
     */
    private final UrlBuilder urlBuilder;
    private final AvatarService avatarService;
    /**
     * History store read for call counts, built on the ActiveObjects passed to the constructor.
     */
    private final ShareHistoryManager shareHistoryManager;




    /**
     * Issue manager, user manager and avatar service come from ComponentAccessor, while the search
     * service, i18n resolver and formatter factory are supplied by the caller.
     */
    public RenderHelper(SearchRequestService searchRequestService, I18nResolver i18nResolver, DateTimeFormatterFactory dateTimeFormatterFactory, ActiveObjects activeObjects)
    {
        issueManager = ComponentAccessor.getIssueManager();
        jiraUserManager = ComponentAccessor.getUserManager();
        this.searchRequestService = searchRequestService;
        this.i18nResolver = i18nResolver;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        urlBuilder = new UrlBuilder();
        shareHistoryManager = new ShareHistoryManager(activeObjects);
        avatarService = ComponentAccessor.getAvatarService();
    }

    /**
     * Existence means only that the issue manager returns an issue for the stored ID; the user
     * plays no part in this lookup.
     */
    public boolean shareTargetExists(IssueShare issueShare,ApplicationUser user)
    {
        Issue issue = this.issueManager.getIssueObject(issueShare.getIssueId());
        return issue != null;
    }

    public boolean shareTargetExists(FilterShare filterShare,ApplicationUser user)
    {
        JiraServiceContext serviceContext = new JiraServiceContextImpl(user);

        // Any null result is treated as an absent target, whatever reason the service has for
        // returning it.
        SearchRequest filter = this.searchRequestService.getFilter(serviceContext,filterShare.getFilterId());

        return (filter != null);
    }

    public String getName(IssueShare issueShare,ApplicationUser user)
    {
        Issue issue = this.issueManager.getIssueObject(issueShare.getIssueId());
        if (issue == null)
        {
            return this.i18nResolver.getText("jap.view.user.deleted");
        }
        else
        {
            // Key ABC-1 with summary Login fails renders as "[ABC-1] Login fails".
            return "["+issue.getKey()+"] "+issue.getSummary();
        }
    }

    public String getName(FilterShare filterShare,ApplicationUser user)
    {
        JiraServiceContext serviceContext = new JiraServiceContextImpl(user);

        SearchRequest filter = this.searchRequestService.getFilter(serviceContext,filterShare.getFilterId());

        if (filter == null)
        {
            return this.i18nResolver.getText("jap.view.user.deleted");
        }
        else
        {
            return filter.getName();
        }
    }

    /**
     * A missing issue gives the same localized fallback text as getName, so the key column never
     * comes back null.
     */
    public String getKey(IssueShare issueShare,ApplicationUser user)
    {
        Issue issue = this.issueManager.getIssueObject(issueShare.getIssueId());
        if (issue == null)
        {
            return this.i18nResolver.getText("jap.view.user.deleted");
        }
        else
        {
            return issue.getKey();
        }
    }

    public String getType(IssueShare issueShare)
    {
        return this.i18nResolver.getText("common.words.issue");
    }

    public String getType(FilterShare filterShare)
    {
        return this.i18nResolver.getText("timetracking.filter");
    }


    /**
     * Returns an empty string rather than null when the token's user key no longer resolves to a
     * user.
     */
    public String getCreatorName(ShareItem shareItem)
    {
        ApplicationUser user = this.getCreator(shareItem);

        if (user == null)
        {
            return "";
        }
        else
        {
            return user.getDisplayName();
        }
    }

    /**
     * Resolves by the user key stored on the share's token; the result may be null, which
     * getCreatorName handles.
     */
    public ApplicationUser getCreator(ShareItem shareItem)
    {
        return jiraUserManager.getUserByKey(shareItem.getToken().getUserKey());
    }

    public String getAvatarUrl(ApplicationUser currentUser, ApplicationUser userItem)
    {
        // The avatar is resolved at the small size as seen by currentUser, and the URI is returned
        // as a string.
        URI avatarUri = this.avatarService.getAvatarURL(currentUser, userItem, Avatar.Size.SMALL);
        return avatarUri.toString();
    }

    public String getCreatedDate(ShareItem shareItem)
    {
        // Formatting follows the logged-in user's date and time preferences, not those of the
        // share's creator.
        DateTimeFormatter dateTimeFormatter = dateTimeFormatterFactory.formatter().forLoggedInUser();

        return dateTimeFormatter.format(shareItem.getToken().getCreated());
    }

    /**
     * Returns milliseconds since the epoch as text, a machine-readable companion to
     * getCreatedDate; a creation time 1500 ms after the epoch gives "1500".
     */
    public String getCreatedDateSort(ShareItem shareItem)
    {
        return String.valueOf(shareItem.getToken().getCreated().getTime());
    }

    public String getUrl(IssueShare issueShare)
    {
        return this.urlBuilder.buildUrl(issueShare);
    }

    public String getJiraDetailUrl(IssueShare issueShare)
    {
        return this.urlBuilder.buildJiraDetailUrl(issueShare);
    }

    public int getCountCalls(IssueShare issueShare)
    {
        // Counts history entries for this share ID with type ISSUE; the filter overload passes
        // FILTER with its own IDs.
        return this.shareHistoryManager.getCountCallsByShareId(issueShare.getID(), ShareHistoryItem.SharedItemType.ISSUE);
    }

    public int getCountCalls(FilterShare filterShare)
    {
        return this.shareHistoryManager.getCountCallsByShareId(filterShare.getID(),ShareHistoryItem.SharedItemType.FILTER);
    }

    public String getShareDomIdSuffix(IssueShare issueShare)
    {
        // Share ID 42 gives "-issue-42", while a filter share with the same ID gives "-filter-42",
        // so element IDs built from the suffix stay distinct.
        return "-issue-"+issueShare.getID();
    }

    public String getShareDomIdSuffix(FilterShare filterShare)
    {
        return "-filter-"+filterShare.getID();
    }

    public String getUrl(FilterShare filterShare)
    {
        return this.urlBuilder.buildUrl(filterShare);
    }

    public String getJiraDetailUrl(FilterShare filterShare)
    {
        return this.urlBuilder.buildJiraDetailUrl(filterShare);
    }

    public String getEditLinkUrl(IssueShare issueShare)
    {
        // The path has no host or context path in front of it.
        return "/plugins/servlet/shareYourJira/editIssueShareLink?id="+issueShare.getID();
    }

    public String getEditLinkUrl(IssueShare issueShare,int sendMail)
    {
        // sendMail is appended as given, so ID 5 with sendMail 1 gives
        // editIssueShareLink?id=5&sendMail=1.
        return "/plugins/servlet/shareYourJira/editIssueShareLink?id="+ issueShare.getID()+"&sendMail="+sendMail;
    }

    public String getEditLinkUrl(FilterShare filterShare)
    {
        // Filter edit links name the parameter filterShareId, while issue edit links use id.
        return "/plugins/servlet/shareYourJira/editFilterShareLink?filterShareId="+filterShare.getID();
    }

    public String getEditLinkUrl(FilterShare filterShare,int sendMail)
    {
        return "/plugins/servlet/shareYourJira/editFilterShareLink?filterShareId="+filterShare.getID()+"&sendMail="+sendMail;
    }

    public String getHistoryLinkUrl(IssueShare issueShare)
    {
        // Both history pages receive the share ID under the parameter shareId.
        return "/plugins/servlet/shareYourJira/showIssueShareHistory?shareId="+issueShare.getID();
    }

    public String getHistoryLinkUrl(FilterShare filterShare)
    {
        return "/plugins/servlet/shareYourJira/showFilterShareHistory?shareId="+filterShare.getID();
    }

    public String getLinkData(IssueShare issueShare)
    {
        // The surrounding spaces let the fragment sit between other attributes in a tag; ID 7
        // gives data-issue-share-id="7" with a space at each end.
        return " data-issue-share-id=\""+issueShare.getID()+"\" ";
    }

    public String getLinkData(FilterShare filterShare)
    {
        return " data-filter-share-id=\""+filterShare.getID()+"\" ";
    }

    /**
     * A null note becomes an empty string, so the output never shows null.
     */
    public String getNote(ShareItem shareItem)
    {
        if (shareItem.getNote() == null)
        {
            return "";
        }
        else
        {
            return shareItem.getNote();
        }
    }
}
