/*
 * Serves a REST lookup that returns, for one issue, a JSON object with two arrays: the comment
 * visibility options and the attachment visibility options. Both arrays are built by helper
 * managers created in the constructor with the same I18nResolver.
 */
package misaza.plugins.shareYourJira.common;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/visibilityOptions")
public class VisibilityOptionsService {

	private I18nResolver i18nResolver;
	private CommentManager commentManager;
	private AttachmentManager attachmentManager;
	private IssueManager issueManager;

	public VisibilityOptionsService(final I18nResolver i18nResolver) {
		this.i18nResolver = i18nResolver;
		commentManager = new CommentManager(this.i18nResolver);
		attachmentManager = new AttachmentManager(this.i18nResolver);
		issueManager = ComponentAccessor.getIssueManager();
	}

	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response get(@Context HttpServletRequest request) {
		try {
			String issueId = request.getParameter("issueId");
			// Without issueId the response is a server error with a localized message rather than
			// an empty result.
			if(issueId == null) {
				return Response
						.serverError()
						.entity(i18nResolver
								.getText("misaza-syj-visibility-service-error"))
						.build();
			}
			
			// A non-numeric issueId throws NumberFormatException, which the catch below turns into
			// a server error carrying the exception message.
			Issue issue = issueManager.getIssueObject(Long.parseLong(issueId));
			
			JSONArray commentVisibilityOptions = commentManager.getVisibilityOptions(issue);
			JSONArray attachmentVisibilityOptions = attachmentManager.getVisibilityOptions(issue);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("commentVisibilityOptions",
					commentVisibilityOptions);
			jsonObject.put("attachmentVisibilityOptions",
					attachmentVisibilityOptions);

			return Response.ok(jsonObject.toString()).build();
		} catch (Throwable exception) {			
			return Response
					.serverError()
					.entity(exception
							.getLocalizedMessage())
					.build();
		}
	}
}
