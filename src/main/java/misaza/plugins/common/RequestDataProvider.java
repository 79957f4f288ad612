package misaza.plugins.common;

import javax.servlet.http.HttpServletRequest;

public class RequestDataProvider {

	/**
	 * The address of the client as the servlet container sees it.
	 */
	public static String getClientIPAddress(HttpServletRequest request) {
		return request.getRemoteAddr();
	}
}
