package misaza.plugins.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores string lists in one ActiveObjects column, the entries joined by ";".
 */
public class AOConverter {
	private static final String SEPARATOR = ";";

	public static String convertToString(List<String> values) {
		return values == null ? null : String.join(SEPARATOR, values);
	}

	/**
	 * Empty entries are dropped; null or "" gives an empty list.
	 */
	public static List<String> convertToStringArray(String value) {
		List<String> result = new ArrayList<String>();
		if (value == null || value.isEmpty()) {
			return result;
		}
		for (String entry : value.split(SEPARATOR)) {
			if (!entry.isEmpty()) {
				result.add(entry);
			}
		}
		return result;
	}
}
