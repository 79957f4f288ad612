/*
 * Decides whether a share may be shown for the current request by applying its checks in turn and
 * returning false at the first one that fails. The checks are an inactive flag, an IP lock, a
 * validity window compared by calendar day, and a logged-in requirement. A null setting disables
 * its check, so a share whose settings are all null passes.
 */
package misaza.plugins.shareYourJira.common;

import misaza.plugins.common.RequestDataProvider;
import misaza.plugins.shareYourJira.sharedContainer.ShareItem;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpServletRequest;

public class ShowShareBaseValidator {

	public boolean isShareItemValidForCall(ShareItem shareItem, HttpServletRequest request) throws Exception {
		if (shareItem.isActive() != null && !shareItem.isActive()) {
			return false;
		} else {
			if (shareItem.getIPsLock() != null) {
				String ipAddress = RequestDataProvider.getClientIPAddress(request);
				// Each comma-separated entry of the IP lock is matched as a regular expression
				String[] allowedAddresses = shareItem.getIPsLock().replaceAll("\\s", "").split(",");

				boolean ipChecksOut = false;
				for (String allowedAddress : allowedAddresses) {
					if (ipAddress.matches(allowedAddress)) {
						ipChecksOut = true;
						break;
					}
				}

				if (!ipChecksOut) {
					return false;
				}
			}

			// Both sides are cut to midnight, so the share already opens on its from day and stays
			// open through the whole of its to day.
			if (shareItem.getValidPeriodFrom() != null
					&& zeroTime(new Date()).getTime() < zeroTime(shareItem.getValidPeriodFrom()).getTime()) {
				return false;
			}

			if (shareItem.getValidPeriodTo() != null
					&& zeroTime(new Date()).getTime() > zeroTime(shareItem.getValidPeriodTo()).getTime()) {
				return false;
			}

			if (shareItem.getOnlyLoggedInUser() != null) {
				JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor
						.getJiraAuthenticationContext();
				// Rejects only when the share requires login and the current user is anonymous.
				if (!(!shareItem.getOnlyLoggedInUser() || jiraAuthenticationContext.isLoggedInUser())) {
					return false;
				}
			}

		}

		return true;
	}
	
	/**
	 * Clears the time of day in the JVM's default time zone, leaving midnight of the same date.
	 */
	private Date zeroTime(final Date dateTime) {
		GregorianCalendar result = new GregorianCalendar();
		result.setTime(dateTime);
		result.set(Calendar.HOUR, 0);
		result.set(Calendar.HOUR_OF_DAY, 0);
		result.set(Calendar.MINUTE, 0);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result.getTime();
	}
	
}
