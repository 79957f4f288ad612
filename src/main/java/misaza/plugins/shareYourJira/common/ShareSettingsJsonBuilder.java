/*
 * Turns an issue share or filter share into a Gson object describing its settings. Both public
 * methods pass the same share attributes to one private builder, along with the display field ids
 * from the injected DisplayFieldManager. The issue variant then adds comment and attachment
 * visibility arrays parsed from semicolon-separated strings. Dates are written without a time
 * part, and the password hash is reduced to a yes-or-no flag.
 */
package misaza.plugins.shareYourJira.common;

import misaza.plugins.shareYourJira.sharedContainer.DisplayFieldManager;
import misaza.plugins.shareYourJira.sharedContainer.FilterShare;
import misaza.plugins.shareYourJira.sharedContainer.IssueShare;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ShareSettingsJsonBuilder {

	/**
	 * Reused by every call; it writes validity dates as year, month and day only, dropping the
	 * time of day.
	 */
	private final DateFormat dateFormat;
	private final DisplayFieldManager displayFieldManager;
	
	public ShareSettingsJsonBuilder(DisplayFieldManager displayFieldManager) {
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		this.displayFieldManager = displayFieldManager;
	}


	public JsonObject getJsonSettingsForIssueShare(IssueShare share) {
		// A null only-logged-in flag on the share is reported as false, so the JSON always carries
		// a boolean.
		JsonObject configuration = getBaseSettingsJson(share.getID(), share.isActive(), share.getValidPeriodFrom(), share.getValidPeriodTo(), share.getPasswordHash(), share.getIPsLock(), share.getOnlyLoggedInUser() != null ? share.getOnlyLoggedInUser() : false, displayFieldManager.getListOfDisplayFieldIds(share));
		
		JsonArray commentVisibility = new JsonArray();
		if(share.getCommentVisibilityString() != null){
			// String.split drops trailing empty pieces and the length check skips inner ones, so
			// "a;;b;" yields ["a","b"]; the attachment string below is parsed the same way.
			String[] visibilityParts = share.getCommentVisibilityString().split(";");
			for(String field : visibilityParts) {
				if(field.length() != 0){
					commentVisibility.add(new JsonPrimitive(field));
				}
			}
		}
		
		JsonArray attachmentVisibility = new JsonArray();
		if(share.getAttachmentVisibilityString() != null){
			String[] visibilityParts = share.getAttachmentVisibilityString().split(";");
			for(String field : visibilityParts) {
				if(field.length() != 0){
					attachmentVisibility.add(new JsonPrimitive(field));
				}
			}
		}

		// An empty array is replaced by null, which Gson stores as a JSON null, so clients see
		// null rather than [] when nothing was selected.
		configuration.add("commentVisibility", commentVisibility.size() > 0 ? commentVisibility : null);
		configuration.add("attachmentVisibility", attachmentVisibility.size() > 0 ? attachmentVisibility : null);

		return configuration;
	}

	public JsonObject getJsonSettingsForFilterShare(FilterShare share) {
		return getBaseSettingsJson(share.getID(), share.isActive(), share.getValidPeriodFrom(), share.getValidPeriodTo(), share.getPasswordHash(), share.getIPsLock(), share.getOnlyLoggedInUser() != null ? share.getOnlyLoggedInUser() : false, displayFieldManager.getListOfDisplayFieldIds(share));
	}

	/**
	 * shareFields must not be null, since it is iterated without a check.
	 */
	private JsonObject getBaseSettingsJson(int id, boolean isActive, Date validPeriodFrom, Date validPeriodTo, String passwordHash, String ipsLock, boolean onlyLoggedInuser, List<String> shareFields) {
		JsonObject configuration = new JsonObject();
		configuration.addProperty("id", id);
		configuration.addProperty("active", isActive);
		configuration.addProperty("validPeriodFrom", validPeriodFrom != null ? dateFormat.format(validPeriodFrom) : null);
		configuration.addProperty("validPeriodTo", validPeriodTo != null ? dateFormat.format(validPeriodTo) : null);
		// Only a non-empty hash counts as a password, and the hash itself never enters the JSON.
		configuration.addProperty("hasPassword", passwordHash != null && !passwordHash.equals(""));
		configuration.addProperty("ipsLock", ipsLock);
		configuration.addProperty("onlyLoggedInUser", onlyLoggedInuser);

		JsonArray displayingFields = new JsonArray();
		for(String field : shareFields) {
			displayingFields.add(new JsonPrimitive(field));
		}

		configuration.add("displayingFields", displayingFields);

		return configuration;
	}

}
