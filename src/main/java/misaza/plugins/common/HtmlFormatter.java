package misaza.plugins.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HtmlFormatter {
	private static DateFormat htmlDateFormatter = null;
	
	public static synchronized String toHtmlDate(Date date) {
		return getHtmlDateFormatter().format(date);
	}
	
	/**
	 * One formatter is created on first use and shared by all callers, one at a time, since a
	 * SimpleDateFormat is not thread-safe. It gives a zero-padded year-month-day date with no time.
	 */
	private static DateFormat getHtmlDateFormatter() {
		if (htmlDateFormatter == null) {
			htmlDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		}
		return htmlDateFormatter;
	}
}
