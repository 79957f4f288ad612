/*
 * Builds an HTML-ready block of diagnostic text for an error page from a throwable and the current
 * request. The block holds Jira version, time, plugin key and version, Java version, request
 * details, exception class and stack trace. Exceptions of the no-technical-information type give
 * an empty string instead. Each section is gathered in its own try block, so a failure in one
 * section keeps the text already added and the next sections still run.
 */
package misaza.plugins.common;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class ErrorDetailProvider {
	private final Throwable exception;
	private final HttpServletRequest request;

	public ErrorDetailProvider(Throwable exception, HttpServletRequest request) {
		this.exception = exception;
		this.request = request;
	}
	
	public String  getTechnicalDetails() {
		// Returning "" here lets callers show only the exception's message for errors meant for
		// end users.
		if (this.exception instanceof ExceptionWithoutTechnicalInformation) {
			return "";
		}
		StringBuilder technicalDetails = new StringBuilder("-----TECHNICAL INFORMATION START---\n");
		
		try {
			ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();
			technicalDetails.append("Jira Version: ").append(applicationProperties.getString("jira.version")).append("\n");
			technicalDetails.append("Time: ").append(new Date().toString()).append("\n");
		} catch (Exception e) {}
	
		try {
			PluginInfoProvider pluginInfoProvider = new PluginInfoProvider();
			technicalDetails.append("Plugin-Key: ").append(pluginInfoProvider.readKey()).append("\n");
			technicalDetails.append("Plugin-Version: ").append(pluginInfoProvider.readVersion()).append("\n");
		} catch (Exception e) {}
		
		try {
			technicalDetails.append("JAVA-Version: ").append(System.getProperty("java.version")).append("\n");
		} catch (Exception e) {}
		
		try {
			technicalDetails.append("RequestURL: ").append(this.request.getRequestURL().toString()).append("\n");
			// StringBuilder appends a null value as the text "null", so a request without a query
			// string or user shows "null".
			technicalDetails.append("QueryString: ").append(this.request.getQueryString()).append("\n");
			technicalDetails.append("RemoteUser: ").append(this.request.getRemoteUser()).append("\n");
			technicalDetails.append("Locale: ").append(this.request.getLocale().toString()).append("\n");
			technicalDetails.append("RemoteAddr: ").append(this.request.getRemoteAddr()).append("\n");
		} catch (Exception e) {}
	
		try {
			technicalDetails.append("Exception-Class: ").append(exception.getClass().toString()).append("\n");
			technicalDetails.append("\nStack Trace:\n");
			// The stack trace lines are indented by four spaces, one line per frame.
			if (this.exception.getStackTrace() != null && this.exception.getStackTrace().length > 0) {
				for (StackTraceElement element : this.exception.getStackTrace()) {
					technicalDetails.append("    ").append(element.toString()).append("\n");
				}
			}
		} catch (Exception e) {}
	
		technicalDetails.append("\n-----TECHNICAL INFORMATION END---");
		/* HTML Formatting */
		return escapeHtml(technicalDetails.toString()).replace("\n", "<br />");
	}

	/**
	 * Each character is checked on its own, so "a&<" becomes "a&amp;&lt;" with no double escaping.
	 */
	private static String escapeHtml(String text) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	
}
