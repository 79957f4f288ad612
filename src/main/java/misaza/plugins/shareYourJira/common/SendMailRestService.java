/*
 * Handles a PUT at mailShare that mails the link of an existing issue or filter share to the
 * requested addresses and records the sending in the share history. put checks the license, loads
 * the share and its target, checks issue permission, then hands off to sendIssueEmail or
 * sendFilterMail, which fill a Velocity context and pass it to sendMail. sendMail reads the
 * configured mail system: for jeti it only fills the response so the client sends the mail,
 * otherwise it renders the template and sends the mail from the server. Any throwable becomes a
 * 500 response carrying the exception's localized message.
 */
package misaza.plugins.shareYourJira.common;

import misaza.plugins.common.ExceptionWithoutTechnicalInformation;
import misaza.plugins.common.PluginLicenseValidator;
import misaza.plugins.shareYourJira.UrlBuilder;
import misaza.plugins.shareYourJira.history.ShareHistoryLogItemFormatter;
import misaza.plugins.shareYourJira.history.ShareHistoryManager;
import misaza.plugins.shareYourJira.issue.CanShareIssueCondition;
import misaza.plugins.shareYourJira.setting.GlobalSetting;
import misaza.plugins.shareYourJira.setting.GlobalSettingManager;
import misaza.plugins.shareYourJira.setting.ProjectSetting;
import misaza.plugins.shareYourJira.setting.ProjectSettingsManager;
import misaza.plugins.shareYourJira.setting.SettingProvider;
import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;
import misaza.plugins.shareYourJira.sharedContainer.FilterShare;
import misaza.plugins.shareYourJira.sharedContainer.FilterShareManager;
import misaza.plugins.shareYourJira.sharedContainer.IssueShare;
import misaza.plugins.shareYourJira.sharedContainer.IssueShareManager;
import misaza.plugins.shareYourJira.sharedContainer.TokenManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.web.util.HtmlUtils;

@Path("/mailShare")
public class SendMailRestService
{
    private final ActiveObjects activeObjects;
    private final I18nResolver i18nResolver;
    /**
     * Builds the public share link that goes into the mail context as shareLinkUrl.
     */
    private final UrlBuilder urlBuilder;
    private final ProjectSettingsManager projectSettingsManager;
    private final GlobalSettingManager globalSettingManager;
    /**
     * Asked, with both project and global settings, for the mail system and the mail template.
     */
    private final SettingProvider settingProvider;
    private final TemplateRenderer templateRenderer;
    private final PluginLicenseManager pluginLicenseManager;
    private final SearchRequestService searchRequestService;
    private final ShareHistoryManager shareHistoryManager;
    private final ShareHistoryLogItemFormatter shareHistoryLogItemFormatter;


