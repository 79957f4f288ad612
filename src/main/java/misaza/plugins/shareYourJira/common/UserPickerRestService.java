/*
 * Serves a REST lookup that turns a search text into a JSON array of user choices for a picker,
 * each with formatSelection, formatResult and email keys. Matching Jira users are listed by
 * display name. When none match but the text looks like an email address, a single entry for that
 * address is offered instead, with a localized suffix added to its result label.
 */
package misaza.plugins.shareYourJira.common;

import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/userPicker")
public class UserPickerRestService {
	private final UserSearchService userSearchService;
	private final I18nResolver i18nResolver;

	public UserPickerRestService(
			UserSearchService userSearchService,
			final I18nResolver i18nResolver) {
		this.userSearchService = userSearchService;
		this.i18nResolver = i18nResolver;
	}

	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response get(@Context HttpServletRequest request) {
		try {
			JSONArray usersJson = new JSONArray();
			String searchText = request.getParameter("searchText");
			// A missing or empty searchText returns an empty array without searching.
			if (searchText == null || searchText.length() == 0) {
				return Response.ok(usersJson.toString()).build();
			}
			
			final List<ApplicationUser> foundUsers = userSearchService
					.findUsers(searchText,
							new UserSearchParams(false, true, false));
			// With no users found and text that is not an email address, the array stays empty.
			if (foundUsers.size() == 0) {
				if (isValidEmailAddress(searchText)) {
					JSONObject userJson = new JSONObject();
					userJson.put("formatSelection", searchText);
					userJson.put("formatResult", searchText + " ("
							+ i18nResolver.getText("inviteuser.results.email")
							+ ")");
					userJson.put("email", searchText);
					usersJson.put(userJson);
				}
			} else {
				for (ApplicationUser user : foundUsers) {
					JSONObject userJson = new JSONObject();
					userJson.put("formatSelection", user.getDisplayName());
					userJson.put("formatResult", user.getDisplayName());
					userJson.put("email", user.getEmailAddress());
					usersJson.put(userJson);
				}
			}

			return Response.ok(usersJson.toString()).build();
		} catch (Throwable exception) {
			return Response.serverError().entity(exception.getLocalizedMessage())
					.build();
		}
	}

	private boolean isValidEmailAddress(String email) {
		String emailPattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
		return Pattern.compile(emailPattern).matcher(email).matches();
	}
}
