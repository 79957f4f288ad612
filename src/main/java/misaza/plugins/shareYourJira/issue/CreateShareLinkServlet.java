/*
 * Renders the form page for creating a share link to one issue. doGet checks, in order, the plugin
 * license, the issueId parameter, that the issue exists, that a user is logged in, and that this
 * user holds one of the project roles allowed to share in the issue's project. Each failed check
 * throws an exception that the catch block at the end turns into the error page. On success it
 * fills a Velocity context with the selectable fields, the user's share templates and blank
 * default form values, then renders the share link template.
 */
package misaza.plugins.shareYourJira.issue;

import misaza.plugins.common.ErrorDetailProvider;
import misaza.plugins.common.ExceptionWithoutTechnicalInformation;
import misaza.plugins.common.FieldProvider;
import misaza.plugins.common.HtmlFormatter;
import misaza.plugins.common.PluginLicenseValidator;
import misaza.plugins.shareYourJira.common.AttachmentManager;
import misaza.plugins.shareYourJira.common.CommentManager;
import misaza.plugins.shareYourJira.setting.ProjectPermissionManager;
import misaza.plugins.shareYourJira.setting.ProjectSetting;
import misaza.plugins.shareYourJira.setting.ProjectSettingsManager;
import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;
import misaza.plugins.shareYourJira.sharedContainer.ShareTemplateManager;
import misaza.plugins.shareYourJira.sharedContainer.TokenManager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet whose collaborators are passed in through the constructor; the managers built from them
 * are reused by every request.
 */
public class CreateShareLinkServlet extends HttpServlet
{
  private final TemplateRenderer templateRenderer;
  private final I18nResolver i18nResolver;
  private final PluginLicenseManager pluginLicenseManager;
  private final UserManager userManager;
  private final CommentManager commentManager;
  private final AttachmentManager attachmentManager;
  private final ActiveObjects activeObjects;
  private final ProjectSettingsManager projectSettingsManager;

