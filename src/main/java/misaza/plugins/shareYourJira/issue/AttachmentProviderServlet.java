/*
 * Streams one attachment of a shared issue to whoever holds the share link. doGet first checks the
 * plugin license and the required shareId, token and attachmentId parameters. It then requires
 * that the attachment belongs to the shared issue and passes the share's visibility options, that
 * the share is valid, and that the token matches. Finally, the user who owns the token must still
 * be active, be in an allowed project role, and be able to browse the issue. Any failed check
 * throws ExceptionWithoutTechnicalInformation, and the catch turns it into a 500 page, except
 * FileNotFoundException, which becomes a 404.
 */
package misaza.plugins.shareYourJira.issue;

import misaza.plugins.common.AOConverter;
import misaza.plugins.common.ExceptionWithoutTechnicalInformation;
import misaza.plugins.common.PluginLicenseValidator;
import misaza.plugins.shareYourJira.common.AttachmentManager;
import misaza.plugins.shareYourJira.common.ShowShareBaseValidator;
import misaza.plugins.shareYourJira.setting.ProjectPermissionManager;
import misaza.plugins.shareYourJira.setting.ProjectSetting;
import misaza.plugins.shareYourJira.setting.ProjectSettingsManager;
import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;
import misaza.plugins.shareYourJira.sharedContainer.IssueShare;
import misaza.plugins.shareYourJira.sharedContainer.IssueShareManager;
import misaza.plugins.shareYourJira.sharedContainer.TokenManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

public class AttachmentProviderServlet extends HttpServlet {
    private final PluginLicenseManager pluginLicenseManager;
    private final I18nResolver i18nResolver;
    private final IssueShareManager issueShareManager;
    private final PermissionManager permissionManager;
    private final AttachmentManager attachmentManager;
    private final ProjectSettingsManager projectSettingsManager;

    public AttachmentProviderServlet(
            PluginLicenseManager pluginLicenseManager,
            I18nResolver i18nResolver,
            ActiveObjects activeObjects,
            PermissionManager permissionManager
    ) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.i18nResolver = i18nResolver;

        // The servlet builds its own managers over the injected ActiveObjects. TokenManager and
        // DisplayFieldManager are only needed to assemble IssueShareManager.
        TokenManager tokenManager = new TokenManager(activeObjects);
        this.issueShareManager = new IssueShareManager(activeObjects, tokenManager, new DisplayFieldManager(activeObjects));
        this.permissionManager = permissionManager;
        this.attachmentManager = new AttachmentManager(i18nResolver);
        this.projectSettingsManager = new ProjectSettingsManager(activeObjects);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // The license is checked before anything else, so an unlicensed instance never touches
            // share or attachment data.
            PluginLicenseValidator pluginLicenseValidator = new PluginLicenseValidator(this.pluginLicenseManager);
            if (!pluginLicenseValidator.hasValidLicense()) {
                throw new ExceptionWithoutTechnicalInformation(pluginLicenseValidator.getLocalizedErrorMessage(request.getLocale()));
            }

            // Presence is checked before parsing so the error names the missing parameter instead
            // of failing inside parseInt.
            if (request.getParameter("shareId") == null) {
                throw new ExceptionWithoutTechnicalInformation(
                        this.i18nResolver.getText("rest.common.missing.required.param", "shareId")
                );
            }
            if (request.getParameter("token") == null) {
                throw new ExceptionWithoutTechnicalInformation(
                        this.i18nResolver.getText("rest.common.missing.required.param", "token")
                );
            }
            if (request.getParameter("attachmentId") == null) {
                throw new ExceptionWithoutTechnicalInformation(
                        this.i18nResolver.getText("rest.common.missing.required.param", "attachmentId")
                );
            }

            // A non-numeric shareId or attachmentId throws NumberFormatException. The generic
            // catch turns it into a 500 with that exception's message.
            int shareId = Integer.parseInt(request.getParameter("shareId"));
            String givenToken = request.getParameter("token");
            Long attachmentId = Long.parseLong(request.getParameter("attachmentId"));