    /**
     * The settings managers and the history manager are all built here over the same ActiveObjects
     * instance.
     */
    public SendMailRestService(
            ActiveObjects activeObjects
            ,I18nResolver i18nResolver
            ,TemplateRenderer templateRenderer
            ,PluginLicenseManager pluginLicenseManager
            ,SearchRequestService searchRequestService
    )
    {
        this.activeObjects = activeObjects;
        this.i18nResolver = i18nResolver;
        this.urlBuilder = new UrlBuilder();
        this.projectSettingsManager = new ProjectSettingsManager(activeObjects);
        this.globalSettingManager = new GlobalSettingManager(activeObjects);
        this.settingProvider = new SettingProvider();
        this.templateRenderer = templateRenderer;
        this.pluginLicenseManager = pluginLicenseManager;
        this.searchRequestService = searchRequestService;
        shareHistoryManager = new ShareHistoryManager(activeObjects);
        shareHistoryLogItemFormatter = new ShareHistoryLogItemFormatter();
    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response put(final SendMailRequest config, @Context HttpServletRequest request)
    {
        try
        {
            // The license is checked first, so an unlicensed install sends nothing and logs
            // nothing; the thrown message becomes the 500 body.
            PluginLicenseValidator pluginLicenseValidator = new PluginLicenseValidator(this.pluginLicenseManager);
            if (!pluginLicenseValidator.hasValidLicense())
            {
                throw new ExceptionWithoutTechnicalInformation(pluginLicenseValidator.getLocalizedErrorMessage(request.getLocale()));
            }

            final JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
            ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

            SendMailResponse response = new SendMailResponse();
            // With no addresses the default response is returned at once: sendUsingJeti stays
            // false, and no share is loaded, no mail is sent and no history is written.
            if (config.getAddresses().size() == 0)
            {
                return Response.ok(response).build();
            }
            // Recipients are joined only for the history log; addresses a and b give "a; b".
            String recipients = String.join("; ", config.getAddresses());
            TokenManager tokenManager = new TokenManager(this.activeObjects);
            DisplayFieldManager displayFieldManager = new DisplayFieldManager(this.activeObjects);
            I18nHelper i18nHelper = ComponentAccessor.getI18nHelperFactory().getInstance(user);
            // The history summary is built before the switch, in the sending user's language, from
            // the addresses and the note.
            String summaryForEMailSent = this.shareHistoryLogItemFormatter.getShareSummaryForEMailSent(i18nHelper,config.getAddresses(),config.getNote());

            // Only "issue" and "filter" are accepted; any other value throws NotFoundException,
            // and a null context makes the string switch throw, both ending in a 500.
            switch (config.getContext())
            {
                case "issue":

                    IssueShareManager issueShareManager = new IssueShareManager(this.activeObjects, tokenManager, displayFieldManager);
                    // The request ID names the share record, not the issue; the issue ID is then
                    // read from the share.
                    IssueShare issueShare = issueShareManager.findIssueShareById(config.getId());
                    if (issueShare == null)
                    {
                        throw new NotFoundException(this.i18nResolver.getText("misaza-syj-share-not-found",String.valueOf(config.getId())));
                    }

                    Issue issue = ComponentAccessor.getIssueManager().getIssueObject(issueShare.getIssueId());
                    if (issue == null)
                    {

                        throw new NotFoundException(this.i18nResolver.getText("misaza-sjy-issue-not-found",String.valueOf(issueShare.getIssueId())));
                    }

                    // CanShareIssueCondition is evaluated for this user and issue with a fresh
                    // JiraHelper, and a false result stops before any mail is sent.
                    CanShareIssueCondition canShareIssueCondition = new CanShareIssueCondition(this.activeObjects);
                    JiraHelper jiraHelper = new JiraHelper();
                    if (!canShareIssueCondition.shouldDisplay(user,issue,jiraHelper))
                    {
                        throw new ExceptionWithoutTechnicalInformation(this.i18nResolver.getText("misaza-sjy-no-permission"));
                    }

                    sendIssueEmail(config,issueShare,issue,response,user);

                    // History is written only after sending returns, so a failure while sending
                    // leaves no entry.
                    this.shareHistoryManager.addIssueShared(issue.getId(), issueShare.getID(), summaryForEMailSent, user,recipients);

                    break;

                case "filter":

                    FilterShareManager filterShareManager = new FilterShareManager(this.activeObjects, tokenManager, displayFieldManager);
                    FilterShare filterShare = filterShareManager.findFilterShareById(config.getId());
                    if (filterShare == null)
                    {
                        throw new NotFoundException(this.i18nResolver.getText("misaza-syj-share-not-found",String.valueOf(config.getId())));
                    }

                    // The filter is loaded in the caller's service context, and a null result for
                    // any reason ends in NotFoundException; filters get no further permission
                    // check here.
                    JiraServiceContext serviceContext = new JiraServiceContextImpl(user);
                    SearchRequest filter = this.searchRequestService.getFilter(serviceContext,filterShare.getFilterId());
                    if (filter == null)
                    {

                        throw new NotFoundException(this.i18nResolver.getText("misaza-sjy-filter-not-found",String.valueOf(filterShare.getFilterId())));
                    }

                    sendFilterMail(config,filterShare,filter,response,user);

                    // Logged with the Jira filter ID and the filter share ID, matching the issue
                    // branch.
                    this.shareHistoryManager.addFilterShared(filter.getId(), filterShare.getID(), summaryForEMailSent, user,recipients);

                    break;

                default:

                    throw new NotFoundException(this.i18nResolver.getText("misaza-syj-unknown-share-type",config.getContext()));
            }

            return Response.ok(response).build();
        }
        catch (final Throwable exception)
        {
            return Response.serverError().entity(exception.getLocalizedMessage()).build();
        }
    }

    private void sendIssueEmail(final SendMailRequest config,IssueShare issueShare,Issue issue, SendMailResponse response, ApplicationUser user)
    {
        String shareLinkUrl = this.urlBuilder.buildUrl(issueShare);

        Map<String, Object> context = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();

        // The subject is the summary followed by the key in parentheses, so summary Login fails
        // with key ABC-1 gives "Login fails (ABC-1)".
        String subject = issue.getSummary() + " (" + issue.getKey() + ")";

        context.put("subject", subject);
        // The display name is HTML-escaped before being wrapped in strong tags and placed into the
        // localized text, so markup in a name shows as plain text.
        context.put("subjectHtml", this.i18nResolver.getText("misaza-syj-share-email-subject","<strong>"+HtmlUtils.htmlEscape(user.getDisplayName())+"</strong>"));
        context.put("issueSummary", issue.getSummary());
        context.put("summary", issue.getSummary());
        context.put("shareLinkUrl", shareLinkUrl);

        // The note keys exist only when a note was sent; otherwise templates see neither key.
        if (config.getNote() != null)
        {
            context.put("eMailNote", config.getNote());
            // The HTML variant escapes the note and turns CRLF or LF breaks into <br />, so a note
            // of "a", CRLF, "b" becomes "a<br />b".
            context.put("eMailNoteHtml", HtmlUtils.htmlEscape(config.getNote()).replaceAll("(\r\n|\n)", "<br />"));
        }

        // Settings are looked up by the issue's project so a per-project mail system and template
        // can apply.
        ProjectSetting projectSetting = projectSettingsManager.findSetting(issue.getProjectId());

        this.sendMail(config,subject,projectSetting,context,response);
    }

    private void sendFilterMail(final SendMailRequest config,FilterShare filterShare, SearchRequest filter, SendMailResponse response,ApplicationUser user)
    {
        String shareLinkUrl = urlBuilder.buildUrl(filterShare);

        Map<String, Object> context = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();

        String subject = filter.getName();

        context.put("subject", subject);
        context.put("subjectHtml", this.i18nResolver.getText("misaza-syj-share-filter-email-subject","<strong>"+HtmlUtils.htmlEscape(user.getDisplayName())+"</strong>"));
        // The filter name fills the subject and both summary keys, so templates that read the
        // issue keys still render for filters.
        context.put("issueSummary", filter.getName());
        context.put("summary", filter.getName());
        context.put("shareLinkUrl", shareLinkUrl);

        if (config.getNote() != null)
        {
            context.put("eMailNote",config.getNote());
            context.put("eMailNoteHtml",HtmlUtils.htmlEscape(config.getNote()).replaceAll("(\r\n|\n)", "<br />"));
        }

        // The null project setting means the JETI template in sendMail comes from the global
        // setting.
        this.sendMail(config,subject,null,context,response);
    }

    /**
     * projectSetting is null for filter shares and set from the issue's project for issue shares.
     */
    private void sendMail(final SendMailRequest config,String subject,ProjectSetting projectSetting,Map<String, Object> context,SendMailResponse response)
    {
        GlobalSetting globalSetting = globalSettingManager.findSetting();

        String mailSystem = settingProvider.getEmailSystem(projectSetting,globalSetting);

        // Only the exact string "jeti" hands sending to the client; every other value sends from
        // the server.
        if (mailSystem.equals("jeti"))
        {
            // Sending is left to the client using the JETI template
            response.setSendUsingJeti(true);
            // The template comes from the same settings that chose this mail system; a filter has no project settings.
            response.setJetiEmailTemplate(projectSetting != null && Boolean.TRUE.equals(projectSetting.isCustomize())
                    ? projectSetting.getJetiTemplate() : globalSetting.getJetiTemplate());
            // Clients sending through JETI get a fixed localized subject, not the subject built by
            // the caller.
            response.setMailSubject(this.i18nResolver.getText("jira-share-plugin.email.issue.subject"));
            // The link is read back from the context the caller filled, so both share types supply
            // it under the same key.
            response.setShareUrl((String)context.get("shareLinkUrl"));
        }
        else
        {
            String customEmailTemplate = settingProvider.getMailTemplate(projectSetting,globalSetting);
            // The chosen template is rendered with the Velocity context built by the caller.
            String mailBody = this.templateRenderer.renderFragment(customEmailTemplate, context);

            EMailManager eMailManager = new EMailManager();
            // The full address list and the plain subject go to EMailManager; anything it throws
            // propagates to put, which returns a 500 and writes no history entry.
            eMailManager.sendHtmlEMailToSingleUsers(config.getAddresses(), subject, mailBody);
        }
    }
}