  public CreateShareLinkServlet(TemplateRenderer templateRenderer,
      I18nResolver i18nResolver, PluginLicenseManager pluginLicenseManager,
      UserManager userManager, ActiveObjects activeObjects)
  {
    this.templateRenderer = templateRenderer;
    this.i18nResolver = i18nResolver;
    this.pluginLicenseManager = pluginLicenseManager;
    this.userManager = userManager;
    // Comment and attachment managers are created once and handed to the template through the
    // context on each request.
    this.commentManager = new CommentManager(i18nResolver);
    this.attachmentManager = new AttachmentManager(i18nResolver);
    this.activeObjects = activeObjects;
    // Reads the per-project settings that decide which project roles may share an issue.
    this.projectSettingsManager = new ProjectSettingsManager(activeObjects);
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
  {
    // Created before the try block so the catch block can add error details to the same map, which
    // keeps the default Velocity parameters for the error page.
    Map<String, Object> context = ComponentAccessor.getVelocityParamFactory()
        .getDefaultVelocityParams();

    try
    {
      // License is checked before any parameter or user lookup, so an unlicensed plugin shows only
      // the localized license message for the request locale.
      PluginLicenseValidator pluginLicenseValidator = new PluginLicenseValidator(
          this.pluginLicenseManager);
      if (!pluginLicenseValidator.hasValidLicense())
      {
        throw new ExceptionWithoutTechnicalInformation(
            pluginLicenseValidator.getLocalizedErrorMessage(req.getLocale()));
      }

      String issueId = req.getParameter("issueId");
      if (issueId == null)
      {
        throw new ExceptionWithoutTechnicalInformation(
            i18nResolver.getText("rest.common.missing.required.param",
                "issueId"));
      }

      // Long.parseLong throws NumberFormatException for a value such as "abc"; that is caught by
      // the Throwable handler below and shown as the error page.
      Issue issue = ComponentAccessor.getIssueManager()
          .getIssueObject(Long.parseLong(issueId));
      if (issue == null)
      {
        throw new ExceptionWithoutTechnicalInformation(
            i18nResolver.getText("misaza-sjy-issue-not-found", issueId));
      }
      UserProfile userProfile = userManager.getRemoteUser(req);
      // Anonymous requests, or profiles without a user key, stop here with the localized 401 text.
      if (userProfile == null || userProfile.getUserKey() == null)
      {
        throw new ExceptionWithoutTechnicalInformation(
            i18nResolver.getText("issue.operations.error.401"));
      }
      // The SAL profile is turned into a Jira ApplicationUser by its key string, because the role
      // check and the template lookup below both take an ApplicationUser.
      ApplicationUser user = ComponentAccessor.getUserManager().getUserByKey(userProfile.getUserKey().getStringValue());

      // The allowed role ids come from the settings of the issue's own project, so the rights are
      // checked per project.
      ProjectSetting projectSettings = this.projectSettingsManager
          .findSetting(issue.getProjectId());
      ProjectPermissionManager projectPermissionManager = new ProjectPermissionManager();
      // The user must be in at least one of the allowed project roles of the issue's project to
      // see the form.
      if (!projectPermissionManager.isUserInProjectRole(user,
          issue.getProjectObject(),
          ProjectSettingsManager.getShareAllowedProjectRoleIdsFromJson(
              projectSettings)))
      {
        throw new ExceptionWithoutTechnicalInformation(
            i18nResolver.getText("misaza-sjy-share-for-project-not-allowed"));
      }

      // get all possible fields for creating share
      List<Field> allFields = new FieldProvider()
          .getAllFieldsForIssueShare(i18nResolver);

      TokenManager tokenManager = new TokenManager(activeObjects);
      // ShareTemplateManager needs the display field manager, so this must be built first.
      DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
      ShareTemplateManager shareTemplateManager = new ShareTemplateManager(
          activeObjects, displayFieldManager);

      // Field ids joined with commas, e.g. fields "summary" and "status" give "summary,status".
      final String fieldIds = allFields.stream().map(field -> field.getId())
          .collect(Collectors.joining(","));

      context.put("fieldIds", fieldIds);
      context.put("ShareTemplatesOfUser", shareTemplateManager
          .getAllShareTemplatesCreatedByUser(user));
      context.put("title",
          i18nResolver.getText("misaza-sjy-create-issue-share-link-title"));
      context.put("allFields", allFields);
      // A new share starts with the default set of displayed issue fields rather than a stored
      // selection.
      context.put("displayingFields",
          DisplayFieldManager.getDefaultDisplayingIssueFieldIds());
      context.put("issue", issue);
      // Every option toggle starts unchecked; both date inputs are still prefilled with today's
      // date in HTML date format so the input has a value once ticked.
      context.put("validPeriodFromChecked",false);
      context.put("validPeriodFrom",HtmlFormatter.toHtmlDate(new Date()));
      context.put("validPeriodToChecked",false);
      context.put("validPeriodTo",HtmlFormatter.toHtmlDate(new Date()));
      context.put("passwordChecked",false);
      context.put("password","");
      context.put("ipsLockChecked",false);
      context.put("ipsLock","");
      context.put("note","");
      context.put("onlyLoggedInUserChecked",false);
      // Empty lists mean no attachment or comment visibility option is preselected for a new
      // share.
      context.put("attachmentVisibilityOptions",new ArrayList<String>());
      // Tells the template whether Jira has a default SMTP server configured.
      context.put("isDefaultSMTPMailServerDefined",ComponentAccessor.getMailServerManager().isDefaultSMTPMailServerDefined());
      context.put("user",user);
      context.put("commentManager",commentManager);
      context.put("commentVisibilityOptions",new ArrayList<String>());
      context.put("attachmentManager",attachmentManager);
      // Localized texts are passed as a JSON string for use on the page.
      context.put("localesJsonHtml",getLocales().toString());

      templateRenderer.render("templates/issue/shareLinkDocument.vm", context,
          res.getWriter());
    } catch (Throwable t)
    {
      // Any Throwable, including the checks' own exceptions and parse errors, is rendered with the
      // error template using the same context.
      context.put("errorDetailProvider", new ErrorDetailProvider(t, req));
      context.put("exception", t);
      templateRenderer.render("templates/errorDocument.vm", context,
          res.getWriter());
    }
  }

  /**
   * Builds a JSON object with a single property, mailSubject, holding the localized issue email
   * subject.
   */
  protected JsonObject getLocales()
  {
    JsonObject locales = new JsonObject();


    locales.addProperty("mailSubject",i18nResolver.getText("jira-share-plugin.email.issue.subject"));


    return locales;
  }
}
