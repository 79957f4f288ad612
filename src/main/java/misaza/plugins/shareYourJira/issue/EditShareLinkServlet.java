/*
 * Renders the same share link form as the create page, but prefilled from an existing issue share
 * chosen by the id parameter. doGet checks the license and the logged-in user, reads the optional
 * sendMail flag, loads the share, allows only a system admin or the user whose key is stored on
 * the share's token, and then loads the share's issue. The context is filled from the stored share
 * values, with today's date as fallback for unset dates and a placeholder in place of the stored
 * password hash. Any Throwable renders the error template with the same context instead.
 */
package misaza.plugins.shareYourJira.issue;

import misaza.plugins.common.AOConverter;
import misaza.plugins.common.ErrorDetailProvider;
import misaza.plugins.common.ExceptionWithoutTechnicalInformation;
import misaza.plugins.common.FieldProvider;
import misaza.plugins.common.HtmlFormatter;
import misaza.plugins.common.PluginLicenseValidator;
import misaza.plugins.shareYourJira.common.AttachmentManager;
import misaza.plugins.shareYourJira.common.CommentManager;
import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;
import misaza.plugins.shareYourJira.sharedContainer.IssueShare;
import misaza.plugins.shareYourJira.sharedContainer.IssueShareManager;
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
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EditShareLinkServlet extends HttpServlet
{
  private final TemplateRenderer templateRenderer;
  private final I18nResolver i18nResolver;
  private final ActiveObjects activeObjects;
  private final FieldProvider fieldProvider;
  private final PluginLicenseManager pluginLicenseManager;
  private final UserManager userManager;
  private final CommentManager commentManager;
  private final AttachmentManager attachmentManager;

  public EditShareLinkServlet(TemplateRenderer templateRenderer,
      I18nResolver i18nResolver, ActiveObjects activeObjects,
      PluginLicenseManager pluginLicenseManager, UserManager userManager)
  {
    this.templateRenderer = templateRenderer;
    this.i18nResolver = i18nResolver;
    this.activeObjects = activeObjects;
    this.pluginLicenseManager = pluginLicenseManager;
    this.fieldProvider = new FieldProvider();
    this.userManager = userManager;
    this.commentManager = new CommentManager(i18nResolver);
    this.attachmentManager = new AttachmentManager(i18nResolver);
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
  {
    // Created before the try block so the catch block can add error details to the same map.
    Map<String, Object> context = ComponentAccessor.getVelocityParamFactory()
        .getDefaultVelocityParams();

    try
    {
      // License is checked before anything else, so an unlicensed plugin shows only the localized
      // license message.
      PluginLicenseValidator pluginLicenseValidator = new PluginLicenseValidator(
          this.pluginLicenseManager);
      if (!pluginLicenseValidator.hasValidLicense())
      {
        throw new ExceptionWithoutTechnicalInformation(
            pluginLicenseValidator.getLocalizedErrorMessage(req.getLocale()));
      }

      UserProfile userProfile = userManager.getRemoteUser(req);
      // Anonymous requests, or profiles without a user key, stop here with the localized 401 text.
      if (userProfile == null || userProfile.getUserKey() == null)
      {
        throw new ExceptionWithoutTechnicalInformation(
            i18nResolver.getText("issue.operations.error.401"));
      }
      boolean sendMail = false;
      // An absent parameter counts as "0", so sendMail is true only for the exact value "1";
      // "true" or "yes" leave it false.
      String sendMailString = req.getParameter("sendMail") != null ? req.getParameter("sendMail") : "0";
      if(sendMailString!= null && sendMailString.equals("1"))
      {
        sendMail = true;
      }
      // id is required; Integer.valueOf below throws NumberFormatException for a non-numeric
      // value, which the Throwable handler shows as the error page.
      String id = req.getParameter("id");
      if (id == null)
      {
        throw new ExceptionWithoutTechnicalInformation(
            i18nResolver.getText("rest.common.missing.required.param", "id"));
      }

      TokenManager tokenManager = new TokenManager(activeObjects);
      DisplayFieldManager displayFieldManager = new DisplayFieldManager(activeObjects);
      // The issue share manager is built on the token and display field managers, so both must
      // exist first.
      IssueShareManager issueShareManager = new IssueShareManager(activeObjects,
          tokenManager, displayFieldManager);
      ShareTemplateManager shareTemplateManager = new ShareTemplateManager(
          activeObjects, displayFieldManager);

      IssueShare issueShare = issueShareManager
          .findIssueShareById(Integer.valueOf(id));
      if (issueShare == null)
      {
        throw new ExceptionWithoutTechnicalInformation(
            i18nResolver.getText("misaza-sjy-issue-not-found", String.valueOf(id)));
      }
      // Only a system admin or the user whose key is stored on the share's token may edit; any
      // other user gets the no-permission message.
      if (!this.userManager.isSystemAdmin(userProfile.getUserKey()) && !userProfile.getUserKey().getStringValue()
          .equals(issueShare.getToken().getUserKey()))
      {
        throw new ExceptionWithoutTechnicalInformation(
            i18nResolver.getText("misaza-sjy-no-permission"));
      }
      // The issue is loaded from the issue id stored on the share, not from a request parameter;
      // if it no longer exists the not-found message names that stored id.
      Issue issue = ComponentAccessor.getIssueManager()
          .getIssueObject(issueShare.getIssueId());
      if (issue == null)
      {
        throw new ExceptionWithoutTechnicalInformation(
            i18nResolver.getText("misaza-sjy-issue-not-found",
                String.valueOf(issueShare.getIssueId())));
      }

      // get all possible fields for the share
      List<Field> allFields = new FieldProvider()
          .getAllFieldsForIssueShare(i18nResolver);
      final String fieldIds = allFields.stream().map(field -> field.getId())
          .collect(Collectors.joining(","));
      // The SAL profile is turned into a Jira ApplicationUser by its key string for the template
      // lookup and the template itself.
      ApplicationUser user = ComponentAccessor.getUserManager().getUserByKey(userProfile.getUserKey().getStringValue());
      context.put("fieldIds", fieldIds);
      context.put("ShareTemplatesOfUser", shareTemplateManager
          .getAllShareTemplatesCreatedByUser(user ));
      // Passes the sendMail choice on to the template as resendMail.
      context.put("resendMail",sendMail);
      context.put("title",i18nResolver.getText("misaza-sjy-edit-issue-share-link-title"));
      context.put("allFields", allFields);
      // Uses the fields stored for this share rather than the defaults used on the create page.
      context.put("displayingFields",
          displayFieldManager.getListOfDisplayFieldIds(issueShare));
      context.put("issue", issue);
      // The raw id parameter string is passed on so the form can refer to the share being edited.
      context.put("issueShareId",id);
      // Each checkbox is derived from whether the stored value is null; an unset date still fills
      // its input with today's date.
      context.put("validPeriodFromChecked",issueShare.getValidPeriodFrom() != null);
      context.put("validPeriodFrom",issueShare.getValidPeriodFrom() == null ? HtmlFormatter.toHtmlDate(new Date()): HtmlFormatter.toHtmlDate(issueShare.getValidPeriodFrom()));
      context.put("validPeriodToChecked",issueShare.getValidPeriodTo() != null);
      context.put("validPeriodTo",issueShare.getValidPeriodTo() == null ? HtmlFormatter.toHtmlDate(new Date()) : HtmlFormatter.toHtmlDate(issueShare.getValidPeriodTo()));
      context.put("passwordChecked",issueShare.getPasswordHash() != null);
      // When a password is set, a fixed placeholder string goes into the form instead of the hash,
      // so the stored hash is not put into the page.
      context.put("password",issueShare.getPasswordHash() != null ? "PASSWORD_PLACEHOLDER" : "");
      context.put("ipsLockChecked",issueShare.getIPsLock() != null);
      // ipsLock is passed as stored and is null when no IP lock is set.
      context.put("ipsLock",issueShare.getIPsLock());
      context.put("note",issueShare.getNote());
      context.put("onlyLoggedInUserChecked",issueShare.getOnlyLoggedInUser());
      context.put("user",user);
      context.put("commentManager",commentManager);
      // Visibility options are stored as a single string and converted to a string array so the
      // template can preselect them.
      context.put("commentVisibilityOptions",AOConverter.convertToStringArray(issueShare.getCommentVisibilityString()));
      context.put("isDefaultSMTPMailServerDefined",ComponentAccessor.getMailServerManager().isDefaultSMTPMailServerDefined());
      context.put("attachmentVisibilityOptions",AOConverter.convertToStringArray(issueShare.getAttachmentVisibilityString()));
      context.put("attachmentManager",attachmentManager);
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