            // An unknown share gets the same "no valid link" text as every later check, so the
            // response does not reveal which check failed.
            IssueShare issueShare = this.issueShareManager.findIssueShareById(shareId);
            if (issueShare == null) {
                throw new ExceptionWithoutTechnicalInformation(
                        this.i18nResolver.getText("misaza-sjy-error-no-valid-link")
                );
            }

            Attachment attachment = this.attachmentManager.getAttachmentById(attachmentId);
            // Only an attachment of the shared issue itself may be served.
            if (attachment == null || !attachment.getIssueId().equals(issueShare.getIssueId())) {
                throw new ExceptionWithoutTechnicalInformation(
                        this.i18nResolver.getText("misaza-sjy-error-no-valid-link")
                );
            }

            // The share stores its attachment visibility as one string. It is turned into a list
            // of options that the attachment must satisfy before it is served.
            List<String> attachmentVisibilityOptions = AOConverter.convertToStringArray(issueShare.getAttachmentVisibilityString());
            if (!this.attachmentManager.isVisible(attachment, attachmentVisibilityOptions)) {
                throw new ExceptionWithoutTechnicalInformation(
                        this.i18nResolver.getText("misaza-sjy-error-no-valid-link")
                );
            }

            ShowShareBaseValidator showShareBaseValidator = new ShowShareBaseValidator();
            // The share-level validator also receives the request, so its rules can depend on the
            // call itself and not only on the stored share.
            if (!showShareBaseValidator.isShareItemValidForCall(issueShare, request)) {
                throw new ExceptionWithoutTechnicalInformation(
                        this.i18nResolver.getText("misaza-sjy-error-no-valid-link")
                );
            }
            // givenToken is known to be non-null from the parameter checks above, so equals cannot
            // fail on it.
            if (!givenToken.equals(issueShare.getToken().getToken())) {
                throw new ExceptionWithoutTechnicalInformation(
                        this.i18nResolver.getText("misaza-sjy-error-no-valid-link")
                );
            }

            // The issue is loaded fresh from Jira, so a deleted issue turns the link invalid even
            // though the share row still exists.
            Issue issue = ComponentAccessor.getIssueManager().getIssueObject(issueShare.getIssueId());
            if (issue == null) {
                throw new ExceptionWithoutTechnicalInformation(
                        this.i18nResolver.getText("misaza-sjy-error-no-valid-link")
                );
            }

            // Permissions are checked for the user who owns the share token, not for the
            // requester, who may be anonymous. Deactivating that user disables all their links.
            ApplicationUser userFromToken = ComponentAccessor.getUserManager().getUserByKey(issueShare.getToken().getUserKey());
            if (userFromToken == null || !userFromToken.isActive()) {
                throw new ExceptionWithoutTechnicalInformation(
                        this.i18nResolver.getText("misaza-sjy-error-no-valid-link")
                );
            }

            ProjectSetting projectSettings = this.projectSettingsManager.findSetting(issue.getProjectId());
            ProjectPermissionManager projectPermissionManager = new ProjectPermissionManager();
            // This is the same project role rule that CanShareIssueCondition uses to offer
            // sharing, so removing the owner from the allowed roles also cuts off existing links.
            if (!projectPermissionManager.isUserInProjectRole(userFromToken, issue.getProjectObject(), ProjectSettingsManager.getShareAllowedProjectRoleIdsFromJson(projectSettings))) {
                throw new ExceptionWithoutTechnicalInformation(
                        this.i18nResolver.getText("misaza-sjy-error-no-valid-link")
                );
            }

            if (!this.permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, userFromToken)) {
                throw new ExceptionWithoutTechnicalInformation(
                        this.i18nResolver.getText("misaza-sjy-error-no-valid-link")
                );
            }


            // Writing happens only after every check, so no bytes of the file are sent for a
            // rejected request.
            this.attachmentManager.writeAttachmentToHttpServletResponse(response, attachment);
        } catch (FileNotFoundException exception) {
            // A FileNotFoundException from any step of the try yields a bare 404 with no body.
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
        catch (Exception exception) {
            // Every other exception, including the validation failures above, yields a 500 whose
            // body is the exception message.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("text/html;charset=utf-8");
            // messages may echo request parameters, so they are escaped before going into the HTML page
            response.getWriter().write(StringEscapeUtils.escapeHtml4(exception.getMessage()));
        }
    }
}
